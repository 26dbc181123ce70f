package com.draviza.sdk.api.model;

/**
 * One remembered account (name and plain password) in SdkPreferences' Gson list.
 */
public class SaveUser {
    private String account;
    private String pwd;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
