package com.draviza.sdk.common;

import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Base of the SDK's screens' fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Shows a short toast over the hosting activity.
     */
    public void showTip(String tip) {
        Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
    }
}
