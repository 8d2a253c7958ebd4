/*
 * Hears when PayDialog starts loading and when its result (success or fail) has been shown.
 */
package com.telnono.noxpayplus.iaplib.view;

public interface OnStatusViewChangeListener {
    void onStartLoading();

    void onProgressFinish();
}
