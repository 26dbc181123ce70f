/*
 * Runs one in-app purchase through the IAP plugin and reports its outcome through EventPublisher.
 * onCreate first resends any cached payment results to DraviZaService, then reads SDKParams from
 * the launching intent and passes them to initPay, which validates them and calls createOrder.
 * createOrder looks up the product's price and name, asks the SDK server for an order number, and
 * on success startOneStorePay opens the payment flow, whose success response goes to
 * verifyOneStorePayResult and uploadAppFlyer. The fields are filled by initPay and the callbacks
 * and read by later steps, so this call order matters. Each of the four result helpers at the end
 * dismisses the loading dialog, publishes a ResultModel and finishes the activity.
 */
package com.draviza.sdk.pay.onestore;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.SdkPreferences;
import com.facebook.appevents.AppEventsLogger;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OneStorePayActivity extends FragmentActivity {

    private static final String TAG = "OneStoreActivity";
    private IapPlugin iapPlugin;
    /**
     * Server-side order number set in CreateOrderSuccess; it is sent with the payment request, the
     * verify call and the analytics events.
     */
    private String orderNum;
    private String payWay;
    private String mProductId;
    private String mProductName;
    private String mCpOrderId;
    private String notifyUrl;
    private String mCallbackInfo;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;

    /**
     * Read only when pay_way is "onestore"; it is passed to both plugin requests.
     */
    private String oneStoreAppId;

    /**
     * When true, or when DebugLog reports AppsFlyer debug enabled, createOrder opens the plugin in
     * the "development" environment instead of "release".
     */
    private boolean oneStoreInDeveloperMode = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the intent is read, so cached results from earlier purchases are resent even
        // if this launch fails validation.
        handlePaymentResult();

        SDKParams params = (SDKParams) getIntent().getSerializableExtra(
                "sdk_params");
        if (params != null) {
            initPay(params);
        } else {
            // A missing extra is reported with status 50001, and the activity closes without
            // reaching the plugin.
            payParamError("pay params error");
        }
    }

    /**
     * Reads pay_way, cp_order_id and product_id, each defaulting to ""; any of them empty is
     * reported through payParamError and stops before createOrder. The optional keys also default
     * to "", so later code tests for "" rather than null.
     */
    private void initPay(SDKParams params) {
        payWay = params.get("pay_way", "");
        String cpOrderId = params.get("cp_order_id", "");
        String productId = params.get("product_id", "");

        if ("".equals(payWay)) {
            String tips = "SDKParamKey.PAY_WAY can't be null";
            DebugLog.logObject(tips);
            payParamError(tips);
            finish();
            return;
        }
        if ("".equals(cpOrderId)) {
            String tips = "SDKParamKey.CP_ORDER_ID can't be null";
            DebugLog.logObject(tips);
            payParamError(tips);
            finish();
            return;
        }
        if ("".equals(productId)) {
            String tips = "SDKParamKey.PRODUCT_ID can't be null";
            DebugLog.logObject(tips);
            payParamError(tips);
            finish();
            return;
        }

        // optional params:
        notifyUrl = params.get("notify_url", "");
        mCallbackInfo = params.get("callback_info", "");
        mProductName = params.get("product_name", "");
        roleId = params.get("role_id", "");
        roleName = params.get("role_name", "");
        serverId = params.get("zone_id", "");
        serverName = params.get("zone_name", "");
        mCpOrderId = cpOrderId;
        mProductId = productId;

        // The plugin app id is required only for this pay way; other pay ways reach createOrder
        // with oneStoreAppId still null.
        if (payWay.equals("onestore")) {
            oneStoreInDeveloperMode = params.get("bool_onestore_debug_enable", Boolean.valueOf(false)).booleanValue();
            oneStoreAppId = params.get("onestore_app_id", "");
            if ("".equals(oneStoreAppId)) {
                String tips = "SDKParamKey.ONESTORE_APP_ID can't be null";
                DebugLog.logObject(tips);
                payParamError(tips);
                finish();
                return;
            }
        }
        createOrder();
    }

    /**
     * Shows a loading dialog, creates the plugin and queries product info in the background; the
     * server order is created only inside the product-info response, so a plugin error never
     * reaches the server.
     */
    private void createOrder() {
        LoadingDialogManager.getInstance().showLoading(this,
                getString(R.string.bbg_tips_order_creating));

        // Development environment when debugging, release otherwise
        if (oneStoreInDeveloperMode || DebugLog.enableAppsFlyerDebug()) {
            iapPlugin = IapPlugin.getPlugin(this, "development");
        } else {
            iapPlugin = IapPlugin.getPlugin(this, "release");
        }

        iapPlugin.sendCommandProductInfo(
                new IapPlugin.AbsRequestCallback() {
                    @Override
                    public void onError(String api, String code, String message) {
                        payErrorOneStore("code:" + code + "\n" + "meg:" + message);
                    }

                    @Override
                    public void onResponse(Response response) {
                        String price = "";
                        // Takes the first product whose id equals mProductId. If none matches,
                        // price stays "" and mProductName keeps the value from the params.
                        for (Response.Product product : response.result.product) {
                            if (product.id.equals(mProductId)) {
                                // intValue drops any fraction, so a price of 1100.0 becomes
                                // "1100".
                                price = String.valueOf(product.price.intValue());
                                mProductName = product.name;
                                break;
                            }
                        }

                        DebugLog.logDebug(response.result.product.toString());

                        Map<String, String> params = new HashMap<>();
                        params.put("attach", mCallbackInfo);
                        params.put("cpOrderNum", mCpOrderId);
                        params.put("notifyUrl", notifyUrl);
                        params.put("productId", mProductId);
                        params.put("productType", "inapp");
                        params.put("outCreateTime",
                                DateUtil.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                        // Currency is always KRW here, matching the currency used in the analytics
                        // events.
                        params.put("payCurrency", "KRW");
                        params.put("payMoney", price);

                        // Role fields from the params are used only when both role_id and zone_id
                        // are non-empty; otherwise all four values come from the stored RoleInfo,
                        // even if a role name was passed.
                        if (!"".equals(roleId) && !"".equals(serverId)) {
                            params.put("roleId", roleId);
                            params.put("roleName", roleName);
                            params.put("serverId", serverId);
                            params.put("serverName", serverName);
                        } else {
                            RoleInfo roleInfo = SdkPreferences.getRoleInfo(OneStorePayActivity.this);

                            params.put("roleId", roleInfo.getRoleId());
                            params.put("roleName", roleInfo.getRoleName());
                            params.put("serverId", roleInfo.getZoneId());
                            params.put("serverName", roleInfo.getZoneName());
                        }
                        AccountApi.getInstance().createOrder(OneStorePayActivity.this, params,
                                new CreateOrderCallback() {
                                    @Override
                                    public void CreateOrderSuccess(String orderNum) {
                                        OneStorePayActivity.this.orderNum
                                                = orderNum;
                                        // A null or empty order number counts as failure and is
                                        // reported with code 510024, so the payment screen never
                                        // opens without an order.
                                        if (OneStorePayActivity.this.orderNum != null && !"".equals(
                                                OneStorePayActivity.this.orderNum)) {
                                            startOneStorePay();
                                        } else {
                                            payError(510024, "Create Order Exception");
                                        }
                                    }

                                    @Override
                                    public void CreateOrderFail(int code, String message) {
                                        payError(code, message);
                                    }
                                });
                    }
                }, ProcessType.BACKGROUND_ONLY, oneStoreAppId);
    }

    /**
     * The loading dialog is dismissed before the payment request so it does not cover the plugin's
     * payment UI.
     */
    private void startOneStorePay() {
        LoadingDialogManager.getInstance().dismissLoading();
        Bundle bundle = iapPlugin.sendPaymentRequest(
                oneStoreAppId,
                mProductId, mProductName, orderNum, "",
                new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse iapResponse) {
                        DebugLog.logObject("===== onResponse:" + iapResponse);
                        Response response;
                        // A null response or an empty body is a failure; otherwise the JSON body
                        // is converted, and a null conversion result is also a failure.
                        if (iapResponse != null && iapResponse.getContentLength() > 0) {
                            response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
                            if (response == null) {
                                payErrorOneStore("invalid response data");
                            } else {

                                StringBuffer strBuf = new StringBuffer();
                                strBuf.append("onResponse() ").append("\n");
                                strBuf.append("From:" + iapResponse.getContentToString()).append("\n");
                                strBuf.append("To:" + response.toString());

                                DebugLog.logObject(strBuf.toString());

                                String error2Server = null;

                                // Any result code other than "0000" is treated as a failed
                                // purchase. Code "9100" additionally logs a pay_cancel event with
                                // the order ids before the failure is reported.
                                if (!response.result.code.equals("0000")) {
                                    error2Server = "Failed to request to purchase a item";
                                }
                                if (response.result.code.equals("9100")) {
                                    Bundle params = new Bundle();
                                    params.putString("payChannel", "oneStore");
                                    params.putString("cpOrderNum", mCpOrderId);
                                    params.putString("orderNum", orderNum);
                                    params.putString("productId", mProductId);
                                    AppEventsLogger.newLogger(OneStorePayActivity.this).logEvent("pay_cancel", params);
                                }

                                // Only a "0000" result is verified and reported to analytics;
                                // uploadAppFlyer runs right away while verification is still
                                // pending on the server.
                                if (error2Server == null) {
                                    verifyOneStorePayResult(response);
                                    uploadAppFlyer(response);
                                } else {
                                    payErrorOneStore(error2Server);
                                }
                            }
                        } else {
                            payErrorOneStore("response data is null");
                        }
                    }

                    @Override
                    public void onError(String api, String code, String message) {
                        DebugLog.logObject("error, identifier:" + api + " code:" + code + " msg:" + message);
                        payErrorOneStore(code + ":" + message);
                    }
                });

        // These checks cover the synchronous return value: a null bundle or a missing or empty
        // req.id means the request did not start, and the failure is reported at once.
        if (bundle == null) {
            payErrorOneStore("sendPaymentRequest request failure");
            return;
        }
        String reqId = bundle.getString("req.id");

        if (reqId == null || reqId.length() == 0) {
            payErrorOneStore("sendPaymentRequest request failure");
        }
    }


    /**
     * Sends the order number, transaction id and receipt to the server, and builds a PaymentResult
     * with the same values so it can be cached and handed to the service.
     */
    private void verifyOneStorePayResult(Response response) {
        LoadingDialogManager.getInstance().showLoading(OneStorePayActivity.this,
                getString(R.string.bbg_tips_order_verify));
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderNum", orderNum);
        params.put("channelOrderNum", response.result.txid);
        params.put("payResult", response.result.receipt);
        final PaymentResult result = new PaymentResult();
        result.setOrderNum(orderNum);
        result.setChannelOrderNum(response.result.txid);
        result.setPayResult(response.result.receipt);

        // only the first product is recorded
        Iterator iterator = response.result.product.iterator();
        if (iterator.hasNext()) {
            Response.Product product = (Response.Product) iterator.next();
            result.setPriceText("KRW" + String.valueOf(product.price));
            result.setProductName(product.name);
            result.setPayTime(Long.parseLong(response.identifier));
        }

        AccountApi.getInstance().verifyPay(OneStorePayActivity.this, orderNum, params,
                new VerifyPayCallback() {
                    @Override
                    public void VerifyPaySuccess(String message) {
                        // An empty or null message means the result is cached and sent to the
                        // service; a non-empty message skips both, and in every case the caller
                        // gets a success result.
                        if (message == null || "".equals(message)) {
                            // cache payment result
                            SdkPreferences.addPaymentResult(OneStorePayActivity.this, result);
                            startPaymentService(result);
                        }
                        paySuccessOneStore();
                    }

                    // A verify failure still caches the result, sends it to the service and
                    // reports success to the caller, so a purchase the store accepted is never
                    // reported as failed here.
                    @Override
                    public void VerifyPayFail(int code, String message) {
                        // cache payment result
                        SdkPreferences.addPaymentResult(OneStorePayActivity.this, result);
                        startPaymentService(result);
                        paySuccessOneStore();
                    }
                });
    }


    /**
     * Sends one purchase event per product in the response. The same eventValue map is reused and
     * overwritten on each pass, so each event carries the current product's values.
     */
    private void uploadAppFlyer(Response response) {

        Map<String, Object> eventValue = new HashMap<String, Object>();
        for (Response.Product product : response.result.product) {
            eventValue.put("price", product.price);
            eventValue.put("af_revenue", product.price);
            eventValue.put("af_currency", "KRW");
            eventValue.put("af_content_type", product.name);
            eventValue.put("af_content_id", product.id);
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("price=").append(product.price).append("\n");
            logMessage.append("title=").append(product.name)
                    .append("\n");
            logMessage.append("description=").append(response.identifier).append("\n");
            logMessage.append("priceCurrencyCode=").append("KRW").append("\n");
            logMessage.append("type=").append("inapp");
            DebugLog.logObject(logMessage.toString());

            // The Facebook purchase log gets the price converted through double to BigDecimal, in
            // KRW.
            AppEventsLogger.newLogger(this).
                    logPurchase(BigDecimal.valueOf(product.price.doubleValue()), Currency.getInstance("KRW"));

            eventValue.put("title", product.name);
            eventValue.put("description", response.identifier);
            eventValue.put("priceCurrencyCode", "KRW");
            eventValue.put("type", response.method);
            eventValue.put("payChannel", "oneStore");
            eventValue.put("productId", product.id);
            eventValue.put("orderId", response.result.txid);
            eventValue.put("orderNum", orderNum);
            AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", eventValue);

            // Event 82 carries the order number and product details to EventPublisher subscribers,
            // unlike codes 7 and 8, which carry a ResultModel.
            EventPublisher.instance().publish(82,
                    getBaseContext(), orderNum, product.id, product.name, product.price.doubleValue(), "KRW");
        }
    }


    /**
     * Sends every cached PaymentResult to the service in list order; nothing here removes entries
     * from the cache, and a null or empty list sends nothing.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> results = SdkPreferences.getPaymentResults(getApplicationContext());
        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                PaymentResult result = results.get(i);
                startPaymentService(result);
            }
        }
    }


    /**
     * Copies every PaymentResult field into a service intent with action
     * handle_payment_result_action. Fields that verifyOneStorePayResult does not set are passed as
     * whatever PaymentResult holds by default.
     */
    private void startPaymentService(PaymentResult paymentResult) {
        Intent http = new Intent(this, DraviZaService.class);
        http.setAction("handle_payment_result_action");
        http.putExtra("orderNum", paymentResult.getOrderNum());
        http.putExtra("payResult", paymentResult.getPayResult());
        http.putExtra("payToken", paymentResult.getPayToken());
        http.putExtra("signature", paymentResult.getSignature());
        http.putExtra("channelOrderNum", paymentResult.getChannelOrderNum());
        http.putExtra("purchaseDate", paymentResult.getPurchaseDate());
        http.putExtra("protocolVersion", paymentResult.getProtocolVersion());
        startService(http);
    }

    /**
     * Passes the caller's code through unchanged, such as a server failure code or 510024 for an
     * empty order number.
     */
    private void payError(int errorCode, String error) {
        LoadingDialogManager.getInstance().dismissLoading();
        DebugLog.logObject("app billing Error: " + error);
        ResultModel result = new ResultModel();
        result.setStatusCode(errorCode);
        result.setMsg(error);

        EventPublisher.instance().publish(8, result);
        finish();
    }

    /**
     * Always uses status 50001 for missing or invalid launch parameters.
     */
    private void payParamError(String error) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel result = new ResultModel();
        result.setStatusCode(50001);
        result.setMsg(error);
        EventPublisher.instance().publish(8, result);
        finish();
    }

    /**
     * Pay fail
     */
    private void payErrorOneStore(String error) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel result = new ResultModel();
        result.setFailCode();
        result.setMsg(error);
        EventPublisher.instance().publish(8, result);
        finish();
    }

    /**
     * Pay success
     */
    private void paySuccessOneStore() {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel result = new ResultModel();
        result.setStatusCode(0);
        result.setMsg("OneStore Pay success");
        EventPublisher.instance().publish(7, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iapPlugin != null) {
            iapPlugin.exit();
        }
    }
}
