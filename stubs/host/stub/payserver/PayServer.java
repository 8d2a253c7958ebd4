/*
 * Stand-in for the payment SDK's pay server, which cannot be had here: a small HTTP server on
 * loopback that tests and the example start with a JSON configuration file. Point the SDK at it
 * with the system property noxpay.server.url set to url().
 *
 * Configuration file: {"appId": "...", "materialDir": "images", "placementList": [...],
 * "pagePlaceSort": [...]} (appId optional: when given, other app ids are refused; materialDir
 * optional, relative to the file, default the file's folder).
 *
 * Endpoints (POST bodies are forms whose field "data" holds the AES-encrypted JSON parameters;
 * answers are JSON {"code": 0 on success, "msg": ..., ...}; 20003 when "data" cannot be
 * decrypted, 20004 when a parameter is missing):
 *   POST /material/obtain/listMaterial {appid}: the configuration's placementList and pagePlaceSort.
 *   GET  /any/path/NAME: the file NAME of the material folder (the products' images), 404 if none.
 *   POST /order/create {placementKey, productKey, userId, ...}: a new order, data {orderNum};
 *        20005 for a placement or product not in the configuration.
 *   POST /order/checkUp {orderNum, thirdOrderNum, purchaseData, payType}: checks the store
 *        purchase against an order it created: data {status 0, endTime (subscriptions: 30 days
 *        on), orderNum, placementKey, productKey}; 20006 unknown order, 30009 unreadable
 *        purchase, 20002 purchase of another product, 30007 pending purchase, 30005 transaction
 *        already used by another order.
 *   POST /order/loseInfo {thirdOrderIds}: list [{orderNum, originTransactionId, telnonoProductId,
 *        telnonoProductName, endTime}] of the checked orders paid with those transactions.
 */
package stub.payserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnono.noxpayplus.iaplib.network.NetworkBase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PayServer {
    private static final long SUBSCRIPTION_MILLIS = 30L * 24 * 3600 * 1000;

    private final HttpServer server;
    private final JsonObject config;
    private final File materialDir;
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final AtomicInteger orderCount = new AtomicInteger();

    public static PayServer start(File configFile) throws IOException {
        return start(configFile, 0);
    }

    public static PayServer start(File configFile, int port) throws IOException {
        return new PayServer(configFile, port);
    }

    private PayServer(File configFile, int port) throws IOException {
        config = JsonParser.parseString(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        File base = configFile.getAbsoluteFile().getParentFile();
        materialDir = config.has("materialDir") ? new File(base, config.get("materialDir").getAsString()) : base;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(materialDir, path.substring(path.lastIndexOf('/') + 1));
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
                return;
            }
            JsonObject params = decrypt(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject answer;
            if (params == null) {
                answer = answer(20003, "request parameter AES decrypt error");
            } else if (path.endsWith("/material/obtain/listMaterial")) {
                answer = config(params);
            } else if (path.endsWith("/order/create")) {
                answer = createOrder(params);
            } else if (path.endsWith("/order/checkUp")) {
                answer = checkUp(params);
            } else if (path.endsWith("/order/loseInfo")) {
                answer = loseInfo(params);
            } else {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The form's "data" field decrypted into its JSON object, or null.
     */
    private static JsonObject decrypt(String form) {
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && NetworkBase.PARAM_DATA.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                    byte[] cipherText = Base64.getMimeDecoder().decode(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(NetworkBase.PARAM_AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
                    return JsonParser.parseString(new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static JsonObject answer(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private JsonObject config(JsonObject params) {
        String appId = string(params, "appid");
        if (appId.isEmpty()) {
            return answer(20004, "request parameter missing");
        }
        if (config.has("appId") && !appId.equals(string(config, "appId"))) {
            return answer(20006, "no data info found in the service");
        }
        JsonObject answer = answer(0, "success");
        answer.add("placementList", config.has("placementList") ? config.get("placementList") : new JsonArray());
        answer.add("pagePlaceSort", config.has("pagePlaceSort") ? config.get("pagePlaceSort") : new JsonArray());
        return answer;
    }

    private JsonObject placement(String placementKey) {
        if (config.has("placementList")) {
            for (JsonElement element : config.getAsJsonArray("placementList")) {
                if (placementKey.equals(string(element.getAsJsonObject(), "placementKey"))) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject createOrder(JsonObject params) {
        String placementKey = string(params, "placementKey");
        String productKey = string(params, "productKey");
        if (placementKey.isEmpty() || productKey.isEmpty()) {
            return answer(20004, "request parameter missing");
        }
        JsonObject placement = placement(placementKey);
        JsonObject commodity = placement == null ? null : placement.getAsJsonObject("commodity");
        if (commodity == null || !productKey.equals(string(commodity, "commodityKey"))) {
            return answer(20005, "no product found in the service");
        }
        String orderNum = String.format("%d%04d", System.currentTimeMillis(), orderCount.incrementAndGet() % 10000);
        JsonObject order = new JsonObject();
        order.addProperty("orderNum", orderNum);
        order.addProperty("userId", string(params, "userId"));
        order.addProperty("placementKey", placementKey);
        order.addProperty("productKey", productKey);
        order.addProperty("productName", string(commodity, "commodityName"));
        orders.put(orderNum, order);
        JsonObject data = new JsonObject();
        data.addProperty("orderNum", orderNum);
        JsonObject answer = answer(0, "success");
        answer.add("data", data);
        return answer;
    }

    private synchronized JsonObject checkUp(JsonObject params) {
        String thirdOrderNum = string(params, "thirdOrderNum");
        String purchaseData = string(params, "purchaseData");
        if (thirdOrderNum.isEmpty() || purchaseData.isEmpty()) {
            return answer(20004, "request parameter missing");
        }
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(purchaseData).getAsJsonObject();
        } catch (RuntimeException e) {
            return answer(30009, "purchase parse error");
        }
        String orderNum = string(params, "orderNum");
        String profile = string(purchase, "obfuscatedProfileId");
        if (orderNum.isEmpty() && profile.length() > 32) {
            // The SDK's profile id is the 32-character placement id followed by the order number.
            orderNum = profile.substring(32);
        }
        JsonObject order = orders.get(orderNum);
        if (order == null) {
            return answer(20006, "no data info found in the service");
        }
        String productId = purchase.has("productIds") && purchase.getAsJsonArray("productIds").size() > 0
                ? purchase.getAsJsonArray("productIds").get(0).getAsString() : string(purchase, "productId");
        if (!productId.equals(string(order, "productKey"))) {
            return answer(20002, "product code error");
        }
        if (purchase.has("purchaseState") && purchase.get("purchaseState").getAsInt() == 4) {
            return answer(30007, "gp pending");
        }
        for (JsonObject other : orders.values()) {
            if (other != order && thirdOrderNum.equals(string(other, "thirdOrderNum"))) {
                return answer(30005, "gp transaction id exist");
            }
        }
        if (!order.has("thirdOrderNum")) {
            order.addProperty("thirdOrderNum", thirdOrderNum);
            order.addProperty("endTime", "SUBS".equals(string(params, "payType")) ? System.currentTimeMillis() + SUBSCRIPTION_MILLIS : 0);
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", 0);
        data.add("endTime", order.get("endTime"));
        data.addProperty("orderNum", orderNum);
        data.addProperty("placementKey", string(order, "placementKey"));
        data.addProperty("productKey", string(order, "productKey"));
        JsonObject answer = answer(0, "success");
        answer.add("data", data);
        return answer;
    }

    private JsonObject loseInfo(JsonObject params) {
        JsonElement ids = params.get("thirdOrderIds");
        if (ids == null || !ids.isJsonArray()) {
            return answer(20004, "request parameter missing");
        }
        JsonArray list = new JsonArray();
        for (JsonElement id : ids.getAsJsonArray()) {
            for (JsonObject order : orders.values()) {
                if (!id.isJsonNull() && id.getAsString().equals(string(order, "thirdOrderNum"))) {
                    JsonObject info = new JsonObject();
                    info.addProperty("orderNum", string(order, "orderNum"));
                    info.addProperty("originTransactionId", id.getAsString());
                    info.addProperty("telnonoProductId", string(order, "productKey"));
                    info.addProperty("telnonoProductName", string(order, "productName"));
                    info.add("endTime", order.get("endTime"));
                    list.add(info);
                }
            }
        }
        JsonObject answer = answer(0, "success");
        answer.add("list", list);
        return answer;
    }
}
