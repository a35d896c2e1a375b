package com.calsavex.ads;

import android.content.Context;
import android.graphics.Color;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.HeadlineAdContainer;

/**
 * Placement for headline ads, which start in "headline" mode and then switch to "infeed" mode. It
 * holds texts, flags and per-mode colors for the container.
 */
public class HeadlinePlacement extends Placement {

    /**
     * Neither text setter checks its argument, so null is stored as given.
     */
    private String titleText = "Sponsored";
    private String buttonText = "Learn More";
    private boolean headlineMode = true;
    private boolean allowSwipeOff = true;
    private boolean showAdvertiser = true;
    /**
     * Seconds shown in headline mode before switching back to infeed; the default is 10.
     */
    private int headlineModeDuration = 10;
    /**
     * Colors are boxed so that null means "not set". Their setters take int, so once set, a color
     * cannot be returned to null.
     */
    private Integer titleInfeedColor;
    private Integer titleHeadlineColor;
    private Integer advertiserNameInfeedColor;
    private Integer advertiserNameHeadlineColor;
    private Integer backgroundInfeedColor;
    private Integer backgroundHeadlineColor;
    private Integer buttonBackgroundInfeedColor;
    private Integer buttonBackgroundHeadlineColor;
    private Integer buttonTextInfeedColor;
    private Integer buttonTextHeadlineColor;
    private Integer buttonContourInfeedColor;
    private Integer buttonContourHeadlineColor;
    private Integer swipeOffLineColor;

    /**
     * Same value as the initial buttonText.
     */
    public static final String DEFAULT_BUTTON_TEXT = "Learn More";

    /**
     * Parsed once when the class loads.
     */
    public static final int DEFAULT_INFEED_MODE_BACKGROUND_COLOR = Color.parseColor("#9B9898");
    public static final int DEFAULT_HEADLINE_MODE_BACKGROUND_COLOR = Color.parseColor("#4D4A4A");


    public HeadlinePlacement(String placementId) {
        super(placementId);
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public boolean isHeadlineMode() {
        return headlineMode;
    }

    public void setHeadlineMode(boolean headlineMode) {
        this.headlineMode = headlineMode;
    }

    public boolean isAllowSwipeOff() {
        return allowSwipeOff;
    }

    public void setAllowSwipeOff(boolean allowSwipeOff) {
        this.allowSwipeOff = allowSwipeOff;
    }

    public boolean isShowAdvertiser() {
        return showAdvertiser;
    }

    public void setShowAdvertiser(boolean showAdvertiser) {
        this.showAdvertiser = showAdvertiser;
    }

    /**
     * Boxes the int field, so it never returns null.
     */
    public Integer getHeadlineModeDuration() {
        return headlineModeDuration;
    }

    /**
     * Sets the time the "headline" mode should be shown before switching back to "infeed" mode.
     * @param seconds time in seconds
     */
    public void setHeadlineModeDuration(int seconds) {
        // Not range-checked; zero or negative values are stored as given.
        headlineModeDuration = seconds;
    }

    /**
     * Builds a new container on every call.
     */
    public HeadlineAdContainer getHeadLineContainer(Context context, String requestId) {
        return new HeadlineAdContainer(context, this, requestId);
    }

    public Integer getTitleInfeedColor() {
        return titleInfeedColor;
    }

    /**
     * Sets title text color for the "infeed" mode.
     *
     * @param titleInfeedColor color
     */
    public void setTitleInfeedColor(int titleInfeedColor) {
        this.titleInfeedColor = titleInfeedColor;
    }

    public Integer getBackgroundInfeedColor() {
        return backgroundInfeedColor;
    }

    /**
     * Sets the color of the container background in the "infeed" mode.
     *
     * @param backgroundInfeedColor color
     */
    public void setBackgroundInfeedColor(int backgroundInfeedColor) {
        this.backgroundInfeedColor = backgroundInfeedColor;
    }

    public Integer getBackgroundHeadlineColor() {
        return backgroundHeadlineColor;
    }


    /**
     * Sets the color of the container background in the "headline" mode.
     *
     * @param backgroundHeadlineColor color
     */
    public void setBackgroundHeadlineColor(int backgroundHeadlineColor) {
        this.backgroundHeadlineColor = backgroundHeadlineColor;
    }

    public Integer getTitleHeadlineColor() {
        return titleHeadlineColor;
    }

    /**
     * Sets the color of the title text for the "headline" mode
     *
     * @param titleHeadlineColor color
     */
    public void setTitleHeadlineColor(int titleHeadlineColor) {
        this.titleHeadlineColor = titleHeadlineColor;
    }

    public Integer getAdvertiserNameInfeedColor() {
        return advertiserNameInfeedColor;
    }

    /**
     * Sets the color of the advertiser name for the "infeed" mode.
     *
     * @param advertiserNameInfeedColor color
     */
    public void setAdvertiserNameInfeedColor(int advertiserNameInfeedColor) {
        this.advertiserNameInfeedColor = advertiserNameInfeedColor;
    }

    public Integer getAdvertiserNameHeadlineColor() {
        return advertiserNameHeadlineColor;
    }

    /**
     * Sets the color of the advertiser name for the "headline" mode.
     *
     * @param advertiserNameHeadlineColor color
     */
    public void setAdvertiserNameHeadlineColor(int advertiserNameHeadlineColor) {
        this.advertiserNameHeadlineColor = advertiserNameHeadlineColor;
    }

    public Integer getButtonBackgroundInfeedColor() {
        return buttonBackgroundInfeedColor;
    }

    /**
     * Sets the color of the button background for the "infeed" mode.
     *
     * @param buttonBackgroundInfeedColor color
     */
    public void setButtonBackgroundInfeedColor(int buttonBackgroundInfeedColor) {
        this.buttonBackgroundInfeedColor = buttonBackgroundInfeedColor;
    }

    public Integer getButtonBackgroundHeadlineColor() {
        return buttonBackgroundHeadlineColor;
    }

    /**
     * Sets the color of the button background for the "headline" mode.
     *
     * @param buttonBackgroundHeadlineColor color
     */
    public void setButtonBackgroundHeadlineColor(int buttonBackgroundHeadlineColor) {
        this.buttonBackgroundHeadlineColor = buttonBackgroundHeadlineColor;
    }

    public Integer getButtonTextInfeedColor() {
        return buttonTextInfeedColor;
    }

    /**
     * Sets the color of the text inside the button for the "infeed" mode.
     *
     * @param buttonTextInfeedColor color
     */
    public void setButtonTextInfeedColor(int buttonTextInfeedColor) {
        this.buttonTextInfeedColor = buttonTextInfeedColor;
    }

    public Integer getButtonTextHeadlineColor() {
        return buttonTextHeadlineColor;
    }

    /**
     * Sets the color of the text inside the button for the "headline" mode.
     *
     * @param buttonTextHeadlineColor color
     */
    public void setButtonTextHeadlineColor(int buttonTextHeadlineColor) {
        this.buttonTextHeadlineColor = buttonTextHeadlineColor;
    }

    public Integer getButtonContourInfeedColor() {
        return buttonContourInfeedColor;
    }

    /**
     * Sets the color of the button frame contour for the "infeed" mode.
     *
     * @param buttonContourInfeedColor color
     */
    public void setButtonContourInfeedColor(int buttonContourInfeedColor) {
        this.buttonContourInfeedColor = buttonContourInfeedColor;
    }

    public Integer getButtonContourHeadlineColor() {
        return buttonContourHeadlineColor;
    }

    /**
     * Sets the color of the button frame contour for the "headline" mode.
     *
     * @param buttonContourHeadlineColor color
     */
    public void setButtonContourHeadlineColor(int buttonContourHeadlineColor) {
        this.buttonContourHeadlineColor = buttonContourHeadlineColor;
    }


    public Integer getSwipeOffLineColor() {
        return swipeOffLineColor;
    }

    /**
     * Sets the color of the swipe-off line for the "headline" mode.
     *
     * @param swipeOffLineColor color
     */
    public void setSwipeOffLineColor(int swipeOffLineColor) {
        this.swipeOffLineColor = swipeOffLineColor;
    }

    /**
     * Loads this placement from an ORTB payload as a headline unit.
     */
    public void loadHeadlineFromORTB(String data, OnORTBLoadListener listener) {
        newORTBRequest(data, AdUnitType.HEADLINE, listener);
    }
}
