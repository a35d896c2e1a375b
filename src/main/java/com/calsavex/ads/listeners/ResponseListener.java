/*
 * Receives either a JSON response object or a DIOError describing the failure.
 */
package com.calsavex.ads.listeners;

import com.calsavex.ads.exceptions.DIOError;

import org.json.JSONObject;

public interface ResponseListener {
    void onSuccessResponse(JSONObject response);
    void onError(DIOError error);
}
