package com.calsavex.ads.ads;

import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

public class Banner extends Infeed.BaseInfeed {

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

    public Banner(String requestId, JSONObject data, JSONObject offering) {
        super(requestId, data, offering);
    }

    static AdUnit createForSubtype(String subtype, String requestId, JSONObject data, JSONObject offering) {
        AdUnit adUnit = null;
        switch (subtype) {
            case "html":
            case "jsTag":
            case "mraidTag":
                adUnit = new Banner(requestId, data, offering);
                adUnit.setFormat("html");
        }

        return adUnit;
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void getScreenCapture(final AdUnit.ScreenCaptureListener screenCaptureListener) {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Banner.super.getScreenCapture(screenCaptureListener);
            }
        }, 2000);
    }

}
