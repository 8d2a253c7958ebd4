/*
 * Reports whether configuration loading succeeded or failed, with no further details.
 */
package com.talvirio.sdk.rcconfig;

public interface OnConfigCompleteListener {

    void onSuccess();

    void onFailed();
}
