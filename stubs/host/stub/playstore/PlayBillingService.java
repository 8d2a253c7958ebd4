/*
 * Stand-in for the Google Play Store's in-app billing service, the service of package
 * com.android.vending that the Play Billing Library binds to (action
 * com.android.vending.billing.InAppBillingService.BIND) and talks to through its internal AIDL
 * interface zzd. It sells from a small catalogue that its host fills (ids, titles, prices, in-app
 * or subscription), answers every purchase unpaid (the user cancelled) unless test code calls
 * setPaid(true), and keeps the purchases it granted until they are consumed or acknowledged.
 * PlayStoreDevice installs it into Robolectric's device and runs its purchase screen.
 */
package stub.playstore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayBillingService extends Binder implements zzd {
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    static final String EXTRA_REQUEST = "stub.playstore.REQUEST";
    // Billing response codes of the AIDL interface.
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private static final int API_VERSION = 16;
    private static final AtomicInteger ORDER_SEQ = new AtomicInteger(10000);

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Granted purchases, not yet consumed or acknowledged, by purchase token. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    /** Buy requests whose purchase screen has not answered yet, by request id. */
    private final Map<Integer, Bundle> buyRequests = new HashMap<>();
    private final AtomicInteger requestSeq = new AtomicInteger();
    private volatile boolean paid;
    private volatile Runnable onBuyIntent;

    public PlayBillingService(Context context) {
        this.context = context;
        attachInterface(this, DESCRIPTOR);
    }

    /** Adds a product: type is "inapp" or "subs", the price in micros of the currency. */
    public synchronized PlayBillingService addProduct(String sku, String type, String title,
                                                      long priceMicros, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        try {
            JSONObject p = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", title)
                    .put("name", title)
                    .put("description", title)
                    .put("price", format.format(priceMicros / 1_000_000d))
                    .put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currency)
                    .put("skuDetailsToken", UUID.randomUUID().toString());
            if ("subs".equals(type)) {
                p.put("subscriptionPeriod", "P1M");
            }
            catalogue.put(sku, p);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** Only test code switches the store to paid: later purchases are granted, not cancelled. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The purchases granted and not yet consumed or acknowledged, as the library's JSON. */
    public synchronized ArrayList<String> ownedPurchases() {
        ArrayList<String> list = new ArrayList<>();
        for (JSONObject p : owned.values()) {
            list.add(p.toString());
        }
        return list;
    }

    void setOnBuyIntent(Runnable onBuyIntent) {
        this.onBuyIntent = onBuyIntent;
    }

    synchronized boolean hasOpenBuyRequests() {
        return !buyRequests.isEmpty();
    }

    /**
     * The purchase screen's answer to a buy request: returns the activity result code and puts the
     * result into data. Paid grants the purchase and keeps it as owned; unpaid is a user cancel.
     */
    synchronized int answer(int requestId, Intent data) {
        Bundle request = buyRequests.remove(requestId);
        if (request == null) {
            data.putExtra("RESPONSE_CODE", DEVELOPER_ERROR);
            data.putExtra("DEBUG_MESSAGE", "Unknown purchase request.");
            return Activity.RESULT_CANCELED;
        }
        if (!paid) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            data.putExtra("DEBUG_MESSAGE", "User canceled.");
            return Activity.RESULT_CANCELED;
        }
        JSONObject purchase = new JSONObject();
        try {
            int seq = ORDER_SEQ.incrementAndGet();
            purchase.put("orderId", "GPA.3300-" + seq + "-4400-" + (50000 + seq))
                    .put("packageName", request.getString("packageName"))
                    .put("productId", request.getString("sku"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "token." + UUID.randomUUID())
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if ("subs".equals(request.getString("type"))) {
                purchase.put("autoRenewing", true);
            }
            if (request.getString("accountId") != null) {
                purchase.put("obfuscatedAccountId", request.getString("accountId"));
            }
            if (request.getString("obfuscatedProfileId") != null) {
                purchase.put("obfuscatedProfileId", request.getString("obfuscatedProfileId"));
            }
            owned.put(purchase.getString("purchaseToken"), purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ArrayList<String> purchases = new ArrayList<>();
        purchases.add(purchase.toString());
        ArrayList<String> signatures = new ArrayList<>();
        signatures.add(sign(purchase.toString()));
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("DEBUG_MESSAGE", "");
        data.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", purchases);
        data.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", signatures);
        return Activity.RESULT_OK;
    }

    /** Not a real signature (the stand-in holds no key): a digest of the data, so it is not empty. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code, String message) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        b.putString("DEBUG_MESSAGE", message);
        return b;
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** isBillingSupported */
    @Override
    public int zzb(int apiVersion, String packageName, String type) {
        return apiVersion <= API_VERSION && knownType(type) ? OK : BILLING_UNAVAILABLE;
    }

    /** isBillingSupportedExtraParams */
    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extraParams) {
        return zzb(apiVersion, packageName, type);
    }

    /** getSkuDetails */
    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle skusBundle) {
        return zzl(apiVersion, packageName, type, skusBundle, null);
    }

    /** getSkuDetailsExtraParams: the details of the asked ids of this type that the catalogue holds. */
    @Override
    public synchronized Bundle zzl(int apiVersion, String packageName, String type, Bundle skusBundle,
                                   Bundle extraParams) {
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            return response(DEVELOPER_ERROR, "ITEM_ID_LIST is missing.");
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject p = catalogue.get(sku);
            if (p != null && type.equals(p.optString("type"))) {
                details.add(p.toString());
            }
        }
        Bundle b = response(OK, "");
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /** getBuyIntent */
    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return zzg(apiVersion, packageName, sku, type, developerPayload, null);
    }

    /**
     * getBuyIntentExtraParams: a BUY_INTENT for the store's purchase screen, or ITEM_UNAVAILABLE
     * for an id the catalogue does not sell as this type, or ITEM_ALREADY_OWNED while a purchase
     * of it is not yet consumed or acknowledged.
     */
    @Override
    public Bundle zzg(int apiVersion, String packageName, String sku, String type, String developerPayload,
                      Bundle extraParams) {
        int requestId;
        synchronized (this) {
            JSONObject p = catalogue.get(sku);
            if (p == null || !p.optString("type").equals(type)) {
                return response(ITEM_UNAVAILABLE, "Item is unavailable for purchase.");
            }
            for (JSONObject purchase : owned.values()) {
                if (sku.equals(purchase.optString("productId"))) {
                    return response(ITEM_ALREADY_OWNED, "Item is already owned.");
                }
            }
            Bundle request = new Bundle();
            request.putString("packageName", packageName);
            request.putString("sku", sku);
            request.putString("type", type);
            if (extraParams != null) {
                request.putString("accountId", extraParams.getString("accountId"));
                request.putString("obfuscatedProfileId", extraParams.getString("obfuscatedProfileId"));
            }
            requestId = requestSeq.incrementAndGet();
            buyRequests.put(requestId, request);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setClassName(PlayStoreDevice.PACKAGE, PlayStoreDevice.PACKAGE + ".billing.PurchaseActivity")
                .putExtra(EXTRA_REQUEST, requestId);
        Bundle b = response(OK, "");
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, requestId, screen,
                PendingIntent.FLAG_IMMUTABLE));
        Runnable hook = onBuyIntent;
        if (hook != null) {
            hook.run();
        }
        return b;
    }

    /** getPurchases */
    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) {
        return zzj(apiVersion, packageName, type, continuationToken, null);
    }

    /** getPurchasesExtraParams: the owned purchases of this type, in one page. */
    @Override
    public synchronized Bundle zzj(int apiVersion, String packageName, String type, String continuationToken,
                                   Bundle extraParams) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            JSONObject p = catalogue.get(purchase.optString("productId"));
            if (p != null && type.equals(p.optString("type")) && packageName.equals(purchase.optString("packageName"))) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
        }
        Bundle b = response(OK, "");
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    /** consumePurchase */
    @Override
    public int zza(int apiVersion, String packageName, String purchaseToken) {
        return zze(apiVersion, packageName, purchaseToken, null).getInt("RESPONSE_CODE");
    }

    /** consumePurchaseExtraParams: an owned in-app purchase is used up, so it can be bought again. */
    @Override
    public Bundle zze(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        return finish(purchaseToken, "inapp", "consume");
    }

    /** acknowledgePurchaseExtraParams */
    @Override
    public Bundle zzd(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        return finish(purchaseToken, null, "acknowledge");
    }

    private synchronized Bundle finish(String purchaseToken, String onlyType, String what) {
        JSONObject purchase = purchaseToken == null ? null : owned.get(purchaseToken);
        if (purchase == null) {
            return response(ITEM_NOT_OWNED, "Cannot " + what + ": item is not owned.");
        }
        JSONObject p = catalogue.get(purchase.optString("productId"));
        if (onlyType != null && (p == null || !onlyType.equals(p.optString("type")))) {
            return response(DEVELOPER_ERROR, "Only in-app items can be consumed.");
        }
        owned.remove(purchaseToken);
        return response(OK, "");
    }

    /** getPurchaseHistory: the stand-in keeps no history of finished purchases. */
    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String continuationToken,
                      Bundle extraParams) {
        Bundle b = response(OK, "");
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    /** getSubscriptionManagementIntent (price change flow): the stand-in has no such screen. */
    @Override
    public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE, "Subscription management is not available.");
    }
}
