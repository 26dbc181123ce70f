package com.draviza.sdk.common.callback;

/**
 * Answer of AccountApi.verifyPay: the order number the server confirmed, or the failure.
 */
public interface VerifyPayCallback {
    void VerifyPaySuccess(String orderNum);

    void VerifyPayFail(int code, String msg);
}
