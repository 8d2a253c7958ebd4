/*
 * What an app does with the two SDKs: the payment SDK's options, init, a placement's price,
 * initIAP and startPay; then the ad SDK's start, an interstitial fetched and shown through the
 * AppLovin branch. Robolectric is the device here: the first lines do the host's part (they start
 * the stand-ins from stubs/ and run the main looper); everything after "The app" is app code.
 * Run it with: mvn -B -ntp -q test -Dtest=PayAndAdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.talvirio.sdk.Telnono;
import com.talvirio.sdk.TelnonoOptions;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.rcconfig.RCConfigManager;
import com.talvirio.sdk.rcconfig.ThirdSpecialMediationManagerHelper;
import com.telnono.noxpayplus.iaplib.PaySdk;
import com.telnono.noxpayplus.iaplib.sdk.PayParams;
import com.telnono.noxpayplus.iaplib.sdk.entity.PayResultInfo;
import com.telnono.noxpayplus.iaplib.sdk.entity.PlacementInfo;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnInitListener;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnPayResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.payserver.PayServer;
import stub.playstore.PlayStoreDevice;

/**
 * Robolectric supplies the Android framework on the JVM, so Application, Activity and the main
 * Looper below are real objects without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PayAndAdExample {

    @Test
    public void run() throws Exception {
        // The host: pay server, Play Store (answering unpaid), remote config, AppLovin's ad units
        PayServer server = PayServer.start(new File(getClass().getResource("payserver.json").toURI()));
        // The pay server's address is handed over through a system property, set before any
        // payment call is made.
        System.setProperty("noxpay.server.url", server.url());
        // The installed store knows one in-app product, and its price at 990_000 is what the later
        // wait on the placement's price micros depends on.
        PlayStoreDevice.install().addProduct("coins_100", "inapp", "100 Coins", 990_000, "USD");
        // Remote config is read from a local file given by path; the ad part later waits on what
        // this config says about the placement "level_end".
        System.setProperty("firebase.remoteconfig.file", new File(getClass().getResource("remoteconfig.json").toURI()).getPath());
        System.setProperty("talvirio.applovin.adunits", "example-inter-unit");

        // The app: payments
        Application app = RuntimeEnvironment.getApplication();
        final PaySdk pay = PaySdk.getInstance();
        // Callbacks and wait conditions share this list: each phase adds its own marker ("init",
        // "pay", "cached", "shown") and the matching runLooperUntil waits for it.
        final List<String> answers = new ArrayList<>();
        // Sandbox mode, no loading view and the user id are all set on the singleton before init
        // is called.
        pay.getPayOptions().setSandbox(true);
        pay.getPayOptions().setLoadingViewEnable(false);
        pay.setUserId("example-user");
        pay.init(app, "example-app", new OnInitListener() {
            @Override
            public void onInitSuccess() {
                PlacementInfo info = pay.getPlacementInfo("5f0c2a9e7b3d41c6a8e2f4b1d9c7e3a0");
                print("pay init: success; the coin placement sells " + info.getProductName() + " for " + info.getProductPrice() + " " + info.getProductCurrency());
                answers.add("init");
            }

            @Override
            public void onInitFailed(int code, String message) {
                print("pay init: failed " + code + " " + message);
                // Failure adds the same marker as success, so the wait ends either way and the run
                // goes on to initIAP.
                answers.add("init");
            }
        });
        // Callbacks are delivered through the main looper, so without this loop the listener would
        // never run.
        runLooperUntil(() -> answers.contains("init"));
        pay.initIAP(new OnPayResultListener() {
            @Override
            public void onPayDialogShow() {
                print("pay: dialog shown");
            }

            @Override
            public void onPayFinish() {
                print("pay: finished");
            }

            @Override
            public void onPayFailed(String placementId, String developerExtra, int code, String msg) {
                print("pay: failed " + placementId + " (" + developerExtra + ") " + code + " " + msg);
                answers.add("pay");
            }

            @Override
            public void onPaySuccess(PayResultInfo payResultInfo) {
                print("pay: success " + payResultInfo);
                answers.add("pay");
            }
        });
        // No callback reports the store's price, so the wait polls until the placement's price
        // micros turn positive.
        runLooperUntil(() -> pay.getPlacementInfo("5f0c2a9e7b3d41c6a8e2f4b1d9c7e3a0").getProductPriceAmountMicros() > 0);
        print("coin placement at the store's price: " + pay.getPlacementInfo("5f0c2a9e7b3d41c6a8e2f4b1d9c7e3a0").getProductFormattedPrice());
        // setup() takes the activity through create, start and resume, giving startPay a live
        // Activity to show its flow on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The developer extra given here comes back as developerExtra in onPayFailed.
        pay.startPay(activity, "5f0c2a9e7b3d41c6a8e2f4b1d9c7e3a0", new PayParams.Builder().setDeveloperExtra("example-extra").build());
        runLooperUntil(() -> answers.contains("pay"));

        // The app: ads
        Telnono.getInstance().init(app, new TelnonoOptions());
        final RCConfigManager rc = RCConfigManager.getInstance();
        // If remote config never reports the third-mediation branch, this wait gives up after a
        // minute and the check below skips the whole ad part.
        runLooperUntil(() -> rc.isABTestThirdMediationBranch("level_end"));
        if (rc.isABTestThirdMediationBranch("level_end")) {
            // The branch read from remote config is reused for both the fetch and the show, so
            // both go to the same source.
            final String branch = rc.getRCConfigSource("level_end");
            final ThirdSpecialMediationManagerHelper ads = ThirdSpecialMediationManagerHelper.getInstance();
            // The wait listener is registered before the fetch so the cached event cannot arrive
            // unheard; it fires once, then is released.
            Telnono.getInstance().setWaitListener("level_end", placementId -> {
                print("ad: " + placementId + " cached from " + branch);
                answers.add("cached");
            });
            // fetchInterstitial takes the placement first and the branch second.
            ads.fetchInterstitial("level_end", branch, null);
            runLooperUntil(() -> answers.contains("cached"));
            // showInterstitialAd takes the branch first and the placement second, the reverse of
            // fetchInterstitial.
            ads.showInterstitialAd(branch, "level_end", new OnInterstitialShowListener() {
                @Override
                public void onInterstitialImpression() {
                    print("ad: impression");
                }

                @Override
                public void onInterstitialClick() {
                    print("ad: click");
                }

                @Override
                public void onInterstitialClose() {
                    print("ad: close");
                    answers.add("shown");
                }

                @Override
                public void onInterstitialError(int code, String message) {
                    // An error also marks "shown", so the final wait ends whether the ad closed or
                    // failed.
                    print("ad: error " + code + " " + message);
                    answers.add("shown");
                }
            });
            runLooperUntil(() -> answers.contains("shown"));
        }
        server.stop();
    }

    /**
     * Every line is prefixed with "[example]" so the run's output can be told apart from SDK
     * logging.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * The host's part: runs the main looper, its clock moving 100 ms a round, until the app has its
     * answer (a minute of waiting at most), letting network threads answer meanwhile.
     */
    private static void runLooperUntil(BooleanSupplier answered) throws InterruptedException {
        // On timeout the loop just returns without failing the run; callers find out only from
        // their marker being absent.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!answered.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each round moves the main looper's clock by 100 ms, running posted and delayed work
            // that has come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real-time sleep gives network threads time to answer before the next round.
            Thread.sleep(20);
        }
    }
}
