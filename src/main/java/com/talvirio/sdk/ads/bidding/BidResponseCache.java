package com.talvirio.sdk.ads.bidding;

import com.talvirio.sdk.ads.listener.OnBidResponseListener;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.h.BiddingManager;
import com.talvirio.sdk.j.ALog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each placement's last bid of the bid step.
 */
public class BidResponseCache {
    private static BidResponseCache instance;
    private final Map<String, SDKBidResponseEntity> lastBids = new HashMap<>();

    public static BidResponseCache getInstance() {
        if (instance == null) {
            instance = new BidResponseCache();
        }
        return instance;
    }

    public void putLastBid(String placementId, SDKBidResponseEntity bid) {
        lastBids.put(placementId, bid);
    }

    /**
     * Bids again what the given bid was for, so the next show has a fresh bid; without a bid it
     * does nothing.
     */
    public void bidAgain(final String placementId, SDKBidResponseEntity bid) {
        if (bid == null) {
            return;
        }
        BiddingManager.getInstance().bid(bid.getFormat(), bid.getSource(), placementId, bid.getAdSize(), new OnBidResponseListener() {
            public void onFailed(SDKBidResponseEntity entity, int code, String message) {
                ALog.d("[Bidding] work for pid:" + placementId + ",bid again failed:" + message);
            }

            public void onSuccess(SDKBidResponseEntity entity) {
                ALog.d("[Bidding] work for pid:" + placementId + ",bid again placed");
            }
        });
    }

    public SDKBidResponseEntity getLastBid(String placementId) {
        return lastBids.get(placementId);
    }
}
