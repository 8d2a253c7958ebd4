/*
 * The pay server's check-up of a purchase: status 0 accepts it; a subscription also gets its end
 * time. The order number, placement and product are the server's order.
 */
package com.telnono.noxpayplus.iaplib.order.entity;

public class OrderCheckUpInfo {
    private int status;
    private long endTime;
    private String orderNum;
    private String placementKey;
    private String productKey;

    public int getStatus() {
        return status;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getPlacementKey() {
        return placementKey;
    }

    public String getProductKey() {
        return productKey;
    }

    @Override
    public String toString() {
        return "OrderCheckUpInfo{status=" + status + ", endTime=" + endTime + ", orderNum='" + orderNum
                + "', placementKey='" + placementKey + "', productKey='" + productKey + "'}";
    }
}
