package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.checkVerifyCode; success carries the validation token.
 */
public interface CheckVerifyCodeCallback {
    void onSuccess(String validatedToken);

    void onFailure(int code, String msg);
}
