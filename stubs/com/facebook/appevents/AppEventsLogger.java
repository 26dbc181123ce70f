/*
 * Stand-in for the Facebook SDK's AppEventsLogger (app events): keeps the logged event names in
 * `events` (newest last).
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        events.add("fb_mobile_purchase");
    }
}
