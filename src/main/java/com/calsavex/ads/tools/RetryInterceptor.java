/*
 * Resends a request through the OkHttp chain while the response is not 2xx, up to three more
 * times, so one call sends at most four requests. Each failed response is closed before the
 * request is sent again.
 */
package com.calsavex.ads.tools;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class RetryInterceptor implements Interceptor {

    final FileLoader loader;

    RetryInterceptor(FileLoader loader) {
        this.loader = loader;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        int tryCount = 0;
        int maxLimit = 3;
        while (!response.isSuccessful() && tryCount < maxLimit) {
            Log.i("DIO_SDK", "Request failed, retrying...");
            tryCount++;
            response.close();
            response = chain.proceed(request);
        }
        return response;
    }
}
