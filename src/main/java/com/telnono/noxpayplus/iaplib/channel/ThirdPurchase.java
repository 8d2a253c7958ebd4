/*
 * Channel-neutral record of one store purchase, pairing the store's order number, raw data and
 * native object with the local order number, user, placement and status.
 */
package com.telnono.noxpayplus.iaplib.channel;

public class ThirdPurchase {

    private String placementId;
    private String id;
    private String thirdOrderNum;
    /**
     * Typed Object so any channel can keep its native purchase here; readers must cast it back to
     * whatever type their channel stored.
     */
    private Object thirdOrder;
    /**
     * Plain String; nothing here restricts it to the PayType constants.
     */
    private String payType;
    private String userId;
    private String orderNum;
    private String purchaseData;
    /**
     * Primitive int, so an unset status reads 0, the value of OrderStatus.INVALID.
     */
    private int orderStatus;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThirdOrderNum() {
        return thirdOrderNum;
    }

    public void setThirdOrderNum(String thirdOrderNum) {
        this.thirdOrderNum = thirdOrderNum;
    }

    public Object getThirdOrder() {
        return thirdOrder;
    }

    public void setThirdOrder(Object thirdOrder) {
        this.thirdOrder = thirdOrder;
    }

    /**
     * Prints every field, including purchaseData in full and thirdOrder through its own toString,
     * so logging this object writes the raw purchase to the log.
     */
    @Override
    public String toString() {
        return "ThirdPurchase{" +
                "placementId='" + placementId + '\'' +
                ", id='" + id + '\'' +
                ", thirdOrderNum='" + thirdOrderNum + '\'' +
                ", thirdOrder=" + thirdOrder +
                ", payType='" + payType + '\'' +
                ", userId='" + userId + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", purchaseData='" + purchaseData + '\'' +
                ", orderStatus=" + orderStatus +
                '}';
    }
}
