/*
 * Holds the display settings for an interscroller ad placement: text and background colors for its
 * header and footer, an overall background color, and the RecyclerView that hosts it. Color
 * getters treat a stored value of zero as unset and return a class default instead. getContainer
 * builds an InterscrollerContainer that is given this placement.
 */
package com.calsavex.ads;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.calsavex.ads.containers.InterscrollerContainer;

public class InterscrollerPlacement extends Placement {
    public static final int DEFAULT_HEADER_AND_FOOTER_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
    /**
     * Opaque dark gray used behind both the header and the footer when no background color has
     * been set for them.
     */
    public static final int DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR = Color.parseColor("#202020");

    private RecyclerView parentRecyclerView;
    /**
     * Each color field starts at zero, which the getters read as unset. Because of this, fully
     * transparent (0x00000000) cannot be chosen for these colors, since it is replaced by the
     * default.
     */
    private int headerBackgroundColor,
            footerBackgroundColor,
            backGroundColor,
            headerColor,
            footerColor;

    public InterscrollerPlacement(String id) {
        super(id);
    }

    /**
     * Builds a new container on each call rather than caching one.
     */
    public InterscrollerContainer getContainer(Context context, String requestId, Integer adPosition) {
        return new InterscrollerContainer(context, this, requestId, adPosition);
    }

    public int getHeaderBackgroundColor() {
        return headerBackgroundColor == 0 ? DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR : headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public int getHeaderColor() {
        return headerColor == 0 ? DEFAULT_HEADER_AND_FOOTER_COLOR : headerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    public int getFooterBackgroundColor() {
        return footerBackgroundColor == 0 ? DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR : footerBackgroundColor;
    }

    public void setFooterBackgroundColor(int footerBackgroundColor) {
        this.footerBackgroundColor = footerBackgroundColor;
    }

    public int getFooterColor() {
        return footerColor == 0 ? DEFAULT_HEADER_AND_FOOTER_COLOR : footerColor;
    }

    public void setFooterColor(int footerColor) {
        this.footerColor = footerColor;
    }

    public int getBackGroundColor() {
        // The default here is itself Color.TRANSPARENT, which is zero, so this fallback returns
        // the same value either way.
        return backGroundColor == 0 ? DEFAULT_BACKGROUND_COLOR : backGroundColor;
    }

    public void setBackGroundColor(int backGroundColor) {
        this.backGroundColor = backGroundColor;
    }

    public RecyclerView getParentRecyclerView() {
        return parentRecyclerView;
    }

    /**
     * Stored as given. The getter returns null until this setter has been called.
     */
    public void setParentRecyclerView(RecyclerView parentRecyclerView) {
        this.parentRecyclerView = parentRecyclerView;
    }
}
