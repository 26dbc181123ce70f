package com.draviza.sdk.common.callback;

import java.util.Map;

/**
 * Result of AccountApi's registration: the params that were registered, or the failure.
 */
public interface RegisterCallback {
    void onSuccess(Map<String, String> params);

    void onFailure(int errorCode, String errorMessage);
}
