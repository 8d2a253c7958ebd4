/*
 * A placement's product: the configured commodity (key, type, name, price, currency, icon and load
 * images) and the store's details that updatePlacementInfo fills in (price, currency, name,
 * formatted price, micros).
 */
package com.telnono.noxpayplus.iaplib.config.entity;

import com.telnono.noxpayplus.iaplib.material.entity.MaterialBean;

/**
 * The fields from commodityKey to load come from configuration and have only getters. The fields
 * from productPrice onward start null, or 0 for the micros, and change only through their setters,
 * which store values unchanged.
 */
public class ProductBean {
    private String commodityKey;
    /**
     * 8, 9 and 10 are subscriptions; any other type is a one-time product.
     */
    private int commodityType;
    private String commodityName;
    /**
     * commodityPrice is a configured double, separate from the store's productPrice string, and
     * nothing here keeps the two in step.
     */
    private double commodityPrice;
    private String currencyType;
    private MaterialBean icon;
    private MaterialBean load;

    /**
     * Store-side values: until they are set, a bean carries only its configured commodity data.
     */
    private String productPrice;
    private String productCurrency;
    private String productName;
    private String formattedPrice;
    private long productPriceAmountMicros;

    public String getCommodityKey() {
        return commodityKey;
    }

    public int getCommodityType() {
        return commodityType;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public double getCommodityPrice() {
        return commodityPrice;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public MaterialBean getIcon() {
        return icon;
    }

    public MaterialBean getLoad() {
        return load;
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

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public long getProductPriceAmountMicros() {
        return productPriceAmountMicros;
    }

    public void setProductPriceAmountMicros(long productPriceAmountMicros) {
        this.productPriceAmountMicros = productPriceAmountMicros;
    }

    @Override
    public String toString() {
        // toString leaves out icon, load and productPriceAmountMicros, so logs show neither the
        // images nor the micros amount.
        return "ProductBean{commodityKey='" + commodityKey + "', commodityType=" + commodityType
                + ", commodityName='" + commodityName + "', commodityPrice=" + commodityPrice
                + ", currencyType='" + currencyType + "', productPrice='" + productPrice
                + "', productCurrency='" + productCurrency + "', productName='" + productName
                + "', formattedPrice='" + formattedPrice + "'}";
    }
}
