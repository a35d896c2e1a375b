// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.content.Intent;

// show() opens the ad's own full-screen activity (InterstitialAdActivity), as the SDK does.
public class InterstitialAd implements Ad {

    private final Context context;
    private final String placementId;
    InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public LoadAdConfig.Builder<InterstitialAdListener> buildLoadAdConfig() {
        return new LoadAdConfig.Builder<>();
    }

    public void loadAd(LoadAdConfig<InterstitialAdListener> config) {
        listener = config.listener;
        config.load(this, placementId);
    }

    public void show() {
        InterstitialAdActivity.showing.add(this);
        context.startActivity(new Intent(context, InterstitialAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
