package com.talvirio.sdk.export.listener;

/**
 * 显示隐私同意书的监听器
 */
public interface OnConsentReadyToShowListener {
    /**
     * 可以显示了
     */
    void onReadyToShow();
}
