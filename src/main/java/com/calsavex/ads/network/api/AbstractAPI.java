/*
 * Base for API clients that POST a JSON object and run it through a task chosen by the subclass.
 * makeRequest logs the payload and sends it to buildEndpoint, which by default prefixes
 * Controller.uri to endPoint. It then submits the task from buildTask to the shared pool.
 */
package com.calsavex.ads.network.api;

import android.util.Log;

import com.calsavex.ads.Controller;
import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.network.AbstractRequestTask;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class AbstractAPI {

    protected static final String REQUEST = "REQUEST: ";

    protected final String endPoint;

    public AbstractAPI(String endPoint) {
        this.endPoint = endPoint;
    }

    public abstract AbstractRequestTask buildTask(Request request, ResponseListener listener);

    protected String buildEndpoint() {
        return Controller.uri + endPoint;
    }

    public void makeRequest(JSONObject data) {
        // Sends with a null listener, so it suits only tasks that do not call one.
        makeRequest(data, null);
    }

    public void makeRequest(JSONObject data, ResponseListener listener) {

        Controller.getInstance().logMessage(REQUEST + System.lineSeparator()
                + data.toString(), Log.DEBUG, "DIO_SDK");

        // The body is created with no media type; the content-type header below supplies it.
        RequestBody body = RequestBody.create(data.toString().getBytes());

        Request request = new Request.Builder().addHeader("content-type", "application/json")
                .post(body).url(buildEndpoint()).build();

        buildTask(request, listener).execute();
    }
}
