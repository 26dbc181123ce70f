/*
 * Stand-in for Firebase Analytics: keeps the logged event names in `events` (newest last).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static class Event {
        public static final String SIGN_UP = "sign_up";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Keeps only the name, dropping params; Firebase logs the parameters too.
     */
    public void logEvent(String name, Bundle params) {
        events.add(name);
    }
}
