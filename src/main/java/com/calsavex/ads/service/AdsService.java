/*
 * Requests an ad and turns the returned JSON into an AdUnit. requestAd hands the body to AdApi
 * with a RequestCallback that carries the placement id and the listener. That callback parses the
 * response and then calls createAd, and the listener receives either the ad or an error.
 */
package com.calsavex.ads.service;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.network.api.AdApi;

import org.json.JSONObject;

public class AdsService {
    private final AdApi adApi = new AdApi();

    public interface AdsResponseListener {
        void onSuccessResponse(AdUnit ad);

        void onError(DIOError error);
    }

    public void requestAd(JSONObject reqBody, String placementId, AdsService.AdsResponseListener listener) {
        adApi.makeRequest(reqBody, new RequestCallback(this, placementId, listener));
    }

    public static AdUnit createAd(JSONObject adData, String placementId) {

        AdUnit adUnit = null;
        try {
            // adUnitType is filled from the placement's configured type only when the data lacks
            // it. Any exception here is printed and null is returned, which ParseCallback reports
            // as a parsing error.
            if (adData.optString("adUnitType").isEmpty()){
                adData.put("adUnitType", Controller.getInstance().getPlacement(placementId).getType().getValue());
            }

            adData.put("placementId", placementId);

            adUnit = AdUnit.factory(adData);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return adUnit;
    }
}
