/*
 * Holds the app context like any BaseContext and also keeps per-placement banner and
 * template-native show listeners. Telnono's setters cast the default context to this type and
 * store listeners here.
 */
package com.talvirio.sdk.ads;

import android.content.Context;

import com.talvirio.sdk.common.context.BaseContext;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The default context: it also keeps the banner and template-native show listeners an app
 * registered per placement.
 */
public class MainContext extends BaseContext {
    /**
     * One listener per placement: setting again replaces the old one, and reading an unset
     * placement gives null.
     */
    private final Map<String, OnBannerShowListener> bannerShowListeners = new HashMap<>();
    private final Map<String, OnNativeShowListener> templateNativeListeners = new HashMap<>();

    public MainContext(Context context) {
        super(context);
    }

    /**
     * Null when the app registered no banner listener for this placement.
     */
    public OnBannerShowListener getBannerShowListener(String placementId) {
        return bannerShowListeners.get(placementId);
    }

    public void setBannerShowListener(String placementId, OnBannerShowListener listener) {
        bannerShowListeners.put(placementId, listener);
    }

    /**
     * Null when the app registered no template-native listener for this placement.
     */
    public OnNativeShowListener getTemplateNativeListener(String placementId) {
        return templateNativeListeners.get(placementId);
    }

    public void setTemplateNativeListener(String placementId, OnNativeShowListener listener) {
        templateNativeListeners.put(placementId, listener);
    }
}
