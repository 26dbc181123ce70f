/*
 * Offers a guest sign-in: confirm fetches the device advertising id, logs in with it as a
 * DEVICE-type account, stores the returned user and finishes the host activity, while cancel
 * removes this fragment and shows the host's account select layout again. A loading dialog covers
 * the whole request and is dismissed on both success and failure.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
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

public class GuestLoginFragment extends BaseFragment implements View.OnClickListener {

    public static final String CLASS_NAME = "com.draviza.sdk.common.GuestLoginFragment";

    /**
     * Kept as a field because the success callback uses this button as a handle to post its
     * delayed work.
     */
    private Button confirmButton;

    MAPIAccountKRActivity activity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host is MAPIAccountKRActivity, which the cancel
        // path and the login callbacks rely on.
        activity = (MAPIAccountKRActivity)context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewGuestLogin = inflater.inflate(R.layout.bbg_fragment_guest_login, null, false);

        confirmButton = viewGuestLogin.findViewById(R.id.guest_login_confirm);
        Button cancelButton = viewGuestLogin.findViewById(R.id.guest_login_cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return viewGuestLogin;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.guest_login_confirm) {
            loginAsGuest();
        } else if (id == R.id.guest_login_cancel) {
            // The host's select layout is made visible in the same step, because removing the
            // fragment does not change that layout's visibility.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
            activity.findViewById(R.id.login_account_select_layout).setVisibility(View.VISIBLE);
        }
    }

    // Login as a guest
    private void loginAsGuest() {
        // The loading dialog stays up through both asynchronous steps, the id fetch and the login
        // request, and only the login callbacks dismiss it.
        LoadingDialogManager.getInstance().showLoading(this.getActivity());
        DeviceUtil.fetchAdvertisingId(activity, new DeviceIdCallback() {
            @Override
            public void onResult(String aid) {
                // The advertising id is sent as the account value together with openType DEVICE;
                // no other credentials go into the request.
                Map<String,String> params = new HashMap<>();
                params.put("openType", OpenType.DEVICE);
                params.put("account", aid);
                AccountApi.getInstance().loginWithAccount(activity, params, new LoginWithAccountCallback() {
                    @Override
                    public void onSuccess(final MAPIUser response) {
                        // A 300 ms delay comes before the user is saved, the token published and
                        // the activity finished; View.postDelayed runs the block on the UI thread.
                        confirmButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                SdkPreferences.setCurrentUser(activity, response);
                                // Publishes the new token through EventPublisher with event id 4,
                                // only after the user has been saved to SdkPreferences.
                                EventPublisher.instance().publish(
                                        4,
                                        response.getToken()
                                );

                                LoadingDialogManager.getInstance().dismissLoading();
                                activity.finish();
                            }
                        }, 300L);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // On failure the fragment stays in place with the server's message in a
                        // toast, so the user can try again or cancel.
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                        LoadingDialogManager.getInstance().dismissLoading();
                    }
                });
            }
        });
    }
}
