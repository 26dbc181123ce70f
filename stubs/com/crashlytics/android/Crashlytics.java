/*
 * Stand-in for Fabric's Crashlytics kit (crash reports): user keys are accepted and dropped.
 */
package com.crashlytics.android;

public class Crashlytics {
    public static void setUserIdentifier(String id) {
    }

    public static void setString(String key, String value) {
    }
}
