package com.talvirio.sdk.crazycache.entity;

import com.talvirio.sdk.export.entity.AdSize;

/**
 * What the last load request of a placement asked for, so a reload can ask again.
 */
public class ConfigRequestTempEntity {
    private final String placementId;
    private final AdSize adSize;
    private final int nativeType;
    private final String branch;

    public ConfigRequestTempEntity(String placementId, AdSize adSize, int nativeType, String branch) {
        this.placementId = placementId;
        this.adSize = adSize;
        this.nativeType = nativeType;
        this.branch = branch;
    }

    public String getPlacementId() {
        return placementId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public int getNativeType() {
        return nativeType;
    }

    public String getBranch() {
        return branch;
    }
}
