/*
 * Exercises login, terms, binding and sign-out under Robolectric. Unity messages to MainActivity
 * start MAPIAccountKRActivity, AccountCenterActivity or MAPIAccountActivity, clicks on their views
 * drive the flow, and requests go to a local SdkServer whose recorded requests and tables the
 * tests inspect. Outcomes come back as strings in the static UnityPlayer.messages, such as
 * "4|[token]" after a login and "13|[]" after a sign-out. setUp clears static sign-in state, sends
 * message 105 and waits for "1|[]", and then re-points ApiUrls at the server. Network answers
 * arrive off the main thread, so waitFor alternates real sleeps with looper time.
 */
package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.draviza.AccountCenterActivity;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.CryptoUtil;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.SdkServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.kr.samguk.google.MainActivity;
import com.nhn.android.naverlogin.OAuthLogin;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Login, terms, binding and sign-out, from Unity's messages and the screens' buttons to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginKrTest {

    private SdkServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Controller of the activity that started built most recently. Tests that recreate or stop
     * that activity read the current instance through it.
     */
    private ActivityController<? extends Activity> last;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start(0);
        // The Unity message list and the accounts held by GoogleSignIn, LoginManager and
        // OAuthLogin are static, so each test starts with no messages and no signed-in account.
        UnityPlayer.messages.clear();
        GoogleSignIn.setAccount(null);
        LoginManager.setAccount(null);
        OAuthLogin.setAccount(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.OnUnityMessage(105, "");
        // Message 105 answers asynchronously. Waiting for "1|[]" keeps that reply from arriving in
        // the middle of a test.
        waitFor(() -> UnityPlayer.messages.contains("1|[]"));
        // Keeps the game info ApiUrls already holds and replaces only the base URL, so the tests'
        // API calls reach this server.
        ApiUrls.getInstance().init(ApiUrls.getInstance().getGameInfo(), server.baseUrl());
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds, each a 10 ms sleep plus 100 ms of looper time: about 10 s real and
        // 100 s simulated before the final check.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checks once more after the loop, so a condition that never held fails the test instead
        // of passing silently.
        assertTrue(condition.call());
    }

    /** The activity `from` started last, created and shown. */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        // Consumes one started intent from the queue of from, so the same start cannot be picked
        // up twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() creates, starts, resumes and shows the activity, so its views can be clicked at
        // once. Its controller goes into last.
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        last = started;
        return started.get();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main looper, so the next
        // step sees the resulting UI.
        idle();
    }

    private MAPIUser user() {
        return SdkPreferences.getCurrentUser(main);
    }

    private boolean event4() {
        // Holds only once a current user is stored and a message carries that user's token. For
        // example, token abc must appear as 4|["abc"].
        return user() != null && UnityPlayer.messages.contains("4|[\"" + user().getToken() + "\"]");
    }

    /** The terms agreed, 101 opens the KR screen on its select layout. */
    private MAPIAccountKRActivity loginScreen() {
        // Storing the agreement first makes message 101 skip the terms and show the select layout,
        // whose guest button is then checked.
        SdkPreferences.setAgreementAgreed(main, true);
        main.OnUnityMessage(101, "");
        MAPIAccountKRActivity kr = started(main, MAPIAccountKRActivity.class);
        assertEquals(View.VISIBLE, kr.findViewById(R.id.login_mode_guest_btn).getVisibility());
        return kr;
    }

    private void loginAsGuest() throws Exception {
        MAPIAccountKRActivity kr = loginScreen();
        click(kr.getWindow().getDecorView(), R.id.login_mode_guest_btn);
        click(kr.getWindow().getDecorView(), R.id.guest_login_confirm);
        // The guest login completes asynchronously; event 4 with the new user's token marks its
        // end.
        waitFor(this::event4);
        assertTrue(kr.isFinishing());
        // Clears the messages so later checks such as messages.get(0) only see what the test does
        // next.
        UnityPlayer.messages.clear();
    }

    /** 111 (or 102): the account center's fragment view. */
    private View accountCenter(int msgId) {
        main.OnUnityMessage(msgId, "");
        AccountCenterActivity center = started(main, AccountCenterActivity.class);
        // The account center shows a GuestBindKrFragment, found by its tag; its view is the root
        // that the tests click.
        return center.getFragmentManager().findFragmentByTag(GuestBindKrFragment.CLASS_NAME).getView();
    }

    @Test
    public void termsFirst_agreeNeedsItems1And2_agreeAllStoresAgreementAndNightPush() {
        // No agreement is stored, so message 101 opens the terms and the select layout stays GONE.
        main.OnUnityMessage(101, "");
        MAPIAccountKRActivity kr = started(main, MAPIAccountKRActivity.class);
        assertEquals(View.GONE, kr.findViewById(R.id.login_account_select_layout).getVisibility());
        View terms = kr.getWindow().getDecorView();
        click(terms, R.id.item_button1);
        assertEquals(main.getString(R.string.mapi_protocol_compact1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Only item 1 is checked before agree is pressed, so the agreement stays unset and a
        // custom-view toast carries the tip text.
        click(terms, R.id.item_check1);
        click(terms, R.id.protocol_agree);
        assertFalse(SdkPreferences.isAgreementAgreed(main));
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(R.id.protocol_toast);
        assertEquals(main.getString(R.string.mapi_protocol_agree_tip), tip.getText().toString());

        // The first tap is followed by 300 ms, a second tap, then 600 ms: 900 ms after the first
        // tap, agreement and night push are both stored.
        click(terms, R.id.protocol_all_agree);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(terms, R.id.protocol_all_agree); // a second tap within the wait: still one agreement
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(SdkPreferences.isAgreementAgreed(main));
        assertTrue(SdkPreferences.isPushAtNight(main));
        // recreated into the select layout
        Activity shown = last.get();
        // The terms fragment is gone and the select layout is visible on the recreated instance,
        // which is read through last rather than kr.
        assertNull(shown.getFragmentManager().findFragmentByTag(ProtocolKrFragment.CLASS_NAME));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.login_account_select_layout).getVisibility());
    }

    @Test
    public void login_doesNothingWhileTermsRequiredAndNotAgreed() {
        // With agreement required but not given, message 101 starts nothing. After agreeing, the
        // same message starts a screen.
        SdkPreferences.setAgreementEnabled(main, true);
        main.OnUnityMessage(101, "");
        assertNull(shadowOf(main).getNextStartedActivity());
        SdkPreferences.setAgreementAgreed(main, true);
        main.OnUnityMessage(101, "");
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void guestRegistersAndLogsIn_thenBindsFacebook_thenAccountCenterShowsAlreadyBound() throws Exception {
        loginAsGuest();
        assertEquals(OpenType.DEVICE, user().getOpenType());
        // The guest account is expected to be the advertising id that AdvertisingIdClient reports.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(main).getId(), user().getAccount());
        assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/v1/users/register")));

        View bind = accountCenter(111);
        // Choosing the Facebook button and confirming starts a sign-in activity for result, whose
        // intent is taken from the queue below.
        click(bind, R.id.login_mode_facebook_btn);
        click(bind, R.id.btn_confirm);
        Activity center = (Activity) bind.getContext();
        // The account is set just before the result is delivered, so the result handling can pick
        // up fb-42.
        LoginManager.setAccount("fb-42");
        shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        waitFor(this::event4);
        assertEquals(OpenType.FACEBOOK, user().getOpenType());
        assertEquals("fb-42", user().getAccount());
        // After a successful bind, the user's open type and account change and the account center
        // finishes.
        assertTrue(center.isFinishing());

        View bound = accountCenter(111);
        // A second visit shows the already-bound text with no cancel button, and confirm only
        // closes the screen.
        assertEquals(main.getString(R.string.bbg_text_account_fragment_account_bound),
                ((TextView) bound.findViewById(R.id.confirm_layout_text)).getText().toString());
        assertEquals(View.GONE, bound.findViewById(R.id.btn_cancel).getVisibility());
        click(bound, R.id.btn_confirm);
        assertTrue(((Activity) bound.getContext()).isFinishing());
    }

    @Test
    public void guestBindsNaver() throws Exception {
        loginAsGuest();
        // Here the account is set before the click, and confirm alone is expected to complete the
        // bind; no activity result is delivered.
        OAuthLogin.setAccount("nv-7");
        View bind = accountCenter(111);
        click(bind, R.id.login_mode_naver_btn);
        click(bind, R.id.btn_confirm);
        waitFor(this::event4);
        assertEquals(OpenType.NAVER, user().getOpenType());
        assertEquals("nv-7", user().getAccount());
    }

    @Test
    public void googleSignInFailing_toastsAndStays_thenGoogleLogin() throws Exception {
        MAPIAccountKRActivity kr = loginScreen();
        click(kr.getWindow().getDecorView(), R.id.login_mode_google_btn);
        // No GoogleSignIn account is set yet, so even a RESULT_OK answer leads to the login-failed
        // toast and the screen stays open.
        shadowOf(kr).receiveResult(shadowOf(kr).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.bbg_tips_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(kr.isFinishing());

        GoogleSignIn.setAccount(new GoogleSignInAccount("g-1"));
        click(kr.getWindow().getDecorView(), R.id.login_mode_google_btn);
        shadowOf(kr).receiveResult(shadowOf(kr).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        waitFor(this::event4);
        assertEquals(OpenType.GOOGLE, user().getOpenType());
        assertTrue(kr.isFinishing());
    }

    @Test
    public void signOutConfirmation_gives13_logoutWithNobody_gives14() throws Exception {
        // With no current user, message 102 gives the account-exception toast.
        main.OnUnityMessage(102, "");
        assertEquals(main.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());

        loginAsGuest();
        View signOut = accountCenter(102);
        assertEquals(View.VISIBLE, signOut.findViewById(R.id.confirm_layout).getVisibility());
        click(signOut, R.id.btn_confirm);
        // Confirming sign-out sends 13|[] to Unity and removes the stored current user.
        assertTrue(UnityPlayer.messages.contains("13|[]"));
        assertNull(user());

        // Logging out with nobody logged in answers event 14 with the text "Account already
        // logout".
        DraviZaSdk.defaultSdk().logout(main, new SDKParams());
        assertTrue(UnityPlayer.messages.contains("14|[\"Account already logout\"]"));
    }

    @Test
    public void switchAccount_gives13_thenTheLoginScreen() throws Exception {
        loginAsGuest();
        main.OnUnityMessage(117, "");
        // loginAsGuest cleared the messages, so index 0 is the first message caused by 117, which
        // must be 13|[].
        assertEquals("13|[]", UnityPlayer.messages.get(0));
        started(main, MAPIAccountKRActivity.class);
    }

    @Test
    public void otherRegions_accountLogin_emptyFields_wrongPassword() throws Exception {
        // The stored password is the output of CryptoUtil.encrypt("secret"), so only the plain
        // text secret typed below is expected to match.
        server.table("users").put("amy", new JSONObject().put("id", "7").put("openType", OpenType.DRAVIZA)
                .put("account", "amy").put("password", CryptoUtil.encrypt("secret")));
        // A game_region of 000001 opens MAPIAccountActivity with account and password fields, not
        // the KR screen.
        DraviZaSdk.defaultSdk().login(main, new SDKParams("game_region", "000001"));
        MAPIAccountActivity screen = started(main, MAPIAccountActivity.class);
        EditText account = screen.findViewById(R.id.account_input);
        EditText password = screen.findViewById(R.id.password_input);

        // With both fields empty, the empty-fields toast appears straight after the click.
        click(screen.getWindow().getDecorView(), R.id.account_login_btn);
        assertEquals(main.getString(R.string.bbg_tips_account_pwd_empty), ShadowToast.getTextOfLatestToast());

        account.setText("amy");
        password.setText("wrong");
        click(screen.getWindow().getDecorView(), R.id.account_login_btn);
        // The wrong-password answer comes back from the server asynchronously, so the test waits
        // for its toast text.
        waitFor(() -> main.getString(R.string.bbg_tips_account_or_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        password.setText("secret");
        click(screen.getWindow().getDecorView(), R.id.account_login_btn);
        waitFor(this::event4);
        assertEquals("amy", user().getAccount());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void agreeAll_leftWithinTheWait_agreesOnReturn() {
        main.OnUnityMessage(101, "");
        started(main, MAPIAccountKRActivity.class);
        click(last.get().getWindow().getDecorView(), R.id.protocol_all_agree);
        // The activity is paused, stopped and its state saved before the 600 ms pass; nothing is
        // stored while it is stopped.
        last.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(SdkPreferences.isAgreementAgreed(main));
        // Once started and resumed, another 600 ms passes and the agree-all tap from before the
        // stop takes effect.
        last.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(SdkPreferences.isAgreementAgreed(main));
    }
}
