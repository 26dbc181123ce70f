/*
 * Keeps the stored user's tokens current and sends role reports with them. initSession saves the
 * application context that reportRole reads the current user from, so it must run before
 * reportRole; checkSession takes its own context and needs no earlier init. checkSession runs a
 * blocking refresh request on a new thread and writes any new tokens back to SdkPreferences, where
 * later reportRole calls pick up the access token.
 */
package com.draviza.sdk.util;

import android.content.Context;

import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;

import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Keeps the stored user's session alive: checkSession refreshes its tokens, reportRole sends role
 * reports (when the client config asks for checks) with its access token.
 */
public class SdkSession {

    /**
     * Application context rather than the caller's, so holding it statically does not keep an
     * activity alive.
     */
    private static Context appContext;

    public static void initSession(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Refreshes the stored user's tokens off the main thread; failures keep the old ones.
     */
    public static void checkSession(Context context) {
        // Taken before the thread starts, so the worker holds only the application context.
        final Context ctx = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MAPIUser user = SdkPreferences.getCurrentUser(ctx);
                if (user == null) {
                    return;
                }
                // The refresh token goes with the request; try-with-resources closes the response
                // on every path, including early returns and exceptions.
                try (Response response = HttpManager.getInstance().getSync(
                        ApiUrls.getInstance().getRefreshTokenUrl(), null, user.getRefreshToken())) {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject data = json.optJSONObject("data");
                    // A missing code counts as 1, so a body without code, or without a data
                    // object, leaves the stored user unchanged.
                    if (json.optInt("code", 1) != 0 || data == null) {
                        return;
                    }
                    // Each token falls back to its current value, so a reply with code 0 and only
                    // accessToken changes the access token and keeps the old refresh token.
                    user.setToken(data.optString("accessToken", user.getToken()));
                    user.setRefreshToken(data.optString("refreshToken", user.getRefreshToken()));
                    SdkPreferences.setCurrentUser(ctx, user);
                } catch (Exception e) {
                    // Any network, parsing or storage exception is only logged, and the old tokens
                    // stay in place.
                    DebugLog.logError("session refresh failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Posts the role params to the report endpoint; sends nothing with nobody logged in.
     */
    public static void reportRole(Map<String, String> params) {
        // Reads the user when each report is sent, so a token refreshed by checkSession is used
        // from then on.
        MAPIUser user = SdkPreferences.getCurrentUser(appContext);
        if (user == null) {
            return;
        }
        HttpManager.getInstance().postWithAccessToken(ApiUrls.getInstance().getExpPackageReportUrl(), params,
                user.getToken(), new JsonCallback() {
                    @Override
                    public void onFailure(int code, String msg) {
                        // A failed report is logged and not retried.
                        DebugLog.logError("role report failed: " + code + " " + msg);
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        // Logs the server's code, 1 when the reply has none.
                        DebugLog.logObject("role report: " + json.optInt("code", 1));
                    }
                });
    }
}
