/*
 * The pay server's configuration as Gson reads it: the placements with their products, and each
 * page's placement order.
 */
package com.telnono.noxpayplus.iaplib.config.entity;

import java.util.ArrayList;

public class SDKConfigBean {
    private ArrayList<PlacementEntity> placementList;
    private ArrayList<PagePlaceSortEntity> pagePlaceSort;

    public ArrayList<PlacementEntity> getPlacementList() {
        return placementList;
    }

    public ArrayList<PagePlaceSortEntity> getPagePlaceSort() {
        return pagePlaceSort;
    }
}
