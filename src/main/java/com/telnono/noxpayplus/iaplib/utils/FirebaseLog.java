/*
 * Records each stage of an in-app purchase flow as a Firebase Analytics event: SDK init, product
 * fetch, developer pay call, pay start, order creation, system payment, order verification, the
 * final callback, and placement show and grant. Each public method fills a fresh Bundle with
 * stage-specific parameters and hands it to the private track method. track appends shared SDK,
 * app and environment parameters, writes the event to SDKLog, and forwards it to Firebase only
 * when init has produced an analytics instance. All callers share one lazily created instance
 * obtained through getInstance, and init should run before events are expected in Firebase.
 */
package com.telnono.noxpayplus.iaplib.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telnono.noxpayplus.iaplib.PaySdk;
import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.config.entity.ProductBean;
import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.system.SystemContext;

public class FirebaseLog {

    /**
     * Lazily created in getInstance; the check and the assignment are not synchronized.
     */
    private static FirebaseLog instance;

    /**
     * Stays null until init succeeds, and while null, track logs events locally but sends nothing
     * to Firebase.
     */
    private FirebaseAnalytics firebaseAnalytics;

    public static final String REQUEST_FLAG_PAY = "pay";
    public static final String REQUEST_FLAG_LOSE = "lose";

    public static final int REQUEST_RESULT_FLAG_START = -1;
    public static final int REQUEST_RESULT_FLAG_FAILED = 0;
    public static final int REQUEST_RESULT_FLAG_SUCCESS = 1;

    public static FirebaseLog getInstance() {
        if (instance == null) {
            instance = new FirebaseLog();

        }
        return instance;
    }

    /**
     * If getInstance fails, the field keeps its previous value, which is null on a first call, so
     * later events are only written to SDKLog.
     */
    public void init(Context context) {
        // Firebase may be missing at runtime, so errors are caught as well
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }catch (Error e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The product list is sent as one preformatted string under valid_product_ids, not split into
     * separate parameters.
     */
    public void trackProductListFetchStatus(int result, String pullProductType, String productList, String info) {
        Bundle bundle = new Bundle();
        bundle.putInt("result", result);
        bundle.putString("valid_product_ids", productList);
        bundle.putString("info", info);
        bundle.putString("pay_product_type", pullProductType);

        track("iap_fetch_products", bundle);
    }

    /**
     * The result is sent under the key status rather than result, and info is sent as error_msg.
     */
    public void trackSDKInitStatus(int result, String userId, String info) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", result);
        bundle.putString("user_id", userId);
        bundle.putString("error_msg", info);
        track("iap_sdk_init", bundle);
    }

    public void trackDeveloperPayInvoke(String placementId, int payResultState, String userId, String info) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putString("user_id", userId);
        bundle.putInt("result", payResultState);
        bundle.putString("info", info);
        track("iap_pay_developer_invoke", bundle);
    }

    /**
     * The int argument is recorded as placement_type and key as product_id, so callers must pass
     * those values in these positions.
     */
    public void trackDeveloperPayStart(String placementId, int payResultState, String userId, String key) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putInt("placement_type", payResultState);
        bundle.putString("user_id", userId);
        bundle.putString("product_id", key);
        track("iap_pay_begin", bundle);
    }


    /**
     * orderBean is dereferenced without a null check, so it must be non-null here and in the next
     * two methods, unlike in trackIapCallback.
     */
    public void trackCreateOrderStatus(int status, String placementId, OrderBean orderBean, String info) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putInt("placement_type", orderBean.getPlacementType());
        bundle.putString("user_id", orderBean.getUserId());
        bundle.putString("product_id", orderBean.getProductId());
        bundle.putDouble("product_price", orderBean.getPrice());
        bundle.putInt("result", status);
        bundle.putString("info", info);
        bundle.putString("order_number", orderBean.getOrderNum());
        track("iap_order_create", bundle);
    }

    /**
     * Extends the order-creation parameters with transaction_id, taken from the order's
     * third-party order number.
     */
    public void trackIAPSystemPayStatus(int status, String placementId, OrderBean orderBean, String info) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putInt("placement_type", orderBean.getPlacementType());
        bundle.putString("user_id", orderBean.getUserId());
        bundle.putString("product_id", orderBean.getProductId());
        bundle.putDouble("product_price", orderBean.getPrice());
        bundle.putInt("result", status);
        bundle.putString("info", info);
        bundle.putString("transaction_id", orderBean.getThirdOrderNum());
        bundle.putString("order_number", orderBean.getOrderNum());
        track("iap_sys_pay", bundle);
    }

    /**
     * Adds retry_number and request_flag to the system-payment parameters, so repeated
     * verification attempts of one order can be told apart.
     */
    public void trackCheckUpStatus(String requestFlag, int status, String placementId, OrderBean orderBean, int retryNumber, String info) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putInt("placement_type", orderBean.getPlacementType());
        bundle.putString("user_id", orderBean.getUserId());
        bundle.putString("product_id", orderBean.getProductId());
        bundle.putDouble("product_price", orderBean.getPrice());
        bundle.putInt("result", status);
        bundle.putInt("retry_number", retryNumber);
        bundle.putString("info", info);
        bundle.putString("transaction_id", orderBean.getThirdOrderNum());
        bundle.putString("order_number", orderBean.getOrderNum());
        bundle.putString("request_flag", requestFlag);
        track("iap_order_verify", bundle);

    }

    public void trackIapCallback(int payResultState, String placementId, OrderBean orderBean) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", payResultState);
        bundle.putString("placement_id", placementId);
        // With a null order, only status and placement_id are sent, together with the shared
        // parameters that track adds.
        if (orderBean != null) {
            bundle.putInt("placement_type", orderBean.getPlacementType());
            bundle.putString("user_id", orderBean.getUserId());
            bundle.putString("product_id", orderBean.getProductId());
            bundle.putDouble("product_price", orderBean.getPrice());
            bundle.putString("transaction_id", orderBean.getThirdOrderNum());
            bundle.putString("order_number", orderBean.getOrderNum());
        }

        track("iap_pay_end", bundle);
    }

    public void trackGoodsDetailShow(String placementId) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);

        // Finds the placement's configured product; if none exists, the event is sent without
        // product_id.
        ProductBean productBean = ConfigManager.getInstance().getProduct(placementId);
        if (productBean != null) {
            bundle.putString("product_id", productBean.getCommodityKey());
        }


        track("iap_placement_show", bundle);
    }

    public void trackGoodsGrantFinish(String placementId) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);

        ProductBean productBean = ConfigManager.getInstance().getProduct(placementId);
        if (productBean != null) {
            bundle.putString("product_id", productBean.getCommodityKey());
        }


        track("iap_placement_grant_finish", bundle);
    }

    /**
     * Mutates the given bundle, so a bundle passed in should not be reused afterward; every caller
     * here builds a new one.
     */
    private void track(String event, Bundle bundle) {
        // The shared keys below overwrite any same-named keys already in the bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("pay_sdk_version_name", "2.0.7");
        bundle.putString("app_id", SystemContext.getAppId());
        // Calls isSandbox on the pay options, so PaySdk must already have options set before any
        // event is tracked; sandbox mode reports "Gray", otherwise "Online".
        bundle.putString("pay_sdk_env", PaySdk.getInstance().getPayOptions().isSandbox() ? "Gray" : "Online");

        SDKLog.log("FirebaseLog", "event:" + event + ",params:" + bundle.toString());
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event, bundle);
        }
    }


}
