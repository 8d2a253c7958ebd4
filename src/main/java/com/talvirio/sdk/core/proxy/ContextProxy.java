/*
 * Static registry, shared process-wide, holding one default context plus any number of contexts by
 * key.
 */
package com.talvirio.sdk.core.proxy;

import com.talvirio.sdk.common.context.BaseContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Where Telnono.init registers the SDK's contexts: the default one and others by key.
 */
public class ContextProxy {
    /**
     * Stays null until Telnono.init has run, so readers that cast it fail before then.
     */
    private static BaseContext defaultContext;
    /**
     * Putting under an existing key replaces the earlier context; an unknown key reads as null.
     */
    private static final Map<String, BaseContext> noxContexts = new HashMap<>();

    public static BaseContext getDefaultContext() {
        return defaultContext;
    }

    public static void setDefaultContext(BaseContext context) {
        defaultContext = context;
    }

    public static BaseContext getNoxContext(String key) {
        return noxContexts.get(key);
    }

    public static void putNoxContext(String key, BaseContext context) {
        noxContexts.put(key, context);
    }
}
