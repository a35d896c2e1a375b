/*
 * Builds the source section of a bid request, whose ext object names the measurement partner and
 * carries the SDK version read from the Controller when SourceData is created.
 */
package com.calsavex.ads.request;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceData {
    private static class OmidData {
        final String partnerName = "Displayio";
        final String partnerVersion;

        private OmidData() {
            this.partnerVersion = Controller.getInstance().getVer();
        }

        public JSONObject toJson() {
            JSONObject omidData = new JSONObject();
            try {
                omidData.put("omidpn", this.partnerName);
                omidData.put("omidpv", this.partnerVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return omidData;
        }
    }

    final OmidData ext = new OmidData();

    @NonNull
    public JSONObject body() {
        JSONObject body = new JSONObject();
        try {
            // The ext object is rebuilt from the same fields on each body() call, so repeated
            // calls give equal output.
            body.put("ext", this.ext.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
