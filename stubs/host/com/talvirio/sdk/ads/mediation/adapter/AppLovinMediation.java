/*
 * Stand-in for the AppLovin ad network behind its mediation adapter, which an app ships beside the
 * SDK and no registry here serves. Naming convention: AdUnitManager finds the adapter for a branch
 * as the class com.talvirio.sdk.ads.mediation.adapter.<branch>Mediation (an AbstractAdapter with a
 * public no-argument constructor), so this class serves the "AppLovin" branch.
 * It "loads" only the ad unit ids the system property "talvirio.applovin.adunits" lists
 * (comma-separated "id" or "id=revenue", revenue per impression, 0 when left out) and fails any
 * other id with code 204 "no fill". It "shows" a loaded ad by calling the show listener's callbacks
 * in order: impression (start for rewarded), click, the reward ("1", for the placement the ad was
 * loaded for), then close after the view time in milliseconds that the system property
 * "talvirio.applovin.viewMillis" gives (0 when unset). A show of an ad not loaded, or shown
 * before, fails with 5001 "ad not ready". Every answer arrives on the main looper; resetAdapter
 * drops what is still pending of shows.
 */
package com.talvirio.sdk.ads.mediation.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.talvirio.sdk.ads.entity.AppOpenAd;
import com.talvirio.sdk.ads.entity.BannerAd;
import com.talvirio.sdk.ads.entity.InterstitialAd;
import com.talvirio.sdk.ads.entity.NativeAd;
import com.talvirio.sdk.ads.entity.NoxAd;
import com.talvirio.sdk.ads.entity.RewardedVideoAd;
import com.talvirio.sdk.ads.listener.OnInterstitialShowListener;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.OnAdapterVideoShowListener;
import com.talvirio.sdk.ads.openads.listener.OnAppOpenAdsShowListener;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.h.OnExecutorListener;

import java.util.HashMap;
import java.util.Map;

public class AppLovinMediation extends AbstractAdapter {
    private static final String NETWORK = "AppLovin";
    private static final Object SHOW_TOKEN = new Object();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** ad id -> placement id of each loaded ad not shown yet */
    private final Map<String, String> loaded = new HashMap<>();
    private int adCount;

    private interface AdMaker<T extends NoxAd> {
        T make(String adId, String adUnitId, double revenue);
    }

    private <T extends NoxAd> void load(final String adUnitId, final String placementId, final OnExecutorListener<T> callback, final AdMaker<T> maker) {
        handler.post(() -> {
            Double revenue = configuredRevenue(adUnitId);
            if (revenue == null) {
                callback.onExecutorFailed(204, "no fill for ad unit " + adUnitId);
                return;
            }
            String adId = NETWORK + "-" + (++adCount);
            loaded.put(adId, placementId);
            callback.onExecutorSuccess(maker.make(adId, adUnitId, revenue));
        });
    }

    private static Double configuredRevenue(String adUnitId) {
        for (String entry : System.getProperty("talvirio.applovin.adunits", "").split(",")) {
            String[] parts = entry.trim().split("=", 2);
            if (!parts[0].isEmpty() && parts[0].equals(adUnitId)) {
                return parts.length > 1 ? Double.parseDouble(parts[1]) : 0.0d;
            }
        }
        return null;
    }

    /** Posts the steps in order; the last one (close) after the view time. */
    private void show(Runnable... steps) {
        long now = SystemClock.uptimeMillis();
        long viewMillis = Long.getLong("talvirio.applovin.viewMillis", 0L);
        for (int i = 0; i < steps.length; i++) {
            handler.postAtTime(steps[i], SHOW_TOKEN, i == steps.length - 1 ? now + viewMillis : now);
        }
    }

    @Override
    public void loadAdapterAppOpenAd(String adUnitId, String placementId, SDKBidResponseEntity bid, OnExecutorListener<AppOpenAd> callback) {
        load(adUnitId, placementId, callback, AppOpenAd::new);
    }

    @Override
    public void loadAdapterBannerAd(String adUnitId, String placementId, AdSize adSize, SDKBidResponseEntity bid, OnExecutorListener<BannerAd> callback) {
        load(adUnitId, placementId, callback, BannerAd::new);
    }

    @Override
    public void loadAdapterInterstitialAd(String adUnitId, String placementId, SDKBidResponseEntity bid, OnExecutorListener<InterstitialAd> callback) {
        load(adUnitId, placementId, callback, (adId, unit, revenue) -> new InterstitialAd(adId, unit, revenue, NETWORK, NETWORK, unit));
    }

    @Override
    public void loadAdapterNativeAd(String adUnitId, String placementId, int nativeType, AdSize adSize, SDKBidResponseEntity bid, OnExecutorListener<NativeAd> callback) {
        load(adUnitId, placementId, callback, NativeAd::new);
    }

    @Override
    public void loadAdapterRewardedVideo(String adUnitId, String placementId, SDKBidResponseEntity bid, OnExecutorListener<RewardedVideoAd> callback) {
        load(adUnitId, placementId, callback, RewardedVideoAd::new);
    }

    @Override
    public boolean isAdapterAppOpenAdAvailable(String adId) {
        return loaded.containsKey(adId);
    }

    @Override
    public boolean isAdapterInterstitialAvailable(String adId, String placementId) {
        return loaded.containsKey(adId);
    }

    @Override
    public boolean isAdapterNativeAdValid(NativeAd ad) {
        return loaded.containsKey(ad.getAdId());
    }

    @Override
    public boolean isAdapterRewardedVideoAvailable(String adId, String placementId) {
        return loaded.containsKey(adId);
    }

    @Override
    public void showAdapterAppOpenAd(AppOpenAd ad, OnAppOpenAdsShowListener listener) {
        if (loaded.remove(ad.getAdId()) == null) {
            handler.post(() -> listener.onAppOpenAdsError(5001, "ad not ready"));
            return;
        }
        show(listener::onAppOpenAdsImpression, listener::onAppOpenAdsClick, listener::onAppOpenAdsClose);
    }

    @Override
    public void showAdapterInterstitialAd(InterstitialAd ad, OnInterstitialShowListener listener) {
        if (loaded.remove(ad.getAdId()) == null) {
            handler.post(() -> listener.onInterstitialError(5001, "ad not ready"));
            return;
        }
        show(listener::onInterstitialImpression, listener::onInterstitialClick, listener::onInterstitialClose);
    }

    @Override
    public void showAdapterRewardedVideo(RewardedVideoAd ad, OnAdapterVideoShowListener listener) {
        final String placementId = loaded.remove(ad.getAdId());
        if (placementId == null) {
            handler.post(() -> listener.onVideoError(5001, "ad not ready"));
            return;
        }
        show(listener::onVideoStart, listener::onVideoClick, () -> listener.onVideoRewarded("1", placementId), listener::onVideoClose);
    }

    @Override
    public void resetAdapter() {
        handler.removeCallbacksAndMessages(SHOW_TOKEN);
    }
}
