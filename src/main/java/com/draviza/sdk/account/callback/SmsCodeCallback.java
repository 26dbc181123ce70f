package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.sendSmsCode and sendSmsCodeWithToken.
 */
public interface SmsCodeCallback {
    void onSuccess(String mobile);

    void onFailure(int code, String msg);
}
