/*
 * The pay server's endpoints as a Retrofit service. Each call takes the full URL and the
 * parameters NetworkBase.paramEncrypt has encrypted, sent as a form.
 */
package com.telnono.noxpayplus.iaplib.network.service;

import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface SDKService {
    @FormUrlEncoded
    @POST
    Call<ResponseBody> getSDKConfig(@Url String url, @FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> createOrder(@Url String url, @FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> checkUpOrder(@Url String url, @FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> getMayLoseOrderInfo(@Url String url, @FieldMap HashMap<String, Object> params);

    @Streaming
    @GET
    Call<ResponseBody> downloadMaterial(@Url String url);
}
