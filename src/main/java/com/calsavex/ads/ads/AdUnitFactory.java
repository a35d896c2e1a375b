/*
 * Builds an ad unit from a response through one of two creator callbacks. A non-empty
 * "displaymanager" selects the mediation creator; otherwise the regular one is used.
 */
package com.calsavex.ads.ads;

import org.json.JSONObject;

public class AdUnitFactory {

    public static AdUnit createWithMediationCheck(JSONObject responseAd,
                                                 AdUnitCreator mediationCreator,
                                                 AdUnitCreator regularCreator) {

        String displaymanager = responseAd.optString("displaymanager");

        // A null mediation creator falls back to the regular one, and a null regular creator
        // yields null.
        if (!displaymanager.isEmpty() && mediationCreator != null) {
            return mediationCreator.create(responseAd);
        }

        return regularCreator != null ? regularCreator.create(responseAd)   : null;
    }

    public interface AdUnitCreator {
        AdUnit create(JSONObject responseAd);
    }
}
