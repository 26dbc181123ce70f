package com.draviza.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a terms page in a dialog with its title.
 */
public class ProtocolWebDialog {

    public void show(Activity activity, String title, String url) {
        WebView webView = new WebView(activity);
        // Links open inside the dialog, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
