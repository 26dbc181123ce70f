package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.resetPasswordByEmail; success carries the server's message.
 */
public interface EmailResetCallback {
    void onSuccess(String msg);

    void onFailure(int code, String msg);
}
