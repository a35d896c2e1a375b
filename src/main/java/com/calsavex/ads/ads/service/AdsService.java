/*
 * Entry point for fetching ads. requestAd sends the request through AdApi with an
 * AdRequestResponseListener, and the parse step later calls the static createAd to turn the parsed
 * response into an AdUnit for that placement.
 */
package com.calsavex.ads.ads.service;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.network.api.AdApi;
import com.calsavex.ads.placements.Placement;

import org.json.JSONObject;

public class AdsService {

    private final AdApi adApi;
    public AdsService(){
        this.adApi = new AdApi();
    }
    public interface AdsResponseListener {
        void onSuccessResponse(AdUnit adUnit);
        void onError(DIOError error);
    }

    /**
     * Writes adUnitType (taken from the placement's type) and placementId into the passed JSON
     * object itself, before AdUnit.factory reads it. Any exception along the way is printed and
     * null is returned.
     */
    public static AdUnit createAd(JSONObject placementResponseAd, String placementId) {
        AdUnit ad = null;
        try {
            Placement p = Controller.getInstance().getPlacement(placementId);
            placementResponseAd.put("adUnitType", p.getType().getValue());
            placementResponseAd.put("placementId", placementId);
            ad = AdUnit.factory(placementResponseAd);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ad;
    }

    public void requestAd(JSONObject requestData, String placementId, AdsResponseListener listener) {
        adApi.makeRequest(requestData, new AdRequestResponseListener(this, placementId, listener));
    }
}
