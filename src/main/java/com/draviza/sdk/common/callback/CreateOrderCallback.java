package com.draviza.sdk.common.callback;

/**
 * Answer of AccountApi.createOrder: the server's order number, or the failure.
 */
public interface CreateOrderCallback {
    void CreateOrderSuccess(String orderNum);

    void CreateOrderFail(int code, String msg);
}
