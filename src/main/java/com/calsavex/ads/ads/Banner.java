/*
 * Banner ad unit: the HTML infeed variant tagged as BANNER, with a 320x50 fallback size. Its
 * factory uses the mediation check; without a display manager, only an "html" subtype produces a
 * Banner, and other subtypes give null.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.mediation.MediatedBanner;

import org.json.JSONObject;

public class Banner extends Infeed.InfeedHtml {
    public static final int BANNER_HEIGHT = 50;
    public static final int BANNER_WIDTH = 320;
    public Banner(JSONObject responseAd) {
        super(responseAd);
        adUnitType = AdUnitType.BANNER;
    }

    public static AdUnit factory(JSONObject responseAd) {
        return AdUnitFactory.createWithMediationCheck(responseAd, MediatedBanner::new, Banner::createHtmlBanner);
    }

    private static AdUnit createHtmlBanner(JSONObject respAd) {
        return respAd.optString("subtype").equals("html") ? new Banner(respAd) : null;
    }

    /**
     * A width of 0, which is what a missing key gives, falls back to 320; a width of 728 stays
     * 728.
     */
    @Override
    public int getWidth() {
        return this.width == 0 ? BANNER_WIDTH : this.width;
    }

    @Override
    public int getHeight() {
        return this.height == 0 ? BANNER_HEIGHT : this.height;
    }
}
