/*
 * Turns the strings read for one placement into settings at construction, and afterwards only
 * hands them back through getters, with no setters. Most strings are stored exactly as given, null
 * included. The Criteo and nox pre-bid JSON are split into separate fields, the offline flag
 * becomes a boolean, and the two app-open counts become ints. placementId, appOpenEnable and
 * rtaEnable are accepted but never stored, so no getter returns them.
 */
package com.talvirio.sdk.entity;

import org.json.JSONObject;

/**
 * One placement's remote-config settings, built from the raw strings read for it. Flags are on
 * only for the exact text "true", counts are whole numbers (0 when empty or not a number), and the
 * pre-bid values are JSON objects:
 * pb_criteo_ {"params": "...", "appId": "...", "adUnitId": "..."},
 * nox_pb_ {"enable": true, "appId": "...", "sourceId": "..."}.
 * An empty or malformed object gives empty values.
 */
public class RCConfigEntity {
    private String adSource;
    private String appId;
    private String sourceId;
    private String nativeBannerAdUnitId;
    private String nativeBannerSource;
    private String nativeBannerAppId;
    private String mopubPreBid;
    private String criteoPreBidParmas;
    private String criteoPreBidAppId;
    private String criteoPreBidAdUnitId;
    private boolean noxPreBidEnable;
    private String noxPreBidMoPubAppId;
    private String noxPreBidMoPubSourceId;
    private boolean offlineEnable;
    private int appOpenTimes;
    private int appOpenInterval;
    private String userLayerEnable;
    private String commonLayerAdUnitId;
    private String topLayerAdUnitId;
    private String highLayerAdUnitId;
    private String middleLayerAdUnitId;
    private String lowLayerAdUnitId;
    private String topBoundary;
    private String highBoundary;
    private String middleBoundary;
    private String layerGoUpPercent;
    private String layerGoDownPercentFirst;
    private String layerGoDownPercentSecond;

    public RCConfigEntity(String placementId, String source, String appId, String adUnitId,
                          String bannerAdUnitId, String bannerSource, String bannerAppId,
                          String moPubPreBid, String criteoPreBid, String noxPreBid,
                          String offlineEnable, String appOpenEnable, String appOpenTimes, String appOpenInterval,
                          String rtaEnable, String userLayerEnable,
                          String commonLayerAdUnitId, String topLayerAdUnitId, String highLayerAdUnitId,
                          String middleLayerAdUnitId, String lowLayerAdUnitId, String topBoundary,
                          String highBoundary, String middleBoundary, String layerGoUpPercent,
                          String layerGoDownPercent1st, String layerGoDownPercent2st) {
        this.adSource = source;
        this.appId = appId;
        // The adUnitId argument is stored as sourceId, which getSourceId returns.
        this.sourceId = adUnitId;
        this.nativeBannerAdUnitId = bannerAdUnitId;
        this.nativeBannerSource = bannerSource;
        this.nativeBannerAppId = bannerAppId;
        this.mopubPreBid = moPubPreBid;

        // toJson never throws, so a null, empty or malformed criteoPreBid gives an empty object,
        // and optString then returns "" for each of the three keys.
        JSONObject criteo = toJson(criteoPreBid);
        this.criteoPreBidParmas = criteo.optString("params");
        this.criteoPreBidAppId = criteo.optString("appId");
        this.criteoPreBidAdUnitId = criteo.optString("adUnitId");

        JSONObject nox = toJson(noxPreBid);
        // optString turns a JSON boolean true into the text "true", so {"enable": true} and
        // {"enable": "true"} both enable it, while "TRUE" or 1 do not.
        this.noxPreBidEnable = "true".equals(nox.optString("enable"));
        this.noxPreBidMoPubAppId = nox.optString("appId");
        this.noxPreBidMoPubSourceId = nox.optString("sourceId");

        // The comparison is exact and case-sensitive, so null, "True" or "yes" all leave offline
        // disabled.
        this.offlineEnable = "true".equals(offlineEnable);
        // toInt returns 0 for bad text: "3" becomes 3, but "3.5", " 3" or null become 0.
        this.appOpenTimes = toInt(appOpenTimes);
        this.appOpenInterval = toInt(appOpenInterval);
        // Kept as raw text, unlike offlineEnable, so the caller does the "true" test.
        this.userLayerEnable = userLayerEnable;
        this.commonLayerAdUnitId = commonLayerAdUnitId;
        this.topLayerAdUnitId = topLayerAdUnitId;
        this.highLayerAdUnitId = highLayerAdUnitId;
        this.middleLayerAdUnitId = middleLayerAdUnitId;
        this.lowLayerAdUnitId = lowLayerAdUnitId;
        // The boundaries and layer percentages stay strings, and nothing here checks that they are
        // numeric.
        this.topBoundary = topBoundary;
        this.highBoundary = highBoundary;
        this.middleBoundary = middleBoundary;
        this.layerGoUpPercent = layerGoUpPercent;
        this.layerGoDownPercentFirst = layerGoDownPercent1st;
        this.layerGoDownPercentSecond = layerGoDownPercent2st;
    }

    /**
     * Any exception while parsing gives an empty object, so the constructor never gets null back
     * and its optString calls fall back to "".
     */
    private static JSONObject toJson(String value) {
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, decimal or out-of-range text
     * such as "3000000000", and each of these becomes 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getAdSource() {
        return adSource;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The placement's ad unit id.
     */
    public String getSourceId() {
        return sourceId;
    }

    public String getNativeBannerAdUnitId() {
        return nativeBannerAdUnitId;
    }

    public String getNativeBannerSource() {
        return nativeBannerSource;
    }

    public String getNativeBannerAppId() {
        return nativeBannerAppId;
    }

    public String getMopubPreBid() {
        return mopubPreBid;
    }

    /**
     * Returns the "params" value of the Criteo object, or "" when it is absent or the JSON could
     * not be parsed.
     */
    public String getCriteoPreBidParmas() {
        return criteoPreBidParmas;
    }

    public String getCriteoPreBidAppId() {
        return criteoPreBidAppId;
    }

    public String getCriteoPreBidAdUnitId() {
        return criteoPreBidAdUnitId;
    }

    public boolean isNoxPreBidEnable() {
        return noxPreBidEnable;
    }

    /**
     * Returns the nox object's "appId" value, or "" when it is absent.
     */
    public String getNoxPreBidMoPubAppId() {
        return noxPreBidMoPubAppId;
    }

    public String getNoxPreBidMoPubSourceId() {
        return noxPreBidMoPubSourceId;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    /**
     * Returns 0 both when the text was missing and when it was not a whole number, so a caller
     * cannot tell an explicit 0 from unset.
     */
    public int getAppOpenTimes() {
        return appOpenTimes;
    }

    public int getAppOpenInterval() {
        return appOpenInterval;
    }

    /**
     * The raw text, compared with "true" by the caller.
     */
    public String isUserLayerEnable() {
        return userLayerEnable;
    }

    public String getCommonLayerAdUnitId() {
        return commonLayerAdUnitId;
    }

    public String getTopLayerAdUnitId() {
        return topLayerAdUnitId;
    }

    public String getHighLayerAdUnitId() {
        return highLayerAdUnitId;
    }

    public String getMiddleLayerAdUnitId() {
        return middleLayerAdUnitId;
    }

    public String getLowLayerAdUnitId() {
        return lowLayerAdUnitId;
    }

    public String getTopBoundary() {
        return topBoundary;
    }

    public String getHighBoundary() {
        return highBoundary;
    }

    public String getMiddleBoundary() {
        return middleBoundary;
    }

    public String getLayerGoUpPercent() {
        return layerGoUpPercent;
    }

    /**
     * Returns the layerGoDownPercent1st constructor argument unchanged.
     */
    public String getlayerGoDownPercentFirst() {
        return layerGoDownPercentFirst;
    }

    public String getlayerGoDownPercentSecond() {
        return layerGoDownPercentSecond;
    }
}
