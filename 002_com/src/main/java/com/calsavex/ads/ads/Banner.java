package com.calsavex.ads.ads;

import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

public class Banner extends Infeed.InfeedHtml {
    public Banner(String adId, JSONObject adObject, JSONObject offeringObject) {
        // A non-empty "ua" from the device descriptor is sent as the User-Agent.
        super(adId, adObject, offeringObject);
    }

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

    /**
     * A malformed URL is logged and no request is made.
     */
    @Override
    protected void scaleWebView() {}

    static AdUnit fromSubtype(String subtype, String adId, JSONObject adObject, JSONObject offeringObject) {
        AdUnit ad = null;

        switch(subtype) {
            case "html":
            case "jsTag":
            case "mraidTag":
                ad = new Banner(adId, adObject, offeringObject);
                ad.setFormat("html");
                break;
        }

        return ad;
    }
    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void getScreenCapture(final ScreenCaptureListener screenCaptureListener) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Banner.super.getScreenCapture(screenCaptureListener);
            }
        }, 2000);
    }
}
