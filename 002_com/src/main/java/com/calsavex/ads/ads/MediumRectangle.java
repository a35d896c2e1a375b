/*
 * Builds medium-rectangle HTML ad units from a format string and shows them without web view
 * scaling. Its screen capture defers to the parent class's capture after a two-second delay.
 */
package com.calsavex.ads.ads;

import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

public class MediumRectangle extends Infeed.InfeedHtml {

    public enum Position {
        ABOVE_THE_FOLD(1),
        BELOW_THE_FOLD(3);

        private final int value;

        Position(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public MediumRectangle(String id, JSONObject content, JSONObject impressionCallbackUrls) {
        super(id, content, impressionCallbackUrls);
    }

    /**
     * Returns null for any format other than the three tag formats, and each of those is stored as
     * "html".
     */
    static AdUnit create(String format, String id, JSONObject content, JSONObject impressionCallbackUrls) {
        AdUnit adUnit = null;
        switch (format) {
            case ("html"):
            case ("mraidTag"):
            case ("jsTag"):
                adUnit = new MediumRectangle(id, content, impressionCallbackUrls);
                adUnit.setFormat("html");
                break;
        }

        return adUnit;
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    protected void scaleWebView() {
        // No scaling for this format.
    }

    @Override
    public void getScreenCapture(ScreenCaptureListener screenCaptureListener) {
        // The no-argument Handler posts to the calling thread's Looper, so this must be called on
        // a Looper thread; the listener is passed on 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MediumRectangle.super.getScreenCapture(screenCaptureListener);
            }
        }, 2000);
    }
}
