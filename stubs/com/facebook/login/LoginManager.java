/*
 * Stand-in for the Facebook login SDK (LoginManager): signs in no one until a test's own
 * setAccount call names the Facebook user id the next login result carries.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static String account;
    private AccessToken currentAccessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Used only by tests: the Facebook user id that logs in (null: nobody). */
    public static void setAccount(String userId) {
        account = userId;
    }

    /** Starts the login screen; its result comes back through CallbackManager.onActivityResult. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent().setClassName(activity, "com.facebook.FacebookActivity"),
                CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (account == null) {
                    callback.onError(new FacebookException("Facebook login failed"));
                } else {
                    currentAccessToken = new AccessToken(account);
                    callback.onSuccess(new LoginResult(currentAccessToken));
                }
            }
        });
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
