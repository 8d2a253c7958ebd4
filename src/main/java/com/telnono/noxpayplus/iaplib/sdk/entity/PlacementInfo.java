/*
 * A placement as the app reads it: the placement, its product, and the price to show (the store's
 * when known, else the configured one).
 */
package com.telnono.noxpayplus.iaplib.sdk.entity;

/**
 * Mutable holder for one placement's display data. Each getter and setter stores or returns the
 * value unchanged, with no checks, so nulls and the defaults (0, false, 0.0) pass through exactly
 * as set. The origin fields keep the price as a double alongside their own name and currency. The
 * product fields keep the price as a String, a separate formatted String and a long micros amount,
 * and the reader picks the set it needs. toString prints only the ids and the product strings.
 */
public class PlacementInfo {
    private String placementId;
    /**
     * An int code with no values defined in this class; an unset instance reads 0.
     */
    private int placementShowType;
    private boolean countDownEnable;
    private String productId;
    /**
     * Also an int code with no values defined here; 0 until set.
     */
    private int productType;
    private String originProductName;
    /**
     * Held as a double, unlike productPrice, so it can be used in arithmetic but carries binary
     * rounding; for example, 0.1 + 0.2 does not equal 0.3 exactly.
     */
    private double originProductPrice;
    private String originProductCurrency;
    private String productName;
    /**
     * Kept as text as given; nothing here parses it or ties it to productPriceAmountMicros, so the
     * two can disagree if they are set separately.
     */
    private String productPrice;
    private String productCurrency;
    private String productFormattedPrice;
    /**
     * Reads 0 until set, which cannot be told apart from a real zero amount.
     */
    private long productPriceAmountMicros;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getPlacementShowType() {
        return placementShowType;
    }

    public void setPlacementShowType(int placementShowType) {
        this.placementShowType = placementShowType;
    }

    public boolean isCountDownEnable() {
        return countDownEnable;
    }

    public void setCountDownEnable(boolean countDownEnable) {
        this.countDownEnable = countDownEnable;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public String getOriginProductName() {
        return originProductName;
    }

    public void setOriginProductName(String originProductName) {
        this.originProductName = originProductName;
    }

    public double getOriginProductPrice() {
        return originProductPrice;
    }

    public void setOriginProductPrice(double originProductPrice) {
        this.originProductPrice = originProductPrice;
    }

    public String getOriginProductCurrency() {
        return originProductCurrency;
    }

    public void setOriginProductCurrency(String originProductCurrency) {
        this.originProductCurrency = originProductCurrency;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getProductCurrency() {
        return productCurrency;
    }

    public void setProductCurrency(String productCurrency) {
        this.productCurrency = productCurrency;
    }

    public String getProductFormattedPrice() {
        return productFormattedPrice;
    }

    public void setProductFormattedPrice(String productFormattedPrice) {
        this.productFormattedPrice = productFormattedPrice;
    }

    public long getProductPriceAmountMicros() {
        return productPriceAmountMicros;
    }

    public void setProductPriceAmountMicros(long productPriceAmountMicros) {
        this.productPriceAmountMicros = productPriceAmountMicros;
    }

    @Override
    public String toString() {
        // Leaves out the show type, countdown flag, product type, origin values and micros amount,
        // so two instances can print alike yet differ.
        return "PlacementInfo{placementId='" + placementId + "', productId='" + productId + "', productName='"
                + productName + "', productPrice='" + productPrice + "', productCurrency='" + productCurrency
                + "', productFormattedPrice='" + productFormattedPrice + "'}";
    }
}
