package com.talvirio.sdk.crazycache.config;

import android.text.TextUtils;

import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.rcconfig.RCConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The placement store: what each placement's last load request recorded (ad type, size, native
 * type, branch), and the ad unit each placement loads from per branch. AdPlacementManager reads
 * the same store.
 */
public class PlacementStore {
    private static PlacementStore instance;
    private final Map<String, PlacementEntity> placements = new HashMap<>();
    private final Map<String, ConfigRequestTempEntity> requests = new HashMap<>();
    private final Map<String, AdUnitEntity> adUnits = new HashMap<>();

    public static PlacementStore getInstance() {
        if (instance == null) {
            instance = new PlacementStore();
        }
        return instance;
    }

    /**
     * The ad unit the placement loads from with this branch, from remote config (filled for the
     * placement by RCConfigManager.isABTestThirdMediationBranch); "native_banner_" placements use
     * the native-banner settings. Null when the configured source is another branch or no ad unit
     * is configured. The entity is kept, so a change made to it reaches the loader.
     */
    public AdUnitEntity getAdUnit(String placementId, String source) {
        String key = placementId + "|" + source;
        AdUnitEntity adUnit = adUnits.get(key);
        if (adUnit == null) {
            RCConfigManager rcConfigManager = RCConfigManager.getInstance();
            String adUnitId;
            if (placementId.startsWith("native_banner_")) {
                adUnitId = TextUtils.equals(source, rcConfigManager.getRCConfigNativeBannerSource(placementId)) ? rcConfigManager.getRCConfigNativeBannerAdUnitId(placementId) : null;
            } else {
                adUnitId = TextUtils.equals(source, rcConfigManager.getRCConfigSource(placementId)) ? rcConfigManager.getRCConfigAdUnitId(placementId) : null;
            }
            if (!TextUtils.isEmpty(adUnitId)) {
                adUnit = new AdUnitEntity(adUnitId);
                adUnits.put(key, adUnit);
            }
        }
        return adUnit;
    }

    /**
     * Records a load request of the placement.
     */
    public void recordRequest(String placementId, int adType, AdSize adSize, int nativeType, String branch) {
        placements.put(placementId, new PlacementEntity(adType));
        requests.put(placementId, new ConfigRequestTempEntity(placementId, adSize, nativeType, branch));
    }

    public PlacementEntity getPlacement(String placementId) {
        return placements.get(placementId);
    }

    public ConfigRequestTempEntity getRequestConfig(String placementId) {
        return requests.get(placementId);
    }

    /**
     * The branch of the placement's last load request.
     */
    public String getBranch(String placementId) {
        ConfigRequestTempEntity request = requests.get(placementId);
        return request != null ? request.getBranch() : null;
    }
}
