package com.calsavex.ads;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.InterscrollerContainer;

/**
 * Placement for interscroller ads, with header, tap hint and color settings.
 */
public class InterscrollerPlacement extends Placement {

    private boolean reveal = true;
    private boolean showHeader = true;
    private boolean showTapHint = true;
    private RecyclerView parentRecyclerView;

    /**
     * For these colors, 0 means "use the default". Because the getters replace 0, a color value of
     * 0 (fully transparent) can never be applied.
     */
    private int headerColor;
    /**
     * Null means the default header text is used.
     */
    private String headerText;
    private int backGroundColor;
    private int headerBackgroundColor;

    public static final String SCROLL_TO_CONTINUE_WITH_CONTENT = "Scroll to continue with content";
    public static final int DEFAULT_HEADER_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    public static final int DEFAULT_HEADER_BACKGROUND_COLOR = Color.parseColor("#202020");

    public InterscrollerPlacement(String placementId) {
        super(placementId);
    }

    public InterscrollerContainer getContainer(Context context, String requestId, Integer position) {
        return new InterscrollerContainer(context, this, requestId);
    }

    public boolean isReveal() {
        return this.reveal;
    }

    public void setReveal(boolean reveal) {
        this.reveal = reveal;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    /**
     * Indicates whether to show the header. Text is set with setHeaderText() method
     * defaults to true
     *
     * @param showHeader boolean
     */
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean isShowTapHint() {
        return this.showTapHint;
    }

    /**
     * Indicates whether to show the tap hint.
     * defaults to true
     *
     * @param showTapHint boolean
     */
    public void setShowTapHint(boolean showTapHint) {
        this.showTapHint = showTapHint;
    }

    public int getHeaderBackgroundColor() {
        // For example, if nothing was set the field is 0, so this returns #202020.
        return headerBackgroundColor == 0 ? DEFAULT_HEADER_BACKGROUND_COLOR : headerBackgroundColor;
    }

    /**
     * Sets the color for the header background to change, defaults to #202020
     *
     * @param headerBackgroundColor color
     */
    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public int getHeaderColor() {
        return this.headerColor == 0 ? DEFAULT_HEADER_COLOR : this.headerColor;
    }

    /**
     * Sets the color for the header text, defaults to White
     *
     * @param headerColor color
     */
    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    public int getBackGroundColor() {
        return this.backGroundColor == 0 ? DEFAULT_BACKGROUND_COLOR : this.backGroundColor;
    }

    /**
     * Sets the color for the body background, defaults to Black
     *
     * @param backGroundColor color
     */
    public void setBackGroundColor(int backGroundColor) {
        this.backGroundColor = backGroundColor;
    }

    @Deprecated
    public RecyclerView getParentRecyclerView() {
        return parentRecyclerView;
    }

    @Deprecated
    public void setParentRecyclerView(RecyclerView parentRecyclerView) {
        this.parentRecyclerView = parentRecyclerView;
    }

    @Nullable
    public String getHeaderText() {
        // Falls back to SCROLL_TO_CONTINUE_WITH_CONTENT while no text has been accepted.
        return headerText == null ? SCROLL_TO_CONTINUE_WITH_CONTENT : headerText;
    }

    /**
     * Sets the text for the header
     * Maximum number of symbols is 40, otherwise the method does not have any effect.
     * defaults to "Scroll to continue with content"
     * @param headerText String
     */
    public void setHeaderText(String headerText) {
        // Null or text longer than 40 characters keeps the previous value. A 40-character text is
        // accepted; a 41-character one is ignored.
        if (headerText != null && headerText.length() <= 40) {
            this.headerText = headerText;
        }
    }

    /**
     * Loads this placement from an ORTB payload as an interscroller unit.
     */
    public void loadInterscrollerFromORTB(String data, OnORTBLoadListener listener) {
        newORTBRequest(data, AdUnitType.INTERSCROLLER, listener);
    }
}
