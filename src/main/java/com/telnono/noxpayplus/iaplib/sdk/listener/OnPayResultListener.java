/*
 * The purchase flow's reports to the app, registered with initIAP.
 */
package com.telnono.noxpayplus.iaplib.sdk.listener;

import com.telnono.noxpayplus.iaplib.sdk.entity.PayResultInfo;

public interface OnPayResultListener {
    void onPayDialogShow();

    void onPayFinish();

    void onPayFailed(String placementId, String developerExtra, int code, String msg);

    void onPaySuccess(PayResultInfo payResultInfo);
}
