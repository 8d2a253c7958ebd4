/*
 * The pay server's answer to an order check-up.
 */
package com.telnono.noxpayplus.iaplib.order.entity;

public class OrderCheckWrapper {
    private int code;
    private String msg;
    private OrderCheckUpInfo data;

    public OrderCheckUpInfo getData() {
        return data;
    }

    @Override
    public String toString() {
        return "OrderCheckWrapper{code=" + code + ", msg='" + msg + "', data=" + data + "}";
    }
}
