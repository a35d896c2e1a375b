// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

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

    // The ad is on screen once its view has reached a window: the impression is logged then, once.
    // Taps on the clickable views are clicks.
    void register(View view, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> listener.onAdClicked(this));
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                v.post(() -> listener.onLoggingImpression(NativeAdBase.this));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
