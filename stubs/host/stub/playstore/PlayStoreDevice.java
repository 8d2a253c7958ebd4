/*
 * Stands in for the Google Play Store app on Robolectric's device: install() adds the package
 * com.android.vending with its billing service (a PlayBillingService) to the package manager, binds
 * that service for the Play Billing Library's BIND intent, and runs the purchase flows the library
 * launches: it creates the library's ProxyBillingActivity from the intent the app started, lets it
 * open the store's purchase screen (the BUY_INTENT) and returns the store's answer as that
 * screen's activity result, which the proxy broadcasts back to the BillingClient.
 * Flows run on the main looper, so a host idles it (with time: idleFor) while a purchase goes on.
 */
package stub.playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

public final class PlayStoreDevice {
    public static final String PACKAGE = "com.android.vending";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String SERVICE_CLASS = PACKAGE + ".billing.InAppBillingService";
    /** How long (looper time) a buy intent waits for the app to start the proxy activity. */
    private static final long FLOW_WAIT_MS = 30_000, FLOW_POLL_MS = 20;

    private PlayStoreDevice() {
    }

    /** Installs the store into the current Robolectric application and returns its billing service. */
    public static PlayBillingService install() {
        Application app = RuntimeEnvironment.getApplication();
        final PlayBillingService store = new PlayBillingService(app);
        ComponentName service = new ComponentName(PACKAGE, SERVICE_CLASS);

        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "30.0.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = PACKAGE;
        serviceInfo.name = SERVICE_CLASS;
        serviceInfo.exported = true;
        serviceInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateService(serviceInfo);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND_ACTION));

        Intent bind = new Intent(BIND_ACTION).setPackage(PACKAGE).setComponent(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);

        final Handler main = new Handler(Looper.getMainLooper());
        store.setOnBuyIntent(new Runnable() {
            @Override
            public void run() {
                main.post(new FlowRunner(store, main));
            }
        });
        return store;
    }

    /** Runs the purchase flows the app started; waits, in looper time, for one not started yet. */
    private static final class FlowRunner implements Runnable {
        private final PlayBillingService store;
        private final Handler main;
        private long waited;

        FlowRunner(PlayBillingService store, Handler main) {
            this.store = store;
            this.main = main;
        }

        @Override
        public void run() {
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            Intent started;
            while ((started = app.peekNextStartedActivity()) != null) {
                ComponentName component = started.getComponent();
                if (component != null && ProxyBillingActivity.class.getName().equals(component.getClassName())) {
                    app.getNextStartedActivity();
                    runFlow(started);
                } else if (component != null && PACKAGE.equals(component.getPackageName())) {
                    app.getNextStartedActivity(); // the store's purchase screen, answered by runFlow
                } else {
                    break; // an activity of the app: not the store's to take
                }
            }
            if (store.hasOpenBuyRequests() && waited < FLOW_WAIT_MS) {
                waited += FLOW_POLL_MS;
                main.postDelayed(this, FLOW_POLL_MS);
            }
        }

        private void runFlow(Intent proxyIntent) {
            ActivityController<ProxyBillingActivity> controller =
                    Robolectric.buildActivity(ProxyBillingActivity.class, proxyIntent).setup();
            ShadowActivity proxy = shadowOf(controller.get());
            ShadowActivity.IntentSenderRequest request = proxy.getLastIntentSenderRequest();
            if (request != null) {
                PendingIntent buyIntent = proxyIntent.getParcelableExtra("BUY_INTENT");
                int requestId = shadowOf(buyIntent).getSavedIntent().getIntExtra(PlayBillingService.EXTRA_REQUEST, -1);
                Intent data = new Intent();
                int resultCode = store.answer(requestId, data);
                proxy.callOnActivityResult(request.requestCode, resultCode, data);
            }
            controller.pause().stop().destroy();
        }
    }
}
