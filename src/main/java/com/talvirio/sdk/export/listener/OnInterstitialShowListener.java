/*
 * Interstitial show callbacks: impression, click, close, or an error code and message.
 */
package com.talvirio.sdk.export.listener;

public interface OnInterstitialShowListener {

    void onInterstitialClick();

    void onInterstitialClose();

    void onInterstitialError(int code, String message);

    void onInterstitialImpression();
}
