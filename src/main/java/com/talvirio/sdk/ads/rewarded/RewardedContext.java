package com.talvirio.sdk.ads.rewarded;

import android.content.Context;

import com.talvirio.sdk.common.context.BaseContext;
import com.talvirio.sdk.j.ALog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The rewarded context: it keeps the reward callback URL an app registered per placement and
 * requests it when a rewarded ad of that placement grants its reward.
 */
public class RewardedContext extends BaseContext {
    private final Map<String, String> serverCallbacks = new HashMap<>();

    public RewardedContext(Context context) {
        super(context);
    }

    public void setServerCallback(String placementId, String url) {
        serverCallbacks.put(placementId, url);
    }

    /**
     * Requests the placement's callback URL (GET) on a background thread; with none registered it
     * does nothing.
     */
    public void invokeServerCallback(String placementId) {
        final String url = serverCallbacks.get(placementId);
        if (url == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    ALog.d("[RewardedContext] server callback:" + url + ",code:" + code);
                } catch (Exception e) {
                    ALog.d("[RewardedContext] server callback failed:" + url + "," + e);
                }
            }
        }).start();
    }
}
