/*
 * A store product as the payment channel reports it: id, title and prices.
 */
package com.telnono.noxpayplus.iaplib.channel;

/**
 * Every field starts null, or 0 for productPriceAmountMicros, until its setter runs, and no setter
 * validates or converts its value.
 */
public class ThirdProduct {
    private String id;
    private String name;
    /**
     * The price in micros, as a string.
     */
    private String price;
    private String currency;
    private String formattedPrice;
    /**
     * Kept apart from the price string, so the two can disagree if only one of their setters is
     * called.
     */
    private long productPriceAmountMicros;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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
}
