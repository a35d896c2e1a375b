/*
 * Sends beacon GET requests, with no body, to the full URL held in endPoint, without the base
 * prefix. Each request goes through a SimpleRequestTask, which does not call back and, as built
 * here, does not log.
 */
package com.calsavex.ads.network.api;

import android.util.Log;

import com.calsavex.ads.Controller;
import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.network.AbstractRequestTask;
import com.calsavex.ads.network.SimpleRequestTask;

import okhttp3.Request;

public class BeaconApi extends AbstractAPI {

    public BeaconApi(String endPoint) {
        super(endPoint);
    }

    @Override
    public AbstractRequestTask buildTask(Request request, ResponseListener listener) {
        return new SimpleRequestTask(request, "Beacon request success: " + endPoint);
    }

    @Override
    protected String buildEndpoint() {
        return endPoint;
    }

    public void makeRequest() {
        // Null or non-https endpoints are logged and dropped; the prefix check is case-sensitive.
        if (endPoint == null || !endPoint.startsWith("https")) {
            Log.e("DIO_SDK", "Beacon request error, invalid endpoint: " + endPoint);
            return;
        }

        Request.Builder requestBuilder = new Request.Builder().get().url(buildEndpoint());
        // ua must be non-null here, since isEmpty is called on it directly.
        String ua = Controller.getInstance().deviceDescriptor.ua;
        if (!ua.isEmpty()) {
            requestBuilder.addHeader("User-Agent", ua);
        }
        // Only this no-argument makeRequest sends a GET; the inherited JSON overloads would POST
        // to the same URL.
        buildTask(requestBuilder.build(), null).execute();
    }
}
