/*
 * Non-final static codes for in-app and subscription SKU types, unusable as case labels.
 */
package com.telnono.noxpayplus.iaplib.channel.google;

public class GoogleSkuType {

    public static int SKUTYPE_INAPP = 10000;
    public static int SKUTYPE_SUBS = 10002;


}
