/*
 * Reports phone binding: onSuccess carries nothing, onFailure a code and message.
 */
package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.bindPhone.
 */
public interface BindPhoneCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
