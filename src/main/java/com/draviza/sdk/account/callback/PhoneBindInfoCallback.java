/*
 * Success gives the bound mobile and a validated token; failure gives a code and message.
 */
package com.draviza.sdk.account.callback;

/**
 * Result of AccountApi2.fetchPhoneBindInfo.
 */
public interface PhoneBindInfoCallback {
    void onSuccess(String mobile, String validatedToken);

    void onFailure(int code, String msg);
}
