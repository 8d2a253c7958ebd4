/*
 * Callbacks an adapter uses to report an app-open ad's impression, click, close or error.
 */
package com.talvirio.sdk.ads.openads.listener;

public interface OnAppOpenAdsShowListener {

    void onAppOpenAdsClick();

    void onAppOpenAdsClose();

    void onAppOpenAdsError(int code, String message);

    void onAppOpenAdsImpression();
}
