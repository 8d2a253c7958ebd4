package com.talvirio.sdk.ads.configration;

import com.talvirio.sdk.crazycache.config.PlacementStore;
import com.talvirio.sdk.entity.PlacementEntity;

/**
 * The placements known from load requests; it reads the placement store (PlacementStore).
 */
public class AdPlacementManager {
    private static AdPlacementManager instance;

    public static AdPlacementManager getInstance() {
        if (instance == null) {
            instance = new AdPlacementManager();
        }
        return instance;
    }

    /**
     * The native placement paired with a banner placement: "p1" gives "native_banner_p1".
     */
    public String assembleNativeBannerPlacementId(String placementId) {
        return "native_banner_" + placementId;
    }

    public PlacementEntity getPlacement(String placementId) {
        return PlacementStore.getInstance().getPlacement(placementId);
    }
}
