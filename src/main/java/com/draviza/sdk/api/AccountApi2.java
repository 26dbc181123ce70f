/*
 * Wraps the account endpoints of the SDK server: registration, login, phone and email binding,
 * password change, and password reset by email or phone. It also covers the verification-code
 * steps those flows rely on. Most public methods check their input first, and the
 * token-authenticated ones read the current MAPIUser from SdkPreferences. Each then builds a
 * parameter map, sends it through HttpManager with a JsonCallback, and maps the response's "code"
 * field: 0 is success, and every other value becomes a failure carrying "desc" or a localized
 * string. Successful account changes are written back through SdkPreferences, either as the
 * current user or as a remembered SaveUser. checkOldPhoneCode and checkVerifyCode return the value
 * found under the response key "oldPhoneValidatedToken"; bindEmail, verifyNewMobile and
 * changePassword send their oldPhoneCode argument under that same key.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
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
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.util.CryptoUtil;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.StringUtils;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Desc:帐号API
 * 1，注册
 * 2，登录
 * 3，绑定手机号
 * 4，绑定邮箱
 * 5，修改密码
 * 6，找回密码(绑定邮箱)
 */
public class AccountApi2 {

    /**
     * Private so that the only instance is the one built inside InstanceHolder.
     */
    private AccountApi2(){

    }

    /**
     * The nested holder class is initialized only on the first call here, and JVM class
     * initialization creates INSTANCE exactly once, even if several threads make that first call
     * at the same time.
     */
    public static AccountApi2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private final static AccountApi2 INSTANCE = new AccountApi2();
    }

    /**
     * 手机注册
     * @param activity
     * @param account
     * @param password
     * @param mobile
     * @param verifyCode
     * @param callback
     */
    public void registerByPhone(Activity activity, String account, String password, String mobile, String verifyCode, RegisterCallback callback){

        // Only the exact empty string is rejected; "".equals(null) is false, so a null mobile
        // passes this check and goes into the request. The loading dialog is dismissed here
        // although this method never shows one, so the caller is expected to have shown it before
        // calling.
        if ("".equals(mobile)) {
            showToast(activity,activity.getString(R.string.bbg_tips_phone_num_can_not_empty));
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        }

        if ("".equals(verifyCode)) {
            showToast(activity,activity.getString(R.string.bbg_tips_verify_code_can_not_empty));
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        }

        // Only the encrypted form goes to the server; the raw password is kept so it can be stored
        // in the remembered-user entry on success.
        final String encryptPwd = CryptoUtil.encrypt(password);
        String url = ApiUrls.getInstance().getRegisterUrl();
        Map<String, String> requestParams = new HashMap<>();
        // The open type is always the fixed OpenType.DRAVIZA constant here, unlike bindEmail,
        // which takes it from the stored user.
        requestParams.put("openType",OpenType.DRAVIZA);
        requestParams.put("account", account);
        requestParams.put("password", encryptPwd);
        requestParams.put("mobile", mobile);
        requestParams.put("verifyCode", verifyCode);

        // Plain post without an access token, because no user is logged in yet during
        // registration.
        HttpManager.getInstance().post(url, requestParams, new JsonCallback() {
            @Override
            public void onFailure(int code, String msg) {

                // Transport-level failures are forwarded unchanged; this method never dismisses
                // the loading dialog after sending, so that is left to the callback.
                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject response) {

                // A missing "code" defaults to 1, which falls into the default branch. For
                // example, {"desc":"x"} becomes onFailure(1, "x"), while a missing "desc" yields
                // the empty string from optString.
                int resultCode = response.optInt("code", 1);
                final String msg = response.optString("desc");
                switch (resultCode) {
                    // On success, analytics events are sent and the credentials remembered before
                    // callback.onSuccess runs, so the callback already sees the new remembered
                    // user.
                    case 0:
                        //AF追踪
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("from", "draviza");
                        // Reports a completed registration to AppsFlyer with a single "from"
                        // attribute.
                        AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
                        //Facebook追踪
                        Bundle fbParams = new Bundle();
                        fbParams.putString("from","draviza");
                        // The same Bundle is logged to the Facebook logger and then to Firebase as
                        // SIGN_UP, after which EventPublisher.publish receives the event id 83,
                        // the base context, the event name and the source string as given.
                        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,fbParams);
                        //Firebase追踪
                        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SIGN_UP,fbParams);
                        //回调Activity
                        EventPublisher.instance().publish(83,activity.getBaseContext(),"af_complete_registration","draviza");

                        // The remembered entry holds the account and the password as typed, not
                        // the encrypted form sent to the server.
                        SaveUser mSaveUser = new SaveUser();
                        mSaveUser.setAccount(account);
                        mSaveUser.setPwd(password);
                        SdkPreferences.addRememberedUser(activity, mSaveUser);

                        callback.onSuccess();

                        break;
                    // Code 2 is reported with a localized "account exists" string instead of the
                    // server's desc.
                    case 2:
                        callback.onFailure(resultCode, activity.getString(R.string.bbg_tips_account_exist));
                        break;
                    default:
                        callback.onFailure(resultCode, msg);
                        break;
                }
            }
        });
    }

    /**
     * 帐号登录
     * @param activity
     * @param accountName
     * @param password
     * @param callback
     */
    public void loginByAccount(Activity activity, final String accountName, String password, LoginCallback callback) {

        // Encrypted once and reused twice: as the request parameter and as the password set on the
        // parsed user.
        final String encryptPwd = CryptoUtil.encrypt(password);

        String url = ApiUrls.getInstance().getLoginUrl();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("openType", OpenType.DRAVIZA);
        requestParams.put("account", accountName);
        requestParams.put("password", encryptPwd);

        HttpManager.getInstance().post(url, requestParams, new JsonCallback() {
            @Override
            public void onFailure(int code, String msg) {

                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject response) {

                int resultCode = response.optInt("code", 1);
                final String msg = response.optString("desc");
                // The whole raw response is written to DebugLog before it is interpreted.
                DebugLog.logObject(response.toString());

                switch (resultCode) {
                    case 0:
                        // Code 0 without a "data" object is still treated as failure, so the
                        // callback gets onFailure(0, desc).
                        JSONObject jso = response.optJSONObject("data");
                        if (jso != null) {
                            // Turning the JSON into a MAPIUser is delegated to
                            // AccountApi.parseUser.
                            MAPIUser user = AccountApi.getInstance().parseUser(jso);
                            // The user passed to the callback carries the encrypted password,
                            // while the remembered entry below stores the raw one.
                            user.setPassword(encryptPwd);
                            SaveUser mSaveUser = new SaveUser();
                            mSaveUser.setAccount(accountName);
                            mSaveUser.setPwd(password);
                            // This method does not call SdkPreferences.setCurrentUser; storing the
                            // logged-in user as current is left to the LoginCallback.
                            SdkPreferences.addRememberedUser(activity, mSaveUser);
                            callback.onSuccess(user);
                        } else {
                            callback.onFailure(resultCode,msg);
                        }
                        break;
                    // Code 2 is shown as the localized wrong-account-or-password message, hiding
                    // the server text.
                    case 2:
                        callback.onFailure(resultCode, activity.getString(R.string.bbg_tips_account_or_pwd_error));
                        break;
                    default:
                        callback.onFailure(resultCode,msg);
                        break;

                }
            }
        });
    }

    /**
     * 绑定手机
     * @param activity
     * @param account
     * @param password
     * @param mobile
     * @param verifyCode
     * @param mCallback
     */
    public void bindPhone(Activity activity, String account, String password, String mobile, String verifyCode, final BindPhoneCallback mCallback) {

        // Requires a logged-in user because the request is authorized with that user's token.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        // Early exits toast and dismiss the caller's loading dialog but never invoke mCallback, so
        // the caller hears nothing on these paths.
        if (mapiUser == null){
            showToast(activity,activity.getString(R.string.bbg_tips_account_exception));
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        }

        if ("".equals(mobile)) {
            showToast(activity,activity.getString(R.string.bbg_tips_phone_num_can_not_empty));
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        }

        if ("".equals(verifyCode)) {
            showToast(activity,activity.getString(R.string.bbg_tips_verify_code_can_not_empty));
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        }

        // Encrypted here so the same value can be sent and, for accounts of the fixed open type,
        // set on the returned user.
        final String encryptPwd = CryptoUtil.encrypt(password);


        String url = ApiUrls.getInstance().getAccountsUrl();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("openType", OpenType.DRAVIZA);
        requestParams.put("account", account);
        requestParams.put("password", encryptPwd);
        requestParams.put("mobile", mobile);
        requestParams.put("verifyCode", verifyCode);

        // Authenticated post; the token comes from the user read at the start of this call.
        HttpManager.getInstance().postWithAccessToken(url, requestParams, mapiUser.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int code, String msg) {
                mCallback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject response) {

                // Unlike the other handlers, desc is read only in the default branch.
                int resultCode = response.optInt("code", 1);

                switch (resultCode) {
                    case 0:
                        // When code is 0 but "data" is missing, neither callback method runs and
                        // nothing is stored.
                        JSONObject jso = response.optJSONObject("data");
                        if (jso != null) {
                            MAPIUser user = AccountApi.getInstance().parseUser(jso);
                            // The encrypted password is attached only when the server returns a
                            // user whose openType equals OpenType.DRAVIZA; for any other open type
                            // the parsed user is stored as parseUser built it.
                            if (OpenType.DRAVIZA.equals(user.getOpenType())) {
                                user.setPassword(encryptPwd);
                            }

                            //更新数据

                            SdkPreferences.setCurrentUser(activity, user);
                            // By this point the server's user has replaced the stored current
                            // user; the account and raw password are then added to the remembered
                            // users before onSuccess.
                            SaveUser mSaveUser = new SaveUser();
                            mSaveUser.setAccount(account);
                            mSaveUser.setPwd(password);
                            SdkPreferences.addRememberedUser(activity, mSaveUser);

                            mCallback.onSuccess();

                        }
                        break;
                    // Code 2 maps to the bbg_hint_account string rather than the server desc.
                    case 2:
                        mCallback.onFailure(resultCode, activity.getString(R.string.bbg_hint_account));
                        break;
                    // The message is the digits 110013, a colon, then the localized
                    // account-exception text; the code is passed through as given.
                    case 110013:
                        mCallback.onFailure(110013,"110013:" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        mCallback.onFailure(resultCode, response.optString("desc"));
                        break;

                }
            }
        });

    }


    /**
     * 绑定邮箱
     * @param activity
     * @param email:邮箱
     * @param code:验证码
     * @param oldPhoneCode
     * @param callback
     */
    public void bindEmail(Activity activity, final String email, String code, String oldPhoneCode,BindEmailCallback callback) {

        // Unlike bindPhone, this check does not dismiss a loading dialog, because this method
        // shows its own dialog only after the check passes.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        if (mapiUser == null){
            showToast(activity,activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        HashMap<String,String> requestMap = new HashMap<String,String>();
        // Open type is taken from the stored user rather than the fixed constant used by
        // registration and login.
        requestMap.put("openType",mapiUser.getOpenType());
        requestMap.put("email",email);
        requestMap.put("code",code);
        // The oldPhoneCode argument is sent under the key "oldPhoneValidatedToken", the same key
        // the check methods read from their responses.
        requestMap.put("oldPhoneValidatedToken",oldPhoneCode);
        // Shown here and dismissed first in both callback branches.
        LoadingDialogManager.getInstance().showLoading(activity);
        HttpManager.getInstance().postWithAccessToken(ApiUrls.getInstance().getV2EmailsUrl(), requestMap, mapiUser.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int code, String msg) {
                LoadingDialogManager.getInstance().dismissLoading();
                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialogManager.getInstance().dismissLoading();
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                // The server desc is toasted for every response, success or not; on failure the
                // same text is also handed to the callback.
                showToast(activity,desc);
                switch (code) {
                    case 0:
                        // Only the email field of the locally stored user changes, and it is
                        // persisted before the callback runs.
                        mapiUser.setEmail(email);
                        SdkPreferences.setCurrentUser(activity, mapiUser);
                        callback.onSuccess();
                        break;
                    case 110013:
                        callback.onFailure(110013,"110013:" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onFailure(code, desc);
                        break;
                }
            }
        });

    }



    /**
     * 绑定邮箱 发送邮箱验证码
     * @param activity
     * @param email
     */
    public void sendEmailCode(Activity activity, final String email) {
        // No callback parameter: the outcome reaches the user only through toasts.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        if (mapiUser == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        //验证邮箱
        Pattern pattern = Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
        boolean matches = pattern.matcher(email).matches();
        if (!matches) {
            // Toast.makeText is called directly rather than through showToast, so it runs on the
            // calling thread instead of being posted to the UI thread.
            Toast.makeText(activity, activity.getResources().getString(R.string.bbg_tips_email_format_error), Toast.LENGTH_SHORT).show();
            return;
        }

        LoadingDialogManager.getInstance().showLoading(activity);
        // The email becomes part of the URL path, between getEmailUrl() and "/verifications"; no
        // body parameters are sent.
        HttpManager.getInstance().postWithAccessToken(ApiUrls.getInstance().getEmailUrl() + email + "/verifications", null, mapiUser.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int code, String msg) {
                // Failure is only toasted; the code is discarded.
                showToast(activity,msg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialogManager.getInstance().dismissLoading();
                String desc = response.optString("desc");
                showToast(activity,desc);
                DebugLog.logObject(response.toString());
            }
        });
    }


    /**
     * 验证新手机号
     * @param activity
     * @param mobile
     * @param countryCode
     * @param code
     * @param oldPhoneCode
     * @param callback
     */
    public void verifyNewMobile(Activity activity, String mobile, String countryCode, String code, String oldPhoneCode,VerifyNewMobileCallback callback) {

        // Needs the current user both for its token and so the new mobile can be written back to
        // it on success.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        if (mapiUser == null){
            showToast(activity,activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        HashMap<String,String> requestMap = new HashMap<String,String>();
        requestMap.put("verifyCode",code);
        requestMap.put("mobile",mobile);
        requestMap.put("countryCode",countryCode);
        requestMap.put("oldPhoneValidatedToken",oldPhoneCode);

        LoadingDialogManager.getInstance().showLoading(activity);
        // PUT request with the mobile both in the URL path and in the body.
        HttpManager.getInstance().putWithAccessToken(ApiUrls.getInstance().getV2MobileUrl() + mobile + "/verifications",
                requestMap, mapiUser.getToken(), new JsonCallback() {

                    @Override
                    public void onFailure(int code, String msg) {
                        LoadingDialogManager.getInstance().dismissLoading();
                        callback.onFailure(code, msg);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        LoadingDialogManager.getInstance().dismissLoading();
                        int code = response.optInt("code", 1);
                        String desc = response.optString("desc");
                        // As in bindEmail, the server desc is toasted on every response before
                        // branching.
                        showToast(activity,desc);
                        switch (code) {
                            case 0:
                                // Only the mobile number is stored locally; countryCode is sent
                                // but not kept on the user.
                                mapiUser.setMobile(mobile);
                                SdkPreferences.setCurrentUser(activity, mapiUser);
                                callback.onSuccess();
                                break;
                            case 110013:
                                callback.onFailure(110013,"110013:"+activity.getString(R.string.bbg_tips_account_exception));
                                break;
                            default:
                                callback.onFailure(code, desc);
                                break;
                        }
                    }
                });
    }




    /**
     * 发送短信验证码
     *
     * @param activity
     * @param mobile
     * @param countryCode
     * @param callback
     */
    public void sendSmsCode(final Activity activity, String mobile, String countryCode, final SmsCodeCallback callback) {
        // Uses StringUtils.isEmpty instead of the plain empty-string comparison in
        // registerByPhone; a rejected number only toasts, so the callback is not called and no
        // dialog is shown.
        if (StringUtils.isEmpty(mobile)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_phone_num_can_not_empty));
            return;
        }
        LoadingDialogManager.getInstance().showLoading(activity);
        HashMap<String, String> map = new HashMap<>();
        map.put("countryCode", countryCode);
        // Unauthenticated, so it works without a current user; the mobile is appended to the URL
        // and only countryCode travels in the body.
        HttpManager.getInstance().post(ApiUrls.getInstance().getMobileUrl() + mobile, map, new JsonCallback() {
            @Override
            public void onFailure(int code, String msg) {
                LoadingDialogManager.getInstance().dismissLoading();
                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialogManager.getInstance().dismissLoading();
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                switch (code) {
                    case 0:
                        // Success hands back the mobile this method was called with, not a value
                        // from the response.
                        callback.onSuccess(mobile);
                        break;

                    default:
                        // Failures are both toasted and passed to the callback with the same desc.
                        showToast(activity, desc);
                        callback.onFailure(code, desc);
                        break;
                }
            }
        });
    }

    //修改密码

    /**
     *
     * @param activity
     * @param oldPsw
     * @param newPwd
     * @param oldPhoneCode
     * @param callback
     */
    public void changePassword(Activity activity,String oldPsw, String newPwd, String oldPhoneCode, ChangePasswordCallback callback) {


        // Without a current user there is no token, so the request is not sent and the callback is
        // not called.
        MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        if (mapiUser == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        // Unlike the other methods, this one shows the loading dialog with an explicit hint
        // string.
        String hint = activity.getResources().getString(R.string.bbg_text_loading);
        LoadingDialogManager.getInstance().showLoading(activity, hint);

        String url = ApiUrls.getInstance().getV2CipherCodesUrl();

        final Map<String, String> requestParam = new HashMap<>();
        // Old and new passwords are each encrypted before sending; neither is sent in plain form.
        requestParam.put("password",CryptoUtil.encrypt(oldPsw));//需要加密
        requestParam.put("newPassword", CryptoUtil.encrypt(newPwd));//需要加密
        requestParam.put("oldPhoneValidatedToken",oldPhoneCode);

        HttpManager.getInstance().postWithAccessToken(url, requestParam, mapiUser.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int code, String msg) {
                LoadingDialogManager.getInstance().dismissLoading();
                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialogManager.getInstance().dismissLoading();
                int resultCode = response.optInt("code", 1);
                final String msg = response.optString("desc");
                switch (resultCode) {
                    case 0:
                        // The stored user receives a fresh CryptoUtil.encrypt(newPwd) result,
                        // while the remembered entry keeps the raw newPwd under the stored user's
                        // account name.
                        mapiUser.setPassword(CryptoUtil.encrypt(newPwd));
                        SdkPreferences.setCurrentUser(activity, mapiUser);
                        SaveUser mSaveUser = new SaveUser();
                        mSaveUser.setAccount(mapiUser.getAccount());
                        mSaveUser.setPwd(newPwd);
                        SdkPreferences.addRememberedUser(activity, mSaveUser);
                        // Success passes the server desc to the callback instead of toasting it.
                        callback.onSuccess(msg);
                        break;
                    case 110013:
                        callback.onFailure(110013, "110013:"+activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onFailure(resultCode, msg);
                        break;
                }
            }
        });
    }

    /**
     * 找回密码(邮箱方式)
     * POST REQUEST PARAM:
     {
     "email":"",//邮箱
     "account":"", //用户账号
     "openType":"draviza" //固定bbgame
     }
     * @param activity
     * @param email 邮箱
     * @param account 账号
     * @param callback
     */
    public void resetPasswordByEmail(final Activity activity, String email, String account, final EmailResetCallback callback) {
        // Works without a logged-in user; the request is unauthenticated and identifies the
        // account by email and account name.
        String url = ApiUrls.getInstance().getCipherCodeRetrieveUrl();

        final Map<String, String> requestParam = new HashMap<>();
        requestParam.put("email", email);
        requestParam.put("account", account);
        requestParam.put("openType", OpenType.DRAVIZA);
        LoadingDialogManager.getInstance().showLoading(activity);

        HttpManager.getInstance().post(url, requestParam, new JsonCallback() {

            @Override
            public void onFailure(int code, String msg) {
                LoadingDialogManager.getInstance().dismissLoading();
                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The dialog is dismissed in each branch before the callback runs, so every
                // response path closes it.
                int resultCode = response.optInt("code", 1);
                String msg = response.optString("desc");
                switch (resultCode) {
                    case 0:
                        LoadingDialogManager.getInstance().dismissLoading();
                        callback.onSuccess(msg);
                        break;
                    default:
                        LoadingDialogManager.getInstance().dismissLoading();
                        callback.onFailure(resultCode, msg);
                        break;
                }
            }
        });
    }

    /**
     * 找回密码(手机方式)
     * POST REQUEST PARAM:
     * {
     *
     * "account":"", //用户名
     * "mobile":"", //手机号
     * "password":"", //新密码
     * "verifyCode":"" //手机验证码
     *
     * }
     * @param activity
     * @param mobile
     * @param account
     * @param pwd
     * @param code
     * @param callback
     */
    public void resetPasswordByMobile(final Activity activity, String mobile, final String account, final String pwd, String code, final ResetPasswordMobileCallback callback) {

        // Unlike the email variant, no openType is sent; the new password travels encrypted
        // together with the SMS code.
        String url = ApiUrls.getInstance().getMobileRetrieveUrl();

        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("account", account);
        requestParam.put("mobile", mobile);
        requestParam.put("password", CryptoUtil.encrypt(pwd));//加密
        requestParam.put("verifyCode", code);
        LoadingDialogManager.getInstance().showLoading(activity);
        HttpManager.getInstance().post(url, requestParam, new JsonCallback() {

            @Override
            public void onFailure(int code, String msg) {

                // The callback runs before the dismissal here and in onSuccess, so callback code
                // executes while the dialog is still showing.
                callback.onFailure(code, msg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                int resultCode = response.optInt("code", 1);
                String msg = response.optString("desc");
                switch (resultCode) {
                    case 0:
                        // On success the new raw password replaces what is remembered for this
                        // account, and the server desc is toasted before onSuccess.
                        SaveUser mSaveUser = new SaveUser();
                        mSaveUser.setAccount(account);
                        mSaveUser.setPwd(pwd);
                        SdkPreferences.addRememberedUser(activity, mSaveUser);
                        showToast(activity, msg);
                        callback.onSuccess();
                        break;
                    default:
                        callback.onFailure(resultCode, msg);
                        break;
                }
                LoadingDialogManager.getInstance().dismissLoading();
            }
        });
    }


    /**
     * 获取已绑定的手机号及验证口令
     * @param activity
     * @param callback

     */
    public void fetchPhoneBindInfo(Activity activity,PhoneBindInfoCallback callback){
        // Authenticated read that shows no loading dialog and toasts only when no current user
        // exists.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        if (mapiUser == null){
            showToast(activity,activity.getString(R.string.bbg_tips_account_exception));
            return ;
        }

        HttpManager.getInstance().getWithAccessToken(ApiUrls.getInstance().getV2BindPhoneStatusUrl(), null,
                mapiUser.getToken(), new JsonCallback() {
                    @Override
                    public void onFailure(int code, String msg) {

                        callback.onFailure(code, msg);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {

                        int resultCode = response.optInt("code", 1);
                        String msg = response.optString("desc");
                        switch (resultCode){
                            case 0:
                                // On code 0 both values are read from "data"; optString turns a
                                // missing key into the empty string.
                                JSONObject dataObj = response.optJSONObject("data");
                                String mobile = dataObj.optString("mobile");
                                String validatedToken = dataObj.optString("oldPhoneValidatedToken");
                                // The validated token returned here has the same key name that
                                // bindEmail, verifyNewMobile and changePassword send as
                                // oldPhoneCode.
                                callback.onSuccess(mobile, validatedToken);
                                break;
                            case 110013:
                                callback.onFailure(110013,"110013:"+activity.getString(R.string.bbg_tips_account_exception));
                                break;
                            default:
                                callback.onFailure(resultCode,msg);
                                break;
                        }
                    }
                });
    }


    /**
     * 获取已绑定的邮箱
     * @param activity
     * @param callback
     */
    public void fetchBoundEmail(Activity activity,EmailBindInfoCallback callback){
        // Mirrors fetchPhoneBindInfo but reads only "email" from the response data.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        if (mapiUser == null){
            showToast(activity,activity.getString(R.string.bbg_tips_account_exception));
            return ;
        }

        HttpManager.getInstance().getWithAccessToken(ApiUrls.getInstance().getV2BindEmailStatusUrl(), null
                ,mapiUser.getToken(), new JsonCallback() {
                    @Override
                    public void onFailure(int code, String msg) {

                        callback.onFailure(code, msg);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {

                        int resultCode = response.optInt("code", 1);
                        String msg = response.optString("desc");
                        switch (resultCode){
                            case 0:
                                JSONObject dataObj = response.optJSONObject("data");
                                String email = dataObj.optString("email");
                                callback.onSuccess(email);
                                break;
                            case 110013:
                                callback.onFailure(110013,"110013:"+activity.getString(R.string.bbg_tips_account_exception));
                                break;
                            default:
                                callback.onFailure(resultCode,msg);
                                break;
                        }
                    }
                });
    }


    /**
     * [获取验证口令]
     * @param activity
     * @param mobile
     * @param countryCode
     */
    public void sendSmsCodeWithToken(Activity activity, String mobile, String countryCode, final SmsCodeCallback callback){
        // Authenticated SMS request that, unlike sendSmsCode, has no empty-mobile check, no
        // loading dialog, and sends the mobile in the body rather than the URL.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        if (mapiUser == null){
            showToast(activity,activity.getString(R.string.bbg_tips_account_exception));
            return ;
        }
        HashMap<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("countryCode",countryCode);
        paramMap.put("mobile",mobile);

        HttpManager.getInstance().postWithAccessToken(ApiUrls.getInstance().getV2SendBindMobileCodeUrl(),
                paramMap, mapiUser.getToken(), new JsonCallback() {
                    @Override
                    public void onFailure(int code, String msg) {

                        callback.onFailure(code,msg);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {

                        int resultCode = response.optInt("code", 1);
                        String msg = response.optString("desc");
                        switch (resultCode){
                            case 0:
                                // Success passes an empty string instead of the mobile that
                                // sendSmsCode returns.
                                callback.onSuccess("");
                                break;
                            default:
                                callback.onFailure(resultCode,msg);
                                break;
                        }
                    }
                });
    }

    /**
     * 手机验证码认证
     * @param activity
     * @param mobile
     * @param verifyCode
     * @param callback
     */
    public void checkOldPhoneCode(final Activity activity, String mobile, String verifyCode,OldPhoneCodeCallback callback){

        // Checks run in order: current user, then verify code, then mobile. If both inputs are
        // empty, only the verify-code message is shown, and no check calls the callback.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(activity);
        if (mapiUser == null){
            showToast(activity,activity.getString(R.string.bbg_tips_account_exception));
            return ;
        }

        if (StringUtils.isEmpty(verifyCode)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_verify_code_can_not_empty));
            return;
        }
        if (StringUtils.isEmpty(mobile)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_phone_num_can_not_empty));
            return;
        }
        HashMap<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("mobile",mobile);
        paramMap.put("verifyCode",verifyCode);
        // PUT with mobile and code in the body; the server answers with the validated token used
        // by the binding and password flows.
        HttpManager.getInstance().putWithAccessToken(ApiUrls.getInstance().getV2ValidateBindMobileUrl(),
                paramMap, mapiUser.getToken(), new JsonCallback() {
                    @Override
                    public void onFailure(int code, String msg) {

                        callback.onFailure(code,msg);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {

                        int resultCode = response.optInt("code", 1);
                        String msg = response.optString("desc");
                        switch (resultCode){
                            case 0:
                                JSONObject dataObj = response.optJSONObject("data");
                                // The token is read from "data"; a missing key yields the empty
                                // string from optString.
                                String validatedPhoneToken = dataObj.optString("oldPhoneValidatedToken");
                                callback.onSuccess(validatedPhoneToken);
                                break;
                            case 110013:
                                callback.onFailure(110013,"110013:"+activity.getString(R.string.bbg_tips_account_exception));
                                break;
                            default:
                                callback.onFailure(resultCode,msg);
                                break;
                        }
                    }
                });

    }


    /**
     * 申请验证码
     * @param context
     */
    public void requestUnbindCode(final Activity context){
        // Fire-and-forget: there is no callback, the outcome is only toasted, and the parameter
        // named context is an Activity so showToast can use it.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(context);
        if (mapiUser == null){
            showToast(context,context.getString(R.string.bbg_tips_account_exception));
            return ;
        }
        LoadingDialogManager.getInstance().showLoading(context);
        // Authenticated post with no body parameters.
        HttpManager.getInstance().postWithAccessToken(ApiUrls.getInstance().getV2SendBindEmailCodeUrl(),
                null, mapiUser.getToken(), new JsonCallback() {
                    @Override
                    public void onFailure(int code, String msg) {

                        // The failure text is toasted before the dialog is dismissed; the code is
                        // discarded.
                        showToast(context,msg);
                        LoadingDialogManager.getInstance().dismissLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {

                        LoadingDialogManager.getInstance().dismissLoading();
                        String msg = response.optString("desc");
                        showToast(context,msg);
                    }
                });
    }


    /**
     * 校验验证码，返回验证口令
     * @param context
     * @param verifyCode
     * @param callback
     */
    public void checkVerifyCode(final Activity context, String verifyCode, CheckVerifyCodeCallback callback){

        // Only the verify code is checked for emptiness, since this endpoint takes no mobile
        // number.
        final MAPIUser mapiUser = SdkPreferences.getCurrentUser(context);
        if (mapiUser == null){
            showToast(context,context.getString(R.string.bbg_tips_account_exception));
            return ;
        }
        if (StringUtils.isEmpty(verifyCode)) {
            showToast(context, context.getResources().getString(R.string.bbg_tips_verify_code_can_not_empty));
            return;
        }
        HashMap<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("verifyCode",verifyCode);
        // PUT against the email-validation endpoint; the token comes back under the same
        // "oldPhoneValidatedToken" key used by checkOldPhoneCode.
        HttpManager.getInstance().putWithAccessToken(ApiUrls.getInstance().getV2ValidateBindEmailUrl(),
                paramMap,mapiUser.getToken(),new JsonCallback() {
                    @Override
                    public void onFailure(int code, String msg) {

                        callback.onFailure(code,msg);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {

                        int resultCode = response.optInt("code", 1);
                        String msg = response.optString("desc");
                        switch (resultCode){

                            case 0:
                                JSONObject jsonObj = response.optJSONObject("data");
                                // On code 0 the token is read from "data" and passed on; a missing
                                // key gives optString's empty string.
                                String validatedToken = jsonObj.optString("oldPhoneValidatedToken");
                                callback.onSuccess(validatedToken);
                                break;
                            case 110013:
                                callback.onFailure(110013,"110013:"+context.getString(R.string.bbg_tips_account_exception));
                                break;
                            default:
                                callback.onFailure(resultCode,msg);
                                break;
                        }
                    }
                });

    }


    /**
     * Posts the toast through runOnUiThread, which runs it at once when already on the UI thread.
     * This lets the network callbacks in this class call it from whatever thread they run on;
     * every toast shown this way uses LENGTH_LONG.
     */
    public void showToast(final Activity activity, final String text){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,text,Toast.LENGTH_LONG).show();
            }
        });

    }


}
