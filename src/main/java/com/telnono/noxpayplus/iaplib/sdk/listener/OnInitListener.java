/*
 * Result of PaySdk init.
 */
package com.telnono.noxpayplus.iaplib.sdk.listener;

public interface OnInitListener {
    void onInitSuccess();

    void onInitFailed(int code, String message);
}
