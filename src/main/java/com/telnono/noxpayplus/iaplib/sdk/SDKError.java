/*
 * An error the SDK reports to an app's listener: a result code and a message.
 */
package com.telnono.noxpayplus.iaplib.sdk;

public class SDKError {
    private final int code;
    private final String message;

    public SDKError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SDKError{code=" + code + ", message='" + message + "'}";
    }
}
