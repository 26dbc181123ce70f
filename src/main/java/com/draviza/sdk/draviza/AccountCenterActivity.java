/*
 * Shows the account center by hiding the account-select layout and putting a single
 * GuestBindKrFragment on the back stack. The fragment receives the sign-out flag copied out of
 * sdkParams as its own argument. A back-stack listener ties the activity's lifetime to that
 * fragment.
 */
package com.draviza.sdk.draviza;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.draviza.sdk.R;
import com.draviza.sdk.common.GuestBindKrFragment;
import com.draviza.sdk.common.MAPIAccountKRActivity;
import com.draviza.sdk.param.SDKParams;

/**
 * Account center: GuestBindKrFragment binds a guest to Google, Facebook or Naver, or confirms the
 * sign-out when the "sdk_params" extra holds "ActionSignOut" = true. An empty back stack closes it.
 */
public class AccountCenterActivity extends MAPIAccountKRActivity {

    @Override
    protected void showStartScreen(Bundle savedInstanceState) {
        findViewById(R.id.login_account_select_layout).setVisibility(View.GONE);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added with addToBackStack, so popping it leaves zero entries and this
        // listener finishes the activity instead of showing an empty container.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would put a second copy on the stack.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // false is passed as the fallback, so a missing ActionSignOut means the bind flow
            // rather than the sign-out confirmation.
            arguments.putBoolean("ActionSignOut", SDKParams.get(sdkParams, "ActionSignOut", false));
            GuestBindKrFragment fragment = new GuestBindKrFragment();
            fragment.setArguments(arguments);
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, GuestBindKrFragment.CLASS_NAME)
                    .addToBackStack(GuestBindKrFragment.CLASS_NAME)
                    .commit();
        }
    }
}
