/*
 * Shows the Korean-region terms screen with four checkboxes, where the first two are required and
 * the last two are optional notices, and restyles the agree button whenever the required pair
 * changes. Agreeing, either through the agree button with both required boxes ticked or through
 * agree-all after a 500 ms delay, saves the agreement flag, removes the fragment and recreates the
 * host activity. Once laid out, the fragment also resizes three host views around itself. The
 * nested ProtocolToast shows messages in a custom toast layout.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.util.AgreementChecker;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.util.SdkPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProtocolKrFragment extends BaseFragment implements View.OnClickListener {

    public static final String CLASS_NAME = "com.draviza.sdk.common.ProtocolKrFragment";

    MAPIAccountKRActivity activity;

    /**
     * Formatted once, when the fragment object is built, as a four-digit year, month and day
     * joined by dots in the default locale. It is inserted into every optional-item toast.
     */
    String todayDate = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date());

    private CheckBox checkItem1;

    private CheckBox checkItem2;

    private CheckBox checkItem3;

    private CheckBox checkItem4;

    private Button agreeButton;

    private View protocolLayout;

    /**
     * Set only by agree-all. onPause cancels it and onResume reposts it with a fresh 500 ms delay,
     * so a pending agree-all is not lost when the fragment goes to the background.
     */
    private Runnable agreeAllTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MAPIAccountKRActivity)context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewProtocolLayout = inflater.inflate(R.layout.bbg_fragment_kr_protocol, null, false);
        checkItem1 = viewProtocolLayout.findViewById(R.id.item_check1);
        checkItem2 = viewProtocolLayout.findViewById(R.id.item_check2);
        checkItem3 = viewProtocolLayout.findViewById(R.id.item_check3);
        checkItem4 = viewProtocolLayout.findViewById(R.id.item_check4);
        Button button1 = viewProtocolLayout.findViewById(R.id.item_button1);
        Button button2 = viewProtocolLayout.findViewById(R.id.item_button2);
        Button buttonAllAgree = viewProtocolLayout.findViewById(R.id.protocol_all_agree);
        agreeButton = viewProtocolLayout.findViewById(R.id.protocol_agree);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        buttonAllAgree.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        // The first two boxes share one rule: the agree button shows the confirm background only
        // while both are ticked, and the cancel background otherwise.
        checkItem1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (areRequiredChecked()) {
                    agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_confirm_bg);
                } else {
                    agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_cancel_bg);
                }
            }
        });
        checkItem2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (areRequiredChecked()) {
                    agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_confirm_bg);
                } else {
                    agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_cancel_bg);
                }
            }
        });
        // Optional item three only reports its new state in a toast carrying today's date; nothing
        // is stored for it here.
        checkItem3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip1, todayDate));
                } else {
                    ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip3, todayDate));
                }
            }
        });
        // Unlike item three, item four also stores its state as the push-at-night preference on
        // every change, including unticking.
        checkItem4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip2, todayDate));
                } else {
                    ProtocolToast.INSTANCE.showToast(activity, getString(R.string.mapi_protocol_dialog_tip4, todayDate));
                }
                SdkPreferences.setPushAtNight(activity, isChecked);
            }
        });

        protocolLayout = viewProtocolLayout.findViewById(R.id.layout_kr_protocol);

        // Size the surrounding layouts once the protocol layout has been measured
        protocolLayout.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logWarn("height:" + protocolLayout.getHeight() + ",width:" + protocolLayout.getWidth());
                View decorView = activity.getWindow().getDecorView();
                DebugLog.logWarn("height:" + decorView.getHeight() + ",width:" + decorView.getWidth());

                // The three host views get the protocol layout's height plus a fifth of the
                // remaining window height, truncated by integer division. For example, a 1000 px
                // window and a 600 px layout give 600 + 400 / 5 = 680.
                final int height = protocolLayout.getHeight() + (decorView.getHeight() - protocolLayout.getHeight()) / 5;
                // A third of the spare width becomes each side column and the centre takes the
                // rest. For example, a 1920 px window and a 1200 px layout give 720 / 3 = 240 per
                // side and 1920 - 480 = 1440 for the centre.
                final int widthPadding = (decorView.getWidth() - protocolLayout.getWidth()) / 3;

                // These ids are looked up from the decor view, so they must exist in the host
                // activity's layout rather than in this fragment's.
                View centerView = decorView.findViewById(R.id.kr_layout_center);
                ViewGroup.LayoutParams layoutParams = centerView.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = decorView.getWidth() - widthPadding * 2;
                centerView.setLayoutParams(layoutParams);

                View rightView = decorView.findViewById(R.id.kr_layout_right);
                layoutParams = rightView.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = widthPadding;
                rightView.setLayoutParams(layoutParams);

                View leftView = decorView.findViewById(R.id.kr_layout_left);
                layoutParams = leftView.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = widthPadding;
                leftView.setLayoutParams(layoutParams);
            }
        });
        return viewProtocolLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (agreeAllTask != null) {
            // Reposts the task instead of running it at once, so the ticked boxes stay on screen
            // for another 500 ms after returning.
            protocolLayout.postDelayed(agreeAllTask, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending agree-all, so the activity is not recreated while the fragment is
        // paused.
        protocolLayout.removeCallbacks(agreeAllTask);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_button1) {
            // The URL resource is found by name at runtime through ResourceUtils, and the dialog
            // gets the title and URL for this item.
            String url = getString(ResourceUtils.getStringId(activity, "bbg_kr_protocol_url"));
            ProtocolWebDialog webDialog = new ProtocolWebDialog();
            webDialog.show(activity, getString(R.string.mapi_protocol_compact1), url);
        } else if (id == R.id.item_button2) {
            String url = getString(ResourceUtils.getStringId(activity, "bbg_kr_privacy_url"));
            ProtocolWebDialog webDialog = new ProtocolWebDialog();
            webDialog.show(activity, getString(R.string.mapi_protocol_compact2), url);
        } else if (id == R.id.protocol_all_agree) {
            // Ticking is gated by AgreementChecker.canProceed(); when it returns false, the tap
            // does nothing.
            if (AgreementChecker.canProceed()) {
                // Each setChecked fires its box's listener only if the state actually changes.
                // Boxes that are already ticked stay quiet, while the others restyle the agree
                // button, show toasts and, for item four, store push-at-night as true.
                checkItem1.setChecked(true);
                checkItem2.setChecked(true);
                checkItem3.setChecked(true);
                checkItem4.setChecked(true);
                // The checked boxes stay on screen for 500 ms before the agreement is saved and
                // the activity recreated. Another tap starts the wait again, and a pause holds it
                // until onResume.
                protocolLayout.removeCallbacks(agreeAllTask);
                // The new task is stored in agreeAllTask within the same expression, so onPause
                // and onResume act on this latest one.
                protocolLayout.postDelayed(agreeAllTask = new Runnable() {
                    @Override
                    public void run() {
                        SdkPreferences.setAgreementAgreed(activity, true);
                        activity.getSupportFragmentManager().beginTransaction().remove(ProtocolKrFragment.this).commit();
                        activity.recreate();
                    }
                }, 500);
            }
        } else if (id == R.id.protocol_agree) {
            // Only the two required boxes are checked here; the optional ones may be left
            // unticked.
            if (areRequiredChecked()) {
                SdkPreferences.setAgreementAgreed(activity, true);
                activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
                // recreate rebuilds the host after the removal transaction is committed and the
                // agreement flag is already saved.
                activity.recreate();
            } else {
                ProtocolToast.INSTANCE.showToast(activity, R.string.mapi_protocol_agree_tip);
            }
        }
    }

    private boolean areRequiredChecked() {
        return checkItem1.isChecked() && checkItem2.isChecked();
    }

    /**
     * A single enum instance, so every caller shares one stored toast reference. Each showToast
     * builds a new Toast with the custom layout at the bottom centre and overwrites the reference
     * without cancelling the previous toast, so cancelToast reaches only the most recent one.
     */
    public enum ProtocolToast {
        INSTANCE;

        private Toast toast;
        private TextView toastText;

        public void showToast(Context context, String message) {
            toast = new Toast(context);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            View view = LayoutInflater.from(context).inflate(R.layout.bbg_toast_kr_protocol, null);
            toastText = view.findViewById(R.id.protocol_toast);
            toast.setView(view);
            toastText.setText(message);
            toast.show();
        }

        /**
         * Resolves the string through the given context before delegating, so the text comes from
         * that context's resources.
         */
        public void showToast(Context context, int resId) {
            showToast(context, context.getString(resId));
        }

        /**
         * Does nothing when no toast has been shown or it was already cancelled; otherwise it
         * cancels the toast and clears both references.
         */
        public void cancelToast() {
            if (toast != null) {
                toast.cancel();
                toast = null;
                toastText = null;
            }
        }
    }
}
