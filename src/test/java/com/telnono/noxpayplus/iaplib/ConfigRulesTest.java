/*
 * Checks the rules ConfigManager applies to the pay server's configuration once initAndWait
 * returns. These cover which placements page groups keep, how commodity types split product ids
 * into subscription and in-app lists, and how store prices are written back to saved placements.
 * They also cover how those prices are formatted for their currency.
 */
package com.telnono.noxpayplus.iaplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.config.ProductIdsBucket;
import com.telnono.noxpayplus.iaplib.sdk.entity.PlacementInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest extends PayTestBase {

    @Test
    public void pageGroupsKeepOnlyKnownPlacementsOfKeyedPages() {
        initAndWait();
        ConfigManager config = ConfigManager.getInstance();
        // The store group keeps two placements, with p_vip second.
        assertEquals(2, config.getGroupPlacementInfos("store").size());
        assertEquals("p_vip", config.getGroupPlacementInfos("store").get(1).getPlacementKey());
        // A group named empty, and the empty key below, both give null rather than an empty list.
        assertNull(config.getGroupPlacementInfos("empty"));
        assertNull(config.getGroupPlacementInfos(""));
    }

    @Test
    public void commodityTypes8To10AreSubscriptions() {
        initAndWait();
        ProductIdsBucket bucket = ConfigManager.getInstance().getAllIncludedProductsIds();
        // Sorted before comparing, because the order of the lists is not part of the rule.
        Collections.sort(bucket.getSubsProductIds());
        Collections.sort(bucket.getInappProductIds());
        // vip_month appears twice, so duplicates are kept.
        assertEquals(Arrays.asList("vip_month", "vip_month", "vip_week", "vip_year"), bucket.getSubsProductIds());
        assertEquals(Arrays.asList("coins_100", "gems_sale", "gold_krw"), bucket.getInappProductIds());
        // p_free has no commodity: lookups by product pass over it
        for (String id : bucket.getInappProductIds()) {
            // Each in-app id finds a product whose commodity key equals that id.
            assertEquals(id, ConfigManager.getInstance().getProductByThirdGoodsId(id).getCommodityKey());
        }
    }

    @Test
    public void updatePlacementInfoScansAllFirstThenOnlyTheUnmatched() {
        initAndWait();
        ConfigManager config = ConfigManager.getInstance();
        config.updatePlacementInfo("Coins", "coins_100", "1990000", "USD", "$1.99", 1990000);
        config.updatePlacementInfo("VIP", "vip_month", "5000000", "USD", "$5.00", 5000000);
        // This later update for coins_100 leaves p_coins at the first update's values.
        config.updatePlacementInfo("Coins again", "coins_100", "2990000", "USD", "$2.99", 2990000);
        PlacementInfo coins = PaySdk.getInstance().getPlacementInfo("p_coins");
        PlacementInfo vip = PaySdk.getInstance().getPlacementInfo("p_vip");
        // The price comes from the micros: 1990000 / 1,000,000 = "1.99", and 5000000 gives "5.00".
        assertEquals(Arrays.asList("Coins", "1.99", "$1.99"), Arrays.asList(coins.getProductName(), coins.getProductPrice(), coins.getProductFormattedPrice()));
        assertEquals(Arrays.asList("VIP", "5.00", 5000000L), Arrays.asList(vip.getProductName(), vip.getProductPrice(), vip.getProductPriceAmountMicros()));
        // both saved placements selling vip_month are updated
        assertEquals("$5.00", PaySdk.getInstance().getPlacementInfo("p_vip_offer").getProductFormattedPrice());
    }

    @Test
    public void storePricesAreFormattedForTheirCurrency() {
        // Set first because formatting follows the default locale: with US grouping, 1200000000
        // KRW micros give "1,200" with no decimals.
        Locale.setDefault(Locale.US);
        initAndWait();
        ConfigManager config = ConfigManager.getInstance();
        config.updatePlacementInfo("Gold", "gold_krw", "1200000000", "KRW", "₩1,200", 1200000000L);
        assertEquals("1,200", PaySdk.getInstance().getPlacementInfo("p_gold").getProductPrice());

        config.getProduct("p_coins").setProductPrice("4,99");
        config.getProduct("p_coins").setProductCurrency("EUR");
        // A stored "4,99" in EUR comes back as "4.99".
        assertEquals("4.99", PaySdk.getInstance().getPlacementInfo("p_coins").getProductPrice());

        config.getProduct("p_coins").setProductPrice("n/a");
        // An unparsable price gives "0.99" rather than an error.
        assertEquals("0.99", PaySdk.getInstance().getPlacementInfo("p_coins").getProductPrice());
    }
}
