/*
 * Stand-in for the Samsung IAP SDK: a paid purchase as the store reports it (also as JSON).
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

/**
 * Getters read the wrapped JSON's m-prefixed keys; a missing text key gives an empty string.
 */
public class PurchaseVo {
    private final JSONObject json;

    public PurchaseVo(JSONObject json) {
        this.json = json;
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam");
    }

    public String getJsonString() {
        return json.toString();
    }
}
