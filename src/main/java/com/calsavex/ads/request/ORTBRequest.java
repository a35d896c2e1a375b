/*
 * An ad request that takes its ad data from a supplied markup string. init parses the markup
 * through ORTBParser and stores the result, adopting a requestId from it when one is present.
 * requestAd must follow a successful init, because it loads the ad from that parsed data. Each
 * instance serves at most one load.
 */
package com.calsavex.ads.request;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.OnParseCompletionListener;
import com.calsavex.ads.tools.ORTBParser;

import org.json.JSONObject;

public class ORTBRequest extends AdRequest {
    private JSONObject parsedResponse;

    public ORTBRequest(String placementId) {
        super(placementId);
    }

    public void init(String adm, final OnORTBRequestInitListener listener) {
        ORTBParser.parse(adm, new OnParseCompletionListener() {
            @Override
            public void onParseSuccess(JSONObject data) {
                parsedResponse = data;

                String id = data.optString("requestId");
                if (!id.isEmpty()) {
                    ORTBRequest.this.id = id;
                }

                // A null error tells the listener that parsing succeeded.
                listener.onOnORTBRequestInitialized(null);
            }

            @Override
            public void onParseFailed(DIOError error) {
                // Clearing the data makes a later requestAd report a parsing error instead of
                // loading earlier data.
                parsedResponse = null;

                listener.onOnORTBRequestInitialized(error);
            }
        });
    }

    @Override
    public void requestAd() {
        if (wasRequested) {
            this.adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorLoadingProviderMoreThanOnce, new Error("Ad request has been used, create another ad request")));
            return;
        }

        if (parsedResponse == null) {
            this.adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorParsing, new Error("Ad data is missed")));
            return;
        }

        // Set only after both checks pass, so a call rejected for missing data does not use up the
        // request.
        wasRequested = true;

        createAndLoadAd(this.parsedResponse);
    }

    public interface OnORTBRequestInitListener {
        void onOnORTBRequestInitialized(DIOError error);
    }
}
