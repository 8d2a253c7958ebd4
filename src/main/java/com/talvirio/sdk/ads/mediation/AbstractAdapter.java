package com.talvirio.sdk.ads.mediation;

import com.talvirio.sdk.ads.entity.AppOpenAd;
import com.talvirio.sdk.ads.entity.BannerAd;
import com.talvirio.sdk.ads.entity.InterstitialAd;
import com.talvirio.sdk.ads.entity.NativeAd;
import com.talvirio.sdk.ads.entity.RewardedVideoAd;
import com.talvirio.sdk.ads.listener.OnInterstitialShowListener;
import com.talvirio.sdk.ads.openads.listener.OnAppOpenAdsShowListener;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.h.OnExecutorListener;

/**
 * A mediation adapter: it loads ads of one network for an ad unit id and shows them. AdUnitManager
 * finds the app's adapters by name. Loads answer through the callback with the loaded ad; shows
 * answer through the show listener.
 */
public abstract class AbstractAdapter {

    public abstract void loadAdapterAppOpenAd(String adUnitId, String placementId, SDKBidResponseEntity bid, OnExecutorListener<AppOpenAd> callback);

    public abstract void loadAdapterBannerAd(String adUnitId, String placementId, AdSize adSize, SDKBidResponseEntity bid, OnExecutorListener<BannerAd> callback);

    public abstract void loadAdapterInterstitialAd(String adUnitId, String placementId, SDKBidResponseEntity bid, OnExecutorListener<InterstitialAd> callback);

    public abstract void loadAdapterNativeAd(String adUnitId, String placementId, int nativeType, AdSize adSize, SDKBidResponseEntity bid, OnExecutorListener<NativeAd> callback);

    public abstract void loadAdapterRewardedVideo(String adUnitId, String placementId, SDKBidResponseEntity bid, OnExecutorListener<RewardedVideoAd> callback);

    public abstract boolean isAdapterAppOpenAdAvailable(String adId);

    public abstract boolean isAdapterInterstitialAvailable(String adId, String placementId);

    public abstract boolean isAdapterNativeAdValid(NativeAd ad);

    public abstract boolean isAdapterRewardedVideoAvailable(String adId, String placementId);

    public abstract void showAdapterAppOpenAd(AppOpenAd ad, OnAppOpenAdsShowListener listener);

    public abstract void showAdapterInterstitialAd(InterstitialAd ad, OnInterstitialShowListener listener);

    public abstract void showAdapterRewardedVideo(RewardedVideoAd ad, OnAdapterVideoShowListener listener);

    /**
     * Drops the network's state of a show that never ended.
     */
    public abstract void resetAdapter();
}
