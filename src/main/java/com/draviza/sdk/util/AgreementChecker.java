package com.draviza.sdk.util;

import android.content.Context;

/**
 * Agreement gate of login, pay and "agree all", read from SdkPreferences through the application
 * context SdkCore.init hands it.
 */
public class AgreementChecker {

    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * True once the terms need no agreement or the player has agreed.
     */
    public static boolean isAgreed() {
        return !SdkPreferences.isAgreementEnabled(context) || SdkPreferences.isAgreementAgreed(context);
    }

    /**
     * True while the player's agreement is still to be given.
     */
    public static boolean canProceed() {
        return !SdkPreferences.isAgreementAgreed(context);
    }
}
