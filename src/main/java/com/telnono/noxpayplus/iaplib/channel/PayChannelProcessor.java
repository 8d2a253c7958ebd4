/*
 * Generic callback receiving a ProcessState stage together with a bean of type T.
 */
package com.telnono.noxpayplus.iaplib.channel;

public interface PayChannelProcessor<T> {
    void onPayProcess(ProcessState state, T bean);
}
