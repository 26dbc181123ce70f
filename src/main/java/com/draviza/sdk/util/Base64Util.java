package com.draviza.sdk.util;

import android.util.Base64;

/**
 * Base64 of keys and other binary text.
 */
public class Base64Util {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
