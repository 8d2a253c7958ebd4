/*
 * The payment channels an app can choose in PayOptions; each names its IPay implementation by full
 * class name, which PayChannelManager creates by reflection.
 */
package com.telnono.noxpayplus.iaplib;

public enum PayChannel {
    GOOGLE_PAY("com.telnono.noxpayplus.iaplib.channel.google.GooglePay");

    private final String channelClass;

    PayChannel(String channelClass) {
        this.channelClass = channelClass;
    }

    public String getChannelClass() {
        return channelClass;
    }
}
