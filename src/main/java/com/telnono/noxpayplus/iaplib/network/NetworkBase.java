/*
 * The SDK's HTTP layer: one Retrofit over OkHttp whose callbacks run on the main thread, and the
 * encryption of request parameters.
 *
 * The system property noxpay.server.url (for example "http://127.0.0.1:8080") points every
 * request at another server: its scheme, host and port replace those of the URL the code names.
 * Without it the named hosts are used.
 */
package com.telnono.noxpayplus.iaplib.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telnono.noxpayplus.iaplib.utils.SecurityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

public class NetworkBase {
    public static final String SERVER_URL_PROPERTY = "noxpay.server.url";
    /**
     * AES key of the request parameters: a 16-byte constant of the SDK, which the pay server
     * shares.
     */
    public static final String PARAM_AES_KEY = "nOxPaYsDkPaRaMs1";
    /**
     * After paramEncrypt the parameter map holds only this entry: the Base64 AES ciphertext of
     * the map's JSON.
     */
    public static final String PARAM_DATA = "data";

    private static Retrofit retrofit;

    /**
     * Replaces the map's entries with one entry holding their encrypted JSON. If encryption fails
     * the map is left as it was, and the server refuses it.
     */
    public static void paramEncrypt(HashMap<String, Object> params) {
        try {
            String data = SecurityUtils.AES.encrypt(new Gson().toJson(params), PARAM_AES_KEY);
            params.clear();
            params.put(PARAM_DATA, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized <T> T createService(Class<T> service) {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            String server = System.getProperty(SERVER_URL_PROPERTY);
                            if (!TextUtils.isEmpty(server)) {
                                HttpUrl target = HttpUrl.get(server);
                                HttpUrl url = request.url().newBuilder().scheme(target.scheme())
                                        .host(target.host()).port(target.port()).build();
                                request = request.newBuilder().url(url).build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://config.pay.example/")
                    .client(client)
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
        }
        return retrofit.create(service);
    }
}
