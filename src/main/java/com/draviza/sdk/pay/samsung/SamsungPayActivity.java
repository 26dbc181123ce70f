/*
 * Runs one Samsung in-app purchase from start to end and reports how it ended through
 * EventPublisher. onCreate first hands any cached payment results to DraviZaService, then reads
 * the SDKParams extra and starts a chain in which each step begins the next from its callback:
 * product lookup in the Samsung IAP helper, server order creation through AccountApi, the Samsung
 * payment screen with the server order number passed through, server verification, and consumption
 * of the item. The fields filled by initPay and createOrder are the state these steps share. Each
 * of the five result methods dismisses the loading dialog, publishes a ResultModel (event 7 on
 * success, event 8 otherwise) and finishes the activity.
 */
package com.draviza.sdk.pay.samsung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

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
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class SamsungPayActivity extends Activity {
    private IapHelper mIapHelper;
    /**
     * Set from the params in initPay and read once in connectSamsungPay to pick test or production
     * mode.
     */
    private boolean samsungInDebugMode = false;

    private String payWay;
    private String notifyUrl;
    private String mCpOrderId;
    private String mProductId;
    private String mProductName;
    private String mCallbackInfo;
    /**
     * Server order number from createOrder; it goes to Samsung as the pass-through param and comes
     * back in PurchaseVo, where verification reads it.
     */
    private String orderNum;

    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the params are checked, so cached results are replayed even when this
        // purchase fails at once on bad params.
        handlePaymentResult();
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            initPay(sdkParams);
        } else {
            // Without the extra no field is set and nothing else starts; the activity reports the
            // error and closes.
            payParamError("sdkParams can't be null");
        }
    }

    /**
     * Checks the three required values in order and stops at the first empty one, so a call with
     * both pay_way and product_id empty reports only the pay_way error; the optional values are
     * then read, with an empty string where absent.
     */
    private void initPay(SDKParams params) {
        payWay = params.get("pay_way", "");
        mCpOrderId = params.get("cp_order_id", "");
        mProductId = params.get("product_id", "");
        if ("".equals(payWay)) {
            DebugLog.logObject("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            return;
        }
        if ("".equals(mCpOrderId)) {
            DebugLog.logObject("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            return;
        }
        if ("".equals(mProductId)) {
            DebugLog.logObject("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            return;
        }
        notifyUrl = params.get("notify_url", "");
        mCallbackInfo = params.get("callback_info", "");
        mProductName = params.get("product_name", "");

        roleId = params.get("role_id", "");
        roleName = params.get("role_name", "");
        serverId = params.get("zone_id", "");
        serverName = params.get("zone_name", "");
        // The default of false means production mode unless the caller asks for Samsung debug.
        samsungInDebugMode = params.get("bool_samsung_debug_enable", Boolean.valueOf(false)).booleanValue();
        connectSamsungPay();
    }

    /**
     * Samsung Pay: test mode when debugging, production otherwise; then the product's details
     */
    private void connectSamsungPay() {
        // The dialog stays up through product lookup and order creation and is dismissed in
        // startSamsungPay or in whichever result method ends the flow.
        LoadingDialogManager.getInstance().showLoading(this, getString(R.string.bbg_tips_order_creating));
        // The helper kept here is used again for payment and consumption, and is disposed in
        // onDestroy.
        mIapHelper = IapHelper.getInstance(this);
        if (samsungInDebugMode) {
            mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
        } else {
            mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        }
        mIapHelper.getProductsDetails(mProductId, new OnGetProductsDetailsListener() {
            @Override
            public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList) {
                // Any error code other than IAP_ERROR_NONE ends the flow before the product list
                // is looked at.
                if (errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
                    payErrorSamsung("getProductsDetails onError:" + errorVo.getErrorString());
                    return;
                }
                // Only an entry whose item id equals the requested product id starts the order;
                // the first match wins and later entries are not examined.
                for (ProductVo productVo : productList) {
                    if (mProductId.equals(productVo.getItemId())) {
                        createOrder(productVo);
                        return;
                    }
                }
                // Reached when the list holds no matching id, including an empty list.
                payErrorSamsung("getProductsDetails onError:ProductVo is null");
            }
        });
    }

    /**
     * create order
     */
    private void createOrder(ProductVo productVo) {
        // Replaces the product name from the params with Samsung's name, though the request below
        // does not send it.
        mProductName = productVo.getItemName();
        Map<String, String> request = new HashMap<String, String>();
        request.put("attach", mCallbackInfo);
        request.put("cpOrderNum", mCpOrderId);
        request.put("notifyUrl", notifyUrl);
        request.put("productId", mProductId);
        request.put("productType", "inapp");
        // Local device time, formatted as for example 2000-01-31 13:05:09.
        request.put("outCreateTime", DateUtil.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        request.put("payCurrency", productVo.getCurrencyCode());
        // Price and currency come from Samsung's product details, not from the caller's params.
        request.put("payMoney", String.valueOf(productVo.getItemPrice()));
        //Roles not null
        if (!"".equals(roleId) && !"".equals(serverId)) {
            // The caller's role is used only when both role id and server id are non-empty;
            // otherwise the stored RoleInfo is used, and when there is none the request carries no
            // role fields.
            request.put("roleId", roleId);
            request.put("roleName", roleName);
            request.put("serverId", serverId);
            request.put("serverName", serverName);
        } else {
            RoleInfo roleInfo = SdkPreferences.getRoleInfo(this);
            if (roleInfo != null) {
                request.put("roleId", roleInfo.getRoleId());
                request.put("roleName", roleInfo.getRoleName());
                request.put("serverId", roleInfo.getZoneId());
                request.put("serverName", roleInfo.getZoneName());
            }
        }

        AccountApi.getInstance().createOrder(this, request, new CreateOrderCallback() {
            @Override
            public void CreateOrderSuccess(String orderId) {
                orderNum = orderId;
                // A success callback with a null or empty order id is still treated as a failure,
                // because the payment needs the order number to pass through.
                if (orderNum == null || "".equals(orderNum)) {
                    payError(510024, "Create Order Exception");
                    return;
                }
                startSamsungPay();
            }

            @Override
            public void CreateOrderFail(int code, String msg) {
                payError(code, msg);
            }
        });
    }

    /**
     * Samsung payment, the order number passed through
     */
    private void startSamsungPay() {
        // Dismissed before Samsung's own payment screen shows, and shown again when verification
        // starts.
        LoadingDialogManager.getInstance().dismissLoading();
        mIapHelper.startPayment(mProductId, orderNum, new OnPaymentListener() {
            @Override
            public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
                DebugLog.logObject("Samsung payment finished: " + errorVo.getErrorCode() + " " + errorVo.getErrorString());
                // Cancellation is checked first, since its code also differs from IAP_ERROR_NONE
                // and would otherwise be reported as an error; it is reported with Samsung's code.
                if (errorVo.getErrorCode() == HelperDefine.IAP_PAYMENT_IS_CANCELED) {
                    payCancel(errorVo.getErrorCode(), errorVo.getErrorString());
                } else if (errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE || purchaseVo == null) {
                    payErrorSamsung("Error purchasing: " + errorVo.getErrorString());
                } else {
                    verifySamsungPayResult(purchaseVo);
                    // Tracking runs straight after verification is started, without waiting for
                    // its outcome.
                    uploadAppFlyer(purchaseVo);
                }
            }
        });
    }

    private void verifySamsungPayResult(final PurchaseVo purchaseVo) {
        LoadingDialogManager.getInstance().showLoading(this, getString(R.string.bbg_tips_order_verify));
        HashMap<String, String> params = new HashMap<String, String>();
        // The pass-through param is the order number from createOrder, so the server can match
        // this payment to the order it created.
        params.put("orderNum", purchaseVo.getPassThroughParam());
        params.put("channelOrderNum", purchaseVo.getPaymentId());
        params.put("purchaseId", purchaseVo.getPurchaseId());
        params.put("payResult", purchaseVo.getJsonString());

        AccountApi.getInstance().verifyPay(this, purchaseVo.getPassThroughParam(), params, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String returnOrderId) {
                // A returned order id means verification passed and the item is consumed.
                if (returnOrderId != null) {
                    consumeItem(purchaseVo);
                } else {
                    // When verification gives no order id, SdkPreferences.consumeVerifyCount for
                    // this order number decides whether to consume anyway; if it returns false the
                    // user sees a toast and the flow ends with an error.
                    if (SdkPreferences.consumeVerifyCount(SamsungPayActivity.this, purchaseVo.getPassThroughParam())) {
                        consumeItem(purchaseVo);
                    } else {
                        showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                        payErrorSamsung("Error while consuming: returnOrderNum is null");
                    }
                }
            }

            @Override
            public void VerifyPayFail(int code, String msg) {
                // A failed verification goes through the same consumeVerifyCount check, so the
                // item can still be consumed and reported as success.
                if (SdkPreferences.consumeVerifyCount(SamsungPayActivity.this, purchaseVo.getPassThroughParam())) {
                    consumeItem(purchaseVo);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + code);
                    payErrorSamsung("Error verify:" + msg);
                }
            }
        });
    }

    private void consumeItem(PurchaseVo purchaseVo) {
        // Only a consume that ends with IAP_ERROR_NONE reports success; the consumed list is not
        // inspected.
        mIapHelper.consumePurchasedItems(purchaseVo.getPurchaseId(), new OnConsumePurchasedItemsListener() {
            @Override
            public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList) {
                if (errorVo.getErrorCode() == HelperDefine.IAP_ERROR_NONE) {
                    paySuccessSamsung();
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + errorVo.getErrorCode());
                    payErrorSamsung("Error while consuming: " + errorVo.getErrorString());
                }
            }
        });
    }

    /**
     * Sends the purchase to AppsFlyer, Facebook app events and the SDK's own event 82; the same
     * map first gets the af_ keys, then the extra fields before it is tracked as af_purchase.
     */
    private void uploadAppFlyer(PurchaseVo purchaseVo) {
        Map<String, Object> params = new HashMap<>();
        params.put("price", purchaseVo.getItemPrice());
        params.put("af_revenue", purchaseVo.getItemPrice());
        params.put("af_currency", purchaseVo.getCurrencyCode());
        params.put("af_content_type", purchaseVo.getItemName());
        params.put("af_content_id", purchaseVo.getItemId());
        DebugLog.logObject("price=" + purchaseVo.getItemPrice() + "\ntitle=" + purchaseVo.getItemName()
                + "\npriceCurrencyCode=" + purchaseVo.getCurrencyCode() + "\ntype=inapp");

        // Currency.getInstance takes an ISO 4217 code, so it relies on Samsung's currency code
        // being one.
        AppEventsLogger.newLogger(this).logPurchase(BigDecimal.valueOf(purchaseVo.getItemPrice()),
                Currency.getInstance(purchaseVo.getCurrencyCode()));

        params.put("title", purchaseVo.getItemName());
        params.put("priceCurrencyCode", purchaseVo.getCurrencyCode());
        params.put("type", "inapp");
        params.put("payChannel", "samsung");
        params.put("productId", purchaseVo.getItemId());
        params.put("orderId", purchaseVo.getPaymentId());
        params.put("orderNum", purchaseVo.getPassThroughParam());
        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", params);

        // Event 82 carries the order number, item id, item name, price as a double and currency
        // code, in that order.
        EventPublisher.instance().publish(82, getBaseContext(), purchaseVo.getPassThroughParam(),
                purchaseVo.getItemId(), purchaseVo.getItemName(), purchaseVo.getItemPrice().doubleValue(),
                purchaseVo.getCurrencyCode());
    }

    /**
     * Replays each cached payment result by starting DraviZaService once per entry; a null or
     * empty list starts nothing.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> cachePaymentResultList = SdkPreferences.getPaymentResults(getApplicationContext());
        if (cachePaymentResultList != null && cachePaymentResultList.size() > 0) {
            for (int i = 0; i < cachePaymentResultList.size(); i++) {
                startPaymentService(cachePaymentResultList.get(i));
            }
        }
    }

    private void startPaymentService(PaymentResult payResult) {
        Intent service = new Intent(this, DraviZaService.class);
        // The service tells this job apart by the action string, and it receives all seven fields
        // of the PaymentResult as extras.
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
     * Posted to the UI thread because the billing and API callbacks that call this may run
     * elsewhere.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SamsungPayActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the fixed status code 50001 for every missing-param case.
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
     * Used for order creation failures and passes on the server's code and message; 510024 is the
     * code for an empty order id.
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
     * Same result shape as payError, carrying Samsung's cancel code and message.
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
     * Samsung step failures get ResultModel's fail code instead of a code from Samsung.
     */
    private void payErrorSamsung(String errorStr) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel result = new ResultModel();
        result.setFailCode();
        result.setMsg(errorStr);
        EventPublisher.instance().publish(8, result);
        finish();
    }

    /**
     * The only path that publishes event 7, reached only after a successful consume.
     */
    private void paySuccessSamsung() {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel result = new ResultModel();
        result.setStatusCode(0);
        result.setMsg("Samsung Pay success");
        EventPublisher.instance().publish(7, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the activity closed before connectSamsungPay ran, for example on a param
        // error.
        if (mIapHelper != null) {
            mIapHelper.dispose();
        }
    }
}
