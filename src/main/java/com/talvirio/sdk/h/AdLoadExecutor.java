/*
 * Each public load method follows the same order. start logs the request, records it, then checks
 * for an adapter and an ad unit; on either miss it fails the callback and returns null. Only when
 * both are present does the method hand the adapter the ad unit id, the bid entity and the
 * callback, and from then on the adapter reports the result through that callback.
 */
package com.talvirio.sdk.h;

import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdUnitManager;
import com.talvirio.sdk.ads.entity.AppOpenAd;
import com.talvirio.sdk.ads.entity.BannerAd;
import com.talvirio.sdk.ads.entity.InterstitialAd;
import com.talvirio.sdk.ads.entity.NativeAd;
import com.talvirio.sdk.ads.entity.RewardedVideoAd;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.crazycache.config.PlacementStore;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.j.ALog;

/**
 * The loader: one load of a placement through the adapter AdUnitManager finds for
 * "<source>Mediation", from the placement's ad unit for that source. It first records the request
 * in the placement store (a banner request carries no native type: -1 is recorded). Without an
 * adapter or an ad unit the load fails at once.
 */
public class AdLoadExecutor {
    /**
     * Passed to onExecutorFailed when AdUnitManager returns no adapter for the source's mediation
     * name.
     */
    public static final int CODE_NO_ADAPTER = 2007;
    /**
     * Passed to onExecutorFailed when the placement has no ad unit for the source, or its id is
     * empty.
     */
    public static final int CODE_NO_AD_UNIT = 2008;

    public void loadAppOpenAd(String source, String placementId, SDKBidResponseEntity entity, boolean isRetry, OnExecutorListener<AppOpenAd> callback) {
        // App open carries no size or native type, so null and -1 are recorded in the store.
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_APP_OPEN, null, -1, isRetry, callback);
        if (adapter != null) {
            // The ad unit id is looked up a second time here; start has already rejected a null or
            // empty one.
            adapter.loadAdapterAppOpenAd(adUnitId(placementId, source), placementId, entity, callback);
        }
    }

    public void loadInterstitialAd(String source, String placementId, SDKBidResponseEntity entity, boolean isRetry, OnExecutorListener<InterstitialAd> callback) {
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_INTERSTITIAL, null, -1, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterInterstitialAd(adUnitId(placementId, source), placementId, entity, callback);
        }
    }

    public void loadNativeAd(String source, int nativeType, AdSize adSize, String placementId, SDKBidResponseEntity entity, boolean isRetry, OnExecutorListener<NativeAd> callback) {
        // Native is the only type that records a real nativeType; banner records its size but -1.
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_NATIVE, adSize, nativeType, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterNativeAd(adUnitId(placementId, source), placementId, nativeType, adSize, entity, callback);
        }
    }

    public void loadRewardedVideo(String source, String placementId, SDKBidResponseEntity entity, boolean isRetry, OnExecutorListener<RewardedVideoAd> callback) {
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_REWARDED, null, -1, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterRewardedVideo(adUnitId(placementId, source), placementId, entity, callback);
        }
    }

    public void loadBannerAd(String source, AdSize adSize, String placementId, SDKBidResponseEntity entity, boolean isRetry, OnExecutorListener<BannerAd> callback) {
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_BANNER, adSize, -1, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterBannerAd(adUnitId(placementId, source), placementId, adSize, entity, callback);
        }
    }

    /**
     * Records the request and gives the adapter to load with, or fails the callback and gives null.
     */
    private AbstractAdapter start(String source, String placementId, int adType, AdSize adSize, int nativeType, boolean isRetry, OnExecutorListener<?> callback) {
        ALog.d("[Loader] work for pid:" + placementId + ",load adType:" + adType + ",source:" + source + ",retry:" + isRetry);
        // The request is recorded before the adapter and ad unit checks, so a request that then
        // fails is still in the store.
        PlacementStore.getInstance().recordRequest(placementId, adType, adSize, nativeType, source);
        // The adapter key is the source with "Mediation" appended; for example, source "src" looks
        // up "srcMediation".
        AbstractAdapter adapter = AdUnitManager.getInstance().getAvailableAdapter(source + "Mediation");
        if (adapter == null) {
            // The failure is reported synchronously on the caller's thread, before any adapter
            // work starts.
            callback.onExecutorFailed(CODE_NO_ADAPTER, "no adapter for " + source);
            return null;
        }
        // TextUtils.isEmpty covers both a missing AdUnitEntity, which gives null, and an entity
        // whose id is empty.
        if (TextUtils.isEmpty(adUnitId(placementId, source))) {
            callback.onExecutorFailed(CODE_NO_AD_UNIT, "no ad unit for " + placementId);
            return null;
        }
        return adapter;
    }

    private String adUnitId(String placementId, String source) {
        // Returns null when the store holds no ad unit for this placement and source pair.
        AdUnitEntity adUnit = PlacementStore.getInstance().getAdUnit(placementId, source);
        return adUnit != null ? adUnit.getAdUnitId() : null;
    }
}
