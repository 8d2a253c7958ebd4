/*
 * The two outcomes a channel's setup reports through PayChannelInitStateListener.
 */
package com.telnono.noxpayplus.iaplib.channel;

public enum PayChannelState {
    INIT_SUCCESS,
    INIT_FAILED
}
