package com.talvirio.sdk.entity;

/**
 * The network ad unit a placement loads from.
 */
public class AdUnitEntity {
    private String adUnitId;

    public AdUnitEntity(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
