/*
 * A payment channel's report of a purchase event: a result code, a message and the store purchase.
 */
package com.telnono.noxpayplus.iaplib.sdk.pay;

import com.telnono.noxpayplus.iaplib.channel.ThirdPurchase;

public interface ThirdPayResultListener {
    void onPayResult(int code, String message, ThirdPurchase thirdPurchase);
}
