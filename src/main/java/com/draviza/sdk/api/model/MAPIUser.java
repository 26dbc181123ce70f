/*
 * Mutable bean of twelve fields holding a user's session tokens, login type and profile; most
 * fields have a getter and a setter, while isCreate, gameId, nickName and uid can only be set
 * here, with no getter.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * The logged-in user as AccountApi.parseUser builds it. SdkPreferences stores it with Java
 * serialization, so it must stay Serializable.
 */
public class MAPIUser implements Serializable {
    /**
     * Kept at 1 so users serialized earlier still deserialize; changing it makes Java
     * serialization reject every stored user with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String token;
    private String refreshToken;
    private String openType;
    private String id;
    /**
     * Plain int with no getter here; it stays 0 until setIsCreate is called.
     */
    private int isCreate;
    private String email;
    private String account;
    private long gameId;
    private String mobile;
    private String nickName;
    private String uid;
    /**
     * Not transient, so the password is written out with the rest of the user whenever the user is
     * serialized.
     */
    private String password;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsCreate(int isCreate) {
        this.isCreate = isCreate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
