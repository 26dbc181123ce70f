/*
 * Turns the Play Store billing binder into setup, inventory query, purchase and consume steps
 * sharing one helper's state. startSetup must succeed first: it sets mService and mSetupDone, and
 * every other public operation checks mSetupDone. flagStartAsync and flagEndAsync allow one
 * asynchronous operation at a time; queries and consumes run on a new thread and post their
 * listener to a main-thread handler. A purchase spans two calls: launchPurchaseFlow stores the
 * request code and listener, and handleActivityResult uses and clears them when the purchase
 * screen returns.
 */
package com.draviza.sdk.pay.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's Google Play billing client (in-app billing API version 3) over the Play Store's
 * IInAppBillingService binder. One asynchronous operation runs at a time; the async listeners are
 * called on the main thread. Signatures are checked by the SDK server (verifyPay), not here.
 */
public class IabHelper {
    /**
     * Response codes sent by the billing service; 0 means success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes this helper makes up for its own failures; they are negative, unlike the service's
     * response codes above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Only in-app items are handled; each service call here passes this type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * setPackage limits both the service lookup and the bind to the Play Store package.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";

    /**
     * Bundle keys of the billing API's requests and replies.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Passed as the first argument of every billing service call.
     */
    private static final int API_VERSION = 3;

    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    /**
     * Set only in onServiceConnected, after billing support is confirmed; a service disconnect
     * does not reset it.
     */
    boolean mSetupDone = false;
    /**
     * Read and written only inside the synchronized flagStartAsync and flagEndAsync.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    /**
     * The application context, so the helper keeps no activity alive.
     */
    Context mContext;
    /**
     * Null until the service connects and set back to null on disconnect.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so posted listener calls run on the main thread whatever thread
     * posts them.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * These three hold the pending purchase between launchPurchaseFlow and handleActivityResult.
     */
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's licensing key; the SDK leaves signature checks to its
     *                        server, so it may be null.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept; base64PublicKey is not stored.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Binds the Play Store's billing service and checks that it sells in-app items. Without a
     * billing service on the device the listener gets response 3 (billing unavailable).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a successful setup sets mSetupDone, so after a failed setup this check passes and
        // setup can be tried again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the binder is dropped; mSetupDone stays true.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // A binder that yields no interface is reported as billing unavailable (3) and
                // setup stays not done.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Any non-zero answer, such as 3, is handed to the listener as it is and setup
                    // stays not done.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Marked done before the listener runs, so the listener can start a query right
                // away.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // Binding is tried only if the Play Store offers the billing service; no match, or a false
        // from bindService, ends in the unavailable result below.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()
                && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Success or failure is reported later from onServiceConnected.
            return;
        }
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    /**
     * Asks the billing service for the items owned and, when querySkuDetails is set, for the details
     * of moreItemSkus. Runs on the calling thread. Subscriptions are not sold, so moreSubsSkus is
     * not asked for.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws IabException {
        // A helper that is not set up throws IllegalStateException here, not IabException.
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            // Owned items are fetched first; any non-zero response stops the method before prices
            // are asked for.
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                // A null or empty moreItemSkus makes no service call and counts as success.
                r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            return inv;
        } catch (RemoteException e) {
            // Binder and parsing failures become IabException with the helper's codes -1001 and
            // -1002.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /** Queries the items owned on a worker thread; the listener gets them on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Checked before flagStartAsync, so an unset helper throws without marking an operation as
        // running.
        checkSetupDone("queryInventory");
        // Marked before the thread starts, so a second call made right after this one is rejected
        // at once.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // Asks for owned items only; no price details are fetched on this path.
                    inv = queryInventory(false, null, null);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                // Cleared before posting, so the listener can start the next asynchronous
                // operation from its callback.
                flagEndAsync();
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the Play Store's purchase screen for sku; extraData comes back as the purchase's
     * developer payload. The activity must hand its result to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            // extraData is sent with the buy request and comes back as the purchase's developer
            // payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The purchase screen never opens on this path, so the operation is ended here
                // before the listener is told.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored for handleActivityResult; the async flag stays set until that call ends it.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_INAPP;
            // The result arrives in the activity's onActivityResult with this request code, which
            // must be passed to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Ends the purchase flow with the purchase screen's result. Returns false when the result
     * belongs to another request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code returns false without touching the pending purchase, so the
        // caller can route the result elsewhere.
        if (requestCode != mRequestCode) return false;
        checkSetupDone("handleActivityResult");
        // Any matching result ends the running operation, even when the listener is gone.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before use, so a repeated result for the same request finds no listener and
        // returns true without a second callback.
        mPurchaseListener = null;
        if (listener == null) return true;

        if (resultCode != Activity.RESULT_OK && data != null && data.hasExtra("cancel_orderNum")) {
            // GooglePayActivity hands the order on in these extras; the cancel is logged as OneStore's is.
            Bundle params = new Bundle();
            params.putString("payChannel", data.getStringExtra("cancel_payWay"));
            params.putString("cpOrderNum", data.getStringExtra("cancel_cpOrderNum"));
            params.putString("orderNum", data.getStringExtra("cancel_orderNum"));
            params.putString("productId", data.getStringExtra("cancel_productId"));
            // Logged before the listener runs, for any result other than RESULT_OK that carries
            // cancel_orderNum, not only cancellations.
            AppEventsLogger.newLogger(mContext).logEvent("pay_cancel", params);
        }
        // RESULT_CANCELED becomes a user cancel (-1005) whatever response code the data holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras yield 0, so an OK result without a code counts as success.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        // A result code other than OK or CANCELED, such as a custom one, becomes -1006 without
        // looking at the response code.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Both extras are required; a purchase without its signature is not built.
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // The item type recorded at launch, always inapp here, is attached to the parsed
                // purchase.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /** Consumes the purchase on a worker thread; the listener gets the result on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The blocking consume runs on this worker thread; failures arrive as
                    // IabException and become the result.
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                // As with queries, the flag is cleared before the listener is posted.
                flagEndAsync();
                final IabResult result_f = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }).start();
    }

    void consume(Purchase itemInfo) throws IabException {
        // Only in-app purchases can be consumed; other item types fail with -1010 before any
        // service call.
        if (!ITEM_TYPE_INAPP.equals(itemInfo.getItemType())) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
        }
        String token = itemInfo.getToken();
        // A null or empty token fails with -1007 before the service is called.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
                    + itemInfo.getSku() + " " + itemInfo);
        }
        try {
            // Any non-zero answer becomes an IabException carrying that response code.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            }
            logDebug("Successfully consumed sku: " + itemInfo.getSku());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    /** Adds every owned item of the type to inv, page by page. Returns the service's response. */
    int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        // A null token asks for the first page; each following call passes the token the previous
        // page returned.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A bad page stops the loop at once; purchases from earlier pages stay in inv.
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // The i-th purchase is paired with the i-th signature from the parallel list.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }
            // Loops while a token comes back: a first page returning a token and a second
            // returning none makes two service calls.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the details of skus to inv. Returns the service's response. */
    int querySkuDetails(String itemType, Inventory inv, List<String> skus) throws RemoteException, JSONException {
        // Nothing to ask for counts as success and makes no service call.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        // The list is copied into an ArrayList, the type putStringArrayList takes.
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = getResponseCodeFromBundle(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (responseList == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        // Each JSON string in the reply becomes one SkuDetails in inv.
        for (String thisResponse : responseList) {
            inv.addSkuDetails(new SkuDetails(thisResponse));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** The service leaves RESPONSE_CODE out when it is 0; some versions send it as a long. */
    int getResponseCodeFromBundle(Bundle b) {
        // Worked cases: no key or a null bundle gives 0, Integer 7 gives 7, Long 7L gives 7, and
        // any other type such as a String gives -1002.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized, so the check and the set happen as one step when two threads start operations
     * at once.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Resets both fields unconditionally, even when no operation was running.
     */
    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
