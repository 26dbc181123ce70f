/*
 * Reads device and app information: build fields, the app's version name, the advertising
 * identifier, a generated device id and the current network type. fetchAdvertisingId does its work
 * on a new background thread and reports through a callback, while the other methods return their
 * result directly.
 */
package com.draviza.sdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.draviza.sdk.common.callback.DeviceIdCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

@SuppressLint("NewApi")
public class DeviceUtil
{
    // Build info
    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getSdkVersion() {
        // Returned as text, for example "30" for API level 30.
        return "" + Build.VERSION.SDK_INT;
    }

    // Get app version name
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            // Any failure, including a missing package, gives this fixed fallback text instead of
            // an exception.
            return "unknow";
        }
    }

    public static void fetchAdvertisingId(final Activity activity, final DeviceIdCallback callback) {
        // getAdvertisingIdInfo blocks and must not be called on the main thread, so it runs on a
        // new thread; the callback is therefore invoked on that background thread, not the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    callback.onResult(adInfo.getId());
                } catch (Exception e) {
                    // Fall back to the locally stored id when the advertising id is unavailable
                    String deviceId = SdkPreferences.getAccountUuid(activity);
                    callback.onResult(deviceId);
                }
            }
        }).start();
    }

    public static String generateDeviceId() {
        StringBuffer uuid = new StringBuffer();
        // Brand, model and the current time are hashed together, so each call gives a different
        // id.
        uuid.append(CryptoUtil.hash(getBrand() + getModel() + System.currentTimeMillis()));
        // Dashes are inserted from the highest index down so that earlier positions are not
        // shifted by a dash already added; the hash string needs at least 20 characters or insert
        // throws.
        uuid.insert(20, "-");
        uuid.insert(16, "-");
        uuid.insert(12, "-");
        return uuid.toString();
    }

    public static String getNetworkType(Context context) {
         String strNetworkType = "";

        NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // A connection that is still connecting counts as connected, and every non-Wi-Fi type is
        // reported as mobile network.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
        {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                strNetworkType = "wifi";
            }
            else
            {
                strNetworkType = "mobile network";
            }
        } else{
            strNetworkType = "no network";
        }
        return strNetworkType;
    }
}
