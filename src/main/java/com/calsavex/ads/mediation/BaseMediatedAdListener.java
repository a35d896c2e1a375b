/*
 * Callbacks a mediation provider uses to report errors, clicks and impressions.
 */
package com.calsavex.ads.mediation;

import com.calsavex.ads.exceptions.DIOError;

public interface BaseMediatedAdListener {
    void onError(DIOError error);
    void onAdClicked();
    void onAdImpression();
}
