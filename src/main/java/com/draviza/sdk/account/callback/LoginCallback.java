/*
 * Hands back the logged-in MAPIUser on success, else a failure code and message.
 */
package com.draviza.sdk.account.callback;

import com.draviza.sdk.api.model.MAPIUser;

/**
 * Result of AccountApi2.loginByAccount.
 */
public interface LoginCallback {
    void onSuccess(MAPIUser user);

    void onFailure(int code, String msg);
}
