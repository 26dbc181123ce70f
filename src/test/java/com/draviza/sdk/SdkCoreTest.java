/*
 * Robolectric tests that call DraviZaSdk.defaultSdk() directly and record every event the
 * registered receiver gets as the event id followed by Arrays.toString of its parameters, for
 * example "32[]". setUp registers the receiver before each test and tearDown removes it
 * afterwards. The cases cover init with an empty region, the float-window events, a receiver
 * removed while an HTTP call is pending, the mapping of log-event names for the two analytics
 * libraries, and the type of the current user.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.SdkPreferences;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DraviZaSdk's library calls and the event receivers. */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private final DraviZaSdk sdk = DraviZaSdk.defaultSdk();
    private final List<String> events = new ArrayList<>();
    private final SDKEventReceiver receiver = new SDKEventReceiver() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // With the format eventId + Arrays.toString(params), event 2 carrying one message
            // becomes "2[please set SDKParamKey.GAME_REGION param]", and an event with no params
            // becomes "33[]".
            events.add(eventId + Arrays.toString(params));
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.registerSDKEventReceiver(receiver);
    }

    @After
    public void tearDown() {
        sdk.unregisterSDKEventReceiver(receiver);
    }

    @Test
    public void initWithEmptyRegionGivesEvent2() throws Exception {
        // Only the region is empty here, since gameId is set, so the single expected event is 2
        // with the region message.
        sdk.initSdk(activity, new SDKParams("game_region", "").put("gameId", "1001"));
        assertEquals(Arrays.asList("2[please set SDKParamKey.GAME_REGION param]"), events);
    }

    @Test
    public void floatWindowPublishes32And33() {
        // Showing then hiding the float window must publish exactly 32 then 33, in that order and
        // nothing else.
        sdk.showFloatWindow();
        sdk.hiddenFloatWindow();
        assertEquals(Arrays.asList("32[]", "33[]"), events);
    }

    @Test
    public void unregisteredReceiverGetsNoEventsAndHttpIsCancelled() throws Exception {
        MockWebServer server = new MockWebServer();
        // NO_RESPONSE makes the server accept the request but never answer, so the callback can
        // only come from the failure path.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.start();
        final List<String> answers = new ArrayList<>();
        HttpManager.getInstance().get(server.url("/v1/x").toString(), null, new JsonCallback() {
            @Override
            public void onFailure(int code, String msg) {
                answers.add("failure " + code);
            }

            @Override
            public void onSuccess(JSONObject json) {
                answers.add("success");
            }
        });
        // Blocks until the request has reached the server, so the call is still in flight when the
        // receiver is removed.
        server.takeRequest();
        sdk.unregisterSDKEventReceiver(receiver);
        // The receiver is already unregistered, so this event 1 must not appear in events.
        sdk.sendSdkEvent(1);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5000 ms, idling the main looper every 20 ms so that callbacks posted
        // there get a chance to run.
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.shutdown();
        // Exactly one answer is expected, a failure with code -1, and no success.
        assertEquals(Arrays.asList("failure -1"), answers);
        assertTrue(events.isEmpty());
    }

    @Test
    public void addLogEventMapsTheFiveKnownNames() {
        // Both name lists are static and keep growing between calls, so they are cleared before
        // counting.
        AppEventsLogger.events.clear();
        FirebaseAnalytics.events.clear();
        // The five known names are each translated; "game_event" is unknown and reaches both
        // libraries unchanged.
        for (String name : new String[]{"event_complete_registration", "event_tutorial_completion",
                "event_level_achieved", "event_achievement_unlocked", "event_rated", "game_event"}) {
            sdk.addLogEvent(activity, name, new Bundle());
        }
        assertEquals(Arrays.asList("fb_mobile_complete_registration", "fb_mobile_tutorial_completion",
                "fb_mobile_level_achieved", "fb_mobile_achievement_unlocked", "fb_mobile_rate", "game_event"),
                AppEventsLogger.events);
        assertEquals(Arrays.asList("sign_up", "tutorial_complete", "level_up", "unlock_achievement",
                "post_score", "game_event"), FirebaseAnalytics.events);
    }

    @Test
    public void currentUserTypeIsNullThenTheStoredOpenType() {
        // With no user stored yet, the method returns the string "Null"; once a user with
        // OpenType.NAVER is stored, it returns "NAVER".
        assertEquals("Null", sdk.getCurrentUserType(activity));
        MAPIUser user = new MAPIUser();
        user.setOpenType(OpenType.NAVER);
        SdkPreferences.setCurrentUser(activity, user);
        assertEquals("NAVER", sdk.getCurrentUserType(activity));
    }
}
