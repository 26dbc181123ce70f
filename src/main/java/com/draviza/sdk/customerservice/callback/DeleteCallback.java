/*
 * Reports a question deletion's outcome; failures carry a code and message.
 */
package com.draviza.sdk.customerservice.callback;

/**
 * Result of CustomerServiceApi.deleteQuestion.
 */
public interface DeleteCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
