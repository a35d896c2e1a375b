/*
 * Assembles the regs section of a bid request from consent values that CMPUtil reads from the
 * consent platform's store. The gpp_sid list decides the sources: if it contains 2, gdpr is forced
 * to 1; if it contains 6, the US privacy string comes from the GPP section key instead of the
 * standalone one. fromJson parses gpp_sid, builds the object, then overrides coppa and gpp from
 * the request JSON. body() writes gdpr and us_privacy both at the top level and inside ext.
 */
package com.calsavex.ads.request;

import androidx.annotation.NonNull;

import com.calsavex.ads.tools.CMPUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegsData {
    private static class PrivacyExt {
        final Integer gdpr;
        final String usPrivacy;

        public PrivacyExt(Integer gdpr, String usPrivacy) {
            this.gdpr = gdpr;
            this.usPrivacy = usPrivacy;
        }

        public JSONObject toJson() {
            // When both values are null, toJson returns null and body() drops the ext key.
            if (gdpr != null || usPrivacy != null) {
                JSONObject gppData = new JSONObject();
                try {
                    gppData.put("gdpr", gdpr);
                    gppData.put("us_privacy", usPrivacy);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return gppData;
            } else {
                return null;
            }
        }
    }

    private final List<Integer> gppSid;
    private final Integer gdpr;
    private String gpp;
    final PrivacyExt ext;

    final String usPrivacy;
    Integer coppa;

    RegsData(List<Integer> gppSid) {
        this.gppSid = gppSid;
        this.gpp = CMPUtil.getStringByKey("IABGPP_HDR_GppString");

        // For example, gpp_sid [2, 7] gives gdpr 1 without consulting the stored GDPR value.
        if (gppSid != null && gppSid.contains(2)) {
            this.gdpr = 1;
        } else {
            this.gdpr = CMPUtil.getGdprValue();
        }

        if (gppSid != null && gppSid.contains(6)) {
            this.usPrivacy = CMPUtil.getStringByKey("IABGPP_6_String");
        } else {
            this.usPrivacy = CMPUtil.getStringByKey("IABUSPrivacy_String");
        }

        ext = new PrivacyExt(gdpr, usPrivacy);
    }

    @NonNull
    public static RegsData fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            List<Integer> gppSid = null;

            JSONArray jsonArray = jsonObject.optJSONArray("gpp_sid");
            // A missing or empty gpp_sid array keeps gppSid null, so neither GPP rule applies and
            // body() omits gpp_sid.
            if (jsonArray != null && jsonArray.length() > 0) {
                gppSid = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // Entries that getInt cannot read as an int are skipped, and the remaining
                        // ones are kept.
                        gppSid.add(jsonArray.getInt(i));
                    } catch (Exception ignore) {
                    }
                }
            }

            RegsData regsData = new RegsData(gppSid);

            try {
                // Each read has its own try. If "coppa" is missing or not an int, it stays null.
                // If "gpp" is missing, the CMP value set in the constructor stays.
                regsData.coppa = jsonObject.getInt("coppa");
            } catch (Exception ignore) {
            }
            try {
                regsData.gpp = jsonObject.getString("gpp");
            } catch (Exception ignore) {
            }

            return regsData;
        }
        // A null input still reads the consent values from the store, just without a gpp_sid list.
        return new RegsData(null);
    }

    @NonNull
    public JSONObject body() {
        JSONObject body = new JSONObject();
        try {
            // org.json removes a key whose value is null, so an unset coppa, gpp, gdpr or
            // us_privacy is left out.
            body.put("ext", this.ext.toJson());
            body.put("coppa", coppa);
            body.put("gpp", this.gpp);
            body.put("gdpr", this.gdpr);
            body.put("us_privacy", this.usPrivacy);
            if (this.gppSid != null) {
                body.put("gpp_sid", new JSONArray(this.gppSid));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
