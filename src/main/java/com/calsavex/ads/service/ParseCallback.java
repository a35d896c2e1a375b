/*
 * Second stage of an ad request: receives ORTBParser's outcome for one RequestCallback and
 * forwards it to that callback's listener. A parsed object is turned into an AdUnit by
 * AdsService.createAd, using the placement id stored in the callback.
 */
package com.calsavex.ads.service;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.OnParseCompletionListener;
import com.calsavex.ads.tools.MessageLogger;

import org.json.JSONObject;

class ParseCallback implements OnParseCompletionListener {
    final RequestCallback requestCallback;

    ParseCallback(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    @Override
    public void onParseSuccess(JSONObject data) {
        AdUnit ad;
        // createAd returns null on any failure, and that becomes an ErrorParsing error. The
        // listener is told before the failure is logged.
        if ((ad = AdsService.createAd(data, requestCallback.placementId)) == null) {
            requestCallback.listener.onError(new DIOError(DioErrorCode.ErrorParsing, new Error("No ad")));
            Controller.getInstance().logMessage(" Failed to create ad. ", MessageLogger.COLLECT_REPORT, "DIO_SDK");
            return;
        }

        requestCallback.listener.onSuccessResponse(ad);
    }

    @Override
    public void onParseFailed(DIOError error) {
        // Parser failures are logged and the parser's own error is passed on unchanged.
        Controller.getInstance().logMessage(" Error parse data. ", MessageLogger.COLLECT_REPORT, "DIO_SDK");
        requestCallback.listener.onError(error);
    }
}
