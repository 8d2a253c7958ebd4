/*
 * Carries one completed store purchase: the store's raw purchase fields, linked to the local order
 * and the placement it was bought from. Values come in through one of two constructors and can be
 * replaced later through setters; nothing here validates or derives them, so every getter returns
 * exactly what was last stored, null included.
 */
package com.telnono.noxpayplus.iaplib.channel.google;

import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;

public class GooglePayResultInfo {

    private String orderNum;
    private String purchaseData;
    private String originTransactionId;
    private String transactionId;
    private String purchaseToken;
    /**
     * Left null by the nine-argument constructor; only the ten-argument constructor or
     * setDeveloperPayload fills it.
     */
    private String developerPayload;
    /**
     * Plain int; nothing here checks it against GoogleSkuType's codes.
     */
    private int skuType;
    private String signature;
    /**
     * Local order this result belongs to; it can be swapped later through setOrderBean.
     */
    private OrderBean orderBean;
    /**
     * Set by both constructors, yet left out of toString.
     */
    private String placementId;

    /**
     * Most parameters are Strings, so the compiler cannot catch swapped arguments; here signature
     * directly follows purchaseToken, while the other constructor puts developerPayload between
     * them.
     */
    public GooglePayResultInfo(String placementId, int skuType, String orderNum, String purchaseData, String originTransactionId, String transactionId, String purchaseToken, String signature, OrderBean orderBean) {
        this.placementId = placementId;
        this.skuType = skuType;
        this.orderNum = orderNum;
        this.purchaseData = purchaseData;
        this.originTransactionId = originTransactionId;
        this.transactionId = transactionId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.orderBean = orderBean;
    }

    /**
     * Same as the nine-argument constructor plus developerPayload, which sits between
     * purchaseToken and signature.
     */
    public GooglePayResultInfo(String placementId, int skuType, String orderNum, String purchaseData, String originTransactionId, String transactionId, String purchaseToken, String developerPayload, String signature, OrderBean orderBean) {
        this.placementId = placementId;
        this.skuType = skuType;
        this.orderNum = orderNum;
        this.purchaseData = purchaseData;
        this.originTransactionId = originTransactionId;
        this.transactionId = transactionId;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        this.signature = signature;
        this.orderBean = orderBean;
    }

    public OrderBean getOrderBean() {
        return orderBean;
    }

    public void setOrderBean(OrderBean orderBean) {
        this.orderBean = orderBean;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getSkuType() {
        return skuType;
    }

    public void setSkuType(int skuType) {
        this.skuType = skuType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public String getOriginTransactionId() {
        return originTransactionId;
    }

    public void setOriginTransactionId(String originTransactionId) {
        this.originTransactionId = originTransactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Omits orderBean and placementId but prints purchaseData, token and signature in full, so
     * logs carry the raw purchase without the local order.
     */
    @Override
    public String toString() {
        return "GooglePayResultInfo{" +
                "orderNum='" + orderNum + '\'' +
                ", purchaseData='" + purchaseData + '\'' +
                ", originTransactionId='" + originTransactionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", skuType=" + skuType +
                ", signature='" + signature + '\'' +
                '}';
    }
}
