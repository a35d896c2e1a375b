/*
 * Builds the user section of a bid request. The constructor chooses a consent string from the
 * consent store based on gpp_sid. It then wraps that string, together with an optional external id
 * built from a device token, in a UserExt. fromJson copies optional profile fields from the
 * request JSON. body() writes the profile fields and consent at the top level and the extension
 * under ext; ext is left out when it has no content.
 */
package com.calsavex.ads.request;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;
import com.calsavex.ads.tools.CMPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    private static class UserExt {
        String consent;
        List<Eid> eids;

        public UserExt(String consent) {
            this.consent = consent;
            // If there is no token, or the token is empty, eids stays null and toJson writes no
            // eids array.
            String token = Controller.getInstance().deviceDescriptor.retrieveFBToken(Controller.getInstance().getContext());
            if (token != null && !token.isEmpty()) {
                // The token becomes a single uid with atype 2 under one external id source.
                Uid uid = new Uid(token, 2);
                eids = Collections.singletonList(new Eid("http://facebook.com", Collections.singletonList(uid)));
            }
        }

        public JSONObject toJson() {
            try {
                JSONObject extData = new JSONObject();
                if (consent != null) {
                    extData.put("consent", consent);
                }
                if (eids != null && !eids.isEmpty()) {
                    JSONArray eidsArray = new JSONArray();
                    for(Eid eid: eids) {
                        JSONObject eidObject = new JSONObject();
                        eidObject.put("source", eid.source);
                        JSONArray uidsArray = new JSONArray();
                        for(Uid uid: eid.uids) {
                            JSONObject uidObject = new JSONObject();
                            uidObject.put("id", uid.id);
                            uidObject.put("atype", uid.atype);
                            uidsArray.put(uidObject);
                        }
                        eidObject.put("uids", uidsArray);
                        eidsArray.put(eidObject);
                    }
                    extData.put("eids", eidsArray);
                }
                // An extension with neither consent nor eids returns null, so the caller drops the
                // ext key instead of writing an empty object.
                if (extData.length() > 0) {
                    return extData;
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }
    }

    private static class Eid {
        String source;
        List<Uid> uids;

        public Eid(String source, List<Uid> uids) {
            this.source = source;
            this.uids = uids;
        }
    }

    private static class Uid {
        String id;
        int atype;

        public Uid(String id, int atype) {
            this.id = id;
            this.atype = atype;
        }
    }

    String userId;
    String buyerUid;
    Integer yob;
    Gender gender;
    String keywords;
    String consent;
    final UserExt ext;

    UserData(List<Integer> gppSid) {
        // If gpp_sid contains 2, consent is read from the GPP section string; otherwise it is read
        // from the TCF string.
        if (gppSid != null && gppSid.contains(2)) {
            this.consent = CMPUtil.getStringByKey("IABGPP_2_String");
        } else {
            this.consent = CMPUtil.getStringByKey("IABTCF_TCString");
        }
        ext = new UserExt(this.consent);
    }

    @NonNull
    public static UserData fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            List<Integer> gppSid = null;

            JSONArray jsonArray = jsonObject.optJSONArray("gpp_sid");
            // A missing or empty array leaves gppSid null, and entries that are not ints are
            // skipped.
            if (jsonArray != null && jsonArray.length() > 0) {
                gppSid = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        gppSid.add(jsonArray.getInt(i));
                    } catch (Exception ignore) {
                    }
                }
            }

            UserData userData = new UserData(gppSid);

            String userId = jsonObject.optString("id");
            // Empty strings count as absent, so these fields stay null unless the JSON has text
            // for them.
            if (!userId.isEmpty()) {
                userData.userId = userId;
            }

            String buyerUid = jsonObject.optString("buyeruid");
            if (!buyerUid.isEmpty()) {
                userData.buyerUid = buyerUid;
            }

            try {
                // A missing or non-integer yob leaves it null.
                userData.yob = jsonObject.getInt("yob");
            } catch (JSONException ignore) {
            }

            String gender = jsonObject.optString("gender");
            if (!gender.isEmpty()) {
                try {
                    // valueOf needs the exact constant name, including case, so any other text
                    // leaves gender null.
                    userData.gender = Gender.valueOf(gender);
                } catch (Exception ignore) {
                }
            }

            String keywords = jsonObject.optString("keywords");
            if (!keywords.isEmpty()) {
                userData.keywords = keywords;
            }

            return userData;
        }
        // A null input still reads the consent string and the device token.
        return new UserData(null);
    }

    @NonNull
    public JSONObject body() {
        JSONObject body = new JSONObject();
        try {
            // Putting null removes the key, so only fields that were set appear in the output.
            body.put("id", this.userId);
            body.put("buyeruid", this.buyerUid);
            body.put("yob", this.yob);
            body.put("gender", this.gender);
            body.put("keywords", this.keywords);
            body.put("consent", this.consent);
            body.put("ext", this.ext.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
