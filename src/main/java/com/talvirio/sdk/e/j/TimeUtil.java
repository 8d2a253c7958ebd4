package com.talvirio.sdk.e.j;

/**
 * Time checks.
 */
public class TimeUtil {

    /**
     * True while fewer than the given seconds have passed since time (epoch milliseconds), i.e.
     * what was made at time is still fresh.
     */
    public static boolean isWithinSeconds(long time, long seconds) {
        return System.currentTimeMillis() - time < seconds * 1000L;
    }
}
