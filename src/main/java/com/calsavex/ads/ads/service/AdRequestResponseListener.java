/*
 * Bridges the ad network call to parsing. A successful JSON response goes to ORTBParser together
 * with an AdParseListener, which reads this object's placementId and listener. A request error is
 * logged and passed to the caller unchanged.
 */
package com.calsavex.ads.ads.service;

import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.tools.MessageLogger;
import com.calsavex.ads.tools.ORTBParser;

import org.json.JSONObject;

class AdRequestResponseListener implements ResponseListener {
        final String placementId;
        final AdsService.AdsResponseListener listener;
        final AdsService adsService;

        AdRequestResponseListener(AdsService adsService, String placementId, AdsService.AdsResponseListener listener) {
        this.adsService = adsService;
        this.placementId = placementId;
        this.listener = listener;
    }

    @Override
    public void onSuccessResponse(JSONObject response) {
        // The response is turned back into a string because ORTBParser.parse is called with text
        // rather than the JSONObject.
        ORTBParser.parse(response.toString(), new AdParseListener(this));
    }

    @Override
    public void onError(DIOError error) {
        // The error is logged at level COLLECT_REPORT before being forwarded unchanged to the caller.
        Controller.getInstance().logMessage("REQUEST AD ERROR: " + System.getProperty("line.separator") + error.getMessage(), MessageLogger.COLLECT_REPORT, "DIO_SDK");
        listener.onError(error);
    }
}
