/*
 * Reports a submitted question's outcome; failures carry a code and message.
 */
package com.draviza.sdk.customerservice.callback;

/**
 * Result of CustomerServiceApi.submitQuestion.
 */
public interface SubmitCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
