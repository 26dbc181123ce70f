/*
 * Runs the SDK's account, role and payment HTTP calls as a single shared instance. Each call posts
 * a parameter map through HttpManager to an ApiUrls endpoint and reads the integer "code" from the
 * JSON reply; a missing code counts as 1, so only an explicit 0 is success. On success it reads
 * "data" and reports through the caller's callback. Calls that need a session load the current
 * user from SdkPreferences and send its token, failing early when none is stored. loadClientConfig
 * sets checkEnabled, which submitRoleInfo reads later, and parseUser builds every MAPIUser
 * returned from login or bind replies.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.common.callback.BindAccountCallback;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.LoginCallback;
import com.draviza.sdk.common.callback.LoginWithAccountCallback;
import com.draviza.sdk.common.callback.RegisterCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.SdkSession;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

    /**
     * Set to true only by loadClientConfig when the server config has isCheck true, and never set
     * back to false here. submitRoleInfo reads it to decide whether role data also goes to
     * SdkSession.
     */
    boolean checkEnabled = false;

    private AccountApi() {

    }

    /**
     * The holder class is initialised on the first call, so the instance is created lazily, and
     * the JVM's class initialisation makes that creation happen once across threads.
     */
    public static AccountApi getInstance() {
        return AccountApiHolder.INSTANCE;
    }

    private static class AccountApiHolder {
        private static final AccountApi INSTANCE = new AccountApi();
    }

    /**
     * Fetches the client configuration and stores it in preferences. Transport failures and
     * replies whose code is not 0 are ignored, so stored settings stay as they were.
     */
    public void loadClientConfig(final Activity activity) {
        HttpManager.getInstance().get(ApiUrls.getInstance().getClientConfigureUrl(), null, new JsonCallback() {
            @Override
            public void onFailure(int errorCode, String message) {

            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                if (code == 0) {
                    try {
                        // getJSONObject throws JSONException when "data" is absent or not an
                        // object. The catch below handles that, and then nothing is stored or
                        // published.
                        JSONObject data = response.getJSONObject("data");
                        if (data == null) {
                            return;
                        }
                        // When the field is missing, captcha stays enabled because the default
                        // here is true.
                        boolean captchaEnable = data.optBoolean("captchaEnable", true);
                        SdkPreferences.setCaptchaEnabled(activity, captchaEnable);
                        SDKConfig config = new SDKConfig();
                        config.setBhmtUrl(data.optString("bhmtUrl"));
                        config.setFbAppFansUrl(data.optString("fbAppFansUrl"));
                        config.setFbWebFansUrl(data.optString("fbWebFansUrl"));
                        config.setGameManualUrl(data.optString("gameManualUrl"));
                        // Without an explicit default, optBoolean gives false when windowEnable is
                        // absent.
                        config.setWindowEnable(data.optBoolean("windowEnable"));
                        config.setProtocolUrl(data.optString("protocolUrl", ""));
                        config.setPrivacyUrl(data.optString("privacyUrl", ""));
                        // The FAQ URL is saved on its own key rather than inside the SDKConfig
                        // object.
                        SdkPreferences.setFaqUrl(activity, data.optString("faqUrl"));
                        SdkPreferences.setSdkConfig(activity, config);

                        boolean enable = data.optBoolean("isShowClientLog");
                        // This branch can only switch verbose logging on for DebugLog, AppsFlyer
                        // and HTTP. A later config without the flag does not turn it off.
                        if (enable) {
                            DebugLog.setEnabled(true);
                            AppsFlyerLib.getInstance().setDebugLog(true);
                            HttpManager.getInstance().enableFullLogging();
                        }
                        boolean isCheck = data.optBoolean("isCheck");
                        // This is the only place checkEnabled becomes true.
                        // SdkSession.checkSession runs in the same step, so both depend on the
                        // same server flag.
                        if (isCheck) {
                            checkEnabled = true;
                            SdkSession.checkSession(activity);
                        }
                        // Event 31 is published only after the config has been saved, so listeners
                        // that read preferences will see the new values.
                        EventPublisher.instance().publish(31, activity, config);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }
    /**
     * The password is sent only for DRAVIZA accounts; other open types log in with the account
     * alone.
     */
    public void login(final Activity activity, final MAPIUser user, final LoginCallback callback) {
        String url = ApiUrls.getInstance().getLoginUrl();
        Map<String, String> params = new HashMap<String, String>();
        params.put("openType", user.getOpenType());
        params.put("account", user.getAccount());
        if (OpenType.DRAVIZA.equals(user.getOpenType())) {
            params.put("password", user.getPassword());
        }
        HttpManager.getInstance().post(url, params, new JsonCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // A reply without a code defaults to 1 and takes the failure path with the
                // server's desc text.
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        MAPIUser responseUser = parseUser(data);
                        // parseUser does not read a password, so for DRAVIZA users the one from the
                        // request is copied onto the returned user.
                        if (OpenType.DRAVIZA.equals(responseUser.getOpenType())) {
                            responseUser.setPassword(user.getPassword());
                        }
                        callback.onSuccess(responseUser);
                    }
                }
            }
        });
    }

    /**
     * Sends the player's role and server to the backend and keeps a local copy. With no stored
     * user it returns without saving or sending anything.
     */
    public void submitRoleInfo(final Activity activity, String roleId, String roleName, String zoneId, String zoneName,
                            String roleLevel) {

        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("level", roleLevel);
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        // The caller's zone values are sent under the server keys serverId and serverName.
        params.put("serverId", zoneId);
        params.put("serverName", zoneName);

        params.put("model", DeviceUtil.getModel());
        params.put("serial", DeviceUtil.getSerial());

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setZoneId(zoneId);
        roleInfo.setZoneName(zoneName);
        roleInfo.setRoleLevel(roleLevel);
        // The role is saved locally before the request goes out, so it is kept whatever the server
        // answers.
        SdkPreferences.setRoleInfo(activity, roleInfo);

        // Uses the stored user's token. Transport failures are ignored and the caller gets no
        // result.
        HttpManager.getInstance().postWithAccessToken(ApiUrls.getInstance().getRolesUrl(), params,
                user.getToken(), new JsonCallback() {
                    @Override
                    public void onFailure(int errorCode, String message) {

                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        int code = response.optInt("code", 1);
                        if (code == 0) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                // isCreate true means the server counted this as a newly created
                                // role. Only then is the create-role event sent to AppsFlyer,
                                // Facebook, Firebase and the EventPublisher (event 83).
                                boolean iscreate = data.optBoolean("isCreate");
                                if (iscreate){
                                    //customer event
                                    AppsFlyerLib.getInstance().trackEvent(activity, "af_create_role", null);
                                    //FB
                                    AppEventsLogger.newLogger(activity).logEvent("af_create_role", null);

                                    //谷歌
                                    FirebaseAnalytics.getInstance(activity).logEvent("af_create_role", null);

                                    //统一发送上报
                                    EventPublisher.instance().publish(83, activity.getBaseContext(), "af_create_role", "");

                                }

                                DebugLog.logObject("submit roleInfo success");

                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
        // This check runs right after the request is queued, not inside its reply. The role is
        // therefore passed to SdkSession whether or not the server accepts it.
        if (checkEnabled) {
            SdkSession.reportRole(params);
        }
    }

    /**
     * Registers an account with the same parameter map that failed to log in. It is called from
     * loginWithAccount when the account is not found. On success it reports registration events
     * and returns the untouched params, so the caller can log in again with them.
     */
    private void registerUser(final Activity activity, final Map<String, String> params, final RegisterCallback callback) {
        String url = ApiUrls.getInstance().getRegisterUrl();
        HttpManager.getInstance().post(url, params, new JsonCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        Map<String, Object> eventValue = new HashMap<>();
                        // A missing openType becomes "" for the AppsFlyer and Facebook payloads,
                        // but the EventPublisher call below receives params.get("openType")
                        // unchanged.
                        eventValue.put("from", params.get("openType") == null ? "" : params.get("openType"));
                        AppsFlyerLib.getInstance().trackEvent(activity, "af_complete_registration", eventValue);
                        Bundle eventValueFB = new Bundle();
                        eventValueFB.putString("from", params.get("openType") == null ? "" : params.get("openType"));

                        //fb
                        AppEventsLogger.newLogger(activity).logEvent("fb_mobile_complete_registration", eventValueFB);
                        //google
                        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SIGN_UP, eventValueFB);

                        //统一一条线上报
                        EventPublisher.instance().publish(83, activity.getBaseContext(), "af_complete_registration", params.get("openType"));
                        callback.onSuccess(params);
                    }
                }
            }
        });
    }

    /**
     * Logs in with a caller-built parameter map. If the server reports 510004, it registers the
     * account and then calls itself again with the same params. For example, a new account gets
     * 510004, registerUser succeeds, and the second login returns code 0 and the parsed user. Only
     * the transport-failure path dismisses the loading dialog.
     */
    public void loginWithAccount(final Activity activity, final Map<String, String> params, final LoginWithAccountCallback callback) {
        String url = ApiUrls.getInstance().getLoginUrl();
        HttpManager.getInstance().post(url, params, new JsonCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                LoadingDialogManager.getInstance().dismissLoading();
                callback.onFailure(errorCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                DebugLog.logObject("login response code=" + code + ", desc=" + desc);
                if (code != 0) {
                    switch (code) {
                        // Code 2 is passed through as is, with the server's desc, and no
                        // registration is attempted.
                        case 2: {
                            //账号或者密码错误
                            callback.onFailure(code, desc);
                            break;
                        }
                        case 510004: {                                               // 账号不存在
                            // The nested callback's params parameter shadows the outer one. It
                            // holds the map registerUser hands back, and that map is used for the
                            // retry.
                            registerUser(activity, params, new RegisterCallback() {
                                @Override
                                public void onSuccess(final Map<String, String> params) {
                                    loginWithAccount(activity, params, callback);
                                }

                                @Override
                                public void onFailure(int errorCode, String message) {
                                    callback.onFailure(errorCode, message);
                                }
                            });
                            break;
                        }
                        default: {
                            callback.onFailure(code, desc);
                            break;
                        }
                    }
                } else {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        final MAPIUser user = parseUser(data);
                        callback.onSuccess(user);
                    } else {
                        // A success code with no data object is still reported as a failure,
                        // carrying code 0 and the server's desc.
                        callback.onFailure(code, desc);
                    }
                }
            }
        });
    }

    /**
     * Binds another credential to the logged-in account using the stored token. With no stored
     * user it fails at once with 510004 and a localised message, and dismisses the loading dialog.
     */
    public void bindAccount(final Activity activity, final Map<String, String> params, final BindAccountCallback callback) {
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null) {
            callback.onFailure(510004,
                    activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        }
        String url = ApiUrls.getInstance().getAccountsUrl();
        HttpManager.getInstance().postWithAccessToken(url, params, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    switch (code) {
                        case 2: {
                            //账号密码错误
                            callback.onFailure(code, desc);
                            break;
                        }
                        // Code 510018 replaces the server's desc with the localised "account
                        // exists" text. Other codes pass desc through.
                        case 510018: {                                               // 账号已存在
                            callback.onFailure(code,
                                    activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exist")));
                            break;
                        }
                        default: {
                            callback.onFailure(code, desc);
                            break;
                        }
                    }
                } else {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        // The user parsed from the reply replaces the stored current user, so
                        // later calls use its token. The callback receives the caller's original
                        // params, not the new user.
                        MAPIUser user = parseUser(data);
                        SdkPreferences.setCurrentUser(activity, user);
                        callback.onSuccess(params);
                    }
                }
            }
        });
    }

    /**
     * Creates an order with the stored user's token and returns the server's order number. Without
     * a stored user it fails with 510004 before any request is made.
     */
    public void createOrder(final Activity activity, Map<String, String> params, final CreateOrderCallback callback) {
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null) {
            callback.CreateOrderFail(510004,
                    activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        String url = ApiUrls.getInstance().getOrdersUrl();
        HttpManager.getInstance().postWithAccessToken(url, params, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                callback.CreateOrderFail(errorCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    switch (code) {
                        case 510008: {
                            // Code 510008 gets a fixed English message instead of the server's
                            // desc.
                            callback.CreateOrderFail(code, "Create order failed");
                            break;
                        }
                        case 110013: {
                            // For 110013, the callback message and the toast both carry the code
                            // as a prefix, for example "110013:" followed by the localised
                            // account-exception text.
                            callback.CreateOrderFail(code, 110013 + ":" + activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
                            // The Toast is posted through runOnUiThread so it is shown on the
                            // activity's UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, 110013 + ":" + activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")), Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                        }
                        default: {
                            callback.CreateOrderFail(code, desc);
                            break;
                        }
                    }
                } else {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        // optString gives "" when orderNum is missing, and that empty string is
                        // then reported as success.
                        String orderNum = data.optString("orderNum");
                        callback.CreateOrderSuccess(orderNum);
                    }
                }
            }
        });
    }

    /**
     * Confirms payment for an existing order using the stored user's token. Every non-zero code
     * goes to VerifyPayFail with the server's desc.
     */
    public void verifyPay(final Activity activity, String orderId, Map<String, String> params, final VerifyPayCallback callback) {
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null) {
            callback.VerifyPayFail(510004,
                    activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        // The order id is placed inside the path. For example, orderId "A1" gives baseUrl +
        // "/orders/A1/payments".
        String url = ApiUrls.getInstance().getOrderUrlPrefix() + orderId + "/payments";
        HttpManager.getInstance().postWithAccessToken(url, params, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                callback.VerifyPayFail(errorCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                        callback.VerifyPayFail(code, desc);
                } else {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        String orderNum = data.optString("orderNum");
                        callback.VerifyPaySuccess(orderNum);
                    }
                }
            }
        });
    }


    /**
     * Builds an MAPIUser from a reply's data object. Missing string fields become "", and a
     * missing isCreate becomes 1. It also sets the user id on AppsFlyer and Crashlytics, so each
     * successful login or bind updates those identities.
     */
    public MAPIUser parseUser(JSONObject data) {
        String token = data.optString("accessToken");
        String refreshToken = data.optString("refreshToken");
        String openType = data.optString("openType");
        String id = data.optString("id");
        int isCreate = data.optInt("isCreate", 1);
        String account = data.optString("account");
        String email = data.optString("email", "");
        // gameId is read as an int and then widened to long. A missing value gives 0.
        long gameId = data.optInt("gameId");
        String mobile = data.optString("mobile", "");
        String nickName = data.optString("nickName", "");
        String uid = data.optString("uid", "");

        AppsFlyerLib.getInstance().setCustomerUserId(id);
        Crashlytics.setUserIdentifier(id);
        Crashlytics.setString("openType", openType);

        MAPIUser responseUser = new MAPIUser();
        responseUser.setToken(token);
        responseUser.setRefreshToken(refreshToken);
        responseUser.setOpenType(openType);
        responseUser.setId(id);
        responseUser.setIsCreate(isCreate);
        responseUser.setEmail(email);
        responseUser.setAccount(account);
        responseUser.setGameId(gameId);
        responseUser.setMobile(mobile);
        responseUser.setNickName(nickName);
        responseUser.setUid(uid);

        // DRAVIZA accounts always show their account name as the nickname, replacing any nickname
        // the server sent.
        if (OpenType.DRAVIZA.equals(openType)) {
            responseUser.setNickName(account);
        }
        return responseUser;
    }
}
