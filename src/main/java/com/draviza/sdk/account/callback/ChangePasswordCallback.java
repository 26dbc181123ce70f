package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.changePassword; success carries the server's message.
 */
public interface ChangePasswordCallback {
    void onSuccess(String msg);

    void onFailure(int code, String msg);
}
