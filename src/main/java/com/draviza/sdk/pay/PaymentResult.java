/*
 * Holds one store purchase as plain fields set through setters: strings for the order numbers,
 * result, token, signature, purchase date, protocol version, price text and product name, and a
 * long payTime. Nothing is validated or derived, so an unset field stays null, or 0 for payTime.
 * Getters exist for the first seven fields; priceText, productName and payTime have setters only
 * in this class.
 */
package com.draviza.sdk.pay;

/**
 * A store's payment result kept (in SdkPreferences) until the server has taken it; DraviZaService
 * sends it again.
 */
public class PaymentResult {
    private String orderNum;
    private String payResult;
    private String payToken;
    private String signature;
    private String channelOrderNum;
    private String purchaseDate;
    private String protocolVersion;
    private String priceText;
    private String productName;
    private long payTime;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getChannelOrderNum() {
        return channelOrderNum;
    }

    public void setChannelOrderNum(String channelOrderNum) {
        this.channelOrderNum = channelOrderNum;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }
}
