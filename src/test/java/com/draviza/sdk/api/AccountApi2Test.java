/*
 * Robolectric tests of AccountApi2 against a MockWebServer, whose /v1 URL replaces the API base
 * through ApiUrls in setUp. Each step enqueues one JSON answer, calls one API method with the
 * shared Rec, then uses sent() to wait for the request and for the callback the main looper
 * delivers. The assertions check the request's path, method, header and body, the text Rec
 * recorded, and what SdkPreferences holds afterwards. Before each test, a current user "bob" with
 * token "tok" is stored, and calls that need a logged-in user send that token.
 */
package com.draviza.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.draviza.sdk.R;
import com.draviza.sdk.account.callback.BindEmailCallback;
import com.draviza.sdk.account.callback.BindPhoneCallback;
import com.draviza.sdk.account.callback.ChangePasswordCallback;
import com.draviza.sdk.account.callback.CheckVerifyCodeCallback;
import com.draviza.sdk.account.callback.EmailBindInfoCallback;
import com.draviza.sdk.account.callback.EmailResetCallback;
import com.draviza.sdk.account.callback.LoginCallback;
import com.draviza.sdk.account.callback.OldPhoneCodeCallback;
import com.draviza.sdk.account.callback.PhoneBindInfoCallback;
import com.draviza.sdk.account.callback.RegisterCallback;
import com.draviza.sdk.account.callback.ResetPasswordMobileCallback;
import com.draviza.sdk.account.callback.SmsCodeCallback;
import com.draviza.sdk.account.callback.VerifyNewMobileCallback;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.util.SdkPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** AccountApi2's calls against a mock server: what each sends and what reaches its callback. */
@RunWith(RobolectricTestRunner.class)
public class AccountApi2Test {
    /**
     * Encoded password values the server must receive when the plain passwords "secret", "old" and
     * "new" are passed in, respectively.
     */
    private static final String MD5_SECRET = "5eb65d433a752f20d1da4eb86c784c8a";
    private static final String MD5_OLD = "149603e6c03516362a8da23f624db945";
    private static final String MD5_NEW = "22af645d1859cb5ca6da0c484f1f37ea";

    /**
     * JUnit creates a new test instance for every test method, so each test gets its own server
     * and request count.
     */
    private final MockWebServer server = new MockWebServer();
    private final AccountApi2 api = AccountApi2.getInstance();
    private Activity activity;
    private Rec rec;

    /** One recorder for every callback: the last result as text. */
    static class Rec implements BindEmailCallback, BindPhoneCallback, ChangePasswordCallback, CheckVerifyCodeCallback,
            EmailBindInfoCallback, EmailResetCallback, LoginCallback, OldPhoneCodeCallback, PhoneBindInfoCallback,
            RegisterCallback, ResetPasswordMobileCallback, SmsCodeCallback, VerifyNewMobileCallback {
        /**
         * Marked volatile so that sent()'s polling loop sees a result written by whichever thread
         * runs the callback; null means no callback yet.
         */
        volatile String result;

        /**
         * Each overload writes its own text format, so one field can check any callback; for
         * example onSuccess("0101", "v1") records "ok:0101|v1".
         */
        public void onSuccess() { result = "ok"; }
        public void onSuccess(String s) { result = "ok:" + s; }
        public void onSuccess(String a, String b) { result = "ok:" + a + "|" + b; }
        /**
         * Records the token and the stored password, for example "ok:t1|" + MD5_SECRET after a
         * login.
         */
        public void onSuccess(MAPIUser user) { result = "ok:" + user.getToken() + "|" + user.getPassword(); }
        /**
         * Example: code 2 with the account-exists text records "fail:2:" followed by that text.
         */
        public void onFailure(int code, String msg) { result = "fail:" + code + ":" + msg; }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        // Keeps the current game info and changes only the base URL, so every API path now points
        // at the mock server.
        ApiUrls.getInstance().init(ApiUrls.getInstance().getGameInfo(), server.url("/v1").toString());
        activity = Robolectric.setupActivity(Activity.class);
        rec = new Rec();
        MAPIUser user = new MAPIUser();
        user.setToken("tok");
        user.setAccount("bob");
        user.setOpenType(OpenType.DRAVIZA);
        // This stored user supplies the accessToken header; bindPhone's request is checked to
        // carry "tok".
        SdkPreferences.setCurrentUser(activity, user);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void answer(String json) {
        // Answers are handed out in the order they were enqueued, one per request.
        server.enqueue(new MockResponse().setBody(json));
    }

    /** Waits for the request, then for the answer to reach the callback on the main thread. */
    private RecordedRequest sent() throws Exception {
        // Waits up to 5 s for the request, then polls up to 500 × 10 ms for rec.result; this is
        // why tests reset rec.result to null before each call, since a leftover value would end
        // the wait at once.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        for (int i = 0; i < 500 && rec.result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request;
    }

    private JSONObject body(RecordedRequest request) throws Exception {
        return new JSONObject(request.getBody().readUtf8());
    }

    private String str(int id) {
        return activity.getString(id);
    }

    @Test
    public void registerByPhone_refusesEmptyFields_andMapsAccountExists() throws Exception {
        // An empty phone number is rejected with a toast before any request is made, and the same
        // happens for an empty verification code.
        api.registerByPhone(activity, "amy", "secret", "", "1234", rec);
        assertEquals(str(R.string.bbg_tips_phone_num_can_not_empty), ShadowToast.getTextOfLatestToast());
        api.registerByPhone(activity, "amy", "secret", "0101", "", rec);
        assertEquals(str(R.string.bbg_tips_verify_code_can_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        // Code 2 on register is reported with the local account-exists text in place of the
        // server's desc "exists".
        answer("{\"code\":2,\"desc\":\"exists\"}");
        api.registerByPhone(activity, "amy", "secret", "0101", "1234", rec);
        JSONObject body = body(sent());
        assertEquals(MD5_SECRET, body.getString("password"));
        assertEquals("0101", body.getString("mobile"));
        assertEquals("fail:2:" + str(R.string.bbg_tips_account_exist), rec.result);
    }

    @Test
    public void loginByAccount_sendsEncryptedPassword_remembersUser_andMapsCode2() throws Exception {
        // On success the callback receives a user whose password is the encoded form, not
        // "secret", and the account is added to the remembered users.
        answer("{\"code\":0,\"data\":{\"accessToken\":\"t1\",\"refreshToken\":\"r1\",\"openType\":\"DRAVIZA\",\"account\":\"amy\"}}");
        api.loginByAccount(activity, "amy", "secret", rec);
        RecordedRequest request = sent();
        assertEquals("/v1/users/login", request.getPath());
        assertEquals(MD5_SECRET, body(request).getString("password"));
        assertEquals("ok:t1|" + MD5_SECRET, rec.result);
        assertEquals("amy", SdkPreferences.getRememberedUsers(activity).get(0).getAccount());

        // Cleared so that sent() waits for this call's callback rather than returning on the
        // previous result.
        rec.result = null;
        answer("{\"code\":2,\"desc\":\"bad\"}");
        api.loginByAccount(activity, "amy", "wrong", rec);
        sent();
        // The same code 2 maps to a different text on login than on register: the
        // account-or-password error.
        assertEquals("fail:2:" + str(R.string.bbg_tips_account_or_pwd_error), rec.result);

        rec.result = null;
        // The body is cut off after the headers, so the call fails with code -1; only that prefix
        // is checked because the message is not fixed.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{}}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        api.loginByAccount(activity, "amy", "secret", rec);
        sent();
        assertTrue(rec.result, rec.result.startsWith("fail:-1:")); // the body cut off
    }

    @Test
    public void phoneAndEmailBinding_storeTheUser_andMap110013() throws Exception {
        // A successful bind replaces the stored current user with the returned one, keeping the
        // encoded password.
        answer("{\"code\":0,\"data\":{\"accessToken\":\"t2\",\"openType\":\"DRAVIZA\",\"account\":\"bob\",\"mobile\":\"0101\"}}");
        api.bindPhone(activity, "bob", "secret", "0101", "1234", rec);
        RecordedRequest request = sent();
        assertEquals("tok", request.getHeader("accessToken"));
        assertEquals("ok", rec.result);
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        assertEquals("t2", user.getToken());
        assertEquals(MD5_SECRET, user.getPassword());

        rec.result = null;
        answer("{\"code\":110013}");
        api.bindPhone(activity, "bob", "secret", "0101", "1234", rec);
        sent();
        // For code 110013 the message itself begins with the code, so the recorded text reads
        // "fail:110013:110013:" followed by the account-exception text.
        assertEquals("fail:110013:110013:" + str(R.string.bbg_tips_account_exception), rec.result);

        rec.result = null;
        answer("{\"code\":0,\"desc\":\"bound\"}");
        // The email bind posts to a /v2 path, sends the token under oldPhoneValidatedToken, and on
        // success stores the email on the current user.
        api.bindEmail(activity, "bob@x.com", "5678", "vt", rec);
        request = sent();
        assertEquals("/v2/users/emails", request.getPath());
        assertEquals("vt", body(request).getString("oldPhoneValidatedToken"));
        assertEquals("ok", rec.result);
        assertEquals("bob@x.com", SdkPreferences.getCurrentUser(activity).getEmail());

        rec.result = null;
        answer("{\"code\":110013}");
        api.bindEmail(activity, "bob@x.com", "5678", "vt", rec);
        sent();
        assertEquals("fail:110013:110013:" + str(R.string.bbg_tips_account_exception), rec.result);

        rec.result = null;
        answer("{\"code\":0,\"desc\":\"ok\"}");
        // Changing the phone number is sent as a PUT, and on success the stored user's mobile
        // becomes "0202".
        api.verifyNewMobile(activity, "0202", "82", "1234", "vt", rec);
        assertEquals("PUT", sent().getMethod());
        assertEquals("0202", SdkPreferences.getCurrentUser(activity).getMobile());

        rec.result = null;
        answer("{\"code\":3,\"desc\":\"wrong code\"}");
        // A code with no local text passes the server's desc through unchanged, giving
        // "fail:3:wrong code".
        api.verifyNewMobile(activity, "0303", "82", "9999", "vt", rec);
        sent();
        assertEquals("fail:3:wrong code", rec.result);
    }

    @Test
    public void sendEmailCode_checksTheFormatBeforeSending() throws Exception {
        // "bob@" fails the local format check, so only the toast appears and the request count
        // stays at 0.
        api.sendEmailCode(activity, "bob@");
        assertEquals(str(R.string.bbg_tips_email_format_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        answer("{\"code\":0,\"desc\":\"mail sent\"}");
        api.sendEmailCode(activity, "bob@x.com");
        // This call takes no callback, so the test reads the request directly; the email address
        // is placed as-is in the path.
        assertEquals("/v1/users/emails/bob@x.com/verifications", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void changePassword_andBothResets() throws Exception {
        answer("{\"code\":0,\"desc\":\"changed\"}");
        // Both passwords are sent encoded, the desc "changed" goes to onSuccess(String), the
        // stored user keeps the encoded new password, and the remembered entry keeps the plain
        // "new".
        api.changePassword(activity, "old", "new", "vt", rec);
        JSONObject body = body(sent());
        assertEquals(MD5_OLD, body.getString("password"));
        assertEquals(MD5_NEW, body.getString("newPassword"));
        assertEquals("ok:changed", rec.result);
        assertEquals(MD5_NEW, SdkPreferences.getCurrentUser(activity).getPassword());
        assertEquals("new", SdkPreferences.getRememberedUsers(activity).get(0).getPwd());

        rec.result = null;
        answer("{\"code\":0,\"desc\":\"mail sent\"}");
        api.resetPasswordByEmail(activity, "bob@x.com", "bob", rec);
        assertEquals("/v1/users/ciphercodes/retrieves", sent().getPath());
        assertEquals("ok:mail sent", rec.result);

        rec.result = null;
        answer("{\"code\":3,\"desc\":\"wrong code\"}");
        // The password is sent encoded even though the answer then fails with code 3.
        api.resetPasswordByMobile(activity, "0101", "bob", "secret", "9999", rec);
        assertEquals(MD5_SECRET, body(sent()).getString("password"));
        assertEquals("fail:3:wrong code", rec.result);
    }

    @Test
    public void bindInfoAndCodeCalls_handTheirDataToTheCallback() throws Exception {
        // Phone bind info reaches onSuccess(mobile, token) as "0101" and "v1".
        answer("{\"code\":0,\"data\":{\"mobile\":\"0101\",\"oldPhoneValidatedToken\":\"v1\"}}");
        api.fetchPhoneBindInfo(activity, rec);
        assertEquals("/v2/users/getBindPhoneStatus", sent().getPath());
        assertEquals("ok:0101|v1", rec.result);

        rec.result = null;
        answer("{\"code\":0,\"data\":{\"email\":\"bob@x.com\"}}");
        api.fetchBoundEmail(activity, rec);
        sent();
        assertEquals("ok:bob@x.com", rec.result);

        rec.result = null;
        answer("{\"code\":0,\"data\":{\"oldPhoneValidatedToken\":\"v2\"}}");
        api.checkOldPhoneCode(activity, "0101", "1234", rec);
        assertEquals("/v2/users/validateBindMobile", sent().getPath());
        assertEquals("ok:v2", rec.result);

        rec.result = null;
        answer("{\"code\":0,\"data\":{\"oldPhoneValidatedToken\":\"v3\"}}");
        api.checkVerifyCode(activity, "1234", rec);
        assertEquals("/v2/users/validateBindEmail", sent().getPath());
        assertEquals("ok:v3", rec.result);

        rec.result = null;
        answer("{\"code\":0}");
        // sendSmsCode reports the phone number back as "ok:0101", while the token variant below
        // reports an empty string as "ok:".
        api.sendSmsCode(activity, "0101", "82", rec);
        assertEquals("/v1/users/mobiles/0101", sent().getPath());
        assertEquals("ok:0101", rec.result);

        rec.result = null;
        answer("{\"code\":0}");
        api.sendSmsCodeWithToken(activity, "0101", "82", rec);
        assertEquals("/v2/users/sendBindMobileValidateCode", sent().getPath());
        assertEquals("ok:", rec.result);

        rec.result = null;
        // An empty code is refused before any request, so no callback fires and rec.result stays
        // null.
        api.checkVerifyCode(activity, "", rec);
        assertNull(rec.result);
        // Six calls in this test reached the server, one request each; the empty-code call added
        // none.
        assertEquals(6, server.getRequestCount());
    }
}
