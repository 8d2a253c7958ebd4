/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package com.talvirio.sdk.j;

import android.util.Log;

public class ALog {

    public static void d(String msg) {
        Log.d("telnono", msg);
    }
}
