/*
 * Integer order-status constants grouped in an annotation type; zero is INVALID.
 */
package com.telnono.noxpayplus.iaplib.channel;

public @interface OrderStatus {
    int INVALID = 0;//无效订单
    int SUCCESS = 1;//支付成功
    int FAIL = 2;//支付失败
    int PAYED = 3;//已付款

}
