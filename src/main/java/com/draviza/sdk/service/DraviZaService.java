/*
 * Turns a payment-result intent into an upload to the order server and an analytics event.
 * onHandleIntent copies the intent's extras into a PaymentResult and hands it to
 * uploadPaymentResult. That method posts it, with the saved user's token, to a per-order payments
 * URL. A response with code 0 and a non-empty data.orderNum makes it call
 * SdkPreferences.removePaymentResult for that result. After starting the upload, onHandleIntent
 * logs a "loseOrder" Firebase event with device details whatever the upload's outcome, and intents
 * with any other action are ignored.
 */
package com.draviza.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.SdkPreferences;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class DraviZaService extends IntentService
{

    public DraviZaService()
    {
        // The string names the IntentService worker thread.
        super("DraviZaService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only this action is handled; IntentService delivers intents one at a time on its worker
        // thread, so two results are not processed here at the same moment.
        if ("handle_payment_result_action".equals(intent.getAction()))
        {
            // Extras missing from the intent come back from getStringExtra as null and are carried
            // unchanged into the request parameters.
            PaymentResult paymentResult = new PaymentResult();
            paymentResult.setPurchaseDate(intent.getStringExtra("purchaseDate"));
            paymentResult.setProtocolVersion(intent.getStringExtra("protocolVersion"));
            paymentResult.setSignature(intent.getStringExtra("signature"));
            paymentResult.setPayToken(intent.getStringExtra("payToken"));
            paymentResult.setPayResult(intent.getStringExtra("payResult"));
            paymentResult.setChannelOrderNum(intent.getStringExtra("channelOrderNum"));
            paymentResult.setOrderNum(intent.getStringExtra("orderNum"));
            uploadPaymentResult(paymentResult);

            //record lose order
            try
            {
                // Device details are packed into a Bundle for the event; any exception while
                // building or logging it is caught here, so the service carries on.
                Bundle b = new Bundle();
                b.putString("PackageName", getPackageName());
                b.putString("DeviceId", ApiUrls.getInstance().getGameInfo().getDeviceId());
                b.putString("Version", "Android " + Build.VERSION.RELEASE);
                b.putString("Model", "Android " + Build.MODEL);
                b.putString("Brand", Build.BRAND);
                b.putString("NetWork", DeviceUtil.getNetworkType(this));
                b.putString("Language", Locale.getDefault().getLanguage());
                FirebaseAnalytics.getInstance(this).logEvent("loseOrder", b);
            }catch (Exception ex){

            }
        }
    }

    private void uploadPaymentResult(final PaymentResult paymentResult)
    {
        // Without a saved user there is no access token, so nothing is uploaded; the analytics
        // event in onHandleIntent is still logged.
        MAPIUser currentUser = SdkPreferences.getCurrentUser(this);
        if (currentUser == null)
        {
            return;
        }
        HashMap<String,String> params = new HashMap<>();
        params.put("orderNum", paymentResult.getOrderNum());
        params.put("payResult", paymentResult.getPayResult());
        params.put("payToken", paymentResult.getPayToken());
        params.put("signature", paymentResult.getSignature());
        params.put("channelOrderNum", paymentResult.getChannelOrderNum());
        params.put("purchaseDate", paymentResult.getPurchaseDate());
        params.put("protocolVersion", paymentResult.getProtocolVersion());

        // The URL is the order prefix, then the order number, then "/payments"; for order number
        // "A1" it ends in "A1/payments", and a null order number appends the text "null".
        StringBuffer sb = new StringBuffer();
        sb.append(ApiUrls.getInstance().getOrderUrlPrefix());
        sb.append(paymentResult.getOrderNum()).append("/payments");

        HttpManager.getInstance().postWithAccessToken(sb.toString(), params, currentUser.getToken(), new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jsonObj)
            {
                // A response with no code field counts as 1, so it is treated as not successful.
                int code = jsonObj.optInt("code", 1);
                DebugLog.logObject("handlePaymentResult=" + jsonObj.toString());
                if (code == 0)
                {
                    String orderId = null;
                    JSONObject dataObj = jsonObj.optJSONObject("data");
                    if (dataObj != null)
                    {
                        orderId = dataObj.optString("orderNum");
                    }
                    // optString gives an empty string for a missing key, hence the empty check;
                    // only a non-empty order number in data leads to removePaymentResult,
                    // otherwise nothing is removed.
                    if(orderId != null && !"".equals(orderId))
                    {
                        SdkPreferences.removePaymentResult(getApplicationContext(),paymentResult);
                    }
                }
            }

            @Override
            public void onFailure(int i, String s)
            {

            }
        });
    }

    @Override
    public void onCreate()
    {
        DebugLog.logObject("DraviZa Service onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        DebugLog.logObject("DraviZa Service onDestroy");
        super.onDestroy();
    }
}
