package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

/**
 * Result of CustomerServiceApi.fetchReplies: the question's replies.
 */
public interface ReplyListCallback {
    void onSuccess(JSONArray list);

    void onFailure(int code, String msg);
}
