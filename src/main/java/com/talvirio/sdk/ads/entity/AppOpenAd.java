/*
 * An app-open ad an adapter loaded; it adds nothing to NoxAd.
 */
package com.talvirio.sdk.ads.entity;

public class AppOpenAd extends NoxAd {

    public AppOpenAd(String adId, String sourceId, double revenue) {
        super(adId, sourceId, revenue);
    }
}
