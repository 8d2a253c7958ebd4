/*
 * An order of the purchase flow: the server's order number, the store's transaction, and the
 * placement, product and user it is for. Stored locally as JSON (toJsonString / parseOrderBean).
 */
package com.telnono.noxpayplus.iaplib.order.entity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Gson fills these fields by name. RequestManager.createOrder reads the server's data object into
 * this class, then sets the placement, product and user fields from local values.
 */
public class OrderBean {
    /**
     * The server's order number, sent back as orderNum when checkUpOrder verifies a store
     * purchase.
     */
    private String orderNum;
    private String thirdOrderNum;
    private String userId;
    private String placementId;
    /**
     * Set by createOrder from the placement's show type.
     */
    private int placementType;
    private String productId;
    private String productName;
    /**
     * The product's commodity type, as createOrder copies it from the configured product.
     */
    private int productType;
    /**
     * The product's configured price, a double in the unit named by currency.
     */
    private double price;
    private String currency;
    /**
     * createOrder sets this to "" when startPay got no PayParams.
     */
    private String developerExtra;
    /**
     * A subscription's end time in milliseconds; 0 for one-time products.
     */
    private long endTime;

    /**
     * Returns null for an empty or unreadable string.
     */
    public static OrderBean parseOrderBean(String json) {
        // Only JsonParseException is caught; its syntax-error subclass covers malformed JSON.
        try {
            return new Gson().fromJson(json, OrderBean.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every non-transient field is written, so parseOrderBean of the result rebuilds an equal
     * order. Gson by default leaves out null fields.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getThirdOrderNum() {
        return thirdOrderNum;
    }

    public void setThirdOrderNum(String thirdOrderNum) {
        this.thirdOrderNum = thirdOrderNum;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getPlacementType() {
        return placementType;
    }

    public void setPlacementType(int placementType) {
        this.placementType = placementType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDeveloperExtra() {
        return developerExtra;
    }

    public void setDeveloperExtra(String developerExtra) {
        this.developerExtra = developerExtra;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // The output is the class name followed by the JSON, for example
        // OrderBean{"orderNum":"A1","price":1.99}.
        return "OrderBean" + toJsonString();
    }
}
