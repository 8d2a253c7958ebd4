/*
 * Callback for IPay.queryPurchase, receiving a result code with the purchases found.
 */
package com.telnono.noxpayplus.iaplib.channel;

import java.util.List;

public interface OnPurchaseQueryListener {
    void onQueryFinish(int code, List<ThirdPurchase> purchaseList);
}
