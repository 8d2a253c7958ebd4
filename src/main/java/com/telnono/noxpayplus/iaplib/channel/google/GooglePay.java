/*
 * Adapts the Google Play Billing client to the SDK's IPay channel interface: it connects the
 * client, queries and caches product details, launches purchases, and turns billing callbacks into
 * numbered results for a ThirdPayResultListener. A purchase goes from setupGooglePay through the
 * cached SkuDetails into launchBillingFlow. Play answers in onPurchasesUpdated, which maps the
 * Purchase to a ThirdPurchase using the order data packed into the profile id at launch. Goods
 * queries and purchase queries each fire two async requests, one INAPP and one SUBS, and join them
 * through shared counters or flags before calling their listener. Consuming or acknowledging is a
 * later step, done by consumePurchase for fresh orders and by dealLeftPurchase for leftover ones.
 * init must run first, since most methods use the client it builds.
 */
package com.telnono.noxpayplus.iaplib.channel.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telnono.noxpayplus.iaplib.channel.IPay;
import com.telnono.noxpayplus.iaplib.channel.OnConsumeListener;
import com.telnono.noxpayplus.iaplib.channel.OnGoodsQueryListener;
import com.telnono.noxpayplus.iaplib.channel.OnPurchaseQueryListener;
import com.telnono.noxpayplus.iaplib.channel.OrderStatus;
import com.telnono.noxpayplus.iaplib.channel.PayChannelInitStateListener;
import com.telnono.noxpayplus.iaplib.channel.PayChannelState;
import com.telnono.noxpayplus.iaplib.channel.ThirdProduct;
import com.telnono.noxpayplus.iaplib.channel.ThirdPurchase;
import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.config.ProductIdsBucket;
import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.sdk.PayParams;
import com.telnono.noxpayplus.iaplib.sdk.pay.PayManager;
import com.telnono.noxpayplus.iaplib.sdk.pay.ThirdPayResultListener;
import com.telnono.noxpayplus.iaplib.sdk.sql.manager.LoseOrderMgr;
import com.telnono.noxpayplus.iaplib.system.SystemContext;
import com.telnono.noxpayplus.iaplib.utils.FirebaseLog;
import com.telnono.noxpayplus.iaplib.utils.SDKLog;
import com.telnono.noxpayplus.iaplib.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the PurchasesUpdatedListener of the billing client it builds, so the outcome
 * of every launched billing flow arrives in onPurchasesUpdated.
 */
public class GooglePay implements IPay, PurchasesUpdatedListener {
    private static final String TAG = "[GooglePay]";
    /**
     * Kept after build so that a later init, when the client already exists, can set this object
     * as the builder's listener again.
     */
    private BillingClient.Builder builder;
    private BillingClient mBillingClient;
    /**
     * Product ids from the latest INAPP and SUBS goods queries. getSkuType relies on them to tell
     * a purchase's type, so both stay empty until queryGoogleSkuDetails has run for that type.
     */
    private List<String> inAppSKUS = new ArrayList<>();
    private List<String> subsSKUS = new ArrayList<>();
    /**
     * Keyed by SDK order number; updatePendingMap keeps the first bean stored for each key.
     */
    private Map<String, OrderBean> pendingOrderMap = new HashMap<>();
    private OnPurchaseQueryListener purchaseQueryListener;
    /**
     * Order of the current flow, set by setupGooglePay and read by onPurchasesUpdated for logging
     * and the third order number; it is cleared after an INAPP success.
     */
    private OrderBean purchasingOrderBean;
    private ThirdPayResultListener thirdPayResultListener;
    private String purchaseToken;
    /**
     * Counts finished halves of a goods query: 0 before either half ends, and 1 after the first of
     * the INAPP and SUBS halves.
     */
    private int queryCallbackNum = 0;
    /**
     * Products gathered from both halves of one goods query; the list is cleared at the start of
     * each query.
     */
    private ArrayList<ThirdProduct> productsList = new ArrayList<>();
    /**
     * Purchase tokens whose consume or acknowledge result has already been handled. The paths that
     * check it drop any later result for a token already in the list.
     */
    private List<String> purchaseTokenList = new ArrayList<>();
    private boolean isConsumed = false;
    /**
     * SkuDetails for each product id returned by any goods query; launching a purchase needs the
     * entry for the order's product.
     */
    private Map<String, SkuDetails> googleSkuDetailsMap = new HashMap<>();
    /**
     * Purchases returned by purchase queries, split by type; transformAllPurchase converts both
     * lists.
     */
    private List<Purchase> loseInappPurchaseList = new ArrayList<>();
    private List<Purchase> loseSubsPurchaseList = new ArrayList<>();
    /**
     * Set when each type's purchase query succeeds; the purchase listener is told only once both
     * are true.
     */
    private boolean isQueryInappFinish = false;
    private boolean isQuerySubsFinish = false;
    /**
     * Product id of a launched billing flow. While it is non-empty, the next onPurchasesUpdated
     * first reports 10003 and then clears it.
     */
    private String payingSku = "";

    /**
     * Creates the billing client once, under a class lock with a second null check so two threads
     * cannot both build one. When the client already exists, only the builder's listener is set
     * again. The connection is started in every case.
     */
    @Override
    public void init(Context context, final PayChannelInitStateListener listener) {
        if (null == mBillingClient) {
            synchronized (GooglePay.class) {
                if (null == mBillingClient) {
                    builder = BillingClient.newBuilder(context);
                    // 启用待处理的购买交易
                    builder.enablePendingPurchases();
                    mBillingClient = builder.setListener(this).build();
                } else {
                    builder.setListener(this);
                }
            }
        } else {
            builder.setListener(this);
        }

        // 开始连接
        startConnection(listener);
    }

    /**
     * onPurchasesUpdated drops every result while this is null, and releaseGooglePay sets it back
     * to null.
     */
    @Override
    public void registerPayResultListener(ThirdPayResultListener thirdPayResultListener) {
        this.thirdPayResultListener = thirdPayResultListener;
    }

    /**
     * Availability is only whether a client exists and is ready; nothing here reconnects.
     */
    @Override
    public boolean isAvailable() {
        return isConnected();
    }


    /**
     * Reports INIT_SUCCESS at once when the client is already ready; otherwise it reports after
     * the async setup finishes. A non-OK setup code reports INIT_FAILED. mBillingClient must
     * already be built by init, and the listener may be null.
     */
    public void startConnection(final PayChannelInitStateListener listener) {
        SDKLog.log(TAG, "startConnection start");
        // 启动后端支付服务
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    SDKLog.log(TAG, "startConnection result:" + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        SDKLog.log(TAG, "connectFailCode" + "====>" + billingResult.getResponseCode()
                                + "connectFailMsg" + "===>" + billingResult.getDebugMessage());

                        if (null != listener) {
                            listener.onStatusChanged(PayChannelState.INIT_FAILED);
                        }
                    } else {
                        if (null != listener) {
                            listener.onStatusChanged(PayChannelState.INIT_SUCCESS);
                        }
                    }
                }

                // Play can call this after a successful setup, so one listener may get
                // INIT_SUCCESS and later INIT_FAILED. Nothing here starts a new connection; that
                // needs another init or startConnection.
                @Override
                public void onBillingServiceDisconnected() {
                    SDKLog.log(TAG, "startConnection disconnect");
                    if (null != listener) {
                        listener.onStatusChanged(PayChannelState.INIT_FAILED);
                    }
                }
            });
        } else {
            if (null != listener) {
                listener.onStatusChanged(PayChannelState.INIT_SUCCESS);
            }
        }
    }

    /**
     * Resets the shared list and counter, then starts an INAPP half and a SUBS half. Each half
     * normally ends in one queryGoodsCallback, either at once when it has no ids or from its query
     * listener, and the second callback delivers the combined list. A half skipped because the
     * client is not connected produces no callback, and then the listener is never called.
     */
    @Override
    public void queryGoodsDetails(ProductIdsBucket productIdsBucket,
                                  final OnGoodsQueryListener listener) {
        productsList.clear();
        queryCallbackNum = 0;
        ArrayList<String> inappPids = productIdsBucket.getInappProductIds();
        if (inappPids != null && inappPids.size() > 0) {
            queryGoogleSkuDetails(inappPids, BillingClient.SkuType.INAPP, new OnGoogleGoodsQueryListener() {
                @Override
                public void onQuerySuccess(ArrayList<ThirdProduct> data) {
                    queryGoodsCallback(data, listener);
                }

                @Override
                public void onQueryFailed() {
                    queryGoodsCallback(null, listener);
                }
            });
        } else {
            // An empty or missing id list still counts as a finished half, so the join in
            // queryGoodsCallback can complete.
            queryGoodsCallback(null, listener);
        }

        ArrayList<String> subsPids = productIdsBucket.getSubsProductIds();
        if (subsPids != null && subsPids.size() > 0) {
            queryGoogleSkuDetails(subsPids, BillingClient.SkuType.SUBS, new OnGoogleGoodsQueryListener() {
                @Override
                public void onQuerySuccess(ArrayList<ThirdProduct> data) {
                    queryGoodsCallback(data, listener);
                }

                @Override
                public void onQueryFailed() {
                    queryGoodsCallback(null, listener);
                }
            });
        } else {
            queryGoodsCallback(null, listener);
        }
    }

    /**
     * Joins the two halves. For example, if INAPP returns 3 products while the count is 0, the
     * list holds 3 and the count becomes 1. If SUBS then returns 2, the count is 1, so the list
     * holds 5 and the listener gets all 5. A failed half passes null and adds nothing, so the
     * listener may get a partial or empty list instead of an error. The count stays at 1 until the
     * next queryGoodsDetails, so any further call delivers again.
     */
    private void queryGoodsCallback(ArrayList<ThirdProduct> data, final OnGoodsQueryListener listener) {
        if (data != null && data.size() > 0) {
            productsList.addAll(data);
        }

        if (queryCallbackNum <= 1) {
            if (queryCallbackNum == 1) {
                if (listener != null) {
                    listener.onQueryFinish(productsList);
                }
            } else {
                queryCallbackNum += 1;
            }
        }
    }

    /**
     * Stores the listener, then fires both type queries; their callbacks in queryPurchase(String)
     * join on the finish flags and report to this listener.
     */
    @Override
    public void queryPurchase(OnPurchaseQueryListener listener) {
        purchaseQueryListener = listener;
        queryPurchaseInApp();
        queryPurchaseSubs();
    }

    /**
     * Finishes leftover purchases: INAPP ones are consumed and SUBS ones acknowledged, and each
     * success is reported to the pay result listener as 10105. Each item's third order must be a
     * Purchase, as transformThirdPurchase attaches it, or the cast throws. Other pay types are
     * skipped.
     */
    @Override
    public void dealLeftPurchase(List<ThirdPurchase> thirdPurchaseList) {
        SDKLog.log(TAG, "dealLeftPurchase start");
        for (ThirdPurchase thirdPurchase : thirdPurchaseList) {
            String payType = thirdPurchase.getPayType();
            SDKLog.log(TAG, "handlePurchase start");
            Purchase purchase = (Purchase) thirdPurchase.getThirdOrder();
            if ("INAPP".equals(payType)) {
                SDKLog.log(TAG, "dealLeftPurchase inapp");
                consumePurchase(purchase);
            } else if ("SUBS".equals(payType)) {
                SDKLog.log(TAG, "dealLeftPurchase subs");
                acknowledgePurchase(purchase);
            }
        }
    }

    /**
     * Returns null for a product in neither list, for example before any goods query has run;
     * callers then set no pay type.
     */
    private String getSkuType(String productId) {
        if (inAppSKUS.contains(productId)) {
            return BillingClient.SkuType.INAPP;
        } else if (subsSKUS.contains(productId)) {
            return BillingClient.SkuType.SUBS;
        }
        return null;
    }

    /**
     * Always launches an INAPP flow. setupGooglePay ignores the stored purchaseToken for INAPP,
     * and payParams is not used.
     */
    @Override
    public void startPay(Activity activity, String placementId, PayParams payParams, OrderBean orderBean) {
        setupGooglePay(activity, placementId, orderBean, purchaseToken, GoogleSkuType.SKUTYPE_INAPP);
    }

    @Override
    public void consumePurchase(final ThirdPurchase thirdPurchase, final OrderBean bean, final OnConsumeListener listener) {
        // A purchase with no Google order id, or with no Purchase attached, is dropped from the
        // lost-order store only when its status is INVALID, and it is then reported as failure 20016. A
        // pay type other than INAPP or SUBS reaches neither branch, and the listener is never
        // called.
        if (TextUtils.isEmpty(thirdPurchase.getThirdOrderNum())) {
            if (thirdPurchase.getOrderStatus() == OrderStatus.INVALID) {
                LoseOrderMgr.deleteOrder(bean);
            }
            if (listener != null) {
                listener.onFailed(20016, "consume purchase fail,third order num is empty");
            }
            return;
        }
        final Purchase p = (Purchase) thirdPurchase.getThirdOrder(); // 转型失败则报错
        if (p == null) {
            if (thirdPurchase.getOrderStatus() == OrderStatus.INVALID) {
                LoseOrderMgr.deleteOrder(bean);
            }
            if (listener != null) {
                listener.onFailed(20016, "consume purchase fail,third lose purchase is null");
            }
            return;
        }
        // The pay type string chooses the step: INAPP purchases are consumed so they can be bought
        // again, and SUBS purchases are acknowledged.
        if ("INAPP".equals(thirdPurchase.getPayType())) {
            consumePurchase(p, bean, listener);
        } else if ("SUBS".equals(thirdPurchase.getPayType())) {
            acknowledgePurchase(p, bean, listener);
        }
    }

    /**
     * Acknowledges a subscription by its token and reports OK as onSuccess, and any other code as
     * failure 20001. A missing or unready client returns with no callback to the listener. Results
     * here are not filtered through purchaseTokenList.
     */
    private void acknowledgePurchase(final Purchase purchase, final OrderBean orderBean, final OnConsumeListener consumeListener) {
        SDKLog.log(TAG, "acknowledgePurchase start");
        // 确认订阅
        if (mBillingClient == null || !mBillingClient.isReady()) {
            SDKLog.log(TAG, "acknowledgePurchase is not ready");
            return;
        }

        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                SDKLog.log(TAG, "acknowledgePurchase 111111 result:" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SDKLog.log(TAG, "acknowledgePurchase 111111 result ok ok");
                    if (consumeListener != null) {
                        consumeListener.onSuccess();
                    }
                } else {
                    SDKLog.log(TAG, "acknowledgePurchase 111111 result fail");
                    // When isConsumed is true, a failure is swallowed and the listener hears
                    // nothing.
                    if (isConsumed) {
                        return;
                    }
                    if (consumeListener != null) {
                        consumeListener.onFailed(20001, "acknowledgePurchase result is fail");
                    }
                }
            }
        };
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Consumes an INAPP purchase by token; OK goes to onSuccess and other codes to failure 20001.
     * When the client is not connected it only logs, and the listener is never called.
     */
    private void consumePurchase(final Purchase purchase, final OrderBean orderBean, final OnConsumeListener consumeListener) {
        // 消耗道具
        if (isConnected()) {
            final ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
            consumeParams.setPurchaseToken(purchase.getPurchaseToken());
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String consumeToken) {
                    SDKLog.log(TAG, "consumePurchase 111111 result:" + billingResult.getResponseCode() + ",back:" + consumeToken);
                    // Play hands back the consumed token. An empty token, or one already handled
                    // by either consume path, ends here so a repeated callback cannot report
                    // twice. The token is recorded before the code is checked, so a failed consume
                    // also blocks later results for that token in this instance.
                    if (TextUtils.isEmpty(consumeToken) || purchaseTokenList.contains(consumeToken)) {
                        return;
                    }
                    purchaseTokenList.add(consumeToken);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        SDKLog.log(TAG, "consumePurchase 111111 result ok ok");
                        if (consumeListener != null) {
                            consumeListener.onSuccess();
                        }
                    } else {
                        SDKLog.log(TAG, "consumePurchase 111111 result fail");
                        if (isConsumed) {
                            return;
                        }
                        if (consumeListener != null) {
                            consumeListener.onFailed(20001, "billing client consume, result is fail");
                        }
                    }
                }
            };
            mBillingClient.consumeAsync(consumeParams.build(), listener);
        } else {
            SDKLog.log(TAG, "consumePurchase 111111 disconnect");
        }
    }

    /**
     * Keeps the first bean per order number; later beans for the same number are ignored.
     */
    @Override
    public void updatePendingMap(String orderNum, OrderBean bean) {
        if (!pendingOrderMap.containsKey(orderNum)) {
            pendingOrderMap.put(orderNum, bean);
        }
    }

    /**
     * Receives every billing flow outcome. If purchase() launched a flow, 10003 is reported first
     * and payingSku cleared, whatever the result. OK results map the purchase and report pending
     * as 20013 or success as 10005. A cancel reports 20012, already owned reports 20001 and any
     * other code reports 20010, each with no purchase attached.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        SDKLog.log(TAG, "onPurchasesUpdated result:" + billingResult.getResponseCode() + ",purchases:" + purchases);
        if (thirdPayResultListener == null) {
            return;
        }

        if (!TextUtils.isEmpty(payingSku)) {
            payingSku = "";
            thirdPayResultListener.onPayResult(10003, "google pay purchases updated", null);
        }
        // 如果没有购买信息则跳过。
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases == null || purchases.size() == 0) {
                SDKLog.log(TAG, "onPurchasesUpdated no purchases!");
                return;
            }

            // The loop reports on the first purchase that is pending or whose type is known, and
            // then returns. A purchase that is not pending and has an unknown type is skipped, and
            // the next one is tried.
            for (Purchase purchase : purchases) {
                // Only the first product id of a purchase is used, here and in the mappings below.
                String sku = purchase.getSkus().get(0);

                ThirdPurchase thirdPurchase = new ThirdPurchase();
                thirdPurchase.setId(purchase.getSkus().get(0));
                thirdPurchase.setThirdOrderNum(purchase.getOrderId());
                thirdPurchase.setThirdOrder(purchase);

                // Without an order in progress, the order is rebuilt from the lost-order store by
                // Google order id. Any failure there, including a missing row, leaves an empty
                // OrderBean so the logging below still has an object.
                if (purchasingOrderBean != null) {
                    purchasingOrderBean.setThirdOrderNum(purchase.getOrderId());
                } else {
                    try {
                        purchasingOrderBean = OrderBean.parseOrderBean(LoseOrderMgr.queryOrderByThirdOrderNum(purchase.getOrderId()).getOrderData());
                        purchasingOrderBean.setThirdOrderNum(purchase.getOrderId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        purchasingOrderBean = new OrderBean();
                    }
                }

                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null) {
                    thirdPurchase.setUserId(accountIdentifiers.getObfuscatedAccountId());

                    // purchase() packs the placementId followed by the SDK order number into the
                    // profile id, so the first 32 characters are read back as the placement id and
                    // the rest as the order number. For example, a 32-character placement id plus
                    // order number 1005 gives 36 characters, and substring(32) returns 1005. A
                    // profile shorter than 32 characters throws, which is caught, and both fields
                    // stay unset.
                    String profile = accountIdentifiers.getObfuscatedProfileId();
                    if (profile != null) {
                        try {
                            //get place and orderId
                            thirdPurchase.setPlacementId(profile.substring(0, 32));
                            thirdPurchase.setOrderNum(profile.substring(32));
                        } catch (Exception e) {
                            SDKLog.log(TAG, "get third purchase error");
                            e.printStackTrace();
                        }
                    }
                }
                // Falls back to the SDK's current user, and below to the placement configured for
                // the product, when the purchase carried none.
                if (TextUtils.isEmpty(thirdPurchase.getUserId())) {
                    thirdPurchase.setUserId(SystemContext.getUserId());
                }
                if (TextUtils.isEmpty(thirdPurchase.getPlacementId())) {
                    //get place and orderId
                    String productId = purchase.getSkus().get(0);
                    thirdPurchase.setPlacementId(ConfigManager.getInstance().getPlacementIdByThirdGoodsId(productId));
                }

                thirdPurchase.setPurchaseData(purchase.getOriginalJson());
                // The type comes from the id lists of the last goods query, not from the purchase
                // itself.
                String skuType = getSkuType(sku);
                if (BillingClient.SkuType.SUBS.equals(skuType)) {
                    thirdPurchase.setPayType("SUBS");
                } else if (BillingClient.SkuType.INAPP.equals(skuType)) {
                    thirdPurchase.setPayType("INAPP");
                }
                // A pending purchase is reported together with its ThirdPurchase, and nothing is
                // consumed or acknowledged here.
                if (Purchase.PurchaseState.PENDING == purchase.getPurchaseState()) {
                    SDKLog.log(TAG, "onPurchasesUpdated result json:" + purchase.getOriginalJson());
                    FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, purchasingOrderBean.getPlacementId(), purchasingOrderBean, "-1 pay pending");
                    thirdPayResultListener.onPayResult(20013, "google pay purchases status: pending", thirdPurchase);
                    return;
                } else {
                    SDKLog.log(TAG, "onPurchasesUpdated result json:" + purchase.getOriginalJson());
                    SDKLog.log(TAG, "onPurchasesUpdated third purchase:" + thirdPurchase.toString());
                    // purchasingOrderBean is cleared only after an INAPP success; the subs branch
                    // leaves it set.
                    if (BillingClient.SkuType.INAPP.equals(skuType)) {
                        SDKLog.log(TAG, "onPurchasesUpdated inapp success");
                        FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_SUCCESS, purchasingOrderBean.getPlacementId(), purchasingOrderBean, "");
                        thirdPayResultListener.onPayResult(10005, "google pay purchases status:inapp success", thirdPurchase);
                        purchasingOrderBean = null;
                        return;
                    } else if (BillingClient.SkuType.SUBS.equals(skuType)) {
                        SDKLog.log(TAG, "onPurchasesUpdated subs success");
                        FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_SUCCESS, purchasingOrderBean.getPlacementId(), purchasingOrderBean, "");
                        // The subscription's purchase token is saved in SPUtils under its product
                        // id.
                        SPUtils.getInstance().put(purchase.getSkus().get(0), purchase.getPurchaseToken());
                        // An order id that contains '..' is cut to the part before it, so X..2 is
                        // reported as X; an id without '..' is used whole.
                        String orderId = purchase.getOrderId();
                        String[] orders = orderId.split("\\.\\.");
                        String firstOrderId = orderId.contains("..") ? orders[0] : orderId;
                        thirdPurchase.setThirdOrderNum(firstOrderId);
                        thirdPayResultListener.onPayResult(10005, "gooogle pay purchaese status: subs success", thirdPurchase);
                        return;
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            SDKLog.log(TAG, "onPurchasesUpdated failed code:" + billingResult.getResponseCode());
            FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, purchasingOrderBean.getPlacementId(), purchasingOrderBean, "-15 user cancel");
            thirdPayResultListener.onPayResult(20012, "gooogle pay purchaese status: user canceled", null);
        } else if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == billingResult.getResponseCode()) {
            SDKLog.log(TAG, "onPurchasesUpdated failed code:" + billingResult.getResponseCode());
            FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, purchasingOrderBean.getPlacementId(), purchasingOrderBean, "-15 item already owned");
            thirdPayResultListener.onPayResult(20001, "gooogle pay purchaese status: time already owned", null);
        } else {
            SDKLog.log(TAG, "onPurchasesUpdated failed code:" + billingResult.getResponseCode());
            FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, purchasingOrderBean.getPlacementId(), purchasingOrderBean, billingResult.getResponseCode() + ":-2 buy failed");
            thirdPayResultListener.onPayResult(20010, "gooogle pay purchaese status: failed", null);
        }
    }

    /**
     * 收集所有的skuIds，一个请求查询所有的结果。
     */
    private void queryGoogleSkuDetails(final ArrayList<String> skuids, final String skuType,
                                       final OnGoogleGoodsQueryListener goodsQueryListener) {
        SDKLog.log(TAG, "queryGoogleSkuDetail start skuids:" + skuids);
        // executeServiceRequest runs this only while connected. Otherwise nothing runs and the
        // goods listener is never called.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                FirebaseLog.getInstance().trackProductListFetchStatus(FirebaseLog.REQUEST_RESULT_FLAG_START, skuType, skuids.toString(), "");
                if (!isConnected()) {
                    SDKLog.log(TAG, "queryGoogleSkuDetail disconnect");
                    FirebaseLog.getInstance().trackProductListFetchStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, skuType, skuids.toString(), "not connect in googlepay");

                    if (goodsQueryListener != null) {
                        goodsQueryListener.onQueryFailed();
                    }
                    return;
                }
                // Each query replaces the id list for its type, so getSkuType reflects only the
                // latest request, including ids Play did not return.
                if (skuType.equals(BillingClient.SkuType.INAPP)) {
                    inAppSKUS = new ArrayList<>();
                    inAppSKUS.addAll(skuids);
                } else {
                    subsSKUS = new ArrayList<>();
                    subsSKUS.addAll(skuids);
                }

                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuids).setType(skuType);
                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> list) {
                        SDKLog.log(TAG, "queryGoogleSkuDetail result:" + responseCode.getResponseCode()
                                + ",list:" + (list == null ? "" : list.toString()));
                        ArrayList<String> productIds = new ArrayList<>();
                        ArrayList<ThirdProduct> currencyList = new ArrayList<>();
                        // Products are built and cached from whatever list arrives, even with a
                        // non-OK code, but only an OK code passes them to the listener.
                        if (list != null && list.size() > 0) {
                            for (SkuDetails details : list) {
                                productIds.add(details.getSku());
                                ThirdProduct p = new ThirdProduct();
                                p.setId(details.getSku());
                                // The price is the micros amount as text, so 1.99 in the store
                                // currency becomes 1990000; the formatted price holds the display
                                // string.
                                p.setPrice(String.valueOf(details.getPriceAmountMicros()));
                                p.setCurrency(details.getPriceCurrencyCode());
                                p.setFormattedPrice(details.getPrice());
                                p.setProductPriceAmountMicros(details.getPriceAmountMicros());
                                // The name field of the raw JSON is preferred over the title; a
                                // parse error or an empty name keeps the title.
                                String pName = details.getTitle();
                                try {
                                    JSONObject jsonObject = new JSONObject(details.getOriginalJson());
                                    String temName = jsonObject.optString("name");
                                    if (!TextUtils.isEmpty(temName)) {
                                        pName = temName;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                p.setName(pName);
                                //保存google的查询结果
                                googleSkuDetailsMap.put(details.getSku(), details);
                                currencyList.add(p);
                            }
                        }
                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            FirebaseLog.getInstance().trackProductListFetchStatus(FirebaseLog.REQUEST_RESULT_FLAG_SUCCESS, skuType, productIds.toString(), "success");
                            if (goodsQueryListener != null) {
                                goodsQueryListener.onQuerySuccess(currencyList);
                            }
                        } else {
                            int failCode = responseCode.getResponseCode();
                            String failMsg = responseCode.getDebugMessage();
                            SDKLog.log(TAG, "failCode" + "===>" + failCode + failMsg);
                            FirebaseLog.getInstance().trackProductListFetchStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, skuType, productIds.toString(), failCode + failMsg);

                            if (goodsQueryListener != null) {
                                goodsQueryListener.onQueryFailed();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 从已查询的商品详情中获取，没有则重新查询商品
     */
    private SkuDetails getGoogleSkuDetails(String productId) {
        // A miss starts a new goods query through PayManager and returns null at once. The current
        // purchase then fails with 20015 and is not retried here.
        if (googleSkuDetailsMap.containsKey(productId)) {
            SkuDetails details = googleSkuDetailsMap.get(productId);
            return details;
        } else {
            SDKLog.log("Get Google Sku Details is null, start retry");
            PayManager.getInstance().queryGoodsDetails();
            return null;
        }
    }

    /**
     * query inapp purchases
     */
    public void queryPurchaseInApp() {
        queryPurchase(BillingClient.SkuType.INAPP);
    }

    /**
     * query subs purchases
     */
    public void queryPurchaseSubs() {
        queryPurchase(BillingClient.SkuType.SUBS);
    }

    /**
     * query purchases of the given sku type
     */
    public void queryPurchase(final String skuType) {
        // Each OK response appends its purchases and sets its flag, and the listener gets code 1
        // with both lists converted only once both flags are set. A non-OK response reports code 2
        // with null at once, without waiting for the other type. Both paths need
        // purchaseQueryListener to have been set by queryPurchase(listener). A missing or unready
        // client returns with no callback.
        SDKLog.log(TAG, "queryPurchase start type:" + skuType);
        if (mBillingClient == null || !mBillingClient.isReady()) {
            SDKLog.log(TAG, "queryPurchase is not ready");
            return;
        }

        mBillingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                SDKLog.log(TAG, "queryPurchase result:" + billingResult.getResponseCode()
                        + ",skuType:" + skuType + ",list:" + list);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuType.equals(BillingClient.SkuType.INAPP)) {
                        SDKLog.log(TAG, "queryPurchase done inapp");
                        // The lists are appended to, not replaced, so purchases from earlier
                        // queries stay in them.
                        loseInappPurchaseList.addAll(list);
                        isQueryInappFinish = true;
                    } else if (skuType.equals(BillingClient.SkuType.SUBS)) {
                        SDKLog.log(TAG, "queryPurchase done subs");
                        loseSubsPurchaseList.addAll(list);
                        isQuerySubsFinish = true;
                    }

                    if (isQueryInappFinish && isQuerySubsFinish) {
                        SDKLog.log(TAG, "queryPurchase done handle lose order");
                        purchaseQueryListener.onQueryFinish(1, transformAllPurchase());
                    }
                } else {
                    purchaseQueryListener.onQueryFinish(2, null);
                }
            }
        });
    }

    /**
     * INAPP purchases come before SUBS ones in the result.
     */
    private List<ThirdPurchase> transformAllPurchase() {
        List<ThirdPurchase> thirdPurchaseList = new ArrayList<>();
        List<ThirdPurchase> inappList = transformThirdPurchase("INAPP", loseInappPurchaseList);
        List<ThirdPurchase> subsList = transformThirdPurchase("SUBS", loseSubsPurchaseList);
        thirdPurchaseList.addAll(inappList);
        thirdPurchaseList.addAll(subsList);
        return thirdPurchaseList;
    }

    /**
     * An empty list gives an empty result, one ThirdPurchase per Purchase in the same order.
     */
    private List<ThirdPurchase> transformThirdPurchase(final String skuType, List<Purchase> list) {
        List<ThirdPurchase> thirdPurchaseList = new ArrayList<>();
        if (list.size() > 0) {
            for (Purchase p : list) {
                ThirdPurchase thirdPurchase = transformThirdPurchase(skuType, p);
                thirdPurchaseList.add(thirdPurchase);
            }
        }
        return thirdPurchaseList;
    }

    /**
     * Uses the same mapping as onPurchasesUpdated, but the caller supplies the pay type. The
     * Purchase is attached so dealLeftPurchase and consumePurchase can cast it back.
     */
    private ThirdPurchase transformThirdPurchase(final String skuType, Purchase p) {
        ThirdPurchase thirdPurchase = new ThirdPurchase();
        thirdPurchase.setId(p.getSkus().get(0));
        thirdPurchase.setThirdOrderNum(p.getOrderId());
        thirdPurchase.setPayType(skuType);
        thirdPurchase.setPurchaseData(p.getOriginalJson());

        AccountIdentifiers accountIdentifiers = p.getAccountIdentifiers();
        if (accountIdentifiers != null) {
            thirdPurchase.setUserId(accountIdentifiers.getObfuscatedAccountId());

            String profile = accountIdentifiers.getObfuscatedProfileId();
            if (profile != null) {
                try {
                    //get place and orderId
                    thirdPurchase.setPlacementId(profile.substring(0, 32));
                    thirdPurchase.setOrderNum(profile.substring(32));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (TextUtils.isEmpty(thirdPurchase.getUserId())) {
            thirdPurchase.setUserId(SystemContext.getUserId());
        }

        if (TextUtils.isEmpty(thirdPurchase.getPlacementId())) {
            String productId = p.getSkus().get(0);
            //get place and orderId
            thirdPurchase.setPlacementId(ConfigManager.getInstance().getPlacementIdByThirdGoodsId(productId));
        }

        thirdPurchase.setThirdOrder(p);

        return thirdPurchase;
    }

    /**
     * Consumes a leftover INAPP purchase and reports only success, as 10105 with a newly mapped
     * ThirdPurchase. A failed consume produces no report, and an unready client only logs. It
     * shares purchaseTokenList with the other consume path, so a token handled by either path is
     * reported once.
     */
    private void consumePurchase(final Purchase purchase) {
        SDKLog.log(TAG, "consumePurchase1 start");
        // 消耗道具 inapp
        final ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        if (mBillingClient == null || !mBillingClient.isReady()) {
            SDKLog.log(TAG, "consumePurchase1 is not ready");
            return;
        }

        consumeParams.setPurchaseToken(purchase.getPurchaseToken());
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String consumeToken) {
                SDKLog.log(TAG, "consumePurchase1 result:" + billingResult.getResponseCode());
                if (TextUtils.isEmpty(consumeToken) || purchaseTokenList.contains(consumeToken)) {
                    return;
                }
                purchaseTokenList.add(consumeToken);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    thirdPayResultListener.onPayResult(10105, "gooogle consume purchase result: ok", transformThirdPurchase("INAPP", purchase));
                }
            }
        };
        mBillingClient.consumeAsync(consumeParams.build(), listener);
    }

    /**
     * Acknowledges a leftover subscription and reports OK as 10105. This callback returns no
     * token, so the purchase's own token is the dedupe key, and it is recorded before the code is
     * checked.
     */
    private void acknowledgePurchase(final Purchase purchase) {
        SDKLog.log(TAG, "acknowledgePurchase start");
        if (mBillingClient == null || !mBillingClient.isReady()) {
            SDKLog.log(TAG, "acknowledgePurchase is not ready");
            return;
        }

        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                SDKLog.log(TAG, "acknowledgePurchase result:" + billingResult.getResponseCode());
                String ackToken = purchase.getPurchaseToken();
                if (TextUtils.isEmpty(ackToken) || purchaseTokenList.contains(ackToken)) {
                    return;
                }
                purchaseTokenList.add(ackToken);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    thirdPayResultListener.onPayResult(10105, "gooogle acknowledge purchase result: ok", transformThirdPurchase("SUBS", purchase));
                }
            }
        };
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Launches the Play purchase screen. The profile id packs placementId then the order number,
     * which onPurchasesUpdated splits at 32 characters, so the round trip holds only for
     * 32-character placement ids. 10002 is reported before launch, and payingSku is set so the
     * outcome is first marked with 10003. When not connected, the order fails as 20001 with only
     * its order number attached.
     */
    private void purchase(Activity activity, String placementId, OrderBean bean, SkuDetails details) {
        SDKLog.log(TAG, "purchase start");
        if (isConnected()) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(bean.getUserId())
                    .setObfuscatedProfileId(placementId + bean.getOrderNum())
                    .setSkuDetails(details);
            payingSku = details.getSku();
            final BillingFlowParams billingFlowParams = builder.build();
            SDKLog.log(TAG, "purchase real start");
            if (thirdPayResultListener != null) {
                thirdPayResultListener.onPayResult(10002, "google pay start", null);
            }
            mBillingClient.launchBillingFlow(activity, billingFlowParams);
        } else {
            SDKLog.log(TAG, "purchase failed disconnect");
            FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, placementId, bean, "-6 connect fail");
            if (thirdPayResultListener != null) {
                ThirdPurchase purchase = new ThirdPurchase();
                purchase.setOrderNum(bean.getOrderNum());
                thirdPayResultListener.onPayResult(20001, "google pay connect failed", purchase);
            }
        }
    }

    /**
     * Entry point for both product types. It remembers the order for onPurchasesUpdated, stores
     * the token only for subs, and needs the product's SkuDetails from an earlier goods query. A
     * missing entry fails with 20015 and triggers a refetch. registerPayResultListener must have
     * run before this.
     */
    public void setupGooglePay(final Activity activity, final String placementId, final OrderBean orderBean, final String token, final int skuTypeType) {
        this.purchasingOrderBean = orderBean;
        if (skuTypeType == GoogleSkuType.SKUTYPE_SUBS) {
            this.purchaseToken = token;
        }
        FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_START, placementId, orderBean, "");

        final SkuDetails skuDetails = getGoogleSkuDetails(orderBean.getProductId());
        if (skuDetails == null) {
            FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, placementId, orderBean, "-14 no product found");
            ThirdPurchase purchase = new ThirdPurchase();
            purchase.setOrderNum(orderBean.getOrderNum());
            thirdPayResultListener.onPayResult(20015, "setup google pay falied, sku details is null", purchase);
            return;
        }

        if (skuTypeType == GoogleSkuType.SKUTYPE_SUBS) {
            SDKLog.log(TAG, "setupGooglePay subs");
            purchaseSubs(activity, placementId, orderBean, skuDetails);
        } else {
            SDKLog.log(TAG, "setupGooglePay inapp");
            purchaseInApp(activity, placementId, orderBean, skuDetails);
        }
    }

    /**
     * Passes straight through; INAPP needs no feature check.
     */
    public void purchaseInApp(Activity activity, String placementId, OrderBean bean, SkuDetails details) {
        purchase(activity, placementId, bean, details);
    }


    /**
     * 购买 订阅类商品
     */
    public void purchaseSubs(Activity activity, String placementId, OrderBean orderBean, SkuDetails skuDetails) {
        // Subscriptions need device support, which the client checks synchronously. An unsupported
        // device fails with 20014 before any flow is launched.
        if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchase(activity, placementId, orderBean, skuDetails);
        } else {
            FirebaseLog.getInstance().trackIAPSystemPayStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, placementId, orderBean, "-5 device not support");
            if (thirdPayResultListener != null) {
                ThirdPurchase purchase = new ThirdPurchase();
                purchase.setOrderNum(orderBean.getOrderNum());
                thirdPayResultListener.onPayResult(20014, "google feature not supported", purchase);
            }
        }
    }

    /**
     * 如果服务已经连接，则执行runnable
     */
    private void executeServiceRequest(Runnable runnable) {
        // Runs the request on the calling thread only when connected; otherwise it is dropped with
        // no reconnect and no callback.
        if (isConnected()) {
            runnable.run();
        }
    }

    /**
     * Most request paths use this as their readiness test.
     */
    public boolean isConnected() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    /**
     * Nulls the client after ending it, so the next init builds a new one. A client that exists
     * but is not ready is left in place.
     */
    public void endConnection() {
        if (mBillingClient != null && isConnected()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * After this, onPurchasesUpdated ignores every result until a new listener is registered.
     */
    public void releaseGooglePay() {
        if (thirdPayResultListener != null) {
            thirdPayResultListener = null;
        }
    }

    @Override
    public String printTest() {
        return "\u65e0\u4ed6\uff0c\u8c03\u4e2a\u65b9\u6cd5";
    }
}
