/*
 * Holds the fields of one ad request and converts them to and from JSON. A new instance gets a
 * single impression and ext data for the placement, plus regs and user data built from the same
 * GPP section list. fromJsonString starts from such a default instance and overwrites parts of it
 * from a parsed body, and body() writes the keys back out. ExtData and DioData carry the section
 * under ext.dio: user session, mediation platform, placement and labels.
 */
package com.calsavex.ads.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calsavex.ads.Controller;
import com.calsavex.ads.tools.CMPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestData {

    final String requestId;
    AppData appData = new AppData();
    ArrayList<ImpData> imps = new ArrayList<>(1);
    final DeviceData deviceData = new DeviceData();
    final int at = 1;
    RegsData regs;
    ExtData ext;
    SourceData source = new SourceData();
    UserData user;
    ArrayList bcat;
    ArrayList badv;
    ArrayList bapp;
    /**
     * Zero means unset: fromJsonString ignores 0 and body() leaves the key out.
     */
    int tmax;

    private final List gppSid;

    public AdRequestData(String requestId, String placementId) {
        this.requestId = requestId;
        // The GPP section list is fetched once and passed to both regs and user.
        gppSid = CMPUtil.getGppSid();
        imps.add(new ImpData(placementId));
        ext =  new ExtData(placementId);
        regs = new RegsData(gppSid);
        user = new UserData(gppSid);
    }

    /**
     * Returns null when the text is not valid JSON or its id is absent or empty, since optString
     * gives an empty string for a missing key. Device, source and at are never read and keep their
     * defaults. The default impression has a null placement unless the JSON supplies one.
     */
    @Nullable
    public static AdRequestData fromJsonString(String adRequestJsonString) {
        JSONObject json;
        try {
            json = new JSONObject(adRequestJsonString);
        } catch (JSONException e) {
            return null;
        }

        String requestId = json.optString("id");

        if (requestId.isEmpty()) {
            return null;
        }

        AdRequestData data = new AdRequestData(requestId, null);

        JSONObject app = json.optJSONObject("app");
        AppData appData = AppData.fromJson(app);
        if (appData != null) {
            data.appData = appData;
        }

        // Each block list is created only for a non-empty array and skips empty entries, e.g.
        // ["a","","b"] gives [a, b]. An array of only empty strings yields an empty list, which
        // body() then omits.
        JSONArray bcat = json.optJSONArray("bcat");
        if (bcat != null && bcat.length() != 0) {
            data.bcat = new ArrayList<String>();
            for (int i = 0; i < bcat.length(); i++) {
                String cat = bcat.optString(i);
                if (!cat.isEmpty()) {
                    data.bcat.add(cat);
                }
            }
        }

        JSONArray badv = json.optJSONArray("badv");
        if (badv != null && badv.length() != 0) {
            data.badv = new ArrayList<String>();
            for (int i = 0; i < badv.length(); i++) {
                String adv = badv.optString(i);
                if (!adv.isEmpty()) {
                    data.badv.add(adv);
                }
            }
        }

        JSONArray bapp = json.optJSONArray("bapp");
        if (bapp != null && bapp.length() != 0) {
            data.bapp = new ArrayList<String>();
            for (int i = 0; i < bapp.length(); i++) {
                String blockedApp = bapp.optString(i);
                if (!blockedApp.isEmpty()) {
                    data.bapp.add(blockedApp);
                }
            }
        }

        // Only the first impression object is kept; later ones are dropped.
        JSONArray imp = json.optJSONArray("imp");
        if (imp != null && imp.length() != 0) {
            data.imps = new ArrayList<ImpData>(Collections.singletonList(ImpData.fromJson(imp.optJSONObject(0))));
        }

        // Regs, user and ext are replaced by their parsed versions whether or not their keys are
        // present.
        data.regs = RegsData.fromJson(json.optJSONObject("regs"));
        data.user = UserData.fromJson(json.optJSONObject("user"));
        int tmax = json.optInt("tmax");
        if (tmax != 0) {
            data.tmax = tmax;
        }

        data.ext = ExtData.fromJson(json.optJSONObject("ext"));

        return data;
    }

    /**
     * Writes a fixed set of keys. Block lists are omitted when null or empty, and exactly one
     * impression is written from imps.get(0). A JSONException is only logged, so the returned
     * object holds the keys put before the failure.
     */
    @NonNull
    public JSONObject body() {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("id", requestId);
            requestData.put("app", appData.body());
            requestData.put("device", deviceData.body());
            if (bcat != null && !bcat.isEmpty()) {
                requestData.put("bcat", new JSONArray(bcat));
            }
            if (badv != null && !badv.isEmpty()) {
                requestData.put("badv", new JSONArray(badv));
            }
            if (bapp != null && !bapp.isEmpty()) {
                requestData.put("bapp", new JSONArray(bapp));
            }
            JSONArray imps = new JSONArray();
            imps.put(this.imps.get(0).body());
            requestData.put("imp", imps);
            requestData.put("regs", this.regs.body());
            requestData.put("user", this.user.body());
            requestData.put("ext", this.ext.toJson());
            requestData.put("at", this.at);
            if (tmax != 0) {
                requestData.put("tmax", tmax);
            }
            requestData.put("source", source.body());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestData;
    }

    static class ExtData{

        DioData dio;

        public ExtData(String placementId){
            dio = new DioData(placementId);
        }

        private ExtData() {
            dio = new DioData();
        }

        public static ExtData fromJson(JSONObject json) {
            ExtData ext = new ExtData();
            try {
                // A missing ext yields a DioData with defaults: the current user session, platform
                // NONE and no placement.
                if (json == null) {
                    return ext;
                }

                ext.dio = DioData.fromJson(json.optJSONObject("dio"));

                return ext;
            } catch (Exception e) {
                return ext;
            }
        }

        public JSONObject toJson(){
            JSONObject json = new JSONObject();
            try {
                json.put("dio", dio.toJson());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    }
    static class DioData {
        /**
         * Read from Controller whenever a DioData is constructed, including the no-arg one used by
         * fromJson, so defaults reflect the session at parse time.
         */
        String userSession =  Controller.getInstance().getUserSession();
        MediationPlatform mediationPlatform = MediationPlatform.NONE;
        String placementId;

        String[] label;

        public DioData(String placementId){
            this.placementId = placementId;
        }

        private DioData() {
        }

        /**
         * getString and getInt throw on a missing key, and the catch returns the object as filled
         * so far. For example, a missing userSession leaves all defaults, while a missing
         * mediationPlatform keeps the parsed session with platform NONE. placementId is never read
         * here; AdRequest sets it afterwards through setPlacementId.
         */
        public static DioData fromJson(JSONObject json) {
            DioData dio = new DioData();
            try {
                if (json == null) {
                    return dio;
                }

                dio.userSession = json.getString("userSession");
                dio.mediationPlatform = MediationPlatform.fromValue(json.getInt("mediationPlatform"));

                JSONArray jsonLabel = json.optJSONArray("label");
                if(jsonLabel != null && jsonLabel.length() > 0){
                    dio.label = new String[jsonLabel.length()];
                    // If one label fails to read, the loop stops and later slots stay null.
                    for (int i = 0; i < jsonLabel.length(); i++){
                        dio.label[i] = jsonLabel.getString(i);
                    }
                }

                return dio;
            } catch (Exception e) {
                return dio;
            }
        }

        public JSONObject toJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("mediationPlatform", mediationPlatform.getValue());
                data.put("userSession", userSession);
                // org.json drops a key whose value is null, so a null placementId or session is
                // left out rather than written as null.
                data.put("placementId", placementId);
                if(label != null && label.length != 0){
                    data.put("label", new JSONArray(label));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return data;
        }
    }
}
