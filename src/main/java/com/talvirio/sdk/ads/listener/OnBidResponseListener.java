/*
 * Reports a bid's outcome: onSuccess with the bid, or onFailed with a code and message.
 */
package com.talvirio.sdk.ads.listener;

import com.talvirio.sdk.entity.SDKBidResponseEntity;

public interface OnBidResponseListener {

    void onFailed(SDKBidResponseEntity entity, int code, String message);

    void onSuccess(SDKBidResponseEntity entity);
}
