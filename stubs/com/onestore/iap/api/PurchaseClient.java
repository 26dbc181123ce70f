/*
 * Stand-in for OneStore IAP SDK v17 (API v5, com.onestore.iap.api): the store answers from this
 * process. It is connected, supports billing and sells any product asked for at 1100 KRW; every
 * purchase flow is cancelled by the player until a test calls setPaid with a signing key, and it
 * owns no earlier purchase until a test calls setOwned. Answers come on the main thread.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class PurchaseClient {
    private static String signingKey;
    private static final List<PurchaseData> owned = new ArrayList<>();
    private static int purchases;

    /**
     * Test hook: purchases are paid and signed (SHA512withRSA) with this PKCS#8 private key in
     * Base64; null (the start): the player cancels. Either way earlier purchases are forgotten.
     */
    public static void setPaid(String privateKey) {
        signingKey = privateKey;
        owned.clear();
    }

    /** Test hook: an earlier purchase, paid (with setPaid's key) and not yet consumed. */
    public static void setOwned(String productId, String developerPayload) throws Exception {
        owned.add(purchase("com.kr.samguk.google", productId, developerPayload));
    }

    public interface IapListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends IapListener {
        void onSuccess();
    }

    public interface QueryProductsListener extends IapListener {
        void onSuccess(List<ProductDetail> productDetailList);
    }

    public interface QueryPurchaseListener extends IapListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends IapListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends IapListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends IapListener {
        void onSuccess();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean terminated;

    public PurchaseClient(Context context, String publicKey) {
    }

    /**
     * Does nothing here, whereas the OneStore SDK opens the screen to install or update the
     * OneStore service.
     */
    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    public void connect(final ServiceConnectionListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onConnected();
            }
        });
    }

    /**
     * Only drops answers still waiting on the main thread; the SDK's terminate also ends the
     * connection to the OneStore service.
     */
    public void terminate() {
        terminated = true;
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        // Snapshot of the owned list at call time, holding every owned purchase whatever
        // productType asks for, whereas the SDK returns purchases of that type only.
        final List<PurchaseData> list = new ArrayList<>(owned);
        post(new Runnable() {
            public void run() {
                listener.onSuccess(list, productType);
            }
        });
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIdList, String productType,
                                   final QueryProductsListener listener) {
        final List<ProductDetail> list = new ArrayList<>();
        for (String id : productIdList) {
            // The title is just the product id, where the store returns the title it holds for the
            // product.
            list.add(new ProductDetail(id, productType, "1100", id));
        }
        post(new Runnable() {
            public void run() {
                listener.onSuccess(list);
            }
        });
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable,
                                        final PurchaseFlowListener listener) {
        if (signingKey == null) {
            post(new Runnable() {
                public void run() {
                    listener.onError(IapResult.RESULT_USER_CANCELED);
                }
            });
            return;
        }
        try {
            // The new purchase is not added to owned, so queryPurchasesAsync never lists it even
            // before it is consumed, unlike the store, where an unconsumed purchase stays owned.
            final PurchaseData purchase = purchase(activity.getPackageName(), productId, developerPayload);
            post(new Runnable() {
                public void run() {
                    listener.onSuccess(purchase);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        for (int i = owned.size() - 1; i >= 0; i--) {
            if (owned.get(i).getPurchaseId().equals(purchaseData.getPurchaseId())) owned.remove(i);
        }
        post(new Runnable() {
            public void run() {
                listener.onSuccess(purchaseData);
            }
        });
    }

    /** Nobody signs in to this store. */
    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, final LoginFlowListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onError(IapResult.RESULT_NEED_LOGIN);
            }
        });
    }

    /** The flows answer directly, so no activity result carries store data. */
    public boolean handleLoginData(Intent data) {
        return false;
    }

    public boolean handlePurchaseData(Intent data) {
        return false;
    }

    private void post(final Runnable answer) {
        handler.post(new Runnable() {
            public void run() {
                if (!terminated) answer.run();
            }
        });
    }

    private static PurchaseData purchase(String packageName, String productId, String developerPayload) throws Exception {
        int n = ++purchases;
        String json = new JSONObject()
                .put("orderId", "ONESTORE" + n)
                .put("packageName", packageName)
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseId", "PURCHASE" + n)
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .toString();
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(signingKey, Base64.DEFAULT))));
        signer.update(json.getBytes("UTF-8"));
        return new PurchaseData(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }
}
