/*
 * A native ad an adapter loaded; it adds nothing to NoxAd.
 */
package com.talvirio.sdk.ads.entity;

public class NativeAd extends NoxAd {

    public NativeAd(String adId, String sourceId, double revenue) {
        super(adId, sourceId, revenue);
    }
}
