/*
 * Reports native template display errors with a code and message.
 */
package com.talvirio.sdk.export.listener;

public interface OnNativeShowListener {

    void onTemplateError(int code, String message);
}
