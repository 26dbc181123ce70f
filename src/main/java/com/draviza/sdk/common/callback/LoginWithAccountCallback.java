package com.draviza.sdk.common.callback;

import com.draviza.sdk.api.model.MAPIUser;

/**
 * Result of AccountApi.loginWithAccount: the user the server answered, or the failure.
 */
public interface LoginWithAccountCallback {
    void onSuccess(MAPIUser user);

    void onFailure(int errorCode, String errorMessage);
}
