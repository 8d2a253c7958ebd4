/*
 * Callback for a payment result of type T, with a ResponseCode-annotated code.
 */
package com.telnono.noxpayplus.iaplib.channel;

public interface GooglePayResultListener<T> {
    void payResult(@ResponseCode int responseCode, T payResult);
}
