package com.talvirio.sdk.ads.bidding;

import com.talvirio.sdk.ads.listener.OnBidResponseListener;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.h.p_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each placement's last bid of the bid step.
 */
public class a_2 {
    private static a_2 instance;
    private final Map<String, SDKBidResponseEntity> lastBids = new HashMap<>();

    public static a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(String placementId, SDKBidResponseEntity bid) {
        lastBids.put(placementId, bid);
    }

    /**
     * Bids again what the given bid was for, so the next show has a fresh bid; without a bid it
     * does nothing.
     */
    public void b(final String placementId, SDKBidResponseEntity bid) {
        if (bid == null) {
            return;
        }
        p_2.a().a(bid.getFormat(), bid.getSource(), placementId, bid.getAdSize(), new OnBidResponseListener() {
            public void onFailed(SDKBidResponseEntity entity, int code, String message) {
                com.talvirio.sdk.j.a_2.b("[Bidding] work for pid:" + placementId + ",bid again failed:" + message);
            }

            public void onSuccess(SDKBidResponseEntity entity) {
                com.talvirio.sdk.j.a_2.b("[Bidding] work for pid:" + placementId + ",bid again placed");
            }
        });
    }

    public SDKBidResponseEntity e(String placementId) {
        return lastBids.get(placementId);
    }
}
