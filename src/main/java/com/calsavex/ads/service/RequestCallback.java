/*
 * Bridges the network response of an ad request to parsing, holding the placement id and caller
 * listener that ParseCallback later reads. Successful JSON goes to ORTBParser, and errors are
 * logged and forwarded straight to the listener.
 */
package com.calsavex.ads.service;

import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.tools.MessageLogger;
import com.calsavex.ads.tools.ORTBParser;

import org.json.JSONObject;

class RequestCallback implements ResponseListener {
    final AdsService adsService;
    final String placementId;
    final AdsService.AdsResponseListener listener;

    RequestCallback(AdsService adsService, String placementId, AdsService.AdsResponseListener listener) {
        this.adsService = adsService;
        this.placementId = placementId;
        this.listener = listener;
    }

    @Override
    public void onSuccessResponse(JSONObject json) {
        // The response is turned back into text because the parser takes a string. The new
        // ParseCallback reads this object's fields to finish the request.
        ORTBParser.parse(json.toString(), new ParseCallback(this));
    }

    @Override
    public void onError(DIOError error) {
        Controller.getInstance().logMessage("REQUEST AD ERROR: " + System.lineSeparator() + error.getMessage(), MessageLogger.COLLECT_REPORT, "DIO_SDK");
        this.listener.onError(error);
    }
}
