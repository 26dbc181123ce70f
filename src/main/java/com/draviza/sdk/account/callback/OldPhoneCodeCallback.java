package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.checkOldPhoneCode; success carries the validation token.
 */
public interface OldPhoneCodeCallback {
    void onSuccess(String validatedPhoneToken);

    void onFailure(int code, String msg);
}
