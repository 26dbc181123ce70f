/*
 * Reports email binding: onSuccess carries nothing, onFailure a code and message.
 */
package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.bindEmail.
 */
public interface BindEmailCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
