/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib (install attribution and in-app events): keeps
 * the tracked events in `events` and answers this install's AppsFlyer id,
 * made once per run.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final String INSTALL_ID = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public String getAppsFlyerUID(Context context) {
        return INSTALL_ID;
    }

    public void setDebugLog(boolean debug) {
    }

    public void setCustomerUserId(String id) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventName);
    }
}
