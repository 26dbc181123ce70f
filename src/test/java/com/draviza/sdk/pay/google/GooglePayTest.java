/*
 * Drives Unity's message 103 from start to finish and reads Unity's last reply ("7|" or "8|"
 * followed by a JSON array) from UnityPlayer.messages. MainActivity opens GooglePayActivity, which
 * binds the PlayStore binder below, creates an order on a local SdkServer and buys through a buy
 * intent that answerBuyScreen answers. setUp must run first: it sends 105 and logs user 7 in on
 * both the server and SdkPreferences. installStore must come before pay for a billing service to
 * be found. The server's orders table and the PlayStore's owned and consumed collections hold the
 * state that the assertions read.
 */
package com.draviza.sdk.pay.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.SdkServer;
import com.facebook.appevents.AppEventsLogger;
import com.kr.samguk.google.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Message 103 through GooglePayActivity and IabHelper to a billing service of the test's own and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * Carries both cpOrderId and productId, so it passes the checks that
     * missingCpOrderIdOrProductIdGives50001 trips; the server order takes cpOrderId as its
     * cpOrderNum.
     */
    private static final String ORDER = "{\"productId\":\"gem_100\",\"cpOrderId\":\"cp-1\",\"productName\":\"Gems\"}";

    /** The test's Play Store: sells every item at 1100 KRW, pays when asked, owns what was paid until consumed. */
    static class PlayStore extends IInAppBillingService.Stub {
        /**
         * Maps purchase JSON to its signature; insertion order keeps the two lists from
         * getPurchases aligned index by index.
         */
        final Map<String, String> owned = new LinkedHashMap<>();
        /**
         * Tokens in the order that consumePurchase removed their purchases.
         */
        final List<String> consumed = new ArrayList<>();
        /**
         * JSON of the purchase made by the latest getBuyIntent; answerBuyScreen moves it into
         * owned only when the player buys.
         */
        String buying;
        /**
         * Shared by orderId and purchaseToken, so each purchase gets a matching pair.
         */
        int next = 1;

        /**
         * Both numbers come from one value of next, taken before the increment: the first call
         * gives "GPA.1" and "token-1" and leaves next at 2. Tests also call this directly to seed
         * owned purchases.
         */
        String purchase(String sku, String payload) throws Exception {
            return new JSONObject().put("orderId", "GPA." + next).put("productId", sku)
                    .put("developerPayload", payload).put("purchaseToken", "token-" + next++).toString();
        }

        /**
         * Answers 0 for every version, package and type.
         */
        public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

        /**
         * Each requested SKU is priced at 1,100,000,000 micros, which is 1100 after division by
         * 1,000,000; paysVerifiesAndConsumes expects payMoney "1100.0".
         */
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"price_amount_micros\":1100000000,\"price_currency_code\":\"KRW\"}");
            }
            Bundle b = new Bundle();
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        /**
         * Records the purchase before any screen is shown, because answerBuyScreen needs its JSON.
         * JSONObject.put declares a checked JSONException that this interface method cannot throw,
         * hence the wrap. The PendingIntent only has to exist: the test never sends it and
         * delivers the result itself.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            try {
                buying = purchase(sku, payload);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Android 12 and later require a mutability flag on every PendingIntent.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        /**
         * Returns everything owned in one page, ignoring type and continuation token.
         */
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.keySet()));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(owned.values()));
            return b;
        }

        /**
         * Matches the token as a quoted JSON value, so "token-1" does not match "token-10".
         * Returning right after the removal keeps the loop from advancing over the changed key
         * set. A token with no owned purchase gets 8.
         */
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String json : owned.keySet()) {
                if (json.contains("\"" + purchaseToken + "\"")) {
                    owned.remove(json);
                    consumed.add(purchaseToken);
                    return 0;
                }
            }
            return 8;
        }
    }

    private SdkServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private PlayStore store;
    /**
     * The server's orders table, keyed by order number; tests read its size and entries while
     * requests are still arriving.
     */
    private Map<String, JSONObject> orders;

    @Before
    public void setUp() throws Exception {
        // Port 0; the address the SDK uses is read back through baseUrl().
        server = SdkServer.start(0);
        orders = server.table("orders");
        // The message list is static and outlives each test, so it is cleared before MainActivity
        // can reply.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Waits for the "1|[]" reply to 105 before ApiUrls is re-initialised with its current game
        // info and this server's baseUrl().
        main.OnUnityMessage(105, "");
        waitFor(() -> UnityPlayer.messages.contains("1|[]"));
        ApiUrls.getInstance().init(ApiUrls.getInstance().getGameInfo(), server.baseUrl());
        // The same id, account and token go to the server's users table and to SdkPreferences, so
        // both sides describe one logged-in user.
        server.table("users").put("gamer", new JSONObject().put("id", "7").put("account", "gamer").put("accessToken", "tok-7"));
        MAPIUser user = new MAPIUser();
        user.setId("7");
        user.setAccount("gamer");
        user.setToken("tok-7");
        SdkPreferences.setCurrentUser(main, user);
        // Drops the replies from setup so that last() sees only the test's own.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the server stops.
        controller.destroy();
        server.stop();
    }

    /**
     * Polls up to 500 times. Each round sleeps 10 ms of real time, letting work on other threads
     * move, then runs the main-looper tasks due within the next 100 ms of the paused clock. A wait
     * therefore lasts at most about 5 s of real time and 50 s of looper time. The closing
     * assertion fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    /**
     * Makes IabHelper's bind intent resolve to a service in the vending package and hands back
     * this test's PlayStore as its binder; noBillingServiceEndsInEvent8 depends on leaving this
     * out.
     */
    private void installStore() {
        store = new PlayStore();
        Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = IabHelper.VENDING_PACKAGE;
        info.serviceInfo.name = "BillingService";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IabHelper.VENDING_PACKAGE, "BillingService"), store);
    }

    /** Unity's 103; returns the pay screen it opened. */
    private GooglePayActivity pay(String order) {
        main.OnUnityMessage(103, order);
        // Takes the started activity intent; the assertion fails if 103 opened nothing or another
        // screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GooglePayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GooglePayActivity.class, intent).setup().get();
    }

    private String last() {
        // Returns "" when there are no messages, so startsWith checks inside waitFor never throw.
        return UnityPlayer.messages.isEmpty() ? "" : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /** The Play Store's purchase screen, shown through the buy intent, answering as the player chose. */
    private void answerBuyScreen(GooglePayActivity screen, boolean buy) throws Exception {
        // Waits until the screen launches the buy intent for a result, then checks its request
        // code.
        waitFor(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        assertEquals(GooglePayActivity.MAPI_IN_APP_BILLING_RC, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        // RESPONSE_CODE is 0 on a buy and 1 on a cancel. On a buy the item becomes owned, with
        // "sig" as its signature, before the result reaches onActivityResult.
        Intent data = new Intent().putExtra("RESPONSE_CODE", buy ? 0 : 1);
        if (buy) {
            store.owned.put(store.buying, "sig");
            data.putExtra("INAPP_PURCHASE_DATA", store.buying).putExtra("INAPP_DATA_SIGNATURE", "sig");
        }
        screen.onActivityResult(GooglePayActivity.MAPI_IN_APP_BILLING_RC, buy ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Test
    public void noBillingServiceEndsInEvent8() throws Exception {
        // No installStore here, so binding finds no service and the flow ends with 10001.
        pay(ORDER);
        waitFor(() -> last().startsWith("8|"));
        assertEquals("8|[{\"statusCode\":10001,\"msg\":\"Google Play services error\"}]", last());
    }

    @Test
    public void paysVerifiesAndConsumes() throws Exception {
        installStore();
        GooglePayActivity screen = pay(ORDER);
        // The order exists on the server before the buy screen is answered.
        waitFor(() -> orders.size() == 1);
        JSONObject order = orders.values().iterator().next();
        assertEquals("cp-1", order.getString("cpOrderNum"));
        assertEquals("1100.0", order.getString("payMoney"));
        assertEquals("KRW", order.getString("payCurrency"));
        answerBuyScreen(screen, true);
        waitFor(() -> last().startsWith("7|"));
        assertEquals("paid", order.getString("status"));
        // GPA.1 and token-1 belong to the store's first purchase.
        assertEquals("GPA.1", order.getString("channelOrderNum"));
        assertEquals("[token-1]", store.consumed.toString());
        assertTrue(store.owned.isEmpty());
        JSONObject result = new org.json.JSONArray(last().substring(2)).getJSONObject(0);
        assertEquals(0, result.getInt("statusCode"));
        // The purchase's developerPayload is the server's order number, which ties the purchase to
        // its order.
        assertEquals(order.getString("orderNum"), result.getJSONObject("data").getString("developerPayload"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ownedPurchaseIsVerifiedAndConsumedBeforeANewOrder() throws Exception {
        installStore();
        // Seeds a created order 555 and an owned purchase with 555 as its payload, left
        // unconsumed.
        orders.put("555", new JSONObject().put("orderNum", "555").put("userId", "7").put("productId", "gem_100").put("status", "created"));
        store.owned.put(store.purchase("gem_100", "555"), "sig");
        pay(ORDER);
        // The owned purchase is settled first and reported as 7 without a new order, so the size
        // stays 1; only the next 103 creates a second order and reaches the buy screen.
        waitFor(() -> last().startsWith("7|"));
        assertEquals("paid", orders.get("555").getString("status"));
        assertEquals("[token-1]", store.consumed.toString());
        assertEquals(1, orders.size());

        GooglePayActivity next = pay(ORDER);
        waitFor(() -> orders.size() == 2);
        waitFor(() -> shadowOf(next).getLastIntentSenderRequest() != null);
    }

    @Test
    public void userCancelGivesEvent8() throws Exception {
        installStore();
        GooglePayActivity screen = pay(ORDER);
        // Cleared after pay, so only events from the cancel are counted.
        AppEventsLogger.events.clear();
        answerBuyScreen(screen, false);
        waitFor(() -> last().startsWith("8|"));
        assertTrue(last(), last().startsWith("8|[{\"statusCode\":-1005"));
        assertTrue(AppEventsLogger.events.contains("pay_cancel"));
        assertTrue(store.owned.isEmpty());
    }

    @Test
    public void refusedVerificationIsRetriedThreeTimesThenConsumed() throws Exception {
        installStore();
        // The payload names no order, so the server refuses verification every time.
        store.owned.put(store.purchase("gem_100", "no-such-order"), "sig");
        // Each of three refusals gives 8 and leaves the purchase owned; the fourth 103 consumes it
        // and reports 7, matching consumeVerifyCount in HelpersTest, which is false three times
        // and true on the fourth.
        for (int i = 0; i < 3; i++) {
            UnityPlayer.messages.clear();
            pay(ORDER);
            waitFor(() -> last().startsWith("8|"));
            assertTrue(last(), last().contains("Error verify:order does not exist"));
            assertEquals(1, store.owned.size());
        }
        pay(ORDER);
        waitFor(() -> last().startsWith("7|"));
        assertEquals("[token-1]", store.consumed.toString());
    }

    @Test
    public void missingCpOrderIdOrProductIdGives50001() throws Exception {
        // No waitFor is needed: these replies are already in the list when pay returns. A missing
        // cpOrderId is reported first, then a missing productId, and neither reaches the server.
        pay("{\"productId\":\"gem_100\"}");
        assertTrue(last(), last().startsWith("8|[{\"statusCode\":50001,\"msg\":\"SDKParamKey.CP_ORDER_ID"));
        pay("{\"cpOrderId\":\"cp-1\"}");
        assertTrue(last(), last().startsWith("8|[{\"statusCode\":50001,\"msg\":\"SDKParamKey.PRODUCT_ID"));
        assertTrue(orders.isEmpty());
    }

    @Test
    public void serviceRemovesAStoredResultOnlyWhenTheServerConfirmsIt() throws Exception {
        // Order 600 exists on the server; 601 does not.
        orders.put("600", new JSONObject().put("orderNum", "600").put("userId", "7").put("productId", "gem_100").put("status", "created"));
        for (String orderNum : new String[]{"600", "601"}) {
            PaymentResult result = new PaymentResult();
            result.setOrderNum(orderNum);
            result.setChannelOrderNum("ONE-" + orderNum);
            result.setPayResult("receipt-" + orderNum);
            SdkPreferences.addPaymentResult(main, result);
        }
        GooglePayActivity screen = pay(ORDER);
        // The screen is expected to start DraviZaService twice; Robolectric does not run started
        // services by itself, so each start is run by hand with startIds 1 and 2.
        for (int i = 0; i < 2; i++) {
            Intent sent = shadowOf(screen).getNextStartedService();
            assertNotNull(sent);
            Robolectric.buildService(DraviZaService.class, sent).create().startCommand(0, i + 1);
        }
        waitFor(() -> SdkPreferences.getPaymentResults(main).size() == 1);
        // Once one result is gone, waits 300 ms more and idles, so a late removal of 601 would
        // still show up.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("601", SdkPreferences.getPaymentResults(main).get(0).getOrderNum());
        assertEquals("paid", orders.get("600").getString("status"));
    }
}
