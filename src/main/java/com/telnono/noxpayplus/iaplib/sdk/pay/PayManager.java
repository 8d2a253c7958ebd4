/*
 * Runs in-app purchases through a configurable pay channel. Channel init is retried until it
 * succeeds, and it then loads product prices into ConfigManager and reconciles unfinished
 * purchases. startPay creates a server order and hands it to the channel. Each channel result
 * enters dealPayResult, which routes it to server verification (checkUpOrderReal) and then to
 * consumption (consumeOrder). A LoseOrder table records each order's progress as a status number,
 * so orders cut off mid-flow can be rechecked by queryLocalOrders on the next start. init(Context,
 * NoxPayBaseCallBack) must run first, because it sets pay and the callback that every other path
 * uses, and all delayed retries share retryHandler.
 */
package com.telnono.noxpayplus.iaplib.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telnono.noxpayplus.iaplib.PayChannel;
import com.telnono.noxpayplus.iaplib.PaySdk;
import com.telnono.noxpayplus.iaplib.channel.IPay;
import com.telnono.noxpayplus.iaplib.channel.OnConsumeListener;
import com.telnono.noxpayplus.iaplib.channel.OnGoodsQueryListener;
import com.telnono.noxpayplus.iaplib.channel.OnPurchaseQueryListener;
import com.telnono.noxpayplus.iaplib.channel.OrderStatus;
import com.telnono.noxpayplus.iaplib.channel.PayChannelInitStateListener;
import com.telnono.noxpayplus.iaplib.channel.PayChannelManager;
import com.telnono.noxpayplus.iaplib.channel.PayChannelState;
import com.telnono.noxpayplus.iaplib.channel.ThirdProduct;
import com.telnono.noxpayplus.iaplib.channel.ThirdPurchase;
import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.config.ProductIdsBucket;
import com.telnono.noxpayplus.iaplib.config.entity.PlacementEntity;
import com.telnono.noxpayplus.iaplib.config.entity.ProductBean;
import com.telnono.noxpayplus.iaplib.network.BaseCallBack;
import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.order.entity.OrderCheckUpInfo;
import com.telnono.noxpayplus.iaplib.order.entity.OrderCheckWrapper;
import com.telnono.noxpayplus.iaplib.sdk.NoxPayBaseCallBack;
import com.telnono.noxpayplus.iaplib.sdk.PayParams;
import com.telnono.noxpayplus.iaplib.sdk.RequestManager;
import com.telnono.noxpayplus.iaplib.sdk.entity.ThirdOrderInfo;
import com.telnono.noxpayplus.iaplib.sdk.entity.ThirdOrderInfoWrapper;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnOrderCreateListener;
import com.telnono.noxpayplus.iaplib.sdk.sql.dao.LoseOrder;
import com.telnono.noxpayplus.iaplib.sdk.sql.manager.LoseOrderMgr;
import com.telnono.noxpayplus.iaplib.system.SystemContext;
import com.telnono.noxpayplus.iaplib.utils.FirebaseLog;
import com.telnono.noxpayplus.iaplib.utils.SDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds all mutable state in the single shared instance: the channel, the caller's callback, the
 * order being paid, several retry counters and the set of checkups waiting for a reply.
 */
public class PayManager {
    //最大重试次数
    private static final int RETRY_TIME_MAX = 3;

    /**
     * queryPurchases retries while its counter is below this, so one failure leads to at most 3
     * retries (4 queries in all) before the counter resets and querying stops.
     */
    private static final int MAX_PURCHASE_QUERY_TIMES = 3;

    private static final String TAG = "[PayManager] ";
    private static PayManager instance;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs PayManager, so
     * every delayed retry and checkup timeout runs on that thread; the null checks further down
     * recreate it on the main looper.
     */
    private Handler retryHandler = new Handler();

    /**
     * Counts channel-init retries; the init listener retries while it is below 3 and resets it to
     * 0 on success.
     */
    private int connectRetryTime = 0;
    /**
     * Once true, an empty goods result no longer triggers a retry and goes straight to fillGoods,
     * which ignores empty lists.
     */
    private boolean hasQueryGoodsSuccess = false;
    /**
     * Compared with <= RETRY_TIME_MAX, so it runs 0,1,2,3 before stopping: four retries, five
     * queries in total, when every result is empty.
     */
    private int goodsQueryRetryTime = 0;
    /**
     * Set by fillGoods on its first non-empty list; after that, no later product list changes the
     * placement prices.
     */
    private boolean hasFillGoods = false;
    private int purchaseQueryTimes = 0;

    /**
     * The last state the channel reported; once it becomes INIT_SUCCESS it never changes again,
     * and isAvailable reads it.
     */
    private PayChannelState payChannelState;
    /**
     * Receives every result code through queryResult(code, message, order); it stays null if init
     * returned early because no channel implementation was found.
     */
    private NoxPayBaseCallBack noxPayBaseCallBack;

    /**
     * Resolved once from the configured channel and reused by every later init call.
     */
    private IPay pay;

    private boolean isPaying = true;
    /**
     * Set on the first queryLocalOrders run so that the local table is reconciled only once per
     * instance.
     */
    private boolean isHandleLoseOrder = false;

    /**
     * The order from the latest successful createOrder; dealPayResult falls back to it when a
     * result has no purchase, and clears it after codes 10005, 20013, 20010, 20012 and 20015.
     */
    private OrderBean payingOrderBean;

    //等待校验结果的订单号，超时后重新校验
    private HashSet<String> checkUpWaitMap = new HashSet<>();

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }

        return instance;
    }

    /**
     * PayManager只初始化一次。 如果APP多个启动页，启动逻辑中尽量只调用一次初始化方法
     */
    public void init(Context context, NoxPayBaseCallBack noxPayBaseCallBack) {
        // The channel type comes from PaySdk options on every call, but pay is only looked up
        // while still null, so a second init keeps the first channel.
        PayChannel payChannel = PaySdk.getInstance().getPayOptions().getPayChannel();

        if (pay == null) {
            pay = PayChannelManager.getInstance().getPay(payChannel);
        }

        if (pay == null) {
            // Reports 20001 and returns before the callback is stored or the channel is
            // initialized.
            noxPayBaseCallBack.queryResult(20001, "this method is not supported", null);
            return;
        }

        // Stored before the listener is registered and init starts, because both report their
        // outcomes through this callback.
        this.noxPayBaseCallBack = noxPayBaseCallBack;

        // Every purchase outcome the channel delivers enters dealPayResult through this listener.
        pay.registerPayResultListener(new ThirdPayResultListener() {
            @Override
            public void onPayResult(int code, String message, ThirdPurchase thirdPurchase) {
                SDKLog.log(TAG, "onPayResult code:" + code + ",thirdPurchase:"
                        + (thirdPurchase == null ? "null" : thirdPurchase.toString()));
                dealPayResult(code, message, thirdPurchase);
            }
        });

        init(context);
    }


    /**
     * Starts channel init, and the listener may fire more than once. The first INIT_SUCCESS resets
     * the retry count, reports 10108 and starts the goods and purchase queries; any later callback
     * is ignored. Any other state schedules a new init 3 s later while fewer than 3 retries have
     * run. For example, four failures in a row give three retries at 3 s intervals, and the fourth
     * failure leaves the count at 3 with no further attempt.
     */
    private void init(Context context) {

        pay.init(context, new PayChannelInitStateListener() {

            @Override
            public void onStatusChanged(PayChannelState state) {
                if (payChannelState == PayChannelState.INIT_SUCCESS) {
                    //已初始化成功，忽略后续回调。
                    return;
                }
                // Stored before branching, so isAvailable sees failure states as well as success.
                payChannelState = state;
                if (state == PayChannelState.INIT_SUCCESS) {
                    connectRetryTime = 0;
                    noxPayBaseCallBack.queryResult(10108, "pay channel init success", null);
                    // Both queries need an initialized channel, so they start only here; they run
                    // asynchronously and independently of each other.
                    queryGoodsDetails();
                    queryPurchases();
                } else {
                    if (connectRetryTime < RETRY_TIME_MAX) {
                        connectRetryTime++;
                        retryHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Re-runs pay.init with the same context and a new listener.
                                init(context);
                            }
                        }, 3000);
                    }
                }
            }
        });
    }


    /**
     * 管理第三方支付的最终返回data
     *
     * @param code           返回码
     * @param message        返回信息
     * @param thirdPurchase 三方返回的数据
     */
    private void dealPayResult(int code, String message, ThirdPurchase thirdPurchase) {
        // Works out which order a channel result belongs to. With no purchase, it falls back to
        // payingOrderBean. With a purchase, it looks up the local record by our order number; if
        // one is found, the stored JSON is parsed, given the channel transaction id, and written
        // back together with the raw purchase data. If none is found, orderBean stays null and the
        // handlers below must build or skip the order.
        OrderBean orderBean;
        if (null == thirdPurchase) {
            orderBean = payingOrderBean;
        } else {
            LoseOrder loseOrder = LoseOrderMgr.queryOrderByOrderId(thirdPurchase.getOrderNum());
            if (null != loseOrder) {
                orderBean = OrderBean.parseOrderBean(loseOrder.getOrderData());
                orderBean.setThirdOrderNum(thirdPurchase.getThirdOrderNum());
                loseOrder.setPurchaseData(thirdPurchase.getPurchaseData());
                loseOrder.setOrderData(orderBean.toJsonString());
                LoseOrderMgr.updateOrder(loseOrder);
            } else {
                orderBean = null;
            }
        }

        // 10005 leads to verification, 10105 to consume bookkeeping and 20013 to pending handling;
        // 20012, 20015 and 20014 delete the local record; 20010 and all other codes are only
        // forwarded.
        switch (code) {
            case 10002:
                // Reports payingOrderBean, not the resolved order, and leaves it set.
                noxPayBaseCallBack.queryResult(10002, message, payingOrderBean);
                break;

            case 10005:
                // payingOrderBean is cleared only after this call, because successOrderDeal reads
                // it to decide whether to emit 10109.
                successOrderDeal(orderBean, thirdPurchase);
                payingOrderBean = null;
                break;
            //订单消耗逻辑
            case 10105:
                // dealConsumeSuccess reads the purchase's pay type, so this code expects a
                // non-null thirdPurchase.
                dealConsumeSuccess(orderBean, thirdPurchase);
                break;

            case 20013:
                // pendingOrderDeal reads the order number directly, so this path needs an order
                // that was resolved above.
                pendingOrderDeal(code, message, orderBean);
                payingOrderBean = null;
                break;

            case 20010:
                noxPayBaseCallBack.queryResult(20010, message, orderBean);
                payingOrderBean = null;
                break;

            case 20012:
                LoseOrderMgr.deleteOrder(orderBean);
                noxPayBaseCallBack.queryResult(20012, message, orderBean);
                payingOrderBean = null;
                break;

            case 20015:
                LoseOrderMgr.deleteOrder(orderBean);
                noxPayBaseCallBack.queryResult(20015, message, orderBean);
                payingOrderBean = null;
                break;

            // Unlike 20012 and 20015, this code deletes the record but keeps payingOrderBean.
            case 20014:
                LoseOrderMgr.deleteOrder(orderBean);
                noxPayBaseCallBack.queryResult(20014, message, orderBean);
                break;

            default:
                // Unknown codes are passed on unchanged with the resolved order.
                noxPayBaseCallBack.queryResult(code, message, orderBean);
                break;
        }

    }

    /**
     * For INAPP purchases, builds a LoseOrder from the purchase fields and passes it to
     * deleteOrder; for other pay types the record is kept with status 0. Both report 10005, the
     * same code consumeOrder uses for a successful live consume.
     */
    private void dealConsumeSuccess(OrderBean orderBean, ThirdPurchase thirdPurchase) {
        if ("INAPP".equals(thirdPurchase.getPayType())) {
            String placementId = thirdPurchase.getPlacementId();
            String userId = thirdPurchase.getUserId();

            LoseOrder loseOrder = new LoseOrder(placementId, userId,
                    thirdPurchase.getPurchaseData(), thirdPurchase.getThirdOrderNum(),
                    thirdPurchase.getOrderNum(), orderBean == null ? "" : orderBean.toJsonString(),
                    0);
            LoseOrderMgr.deleteOrder(loseOrder);
        } else {
            LoseOrderMgr.updateOrderStatus(thirdPurchase.getOrderNum(), 0);
        }

        noxPayBaseCallBack.queryResult(10005, "deal consume success", orderBean);
    }


    /**
     * Marks the record with status 1 and stores the channel transaction id on it. queryLocalOrders
     * matches records to purchases by that id, so a pending purchase can be found again at
     * startup.
     */
    private void pendingOrderDeal(int code, String message, OrderBean orderBean) {
        String orderNum = orderBean.getOrderNum();
        LoseOrderMgr.updateOrderStatus(orderNum, 1);
        LoseOrderMgr.setTransactionId(orderNum, orderBean.getThirdOrderNum());

        noxPayBaseCallBack.queryResult(code, message, orderBean);
    }

    /**
     * 支付成功，更新本地订单并发起订单校验
     */
    private void successOrderDeal(OrderBean orderBean, ThirdPurchase thirdPurchase) {
        // Emits 10109 only while payingOrderBean is set, that is, while a purchase started by
        // startPay is in progress; the order passed may still be null here.
        if (payingOrderBean != null) {
            noxPayBaseCallBack.queryResult(10109, "pay verify start", orderBean);
        }
        // Without a local record, builds a minimal order from the purchase so the checkup has a
        // placement, both order numbers and a user.
        if (null == orderBean) {
            orderBean = new OrderBean();
            orderBean.setPlacementId(thirdPurchase.getPlacementId());
            orderBean.setThirdOrderNum(thirdPurchase.getThirdOrderNum());
            orderBean.setOrderNum(thirdPurchase.getOrderNum());
            orderBean.setUserId(thirdPurchase.getUserId());
        }
        // orderBean is non-null from here on, so the null ternaries below always serialize it.
        String placementId = orderBean.getPlacementId();
        String userId = orderBean.getUserId();

        String originalJson = thirdPurchase.getPurchaseData();
        // Both branches write the record with status 4 and the raw purchase data, then verify;
        // they differ only in the log line.
        if (thirdPurchase.getPayType().equals("SUBS")) {
            SDKLog.log(TAG, "payResult subs ready to checkup order:" + (orderBean == null ? "" : orderBean.toString()));
            LoseOrder newLoseOrder = new LoseOrder(placementId, userId, originalJson,
                    thirdPurchase.getThirdOrderNum(), thirdPurchase.getOrderNum(), orderBean == null ? ""
                    : orderBean.toJsonString(), 4);
            // Written before verifying. If the checkup never completes, the status-4 record is
            // neither 2 nor 3, so queryLocalOrders rechecks it on the next start.
            LoseOrderMgr.updateOrder(newLoseOrder);
            //checkUpOrder
            checkUpOrder(thirdPurchase, orderBean, false);

        } else {
            //INAPP通道
            SDKLog.log(TAG, "payResult inapp ready to consume order:" + thirdPurchase.getThirdOrderNum());

            LoseOrder loseOrder = new LoseOrder(placementId, userId,
                    originalJson, thirdPurchase.getThirdOrderNum(), thirdPurchase.getOrderNum(), orderBean == null ? ""
                    : orderBean.toJsonString(), 4);
            LoseOrderMgr.updateOrder(loseOrder);


            checkUpOrder(thirdPurchase, orderBean, false);
        }
    }


    /**
     * 向三方服务器查询商品详情，获取商品详情（价格等）
     */
    public void queryGoodsDetails() {
        // Without configured product ids, nothing is queried and no retry is scheduled.
        ProductIdsBucket productIdsBucket = ConfigManager.getInstance().getAllIncludedProductsIds();
        if (productIdsBucket == null) {
            return;
        }
        pay.queryGoodsDetails(productIdsBucket, new OnGoodsQueryListener() {
            @Override
            public void onQueryFinish(ArrayList<ThirdProduct> products) {
                // An empty or null result before any success retries after 3 s. A non-empty
                // result, or any result once one has succeeded, resets the counter and goes to
                // fillGoods.
                if (!hasQueryGoodsSuccess && (null == products || products.size() == 0)) {
                    if (goodsQueryRetryTime <= RETRY_TIME_MAX) {
                        goodsQueryRetryTime++;
                        retryHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryGoodsDetails();
                            }
                        }, 3000);
                    }
                } else {
                    goodsQueryRetryTime = 0;
                    hasQueryGoodsSuccess = true;

                    // After the first fill, later calls still reach fillGoods, which returns at
                    // once because hasFillGoods is set.
                    fillGoods(products);
                }
            }
        });
    }

    /**
     * 遍历所有pid信息，设置价格，几种货币类型，
     */
    private void fillGoods(List<ThirdProduct> products) {
        // Copies each product's name, id, price, currency, formatted price and micro amount into
        // ConfigManager's placement info. An empty list returns without setting the flag, so a
        // later non-empty list can still fill.
        if (null == products || products.size() == 0 || hasFillGoods) {
            return;
        }
        hasFillGoods = true;//保证整个app运行期间 。填充操作只进行一次
        // Iterates over a copy of the list the channel passed in.
        List<ThirdProduct> thirdProducts = new ArrayList(products);

        for (int i = 0; i < thirdProducts.size(); i++) {
            ThirdProduct thirdProduct = thirdProducts.get(i);
            String title = thirdProduct.getName();
            String productId = thirdProduct.getId();
            String price = thirdProduct.getPrice();
            String currencyType = thirdProduct.getCurrency();
            String currentPrice = thirdProduct.getFormattedPrice();
            long priceDouble = thirdProduct.getProductPriceAmountMicros();
            ConfigManager.getInstance().updatePlacementInfo(title, productId, price, currencyType, currentPrice, priceDouble);
        }
    }


    /**
     * 查询已经完成的交易，但是还没有消耗成功，和检查服务器订单异常的订单
     */
    private void queryPurchases() {
        pay.queryPurchase(new OnPurchaseQueryListener() {
            @Override
            public void onQueryFinish(int errorCode, List<ThirdPurchase> purchaseList) {
                // The channel signals success with 1. On success the counter resets and
                // reconciliation runs; any other code retries after 3 s up to the limit, then
                // resets and stops.
                if (errorCode == 1) {
                    purchaseQueryTimes = 0;
                    queryLocalOrders(purchaseList);
                } else {
                    if (purchaseQueryTimes >= MAX_PURCHASE_QUERY_TIMES) {
                        purchaseQueryTimes = 0;
                    } else {
                        purchaseQueryTimes++;
                        retryHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryPurchases();
                            }
                        }, 3000);
                    }
                }
            }
        });
    }

    /**
     * 从数据库中查询所有订单，与三方返回的交易对比：状态为2、3的订单直接删除，
     * 其余订单有对应交易时重新校验，否则删除；三方存在但本地没有的交易也进行校验
     */
    private void queryLocalOrders(final List<ThirdPurchase> listPurchases) {
        // Compares every local record with the channel's current purchases by transaction id.
        // Records with status 2 or 3 are deleted. Other records are rechecked if a purchase
        // matches and their transaction id is non-empty, and deleted otherwise. Purchases that no
        // record mentions are checked as new. listPurchases is iterated directly, so it must not
        // be null.
        SDKLog.log(TAG, "queryLocalOrders start");
        //只处理一次
        if (isHandleLoseOrder) {
            return;
        }

        isHandleLoseOrder = true;

        List<LoseOrder> loseOrders = LoseOrderMgr.queryAllData();
        List<String> tempThirdOrderList = new ArrayList<>();//保存本地订单trackId
        SDKLog.log(TAG, "queryLocalOrders allLoseOrders:" + loseOrders);
        if (loseOrders != null && loseOrders.size() > 0) {
            // Every record's transaction id goes into tempThirdOrderList, including ids of records
            // deleted in this loop, so their purchases are not treated as unknown further down.
            for (int i = 0; i < loseOrders.size(); i++) {
                LoseOrder loseOrder = loseOrders.get(i);
                SDKLog.log(TAG, "queryLocalOrders loseOrder:" + loseOrder.toString());

                //对于2和3，直接删除掉。
                int orderStatus = loseOrder.getOrderStatus();

                //统计所有三方订单
                tempThirdOrderList.add(loseOrder.getTransactionId());
                ThirdPurchase tempPurchase = null;

                // Takes the first purchase whose channel order number equals the record's
                // transaction id.
                for (ThirdPurchase thirdPurchase : listPurchases) {
                    if (thirdPurchase.getThirdOrderNum().equals(loseOrder.getTransactionId())) {
                        tempPurchase = thirdPurchase;
                        break;
                    }
                }


                //状态非2、3的订单都需要checkUp
                if (2 != orderStatus && 3 != orderStatus) {

                    SDKLog.log(TAG, "queryLocalOrders ready to checkuporder ordernum:" + loseOrder.getTransactionId());


                    if (tempPurchase != null) {
                        if (!TextUtils.isEmpty(loseOrder.getTransactionId())) {
                            SDKLog.log(TAG, "queryLocalOrders ready to checkuporder start");

                            OrderBean orderBean = OrderBean.parseOrderBean(loseOrder.getOrderData());

                            // Rechecked as a lost order, so a failed checkup sends nothing to the
                            // caller's callback.
                            checkUpOrder(tempPurchase, orderBean, true);
                        } else {
                            SDKLog.log(TAG, "queryLocalOrders delete third order id null");

                            //本地订单，三方交易单无效
                            LoseOrderMgr.deleteOrder(loseOrder);
                        }
                    } else {
                        SDKLog.log(TAG, "queryLocalOrders delete third purchase null");

                        //本地订单，三方数据为空
                        LoseOrderMgr.deleteOrder(loseOrder);
                    }


                } else {
                    //直接删除
                    LoseOrderMgr.deleteOrder(loseOrder);
                }
            }
        }

        // Collects the purchases whose channel order number appears on no local record.
        List<String> tempThirdOrderListNew = new ArrayList<>();//本地不存在的三方订单号
        List<ThirdPurchase> listPurchasesNew = new ArrayList<>();//本地不存在的三方交易

        for (ThirdPurchase listPurchase : listPurchases) {
            String thirdOrderNum = listPurchase.getThirdOrderNum();
            if (!tempThirdOrderList.contains(thirdOrderNum)) {
                tempThirdOrderListNew.add(thirdOrderNum);
                listPurchasesNew.add(listPurchase);
            }
        }

        //数据库中没有的，但是三方中存在的交易上报服务器校验。
        if (listPurchasesNew.size() > 0) {
            for (ThirdPurchase purchase : listPurchasesNew) {
                // A purchase without a channel order number cannot be verified or matched, so it
                // is skipped.
                if (null == purchase || TextUtils.isEmpty(purchase.getThirdOrderNum())) {
                    continue;
                }

                // This order has no local order number; the checkup relies on the transaction id,
                // placement and user taken from the purchase.
                OrderBean newOrderBean = new OrderBean();
                newOrderBean.setThirdOrderNum(purchase.getThirdOrderNum());
                newOrderBean.setPlacementId(purchase.getPlacementId());
                newOrderBean.setUserId(purchase.getUserId());

                checkUpOrder(purchase, newOrderBean, true);
            }
        }


    }

    /**
     * 尝试获得丢单的信息
     */
    private void mayGetLoseOrderInfo(List<String> thirdOrderIds, final List<ThirdPurchase> tempThirdPurchaseList) {
        // Sends channel transaction ids to the server. For each returned entry that has a product
        // id, it matches a purchase by original transaction id, builds an order from the server
        // data plus the configured product and placement, inserts the record with status -1, and
        // verifies it as a lost order. If the request fails, the purchases are handed back to the
        // channel's dealLeftPurchase.
        SDKLog.log(TAG, "mayGetLoseOrderInfo start");

        RequestManager.getInstance().getMayLoseOrderInfo(thirdOrderIds, new BaseCallBack<ThirdOrderInfoWrapper>() {
            @Override
            public void onSuccess(ThirdOrderInfoWrapper data) {
                SDKLog.log(TAG, "mayGetLoseOrderInfo onSuccess:" + data.toString());

                List<ThirdOrderInfo> thirdOrderInfos = data.getList();
                for (ThirdOrderInfo thirdOrderInfo : thirdOrderInfos) {
                    if (!TextUtils.isEmpty(thirdOrderInfo.getTelnonoProductId())) {
                        OrderBean orderBean = new OrderBean();
                        ThirdPurchase thirdPurchase = null;
                        // If no purchase matches, thirdPurchase stays null and the placement and
                        // user are left unset on the order.
                        for (ThirdPurchase thirdPurchaseTemp : tempThirdPurchaseList) {
                            if (thirdPurchaseTemp.getThirdOrderNum().equals(thirdOrderInfo.getOriginTransactionId())) {
                                thirdPurchase = thirdPurchaseTemp;
                                orderBean.setPlacementId(thirdPurchaseTemp.getPlacementId());
                                orderBean.setUserId(thirdPurchaseTemp.getUserId());
                                break;
                            }
                        }

                        orderBean.setOrderNum(thirdOrderInfo.getOrderNum());
                        orderBean.setThirdOrderNum(thirdOrderInfo.getOriginTransactionId());
                        orderBean.setEndTime(thirdOrderInfo.getEndTime());

                        // Currency, product type and price come from the local config for the
                        // placement, not from the server reply.
                        ProductBean productBean = ConfigManager.getInstance().getProduct(orderBean.getPlacementId());
                        PlacementEntity placement = ConfigManager.getInstance().getPlacementInfo(orderBean.getPlacementId());
                        orderBean.setPlacementType(placement.getPlacementShowType());
                        orderBean.setProductId(thirdOrderInfo.getTelnonoProductId());
                        orderBean.setProductName(thirdOrderInfo.getTelnonoProductName());
                        orderBean.setCurrency(productBean.getProductCurrency());
                        orderBean.setProductType(productBean.getCommodityType());
                        orderBean.setPrice(productBean.getCommodityPrice());

                        LoseOrder loseOrder = new LoseOrder(orderBean.getPlacementId(), orderBean.getUserId(),
                                thirdPurchase == null ? "" : thirdPurchase.getPurchaseData(), orderBean.getThirdOrderNum(),
                                orderBean.getOrderNum(), orderBean.toJsonString(), -1);
                        LoseOrderMgr.insertOrder(loseOrder);


                        checkUpOrder(thirdPurchase, orderBean, true);
                    }

                }
            }

            @Override
            public void onFail(int code, String message) {
                super.onFail(code, message);
                SDKLog.log(TAG, "mayGetLoseOrderInfo onFail code:" + code + ",message:" + message);
                pay.dealLeftPurchase(tempThirdPurchaseList);
            }
        });
    }

    /**
     * True only after the channel has reported INIT_SUCCESS.
     */
    private boolean isAvailable() {
        return payChannelState == PayChannelState.INIT_SUCCESS;
    }


    /**
     * Builds tempOrderBean from the placement, product and current user, so analytics events and
     * failure callbacks have order details before the server order exists. It then asks the server
     * to create the order. On success the order becomes payingOrderBean, is cached locally with
     * status 3 and is passed to the channel; the outcome later comes back through dealPayResult.
     */
    public void startPay(final Activity activity, final String placementId, final PayParams payParams, final PlacementEntity placement, final ProductBean product) {
        final OrderBean tempOrderBean = new OrderBean();
        tempOrderBean.setPlacementId(placementId);
        tempOrderBean.setUserId(SystemContext.getUserId());
        tempOrderBean.setProductId(product.getCommodityKey());
        tempOrderBean.setPrice(product.getCommodityPrice());
        tempOrderBean.setCurrency(product.getCurrencyType());
        tempOrderBean.setPlacementType(placement.getPlacementShowType());
        tempOrderBean.setDeveloperExtra(placement.getLocalDeveloperExtra());

        FirebaseLog.getInstance().trackCreateOrderStatus(FirebaseLog.REQUEST_RESULT_FLAG_START, placementId, tempOrderBean, "start");

                PayChannel payChannel = PaySdk.getInstance().getPayOptions().getPayChannel();

                RequestManager.getInstance().createOrder(placementId, payChannel, payParams,
                        placement, product, new OnOrderCreateListener() {
                            @Override
                            public void onSuccess(OrderBean orderBean) {
                                // Assigned before the null check, so a null result also clears any
                                // previous paying order.
                                payingOrderBean = orderBean;
                                SDKLog.log(TAG, "startPay createOrder success orderNum:"
                                        + (orderBean == null ? null : orderBean.getOrderNum()));
                                FirebaseLog.getInstance().trackCreateOrderStatus(FirebaseLog.REQUEST_RESULT_FLAG_SUCCESS, placementId, orderBean, "success");

                                if (orderBean == null) {
                                    // The server call succeeded but returned no order, so the
                                    // caller gets 20001 with the locally built order.
                                    noxPayBaseCallBack.queryResult(20001,
                                            "create order callbacked,but orderBean is null", tempOrderBean);
                                } else {

                                    //沉淀订单数据，用于丢单处理
                                    cacheOrder(payParams, orderBean);
                                    //请求pay
                                    pay.startPay(activity, placementId, payParams, orderBean);
                                }
                            }

                            @Override
                            public void onFailed(int code, String message) {
                                SDKLog.log(TAG, "startPay createOrder failed code:" + code + ",message:" + message);
                                FirebaseLog.getInstance().trackCreateOrderStatus(FirebaseLog.REQUEST_RESULT_FLAG_FAILED, placementId, tempOrderBean, (code + message));

                                // Guards against the callback not having been set by init.
                                if (null != noxPayBaseCallBack) {
                                    noxPayBaseCallBack.queryResult(code, message, tempOrderBean);
                                }
                            }
                        });

    }

    /**
     * 订单创建后沉淀订单至sql，为丢单做准备
     */
    private void cacheOrder(PayParams payParams, OrderBean orderBean) {
        // Status 3 with empty purchase data and transaction id; the user comes from SystemContext,
        // not from the order.
        LoseOrder loseOrder = new LoseOrder(orderBean.getPlacementId(), SystemContext.getUserId(),
                "", "", orderBean.getOrderNum(), orderBean.toJsonString(), 3);
        LoseOrderMgr.insertOrder(loseOrder);
    }

    /**
     * 发送订单谷歌验证请求
     *
     * @param orderBean     订单信息
     * @param isLoseOrder   是否属于丢单，因丢单后无预定义的Callback
     */
    public void checkUpOrder(ThirdPurchase thirdPurchase, OrderBean orderBean, boolean isLoseOrder) {
        // Starts a checkup with retry count 0; later attempts come through checkUpRetry with its
        // per-placement count.
        checkUpOrderReal(thirdPurchase, orderBean, isLoseOrder, 0);
    }

    /**
     * Verifies a purchase with the server. A null order is logged and dropped. A 7 s timeout
     * marker is set before the request, and either reply removes it. Success goes to
     * onCheckUpOrderSuccess. On failure, retryable codes call checkUpRetry while retryTime is
     * below 3; every other case reports a result unless this is a lost order.
     */
    public void checkUpOrderReal(final ThirdPurchase thirdPurchase, final OrderBean orderBean, final boolean isLoseOrder, final int retryTime) {
        SDKLog.log(TAG, "checkUpGoogle start");
        if (null == orderBean) {
            SDKLog.log(TAG, "checkUpGoogle no order info");
            return;
        }

        // The placement comes from the purchase, not the order, so thirdPurchase must be non-null
        // here.
        final String placementId = thirdPurchase.getPlacementId();

        FirebaseLog.getInstance().trackCheckUpStatus(isLoseOrder ? "lose" : "pay", FirebaseLog.REQUEST_RESULT_FLAG_START,
                placementId, orderBean, 0, "start");


        //超时校验
        addOverTimeListener(placementId, thirdPurchase, orderBean, isLoseOrder);

        RequestManager.getInstance().checkUpOrder(orderBean, thirdPurchase, new BaseCallBack<OrderCheckWrapper>() {
            @Override
            public void onSuccess(OrderCheckWrapper data) {
                SDKLog.log(TAG, "checkUpGoogle success :" + data.toString());

                // The marker is keyed by the purchase's order number, so every pending checkup for
                // that order number shares one set entry.
                removeOverTimeListener(thirdPurchase.getOrderNum());
                onCheckUpOrderSuccess(data, orderBean, thirdPurchase, isLoseOrder, placementId, retryTime);
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                removeOverTimeListener(thirdPurchase.getOrderNum());
                FirebaseLog.getInstance().trackCheckUpStatus(isLoseOrder ? "lose" : "pay",
                        FirebaseLog.REQUEST_RESULT_FLAG_FAILED, placementId, orderBean, 0, code + msg);

                String message = msg;
                //未知错误码保留原始code和信息，其余统一回调10004
                int resultCode = 10004;

                switch (code) {
                    case 20001:
                        message = "checkUpGoogle failed,request parameter parsing exception";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        break;
                    case 20005:
                        message = "checkUpGoogle failed,no product found in the service";
                        break;
                    case 30012:
                        message = "checkUpGoogle failed,gp purchase state error";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        break;
                    case 20006:
                        message = "checkUpGoogle failed,no data info found in the service";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        } else {
                            // 20006 deletes the local record only after retries run out; 20003,
                            // 20002, 30005, 30009 and 30013 delete it on the first failure, and
                            // 30008 deletes it after retries.
                            LoseOrderMgr.deleteOrder(orderBean);
                        }
                        break;
                    case 30001:
                        message = "checkUpGoogle failed,receipt param no found";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        break;
                    case 20004:
                        message = "checkUpGoogle failed,request parameter missing";
                        break;
                    case 20003:
                        message = "checkUpGoogle failed,request parameter AES decrypt error";
                        LoseOrderMgr.deleteOrder(orderBean);
                        break;
                    case 10402:
                        message = "checkUpGoogle failed,token expiration";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        break;
                    case 10001:
                        message = "checkUpGoogle failed,frequent operations";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        break;
                    case 20002:
                        message = "checkUpGoogle failed,product code error";
                        LoseOrderMgr.deleteOrder(orderBean);
                        break;
                    case 30005:
                        message = "checkUpGoogle failed,gp transaction id exist";
                        LoseOrderMgr.deleteOrder(orderBean);
                        break;
                    case 30006:
                        message = "checkUpGoogle failed,gp no order info";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        break;
                    case 30007:
                        message = "checkUpGoogle failed,gp pending";
                        // The pending order is handed to the channel under its product id; the
                        // record is kept and the caller still gets 10004.
                        if (orderBean != null) {
                            pay.updatePendingMap(orderBean.getProductId(), orderBean);
                        }
                        break;
                    case 30008:
                        message = "checkUpGoogle failed,gp check up fall";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        LoseOrderMgr.deleteOrder(orderBean);
                        break;
                    case 30009:
                        message = "checkUpGoogle failed,purchase parse error";
                        LoseOrderMgr.deleteOrder(orderBean);
                        break;
                    case 30010:
                        message = "checkUpGoogle failed,gp publisher init error";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        break;
                    case 30011:
                        message = "checkUpGoogle failed,gp error";
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }
                        break;
                    case 30013:
                        message = "checkUpGoogle failed,gp purchase info error";
                        LoseOrderMgr.deleteOrder(orderBean);
                        break;

                    default:
                        if (retryTime < RETRY_TIME_MAX) {
                            checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                            return;
                        }

                        resultCode = code;
                        break;
                }

                SDKLog.log(TAG, "checkUpGoogle failed code:" + resultCode + ",message:" + message);

                // Lost-order checkups run without a waiting caller, so their failures are only
                // logged.
                if (!isLoseOrder) {
                    noxPayBaseCallBack.queryResult(resultCode, message, orderBean);
                }
            }
        });
    }

    /**
     * Adds the order number to checkUpWaitMap and posts a 7 s check. If no reply has removed the
     * number by then, checkUpRetry runs. For example, with no reply by 7 s a retry fires at 10 s;
     * with a reply at 5 s the check does nothing. The posted runnable is never cancelled, and each
     * retried checkup posts another one.
     */
    private void addOverTimeListener(String placementId, ThirdPurchase thirdPurchase, OrderBean orderBean, boolean isLoseOrder) {
        final String tempOrderNum = thirdPurchase.getOrderNum();
        if (!checkUpWaitMap.contains(tempOrderNum)) {
            checkUpWaitMap.add(tempOrderNum);
        }

        // Recreates the handler on the main looper only if the field was set to null.
        if (retryHandler == null) {
            retryHandler = new Handler(Looper.getMainLooper());
        }

        retryHandler.postDelayed(new Runnable() {
            private String orderNum = tempOrderNum;

            @Override
            public void run() {
                if (checkUpWaitMap.contains(orderNum)) {
                    checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                }
            }
        }, 7000);
    }

    private void removeOverTimeListener(String orderNum) {
        if (checkUpWaitMap.contains(orderNum)) {
            checkUpWaitMap.remove(orderNum);
        }
    }


    /**
     * Server status 0 means the purchase verified. A subscription also needs a non-zero end time,
     * otherwise the caller gets 20001 and nothing is consumed or retried. A local record found by
     * transaction id is set to status 5; otherwise a status-5 record is inserted, using the
     * server's order number when it sends one and the purchase's data when not. Any other status
     * retries, or gives up with 10004 and resets the placement's retry count.
     */
    private void onCheckUpOrderSuccess(OrderCheckWrapper data, OrderBean orderBean, ThirdPurchase thirdPurchase, boolean isLoseOrder, String placementId, int retryTime) {
        OrderCheckUpInfo orderCheckedInfo = data.getData();
        if (orderCheckedInfo.getStatus() == 0) {
            if ("SUBS".equals(thirdPurchase.getPayType())) {
                long endTime = orderCheckedInfo.getEndTime();
                if (endTime == 0) {
                    //返回错误信息，id无效
                    noxPayBaseCallBack.queryResult(20001, "error,invalid id", orderBean);
                    return;
                }
                orderBean.setEndTime(endTime);
            }
            thirdPurchase.setOrderStatus(OrderStatus.SUCCESS);
            //本地存在订单并且解析的数据也是对的
            LoseOrder loseOrder = LoseOrderMgr.queryOrderByThirdOrderNum(thirdPurchase.getThirdOrderNum());
            //1本地订单存在，认为无丢单，更新订单状态
            if (loseOrder != null && !TextUtils.isEmpty(loseOrder.getOrderData())) {
                // Updated by the order's own order number, although the lookup used the
                // transaction id.
                LoseOrderMgr.updateOrderStatus(orderBean.getOrderNum(), 5);
            } else {
                //2本地订单为空，认为存在丢单，丢单状态下尽可能使用server订单号
                if (!TextUtils.isEmpty(orderCheckedInfo.getOrderNum())) {
                    orderBean.setOrderNum(orderCheckedInfo.getOrderNum());
                    orderBean.setPlacementId(orderCheckedInfo.getPlacementKey());
                    orderBean.setProductId(orderCheckedInfo.getProductKey());
                    orderBean.setUserId(SystemContext.getUserId());
                    SDKLog.log(TAG, "checkUpOrder returned server data orderBean:" + orderBean);
                } else {
                    orderBean.setOrderNum(thirdPurchase.getOrderNum());
                    orderBean.setPlacementId(thirdPurchase.getPlacementId());
                    orderBean.setUserId(thirdPurchase.getUserId());
                    SDKLog.log(TAG, "checkUpOrder returned google data orderBean:" + orderBean);

                }
                LoseOrder newLoseOrder = new LoseOrder(orderBean.getPlacementId(), orderBean.getUserId(),
                        thirdPurchase.getPurchaseData(), thirdPurchase.getThirdOrderNum(),
                        orderBean.getOrderNum(), orderBean.toJsonString(), 5);
                LoseOrderMgr.insertOrder(newLoseOrder);
            }

            FirebaseLog.getInstance().trackCheckUpStatus(isLoseOrder ? "lose" : "pay",
                    FirebaseLog.REQUEST_RESULT_FLAG_SUCCESS, placementId, orderBean, 0, "success");

            // Consumption starts at retry count 0 and carries over the lost-order flag for its
            // callback codes.
            consumeOrder(orderBean, thirdPurchase, isLoseOrder, 0);
        } else {
            FirebaseLog.getInstance().trackCheckUpStatus("pay", FirebaseLog.REQUEST_RESULT_FLAG_FAILED, placementId, orderBean, retryTime,
                    "-7 checkup failed");

            if (retryTime < RETRY_TIME_MAX) {
                checkUpRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
            } else {
                checkUpRetryTimeMap.put(placementId, 0);//重置重试次数
                noxPayBaseCallBack.queryResult(10004, "retry failed", orderBean);
            }
        }
    }

    /**
     * Checkup retry counts keyed by placement id, so all orders for one placement share the same
     * count.
     */
    private Map<String,Integer> checkUpRetryTimeMap = new HashMap<String,Integer>();

    /**
     * Returns the stored count, inserting 0 when the key is missing or maps to null.
     */
    private int getCheckUpRetryTime(String placementId) {
        int retryTimes = 0;
        if (!checkUpRetryTimeMap.containsKey(placementId)) {
            checkUpRetryTimeMap.put(placementId, 0);
        } else {
            Integer retryTime = checkUpRetryTimeMap.get(placementId);

            if (null != retryTime) {
                retryTimes = retryTime;
            } else {
                checkUpRetryTimeMap.put(placementId, 0);
            }
        }

        return retryTimes;
    }

    /**
     * Stores count+1 and re-runs checkUpOrderReal with it after 3 s, so counts 0,1,2 lead to
     * attempts 1,2,3. checkUpOrderReal stops retrying at 3, but the timeout runnable calls this
     * method without that check, so the count can reach 4; the next call then resets it to 0 and
     * schedules nothing.
     */
    public void checkUpRetry(final String placementId, final ThirdPurchase thirdPurchase, final OrderBean orderBean, final boolean isLoseOrder) {
        int retryTime = getCheckUpRetryTime(placementId);

        if (retryTime > RETRY_TIME_MAX) {
            checkUpRetryTimeMap.put(placementId, 0);
            return;
        }
        SDKLog.log(TAG + " work for pid:" + placementId + ",third load retry ready,retry time:" + retryTime);
        final int saveRetryTime = retryTime + 1;

        checkUpRetryTimeMap.put(placementId, saveRetryTime);

        if (retryHandler == null) {
            retryHandler = new Handler(Looper.getMainLooper());
        }
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpOrderReal(thirdPurchase, orderBean, isLoseOrder, saveRetryTime);
            }
        }, 3000);
    }

    /**
     * 消耗google交易（本地交易状态）
     */
    private void consumeOrder(final OrderBean orderBean, final ThirdPurchase thirdPurchase, final boolean isLoseOrder, final int retryTime) {

        pay.consumePurchase(thirdPurchase, orderBean, new OnConsumeListener() {
            @Override
            public void onSuccess() {
                if ("INAPP".equals(thirdPurchase.getPayType())) {
                    String placementId = thirdPurchase.getPlacementId();
                    String userId = thirdPurchase.getUserId();

                    LoseOrder loseOrder = new LoseOrder(placementId, userId,
                            thirdPurchase.getPurchaseData(), thirdPurchase.getThirdOrderNum(),
                            thirdPurchase.getOrderNum(), orderBean == null ? ""
                            : orderBean.toJsonString(), 0);
                    LoseOrderMgr.deleteOrder(loseOrder);
                } else {
                    LoseOrderMgr.updateOrderStatus(thirdPurchase.getOrderNum(), 0);
                }


                if (!isLoseOrder) {
                    noxPayBaseCallBack.queryResult(10005,
                            "consume purchase success", orderBean);
                } else {
                    noxPayBaseCallBack.queryResult(10006,
                            "consume purchase success", orderBean);
                }

            }

            @Override
            public void onFailed(int code, String message) {
                // The placement here comes from the order, while the success branch uses the
                // purchase's placement.
                String placementId = orderBean.getPlacementId();
                if (code == 20016) {
                    String userId = orderBean.getUserId();

                    LoseOrder loseOrder = new LoseOrder(placementId, userId,
                            thirdPurchase.getPurchaseData(), thirdPurchase.getThirdOrderNum(),
                            orderBean.getOrderNum(), orderBean.toJsonString(), 2);
                    LoseOrderMgr.deleteOrder(loseOrder);
                } else {

                    if (retryTime < RETRY_TIME_MAX) {
                        consumeRetry(placementId, thirdPurchase, orderBean, isLoseOrder);
                    } else if (!isLoseOrder) {
                        noxPayBaseCallBack.queryResult(20001,
                                "no third order", orderBean);
                    }
                }
            }

        });
    }


    /**
     * Consume retry counts keyed by placement id and shared by all orders of that placement.
     */
    private Map<String,Integer> consumeRetryTimeMap = new HashMap<String,Integer>();
    /**
     * Returns the stored count, inserting 0 when the key is missing or maps to null.
     */
    private int getConsumeRetryTime(String placementId) {
        int retryTimes = 0;
        if (!consumeRetryTimeMap.containsKey(placementId)) {

            consumeRetryTimeMap.put(placementId, 0);
        } else {
            Integer retryTime = consumeRetryTimeMap.get(placementId);

            if (null != retryTime) {
                retryTimes = retryTime;
            } else {
                consumeRetryTimeMap.put(placementId, 0);
            }
        }

        return retryTimes;
    }

    /**
     * Passes the count before incrementing, unlike checkUpRetry. Starting from 0, failed consumes
     * run with retryTime 0,0,1,2,3 while the map climbs to 4, and the retryTime-3 failure reports
     * 20001. The next call for that placement finds 4, resets it to 0 and schedules nothing.
     */
    public void consumeRetry(final String placementId, final ThirdPurchase thirdPurchase, final OrderBean orderBean, final boolean isLoseOrder) {
        final int retryTime = getConsumeRetryTime(placementId);

        if (retryTime > RETRY_TIME_MAX) {
            consumeRetryTimeMap.put(placementId, 0);
            return;
        }
        SDKLog.log(TAG + " work for pid:" + placementId + ",third load retry ready,retry time:" + retryTime);
        consumeRetryTimeMap.put(placementId, (retryTime+1));

        if (retryHandler == null) {
            retryHandler = new Handler(Looper.getMainLooper());
        }
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                consumeOrder(orderBean, thirdPurchase, isLoseOrder, retryTime);
            }
        }, 3000);
    }


}
