/*
 * A loaded banner ad; beyond NoxAd it keeps its requested size, which stays null until setAdSize
 * is called.
 */
package com.talvirio.sdk.ads.entity;

import com.talvirio.sdk.export.entity.AdSize;

public class BannerAd extends NoxAd {
    private AdSize adSize;

    public BannerAd(String adId, String sourceId, double revenue) {
        super(adId, sourceId, revenue);
    }

    /**
     * The size the banner was requested with.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }
}
