package com.draviza.sdk.common.callback;

/**
 * Receives the advertising id (or the stored device id when there is none).
 */
public interface DeviceIdCallback {
    void onResult(String deviceId);
}
