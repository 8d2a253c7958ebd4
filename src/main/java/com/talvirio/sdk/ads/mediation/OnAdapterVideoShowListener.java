package com.talvirio.sdk.ads.mediation;

public interface OnAdapterVideoShowListener {

    void onVideoClick();

    void onVideoClose();

    void onVideoError(int code, String message);

    void onVideoFinish();

    void onVideoPlaying();

    /**
     * placementId is the placement the adapter loaded the rewarded ad for.
     */
    void onVideoRewarded(String reward, String placementId);

    void onVideoStart();
}
