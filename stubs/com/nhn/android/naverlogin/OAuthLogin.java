/*
 * Stand-in for the Naver login SDK (OAuthLogin): signs in no one until a test's own setAccount
 * call names the Naver user id; requestApi answers the profile call for that user without network.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

public class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();
    private static String account;
    private String accessToken;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /** Used only by tests: the Naver user id that logs in (null: nobody). */
    public static void setAccount(String userId) {
        account = userId;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    /** Runs the login and tells the handler whether it succeeded. */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        accessToken = account == null ? null : "naver-token-" + account;
        handler.run(accessToken != null);
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    /** The profile API ("https://openapi.naver.com/v1/nid/me"): the user the token belongs to. */
    public String requestApi(Context context, String token, String url) {
        if (token == null || !token.equals(accessToken)) {
            return "{\"resultcode\":\"024\",\"message\":\"Authentication failed\"}";
        }
        return "{\"resultcode\":\"00\",\"message\":\"success\",\"response\":{\"id\":\"" + account + "\"}}";
    }
}
