/*
 * Holds two parallel sets of ad source constants, integer flags and display names, and converts
 * between them with two static switch lookups. getAdSourceFlag turns a name into its flag, and
 * getAdSourceName turns a flag back into its name. For most sources a round trip returns the
 * input: "MoPub" goes to 4 and back to "MoPub". The two switches are kept by hand and do not cover
 * the same sources, so some names have no flag case and some flags have no name case; those fall
 * to the defaults of -1 and null. There is no state beyond the constants, so calls may come in any
 * order.
 */
package com.talvirio.sdk.export;

/**
 * Used only through its static members; nothing in it reads or writes instance state.
 */
public class AdSource {

    /*
     *  The source Flag
     */
    public static final int SOURCE_FLAG_APPLOVIN_MEDIATION = -1;
    /**
     * Mediation flags are negative, while single-network flags are zero or positive;
     * getAdSourceName has no case for any negative flag, so it returns null for -1 through -4.
     */
    public static final int SOURCE_FLAG_IRONSOURCE_MEDIATION = -2;
    public static final int SOURCE_FLAG_MOPUB_MEDIATION = -3;
    public static final int SOURCE_FLAG_ADMOB_MEDIATION = -4;
    /**
     * Zero has no case in getAdSourceName, which returns null for it, and the TELNONO_DSP name has
     * no case in getAdSourceFlag, so neither lookup produces or accepts this value.
     */
    public static final int SOURCE_FLAG_TELNONO_DSP = 0;
    /**
     * Flag numbers are not contiguous (13 and 18 to 21, among others, are skipped); the switches
     * match exact values, so a new flag may take any unused number, but reusing a number would
     * create duplicate case labels and fail to compile.
     */
    public static final int SOURCE_FLAG_ADMOB = 1;
    public static final int SOURCE_FLAG_FACEBOOK = 2;
    public static final int SOURCE_FLAG_UNITYADS = 3;
    public static final int SOURCE_FLAG_MOPUB = 4;
    public static final int SOURCE_FLAG_APPLOVIN = 5;
    public static final int SOURCE_FLAG_VUNGLE = 6;
    public static final int SOURCE_FLAG_IRONSOURCE = 7;
    public static final int SOURCE_FLAG_INMOBI = 8;
    public static final int SOURCE_FLAG_FYBER = 9;
    public static final int SOURCE_FLAG_LEADBOLT = 10;
    public static final int SOURCE_FLAG_FLURRY = 11;
    public static final int SOURCE_FLAG_MINTEGRAL = 12;
    public static final int SOURCE_FLAG_GOOGLEDFP = 14;
    public static final int SOURCE_FLAG_CRITEO = 15;
    public static final int SOURCE_FLAG_SMAATO = 16;
    public static final int SOURCE_FLAG_STARTAPP = 17;
    public static final int SOURCE_FLAG_TIKTOK = 22;
    public static final int SOURCE_FLAG_TAPPX = 25;
    public static final int SOURCE_FLAG_PUBNATIVE = 27;
    public static final int SOURCE_FLAG_BYTEDANCE = 28;
    public static final int SOURCE_FLAG_GDTMOB = 29;
    public static final int SOURCE_FLAG_KUAISHOU = 30;
    public static final int SOURCE_FLAG_TRITON = 31;
    public static final int SOURCE_FLAG_ODEEO = 32;
    public static final int SOURCE_FLAG_HUAWEI = 33;
    public static final int SOURCE_FLAG_SNAPCHAT = 38;
    public static final int SOURCE_FLAG_OKSPIN = 40;
    /**
     * getAdSourceFlag has a case for TRADPLUS but getAdSourceName has none for 41, so
     * getAdSourceFlag("TradPlus") gives 41 while getAdSourceName(41) gives null.
     */
    public static final int SOURCE_FLAG_TRADPLUS = 41;

    /*
     * the source Description
     */
    public static final String APPLOVIN = "AppLovin";
    /**
     * getAdSourceFlag matches these names with String.equals, so matching is exact and
     * case-sensitive: "MoPub" gives 4, but "mopub" or " MoPub" gives -1. These must stay static
     * final literals because they serve as case labels.
     */
    public static final String IRONSOURCE = "IronSource";
    public static final String MOPUB = "MoPub";
    public static final String ADMOB = "AdMob";
    /**
     * TELNONO has no flag constant of its own and no case in getAdSourceFlag, so looking it up
     * yields -1.
     */
    public static final String TELNONO = "Telnono";
    public static final String TELNONO_DSP = "TelnonoDsp";
    public static final String FACEBOOK = "Facebook";
    public static final String UNITYADS = "UnityAds";
    public static final String VUNGLE = "Vungle";
    public static final String INMOBI = "InMobi";
    public static final String FYBER = "Fyber";
    public static final String LEADBOLT = "Leadbolt";
    public static final String FLURRY = "Flurry";
    public static final String MINTEGRAL = "Mintegral";
    public static final String GOOGLEDFP = "GoogleDFP";
    public static final String CRITEO = "Criteo";
    public static final String SMAATO = "Smaato";
    public static final String STARTAPP = "StartApp";
    public static final String TIKTOK = "TikTok";
    public static final String TAPPX = "Tappx";
    public static final String BYTEDANCE = "ByteDance";
    public static final String GDTMOB = "GDTMob";
    public static final String KUAISHOU = "KuaiShou";
    public static final String ODEEO = "Odeeo";
    public static final String TRITON = "Triton";
    public static final String HUAWEI = "HuaWei";
    public static final String SNAPCHAT = "SnapChat";
    public static final String OKSPIN = "OKSpin";
    public static final String TRADPLUS = "TradPlus";
    /**
     * The mediation names, TRADPULS_MEDIATION and PREBID_MOPUB have no case in getAdSourceFlag, so
     * each yields -1 there; for "AppLovinMediation" that equals SOURCE_FLAG_APPLOVIN_MEDIATION,
     * while the other mediation names also get -1 rather than their own negative flag.
     */
    public static final String APPLOVIN_MEDIATION = "AppLovinMediation";
    public static final String IRONSOURCE_MEDIATION = "IronSourceMediation";
    public static final String MOPUB_MEDIATION = "MoPubMediation";
    public static final String ADMOB_MEDIATION = "AdMobMediation";
    public static final String TRADPULS_MEDIATION = "TradPlusMediation";
    public static final String PUBNATIVE = "PubNative";
    public static final String PREBID_MOPUB = "PrebidMoPub";

    /**
     * Return the ad source Flag by the ad source Description
     *
     * @param adSourceDescription The ad source Description Eg:MoPub
     * @return The ad source Flag Eg:SOURCE_FLAG_MOPUB {@link #SOURCE_FLAG_MOPUB}
     */
    public static int getAdSourceFlag(String adSourceDescription) {
        // Starts at -1 so that any description without a case returns -1; this is the same number
        // as SOURCE_FLAG_APPLOVIN_MEDIATION, so a -1 result alone does not say whether the name
        // was unrecognised.
        int adSourceFlag = -1;
        // A switch on a String calls hashCode on it, so a null description throws
        // NullPointerException instead of reaching the default; each label is then confirmed with
        // equals. Example: "Vungle" matches the VUNGLE case and returns 6.
        switch (adSourceDescription) {
            case ADMOB:
                adSourceFlag = SOURCE_FLAG_ADMOB;
                break;
            case MOPUB:
                adSourceFlag = SOURCE_FLAG_MOPUB;
                break;
            case IRONSOURCE:
                adSourceFlag = SOURCE_FLAG_IRONSOURCE;
                break;
            case FACEBOOK:
                adSourceFlag = SOURCE_FLAG_FACEBOOK;
                break;
            case UNITYADS:
                adSourceFlag = SOURCE_FLAG_UNITYADS;
                break;
            case APPLOVIN:
                adSourceFlag = SOURCE_FLAG_APPLOVIN;
                break;
            case VUNGLE:
                adSourceFlag = SOURCE_FLAG_VUNGLE;
                break;
            case INMOBI:
                adSourceFlag = SOURCE_FLAG_INMOBI;
                break;
            case FYBER:
                adSourceFlag = SOURCE_FLAG_FYBER;
                break;
            case LEADBOLT:
                adSourceFlag = SOURCE_FLAG_LEADBOLT;
                break;
            case FLURRY:
                adSourceFlag = SOURCE_FLAG_FLURRY;
                break;
            case MINTEGRAL:
                adSourceFlag = SOURCE_FLAG_MINTEGRAL;
                break;
            case GOOGLEDFP:
                adSourceFlag = SOURCE_FLAG_GOOGLEDFP;
                break;
            case CRITEO:
                adSourceFlag = SOURCE_FLAG_CRITEO;
                break;
            case SMAATO:
                adSourceFlag = SOURCE_FLAG_SMAATO;
                break;
            case STARTAPP:
                adSourceFlag = SOURCE_FLAG_STARTAPP;
                break;
            case TIKTOK:
                adSourceFlag = SOURCE_FLAG_TIKTOK;
                break;
            case TAPPX:
                adSourceFlag = SOURCE_FLAG_TAPPX;
                break;
            case BYTEDANCE:
                adSourceFlag = SOURCE_FLAG_BYTEDANCE;
                break;
            case GDTMOB:
                adSourceFlag = SOURCE_FLAG_GDTMOB;
                break;
            case KUAISHOU:
                adSourceFlag = SOURCE_FLAG_KUAISHOU;
                break;
            case ODEEO:
                adSourceFlag = SOURCE_FLAG_ODEEO;
                break;
            case TRITON:
                adSourceFlag = SOURCE_FLAG_TRITON;
                break;
            case HUAWEI:
                adSourceFlag = SOURCE_FLAG_HUAWEI;
                break;
            case SNAPCHAT:
                adSourceFlag = SOURCE_FLAG_SNAPCHAT;
                break;
            case OKSPIN:
                adSourceFlag = SOURCE_FLAG_OKSPIN;
                break;
            case TRADPLUS:
                adSourceFlag = SOURCE_FLAG_TRADPLUS;
                break;
            case PUBNATIVE:
                adSourceFlag = SOURCE_FLAG_PUBNATIVE;
                break;
            default:
                break;
        }
        return adSourceFlag;
    }

    /**
     * Return the ad source Description by the ad source Flag
     *
     * @param adSourceFlag the ad source Flag Eg:SOURCE_FLAG_MOPUB {@link #SOURCE_FLAG_MOPUB}
     * @return the ad source Description Eg:MoPub {@link #MOPUB}
     */
    public static String getAdSourceName(int adSourceFlag) {
        // Null is the result for any flag without a case, which covers the negative mediation
        // flags, 0, 41 and every unused number such as 13, so callers must check for null before
        // using the name.
        String adSourceName = null;
        // Example: getAdSourceName(12) returns "Mintegral", and passing that string to
        // getAdSourceFlag returns 12 again.
        switch (adSourceFlag) {
            case SOURCE_FLAG_ADMOB:
                adSourceName = ADMOB;
                break;
            case SOURCE_FLAG_MOPUB:
                adSourceName = MOPUB;
                break;
            case SOURCE_FLAG_IRONSOURCE:
                adSourceName = IRONSOURCE;
                break;
            case SOURCE_FLAG_FACEBOOK:
                adSourceName = FACEBOOK;
                break;
            case SOURCE_FLAG_UNITYADS:
                adSourceName = UNITYADS;
                break;
            case SOURCE_FLAG_APPLOVIN:
                adSourceName = APPLOVIN;
                break;
            case SOURCE_FLAG_VUNGLE:
                adSourceName = VUNGLE;
                break;
            case SOURCE_FLAG_INMOBI:
                adSourceName = INMOBI;
                break;
            case SOURCE_FLAG_FYBER:
                adSourceName = FYBER;
                break;
            case SOURCE_FLAG_LEADBOLT:
                adSourceName = LEADBOLT;
                break;
            case SOURCE_FLAG_FLURRY:
                adSourceName = FLURRY;
                break;
            case SOURCE_FLAG_MINTEGRAL:
                adSourceName = MINTEGRAL;
                break;
            case SOURCE_FLAG_GOOGLEDFP:
                adSourceName = GOOGLEDFP;
                break;
            case SOURCE_FLAG_CRITEO:
                adSourceName = CRITEO;
                break;
            case SOURCE_FLAG_SMAATO:
                adSourceName = SMAATO;
                break;
            case SOURCE_FLAG_STARTAPP:
                adSourceName = STARTAPP;
                break;
            case SOURCE_FLAG_TIKTOK:
                adSourceName = TIKTOK;
                break;
            case SOURCE_FLAG_TAPPX:
                adSourceName = TAPPX;
                break;
            case SOURCE_FLAG_BYTEDANCE:
                adSourceName = BYTEDANCE;
                break;
            case SOURCE_FLAG_GDTMOB:
                adSourceName = GDTMOB;
                break;
            case SOURCE_FLAG_KUAISHOU:
                adSourceName = KUAISHOU;
                break;
            case SOURCE_FLAG_ODEEO:
                adSourceName = ODEEO;
                break;
            case SOURCE_FLAG_TRITON:
                adSourceName = TRITON;
                break;
            case SOURCE_FLAG_HUAWEI:
                adSourceName = HUAWEI;
                break;
            case SOURCE_FLAG_SNAPCHAT:
                adSourceName = SNAPCHAT;
                break;
            case SOURCE_FLAG_OKSPIN:
                adSourceName = OKSPIN;
                break;
            case SOURCE_FLAG_PUBNATIVE:
                adSourceName = PUBNATIVE;
                break;
            default:
                break;
        }

        return adSourceName;
    }
}
