/*
 * Reads ad placement settings from Firebase Remote Config and hands them to the rest of the SDK
 * through one shared instance. init first checks whether the library is present and sets the
 * enable flag. fetchRCConfig then fetches and activates values. Later getters either read the
 * remote config on each call or read RCConfigEntity objects cached per placement. That cache and
 * the two id maps are filled only when isABTestThirdMediationBranch succeeds for a placement, so
 * the cache-based getters return null, false or 0 before then. While the config is unavailable,
 * most direct getters return a fixed default, and several report the state through FirebaseLog.
 */
package com.talvirio.sdk.rcconfig;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.ConfigCheckHelper;
import com.talvirio.sdk.e.j.LogUtil;
import com.talvirio.sdk.entity.RCConfigEntity;
import com.talvirio.sdk.j.ALog;
import com.talvirio.sdk.other.FirebaseLog;
import com.talvirio.sdk.utils.SpUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RCConfigManager {
    /**
     * Lazily created singleton, so every field below is shared by all callers of getInstance.
     */
    private static RCConfigManager instance;

    /**
     * Keys ending in an underscore are per-placement prefixes: the placement id is appended, so
     * "source_" with placement "p1" reads the key "source_p1". Keys without a trailing underscore
     * are read as they are.
     */
    private static final String RC_KEY_SOURCE_PREFIX = "source_";
    private static final String RC_KEY_APP_ID_PREFIX = "app_id_";
    private static final String RC_KEY_ADUNIT_ID_PREFIX = "adunit_id_";
    private static final String RC_KEY_PREBID_MOPUB_SUPPORT_PREFIX = "pb_mopub_";
    private static final String RC_KEY_PREBID_CRITEO_SUPPORT_PREFIX = "pb_criteo_";

    private static final String RC_KEY_NOX_BIDDING_LIMIT = "nox_pb_limit_";
    /**
     * A limit of 0 means no limit in isBiddingLimitOver. getBiddingLimit also falls back to it
     * when the remote value is empty or not a number.
     */
    private final static int DEFAULT_BIDDING_LIMIT = 0;

    private static final String RC_KEY_NOX_BIDDING = "nox_pb_";

    private static final String RC_KEY_DSP_REWARD_SHOW_NUM = "dsp_reward_show_num_";

    private static final String RC_KEY_FETCH_ALL = "nox_fetch_all_";
    private static final String RC_KEY_SP_CONFIG_CACHE_POLICY = "sp_config_cache_policy_";

    private static final String RC_KEY_TELNONO_BIDDING_LIMITED = "bidding_200_limited_";
    private static final String RC_KEY_OFFLINE_ENABLE = "offline_enable_";
    private static final String RC_KEY_REQUEST_OFFLINE_ALWAYS = "request_offline_always_";
    private static final String RC_KEY_SPECIAL_OFFLINE_PARAMS = "special_offline_params_";
    private static final String RC_KEY_SPECIAL_OFFLINE_ENABLE = "special_offline_enable_";
    private static final String RC_KEY_TEST_MODE_THIRD_ECPM = "test_mode_third_ecpm_";

    private static final String RC_KEY_APP_OPEN_ENABLE = "app_open_enable_";
    private static final String RC_KEY_APP_OPEN_TIMES = "app_open_times_";
    private static final String RC_KEY_APP_OPEN_INTERVAL = "app_open_interval_";
    private static final String RC_KEY_AD_EXPIRE_ENABLE = "ad_expire_enable_";
    private static final String RC_KEY_RTA_PKG_LIST = "nox_rta_pkg_list";
    private static final String RC_KEY_RTA_SHOW_TIMES = "nox_rta_show_times";
    private static final String RC_KEY_RTA_ENABLE = "nox_rta_enable_";

    private static final String RC_KEY_RTA_CHECK_APP = "nox_rta_app_check";
    private static final String RC_KEY_RTA_MATCH_FLAG = "nox_rta_match_flag";
    private static final String RC_KEY_RTA_MATCH_PKG = "nox_rta_match_pkg";

    private static final String RC_KEY_OPEN_TRADPLUS_TEST_MODE_GAID = "open_tradplus_test_mode_gaid";

    private static final String RC_KEY_REVENUE_SUMMARY_TIME = "revenue_summary_time";

    /**
     * These five keys fill topThreshold in this order, from index 0 for the 50 key to index 4 for
     * the 10 key.
     */
    private static final String RC_KEY_REVENUE_PERCENT_50 = "top50Threshold";
    private static final String RC_KEY_REVENUE_PERCENT_40 = "top40Threshold";
    private static final String RC_KEY_REVENUE_PERCENT_30 = "top30Threshold";
    private static final String RC_KEY_REVENUE_PERCENT_20 = "top20Threshold";
    private static final String RC_KEY_REVENUE_PERCENT_10 = "top10Threshold";

    private static final String RC_KEY_REVENUE_THRESHOLD = "revenueReportThreshold";

    private static final String RC_KEY_SHOW_BEFORE = "nox_bidding_load_before_show";

    private static final String RC_KEY_DEFAULT_ADMOB_ENABLE = "default_admob_enable_";

    private static final String RC_KEY_NATIVE_BANNER_ADUNIT_ID = "native_banner_adunit_id_";
    private static final String RC_KEY_NATIVE_BANNER_SOURCE = "native_banner_source_";
    private static final String RC_KEY_NATIVE_BANNER_APP_ID = "native_banner_app_id_";

    private static final String RC_KEY_USER_LAYER_ENABLE = "user_layer_enable_";
    private static final String RC_KEY_ADUNIT_ID_COMMON = "adunit_id_common_";
    private static final String RC_KEY_ADUNIT_ID_TOP = "adunit_id_top_";
    private static final String RC_KEY_ADUNIT_ID_HIGH = "adunit_id_high_";
    private static final String RC_KEY_ADUNIT_ID_MIDDLE = "adunit_id_middle_";
    private static final String RC_KEY_ADUNIT_ID_LOW = "adunit_id_low_";
    private static final String RC_KEY_BOUNDARY_TOP = "boundary_top_";
    private static final String RC_KEY_BOUNDARY_HIGH = "boundary_high_";
    private static final String RC_KEY_BOUNDARY_MIDDLE = "boundary_middle_";

    private static final String RC_KEY_LAYER_GO_UP_PERCENT = "layer_go_up_percent_";
    private static final String RC_KEY_LAYER_GO_DOWN_PERCENT_FIRST = "layer_go_down_percent_1_";
    private static final String RC_KEY_LAYER_GO_DOWN_PERCENT_SECOND = "layer_go_down_percent_2_";

    private static final String RC_KEY_NATIVE_SHOW_ON_BANNER_PLACEMENT = "native_show_on_banner_placement_";

    private static final int DEFAULT_FETCH_INTERVAL_SECONDS = 10;
    private static final int DEFAULT_FETCH_TIMEOUT_SECONDS = 10;

    private static final String RC_KEY_DSP_WEB_SHOW = "show_dsp_";

    private static final String RC_KEY_MAX_APS_ENABLE = "max_aps_enable_";

    private static final String RC_KEY_LOCAL_AD_ENABLE = "local_ad_enable_";

    private static final String RC_KEY_LOCAL_OFFLINE_PLACEMENT_ID = "offline_local_pid_";

    private static final String RC_KEY_BID_LOG_OPEN = "nox_bid_log_enable";
    private static final String RC_KEY_TRADPLUS_TEST_MODE_ENABLE = "tradplus_test_mode_enable";


    /**
     * Stays null when init finds the library missing or fails before the assignment. Every remote
     * read checks both this field and enable.
     */
    private FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Set true only after initRCConfig returns without throwing, so any failure during init leaves
     * it false.
     */
    private boolean enable = false;
    /**
     * Written only by getRTAConfig and parsed by getRTAShowLimitTimes. It is null until
     * getRTAConfig has run with the config available.
     */
    private String rtaShowTimeString;

    /**
     * Keeps the last value read, so getRevenueSummaryTime still uses it after the config becomes
     * unavailable.
     */
    private String revenueSummaryTime;

    /**
     * Returned directly by getRevenueTopThreshold. While the config is unavailable it keeps the
     * values of the last successful read, or zeros if there was none.
     */
    private double topThreshold[] = new double[5];

    /**
     * These three RTA values change only in getRTAConfig. The getters below return whatever that
     * method last stored.
     */
    private boolean checkTargetApp = false;
    private String rtaMatchFlag = null;
    private String rtaMatchPkg = null;

    /**
     * Keyed by placement id and filled only by saveConfig. A new save replaces the earlier entity,
     * and nothing removes entries.
     */
    private Map<String, RCConfigEntity> rcConfigEntityMap = new HashMap<>();
    /**
     * Maps an ad unit id back to its placement id, as written by saveRawPlacementIdMap.
     */
    private Map<String, String> rawPlacementIdMap = new HashMap<>();
    /**
     * Maps a placement id to the ad unit id that replaces it, as written by saveRealPlacementId.
     */
    private Map<String, String> realPlacementIdMap = new HashMap<>();

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static RCConfigManager getInstance() {
        if (null == instance) {
            instance = new RCConfigManager();
        }
        return instance;
    }

    /**
     * False until getRTAConfig reads a non-empty value for the check key.
     */
    public boolean isRTACheckApp(){
        return checkTargetApp;
    }

    public String getRTAMatchFlag(){
        return rtaMatchFlag;
    }

    public String getRTAMatchPkg(){
        return rtaMatchPkg;
    }

    /**
     * Probes for the remote config class first, so a host app without the library ends with enable
     * false instead of failing. Catching Error as well as Exception also covers linkage errors
     * raised while touching the library. FirebaseLog is initialised whichever branch ran.
     */
    public void init(Context context) {
        try {
            if (ConfigCheckHelper.slienceCheckIfPackageClassExist("com.google.firebase.remoteconfig.FirebaseRemoteConfig")) {
                firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                initRCConfig();
                enable = true;
            } else {
                enable = false;
            }
        } catch (Error error) {
            error.printStackTrace();
            enable = false;
        } catch (Exception e) {
            e.printStackTrace();
            enable = false;
        }
        FirebaseLog.getInstance().init(context);
    }

    /**
     * Sets a minimum fetch interval of 3600 seconds, so a fetchAndActivate within that window of
     * the last fetch can be served from cached values. The settings call is asynchronous and its
     * result is not awaited.
     */
    private void initRCConfig() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600).build();
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
    }

    /**
     * The listener may be null. When the config is unavailable, onFailed runs at once on the
     * calling thread. Otherwise exactly one callback runs when the task completes, on the main
     * thread by the task API's default. Success follows task.isSuccessful, not the Boolean result,
     * so a fetch that activated nothing new still counts as success.
     */
    public void fetchRCConfig(final OnConfigCompleteListener listener) {
        if (enable && null != firebaseRemoteConfig) {
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {

                    LogUtil.d("telnono", "firebase rc complete :" + task.isSuccessful());
                    if (task.isSuccessful()) {
                        if (null != listener) {
                            listener.onSuccess();
                        }
                    } else {
                        if (null != listener) {
                            listener.onFailed();
                        }
                    }

                }
            });
        } else {
            if (null != listener) {
                listener.onFailed();
            }
        }
    }

    /**
     * Copies the RTA values into fields for later getters. The check flag changes only for a
     * non-empty value, so an empty remote value keeps the previous flag. The match flag and
     * package are overwritten even with an empty string.
     */
    public void getRTAConfig() {
        if (enable && null != firebaseRemoteConfig) {
            rtaShowTimeString = firebaseRemoteConfig.getString(RC_KEY_RTA_SHOW_TIMES);

            String checkAppString = firebaseRemoteConfig.getString(RC_KEY_RTA_CHECK_APP);
            if (!TextUtils.isEmpty(checkAppString)) {
                checkTargetApp = "true".equals(checkAppString);
            }

            rtaMatchFlag = firebaseRemoteConfig.getString(RC_KEY_RTA_MATCH_FLAG);
            rtaMatchPkg = firebaseRemoteConfig.getString(RC_KEY_RTA_MATCH_PKG);
        } else {
            FirebaseLog.getInstance().trackRCState("RTA", 1);
        }
    }

    /**
     * Falls back to 5 when the stored string is null, empty or not an integer, because parseInt
     * throws and the exception is caught. For example "3" gives 3 and "abc" gives 5.
     */
    public int getRTAShowLimitTimes() {
        int showTimes = 5;
        try {
            showTimes = Integer.parseInt(rtaShowTimeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showTimes;
    }

    /**
     * Splits on semicolons and drops empty pieces, so "a;;b;" yields [a, b]. A value without a
     * semicolon is added whole. The list is built fresh on each call and is empty when the config
     * is unavailable or the key is empty.
     */
    public ArrayList<String> getRTACheckPkgs() {
        ArrayList<String> result = new ArrayList<>();
        if (enable && null != firebaseRemoteConfig) {
            String targetString = firebaseRemoteConfig.getString(RC_KEY_RTA_PKG_LIST);
            if (!TextUtils.isEmpty(targetString)) {
                if (targetString.contains(";")) {
                    String[] targets = targetString.split(";");
                    for (String tmpPkg : targets) {
                        if (!TextUtils.isEmpty(tmpPkg)) {
                            result.add(tmpPkg);
                        }
                    }
                } else {
                    result.add(targetString);
                }
            }
        } else {
            FirebaseLog.getInstance().trackRCState("RTA", 1);
        }
        return result;
    }

    /**
     * Refreshes the cached field only when the config is available. An empty value gives 1, and a
     * non-numeric value also gives 1 because the parse failure is caught. For example "24" returns
     * 24.
     */
    public int getRevenueSummaryTime() {
        if (enable && null != firebaseRemoteConfig) {
            revenueSummaryTime = firebaseRemoteConfig.getString(RC_KEY_REVENUE_SUMMARY_TIME);
            ALog.d("get revenue summary time:" + revenueSummaryTime);
        } else {
            FirebaseLog.getInstance().trackRCState("RevenueSummaryTime", 1);
        }

        if (TextUtils.isEmpty(revenueSummaryTime)) {
            return 1;
        }

        int defaultTime = 1;
        try {
            defaultTime = Integer.parseInt(revenueSummaryTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultTime;
    }

    /**
     * Returns the remote double, which the library gives as 0 for an unset key, and 0 when the
     * config is unavailable.
     */
    public double getRevenueThreshold(){
        if (enable && null != firebaseRemoteConfig) {
            return firebaseRemoteConfig.getDouble(RC_KEY_REVENUE_THRESHOLD);
        }else{
            FirebaseLog.getInstance().trackRCState("RevenueTopThreshold", 1);
            return 0.00d;
        }
    }

    /**
     * Returns the field itself, not a copy, so every caller shares one array and a write by one
     * caller changes what later callers see.
     */
    public double[] getRevenueTopThreshold() {
        if (enable && null != firebaseRemoteConfig) {
            double top50 = firebaseRemoteConfig.getDouble(RC_KEY_REVENUE_PERCENT_50);
            double top40 = firebaseRemoteConfig.getDouble(RC_KEY_REVENUE_PERCENT_40);
            double top30 = firebaseRemoteConfig.getDouble(RC_KEY_REVENUE_PERCENT_30);
            double top20 = firebaseRemoteConfig.getDouble(RC_KEY_REVENUE_PERCENT_20);
            double top10 = firebaseRemoteConfig.getDouble(RC_KEY_REVENUE_PERCENT_10);

            topThreshold[0] = top50;
            topThreshold[1] = top40;
            topThreshold[2] = top30;
            topThreshold[3] = top20;
            topThreshold[4] = top10;

            ALog.d("get revenue top threshold top50:" + top50 + ",top40:" + top40 + ",top30:" + top30 + ",top20:" + top20 + ",top10:" + top10);

        } else {
            FirebaseLog.getInstance().trackRCState("RevenueTopThreshold", 1);
        }
        return topThreshold;
    }

    /**
     * True only for the exact text "true". An empty or other value, or an unavailable config,
     * gives false.
     */
    public boolean isBidLogEnable() {
        if (enable && null != firebaseRemoteConfig) {
            String bidLogEnable = firebaseRemoteConfig.getString(RC_KEY_BID_LOG_OPEN);
            if (!TextUtils.isEmpty(bidLogEnable)) {
                return "true".equals(bidLogEnable);
            }
        }
        return false;
    }

    /**
     * The layer, boundary and percent getters up to getSecondLayerGoDownPercent look up the cache
     * with the id as given, without getRawPlacementId. They return null until
     * isABTestThirdMediationBranch has stored an entity for that id.
     */
    public String getCommonLayerAdUnitId(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getCommonLayerAdUnitId();
            }
        }
        return null;
    }

    public String getTopLayerAdUnitId(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getTopLayerAdUnitId();
            }
        }
        return null;
    }

    public String getHighLayerAdUnitId(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getHighLayerAdUnitId();
            }
        }
        return null;
    }

    public String getMiddleLayerAdUnitId(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getMiddleLayerAdUnitId();
            }
        }
        return null;
    }

    public String getLowLayerAdUnitId(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getLowLayerAdUnitId();
            }
        }
        return null;
    }

    /**
     * Boundaries come back as the raw strings read from the remote config; no parsing happens
     * here.
     */
    public String getTopBoundary(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getTopBoundary();
            }
        }
        return null;
    }

    public String getHighBoundary(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getHighBoundary();
            }
        }
        return null;
    }

    public String getMiddleBoundary(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getMiddleBoundary();
            }
        }
        return null;
    }

    /**
     * The percent values are also raw strings. A caller that needs a number must parse them and
     * handle null.
     */
    public String getLayerGoUpPercent(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getLayerGoUpPercent();
            }
        }
        return null;
    }

    public String getFirstLayerGoDownPercent(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getlayerGoDownPercentFirst();
            }
        }
        return null;
    }

    public String getSecondLayerGoDownPercent(String placementId) {
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getlayerGoDownPercentSecond();
            }
        }
        return null;
    }

    /**
     * Unlike the layer getters, this and the later cache getters first pass the id through
     * getRawPlacementId. Passing either a placement id or the ad unit id mapped to it therefore
     * finds the same entity.
     */
    public String getRCConfigSource(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getAdSource();
            }
        }
        return null;
    }

    public String getRCConfigAppId(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getAppId();
            }
        }
        return null;
    }

    public String getRCConfigAdUnitId(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getSourceId();
            }
        }
        return null;
    }

    public String getRCConfigMoPubPreBidPid(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getMopubPreBid();
            }
        }
        return null;
    }

    /**
     * Support means only that the stored pre-bid value is non-empty; its content is not checked.
     */
    public boolean isRCConfigMoPubPreBidSupport(String rawPlacementId) {
        String pid = getRCConfigMoPubPreBidPid(rawPlacementId);
        return !TextUtils.isEmpty(pid);
    }

    public String getRCConfigCriteoPreBidParams(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getCriteoPreBidParmas();
            }
        }
        return null;
    }

    public String getRCConfigCriteoPreBidAppId(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getCriteoPreBidAppId();
            }
        }
        return null;
    }

    public String getRCConfigCriteoPreBidAdUnitId(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getCriteoPreBidAdUnitId();
            }
        }
        return null;
    }

    /**
     * All three stored values must be non-empty. Each of the three calls repeats the id mapping
     * and cache lookup.
     */
    public boolean isRCConfigCriteoPreBidSupport(String placementId) {
        String preBidParams = getRCConfigCriteoPreBidParams(placementId);
        String preBidAppId = getRCConfigCriteoPreBidAppId(placementId);
        String preBidAdunitId = getRCConfigCriteoPreBidAdUnitId(placementId);

        return !TextUtils.isEmpty(preBidParams) && !TextUtils.isEmpty(preBidAppId) && !TextUtils.isEmpty(preBidAdunitId);
    }

    //telnono pre bid
    public boolean isRCConfigNoxBiddingEnable(String rawPlacementId) {
        // Returns false whenever no entity is cached for the mapped id, even if the remote key
        // itself is set.
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.isNoxPreBidEnable();
            }
        }
        return false;
    }

    public String getRCConfigNoxBiddingMoPubAppId(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getNoxPreBidMoPubAppId();
            }
        }
        return null;
    }

    public String getRCConfigNoxBiddingMoPubSourceId(String rawPlacementId) {
        rawPlacementId = getRawPlacementId(rawPlacementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getNoxPreBidMoPubSourceId();
            }
        }
        return null;
    }

    /**
     * Reads the flag from the cached entity after id mapping, not from the remote config, so it
     * stays false until that entity exists.
     */
    public boolean isOfflineEnable(String placementId){
        String rawPid = getRawPlacementId(placementId);
        if (rcConfigEntityMap.containsKey(rawPid)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPid);
            if (config != null) {
                return config.isOfflineEnable();
            }
        }
        return false;
    }

    /**
     * Reads the remote key on each call, with the placement id appended as given and no mapping.
     */
    public boolean isSPConfigCachePolicy(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String cachePolicyString = firebaseRemoteConfig.getString(RC_KEY_SP_CONFIG_CACHE_POLICY + placementId);
            if (!TextUtils.isEmpty(cachePolicyString)) {
                return cachePolicyString.equals("true");
            }
        }
        return false;
    }

    /**
     * Reads the same key as getLocalOfflinePid: any non-empty value turns the feature on, and that
     * value is also the base of the returned id.
     */
    public boolean isLocalOfflineAdEnable(String placementId){
        if(enable && null != firebaseRemoteConfig){
            String placementConfig = firebaseRemoteConfig.getString(RC_KEY_LOCAL_OFFLINE_PLACEMENT_ID + placementId);
            return !TextUtils.isEmpty(placementConfig);
        }else{
            FirebaseLog.getInstance().trackRCState("RTA", 1);
        }
        return false;
    }

    public boolean isMaxAPSEnable(String placementId){
        if(enable && null != firebaseRemoteConfig){
            String apsString = firebaseRemoteConfig.getString(RC_KEY_MAX_APS_ENABLE + placementId);
            if(!TextUtils.isEmpty(apsString)){
                return apsString.equals("true");
            }
        }
        return false;
    }

    /**
     * Appends "_floor" to the stored value, so "abc" becomes "abc_floor". Returns an empty string,
     * not null, when the key is empty or the config is unavailable.
     */
    public String getLocalOfflinePid(String placementId){
        if(enable && null != firebaseRemoteConfig){
            String localOfflineString = firebaseRemoteConfig.getString(RC_KEY_LOCAL_OFFLINE_PLACEMENT_ID + placementId);
            if(!TextUtils.isEmpty(localOfflineString)){
                return localOfflineString+"_floor";
            }
        }else{
            FirebaseLog.getInstance().trackRCState("RTA", 1);
        }
        return "";
    }

    /**
     * Defaults to 0 for an unavailable config, an empty value or a value that is not an integer.
     */
    public int getDspRewardShowNum(String placementId) {
        int result = 0;
        if (enable && null != firebaseRemoteConfig) {
            String showNumString = firebaseRemoteConfig.getString(RC_KEY_DSP_REWARD_SHOW_NUM + placementId);
            if (!TextUtils.isEmpty(showNumString)) {
                try {
                    result = Integer.parseInt(showNumString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * The state is reported only when the config is unavailable; an empty key just returns false.
     */
    public boolean isFetchAll(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String fetchAllString = firebaseRemoteConfig.getString(RC_KEY_FETCH_ALL + placementId);
            if (!TextUtils.isEmpty(fetchAllString)) {
                return "true".equals(fetchAllString);
            }
            return false;
        }
        FirebaseLog.getInstance().trackRCState("FetchAll", 1);
        return false;
    }

    /**
     * Checks for null rather than empty, but an empty string still gives false because it does not
     * equal "true".
     */
    public boolean isLocalAdEnable(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String localAdEnableString = firebaseRemoteConfig.getString(RC_KEY_LOCAL_AD_ENABLE + placementId);
            if (null != localAdEnableString) {
                return localAdEnableString.equals("true");
            }
        } else {
            FirebaseLog.getInstance().trackRCState("RTA", 1);
        }
        return false;
    }

    public boolean isTelnoNoBiddingLimited(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String biddingLimitedString = firebaseRemoteConfig.getString(RC_KEY_TELNONO_BIDDING_LIMITED + placementId);
            if (!TextUtils.isEmpty(biddingLimitedString)) {
                return biddingLimitedString.equals("true");
            }
        }
        return false;
    }

    public boolean isDefaultAdmob(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String defaultEnableString = firebaseRemoteConfig.getString(RC_KEY_DEFAULT_ADMOB_ENABLE + placementId);
            if (!TextUtils.isEmpty(defaultEnableString)) {
                return defaultEnableString.equals("true");
            }
        }
        return false;
    }

    /**
     * As in isLocalAdEnable, the null check leaves an empty value to fail the equals test and
     * return false.
     */
    public boolean isRequestOfflineAlways(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String alwaysRequestString = firebaseRemoteConfig.getString(RC_KEY_REQUEST_OFFLINE_ALWAYS + placementId);
            if (null != alwaysRequestString) {
                return alwaysRequestString.equals("true");
            }
        }
        return false;
    }

    /**
     * Uses the library's boolean parsing rather than comparing with "true", so other spellings the
     * library treats as true also count. An unset key gives false.
     */
    public boolean isSpecialOfflineEnable(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            return firebaseRemoteConfig.getBoolean(RC_KEY_SPECIAL_OFFLINE_ENABLE + placementId);
        } else {
            FirebaseLog.getInstance().trackRCState("SpecialOffline", 1);
        }
        return false;
    }

    /**
     * Parses the stored value as a JSON object and returns one field. An empty or malformed value
     * makes the JSONObject constructor throw, which is caught and gives null. A valid object
     * without the field gives an empty string from optString. For example {"adSource":"x"} gives
     * "x" for adSource and "" for adUnitId.
     */
    private String getSpecialOfflineParams(String placementId, String key) {
        if (enable && null != firebaseRemoteConfig) {
            String specialOfflineParamsString = firebaseRemoteConfig.getString(RC_KEY_SPECIAL_OFFLINE_PARAMS + placementId);

            try {
                JSONObject jsonObject = new JSONObject(specialOfflineParamsString);
                return jsonObject.optString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            FirebaseLog.getInstance().trackRCState("SpecialOffline", 1);
        }
        return null;
    }

    /**
     * These three wrappers differ only in the JSON field name they pass to
     * getSpecialOfflineParams.
     */
    public String getSpecialOfflineSource(String placementId) {
        return getSpecialOfflineParams(placementId, "adSource");
    }

    public String getSpecialOfflineSourceId(String placementId) {
        return getSpecialOfflineParams(placementId, "adUnitId");
    }

    public String getSpecialOfflineAppId(String placementId) {
        return getSpecialOfflineParams(placementId, "networkAppId");
    }

    /**
     * Returns the raw string, empty when unset, and null only when the config is unavailable. No
     * numeric parsing happens here.
     */
    public String getTestModeThirdEcpm(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String ecpmStr = firebaseRemoteConfig.getString(RC_KEY_TEST_MODE_THIRD_ECPM + placementId);
            return ecpmStr;
        }
        return null;
    }

    /**
     * Looks up the cache with the id exactly as given. The entity keeps this flag as a string, so
     * only the exact text "true" enables it.
     */
    public boolean isUserLayerEnable(String rawPlacementId) {
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null && !TextUtils.isEmpty(config.isUserLayerEnable())) {
                return config.isUserLayerEnable().equals("true");
            }
        }
        return false;
    }

    /**
     * Returns null rather than an empty string when nothing is set.
     */
    public String getOpenTradPlusTestModeGaid() {
        if (enable && null != firebaseRemoteConfig) {
            String openTestModeGaid = firebaseRemoteConfig.getString(RC_KEY_OPEN_TRADPLUS_TEST_MODE_GAID);
            if (!TextUtils.isEmpty(openTestModeGaid) && !openTestModeGaid.equals("")) {
                return openTestModeGaid;
            }
        }
        return null;
    }

    public boolean isTradPlusTestModeEnable() {
        if (enable && null != firebaseRemoteConfig) {
            String tradplusTestModeEnable = firebaseRemoteConfig.getString(RC_KEY_TRADPLUS_TEST_MODE_ENABLE);
            if (!TextUtils.isEmpty(tradplusTestModeEnable)) {
                return tradplusTestModeEnable.equals("true");
            }
        }
        return false;
    }

    /**
     * Maps the id first and returns 0 when no entity is cached; otherwise it returns the entity's
     * int value.
     */
    public int getAppOpenAdsTimes(String placementId) {
        String rawPlacementId = getRawPlacementId(placementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getAppOpenTimes();
            }
        }
        return 0;
    }

    public int getAppOpenAdsInterval(String placementId) {
        String rawPlacementId = getRawPlacementId(placementId);
        if (rcConfigEntityMap.containsKey(rawPlacementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(rawPlacementId);
            if (config != null) {
                return config.getAppOpenInterval();
            }
        }
        return 0;
    }

    /**
     * Reads the remote key directly with the id as given, so this can be true before any entity is
     * cached. The app-open flag stored in the entity is not consulted here.
     */
    public boolean isAppOpenAdsEnable(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String appOpenString = firebaseRemoteConfig.getString(RC_KEY_APP_OPEN_ENABLE + placementId);
            if (null != appOpenString) {
                return appOpenString.equals("true");
            }
        }
        return false;
    }

    public boolean isAdExpireEnable(String placementId) {
        if (enable && null != firebaseRemoteConfig) {
            String adExpireString = firebaseRemoteConfig.getString(RC_KEY_AD_EXPIRE_ENABLE + placementId);
            if (!TextUtils.isEmpty(adExpireString)) {
                return adExpireString.equals("true");
            }
        }
        return false;
    }

    /**
     * Cuts off a leading "native_banner_" prefix, which is 14 characters, so "native_banner_p1"
     * and "p1" reach the same entity. The id is not passed through getRawPlacementId. placementId
     * must not be null, since startsWith is called on it.
     */
    public String getRCConfigNativeBannerAdUnitId(String placementId) {
        if (placementId.startsWith("native_banner_")) {
            placementId = placementId.substring(14);
        }
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getNativeBannerAdUnitId();
            }
        }
        return null;
    }

    public String getRCConfigNativeBannerSource(String placementId) {
        if (placementId.startsWith("native_banner_")) {
            placementId = placementId.substring(14);
        }
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getNativeBannerSource();
            }
        }
        return null;
    }

    public String getRCConfigNativeBannerAppId(String placementId) {
        if (placementId.startsWith("native_banner_")) {
            placementId = placementId.substring(14);
        }
        if (rcConfigEntityMap.containsKey(placementId)) {
            RCConfigEntity config = rcConfigEntityMap.get(placementId);
            if (config != null) {
                return config.getNativeBannerAppId();
            }
        }
        return null;
    }

    /**
     * Defaults to true when the config is unavailable, but to false when the config is available
     * and the key is unset, since getBoolean then returns false.
     */
    public boolean isBiddingLoadBeforeShow() {
        if (enable && null != firebaseRemoteConfig) {
            return firebaseRemoteConfig.getBoolean(RC_KEY_SHOW_BEFORE);
        } else {
            FirebaseLog.getInstance().trackRCState("RTA", 1);
        }
        return true;
    }

    /**
     * Case-insensitive, so "telnono" and "TELNONO" also select this branch.
     */
    public boolean isABTestTelnonoBranch(String rawPlacementId) {
        return "Telnono".equalsIgnoreCase(getRCConfigSource(rawPlacementId));
    }

    /**
     * True when no other source is configured; otherwise isFetchAll decides. For example, an empty
     * source gives true. Source "other" with fetch-all "true" gives true, and with an empty
     * fetch-all gives false.
     */
    public boolean isNeedRequestNoxMediation(String placementId){
        if(!isNeedRequestThirdMediation(placementId)){
            return true;
        }else{
            return isFetchAll(placementId);
        }
    }

    /**
     * False while the config is unavailable. Any non-empty source other than exactly "Telnono"
     * counts as third-party, and this comparison is case-sensitive.
     */
    public boolean isNeedRequestThirdMediation(String placementId){
        if(enable && null != firebaseRemoteConfig){
            String source = firebaseRemoteConfig.getString(RC_KEY_SOURCE_PREFIX + placementId);
            if(!TextUtils.isEmpty(source) && !"Telnono".equals(source)){
                return true;
            }
        }
        return false;
    }

    /**
     * Reads every per-placement key fresh, logs part of them, and caches an entity only when
     * source, app id and ad unit id are all non-empty. A false return leaves any entity cached by
     * an earlier call in place. State 1 is reported when the config is unavailable, 2 when a
     * required value is empty, and 3 when a read or the save throws.
     */
    public boolean isABTestThirdMediationBranch(String rawPlacementId) {
        if (enable && null != firebaseRemoteConfig) {
            try {
                String source = firebaseRemoteConfig.getString(RC_KEY_SOURCE_PREFIX + rawPlacementId);
                String appId = firebaseRemoteConfig.getString(RC_KEY_APP_ID_PREFIX + rawPlacementId);
                String adUnitId = firebaseRemoteConfig.getString(RC_KEY_ADUNIT_ID_PREFIX + rawPlacementId);
                String nativeBannerAdUnitId = firebaseRemoteConfig.getString(RC_KEY_NATIVE_BANNER_ADUNIT_ID + rawPlacementId);
                String nativeBannerSource = firebaseRemoteConfig.getString(RC_KEY_NATIVE_BANNER_SOURCE + rawPlacementId);
                String nativeBannerAppId = firebaseRemoteConfig.getString(RC_KEY_NATIVE_BANNER_APP_ID + rawPlacementId);
                String moPubPreBid = firebaseRemoteConfig.getString(RC_KEY_PREBID_MOPUB_SUPPORT_PREFIX + rawPlacementId);
                String criteoPreBid = firebaseRemoteConfig.getString(RC_KEY_PREBID_CRITEO_SUPPORT_PREFIX + rawPlacementId);
                String telnoNoPreBid = firebaseRemoteConfig.getString(RC_KEY_NOX_BIDDING + rawPlacementId);
                String offlineConfigString = firebaseRemoteConfig.getString(RC_KEY_OFFLINE_ENABLE + rawPlacementId);
                String appOpenEnableString = firebaseRemoteConfig.getString(RC_KEY_APP_OPEN_ENABLE + rawPlacementId);
                String appOpenTimes = firebaseRemoteConfig.getString(RC_KEY_APP_OPEN_TIMES + rawPlacementId);
                String appOpenInterval = firebaseRemoteConfig.getString(RC_KEY_APP_OPEN_INTERVAL + rawPlacementId);
                String userLayerEnableString = firebaseRemoteConfig.getString(RC_KEY_USER_LAYER_ENABLE + rawPlacementId);
                String commonLayerAdunitIdString = firebaseRemoteConfig.getString(RC_KEY_ADUNIT_ID_COMMON + rawPlacementId);
                String topLayerAdunitIdString = firebaseRemoteConfig.getString(RC_KEY_ADUNIT_ID_TOP + rawPlacementId);
                String highLayerAdunitIdString = firebaseRemoteConfig.getString(RC_KEY_ADUNIT_ID_HIGH + rawPlacementId);
                String middleLayerAdunitIdString = firebaseRemoteConfig.getString(RC_KEY_ADUNIT_ID_MIDDLE + rawPlacementId);
                String lowLayerAdunitIdString = firebaseRemoteConfig.getString(RC_KEY_ADUNIT_ID_LOW + rawPlacementId);
                String topBoundaryString = firebaseRemoteConfig.getString(RC_KEY_BOUNDARY_TOP + rawPlacementId);
                String highBoundaryString = firebaseRemoteConfig.getString(RC_KEY_BOUNDARY_HIGH + rawPlacementId);
                String middleBoundaryString = firebaseRemoteConfig.getString(RC_KEY_BOUNDARY_MIDDLE + rawPlacementId);

                String upPercent = firebaseRemoteConfig.getString(RC_KEY_LAYER_GO_UP_PERCENT + rawPlacementId);
                String firstDown = firebaseRemoteConfig.getString(RC_KEY_LAYER_GO_DOWN_PERCENT_FIRST + rawPlacementId);
                String secondDown = firebaseRemoteConfig.getString(RC_KEY_LAYER_GO_DOWN_PERCENT_SECOND + rawPlacementId);

                String rtaEnable = firebaseRemoteConfig.getString(RC_KEY_RTA_ENABLE + rawPlacementId);

                LogUtil.d("telnono", "pid:"+rawPlacementId+"source:" + source + ",appId:" + appId + ",adUnitId:" + adUnitId + ",MoPubPreBid:" + moPubPreBid + ",CriteoPreBid:" + criteoPreBid + ",noxPreBid:" + telnoNoPreBid + ",offlineEnable:" + offlineConfigString + ",appOpenEnable:" + appOpenEnableString + ",appOpenTimes:" + appOpenTimes + ",appOpenInterval:" + appOpenInterval);

                FirebaseLog.getInstance().trackRCResult(rawPlacementId, source, appId, adUnitId, moPubPreBid, criteoPreBid, telnoNoPreBid, offlineConfigString, appOpenEnableString, appOpenTimes, appOpenInterval);

                // The banner, layer, percent and RTA values are optional here and may reach the
                // entity as empty strings.
                if (TextUtils.isEmpty(source) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(adUnitId)) {
                    FirebaseLog.getInstance().trackRCState(rawPlacementId, 2);
                    return false;
                }
                // saveConfig also updates the id maps, so it must run before the mapped getters
                // are used for this placement.
                saveConfig(rawPlacementId, source, appId, adUnitId, nativeBannerAdUnitId, nativeBannerSource, nativeBannerAppId, moPubPreBid, criteoPreBid, telnoNoPreBid, offlineConfigString, appOpenEnableString, appOpenTimes, appOpenInterval,rtaEnable,userLayerEnableString,commonLayerAdunitIdString,topLayerAdunitIdString,highLayerAdunitIdString,middleLayerAdunitIdString,lowLayerAdunitIdString,topBoundaryString,highBoundaryString,middleBoundaryString,upPercent,firstDown,secondDown);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseLog.getInstance().trackRCState(rawPlacementId, 3);
                return false;
            }
        } else {
            FirebaseLog.getInstance().trackRCState(rawPlacementId, 1);
        }
        return false;
    }

    /**
     * A limit of 0, which is also the default, means no limit. The count read under
     * "telnono_bidding_times_" plus the placement id is compared to the limit. Only a call that
     * stays under the limit passes back the count plus one. With limit 3 and a starting count of
     * 0, the first three calls return false and every later call returns true.
     */
    public boolean isBiddingLimitOver(Context context, String placementId) {
        // The limit is read from the remote config on every call, so a changed remote value takes
        // effect at once against the saved count.
        int biddingLimit = getBiddingLimit(placementId);
        if (biddingLimit == 0) {
            return false;
        }
        int biddingTime = SpUtil.getInt(context, "telnono_bidding_times_" + placementId, 0);
        ALog.d("[RCConfigManager] work for " + placementId + ",bidding limit times:" + biddingLimit + ",saved bidding times:" + biddingTime);
        if (biddingTime >= biddingLimit) {
            return true;
        }
        SpUtil.putInt(context, "telnono_bidding_times_" + placementId, (biddingTime + 1));
        return false;
    }

    public boolean isNativeShowOnBannerPlacement(String placementId) {
        if (null != firebaseRemoteConfig && enable) {

            if (placementId.startsWith("native_banner_")) {
                placementId = placementId.substring(14);
            }

            String nativeShowOnBannerString = firebaseRemoteConfig.getString(RC_KEY_NATIVE_SHOW_ON_BANNER_PLACEMENT + placementId);
            if (!TextUtils.isEmpty(nativeShowOnBannerString)) {
                return "true".equals(nativeShowOnBannerString);
            }

        }
        return false;
    }

    /**
     * An empty or non-numeric value makes parseInt throw, which is caught and leaves 0, the
     * no-limit value. A negative number is returned as is, and isBiddingLimitOver then reports
     * every call as over, since the saved count starts at 0 and only grows.
     */
    public int getBiddingLimit(String placementId) {
        int biddingLimit = DEFAULT_BIDDING_LIMIT;

        if (null != firebaseRemoteConfig && enable) {
            String biddingLimitString = firebaseRemoteConfig.getString(RC_KEY_NOX_BIDDING_LIMIT + placementId);
            try {
                biddingLimit = Integer.parseInt(biddingLimitString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return biddingLimit;
    }

    /**
     * 根据rc中的值，重直placementId对应的值，在此有一个placementId重映射功能。主要对应于多层代码。
     */
    private void saveConfig(String placementId, String config_source, String config_appid, String config_adunitId,
                            String config_bannerAdunitId, String config_bannerSource, String config_bannerAppid,
                            String config_moPubPreBid, String config_criteoPreBid, String config_noxPreBid,
                            String configEnable, String appOpenEnable, String appOpenTimes, String appOpenInterval,
                            String rtaEnable,String userLayerEnable,
                            String commonLayerAdUnitId,String topLayerAdUnitId,String highLayerAdUnitId,
                            String middleLayerAdUnitId,String lowLayerAdUnitId,String topBoundary,
                            String highBoundary,String middleBoundary,String layerGoUpPercent,
                            String layerGoDownPercent1st,String layerGoDownPercent2st){
        // The new entity replaces any earlier one for this id. It must be stored before
        // saveRealPlacementId, which reads the source and ad unit id back through the cache.
        RCConfigEntity entity = new RCConfigEntity(placementId,config_source,config_appid,config_adunitId,
                config_bannerAdunitId,config_bannerSource,config_bannerAppid,config_moPubPreBid,
                config_criteoPreBid,config_noxPreBid,configEnable,appOpenEnable,appOpenTimes,appOpenInterval,
                rtaEnable,userLayerEnable,commonLayerAdUnitId,topLayerAdUnitId,highLayerAdUnitId,
                middleLayerAdUnitId,lowLayerAdUnitId,topBoundary,highBoundary,middleBoundary,
                layerGoUpPercent,layerGoDownPercent1st,layerGoDownPercent2st);
        rcConfigEntityMap.put(placementId,entity);
        saveRealPlacementId(placementId);
        // Only source, app id and ad unit id are reported as user properties; the other values
        // stay local to the entity.
        FirebaseLog.getInstance().setUserProperty(placementId, RC_KEY_SOURCE_PREFIX + placementId, config_source);
        FirebaseLog.getInstance().setUserProperty(placementId, RC_KEY_APP_ID_PREFIX + placementId, config_appid);
        FirebaseLog.getInstance().setUserProperty(placementId, RC_KEY_ADUNIT_ID_PREFIX + placementId, config_adunitId);
    }

    /**
     * For the isABTestTelnonoBranch source with a non-empty ad unit id, the ad unit id becomes the
     * real id and the mapping runs in both directions. With placement "p1" and ad unit "u9",
     * getRealSSPPlacementId("p1") gives "u9" and getRawPlacementId("u9") gives "p1". For other
     * sources no mapping is added.
     */
    private void saveRealPlacementId(String placementId) {
        String adunitId = getRCConfigAdUnitId(placementId);
        if (isABTestTelnonoBranch(placementId) && !TextUtils.isEmpty(adunitId)) {
            saveRawPlacementIdMap(placementId, adunitId);
            // Entries are only added here and never removed, so a mapping from an earlier save
            // stays after the source changes to another value.
            realPlacementIdMap.put(placementId, adunitId);
        }
    }

    /**
     * The second argument becomes the key and the first the value. saveRealPlacementId passes the
     * placement id first and the ad unit id second, so this map goes from ad unit id back to
     * placement id.
     */
    public void saveRawPlacementIdMap(String realPlacementId, String placementId) {
        rawPlacementIdMap.put(placementId, realPlacementId);
    }

    /**
     * Returns the mapped placement id when one exists and is non-empty, and otherwise the input
     * unchanged, so ids never mapped pass straight through. With "u9" mapped to "p1", "u9" gives
     * "p1" and "p2" gives "p2".
     */
    public String getRawPlacementId(String placementId) {
        if (rawPlacementIdMap.containsKey(placementId)) {
            String realPlacementId = rawPlacementIdMap.get(placementId);
            if (!TextUtils.isEmpty(realPlacementId)) {
                return realPlacementId;
            }
        }
        return placementId;
    }

    /**
     * Works in the opposite direction to getRawPlacementId, from placement id to ad unit id, and
     * passes unknown ids through the same way.
     */
    public String getRealSSPPlacementId(String placementId) {
        if (realPlacementIdMap.containsKey(placementId)) {
            String realId = realPlacementIdMap.get(placementId);
            if (!TextUtils.isEmpty(realId)) {
                return realId;
            }
        }
        return placementId;
    }

}
