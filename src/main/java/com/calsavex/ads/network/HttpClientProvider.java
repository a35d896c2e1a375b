package com.calsavex.ads.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One shared client for the ad server's JSON endpoints.
 */
public class HttpClientProvider {

    private final static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    public static OkHttpClient getInstance() {
        return httpClient;
    }
}
