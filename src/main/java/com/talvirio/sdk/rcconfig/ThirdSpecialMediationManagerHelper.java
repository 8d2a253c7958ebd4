/*
 * Caches one third-party mediated ad per placement id for five ad kinds (banner, native,
 * interstitial, rewarded video and app open), loads them, retries failed loads, and shows them
 * through a network adapter. A public fetch records the request source, then a gate method checks
 * and sets a per-placement loading flag and asks BiddingManager for a bid. Both bid outcomes
 * continue into an AdLoadExecutor load, whose success fills the kind's cache map and whose failure
 * schedules a retry on a main-looper Handler. Callers check readiness with hasAvailableAd or
 * getAvailableThirdAd, take the ad with a pull method that clones it and empties the slot, and
 * show methods refetch after the show ends. All of this state lives in HashMaps on one lazily
 * created instance, keyed by placement id.
 */
package com.talvirio.sdk.rcconfig;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.Telnono;
import com.talvirio.sdk.ads.MainContext;
import com.talvirio.sdk.ads.UserLayerManager;
import com.talvirio.sdk.ads.bidding.BidResponseCache;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.AdUnitManager;
import com.talvirio.sdk.ads.entity.AppOpenAd;
import com.talvirio.sdk.ads.entity.BannerAd;
import com.talvirio.sdk.ads.entity.InterstitialAd;
import com.talvirio.sdk.ads.entity.NativeAd;
import com.talvirio.sdk.ads.entity.NoxAd;
import com.talvirio.sdk.ads.entity.RewardedVideoAd;
import com.talvirio.sdk.ads.listener.OnBidResponseListener;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.OnAdapterVideoShowListener;
import com.talvirio.sdk.ads.openads.listener.OnAppOpenAdsShowListener;
import com.talvirio.sdk.ads.rewarded.RewardedContext;
import com.talvirio.sdk.common.context.BaseContext;
import com.talvirio.sdk.core.proxy.ContextProxy;
import com.talvirio.sdk.crazycache.config.PlacementStore;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.e.j.TimeUtil;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;
import com.talvirio.sdk.h.AdLoadExecutor;
import com.talvirio.sdk.h.BiddingManager;
import com.talvirio.sdk.h.OnExecutorListener;
import com.talvirio.sdk.h.WaitListenerManager;
import com.talvirio.sdk.j.ALog;
import com.talvirio.sdk.other.FirebaseLog;

import java.util.HashMap;
import java.util.Map;

public class ThirdSpecialMediationManagerHelper {
   /**
    * Both suffix constants hold the same text that adapterNameWrapper and wrapMediationNetwork
    * append as a string literal, so editing these constants alone does not change the adapter
    * lookup key.
    */
   private static final String MEDIATION_ADAPTER_SUFFIX = "Mediation";
   private static final String MEDIATION_NETWORK_WRAP_SUFFIX = "Mediation";
   private static final String TAG = "[ThirdSpecialManagerHelper]";
   /**
    * Created by the first getInstance call and never cleared here, so every cache, flag and
    * counter below lives as long as the class stays loaded.
    */
   private static ThirdSpecialMediationManagerHelper instance;
   /**
    * Only one timer reference is kept per full-screen kind, so starting a new watcher replaces the
    * reference and the cancel methods reach only the most recent timer.
    */
   private CountDownTimer appOpenShowCountDownTimer;
   private CountDownTimer interstitialShowCountDownTimer;
   private CountDownTimer rewardShowCountDownTimer;
   /**
    * Filled only by the public fetch entry points with the network name they were given; retries
    * and pull-triggered loads go through other overloads and do not update it.
    */
   private Map<String, String> requestSource = new HashMap<>();
   /**
    * A cache slot is emptied by storing null rather than removing the key, so containsKey can be
    * true while the value is null; every getter and pull method handles both cases.
    */
   private Map<String, BannerAd> bannerAdMap = new HashMap<>();
   /**
    * Banner retry bookkeeping: this map counts retries, the next one holds the measured
    * milliseconds between scheduling a retry and running it, the one after holds the doubling
    * delay in seconds, and the last is the loading flag that blocks duplicate fetches.
    */
   private Map<String, Integer> bannerRetryTimeMap = new HashMap<>();
   private Map<String, Long> retryBannerIntervalMap = new HashMap<>();
   private Map<String, Integer> bannerRetryIntervalMap = new HashMap<>();
   private Map<String, Boolean> bannerLoadState = new HashMap<>();
   /**
    * Native maps mirror the banner maps one for one: cached ad, retry count, measured retry wait
    * in milliseconds, doubling delay in seconds, and loading flag.
    */
   private Map<String, NativeAd> nativeAdMap = new HashMap<>();
   private Map<String, Integer> nativeRetryTimeMap = new HashMap<>();
   private Map<String, Long> retryNativeIntervalMap = new HashMap<>();
   private Map<String, Integer> nativeRetryIntervalMap = new HashMap<>();
   private Map<String, Boolean> nativeLoadState = new HashMap<>();
   /**
    * The interstitial, rewarded video and app open groups follow the same layout as banner and
    * native, plus a retry-state flag used only by the doubling retry path.
    */
   private Map<String, InterstitialAd> interstitialAdMap = new HashMap<>();
   private Map<String, Boolean> interstitialLoadState = new HashMap<>();
   /**
    * Runs every retry on the main thread through postDelayed; the retry methods recreate it when
    * it is null before posting.
    */
   private Handler thirdLoadHandler = new Handler(Looper.getMainLooper());
   private Map<String, Integer> interstitialRetryTimeMap = new HashMap<>();
   private Map<String, Long> retryInterstitialIntervalMap = new HashMap<>();
   private Map<String, Integer> interstitialRetryIntervalMap = new HashMap<>();
   /**
    * True from the moment a doubling-path retry is scheduled until its Runnable runs, so a failure
    * reported during that wait only logs trackIsTrying instead of scheduling a second retry.
    */
   private Map<String, Boolean> interstitialRetryStateMap = new HashMap<>();
   private Map<String, RewardedVideoAd> rewardedVideoAdMap = new HashMap<>();
   private Map<String, Boolean> rewardedVideoLoadState = new HashMap<>();
   private Map<String, Integer> rewardedVideoRetryTimeMap = new HashMap<>();
   private Map<String, Long> retryRewardedVideoIntervalMap = new HashMap<>();
   private Map<String, Integer> rewardedVideoRetryIntervalMap = new HashMap<>();
   private Map<String, Boolean> rewardedVideoRetryStateMap = new HashMap<>();
   private Map<String, AppOpenAd> appOpenAdMap = new HashMap<>();
   private Map<String, Boolean> appOpenLoadState = new HashMap<>();
   private Map<String, Integer> appOpenRetryTimeMap = new HashMap<>();
   private Map<String, Long> retryAppOpenIntervalMap = new HashMap<>();
   private Map<String, Integer> appOpenRetryIntervalMap = new HashMap<>();
   private Map<String, Boolean> appOpenRetryStateMap = new HashMap<>();
   /**
    * Written by bidBannerAndNative under the banner placement id and read back by
    * pullWinnerInBannerAndNative to know which of the two cached ads won.
    */
   private Map<String, Integer> winnerAdTypeMap = new HashMap<>();
   /**
    * Set to true when a show starts and back to false when it ends, but read only through
    * getAdShowState, which reports it only in strict mode.
    */
   private Map<String, Boolean> adShowState = new HashMap<>();

   /**
    * Maps one specific network name to another before appending the suffix; only resetAdapterState
    * uses this, while the show and availability paths use wrapMediationNetwork, so for that one
    * input the two adapter lookups use different keys.
    */
   private String adapterNameWrapper(String network) {
      if ("PrebidMoPub".equals(network)) {
         network = "MoPub";
      }

      return network + "Mediation";
   }

   /**
    * Picks whichever of the banner ad and its paired native ad pays more and returns it without
    * removing either from its cache. Each revenue is scaled by 1000 into an eCPM; for example
    * native revenue 0.002 gives 2.0 and banner revenue 0.0015 gives 1.5, so the native ad wins.
    * The scaling applies to both sides, so it never changes which side is larger.
    */
   private NoxAd bidBannerAndNative(String placementId) {
      String nativePlacementId = AdPlacementManager.getInstance().assembleNativeBannerPlacementId(placementId);
      NativeAd nativeAd = this.getNativeAd(nativePlacementId);
      BannerAd bannerAd = this.getBannerAd(placementId);
      // Starting both at -1 means a missing ad always loses to a present one, since revenue times
      // 1000 is compared against -1. When both are missing, -1 is not greater than -1 and the
      // banner branch runs, returning null while still recording the banner type.
      double bannerEcpm = -1.0D;
      double nativeEcpm = -1.0D;
      if (nativeAd != null) {
         nativeEcpm = nativeAd.getRevenue() * 1000.0D;
      }

      if (bannerAd != null) {
         bannerEcpm = 1000.0D * bannerAd.getRevenue();
      }

      NoxAd winner;
      // The strict greater-than sends ties to the banner; equal eCPMs of 1.5 and 1.5 pick the
      // banner.
      if (nativeEcpm > bannerEcpm) {
         winner = this.getNativeAd(nativePlacementId);
         // pullWinnerInBannerAndNative reads the winner's ad type back.
         this.winnerAdTypeMap.put(placementId, PlacementEntity.AD_TYPE_NATIVE);
      } else {
         winner = this.getBannerAd(placementId);
         this.winnerAdTypeMap.put(placementId, PlacementEntity.AD_TYPE_BANNER);
      }

      return winner;
   }

   /**
    * Second stage of an app open fetch, reached from the bid callbacks with the bid entity, which
    * may come from a failed bid. It logs the request, runs the load, and on success caches the ad
    * and resets retry state; on failure or a null ad it hands off to loadAppOpenRetry while the
    * loading flag stays set. This is the only loader that reports to the start listener.
    */
   private void fetchAppOpen(final String placementId, final String source, final SDKBidResponseEntity entity, final OnAdCacheStartListener startListener, final boolean isRetry) {
      ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third appOpen load start");
      final int retryTime;
      final long retryInterval;
      // A retry logs the retry count and the last measured wait that the retry scheduler stored; a
      // first attempt logs zeros for both.
      if (isRetry) {
         retryTime = this.getAppOpenRetryTime(placementId);
         retryInterval = this.getAppOpenRetryInterval(placementId);
      } else {
         retryTime = 0;
         retryInterval = 0L;
      }

      // The ad unit id is read only for the tracking calls; an unknown placement or source gives
      // an empty id rather than stopping the load.
      AdUnitEntity adUnit = PlacementStore.getInstance().getAdUnit(placementId, source);
      final String sourceId;
      if (adUnit != null) {
         sourceId = adUnit.getAdUnitId();
      } else {
         sourceId = "";
      }

      // Status -1 marks the start of a request; the callbacks log the same request again with 1
      // for success or 0 for failure, plus the elapsed milliseconds and an error text made of the
      // code followed by the message.
      FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, -1, isRetry, retryTime, retryInterval, 0L, "");
      final long startLoadTime = System.currentTimeMillis();
      (new AdLoadExecutor()).loadAppOpenAd(source, placementId, entity, isRetry, new OnExecutorListener<AppOpenAd>() {
         public void onExecutorFailed(int code, String message) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load appOpen fail -- code:" + code + ",message:" + message);
            long duration = System.currentTimeMillis() - startLoadTime;
            // Retries call back in with a null listener, so the caller's listener hears only about
            // its own first attempt, never about later retries.
            if (startListener != null) {
               startListener.startFailed(code, message);
            }

            FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, code + message);
            ThirdSpecialMediationManagerHelper.this.loadAppOpenRetry(placementId, source);
         }

         public void onExecutorSuccess(AppOpenAd ad) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- appOpen:" + ad);
            if (ad != null) {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 1, isRetry, retryTime, retryInterval, duration, "");
               ThirdSpecialMediationManagerHelper.this.appOpenAdMap.put(placementId, ad);
               // The ad is stored before the loading flag is cleared, so a fetch let through by
               // the cleared flag already sees the cached ad. The retry count returns to 0 and the
               // doubling delay to 1, so the next failure waits 2 seconds again.
               ThirdSpecialMediationManagerHelper.this.setAppOpenLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.appOpenRetryTimeMap.put(placementId, 0);
               ThirdSpecialMediationManagerHelper.this.resetMaxAppOpenAdRetryInterval(placementId);
               if (startListener != null) {
                  startListener.startSuccess();
               }

               // Runs last, after the cache is filled, so a caller woken by its wait listener can
               // read the new ad at once.
               ThirdSpecialMediationManagerHelper.this.waitingAdCallback(placementId);
            } else {
               long duration = System.currentTimeMillis() - startLoadTime;
               // A success callback carrying no ad counts as a failure: it is logged with status 0
               // and a fixed error text and enters the same retry path.
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, "-1adEntity is null");
               ThirdSpecialMediationManagerHelper.this.loadAppOpenRetry(placementId, source);
            }

         }
      });
   }

   /**
    * Second stage of an interstitial fetch; it follows fetchAppOpen step for step (tracking, load,
    * cache on success, retry on failure or null ad) except that the start listener is never
    * called.
    */
   private void fetchInterstitial(final String placementId, final String source, final SDKBidResponseEntity entity, final OnAdCacheStartListener listener, final boolean isRetry) {
      ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third interstitial load start");
      final int retryTime;
      final long retryInterval;
      if (isRetry) {
         retryTime = this.getInterstitialRetryTime(placementId);
         retryInterval = this.getInterstitialRetryInterval(placementId);
      } else {
         retryTime = 0;
         retryInterval = 0L;
      }

      AdUnitEntity adUnit = PlacementStore.getInstance().getAdUnit(placementId, source);
      final String sourceId;
      if (adUnit != null) {
         sourceId = adUnit.getAdUnitId();
      } else {
         sourceId = "";
      }

      FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, -1, isRetry, retryTime, retryInterval, 0L, "");
      final long startLoadTime = System.currentTimeMillis();
      (new AdLoadExecutor()).loadInterstitialAd(source, placementId, entity, isRetry, new OnExecutorListener<InterstitialAd>() {
         public void onExecutorFailed(int code, String message) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load interstitial fail -- code:" + code + ",message:" + message);
            long duration = System.currentTimeMillis() - startLoadTime;
            FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, code + message);
            ThirdSpecialMediationManagerHelper.this.loadInterstitialRetry(placementId, source);
         }

         public void onExecutorSuccess(InterstitialAd ad) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- interstitial:" + ad);
            // Only a non-null ad resets the retry count and delay; a null ad leaves both as they
            // are and schedules another retry.
            if (ad != null) {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 1, isRetry, retryTime, retryInterval, duration, "");
               ThirdSpecialMediationManagerHelper.this.interstitialAdMap.put(placementId, ad);
               ThirdSpecialMediationManagerHelper.this.setInterstitialLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.interstitialRetryTimeMap.put(placementId, 0);
               ThirdSpecialMediationManagerHelper.this.resetMaxInterstitialAdRetryInterval(placementId);
               ThirdSpecialMediationManagerHelper.this.waitingAdCallback(placementId);
            } else {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, "-1adEntity is null");
               ThirdSpecialMediationManagerHelper.this.loadInterstitialRetry(placementId, source);
            }

         }
      });
   }

   /**
    * Second stage of a native fetch. It follows the same tracking, caching and retry steps as the
    * other loaders, and also reports each failed load to the template native listener before the
    * retry is scheduled.
    */
   private void fetchNative(final String placementId, final String source, final AdSize adSize, final int nativeType, final SDKBidResponseEntity entity, final OnAdCacheStartListener listener, final boolean isRetry) {
      ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third native load start");
      final int retryTime;
      final long retryInterval;
      if (isRetry) {
         retryTime = this.getNativeRetryTime(placementId);
         retryInterval = this.getNativeRetryInterval(placementId);
      } else {
         retryTime = 0;
         retryInterval = 0L;
      }

      AdUnitEntity adUnit = PlacementStore.getInstance().getAdUnit(placementId, source);
      final String sourceId;
      if (adUnit != null) {
         sourceId = adUnit.getAdUnitId();
      } else {
         sourceId = "";
      }

      FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, -1, isRetry, retryTime, retryInterval, 0L, "");
      final long startLoadTime = System.currentTimeMillis();
      (new AdLoadExecutor()).loadNativeAd(source, nativeType, adSize, placementId, entity, isRetry, new OnExecutorListener<NativeAd>() {
         public void onExecutorFailed(int code, String message) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load native error, code:" + code + ",message:" + message);
            long duration = System.currentTimeMillis() - startLoadTime;
            FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, code + message);
            // The default context is cast to MainContext to reach the per-placement template
            // listener; with no default context the listener step is skipped and the retry still
            // runs.
            MainContext defaultContext = (MainContext)ContextProxy.getDefaultContext();
            if (defaultContext != null) {
               OnNativeShowListener templateNativeListener = defaultContext.getTemplateNativeListener(placementId);
               if (templateNativeListener != null) {
                  templateNativeListener.onTemplateError(code, message);
               }
            }

            ThirdSpecialMediationManagerHelper.this.loadNativeRetry(placementId, source, adSize, nativeType);
         }

         public void onExecutorSuccess(NativeAd ad) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- native:" + ad);
            if (ad != null) {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 1, isRetry, retryTime, retryInterval, duration, "");
               // Caching, resetting the count, clearing the flag and resetting the delay happen
               // together so the next fetch and the next failure both start from a clean state.
               ThirdSpecialMediationManagerHelper.this.nativeAdMap.put(placementId, ad);
               ThirdSpecialMediationManagerHelper.this.nativeRetryTimeMap.put(placementId, 0);
               ThirdSpecialMediationManagerHelper.this.setNativeLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.resetMaxNativeAdRetryInterval(placementId);
               ThirdSpecialMediationManagerHelper.this.waitingAdCallback(placementId);
            } else {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, "-1adEntity is null");
               ThirdSpecialMediationManagerHelper.this.loadNativeRetry(placementId, source, adSize, nativeType);
            }

         }
      });
   }

   /**
    * Gate for a native fetch: a placement already loading returns at once, otherwise the flag is
    * set and a bid of type 4 is requested. The flag stays true until a load succeeds, a retry
    * Runnable clears it just before refetching, or the fixed-delay path gives up.
    */
   private void fetchNative(final String placementId, final String network, final AdSize nativeSize, final int nativeType, final OnAdCacheStartListener startListener, final boolean isRetry) {
      if (this.isNativeAdLoading(placementId)) {
         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third native loading,return");
      } else {
         this.setNativeLoadState(placementId, true);
         // Both the success and the failure callback continue into the load with whatever entity
         // arrived, so a failed bid never blocks the load itself.
         BiddingManager.getInstance().bid(4, network, placementId, nativeSize, new OnBidResponseListener() {
            public void onFailed(SDKBidResponseEntity entity, int code, String message) {
               ThirdSpecialMediationManagerHelper.this.fetchNative(placementId, network, nativeSize, nativeType, entity, startListener, isRetry);
            }

            public void onSuccess(SDKBidResponseEntity entity) {
               ThirdSpecialMediationManagerHelper.this.fetchNative(placementId, network, nativeSize, nativeType, entity, startListener, isRetry);
            }
         });
      }
   }

   /**
    * Second stage of a rewarded video fetch; apart from the ad unit id handling below, it follows
    * the same tracking, caching and retry steps as the other loaders.
    */
   private void fetchRewardedVideo(final String placementId, final String source, final SDKBidResponseEntity entity, final OnAdCacheStartListener listener, final boolean isRetry) {
      ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third reward load start");
      final int retryTime;
      final long retryInterval;
      if (isRetry) {
         retryTime = this.getRewardedVideoRetryTime(placementId);
         retryInterval = this.getRewardedVideoRetryInterval(placementId);
      } else {
         retryTime = 0;
         retryInterval = 0L;
      }

      AdUnitEntity adUnit = PlacementStore.getInstance().getAdUnit(placementId, source);
      final String sourceId;
      if (adUnit != null) {
         // With AppLovin and user layering enabled, the ad unit id on this entity is replaced by
         // the id from UserLayerManager before sourceId is read. Every log for this request therefore
         // carries the replaced id.
         if (source.equals("AppLovin") && RCConfigManager.getInstance().isUserLayerEnable(placementId)) {
            ALog.d("[ThirdSpecialManagerHelper]word for pid:" + placementId + ", user layer: true");
            String userLayerAdUnitId = UserLayerManager.getInstance().getUserLayerAdUnitId(placementId);
            adUnit.setAdUnitId(userLayerAdUnitId);
            ALog.d("reward third fetch adUnitId:");
         }

         sourceId = adUnit.getAdUnitId();
      } else {
         sourceId = "";
      }

      // Like the other loaders, this first tracking call logs status -1 with zero duration before
      // the load starts.
      FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, -1, isRetry, retryTime, retryInterval, 0L, "");
      final long startLoadTime = System.currentTimeMillis();
      (new AdLoadExecutor()).loadRewardedVideo(source, placementId, entity, isRetry, new OnExecutorListener<RewardedVideoAd>() {
         public void onExecutorFailed(int code, String message) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load rewardedVideo fail -- code:" + code + ",message:" + message);
            long duration = System.currentTimeMillis() - startLoadTime;
            FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, code + message);
            ThirdSpecialMediationManagerHelper.this.loadRewardedVideoRetry(placementId, source);
         }

         public void onExecutorSuccess(RewardedVideoAd ad) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- rewardedVideo:" + ad);
            // On success the retry-state flag is left alone; the retry Runnable has already set it
            // to false before calling back in.
            if (ad != null) {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 1, isRetry, retryTime, retryInterval, duration, "");
               ThirdSpecialMediationManagerHelper.this.rewardedVideoAdMap.put(placementId, ad);
               ThirdSpecialMediationManagerHelper.this.setRewardedVideoLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.rewardedVideoRetryTimeMap.put(placementId, 0);
               ThirdSpecialMediationManagerHelper.this.resetMaxRewardedVideoAdRetryInterval(placementId);
               ThirdSpecialMediationManagerHelper.this.waitingAdCallback(placementId);
            } else {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, "-1adEntity is null");
               ThirdSpecialMediationManagerHelper.this.loadRewardedVideoRetry(placementId, source);
            }

         }
      });
   }

   /**
    * Gate for a rewarded video fetch, using bid type 5 and no ad size; a placement already loading
    * returns without bidding again.
    */
   private void fetchRewardedVideo(final String placementId, final String source, final OnAdCacheStartListener startListener, final boolean isRetry) {
      if (this.isRewardedVideoAdLoading(placementId)) {
         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third reward loading,return");
      } else {
         this.setRewardedVideoLoadState(placementId, true);
         BiddingManager.getInstance().bid(5, source, placementId, null, new OnBidResponseListener() {
            public void onFailed(SDKBidResponseEntity entity, int code, String message) {
               ThirdSpecialMediationManagerHelper.this.fetchRewardedVideo(placementId, source, entity, startListener, isRetry);
            }

            public void onSuccess(SDKBidResponseEntity entity) {
               ThirdSpecialMediationManagerHelper.this.fetchRewardedVideo(placementId, source, entity, startListener, isRetry);
            }
         });
      }
   }

   /**
    * Reports the show state only when the Telnono options are in strict mode; outside strict mode
    * this always returns false, so reloads during a show are not suppressed.
    */
   private boolean getAdShowState(String placementId) {
      return Telnono.getInstance().getTelnonoOptions().isStrictMode() && this.adShowState.containsKey(placementId) ? this.adShowState.get(placementId) : false;
   }

   private AppOpenAd getAppOpenAd(String placementId) {
      return this.appOpenAdMap.containsKey(placementId) ? this.appOpenAdMap.get(placementId) : null;
   }

   /**
    * Returns the last measured retry wait in milliseconds, seeding the map with 0 on first use so
    * a later read finds the key.
    */
   private long getAppOpenRetryInterval(String placementId) {
      long interval;
      if (this.retryAppOpenIntervalMap.containsKey(placementId)) {
         interval = this.retryAppOpenIntervalMap.get(placementId);
      } else {
         this.retryAppOpenIntervalMap.put(placementId, 0L);
         interval = 0L;
      }

      return interval;
   }

   /**
    * Returns the retry count, seeding 0 on first use. The fixed-delay path compares this count
    * with 3, and the doubling path adds one to it just before each refetch.
    */
   private int getAppOpenRetryTime(String placementId) {
      int retryTime;
      if (this.appOpenRetryTimeMap.containsKey(placementId)) {
         retryTime = this.appOpenRetryTimeMap.get(placementId);
      } else {
         this.appOpenRetryTimeMap.put(placementId, 0);
         retryTime = 0;
      }

      return retryTime;
   }

   /**
    * Like the other getters, this returns null both for an unknown placement and for a slot that
    * was emptied by a pull.
    */
   private BannerAd getBannerAd(String placementId) {
      return this.bannerAdMap.containsKey(placementId) ? this.bannerAdMap.get(placementId) : null;
   }

   private long getBannerRetryInterval(String placementId) {
      long interval;
      if (this.retryBannerIntervalMap.containsKey(placementId)) {
         interval = this.retryBannerIntervalMap.get(placementId);
      } else {
         this.retryBannerIntervalMap.put(placementId, 0L);
         interval = 0L;
      }

      return interval;
   }

   private int getBannerRetryTime(String placementId) {
      int retryTime;
      if (this.bannerRetryTimeMap.containsKey(placementId)) {
         retryTime = this.bannerRetryTimeMap.get(placementId);
      } else {
         this.bannerRetryTimeMap.put(placementId, 0);
         retryTime = 0;
      }

      return retryTime;
   }

   public static ThirdSpecialMediationManagerHelper getInstance() {
      if (instance == null) {
         instance = new ThirdSpecialMediationManagerHelper();
      }

      return instance;
   }

   private InterstitialAd getInterstitialAd(String placementId) {
      return this.interstitialAdMap.containsKey(placementId) ? this.interstitialAdMap.get(placementId) : null;
   }

   private long getInterstitialRetryInterval(String placementId) {
      long interval;
      if (this.retryInterstitialIntervalMap.containsKey(placementId)) {
         interval = this.retryInterstitialIntervalMap.get(placementId);
      } else {
         this.retryInterstitialIntervalMap.put(placementId, 0L);
         interval = 0L;
      }

      return interval;
   }

   private int getInterstitialRetryTime(String placementId) {
      int retryTime;
      if (this.interstitialRetryTimeMap.containsKey(placementId)) {
         retryTime = this.interstitialRetryTimeMap.get(placementId);
      } else {
         this.interstitialRetryTimeMap.put(placementId, 0);
         retryTime = 0;
      }

      return retryTime;
   }

   private NativeAd getNativeAd(String placementId) {
      return this.nativeAdMap.containsKey(placementId) ? this.nativeAdMap.get(placementId) : null;
   }

   private long getNativeRetryInterval(String placementId) {
      long interval;
      if (this.retryNativeIntervalMap.containsKey(placementId)) {
         interval = this.retryNativeIntervalMap.get(placementId);
      } else {
         this.retryNativeIntervalMap.put(placementId, 0L);
         interval = 0L;
      }

      return interval;
   }

   private int getNativeRetryTime(String placementId) {
      int retryTime;
      if (this.nativeRetryTimeMap.containsKey(placementId)) {
         retryTime = this.nativeRetryTimeMap.get(placementId);
      } else {
         this.nativeRetryTimeMap.put(placementId, 0);
         retryTime = 0;
      }

      return retryTime;
   }

   private RewardedVideoAd getRewardedVideoAd(String placementId) {
      return this.rewardedVideoAdMap.containsKey(placementId) ? this.rewardedVideoAdMap.get(placementId) : null;
   }

   private long getRewardedVideoRetryInterval(String placementId) {
      long interval;
      if (this.retryRewardedVideoIntervalMap.containsKey(placementId)) {
         interval = this.retryRewardedVideoIntervalMap.get(placementId);
      } else {
         this.retryRewardedVideoIntervalMap.put(placementId, 0L);
         interval = 0L;
      }

      return interval;
   }

   private int getRewardedVideoRetryTime(String placementId) {
      int retryTime;
      if (this.rewardedVideoRetryTimeMap.containsKey(placementId)) {
         retryTime = this.rewardedVideoRetryTimeMap.get(placementId);
      } else {
         this.rewardedVideoRetryTimeMap.put(placementId, 0);
         retryTime = 0;
      }

      return retryTime;
   }

   /**
    * A placement never fetched reads as not loading, so its first fetch always passes the gate.
    */
   private boolean isAppOpenAdLoading(String placementId) {
      return this.appOpenLoadState.containsKey(placementId) ? this.appOpenLoadState.get(placementId) : false;
   }

   private boolean isBannerAdLoading(String placementId) {
      return this.bannerLoadState.containsKey(placementId) ? this.bannerLoadState.get(placementId) : false;
   }

   /**
    * Delegates to TimeUtil with a window of 3600 seconds measured from the banner's creation time;
    * hasAvailableAd applies it only when ad expiry is enabled for the placement.
    */
   private boolean isBannerFresh(BannerAd ad) {
      return TimeUtil.isWithinSeconds(ad.getCreateTime(), 3600L);
   }

   private boolean isInterstitialAdLoading(String placementId) {
      return this.interstitialLoadState.containsKey(placementId) ? this.interstitialLoadState.get(placementId) : false;
   }

   private boolean isNativeAdLoading(String placementId) {
      return this.nativeLoadState.containsKey(placementId) ? this.nativeLoadState.get(placementId) : false;
   }

   /**
    * Returns true only when a cached native ad exists and the network's adapter reports it valid;
    * that case returns without a reload. With no cached ad, no adapter or an invalid ad, the slot
    * is emptied when an ad was there and a reload is started, and false is returned.
    */
   private boolean isNativeOnBannerAvaliable(String placementId, String network) {
      NativeAd nativeAd = this.getNativeAd(placementId);
      boolean valid = false;
      if (nativeAd != null) {
         AbstractAdapter adapter = AdUnitManager.getInstance().getAvailableAdapter(this.wrapMediationNetwork(network));
         if (adapter != null) {
            valid = adapter.isAdapterNativeAdValid(nativeAd);
         }

         if (valid) {
            return true;
         }

         this.nativeAdMap.put(placementId, null);
      }

      this.reloadNativeAd(network, placementId);
      return valid;
   }

   private boolean isRewardedVideoAdLoading(String placementId) {
      return this.rewardedVideoLoadState.containsKey(placementId) ? this.rewardedVideoLoadState.get(placementId) : false;
   }

   /**
    * Chooses the retry policy by network: the three names listed in the check get the
    * doubling-delay retry with no attempt limit, and every other network gets up to three retries
    * at a fixed 3-second delay.
    */
   private void loadAppOpenRetry(String placementId, String branch) {
      if (!"AppLovin".equals(branch) && !"MoPub".equals(branch) && !"TradPlus".equals(branch)) {
         this.mediationAppOpenAdRetry(placementId, branch);
      } else {
         this.maxAppOpenAdRetry(placementId, branch);
      }

   }

   /**
    * Same split as the other retry dispatchers, passing ad size and native type through so the
    * retried banner load matches the first one.
    */
   private void loadBannerRetry(String placementId, String branch, AdSize adSize, int nativeType) {
      if (!"AppLovin".equals(branch) && !"MoPub".equals(branch) && !"TradPlus".equals(branch)) {
         this.mediationBannerRetry(placementId, branch, adSize, nativeType);
      } else {
         this.maxBannerRetry(placementId, branch, adSize, nativeType);
      }

   }

   private void loadInterstitialRetry(String placementId, String branch) {
      if (!"AppLovin".equals(branch) && !"MoPub".equals(branch) && !"TradPlus".equals(branch)) {
         this.mediationInterstitialAdRetry(placementId, branch);
      } else {
         this.maxInterstitialAdRetry(placementId, branch);
      }

   }

   private void loadNativeRetry(String placementId, String branch, AdSize adSize, int nativeType) {
      if (!"AppLovin".equals(branch) && !"MoPub".equals(branch) && !"TradPlus".equals(branch)) {
         this.mediationNativeRetry(placementId, branch, adSize, nativeType);
      } else {
         this.maxNativeRetry(placementId, branch, adSize, nativeType);
      }

   }

   private void loadRewardedVideoRetry(String placementId, String branch) {
      if (!"AppLovin".equals(branch) && !"MoPub".equals(branch) && !"TradPlus".equals(branch)) {
         this.mediationRewardedVideoAdRetry(placementId, branch);
      } else {
         this.maxRewardedVideoAdRetry(placementId, branch);
      }

   }

   /**
    * Doubling-delay retry for app open. The first retry after startup waits 2 seconds; each later
    * one doubles the stored delay, so the waits run 2, 4, 8, 16 seconds until a success resets the
    * stored value to 1. There is no attempt limit here. The retry-state flag blocks a second
    * schedule while one is pending.
    */
   private void maxAppOpenAdRetry(final String placementId, final String branch) {
      boolean retrying;
      if (this.appOpenRetryStateMap.containsKey(placementId)) {
         retrying = this.appOpenRetryStateMap.get(placementId);
      } else {
         retrying = false;
      }

      if (retrying) {
         FirebaseLog.getInstance().trackIsTrying(placementId, branch);
      } else {
         this.appOpenRetryStateMap.put(placementId, true);
         final long startRetryTime = System.currentTimeMillis();
         int delaySeconds = 2;
         if (this.appOpenRetryIntervalMap.containsKey(placementId)) {
            int lastInterval = this.appOpenRetryIntervalMap.get(placementId);
            // A stored delay of 0 is raised to 1 so the doubling still yields 2 seconds instead of
            // repeating a zero delay.
            if (lastInterval == 0) {
               lastInterval = 1;
               this.appOpenRetryIntervalMap.put(placementId, lastInterval);
            }

            delaySeconds = lastInterval * 2;
         }

         // The new delay is saved before posting so the next failure doubles from it; for example
         // a stored 4 posts an 8-second wait and saves 8.
         this.appOpenRetryIntervalMap.put(placementId, delaySeconds);
         if (this.thirdLoadHandler == null) {
            this.thirdLoadHandler = new Handler(Looper.getMainLooper());
         }

         // The Runnable raises the retry count and records the real wait before refetching, so the
         // next load logs them. It clears the loading flag and the retry-state flag first, since
         // the gate would otherwise reject the refetch.
         this.thirdLoadHandler.postDelayed(new Runnable() {
            public void run() {
               int retryTime = ThirdSpecialMediationManagerHelper.this.getAppOpenRetryTime(placementId);
               ThirdSpecialMediationManagerHelper.this.appOpenRetryTimeMap.put(placementId, retryTime + 1);
               long elapsed = System.currentTimeMillis() - startRetryTime;
               ThirdSpecialMediationManagerHelper.this.retryAppOpenIntervalMap.put(placementId, elapsed);
               ThirdSpecialMediationManagerHelper.this.setAppOpenLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.appOpenRetryStateMap.put(placementId, false);
               ThirdSpecialMediationManagerHelper.this.fetchAppOpen(placementId, branch, null, true);
            }
         }, delaySeconds * 1000);
      }
   }

   /**
    * Doubling-delay retry for banners: 2 seconds when no delay is stored, otherwise twice the
    * stored value, and 2 again after a success resets it to 1. Unlike the full-screen kinds it has
    * no retry-state guard, so each failure report schedules its own retry.
    */
   private void maxBannerRetry(final String placementId, final String branch, final AdSize adSize, final int nativeType) {
      final long startRetryTime = System.currentTimeMillis();
      int delaySeconds;
      if (this.bannerRetryIntervalMap.containsKey(placementId)) {
         delaySeconds = this.bannerRetryIntervalMap.get(placementId) * 2;
      } else {
         delaySeconds = 2;
      }

      this.bannerRetryIntervalMap.put(placementId, delaySeconds);
      if (this.thirdLoadHandler == null) {
         this.thirdLoadHandler = new Handler(Looper.getMainLooper());
      }

      // Clearing the loading flag right before fetchBanner matters because the flag stayed true
      // through the wait, and the gate would otherwise drop the retry.
      this.thirdLoadHandler.postDelayed(new Runnable() {
         public void run() {
            int retryTime = ThirdSpecialMediationManagerHelper.this.getBannerRetryTime(placementId);
            ThirdSpecialMediationManagerHelper.this.bannerRetryTimeMap.put(placementId, retryTime + 1);
            long elapsed = System.currentTimeMillis() - startRetryTime;
            ThirdSpecialMediationManagerHelper.this.retryBannerIntervalMap.put(placementId, elapsed);
            ThirdSpecialMediationManagerHelper.this.setBannerLoadState(placementId, false);
            ThirdSpecialMediationManagerHelper.this.fetchBanner(placementId, branch, adSize, nativeType, null, true);
         }
      }, delaySeconds * 1000);
   }

   /**
    * Doubling-delay retry for interstitials; it works like maxAppOpenAdRetry, with the same 2, 4,
    * 8 second progression, the same zero guard and the same retry-state flag.
    */
   private void maxInterstitialAdRetry(final String placementId, final String branch) {
      boolean retrying;
      if (this.interstitialRetryStateMap.containsKey(placementId)) {
         retrying = this.interstitialRetryStateMap.get(placementId);
      } else {
         retrying = false;
      }

      if (retrying) {
         FirebaseLog.getInstance().trackIsTrying(placementId, branch);
      } else {
         this.interstitialRetryStateMap.put(placementId, true);
         final long startRetryTime = System.currentTimeMillis();
         int delaySeconds = 2;
         if (this.interstitialRetryIntervalMap.containsKey(placementId)) {
            int lastInterval = this.interstitialRetryIntervalMap.get(placementId);
            if (lastInterval == 0) {
               lastInterval = 1;
               this.interstitialRetryIntervalMap.put(placementId, 1);
            }

            delaySeconds = lastInterval * 2;
         }

         this.interstitialRetryIntervalMap.put(placementId, delaySeconds);
         if (this.thirdLoadHandler == null) {
            this.thirdLoadHandler = new Handler(Looper.getMainLooper());
         }

         this.thirdLoadHandler.postDelayed(new Runnable() {
            public void run() {
               int retryTime = ThirdSpecialMediationManagerHelper.this.getInterstitialRetryTime(placementId);
               ThirdSpecialMediationManagerHelper.this.interstitialRetryTimeMap.put(placementId, retryTime + 1);
               long elapsed = System.currentTimeMillis() - startRetryTime;
               ThirdSpecialMediationManagerHelper.this.retryInterstitialIntervalMap.put(placementId, elapsed);
               ThirdSpecialMediationManagerHelper.this.setInterstitialLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.interstitialRetryStateMap.put(placementId, false);
               ThirdSpecialMediationManagerHelper.this.fetchInterstitial(placementId, branch, null, true);
            }
         }, delaySeconds * 1000);
      }
   }

   /**
    * Doubling-delay retry for natives; it works like maxBannerRetry, with no retry-state guard and
    * no attempt limit.
    */
   private void maxNativeRetry(final String placementId, final String branch, final AdSize adSize, final int nativeType) {
      final long startRetryTime = System.currentTimeMillis();
      int delaySeconds;
      if (this.nativeRetryIntervalMap.containsKey(placementId)) {
         delaySeconds = this.nativeRetryIntervalMap.get(placementId) * 2;
      } else {
         delaySeconds = 2;
      }

      this.nativeRetryIntervalMap.put(placementId, delaySeconds);
      if (this.thirdLoadHandler == null) {
         this.thirdLoadHandler = new Handler(Looper.getMainLooper());
      }

      this.thirdLoadHandler.postDelayed(new Runnable() {
         public void run() {
            int retryTime = ThirdSpecialMediationManagerHelper.this.getNativeRetryTime(placementId);
            ThirdSpecialMediationManagerHelper.this.nativeRetryTimeMap.put(placementId, retryTime + 1);
            long elapsed = System.currentTimeMillis() - startRetryTime;
            ThirdSpecialMediationManagerHelper.this.retryNativeIntervalMap.put(placementId, elapsed);
            ThirdSpecialMediationManagerHelper.this.setNativeLoadState(placementId, false);
            ThirdSpecialMediationManagerHelper.this.fetchNative(placementId, branch, adSize, nativeType, null, true);
         }
      }, delaySeconds * 1000);
   }

   /**
    * Doubling-delay retry for rewarded video, matching maxAppOpenAdRetry, including the guard that
    * only logs trackIsTrying while a retry is already pending.
    */
   private void maxRewardedVideoAdRetry(final String placementId, final String branch) {
      boolean retrying;
      if (this.rewardedVideoRetryStateMap.containsKey(placementId)) {
         retrying = this.rewardedVideoRetryStateMap.get(placementId);
      } else {
         retrying = false;
      }

      if (retrying) {
         FirebaseLog.getInstance().trackIsTrying(placementId, branch);
      } else {
         this.rewardedVideoRetryStateMap.put(placementId, true);
         final long startRetryTime = System.currentTimeMillis();
         int delaySeconds = 2;
         if (this.rewardedVideoRetryIntervalMap.containsKey(placementId)) {
            int lastInterval = this.rewardedVideoRetryIntervalMap.get(placementId);
            if (lastInterval == 0) {
               lastInterval = 1;
               this.rewardedVideoRetryIntervalMap.put(placementId, 1);
            }

            delaySeconds = lastInterval * 2;
         }

         this.rewardedVideoRetryIntervalMap.put(placementId, delaySeconds);
         if (this.thirdLoadHandler == null) {
            this.thirdLoadHandler = new Handler(Looper.getMainLooper());
         }

         this.thirdLoadHandler.postDelayed(new Runnable() {
            public void run() {
               int retryTime = ThirdSpecialMediationManagerHelper.this.getRewardedVideoRetryTime(placementId);
               ThirdSpecialMediationManagerHelper.this.rewardedVideoRetryTimeMap.put(placementId, retryTime + 1);
               long elapsed = System.currentTimeMillis() - startRetryTime;
               ThirdSpecialMediationManagerHelper.this.retryRewardedVideoIntervalMap.put(placementId, elapsed);
               ThirdSpecialMediationManagerHelper.this.setRewardedVideoLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.rewardedVideoRetryStateMap.put(placementId, false);
               ThirdSpecialMediationManagerHelper.this.fetchRewardedVideo(placementId, branch, null, true);
            }
         }, delaySeconds * 1000);
      }
   }

   /**
    * Fixed-delay retry for app open. A count of 0, 1 or 2 is raised by one and a refetch is posted
    * 3 seconds later, so one failure chain makes three retries, four loads in all. When a failure
    * arrives with the count at 3, the count returns to 0 and the loading flag is cleared so a
    * later fetch can start fresh.
    */
   private void mediationAppOpenAdRetry(final String placementId, final String branch) {
      final long startRetryTime = System.currentTimeMillis();
      int retryTime = this.getAppOpenRetryTime(placementId);
      if (retryTime == 3) {
         this.appOpenRetryTimeMap.put(placementId, 0);
         this.setAppOpenLoadState(placementId, false);
      } else {
         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryTime);
         // The count is raised before the delay, so the retried load reads it as 1, 2 or 3 in its
         // tracking call.
         this.appOpenRetryTimeMap.put(placementId, retryTime + 1);
         if (this.thirdLoadHandler == null) {
            this.thirdLoadHandler = new Handler(Looper.getMainLooper());
         }

         this.thirdLoadHandler.postDelayed(new Runnable() {
            public void run() {
               long elapsed = System.currentTimeMillis() - startRetryTime;
               ThirdSpecialMediationManagerHelper.this.retryAppOpenIntervalMap.put(placementId, elapsed);
               // The loading flag stays true during the 3-second wait so other fetches for this
               // placement are dropped by the gate; it is cleared here just before the refetch.
               ThirdSpecialMediationManagerHelper.this.setAppOpenLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.fetchAppOpen(placementId, branch, null, true);
            }
         }, 3000L);
      }

   }

   /**
    * Fixed-delay retry for banners, with the same 3-retry limit and 3-second delay as
    * mediationAppOpenAdRetry; it logs the count before checking the limit.
    */
   private void mediationBannerRetry(final String placementId, final String branch, final AdSize adSize, final int nativeType) {
      final long startRetryTime = System.currentTimeMillis();
      int retryTime = this.getBannerRetryTime(placementId);
      ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryTime);
      if (retryTime == 3) {
         this.bannerRetryTimeMap.put(placementId, 0);
         this.setBannerLoadState(placementId, false);
      } else {
         this.bannerRetryTimeMap.put(placementId, retryTime + 1);
         if (this.thirdLoadHandler == null) {
            this.thirdLoadHandler = new Handler(Looper.getMainLooper());
         }

         this.thirdLoadHandler.postDelayed(new Runnable() {
            public void run() {
               long elapsed = System.currentTimeMillis() - startRetryTime;
               ThirdSpecialMediationManagerHelper.this.retryBannerIntervalMap.put(placementId, elapsed);
               ThirdSpecialMediationManagerHelper.this.setBannerLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.fetchBanner(placementId, branch, adSize, nativeType, null, true);
            }
         }, 3000L);
      }

   }

   /**
    * Fixed-delay retry for interstitials, matching mediationAppOpenAdRetry: count 0 to 2 retries
    * after 3 seconds, count 3 resets and releases the loading flag.
    */
   private void mediationInterstitialAdRetry(final String placementId, final String branch) {
      final long startRetryTime = System.currentTimeMillis();
      int retryTime = this.getInterstitialRetryTime(placementId);
      if (retryTime == 3) {
         this.interstitialRetryTimeMap.put(placementId, 0);
         this.setInterstitialLoadState(placementId, false);
      } else {
         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryTime);
         this.interstitialRetryTimeMap.put(placementId, retryTime + 1);
         if (this.thirdLoadHandler == null) {
            this.thirdLoadHandler = new Handler(Looper.getMainLooper());
         }

         this.thirdLoadHandler.postDelayed(new Runnable() {
            public void run() {
               long elapsed = System.currentTimeMillis() - startRetryTime;
               ThirdSpecialMediationManagerHelper.this.retryInterstitialIntervalMap.put(placementId, elapsed);
               ThirdSpecialMediationManagerHelper.this.setInterstitialLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.fetchInterstitial(placementId, branch, null, true);
            }
         }, 3000L);
      }

   }

   /**
    * Fixed-delay retry for natives with the same limit and delay, carrying ad size and native type
    * into the retried load.
    */
   private void mediationNativeRetry(final String placementId, final String branch, final AdSize adSize, final int nativeType) {
      final long startRetryTime = System.currentTimeMillis();
      int retryTime = this.getNativeRetryTime(placementId);
      ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryTime);
      if (retryTime == 3) {
         this.nativeRetryTimeMap.put(placementId, 0);
         this.setNativeLoadState(placementId, false);
      } else {
         this.nativeRetryTimeMap.put(placementId, retryTime + 1);
         if (this.thirdLoadHandler == null) {
            this.thirdLoadHandler = new Handler(Looper.getMainLooper());
         }

         this.thirdLoadHandler.postDelayed(new Runnable() {
            public void run() {
               long elapsed = System.currentTimeMillis() - startRetryTime;
               ThirdSpecialMediationManagerHelper.this.retryNativeIntervalMap.put(placementId, elapsed);
               ThirdSpecialMediationManagerHelper.this.setNativeLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.fetchNative(placementId, branch, adSize, nativeType, null, true);
            }
         }, 3000L);
      }

   }

   /**
    * Fixed-delay retry for rewarded video with the same three-retry limit and 3-second delay.
    */
   private void mediationRewardedVideoAdRetry(final String placementId, final String branch) {
      final long startRetryTime = System.currentTimeMillis();
      int retryTime = this.getRewardedVideoRetryTime(placementId);
      if (retryTime == 3) {
         this.rewardedVideoRetryTimeMap.put(placementId, 0);
         this.setRewardedVideoLoadState(placementId, false);
      } else {
         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryTime);
         this.rewardedVideoRetryTimeMap.put(placementId, retryTime + 1);
         if (this.thirdLoadHandler == null) {
            this.thirdLoadHandler = new Handler(Looper.getMainLooper());
         }

         this.thirdLoadHandler.postDelayed(new Runnable() {
            public void run() {
               long elapsed = System.currentTimeMillis() - startRetryTime;
               ThirdSpecialMediationManagerHelper.this.retryRewardedVideoIntervalMap.put(placementId, elapsed);
               ThirdSpecialMediationManagerHelper.this.setRewardedVideoLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.fetchRewardedVideo(placementId, branch, null, true);
            }
         }, 3000L);
      }

   }

   /**
    * Hands out a clone of the cached app open ad and empties the slot, so each cached ad can be
    * pulled once. If the clone throws, null is returned but the slot is still emptied.
    */
   private AppOpenAd pullAppOpenAd(String placementId) {
      AppOpenAd ad = null;
      if (this.appOpenAdMap.containsKey(placementId)) {
         AppOpenAd cached = this.appOpenAdMap.get(placementId);
         if (cached != null) {
            try {
               // clone() declares no checked exception; this keeps the catch below valid
               if (false) {
                  throw (CloneNotSupportedException) null;
               }
               ad = (AppOpenAd)cached.clone();
            } catch (CloneNotSupportedException e) {
               e.printStackTrace();
               ad = null;
            }

            this.appOpenAdMap.put(placementId, null);
         }
      }

      return ad;
   }

   /**
    * Same one-time hand-out as pullAppOpenAd: clone, then empty the slot. Unlike pullBannerAd, no
    * refetch starts here; the show callbacks start it.
    */
   private InterstitialAd pullInterstitialAd(String placementId) {
      InterstitialAd ad = null;
      if (this.interstitialAdMap.containsKey(placementId)) {
         InterstitialAd cached = this.interstitialAdMap.get(placementId);
         if (cached != null) {
            ad = (InterstitialAd)cached.clone();
            this.interstitialAdMap.put(placementId, null);
         }
      }

      return ad;
   }

   private RewardedVideoAd pullRewardedVideoAd(String placementId) {
      RewardedVideoAd ad = null;
      if (this.rewardedVideoAdMap.containsKey(placementId)) {
         RewardedVideoAd cached = this.rewardedVideoAdMap.get(placementId);
         if (cached != null) {
            ad = (RewardedVideoAd)cached.clone();
            this.rewardedVideoAdMap.put(placementId, null);
         }
      }

      return ad;
   }

   /**
    * Resolves the default context when one is registered.
    */
   private void registerApplicationLifecycle() {
      BaseContext defaultContext = ContextProxy.getDefaultContext();
      if (defaultContext != null) {
         defaultContext.getContext();
      }

   }

   /**
    * Reloads only when not in a strict-mode show, and only when the placement has a stored request
    * config. The config's contents are not used; the public fetch runs with a null listener, so
    * hasAvailableAd does not hear about the result.
    */
   private void reloadAppOpenAd(String network, String placementId) {
      if (!this.getAdShowState(placementId)) {
         ConfigRequestTempEntity config = PlacementStore.getInstance().getRequestConfig(placementId);
         if (config != null) {
            this.fetchAppOpen(placementId, network, null);
         }
      }

   }

   /**
    * Reload for banners, taking ad size and native type from the stored request config. Unlike the
    * full-screen reloads it ignores the show state.
    */
   private void reloadBannerAd(String network, String placementId) {
      ConfigRequestTempEntity config = PlacementStore.getInstance().getRequestConfig(placementId);
      if (config != null) {
         this.fetchBanner(placementId, network, config.getAdSize(), config.getNativeType(), null);
      }

   }

   /**
    * Same guard as reloadAppOpenAd: skipped while a strict-mode show is in progress or when no
    * request config is stored.
    */
   private void reloadInterstitialAd(String network, String placementId) {
      if (!this.getAdShowState(placementId)) {
         ConfigRequestTempEntity config = PlacementStore.getInstance().getRequestConfig(placementId);
         if (config != null) {
            this.fetchInterstitial(placementId, network, null);
         }
      }

   }

   /**
    * Reload for natives, using the stored config's ad size and native type, with no show-state
    * check.
    */
   private void reloadNativeAd(String network, String placementId) {
      ConfigRequestTempEntity config = PlacementStore.getInstance().getRequestConfig(placementId);
      if (config != null) {
         this.fetchNative(placementId, network, config.getAdSize(), config.getNativeType(), null);
      }

   }

   /**
    * Same guard as the other full-screen reloads before refetching rewarded video.
    */
   private void reloadRewardedVideoAd(String network, String placementId) {
      if (!this.getAdShowState(placementId)) {
         ConfigRequestTempEntity config = PlacementStore.getInstance().getRequestConfig(placementId);
         if (config != null) {
            this.fetchRewardedVideo(placementId, network, null);
         }
      }

   }

   /**
    * Called when a show watcher runs out, treating the ad as closed: the network's adapter is
    * reset and the show state cleared. It does not refetch, so the next load depends on a later
    * fetch or availability check.
    */
   private void resetAdapterState(String placementId, String branch) {
      ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",show timeout,thinking close,reset state.");
      AbstractAdapter adapter = AdUnitManager.getInstance().getAvailableAdapter(this.adapterNameWrapper(branch));
      if (adapter != null) {
         adapter.resetAdapter();
      }

      this.setAdShowState(placementId, false);
   }

   /**
    * Resets the doubling delay to 1 only for a placement that already has one; the next doubling
    * gives 2 seconds, the same wait as a placement with no entry.
    */
   private void resetMaxAppOpenAdRetryInterval(String placementId) {
      if (this.appOpenRetryIntervalMap.containsKey(placementId)) {
         this.appOpenRetryIntervalMap.put(placementId, 1);
      }

   }

   private void resetMaxBannerAdRetryInterval(String placementId) {
      if (this.bannerRetryIntervalMap.containsKey(placementId)) {
         this.bannerRetryIntervalMap.put(placementId, 1);
      }

   }

   private void resetMaxInterstitialAdRetryInterval(String placementId) {
      if (this.interstitialRetryIntervalMap.containsKey(placementId)) {
         this.interstitialRetryIntervalMap.put(placementId, 1);
      }

   }

   private void resetMaxNativeAdRetryInterval(String placementId) {
      if (this.nativeRetryIntervalMap.containsKey(placementId)) {
         this.nativeRetryIntervalMap.put(placementId, 1);
      }

   }

   private void resetMaxRewardedVideoAdRetryInterval(String placementId) {
      if (this.rewardedVideoRetryIntervalMap.containsKey(placementId)) {
         this.rewardedVideoRetryIntervalMap.put(placementId, 1);
      }

   }

   /**
    * Plain setters; the load-state setters take a boxed Boolean so the maps store exactly what
    * they are given.
    */
   private void setAdShowState(String placementId, boolean showing) {
      this.adShowState.put(placementId, showing);
   }

   private void setAppOpenLoadState(String placementId, Boolean loading) {
      this.appOpenLoadState.put(placementId, loading);
   }

   private void setBannerLoadState(String placementId, Boolean loading) {
      this.bannerLoadState.put(placementId, loading);
   }

   private void setInterstitialLoadState(String placementId, Boolean loading) {
      this.interstitialLoadState.put(placementId, loading);
   }

   private void setNativeLoadState(String placementId, Boolean loading) {
      this.nativeLoadState.put(placementId, loading);
   }

   private void setRequestSource(String placementId, String source) {
      this.requestSource.put(placementId, source);
   }

   private void setRewardedVideoLoadState(String placementId, Boolean loading) {
      this.rewardedVideoLoadState.put(placementId, loading);
   }

   /**
    * Calls waitBack on the listener found for this placement, then removes that listener.
    * An empty or null id does neither.
    */
   private void waitingAdCallback(String placementId) {
      if (!TextUtils.isEmpty(placementId)) {
         OnWaitListener waitListener = WaitListenerManager.getInstance().getWaitListener(placementId);
         if (waitListener != null) {
            waitListener.waitBack(placementId);
         }

         WaitListenerManager.getInstance().removeWaitListener(placementId);
      }

   }

   private String wrapMediationNetwork(String network) {
      return network + "Mediation";
   }

   /**
    * Cancels the latest app open watcher so its onFinish does not reset the adapter after a normal
    * close.
    */
   public void cancelAppOpenShowWatcher() {
      if (this.appOpenShowCountDownTimer != null) {
         this.appOpenShowCountDownTimer.cancel();
      }

   }

   public void cancelInterstitialShowWatcher() {
      if (this.interstitialShowCountDownTimer != null) {
         this.interstitialShowCountDownTimer.cancel();
      }

   }

   public void cancelRewardShowWatcher() {
      if (this.rewardShowCountDownTimer != null) {
         this.rewardShowCountDownTimer.cancel();
      }

   }

   /**
    * Public app open entry: records the requesting network, then runs the gated first attempt with
    * isRetry false.
    */
   public void fetchAppOpen(String placementId, String source, OnAdCacheStartListener listener) {
      this.setRequestSource(placementId, source);
      this.fetchAppOpen(placementId, source, listener, false);
   }

   /**
    * Gate for app open fetches. A placement whose flag is set returns without bidding; otherwise
    * the flag is set before the asynchronous bid, so a second call made while the bid is pending
    * is also dropped.
    */
   public void fetchAppOpen(final String placementId, final String source, final OnAdCacheStartListener startListener, final boolean isRetry) {
      if (this.isAppOpenAdLoading(placementId)) {
         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third appOpen loading,return");
      } else {
         this.setAppOpenLoadState(placementId, true);
         // Bid type 3 is also used for interstitials below; the ad kind is told apart by which
         // load method runs afterwards.
         BiddingManager.getInstance().bid(3, source, placementId, null, new OnBidResponseListener() {
            public void onFailed(SDKBidResponseEntity entity, int code, String message) {
               ThirdSpecialMediationManagerHelper.this.fetchAppOpen(placementId, source, entity, startListener, isRetry);
            }

            public void onSuccess(SDKBidResponseEntity entity) {
               ThirdSpecialMediationManagerHelper.this.fetchAppOpen(placementId, source, entity, startListener, isRetry);
            }
         });
      }
   }

   /**
    * Public banner entry: records the requesting network, then starts a non-retry fetch with the
    * given size and native type.
    */
   public void fetchBanner(String placementId, String source, AdSize adSize, int nativeType, OnAdCacheStartListener listener) {
      this.setRequestSource(placementId, source);
      this.fetchBanner(placementId, source, adSize, nativeType, listener, false);
   }

   /**
    * Gate for banner fetches using bid type 1 with the ad size; both bid outcomes go on to the
    * load overload that takes the bid entity.
    */
   public void fetchBanner(final String placementId, final String source, final AdSize adSize, final int nativeType, final OnAdCacheStartListener startListener, final boolean isRetry) {
      if (this.isBannerAdLoading(placementId)) {
         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third banner loading,return");
      } else {
         this.setBannerLoadState(placementId, true);
         BiddingManager.getInstance().bid(1, source, placementId, adSize, new OnBidResponseListener() {
            public void onFailed(SDKBidResponseEntity entity, int code, String message) {
               ThirdSpecialMediationManagerHelper.this.fetchBanner(placementId, source, adSize, entity, nativeType, startListener, isRetry);
            }

            public void onSuccess(SDKBidResponseEntity entity) {
               ThirdSpecialMediationManagerHelper.this.fetchBanner(placementId, source, adSize, entity, nativeType, startListener, isRetry);
            }
         });
      }
   }

   /**
    * Second stage of a banner fetch. Apart from the listener notice and the size stamp below, it
    * follows the same tracking, caching and retry steps as the other loaders.
    */
   public void fetchBanner(final String placementId, final String source, final AdSize adSize, final SDKBidResponseEntity entity, final int nativeType, final OnAdCacheStartListener listener, final boolean isRetry) {
      ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third banner load start");
      final int retryTime;
      final long retryInterval;
      if (isRetry) {
         retryTime = this.getBannerRetryTime(placementId);
         retryInterval = this.getBannerRetryInterval(placementId);
      } else {
         retryTime = 0;
         retryInterval = 0L;
      }

      AdUnitEntity adUnit = PlacementStore.getInstance().getAdUnit(placementId, source);
      final String sourceId;
      if (adUnit != null) {
         sourceId = adUnit.getAdUnitId();
      } else {
         sourceId = "";
      }

      FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, -1, isRetry, retryTime, retryInterval, 0L, "");
      final long startLoadTime = System.currentTimeMillis();
      (new AdLoadExecutor()).loadBannerAd(source, adSize, placementId, entity, isRetry, new OnExecutorListener<BannerAd>() {
         public void onExecutorFailed(int code, String message) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load banner error, code:" + code + ",message:" + message);
            long duration = System.currentTimeMillis() - startLoadTime;
            FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, code + message);
            // Each failed banner load, first or retried, is reported to the banner show listener
            // registered for the placement before the retry is scheduled.
            MainContext defaultContext = (MainContext)ContextProxy.getDefaultContext();
            if (defaultContext != null) {
               OnBannerShowListener bannerShowListener = defaultContext.getBannerShowListener(placementId);
               if (bannerShowListener != null) {
                  bannerShowListener.onBannerError(code, message);
               }
            }

            ThirdSpecialMediationManagerHelper.this.loadBannerRetry(placementId, source, adSize, nativeType);
         }

         public void onExecutorSuccess(BannerAd ad) {
            ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- banner:" + ad);
            if (ad != null) {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 1, isRetry, retryTime, retryInterval, duration, "");
               // The requested size is stamped onto the loaded ad so later readers of the cached
               // banner know the size it was loaded for.
               ad.setAdSize(adSize);
               ThirdSpecialMediationManagerHelper.this.bannerAdMap.put(placementId, ad);
               ThirdSpecialMediationManagerHelper.this.bannerRetryTimeMap.put(placementId, 0);
               ThirdSpecialMediationManagerHelper.this.setBannerLoadState(placementId, false);
               ThirdSpecialMediationManagerHelper.this.resetMaxBannerAdRetryInterval(placementId);
               ThirdSpecialMediationManagerHelper.this.waitingAdCallback(placementId);
            } else {
               long duration = System.currentTimeMillis() - startLoadTime;
               FirebaseLog.getInstance().trackRCThirdMediationRequest(placementId, sourceId, 0, isRetry, retryTime, retryInterval, duration, "-1adEntity is null");
               ThirdSpecialMediationManagerHelper.this.loadBannerRetry(placementId, source, adSize, nativeType);
            }

         }
      });
   }

   /**
    * Public interstitial entry: records the requesting network, then starts a non-retry fetch.
    */
   public void fetchInterstitial(String placementId, String source, OnAdCacheStartListener listener) {
      this.setRequestSource(placementId, source);
      this.fetchInterstitial(placementId, source, listener, false);
   }

   /**
    * Gate for interstitial fetches, using bid type 3 and no ad size.
    */
   public void fetchInterstitial(final String placementId, final String source, final OnAdCacheStartListener startListener, final boolean isRetry) {
      if (this.isInterstitialAdLoading(placementId)) {
         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third interstitial loading,return");
      } else {
         this.setInterstitialLoadState(placementId, true);
         BiddingManager.getInstance().bid(3, source, placementId, null, new OnBidResponseListener() {
            public void onFailed(SDKBidResponseEntity entity, int code, String message) {
               ThirdSpecialMediationManagerHelper.this.fetchInterstitial(placementId, source, entity, startListener, isRetry);
            }

            public void onSuccess(SDKBidResponseEntity entity) {
               ThirdSpecialMediationManagerHelper.this.fetchInterstitial(placementId, source, entity, startListener, isRetry);
            }
         });
      }
   }

   /**
    * Public native entry: records the requesting network, then goes through the private native
    * gate.
    */
   public void fetchNative(String placementId, String source, AdSize adSize, int nativeType, OnAdCacheStartListener listener) {
      this.setRequestSource(placementId, source);
      this.fetchNative(placementId, source, adSize, nativeType, listener, false);
   }

   /**
    * Public rewarded video entry: records the requesting network, then runs the gated fetch.
    */
   public void fetchRewardedVideo(String placementId, String source, OnAdCacheStartListener listener) {
      this.setRequestSource(placementId, source);
      this.fetchRewardedVideo(placementId, source, listener, false);
   }

   /**
    * Returns the cached ad for the placement's ad type without removing it, or null for an unknown
    * placement or an unhandled type. It neither checks validity nor reloads, unlike
    * hasAvailableAd.
    */
   public NoxAd getAvailableThirdAd(String placementId) {
      PlacementEntity placement = AdPlacementManager.getInstance().getPlacement(placementId);
      int adType;
      NoxAd ad;
      if (placement != null) {
         adType = placement.getAdType();
         if (adType == PlacementEntity.AD_TYPE_NATIVE) {
            ad = this.getNativeAd(placementId);
         } else if (adType == PlacementEntity.AD_TYPE_REWARDED) {
            ad = this.getRewardedVideoAd(placementId);
         } else if (adType == PlacementEntity.AD_TYPE_BANNER) {
            // For a banner placement that also shows native ads, the paired native and banner ads
            // are compared; this call records the winner type that pullWinnerInBannerAndNative
            // later reads.
            if (RCConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId)) {
               ad = this.bidBannerAndNative(placementId);
            } else {
               ad = this.getBannerAd(placementId);
            }
         } else if (adType == PlacementEntity.AD_TYPE_INTERSTITIAL) {
            ad = this.getInterstitialAd(placementId);
         } else if (adType == PlacementEntity.AD_TYPE_APP_OPEN) {
            ad = this.getAppOpenAd(placementId);
         } else {
            ad = null;
         }
      } else {
         ad = null;
      }

      return ad;
   }

   public String getRequestSource(String placementId) {
      return this.requestSource.containsKey(placementId) ? this.requestSource.get(placementId) : null;
   }

   /**
    * Checks whether the cached ad for the placement can be shown now, and as a side effect empties
    * an unusable slot and starts a reload. An empty placement id or network, or a placement
    * unknown to PlacementStore, returns false with no reload. An ad type outside the five handled
    * ones also returns false and starts nothing.
    */
   public boolean hasAvailableAd(String network, String placementId) {
      boolean available;
      if (!TextUtils.isEmpty(placementId) && !TextUtils.isEmpty(network)) {
         PlacementEntity placement = PlacementStore.getInstance().getPlacement(placementId);
         if (placement == null) {
            return false;
         }

         int adType = placement.getAdType();
         available = false;
         String adId;
         AbstractAdapter adapter;
         if (adType != PlacementEntity.AD_TYPE_NATIVE) {
            if (adType != PlacementEntity.AD_TYPE_REWARDED) {
               if (adType != PlacementEntity.AD_TYPE_BANNER) {
                  if (adType != PlacementEntity.AD_TYPE_INTERSTITIAL) {
                     // App open is available only with a cached ad that has a non-empty ad id and
                     // that the adapter reports available. Each failing case empties the slot
                     // where there is an ad and calls reloadAppOpenAd, which itself skips during a
                     // strict-mode show.
                     if (adType == PlacementEntity.AD_TYPE_APP_OPEN) {
                        AppOpenAd appOpenAd = this.getAppOpenAd(placementId);
                        if (appOpenAd != null) {
                           adId = appOpenAd.getAdId();
                           if (!TextUtils.isEmpty(adId)) {
                              adapter = AdUnitManager.getInstance().getAvailableAdapter(this.wrapMediationNetwork(network));
                              // A missing adapter counts as unavailable, so the cached ad is
                              // dropped and a reload is requested.
                              available = false;
                              if (adapter != null) {
                                 available = adapter.isAdapterAppOpenAdAvailable(adId);
                              }

                              if (!available) {
                                 this.appOpenAdMap.put(placementId, null);
                                 this.reloadAppOpenAd(network, placementId);
                              }
                           } else {
                              this.appOpenAdMap.put(placementId, null);
                              this.reloadAppOpenAd(network, placementId);
                           }
                        } else {
                           this.reloadAppOpenAd(network, placementId);
                           available = false;
                        }
                     }
                  } else {
                     // Same checks as app open, except the adapter's interstitial check also
                     // receives the placement id.
                     InterstitialAd interstitialAd = this.getInterstitialAd(placementId);
                     if (interstitialAd != null) {
                        adId = interstitialAd.getAdId();
                        if (!TextUtils.isEmpty(adId)) {
                           adapter = AdUnitManager.getInstance().getAvailableAdapter(this.wrapMediationNetwork(network));
                           available = false;
                           if (adapter != null) {
                              available = adapter.isAdapterInterstitialAvailable(adId, placementId);
                           }

                           if (!available) {
                              this.interstitialAdMap.put(placementId, null);
                              this.reloadInterstitialAd(network, placementId);
                           }
                        } else {
                           this.interstitialAdMap.put(placementId, null);
                           this.reloadInterstitialAd(network, placementId);
                        }
                     } else {
                        this.reloadInterstitialAd(network, placementId);
                        available = false;
                     }
                  }
               } else {
                  // A banner is checked only for a non-empty ad id and, when ad expiry is enabled,
                  // its age; the adapter is never asked.
                  BannerAd bannerAd = this.getBannerAd(placementId);
                  if (bannerAd != null) {
                     if (!TextUtils.isEmpty(bannerAd.getAdId())) {
                        // With expiry disabled, any cached banner that has an ad id is reported
                        // available, whatever its age.
                        if (!RCConfigManager.getInstance().isAdExpireEnable(placementId)) {
                           available = true;
                        } else {
                           // A banner older than an hour is cleared and reloaded.
                           available = this.isBannerFresh(bannerAd);
                           if (!available) {
                              this.bannerAdMap.put(placementId, null);
                              this.reloadBannerAd(network, placementId);
                           }
                        }
                     } else {
                        this.bannerAdMap.put(placementId, null);
                        this.reloadBannerAd(network, placementId);
                        available = false;
                     }
                  } else {
                     this.reloadBannerAd(network, placementId);
                     available = false;
                  }
               }
            } else {
               // Same checks as interstitial, using the adapter's rewarded video check with ad id
               // and placement id.
               RewardedVideoAd rewardedVideoAd = this.getRewardedVideoAd(placementId);
               if (rewardedVideoAd != null) {
                  adId = rewardedVideoAd.getAdId();
                  if (!TextUtils.isEmpty(adId)) {
                     adapter = AdUnitManager.getInstance().getAvailableAdapter(this.wrapMediationNetwork(network));
                     available = false;
                     if (adapter != null) {
                        available = adapter.isAdapterRewardedVideoAvailable(adId, placementId);
                     }

                     if (!available) {
                        this.rewardedVideoAdMap.put(placementId, null);
                        this.reloadRewardedVideoAd(network, placementId);
                     }
                  } else {
                     this.rewardedVideoAdMap.put(placementId, null);
                     this.reloadRewardedVideoAd(network, placementId);
                  }
               } else {
                  this.reloadRewardedVideoAd(network, placementId);
                  available = false;
               }
            }
         } else {
            // Natives skip the ad id check and go straight to the adapter's validity test on the
            // whole ad object; a missing adapter counts as invalid and leads to a reload.
            NativeAd nativeAd = this.getNativeAd(placementId);
            if (nativeAd != null) {
               adapter = AdUnitManager.getInstance().getAvailableAdapter(this.wrapMediationNetwork(network));
               available = false;
               if (adapter != null) {
                  available = adapter.isAdapterNativeAdValid(nativeAd);
               }

               if (!available) {
                  this.nativeAdMap.put(placementId, null);
                  this.reloadNativeAd(network, placementId);
               }
            } else {
               this.reloadNativeAd(network, placementId);
            }
         }

         ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",has available,adType:" + adType + ",result:" + available);
      } else {
         available = false;
      }

      return available;
   }

   /**
    * Hands out a clone of the cached banner, empties the slot and, when a request config exists,
    * starts loading the next banner. For a placement that also shows native ads it also starts
    * loading the paired native. Nothing is refetched when the slot was already empty.
    */
   public BannerAd pullBannerAd(String placementId) {
      BannerAd ad = null;
      if (this.bannerAdMap.containsKey(placementId)) {
         BannerAd cached = this.bannerAdMap.get(placementId);
         if (cached != null) {
            ad = (BannerAd)cached.clone();
            this.bannerAdMap.put(placementId, null);
            String branch = PlacementStore.getInstance().getBranch(placementId);
            Log.e("test", "pullBannerAd branch:" + branch);
            // No refetch starts when the stored branch is null or equals the one network name in
            // the check.
            if (branch != null && !branch.equals("TradPlus")) {
               ConfigRequestTempEntity config = PlacementStore.getInstance().getRequestConfig(placementId);
               if (config != null) {
                  this.fetchBanner(config.getPlacementId(), branch, config.getAdSize(), config.getNativeType(), null);
                  if (RCConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId)) {
                     String nativePlacementId = AdPlacementManager.getInstance().assembleNativeBannerPlacementId(placementId);
                     // Native type -1 is passed for the paired native load. A pending load for
                     // either placement makes the gate drop the new call.
                     this.fetchNative(nativePlacementId, branch, config.getAdSize(), -1, null);
                  }
               }
            }
         }
      }

      return ad;
   }

   /**
    * Hands out a clone of the cached native, empties the slot and, when a request config exists,
    * refetches the native using the config's placement id and the stored branch. Unlike
    * pullBannerAd, there is no branch check before the refetch.
    */
   public NativeAd pullNativeAd(String placementId) {
      NativeAd ad = null;
      if (this.nativeAdMap.containsKey(placementId)) {
         NativeAd cached = this.nativeAdMap.get(placementId);
         if (cached != null) {
            ad = (NativeAd)cached.clone();
            this.nativeAdMap.put(placementId, null);
            ConfigRequestTempEntity config = PlacementStore.getInstance().getRequestConfig(placementId);
            String branch = PlacementStore.getInstance().getBranch(placementId);
            if (config != null) {
               this.fetchNative(config.getPlacementId(), branch, config.getAdSize(), -1, null);
               if (RCConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId)) {
                  // drop the fixed-length prefix to get the banner placement id
                  String bannerPlacementId = placementId.substring(14);
                  this.fetchBanner(bannerPlacementId, branch, config.getAdSize(), -1, null);
               }
            }
         }
      }

      return ad;
   }

   /**
    * Takes the winner chosen by the last bidBannerAndNative call and pulls both ads, so the losing
    * ad is discarded too and both slots start reloading. Without native-on-banner it pulls the
    * banner alone.
    */
   public NoxAd pullWinnerInBannerAndNative(String placementId) {
      if (RCConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId)) {
         // getAvailableThirdAd must have run for this placement first: with no recorded winner the
         // map returns null and unboxing it to int throws NullPointerException.
         int winnerType = this.winnerAdTypeMap.get(placementId);
         String nativePlacementId = AdPlacementManager.getInstance().assembleNativeBannerPlacementId(placementId);
         if (winnerType == PlacementEntity.AD_TYPE_NATIVE) {
            this.pullBannerAd(placementId);
            return this.pullNativeAd(nativePlacementId);
         } else {
            this.pullNativeAd(nativePlacementId);
            return this.pullBannerAd(placementId);
         }
      } else {
         return this.pullBannerAd(placementId);
      }
   }

   /**
    * Shows the cached app open ad through the network's adapter. The show state is set first and
    * cleared on every path that ends the show: no ad, no adapter, close, error or a thrown
    * exception. Close and error both start the next fetch, and the watcher resets the adapter if
    * neither arrives within 125 seconds.
    */
   public void showAppOpenAd(final String network, final String placementId, final OnAppOpenAdsShowListener listener) {
      this.setAdShowState(placementId, true);
      ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",showAppOpenAd state:" + this.getAdShowState(placementId));
      // Pulling empties the slot before the adapter is even looked up, so a missing adapter still
      // loses the cached ad.
      AppOpenAd ad = this.pullAppOpenAd(placementId);
      if (ad == null) {
         this.setAdShowState(placementId, false);
         if (listener != null) {
            listener.onAppOpenAdsError(-1, "ad source is null");
         }

      } else {
         AbstractAdapter adapter = AdUnitManager.getInstance().getAvailableAdapter(this.wrapMediationNetwork(network));
         if (adapter == null) {
            this.setAdShowState(placementId, false);
            if (listener != null) {
               listener.onAppOpenAdsError(-1, "network not support");
            }

         } else {
            try {
               // The watcher starts before the show call so that the catch block below has a timer
               // to cancel if the adapter throws.
               this.startAppOpenShowWatcher(placementId, network);
               adapter.showAdapterAppOpenAd(ad, new OnAppOpenAdsShowListener() {
                  public void onAppOpenAdsClick() {
                     if (listener != null) {
                        listener.onAppOpenAdsClick();
                     }

                  }

                  // A normal close cancels the watcher so it cannot reset the adapter later, then
                  // refetches before forwarding the close to the caller.
                  public void onAppOpenAdsClose() {
                     ThirdSpecialMediationManagerHelper.this.setAdShowState(placementId, false);
                     ThirdSpecialMediationManagerHelper.this.cancelAppOpenShowWatcher();
                     ThirdSpecialMediationManagerHelper.this.fetchAppOpen(placementId, network, null);
                     ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",appOpen onAppOpenAdClose");
                     if (listener != null) {
                        listener.onAppOpenAdsClose();
                     }

                  }

                  // This path clears the show state and refetches but leaves the watcher running,
                  // so its onFinish still calls resetAdapterState about 125 seconds after the show
                  // started.
                  public void onAppOpenAdsError(int code, String message) {
                     ThirdSpecialMediationManagerHelper.this.setAdShowState(placementId, false);
                     ThirdSpecialMediationManagerHelper.this.fetchAppOpen(placementId, network, null);
                     ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",appOpen onAppOpenAdsError code:" + code + ",message:" + message);
                     if (listener != null) {
                        listener.onAppOpenAdsError(code, message);
                     }

                  }

                  public void onAppOpenAdsImpression() {
                     if (listener != null) {
                        listener.onAppOpenAdsImpression();
                     }

                  }
               });
            } catch (Exception | Error e) {
               e.printStackTrace();
               this.setAdShowState(placementId, false);
               this.cancelAppOpenShowWatcher();
               this.fetchAppOpen(placementId, network, null);
               if (listener != null) {
                  listener.onAppOpenAdsError(-1, "Adapter Exception");
               }
            }

         }
      }
   }

   /**
    * Shows the cached interstitial through its adapter, with the same show-state, watcher and
    * refetch handling as showAppOpenAd, plus tracking of clicks, closes, show errors and
    * impressions.
    */
   public void showInterstitialAd(final String network, final String placementId, final OnInterstitialShowListener listener) {
      this.setAdShowState(placementId, true);
      ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",showInterstitialAd state:" + this.getAdShowState(placementId));
      final InterstitialAd interstitialAd = this.pullInterstitialAd(placementId);
      if (interstitialAd == null) {
         this.setAdShowState(placementId, false);
         if (listener != null) {
            listener.onInterstitialError(-1, "ad source is null");
         }

      } else {
         AbstractAdapter adapter = AdUnitManager.getInstance().getAvailableAdapter(this.wrapMediationNetwork(network));
         if (adapter == null) {
            this.setAdShowState(placementId, false);
            if (listener != null) {
               listener.onInterstitialError(-1, "network not support");
            }

         } else {
            try {
               this.startInterstitialShowWatcher(placementId, network);
               // The adapter reports through the internal listener type; each event is logged and
               // then forwarded to the exported listener the caller passed in.
               adapter.showAdapterInterstitialAd(interstitialAd, new com.talvirio.sdk.ads.listener.OnInterstitialShowListener() {
                  public void onInterstitialClick() {
                     FirebaseLog.getInstance().trackRCThirdMediationClick(placementId, interstitialAd.getSourceId(), interstitialAd.getAdId());
                     ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",interstitial onInterstitialClick");
                     if (listener != null) {
                        listener.onInterstitialClick();
                     }

                  }

                  public void onInterstitialClose() {
                     ThirdSpecialMediationManagerHelper.this.setAdShowState(placementId, false);
                     ThirdSpecialMediationManagerHelper.this.cancelInterstitialShowWatcher();
                     // When bidding is not set to load before show, the last bid for the placement
                     // is submitted again through BidResponseCache before the refetch starts.
                     if (!RCConfigManager.getInstance().isBiddingLoadBeforeShow()) {
                        BidResponseCache.getInstance().bidAgain(placementId, BidResponseCache.getInstance().getLastBid(placementId));
                     }

                     FirebaseLog.getInstance().trackRCThirdMediationClose(placementId, interstitialAd.getSourceId(), interstitialAd.getAdId());
                     ThirdSpecialMediationManagerHelper.this.fetchInterstitial(placementId, network, null);
                     ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",interstitial onInterstitialClose");
                     if (listener != null) {
                        listener.onInterstitialClose();
                     }

                  }

                  public void onInterstitialError(int code, String message) {
                     ThirdSpecialMediationManagerHelper.this.setAdShowState(placementId, false);
                     // The error path refetches before tracking and forwarding, and does not
                     // cancel the watcher.
                     ThirdSpecialMediationManagerHelper.this.fetchInterstitial(placementId, network, null);
                     FirebaseLog.getInstance().trackRCThirdMediationShowError(placementId, interstitialAd.getSourceId(), code + message, interstitialAd.getAdId());
                     ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",interstitial onInterstitialError code:" + code + ",message:" + message);
                     if (listener != null) {
                        listener.onInterstitialError(code, message);
                     }

                  }

                  public void onInterstitialImpression() {
                     FirebaseLog.getInstance().trackRCThirdMediationShow(placementId, interstitialAd.getNetworkSourceName(), interstitialAd.getSourceId(), interstitialAd.getRealSourceName(), interstitialAd.getRealSourceId(), interstitialAd.getAdId());
                     ALog.d("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",interstitial onInterstitialImpression");
                     if (listener != null) {
                        listener.onInterstitialImpression();
                     }

                  }
               });
            } catch (Exception | Error e) {
               e.printStackTrace();
               this.setAdShowState(placementId, false);
               this.cancelInterstitialShowWatcher();
               this.fetchInterstitial(placementId, network, null);
               if (listener != null) {
                  listener.onInterstitialError(-1, "Adapter Exception");
               }
            }

         }
      }
   }

   /**
    * Shows the cached rewarded video through its adapter with the same show-state, watcher and
    * refetch handling as the other show methods, translating adapter video events into the
    * caller's listener.
    */
   public void showRewardedVideoAd(final String network, final String placementId, final OnRewardedVideoShowListener listener) {
      this.setAdShowState(placementId, true);
      ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",showRewardedVideoAd state:" + this.getAdShowState(placementId));
      final RewardedVideoAd rewardedVideoAd = this.pullRewardedVideoAd(placementId);
      if (rewardedVideoAd == null) {
         this.setAdShowState(placementId, false);
         if (listener != null) {
            listener.onRewardedVideoError(-1, "ad source is null");
         }

      } else {
         AbstractAdapter adapter = AdUnitManager.getInstance().getAvailableAdapter(this.wrapMediationNetwork(network));
         if (adapter == null) {
            this.setAdShowState(placementId, false);
            if (listener != null) {
               listener.onRewardedVideoError(-1, "network not support");
            }

         } else {
            try {
               this.startRewardShowWatcher(placementId, network);
               adapter.showAdapterRewardedVideo(rewardedVideoAd, new OnAdapterVideoShowListener() {
                  public void onVideoClick() {
                     ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward click");
                     FirebaseLog.getInstance().trackRCThirdMediationClick(placementId, rewardedVideoAd.getSourceId(), rewardedVideoAd.getAdId());
                     if (listener != null) {
                        listener.onRewardedVideoClick();
                     }

                  }

                  public void onVideoClose() {
                     ThirdSpecialMediationManagerHelper.this.setAdShowState(placementId, false);
                     FirebaseLog.getInstance().trackRCThirdMediationClose(placementId, rewardedVideoAd.getSourceId(), rewardedVideoAd.getAdId());
                     ThirdSpecialMediationManagerHelper.this.cancelRewardShowWatcher();
                     if (!RCConfigManager.getInstance().isBiddingLoadBeforeShow()) {
                        BidResponseCache.getInstance().bidAgain(placementId, BidResponseCache.getInstance().getLastBid(placementId));
                     }

                     // The refetch starts before the caller hears about the close, so a load may
                     // already be under way when the listener runs.
                     ThirdSpecialMediationManagerHelper.this.fetchRewardedVideo(placementId, network, null);
                     ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward close");
                     if (listener != null) {
                        listener.onRewardedVideoClose();
                     }

                  }

                  public void onVideoError(int code, String message) {
                     ThirdSpecialMediationManagerHelper.this.setAdShowState(placementId, false);
                     ThirdSpecialMediationManagerHelper.this.fetchRewardedVideo(placementId, network, null);
                     FirebaseLog.getInstance().trackRCThirdMediationShowError(placementId, rewardedVideoAd.getSourceId(), code + message, rewardedVideoAd.getAdId());
                     ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward error,code:" + code + ",message:" + message);
                     if (listener != null) {
                        listener.onRewardedVideoError(code, message);
                     }

                  }

                  public void onVideoFinish() {
                     ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward finish");
                     if (listener != null) {
                        listener.onRewardedVideoFinish();
                     }

                  }

                  public void onVideoPlaying() {
                     ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward playing");
                     if (listener != null) {
                        listener.onRewardedVideoPlaying();
                     }

                  }

                  // The reward callback uses the placement id the adapter reports, not the one
                  // passed to show; that id is what reaches the server callback and the log.
                  public void onVideoRewarded(String reward, String rewardedPlacementId) {
                     ALog.d("[ThirdSpecialManagerHelper]work for pid:" + rewardedPlacementId + ",mediation reward rewarded");
                     // The rewarded context is looked up by its registration key, and the server
                     // callback is skipped when none is registered; the caller's listener is told
                     // either way.
                     RewardedContext rewardedContext = (RewardedContext)ContextProxy.getNoxContext("aiad_rewarded_context");
                     if (rewardedContext != null) {
                        rewardedContext.invokeServerCallback(rewardedPlacementId);
                     }

                     if (listener != null) {
                        listener.onRewardedVideoRewarded(reward);
                     }

                  }

                  // Show tracking for rewarded video happens on video start, while interstitials
                  // track on impression.
                  public void onVideoStart() {
                     ALog.d("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward start");
                     FirebaseLog.getInstance().trackRCThirdMediationShow(placementId, rewardedVideoAd.getSourceId(), rewardedVideoAd.getAdId());
                     if (listener != null) {
                        listener.onRewardedVideoStart();
                     }

                  }
               });
            } catch (Exception | Error e) {
               e.printStackTrace();
               this.setAdShowState(placementId, false);
               this.cancelRewardShowWatcher();
               this.fetchRewardedVideo(placementId, network, null);
               if (listener != null) {
                  listener.onRewardedVideoError(-1, "Adapter Exception");
               }
            }

         }
      }
   }

   /**
    * Starts a 125-second watcher; its 60-second tick does nothing, so only onFinish matters, and
    * it fires 125 seconds after the show starts unless the matching cancel method runs first.
    */
   public void startAppOpenShowWatcher(String placementId, String branch) {
      this.appOpenShowCountDownTimer = new ShowCountDownTimer(125000L, 60000L, placementId, branch);
      this.appOpenShowCountDownTimer.start();
   }

   public void startInterstitialShowWatcher(String placementId, String branch) {
      this.interstitialShowCountDownTimer = new ShowCountDownTimer(125000L, 60000L, placementId, branch);
      this.interstitialShowCountDownTimer.start();
   }

   public void startRewardShowWatcher(String placementId, String branch) {
      this.rewardShowCountDownTimer = new ShowCountDownTimer(125000L, 60000L, placementId, branch);
      this.rewardShowCountDownTimer.start();
   }

   /**
    * Countdown used by all three show watchers; it keeps the placement and network so that when it
    * finishes it can reset the right adapter and show state.
    */
   class ShowCountDownTimer extends CountDownTimer {
      private String branch;
      private String placementId;

      public ShowCountDownTimer(long millisInFuture, long countDownInterval, String placementId, String branch) {
         super(millisInFuture, countDownInterval);
         this.placementId = placementId;
         this.branch = branch;
      }

      /**
       * Runs when no close cancelled the timer in time; resetAdapterState resets the network's
       * adapter and clears the show state so later availability checks and reloads are no longer
       * held back.
       */
      public void onFinish() {
         ThirdSpecialMediationManagerHelper.this.resetAdapterState(this.placementId, this.branch);
      }

      public void onTick(long millisUntilFinished) {
      }
   }
}
