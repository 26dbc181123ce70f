package com.draviza.sdk.pay.onestore;

import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.util.Base64Util;
import com.draviza.sdk.util.RsaUtils;

import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

/**
 * Keeps the OneStore public key (Base64 X.509) and checks purchase signatures with it.
 */
public class AppSecurity {
    private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";
    private static String publicKey;

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    /**
     * True when signature (Base64) is the store's signature of signedData; false for a key that
     * does not parse or any other failure.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        RSAPublicKey key = RsaUtils.parsePublicKey(publicKey);
        if (key == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64Util.decode(signature));
        } catch (Exception e) {
            DebugLog.logObject("verifyPurchase: " + e);
            return false;
        }
    }
}
