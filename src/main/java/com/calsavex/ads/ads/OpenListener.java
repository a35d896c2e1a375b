/*
 * When an HTML interstitial's container opens, fades in a dark backdrop, registers the web view
 * and close button with an OM ad session, records the impression, then schedules an OpenRunnable
 * after 100 ms.
 */
package com.calsavex.ads.ads;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.calsavex.ads.ads.components.Container;

class OpenListener extends Container.OnOpenListener {
    final Interstitial.InterstitialHtml html;

    OpenListener(Interstitial.InterstitialHtml html) {
        this.html = html;
    }

    @Override
    public void onOpen() {
        int startColor = Color.argb(0, 255, 255, 255);
        // Fades from fully transparent white to about 70% opaque dark grey (alpha 178 of 255).
        int endColor = Color.argb(178, 25, 25, 25);
        ObjectAnimator.ofObject(this.html.container.getLayout(), "backgroundColor",
                new ArgbEvaluator(), startColor, endColor)
                .setDuration(500)
                .start();

        this.html.setOmAdSession(this.html.webView, new View[]{this.html.container.getCloseButtonContainedView()});
        this.html.markImpressed();

        Handler handler = new Handler();
        handler.postDelayed(new OpenRunnable(this), 100);
    }
}
