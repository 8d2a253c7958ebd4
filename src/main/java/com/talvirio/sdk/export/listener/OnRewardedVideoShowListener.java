/*
 * Rewarded video show callbacks: start, playing, finish, reward text, click, close, or an error
 * code and message.
 */
package com.talvirio.sdk.export.listener;

public interface OnRewardedVideoShowListener {

    void onRewardedVideoClick();

    void onRewardedVideoClose();

    void onRewardedVideoError(int code, String message);

    void onRewardedVideoFinish();

    void onRewardedVideoPlaying();

    void onRewardedVideoRewarded(String reward);

    void onRewardedVideoStart();
}
