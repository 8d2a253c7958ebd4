/*
 * The pay server's answer to the lost-order query: the orders it knows for the given transactions.
 */
package com.telnono.noxpayplus.iaplib.sdk.entity;

import java.util.ArrayList;
import java.util.List;

public class ThirdOrderInfoWrapper {
    private int code;
    private String msg;
    private List<ThirdOrderInfo> list = new ArrayList<>();

    public List<ThirdOrderInfo> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "ThirdOrderInfoWrapper{code=" + code + ", msg='" + msg + "', list=" + list + "}";
    }
}
