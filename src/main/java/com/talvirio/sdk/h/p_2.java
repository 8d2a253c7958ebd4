package com.talvirio.sdk.h;

import com.talvirio.sdk.ads.listener.OnBidResponseListener;
import com.talvirio.sdk.core.proxy.ContextProxy;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.j.a_2;
import com.talvirio.sdk.rcconfig.RCConfigManager;

/**
 * The bid step before each load. A bid is placed when the placement's nox pre-bid is enabled in
 * remote config and its bidding limit is not over (each placed bid counts towards the limit);
 * otherwise it fails. Either way the bid is kept as the placement's last bid (ads.bidding.a_2)
 * and handed to the listener.
 */
public class p_2 {
    public static final int CODE_BID_FAILED = 2005;

    private static p_2 instance;

    public static p_2 a() {
        if (instance == null) {
            instance = new p_2();
        }
        return instance;
    }

    /**
     * format is what the fetches pass: 1 banner, 3 interstitial or app open, 4 native, 5 rewarded.
     */
    public void a(int format, String source, String placementId, AdSize adSize, OnBidResponseListener listener) {
        SDKBidResponseEntity bid = new SDKBidResponseEntity(format, source, adSize);
        com.talvirio.sdk.ads.bidding.a_2.a().a(placementId, bid);
        RCConfigManager rcConfigManager = RCConfigManager.getInstance();
        if (!rcConfigManager.isRCConfigNoxBiddingEnable(placementId)) {
            a_2.b("[BidStep] work for pid:" + placementId + ",nox pre bid not enabled");
            listener.onFailed(bid, CODE_BID_FAILED, "nox pre bid not enabled");
        } else if (rcConfigManager.isBiddingLimitOver(ContextProxy.getDefaultContext().getContext(), placementId)) {
            a_2.b("[BidStep] work for pid:" + placementId + ",bidding limit over");
            listener.onFailed(bid, CODE_BID_FAILED, "bidding limit over");
        } else {
            a_2.b("[BidStep] work for pid:" + placementId + ",bid placed, format:" + format);
            listener.onSuccess(bid);
        }
    }
}
