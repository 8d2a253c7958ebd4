package com.telnono.noxpayplus.iaplib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.telnono.noxpayplus.iaplib.channel.ThirdPurchase;
import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.sdk.PayParams;
import com.telnono.noxpayplus.iaplib.sdk.RequestManager;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnOrderCreateListener;
import com.telnono.noxpayplus.iaplib.sdk.pay.PayManager;
import com.telnono.noxpayplus.iaplib.sdk.sql.dao.LoseOrder;
import com.telnono.noxpayplus.iaplib.sdk.sql.manager.LoseOrderMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** PayManager's check-up and consume rules, reported to a callback of its own. */
@RunWith(RobolectricTestRunner.class)
public class PayManagerRulesTest extends IapTestBase {
    private final List<String> reports = new ArrayList<>();

    @Before
    public void initPayManager() {
        installStore();
        initAndWait();
        LoseOrderMgr.insertOrder(new LoseOrder(COINS, "user-1", "{}", "GPA.m", "order-m", "{}", 4));
        PayManager.getInstance().init(RuntimeEnvironment.getApplication(), (code, msg, bean) -> reports.add(code + ""));
        // Connected, and the start-up scan of local records is done (it drops this record, which
        // has no store purchase) before the cases add theirs.
        settle(() -> reports.contains("10108") && LoseOrderMgr.queryAllData().isEmpty());
        reports.clear();
    }

    private static long logs(String text) {
        return ShadowLog.getLogsForTag("NoxPaySdk").stream().filter(log -> log.msg.contains(text)).count();
    }

    /** Checks up a store purchase of an order recorded locally. */
    private void checkUp(String orderNum, String thirdOrderNum, String purchaseData, Purchase purchase) {
        ShadowLog.clear();
        String placementId = "placement_" + orderNum;
        LoseOrderMgr.insertOrder(new LoseOrder(placementId, "user-1", purchaseData, thirdOrderNum, orderNum, "{}", 4));
        ThirdPurchase thirdPurchase = new ThirdPurchase();
        thirdPurchase.setPlacementId(placementId);
        thirdPurchase.setOrderNum(orderNum);
        thirdPurchase.setThirdOrderNum(thirdOrderNum);
        thirdPurchase.setPurchaseData(purchaseData);
        thirdPurchase.setPayType("INAPP");
        thirdPurchase.setThirdOrder(purchase);
        OrderBean order = new OrderBean();
        order.setOrderNum(orderNum);
        order.setPlacementId(placementId);
        PayManager.getInstance().checkUpOrder(thirdPurchase, order, false);
    }

    /** The check-up attempts made, and whether the order's record was kept or deleted. */
    private static String checkUpState(String orderNum) {
        return logs("checkUpGoogle start") + (LoseOrderMgr.queryOrderByOrderId(orderNum) == null ? " deleted" : " kept");
    }

    private String serverOrder() {
        List<String> orderNum = new ArrayList<>();
        RequestManager.getInstance().createOrder(COINS, PayChannel.GOOGLE_PAY, new PayParams.Builder().build(),
                ConfigManager.getInstance().getPlacementInfo(COINS), ConfigManager.getInstance().getProduct(COINS),
                new OnOrderCreateListener() {
                    @Override
                    public void onSuccess(OrderBean orderBean) {
                        orderNum.add(orderBean.getOrderNum());
                    }

                    @Override
                    public void onFailed(int code, String message) {
                    }
                });
        waitFor(() -> !orderNum.isEmpty(), false);
        return orderNum.get(0);
    }

    @Test
    public void checkUpFailuresRetryDeleteOrStop() throws Exception {
        // 20004, a parameter missing: no retry, the record stays.
        checkUp("order-a", "", "{}", null);
        settle(() -> reports.size() == 1);
        assertEquals("1 kept", checkUpState("order-a"));
        // 30009, an unreadable purchase: the record is deleted at once.
        checkUp("order-b", "GPA.b", "not json", null);
        settle(() -> reports.size() == 2);
        assertEquals("1 deleted", checkUpState("order-b"));
        // 20006, an order the server does not know: three retries, then the record is deleted.
        checkUp("order-c", "GPA.c", "{}", null);
        settle(() -> reports.size() == 3);
        assertEquals("4 deleted", checkUpState("order-c"));
        assertEquals("[10004, 10004, 10004]", reports.toString());
        // A code it does not know (-1, the server out of reach): three retries, the record stays,
        // and the code itself is reported.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("noxpay.server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        checkUp("order-d", "GPA.d", "{}", null);
        settle(() -> reports.size() == 4);
        assertEquals("4 kept", checkUpState("order-d"));
        assertEquals("-1", reports.get(3));
    }

    @Test
    public void failedConsumeIsTriedAgainAndAPurchaseMissingIsDropped() throws Exception {
        // Checked up, but the store does not own the purchase: the consume fails and is retried.
        String orderNum = serverOrder();
        String json = "{\"orderId\":\"GPA.e\",\"productId\":\"coins_100\",\"purchaseToken\":\"token.unknown\","
                + "\"purchaseState\":0,\"obfuscatedProfileId\":\"" + COINS + orderNum + "\"}";
        checkUp(orderNum, "GPA.e", json, new Purchase(json, "signature"));
        settle(() -> logs("consumePurchase 111111 result:8") == 2);
        assertEquals(1, logs("third load retry ready"));
        assertEquals(5, LoseOrderMgr.queryOrderByOrderId(orderNum).getOrderStatus());
        // Checked up, but no store purchase is at hand (20016): the record is dropped, no retry.
        String orderNum2 = serverOrder();
        checkUp(orderNum2, "GPA.f", json.replace(orderNum, orderNum2), null);
        settle(() -> LoseOrderMgr.queryOrderByOrderId(orderNum2) == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, logs("third load retry ready"));
        assertEquals("[]", reports.toString());
    }
}
