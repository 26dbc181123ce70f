/*
 * Delivers the bound email on success, or a failure code and message.
 */
package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.fetchBoundEmail.
 */
public interface EmailBindInfoCallback {
    void onSuccess(String email);

    void onFailure(int code, String msg);
}
