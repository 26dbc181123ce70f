package com.kr.samguk.google.base;

/**
 * Unity's role data JSON (messages 108, 109, 110), as Gson reads it.
 */
public class SdkGameDataInfo {
    public String roleId;
    public String roleName;
    public String roleLevel;
    public String zoneId;
    public String zoneName;
}
