/*
 * Callback for a product query: a ThirdProduct list on success, or a bare failure notice.
 */
package com.telnono.noxpayplus.iaplib.channel.google;

import com.telnono.noxpayplus.iaplib.channel.ThirdProduct;

import java.util.ArrayList;

public interface OnGoogleGoodsQueryListener{
    void onQuerySuccess(ArrayList<ThirdProduct> skuDetailsList);
    void onQueryFailed();
}
