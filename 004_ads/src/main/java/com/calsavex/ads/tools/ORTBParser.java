/*
 * Turns an OpenRTB-style bid response string into either a VAST video parse or an HTML creative
 * metadata object, and reports the result to OnParseCompletionListener. parse builds a
 * MacrosHelper from the raw text, parses the JSON, rewrites every string value in place through
 * injectMacros, then takes the first bid of the first seatbid. A missing or empty adm fails.
 * Otherwise VastParser.isVast decides whether VastParser handles the whole response or
 * handleSuccessfulBid builds metadata through getBaseAdData. Each failure before that branch calls
 * onParseFailed and returns at once, so later steps can assume the earlier ones succeeded.
 */
package com.calsavex.ads.tools;

import static com.calsavex.ads.tools.StaticFields.*;

import androidx.annotation.NonNull;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.OnParseCompletionListener;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ORTBParser {
    public static void parse(String response, OnParseCompletionListener listener) {
        // The helper receives the raw response text, before any substitution.
        MacrosHelper macrosHelper = new MacrosHelper(response);
        // Macros are substituted into every string value after JSON parsing, so every field read
        // below holds injected values.
        JSONObject responseBody;
        try {
            // Text that is not a JSON object, including an empty string, fails here with
            // WRONG_RESPONSE_DATA, as does any JSONException raised while injecting.
            responseBody = new JSONObject(response);
            injectMacros(responseBody, macrosHelper);
        } catch (JSONException e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error(WRONG_RESPONSE_DATA, e)));
            return;
        }

        JSONObject bid;
        try {
            // Throws if seatbid or bid is missing or empty, or if its first element is not an
            // object.
            bid = getBid(responseBody);
        } catch (JSONException e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error(FAILED_TO_GET_BID, e)));
            return;
        }

        String adm;
        try {
            adm = bid.getString(ADM);
        } catch (JSONException e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error(FAILED_TO_GET_ADM, e)));
            return;
        }

        // A present but empty adm gets the same message as a missing one, but with no cause
        // attached.
        if (adm.isEmpty()) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error(FAILED_TO_GET_ADM)));
            return;
        }

        // The whole macro-injected response is passed on, not just adm.
        if (VastParser.isVast(adm)) {
            new VastParser(macrosHelper).parseVideo(responseBody, listener);
        } else {
            handleSuccessfulBid(responseBody, listener);
        }
    }

    private static void handleSuccessfulBid(JSONObject data, OnParseCompletionListener listener) {
        try {
            // getBid is called twice on unchanged data that parse has already checked. A missing
            // top-level id throws, and the exception is reported as is, without a message
            // constant.
            JSONObject metaData = getBaseAdData(getBid(data));

            metaData.put(REQUEST_ID, data.getString(ID));
            metaData.put(MARKUP, getBid(data).getString(ADM));
            metaData.put(SUBTYPE, HTML);

            listener.onParseSuccess(metaData);
        } catch (Exception e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, e));
        }
    }

    @NonNull
    public static JSONObject getBaseAdData(JSONObject bid) throws JSONException {
        JSONObject creativeData = new JSONObject();

        creativeData.put(ECPM, bid.optDouble(PRICE, 0.01));
        creativeData.put(WIDTH, bid.optInt(W, 0));
        creativeData.put(HEIGHT, bid.optInt(H, 0));
        creativeData.put(CID, bid.optString(CID));
        creativeData.put(CRID, bid.optString(CRID));
        creativeData.put(ADOMAIN, bid.optJSONArray(ADOMAIN) == null ?
                new JSONArray() : bid.optJSONArray(ADOMAIN));
        creativeData.put(NURL, bid.optString(NURL));
        creativeData.put(LURL, bid.optString(LURL));
        creativeData.put(EXP, bid.optLong(EXP, 7200L));

        JSONObject ext = bid.optJSONObject(EXT);
        // Extension fields are copied only when ext.dio is an object; otherwise the result has
        // just the nine keys above.
        JSONObject dioExt = ext != null ? ext.optJSONObject(DIO) : null;
        if (dioExt != null) {
            creativeData.put(AUCTION_ID, dioExt.optString(AUCTION_ID));
            // Non-zero defaults: defaultMute 1, impTrackingInView 50, skippableIn 5,
            // xButtonCountdown 5, xButtonClickAreaSize 100, xButtonLocation top_left, adLabelText
            // "SPONSORED". Other ints default to 0 and strings to empty.
            creativeData.put(DEFAULT_MUTE, dioExt.optInt(DEFAULT_MUTE, 1));
            creativeData.put(DWELL_TIME, dioExt.optInt(DWELL_TIME));
            creativeData.put(CPTR, dioExt.optInt(CPTR));
            creativeData.put(IMP_TRACKING_IN_VIEW, dioExt.optInt(IMP_TRACKING_IN_VIEW, 50));
            creativeData.put(SKIPPABLE_IN, dioExt.optInt(SKIPPABLE_IN, 5));
            creativeData.put(REWARDED, dioExt.optInt(REWARDED));
            creativeData.put(HEADLINE, dioExt.optInt(HEADLINE));
            creativeData.put(X_BUTTON_COUNTDOWN, dioExt.optInt(X_BUTTON_COUNTDOWN, 5));
            creativeData.put(X_BUTTON_CLICK_AREA_SIZE, dioExt.
                    optInt(X_BUTTON_CLICK_AREA_SIZE, 100));
            creativeData.put(X_BUTTON_LOCATION, dioExt.
                    optString(X_BUTTON_LOCATION, X_BUTTON_DEFAULT_LOCATION));
            creativeData.put(X_BUTTON_CONTOUR_HIDE, dioExt.optInt(X_BUTTON_CONTOUR_HIDE, 0));
            creativeData.put(X_BUTTON_TRANSPARENCY, dioExt.optInt(X_BUTTON_TRANSPARENCY, 0));
            creativeData.put(SCALE_WEBVIEW_TO_AD, dioExt.optInt(SCALE_WEBVIEW_TO_AD));
            creativeData.put(AD_LABEL_HIDE, dioExt.optInt(AD_LABEL_HIDE));
            creativeData.put(AD_LABEL_TEXT, dioExt.optString(AD_LABEL_TEXT, "SPONSORED"));
            creativeData.put(CTA_HIDE, dioExt.optInt(CTA_HIDE));
            creativeData.put(ADVERTISER_HIDE, dioExt.optInt(ADVERTISER_HIDE));
            creativeData.put(AD_UNIT_TYPE, dioExt.optString(AD_UNIT_TYPE));
            creativeData.put(OMID_IMP, dioExt.optInt(OMID_IMP));
            creativeData.put(OMID_START, dioExt.optInt(OMID_START));

            String ctaText = dioExt.optString(CTA_TEXT);
            // A missing or empty ctaText leaves the key out instead of storing an empty string.
            if (!ctaText.isEmpty()) {
                creativeData.put(CTA_TEXT, ctaText);
            }

            // mtype is read from the bid itself, not from dio, yet it is written only when the dio
            // extension exists.
            creativeData.put(MTYPE, bid.optInt(MTYPE));
            creativeData.put(DISPLAY_MANAGER, dioExt.optString(DISPLAY_MANAGER));
            creativeData.put(TAG_ID, dioExt.optString(TAG_ID));
        }
        return creativeData;
    }

    public static JSONObject getBid(JSONObject responseBody) throws JSONException {
        // Only seatbid[0].bid[0] is read; any other seats or bids are ignored.
        return responseBody.getJSONArray(SEATBID).getJSONObject(0)
                .getJSONArray(BID).getJSONObject(0);
    }

    /**
     * Walks the JSON tree and replaces each string value in place. Keys are not substituted, and
     * numbers, booleans and JSONObject.NULL are returned unchanged.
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
                object.put(key, injectMacros(object.get(key), macrosHelper));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // put at an existing index replaces that element, so the array keeps its length.
                array.put(i, injectMacros(array.get(i), macrosHelper));
            }
        }
        return value;
    }
}
