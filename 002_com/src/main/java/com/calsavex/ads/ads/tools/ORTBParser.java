/*
 * Turns an OpenRTB bid response into the ad JSON handed to an OnParseCompletionListener. parse
 * first checks whether the first bid's adm is VAST XML and, if so, hands the work to VastHelper.
 * Otherwise buildResponse substitutes macros in every string of the parsed JSON and flattens the
 * first seat's first bid into {requestId, ad:{data, subtype:"html"}, offering}. Only
 * seatbid[0].bid[0] is ever read. On the html path the listener is called synchronously on the
 * caller's thread.
 */
package com.calsavex.ads.ads.tools;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ORTBParser {
    /**
     * Receives the result of parse; for VAST responses success arrives later on the main thread,
     * and failures can come from a worker thread.
     */
    public interface OnParseCompletionListener{
        void onParseSuccess(JSONObject parsedBid);
        void onParseFailed();
    }

    /**
     * The macro helper is built from the raw response and shared by both paths. The VAST check
     * runs on the raw string, before any macro substitution.
     */
    public static void parse(String response, OnParseCompletionListener listener){
        ORTBMacrosHelper macrosHelper = new ORTBMacrosHelper(response);
        if(isVastResponse(response)){
            VastHelper vastHelper = new VastHelper(macrosHelper);
            vastHelper.parseVideo(response, listener);
        }else{
            buildResponse(response, listener, macrosHelper);
        }
    }

    private static void buildResponse(String response, OnParseCompletionListener listener, ORTBMacrosHelper ortbMacrosHelper){
        String requestId;
        JSONObject bid;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Substitution mutates jsonObject in place, so the return value is not needed and
            // every field read below already holds substituted text.
            injectMacros(jsonObject, ortbMacrosHelper);
            requestId = jsonObject.optString("id","");
            // A missing or wrongly typed seatbid or bid, or an empty array, throws here and ends
            // in onParseFailed.
            JSONObject seatBid = (JSONObject)((JSONArray)jsonObject.get("seatbid")).get(0);
            bid = (JSONObject) ((JSONArray)seatBid.get("bid")).get(0);
            // Missing numeric fields default to 0, and a missing adm becomes an empty string
            // rather than a failure.
            Double price = bid.optDouble("price", 0);
            String markup = bid.optString("adm");
            int width = bid.optInt("w", 0);
            int height = bid.optInt("h", 0);
            String crid = bid.optString("crid", "");
            String cid = bid.optString("cid", "");
            JSONArray adomain = bid.optJSONArray("adomain");

            JSONObject ad = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("ecpm", price);
            data.put("markup", markup);
            data.put("w", width);
            data.put("h", height);
            data.put("cid", cid);
            data.put("crid", crid);
            data.put("watermark", false);

            if(adomain != null){
                data.put("adomain", adomain);
                String advertiserUrl = adomain.optString(0, "");
                if(!advertiserUrl.isEmpty()){
                    data.put("advertiserClickUrl","https://" + advertiserUrl);
                    int idx = advertiserUrl.indexOf(".");
                    if(idx != -1){
                        data.put("advertiserName",advertiserUrl.substring(0, idx));
                    }
                }
            }

            // A missing ext or dio makes optJSONObject return null and the next call throw; the
            // inner catch leaves these keys out but lets the parse still succeed. impMethod
            // defaults to 1 when dio exists but lacks it.
            try {
                JSONObject dio = bid.optJSONObject("ext").optJSONObject("dio");
                int cptr = dio.optInt("cptr", 0);
                String key = dio.optString("key","");
                int impMethod = dio.optInt("impMethod", 1);
                String impTracking = dio.optString("impTracking","");
                String clickTracking = dio.optString("clickTracking", "");

                data.put("imp", impTracking);
                data.put("clickTracking", clickTracking);
                data.put("impMethod", impMethod);
                data.put("cptr", cptr);
                data.put("key", key);
            }catch (Exception ig){
                Log.i("ORTBParser", "No extra params in response" );
            }

            ad.put("data", data);
            ad.put("subtype", "html");

            JSONObject parsedResponse = new JSONObject();
            parsedResponse.put("requestId", requestId);
            parsedResponse.put("ad", ad);
            parsedResponse.put("offering", new JSONObject());
            listener.onParseSuccess(parsedResponse);
        }catch (Exception e){
            listener.onParseFailed();
        }

    }

    /**
     * Returns true only when the first bid's adm begins with an XML declaration. VAST without
     * "<?xml version" at its very start, or an unparsable response, counts as non-VAST and goes to
     * buildResponse, which fails on bad JSON.
     */
    private static boolean isVastResponse(String response){

        boolean isVastAdm = false;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject seatBid = (JSONObject)((JSONArray)jsonObject.get("seatbid")).get(0);
            JSONObject bid = (JSONObject) ((JSONArray)seatBid.get("bid")).get(0);

            String adm = bid.optString("adm");

            isVastAdm = adm.startsWith("<?xml version");
        }catch (Exception e){
            e.printStackTrace();
        }

        return isVastAdm;
    }

    /**
     * Walks a JSON tree depth first, replacing every string value with its macro-substituted form.
     * Objects and arrays are rewritten in place and returned as the same instance; numbers,
     * booleans and JSONObject.NULL pass through unchanged, and keys are never substituted. put on
     * a key already present adds no keys, so the loop over keys sees the same set.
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
