/*
 * Turns an OpenRTB bid response string into a flat ad-data JSONObject and reports the result
 * through OnParseCompletionListener. parse builds a MacrosHelper from the raw text, parses the
 * JSON, rewrites every string value with the macro values, and then requires a non-empty adm in
 * the first bid of the first seatbid. Markup that VastParser.isVast accepts goes to VastParser
 * with the same helper. Anything else becomes HTML ad data: getBaseAdData plus the request id and
 * the markup.
 */
package com.calsavex.ads.tools;

import androidx.annotation.NonNull;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.OnParseCompletionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class ORTBParser {

    /**
     * Each failure below calls onParseFailed once and returns, so the listener never sees both a
     * failure and a later result from this method.
     */
    public static void parse(String jsonResponse, OnParseCompletionListener listener) {
        // Macro values are read from the raw response and then substituted into every string value
        // after parsing. This resolves macros inside adm and every other field.
        MacrosHelper macrosHelper = new MacrosHelper(jsonResponse);

        JSONObject jsonObject;
        try {
            // Macro values are substituted in place across the whole tree, so later reads of adm
            // and other fields already contain the replaced text.
            jsonObject = new JSONObject(jsonResponse);
            injectMacros(jsonObject, macrosHelper);
        } catch (JSONException e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error(StaticFields.WRONG_RESPONSE_DATA, e)));
            return;
        }

        JSONObject bid;
        try {
            // Fails when seatbid or bid is missing, is not an array, or is empty; the message
            // distinguishes this from malformed JSON.
            bid = getBid(jsonObject);
        } catch (JSONException e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error(StaticFields.FAILED_TO_GET_BID, e)));
            return;
        }

        String adm;
        try {
            adm = bid.getString(StaticFields.ADM);
        } catch (JSONException e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error(StaticFields.FAILED_TO_GET_ADM, e)));
            return;
        }

        // A present but empty adm fails with the same message as a missing one, just without a
        // cause.
        if (adm.isEmpty()) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error(StaticFields.FAILED_TO_GET_ADM)));
            return;
        }

        if (VastParser.isVast(adm)) {
            VastParser vastParser = new VastParser(macrosHelper);
            vastParser.parseVideo(jsonObject, listener);
        } else {
            parseDisplayAd(jsonObject, listener);
        }
    }

    private static void parseDisplayAd(JSONObject ortbAdResponse, OnParseCompletionListener listener) {
        try {
            JSONObject bid = getBid(ortbAdResponse);

            JSONObject adData = getBaseAdData(bid);

            // A missing root id throws here and reaches the catch, which reports the exception
            // itself as a parse failure.
            adData.put(StaticFields.REQUEST_ID, ortbAdResponse.getString(StaticFields.ID));

            // OpenRTB
            adData.put(StaticFields.MARKUP, getBid(ortbAdResponse).getString(StaticFields.ADM));

            // Common
            adData.put(StaticFields.SUBTYPE, StaticFields.HTML);

            listener.onParseSuccess(adData);

        } catch (Exception e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, e));
        }
    }

    @NonNull
    public static JSONObject getBaseAdData(JSONObject bid) throws JSONException {
        JSONObject adData = new JSONObject();

        // Missing values fall back to a price of 0.01 and a size of 0x0.
        adData.put(StaticFields.ECPM, bid.optDouble(StaticFields.PRICE, 0.01d)); // common
        adData.put(StaticFields.WIDTH, bid.optInt(StaticFields.W, 0)); // common
        adData.put(StaticFields.HEIGHT, bid.optInt(StaticFields.H, 0)); // common

        // Additional data
        adData.put(StaticFields.CID, bid.optString(StaticFields.CID));
        adData.put(StaticFields.CRID, bid.optString(StaticFields.CRID));
        // A missing or non-array adomain becomes an empty array, so the key is always present in
        // the output.
        adData.put(StaticFields.ADOMAIN, bid.optJSONArray(StaticFields.ADOMAIN) == null ?
                new JSONArray() : bid.optJSONArray(StaticFields.ADOMAIN));
        adData.put(StaticFields.NURL, bid.optString(StaticFields.NURL));
        adData.put(StaticFields.LURL, bid.optString(StaticFields.LURL));
        // The default expiry is 2 * 60 * 60 = 7200, matching two hours when read as seconds.
        adData.put(StaticFields.EXP, bid.optLong(StaticFields.EXP, 2 * 60 * 60)); // 2 hours default

        // Custom
        JSONObject bidExt = bid.optJSONObject(StaticFields.EXT);
        JSONObject dio = bidExt == null ? null : bidExt.optJSONObject(StaticFields.DIO);
        // Without ext.dio, none of the keys below are written, not even their defaults.
        if (dio != null) {
            adData.put(StaticFields.AUCTION_ID, dio.optString(StaticFields.AUCTION_ID));
            adData.put(StaticFields.DEFAULT_MUTE, dio.optInt(StaticFields.DEFAULT_MUTE, 1)); // default 1
            adData.put(StaticFields.DWELL_TIME, dio.optInt(StaticFields.DWELL_TIME));
            adData.put(StaticFields.CPTR, dio.optInt(StaticFields.CPTR));
            adData.put(StaticFields.IMP_TRACKING_IN_VIEW, dio.optInt(StaticFields.IMP_TRACKING_IN_VIEW, 50)); // default 50
            adData.put(StaticFields.SKIPPABLE_IN, dio.optInt(StaticFields.SKIPPABLE_IN, 5)); // default 5
            adData.put(StaticFields.REWARDED, dio.optInt(StaticFields.REWARDED));
            adData.put(StaticFields.HEADLINE, dio.optInt(StaticFields.HEADLINE));
            adData.put(StaticFields.X_BUTTON_COUNTDOWN, dio.optInt(StaticFields.X_BUTTON_COUNTDOWN, 5));
            adData.put(StaticFields.X_BUTTON_CLICK_AREA_SIZE, dio.optInt(StaticFields.X_BUTTON_CLICK_AREA_SIZE, 44));
            // The x button location defaults to top_left; the countdown defaults to 5 and the
            // click area to 44.
            adData.put(StaticFields.X_BUTTON_LOCATION, dio.optString(StaticFields.X_BUTTON_LOCATION, StaticFields.X_BUTTON_DEFAULT_LOCATION));
            adData.put(StaticFields.X_BUTTON_CONTOUR_HIDE, dio.optInt(StaticFields.X_BUTTON_CONTOUR_HIDE, 0));
            adData.put(StaticFields.X_BUTTON_TRANSPARENCY, dio.optInt(StaticFields.X_BUTTON_TRANSPARENCY, 0));
            adData.put(StaticFields.SCALE_WEBVIEW_TO_AD, dio.optInt(StaticFields.SCALE_WEBVIEW_TO_AD));
            adData.put(StaticFields.AD_LABEL_HIDE, dio.optInt(StaticFields.AD_LABEL_HIDE));
            adData.put(StaticFields.AD_LABEL_TEXT, dio.optString(StaticFields.AD_LABEL_TEXT, "SPONSORED"));
            adData.put(StaticFields.CTA_HIDE, dio.optInt(StaticFields.CTA_HIDE));
            adData.put(StaticFields.ADVERTISER_HIDE, dio.optInt(StaticFields.ADVERTISER_HIDE));
            adData.put(StaticFields.AD_UNIT_TYPE, dio.optString(StaticFields.AD_UNIT_TYPE));
            adData.put(StaticFields.OMID_IMP, dio.optInt(StaticFields.OMID_IMP));
            adData.put(StaticFields.OMID_START, dio.optInt(StaticFields.OMID_START));
            String ctaText = dio.optString(StaticFields.CTA_TEXT);
            // The CTA text key is only written when non-empty, so readers must handle its absence.
            if (!ctaText.isEmpty()) {
                adData.put(StaticFields.CTA_TEXT, ctaText);
            }
            // mtype is read from the bid itself, not from ext.dio, yet it is only copied when
            // ext.dio exists.
            adData.put(StaticFields.MTYPE, bid.optInt(StaticFields.MTYPE));
            adData.put(StaticFields.DISPLAY_MANAGER, dio.optString(StaticFields.DISPLAY_MANAGER));
            adData.put(StaticFields.TAG_ID, dio.optString(StaticFields.TAG_ID));
            adData.put(StaticFields.ALLOW_PLAYBACK_WHEN_OUT_OF_VIEW, dio.optInt(StaticFields.ALLOW_PLAYBACK_WHEN_OUT_OF_VIEW));
        }

        return adData;
    }

    /**
     * Takes the first bid of the first seat and ignores any other seats or bids.
     */
    public static JSONObject getBid(JSONObject adJson) throws JSONException {
        return adJson
                .getJSONArray(StaticFields.SEATBID)
                .getJSONObject(0)
                .getJSONArray(StaticFields.BID)
                .getJSONObject(0);
    }

    /**
     * Walks the JSON tree depth first. Strings come back with macros replaced, objects and arrays
     * are updated in place and returned, and numbers, booleans and JSONObject.NULL pass through
     * unchanged.
     */
    private static Object injectMacros(Object value, MacrosHelper macrosHelper) throws JSONException {
        if (value instanceof String) {
            return macrosHelper.injectMacros((String) value);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Putting a new value under an existing key leaves the key set unchanged, so the
                // iteration stays valid.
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
