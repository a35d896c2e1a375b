// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

// A loaded banner logs its impression once it has reached a window; a tap on it is a click.
public class AdView extends RelativeLayout implements Ad {

    private final String placementId;
    private AdListener listener;
    private boolean impressionLogged;

    public AdView(Context context, String placementId, String bid) {
        super(context);
        this.placementId = placementId;
    }

    public LoadAdConfig.Builder<AdListener> buildLoadAdConfig() {
        return new LoadAdConfig.Builder<>();
    }

    public void loadAd(LoadAdConfig<AdListener> config) {
        listener = config.listener;
        setOnClickListener(v -> listener.onAdClicked(this));
        config.load(this, placementId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null && !impressionLogged) {
            impressionLogged = true;
            post(() -> listener.onLoggingImpression(this));
        }
    }
}
