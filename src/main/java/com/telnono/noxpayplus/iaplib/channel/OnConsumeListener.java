/*
 * Callback for IPay.consumePurchase: onSuccess, or onFailed with a code and message.
 */
package com.telnono.noxpayplus.iaplib.channel;

public interface OnConsumeListener {
    void onSuccess();

    void onFailed(int code, String message);
}
