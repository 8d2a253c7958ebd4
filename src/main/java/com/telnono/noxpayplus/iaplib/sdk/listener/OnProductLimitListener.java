/*
 * Reports of a limited-time placement: the time left while it sells, then its end.
 */
package com.telnono.noxpayplus.iaplib.sdk.listener;

import com.telnono.noxpayplus.iaplib.sdk.SDKError;

public interface OnProductLimitListener {
    void onRemainingTime(String placementId, long remainingMillis);

    void onLimitEnd(String placementId);

    void onError(SDKError error);
}
