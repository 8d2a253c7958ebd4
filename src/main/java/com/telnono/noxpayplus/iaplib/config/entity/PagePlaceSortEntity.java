/*
 * One page (placement group) of the configuration and its placement keys in display order.
 */
package com.telnono.noxpayplus.iaplib.config.entity;

import java.util.ArrayList;

public class PagePlaceSortEntity {
    private String pageKey;
    private ArrayList<String> placementList;

    public String getPageKey() {
        return pageKey;
    }

    public ArrayList<String> getPlacementList() {
        return placementList;
    }
}
