/*
 * Reports phone registration: onSuccess carries nothing, onFailure a code and message.
 */
package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.registerByPhone.
 */
public interface RegisterCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
