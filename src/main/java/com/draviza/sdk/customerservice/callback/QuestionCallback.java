/*
 * Reports a posted reply's outcome; failures carry a code and message.
 */
package com.draviza.sdk.customerservice.callback;

/**
 * Result of CustomerServiceApi.postQuestionReply.
 */
public interface QuestionCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
