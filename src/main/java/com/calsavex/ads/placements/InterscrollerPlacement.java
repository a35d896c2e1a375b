/*
 * Interscroller ad placement holding the look of its header, footer and background, plus reveal,
 * header and tap-hint flags. Color fields use 0 as "not set": each color getter swaps 0 for a
 * class default, so setting 0 yields that default rather than a transparent color. Header text
 * falls back to a fixed default, and its setter enforces a length limit. It builds an
 * InterscrollerContainer per request and loads ads from an ORTB response.
 */
package com.calsavex.ads.placements;

import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.InterscrollerContainer;

public class InterscrollerPlacement extends Placement implements InlinePlacementInterface{
    /**
     * All three flags default to true.
     */
    private boolean reveal = true;
    private boolean showHeader = true;
    private boolean showTapHint = true;
    private float headerTextSize = 14;
    private Typeface headerTextFont;
    public static final String SCROLL_TO_CONTINUE_WITH_CONTENT = "Scroll to continue with content";
    public static final int DEFAULT_HEADER_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    /**
     * Color.parseColor converts the hex string to a packed ARGB int once, when the class loads.
     */
    public static final int DEFAULT_HEADER_BACKGROUND_COLOR = Color.parseColor("#202020");

    /**
     * Left at the int default 0 until set, which the getters read as unset.
     */
    private int headerBackgroundColor;
    private int headerColor;
    private int footerBackgroundColor;
    private int footerColor;
    private int backGroundColor;
    private String headerText;

    public InterscrollerPlacement(String id, String name) {
        super(id, name);
        this.type = AdUnitType.INTERSCROLLER;
    }

    @Override
    public InterscrollerContainer getContainer(String adRequestId) {
        return new InterscrollerContainer(this, adRequestId);
    }

    public boolean isReveal() {
        return reveal;
    }

    public void setReveal(boolean reveal) {
        this.reveal = reveal;
    }

    /**
     * Returns true if the header is enabled or false otherwise for this placement.
     */
    public boolean isShowHeader() {
        return showHeader;
    }

    public boolean isShowTapHint() {
        return showTapHint;
    }

    public void setShowTapHint(boolean showTapHint) {
        this.showTapHint = showTapHint;
    }

    /**
     * The parameter name differs, but it sets the header flag read by isShowHeader.
     */
    public void setShowHeader(boolean showControls) {
        this.showHeader = showControls;
    }

    public int getHeaderBackgroundColor() {
        // Example: a fresh placement returns DEFAULT_HEADER_BACKGROUND_COLOR; after
        // setHeaderBackgroundColor(Color.RED) it returns Color.RED; setting 0 again restores the
        // default.
        if(headerBackgroundColor == 0) return DEFAULT_HEADER_BACKGROUND_COLOR;
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public int getHeaderColor() {
        if(headerColor == 0) return DEFAULT_HEADER_COLOR;
        return headerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    /**
     * The footer reuses the header defaults: its background falls back to
     * DEFAULT_HEADER_BACKGROUND_COLOR here, and its text color to DEFAULT_HEADER_COLOR below.
     */
    public int getFooterBackgroundColor() {
        if(footerBackgroundColor == 0) return DEFAULT_HEADER_BACKGROUND_COLOR;
        return footerBackgroundColor;
    }

    public void setFooterBackgroundColor(int footerBackgroundColor) {
        this.footerBackgroundColor = footerBackgroundColor;
    }

    public int getFooterColor() {
        if(footerColor == 0) return DEFAULT_HEADER_COLOR;
        return footerColor;
    }

    public void setFooterColor(int footerColor) {
        this.footerColor = footerColor;
    }

    public int getBackGroundColor() {
        if(backGroundColor == 0) return DEFAULT_BACKGROUND_COLOR;
        return backGroundColor;
    }

    public void setBackGroundColor(int backGroundColor) {
        this.backGroundColor = backGroundColor;
    }

    /**
     * Returns header text for an interscroller ad unit.
     */
    @NonNull
    public String getHeaderText() {
        if(headerText == null) return SCROLL_TO_CONTINUE_WITH_CONTENT;
        return headerText;
    }

    public float getHeaderTextSize() {
        return headerTextSize;
    }

    public void setHeaderTextSize(float headerTextSize) {
        this.headerTextSize = headerTextSize;
    }

    public Typeface getHeaderTextFont() {
        return headerTextFont;
    }

    public void setHeaderTextFont(Typeface headerTextFont) {
        this.headerTextFont = headerTextFont;
    }

    /**
     * Sets a custom header text for an interscroller ad. Default text is SCROLL_TO_CONTINUE_WITH_CONTENT. Should not be longer than 40 symbols.
     */
    public void setHeaderText(String headerText) {
        // Null or a string over 40 chars is dropped silently and the previous text is kept; for
        // example, a 41-char string leaves a custom text unchanged, while exactly 40 chars is
        // accepted.
        if(headerText == null || headerText.length() > 40) return;
        this.headerText = headerText;
    }

    public void loadInterscrollerFromORTB(String ortbResp, OnORTBLoadListener listener) {
        newORTBRequest(ortbResp, listener);
    }
}
