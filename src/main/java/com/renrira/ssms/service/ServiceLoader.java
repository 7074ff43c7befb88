package com.renrira.ssms.service;

import android.os.Handler;
import android.os.Looper;

import com.renrira.ssms.util.Util;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services against the school server. The address is the "server_url"
 * setting, which the system property "ssms.server.url" overrides. Answers arrive on the main thread.
 */
public class ServiceLoader {

    private static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("ssms.server.url", baseUrl))
                .addConverterFactory(GsonConverterFactory.create(Util.getGson()))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
