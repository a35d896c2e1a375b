/*
 * Base for JSON POST clients bound to one endpoint path. makeRequest logs the payload, builds a
 * POST to the controller's base URI plus that path, and hands it to the subclass's buildThread,
 * starting the returned thread so the call runs in the background. One request builder is kept per
 * client, so headers added through addHeader carry into every later request.
 */
package com.calsavex.ads.network.api;

import com.calsavex.ads.Controller;
import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.network.AbstractRequestThread;
import com.calsavex.ads.tools.MessageLogger;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

abstract public class AbstractNetworkClient {
    final protected String endPoint;
    /**
     * Shared across calls: URL and body are replaced per request, but headers accumulate and
     * duplicates are not removed.
     */
    private Request.Builder requestBuilder;
    public AbstractNetworkClient (String url) {
        this.endPoint = url;
        this.requestBuilder = new Request.Builder().addHeader("content-type", "application/json");
    }

    public abstract AbstractRequestThread buildThread(Request request, ResponseListener listener);

    protected String buildEndpoint() {
        // Plain concatenation with no separator inserted, so the slash must come from either the
        // base URI or the path.
        return Controller.uri + endPoint;
    }

    public void addHeader(String key, String value) {
        requestBuilder = requestBuilder.addHeader(key, value);
    }

    public void makeRequest(JSONObject data) {
        makeRequest(data, null);
    }

    public void makeRequest(JSONObject data, ResponseListener listener) {
        String lineSeparator = System.getProperty("line.separator");
        Controller.getInstance().logMessage("REQUEST: " + lineSeparator + data.toString(), MessageLogger.COLLECT_REPORT, "DIO_SDK");


        Request request = requestBuilder
                .post(RequestBody.create(data.toString().getBytes()))
                .url(buildEndpoint())
                .build();

        // start() returns at once; results reach the listener only through the thread.
        buildThread(request, listener).start();
    }
}
