package com.talvirio.sdk.h;

import com.talvirio.sdk.export.listener.OnWaitListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The waiters: one listener per placement, registered until an ad for it is cached and it is
 * released.
 */
public class g_2 {
    private static g_2 instance;
    private final Map<String, OnWaitListener> waiters = new HashMap<>();

    public static g_2 a() {
        if (instance == null) {
            instance = new g_2();
        }
        return instance;
    }

    public OnWaitListener a(String placementId) {
        return waiters.get(placementId);
    }

    /**
     * Releases the placement's waiter.
     */
    public void b(String placementId) {
        waiters.remove(placementId);
    }

    /**
     * Registers the placement's waiter, replacing an earlier one.
     */
    public void c(String placementId, OnWaitListener listener) {
        waiters.put(placementId, listener);
    }
}
