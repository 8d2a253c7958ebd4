package com.telnono.noxpayplus.iaplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telnono.noxpayplus.iaplib.channel.ThirdPurchase;
import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.config.entity.PlacementEntity;
import com.telnono.noxpayplus.iaplib.network.BaseCallBack;
import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.order.entity.OrderCheckWrapper;
import com.telnono.noxpayplus.iaplib.sdk.PayParams;
import com.telnono.noxpayplus.iaplib.sdk.RequestManager;
import com.telnono.noxpayplus.iaplib.sdk.entity.ThirdOrderInfoWrapper;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnOrderCreateListener;
import com.telnono.noxpayplus.iaplib.sdk.sql.dao.LoseOrder;
import com.telnono.noxpayplus.iaplib.sdk.sql.manager.LoseOrderMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends PayTestBase {
    private final List<String> results = new ArrayList<>();

    private OrderBean createOrder() {
        PlacementEntity placement = ConfigManager.getInstance().getPlacementInfo("p_coins");
        OrderBean[] order = new OrderBean[1];
        RequestManager.getInstance().createOrder("p_coins", PayChannel.GOOGLE_PAY, new PayParams.Builder().setDeveloperExtra("extra").build(),
                placement, placement.getCommodity(), new OnOrderCreateListener() {
                    @Override
                    public void onSuccess(OrderBean orderBean) {
                        order[0] = orderBean;
                    }

                    @Override
                    public void onFailed(int code, String message) {
                    }
                });
        waitFor(() -> order[0] != null, false);
        return order[0];
    }

    private String checkUp(OrderBean order, String transactionId, String purchaseData) {
        ThirdPurchase purchase = new ThirdPurchase();
        purchase.setThirdOrderNum(transactionId);
        purchase.setPurchaseData(purchaseData);
        purchase.setPayType("INAPP");
        int before = results.size();
        RequestManager.getInstance().checkUpOrder(order, purchase, new BaseCallBack<OrderCheckWrapper>() {
            @Override
            public void onSuccess(OrderCheckWrapper data) {
                results.add("status " + data.getData().getStatus() + " " + data.getData().getOrderNum().equals(order.getOrderNum()));
            }

            @Override
            public void onFail(int code, String msg) {
                results.add("fail " + code);
            }
        });
        waitFor(() -> results.size() > before, false);
        return results.get(before);
    }

    @Test
    public void serverChecksPurchasesAgainstTheOrdersItCreated() {
        initAndWait();
        OrderBean order = createOrder();
        assertEquals(Arrays.asList("p_coins", "coins_100", "user-1", "extra"),
                Arrays.asList(order.getPlacementId(), order.getProductId(), order.getUserId(), order.getDeveloperExtra()));

        String coins = "{\"productId\":\"coins_100\",\"purchaseState\":0}";
        assertEquals("fail 20002", checkUp(order, "GPA.1", "{\"productId\":\"vip_week\"}"));
        assertEquals("fail 30009", checkUp(order, "GPA.1", "not json"));
        assertEquals("fail 30007", checkUp(order, "GPA.1", "{\"productId\":\"coins_100\",\"purchaseState\":4}"));
        assertEquals("status 0 true", checkUp(order, "GPA.1", coins));
        assertEquals("fail 30005", checkUp(createOrder(), "GPA.1", coins));
        OrderBean unknown = new OrderBean();
        unknown.setOrderNum("999");
        assertEquals("fail 20006", checkUp(unknown, "GPA.2", coins));

        RequestManager.getInstance().getMayLoseOrderInfo(Arrays.asList("GPA.1", "GPA.9"), new BaseCallBack<ThirdOrderInfoWrapper>() {
            @Override
            public void onSuccess(ThirdOrderInfoWrapper data) {
                results.add(data.getList().size() + " " + data.getList().get(0).getOrderNum().equals(order.getOrderNum()));
            }
        });
        waitFor(() -> results.size() == 7, false);
        assertEquals("1 true", results.get(6));
    }

    @Test
    public void localOrdersAreKeptUntilDeleted() {
        initAndWait();
        LoseOrderMgr.insertOrder(new LoseOrder("p_coins", "user-1", "", "", "o1", "{\"orderNum\":\"o1\"}", 3));
        LoseOrderMgr.insertOrder(new LoseOrder("p_coins", "user-1", "", "", "o2", "{\"orderNum\":\"o2\"}", 3));
        LoseOrderMgr.updateOrderStatus("o2", 1);
        LoseOrderMgr.setTransactionId("o2", "GPA.2");
        LoseOrder newest = LoseOrderMgr.queryData("p_coins");
        assertEquals(Arrays.asList("o2", 1, "GPA.2"), Arrays.asList(newest.getOrderNum(), newest.getOrderStatus(), newest.getTransactionId()));
        assertEquals("o2", OrderBean.parseOrderBean(LoseOrderMgr.queryOrderByThirdOrderNum("GPA.2").getOrderData()).getOrderNum());

        LoseOrderMgr.updateOrder(new LoseOrder("p_coins", "user-1", "{}", "GPA.1", "o1", "{}", 4));
        assertEquals(4, LoseOrderMgr.queryOrderByOrderId("o1").getOrderStatus());
        LoseOrderMgr.deleteOrder(OrderBean.parseOrderBean("{\"orderNum\":\"o1\"}"));
        assertNull(LoseOrderMgr.queryOrderByOrderId("o1"));
        assertEquals(1, LoseOrderMgr.queryAllData().size());
    }
}
