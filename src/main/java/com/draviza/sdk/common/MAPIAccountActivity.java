/*
 * Drives login from two buttons. Account login checks both fields locally and then calls
 * AccountApi2.loginByAccount. Guest login fetches the advertising id and passes it to
 * AccountApi.loginWithAccount as a DEVICE account. Either path shows the loading dialog first and
 * then ends in one of two places: onLoggedIn, which stores the user, publishes event 4 and closes
 * the screen, or showFailure, which dismisses the dialog and toasts while the screen stays open.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.account.callback.LoginCallback;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.AccountApi2;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.DeviceIdCallback;
import com.draviza.sdk.common.callback.LoginWithAccountCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.SdkPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Login screen of the regions other than Korea: account and password, or guest when enabled.
 */
public class MAPIAccountActivity extends Activity implements View.OnClickListener {

    private EditText accountInput;

    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbg_activity_account);
        accountInput = findViewById(R.id.account_input);
        passwordInput = findViewById(R.id.password_input);
        findViewById(R.id.account_login_btn).setOnClickListener(this);
        View guestButton = findViewById(R.id.guest_login_btn);
        guestButton.setOnClickListener(this);
        // Guest login is offered only when SdkPreferences enables it; the button is hidden, not
        // removed, so onClick still checks its id.
        if (!SdkPreferences.isGuestLoginEnabled(this)) {
            guestButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.account_login_btn) {
            // Only the account is trimmed; the password is sent exactly as typed, so spaces around
            // it count.
            String account = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString();
            // Both fields must be non-empty before any request goes out; otherwise a toast is
            // shown and no loading dialog appears.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.bbg_tips_account_pwd_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Both outcomes, onLoggedIn and showFailure, dismiss this dialog, so any new result
            // path must dismiss it too.
            LoadingDialogManager.getInstance().showLoading(this);
            AccountApi2.getInstance().loginByAccount(this, account, password, new LoginCallback() {
                @Override
                public void onSuccess(MAPIUser user) {
                    onLoggedIn(user);
                }

                @Override
                public void onFailure(int code, String msg) {
                    // Only the message is shown; the code is dropped.
                    showFailure(msg);
                }
            });
        } else if (id == R.id.guest_login_btn) {
            loginAsGuest();
        }
    }

    // The advertising id is the guest's DEVICE account; an unknown one is registered first.
    private void loginAsGuest() {
        LoadingDialogManager.getInstance().showLoading(this);
        DeviceUtil.fetchAdvertisingId(this, new DeviceIdCallback() {
            @Override
            public void onResult(String aid) {
                Map<String, String> params = new HashMap<>();
                params.put("openType", OpenType.DEVICE);
                params.put("account", aid);
                AccountApi.getInstance().loginWithAccount(MAPIAccountActivity.this, params, new LoginWithAccountCallback() {
                    @Override
                    public void onSuccess(MAPIUser user) {
                        onLoggedIn(user);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        showFailure(errorMessage);
                    }
                });
            }
        });
    }

    // The user is stored before event 4, so receivers of the event find the login.
    private void onLoggedIn(MAPIUser user) {
        SdkPreferences.setCurrentUser(this, user);
        LoadingDialogManager.getInstance().dismissLoading();
        EventPublisher.instance().publish(4, user.getToken());
        // Finishing only on success lets a failed attempt be retried on the same screen.
        finish();
    }

    private void showFailure(String message) {
        LoadingDialogManager.getInstance().dismissLoading();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
