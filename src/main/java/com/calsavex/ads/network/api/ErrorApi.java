/*
 * Posts error reports as JSON to /serving/error under Controller.uri through a SimpleRequestTask
 * that ignores the listener and logs nothing.
 */
package com.calsavex.ads.network.api;

import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.network.AbstractRequestTask;
import com.calsavex.ads.network.SimpleRequestTask;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ErrorApi extends AbstractAPI {
    public ErrorApi() {
        super("/serving/error");
    }
    @Override
    public AbstractRequestTask buildTask(Request request, ResponseListener listener) {
        return new SimpleRequestTask(request, "Error report sent successfully");
    }

    /**
     * Overridden to skip the REQUEST debug log that the base version writes. The two-argument
     * overload is not overridden, so it still logs.
     */
    @Override
    public void makeRequest(JSONObject data) {
        RequestBody body = RequestBody.create(data.toString().getBytes());

        Request request = new Request.Builder().addHeader("content-type", "application/json")
                .post(body).url(buildEndpoint()).build();

        buildTask(request, null).execute();
    }
}
