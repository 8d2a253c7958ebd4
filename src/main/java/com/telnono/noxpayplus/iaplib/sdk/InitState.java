/*
 * Init progress of the SDK and of its in-app purchase part.
 */
package com.telnono.noxpayplus.iaplib.sdk;

public enum InitState {
    NOT_INIT,
    INIT_START,
    INITING,
    INITED
}
