/*
 * Runs DraviZaSdk.pay for each pay way in WAYS through the activity it starts. Static switches on
 * IapPlugin, PurchaseClient and IapHelper decide whether a purchase comes back paid, unpaid or
 * badly signed. Every SDK event goes to receiver, which turns it into a string, and result waits
 * for the screen to finish and parses the last event. The local SdkServer's orders table shows the
 * server side: orders stay "created" after a failure and become "paid" after verification. setUp
 * stores the agreement and a current user with token tA before any pay call, and tearDown
 * unregisters the receiver.
 */
package com.draviza.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AgreementChecker;
import com.draviza.sdk.util.RsaUtils;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.SdkServer;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.kr.samguk.google.MainActivity;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** DraviZaSdk.pay with the pay ways onestore, onestore_v5 and samsung, through the screen each opens. */
@RunWith(RobolectricTestRunner.class)
public class StorePayTest {
    /**
     * Order matters: unpaidAnswer's cancels array is indexed to match these ways.
     */
    private static final String[] WAYS = {"onestore", "onestore_v5", "samsung"};

    private SdkServer server;
    private MainActivity main;
    private Map<String, JSONObject> orders;
    private String publicKey;
    private String privateKey;
    /**
     * Cleared by each pay call, so its last entries belong to that payment.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final SDKEventReceiver receiver = new SDKEventReceiver() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // Builds the event id, a bar, then the Gson JSON of each non-Context parameter. For
            // example, event 82 with "n1" and "gem100" gives 82|"n1"|"gem100"; Context arguments
            // are skipped.
            StringBuilder text = new StringBuilder().append(eventId);
            for (Object param : params) {
                if (!(param instanceof Context)) text.append('|').append(new Gson().toJson(param));
            }
            events.add(text.toString());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start(0);
        orders = server.table("orders");
        ApiUrls.getInstance().init(ApiUrls.getInstance().getGameInfo(), server.baseUrl());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AgreementChecker.init(main.getApplicationContext());
        SdkPreferences.setAgreementAgreed(main, true);
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        // The server row for amy carries token tA, the same token stored as the current user
        // below.
        server.<Object>table("users").put("amy", new JSONObject().put("id", "u1").put("accessToken", "tA"));
        MAPIUser user = new MAPIUser();
        user.setToken("tA");
        SdkPreferences.setCurrentUser(main, user);
        // A fresh RSA pair for each test. The public half goes in as onestore_public_key, and the
        // private half is given to PurchaseClient.setPaid in the paid cases.
        Map<String, Object> keys = RsaUtils.generateKeyPairs();
        publicKey = base64((Key) keys.get("public"));
        privateKey = base64((Key) keys.get("private"));
        // gem100 is priced 1100, the amount later expected in payMoney and in event 82.
        IapPlugin.setProduct("gem100", "100 Gems", 1100);
        // All stores start out unpaid; paid tests switch them on.
        IapPlugin.setPaid(false);
        PurchaseClient.setPaid(null);
        IapHelper.setPaid(false);
    }

    @After
    public void tearDown() {
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        server.stop();
    }

    private static String base64(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /** pay with the pay way, an order and the stores' values, without the keys named in leftOut. */
    private Activity pay(String payWay, String... leftOut) throws Exception {
        // One map holds the values all three ways read. leftOut removes some of them to trigger
        // validation failures.
        SDKParams params = new SDKParams().put("pay_way", payWay).put("cp_order_id", "cp1")
                .put("product_id", "gem100").put("role_id", "r1").put("role_name", "Guan Yu")
                .put("zone_id", "z1").put("zone_name", "Wei").put("onestore_app_id", "OA001")
                .put("onestore_public_key", publicKey).put("bool_samsung_debug_enable", true);
        for (String key : leftOut) {
            params.remove(key);
        }
        // Cleared so that result's last event belongs to this payment.
        events.clear();
        DraviZaSdk.defaultSdk().pay(main, params);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The screen's class comes from the started intent, so the helper works for whichever
        // activity a pay way opens.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The payment's end: the result of event 7 or 8, once the screen has closed. */
    private JSONObject result(Activity screen, int eventId) throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus an idle, about 5 s, waiting for the screen to
        // finish.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith(eventId + "|"));
        // substring(2) drops the id digit and the bar, so "8|{...}" becomes "{...}". This works
        // only for single-digit ids such as 7 and 8.
        return new JSONObject(last.substring(2));
    }

    @Test
    public void missingStoreValueOrOrderField_gives8With50001() throws Exception {
        // Each missing store value or order field gives statusCode 50001. No request reaches the
        // server, as the last assertion shows.
        assertEquals(50001, result(pay("onestore", "onestore_app_id"), 8).getInt("statusCode"));
        assertEquals(50001, result(pay("onestore_v5", "onestore_app_id", "onestore_public_key"), 8).getInt("statusCode"));
        assertEquals(50001, result(pay("samsung", "product_id"), 8).getInt("statusCode"));
        assertEquals(50001, result(pay("onestore", "cp_order_id"), 8).getInt("statusCode"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void unpaidAnswer_gives8_andLeavesTheOrderUnpaid() throws Exception {
        // Expected cancel messages, one per entry of WAYS in the same order.
        String[] cancels = {"Failed to request to purchase a item", IapResult.RESULT_USER_CANCELED.getDescription(),
                "Payment canceled"};
        for (int i = 0; i < WAYS.length; i++) {
            JSONObject result = result(pay(WAYS[i]), 8);
            assertEquals(1, result.getInt("statusCode"));
            assertEquals(cancels[i], result.getString("msg"));
        }
        // Each of the three ways created one order before the store answered, and all three are
        // still "created".
        assertEquals(3, orders.size());
        for (JSONObject order : orders.values()) {
            assertEquals("created", order.getString("status"));
        }
        assertTrue(AppEventsLogger.events.contains("pay_cancel"));
    }

    @Test
    public void paidAnswer_createsOrder_verifiesIt_reports82_andGives7() throws Exception {
        IapPlugin.setPaid(true);
        PurchaseClient.setPaid(privateKey);
        IapHelper.setPaid(true);
        for (String way : WAYS) {
            JSONObject result = result(pay(way), 7);
            assertEquals(0, result.getInt("statusCode"));
            // orders is cleared at the end of each round, so the one order in the table belongs to
            // this way.
            assertEquals(way, 1, orders.size());
            JSONObject order = orders.values().iterator().next();
            assertEquals("paid", order.getString("status"));
            assertEquals("gem100", order.getString("productId"));
            // payMoney may come back as "1100.0"; removing ".0" compares it as 1100.
            assertEquals("1100", order.getString("payMoney").replace(".0", ""));
            assertFalse(order.getString("channelOrderNum").isEmpty());
            // The 82 report is the second-to-last event, just before the final 7. It starts with
            // the order number and product and ends with 1100.0 and KRW.
            String report = events.get(events.size() - 2);
            assertTrue(report, report.startsWith("82|\"" + order.getString("orderNum") + "\"|\"gem100\"|"));
            assertTrue(report, report.endsWith("|1100.0|\"KRW\""));
            orders.clear();
        }
    }

    @Test
    public void onestoreV5_refusesABadSignature_andConsumesAnOwnedPurchaseFirst() throws Exception {
        // The private key of a second pair does not match publicKey, so onestore_v5 is expected to
        // answer 8 with code 1 and leave the order "created".
        PurchaseClient.setPaid(base64((Key) RsaUtils.generateKeyPairs().get("private")));
        assertEquals(1, result(pay("onestore_v5"), 8).getInt("statusCode"));
        assertEquals("created", orders.values().iterator().next().getString("status"));

        orders.clear();
        // Order 900 is seeded as created, and PurchaseClient holds an owned gem100 purchase linked
        // to it.
        orders.put("900", new JSONObject().put("orderNum", "900").put("userId", "u1").put("status", "created"));
        PurchaseClient.setPaid(privateKey);
        PurchaseClient.setOwned("gem100", "900");
        assertEquals(0, result(pay("onestore_v5"), 7).getInt("statusCode"));
        // The owned purchase completes order 900 instead of a new order, so the table still holds
        // one order, now "paid".
        assertEquals(1, orders.size());
        assertEquals("paid", orders.get("900").getString("status"));

        // A further pay creates a new order beside 900, giving 2 orders in total.
        assertEquals(0, result(pay("onestore_v5"), 7).getInt("statusCode"));
        assertEquals(2, orders.size());
    }
}
