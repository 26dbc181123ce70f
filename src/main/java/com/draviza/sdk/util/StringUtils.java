package com.draviza.sdk.util;

/**
 * Text checks of the account screens.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
