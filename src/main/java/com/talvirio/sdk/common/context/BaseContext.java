package com.talvirio.sdk.common.context;

import android.content.Context;

/**
 * A context the SDK registers in ContextProxy: it holds the app's context.
 */
public class BaseContext {
    private final Context context;

    public BaseContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
