package com.draviza.sdk.exception;

/**
 * Thrown by the SDK's entry points when they are given a null activity.
 */
public class ActivityNullPointerException extends Exception {
    public ActivityNullPointerException(String message) {
        super(message);
    }
}
