/*
 * Runs the Korean login screen. The Google, Facebook and Naver sign-ins each run their provider's
 * flow and hand the provider's user id to loginOrBind. loginOrBind either logs in through
 * AccountApi.loginWithAccount or binds to the current user through AccountApi.bindAccount,
 * depending on the isBind flag set by whichever bind method started the flow. Google and Facebook
 * results come back through onActivityResult, while Naver calls back through its handler and
 * fetches the profile on a worker thread. Guest login is handed to GuestLoginFragment in the
 * fragment container, and success publishes event 4 and closes the screen.
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.BindAccountCallback;
import com.draviza.sdk.common.callback.LoginWithAccountCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParamKey;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.SdkPreferences;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Korean login screen: the terms (ProtocolKrFragment) until they are agreed, then Google,
 * Facebook, Naver or guest login. The bind methods also serve the account center.
 */
public class MAPIAccountKRActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Request code that marks the Google sign-in result in onActivityResult; results with other
     * codes there only reach the Facebook manager.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;

    /**
     * Read once from the launching intent's sdk_params extra; bindNaver takes the Naver client id,
     * secret and name from it, with empty defaults.
     */
    protected SDKParams sdkParams;

    /**
     * Facebook delivers login results only when onActivityResult forwards them here, so the
     * manager is created and registered before any button can start a login.
     */
    private CallbackManager callbackManager;

    // true: bind the signed-in account to the current guest; false: log in with it
    private boolean isBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbg_activity_kr_account);
        sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Facebook's user id becomes the account under the FACEBOOK login type.
                loginOrBind(OpenType.FACEBOOK, loginResult.getAccessToken().getUserId());
            }

            // A cancel is silent: no loading dialog has been shown yet, so there is nothing to
            // dismiss.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                showFailure(error.getMessage());
            }
        });

        findViewById(R.id.login_mode_google_btn).setOnClickListener(this);
        findViewById(R.id.login_mode_facebook_btn).setOnClickListener(this);
        findViewById(R.id.login_mode_naver_btn).setOnClickListener(this);
        View guestButton = findViewById(R.id.login_mode_guest_btn);
        guestButton.setOnClickListener(this);
        if (!SdkPreferences.isGuestLoginEnabled(this)) {
            guestButton.setVisibility(View.GONE);
        }
        // Called last, after the buttons are wired, so the select layout can be hidden while the
        // terms are still pending.
        showStartScreen(savedInstanceState);
    }

    /**
     * The terms come first until the player agrees; ProtocolKrFragment then recreates the
     * activity, which opens on the select layout. A restored instance keeps its fragments.
     */
    protected void showStartScreen(Bundle savedInstanceState) {
        if (!SdkPreferences.isAgreementAgreed(this)) {
            findViewById(R.id.login_account_select_layout).setVisibility(View.GONE);
            // Adding the fragment only on a fresh start keeps a restored instance from stacking a
            // second terms fragment over the one the fragment manager restores.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, new ProtocolKrFragment(), ProtocolKrFragment.CLASS_NAME)
                        .commit();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_mode_google_btn) {
            bindGoogle(false);
        } else if (id == R.id.login_mode_facebook_btn) {
            bindFacebook(false);
        } else if (id == R.id.login_mode_naver_btn) {
            bindNaver(false);
        } else if (id == R.id.login_mode_guest_btn) {
            // GuestLoginFragment's cancel shows the select layout again.
            findViewById(R.id.login_account_select_layout).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new GuestLoginFragment(), GuestLoginFragment.CLASS_NAME)
                    .commit();
        }
    }

    public void bindGoogle(boolean isBind) {
        // Each bind method stores isBind before starting its flow, because the result arrives
        // later and loginOrBind reads the field then; starting another flow before the first one
        // answers overwrites it.
        this.isBind = isBind;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), RC_GOOGLE_SIGN_IN);
    }

    public void bindFacebook(boolean isBind) {
        this.isBind = isBind;
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    public void bindNaver(boolean isBind) {
        this.isBind = isBind;
        final OAuthLogin naverLogin = OAuthLogin.getInstance();
        // The Naver client is initialized on every call, using the client id, secret and name from
        // sdkParams.
        naverLogin.init(this,
                SDKParams.get(sdkParams, SDKParamKey.NAVER_CLIENT_ID, ""),
                SDKParams.get(sdkParams, SDKParamKey.NAVER_CLIENT_SECRET, ""),
                SDKParams.get(sdkParams, SDKParamKey.NAVER_CLIENT_NAME, ""));
        naverLogin.startOauthLoginActivity(this, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                // A Naver login reported as unsuccessful only toasts; no loading dialog has been
                // shown yet.
                if (!success) {
                    showFailure(getString(R.string.bbg_tips_login_failed));
                    return;
                }
                final String accessToken = naverLogin.getAccessToken(MAPIAccountKRActivity.this);
                // The profile call blocks, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String profile = naverLogin.requestApi(MAPIAccountKRActivity.this, accessToken,
                                "https://openapi.naver.com/v1/nid/me");
                        // loginOrBind and showFailure touch views and dialogs, so the result is
                        // handed back to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The profile's response object supplies the Naver id as the
                                    // account; a missing object or malformed JSON falls through to
                                    // the failure toast.
                                    JSONObject response = new JSONObject(profile).optJSONObject("response");
                                    if (response != null) {
                                        loginOrBind(OpenType.NAVER, response.optString("id"));
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                showFailure(getString(R.string.bbg_tips_login_failed));
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to Facebook's manager first, whatever its request code, so the
        // Facebook logins started by bindFacebook can complete.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The Google account id becomes the account; any unsuccessful task toasts the generic
            // failure.
            if (task.isSuccessful()) {
                loginOrBind(OpenType.GOOGLE, task.getResult().getId());
            } else {
                showFailure(getString(R.string.bbg_tips_login_failed));
            }
        }
    }

    /**
     * Binds the signed-in account to the current user or logs in with it (an unknown account is
     * registered first), stores the user, publishes 4 with its token and closes the screen.
     */
    private void loginOrBind(String openType, String account) {
        Map<String, String> params = new HashMap<>();
        params.put("openType", openType);
        params.put("account", account);
        // The loading dialog starts here, after the provider flow, and is dismissed in onLoggedIn
        // or showFailure.
        LoadingDialogManager.getInstance().showLoading(this);
        if (isBind) {
            // The returned params are not used; success is taken as the signal to finish with the
            // stored user.
            AccountApi.getInstance().bindAccount(this, params, new BindAccountCallback() {
                @Override
                public void onSuccess(Map<String, String> params) {
                    // bindAccount has stored the bound user with its new tokens.
                    onLoggedIn(SdkPreferences.getCurrentUser(MAPIAccountKRActivity.this));
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    showFailure(errorMessage);
                }
            });
        } else {
            AccountApi.getInstance().loginWithAccount(this, params, new LoginWithAccountCallback() {
                @Override
                public void onSuccess(MAPIUser user) {
                    // Storing the user before onLoggedIn means receivers of event 4 already find
                    // the new login in SdkPreferences.
                    SdkPreferences.setCurrentUser(MAPIAccountKRActivity.this, user);
                    onLoggedIn(user);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    showFailure(errorMessage);
                }
            });
        }
    }

    /**
     * Shared end of both paths; it does not store the user, so each caller must have stored it
     * already.
     */
    private void onLoggedIn(MAPIUser user) {
        LoadingDialogManager.getInstance().dismissLoading();
        EventPublisher.instance().publish(4, user.getToken());
        finish();
    }

    // The screen stays open so the player can try again.
    private void showFailure(String message) {
        LoadingDialogManager.getInstance().dismissLoading();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
