package com.draviza.sdk.api.model;

/**
 * The outcome of a payment as the pay screens publish it (events 7 and 8): a status code, a
 * message and, on success, the purchase.
 */
public class ResultModel {
    /** The status code of a failure that has no code of its own. */
    public static final int FAIL_CODE = 1;

    private int statusCode;
    private String msg;
    private Object data;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setFailCode() {
        this.statusCode = FAIL_CODE;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
