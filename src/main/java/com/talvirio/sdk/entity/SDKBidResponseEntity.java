package com.talvirio.sdk.entity;

import com.talvirio.sdk.export.entity.AdSize;

/**
 * One bid of the bid step for a placement: what was bid for (format, branch, size), so that it
 * can be bid again.
 */
public class SDKBidResponseEntity {
    private final int format;
    private final String source;
    private final AdSize adSize;

    public SDKBidResponseEntity(int format, String source, AdSize adSize) {
        this.format = format;
        this.source = source;
        this.adSize = adSize;
    }

    public int getFormat() {
        return format;
    }

    public String getSource() {
        return source;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}
