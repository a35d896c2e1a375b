/*
 * Uses endPoint as the full URL and sends the inherited JSON POST through a SimpleRequestTask that
 * logs its message with the response code.
 */
package com.calsavex.ads.network.api;

import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.network.AbstractRequestTask;
import com.calsavex.ads.network.SimpleRequestTask;

import okhttp3.Request;

public class ScreenCaptureApi extends AbstractAPI {
    public ScreenCaptureApi(String endPoint) {
        super(endPoint);
    }

    @Override
    public AbstractRequestTask buildTask(Request request, ResponseListener listener) {
        return new SimpleRequestTask(request, "Screen capture sent to server", true);
    }

    @Override
    protected String buildEndpoint() {
        return endPoint;
    }
}
