/*
 * Result of ConfigManager.requestServerConfig.
 */
package com.telnono.noxpayplus.iaplib.config;

public interface OnConfigUpdateListener {
    void onSuccess();

    /**
     * code and message describe why requestServerConfig failed.
     */
    void onFailed(int code, String message);
}
