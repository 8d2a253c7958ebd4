/*
 * Fetches the remote SDK configuration, indexes its placements, products and per-page placement
 * order into in-memory maps, and answers lookups and price updates against those maps.
 * requestServerConfig sends the app id, parses the reply into an SDKConfigBean and passes it to
 * saveConfigInfo, which fills the maps; on a network failure with a listener it retries on the
 * main looper with a growing delay. Every lookup reads these maps, so results are empty or null
 * until a configuration has been saved. updatePlacementInfo later writes store prices and names
 * into the ProductBean objects those maps hold.
 */
package com.telnono.noxpayplus.iaplib.config;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telnono.noxpayplus.iaplib.PaySdk;
import com.telnono.noxpayplus.iaplib.config.entity.PagePlaceSortEntity;
import com.telnono.noxpayplus.iaplib.config.entity.PlacementEntity;
import com.telnono.noxpayplus.iaplib.config.entity.ProductBean;
import com.telnono.noxpayplus.iaplib.config.entity.SDKConfigBean;
import com.telnono.noxpayplus.iaplib.network.NetworkBase;
import com.telnono.noxpayplus.iaplib.network.SDKBaseCallBack;
import com.telnono.noxpayplus.iaplib.network.service.SDKService;
import com.telnono.noxpayplus.iaplib.utils.MathUtils;
import com.telnono.noxpayplus.iaplib.utils.SDKLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigManager {
    private static final String TAG = "[ConfigManager]";
    private static ConfigManager instance;

    /**
     * Replaced with a new main-looper Handler on every retry and used only to post retries.
     */
    private Handler handler;

    /**
     * Placement key to that placement's commodity; a value is null when its placement has no
     * commodity.
     */
    private Map<String, ProductBean> products = new HashMap<>();
    /**
     * Placement key to the full PlacementEntity, filled in the same loop as products.
     */
    private Map<String, PlacementEntity> placements = new HashMap<>();
    /**
     * Page key to its known placements, in configured order.
     */
    private Map<String, LinkedList<PlacementEntity>> pagePlaceEntities = new HashMap<>();
    /**
     * Page key to the kept placement keys, index-aligned with pagePlaceEntities;
     * getGroupPlacementInfos reads this map.
     */
    private Map<String, LinkedList<String>> pagePlacePlacements = new HashMap<>();
    private SDKConfigBean sdkConfigInfo;
    private ProductIdsBucket productIdsBucket;
    /**
     * Retry delay in seconds; it starts at 0, doubles after each retry fires and is kept across
     * calls.
     */
    private int requestServerConfigRetryperiod = 0;
    /**
     * Placement keys that did not match in the first updatePlacementInfo call; later calls search
     * and drain only this list.
     */
    private List<String> updateTempPlacementList=new ArrayList<>();


    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }
    /**
     * 拉取解析服务配置，用于获取需要展示的商品信息，激活拉取失败后的重试方案
     * @param appId
     * @param configUpdateListener
     */
    public void requestServerConfig(String appId, OnConfigUpdateListener configUpdateListener) {
        // The body is parsed and saved before onSuccess, so the listener already sees the new
        // maps. Parse or save errors report onFailed with code -1 and are not retried; network
        // failures report the server's code and retry only when a listener was given.
        SDKLog.log(TAG, "requestServerConfig start -- appId:" + appId);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", appId);
        // params goes through NetworkBase.paramEncrypt before the request is built, so whatever
        // that call does to the map is what gets sent.
        NetworkBase.paramEncrypt(params);
        // The sandbox flag in the pay options picks which of two base hosts the request path is
        // appended to.
        String serviceUrl = PaySdk.getInstance().getPayOptions().isSandbox() ? "https://sandbox.pay.example" : "https://config.pay.example";

        NetworkBase.createService(SDKService.class).getSDKConfig(serviceUrl.concat("/material/obtain/listMaterial"),params).enqueue(new SDKBaseCallBack<SDKConfigBean>() {
            @Override
            public void onSuccess(String body) {
                SDKLog.log(TAG, "requestServerConfig onSuccess body:" + body);
                try {
                    Gson gson = new Gson();
                    // A null result, which Gson gives for an empty body, makes saveConfigInfo
                    // throw, and the catch below reports that as onFailed(-1).
                    SDKConfigBean configBean = gson.fromJson(body, SDKConfigBean.class);
                    saveConfigInfo(configBean);
                    if (configUpdateListener != null) {
                        configUpdateListener.onSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (configUpdateListener != null) {
                        configUpdateListener.onFailed(-1, e.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String message) {
                super.onFail(code, message);
                SDKLog.log(TAG, "requestServerConfig onFail code:" + code + ",message:" + message);
                if (configUpdateListener != null) {
                    configUpdateListener.onFailed(code, message);
                    // The retry follows the failure report, so a listener can get onFailed several
                    // times before an eventual onSuccess.
                    requestServerConfigRetry(appId,configUpdateListener);
                }
            }
        });
    }

    //服务器解析信息拉取失败后重试策略
    private void requestServerConfigRetry(String appId, OnConfigUpdateListener configUpdateListener) {
       SDKLog.log(TAG,"request server config retry start");
       handler=new Handler(Looper.getMainLooper());
       // The delay is read when postDelayed is called, before the runnable doubles it: the first
       // retry runs after 0 s and leaves the period at 2, the next waits 2 s and leaves 4, then 4
       // s, 8 s and so on. Because run calls requestServerConfig, each further failure schedules
       // the next retry itself.
       handler.postDelayed(new Runnable() {
           @Override
           public void run() {
               SDKLog.log(TAG,"request server config retry");
               requestServerConfig(appId, configUpdateListener);
               // Lifts the period off zero so doubling can grow it: 0 becomes 1, then 2.
               if (requestServerConfigRetryperiod==0){
                   requestServerConfigRetryperiod=1;
               }
               requestServerConfigRetryperiod*=2;
           }
       },requestServerConfigRetryperiod*1000);//0秒后首次重试，之后重试间隔逐次翻倍
    }

    /**
     * 解析服务器下发的配置信息，并保存
     * @param sdkConfigInfo
     */
    private void saveConfigInfo(SDKConfigBean sdkConfigInfo) {
        // The bean is stored before it is read, so a null bean leaves sdkConfigInfo null and
        // throws on the next line.
        this.sdkConfigInfo = sdkConfigInfo;
        ArrayList<PlacementEntity> placementList = sdkConfigInfo.getPlacementList();
        // Entries are put by placement key without clearing the maps first, so a later
        // configuration overwrites matching keys and leaves other keys from earlier ones in place.
        if (placementList != null && placementList.size() > 0) {
            for (PlacementEntity placementEntity : placementList) {
                String placementKey = placementEntity.getPlacementKey();
                ProductBean commodity = placementEntity.getCommodity();
                products.put(placementKey, commodity);
                placements.put(placementKey, placementEntity);
            }
        }
        // This loop must follow the placement loop above, because it resolves page ids through
        // placements.
        ArrayList<PagePlaceSortEntity> pagePlaceSort = sdkConfigInfo.getPagePlaceSort();
        if (pagePlaceSort != null && pagePlaceSort.size() > 0) {
            for (PagePlaceSortEntity entity : pagePlaceSort) {
                String pageKey = entity.getPageKey();
                // Pages without a key are skipped and get no entry at all.
                if (TextUtils.isEmpty(pageKey)) {
                    continue;
                }
                ArrayList<String> placementList1 = entity.getPlacementList();

                LinkedList<PlacementEntity> placementEntities = new LinkedList<>();
                LinkedList<String> strings=new LinkedList<>();
                // Only non-empty ids already present in placements are kept, in listed order, so
                // both lists stay index-aligned and unknown ids drop out. Example: listed [a, "",
                // b] with only a indexed gives [a] in both lists; a page with no ids still gets
                // two empty lists.
                if (placementList1 != null && placementList1.size() > 0) {
                    for (int i = 0; i < placementList1.size(); i++) {
                        String s = placementList1.get(i);
                        if (!TextUtils.isEmpty(s) && placementList1.contains(s)) {
                            PlacementEntity placementEntity = placements.get(s);
                            if (placementEntity != null) {
                                placementEntities.add(placementEntity);
                                strings.add(s);
                            }
                        }
                    }
                }
                // Replaces any earlier lists stored for the same page key.
                pagePlaceEntities.put(pageKey, placementEntities);
                pagePlacePlacements.put(pageKey,strings);
            }
        }
    }

    public SDKConfigBean getSdkConfigInfo() {
        return sdkConfigInfo;
    }

    /**
     * Returns the raw list of the last parsed configuration, not the placements map, so it is null
     * before any configuration and can hold fewer entries than the maps after several.
     */
    public ArrayList<PlacementEntity> getAllPlacements() {
        if (sdkConfigInfo == null) {
            return null;
        }
        return sdkConfigInfo.getPlacementList();
    }

    /**
     * Returns the live map, so changes made through it alter what every lookup here sees.
     */
    public Map<String, ProductBean> getAllPlacementIncludedProducts() {
        return products;
    }

    /**
     * Keeps non-null products having an icon or load entry with a non-empty url; the list is new
     * each call, empty rather than null when nothing qualifies, with one entry per placement
     * holding such a product.
     */
    public List<ProductBean> getAllIncludedMaterialProducts() {
        List<ProductBean> materialProducts=new ArrayList<>();
        if (products!=null&&products.size()>0){
            Collection<ProductBean> values = products.values();
            for (ProductBean product : values) {
                if (product!=null){
                    if ((product.getIcon()!=null&&!TextUtils.isEmpty(product.getIcon().getUrl()))||(product.getLoad()!=null&& !TextUtils.isEmpty(product.getLoad().getUrl()))){
                        materialProducts.add(product);
                    }
                }
            }
        }
        return materialProducts;
    }

    //todo：可优化到服务器解析成功后获取IDs
    public ProductIdsBucket getAllIncludedProductsIds() {
        // Rebuilds both id lists from products on every call and stores them into the one shared
        // bucket, so buckets returned earlier see the new lists too. Products without a commodity
        // key are skipped and duplicate keys are kept, one per placement. Example: key A with type
        // 9 and key B with type 1 give subs [A] and in-app [B].
        ArrayList<String> inappIds=new ArrayList<>();
        ArrayList<String> subIds= new ArrayList<>();
        if (products != null && products.size() > 0) {
            SDKLog.log(TAG,"getAllIncludedProductsIds products:"+products);
            for (ProductBean productBean : products.values()) {
                SDKLog.log(TAG,"getAllIncludedProductsIds productBean:"+productBean);
                if (productBean != null) {
                    String productId = productBean.getCommodityKey();
                    int commodityType = productBean.getCommodityType();
                    if (!TextUtils.isEmpty(productId))
                        {
                            SDKLog.log(TAG,"getAllIncludedProductsIds productId:"+productId);
                            if (commodityType==8||commodityType==9||commodityType==10)//8、9、10为订阅类商品
                                {
                                    subIds.add(productId);
                                }
                            else
                                {
                                    inappIds.add(productId);//其余为一次性支付
                                }
                        }

                }
            }
        }
        // Created once and reused; only its two lists are replaced.
        if (productIdsBucket==null){
            productIdsBucket=new ProductIdsBucket();
        }
        productIdsBucket.setInappProductIds(inappIds);
        SDKLog.log(TAG,"getAllIncludedProductsIds inapp Ids:"+inappIds);

        productIdsBucket.setSubsProductIds(subIds);
        SDKLog.log(TAG,"getAllIncludedProductsIds subs Ids:"+subIds);


        return productIdsBucket;
    }

    /**
     * Keyed by placement key, not product id; a placement stored without a commodity also returns
     * null.
     */
    public ProductBean getProduct(String placementKey) {
        if (products.containsKey(placementKey)) {
            return products.get(placementKey);
        } else {
            return null;
        }
    }

    /**
     * Linear scan returning the first value whose commodity key equals productId, in the map's
     * unspecified order. Null values are skipped; a null productId throws inside the try and ends
     * the search with null.
     */
    public ProductBean getProductByThirdGoodsId(String productId) {
        try {
            Collection<ProductBean> values = products.values();
            for (ProductBean value : values) {
                if (value != null && productId.equals(value.getCommodityKey())) {
                    return value;
                }
            }
        }catch (Exception | Error e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same scan as getProductByThirdGoodsId but returns the placement key; null values are skipped
     * and an empty productId gives null without throwing. When several placements sell one
     * product, which key comes back depends on HashMap order.
     */
    public String getPlacementIdByThirdGoodsId(String productId) {
        try {
            Set<String> keySet = products.keySet();
            for (String s : keySet) {
                 ProductBean value = products.get(s);
                if (!TextUtils.isEmpty(productId)&&value!=null){
                    if (productId.equals(value.getCommodityKey())) {
                        return s;
                    }
                }
            }
        }catch (Exception | Error e){
            e.printStackTrace();
        }
        return null;
    }

    public PlacementEntity getPlacementInfo(String placementKey) {
        if (placements.containsKey(placementKey)) {
            return placements.get(placementKey);
        } else {
            return null;
        }
    }

    /**
     * Resolves the page's stored keys through placements on each call, so later edits to those
     * entries show up; returns null, never an empty list, when the page is unknown or has no
     * placements, and otherwise a new list each time.
     */
    public LinkedList<PlacementEntity> getGroupPlacementInfos(String pageKey) {
        if (pagePlacePlacements.containsKey(pageKey)) {
            LinkedList<String> entities = pagePlacePlacements.get(pageKey);
            if (entities != null && entities.size() > 0) {
                LinkedList<PlacementEntity> goodsBeans = new LinkedList<>();
                for (int i = 0; i < entities.size(); i++) {
                    goodsBeans.add(getPlacementInfo(entities.get(i)));
                }
                return goodsBeans;
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Copies store details for one product onto the ProductBean of every placement whose commodity
     * key equals productId, in two modes chosen by updateTempPlacementList. When it is empty, all
     * placements are scanned, matches are updated and each non-matching key is saved to it;
     * otherwise only saved keys are scanned, and each match is updated and removed. Example: p1
     * sells A and p2 sells B; updating A changes p1 and saves p2, then updating B finds p2, changes
     * it and empties the list.
     */
    public void updatePlacementInfo(String skuTitle, String productId, String skuPriceMicro, String currency, String skuFormattedPrice, long priceAmountMicros) {
        SDKLog.log(TAG, "updatePlacementInfo skuName:" + skuTitle + ",skuId:" + productId + ",currency:" + currency + ",skuFormattedPrice:" + skuFormattedPrice);
        if (updateTempPlacementList==null||updateTempPlacementList.size()==0){
            Set<String> keySet = placements.keySet();
            for (String s : keySet) {
                PlacementEntity value = placements.get(s);
                String skuId=null;
                if (value != null) {
                    ProductBean productBean=value.getCommodity();
                    if(productBean!=null){
                        skuId=productBean.getCommodityKey();
                    }
                    if (skuId != null &&skuId.equals(productId)) {
                        if ((productBean!=null)){
                            // skuPriceMicro is divided by 1000000 through MathUtils.div with scale
                            // 2, and the pattern 0.00# always shows at least two decimals, so a
                            // quotient of 5 becomes 5.00 and 4.99 stays 4.99.
                            productBean.setProductPrice(new DecimalFormat("0.00#").format(MathUtils.div(skuPriceMicro, "1000000", 2)));
                            productBean.setProductCurrency(currency);
                            productBean.setProductName(skuTitle);
                            productBean.setFormattedPrice(skuFormattedPrice);
                            productBean.setProductPriceAmountMicros(priceAmountMicros);
                            SDKLog.log(TAG, "updatePlacementInfo empty change , skuId:" + skuId);
                        }
                        // Matched keys skip the add below, so only unmatched placements, including
                        // those without an entity or commodity, are saved for later calls.
                        continue;
                    }
                }
                // 未匹配到的广告位暂存，供后续商品信息更新时查找
                updateTempPlacementList.add(s);
            }
        }else{
            // Loops over a copy so that the removal below never touches the list being iterated.
            List<String> list=new ArrayList<>();
            list.addAll(updateTempPlacementList);
            for (String key : list) {
                PlacementEntity value = placements.get(key);
                String skuId=null;
                if (value != null&&!TextUtils.isEmpty(key)) {
                    ProductBean productBean=value.getCommodity();
                    if(productBean!=null){
                        skuId=productBean.getCommodityKey();
                    }
                    if (skuId != null &&skuId.equals(productId)) {
                        if ((productBean!=null)){
                            productBean.setProductPrice(new DecimalFormat("0.00#").format(MathUtils.div(skuPriceMicro, "1000000", 2)));
                            productBean.setProductCurrency(currency);
                            productBean.setProductName(skuTitle);
                            productBean.setFormattedPrice(skuFormattedPrice);
                            productBean.setProductPriceAmountMicros(priceAmountMicros);
                            updateTempPlacementList.remove(key);
                            SDKLog.log(TAG, "updatePlacementInfo temp change , skuId:" + skuId);
                            // Goes on scanning, so every saved placement selling the product is
                            // updated; a productId with no saved match changes nothing.
                        }
                    }
                }
            }
        }
    }
}
