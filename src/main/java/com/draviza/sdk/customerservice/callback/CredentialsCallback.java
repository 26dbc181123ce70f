package com.draviza.sdk.customerservice.callback;

import org.json.JSONObject;

/**
 * Result of CustomerServiceApi.fetchCredentials: the upload credentials object.
 */
public interface CredentialsCallback {
    void onSuccess(JSONObject credentials);

    void onFailure(int code, String msg);
}
