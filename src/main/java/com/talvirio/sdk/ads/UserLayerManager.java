package com.talvirio.sdk.ads;

import android.text.TextUtils;

import com.talvirio.sdk.core.proxy.ContextProxy;
import com.talvirio.sdk.rcconfig.RCConfigManager;
import com.talvirio.sdk.utils.SpUtil;

/**
 * User layers: a placement with user layering has one ad unit per layer in remote config.
 */
public class UserLayerManager {
    /**
     * The user's layer per placement is kept under this key plus the placement id: 1 top, 2 high,
     * 3 middle, 4 low; 0 (none) until a layer is recorded.
     */
    public static final String KEY_USER_LAYER = "telnono_user_layer_";

    private static UserLayerManager instance;

    public static UserLayerManager getInstance() {
        if (instance == null) {
            instance = new UserLayerManager();
        }
        return instance;
    }

    /**
     * The ad unit id of the user's layer; with no layer recorded for the user, or no ad unit set
     * for that layer, the common layer's id.
     */
    public String getUserLayerAdUnitId(String placementId) {
        RCConfigManager rcConfigManager = RCConfigManager.getInstance();
        int layer = SpUtil.getInt(ContextProxy.getDefaultContext().getContext(), KEY_USER_LAYER + placementId, 0);
        String adUnitId = null;
        if (layer == 1) {
            adUnitId = rcConfigManager.getTopLayerAdUnitId(placementId);
        } else if (layer == 2) {
            adUnitId = rcConfigManager.getHighLayerAdUnitId(placementId);
        } else if (layer == 3) {
            adUnitId = rcConfigManager.getMiddleLayerAdUnitId(placementId);
        } else if (layer == 4) {
            adUnitId = rcConfigManager.getLowLayerAdUnitId(placementId);
        }
        return TextUtils.isEmpty(adUnitId) ? rcConfigManager.getCommonLayerAdUnitId(placementId) : adUnitId;
    }
}
