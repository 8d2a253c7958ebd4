package com.talvirio.sdk.j;

import android.util.Log;

/**
 * The mediation helper's log line.
 */
public class a_2 {

    public static void b(String msg) {
        Log.d("telnono", msg);
    }
}
