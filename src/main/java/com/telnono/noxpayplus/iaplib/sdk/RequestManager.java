/*
 * The pay server's order requests: creating an order for a placement, checking a store purchase
 * against its order, and asking which orders the server holds for store transactions (orders the
 * app may have lost). Parameters are encrypted with NetworkBase.paramEncrypt.
 */
package com.telnono.noxpayplus.iaplib.sdk;

import com.google.gson.Gson;
import com.telnono.noxpayplus.iaplib.PayChannel;
import com.telnono.noxpayplus.iaplib.PaySdk;
import com.telnono.noxpayplus.iaplib.channel.ThirdPurchase;
import com.telnono.noxpayplus.iaplib.config.entity.PlacementEntity;
import com.telnono.noxpayplus.iaplib.config.entity.ProductBean;
import com.telnono.noxpayplus.iaplib.network.BaseCallBack;
import com.telnono.noxpayplus.iaplib.network.NetworkBase;
import com.telnono.noxpayplus.iaplib.network.SDKBaseCallBack;
import com.telnono.noxpayplus.iaplib.network.service.SDKService;
import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.order.entity.OrderCheckWrapper;
import com.telnono.noxpayplus.iaplib.sdk.entity.ThirdOrderInfoWrapper;
import com.telnono.noxpayplus.iaplib.sdk.listener.OnOrderCreateListener;
import com.telnono.noxpayplus.iaplib.system.SystemContext;
import com.telnono.noxpayplus.iaplib.utils.SDKLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Every request follows the same steps: start from baseParams, add its own entries, encrypt the
 * map, then enqueue. Callbacks arrive on the main thread through NetworkBase's callback executor.
 */
public class RequestManager {
    private static final String TAG = "[RequestManager]";
    /**
     * Created lazily on the first getInstance call.
     */
    private static RequestManager instance;

    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * The host is chosen on each call from the sandbox flag in PaySdk's options, so a change
     * applies to the next request. For example "/order/create" becomes the sandbox or order host
     * plus "/order/create". NetworkBase's interceptor may then replace the scheme, host and port.
     */
    private String serviceUrl(String path) {
        String host = PaySdk.getInstance().getPayOptions().isSandbox() ? "https://sandbox.pay.example" : "https://order.pay.example";
        return host.concat(path);
    }

    /**
     * appid and userId are read when each request is built, so a setUserId call affects only later
     * requests.
     */
    private HashMap<String, Object> baseParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("appid", SystemContext.getAppId());
        params.put("userId", SystemContext.getUserId());
        return params;
    }

    /**
     * The server answers {"code":0,"data":{"orderNum":...}}; the listener gets an OrderBean of
     * that number for the placement's product and the app's user and developer extra.
     */
    public void createOrder(final String placementId, PayChannel payChannel, final PayParams payParams,
                            final PlacementEntity placement, final ProductBean product, final OnOrderCreateListener listener) {
        // Every parameter must be added before paramEncrypt. An entry added afterwards would be
        // sent in plain form beside the single data entry.
        HashMap<String, Object> params = baseParams();
        params.put("placementKey", placementId);
        params.put("productKey", product.getCommodityKey());
        params.put("productType", product.getCommodityType());
        params.put("price", product.getCommodityPrice());
        params.put("currency", product.getCurrencyType());
        // The channel's enum name, or "" when none is given.
        params.put("payChannel", payChannel == null ? "" : payChannel.name());
        params.put("developerExtra", payParams == null ? "" : payParams.getDeveloperExtra());
        // From here the map holds only the encrypted data entry, unless encryption failed and left
        // it unchanged.
        NetworkBase.paramEncrypt(params);
        SDKLog.log(TAG, "createOrder placementId:" + placementId);
        // SDKBaseCallBack has already turned HTTP errors, unreadable bodies and nonzero codes into
        // onFail, so onSuccess only sees bodies with code 0.
        NetworkBase.createService(SDKService.class).createOrder(serviceUrl("/order/create"), params).enqueue(new SDKBaseCallBack<OrderBean>() {
            @Override
            public void onSuccess(String body) {
                OrderBean orderBean = null;
                try {
                    // The body is parsed a second time to reach its data object. Without one,
                    // orderBean stays null and the listener's onSuccess receives null.
                    JSONObject data = new JSONObject(body).optJSONObject("data");
                    if (data != null) {
                        // Gson fills only what data names, such as orderNum. The setters that
                        // follow overwrite placement, product, user and extra with the local
                        // values this request used.
                        orderBean = new Gson().fromJson(data.toString(), OrderBean.class);
                        orderBean.setPlacementId(placementId);
                        orderBean.setPlacementType(placement.getPlacementShowType());
                        orderBean.setUserId(SystemContext.getUserId());
                        orderBean.setProductId(product.getCommodityKey());
                        orderBean.setProductName(product.getCommodityName());
                        orderBean.setProductType(product.getCommodityType());
                        orderBean.setPrice(product.getCommodityPrice());
                        orderBean.setCurrency(product.getCurrencyType());
                        orderBean.setDeveloperExtra(payParams == null ? "" : payParams.getDeveloperExtra());
                    }
                } catch (Exception e) {
                    // This calls the overriding onFail below, so the listener's onFailed gets code
                    // -1.
                    onFail(-1, "bad response: " + e);
                    return;
                }
                listener.onSuccess(orderBean);
            }

            @Override
            public void onFail(int code, String message) {
                // The base onFail only logs; the override then tells the listener.
                super.onFail(code, message);
                listener.onFailed(code, message);
            }
        });
    }

    /**
     * Asks the server to check the store purchase against the order; the answer is an
     * OrderCheckWrapper whose data has status 0 when the purchase is accepted.
     */
    public void checkUpOrder(OrderBean orderBean, ThirdPurchase thirdPurchase, BaseCallBack<OrderCheckWrapper> callBack) {
        // The order fields tie the store purchase to the server's order. Whether the purchase is
        // accepted is decided by the caller's callback from the returned status.
        HashMap<String, Object> params = baseParams();
        params.put("orderNum", orderBean.getOrderNum());
        params.put("placementKey", orderBean.getPlacementId());
        params.put("productKey", orderBean.getProductId());
        params.put("thirdOrderNum", thirdPurchase.getThirdOrderNum());
        params.put("purchaseData", thirdPurchase.getPurchaseData());
        params.put("payType", thirdPurchase.getPayType());
        NetworkBase.paramEncrypt(params);
        SDKLog.log(TAG, "checkUpOrder orderNum:" + orderBean.getOrderNum());
        // BaseCallBack reads the whole body into OrderCheckWrapper, after SDKBaseCallBack has
        // passed code 0.
        NetworkBase.createService(SDKService.class).checkUpOrder(serviceUrl("/order/checkUp"), params).enqueue(callBack);
    }

    /**
     * Asks which server orders were paid with the given store transaction ids.
     */
    public void getMayLoseOrderInfo(List<String> thirdOrderIds, BaseCallBack<ThirdOrderInfoWrapper> callBack) {
        HashMap<String, Object> params = baseParams();
        // Gson writes the list as a JSON array inside the encrypted data, for example ["t1","t2"].
        params.put("thirdOrderIds", thirdOrderIds);
        NetworkBase.paramEncrypt(params);
        NetworkBase.createService(SDKService.class).getMayLoseOrderInfo(serviceUrl("/order/loseInfo"), params).enqueue(callBack);
    }
}
