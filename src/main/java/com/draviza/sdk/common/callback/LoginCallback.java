package com.draviza.sdk.common.callback;

import com.draviza.sdk.api.model.MAPIUser;

/**
 * Result of AccountApi.login: the user the server answered, or the failure.
 */
public interface LoginCallback {
    void onSuccess(MAPIUser user);

    void onFailure(int errorCode, String errorMessage);
}
