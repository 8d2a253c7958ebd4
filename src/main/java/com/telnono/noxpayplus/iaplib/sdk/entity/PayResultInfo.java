/*
 * A successful purchase as the app receives it in onPaySuccess.
 */
package com.telnono.noxpayplus.iaplib.sdk.entity;

/**
 * Placement, product, name, order number and extra are fixed at construction. productType and
 * endTime are filled in afterwards through their setters.
 */
public class PayResultInfo {
    private final String placementId;
    private final String productId;
    private final String productName;
    private final String orderNum;
    private final String developerExtra;
    /**
     * Starts at 0 until setProductType is called.
     */
    private int productType;
    /**
     * A subscription's end time in milliseconds; 0 for one-time products.
     */
    private long endTime;

    /**
     * Takes only the fields known when the order completes; productType and endTime stay 0 until
     * set.
     */
    public PayResultInfo(String placementId, String productId, String productName, String orderNum, String developerExtra) {
        this.placementId = placementId;
        this.productId = productId;
        this.productName = productName;
        this.orderNum = orderNum;
        this.developerExtra = developerExtra;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getDeveloperExtra() {
        return developerExtra;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // Lists every field, including those still at their default of 0.
        return "PayResultInfo{placementId='" + placementId + "', productId='" + productId + "', productName='"
                + productName + "', orderNum='" + orderNum + "', developerExtra='" + developerExtra
                + "', productType=" + productType + ", endTime=" + endTime + "}";
    }
}
