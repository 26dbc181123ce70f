/*
 * Stand-in for the Samsung IAP SDK: one product's details.
 */
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Holds a product's id, name, price and currency exactly as given.
 */
public class ProductVo {
    private final String itemId;
    private final String itemName;
    private final Double itemPrice;
    private final String currencyCode;

    public ProductVo(String itemId, String itemName, Double itemPrice, String currencyCode) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
