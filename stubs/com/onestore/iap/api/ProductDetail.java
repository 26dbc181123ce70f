/*
 * Stand-in for OneStore IAP SDK v17 (API v5, com.onestore.iap.api): one product of the app.
 */
package com.onestore.iap.api;

/**
 * Holds the given product fields; toString joins id, title and price with colons.
 */
public class ProductDetail {
    private final String productId;
    private final String type;
    private final String price;
    private final String title;

    public ProductDetail(String productId, String type, String price, String title) {
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.title = title;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return productId + ":" + title + ":" + price;
    }
}
