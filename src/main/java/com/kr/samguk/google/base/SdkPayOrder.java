package com.kr.samguk.google.base;

/**
 * Unity's order JSON (message 103), as Gson reads it.
 */
public class SdkPayOrder {
    public String productId;
    public String productName;
    public String cpOrderId;
    public String callbackInfo;
    public String notifyUrl;
    public String roleId;
    public String roleName;
    public String zoneId;
    public String zoneName;
}
