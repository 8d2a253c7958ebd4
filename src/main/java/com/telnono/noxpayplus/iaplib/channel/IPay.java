/*
 * Defines what every payment channel offers the SDK: setup with a state callback, an availability
 * check, product and purchase queries, consuming a purchase against its local order, and starting
 * a payment whose outcome reaches the listener passed to registerPayResultListener.
 * PayChannelManager builds implementations by reflection through a no-argument constructor, so
 * each implementation needs one that the manager can reach.
 */
package com.telnono.noxpayplus.iaplib.channel;

import android.app.Activity;
import android.content.Context;

import com.telnono.noxpayplus.iaplib.config.ProductIdsBucket;
import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.sdk.PayParams;
import com.telnono.noxpayplus.iaplib.sdk.pay.ThirdPayResultListener;

import java.util.List;

public interface IPay {

    /**
     * 第三方sdk初始化
     * @param context
     * @param listener
     */
    void init(Context context, PayChannelInitStateListener listener);

    /**
     * 第三方支付渠道是否可用
     * @return
     */
    boolean isAvailable();

    String printTest();

    /**
     * The bucket carries separate in-app and subscription id lists, in the form
     * ConfigManager.getAllIncludedProductsIds fills them.
     */
    void queryGoodsDetails(ProductIdsBucket productIdsBucket, OnGoodsQueryListener listener);

    /**
     * 处理上次未处理完的购买订单（服务器接口参数需要传入第三方订单id）及未处理的订阅订单（服务器接口不需要传入第三方订单id，直接ack前消耗订单）
     * 例如：1.已购买了一次性支付商品，但是未消耗，需要去消耗完
     * 2.上次购买订单只传了订单号，但是未拿到第三方订单号，应该先去查询订单，然后获取第三方订单号后，去消耗订单
     * 3.已经购买了订阅商品，但是未springReward上报，应该去查询订单并发起springRewardReportRequest
     * @param list
     */
    void dealLeftPurchase(List<ThirdPurchase> list);

    /**
     * 查询订单列表，需要传入OnPurchaseQueryListener，在onQueryFinish回调中拿到第三方订单号，去获取order订单，获取不到则生成一个只含有第三方谷歌订单号的本地订单，用于后续消耗处理
     * @param listener
     */
    void queryPurchase(OnPurchaseQueryListener listener);

    /**
     * Receives the store purchase together with its matching local order, and reports the outcome
     * through the given listener rather than a return value.
     */
    void consumePurchase(ThirdPurchase thirdPurchase, OrderBean orderBean, OnConsumeListener listener);

    void updatePendingMap(String sku, OrderBean orderBean);

    /**
     * 注册支付结果侦听
     * @param listener
     */
    void registerPayResultListener(ThirdPayResultListener listener);

    void startPay(Activity activity, String placementId, PayParams params, OrderBean orderBean);
}
