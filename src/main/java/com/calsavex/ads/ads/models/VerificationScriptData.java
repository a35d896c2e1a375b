/*
 * Holds a vendor key, URL and parameter string for one verification script. An instance is built
 * from the three strings directly or from a JSON object, and convertVerificationScripts turns a
 * JSON array into a list of them.
 */
package com.calsavex.ads.ads.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerificationScriptData {

    private final String vendorKey;

    private final String url;

    private final String params;

    public VerificationScriptData(String vendorKey, String url, String params) {
        this.vendorKey = vendorKey;
        this.url = url;
        this.params = params;
    }

    public VerificationScriptData(@NonNull JSONObject script) {
        // Missing keys become empty strings through optString, so none of the three fields is null
        // when built this way.
        this(script.optString("vendorKey"), script.optString("url"), script.optString("params"));
    }

    @NonNull
    public static ArrayList<VerificationScriptData> convertVerificationScripts(JSONArray scripts) {
        ArrayList<VerificationScriptData> resultScripts = new ArrayList<>();
        if (scripts != null) {
            for (int i = 0; i < scripts.length(); i++) {
                JSONObject script = scripts.optJSONObject(i);
                if (script != null) {
                    resultScripts.add(new VerificationScriptData(script));
                }
            }
        }
        return resultScripts;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public String getUrl() {
        return url;
    }

    public String getParams() {
        return params;
    }

}
