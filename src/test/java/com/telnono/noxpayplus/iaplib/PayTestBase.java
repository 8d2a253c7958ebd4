/*
 * Resets SDK state and runs a fresh local pay server around every test, then offers helpers to
 * start the SDK and pump its callbacks. Before each test, reflection clears the static instance
 * field of four singleton classes so the next getInstance call builds a new object. The server
 * starts on a port the OS chooses, and its URL goes into the system property the SDK reads. init
 * records each callback outcome in initResults as "success" or "failed <code>". waitFor runs the
 * main looper until a condition holds, because those callbacks arrive there.
 */
package com.telnono.noxpayplus.iaplib;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.material.MaterialManager;
import com.telnono.noxpayplus.iaplib.network.NetworkBase;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnInitListener;
import com.telnono.noxpayplus.iaplib.timelimit.TimeLimitManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.payserver.PayServer;

/** Starts the pay server stand-in and gives each test fresh SDK singletons. */
public abstract class PayTestBase {
    protected PayServer server;
    protected final List<String> initResults = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Without this reset, the singletons would carry init state from one test into the next
        // within the same JVM. A class lacking a static field named instance makes setup throw
        // NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{PaySdk.class, ConfigManager.class, MaterialManager.class, TimeLimitManager.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The single-argument start binds port 0, so each test gets a free port.
        server = PayServer.start(new File(PayTestBase.class.getResource("/payserver/config.json").toURI()));
        System.setProperty(NetworkBase.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a stopped server's URL from leaking into later tests.
        System.clearProperty(NetworkBase.SERVER_URL_PROPERTY);
    }

    protected void init() {
        // The user id is set before init is called.
        PaySdk.getInstance().setUserId("user-1");
        PaySdk.getInstance().init(RuntimeEnvironment.getApplication(), "demo-app", new OnInitListener() {
            @Override
            public void onInitSuccess() {
                initResults.add("success");
            }

            @Override
            public void onInitFailed(int code, String message) {
                initResults.add("failed " + code);
            }
        });
    }

    protected void initAndWait() {
        init();
        waitFor(() -> !initResults.isEmpty(), false);
        assertTrue(PaySdk.getInstance().isSDKInit());
    }

    /** Runs the main looper (advancing its clock a second a round when asked) until done. */
    protected static void waitFor(BooleanSupplier done, boolean advanceClock) {
        // The 30-second limit is measured in real time, not in looper time.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            if (advanceClock) {
                // idleFor moves the paused looper clock forward one second and runs the tasks that
                // become due, which delayed work needs; idle runs only the tasks already due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                // The short real sleep gives work on other threads time to post its results to the
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
