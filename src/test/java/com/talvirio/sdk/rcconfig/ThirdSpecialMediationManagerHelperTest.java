/*
 * Robolectric tests drive the ThirdSpecialMediationManagerHelper singleton through its fetch,
 * show, pull, retry, expiry and watcher paths. Each test runs the main looper's virtual clock so
 * that queued loads, refills and timers run. A test asks remote config for a placement's branch,
 * passes that source to a fetch call, idles the looper, then checks which ads are available or
 * which listener calls were recorded. Listeners are dynamic proxies that append tagged strings to
 * one shared list, and events(tag) filters that list per listener. System properties set before
 * each test name a config file and an ad-unit list, and are cleared afterwards.
 */
package com.talvirio.sdk.rcconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talvirio.sdk.Telnono;
import com.talvirio.sdk.TelnonoOptions;
import com.talvirio.sdk.ads.UserLayerManager;
import com.talvirio.sdk.ads.entity.NativeAd;
import com.talvirio.sdk.ads.entity.NoxAd;
import com.talvirio.sdk.ads.mediation.adapter.MoPubMediation;
import com.talvirio.sdk.ads.openads.listener.OnAppOpenAdsShowListener;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;
import com.talvirio.sdk.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThirdSpecialMediationManagerHelperTest {
    /**
     * Every listener made by listener() records here; events(tag) reads one listener's share back
     * by its tag prefix.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * A singleton, so ads fetched earlier in a test stay visible to later calls in the same test.
     */
    private final ThirdSpecialMediationManagerHelper helper = ThirdSpecialMediationManagerHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        // If /ads/config.json is absent, getResource returns null and setUp fails with a
        // NullPointerException.
        System.setProperty("firebase.remoteconfig.file", new File(getClass().getResource("/ads/config.json").toURI()).getPath());
        // Placements can only load ad units named in this comma-separated list; ad-p-ban and
        // ad-p-nb carry an '=value' suffix.
        System.setProperty("talvirio.applovin.adunits", "ad-f-inter,ad-f-reward,ad-f-open,ad-f-ban,ad-f-nat,ad-s-inter,ad-s-reward,"
                + "ad-s-open,ad-p-nat,ad-x-inter,ad-e-ban,ad-p-ban=0.0015,ad-p-nb=0.002,ad-r-iron,ad-u-common,ad-u-top");
        // Cleared so that only the strict-mode test, which sets this property itself, runs with
        // it.
        System.clearProperty("talvirio.applovin.viewMillis");
        // Every test starts with a non-strict init; the strict-mode test inits a second time.
        start(false);
    }

    @After
    public void tearDown() {
        // Clearing all three keeps one test's settings, such as the viewMillis set in the
        // strict-mode test, from reaching the next test.
        System.clearProperty("firebase.remoteconfig.file");
        System.clearProperty("talvirio.applovin.adunits");
        System.clearProperty("talvirio.applovin.viewMillis");
    }

    private void start(boolean strictMode) {
        Telnono.getInstance().init(RuntimeEnvironment.getApplication(), new TelnonoOptions().setStrictMode(strictMode));
        // Runs the tasks that init posted without delay, so they are done when start returns.
        idle(0);
    }

    /** The app's step before fetching: remote config names the placement's branch. */
    private String branch(String placementId) {
        // Fails here when the config does not put the placement on the third-mediation A/B branch,
        // instead of later as a missing ad.
        assertTrue(RCConfigManager.getInstance().isABTestThirdMediationBranch(placementId));
        return RCConfigManager.getInstance().getRCConfigSource(placementId);
    }

    private static void idle(long seconds) {
        // Moves the virtual clock forward by whole seconds and runs each task that falls due;
        // idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000));
    }

    /** A listener of any type that records "tag:method[args]". */
    private <T> T listener(Class<T> type, String tag) {
        // For example, waitBack("f-inter") on a listener tagged wait is recorded as
        // "wait:waitBack[f-inter]", and a call with no arguments is recorded as plain
        // "tag:method".
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            events.add(tag + ":" + method.getName() + (args == null ? "" : Arrays.toString(args)));
            // Returning null fits void methods only; a method with a primitive return type would
            // throw on this proxy.
            return null;
        }));
    }

    private List<String> events(String tag) {
        List<String> result = new ArrayList<>();
        for (String event : events) {
            // The colon is part of the match, so tag "i" never picks up "iron:" events;
            // "i:onInterstitialClose" comes back as "onInterstitialClose".
            if (event.startsWith(tag + ":")) {
                result.add(event.substring(tag.length() + 1));
            }
        }
        return result;
    }

    @Test
    public void fetchLoadsEachAdTypeAndWaitersHearIt() {
        List<String> placements = Arrays.asList("f-inter", "f-reward", "f-open", "f-ban", "f-nat");
        for (String placementId : placements) {
            Telnono.getInstance().setWaitListener(placementId, listener(OnWaitListener.class, "wait"));
        }
        helper.fetchInterstitial("f-inter", branch("f-inter"), null);
        helper.fetchRewardedVideo("f-reward", branch("f-reward"), null);
        helper.fetchAppOpen("f-open", branch("f-open"), listener(OnAdCacheStartListener.class, "start"));
        helper.fetchBanner("f-ban", branch("f-ban"), AdSize.getAdSize(AdSize.BANNER), -1, null);
        helper.fetchNative("f-nat", branch("f-nat"), null, 1, null);
        // A fetch only queues work on the looper, so no ad is available before the idle.
        assertNull(helper.getAvailableThirdAd("f-inter"));
        idle(0);

        List<String> types = new ArrayList<>();
        for (String placementId : placements) {
            assertTrue(placementId, helper.hasAvailableAd("AppLovin", placementId));
            types.add(helper.getAvailableThirdAd(placementId).getClass().getSimpleName());
            // Each wait listener hears waitBack with its own placement id.
            assertTrue(placementId, events.contains("wait:waitBack[" + placementId + "]"));
        }
        assertEquals(Arrays.asList("InterstitialAd", "RewardedVideoAd", "AppOpenAd", "BannerAd", "NativeAd"), types);
        // Only the app-open fetch was given a start listener, and it hears startSuccess exactly
        // once.
        assertEquals(Arrays.asList("startSuccess"), events("start"));
    }

    @Test
    public void showCallsListenersRewardsAfterServerCallbackAndRefills() throws Exception {
        AtomicInteger serverCalls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which getAddress() reads back for the callback
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reward", exchange -> {
            serverCalls.incrementAndGet();
            // Answers 200 with length -1, meaning no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Telnono.getInstance().setRewardedServerCallback("s-reward", "http://127.0.0.1:" + server.getAddress().getPort() + "/reward");
            helper.fetchInterstitial("s-inter", branch("s-inter"), null);
            helper.fetchRewardedVideo("s-reward", branch("s-reward"), null);
            helper.fetchAppOpen("s-open", branch("s-open"), null);
            idle(0);
            // A single load leaves the bidding-times counter for s-inter at 1.
            assertEquals(1, SpUtil.getInt(RuntimeEnvironment.getApplication(), "telnono_bidding_times_s-inter", 0));

            helper.showInterstitialAd("AppLovin", "s-inter", listener(OnInterstitialShowListener.class, "i"));
            helper.showRewardedVideoAd("AppLovin", "s-reward", listener(OnRewardedVideoShowListener.class, "r"));
            helper.showAppOpenAd("AppLovin", "s-open", listener(OnAppOpenAdsShowListener.class, "o"));
            // Showing takes the ad out at once, before the looper runs the refill.
            assertNull(helper.getAvailableThirdAd("s-inter"));
            idle(0);

            assertEquals(Arrays.asList("onInterstitialImpression", "onInterstitialClick", "onInterstitialClose"), events("i"));
            assertEquals(Arrays.asList("onRewardedVideoStart", "onRewardedVideoClick", "onRewardedVideoRewarded[1]", "onRewardedVideoClose"), events("r"));
            assertEquals(Arrays.asList("onAppOpenAdsImpression", "onAppOpenAdsClick", "onAppOpenAdsClose"), events("o"));
            // The reward callback travels over real HTTP off the looper, so this polls wall-clock
            // time every 20 ms, for up to 20 s (20_000_000_000 ns).
            long deadline = System.nanoTime() + 20_000_000_000L;
            while (serverCalls.get() == 0 && System.nanoTime() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(1, serverCalls.get());
            // The same idle that delivered the listener calls also refilled each shown placement.
            for (String placementId : Arrays.asList("s-inter", "s-reward", "s-open")) {
                assertNotNull(placementId, helper.getAvailableThirdAd(placementId));
            }
        } finally {
            // Stopping the server in finally frees the port even when an assertion above fails.
            server.stop(0);
        }

        helper.showInterstitialAd("IronSource", "s-inter", listener(OnInterstitialShowListener.class, "e"));
        helper.showInterstitialAd("AppLovin", "s-inter", listener(OnInterstitialShowListener.class, "e"));
        // Both errors carry code -1: the "IronSource" name is rejected as not supported, and the
        // second call reports a null ad source.
        assertEquals(Arrays.asList("onInterstitialError[-1, network not support]", "onInterstitialError[-1, ad source is null]"), events("e"));
    }

    @Test
    public void pullConsumesAndRefillsAndNativeOnBannerGivesHigherEcpm() {
        helper.fetchNative("p-nat", branch("p-nat"), null, 1, null);
        String source = branch("p-ban");
        helper.fetchBanner("p-ban", source, AdSize.getAdSize(AdSize.BANNER), -1, null);
        // This native fetch uses the p-ban branch's source, so a banner and a native ad are loaded
        // for the p-ban placement.
        helper.fetchNative("native_banner_p-ban", source, AdSize.getAdSize(AdSize.BANNER), -1, null);
        idle(0);

        assertNotNull(helper.pullNativeAd("p-nat"));
        assertNull(helper.getAvailableThirdAd("p-nat"));
        // With both loaded, the ad the placement offers is the native one.
        NoxAd winner = helper.getAvailableThirdAd("p-ban");
        assertTrue(winner instanceof NativeAd);
        // The winner is compared by ad id; pulling it leaves p-ban with nothing until the next
        // idle.
        assertEquals(winner.getAdId(), helper.pullWinnerInBannerAndNative("p-ban").getAdId());
        assertNull(helper.getAvailableThirdAd("p-ban"));
        // Runs the refills queued by both pulls.
        idle(0);

        assertNotNull(helper.getAvailableThirdAd("p-nat"));
        assertNotNull(helper.pullBannerAd("p-ban"));
        assertNotNull(helper.pullNativeAd("native_banner_p-ban"));
    }

    @Test
    public void failedLoadsRetryByBranchAndBannerListenerHearsEach() {
        // The tags max, iron and nat keep the three listeners' error streams apart.
        Telnono.getInstance().setBannerShowListener("r-ban", listener(OnBannerShowListener.class, "max"));
        Telnono.getInstance().setBannerShowListener("r-iron", listener(OnBannerShowListener.class, "iron"));
        Telnono.getInstance().setTemplateNativeListener("r-nat", listener(OnNativeShowListener.class, "nat"));
        helper.fetchNative("r-nat", branch("r-nat"), null, 1, null);
        helper.fetchBanner("r-ban", branch("r-ban"), AdSize.getAdSize(AdSize.BANNER), -1, null);
        helper.fetchBanner("r-iron", branch("r-iron"), AdSize.getAdSize(AdSize.BANNER), -1, null);
        idle(0);
        assertEquals(Arrays.asList("onBannerError[204, no fill for ad unit ad-not-served]"), events("max"));
        assertEquals(Arrays.asList("onBannerError[2007, no adapter for IronSource]"), events("iron"));
        assertEquals(Arrays.asList("onTemplateError[204, no fill for ad unit ad-not-served]"), events("nat"));

        // AppLovin: 2 s, then 4 s, then 8 s; another branch: 3 s apart, three retries at most
        int[][] expected = {{1, 1}, {2, 1}, {2, 2}, {2, 2}, {3, 3}, {3, 4}, {3, 4}, {4, 4}, {4, 4}};
        // Checkpoints in seconds. Each is probed 100 ms late, so a retry due exactly on that
        // second has already run.
        long[] times = {1, 2, 3, 5, 6, 9, 13, 14, 29};
        long now = 0;
        for (int i = 0; i < times.length; i++) {
            // idleFor gets the step since the last checkpoint: 1100 ms first, then 2100 - 1100 =
            // 1000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(times[i] * 1000 + 100 - now));
            now = times[i] * 1000 + 100;
            // First column: retries at 2, 6 and 14 s give 1, 2, 2, 2, 3, 3, 3, 4, 4 errors. Second
            // column: retries at 3, 6 and 9 s, then none, so it stays at 4 up to 29 s.
            assertEquals("AppLovin at " + times[i], expected[i][0], events("max").size());
            assertEquals("IronSource at " + times[i], expected[i][1], events("iron").size());
        }
    }

    @Test
    public void strictModeReloadWaitsWhileShowingAndWatcherResets() {
        // Re-inits in strict mode on top of the non-strict init from setUp.
        start(true);
        System.setProperty("talvirio.applovin.viewMillis", "200000");
        helper.fetchInterstitial("x-inter", branch("x-inter"), null);
        idle(0);
        helper.showInterstitialAd("AppLovin", "x-inter", listener(OnInterstitialShowListener.class, "x"));
        idle(0);
        assertFalse(helper.hasAvailableAd("AppLovin", "x-inter"));
        // After 60 s there is still no replacement; the test expects the reload to wait while the
        // ad is showing.
        idle(60);
        assertNull(helper.getAvailableThirdAd("x-inter"));

        // At 126 s in total the watcher resets, but the reload is only queued, so the ad is there
        // only after the next idle(0).
        idle(66);
        assertFalse(helper.hasAvailableAd("AppLovin", "x-inter"));
        idle(0);
        assertNotNull(helper.getAvailableThirdAd("x-inter"));
        idle(100);
        // No close arrives in the 226 s of looper time after the show.
        assertEquals(Arrays.asList("onInterstitialImpression", "onInterstitialClick"), events("x"));
    }

    @Test
    @Config(instrumentedPackages = "com.talvirio.sdk") // so its wall clock follows the looper's
    public void bannerExpiresAfterAnHourWhenAdExpiryIsOn() {
        helper.fetchBanner("e-ban", branch("e-ban"), AdSize.getAdSize(AdSize.BANNER), -1, null);
        idle(0);
        assertTrue(helper.hasAvailableAd("AppLovin", "e-ban"));
        idle(3601);
        // At 3601 s the one-hour limit is passed by one second, and the expired banner counts as
        // unavailable.
        assertFalse(helper.hasAvailableAd("AppLovin", "e-ban"));
        idle(0);
        // The idle(0) before this check ran the reload that replaced it.
        assertTrue(helper.hasAvailableAd("AppLovin", "e-ban"));
    }

    @Test
    public void appLovinRewardedLoadsTheUserLayerAdUnit() {
        helper.fetchRewardedVideo("u-reward", branch("u-reward"), null);
        idle(0);
        // With no user layer stored, the rewarded placement loads ad-u-common.
        assertEquals("ad-u-common", helper.getAvailableThirdAd("u-reward").getSourceId());

        SpUtil.putInt(RuntimeEnvironment.getApplication(), UserLayerManager.KEY_USER_LAYER + "u-reward", 1);
        // A null listener is accepted; the show consumes the ad, and the refill loads ad-u-top for
        // layer 1.
        helper.showRewardedVideoAd("AppLovin", "u-reward", null);
        idle(0);
        assertEquals("ad-u-top", helper.getAvailableThirdAd("u-reward").getSourceId());
    }

    @Test
    public void showWatcherOfPrebidMoPubResetsTheMoPubAdapter() {
        // The counter is static and earlier tests may have raised it, so the check is relative.
        int resets = MoPubMediation.resets;
        helper.startRewardShowWatcher("pm", "PrebidMoPub");
        // 126 s of looper time, the same span after which the strict-mode test sees its watcher
        // reset.
        idle(126);
        assertEquals(resets + 1, MoPubMediation.resets);
    }
}
