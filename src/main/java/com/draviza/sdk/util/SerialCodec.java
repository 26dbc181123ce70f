package com.draviza.sdk.util;

import android.util.Base64;

/**
 * Turns serialized objects into preference strings and back (Base64).
 */
public class SerialCodec {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
