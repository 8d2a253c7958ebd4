/*
 * Source-only int constants for result codes; GooglePayResultListener annotates its code with
 * this.
 */
package com.telnono.noxpayplus.iaplib.channel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public  @interface ResponseCode {
    int OK = 1;
    int FAIL = 2;
}
