/*
 * Holds one shared OkHttpClient, exposed through getInstance, with a 2-second connect timeout and
 * an interceptor that retries unsuccessful responses. The interceptor re-sends the same request
 * while the status is outside 200–299, up to three extra times. It closes each failed response
 * before the next attempt and returns the last response whatever its status.
 */
package com.calsavex.ads.network;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileLoaderClientProvider {

    private final static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response = chain.proceed(request);

                    int maxRetryCount = 3;
                    int retryCount = 0;

                    // Example: four 500 responses in a row make four attempts in total, and the
                    // fourth 500 is returned. An IOException from proceed is not caught and ends
                    // the loop.
                    while (!response.isSuccessful() && retryCount < maxRetryCount) {
                        Log.i("DIO_SDK", "Request failed, retrying...");
                        retryCount++;

                        // Closing releases the failed response's connection before the request is
                        // sent again.
                        response.close();

                        response = chain.proceed(request);
                    }
                    return response;
                }
            }).build();

    public static OkHttpClient getInstance() {
        return httpClient;
    }

}
