/*
 * The pay server's record of an order paid through a store transaction, as the lost-order query
 * returns it.
 */
package com.telnono.noxpayplus.iaplib.sdk.entity;

/**
 * Read-only record: it has getters only, with no setters or constructor arguments, so the code
 * here never sets its fields. An unfilled instance returns null for each String and 0 for endTime.
 */
public class ThirdOrderInfo {
    private String orderNum;
    private String originTransactionId;
    private String telnonoProductId;
    private String telnonoProductName;
    private long endTime;

    public String getOrderNum() {
        return orderNum;
    }

    public String getOriginTransactionId() {
        return originTransactionId;
    }

    public String getTelnonoProductId() {
        return telnonoProductId;
    }

    public String getTelnonoProductName() {
        return telnonoProductName;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        // telnonoProductName is not printed.
        return "ThirdOrderInfo{orderNum='" + orderNum + "', originTransactionId='" + originTransactionId
                + "', telnonoProductId='" + telnonoProductId + "', endTime=" + endTime + "}";
    }
}
