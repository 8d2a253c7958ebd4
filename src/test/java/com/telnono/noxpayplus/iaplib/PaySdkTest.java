/*
 * Exercises PaySdk against the local pay server that PayTestBase starts from
 * /payserver/config.json. The tests cover the init callbacks and their retry, placement lookup by
 * id and by group, product image download and caching, the countdown of a limited placement, the
 * version and analytics fields, and the channel object for the configured pay channel. Each test
 * begins with fresh singletons, because the base class resets them before every test. SDK
 * callbacks are delivered on the Robolectric main looper, so the tests drive it with waitFor or
 * idleFor before they check the results.
 */
package com.telnono.noxpayplus.iaplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnono.noxpayplus.iaplib.channel.IPay;
import com.telnono.noxpayplus.iaplib.channel.PayChannelManager;
import com.telnono.noxpayplus.iaplib.channel.google.GooglePay;
import com.telnono.noxpayplus.iaplib.material.OnMaterialDownloadListener;
import com.telnono.noxpayplus.iaplib.material.entity.MaterialBean;
import com.telnono.noxpayplus.iaplib.sdk.SDKError;
import com.telnono.noxpayplus.iaplib.sdk.entity.PlacementInfo;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnProductLimitListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stub.payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PaySdkTest extends PayTestBase {

    @Test
    public void initSucceedsOnceAndRepeatsGetNoCallback() {
        // A second init made while the first is still pending, and a third made after it succeeds,
        // must add nothing to initResults, so the list holds exactly one "success".
        init();
        init();
        waitFor(() -> !initResults.isEmpty(), false);
        init();
        // Two seconds of looper time give any late duplicate callback the chance to run before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("success"), initResults);
        assertTrue(PaySdk.getInstance().isSDKInit());
    }

    @Test
    public void initFailsWhileServerIsDownAndRetrySucceeds() throws Exception {
        int port = server.port();
        server.stop();
        // With the server stopped, the request cannot connect, and the failure reaches the
        // listener as code -1.
        init();
        waitFor(() -> !initResults.isEmpty(), false);
        assertEquals("failed -1", initResults.get(0));
        assertFalse(PaySdk.getInstance().isSDKInit());

        // The new server reuses the old port, because the server URL property still names it.
        server = PayServer.start(new File(getClass().getResource("/payserver/config.json").toURI()), port);
        // Advancing the clock lets the SDK's delayed init retry run, so "success" is added after
        // the earlier "failed -1" entry.
        waitFor(() -> initResults.contains("success"), true);
        assertTrue(PaySdk.getInstance().isSDKInit());
        assertEquals("coins_100", PaySdk.getInstance().getPlacementInfo("p_coins").getProductId());
    }

    @Test
    public void placementsComeFromTheConfiguration() {
        initAndWait();
        PlacementInfo coins = PaySdk.getInstance().getPlacementInfo("p_coins");
        assertEquals("coins_100", coins.getProductId());
        assertEquals("100 Coins", coins.getProductName());
        assertEquals("0.99", coins.getProductPrice());
        // An unknown placement id still yields a PlacementInfo object, not null, but its product
        // id is null.
        assertNull(PaySdk.getInstance().getPlacementInfo("p_none").getProductId());

        List<String> store = PaySdk.getInstance().getPlacementInfos("store").stream()
                .map(PlacementInfo::getProductId).collect(Collectors.toList());
        // The group lists its products in the order the configuration gives them.
        assertEquals(Arrays.asList("coins_100", "vip_month"), store);
        assertTrue(PaySdk.getInstance().getPlacementInfos("no_group").isEmpty());
    }

    @Test
    public void productImagesAreDownloadedAndCached() throws Exception {
        List<String> events = new ArrayList<>();
        // The listener is registered before init because the downloads start during init.
        PaySdk.getInstance().addMaterialDownloadListener(new OnMaterialDownloadListener() {
            @Override
            public void onDownloadSuccess(MaterialBean material) {
                events.add("ok " + material.getUrl().substring(material.getUrl().lastIndexOf('/') + 1));
            }

            @Override
            public void onDownloadFailed(SDKError error) {
                // This records only whether the message names the missing file, so the rest of the
                // message text can change without breaking the test.
                events.add("failed " + error.getMessage().contains("icon_vip_missing.svg"));
            }
        });
        initAndWait();
        waitFor(() -> events.size() == 3, false);
        // Downloads finish in any order, so the events are sorted before comparing; the failure is
        // the image that the server answers with 404.
        assertEquals(Arrays.asList("failed true", "ok icon_coins.svg", "ok load_coins.svg"), events.stream().sorted().collect(Collectors.toList()));

        MaterialBean icon = PaySdk.getInstance().getCachedMaterial("p_coins", MaterialBean.TYPE_ICON);
        // The cached file must match the source image byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(getClass().getResource("/payserver/images/icon_coins.svg").toURI()).toPath()),
                Files.readAllBytes(new File(icon.getLocalPath()).toPath()));
        // Because the p_vip icon failed to download, nothing is cached for it.
        assertNull(PaySdk.getInstance().getCachedMaterial("p_vip", MaterialBean.TYPE_ICON));
    }

    @Test
    public void limitedPlacementReportsRemainingTimeThenItsEnd() {
        List<String> events = new ArrayList<>();
        OnProductLimitListener listener = new OnProductLimitListener() {
            @Override
            public void onRemainingTime(String placementId, long remainingMillis) {
                events.add(placementId + " " + remainingMillis);
            }

            @Override
            public void onLimitEnd(String placementId) {
                events.add(placementId + " end");
            }

            @Override
            public void onError(SDKError error) {
                events.add("error " + error.getCode());
            }
        };
        PaySdk.getInstance().monitorProductLimitStatus("p_sale", listener);
        // Before init, the error is reported at once, inside the call, without running the looper.
        assertEquals(Arrays.asList("error 20001"), events);

        initAndWait();
        events.clear();
        PaySdk.getInstance().monitorProductLimitStatus("p_sale", listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PaySdk.getInstance().refreshProductLimitStatus("p_sale");
        // The first report comes when monitoring starts and the second after one second of looper
        // time; a refresh repeats the current value without advancing it.
        assertEquals(Arrays.asList("p_sale 5000", "p_sale 4000", "p_sale 4000"), events);

        PaySdk.getInstance().removeProductLimitStatusListener("p_sale");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With the listener removed, the two idle seconds produce no events.
        assertEquals(3, events.size());

        PaySdk.getInstance().monitorProductLimitStatus("p_sale", listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The countdown kept running while no listener was set: 4000 minus the 2 idle seconds
        // gives 2000 on re-register, then 1000, then the end.
        assertEquals(Arrays.asList("p_sale 2000", "p_sale 1000", "p_sale end"), events.subList(3, events.size()));
    }

    @Test
    public void versionAndAnalyticsEventsWithCommonFields() {
        // The version is read before init, so it does not depend on initialization.
        assertEquals("2.0.7", PaySdk.getInstance().getVersion());
        initAndWait();
        List<String> logs = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
        // The captured logs are passed as the failure message so a mismatch shows every event. The
        // event must carry the status and the shared fields, including the app id passed to init.
        assertTrue(logs.toString(), logs.stream().anyMatch(m -> m.startsWith("event iap_sdk_init") && m.contains("status=1")
                && m.contains("pay_sdk_version_name=2.0.7") && m.contains("app_id=demo-app") && m.contains("pay_sdk_env=Online")));
    }

    @Test
    public void payChannelManagerCreatesTheChannelsClassOnce() {
        IPay pay = PayChannelManager.getInstance().getPay(PaySdk.getInstance().getPayOptions().getPayChannel());
        assertTrue(pay instanceof GooglePay);
        // Asking again by the channel constant returns the same instance, not a new GooglePay.
        assertSame(pay, PayChannelManager.getInstance().getPay(PayChannel.GOOGLE_PAY));
    }
}
