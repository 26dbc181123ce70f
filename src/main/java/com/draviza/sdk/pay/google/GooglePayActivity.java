/*
 * Runs one Google Play in-app purchase for a single product inside an activity, then reports the
 * outcome through EventPublisher and finishes. onCreate first hands any cached payment results to
 * DraviZaService, then reads SDKParams; for pay_way "google" it sets up IabHelper and queries
 * inventory. An owned purchase of the product is re-verified; otherwise a server order is created
 * and the purchase flow is launched with the order number as developer payload. A finished
 * purchase is verified by the server, consumed, and reported as event 7; the four error and cancel
 * helpers publish event 8. mHelper and the order fields are shared state read by the async
 * listeners, so setup must finish before any query, purchase or consume call.
 */
package com.draviza.sdk.pay.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePayActivity extends FragmentActivity {
    /**
     * Only ever true here, so a finished purchase goes to server verification first, and
     * consumption follows from the verify callback rather than being started directly.
     */
    private boolean needServerVerify = true;
    /**
     * Set to true in initPay. When false, an owned purchase found in inventory only ends the
     * activity, and a newly finished purchase is neither verified nor consumed.
     */
    private boolean consumable;

    private String payWay;
    private String notifyUrl;
    private String mCpOrderId;
    private String mProductId;
    private String mProductName;
    private String mCallbackInfo;
    /**
     * Server order number from createOrder. It becomes the developer payload of the purchase,
     * which verifyGooglePayResult reads back, and it is copied into the cancel extras in
     * onActivityResult.
     */
    private String orderNum;

    /**
     * Role and zone values from the params, defaulting to empty. createOrder uses them only when
     * both roleId and serverId are non-empty.
     */
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;

    /**
     * Request code for the purchase flow, matched in onActivityResult. It is also reused as the
     * status code when billing is unavailable.
     */
    public static final int MAPI_IN_APP_BILLING_RC = 10001;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the params are read, so cached results are resent on every launch, even one
        // that then fails with a parameter error.
        handlePaymentResult();
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            initPay(sdkParams);
        } else {
            // payParamError publishes status 50001 and finishes the activity itself.
            payParamError("sdkParams can't be null");
        }
    }

    /**
     * Each required value defaults to the empty string. The checks run in a fixed order, so only
     * the first missing one of pay_way, cp_order_id and product_id is reported.
     */
    private void initPay(SDKParams params) {
        payWay = params.get("pay_way", "");
        mCpOrderId = params.get("cp_order_id", "");
        mProductId = params.get("product_id", "");
        if ("".equals(payWay)) {
            DebugLog.logObject("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            finish();
            return;
        }
        if ("".equals(mCpOrderId)) {
            DebugLog.logObject("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            finish();
            return;
        }

        if ("".equals(mProductId)) {
            DebugLog.logObject("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            finish();
            return;
        }
        notifyUrl = params.get("notify_url", "");
        mCallbackInfo = params.get("callback_info", "");
        mProductName = params.get("product_name", "");

        roleId = params.get("role_id", "");
        roleName = params.get("role_name", "");
        serverId = params.get("zone_id", "");
        serverName = params.get("zone_name", "");
        consumable = true;
        // Only the value "google" starts a billing flow here; for any other value no further step
        // runs.
        if (payWay.equals("google")) {
            //Google Pay
            connectGooglePay();
        }
    }

    /**
     * create order
     */
    private void createOrder() {
        // Reached from the inventory callback when no owned purchase exists. The loading dialog
        // stays up until launchGooglePurchaseFlow or an error helper dismisses it.
        LoadingDialogManager.getInstance().showLoading(this, getString(R.string.bbg_tips_order_creating));
        try {
            List<String> moreSkus = new ArrayList<>();
            moreSkus.add(mProductId);

            // Queries details for the one product id so its price and currency can be sent with
            // the order; IabException is handled by the catch below.
            Inventory inventory = mHelper.queryInventory(true, moreSkus, null);
            SkuDetails skuDetails = inventory.getSkuDetails(mProductId);
            // Without SKU details there is no price, so no order is created.
            if (skuDetails == null) {
                inAppBillingError("query skuDetails error");
                return;
            }

            Map<String, String> request = new HashMap<String, String>();
            request.put("attach", mCallbackInfo);
            request.put("cpOrderNum", mCpOrderId);
            request.put("notifyUrl", notifyUrl);
            request.put("productId", mProductId);
            request.put("productType", "inapp");
            request.put("outCreateTime", DateUtil.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            request.put("payCurrency", skuDetails.getPriceCurrencyCode());

            // Converts micros to currency units; for example, 1990000 micros becomes 1990000 /
            // 1000000.0 = 1.99, sent as "1.99".
            request.put("payMoney", String.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0d));
            //Roles not null
            if (!"".equals(roleId) && !"".equals(serverId)) {
                request.put("roleId", roleId);
                request.put("roleName", roleName);
                request.put("serverId", serverId);
                request.put("serverName", serverName);
            } else {
                // Falls back to the role saved in SdkPreferences; if none is saved, the role keys
                // are left out of the request.
                RoleInfo roleInfo = SdkPreferences.getRoleInfo(this);
                if (roleInfo != null) {
                    request.put("roleId", roleInfo.getRoleId());
                    request.put("roleName", roleInfo.getRoleName());
                    request.put("serverId", roleInfo.getZoneId());
                    request.put("serverName", roleInfo.getZoneName());
                }
            }

            // A non-empty order id returned by the server starts the purchase flow; a null or
            // empty id is reported as 510024.
            AccountApi.getInstance().createOrder(this, request, new CreateOrderCallback() {
                @Override
                public void CreateOrderSuccess(String orderId) {
                    orderNum = orderId;
                    if (orderNum == null || "".equals(orderNum)) {
                        payError(510024, "Create Order Exception");
                        return;
                    }
                    launchGooglePurchaseFlow();
                }

                @Override
                public void CreateOrderFail(int code, String msg) {
                    payError(code, msg);
                }
            });
        } catch (IabException e) {
            e.printStackTrace();
            inAppBillingError("query skuDetails error");
        }

    }

    /**
     * Google Pay
     */
    private void connectGooglePay() {
        mHelper = new IabHelper(this, null);
        // enable debug logging
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                DebugLog.logObject("Setup finished. result:" + result);
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                        payError(MAPI_IN_APP_BILLING_RC, getString(ResourceUtils.getStringId(GooglePayActivity.this, "common_google_play_services_notification_ticker")));
                    } else {
                        inAppBillingError("Problem setting up in-app billing: " + result);
                    }
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    inAppBillingError("mHelper is null");
                    return;
                }
                try {
                    // The inventory result decides between re-verifying an owned purchase and
                    // creating a new order.
                    mHelper.queryInventoryAsync(mGotInventoryCallback);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    inAppBillingError("Error querying inventory. Another async operation in progress.");
                }

            }
        });
    }

    /**
     * Start calling Google Pay Flow
     */
    private void launchGooglePurchaseFlow() {
        // Removes the order-creating dialog before Google's purchase UI appears.
        LoadingDialogManager.getInstance().dismissLoading();
        try {
            // orderNum is passed as the developer payload, linking the Google purchase to the
            // server order for verification.
            mHelper.launchPurchaseFlow(this, mProductId, MAPI_IN_APP_BILLING_RC,
                    mPurchaseFinishedListener, orderNum);
        } catch (IabHelper.IabAsyncInProgressException e) {
            inAppBillingError("Error launching purchase flow. Another async operation in progress.");
        }
    }


    /**
     * Sends the purchase data to the server, keyed by the order number taken from the developer
     * payload. The verify dialog is dismissed by whichever success or error helper ends the flow.
     */
    private void verifyGooglePayResult(final Purchase purchase) {
        LoadingDialogManager.getInstance().showLoading(this, getString(R.string.bbg_tips_order_verify));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("orderNum", purchase.getDeveloperPayload());
        params.put("payResult", purchase.getOriginalJson());
        params.put("payToken", purchase.getToken());
        params.put("signature", purchase.getSignature());
        params.put("channelOrderNum", purchase.getOrderId());

        AccountApi.getInstance().verifyPay(this, purchase.getDeveloperPayload(), params, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String returnOrderId) {
                // A non-null order id means the server accepted the purchase, so it is consumed.
                if (returnOrderId != null) {
                    startConsume(purchase);
                } else {
                    // With no order id, the purchase is still consumed when
                    // SdkPreferences.consumeVerifyCount returns true for this order number;
                    // otherwise the user sees a toast and the flow ends with status 500.
                    if (SdkPreferences.consumeVerifyCount(GooglePayActivity.this, purchase.getDeveloperPayload())) {
                        startConsume(purchase);
                    } else {
                        showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                        inAppBillingError("Error while consuming: returnOrderNum is null");
                    }
                }
            }

            @Override
            public void VerifyPayFail(int code, String msg) {
                // Same rule on a failed verify: consumeVerifyCount decides between consuming
                // anyway and ending with the server's code shown in a toast.
                if (SdkPreferences.consumeVerifyCount(GooglePayActivity.this, purchase.getDeveloperPayload())) {
                    startConsume(purchase);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + code);
                    inAppBillingError("Error verify:" + msg);
                }
            }
        });
    }

    /**
     * Handles the inventory query started after setup, deciding between verifying an owned
     * purchase and creating a new order.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryCallback = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog.logObject("Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }
            // Is it a failure?
            if (result.isFailure()) {
                inAppBillingError("Failed to query inventory: " + result);
                return;
            }
            DebugLog.logObject("Query inventory was successful.");

            // An owned purchase of this product is verified and consumed instead of starting a new
            // purchase.
            Purchase currentpurchase = inventory.getPurchase(mProductId);
            if (currentpurchase != null) {
                if (consumable) {
                    DebugLog.logObject("==>Inventory's Purchase Verify<==");
                    verifyGooglePayResult(currentpurchase);
                } else {
                    //Non Consumable
                    finish();
                }
            } else {
                createOrder();
            }

        }
    };

    /**
     * Receives the result of the purchase flow, which IabHelper delivers after onActivityResult
     * forwards the activity result.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DebugLog.logObject("Purchase finished: " + result + ", purchase: " + purchase);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }
            // The cancel code is checked first, so a cancel reaches payCancel with its own
            // response code instead of the generic error path.
            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                payCancel(result.getResponse(), result.getMessage());
                return;
            } else if (result.isFailure()) {
                inAppBillingError("Error purchasing: " + result);
                return;
            }
            DebugLog.logObject("Purchase successful.");
            // Only a purchase of the requested product goes on to verification or consumption.
            if (purchase.getSku().equals(mProductId)) {
                try {
                    if (consumable) {
                        if (!needServerVerify) {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        } else {
                            verifyGooglePayResult(purchase);
                        }
                    }
                } catch (IabHelper.IabAsyncInProgressException exception) {
                    inAppBillingError("Error consuming gas. Another async operation in progress.");
                    return;
                }
            }

        }
    };

    /**
     * Called when consumption of a purchase finishes
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog.logObject("Consumption finished. Purchase: " + purchase + ", result: " + result);
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }

            if (result.isSuccess()) {
                paySuccess(purchase);
            } else {
                showToast(getString(R.string.bbg_tips_order_exception) + ":" + result.getResponse());
                inAppBillingError("Error while consuming: " + result);
            }
            DebugLog.logObject("End consumption flow.");
        }
    };

    /**
     * Shared by both verify outcomes. The null check guards against a missing helper, and a busy
     * helper ends the flow with a toast and status 500.
     */
    private void startConsume(Purchase purchase) {
        if (mHelper == null) {
            inAppBillingError("mHelper is null");
            return;
        }
        try {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException exception) {
            showToast(getString(R.string.bbg_tips_order_exception) + ":" + exception.getMessage());
            inAppBillingError("Error consuming. Another async operation in progress.");
        }
    }

    /**
     * Each cached result starts the service once; a null or empty list does nothing.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> cachePaymentResultList = SdkPreferences.getPaymentResults(getApplicationContext());
        if (cachePaymentResultList != null && cachePaymentResultList.size() > 0) {
            for (int i = 0; i < cachePaymentResultList.size(); i++) {
                PaymentResult payResult = cachePaymentResultList.get(i);
                startPaymentService(payResult);
            }
        } else {
            return;
        }
    }

    /**
     * The extras mirror the fields sent in verifyGooglePayResult, plus purchase date and protocol
     * version, under the action the service handles.
     */
    private void startPaymentService(PaymentResult payResult) {
        Intent service = new Intent(this, DraviZaService.class);
        service.setAction("handle_payment_result_action");
        service.putExtra("orderNum", payResult.getOrderNum());
        service.putExtra("payResult", payResult.getPayResult());
        service.putExtra("payToken", payResult.getPayToken());
        service.putExtra("signature", payResult.getSignature());
        service.putExtra("channelOrderNum", payResult.getChannelOrderNum());
        service.putExtra("purchaseDate", payResult.getPurchaseDate());
        service.putExtra("protocolVersion", payResult.getProtocolVersion());
        startService(service);
    }

    /**
     * Reports invalid or missing params as status 50001 on event 8.
     */
    private void payParamError(String errorStr) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel result = new ResultModel();
        result.setStatusCode(50001);
        result.setMsg(errorStr);
        EventPublisher.instance().publish(8, result);
        finish();
    }

    /**
     * runOnUiThread posts the toast to the UI thread, so this can be called from billing and
     * network callbacks.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GooglePayActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Generic billing failure: status 500 on event 8, then the activity ends.
     */
    private void inAppBillingError(String errorStr) {
        LoadingDialogManager.getInstance().dismissLoading();
        DebugLog.logObject("Google in app billing Error: " + errorStr);

        ResultModel result = new ResultModel();
        result.setStatusCode(500);
        result.setMsg(errorStr);
        EventPublisher.instance().publish(8, result);
        finish();
    }

    /**
     * Reports a caller-supplied status code, either from the server or from the codes used in this
     * class.
     */
    private void payError(int statusCode, String errorStr) {
        LoadingDialogManager.getInstance().dismissLoading();
        DebugLog.logObject("app billing Error: " + errorStr);

        ResultModel result = new ResultModel();
        result.setStatusCode(statusCode);
        result.setMsg(errorStr);
        EventPublisher.instance().publish(8, result);
        finish();
    }

    /**
     * Cancel uses the same event 8 as errors, with the cancel response code as its status.
     */
    private void payCancel(int statusCode, String errorStr) {
        LoadingDialogManager.getInstance().dismissLoading();
        DebugLog.logObject("app billing cancel: " + errorStr);

        ResultModel result = new ResultModel();
        result.setStatusCode(statusCode);
        result.setMsg(errorStr);
        EventPublisher.instance().publish(8, result);
        finish();
    }

    /**
     * Status 0 with the consumed Purchase as data, published as event 7.
     */
    private void paySuccess(Purchase purchase) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel result = new ResultModel();
        result.setStatusCode(0);
        result.setMsg("Google Pay success");
        result.setData(purchase);
        EventPublisher.instance().publish(7, result);
        finish();
    }

    /**
     * Created in connectGooglePay; the listeners and startConsume stop with an error when it is
     * null.
     */
    IabHelper mHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the purchase request code are forwarded, and only after mHelper exists.
        if (requestCode == MAPI_IN_APP_BILLING_RC && mHelper != null) {
            // For a non-OK result that carries data, the order identifiers are added as cancel_
            // extras before IabHelper reads the intent.
            if (resultCode != Activity.RESULT_OK && data != null) {
                data.putExtra("cancel_payWay", payWay);
                data.putExtra("cancel_cpOrderNum", mCpOrderId);
                data.putExtra("cancel_orderNum", orderNum);
                data.putExtra("cancel_productId", mProductId);
            }
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
