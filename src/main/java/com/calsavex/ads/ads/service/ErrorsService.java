/*
 * Sends error reports through ErrorApi as a JSON body tagged with the action reportError and the
 * integration SDK. The body carries the level, message log, error, trace, app key and optional
 * extra data.
 */
package com.calsavex.ads.ads.service;

import androidx.annotation.Nullable;

import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.network.api.ErrorApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorsService {
    private final ErrorApi errorApi;
    public ErrorsService() {
        this.errorApi = new ErrorApi();
    }

    public void reportError(
            final String appKey,
            String messageLog,
            String error,
            String trace,
            @Nullable JSONObject additionalData,
            ErrorLevel errorLevel) {

        // A JSONException while building the body aborts the report, so nothing partial is sent.
        // additionalData is left out entirely when null rather than written as a JSON null.
        JSONObject errorBody = new JSONObject();
        try {
            errorBody.put("action", "reportError");
            errorBody.put("level", errorLevel.getValue());
            errorBody.put("messageLog", messageLog);
            errorBody.put("error", error);
            errorBody.put("trace", trace);
            errorBody.put("app", appKey);
            if (additionalData != null)
                errorBody.put("additionalData", additionalData);
            errorBody.put("integration", "SDK");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        errorApi.makeRequest(errorBody);
    }
}
