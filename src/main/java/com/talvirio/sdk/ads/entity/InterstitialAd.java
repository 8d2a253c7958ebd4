package com.talvirio.sdk.ads.entity;

/**
 * Also names the mediation network that served the ad and the network (and its ad unit id) that
 * actually filled it.
 */
public class InterstitialAd extends NoxAd {
    private final String networkSourceName;
    private final String realSourceName;
    private final String realSourceId;

    public InterstitialAd(String adId, String sourceId, double revenue, String networkSourceName, String realSourceName, String realSourceId) {
        super(adId, sourceId, revenue);
        this.networkSourceName = networkSourceName;
        this.realSourceName = realSourceName;
        this.realSourceId = realSourceId;
    }

    public String getNetworkSourceName() {
        return networkSourceName;
    }

    public String getRealSourceName() {
        return realSourceName;
    }

    public String getRealSourceId() {
        return realSourceId;
    }
}
