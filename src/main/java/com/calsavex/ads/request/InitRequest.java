/*
 * Captures the app id, SDK version and package name from the shared Controller and serializes them
 * into a JSON body under the keys app, sdkVer and pkgName.
 */
package com.calsavex.ads.request;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequest {
    /**
     * These initializers run during construction, so the Controller and its context must already
     * be set up when an InitRequest is created.
     */
    final String appId = Controller.getInstance().getAppId();
    final String sdkVersion = Controller.getInstance().getVer();
    final String packageName = Controller.getInstance().getContext().getPackageName();

    @NonNull
    public JSONObject body() {
        JSONObject result = new JSONObject();
        try {
            result.put("app", appId);
            result.put("sdkVer", sdkVersion);
            result.put("pkgName", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
