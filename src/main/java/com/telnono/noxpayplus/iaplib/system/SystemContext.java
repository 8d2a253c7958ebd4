/*
 * Process-wide values the SDK keeps from the app: the application context, the app id given to
 * init and the user id given to setUserId.
 */
package com.telnono.noxpayplus.iaplib.system;

import android.content.Context;

public class SystemContext {
    private static Context context;
    private static String appId;
    private static String userId;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        SystemContext.context = context;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        SystemContext.appId = appId;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        SystemContext.userId = userId;
    }
}
