/*
 * Shows the Korean-region account screen for a guest user in one of three states, chosen from the
 * stored current user and the "ActionSignOut" argument: a sign-out confirmation, a list of Google,
 * Facebook and Naver buttons for a device-type user, or a notice that the account is already
 * bound. Tapping a provider switches to the confirm panel and records the choice. The confirm
 * button then either logs out or asks the host activity to bind that provider, while cancel and
 * back pop the fragment off the back stack.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkCore;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.util.SdkPreferences;

public class GuestBindKrFragment extends BaseFragment implements View.OnClickListener {

    public static final String CLASS_NAME = "com.draviza.sdk.common.GuestBindKrFragment";
    /**
     * Read once in onCreate, which runs before onCreateView, so both the initial panel and the
     * confirm button's action follow the argument; it stays false when no arguments were supplied.
     */
    private boolean isSignOut = false;
    private LinearLayout accountSelectLayout;
    private LinearLayout confirmLayout;
    private TextView confirmLayoutText;
    /**
     * Holds one of the OpenType string constants after a provider tap. It is null until then,
     * which makes confirm fall back to popping the back stack.
     */
    private String selectedOpenType;
    MAPIAccountKRActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MAPIAccountKRActivity; the cast throws ClassCastException for any other
        // activity, and the bind and back-stack calls below depend on this reference.
        activity = (MAPIAccountKRActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) isSignOut = getArguments().getBoolean("ActionSignOut");
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewKrGuestBindLayout = inflater.inflate(R.layout.bbg_fragment_kr_guest_bind, null);
        accountSelectLayout = viewKrGuestBindLayout.findViewById(R.id.account_select_layout);
        confirmLayout = viewKrGuestBindLayout.findViewById(R.id.confirm_layout);
        confirmLayoutText = viewKrGuestBindLayout.findViewById(R.id.confirm_layout_text);
        // sign out
        TextView confirmLayoutTitle = viewKrGuestBindLayout.findViewById(R.id.confirm_title);

        MAPIUser user = SdkPreferences.getCurrentUser(getActivity());
        if (null != user) {
            // Sign out takes precedence over the user's open type, so even a device user sees the
            // confirm panel here rather than the provider list.
            if (isSignOut) {
                accountSelectLayout.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.VISIBLE);
                confirmLayoutTitle.setText(getString(R.string.bbg_text_account_fragment_sign_out));
                confirmLayoutText.setText(getString(R.string.bbg_text_account_fragment_account_is_sign_out));
            } else {
                // Only a DEVICE account gets the provider list; any other open type goes to the
                // already-bound notice.
                if (user.getOpenType().equals(OpenType.DEVICE)) {
                    accountSelectLayout.setVisibility(View.VISIBLE);
                    confirmLayout.setVisibility(View.GONE);
                } else {
                    accountSelectLayout.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    //if user already bound an new account, then cancel-bind should be hide
                    View cancelBtn = viewKrGuestBindLayout.findViewById(R.id.btn_cancel);
                    cancelBtn.setVisibility(View.GONE);
                    confirmLayoutText.setText(getString(R.string.bbg_text_account_fragment_account_bound));
                }
            }
        } else {
            // With no stored user a tip is shown and the host is finished, yet the view below is
            // still inflated, wired and returned.
            showTip(this.getString(R.string.bbg_tips_account_exception));
            activity.finish();
        }
        // Listeners are attached in every state, including those where their panel is hidden.
        TextView loginWithGoogle = viewKrGuestBindLayout.findViewById(R.id.login_mode_google_btn);
        TextView loginWithFacebook = viewKrGuestBindLayout.findViewById(R.id.login_mode_facebook_btn);
        TextView loginNaver = viewKrGuestBindLayout.findViewById(R.id.login_mode_naver_btn);
        ImageView selectLoginBack = viewKrGuestBindLayout.findViewById(R.id.select_login_back);
        loginWithGoogle.setOnClickListener(this);
        loginWithFacebook.setOnClickListener(this);
        loginNaver.setOnClickListener(this);
        selectLoginBack.setOnClickListener(this);
        View btnConfirm = viewKrGuestBindLayout.findViewById(R.id.btn_confirm);
        View btnCancel = viewKrGuestBindLayout.findViewById(R.id.btn_cancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        return viewKrGuestBindLayout;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_mode_facebook_btn) {
            showBindConfirm(OpenType.FACEBOOK);
        } else if (id == R.id.login_mode_google_btn) {
            showBindConfirm(OpenType.GOOGLE);
        } else if (id == R.id.login_mode_naver_btn) {
            showBindConfirm(OpenType.NAVER);
        } else if (id == R.id.btn_confirm) {
            // On this path selectedOpenType is ignored. If logout throws
            // ActivityNullPointerException, the trace is printed and the activity stays open.
            if (isSignOut) {
                try {
                    SdkCore.defaultSdk().logout(activity, null);
                    activity.finish();
                } catch (ActivityNullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // The constants sit on the left of equals, so a null selectedOpenType, as on the
                // already-bound notice where no provider was tapped, reaches the final branch and
                // only pops the back stack.
                if (OpenType.GOOGLE.equals(selectedOpenType)) {
                    activity.bindGoogle(true);
                } else if (OpenType.FACEBOOK.equals(selectedOpenType)) {
                    activity.bindFacebook(true);
                } else if (OpenType.NAVER.equals(selectedOpenType)) {
                    activity.bindNaver(true);
                } else {
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        } else if (id == R.id.btn_cancel) {
            activity.getSupportFragmentManager().popBackStack();
        } else if (id == R.id.select_login_back) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Swaps from the provider list to the confirm panel and formats the chosen open type into the
     * message; the stored type is what the confirm button later acts on.
     */
    private void showBindConfirm(String openType) {
        accountSelectLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.VISIBLE);
        confirmLayoutText.setText(getString(R.string.bbg_text_account_fragment_account_select_bind, openType));

        this.selectedOpenType = openType;
    }
}
