/*
 * Persists SDK settings, login state, remembered accounts and pending payment results on the
 * device. Most values live in their own SharedPreferences file, named with the same string as the
 * entry key. The agreement flags and URLs share the file named by agreementKey. Lists and small
 * models are stored as Gson JSON strings and rebuilt on read. setSdkConfig and setCurrentUser
 * write Java-serialized, Base64-encoded objects into the default preferences, where the version
 * code also lives. List updates read, change and rewrite the whole JSON string with no locking,
 * and writes use apply, which updates memory at once and saves to disk later.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.pay.PaymentResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPreferences {
    /**
     * Each constant is the entry key and, for most, the file name too; renaming one leaves values
     * saved under the old string unread.
     */
    public static final String rememberUserListKey = "sp_remember_user_list_1.0.1";
    public static final String versionKey = "sp_version_key";
    public static final String guestLoginEnableKey = "sp_guest_login_enable";
    public static final String agreementKey = "sp_agreement_key";
    public static final String currentLoginUserKey = "sp_current_login_user";
    public static final String rememberUserEnableKey = "sp_remember_user_enable";
    public static final String paymentResultListKey = "sp_payment_result_list";
    public static final String agreementEnableKey = "sp_agreement_enable";
    public static final String serviceAgreementUrlKey = "sp_service_agreement_url";
    public static final String privacyAgreementUrlKey = "sp_privacy_agreement_url";
    public static final String agreementAgreeKey = "sp_agreement_agree";
    public static final String sdkConfigKey = "sp_sdk_config";
    public static final String faqUrlKey = "sp_faq_url";
    public static final String captchaEnableKey = "sp_captcha_enable";
    public static final String roleInfoKey = "sp_role_info";

    private static final String registerVerifyKey = "register_verify";
    private static final String accountUuidKey = "sp_account_uuid";
    private static final String verifyConsumeKey = "sp_verify_consume";
    private static final String isPushAtNightKey = "sp_is_push_at_night";

    /**
     * One Gson with default settings, shared by every JSON read and write here.
     */
    private static final Gson gson = new GsonBuilder().create();

    public static String getAccountUuid(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(accountUuidKey, Context.MODE_PRIVATE);
        String uuid = sp.getString(accountUuidKey, null);
        // The first call generates an ID with DeviceUtil and stores it; later calls return that
        // same value until the app's data is cleared.
        if (uuid == null) {
            uuid = DeviceUtil.generateDeviceId();
            sp.edit().putString(accountUuidKey, uuid).apply();
        }
        return uuid;
    }

    public static boolean isPushAtNight(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(isPushAtNightKey, Context.MODE_PRIVATE);
        return sp.getBoolean(isPushAtNightKey, false);
    }

    public static void setPushAtNight(Context ctx, boolean pushAtNight) {
        ctx.getSharedPreferences(isPushAtNightKey, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(isPushAtNightKey, pushAtNight)
                .apply();

    }

    /**
     * Keeps a countdown per content string, starting at 3, and returns true on every fourth call.
     * Calls one to three store 2, 1 and 0 and return false; the fourth finds 0, drops the entry
     * and returns true, so the next call starts again at 3.
     */
    public static boolean consumeVerifyCount(Context ctx, String content) {
        SharedPreferences sp = ctx.getSharedPreferences(verifyConsumeKey, Context.MODE_PRIVATE);
        try {
            JSONObject jo = new JSONObject(sp.getString(verifyConsumeKey, "{}"));
            int count = jo.optInt(content, 3);
            if (count == 0) {
                jo.remove(content);
                sp.edit().putString(verifyConsumeKey, jo.toString()).apply();
                return true;
            }
            jo.put(content, count - 1);
            sp.edit().putString(verifyConsumeKey, jo.toString()).apply();
            return false;
        } catch (JSONException e) {
            // Stored JSON that cannot be parsed makes every call return true without rewriting the
            // stored value.
            return true;
        }
    }

    public static RegisterVerify getRegisterVerify(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(registerVerifyKey, Context.MODE_PRIVATE);
        String json = sp.getString(registerVerifyKey, null);
        if (json != null) {
            // An absent entry gives null; otherwise Gson rebuilds the object from the stored JSON.
            return gson.fromJson(json, RegisterVerify.class);
        }
        return null;
    }

    public static void setRegisterVerify(Context ctx, RegisterVerify verify) {
        SharedPreferences sp = ctx.getSharedPreferences(registerVerifyKey, Context.MODE_PRIVATE);
        sp.edit().putString(registerVerifyKey, gson.toJson(verify)).apply();
    }

    public static String getFaqUrl(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(faqUrlKey, Context.MODE_PRIVATE);
        // Unset gives "" rather than null.
        return sp.getString(faqUrlKey, "");
    }

    public static void setFaqUrl(Context ctx, String faqUrl) {
        SharedPreferences sp = ctx.getSharedPreferences(faqUrlKey, Context.MODE_PRIVATE);
        sp.edit().putString(faqUrlKey, faqUrl).apply();
    }

    public static SDKConfig getSdkConfig(Context ctx) {
        // The cast succeeds on null, which loadObject returns when the key is absent, empty or
        // unreadable; a stored object of another class throws ClassCastException.
        return (SDKConfig) loadObject(ctx, sdkConfigKey);
    }

    public static void setSdkConfig(Context ctx, SDKConfig config) {
        saveObject(ctx, sdkConfigKey, config);
    }

    public static boolean isCaptchaEnabled(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(captchaEnableKey, Context.MODE_PRIVATE);
        // Captcha counts as enabled until setCaptchaEnabled(false) is stored.
        return sp.getBoolean(captchaEnableKey, true);
    }

    public static void setCaptchaEnabled(Context ctx, boolean enable) {
        SharedPreferences sp = ctx.getSharedPreferences(captchaEnableKey, Context.MODE_PRIVATE);
        sp.edit().putBoolean(captchaEnableKey, enable).apply();
    }

    public static ArrayList<SaveUser> getRememberedUsers(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(rememberUserListKey,
                Context.MODE_PRIVATE);
        String userListStr = sp.getString(rememberUserListKey, "");
        // No saved list gives null, not an empty list, so callers must check for null.
        if ("".equals(userListStr)) {
            return null;
        }
        Type listType = new TypeToken<ArrayList<SaveUser>>() {
        }.getType();
        return gson.fromJson(userListStr, listType);
    }

    public static void removeRememberedUser(Context ctx, String usrName) {
        if (usrName == null || "".equals(usrName)) {
            return;
        }
        SharedPreferences sp = ctx.getSharedPreferences(rememberUserListKey,
                Context.MODE_PRIVATE);
        String userListStr = sp.getString(rememberUserListKey, "");
        if ("".equals(userListStr)) {
            return;
        }
        Type listType = new TypeToken<ArrayList<SaveUser>>() {
        }.getType();
        ArrayList<SaveUser> userList = gson.fromJson(userListStr, listType);
        if (userList != null && userList.size() > 0) {
            for (int i = 0; i < userList.size(); i++) {
                // Accounts are compared exactly here, while addRememberedUser trims the stored
                // account before comparing.
                if (usrName.equals(userList.get(i).getAccount())) {
                    userList.remove(i);
                }
            }
            // The whole list is written back even when nothing matched.
            sp.edit().putString(rememberUserListKey, gson.toJson(userList)).apply();
        }

    }

    public static void addRememberedUser(Context ctx, SaveUser saveUser) {
        ArrayList<SaveUser> userList = new ArrayList<>();
        SharedPreferences sp = ctx.getSharedPreferences(rememberUserListKey,
                Context.MODE_PRIVATE);
        String userListStr = sp.getString(rememberUserListKey, "");
        // First entry: there is nothing to parse, so the list is saved with just this user.
        if ("".equals(userListStr)) {
            userList.add(saveUser);
            sp.edit().putString(rememberUserListKey, gson.toJson(userList)).apply();
            return;
        }

        Type listType = new TypeToken<ArrayList<SaveUser>>() {
        }.getType();
        userList.addAll(gson.<ArrayList<SaveUser>>fromJson(userListStr, listType));
        // A list of five drops its first, oldest entry here, so after the append below it holds
        // five again and the newest user ends up last.
        if (userList.size() >= 5) {
            userList.remove(0);
        }
        if (userList.size() > 0) {
            for (int i = 0; i < userList.size(); i++) {
                // Removing an earlier entry for the same account means a re-added user moves to
                // the end instead of appearing twice.
                if (saveUser.getAccount().equals(userList.get(i).getAccount().trim())) {
                    userList.remove(i);
                }
            }
        }
        userList.add(saveUser);
        sp.edit().putString(rememberUserListKey, gson.toJson(userList)).apply();
    }

    public static boolean isVersionUpgraded(Context context) {
        int local;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            local = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup reports no upgrade.
            return false;
        }

        // The stored version sits in the default preferences, not a named file, next to the
        // objects saveObject writes.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value defaults to 0, so on a first install any positive versionCode counts as
        // an upgrade; the result stays true until saveVersionCode records the current code, so
        // that call must follow once the upgrade is handled.
        int occurred = sp.getInt(versionKey, 0);
        return local > occurred;
    }

    public static void saveVersionCode(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int local;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            local = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        sp.edit().putInt(versionKey, local).apply();
    }

    public static void setAgreementAgreed(Context context, boolean agree) {
        // The agreement flags and URLs share the agreementKey file and differ only by entry key.
        SharedPreferences sp = context.getSharedPreferences(agreementKey, Context.MODE_PRIVATE);
        sp.edit().putBoolean(agreementAgreeKey, agree).apply();
    }

    public static boolean isAgreementAgreed(Context context) {
        SharedPreferences sp = context.getSharedPreferences(agreementKey, Context.MODE_PRIVATE);
        // Not agreed until setAgreementAgreed(true) has been stored.
        return sp.getBoolean(agreementAgreeKey, false);
    }

    public static void setServiceAgreementUrl(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences(agreementKey, Context.MODE_PRIVATE);
        sp.edit().putString(serviceAgreementUrlKey, url).apply();
    }

    public static void setPrivacyAgreementUrl(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences(agreementKey, Context.MODE_PRIVATE);
        sp.edit().putString(privacyAgreementUrlKey, url).apply();
    }

    public static String getServiceAgreementUrl(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(agreementKey, Context.MODE_PRIVATE);
        return sp.getString(serviceAgreementUrlKey, "");
    }

    public static String getPrivacyAgreementUrl(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(agreementKey, Context.MODE_PRIVATE);
        return sp.getString(privacyAgreementUrlKey, "");
    }

    public static void setGuestLoginEnabled(Context context, boolean enable) {
        SharedPreferences sp = context.getSharedPreferences(guestLoginEnableKey, Context.MODE_PRIVATE);
        sp.edit().putBoolean(guestLoginEnableKey, enable).apply();
    }

    public static boolean isGuestLoginEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(guestLoginEnableKey, Context.MODE_PRIVATE);
        // Guest login defaults to enabled.
        return sp.getBoolean(guestLoginEnableKey, true);
    }

    public static MAPIUser getCurrentUser(Context context) {
        // setCurrentUser writes this key into the default preferences as a Base64 Java-serialized
        // object.
        return (MAPIUser) PreferenceUtil.getObject(context, currentLoginUserKey);
    }

    public static void setCurrentUser(Context context, MAPIUser user) {
        // user must be Serializable; otherwise writeObject throws NotSerializableException, an
        // IOException that saveObject catches and logs, and nothing is stored.
        saveObject(context, currentLoginUserKey, user);
    }

    public static RoleInfo getRoleInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(roleInfoKey, Context.MODE_PRIVATE);
        String roleStr = sp.getString(roleInfoKey, "");
        // A role cleared by clearRoleInfo is stored as "" and reads back as null here.
        if ("".equals(roleStr)) {
            return null;
        }
        return gson.fromJson(roleStr, RoleInfo.class);
    }

    public static void setRoleInfo(Context context, RoleInfo roleInfo) {
        SharedPreferences sp = context.getSharedPreferences(roleInfoKey, Context.MODE_PRIVATE);
        sp.edit().putString(roleInfoKey, gson.toJson(roleInfo)).apply();
    }

    public static void clearRoleInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(roleInfoKey, Context.MODE_PRIVATE);
        // Writes "" rather than removing the entry; getRoleInfo treats both cases the same.
        sp.edit().putString(roleInfoKey, "").apply();
    }

    public static void setRememberUserEnabled(Context context, boolean enable) {
        SharedPreferences sp = context.getSharedPreferences(rememberUserEnableKey, Context.MODE_PRIVATE);
        sp.edit().putBoolean(rememberUserEnableKey, enable).apply();
    }

    public static boolean isRememberUserEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(rememberUserEnableKey, Context.MODE_PRIVATE);
        // Remembering users defaults to enabled.
        return sp.getBoolean(rememberUserEnableKey, true);
    }

    private static void saveObject(Context ctx, String key, Object object) {
        // Objects go to the default preferences, a different store from the named files most other
        // setters here use; loadObject reads the same store.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            byte[] bytes = baos.toByteArray();
            // Java serialization bytes are binary, so they are Base64-encoded to fit a string
            // preference; loadObject decodes with the same DEFAULT flag.
            String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
            editor.putString(key, encoded);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logObject("BBGSDK Repository save obj fail");
        }
    }

    private static Object loadObject(Context ctx, String key) {
        Object object = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            // An absent key skips decoding and returns null.
            if (preferences.contains(key)) {
                String encoded = preferences.getString(key, "");
                if (TextUtils.isEmpty(encoded)) {
                    return null;
                }
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // readObject needs the saved class on the classpath with a matching
                // serialVersionUID. Otherwise ClassNotFoundException, or InvalidClassException (an
                // IOException), ends in a catch and null is returned.
                object = ois.readObject();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return object;
    }

    public static void addPaymentResult(Context context, PaymentResult paymentResult) {
        // Unlike remembered users, payment results have no cap and no duplicate check: each call
        // appends one more entry.
        ArrayList<PaymentResult> paymentResultList = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(paymentResultListKey,
                Context.MODE_PRIVATE);
        String userListStr = sp.getString(paymentResultListKey, "");
        if ("".equals(userListStr)) {
            paymentResultList.add(paymentResult);
            sp.edit().putString(paymentResultListKey, gson.toJson(paymentResultList)).apply();
            return;
        }

        Type listType = new TypeToken<ArrayList<PaymentResult>>() {
        }.getType();
        paymentResultList.addAll(gson.<ArrayList<PaymentResult>>fromJson(userListStr, listType));
        paymentResultList.add(paymentResult);
        sp.edit().putString(paymentResultListKey, gson.toJson(paymentResultList)).apply();
    }

    public static void removePaymentResult(Context context, PaymentResult paymentResult) {
        if (paymentResult == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(paymentResultListKey,
                Context.MODE_PRIVATE);
        String paymentResultListStr = sp.getString(paymentResultListKey, "");
        if ("".equals(paymentResultListStr)) {
            return;
        }
        Type listType = new TypeToken<ArrayList<PaymentResult>>() {
        }.getType();
        ArrayList<PaymentResult> paymentResultList = gson.fromJson(paymentResultListStr, listType);
        if (paymentResultList != null && paymentResultList.size() > 0) {
            for (int i = 0; i < paymentResultList.size(); i++) {
                // Entries match on order number; the i-- after a removal keeps the index on the
                // element that shifted into place, so adjacent matches are all removed.
                if (paymentResult.getOrderNum().equals(paymentResultList.get(i).getOrderNum())) {
                    paymentResultList.remove(i--);
                }
            }
            // Written back even when no entry matched.
            sp.edit().putString(paymentResultListKey, gson.toJson(paymentResultList)).apply();
        }

    }

    public static ArrayList<PaymentResult> getPaymentResults(Context context) {
        SharedPreferences sp = context.getSharedPreferences(paymentResultListKey,
                Context.MODE_PRIVATE);
        String userListStr = sp.getString(paymentResultListKey, "");
        if ("".equals(userListStr)) {
            // Nothing stored gives null rather than an empty list.
            return null;
        }
        Type listType = new TypeToken<ArrayList<PaymentResult>>() {
        }.getType();
        return gson.fromJson(userListStr, listType);
    }

    public static boolean isAgreementEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(agreementKey, Context.MODE_PRIVATE);
        // Shares the agreementKey file with the agreement URLs and defaults to enabled.
        return sp.getBoolean(agreementEnableKey, true);
    }

    public static void setAgreementEnabled(Context context, boolean enable) {
        SharedPreferences sp = context.getSharedPreferences(agreementKey, Context.MODE_PRIVATE);
        sp.edit().putBoolean(agreementEnableKey, enable).apply();
    }

}
