/*
 * Reads and writes int values in one private SharedPreferences file; putInt saves asynchronously
 * with apply, and getInt returns defaultValue for a missing key.
 */
package com.talvirio.sdk.utils;

import android.content.Context;

public class SpUtil {
    private static final String SP_NAME = "telnono_sdk";

    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
