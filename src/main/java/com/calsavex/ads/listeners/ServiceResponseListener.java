/*
 * Callback for a service call: a JSON body on success, a DIOError otherwise.
 */
package com.calsavex.ads.listeners;

import com.calsavex.ads.exceptions.DIOError;

import org.json.JSONObject;

public interface ServiceResponseListener {
    void onSuccessResponse(JSONObject responseBody);
    void onError(DIOError error);
}
