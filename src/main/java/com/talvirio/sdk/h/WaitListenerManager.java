package com.talvirio.sdk.h;

import com.talvirio.sdk.export.listener.OnWaitListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The waiters: one listener per placement, registered until an ad for it is cached and it is
 * released.
 */
public class WaitListenerManager {
    private static WaitListenerManager instance;
    private final Map<String, OnWaitListener> waiters = new HashMap<>();

    public static WaitListenerManager getInstance() {
        if (instance == null) {
            instance = new WaitListenerManager();
        }
        return instance;
    }

    public OnWaitListener getWaitListener(String placementId) {
        return waiters.get(placementId);
    }

    /**
     * Releases the placement's waiter.
     */
    public void removeWaitListener(String placementId) {
        waiters.remove(placementId);
    }

    /**
     * Registers the placement's waiter, replacing an earlier one.
     */
    public void setWaitListener(String placementId, OnWaitListener listener) {
        waiters.put(placementId, listener);
    }
}
