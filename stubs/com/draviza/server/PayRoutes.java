/*
 * Stand-in for the SDK server (not the publisher's code): the order routes (see SdkServer).
 * Orders live in table "orders" (orderNum -> JSONObject with userId, cpOrderNum, productId,
 * payMoney, payCurrency, role fields, status "created" or "paid", and once paid channelOrderNum
 * and payResult). POST /v1/orders creates one (data.orderNum); POST /v1/orders/{orderNum}/payments
 * takes a store's payment result (verification, and DraviZaService's re-sent results) and answers
 * data.orderNum once the order is paid. The caller is the user whose accessToken the request
 * carries (UserRoutes.userByToken); an unknown token answers 110013.
 */
package com.draviza.server;

import static com.draviza.server.SdkServer.fail;
import static com.draviza.server.SdkServer.ok;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class PayRoutes {
    private static final AtomicLong NEXT_ORDER = new AtomicLong(2026000001L);
    private static final String[] ORDER_FIELDS = {"cpOrderNum", "productId", "productType", "payMoney",
            "payCurrency", "notifyUrl", "attach", "outCreateTime", "roleId", "roleName", "serverId", "serverName"};

    static void register(SdkServer server) {
        Map<String, JSONObject> orders = server.table("orders");

        // createOrder: 510008 without the cp order number or the product
        server.route("POST", "/v1/orders", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            if (isEmpty(req.param("cpOrderNum")) || isEmpty(req.param("productId"))) {
                return fail(510008, "cpOrderNum and productId are required");
            }
            String orderNum = String.valueOf(NEXT_ORDER.getAndIncrement());
            JSONObject order = new JSONObject().put("orderNum", orderNum).put("userId", user.optString("id"))
                    .put("status", "created");
            for (String field : ORDER_FIELDS) {
                if (req.param(field) != null) order.put(field, req.param(field));
            }
            orders.put(orderNum, order);
            return ok(new JSONObject().put("orderNum", orderNum));
        });
        // verifyPay and re-sent payment results: "{orderNum}/payments". A Google Play purchase
        // (one with a payToken) must carry the order as developer payload, its product and its token;
        // other stores' receipts are taken as they come. A paid order answers again for the same
        // store order (a re-sent result) and refuses any other.
        server.route("POST", "/v1/orders/", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            if (!req.rest.endsWith("/payments")) return fail(404, "no such route");
            String orderNum = req.rest.substring(0, req.rest.length() - "/payments".length());
            JSONObject order = orders.get(orderNum);
            if (order == null || !order.optString("userId").equals(user.optString("id"))) {
                return fail(510010, "order does not exist");
            }
            String channelOrderNum = req.param("channelOrderNum");
            if ("paid".equals(order.optString("status"))) {
                return order.optString("channelOrderNum").equals(channelOrderNum)
                        ? ok(new JSONObject().put("orderNum", orderNum))
                        : fail(510012, "order already paid");
            }
            if (!isEmpty(req.param("payToken"))) {
                JSONObject purchase = new JSONObject(String.valueOf(req.param("payResult")));
                if (!orderNum.equals(purchase.optString("developerPayload"))
                        || !order.optString("productId").equals(purchase.optString("productId"))
                        || !req.param("payToken").equals(purchase.optString("purchaseToken"))
                        || isEmpty(req.param("signature"))) {
                    return fail(510011, "payment does not match the order");
                }
            }
            order.put("status", "paid").put("channelOrderNum", channelOrderNum == null ? "" : channelOrderNum)
                    .put("payResult", req.param("payResult"));
            return ok(new JSONObject().put("orderNum", orderNum));
        });
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
