/*
 * Drives MainActivity's Unity message handler and two broadcast intents under Robolectric, and
 * checks where each one ends up. Message 119 starts BbgSocialActivity, which reads the SDKConfig
 * stored in SdkPreferences, opens a page or shows a toast, and finishes. Message 120 hands its key
 * to IgawLiveOps, and the night-push broadcasts switch IgawLiveOps.enabled. IgawLiveOps keeps
 * static state, so setUp resets it before building MainActivity. configure must run before
 * openCafe so that the social screen reads the intended URLs.
 */
package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.util.SdkPreferences;
import com.igaworks.liveops.IgawLiveOps;
import com.kr.samguk.google.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Unity's 119 (cafe), 120 (LiveOps popup) and the night-push broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // IgawLiveOps.enabled and shownPopups are static, so they are reset here. Otherwise the
        // disabled state or popup keys from one test would leak into the next.
        IgawLiveOps.enabled = true;
        IgawLiveOps.shownPopups.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Unity's 119, then the social screen it starts; returns that screen's own start. */
    private BbgSocialActivity openCafe() {
        main.OnUnityMessage(119, "");
        // getNextStartedActivity consumes the queued intent, so each openCafe call sees the start
        // caused by its own message 119.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BbgSocialActivity.class.getName(), intent.getComponent().getClassName());
        BbgSocialActivity social = Robolectric.buildActivity(BbgSocialActivity.class, intent).setup().get();
        // The social screen finishes during setup, so any page it started or toast it showed
        // already exists when this returns.
        assertTrue(social.isFinishing());
        return social;
    }

    private void configure(String appUrl, String webUrl) {
        SDKConfig config = new SDKConfig();
        config.setFbAppFansUrl(appUrl);
        config.setFbWebFansUrl(webUrl);
        SdkPreferences.setSdkConfig(app, config);
    }

    @Test
    public void cafeOpensTheWebPageWithoutTheFacebookApp() {
        configure("fb://page/42", "https://www.facebook.com/samguk");
        Intent page = shadowOf(openCafe()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/samguk", page.getDataString());
    }

    @Test
    public void cafeOpensTheFacebookAppPageWhenItCan() {
        configure("fb://page/42", "https://www.facebook.com/samguk");
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.katana.IntentUriHandler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/42")), facebook);
        assertEquals("fb://page/42", shadowOf(openCafe()).getNextStartedActivity().getDataString());
    }

    @Test
    public void cafeWithNoPageConfiguredToasts() {
        // With both URLs empty, no activity is expected to start; only the not-configured toast.
        configure("", "");
        assertNull(shadowOf(openCafe()).getNextStartedActivity());
        assertEquals(app.getString(R.string.bbg_tips_social_not_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupReachesLiveOpsWithTheKey() {
        main.OnUnityMessage(120, "spring_event");
        // The string form "[spring_event]" holds only if shownPopups contains exactly the one key
        // sent with message 120, unchanged.
        assertEquals("[spring_event]", IgawLiveOps.shownPopups.toString());
    }

    @Test
    public void nightPushTurnsLiveOpsOffAndOn() {
        // A popup is recorded first so the close broadcast can be seen to empty shownPopups as
        // well as disabling LiveOps.
        IgawLiveOps.shownPopups.add("shown");
        // setPackage makes the broadcast explicit to this app. Idling the main looper then
        // delivers it to its receiver before the assertions run.
        app.sendBroadcast(new Intent("android.intent.action.NIGHT_PUSH_CLOSE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(IgawLiveOps.enabled);
        assertTrue(IgawLiveOps.shownPopups.isEmpty());
        app.sendBroadcast(new Intent("android.intent.action.NIGHT_PUSH_OPEN").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IgawLiveOps.enabled);
    }
}
