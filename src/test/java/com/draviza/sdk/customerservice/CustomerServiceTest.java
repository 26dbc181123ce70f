/*
 * Checks the customer-service path: Unity message 116 either toasts when no user is stored or
 * starts MAPICustomerServiceActivity. That screen lists questions and replies fetched from a local
 * SdkServer, posts new ones, and sends reads, ratings and deletes back to it. The tests seed rows
 * directly into the server's questions and replies tables, then read the same maps after each
 * click to see what the screen sent. logIn stores the current user in SdkPreferences and must run
 * before the screen is built. The last test sends CustomerServiceApi.fetchCredentials to a
 * MockWebServer to control its answer.
 */
package com.draviza.sdk.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.CustomerServiceApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.customerservice.callback.CredentialsCallback;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.SdkServer;
import com.kr.samguk.google.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Unity's 116 and the customer-service screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    private SdkServer server;
    private Map<String, JSONObject> questions;
    private Map<String, JSONObject> replies;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start(0);
        ApiUrls.getInstance().init(ApiUrls.getInstance().getGameInfo(), server.baseUrl());
        // This row's id 501, account cs and token tok-cs match what logIn("tok-cs") stores, so
        // those requests belong to a known user.
        server.table("users").put("cs", new JSONObject().put("id", "501").put("account", "cs").put("accessToken", "tok-cs"));
        // The tests read these maps after requests, so they rely on them reflecting the server's
        // tables, for example the read flag on question 900.
        questions = server.table("questions");
        replies = server.table("replies");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unity116WithNobodyLoggedInToastsAndOpensNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.OnUnityMessage(116, "");
        // With nobody logged in, 116 gives the account-exception toast and starts no activity.
        assertEquals(main.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unity116OpensTheQuestionsAndTheirReplies() throws Exception {
        // The user is stored before MainActivity is built and 116 is sent, so the screen finds a
        // logged-in user.
        logIn("tok-cs");
        questions.put("900", new JSONObject().put("id", 900).put("account", "cs").put("type", "2").put("content", "Lost my sword"));
        replies.put("901", new JSONObject().put("id", 901).put("questionId", 900).put("content", "We sent it back").put("fromUser", "1"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.OnUnityMessage(116, "");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MAPICustomerServiceActivity.class.getName(), intent.getComponent().getClassName());
        MAPICustomerServiceActivity cs = Robolectric.buildActivity(MAPICustomerServiceActivity.class, intent).setup().get();
        ListView questionList = cs.findViewById(R.id.cs_question_list);
        // The questions load asynchronously; the list items are the content strings, and here only
        // the seeded question is expected.
        waitFor(() -> questionList.getCount() == 1);
        assertEquals("Lost my sword", questionList.getItemAtPosition(0));

        // An empty question toasts and sends nothing.
        int sent = server.requests.size();
        cs.findViewById(R.id.cs_question_submit).performClick();
        assertEquals(cs.getString(R.string.bbg_tips_cs_content_empty), ShadowToast.getTextOfLatestToast());
        // The request count taken before the click must be unchanged afterwards, showing the empty
        // question never reached the server.
        assertEquals(sent, server.requests.size());

        ((EditText) cs.findViewById(R.id.cs_question_content)).setText("Cannot enter the castle");
        cs.findViewById(R.id.cs_question_submit).performClick();
        // The posted question is appended after the seeded one, at position 1.
        waitFor(() -> questionList.getCount() == 2);
        assertEquals("Cannot enter the castle", questionList.getItemAtPosition(1));

        // Opened: fetchQuestion marks it read, its replies are listed.
        questionList.performItemClick(null, 0, 0);
        ListView replyList = cs.findViewById(R.id.cs_reply_list);
        waitFor(() -> replyList.getCount() == 1);
        // Opening question 900 sets read to true on its server row and switches to the detail
        // layout with its single reply.
        assertTrue(questions.get("900").getBoolean("read"));
        assertEquals(View.VISIBLE, cs.findViewById(R.id.cs_detail_layout).getVisibility());
        assertEquals("We sent it back", replyList.getItemAtPosition(0));

        ((EditText) cs.findViewById(R.id.cs_reply_content)).setText("Thanks");
        cs.findViewById(R.id.cs_reply_send).performClick();
        // The sent reply is appended after the seeded reply 901, at position 1.
        waitFor(() -> replyList.getCount() == 2);
        assertEquals("Thanks", replyList.getItemAtPosition(1));

        ((RatingBar) cs.findViewById(R.id.cs_reply_rating)).setRating(4);
        // The rating bar is set to 4 before reply 0 is clicked, so reply row 901 is expected to
        // receive star 4.
        replyList.performItemClick(null, 0, 0);
        waitFor(() -> replies.get("901").optInt("star") == 4);

        cs.findViewById(R.id.cs_question_delete).performClick();
        // Deleting the open question removes row 900 and returns to the list layout, where only
        // the new question is left.
        waitFor(() -> !questions.containsKey("900") && questionList.getCount() == 1);
        assertEquals(View.VISIBLE, cs.findViewById(R.id.cs_list_layout).getVisibility());
        assertEquals("Cannot enter the castle", questionList.getItemAtPosition(0));
    }

    @Test
    public void answer110013IsShownAsTheAccountExceptionText() {
        // With a token that no user row carries, the expected toast is "110013:" followed by the
        // account-exception text.
        logIn("expired-token");
        MAPICustomerServiceActivity cs = Robolectric.setupActivity(MAPICustomerServiceActivity.class);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("110013:" + cs.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fetchCredentialsFailsWhenCredentialsAreMissing() throws Exception {
        MockWebServer mock = new MockWebServer();
        // The answer has code 0 but an empty data object; fetchCredentials is still expected to
        // fail, reporting code 0.
        mock.enqueue(new MockResponse().setBody("{\"code\":0,\"desc\":\"ok\",\"data\":{}}"));
        mock.start();
        ApiUrls.getInstance().init(ApiUrls.getInstance().getGameInfo(), mock.url("/v1").toString());
        // A one-element array lets the anonymous callback store its outcome for the wait and
        // assertion below.
        final String[] result = {null};
        CustomerServiceApi.getInstance().fetchCredentials(Robolectric.setupActivity(Activity.class), logIn("tok-cs"), new CredentialsCallback() {
            public void onSuccess(JSONObject credentials) { result[0] = "ok"; }
            public void onFailure(int code, String msg) { result[0] = "fail:" + code; }
        });
        waitFor(() -> result[0] != null);
        assertEquals("fail:0", result[0]);
        // Confirms the request path, /v1/system/client/filesToken under the /v1 base URL.
        assertEquals("/v1/system/client/filesToken", mock.takeRequest().getPath());
        mock.shutdown();
    }

    private static MAPIUser logIn(String token) {
        MAPIUser user = new MAPIUser();
        user.setId("501");
        user.setAccount("cs");
        user.setToken(token);
        SdkPreferences.setCurrentUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    static void waitFor(BooleanSupplier condition) {
        // Deadline of 5 s real time. Each round idles the looper and sleeps 20 ms, so there are at
        // most about 250 rounds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
