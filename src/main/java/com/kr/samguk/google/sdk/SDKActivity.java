/*
 * Gathers the game's SDK settings from string resources into one SDKParams in onCreate, then turns
 * each Unity request into a DraviZaSdk call or a direct answer through the activity's
 * SendMsgToUnity. onCreate has to run before any request method, because they all use the activity
 * and params fields it sets. initSDK registers a single event receiver, and every SDK event then
 * passes through sendEvent on its way to Unity. onDestroy removes that receiver. Each SDK call
 * sits in its own try block, so a thrown exception is only logged and Unity gets no reply from
 * that path.
 */
package com.kr.samguk.google.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.draviza.sdk.BuildInfo;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.util.SdkPreferences;
import com.google.gson.Gson;
import com.igaworks.liveops.IgawLiveOps;
import com.kr.samguk.google.base.SdkGameDataInfo;
import com.kr.samguk.google.base.SdkPayOrder;
import com.kr.samguk.google.base.UnitySDKActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's side of the SDK: builds the SDKParams from the game's settings (res/values/
 * sdk_settings.xml), drives DraviZaSdk for MainActivity's Unity messages and forwards every SDK
 * event to Unity as SendMsgToUnity(eventId, JSON array of the event's non-Context parameters).
 */
public class SDKActivity {
    /**
     * Tag for every Log.e call below, so one logcat filter shows all SDK call failures.
     */
    private static final String TAG = "BBSDK";
    /** Settings read as strings: each is the string resource "sdk_" + key. */
    private static final String[] SETTINGS = {"game_region", "gameId", "packageId", "game_channel",
            "sdk_version", "server_address", "pay_way", "onestore_app_id", "onestore_public_key",
            "naver_client_id", "naver_client_secret", "naver_client_name"};
    /** Settings read as Booleans. */
    private static final String[] BOOLEAN_SETTINGS = {"agreement_enable", "guest_login_enable",
            "test_server_enable", "bool_onestore_debug_enable", "bool_samsung_debug_enable"};

    /**
     * Set in onCreate; every reply to Unity, including forwarded events, goes through its
     * SendMsgToUnity.
     */
    private UnitySDKActivity activity;
    /**
     * Base parameters read from resources; onLogout and onQuotaRecharge start from new
     * SDKParams(params) and add their own keys on top.
     */
    private SDKParams params;
    /**
     * Stays null until the first initSDK; its null check is what keeps a second registration from
     * happening.
     */
    private SDKEventReceiver receiver;

    public void onCreate(UnitySDKActivity activity) {
        this.activity = activity;
        params = new SDKParams();
        // Each key is looked up as the string resource "sdk_" + key, so "gameId" reads the
        // resource named "sdk_gameId" and is stored under the bare key "gameId".
        for (String key : SETTINGS) {
            params.put(key, activity.getString(ResourceUtils.getStringId(activity, "sdk_" + key)));
        }
        for (String key : BOOLEAN_SETTINGS) {
            // Boolean.valueOf returns true only for "true" in any letter case; "TRUE" gives true,
            // while "yes", "1" or an empty string give false.
            params.put(key, Boolean.valueOf(activity.getString(ResourceUtils.getStringId(activity, "sdk_" + key))));
        }
    }

    /** 105: registers the receiver (once), then initialises the SDK. */
    public void initSDK() {
        // A repeated 105 message runs initSdk again but does not add a second receiver, so each
        // event still reaches Unity once.
        if (receiver == null) {
            receiver = new SDKEventReceiver() {
                @Override
                public void onEvent(int eventId, Object... eventParams) {
                    sendEvent(eventId, eventParams);
                }
            };
            DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        }
        try {
            // On failure Unity receives nothing from this method; any outcome it sees comes only
            // as a forwarded SDK event.
            DraviZaSdk.defaultSdk().initSdk(activity, params);
        } catch (Exception e) {
            Log.e(TAG, "initSdk", e);
        }
    }

    /** 101 */
    public void onLogin() {
        try {
            DraviZaSdk.defaultSdk().login(activity, params);
        } catch (Exception e) {
            Log.e(TAG, "login", e);
        }
    }

    /** 102: the account center's sign-out confirmation, which logs out. */
    public void onLogout() {
        try {
            // Logging out goes through the account center with ActionSignOut set to true on params
            // built from the base settings.
            DraviZaSdk.defaultSdk().openAccountCenter(activity, new SDKParams(params).put("ActionSignOut", true));
        } catch (Exception e) {
            Log.e(TAG, "logout", e);
        }
    }

    /** 117: logs out, then shows the login screen. */
    public void onChangeAccount() {
        try {
            // Order matters: logout runs first so that login then shows the login screen; if
            // logout throws, login is skipped because both share one try block.
            DraviZaSdk.defaultSdk().logout(activity, params);
            DraviZaSdk.defaultSdk().login(activity, params);
        } catch (Exception e) {
            Log.e(TAG, "switch account", e);
        }
    }

    /** 103: pays the order the settings' pay way; a null order is answered as pay event 8. */
    public void onQuotaRecharge(SdkPayOrder order) {
        // A null order is not sent to the SDK; the failure ResultModel goes through sendEvent, so
        // Unity receives "8|" followed by a one-element JSON array holding that result.
        if (order == null) {
            ResultModel result = new ResultModel();
            result.setFailCode();
            result.setMsg("order can't be null");
            sendEvent(8, result);
            return;
        }
        // Each order field goes under the SDK's snake_case key, for example productId as
        // "product_id" and cpOrderId as "cp_order_id", alongside the base settings.
        SDKParams payParams = new SDKParams(params)
                .put("product_id", order.productId)
                .put("product_name", order.productName)
                .put("cp_order_id", order.cpOrderId)
                .put("callback_info", order.callbackInfo)
                .put("notify_url", order.notifyUrl)
                .put("role_id", order.roleId)
                .put("role_name", order.roleName)
                .put("zone_id", order.zoneId)
                .put("zone_name", order.zoneName);
        try {
            DraviZaSdk.defaultSdk().pay(activity, payParams);
        } catch (Exception e) {
            Log.e(TAG, "pay", e);
        }
    }

    /** 108/109/110: reports the role; a null payload is ignored. */
    public void sendExtData(SdkGameDataInfo info) {
        // A null payload returns without any reply to Unity.
        if (info == null) {
            return;
        }
        // Starts from an empty SDKParams rather than the base settings, so only these five role
        // keys are submitted.
        SDKParams roleParams = new SDKParams()
                .put("role_id", info.roleId)
                .put("role_name", info.roleName)
                .put("role_level", info.roleLevel)
                .put("zone_id", info.zoneId)
                .put("zone_name", info.zoneName);
        try {
            DraviZaSdk.defaultSdk().submitRoleData(activity, roleParams);
        } catch (Exception e) {
            Log.e(TAG, "submitRoleData", e);
        }
    }

    /** 112: the account center is shown while a user is logged in. */
    public void isShowAccountCenter() {
        // Replies "112|true" when SdkPreferences holds a current user and "112|false" when it
        // holds none.
        activity.SendMsgToUnity(112, String.valueOf(SdkPreferences.getCurrentUser(activity) != null));
    }

    /** 111 */
    public void openAccountCenter() {
        try {
            DraviZaSdk.defaultSdk().openAccountCenter(activity, params);
        } catch (Exception e) {
            Log.e(TAG, "openAccountCenter", e);
        }
    }

    /** 115: customer service is shown while a user is logged in. */
    public void isShowCustomerServices() {
        // Same test as message 112, answered under id 115.
        activity.SendMsgToUnity(115, String.valueOf(SdkPreferences.getCurrentUser(activity) != null));
    }

    /** 116 */
    public void openCustomerServices() {
        try {
            DraviZaSdk.defaultSdk().openCustomerService(activity, params);
        } catch (Exception e) {
            Log.e(TAG, "openCustomerService", e);
        }
    }

    /** 113 */
    public void getSDKSource() {
        // Replies with the build flavor string unchanged, as "113|" + BuildInfo.FLAVOR.
        activity.SendMsgToUnity(113, BuildInfo.FLAVOR);
    }

    /** 114 */
    public void isSupportAccountSwitch() {
        // Answers "114|true" unconditionally; no setting is consulted.
        activity.SendMsgToUnity(114, "true");
    }

    /** 119 */
    public void openCafe() {
        try {
            DraviZaSdk.defaultSdk().startSocialActivity(activity, params);
        } catch (Exception e) {
            Log.e(TAG, "startSocialActivity", e);
        }
    }

    /** 120 */
    public void showPopups(String key) {
        // Unlike the SDK calls, this one has no try block, so an exception from showPopUp reaches
        // the caller.
        IgawLiveOps.showPopUp(activity, key);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
        // Detaches the receiver set in initSDK so the SDK stops forwarding events to this
        // activity.
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Converts an SDK event into Unity's "id|json" format by dropping every Context argument and
     * serialising the rest as a JSON array in their original order.
     */
    private void sendEvent(int eventId, Object... eventParams) {
        List<Object> forwarded = new ArrayList<Object>();
        // A null or empty varargs array yields an empty list, so Unity receives, for example,
        // "32|[]".
        if (eventParams != null) {
            for (Object param : eventParams) {
                // Example: event 8 fired with (activity, result) forwards only [result], giving
                // "8|[{...result fields...}]".
                if (!(param instanceof Context)) {
                    forwarded.add(param);
                }
            }
        }
        activity.SendMsgToUnity(eventId, new Gson().toJson(forwarded));
    }
}
