/*
 * Adapts a provider's AdLoadListener callbacks to the OnORTBLoadListener held by the owning
 * ORTBAdRequestListener, passing the loaded ad or the error through unchanged.
 */
package com.calsavex.ads;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdLoadListener;

class ORTBAdLoadListener implements AdLoadListener {

    final ORTBAdRequestListener requestListener;

    ORTBAdLoadListener(ORTBAdRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void onLoaded(Ad ad) {
        requestListener.listener.onLoaded(ad);
    }

    @Override
    public void onFailedToLoad(DIOError error) {
        requestListener.listener.onFailToLoad(error);
    }
}
