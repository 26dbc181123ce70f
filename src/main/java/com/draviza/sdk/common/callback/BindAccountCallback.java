package com.draviza.sdk.common.callback;

import java.util.Map;

/**
 * Result of AccountApi.bindAccount: the request params on success (the bound user is already
 * stored), or the failure.
 */
public interface BindAccountCallback {
    void onSuccess(Map<String, String> params);

    void onFailure(int errorCode, String errorMessage);
}
