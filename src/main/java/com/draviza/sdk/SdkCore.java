/*
 * Implements the SDK's operations as a process-wide singleton that holds the game configuration
 * and the list of event receivers. init validates its parameters, then finishes setup inside an
 * advertising-ID callback. That callback stores preferences, configures crash reporting, builds a
 * GameInfo for ApiUrls, publishes event 1, and starts the session and the client-config load.
 * Screen calls start activities with the parameters under the sdk_params extra; customer service
 * and the account center open only when SdkPreferences holds a current user. Logout and the
 * receiver methods change shared state: the saved user and role data, and the synchronized
 * receiver list that getEventReceivers hands out.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.BbgSocialActivity;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.common.callback.DeviceIdCallback;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AgreementChecker;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.SdkSession;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * sdk的核心类，所有对外接口的实现由它提供
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class SdkCore {

    // FCM 的ID
    private String senderId;
    // 设备ID
    private String deviceId;
    // 区域
    private String gameRegion;
    // 游戏ID
    private String gameId;
    // bbgame的单独回调
    private SDKEventReceiver dravizaEventReceiver = null;
    // 外部事件接收
    private List<SDKEventReceiver> eventReceivers = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());

    // Private: the only instance is SdkCoreHolder.INSTANCE, reached through defaultSdk().
    private SdkCore() {
    }

    /**
     * SDK的初始化
     * @throws ActivityNullPointerException activity为空时抛出异常
     */
    void init(final Activity activity, final SDKParams params) throws ActivityNullPointerException {
        // Throws before any state is touched when activity or params is null.
        checkActivity(activity);
        if (params == null) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }
        // AgreementChecker is initialised with the application context before the region check, so
        // it is set up even when init stops early.
        AgreementChecker.init(activity.getApplicationContext());
        // Each missing required value publishes event 2 with a message and returns, and fields
        // already set keep their values. For example, an empty game_region leaves gameRegion as ""
        // and senderId unset.
        gameRegion = params.get("game_region", "");
        if ("".equals(gameRegion)) {
            EventPublisher.instance().publish(2, "please set SDKParamKey.GAME_REGION param");
            return;
        }
        // senderId is read from the gcm_defaultSenderId string resource, looked up by name. It is
        // set before the gameId check, so it keeps its value if init returns there.
        senderId = activity.getString(ResourceUtils.getStringId(activity, "gcm_defaultSenderId"));
        gameId = params.get("gameId", "");
        if ("".equals(gameId)) {
            EventPublisher.instance().publish(2, "please set SDKParamKey.GAME_ID param");
            return;
        }
        // The remaining setup, including deviceId and ApiUrls, runs only inside this callback, so
        // those stay unset until onResult is called.
        DeviceUtil.fetchAdvertisingId(activity, new DeviceIdCallback() {
            @Override
            public void onResult(final String advertisingId) {
                // The channel defaults to "1". An empty packageId stops setup with event 2, even
                // though the advertising ID has already arrived.
                String channel = params.get("game_channel", "1");
                String packageId = params.get("packageId", "");
                if ("".equals(packageId)) {
                    EventPublisher.instance().publish(2, "please set SDKParamKey.PACKAGE_ID param");
                    return;
                }

                // The agreement flag is always saved. The two URLs are written only when the flag
                // is true, so with false they are not overwritten here.
                boolean agreementEnable = params.get("agreement_enable", false);
                SdkPreferences.setAgreementEnabled(activity, agreementEnable);
                if (agreementEnable) {
                    String serverAgreementUrl = params.get("server_agreement_url", "");
                    String privacyAgreementUrl = params.get("privacy_agreement_url", "");
                    SdkPreferences.setServiceAgreementUrl(activity, serverAgreementUrl);
                    SdkPreferences.setPrivacyAgreementUrl(activity, privacyAgreementUrl);
                }
                // Guest login defaults to enabled when the key is absent.
                boolean guestLoginEnabled = params.get("guest_login_enable", true);
                SdkPreferences.setGuestLoginEnabled(activity, guestLoginEnabled);

                boolean useTestServer = params.get("test_server_enable", false);
                // Debug logging is on for a test-server run or a debug build. The same test-server
                // flag decides whether Fabric is built with a debuggable Crashlytics kit or
                // started with defaults.
                DebugLog.setEnabled(useTestServer || DebugLog.isDebugBuild());
                if (useTestServer) {
                    Fabric.with(new Fabric.Builder(activity)
                            .kits(new Crashlytics())
                            .debuggable(true) // Enable crashlytics debuggable
                            .build());
                } else {
                    Fabric.with(activity, new Crashlytics());
                }
                // The advertising ID becomes the device ID placed in GameInfo and returned by
                // getDeviceId.
                deviceId = advertisingId;
                GameInfo info = new GameInfo();
                info.setGameId(gameId);
                info.setGameRegion(gameRegion);
                info.setAppsflyerId(AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
                info.setGameChannel(channel);
                info.setPackageId(packageId);
                info.setDeviceId(deviceId);
                // sdk_version defaults to "1".
                info.setVersionId(params.get("sdk_version", "1"));
                final String serverAddress = params.get("server_address", "");
                // ApiUrls is set up from GameInfo and server_address ("" when absent) before event
                // 1 is published. The session start and client-config load come after that.
                ApiUrls.getInstance().init(info, serverAddress);
                EventPublisher.instance().publish(1);
                SdkSession.initSession(activity);
                AccountApi.getInstance().loadClientConfig(activity);
            }
        });
    }

    /**
     * 登录
     * @throws ActivityNullPointerException activity为空时抛出异常
     */
    public void login(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        // A null params is allowed, and both paths pass it as the sdk_params extra. Only a
        // game_region exactly equal to "000082" selects the activity named by string. Anything
        // else, including null params, opens MAPIAccountActivity.
        checkActivity(activity);
        // 韩国区使用单独的登录界面
        if (params != null && params.get("game_region", "").equals("000082")) {
            activity.startActivity(new Intent()
                    .setClassName(activity, "com.draviza.sdk.common.MAPIAccountKRActivity")
                    .putExtra("sdk_params", params));
            return;
        }
        //获取activity，并且开启Activity
        activity.startActivity(
                new Intent(activity, MAPIAccountActivity.class)
                        .putExtra("sdk_params", params)
        );
    }

    /**
     * 提交角色数据
     * @throws ActivityNullPointerException activity为空时抛出异常
     */
    void submitRoleData(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        checkActivity(activity);
        if (params == null) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }
        // Missing role or zone values are sent as empty strings rather than rejected.
        String roleId = params.get("role_id", "");
        String roleName = params.get("role_name", "");
        String roleLevel = params.get("role_level", "");
        String zoneId = params.get("zone_id", "");
        String zoneName = params.get("zone_name", "");
        // Argument order: the zone ID and name come before the role level, unlike the order in
        // which they are read above.
        AccountApi.getInstance().submitRoleInfo(activity,roleId,roleName,zoneId,zoneName,roleLevel);
    }

    /**
     * 客户服务
     * @throws ActivityNullPointerException activity为空时抛出异常
     */
    public void openCustomerService(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        checkActivity(activity);
        // With no saved user, this shows a short toast and returns without publishing an event.
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null) {
            //此处通过本地的记录，来区分是可用的还是有问题的。
            Toast.makeText(activity, activity.getString(R.string.bbg_tips_account_exception),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, MAPICustomerServiceActivity.class);
        intent.putExtra("sdk_params", new SDKParams(params));
        activity.startActivity(intent);
    }

    /**
     * 打开账号中心
     * @throws ActivityNullPointerException activity为空时抛出异常
     */
    public void openAccountCenter(Activity activity, SDKParams sdkParams)
            throws ActivityNullPointerException {
        checkActivity(activity);
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null) {
            Toast.makeText(activity, activity.getString(R.string.bbg_tips_account_exception),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // The account center is addressed by a class-name string, so it is resolved only when
        // startActivity runs.
        intent.setClassName(activity, "com.draviza.sdk.draviza.AccountCenterActivity");
        intent.putExtra("sdk_params", new SDKParams(sdkParams));
        activity.startActivity(intent);
    }

    /**
     * 打开社区
     * @throws ActivityNullPointerException activity为空时抛出异常
     */
    public void startSocialActivity(Activity activity, SDKParams params)
            throws ActivityNullPointerException {
        // Unlike customer service and the account center, the social screen opens without a saved
        // user.
        checkActivity(activity);
        Intent intent = new Intent(activity, BbgSocialActivity.class);
        intent.putExtra("sdk_params", new SDKParams(params));
        activity.startActivity(intent);
    }


    /**
     * 登出
     * @throws ActivityNullPointerException activity为空时抛出异常
     */
    public void logout(Activity activity, SDKParams params) throws
            ActivityNullPointerException {
        checkActivity(activity);
        try {
            // Any exception in this block, including from the Facebook logout or the preference
            // writes, becomes event 14 with its message.
            MAPIUser user = SdkPreferences.getCurrentUser(activity);
            if (user == null) {
                // An already logged-out state uses the same event id, 14, as the catch block
                // below.
                EventPublisher.instance()
                        .publish(14, "Account already logout");
                return;
            }

            // The Facebook session is cleared only for users whose open type is FACEBOOK; other
            // login types only lose the local record.
            if (OpenType.FACEBOOK.equals(user.getOpenType())) {
                LoginManager.getInstance().logOut();
            }

            //清除登录数据
            SdkPreferences.setCurrentUser(activity, null);
            // The local user and role info are both cleared before event 13 is published.
            SdkPreferences.clearRoleInfo(activity);
            EventPublisher.instance().publish(13);

        } catch (Exception e) {
            // e.getMessage() can be null, and in that case null is what gets published.
            EventPublisher.instance().publish(14, e.getMessage());
        }
    }

    /**
     * 获取SenderID
     */
    public String getSenderId() {
        // The getters return "" instead of null, for example before init or when init stopped
        // before setting the field.
        if (senderId == null) {
            return "";
        }
        return senderId;
    }

    /**
     * 获取设备ID
     */
    public String getDeviceId() {
        // deviceId is set only inside the advertising-ID callback, so it reads "" until that
        // callback has run.
        if (deviceId == null) {
            return "";
        }
        return deviceId;
    }

    /**
     * 获取游戏区域
     */
    public String getGameRegion() {
        if (gameRegion == null) {
            return "";
        }
        return gameRegion;
    }

    /**
     * 获取游戏ID
     */
    public String getGameId() {
        if (gameId == null) {
            return "";
        }
        return gameId;
    }

    /**
     * 显示中心按钮
     */
    public void showFloatWindow() {
        // Showing and hiding are published as events 32 and 33; this class keeps no window state
        // itself.
        EventPublisher.instance().publish(32);
    }

    /**
     * 隐藏中心按钮
     */
    public void hiddenFloatWindow() {
        EventPublisher.instance().publish(33);
    }

    /**
     * 注册事件接收器
     */
    void registerEventReceiver(SDKEventReceiver receiver) {
        // Null is skipped. The list accepts duplicates, so registering a receiver twice stores it
        // twice, and List.remove takes out one entry per call.
        if (receiver != null) {
            eventReceivers.add(receiver);
        }
        try {
            // The internal receiver is loaded by reflection. When the class is absent, the
            // exception is swallowed and only external receivers are added. Each call creates a
            // new instance and overwrites the field, after taking out and detaching the last one.
            if (dravizaEventReceiver != null) {
                eventReceivers.remove(dravizaEventReceiver);
                dravizaEventReceiver.detach();
            }
            // newInstance needs an accessible no-argument constructor. A missing class or a failed
            // construction lands in the catch below.
            dravizaEventReceiver =
                    (SDKEventReceiver) Class.forName("com.draviza.sdk.draviza.DravizaEventReceiver").newInstance();
            if (dravizaEventReceiver != null) {
                eventReceivers.add(dravizaEventReceiver);
            }
        } catch (Exception ignored){

        }
    }

    /**
     * 反注册
     */
    void unregisterEventReceiver(SDKEventReceiver receiver) {
        // Removes one occurrence of the given receiver, then detaches it.
        if (receiver != null) {
            eventReceivers.remove(receiver);
            receiver.detach();
        }
        if (dravizaEventReceiver != null) {
            // Event 34 is published while the internal receiver is still in the list. The field
            // keeps its reference, which the next registerEventReceiver call removes and detaches
            // before loading a new one.
            EventPublisher.instance().publish(34);
            eventReceivers.remove(dravizaEventReceiver);
            dravizaEventReceiver.detach();
        }
        // HttpManager's requests are cancelled on every call, even when receiver is null.
        if (HttpManager.getInstance() != null) {
            HttpManager.getInstance().cancelAll();
        }
    }

    /**
     * 记录事件，同时发送到Facebook和Firebase
     */
    public void addLogEvent(final Activity ctx, String event,Bundle params) {
        // firebaseEvent starts as the caller's name, so unmapped names reach both loggers
        // unchanged. For example, "event_rated" is logged to Facebook as "fb_mobile_rate" and to
        // Firebase as "post_score".
        String firebaseEvent = event;
        // event must not be null: a switch on a null String throws NullPointerException.
        switch (event) {
            case "event_complete_registration":
                event = "fb_mobile_complete_registration";
                firebaseEvent = "sign_up";
                break;
            case "event_tutorial_completion":
                event = "fb_mobile_tutorial_completion";
                firebaseEvent = "tutorial_complete";
                break;
            case "event_level_achieved":
                event = "fb_mobile_level_achieved";
                firebaseEvent = "level_up";
                break;
            case "event_achievement_unlocked":
                event = "fb_mobile_achievement_unlocked";
                firebaseEvent = "unlock_achievement";
                break;
            case "event_rated":
                event = "fb_mobile_rate";
                firebaseEvent = "post_score";
                break;
        }
        // A Facebook logger is created on each call and always receives the event.
        AppEventsLogger.newLogger(ctx).logEvent(event,params);

        // Firebase logging is skipped unless Google Play services reports SUCCESS, so the Firebase
        // name can be logged below without being sent.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) ==  ConnectionResult.SUCCESS){
            FirebaseAnalytics.getInstance(ctx).logEvent(firebaseEvent, params);
        }

        DebugLog.logDebug(",eventAppEvents;" + event + ",eventFirebase:" + firebaseEvent + ",bundle:" + params);
    }



    /**
     * 发送其他SDK事件
     */
    public void sendSdkEvent(int eventId, Object... params) {
        EventPublisher.instance().publish(eventId, params);
    }

    /**
     * The registered receivers, which EventPublisher hands each event to.
     */
    public List<SDKEventReceiver> getEventReceivers() {
        // Returns the live synchronized list, not a copy. Iterating it needs a synchronized block
        // on the list, as Collections.synchronizedList requires.
        return eventReceivers;
    }

    // Holder idiom: INSTANCE is created once, when SdkCoreHolder is first initialised by this
    // call.
    public static SdkCore defaultSdk() {
        return SdkCoreHolder.INSTANCE;
    }

    public String getCurrentUserType(Activity activity) {
        MAPIUser currentUser = SdkPreferences.getCurrentUser(activity);
        // Returns the literal "Null" when no user is saved, otherwise the stored open type.
        return currentUser == null ? "Null" : currentUser.getOpenType();
    }

    @SuppressWarnings({"UnusedReturnValue", "SameReturnValue"})
    boolean checkActivity(Activity activity) throws ActivityNullPointerException {
        // Either throws or returns true; callers use it only as a guard.
        if (activity == null) {
            throw new ActivityNullPointerException("activity can't be null");
        }
        return true;
    }

    private static class SdkCoreHolder {
        static final SdkCore INSTANCE = new SdkCore();
    }
}
