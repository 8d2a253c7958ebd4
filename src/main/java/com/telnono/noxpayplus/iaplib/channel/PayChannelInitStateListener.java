/*
 * Callback that IPay.init is given to report INIT_SUCCESS or INIT_FAILED.
 */
package com.telnono.noxpayplus.iaplib.channel;

public interface PayChannelInitStateListener {
    void onStatusChanged(PayChannelState state);
}
