/*
 * Limited-time placements: a placement with countDownEnable sells for countDownTime seconds from
 * startAllTimeLimitCountDown (after init). A listener added for such a placement hears the time
 * left at once and every second, then the end once; refresh reports the current state again.
 */
package com.telnono.noxpayplus.iaplib.timelimit;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.config.entity.PlacementEntity;
import com.telnono.noxpayplus.iaplib.sdk.SDKError;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnProductLimitListener;
import com.telnono.noxpayplus.iaplib.utils.SDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimeLimitManager {
    private static final String TAG = "[TimeLimitManager]";
    /**
     * Delay between ticks; each tick reports on every listened placement whose end has not yet
     * been reported.
     */
    private static final long TICK_MILLIS = 1000;
    /**
     * Created lazily; the maps below are plain HashMaps shared by the public methods and the tick,
     * which runs on the main looper, with no locking.
     */
    private static TimeLimitManager instance;

    /**
     * Placement key to the elapsedRealtime at which its sale ends.
     */
    private final Map<String, Long> endTimes = new HashMap<>();
    private final Map<String, OnProductLimitListener> listeners = new HashMap<>();
    /**
     * Placements whose end has already been reported; the tick skips them, so onLimitEnd fires
     * once per listener registration.
     */
    private final Set<String> endReported = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            boolean running = false;
            for (String placementId : new ArrayList<>(listeners.keySet())) {
                if (!endReported.contains(placementId)) {
                    // |= keeps the loop alive: a single placement with time left is enough to
                    // schedule the next tick.
                    running |= report(placementId);
                }
            }
            // Once every listened placement has ended, the tick stops rescheduling itself, and
            // only addProductLimitListener starts it again.
            if (running) {
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public static synchronized TimeLimitManager getInstance() {
        if (instance == null) {
            instance = new TimeLimitManager();
        }
        return instance;
    }

    public void startAllTimeLimitCountDown() {
        List<PlacementEntity> placements = ConfigManager.getInstance().getAllPlacements();
        if (placements == null) {
            return;
        }
        // elapsedRealtime counts from boot, including sleep, so changes to the wall clock don't
        // move the end times. Each call restarts every countdown from now.
        long now = SystemClock.elapsedRealtime();
        for (PlacementEntity placement : placements) {
            if (placement.isCountDownEnable()) {
                // Example: a countDownTime of 90 gives an end time 90000 ms after this call.
                endTimes.put(placement.getPlacementKey(), now + placement.getCountDownTime() * 1000);
                SDKLog.log(TAG, "count down start:" + placement.getPlacementKey() + "," + placement.getCountDownTime() + "s");
            }
        }
    }

    public void addProductLimitListener(String placementId, OnProductLimitListener listener) {
        if (listener == null) {
            return;
        }
        // A placement not started by startAllTimeLimitCountDown gets onError with code 20001 and
        // is not registered.
        if (!endTimes.containsKey(placementId)) {
            listener.onError(new SDKError(20001, "placement has no time limit: " + placementId));
            return;
        }
        // A second listener for the same placement replaces the first.
        listeners.put(placementId, listener);
        // Clearing the end flag lets a new listener hear the end once, even if an earlier listener
        // already did.
        endReported.remove(placementId);
        report(placementId);
        // Removing the callback before posting keeps a single tick chain, so adding several
        // listeners does not make ticks come faster.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void removeProductLimitListener(String placementId) {
        listeners.remove(placementId);
        endReported.remove(placementId);
        // The tick is cancelled only when no listener is left; otherwise it keeps running for the
        // rest.
        if (listeners.isEmpty()) {
            handler.removeCallbacks(tick);
        }
    }

    public void refreshTimeLimitInfo(String placementId) {
        // This reports even after the end, so an ended placement's listener gets onLimitEnd again.
        report(placementId);
    }

    /**
     * Tells the placement's listener the time left, or the end; true while time is left.
     */
    private boolean report(String placementId) {
        OnProductLimitListener listener = listeners.get(placementId);
        Long endTime = endTimes.get(placementId);
        if (listener == null || endTime == null) {
            return false;
        }
        long remaining = endTime - SystemClock.elapsedRealtime();
        // A remaining time of exactly zero counts as ended.
        if (remaining > 0) {
            listener.onRemainingTime(placementId, remaining);
            return true;
        }
        endReported.add(placementId);
        listener.onLimitEnd(placementId);
        return false;
    }
}
