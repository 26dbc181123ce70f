/*
 * Stand-in for OneStore IAP SDK v16 (com.skplanet.dodo): the store answers from this process.
 * It sells the products a test names with setProduct and cancels every payment (code 9100)
 * until a test calls setPaid(true). Answers come on the main thread, after the call returns.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IapPlugin {
    private static final Map<String, Response.Product> products = new LinkedHashMap<>();
    private static boolean paid;
    private static int requests;

    /** Test hook: the app's product catalog holds this product. */
    public static void setProduct(String id, String name, double price) {
        Response.Product product = new Response.Product();
        product.id = id;
        product.name = name;
        product.price = price;
        products.put(id, product);
    }

    /** Test hook: true, payments are paid; false (the start), the player cancels them. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String api, String code, String message);
    }

    public abstract static class AbsRequestCallback implements RequestCallback {
        @Override
        public void onResponse(IapResponse response) {
            onResponse(ConverterFactory.getConverter().fromJson(response.getContentToString()));
        }

        public abstract void onResponse(Response response);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean exited;

    /**
     * Ignores the context and the mode, which in the real SDK picks the development or release
     * server, and returns a new plugin on each call.
     */
    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public void sendCommandProductInfo(final AbsRequestCallback callback, ProcessType type, String appId) {
        Response response = response("request_product_info", "0000", String.valueOf(System.currentTimeMillis()));
        response.result.product = new ArrayList<>(products.values());
        answer(callback, response);
    }

    /**
     * No payment screen opens here, unlike the real SDK: the answer comes only from the paid flag
     * and the test catalog, and appId and bpInfo are ignored.
     */
    public Bundle sendPaymentRequest(String appId, String productId, String productName, String tid, String bpInfo,
                                     RequestCallback callback) {
        Response response;
        if (paid) {
            response = response("request_purchase_history", "0000", String.valueOf(System.currentTimeMillis()));
            response.result.txid = "TX" + tid;
            response.result.receipt = "receipt-" + tid;
            Response.Product product = products.get(productId);
            if (product == null) {
                product = new Response.Product();
                product.id = productId;
                product.name = productName;
                product.price = 0d;
            }
            response.result.product = new ArrayList<>();
            response.result.product.add(product);
        } else {
            response = response("request_purchase_history", "9100", String.valueOf(System.currentTimeMillis()));
            response.result.message = "user canceled";
            response.result.product = new ArrayList<>();
        }
        answer(callback, response);
        Bundle bundle = new Bundle();
        bundle.putString("req.id", String.valueOf(++requests));
        return bundle;
    }

    public void exit() {
        exited = true;
    }

    private static Response response(String method, String code, String identifier) {
        Response response = new Response();
        response.method = method;
        response.identifier = identifier;
        response.result = new Response.Result();
        response.result.code = code;
        return response;
    }

    private void answer(final RequestCallback callback, Response response) {
        final IapResponse iapResponse = new IapResponse(new Gson().toJson(response));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!exited) callback.onResponse(iapResponse);
            }
        });
    }
}
