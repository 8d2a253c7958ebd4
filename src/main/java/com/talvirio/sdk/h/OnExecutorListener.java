package com.talvirio.sdk.h;

/**
 * The result of one ad load: the loaded ad, or a failure code and message.
 */
public interface OnExecutorListener<T> {

    void onExecutorFailed(int code, String message);

    void onExecutorSuccess(T ad);
}
