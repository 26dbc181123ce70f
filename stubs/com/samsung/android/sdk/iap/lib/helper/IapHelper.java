/*
 * Stand-in for the Samsung IAP SDK's IapHelper: the store answers from this process. It sells any
 * product asked for at 1100 KRW and the player cancels every payment until a test calls
 * setPaid(true). The operation mode is only logged. Answers come on the main thread.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class IapHelper {
    private static boolean paid;
    private static int payments;

    /** Test hook: true, payments are paid; false (the start), the player cancels them. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * Each call builds a new helper with its own disposed flag, whereas the Samsung SDK's
     * getInstance returns one shared instance.
     */
    public static IapHelper getInstance(Context context) {
        return new IapHelper();
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        Log.i("IapHelper", "operation mode " + mode);
    }

    /** productIds: ids separated by commas. */
    public void getProductsDetails(String productIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> list = new ArrayList<>();
        for (String id : productIds.split(",")) {
            list.add(new ProductVo(id, id, 1100d, "KRW"));
        }
        post(new Runnable() {
            public void run() {
                listener.onGetProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), list);
            }
        });
    }

    /**
     * Opens no payment screen; the SDK shows one and answers after the player finishes it.
     */
    public void startPayment(String itemId, String passThroughParam, final OnPaymentListener listener) {
        if (!paid) {
            post(new Runnable() {
                public void run() {
                    listener.onPayment(new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment canceled"), null);
                }
            });
            return;
        }
        int n = ++payments;
        final PurchaseVo purchase;
        try {
            purchase = new PurchaseVo(new JSONObject()
                    .put("mItemId", itemId)
                    .put("mItemName", itemId)
                    .put("mItemPrice", 1100d)
                    .put("mCurrencyCode", "KRW")
                    .put("mPaymentId", "SAMSUNGPAY" + n)
                    .put("mPurchaseId", "SAMSUNGPURCHASE" + n)
                    .put("mPurchaseDate", System.currentTimeMillis())
                    .put("mPassThroughParam", passThroughParam));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            public void run() {
                listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), purchase);
            }
        });
    }

    /** purchaseIds: ids separated by commas. */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> list = new ArrayList<>();
        for (String id : purchaseIds.split(",")) {
            list.add(new ConsumeVo(id));
        }
        post(new Runnable() {
            public void run() {
                listener.onConsumePurchasedItems(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), list);
            }
        });
    }

    /**
     * Only stops answers not yet delivered on the main thread; the SDK's dispose also releases its
     * binding to the Samsung store service.
     */
    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable answer) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) answer.run();
            }
        });
    }
}
