/*
 * Options an app sets on PaySdk.getInstance().getPayOptions() before init: the sandbox hosts, the
 * SDK's loading view, and the payment channel.
 */
package com.telnono.noxpayplus.iaplib;

public class PayOptions {
    private boolean sandbox = false;
    private boolean loadingViewEnable = true;
    private PayChannel payChannel = PayChannel.GOOGLE_PAY;

    public boolean isSandbox() {
        return sandbox;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public boolean isLoadingViewEnable() {
        return loadingViewEnable;
    }

    public void setLoadingViewEnable(boolean loadingViewEnable) {
        this.loadingViewEnable = loadingViewEnable;
    }

    public PayChannel getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(PayChannel payChannel) {
        this.payChannel = payChannel;
    }
}
