/*
 * Runs one OneStore in-app purchase for an SDK caller, from the launch intent to a published
 * result event, and then closes itself. onCreate reads SDKParams and initPay checks them and binds
 * a PurchaseClient. A chain of asynchronous listeners follows: billing support check, query of
 * purchases still unconsumed, product lookup, server order creation, the OneStore purchase screen,
 * a local signature check, server verification and finally consumption. The login and purchase
 * screens come back through onActivityResult, which hands their data to the client so the matching
 * listener fires. Most outcomes end in one of the pay* helpers, which dismiss the loading dialog,
 * publish event 7 on success or 8 otherwise, and finish the activity; onDestroy then terminates
 * the client.
 */
package com.draviza.sdk.pay.onestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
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
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.SdkPreferences;
import com.facebook.appevents.AppEventsLogger;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields filled by initPay and createOrder are read later by the listeners, so the whole callback
 * chain depends on initPay having completed before connectOneStore runs.
 */
public class IapOneStorePayActivity extends Activity {
    private static final String TAG = "IapOneStorePayActivity";
    /**
     * Request codes tell onActivityResult which OneStore screen returned; the purchase code goes
     * to launchPurchaseFlowAsync and the login code to launchLoginFlowAsync, and payCancel reports
     * the same numbers as its status code.
     */
    private static final int PURCHASE_REQUEST_CODE = 2001;         // 결제 요청 코드
    private static final int LOGIN_REQUEST_CODE = 1001;            // 로그인 요청 코드
    private String mCpOrderId;
    private String mProductId;
    /**
     * Created only in connectOneStore and null until then, which is why consumeItem, loadLoginFlow
     * and onDestroy test it first.
     */
    private PurchaseClient mPurchaseClient;
    /**
     * Holds whichever of the two key params won in initPay; it is handed to AppSecurity, which
     * both the client constructor and the signature check read.
     */
    private String oneStorePublicKey;
    private String mCallbackInfo;
    private String notifyUrl;
    private String payWay;
    /**
     * Price string of the product returned by the product query; it starts empty and
     * uploadAppFlyer parses it as a number.
     */
    private String mPrice = "";
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    /**
     * Server order number from createOrder; startOneStorePay sends it to OneStore, and it comes
     * back on the purchase as the developer payload.
     */
    private String orderNum;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra closes the activity through payParamError with status 50001.
        SDKParams sdkParams = (SDKParams) intent.getSerializableExtra("sdk_params");
        if (null != sdkParams) {
            initPay(sdkParams);
        } else {
            payParamError("pay params error");
        }
    }

    /**
     * Required params are checked in the order pay_way, cp_order_id, product_id; the first empty
     * one is reported and the activity finishes, so the later ones are not examined. Optional
     * fields default to an empty string.
     */
    private void initPay(SDKParams sdkParams) {
        payWay = sdkParams.get("pay_way", "");
        String cpOrderId = sdkParams.get("cp_order_id", "");
        String productId = sdkParams.get("product_id", "");

        if ("".equals(payWay)) {
            DebugLog.logObject("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            this.finish();
            return;
        }

        if ("".equals(cpOrderId)) {
            DebugLog.logObject("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            this.finish();
            return;
        }
        if ("".equals(productId)) {
            DebugLog.logObject("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            this.finish();
            return;
        }

        notifyUrl = sdkParams.get("notify_url", "");
        mCallbackInfo = sdkParams.get("callback_info", "");
        roleId = sdkParams.get("role_id", "");
        roleName = sdkParams.get("role_name", "");
        serverId = sdkParams.get("zone_id", "");
        serverName = sdkParams.get("zone_name", "");

        // Either param may carry the key but at least one must be non-empty. When both are set the
        // base64 value wins because it is assigned second: app id "A" with key "K" gives "K", app
        // id "A" with key "" gives "A".
        String oneStorePublicKey_appID = sdkParams.get("onestore_app_id", "");
        String oneStorePublicKey_base64 = sdkParams.get("onestore_public_key", "");
        if ("".equals(oneStorePublicKey_appID) && "".equals(oneStorePublicKey_base64)) {
            DebugLog.logObject("SDKParamKey.ONESTORE_PUBLIC_KEY can't be null");
            payParamError("SDKParamKey.ONESTORE_PUBLIC_KEY can't be null");
            // payParamError already finishes the activity, so returning is enough here.
            return;
        }
        if (!"".equals(oneStorePublicKey_appID)) oneStorePublicKey = oneStorePublicKey_appID;
        if (!"".equals(oneStorePublicKey_base64)) oneStorePublicKey = oneStorePublicKey_base64;
        AppSecurity.setPublicKey(oneStorePublicKey);

        // Order and product ids are stored only after every check passes, so the listeners never
        // start with a half-validated request.
        mCpOrderId = cpOrderId;
        mProductId = productId;
        connectOneStore();
    }

    /**
     * The in-app type string and API version 5 are passed unchanged to every client call in this
     * class.
     */
    String productType = IapEnum.ProductType.IN_APP.getType();
    int IAP_API_VERSION = 5;

    /**
     * connect is asynchronous; nothing further happens until
     * mServiceConnectionListener.onConnected fires.
     */
    private void connectOneStore() {
        mPurchaseClient = new PurchaseClient(this, AppSecurity.getPublicKey());
        mPurchaseClient.connect(mServiceConnectionListener);
    }

    // 결제 처리를 위한 서비스 바인드 결과 수신
    PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        @Override
        public void onConnected() {
            // Successful binding moves straight to the billing support check handled by
            // mBillingSupportedListener.
            mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
        }

        @Override
        public void onDisconnected() {
            // A disconnect at any stage ends the payment with the parameter error code 50001.
            Log.e(TAG, "Service disconnected");
            payParamError("Service disconnected");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "connect onError, Need update OneStore App");
            // The update or install flow is launched and the activity is left open, with no result
            // event published.
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onSuccess() {
            // 원스토어 인앱 서비스에서 결제가 가능한 상태입니다.
            // 결제가 완료되지 않은 구매건이 있는지 확인하고, 있으면 소비 후 결제를 진행합니다.
            mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
        }

        @Override
        public void onError(@Nullable IapResult result) {
            Log.e(TAG, "isBillingSupportedAsync onError, " + result.toString());
            // A login-required result detours through loadLoginFlow; mLoginFlowListener then
            // restarts at the purchase query, skipping this support check.
            if (IapResult.RESULT_NEED_LOGIN == result) {
                loadLoginFlow();
            } else {
                payParamError(result.toString());
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payParamError("isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payParamError("isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.QueryProductsListener mQueryProductsListener = new PurchaseClient.QueryProductsListener() {
        // Answers the product lookup made only when no unconsumed purchase exists. Each returned
        // detail records its price and starts createOrder; the request carries only mProductId,
        // and an empty list fails the payment.
        @Override
        public void onSuccess(@NonNull List<ProductDetail> productDetailList) {
            Log.d(TAG, "queryProductsAsync onSuccess, " + productDetailList.toString());
            if (productDetailList.size() > 0) {
                for (ProductDetail productDetail : productDetailList) {
                    mPrice = productDetail.getPrice();
                    createOrder(productDetail);
                }
            } else {
                payErrorOneStore("queryProductsAsync onError:ProductDetail is null");
            }
        }

        @Override
        public void onError(@Nullable IapResult result) {
            Log.e(TAG, "queryProductsAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        // Runs after the billing support check or after login. The productType parameter is the
        // type reported by the query and hides the field of the same name.
        @Override
        public void onSuccess(@NonNull List<PurchaseData> purchaseDataList, @NonNull String productType) {
            Log.d(TAG, "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
            // A non-empty list means earlier purchases were never consumed: each in-app item is
            // sent to verifyOneStorePayResult instead of buying again, so the requested product is
            // not bought in this run. Only an empty list leads on to the product lookup.
            if (purchaseDataList.size() > 0) {
                for (PurchaseData data : purchaseDataList) {
                    if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                        verifyOneStorePayResult(data);
                    }
                    if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
                        // Subscription purchases are not handled here.
                    }
                }
            } else {
                Log.d(TAG, "isBillingSupportedAsync onSuccess");
                ArrayList<String> productIdList = new ArrayList<>();
                productIdList.add(mProductId);
                mPurchaseClient.queryProductsAsync(IAP_API_VERSION, productIdList, productType, mQueryProductsListener);
            }
        }

        @Override
        public void onError(@Nullable IapResult result) {
            Log.e(TAG, "queryPurchasesAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };


    // 구매 요청을 위한 launchPurchaseFlowAsync 호출 결과 수신
    PurchaseClient.PurchaseFlowListener mPurchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
        @Override
        public void onSuccess(@NonNull PurchaseData purchaseData) {
            Log.d(TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
            // The signature is checked locally with the AppSecurity key before any server call. On
            // success the AppsFlyer upload runs right after the verify request starts, not after
            // it completes; an invalid signature fails without verifying or consuming.
            boolean verifyPurchase = AppSecurity.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature());
            Log.d(TAG, "onSuccess() :: verifyPurchase " + verifyPurchase);
            if (verifyPurchase) {
                verifyOneStorePayResult(purchaseData);
                uploadAppFlyer(purchaseData);
            } else {
                payErrorOneStore("Signature 정보가 유효하지 않습니다.\\n\\nSignature information is invalid.");
            }
        }

        @Override
        public void onError(@Nullable IapResult result) {
            Log.e(TAG, "launchPurchaseFlowAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * Creates a server order for the product, then starts the OneStore purchase flow.
     *
     * @param productDetail product to buy
     */
    private void createOrder(ProductDetail productDetail) {
        // The loading dialog stays up until startOneStorePay or one of the pay* helpers dismisses
        // it.
        LoadingDialogManager.getInstance().showLoading(this, getString(R.string.bbg_tips_order_creating));
        Map<String, String> params = new HashMap<String, String>();
        params.put("attach", mCallbackInfo);
        params.put("cpOrderNum", mCpOrderId);
        params.put("notifyUrl", notifyUrl);
        params.put("productId", productDetail.getProductId());
        params.put("productType", productDetail.getType());
        params.put("outCreateTime", DateUtil.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        // Currency is fixed to KRW and payMoney is the price string exactly as OneStore returned
        // it.
        params.put("payCurrency", "KRW");
        params.put("payMoney", productDetail.getPrice());
        // Role fields come from the intent only when both roleId and serverId are non-empty;
        // otherwise all four come from the stored RoleInfo. For example roleId "r1" with serverId
        // "" uses the stored role, including its name.
        if (!"".equals(roleId) && !"".equals(serverId)) {
            params.put("roleId", roleId);
            params.put("roleName", roleName);
            params.put("serverId", serverId);
            params.put("serverName", serverName);
        } else {
            RoleInfo roleInfo = SdkPreferences.getRoleInfo(this);
            params.put("roleId", roleInfo.getRoleId());
            params.put("roleName", roleInfo.getRoleName());
            params.put("serverId", roleInfo.getZoneId());
            params.put("serverName", roleInfo.getZoneName());
        }

        AccountApi.getInstance().createOrder(this, params, new CreateOrderCallback() {
            @Override
            public void CreateOrderSuccess(String createdOrderNum) {
                // Stored before the check so that startOneStorePay can read it from the field.
                orderNum = createdOrderNum;
                if (null == orderNum || "".equals(orderNum)) {
                    // A null or empty order number is reported with the fixed code 510024 instead
                    // of starting the purchase.
                    payError(510024, "Create Order Exception");
                } else {
                    String title = productDetail.getTitle();

                    startOneStorePay(title);
                }
            }

            @Override
            public void CreateOrderFail(int code, String message) {
                payError(code, message);
            }
        });

    }
    /**
     * Dismisses the loading dialog before the OneStore screen opens. orderNum goes in as the
     * developer payload and the intent's roleId field is passed even when createOrder used the
     * stored role; the result arrives through onActivityResult, handlePurchaseData and then
     * mPurchaseFlowListener.
     */
    private void startOneStorePay(String title ) {

        LoadingDialogManager.getInstance().dismissLoading();

        mPurchaseClient.launchPurchaseFlowAsync(
                IAP_API_VERSION, this, PURCHASE_REQUEST_CODE,
                mProductId, title,
                productType, orderNum, roleId,
                false, mPurchaseFlowListener
        );
    }

    /**
     * 구매 완료된 상품을 소비 요청하고 그 결과를 수신
     *
     * @param purchaseData 구매 정보
     */
    private void consumeItem(PurchaseData purchaseData) {
        // Consumption is the last step; mConsumeListener reports the final result.
        Log.e(TAG, "consumeItem() :: getProductId - " +
                purchaseData.getProductId() +
                " getPurchaseId -" + purchaseData.getPurchaseId());
        // With no client the method only logs and returns, so no result event is published and the
        // activity stays open.
        if (mPurchaseClient == null) {
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }

        mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, mConsumeListener);
    }

    /**
     * 로그인 요청을 위한 launchLoginFlowAsync 호출 결과 수신
     */
    private void loadLoginFlow() {
        Log.d(TAG, "loadLoginFlow()");
        if (mPurchaseClient == null) {
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }

        // The login screen comes back through onActivityResult under LOGIN_REQUEST_CODE, which
        // calls handleLoginData to fire mLoginFlowListener.
        mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, this, LOGIN_REQUEST_CODE, mLoginFlowListener);
    }

    /**
     * 구매 완료된 상품을 소비 요청하고 그 결과를 수신
     */
    PurchaseClient.ConsumeListener mConsumeListener = new PurchaseClient.ConsumeListener() {
        @Override
        public void onSuccess(@NonNull PurchaseData purchaseData) {
            Log.d(TAG, "consumeAsync onSuccess, " + purchaseData.toString());
            paySuccessOneStore();
        }

        @Override
        public void onError(@Nullable IapResult result) {
            // Each consume failure shows a toast as well as publishing the failure event, except
            // the update case, which only shows the toast and launches the update flow.
            showToast(getString(R.string.bbg_tips_order_exception) + ":" + result.toString());
            Log.e(TAG, "consumeAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            showToast(getString(R.string.bbg_tips_order_exception) + ":원스토어 서비스와 연결을 할 수 없습니다");
            Log.e(TAG, "consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            showToast(getString(R.string.bbg_tips_order_exception) + ":비정상 앱에서 결제가 요청되었습니다");
            Log.e(TAG, "consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            showToast(getString(R.string.bbg_tips_order_exception) + ":원스토어 서비스앱의 업데이트가 필요합니다");
            Log.e(TAG, "consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * 로그인 요청을 위한 launchLoginFlowAsync 호출 결과 수신
     */
    PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "launchLoginFlowAsync onSuccess");
            mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
        }

        @Override
        public void onError(@Nullable IapResult result) {
            Log.e(TAG, "launchLoginFlowAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * 验证原石支付结果
     *
     * @param purchaseData 交易数据
     */
    private void verifyOneStorePayResult(final PurchaseData purchaseData) {

        // The loading dialog stays until the consume result or a failure helper dismisses it.
        LoadingDialogManager.getInstance().showLoading(this, getString(R.string.bbg_tips_order_verify));

        HashMap<String, String> params = new HashMap<>();
        // The order number is read from the purchase's developer payload, so for a purchase left
        // over from an earlier run it is that run's server order and not the orderNum field.
        params.put("orderNum", purchaseData.getDeveloperPayload());
        params.put("channelOrderNum", purchaseData.getOrderId());
        params.put("purchaseId", purchaseData.getPurchaseId());
        params.put("payResult", purchaseData.getPurchaseData());
        params.put("oneStoreVersion", "17");

        // The payload is also passed separately as the order key of the verify request.
        AccountApi.getInstance().verifyPay(IapOneStorePayActivity.this, purchaseData.getDeveloperPayload(),
                params, new VerifyPayCallback() {
                    @Override
                    public void VerifyPaySuccess(String returnOrderNum) {
                        // A non-null returned order number means the server accepted the purchase
                        // and it is consumed. On null, consumeVerifyCount, keyed by the payload,
                        // decides whether to consume anyway; when it returns false the payment
                        // fails and the purchase is left unconsumed for a later purchase query to
                        // pick up.
                        if (returnOrderNum != null) {
                            consumeItem(purchaseData);
                        } else {
                            if ((SdkPreferences.consumeVerifyCount(IapOneStorePayActivity.this, purchaseData.getDeveloperPayload()))) {
                                consumeItem(purchaseData);
                            } else {
                                showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                                String errorMessage = "Error while consuming: returnOrderNum is null";
                                payErrorOneStore(errorMessage);
                            }
                        }
                    }

                    @Override
                    public void VerifyPayFail(int statusCode, String message) {
                        // A failed verification takes the same fallback as a null order number,
                        // and the toast shows the status code.
                        if ((SdkPreferences.consumeVerifyCount(IapOneStorePayActivity.this, purchaseData.getDeveloperPayload()))) {
                            consumeItem(purchaseData);
                        } else {
                            showToast(getString(R.string.bbg_tips_order_exception) + ":" + statusCode);
                            String errorMessage = "Error while consuming: returnOrderNum is null";
                            payErrorOneStore(errorMessage);
                        }
                    }
                });
    }

    /**
     * 上传AppFlyer结果
     */
    private void uploadAppFlyer(PurchaseData purchaseData) {
        // Requires mPrice to be a numeric string, which mQueryProductsListener sets before the
        // purchase flow starts; "1100" becomes BigDecimal 1100 for the Facebook purchase log and
        // 1100.0 for event 82. With several product details it holds the last price seen.
        Map<String, Object> params = new HashMap<>();
        params.put("price", mPrice);
        params.put("af_revenue", mPrice);
        params.put("af_currency", "KRW");
        params.put("af_content_type", purchaseData.getPackageName());
        params.put("af_content_id", purchaseData.getProductId());

        DebugLog.logObject("price=" + mPrice + "\ntitle=" + purchaseData.getProductId() + "\ndescription=" + purchaseData.getPackageName() + "\npriceCurrencyCode=KRW" + "\ntype=inapp");
        AppEventsLogger.newLogger(this).logPurchase(new BigDecimal(mPrice), Currency.getInstance("KRW"));
        params.put("title", purchaseData.getPackageName());
        params.put("description", purchaseData.getPackageName());
        params.put("priceCurrencyCode", "KRW");
        // The type entry carries the purchase state value, unlike the fixed "inapp" text in the
        // debug log above.
        params.put("type", purchaseData.getPurchaseState());
        params.put("payChannel", "iapOneStore");
        params.put("productId", purchaseData.getProductId());
        params.put("orderId", purchaseData.getOrderId());
        params.put("orderNum", purchaseData.getDeveloperPayload());
        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", params);

        EventPublisher.instance().publish(82,
                this.getBaseContext(), purchaseData.getDeveloperPayload(),
                purchaseData.getProductId(), purchaseData.getPackageName(), Double.parseDouble(mPrice), "KRW");
    }


    private void showToast(final String msg) {
        // Posts the toast to the UI thread so it can be called from any callback, whatever thread
        // that callback runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IapOneStorePayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * pay 失败
     *
     */
    private void payError(int statusCode, String msg) {
        // Passes the caller's status code through unchanged; used when creating the server order
        // fails.
        LoadingDialogManager.getInstance().dismissLoading();
        DebugLog.logObject("app billing Error: " + msg);

        ResultModel mResultModel = new ResultModel();
        mResultModel.setStatusCode(statusCode);
        mResultModel.setMsg(msg);
        EventPublisher.instance().publish(8, mResultModel);
        this.finish();
    }

    /**
     * pay 参数错误
     *
     */
    private void payParamError(String msg) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel mResultModel = new ResultModel();
        // Fixed code 50001 for missing params and for service disconnection or billing support
        // failures.
        mResultModel.setStatusCode(50001);
        mResultModel.setMsg(msg);

        EventPublisher.instance().publish(8, mResultModel);
        this.finish();
    }

    /**
     * pay OneStore失败
     *
     */
    private void payErrorOneStore(String msg) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel mResultModel = new ResultModel();
        // The status code comes from ResultModel.setFailCode rather than being passed in.
        mResultModel.setFailCode();
        mResultModel.setMsg(msg);
        EventPublisher.instance().publish(8, mResultModel);
        this.finish();
    }


    /**
     * pay取消
     *
     */
    private void payCancel(int statusCode, String msg) {
        // Called with the request code as the status, so cancelling reports 1001 from login and
        // 2001 from the purchase screen.
        LoadingDialogManager.getInstance().dismissLoading();
        DebugLog.logObject("app billing cancel: " + msg);
        ResultModel mResultModel = new ResultModel();
        mResultModel.setStatusCode(statusCode);
        mResultModel.setMsg(msg);
        EventPublisher.instance().publish(8, mResultModel);
        this.finish();
    }

    /**
     * 原石支付成功
     *
     */
    private void paySuccessOneStore() {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel mResultModel = new ResultModel();
        // Status 0 with event 7; no other method publishes event 7.
        mResultModel.setStatusCode(0);
        mResultModel.setMsg("OneStore Pay success");
        EventPublisher.instance().publish(7, mResultModel);
        this.finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null when initPay stopped before connectOneStore, as happens with missing
        // params.
        if (mPurchaseClient == null) {
            DebugLog.logDebug("PurchaseClient is not initialized");
            return;
        }

        // terminate is called only for a client that connectOneStore created.
        mPurchaseClient.terminate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult resultCode " + resultCode);
        // Request codes other than the two defined here are ignored.
        switch (requestCode) {
            case LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // handleLoginData forwards the result to mLoginFlowListener; false means the
                    // returned data could not be handled, so the payment fails.
                    boolean result = mPurchaseClient.handleLoginData(data);
                    if (!result) {
                        Log.e(TAG, "onActivityResult handleLoginData false ");
                        payErrorOneStore("onActivityResult handleLoginData false ");
                    }
                } else {
                    Log.e(TAG, "onActivityResult user canceled");
                    payCancel(LOGIN_REQUEST_CODE,"onActivityResult user canceled");
                }
                break;
            case PURCHASE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // handlePurchaseData forwards the result to mPurchaseFlowListener; false means
                    // the data could not be handled and the payment fails without verification.
                    boolean result = mPurchaseClient.handlePurchaseData(data);
                    if (!result) {
                        Log.e(TAG, "onActivityResult handlePurchaseData false ");
                        payErrorOneStore("onActivityResult handlePurchaseData false ");
                    }
                } else {
                    Log.e(TAG, "onActivityResult user canceled");
                    payCancel(PURCHASE_REQUEST_CODE,"onActivityResult user canceled");
                }
                break;
        }
    }
}
