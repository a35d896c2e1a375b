/*
 * Finishes an ad request after parsing. A parsed response becomes an AdUnit for the placement
 * stored in the owning AdRequestResponseListener, and the result goes to that listener's caller. A
 * null ad and a parse failure both end in onError on that caller, after a COLLECT_REPORT log
 * entry.
 */
package com.calsavex.ads.ads.service;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.OnParseCompletionListener;
import com.calsavex.ads.tools.MessageLogger;

import org.json.JSONObject;

class AdParseListener implements OnParseCompletionListener {
    final AdRequestResponseListener requestListener;

    AdParseListener(AdRequestResponseListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void onParseSuccess(JSONObject ortbResponse) {
        AdUnit ad;
        // createAd returns null whenever building the ad throws, so that case is reported to the
        // caller as ErrorParsing.
        if ((ad = AdsService.createAd(ortbResponse, requestListener.placementId)) == null) {
            requestListener.listener.onError(new DIOError(DioErrorCode.ErrorParsing, new Error("No ad")));
            Controller.getInstance().logMessage(" Failed to create ad. ", MessageLogger.COLLECT_REPORT, "DIO_SDK");
        } else {
            requestListener.listener.onSuccessResponse(ad);
        }
    }

    @Override
    public void onParseFailed(DIOError error) {
        Controller.getInstance().logMessage(" Error parse data. ", MessageLogger.COLLECT_REPORT, "DIO_SDK");
        requestListener.listener.onError(error);
    }
}
