/*
 * Robolectric checks of RCConfigManager. Each test resets the singleton by reflection, names a
 * JSON file from the test resources in a system property, runs init and fetchRCConfig, and pumps
 * the main looper until the listener answers. The tests then compare global RTA, revenue and
 * bidding values, and per-placement values (offline ads, AB-test mediation branches, bidding
 * limits, native banner ids and which mediation to request), with the file's content, or with the
 * defaults when no file is named. tearDown clears the property so one test's file does not leak
 * into the next.
 */
package com.talvirio.sdk.rcconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RCConfigManagerTest {
    /**
     * System property that names the config file; with it unset, the fetch fails, as the defaults
     * test shows.
     */
    private static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    private final Context context = RuntimeEnvironment.getApplication();
    private RCConfigManager rc;

    @Before
    public void setUp() throws Exception {
        // RCConfigManager is a process-wide singleton: each test starts from a new one
        Field field = RCConfigManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        // The field is static, so the target object passed is null.
        field.set(null, null);
        rc = RCConfigManager.getInstance();
    }

    @After
    public void tearDown() {
        System.clearProperty(FILE_PROPERTY);
    }

    /** Runs fetchRCConfig and waits for the listener: 1 onSuccess, -1 onFailed. */
    private int fetch() {
        // A one-element array lets the anonymous listener write the result; 0 means no answer has
        // arrived yet.
        final int[] result = {0};
        rc.fetchRCConfig(new OnConfigCompleteListener() {
            @Override
            public void onSuccess() {
                result[0] = 1;
            }

            @Override
            public void onFailed() {
                result[0] = -1;
            }
        });
        // Pumps the main looper for up to 30 s; if the listener never answers, 0 is returned and
        // the caller's assertion fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (result[0] == 0 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
        }
        return result[0];
    }

    private void initAndFetch() throws Exception {
        // Going through a URI decodes escaped characters in the resource path before it becomes a
        // file path.
        System.setProperty(FILE_PROPERTY, new File(getClass().getResource("/rc/config.json").toURI()).getPath());
        rc.init(context);
        assertEquals(1, fetch());
    }

    @Test
    public void fetchActivatesTheGlobalAndPlacementValues() throws Exception {
        initAndFetch();

        // Called before the RTA getters are read, as the defaults test also does.
        rc.getRTAConfig();
        assertEquals(7, rc.getRTAShowLimitTimes());
        assertTrue(rc.isRTACheckApp());
        assertEquals("flag-a", rc.getRTAMatchFlag());
        assertEquals("com.match", rc.getRTAMatchPkg());
        // The leading space in " com.c" is kept, so the package list is not trimmed.
        assertEquals(Arrays.asList("com.a", "com.b", " com.c"), rc.getRTACheckPkgs());

        assertEquals(3, rc.getRevenueSummaryTime());
        assertEquals(0.05, rc.getRevenueThreshold(), 1e-9);
        assertArrayEquals(new double[]{0.5, 0.4, 0.3, 0.2, 0.1}, rc.getRevenueTopThreshold(), 1e-9);
        assertTrue(rc.isBidLogEnable());
        assertFalse(rc.isBiddingLoadBeforeShow());

        assertTrue(rc.isLocalOfflineAdEnable("p1"));
        assertTrue(rc.isLocalAdEnable("p1"));
        assertTrue(rc.isRequestOfflineAlways("p1"));
        assertFalse(rc.isLocalAdEnable("p2"));
        assertTrue(rc.isSpecialOfflineEnable("p1"));
        assertEquals("AdMob", rc.getSpecialOfflineSource("p1"));
        assertEquals("off-unit", rc.getSpecialOfflineSourceId("p1"));
        assertEquals("off-app", rc.getSpecialOfflineAppId("p1"));
        // After a fetch, p1's test-mode eCPM reads as an empty string; without a fetch, it reads
        // as null.
        assertEquals("", rc.getTestModeThirdEcpm("p1"));
    }

    @Test
    public void unavailableConfigFailsAndGivesTheDefaults() {
        // With no init and no file, the fetch reports onFailed.
        assertEquals(-1, fetch());

        rc.getRTAConfig();
        // The defaults are 5 show times, 1 for the summary time, five zeros for the top
        // thresholds, and bidding load-before-show turned on.
        assertEquals(5, rc.getRTAShowLimitTimes());
        assertFalse(rc.isRTACheckApp());
        assertTrue(rc.getRTACheckPkgs().isEmpty());
        assertEquals(1, rc.getRevenueSummaryTime());
        assertEquals(0.0, rc.getRevenueThreshold(), 0);
        assertArrayEquals(new double[5], rc.getRevenueTopThreshold(), 0);
        assertFalse(rc.isBidLogEnable());
        assertTrue(rc.isBiddingLoadBeforeShow());
        assertFalse(rc.isLocalOfflineAdEnable("p1"));
        assertFalse(rc.isSpecialOfflineEnable("p1"));
        // Without a config, the local offline pid is "" while the special offline source and
        // test-mode eCPM are null, so callers see two kinds of empty.
        assertEquals("", rc.getLocalOfflinePid("p1"));
        assertNull(rc.getSpecialOfflineSource("p1"));
        assertNull(rc.getTestModeThirdEcpm("p1"));
        assertFalse(rc.isABTestThirdMediationBranch("p1"));
        // Without a config, the bidding limit is never over.
        assertFalse(rc.isBiddingLimitOver(context, "p2"));
        assertFalse(rc.isTelnoNoBiddingLimited("p1"));
        assertFalse(rc.isNeedRequestThirdMediation("p1"));
        // With no source, Nox mediation is requested but third-party mediation is not.
        assertTrue(rc.isNeedRequestNoxMediation("p1"));

        // init ran, but no config file is named: the fetch task fails
        rc.init(context);
        assertEquals(-1, fetch());
    }

    @Test
    public void abTestBranchStoresThePlacementSettings() throws Exception {
        initAndFetch();
        // Before any branch check, the source reads null; calling isABTestThirdMediationBranch is
        // what stores p1's settings.
        assertNull(rc.getRCConfigSource("p1"));

        assertTrue(rc.isABTestThirdMediationBranch("p1"));
        assertEquals("AppLovin", rc.getRCConfigSource("p1"));
        assertEquals("app-1", rc.getRCConfigAppId("p1"));
        assertEquals("unit-1", rc.getRCConfigAdUnitId("p1"));
        assertTrue(rc.isRCConfigCriteoPreBidSupport("p1"));
        assertEquals("cp", rc.getRCConfigCriteoPreBidParams("p1"));
        assertTrue(rc.isRCConfigNoxBiddingEnable("p1"));
        assertEquals("n-app", rc.getRCConfigNoxBiddingMoPubAppId("p1"));
        assertEquals("n-src", rc.getRCConfigNoxBiddingMoPubSourceId("p1"));
        assertFalse(rc.isRCConfigMoPubPreBidSupport("p1"));
        assertTrue(rc.isOfflineEnable("p1"));
        assertEquals(3, rc.getAppOpenAdsTimes("p1"));
        assertEquals(60, rc.getAppOpenAdsInterval("p1"));
        assertTrue(rc.isUserLayerEnable("p1"));
        assertEquals("layer-common", rc.getCommonLayerAdUnitId("p1"));
        assertEquals("0.9", rc.getTopBoundary("p1"));
        // For a placement outside the Telnono branch, the real SSP id is the placement id itself.
        assertEquals("p1", rc.getRealSSPPlacementId("p1"));

        // Telnono branch: the ad unit id is the real id, mapped both ways
        assertTrue(rc.isABTestThirdMediationBranch("t1"));
        assertTrue(rc.isABTestTelnonoBranch("t1"));
        // u9 is t1's ad unit id; a lookup by u9 returns t1's app id, so the settings are also
        // reachable under the real id.
        assertEquals("u9", rc.getRealSSPPlacementId("t1"));
        assertEquals("t1", rc.getRawPlacementId("u9"));
        assertEquals("app-t", rc.getRCConfigAppId("u9"));
        assertFalse(rc.isRCConfigCriteoPreBidSupport("u9"));
        assertFalse(rc.isRCConfigNoxBiddingEnable("t1"));

        // p2 has no app id
        assertFalse(rc.isABTestThirdMediationBranch("p2"));
        // p2 has no app id, so the branch check is false and nothing is stored for it.
        assertNull(rc.getRCConfigSource("p2"));
    }

    @Test
    public void biddingLimitCountsPerPlacement() throws Exception {
        initAndFetch();
        // p1 allows two calls: calls 1 and 2 are not over the limit, while calls 3, 4 and later
        // are.
        assertFalse(rc.isBiddingLimitOver(context, "p1"));
        assertFalse(rc.isBiddingLimitOver(context, "p1"));
        assertTrue(rc.isBiddingLimitOver(context, "p1"));
        assertTrue(rc.isBiddingLimitOver(context, "p1"));
        // no limit set, and a negative limit
        assertFalse(rc.isBiddingLimitOver(context, "t1"));
        // p2's limit is negative, so even its first call is over.
        assertTrue(rc.isBiddingLimitOver(context, "p2"));
    }

    @Test
    public void flagsNeedAnExactTrueAndPrefixesAndSuffixesApply() throws Exception {
        initAndFetch();
        // A value that is not exactly "true" reads as false.
        assertFalse(rc.isSPConfigCachePolicy("p1"));
        assertFalse(rc.isMaxAPSEnable("p1"));
        assertTrue(rc.isMaxAPSEnable("p2"));
        assertTrue(rc.isABTestThirdMediationBranch("t1"));
        assertFalse(rc.isOfflineEnable("t1"));

        assertEquals("abc_floor", rc.getLocalOfflinePid("p1"));
        assertEquals("", rc.getLocalOfflinePid("p2"));

        // The "native_banner_" prefix marks a native-on-banner placement, whose ids become
        // available after p1's branch check.
        assertTrue(rc.isNativeShowOnBannerPlacement("native_banner_p1"));
        assertTrue(rc.isABTestThirdMediationBranch("p1"));
        assertEquals("nb-unit", rc.getRCConfigNativeBannerAdUnitId("native_banner_p1"));
        assertEquals("MoPub", rc.getRCConfigNativeBannerSource("native_banner_p1"));
        // The app id is looked up with the bare p1, while the unit id and source are looked up
        // with the prefixed name.
        assertEquals("nb-app", rc.getRCConfigNativeBannerAppId("p1"));
    }

    @Test
    public void mediationRequestFollowsSourceAndFetchAll() throws Exception {
        initAndFetch();
        // third party: p1 fetches all, p2 does not
        assertTrue(rc.isNeedRequestThirdMediation("p1"));
        assertTrue(rc.isNeedRequestNoxMediation("p1"));
        // p2 does not fetch all, so Nox mediation is not requested for it.
        assertFalse(rc.isNeedRequestNoxMediation("p2"));
        // exactly "Telnono", and no source, are not third party; "telnono" is
        assertFalse(rc.isNeedRequestThirdMediation("t1"));
        assertTrue(rc.isNeedRequestNoxMediation("t1"));
        // "none" has no source, so it does not count as third party.
        assertFalse(rc.isNeedRequestThirdMediation("none"));
        // p3's source "telnono" differs in case from "Telnono", so it counts as third party.
        assertTrue(rc.isNeedRequestThirdMediation("p3"));
    }
}
