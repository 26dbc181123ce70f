/*
 * Reads one item's listing details from the billing service's JSON and keeps only the item id, the
 * price in micro-units and the currency code, which Inventory then stores under the item id.
 */
package com.draviza.sdk.pay.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the billing service lists them (one entry of DETAILS_LIST).
 */
public class SkuDetails {
    String mSku;
    String mPriceCurrencyCode;
    /**
     * Price in millionths of the currency unit, so 1990000 is 1.99; optLong leaves it 0 when the
     * field is missing.
     */
    long mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }

    public long getPriceAmountMicros() { return mPriceAmountMicros; }

    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
