package com.talvirio.sdk.h;

import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdUnitManager;
import com.talvirio.sdk.ads.entity.AppOpenAd;
import com.talvirio.sdk.ads.entity.BannerAd;
import com.talvirio.sdk.ads.entity.InterstitialAd;
import com.talvirio.sdk.ads.entity.NativeAd;
import com.talvirio.sdk.ads.entity.RewardedVideoAd;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.j.a_2;

/**
 * The loader: one load of a placement through the adapter AdUnitManager finds for
 * "<source>Mediation", from the placement's ad unit for that source. It first records the request
 * in the placement store (a banner request carries no native type: -1 is recorded). Without an
 * adapter or an ad unit the load fails at once.
 */
public class m_2 {
    public static final int CODE_NO_ADAPTER = 2007;
    public static final int CODE_NO_AD_UNIT = 2008;

    public void a(String source, String placementId, SDKBidResponseEntity entity, boolean isRetry, n_2<AppOpenAd> callback) {
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_APP_OPEN, null, -1, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterAppOpenAd(adUnitId(placementId, source), placementId, entity, callback);
        }
    }

    public void b(String source, String placementId, SDKBidResponseEntity entity, boolean isRetry, n_2<InterstitialAd> callback) {
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_INTERSTITIAL, null, -1, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterInterstitialAd(adUnitId(placementId, source), placementId, entity, callback);
        }
    }

    public void a(String source, int nativeType, AdSize adSize, String placementId, SDKBidResponseEntity entity, boolean isRetry, n_2<NativeAd> callback) {
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_NATIVE, adSize, nativeType, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterNativeAd(adUnitId(placementId, source), placementId, nativeType, adSize, entity, callback);
        }
    }

    public void c(String source, String placementId, SDKBidResponseEntity entity, boolean isRetry, n_2<RewardedVideoAd> callback) {
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_REWARDED, null, -1, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterRewardedVideo(adUnitId(placementId, source), placementId, entity, callback);
        }
    }

    public void a(String source, AdSize adSize, String placementId, SDKBidResponseEntity entity, boolean isRetry, n_2<BannerAd> callback) {
        AbstractAdapter adapter = start(source, placementId, PlacementEntity.AD_TYPE_BANNER, adSize, -1, isRetry, callback);
        if (adapter != null) {
            adapter.loadAdapterBannerAd(adUnitId(placementId, source), placementId, adSize, entity, callback);
        }
    }

    /**
     * Records the request and gives the adapter to load with, or fails the callback and gives null.
     */
    private AbstractAdapter start(String source, String placementId, int adType, AdSize adSize, int nativeType, boolean isRetry, n_2<?> callback) {
        a_2.b("[Loader] work for pid:" + placementId + ",load adType:" + adType + ",source:" + source + ",retry:" + isRetry);
        com.talvirio.sdk.crazycache.config.a_2.c().b(placementId, adType, adSize, nativeType, source);
        AbstractAdapter adapter = AdUnitManager.getInstance().getAvailableAdapter(source + "Mediation");
        if (adapter == null) {
            callback.onExecutorFailed(CODE_NO_ADAPTER, "no adapter for " + source);
            return null;
        }
        if (TextUtils.isEmpty(adUnitId(placementId, source))) {
            callback.onExecutorFailed(CODE_NO_AD_UNIT, "no ad unit for " + placementId);
            return null;
        }
        return adapter;
    }

    private String adUnitId(String placementId, String source) {
        AdUnitEntity adUnit = com.talvirio.sdk.crazycache.config.a_2.c().a(placementId, source);
        return adUnit != null ? adUnit.getAdUnitId() : null;
    }
}
