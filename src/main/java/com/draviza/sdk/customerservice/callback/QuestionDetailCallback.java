/*
 * Reports a question fetch's outcome; success carries no data here.
 */
package com.draviza.sdk.customerservice.callback;

/**
 * Result of CustomerServiceApi.fetchQuestion.
 */
public interface QuestionDetailCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
