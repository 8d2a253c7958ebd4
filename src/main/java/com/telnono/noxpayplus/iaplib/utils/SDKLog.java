/*
 * Writes verbose-level log lines under one fixed logcat tag, optionally prefixed with a caller
 * tag.
 */
package com.telnono.noxpayplus.iaplib.utils;

import android.util.Log;

public class SDKLog {

    public static void log(String tag, String content) {
        Log.v("NoxPaySdk", tag + " " + content);
    }

    public static void log(String content) {
        Log.v("NoxPaySdk", content);
    }

    public static boolean isDebug() {
        return false;
    }

}
