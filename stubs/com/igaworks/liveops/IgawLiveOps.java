/*
 * Stand-in for IGAWorks LiveOps (not the vendor's code): keeps whether the service is on and which
 * popups are shown, so tests can observe the calls.
 */
package com.igaworks.liveops;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IgawLiveOps {
    /** Whether the service is on (enableService). */
    public static boolean enabled = true;
    /** Keys of the popups shown and not yet destroyed, oldest first. */
    public static final List<String> shownPopups = new ArrayList<>();

    public static void enableService(Context context, boolean enable) {
        enabled = enable;
    }

    public static void destroyAllPopups() {
        shownPopups.clear();
    }

    public static void showPopUp(Activity activity, String key) {
        if (enabled) {
            shownPopups.add(key);
        }
    }
}
