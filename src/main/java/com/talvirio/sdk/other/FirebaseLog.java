/*
 * Each tracking method builds a Bundle and passes it to track, which writes it to LogUtil and
 * forwards it to Firebase Analytics only when firebaseAnalytics is set. That field, set by init on
 * the singleton, is the only shared state. Until init succeeds, or if it failed, events and user
 * properties reach the local log but not Firebase. The ad events share adBundle for their
 * placement, source and ad ids, and add their own keys on top.
 */
package com.talvirio.sdk.other;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvirio.sdk.e.j.LogUtil;

/**
 * The ad SDK's analytics events: remote-config reads and the third-party mediation requests and
 * shows. Events are logged always and sent to Firebase Analytics once init has a context.
 */
public class FirebaseLog {

    private static FirebaseLog instance;

    /**
     * Stays null until init succeeds; every send checks it first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    public static FirebaseLog getInstance() {
        if (instance == null) {
            instance = new FirebaseLog();
        }
        return instance;
    }

    /**
     * Calling init again replaces the instance, and a failed call leaves the earlier value in
     * place.
     */
    public void init(Context context) {
        // Firebase may be missing at runtime, so errors are caught as well
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * state: 1 config unavailable, 2 a required key is empty, 3 reading threw.
     */
    public void trackRCState(String label, int state) {
        Bundle bundle = new Bundle();
        bundle.putString("label", label);
        bundle.putInt("state", state);
        // Sent as event "rc_state" with the label and the numeric state.
        track("rc_state", bundle);
    }

    /**
     * Sends the strings for one placement as given, nulls allowed, under event "rc_result", each
     * under its own snake_case key.
     */
    public void trackRCResult(String placementId, String source, String appId, String adUnitId, String moPubPreBid,
                              String criteoPreBid, String noxPreBid, String offlineEnable, String appOpenEnable,
                              String appOpenTimes, String appOpenInterval) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putString("source", source);
        bundle.putString("app_id", appId);
        bundle.putString("adunit_id", adUnitId);
        bundle.putString("pb_mopub", moPubPreBid);
        bundle.putString("pb_criteo", criteoPreBid);
        bundle.putString("nox_pb", noxPreBid);
        bundle.putString("offline_enable", offlineEnable);
        bundle.putString("app_open_enable", appOpenEnable);
        bundle.putString("app_open_times", appOpenTimes);
        bundle.putString("app_open_interval", appOpenInterval);
        track("rc_result", bundle);
    }

    /**
     * placementId appears only in the local log, because a Firebase user property is app-wide, not
     * per placement.
     */
    public void setUserProperty(String placementId, String key, String value) {
        LogUtil.d("FirebaseLog", "user property of " + placementId + ":" + key + "=" + value);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(key, value);
        }
    }

    /**
     * status: -1 load start, 0 failure, 1 success. retryTime and retryInterval are 0 for a first
     * attempt.
     */
    public void trackRCThirdMediationRequest(String placementId, String sourceId, int status, boolean isRetry,
                                             int retryTime, long retryInterval, long duration, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putString("source_id", sourceId);
        bundle.putInt("status", status);
        bundle.putBoolean("is_retry", isRetry);
        bundle.putInt("retry_time", retryTime);
        bundle.putLong("retry_interval", retryInterval);
        bundle.putLong("duration", duration);
        bundle.putString("message", message);
        track("rc_third_request", bundle);
    }

    /**
     * Records which branch a placement is trying, as event "rc_third_is_trying".
     */
    public void trackIsTrying(String placementId, String branch) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putString("branch", branch);
        track("rc_third_is_trying", bundle);
    }

    public void trackRCThirdMediationClick(String placementId, String sourceId, String adId) {
        track("rc_third_click", adBundle(placementId, sourceId, adId));
    }

    public void trackRCThirdMediationClose(String placementId, String sourceId, String adId) {
        track("rc_third_close", adBundle(placementId, sourceId, adId));
    }

    public void trackRCThirdMediationShowError(String placementId, String sourceId, String message, String adId) {
        Bundle bundle = adBundle(placementId, sourceId, adId);
        bundle.putString("message", message);
        track("rc_third_show_error", bundle);
    }

    /**
     * Adds the network source name and the real source name and id to the common ad keys; both
     * overloads send the same event, "rc_third_show".
     */
    public void trackRCThirdMediationShow(String placementId, String networkSourceName, String sourceId,
                                          String realSourceName, String realSourceId, String adId) {
        Bundle bundle = adBundle(placementId, sourceId, adId);
        bundle.putString("network_source_name", networkSourceName);
        bundle.putString("real_source_name", realSourceName);
        bundle.putString("real_source_id", realSourceId);
        track("rc_third_show", bundle);
    }

    /**
     * Sends the same event name as the detailed overload, but without the network and real-source
     * keys.
     */
    public void trackRCThirdMediationShow(String placementId, String sourceId, String adId) {
        track("rc_third_show", adBundle(placementId, sourceId, adId));
    }

    /**
     * Builds the common keys for the click, close, show-error and show events; each call returns a
     * new Bundle, so callers can add keys without affecting other events.
     */
    private Bundle adBundle(String placementId, String sourceId, String adId) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putString("source_id", sourceId);
        bundle.putString("ad_id", adId);
        return bundle;
    }

    /**
     * Bundle.toString is logged before the send, so the log shows every event even when Firebase
     * is not available.
     */
    private void track(String event, Bundle bundle) {
        LogUtil.d("FirebaseLog", "event:" + event + ",params:" + bundle.toString());
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event, bundle);
        }
    }
}
