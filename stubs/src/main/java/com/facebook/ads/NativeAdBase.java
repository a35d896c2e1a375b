// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase implements Ad {

    final String placementId;
    NativeAdListener listener;

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadAdConfig.Builder<NativeAdListener> buildLoadAdConfig() {
        return new LoadAdConfig.Builder<>();
    }

    public void loadAd(LoadAdConfig<NativeAdListener> config) {
        listener = config.listener;
        config.load(this, placementId);
    }
}
