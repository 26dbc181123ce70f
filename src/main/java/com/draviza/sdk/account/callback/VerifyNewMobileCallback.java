/*
 * Reports new-mobile verification: success carries nothing, failure a code and message.
 */
package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.verifyNewMobile.
 */
public interface VerifyNewMobileCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
