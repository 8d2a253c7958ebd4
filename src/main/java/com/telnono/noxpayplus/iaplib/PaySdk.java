/*
 * The SDK object apps call: PaySdk.getInstance() is the one IPaySdk (a PaySdkImpl) and holds the
 * PayOptions the app sets before init.
 */
package com.telnono.noxpayplus.iaplib;

import com.telnono.noxpayplus.iaplib.sdk.PaySdkImpl;

public class PaySdk extends PaySdkImpl {
    private static PaySdk instance;

    private final PayOptions payOptions = new PayOptions();

    public static synchronized PaySdk getInstance() {
        if (instance == null) {
            instance = new PaySdk();
        }
        return instance;
    }

    public PayOptions getPayOptions() {
        return payOptions;
    }
}
