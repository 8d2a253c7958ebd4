/*
 * The SDK's key/value store in the app's SharedPreferences.
 */
package com.telnono.noxpayplus.iaplib.utils;

import android.content.Context;

import com.telnono.noxpayplus.iaplib.system.SystemContext;

public class SPUtils {
    private static final String SP_NAME = "noxpay_sdk";
    /**
     * Holds no state, so any instance writes to the same preferences file.
     */
    private static SPUtils instance;

    public static SPUtils getInstance() {
        if (instance == null) {
            instance = new SPUtils();
        }
        return instance;
    }

    public void put(String key, String value) {
        // Throws if SystemContext's context is not set yet. apply writes asynchronously and
        // reports no failure.
        SystemContext.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
