/*
 * A local order record kept until its purchase is finished: placement, user, the store's purchase
 * data and transaction id, the server's order number, the order as JSON, and its status.
 */
package com.telnono.noxpayplus.iaplib.sdk.sql.dao;

/**
 * Value object for one row of the local order table. The constructor sets all seven fields in the
 * same order that LoseOrderMgr reads the columns back. Only purchaseData and orderData can change
 * afterwards, so the placement, user, transaction id, order number and status stay as they were
 * built.
 */
public class LoseOrder {
    private String placementId;
    private String userId;
    private String purchaseData;
    private String transactionId;
    private String orderNum;
    private String orderData;
    private int orderStatus;

    public LoseOrder(String placementId, String userId, String purchaseData, String transactionId,
                     String orderNum, String orderData, int orderStatus) {
        this.placementId = placementId;
        this.userId = userId;
        this.purchaseData = purchaseData;
        this.transactionId = transactionId;
        this.orderNum = orderNum;
        this.orderData = orderData;
        this.orderStatus = orderStatus;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    /**
     * A change made here lives only in this object until it is written back, for example through
     * LoseOrderMgr.updateOrder.
     */
    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getOrderData() {
        return orderData;
    }

    public void setOrderData(String orderData) {
        this.orderData = orderData;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    @Override
    public String toString() {
        // orderData is printed in full, while purchaseData is left out.
        return "LoseOrder{placementId='" + placementId + "', userId='" + userId + "', transactionId='"
                + transactionId + "', orderNum='" + orderNum + "', orderStatus=" + orderStatus
                + ", orderData='" + orderData + "'}";
    }
}
