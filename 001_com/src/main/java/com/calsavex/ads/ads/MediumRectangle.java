/*
 * Builds medium-rectangle infeed ad units for HTML-style creatives and delays their screen
 * capture. The static factory is the entry point: it turns a creative format into an instance or
 * null.
 */
package com.calsavex.ads.ads;

import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

public class MediumRectangle extends Infeed.InfeedAdUnit {

    /**
     * Only "html", "jsTag" and "mraidTag" produce a unit; any other format, such as "image",
     * leaves placement null, so callers must check the result.
     */
    static AdUnit createByType(String creativeFormat, String adUnitId, JSONObject parameters, JSONObject availableData) {
        MediumRectangle placement = null;

        switch (creativeFormat) {
            case "html":
            case "jsTag":
            case "mraidTag": {
                placement = new MediumRectangle(adUnitId, parameters, availableData);
                // All three accepted formats are normalised to "html", so later code sees one
                // format.
                placement.setFormat("html");
                break;
            }
        }

        return placement;
    }

    public MediumRectangle(String adUnitId, JSONObject parameters, JSONObject availableData) {
        super(adUnitId, parameters, availableData);
    }

    @Override
    public View getView() {
        return super.getView();
    }

    // Waits two seconds before delegating the capture to the base implementation.
    @Override
    public void getScreenCapture(final ScreenCaptureListener screenCaptureListener) {
        // new Handler() binds to the calling thread's Looper, so this must run on a Looper thread;
        // the delayed capture then runs on that same thread.
        Handler handler =  new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                MediumRectangle.super.getScreenCapture(screenCaptureListener);
            }
        }, 2000);
    }

    public enum Position {
        /**
         * getValue returns these fixed numbers: ABOVE_THE_FOLD gives 1, BELOW_THE_FOLD gives 3.
         */
        ABOVE_THE_FOLD(1),
        BELOW_THE_FOLD(3);

        private final int value;
        private Position(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }


}
