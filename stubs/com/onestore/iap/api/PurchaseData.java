/*
 * Stand-in for OneStore IAP SDK v17 (API v5, com.onestore.iap.api): a purchase, its signed JSON
 * and signature.
 */
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the purchase JSON once, throwing JSONException if malformed; getters read its keys,
 * giving empty string or 0 when missing.
 */
public class PurchaseData {
    private final JSONObject json;
    private final String purchaseData;
    private final String signature;

    public PurchaseData(String purchaseData, String signature) throws JSONException {
        this.json = new JSONObject(purchaseData);
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    @Override
    public String toString() {
        return purchaseData;
    }
}
