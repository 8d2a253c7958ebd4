package com.talvirio.sdk;

import android.content.Context;

import com.talvirio.sdk.ads.MainContext;
import com.talvirio.sdk.ads.rewarded.RewardedContext;
import com.talvirio.sdk.core.proxy.ContextProxy;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;
import com.talvirio.sdk.h.WaitListenerManager;
import com.talvirio.sdk.rcconfig.RCConfigManager;

/**
 * The SDK's start. An app calls init once with its context and options; init keeps the options,
 * registers the default MainContext and the rewarded context in ContextProxy, and starts remote
 * config (init and fetch). The setters below are where an app registers what the mediation
 * helper reads back per placement; they need init to have run.
 */
public class Telnono {
    public static final String REWARDED_CONTEXT_KEY = "aiad_rewarded_context";

    private static Telnono instance;

    /**
     * Default options until init is given others, so strict mode reads false before init.
     */
    private TelnonoOptions telnonoOptions = new TelnonoOptions();

    public static Telnono getInstance() {
        if (instance == null) {
            instance = new Telnono();
        }
        return instance;
    }

    public void init(Context context, TelnonoOptions options) {
        Context appContext = context.getApplicationContext();
        if (options != null) {
            telnonoOptions = options;
        }
        ContextProxy.setDefaultContext(new MainContext(appContext));
        ContextProxy.putNoxContext(REWARDED_CONTEXT_KEY, new RewardedContext(appContext));
        RCConfigManager.getInstance().init(appContext);
        RCConfigManager.getInstance().fetchRCConfig(null);
    }

    public TelnonoOptions getTelnonoOptions() {
        return telnonoOptions;
    }

    /**
     * The listener hears waitBack once an ad for the placement is cached, then it is released.
     */
    public void setWaitListener(String placementId, OnWaitListener listener) {
        WaitListenerManager.getInstance().setWaitListener(placementId, listener);
    }

    public void setBannerShowListener(String placementId, OnBannerShowListener listener) {
        ((MainContext) ContextProxy.getDefaultContext()).setBannerShowListener(placementId, listener);
    }

    public void setTemplateNativeListener(String placementId, OnNativeShowListener listener) {
        ((MainContext) ContextProxy.getDefaultContext()).setTemplateNativeListener(placementId, listener);
    }

    /**
     * The URL is requested when a rewarded ad of the placement grants its reward (a server-side
     * reward check).
     */
    public void setRewardedServerCallback(String placementId, String url) {
        ((RewardedContext) ContextProxy.getNoxContext(REWARDED_CONTEXT_KEY)).setServerCallback(placementId, url);
    }
}
