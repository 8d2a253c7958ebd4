/*
 * Callback of a pay server request whose answer Gson reads into T, the type argument of the
 * (anonymous) subclass. Failures, an unreadable answer included, reach onFail.
 */
package com.telnono.noxpayplus.iaplib.network;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BaseCallBack<T> extends SDKBaseCallBack<T> {

    @Override
    public final void onSuccess(String body) {
        T data;
        try {
            Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            data = new Gson().fromJson(body, type);
        } catch (Exception e) {
            onFail(-1, "bad response: " + e);
            return;
        }
        if (data == null) {
            onFail(-1, "empty response");
            return;
        }
        onSuccess(data);
    }

    public abstract void onSuccess(T data);
}
