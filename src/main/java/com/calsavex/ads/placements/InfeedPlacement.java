/*
 * Infeed ad placement that holds styling for an InfeedContainer: colors, text sizes and fonts for
 * the frame, call-to-action button, ad label, advertiser text and bottom line, plus full-width and
 * timer flags. Most colored parts come in an Infeed and a Headline variant, each with its own
 * getter and setter. The placement builds an InfeedContainer per ad request and loads ads from an
 * ORTB response through the shared Placement flow.
 */
package com.calsavex.ads.placements;

import android.graphics.Color;
import android.graphics.Typeface;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.InfeedContainer;

public class InfeedPlacement extends Placement implements InlinePlacementInterface {

    private boolean fullWidth = false;
    /**
     * Both flags default to false.
     */
    private boolean showTimer = false;

    /**
     * Colors are packed ARGB ints as used by android.graphics.Color; every field starts at a
     * default and changes only through its setter.
     */
    private int frameBackgroundInfeedColor = Color.WHITE;
    private int frameBackgroundHeadlineColor =  Color.WHITE;

    /**
     * Color.parseColor turns the hex string into the same packed int form when the placement is
     * constructed.
     */
    private int ctaButtonInfeedColor =  Color.parseColor("#75B434");
    private int ctaButtonHeadlineColor =  Color.parseColor("#63AA1C");

    private int ctaButtonContourInfeedColor =  Color.parseColor("#75B434");
    private int ctaButtonContourHeadlineColor =  Color.parseColor("#63AA1C");

    private int ctaButtonTextInfeedColor =  Color.WHITE;
    /**
     * Text sizes are plain floats with no range check, so any value passed to a setter is kept as
     * is.
     */
    private float ctaButtonTextSize = 16;
    /**
     * Fonts start null and stay null until a setter supplies a Typeface.
     */
    private Typeface ctaButtonTextFont;
    private int ctaButtonTextHeadlineColor = Color.WHITE;

    private int adLabelTextInfeedColor =  Color.GRAY;
    private int adLabelTextHeadlineColor =  Color.GRAY;
    private float adLabelTextSize = 14;
    private Typeface adLabelTextFont;

    private int advertiserTextColor =  Color.GRAY;
    private float advertiserTextSize = 14;
    private Typeface advertiserTextFont;

    private int bottomLineColor = Color.GRAY;

    public InfeedPlacement(String placementId, String placementName){
        super(placementId, placementName);
        this.type = AdUnitType.INFEED;
    }

    /**
     * Each call builds a new InfeedContainer bound to this placement and the given request id;
     * nothing is cached.
     */
    @Override
    public InfeedContainer getContainer(String adRequestId) {
        return new InfeedContainer(this, adRequestId);
    }


    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public boolean isFullWidth() {
        return fullWidth;
    }

    public boolean isShowTimer() {
        return showTimer;
    }

    public void setShowTimer(boolean showTimer) {
        this.showTimer = showTimer;
    }

    /**
     * Starts the shared ORTB load: the response string is parsed into a request that is registered
     * on this placement before its ad is requested, and the listener gets either the ad or an
     * error.
     */
    public void loadInfeedFromORTB(String ortbResp, OnORTBLoadListener listener) {
        newORTBRequest(ortbResp, listener);
    }

    public int getFrameBackgroundInfeedColor() {
        return frameBackgroundInfeedColor;
    }

    /**
     * Takes a boxed Integer that is unboxed into the int field, so passing null throws a
     * NullPointerException; the same holds for every other color setter declared with Integer.
     */
    public void setFrameBackgroundInfeedColor(Integer frameBackgroundInfeedColor) {
        this.frameBackgroundInfeedColor = frameBackgroundInfeedColor;
    }

    public int getFrameBackgroundHeadlineColor() {
        return frameBackgroundHeadlineColor;
    }

    public void setFrameBackgroundHeadlineColor(Integer frameBackgroundHeadlineColor) {
        this.frameBackgroundHeadlineColor = frameBackgroundHeadlineColor;
    }

    public int getCtaButtonInfeedColor() {
        return ctaButtonInfeedColor;
    }

    public void setCtaButtonInfeedColor(Integer ctaButtonInfeedColor) {
        this.ctaButtonInfeedColor = ctaButtonInfeedColor;
    }

    public int getCtaButtonHeadlineColor() {
        return ctaButtonHeadlineColor;
    }

    public void setCtaButtonHeadlineColor(Integer ctaButtonHeadlineColor) {
        this.ctaButtonHeadlineColor = ctaButtonHeadlineColor;
    }

    public int getCtaButtonContourInfeedColor() {
        return ctaButtonContourInfeedColor;
    }

    public void setCtaButtonContourInfeedColor(Integer ctaButtonContourInfeedColor) {
        this.ctaButtonContourInfeedColor = ctaButtonContourInfeedColor;
    }

    public int getCtaButtonContourHeadlineColor() {
        return ctaButtonContourHeadlineColor;
    }

    public void setCtaButtonContourHeadlineColor(Integer ctaButtonContourHeadlineColor) {
        this.ctaButtonContourHeadlineColor = ctaButtonContourHeadlineColor;
    }

    public int getCtaButtonTextInfeedColor() {
        return ctaButtonTextInfeedColor;
    }

    public void setCtaButtonTextInfeedColor(Integer ctaButtonTextInfeedColor) {
        this.ctaButtonTextInfeedColor = ctaButtonTextInfeedColor;
    }

    public float getCtaButtonTextSize() {
        return ctaButtonTextSize;
    }

    public void setCtaButtonTextSize(float ctaButtonTextSize) {
        this.ctaButtonTextSize = ctaButtonTextSize;
    }

    public Typeface getCtaButtonTextFont() {
        return ctaButtonTextFont;
    }

    public void setCtaButtonTextFont(Typeface ctaButtonTextFont) {
        this.ctaButtonTextFont = ctaButtonTextFont;
    }

    public int getCtaButtonTextHeadlineColor() {
        return ctaButtonTextHeadlineColor;
    }

    public void setCtaButtonTextHeadlineColor(Integer ctaButtonTextHeadlineColor) {
        this.ctaButtonTextHeadlineColor = ctaButtonTextHeadlineColor;
    }

    public int getAdLabelTextInfeedColor() {
        return adLabelTextInfeedColor;
    }

    public void setAdLabelTextInfeedColor(Integer adLabelTextInfeedColor) {
        this.adLabelTextInfeedColor = adLabelTextInfeedColor;
    }

    public int getAdLabelTextHeadlineColor() {
        return adLabelTextHeadlineColor;
    }

    public void setAdLabelTextHeadlineColor(Integer adLabelTextHeadlineColor) {
        this.adLabelTextHeadlineColor = adLabelTextHeadlineColor;
    }

    public float getAdLabelTextSize() {
        return adLabelTextSize;
    }

    public void setAdLabelTextSize(float adLabelTextSize) {
        this.adLabelTextSize = adLabelTextSize;
    }

    public Typeface getAdLabelTextFont() {
        return adLabelTextFont;
    }

    public void setAdLabelTextFont(Typeface adLabelTextFont) {
        this.adLabelTextFont = adLabelTextFont;
    }

    public int getAdvertiserTextColor() {
        return advertiserTextColor;
    }

    /**
     * Unlike the Integer color setters, this one takes a primitive int, so null cannot be passed.
     */
    public void setAdvertiserTextColor(int advertiserTextColor) {
        this.advertiserTextColor = advertiserTextColor;
    }

    public float getAdvertiserTextSize() {
        return advertiserTextSize;
    }

    public void setAdvertiserTextSize(float advertiserTextSize) {
        this.advertiserTextSize = advertiserTextSize;
    }

    public Typeface getAdvertiserTextFont() {
        return advertiserTextFont;
    }

    public void setAdvertiserTextFont(Typeface advertiserTextFont) {
        this.advertiserTextFont = advertiserTextFont;
    }

    public int getBottomLineColor() {
        return bottomLineColor;
    }

    /**
     * Also takes a primitive int; any value, including 0, is stored without a fallback to a
     * default.
     */
    public void setBottomLineColor(int bottomLineColor) {
        this.bottomLineColor = bottomLineColor;
    }
}
