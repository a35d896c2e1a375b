package com.calsavex.ads;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.InterscrollerContainer;

/**
 * Interscroller placement. Larger than a banner, not a fullscreen size, used as a list item.
 * */
public class InterscrollerPlacement extends Placement {

    public static final String SCROLL_TO_CONTINUE_WITH_CONTENT = "Scroll to continue with content";
    public static final int DEFAULT_HEADER_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
    public static final int DEFAULT_HEADER_BACKGROUND_COLOR = Color.parseColor("#202020");
    /**
     * Reveal, header and scroll hint all start enabled; callers opt out through the setters.
     */
    private boolean reveal = true;
    private boolean showHeader = true;
    private boolean showTapHint = true;
    private int headerBackgroundColor;
    private int headerColor;
    private int backGroundColor;
    private RecyclerView parentRecyclerView;
    private String headerText;

    public InterscrollerPlacement(String id) {
     super(id);
    }

    @Override
    public InterscrollerContainer getContainer(Context context, String requestId, Integer adPosition) {
        return new InterscrollerContainer(context, this, requestId);
    }

    /**
     * @return Whether placement triggers onReveal when the ad is partly visible, or onView when it's fully visible
     * */
    public boolean isReveal() {
        return reveal;
    }

    /** Sets whether a placement should trigger an onReveal when the ad is partly visible
     *  or as soon as it's fully visible (onView)
     * @param reveal Whether the ad is onReveal or onView
     * */
    public void setReveal(boolean reveal) {
        this.reveal = reveal;
    }

    /**
     * @return Whether ad header is visible
     * */
    public boolean isShowHeader() {
        return showHeader;
    }

    /**
     * @return Whether ad plays a scroll hint
     * */
    public boolean isShowTapHint() {
        return showTapHint;
    }

    /** Enables or disables a scroll hint in the ad
     * @param showTapHint Whether to show or hide a scroll hint
     * */
    public void setShowTapHint(boolean showTapHint) {
        this.showTapHint = showTapHint;
    }

    /** Shows or hides interscroller ad header
     * @param showHeader should a header be shown
     * */
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /**
     * @return Interscroller ad header background color
     * */
    public int getHeaderBackgroundColor() {
        // Zero means unset, so passing 0 (Color.TRANSPARENT) here yields the default dark grey
        // rather than a transparent header.
        return headerBackgroundColor == 0 ? DEFAULT_HEADER_BACKGROUND_COLOR : headerBackgroundColor;
    }

    /** Sets interscroller ad header background color
     * @param headerBackgroundColor Color
     * */
    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    /**
     * @return Interscroller ad header text color
     * */
    public int getHeaderColor() {
        // Zero means unset, so a text color of 0 (fully transparent) cannot be stored and reads
        // back as white.
        return headerColor == 0 ? DEFAULT_HEADER_COLOR : headerColor;
    }

    /** Sets interscroller ad header text color
     * @param headerColor Color
     * */
    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    /**
     * @return Interscroller placements background color
     * */
    public int getBackGroundColor() {
        // Zero means unset, but the default is also Color.TRANSPARENT, so storing 0 changes
        // nothing here.
        return backGroundColor == 0 ? DEFAULT_BACKGROUND_COLOR : backGroundColor;
    }


    /** Sets interscroller ad background color
     * @param backGroundColor Color
     * */
    public void setBackGroundColor(int backGroundColor) {
        this.backGroundColor = backGroundColor;
    }

    /**
     * @return RecyclerView this ad is added to
     * */
    @Deprecated
    public RecyclerView getParentRecyclerView() {
        return parentRecyclerView;
    }

    /** Sets internal variable, do not use
     * @param parentRecyclerView RecyclerView this ad is added to
     * */
    @Deprecated
    public void setParentRecyclerView(RecyclerView parentRecyclerView) {
        this.parentRecyclerView = parentRecyclerView;
    }

    public @Nullable String getHeaderText() {
        // Never returns null despite the annotation: an unset text falls back to the scroll
        // prompt.
        return headerText == null ? SCROLL_TO_CONTINUE_WITH_CONTENT : headerText;
    }

    /** Sets interscroller header text
     * @param headerText should be at most 40 characters long, otherwise it is ignored
     * */
    public void setHeaderText(String headerText) {
        // Null or texts over 40 characters are dropped silently and the previous value stays. A
        // text of exactly 40 is accepted. Since null is rejected, a custom text cannot be cleared
        // back to the default.
        if (headerText != null && headerText.length() <= 40){
            this.headerText = headerText;
        }
    }

    /**
     * Loads Interscroller ad from ORTB response
     * @param response ORTB response string
     * @param listener completion listener
     */
    public void loadInterscrollerFromORTB(String response, OnORTBLoadListener listener) {
        // The unit type is fixed to INTERSCROLLER, so the response is loaded as this placement's
        // format.
        newORTBRequest(response, AdUnitType.INTERSCROLLER, listener);
    }
}
