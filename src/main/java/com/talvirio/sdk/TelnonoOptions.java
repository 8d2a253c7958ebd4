package com.talvirio.sdk;

/**
 * What an app sets before Telnono.init. In strict mode a placement's reload waits while one of its
 * ads is showing.
 */
public class TelnonoOptions {
    private boolean strictMode;

    public TelnonoOptions setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
        return this;
    }

    public boolean isStrictMode() {
        return strictMode;
    }
}
