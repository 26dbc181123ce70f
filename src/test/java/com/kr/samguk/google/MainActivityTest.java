/*
 * Sends Unity messages straight to MainActivity.OnUnityMessage and checks the static
 * UnityPlayer.messages list, where each reply lands as "id|payload", against exact lists or
 * prefixes. setUp clears that list and builds a fresh MainActivity for each test. Only the 105
 * test starts an SdkServer, on its default port, and waits for replies.
 */
package com.kr.samguk.google;

import android.content.Intent;
import android.os.Looper;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unity's messages into MainActivity and what Unity gets back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // The list is static, so replies from earlier tests are dropped first.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // Takes the activity through pause and stop before destroy.
        controller.pause().stop().destroy();
    }

    @Test
    public void unityMessageReachesSdkActivity() {
        main.OnUnityMessage(113, "");
        // Answered at once under its own id, without running the looper.
        assertEquals(Arrays.asList("113|kr"), UnityPlayer.messages);
    }

    @Test
    public void initGivesEvent1AndTheClientConfig() throws Exception {
        SdkServer server = SdkServer.start(SdkServer.DEFAULT_PORT);
        try {
            main.OnUnityMessage(105, "");
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 s of real time for two replies, running the main looper every 20 ms.
            while (UnityPlayer.messages.size() < 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            server.stop();
        }
        assertEquals("1|[]", UnityPlayer.messages.get(0));
        // The second reply is 31, carrying the client config JSON.
        assertTrue(UnityPlayer.messages.get(1), UnityPlayer.messages.get(1).startsWith("31|[{\"windowEnable\":true"));
    }

    @Test
    public void questionsAreAnsweredUnderTheirIds() {
        // Without a current user, 112 and 115 answer false; once a user with OpenType.DEVICE is
        // stored both turn true, while 113 and 114 keep kr and true.
        for (int id = 112; id <= 115; id++) main.OnUnityMessage(id, "");
        MAPIUser user = new MAPIUser();
        user.setOpenType(OpenType.DEVICE);
        SdkPreferences.setCurrentUser(main, user);
        for (int id = 112; id <= 115; id++) main.OnUnityMessage(id, "");
        assertEquals(Arrays.asList("112|false", "113|kr", "114|true", "115|false",
                "112|true", "113|kr", "114|true", "115|true"), UnityPlayer.messages);
    }

    @Test
    public void nullOrderIsPayEvent8AndNullRoleIsIgnored() {
        main.OnUnityMessage(103, "");
        // An empty 108 adds nothing, so the single message is the pay failure from 103.
        main.OnUnityMessage(108, "");
        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0), UnityPlayer.messages.get(0).startsWith("8|[{\"statusCode\":1"));
    }

    @Test
    public void openUrlStartsAViewIntent() {
        main.OnUnityMessage(118, "https://cafe.naver.com/samguk");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://cafe.naver.com/samguk", intent.getDataString());
        // With checking on, starting an activity that nothing resolves throws
        // ActivityNotFoundException; the next 118 passes only if MainActivity handles that without
        // throwing.
        shadowOf(main.getApplication()).checkActivities(true); // no app on this device views links
        main.OnUnityMessage(118, "nosuch:link");
    }

    @Test
    public void newIntentSendsMinus201() {
        // A new intent is answered with -201 and an empty payload.
        controller.newIntent(new Intent());
        assertEquals(Arrays.asList("-201|"), UnityPlayer.messages);
    }
}
