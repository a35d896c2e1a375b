/*
 * Serves an ad from an OpenRTB response the caller already holds instead of fetching one. init
 * parses the response and stores the result, then calls back either way. requestAd later turns the
 * stored ad into a single AdUnit and hands it to adRequestListener inside a new AdProvider.
 * setAdUnitType must be called before requestAd, since the unit type is read there.
 */
package com.calsavex.ads;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.ads.tools.ORTBParser;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ORTBRequest extends AdRequest {
    /**
     * Marks the request as consumed, so requestAd delivers at most one ad per instance.
     */
    boolean adRequested = false;

    private JSONObject parsedResponse;
    private AdUnitType adUnitType;

    interface ParseCallback {
        void onComplete();
    }

    ORTBRequest(String placementId) {
        super(placementId);
    }

    /**
     * The callback fires on success and on failure alike; a null parsedResponse is how requestAd
     * learns that parsing failed.
     */
    public void init(String ortbResponse, ParseCallback listener) {
        ORTBParser.parse(ortbResponse, new ORTBParser.OnParseCompletionListener() {
            @Override
            public void onParseSuccess(JSONObject parsed) {
                parsedResponse = parsed;
                String id = parsed.optString("requestId", "");

                if (!id.isEmpty()) {
                    // The inherited id is replaced only when the response carries a non-empty id.
                    ORTBRequest.this.id = id;
                }
                listener.onComplete();
            }

            @Override
            public void onParseFailed() {
                parsedResponse = null;
                listener.onComplete();
            }
        });
    }

    @Override
    public void requestAd() {
        if (adRequested) {
            adRequestListener.onNoAds(new DIOError(
                    DioErrorCode.ErrorLoadingProviderMoreThanOnce,
                    "Ad request has been used, create another ad request"
            ));
            return;
        }
        // This check comes before adRequested is set, so a failed parse does not consume the
        // request.
        if (parsedResponse == null) {
            adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorParsing));
            return;
        }

        adRequested = true;
        // Cleared before building so a failure below leaves no stale provider from an earlier
        // state.
        adProvider = null;

        AdUnit adUnit;
        List<AdUnit> adUnits = new LinkedList<>();

        try {
            JSONObject adJson = parsedResponse.getJSONObject("ad");
            // A missing adUnitType throws here and is reported as ErrorParsing; the request stays
            // marked as used.
            adJson.put("type", adUnitType.getName().toLowerCase(Locale.ROOT));
            adUnit = AdUnit.factory(id, adJson, parsedResponse.getJSONObject("offering"));
            adUnit.setPlacementId(getPlacementId());
            adUnit.setRequestId(id);
        } catch (Exception ex) {
            ex.printStackTrace();
            adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorParsing));
            return;
        }

        adUnits.add(adUnit);
        adProvider = new AdProvider(adUnits);
        adRequestListener.onAdReceived(adProvider);
    }

    public void setAdUnitType(AdUnitType adUnitType) {
        this.adUnitType = adUnitType;
    }
}
