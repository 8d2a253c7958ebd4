/*
 * Holds one placement's ad type code, set once at construction and read back unchanged; nothing
 * checks that it is one of the listed constants.
 */
package com.talvirio.sdk.entity;

/**
 * A placement's ad type: 2 native, 3 rewarded, 4 banner, 5 interstitial, 7 app open.
 */
public class PlacementEntity {
    public static final int AD_TYPE_NATIVE = 2;
    public static final int AD_TYPE_REWARDED = 3;
    public static final int AD_TYPE_BANNER = 4;
    public static final int AD_TYPE_INTERSTITIAL = 5;
    public static final int AD_TYPE_APP_OPEN = 7;

    private final int adType;

    public PlacementEntity(int adType) {
        this.adType = adType;
    }

    public int getAdType() {
        return adType;
    }
}
