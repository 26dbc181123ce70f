package com.draviza.sdk.pay.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item purchase as the billing service reports it: its JSON (INAPP_PURCHASE_DATA) and the
 * store's signature of that JSON. Unity gets its fields (Gson) with pay event 7.
 */
public class Purchase {
    String itemType;
    String orderId;
    String sku;
    String developerPayload;
    String token;
    String originalJson;
    String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
        this.signature = signature;
    }

    public String getItemType() { return itemType; }

    public String getOrderId() { return orderId; }

    public String getSku() { return sku; }

    public String getDeveloperPayload() { return developerPayload; }

    public String getToken() { return token; }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + itemType + "):" + originalJson; }
}
