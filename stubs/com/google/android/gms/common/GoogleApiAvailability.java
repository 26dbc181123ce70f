/*
 * Stand-in for Google Play services' GoogleApiAvailability: the device this runs as has Play
 * services, so it answers SUCCESS (Firebase logging then runs as on such a device).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
