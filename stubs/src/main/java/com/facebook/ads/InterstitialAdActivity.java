// Stand-in for the Facebook Audience Network SDK (not served by any registry): the full-screen activity an interstitial is shown in.
package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

// Shown: displayed and impression; a tap on the ad is a click; its close button dismisses it.
public class InterstitialAdActivity extends Activity {

    static final Deque<InterstitialAd> showing = new ArrayDeque<>();
    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showing.poll();
        FrameLayout content = new FrameLayout(this);
        content.setOnClickListener(v -> ad.listener.onAdClicked(ad));
        TextView close = new TextView(this);
        close.setText("X");
        close.setOnClickListener(v -> finish());
        content.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(content);
        ad.listener.onInterstitialDisplayed(ad);
        ad.listener.onLoggingImpression(ad);
    }

    @Override
    public void finish() {
        super.finish();
        ad.listener.onInterstitialDismissed(ad);
    }
}
