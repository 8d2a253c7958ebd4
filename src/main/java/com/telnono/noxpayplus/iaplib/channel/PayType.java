/*
 * String constants INAPP and SUBS naming the two pay types.
 */
package com.telnono.noxpayplus.iaplib.channel;

public @interface PayType {
    String INAPP = "INAPP";
    String SUBS = "SUBS";
}
