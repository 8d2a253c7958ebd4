/*
 * Reports banner display errors with a code and message.
 */
package com.talvirio.sdk.export.listener;

public interface OnBannerShowListener {

    void onBannerError(int code, String message);
}
