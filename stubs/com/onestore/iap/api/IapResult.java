/*
 * Stand-in for OneStore IAP SDK v17 (API v5, com.onestore.iap.api): the store's result codes.
 */
package com.onestore.iap.api;

public enum IapResult {
    RESULT_USER_CANCELED(1, "User pressed back or canceled a dialog"),
    RESULT_NEED_LOGIN(10, "Login is required");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name() + "(" + code + "): " + description;
    }
}
