/*
 * What apps call on PaySdk.getInstance(): init, placements, the purchase flow, product images and
 * time limits.
 */
package com.telnono.noxpayplus.iaplib.sdk;

import android.app.Activity;
import android.app.Application;

import com.telnono.noxpayplus.iaplib.material.OnMaterialDownloadListener;
import com.telnono.noxpayplus.iaplib.material.entity.MaterialBean;
import com.telnono.noxpayplus.iaplib.sdk.entity.PlacementInfo;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnInitListener;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnPayResultListener;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnProductLimitListener;

import java.util.LinkedList;

/**
 * The SDK's public surface, which apps reach through PaySdk.getInstance().
 */
public interface IPaySdk {
    void setUserId(String userId);

    /**
     * appId identifies the app to the pay server; the listener hears when init finishes.
     */
    void init(Application context, String appId, OnInitListener initListener);

    boolean isSDKInit();

    /**
     * Registers the listener that hears purchase results from startPay.
     */
    void initIAP(OnPayResultListener listener);

    PlacementInfo getPlacementInfo(String placementId);

    LinkedList<PlacementInfo> getPlacementInfos(String placementGroupId);

    void startPay(Activity activity, String placementId);

    void startPay(Activity activity, String placementId, PayParams payParams);

    void addMaterialDownloadListener(OnMaterialDownloadListener listener);

    /**
     * materialType is MaterialBean.TYPE_ICON or MaterialBean.TYPE_LOAD.
     */
    MaterialBean getCachedMaterial(String placementId, int materialType);

    /**
     * Limit listeners are keyed by placementId, the same key removeProductLimitStatusListener and
     * refreshProductLimitStatus take.
     */
    void monitorProductLimitStatus(String placementId, OnProductLimitListener listener);

    void removeProductLimitStatusListener(String placementId);

    void refreshProductLimitStatus(String placementId);

    String getVersion();
}
