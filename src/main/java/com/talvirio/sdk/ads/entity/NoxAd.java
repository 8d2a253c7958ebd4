package com.talvirio.sdk.ads.entity;

/**
 * An ad an adapter loaded: its id at the network, the ad unit (source) id it was loaded for, its
 * revenue per impression, and when it was loaded (epoch milliseconds). Pulling a cached ad hands
 * out a clone.
 */
public class NoxAd implements Cloneable {
    private final String adId;
    private final String sourceId;
    private final double revenue;
    private final long createTime;

    public NoxAd(String adId, String sourceId, double revenue) {
        this.adId = adId;
        this.sourceId = sourceId;
        this.revenue = revenue;
        this.createTime = System.currentTimeMillis();
    }

    public String getAdId() {
        return adId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public double getRevenue() {
        return revenue;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public NoxAd clone() {
        try {
            return (NoxAd) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
