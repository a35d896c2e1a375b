/*
 * Handles the outcome of an ad service call for one AdRequest: a successful response is turned
 * back into a string and handed to ORTBParser, whose parsed result goes to
 * request.createAndLoadAd, while parse failures and service errors both reach the request's
 * listener as no ads.
 */
package com.calsavex.ads.request;

import android.util.Log;

import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.OnParseCompletionListener;
import com.calsavex.ads.listeners.ServiceResponseListener;
import com.calsavex.ads.tools.ORTBParser;

import org.json.JSONObject;

class AdRequestServiceListener implements ServiceResponseListener {
    final AdRequest request;

    AdRequestServiceListener(AdRequest request) {
        this.request = request;
    }

    @Override
    public void onSuccessResponse(JSONObject response) {
        ORTBParser.parse(response.toString(), new OnParseCompletionListener() {

            @Override
            public void onParseSuccess(JSONObject result) {
                request.createAndLoadAd(result);
            }

            @Override
            public void onParseFailed(DIOError error) {
                if (request.adRequestListener != null) {
                    request.adRequestListener.onNoAds(error);
                }
                // This is logged whether or not a listener is set.
                Controller.getInstance().logMessage(" Error parse data. ", Log.DEBUG, AdRequest.TAG);
            }

        });
    }

    @Override
    public void onError(DIOError error) {
        if (request.adRequestListener != null) {
            request.adRequestListener.onNoAds(error);
            // Unlike the parse-failure path, nothing is logged when the request has no listener.
            Controller.getInstance().logMessage(" No ads. ", Log.DEBUG, AdRequest.TAG);
        }
    }

}
