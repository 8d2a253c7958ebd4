/*
 * Sets up in-app purchase tests on top of PayTestBase. Each test gets a pay server loaded from
 * /payserver/iap.json, fresh SDK singletons and a resumed Activity to pay from. A shared
 * OnPayResultListener records every callback as a string in events, and successes keeps each
 * PayResultInfo. Helpers install a store with two products, run init and then initIAP, and start
 * payments. They wait through settle, which moves the looper's virtual time forward only while no
 * HTTP call is running.
 */
package com.telnono.noxpayplus.iaplib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telnono.noxpayplus.iaplib.channel.PayChannelManager;
import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.material.MaterialManager;
import com.telnono.noxpayplus.iaplib.network.NetworkBase;
import com.telnono.noxpayplus.iaplib.sdk.PayParams;
import com.telnono.noxpayplus.iaplib.sdk.entity.PayResultInfo;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnPayResultListener;
import com.telnono.noxpayplus.iaplib.sdk.pay.PayManager;
import com.telnono.noxpayplus.iaplib.timelimit.TimeLimitManager;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import stub.payserver.PayServer;
import stub.playstore.PlayBillingService;
import stub.playstore.PlayStoreDevice;

/** The pay server with placements of 32-character ids, the Play Store stand-in, a recording listener. */
public abstract class IapTestBase extends PayTestBase {
    static final String COINS = "placement_coins_0000000000000001";
    static final String VIP = "placement_vip_month_000000000002";
    static final String NO_PRODUCT = "placement_without_product_000003";

    /**
     * Results are recorded as "failed <placement> <extra> <code>" or "success <placement>
     * <product> <extra>"; results() counts only these two kinds.
     */
    protected final List<String> events = new ArrayList<>();
    protected final List<PayResultInfo> successes = new ArrayList<>();
    /**
     * Runs inside onPayDialogShow so a test can act while the store's dialog is up; null means no
     * hook.
     */
    protected Runnable atDialogShow;
    protected Activity activity;

    protected final OnPayResultListener listener = new OnPayResultListener() {
        @Override
        public void onPayDialogShow() {
            events.add("dialogShow");
            if (atDialogShow != null) {
                atDialogShow.run();
            }
        }

        @Override
        public void onPayFinish() {
            events.add("finish");
        }

        @Override
        public void onPayFailed(String placementId, String developerExtra, int code, String msg) {
            events.add("failed " + placementId + " " + developerExtra + " " + code);
        }

        @Override
        public void onPaySuccess(PayResultInfo info) {
            events.add("success " + info.getPlacementId() + " " + info.getProductId() + " " + info.getDeveloperExtra());
            successes.add(info);
        }
    };

    @Before
    public void startIapServer() throws Exception {
        // JUnit runs PayTestBase's @Before methods first, so the server started there is stopped
        // and replaced by one serving iap.json.
        server.stop();
        server = PayServer.start(new File(getClass().getResource("/payserver/iap.json").toURI()));
        // The new server's URL is published before restart clears the singletons.
        System.setProperty("noxpay.server.url", server.url());
        restart();
        // setup() drives the Activity through create, start and resume, so startPay gets a live
        // Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** As a new process: fresh SDK singletons; the database, the store and the server stay. */
    protected void restart() throws Exception {
        for (Class<?> c : new Class<?>[]{PaySdk.class, ConfigManager.class, MaterialManager.class,
                TimeLimitManager.class, PayManager.class, PayChannelManager.class}) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws.
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Also clears initResults, which comes from PayTestBase.
        initResults.clear();
    }

    protected static PlayBillingService installStore() {
        // Prices are in micros: 1_290_000 EUR is 1.29 and 5_490_000 is 5.49. coins_100 is an
        // in-app item and vip_month a subscription.
        return PlayStoreDevice.install()
                .addProduct("coins_100", "inapp", "100 Coins", 1_290_000, "EUR")
                .addProduct("vip_month", "subs", "VIP Month", 5_490_000, "EUR");
    }

    /** init, then initIAP, until the store's prices are in. */
    protected void initIap(boolean loadingView, OnPayResultListener payListener) {
        // Set before init so the option is in place for every later payment.
        PaySdk.getInstance().getPayOptions().setLoadingViewEnable(loadingView);
        initAndWait();
        PaySdk.getInstance().initIAP(payListener);
        // The currency turns EUR only once store prices replace the server's, which are USD
        // without a store.
        settle(() -> "EUR".equals(PaySdk.getInstance().getPlacementInfo(COINS).getProductCurrency()));
    }

    protected void pay(String placementId, String developerExtra) {
        PaySdk.getInstance().startPay(activity, placementId, new PayParams.Builder().setDeveloperExtra(developerExtra).build());
    }

    /** Pays and runs the looper until the payment's result. */
    protected void payAndWait(String placementId, String developerExtra) {
        // Counting the results already recorded lets this run again while earlier payments'
        // results are still listed.
        int before = results();
        pay(placementId, developerExtra);
        settle(() -> results() > before);
    }

    /**
     * Runs the main looper until done, its clock moving only while no request is on its way to
     * the server (so the SDK's time-outs never overtake an answer on a slow machine).
     */
    protected static void settle(BooleanSupplier done) {
        // A real-time limit of 60 s fails the test instead of hanging when done never becomes
        // true.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            if (requestsInFlight() == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else {
                // With a call in flight, only due tasks run and the clock stays where it is.
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                // The short real sleep gives OkHttp's threads time to finish their calls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static int requestsInFlight() {
        try {
            Field field = NetworkBase.class.getDeclaredField("retrofit");
            field.setAccessible(true);
            Retrofit retrofit = (Retrofit) field.get(null);
            // A null retrofit means no client was set up, so no call can be running;
            // runningCallsCount counts calls being executed, not queued ones.
            return retrofit == null ? 0 : ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private int results() {
        // Counts only finished payments, whether they failed or succeeded.
        return (int) events.stream().filter(e -> e.startsWith("failed") || e.startsWith("success")).count();
    }
}
