package com.talvirio.sdk.export.listener;

/**
 * Hears once that an ad for the placement it waits on is cached.
 */
public interface OnWaitListener {

    void waitBack(String placementId);
}
