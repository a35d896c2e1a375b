package com.calsavex.ads.mediation;

import android.view.View;

/**
 * onAdLoaded hands over the provider's loaded ad view.
 */
public interface MediatedAdViewListener extends BaseMediatedAdListener {
    void onAdLoaded(View view);
}
