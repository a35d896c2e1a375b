/*
 * Turns a raw OpenRTB bid response into the ad JSON the SDK consumes. parse first builds an
 * ORTBMacrosHelper from the raw text, then sends responses whose first bid's adm is an XML
 * document to VastHelper. All other responses go through parseResponse, which reads only the first
 * bid of the first seatbid and fires its nurl on a background thread. It then calls the listener
 * with a requestId/ad/offering object, or with onParseFailed. The listener is called on the
 * calling thread within parseResponse.
 */
package com.calsavex.ads.ads.tools;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ORTBParser {
    public interface OnParseCompletionListener {
        void onParseSuccess(JSONObject jsonObject);
        void onParseFailed();
    }

    public static void parse(String jsonString, OnParseCompletionListener listener) {
        // The helper is built from the raw string before the branch, so both the VAST and the JSON
        // path substitute the same auction values.
        ORTBMacrosHelper ortbMacrosHelper = new ORTBMacrosHelper(jsonString);
        if (isVastResponse(jsonString)) {
            VastHelper vastHelper = new VastHelper(ortbMacrosHelper);
            vastHelper.parseVideo(jsonString, listener);
            return;
        }

        parseResponse(jsonString, listener, ortbMacrosHelper);
    }

    private static void parseResponse(String jsonString, OnParseCompletionListener listener, ORTBMacrosHelper ortbMacrosHelper) {
        // Macros are replaced in every string value after the JSON is parsed, so substituted values
        // end up inside the parsed fields.

        JSONObject parsedObject;
        JSONObject bid;
        JSONObject jsonObject;
        JSONObject ad;
        JSONObject data;

        String requestId;
        Double ecpm;
        String markup;
        int w;
        int h;
        String cid;
        String crid;
        String nurl;
        String burl;
        JSONArray adDomain;

        try {
            JSONObject json = new JSONObject(jsonString);
            // Macros are substituted in place on the whole tree before any field is read, so nurl,
            // burl and adm already carry the substituted values.
            injectMacros(json, ortbMacrosHelper);
            requestId = json.optString("id", "");

            // get throws on a missing seatbid and get(0) throws on an empty array; both land in
            // the catch and report onParseFailed.
            JSONArray seatBid = (JSONArray) json.get("seatbid");
            parsedObject = (JSONObject) seatBid.get(0);

            JSONArray bids = (JSONArray) parsedObject.get("bid");
            bid = (JSONObject) bids.get(0);
            // Missing fields fall back to defaults rather than failing, e.g. no price gives an
            // ecpm of 0.0.
            ecpm = bid.optDouble("price", 0.0);
            markup = bid.optString("adm");
            w = bid.optInt("w", 0);
            h = bid.optInt("h", 0);
            crid = bid.optString("crid", "");
            cid = bid.optString("cid", "");
            adDomain = bid.optJSONArray("adomain");

            nurl = bid.optString("nurl", "");
            burl = bid.optString("burl", "");
            // The win notice is requested here, before the output is finished, so a later
            // exception in this block still leaves it sent.
            callBeaconUrl(nurl);

            jsonObject = new JSONObject();
            ad = new JSONObject();
            data = new JSONObject();

            data.put("ecpm", ecpm);
            data.put("markup", markup);
            data.put("w", w);
            data.put("h", h);
            data.put("cid", cid);
            data.put("crid", crid);
            if (!burl.isEmpty()) {
                // burl is passed on as a one-element array under impExtra and is not called here.
                JSONArray impressionExtra = new JSONArray(Collections.singletonList(burl));
                data.put("impExtra", impressionExtra);
            }

            data.put("watermark", false);
            if (adDomain != null) {
                data.put("adomain", adDomain);
                // Only the first domain is used; an empty adomain array makes get(0) throw and the
                // whole parse fails. For "shop.net", advertiserClickUrl is the domain with an
                // https scheme and advertiserName is "shop".
                String domain = adDomain.get(0).toString();
                if (!domain.isEmpty()) {
                    data.put("advertiserClickUrl", "https://" + domain);
                    int dotPosition = domain.indexOf(".");
                    if (dotPosition != -1) {
                        data.put("advertiserName", domain.substring(0, dotPosition));
                    }
                }
            }
        } catch (Exception ex) {
            listener.onParseFailed();
            return;
        }

        try {
            // When ext or ext.dio is absent, optJSONObject returns null and the
            // NullPointerException is caught. None of these fields are then added, but parsing
            // still succeeds.
            JSONObject bidExt = bid.optJSONObject("ext").optJSONObject("dio");
            int impMethod;
            int cptr;
            String key;
            String impTracking;
            String clickTracking;

            cptr = bidExt.optInt("cptr", 0);
            key = bidExt.optString("key", "");
            // impMethod defaults to 1 while cptr defaults to 0.
            impMethod = bidExt.optInt("impMethod", 1);
            impTracking = bidExt.optString("impTracking", "");
            clickTracking = bidExt.optString("clickTracking", "");

            data.put("imp", impTracking);
            data.put("clickTracking", clickTracking);
            data.put("impMethod", impMethod);
            data.put("cptr", cptr);
            data.put("key", key);
        } catch (Exception ex) {
            Log.i("ORTBParser", "No extra params in response");
        }

        try {
            ad.put("data", data);
            ad.put("subtype", "html");

            jsonObject.put("requestId", requestId);
            jsonObject.put("ad", ad);
            jsonObject.put("offering", new JSONObject());
            listener.onParseSuccess(jsonObject);
            return;
        } catch (Exception ex) {
            // falls through to the failure callback
        }
        // Reached only when putting the assembled objects throws.
        listener.onParseFailed();
    }

    /**
     * Each call starts its own thread; null or empty URLs are ignored, and failures are only
     * logged, with no retry.
     */
    public static void callBeaconUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(() -> {
            try {
                // A URL whose connection is not an HttpURLConnection fails the cast and ends in
                // the catch.
                URLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // getInputStream sends the request itself, and the stream is closed right away
                // without reading the body.
                try (InputStream stream = connection.getInputStream()) {
                    connection.connect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("ORTBParser", "Failed to call beacon");
            }
        }).start();
    }

    /**
     * Parses the string a second time just to peek at adm. Any parse error returns false, so
     * malformed input falls through to parseResponse, which then fails.
     */
    private static boolean isVastResponse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);

            JSONArray seatBid = (JSONArray) json.get("seatbid");
            JSONObject parsedObject = (JSONObject) seatBid.get(0);

            JSONArray bids = (JSONArray) parsedObject.get("bid");
            JSONObject bid = (JSONObject) bids.get(0);

            String adm = bid.optString("adm");
            // The match is a case-sensitive prefix, so leading whitespace before the XML
            // declaration routes the response down the JSON path.
            return adm.startsWith("<?xml version");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Walks objects and arrays depth-first and writes each string back through the helper.
     * Containers are modified in place and returned unchanged; numbers, booleans and nulls are
     * left as they are.
     */
    private static Object injectMacros(Object value, ORTBMacrosHelper macrosHelper) throws JSONException {
        if (value instanceof String) {
            return macrosHelper.injectMacros((String) value);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                object.put(key, injectMacros(object.get(key), macrosHelper));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, injectMacros(array.get(i), macrosHelper));
            }
        }
        return value;
    }
}
