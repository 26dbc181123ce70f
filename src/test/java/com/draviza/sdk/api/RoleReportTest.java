/*
 * Robolectric tests that feed Unity role messages into MainActivity.OnUnityMessage, then check
 * what SdkServer recorded, what SdkPreferences keeps and which events the SDK published. setUp
 * starts SdkServer, points ApiUrls at its base URL, sets AccountApi's checkEnabled to false,
 * builds MainActivity and calls SdkSession.initSession before registering the receiver. Because
 * answers arrive through the main looper, await idles it until a condition holds, and settle idles
 * a fixed 30 rounds so late answers land before the tests assert that something did not happen.
 */
package com.draviza.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.BindAccountCallback;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.SdkSession;
import com.draviza.server.SdkServer;
import com.kr.samguk.google.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Unity's role messages (108/109/110) through MainActivity to the server stand-in, and SdkSession. */
@RunWith(RobolectricTestRunner.class)
public class RoleReportTest {
    /**
     * %d fills roleLevel, so String.format(ROLE, 2) yields "roleLevel":"2" while the other fields
     * stay the same.
     */
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"Guan Yu\",\"roleLevel\":\"%d\",\"zoneId\":\"z1\",\"zoneName\":\"Wei\"}";

    private SdkServer server;
    private MainActivity main;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final SDKEventReceiver receiver = new SDKEventReceiver() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // Keeps only the event id and the second parameter, for example "83:af_create_role";
            // events with fewer than two params are recorded with an empty suffix.
            events.add(eventId + ":" + (params.length > 1 ? params[1] : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start(0);
        ApiUrls.getInstance().init(ApiUrls.getInstance().getGameInfo(), server.baseUrl());
        AccountApi.getInstance().checkEnabled = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkSession.initSession(main);
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
    }

    @After
    public void tearDown() {
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        server.stop();
    }

    /** A user the server knows, logged in on the device. */
    private void logIn() throws Exception {
        // The server's users table and the device's current user share the account and tokens, so
        // requests carrying "tA" match this user.
        server.<Object>table("users").put("amy", new JSONObject().put("id", "u1").put("account", "amy")
                .put("accessToken", "tA").put("refreshToken", "rA"));
        MAPIUser user = new MAPIUser();
        user.setAccount("amy");
        user.setToken("tA");
        user.setRefreshToken("rA");
        SdkPreferences.setCurrentUser(main, user);
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls for up to 500 × 10 ms, idling the main looper each round, then asserts the
        // condition one last time so a timeout fails the test.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Lets answers already on their way reach the main thread. */
    private void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void roleMessage_storesRole_postsItWithTheToken_andReports83WhenCreated() throws Exception {
        // With no current user, a valid role message and an empty payload both store nothing and
        // send no request.
        SdkPreferences.setCurrentUser(main, null);
        main.OnUnityMessage(108, String.format(ROLE, 1));
        main.OnUnityMessage(108, "");
        assertNull(SdkPreferences.getRoleInfo(main));
        assertTrue(server.requests.isEmpty());

        logIn();
        main.OnUnityMessage(108, String.format(ROLE, 1));
        assertEquals("r1", SdkPreferences.getRoleInfo(main).getRoleId());
        // Creating the role on the server is announced as event 83 with "af_create_role".
        await(() -> events.contains("83:af_create_role"));
        SdkServer.Request request = server.requests.get(0);
        assertEquals("/v1/users/roles", request.path);
        assertEquals("tA", request.header("accessToken"));
        assertEquals("Guan Yu", request.param("roleName"));

        // Message 110 with level 2 updates the existing role row, and no report is written for it.
        main.OnUnityMessage(110, String.format(ROLE, 2));
        Map<String, Object> roles = server.table("roles");
        await(() -> "2".equals(((JSONObject) roles.values().iterator().next()).optString("level")));
        settle();
        assertEquals("2", SdkPreferences.getRoleInfo(main).getRoleLevel());
        assertEquals(0, server.table("reports").size());

        // the guest binds an account: the same role is the same user's, not created again
        final boolean[] bound = {false};
        // Binds a Google account to the logged-in user; only the success callback matters, so the
        // failure callback is left empty.
        Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.GOOGLE);
        params.put("account", "g-amy");
        AccountApi.getInstance().bindAccount(main, params, new BindAccountCallback() {
            @Override
            public void onSuccess(Map<String, String> params) {
                bound[0] = true;
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
            }
        });
        await(() -> bound[0]);
        // After the bind, message 109 updates the same role: the roles table still has one row and
        // event 83 was published once.
        main.OnUnityMessage(109, String.format(ROLE, 3));
        await(() -> "3".equals(((JSONObject) roles.values().iterator().next()).optString("level")));
        settle();
        assertEquals(1, roles.size());
        assertEquals(1, Collections.frequency(events, "83:af_create_role"));
    }

    @Test
    public void configWithIsCheck_refreshesTheTokens_andSendsLaterRolesThroughSdkSession() throws Exception {
        logIn();
        // Loading the client config replaces the device's tokens with the ones the server now
        // holds for "amy"; the wait ends when the stored token stops being "tA".
        AccountApi.getInstance().loadClientConfig(main);
        JSONObject serverUser = (JSONObject) server.table("users").get("amy");
        await(() -> !"tA".equals(SdkPreferences.getCurrentUser(main).getToken()));
        MAPIUser user = SdkPreferences.getCurrentUser(main);
        assertEquals(serverUser.getString("accessToken"), user.getToken());
        assertEquals(serverUser.getString("refreshToken"), user.getRefreshToken());

        // After the refresh, message 109 produces one report, stored under key "0", carrying the
        // account, the role id and level "3".
        main.OnUnityMessage(109, String.format(ROLE, 3));
        Map<String, Object> reports = server.table("reports");
        await(() -> reports.size() == 1);
        JSONObject report = (JSONObject) reports.get("0");
        assertEquals("amy", report.getString("account"));
        assertEquals("r1", report.getString("roleId"));
        assertEquals("3", report.getString("level"));
    }
}
