package com.talvirio.sdk.ads.configration;

import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.j.ALog;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the mediation adapters the app ships beside the SDK. The adapter named "AppLovinMediation"
 * is the class ADAPTER_PACKAGE + "AppLovinMediation", an AbstractAdapter with a public no-argument
 * constructor; one instance per name is kept.
 */
public class AdUnitManager {
    public static final String ADAPTER_PACKAGE = "com.talvirio.sdk.ads.mediation.adapter.";

    private static AdUnitManager instance;
    private final Map<String, AbstractAdapter> adapters = new HashMap<>();

    public static AdUnitManager getInstance() {
        if (instance == null) {
            instance = new AdUnitManager();
        }
        return instance;
    }

    /**
     * Null when the app ships no adapter of that name.
     */
    public AbstractAdapter getAvailableAdapter(String adapterName) {
        AbstractAdapter adapter = adapters.get(adapterName);
        if (adapter == null) {
            try {
                adapter = (AbstractAdapter) Class.forName(ADAPTER_PACKAGE + adapterName).getDeclaredConstructor().newInstance();
                adapters.put(adapterName, adapter);
            } catch (Exception | LinkageError e) {
                ALog.d("[AdUnitManager] no adapter:" + adapterName + "," + e);
            }
        }
        return adapter;
    }
}
