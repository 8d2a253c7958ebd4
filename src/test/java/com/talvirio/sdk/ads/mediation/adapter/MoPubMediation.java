package com.talvirio.sdk.ads.mediation.adapter;

/** The adapter a "MoPubMediation" name finds in tests; it counts resets. */
public class MoPubMediation extends AppLovinMediation {
    public static int resets;

    @Override
    public void resetAdapter() {
        resets++;
    }
}
