/*
 * Reports a mobile password reset: success carries nothing, failure a code and message.
 */
package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.resetPasswordByMobile.
 */
public interface ResetPasswordMobileCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
