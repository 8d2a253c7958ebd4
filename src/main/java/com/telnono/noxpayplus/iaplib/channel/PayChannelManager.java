/*
 * Supplies the IPay implementation for a PayChannel, keyed by the class name the channel reports,
 * from one lazily created shared manager.
 */
package com.telnono.noxpayplus.iaplib.channel;

import com.telnono.noxpayplus.iaplib.PayChannel;

import java.util.HashMap;
import java.util.Map;

public class PayChannelManager {
    private static final String TAG = "[PayChannelManager] ";
    private static PayChannelManager instance;

    /**
     * Keyed by channel class name, the same key getExistPayChannel looks up.
     */
    private Map<String, IPay> channelPool = new HashMap<>();

    public static PayChannelManager getInstance(){
        if (instance == null)
            instance = new PayChannelManager();
        return instance;
    }

    /**
     * A null channel throws in getExistPayChannel before the try below is reached.
     */
    public IPay getPay(PayChannel channel) {
        IPay pay = getExistPayChannel(channel);
        if (pay == null) {
            try {
                // Reflection needs a no-argument constructor the manager can access; a missing
                // class, a missing or inaccessible constructor, or an object that is not an IPay
                // all land in the catch, which prints the trace and returns null, so callers must
                // null-check.
                pay = (IPay) Class.forName(channel.getChannelClass()).getDeclaredConstructor().newInstance();
                channelPool.put(channel.getChannelClass(), pay);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return pay;
    }

    private IPay getExistPayChannel(PayChannel channel) {
        if (channelPool.containsKey(channel.getChannelClass())) {
            return channelPool.get(channel.getChannelClass());
        }
        return null;
    }

}
