/*
 * Runs purchases end to end against the pay server and an installed store. It covers store prices
 * reaching placements, connection retries without a store, unpaid and paid purchases, and the
 * guards that refuse a payment. It also covers recovery of a paid purchase whose answer was lost,
 * and the loading view. Each test checks the recorded listener events, the orders kept by
 * LoseOrderMgr and what the store still owns.
 */
package com.telnono.noxpayplus.iaplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.telnono.noxpayplus.iaplib.sdk.entity.PayResultInfo;
import com.telnono.noxpayplus.iaplib.sdk.entity.PlacementInfo;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnPayResultListener;
import com.telnono.noxpayplus.iaplib.sdk.sql.dao.LoseOrder;
import com.telnono.noxpayplus.iaplib.sdk.sql.manager.LoseOrderMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import stub.playstore.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest extends IapTestBase {

    @Test
    public void initIapConnectsToTheStoreAndStorePricesReachThePlacements() {
        installStore();
        initIap(false, listener);
        PlacementInfo coins = PaySdk.getInstance().getPlacementInfo(COINS);
        assertEquals("1.29", coins.getProductPrice());
        assertEquals("EUR", coins.getProductCurrency());
        // 1_290_000 micros in EUR give "1.29" and "€1.29".
        assertEquals("€1.29", coins.getProductFormattedPrice());
        assertEquals(1_290_000, coins.getProductPriceAmountMicros());
        assertEquals("€5.49", PaySdk.getInstance().getPlacementInfo(VIP).getProductFormattedPrice());
        // IAP is initialised: a second initIAP is ignored and the first listener stays.
        PaySdk.getInstance().initIAP(null);
        pay(NO_PRODUCT, "x");
        // If the second initIAP had replaced the listener with null, this failure would not be
        // recorded; it arrives at once, with no dialog.
        assertEquals(Arrays.asList("failed " + NO_PRODUCT + " x -1"), events);
    }

    @Test
    public void withoutTheStoreTheConnectionRetriesRunOut() {
        initAndWait();
        PaySdk.getInstance().initIAP(listener);
        // Each connection attempt logs "startConnection result:3" under NoxPaySdk, so the count of
        // those logs is the attempt count.
        Supplier<Long> attempts = () -> ShadowLog.getLogsForTag("NoxPaySdk").stream()
                .filter(log -> log.msg.contains("startConnection result:3")).count();
        settle(() -> attempts.get() == 4);
        // 30 more seconds of looper time must bring no fifth attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(4, (long) attempts.get());
        // Without store prices, the placement keeps the server's USD.
        assertEquals("USD", PaySdk.getInstance().getPlacementInfo(COINS).getProductCurrency());
        assertTrue(events.isEmpty());
    }

    @Test
    public void unpaidPurchaseFailsWithPlacementAndExtraAndDropsTheOrder() {
        PlayBillingService store = installStore();
        initIap(false, listener);
        payAndWait(COINS, "level-3");
        // The unpaid purchase still shows the dialog and finishes, then fails with 20001, carrying
        // its placement and extra.
        assertEquals(Arrays.asList("dialogShow", "finish", "failed " + COINS + " level-3 20001"), events);
        // No lost order remains for the placement.
        assertNull(LoseOrderMgr.queryData(COINS));
        assertTrue(store.ownedPurchases().isEmpty());
    }

    @Test
    public void paidPurchaseIsCheckedUpConsumedAndCanBeBoughtAgain() {
        PlayBillingService store = installStore();
        store.setPaid(true);
        initIap(false, listener);
        payAndWait(COINS, "first");
        payAndWait(COINS, "second");
        assertEquals(Arrays.asList("dialogShow", "finish", "success " + COINS + " coins_100 first",
                "dialogShow", "finish", "success " + COINS + " coins_100 second"), events);
        assertFalse(successes.get(0).getOrderNum().isEmpty());
        // Each purchase gets its own non-empty order number.
        assertNotEquals(successes.get(0).getOrderNum(), successes.get(1).getOrderNum());
        // The store owns nothing afterwards, so coins_100 could be bought a second time.
        assertTrue(store.ownedPurchases().isEmpty());
        assertTrue(LoseOrderMgr.queryAllData().isEmpty());
    }

    @Test
    public void guardsRefuseAPaymentWithTheirCodes() {
        installStore();
        PaySdk.getInstance().getPayOptions().setLoadingViewEnable(false);
        // Plain init does not wait for store prices, so payment a is refused with -1 before they
        // arrive.
        init();
        PaySdk.getInstance().initIAP(listener);
        pay(COINS, "a");
        settle(() -> "EUR".equals(PaySdk.getInstance().getPlacementInfo(COINS).getProductCurrency()));

        pay(COINS, "b");
        // c is refused with -1 and recorded before b's dialogShow, while b is still under way.
        pay(VIP, "c");
        // Five events: a, c, then b's dialogShow, finish and failure 20001, since the store is not
        // set to paid.
        settle(() -> events.size() == 5);
        pay(NO_PRODUCT, "d");
        // A saved lost order for COINS makes the next payment for it fail with -2.
        LoseOrderMgr.insertOrder(new LoseOrder(COINS, "user-1", "{}", "GPA.1", "order-1", "{}", 1));
        pay(COINS, "e");
        assertEquals(Arrays.asList("failed " + COINS + " a -1", "failed " + VIP + " c -1",
                "dialogShow", "finish", "failed " + COINS + " b 20001",
                "failed " + NO_PRODUCT + " d -1", "failed " + COINS + " e -2"), events);
    }

    @Test
    public void paidPurchaseLostWhenTheAppStoppedIsDeliveredAfterTheNextStart() throws Exception {
        PlayBillingService store = installStore();
        store.setPaid(true);
        initIap(false, listener);
        // The app stops once the store's dialog is up: the store's answer reaches no one.
        atDialogShow = () -> {
            Application app = RuntimeEnvironment.getApplication();
            // Unregisters each receiver of the purchase-update broadcast sent to this package, so
            // the store's answer has no receiver.
            Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(app.getPackageName());
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update)) {
                app.unregisterReceiver(receiver);
            }
        };
        pay(COINS, "lost");
        // The store now owns the purchase, which was never consumed.
        settle(() -> store.ownedPurchases().size() == 1);
        LoseOrder created = LoseOrderMgr.queryData(COINS);
        // The SDK saved its order for COINS with status 3.
        assertEquals(3, created.getOrderStatus());
        // A second saved order, for VIP with status 2; after the next start it is gone, and no
        // success is reported for it.
        LoseOrderMgr.insertOrder(new LoseOrder(VIP, "user-1", "{}", "GPA.2", "order-2", "{}", 2));

        restart();
        atDialogShow = null;
        // Clearing the hook and the events leaves only what the next start delivers.
        events.clear();
        initAndWait();
        PaySdk.getInstance().initIAP(listener);
        settle(() -> !successes.isEmpty());
        // The recovered success carries no developer extra, so null is recorded.
        assertEquals(Arrays.asList("success " + COINS + " coins_100 null"), events);
        // It has the same order number as the saved order.
        assertEquals(created.getOrderNum(), successes.get(0).getOrderNum());
        assertTrue(store.ownedPurchases().isEmpty());
        assertTrue(LoseOrderMgr.queryAllData().isEmpty());
    }

    @Test
    public void loadingViewShowsWhilePayingAndResultsFollowTheirView() {
        PlayBillingService store = installStore();
        store.setPaid(true);
        // Records the latest progress dialog's message and visibility at each callback.
        initIap(true, new OnPayResultListener() {
            @Override
            public void onPayDialogShow() {
                events.add("dialogShow " + loading());
            }

            @Override
            public void onPayFinish() {
                events.add("finish " + loading());
            }

            @Override
            public void onPayFailed(String placementId, String developerExtra, int code, String msg) {
                events.add("failed " + developerExtra + " " + loading());
            }

            @Override
            public void onPaySuccess(PayResultInfo info) {
                events.add("success " + info.getDeveloperExtra() + " " + loading());
            }
        });
        pay(COINS, "s");
        // The loading view is up as soon as startPay returns.
        assertEquals("Loading... showing", loading());
        settle(() -> events.size() == 3);
        store.setPaid(false);
        pay(COINS, "f");
        settle(() -> events.size() == 6);
        // Per payment: the view is hidden while the store dialog shows, shown again at finish,
        // then hidden with a message naming the result.
        assertEquals(Arrays.asList("dialogShow Loading... hidden", "finish Loading... showing", "success s Payment succeeded hidden",
                "dialogShow Loading... hidden", "finish Loading... showing", "failed f Payment failed hidden"), events);
    }

    private static String loading() {
        // The latest dialog is assumed to be a ProgressDialog; any other kind would fail the cast.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getMessage() + (dialog.isShowing() ? " showing" : " hidden");
    }
}
