/*
 * Holds five login-type constants whose string values equal their field names.
 */
package com.draviza.sdk.api.model;

public class OpenType {
    public static String DRAVIZA = "DRAVIZA";
    public static String DEVICE = "DEVICE";
    public static String FACEBOOK = "FACEBOOK";
    public static String GOOGLE = "GOOGLE";
    public static String NAVER = "NAVER";

}
