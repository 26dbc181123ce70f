package com.draviza.sdk.debug;

import android.util.Log;

import com.draviza.sdk.BuildInfo;

/**
 * SDK log switch: messages are written to logcat only while enabled (test server or debug build,
 * or the server's isShowClientLog).
 */
public class DebugLog {
    private static final String TAG = "BBGSDK";
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebugBuild() {
        return BuildInfo.DEBUG;
    }

    /**
     * True while debug logging is on; the store plugins then use their development mode.
     */
    public static boolean enableAppsFlyerDebug() {
        return enabled;
    }

    public static void logDebug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void logWarn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void logError(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }

    public static void logObject(Object obj) {
        if (enabled) {
            Log.i(TAG, String.valueOf(obj));
        }
    }
}
