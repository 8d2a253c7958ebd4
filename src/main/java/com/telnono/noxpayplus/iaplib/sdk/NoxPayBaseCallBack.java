/*
 * PayManager's report of each payment event to PaySdkImpl: a result code, a message and the order.
 */
package com.telnono.noxpayplus.iaplib.sdk;

import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;

public interface NoxPayBaseCallBack {
    void queryResult(int code, String msg, OrderBean bean);
}
