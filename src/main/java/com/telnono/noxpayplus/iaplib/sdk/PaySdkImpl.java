/*
 * Implements the SDK's public payment entry points: initialization against a server config,
 * placement and product lookup, purchase launch, cached material access and product time-limit
 * monitoring. init stores the context and app id in SystemContext and requests the server config
 * asynchronously. Only the config success callback sets initState to INITED, and startPay,
 * monitorProductLimitStatus and refreshProductLimitStatus require that state. initIAP stores the
 * developer's OnPayResultListener and registers one PayManager callback, which routes result codes
 * to success, pending or failure handling, drives PayDialog, and clears the isPaying flag that
 * startPay sets to reject overlapping purchases.
 */
package com.telnono.noxpayplus.iaplib.sdk;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.telnono.noxpayplus.iaplib.PaySdk;
import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.config.OnConfigUpdateListener;
import com.telnono.noxpayplus.iaplib.config.entity.PlacementEntity;
import com.telnono.noxpayplus.iaplib.config.entity.ProductBean;
import com.telnono.noxpayplus.iaplib.material.MaterialManager;
import com.telnono.noxpayplus.iaplib.material.OnMaterialDownloadListener;
import com.telnono.noxpayplus.iaplib.material.entity.MaterialBean;
import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.sdk.entity.PayResultInfo;
import com.telnono.noxpayplus.iaplib.sdk.entity.PlacementInfo;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnInitListener;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnPayResultListener;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnProductLimitListener;
import com.telnono.noxpayplus.iaplib.sdk.pay.PayManager;
import com.telnono.noxpayplus.iaplib.sdk.sql.dao.LoseOrder;
import com.telnono.noxpayplus.iaplib.sdk.sql.manager.LoseOrderMgr;
import com.telnono.noxpayplus.iaplib.system.SystemContext;
import com.telnono.noxpayplus.iaplib.timelimit.TimeLimitManager;
import com.telnono.noxpayplus.iaplib.utils.FirebaseLog;
import com.telnono.noxpayplus.iaplib.utils.SDKLog;
import com.telnono.noxpayplus.iaplib.view.OnStatusViewChangeListener;
import com.telnono.noxpayplus.iaplib.view.PayDialog;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.LinkedList;

/**
 * Holds two separate init state machines, one for the SDK config and one for the payment channel,
 * plus a single in-flight purchase flag. Results reach the caller only through listeners, never
 * through thrown exceptions from the guarded methods.
 */
public class PaySdkImpl implements IPaySdk{

    private static final String TAG = "[PaySdkImpl] ";

    /**
     * Moves NOT_INIT to INITING in init, to INITED on config success, and back to NOT_INIT on
     * failure or exception. While INITING or INITED, further init calls return without invoking
     * their listener.
     */
    private InitState initState = InitState.NOT_INIT;

    /**
     * Set to INITING by initIAP and raised to INITED only when the PayManager callback delivers
     * code 10108 while still INITING. Once INITED, initIAP returns early, so the first registered
     * listener stays in place.
     */
    private InitState iapInitState = InitState.NOT_INIT;

    /**
     * Null until initIAP runs; every delivery site checks for null, so results produced before
     * initIAP are dropped without notice.
     */
    private OnPayResultListener payResultListener;

    /**
     * Set by startPay once its busy check passes and cleared by resetPayState on each terminal
     * path. Codes 10002, 10003 and 10108 to 10110 leave it unchanged, so an in-flight purchase
     * stays guarded across those events.
     */
    private boolean isPaying = false;

    @Override
    public void setUserId(String userId){
        // Stored globally; init and startPay read it for their tracking events, so it should be
        // set before them for those events to carry it.
        SystemContext.setUserId(userId);
    }

    @Override
    public void init(Application context, String appId, final OnInitListener initListener){
        try {
            SDKLog.log(TAG, "initSdk start");
            // A call after success is ignored, and the new initListener is never invoked.
            if (initState == InitState.INITED) {
                SDKLog.log(TAG, "initSdk has initialized");
                Log.w("NoxPaySdk", "sdk has initialized");
                return;
            }
            // A call while the config request is pending also returns silently; only the first
            // caller's listener hears the outcome.
            if (initState == InitState.INITING) {
                SDKLog.log(TAG, "initSdk is initializing");
                Log.w("NoxPaySdk", "sdk is initializing");
                return;
            }
            initState = InitState.INIT_START;
            //正在初始化
            initState = InitState.INITING;
            // Stored before tracking and the config request; registerPayStatusListener later reads
            // this context back from SystemContext, so initIAP depends on init having run first.
            SystemContext.setContext(context);
            SystemContext.setAppId(appId);

            FirebaseLog.getInstance().init(context);
            FirebaseLog.getInstance().trackSDKInitStatus(FirebaseLog.REQUEST_RESULT_FLAG_START, SystemContext.getUserId(), "");
            // The request is asynchronous, so init returns right after starting it and isSDKInit
            // stays false until onSuccess runs.
            ConfigManager.getInstance().requestServerConfig(appId, new OnConfigUpdateListener() {
                @Override
                public void onSuccess() {
                    SDKLog.log(TAG, "initSdk success");
                    // Failures in the countdown start or the material download are swallowed, so a
                    // loaded config still counts as a successful init.
                    try {
                        //开启时间限制倒计时
                        TimeLimitManager.getInstance().startAllTimeLimitCountDown();
                        //下载素材
                        MaterialManager.getInstance().downloadMaterials();
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }

                    // Set before the listener fires, so the listener may call startPay straight
                    // away and pass its init check.
                    initState = InitState.INITED;

                    FirebaseLog.getInstance().trackSDKInitStatus(FirebaseLog.REQUEST_RESULT_FLAG_SUCCESS, SystemContext.getUserId(), "");
                    if (initListener != null) {
                        initListener.onInitSuccess();
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    SDKLog.log(TAG, "initSdk failed code:" + code + ",message:" + message);
                    // Returning to NOT_INIT lets the caller retry init after a failed config
                    // request.
                    initState = InitState.NOT_INIT;
                    FirebaseLog.getInstance().trackSDKInitStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, SystemContext.getUserId(), code + "," + message);
                    if (initListener != null) {
                        initListener.onInitFailed(code, message);
                    }
                }
            });
        }catch (Exception | Error e){
            e.printStackTrace();
            SDKLog.log(TAG, "initSdk exception");
            initState = InitState.NOT_INIT;
            FirebaseLog.getInstance().trackSDKInitStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, SystemContext.getUserId(), "-1,"+e.toString());
            if (initListener != null) {
                initListener.onInitFailed(20001, "init SDK exception");
            }
        }
    }

    @Override
    public boolean isSDKInit() {
        // INITING counts as not initialized; only a completed config request makes this true.
        if (initState == InitState.INITED) {
            return true;
        }
        return false;
    }

    @Override
    public void initIAP(OnPayResultListener listener) {
        SDKLog.log(TAG, "initIAP start");
        // A repeated call while still INITING, before code 10108 arrives, passes this check,
        // replaces the listener and registers a new PayManager callback.
        if (iapInitState == InitState.INITED) {
            SDKLog.log(TAG, "initIAP has initialized");
            Log.w("NoxPaySdk", "iap sdk has initialized");
            return;
        }
        this.payResultListener = listener;
        iapInitState = InitState.INIT_START;
        iapInitState = InitState.INITING;
        registerPayStatusListener();
    }


    private void registerPayStatusListener() {
        SDKLog.log(TAG, "registerPayStatusListener start");
        // A single callback handles every purchase event. It reads placementId and developerExtra
        // from the bean up front, so failure branches can still report with empty strings when the
        // bean is null.
        PayManager.getInstance().init(SystemContext.getContext(), new NoxPayBaseCallBack() {
            @Override
            public void queryResult(int code, String msg, OrderBean bean) {
                SDKLog.log(TAG, "registerPayStatusListener get result code:" + code);
                String localPlacementId = "";
                String localDeveloperExtra = "";
                if (bean != null) {
                    localPlacementId = bean.getPlacementId();
                    localDeveloperExtra = bean.getDeveloperExtra();
                }

                // Final copies are needed because the anonymous dialog listener below captures
                // them.
                final String finalPlacementId = localPlacementId;
                final String finalDeveloperExtra = localDeveloperExtra;

                switch (code) {
                    // Logged as a restored order; passed to onBuySuccess with isPlatformCallBack
                    // true, which skips the dialog animation and notifies immediately.
                    case 10006:
                        SDKLog.log(TAG, "developer callback----补单成功!");
                        onBuySuccess(bean, finalDeveloperExtra, true);
                        break;
                    // Logged as a payment success; passed to onBuySuccess, which plays the dialog
                    // success animation first when the loading view is enabled.
                    case 10005:
                        SDKLog.log(TAG, "developer callback----支付成功!");
                        onBuySuccess(bean, finalDeveloperExtra, false);
                        break;
                    // Logged as a pending order; onBuyPending reports it through onPayFailed,
                    // keeping the original code.
                    case 20013:
                        SDKLog.log(TAG, "developer callback----Pending订单!");
                        onBuyPending(code, msg, bean, finalPlacementId, finalDeveloperExtra);
                        break;
                    // Hides the loading dialog, if enabled, and forwards onPayDialogShow; isPaying
                    // stays set because the purchase is still running.
                    case 10002:
                        if (PaySdk.getInstance().getPayOptions().isLoadingViewEnable()) {
                            PayDialog.dismissDialog();
                        }
                        if (payResultListener != null) {
                            payResultListener.onPayDialogShow();
                        }
                        break;
                    // Shows the loading dialog with the context held in SystemContext and forwards
                    // onPayFinish; the final result comes in a later callback.
                    case 10003:
                        if (PaySdk.getInstance().getPayOptions().isLoadingViewEnable()) {
                            PayDialog.showDialog(SystemContext.getContext());
                        }
                        if (payResultListener != null) {
                            payResultListener.onPayFinish();
                        }
                        break;
                    // Completes IAP init only from INITING, so a later 10108 cannot change the
                    // state again.
                    case 10108:
                        if (iapInitState == InitState.INITING) {
                            iapInitState = InitState.INITED;
                        }
                        break;
                    // These codes are deliberately ignored, with no state or listener change.
                    case 10109:
                    case 10110:
                        break;
                    // Any other code counts as a failure. Tracking receives the raw code, but the
                    // developer listener gets 20001 with the original message, and only while a
                    // purchase is in flight.
                    default:
                        SDKLog.log(TAG, "developer callback----支付失败! code:" + code + " message:" + msg);
                        FirebaseLog.getInstance().trackIapCallback(code, finalPlacementId, bean);

                        if (isPaying) {
                            if (PaySdk.getInstance().getPayOptions().isLoadingViewEnable()) {
                                // With the loading view enabled, the failure callback waits for
                                // the dialog's fail animation to finish (onProgressFinish) instead
                                // of firing at once.
                                PayDialog.setOnDialogChangeListener(new OnStatusViewChangeListener() {
                                    @Override
                                    public void onStartLoading() {

                                    }

                                    @Override
                                    public void onProgressFinish() {
                                        if (payResultListener != null) {
                                            payResultListener.onPayFailed(finalPlacementId, finalDeveloperExtra, 20001, msg);
                                        }
                                    }
                                });
                                PayDialog.showFail();
                            } else {
                                if (payResultListener != null) {
                                    payResultListener.onPayFailed(finalPlacementId, finalDeveloperExtra, 20001, msg);
                                }
                            }
                        }
                        // The flag is cleared even when no purchase was in flight, so an
                        // unexpected failure code cannot leave it set.
                        resetPayState();
                        break;
                }
            }
        });
    }

    /**
     * A pending order is reported through onPayFailed with its own code, for example 20013, not
     * 20001. The order's developerExtra wins over the passed value; with a null order the passed
     * value is used.
     */
    private void onBuyPending(final int code, final String msg, OrderBean order, final String placementId, String developerExtra_) {
        // The flag is cleared first, so the developer may start another purchase from inside the
        // callback.
        resetPayState();
        FirebaseLog.getInstance().trackIapCallback(code, placementId, order);
        final String developerExtra;
        if (order != null) {
            developerExtra = order.getDeveloperExtra();
        } else {
            developerExtra = developerExtra_;
        }

        // With the loading view, the listener fires only after the fail animation completes.
        if (PaySdk.getInstance().getPayOptions().isLoadingViewEnable()) {
            PayDialog.setOnDialogChangeListener(new OnStatusViewChangeListener() {
                @Override
                public void onStartLoading() {

                }

                @Override
                public void onProgressFinish() {
                    if (payResultListener != null) {
                        payResultListener.onPayFailed(placementId, developerExtra, code, msg);
                    }
                }
            });
            PayDialog.showFail();
        } else {
            if (payResultListener != null) {
                payResultListener.onPayFailed(placementId, developerExtra, code, msg);
            }
        }
    }

    /**
     * Builds PayResultInfo from the order. A null order leaves the ids and name empty and type and
     * endTime zero, and takes developerExtra from the argument, which the caller also derives from
     * the same null bean, so it is empty too.
     */
    private void onBuySuccess(OrderBean order, String developerExtra_, boolean isPlatformCallBack) {
        String localPlacementId = "";
        String localDeveloperExtra = "";
        String localProductId = "";
        String localOrderNum = "";
        String localProductName = "";
        int localProductType = 0;
        long localEndTime = 0;

        if (order != null) {
            localProductName = order.getProductName();
            localProductId = order.getProductId();
            localPlacementId = order.getPlacementId();
            localDeveloperExtra = order.getDeveloperExtra();
            localOrderNum = order.getOrderNum();
            localProductType = order.getProductType();
            localEndTime = order.getEndTime();
        } else {
            localDeveloperExtra = developerExtra_;
        }

        PayResultInfo resultInfo = new PayResultInfo(localPlacementId, localProductId, localProductName, localOrderNum, localDeveloperExtra);
        resultInfo.setProductType(localProductType);
        resultInfo.setEndTime(localEndTime);
        // The flag is cleared before any listener call, so onPaySuccess can start a new purchase.
        resetPayState();
        // Success is tracked with the flag value 1 rather than the result code that led here.
        FirebaseLog.getInstance().trackIapCallback(1, localPlacementId, order);

        // Restored-order results bypass the dialog and are delivered synchronously.
        if (isPlatformCallBack) {
            if (payResultListener != null) {
                payResultListener.onPaySuccess(resultInfo);
            }
            return;
        }

        // The animation path needs both the loading-view option and PayDialog.isPayDialogEnable;
        // if either is off, success is delivered immediately.
        if (PaySdk.getInstance().getPayOptions().isLoadingViewEnable() && PayDialog.isPayDialogEnable()) {
            final PayResultInfo finalResultInfo = resultInfo;
            PayDialog.setOnDialogChangeListener(new OnStatusViewChangeListener() {
                @Override
                public void onStartLoading() {

                }

                @Override
                public void onProgressFinish() {
                    if (payResultListener != null) {
                        payResultListener.onPaySuccess(finalResultInfo);
                    }
                }
            });
            PayDialog.showSuccess();
        } else {
            if (payResultListener != null) {
                payResultListener.onPaySuccess(resultInfo);
            }
        }
    }

    /**
     * The only place that clears isPaying; every terminal purchase path calls it.
     */
    private void resetPayState() {
        isPaying = false;
    }

    @Override
    public PlacementInfo getPlacementInfo(String placementId) {
        // An unknown placement returns an empty PlacementInfo, not null, if ConfigManager yields
        // null for it.
        return transformProductBeanToProductInfo(ConfigManager.getInstance().getPlacementInfo(placementId));
    }


    @Override
    public LinkedList<PlacementInfo> getPlacementInfos(String placementGroupId) {
        LinkedList<PlacementEntity> placementEntities = ConfigManager.getInstance().getGroupPlacementInfos(placementGroupId);
        LinkedList<PlacementInfo> placementInfos = new LinkedList<>();
        // A null or empty group yields an empty list, and the config order is kept.
        if (placementEntities != null && placementEntities.size() > 0) {
            for (int i = 0; i < placementEntities.size(); i++) {
                placementInfos.add(transformProductBeanToProductInfo(placementEntities.get(i)));
            }
        }
        return placementInfos;
    }


    /**
     * Origin fields copy the configured commodity, while display fields prefer store-provided
     * values and fall back to the configured ones. A null entity or commodity leaves the matching
     * fields at PlacementInfo defaults.
     */
    private PlacementInfo transformProductBeanToProductInfo(PlacementEntity placementEntity) {
        PlacementInfo placementInfo = new PlacementInfo();
        if (placementEntity == null) {
            return placementInfo;
        }

        // Fallback price format with at least two and at most three decimals: 4.5 becomes "4.50"
        // and 4.125 stays "4.125".
        DecimalFormat df = new DecimalFormat("0.00#");
        SDKLog.log(TAG, "transformProductBeanToProductInfo : " + placementEntity);
        placementInfo.setPlacementId(placementEntity.getPlacementKey());
        placementInfo.setPlacementShowType(placementEntity.getPlacementShowType());
        placementInfo.setCountDownEnable(placementEntity.isCountDownEnable());
        ProductBean mProductBean = placementEntity.getCommodity();
        if (mProductBean != null) {
            placementInfo.setProductId(mProductBean.getCommodityKey());
            placementInfo.setProductType(mProductBean.getCommodityType());
            placementInfo.setOriginProductName(mProductBean.getCommodityName());
            placementInfo.setOriginProductPrice(mProductBean.getCommodityPrice());
            placementInfo.setOriginProductCurrency(mProductBean.getCurrencyType());

            // The chosen currency also decides the decimal places of the formatted price below.
            if (!TextUtils.isEmpty(mProductBean.getProductCurrency())) {
                placementInfo.setProductCurrency(mProductBean.getProductCurrency());
            }else{
                placementInfo.setProductCurrency(mProductBean.getCurrencyType());
            }
            try {
                String price = mProductBean.getProductPrice();
                Log.e(TAG, "price price price : " + price);
                if(!TextUtils.isEmpty(mProductBean.getProductPrice())){
                    // Decimal commas are normalized for parsing: "1,99" becomes "1.99", which
                    // parses to 1.99.
                    if (price.contains(",")) {
                        price = price.replace(",", ".");
                    }
                    double mprice = Double.parseDouble(price);
                    // A parsed price of zero sets no product price here, so PlacementInfo keeps
                    // its default for that field.
                    if (mprice != 0d) {
                        // Currency.getInstance throws on a null or unrecognized ISO code; the
                        // catch below then falls back to the commodity price.
                        int fractionDigits = Currency.getInstance(placementInfo.getProductCurrency()).getDefaultFractionDigits();
                        DecimalFormat decimalFormat;
                        //无小数位的货币（如韩元）不显示小数
                        if (fractionDigits == 0) {
                            // DecimalFormat built from a pattern uses the default locale's
                            // symbols. With zero fraction digits, 12000 becomes "12,000";
                            // otherwise 1234.5 becomes "1,234.50" under a locale that uses comma
                            // grouping and a dot decimal separator.
                            decimalFormat = new DecimalFormat("#,###");
                        }else{
                            decimalFormat = new DecimalFormat("#,###.00");
                        }

                        price = decimalFormat.format(mprice);
                        Log.e(TAG, "price price price result:" + price);
                        placementInfo.setProductPrice(price);
                    }
                }else{
                    // Without a store price, the configured commodity price is shown through the
                    // "0.00#" format.
                    placementInfo.setProductPrice(df.format(mProductBean.getCommodityPrice()));
                }
            }catch (Exception e){
                e.printStackTrace();
                placementInfo.setProductPrice(df.format(mProductBean.getCommodityPrice()));
            }

            if (!TextUtils.isEmpty(mProductBean.getProductName())) {
                placementInfo.setProductName(mProductBean.getProductName());
            } else {
                placementInfo.setProductName(mProductBean.getCommodityName());
            }

            // Without a store-formatted string, the literal "USD" is prefixed to the raw store
            // price: "4.99" becomes "USD4.99", whatever currency was chosen above.
            if (TextUtils.isEmpty(mProductBean.getFormattedPrice())) {
                placementInfo.setProductFormattedPrice("USD" + mProductBean.getProductPrice());
            } else {
                placementInfo.setProductFormattedPrice(mProductBean.getFormattedPrice());
            }
            // Copied unchanged; the micros value is not derived from the formatted price.
            placementInfo.setProductPriceAmountMicros(mProductBean.getProductPriceAmountMicros());
        }
        SDKLog.log(TAG, "transformProductBeanToProductInfo end: " + placementInfo);
        return placementInfo;
    }


    @Override
    public void startPay(Activity activity, final String placementId) {
        // Default PayParams from the builder; it behaves exactly like the three-argument form.
        startPay(activity, placementId, new PayParams.Builder().build());
    }

    @Override
    public void startPay(final Activity activity, final String placementId, final PayParams payParams) {
        // Checks run in a fixed order: busy, then init, then pending lost order, then config, then
        // launch. Each exit after isPaying is set clears it again.
        SDKLog.log(TAG, "startPay start");
        String userId = SystemContext.getUserId();
        final String developerExtra = payParams.getDeveloperExtra();
        try {
            FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, FirebaseLog.REQUEST_RESULT_FLAG_START, userId, "");
            // The busy rejection uses code -1 and does not reset the flag, because the running
            // purchase still owns it.
            if (isPaying) {
                if (payResultListener != null){
                    payResultListener.onPayFailed(placementId, developerExtra, -1, "paying now,can not call \"startPay\"");
                }
                return;
            }

            // Set before the remaining checks so a second startPay arriving during them is
            // rejected.
            isPaying = true;
            //检查是否正常初始化
            if (initState != InitState.INITED) {
                SDKLog.log(TAG, "startPay not init");
                if (payResultListener != null) {
                    payResultListener.onPayFailed(placementId, developerExtra, -1, "SDK is not initialized,call \"initSdk\" first!");
                }
                resetPayState();
                FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, FirebaseLog.REQUEST_RESULT_FLAG_FAILED, userId, "not init");
                return;
            }

            try {
                // A stored lost order for this placement with status 1 blocks the purchase with
                // code -2. Lookup exceptions are ignored and the purchase continues.
                LoseOrder loseOrder = LoseOrderMgr.queryData(placementId);
                if (loseOrder != null && 1 == loseOrder.getOrderStatus()) {
                    resetPayState();
                    if (payResultListener != null) {
                        payResultListener.onPayFailed(placementId, developerExtra, -2, "Order is dealing");
                    }
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            //配置中没有对应的商品或广告位信息则直接返回失败，否则拉起支付
            ProductBean mProductBean = ConfigManager.getInstance().getProduct(placementId);
            PlacementEntity placementInfo = ConfigManager.getInstance().getPlacementInfo(placementId);
            // Both the product and the placement entity must exist in the config; otherwise the
            // call fails with -1 "no product config".
            if (mProductBean != null && placementInfo != null) {
                if (PaySdk.getInstance().getPayOptions().isLoadingViewEnable()) {
                    // Shown with the calling activity; a later 10002 callback dismisses it when
                    // the store dialog appears.
                    PayDialog.showDialog(activity);
                }

                int placementShowType = placementInfo.getPlacementShowType();
                String commodityKey = mProductBean.getCommodityKey();
                placementInfo.setLocalDeveloperExtra(developerExtra);
                FirebaseLog.getInstance().trackDeveloperPayStart(placementId, placementShowType, userId, commodityKey);
                FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, FirebaseLog.REQUEST_RESULT_FLAG_SUCCESS, userId, "");
                // The outcome arrives later through the callback registered by initIAP, which is
                // also what clears isPaying.
                PayManager.getInstance().startPay(activity, placementId, payParams, placementInfo, mProductBean);
            }else{
                resetPayState();
                FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, FirebaseLog.REQUEST_RESULT_FLAG_FAILED, userId, "no product config");
                if (payResultListener != null){
                    payResultListener.onPayFailed(placementId, developerExtra, -1, "no product config");
                }
            }
        }catch (Exception | Error e){
            e.printStackTrace();
            SDKLog.log(TAG, "startPay exception");
            resetPayState();
            FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, FirebaseLog.REQUEST_RESULT_FLAG_FAILED, userId, "pay exception");
            if (PaySdk.getInstance().getPayOptions().isLoadingViewEnable()) {
                PayDialog.setOnDialogChangeListener(new OnStatusViewChangeListener() {
                    @Override
                    public void onStartLoading() {

                    }

                    @Override
                    public void onProgressFinish() {
                        if (payResultListener != null) {
                            payResultListener.onPayFailed(placementId, developerExtra, 20001, "unknow execption");
                        }
                    }
                });
                PayDialog.showFail();
            }else{
                if (payResultListener != null) {
                    payResultListener.onPayFailed(placementId, developerExtra, 20001, "unknow execption");
                }
            }
        }
    }

    @Override
    public void addMaterialDownloadListener(OnMaterialDownloadListener listener) {
        try {
            SDKLog.log(TAG, "addMaterialDownloadListener");
            // Failures are reported through the listener's onDownloadFailed with 20001 instead of
            // being thrown.
            MaterialManager.getInstance().addDownloadListener(listener);
        }catch (Exception | Error e){
            e.printStackTrace();
            SDKLog.log(TAG, "addMaterialDownloadListener exception");
            if (listener != null) {
                listener.onDownloadFailed(new SDKError(20001, "add material download listener exception"));
            }
        }
    }

    @Override
    public MaterialBean getCachedMaterial(String placementId, int materialType) {
        try {
            SDKLog.log(TAG, "getCachedMaterial");
            // Returns null when the lookup throws.
            return MaterialManager.getInstance().getCachedMaterial(placementId, materialType);
        }catch (Exception | Error e){
            e.printStackTrace();
            SDKLog.log(TAG, "getCachedMaterial exception");
        }
        return null;
    }

    @Override
    public void monitorProductLimitStatus(String placementId, OnProductLimitListener listener) {
        try {
            SDKLog.log(TAG, "monitorProductLimitStatus");
            // Before init completes, the listener gets onError 20001 "not init" and is not
            // registered, so the caller must register again after init.
            if (initState != InitState.INITED) {
                SDKLog.log(TAG, "monitorProductLimitStatus not init");
                if (listener != null) {
                    listener.onError(new SDKError(20001, "not init"));
                }
                return;
            }
            TimeLimitManager.getInstance().addProductLimitListener(placementId, listener);
        }catch (Exception | Error e){
            e.printStackTrace();
            SDKLog.log(TAG, "monitorProductLimitStatus exception");
            if (listener != null) {
                listener.onError(new SDKError(20001, "monitor product limit status exception"));
            }
        }
    }

    @Override
    public void removeProductLimitStatusListener(String placementId) {
        // Unlike the other limit methods, this one has no init check and no catch, so exceptions
        // from TimeLimitManager reach the caller.
        TimeLimitManager.getInstance().removeProductLimitListener(placementId);
    }

    @Override
    public void refreshProductLimitStatus(String placementId) {
        try {
            SDKLog.log(TAG, "refreshProductLimitStatus");
            // Before init completes, this call returns silently with no callback.
            if (initState != InitState.INITED) {
                SDKLog.log(TAG, "refreshProductLimitStatus not init");
                return;
            }
            TimeLimitManager.getInstance().refreshTimeLimitInfo(placementId);
        }catch (Exception | Error e){
            e.printStackTrace();
            SDKLog.log(TAG, "refreshProductLimitStatus exception");
        }
    }

    @Override
    public String getVersion() {
        // A fixed literal returned as-is, not read from build metadata.
        return "2.0.7";
    }

}
