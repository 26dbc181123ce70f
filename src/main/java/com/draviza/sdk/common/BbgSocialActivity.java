package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.util.SdkPreferences;

/**
 * Opens the community page of the client config (AccountApi.loadClientConfig stores it): the
 * Facebook app's page when an app can open it, else the web page. With no page configured it only
 * toasts. It closes right away in every case.
 */
public class BbgSocialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKConfig config = SdkPreferences.getSdkConfig(this);
        String appUrl = config == null ? null : config.getFbAppFansUrl();
        String webUrl = config == null ? null : config.getFbWebFansUrl();
        Intent intent = null;
        if (!TextUtils.isEmpty(appUrl)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            if (intent.resolveActivity(getPackageManager()) == null) {
                intent = null;
            }
        }
        if (intent == null && !TextUtils.isEmpty(webUrl)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        if (intent == null) {
            Toast.makeText(this, getString(R.string.bbg_tips_social_not_configured), Toast.LENGTH_SHORT).show();
        } else {
            startActivity(intent);
        }
        finish();
    }
}
