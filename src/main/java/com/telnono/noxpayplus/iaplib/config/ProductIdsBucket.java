/*
 * The configuration's store product ids, split into one-time (in-app) and subscription products.
 */
package com.telnono.noxpayplus.iaplib.config;

import java.util.ArrayList;

/**
 * Both lists start empty rather than null. The getters return the stored lists themselves, so a
 * caller that adds ids changes the bucket. A setter stores whatever it is given, null included.
 */
public class ProductIdsBucket {
    private ArrayList<String> inappProductIds = new ArrayList<>();
    private ArrayList<String> subsProductIds = new ArrayList<>();

    public ArrayList<String> getInappProductIds() {
        return inappProductIds;
    }

    public void setInappProductIds(ArrayList<String> inappProductIds) {
        this.inappProductIds = inappProductIds;
    }

    public ArrayList<String> getSubsProductIds() {
        return subsProductIds;
    }

    public void setSubsProductIds(ArrayList<String> subsProductIds) {
        this.subsProductIds = subsProductIds;
    }
}
