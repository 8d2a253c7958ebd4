/*
 * Callback for IPay.queryGoodsDetails, receiving the channel's product list when the query
 * finishes.
 */
package com.telnono.noxpayplus.iaplib.channel;

import java.util.ArrayList;

public interface OnGoodsQueryListener {
    void onQueryFinish(ArrayList<ThirdProduct> thirdProductList);
}
