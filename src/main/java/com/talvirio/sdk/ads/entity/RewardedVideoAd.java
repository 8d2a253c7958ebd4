/*
 * A rewarded video an adapter loaded; it adds nothing to NoxAd.
 */
package com.talvirio.sdk.ads.entity;

public class RewardedVideoAd extends NoxAd {

    public RewardedVideoAd(String adId, String sourceId, double revenue) {
        super(adId, sourceId, revenue);
    }
}
