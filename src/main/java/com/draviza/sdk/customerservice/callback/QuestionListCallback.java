package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

/**
 * Result of CustomerServiceApi.listQuestions: the player's questions.
 */
public interface QuestionListCallback {
    void onSuccess(JSONArray list);

    void onFailure(int code, String msg);
}
