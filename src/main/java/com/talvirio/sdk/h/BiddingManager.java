package com.talvirio.sdk.h;

import com.talvirio.sdk.ads.bidding.BidResponseCache;
import com.talvirio.sdk.ads.listener.OnBidResponseListener;
import com.talvirio.sdk.core.proxy.ContextProxy;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.j.ALog;
import com.talvirio.sdk.rcconfig.RCConfigManager;

/**
 * The bid step before each load. A bid is placed when the placement's nox pre-bid is enabled in
 * remote config and its bidding limit is not over (each placed bid counts towards the limit);
 * otherwise it fails. Either way the bid is kept as the placement's last bid (BidResponseCache)
 * and handed to the listener.
 */
public class BiddingManager {
    public static final int CODE_BID_FAILED = 2005;

    private static BiddingManager instance;

    public static BiddingManager getInstance() {
        if (instance == null) {
            instance = new BiddingManager();
        }
        return instance;
    }

    /**
     * format is what the fetches pass: 1 banner, 3 interstitial or app open, 4 native, 5 rewarded.
     */
    public void bid(int format, String source, String placementId, AdSize adSize, OnBidResponseListener listener) {
        SDKBidResponseEntity bid = new SDKBidResponseEntity(format, source, adSize);
        BidResponseCache.getInstance().putLastBid(placementId, bid);
        RCConfigManager rcConfigManager = RCConfigManager.getInstance();
        if (!rcConfigManager.isRCConfigNoxBiddingEnable(placementId)) {
            ALog.d("[BidStep] work for pid:" + placementId + ",nox pre bid not enabled");
            listener.onFailed(bid, CODE_BID_FAILED, "nox pre bid not enabled");
        } else if (rcConfigManager.isBiddingLimitOver(ContextProxy.getDefaultContext().getContext(), placementId)) {
            ALog.d("[BidStep] work for pid:" + placementId + ",bidding limit over");
            listener.onFailed(bid, CODE_BID_FAILED, "bidding limit over");
        } else {
            ALog.d("[BidStep] work for pid:" + placementId + ",bid placed, format:" + format);
            listener.onSuccess(bid);
        }
    }
}
