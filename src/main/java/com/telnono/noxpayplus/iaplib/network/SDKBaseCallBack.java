/*
 * Callback of a pay server request. The server answers JSON with a result code ("code", 0 for
 * success) and a message ("msg"): a success hands the raw body to onSuccess on the main thread;
 * any other code, an HTTP error, an unreadable body or a network failure (code -1) reaches onFail.
 */
package com.telnono.noxpayplus.iaplib.network;

import com.telnono.noxpayplus.iaplib.utils.SDKLog;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class SDKBaseCallBack<T> implements Callback<ResponseBody> {
    private static final String TAG = "[SDKBaseCallBack]";

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful() || response.body() == null) {
            onFail(response.code(), "http error " + response.code() + " " + response.message());
            return;
        }
        String body;
        int code;
        String msg;
        try {
            body = response.body().string();
            JSONObject json = new JSONObject(body);
            code = json.optInt("code", 0);
            msg = json.optString("msg");
        } catch (Exception e) {
            onFail(-1, "bad response: " + e);
            return;
        }
        if (code != 0) {
            onFail(code, msg);
            return;
        }
        onSuccess(body);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        onFail(-1, t.toString());
    }

    public abstract void onSuccess(String body);

    public void onFail(int code, String message) {
        SDKLog.log(TAG, "onFail code:" + code + ",message:" + message);
    }
}
