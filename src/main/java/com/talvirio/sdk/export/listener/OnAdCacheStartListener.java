/*
 * Reports the outcome of starting ad caching: success, or a failure code and message.
 */
package com.talvirio.sdk.export.listener;

public interface OnAdCacheStartListener {

    void startFailed(int code, String message);

    void startSuccess();
}
