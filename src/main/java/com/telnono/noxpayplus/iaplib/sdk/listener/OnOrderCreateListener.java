/*
 * Result of RequestManager.createOrder: the server's order, or the failure.
 */
package com.telnono.noxpayplus.iaplib.sdk.listener;

import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;

public interface OnOrderCreateListener {
    void onSuccess(OrderBean orderBean);

    void onFailed(int code, String message);
}
