/*
 * Interscroller mediated ad: it keeps the inline loading path but renders the provider view full
 * size under a header, with a background color and, for dwell ads, a footer. Reveal, header and
 * color come from the interscroller placement at construction; the dwell time comes from the ad
 * data. Dwell is active while dwellTime is positive and can be switched off. close collapses the
 * view's height and marks the ad disposed.
 */
package com.calsavex.ads.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.ads.Interscroller;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.placements.InterscrollerPlacement;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MediatedInterscroller extends MediatedInlineAd implements InterscrollerAdInterface {
    private boolean reveal;
    private boolean headerEnabled;
    protected int dwellTime;
    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private int backgroundColor;
    private boolean disposed = false;

    public MediatedInterscroller(JSONObject adData) {
        super(adData);
        this.adUnitType = AdUnitType.INTERSCROLLER;
        // A missing dwellTime reads as 0, which means no dwell.
        this.dwellTime = adData.optInt("dwellTime", 0);

        try {
            InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getInlineSubPlacement(placementId, adUnitType);
            this.reveal = placement.isReveal();
            this.headerEnabled = placement.isShowHeader();
            this.backgroundColor = placement.getBackGroundColor();
        } catch (DioSdkException e) {
            this.reveal = true;
            this.headerEnabled = true;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void render(Context ctx) throws DioSdkInternalException {
        if (adLayout == null) {
            Controller.getInstance().logError("Failed to get ad layout", getDescription(), ErrorLevel.ErrorLevelError);

            if (eventListener != null) {
                eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, new Error("Failed to get ad layout")));
            }
            return;
        }

        this.context = new WeakReference<>(ctx);
        this.beenRendered = true;

        // The cast holds because preload gave the provider view FrameLayout params; the top margin
        // leaves room for the header only when it is shown.
        FrameLayout.LayoutParams adLayoutParams = (FrameLayout.LayoutParams) mediatedAdView.getLayoutParams();
        adLayoutParams.topMargin = AdUnit.dpToPx(showHeader() ? Interscroller.HEADER_HEIGHT : 0);
        mediatedAdView.setLayoutParams(adLayoutParams);

        RelativeLayout.LayoutParams layoutParams;
        try {
            layoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
        } catch (Exception e) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        // Unlike the in-feed ad, the slot fills its parent instead of taking a fixed size.
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        adLayout.setLayoutParams(layoutParams);
        adLayout.setBackgroundColor(this.backgroundColor);

        // Passing getChildCount() appends the header after the provider view, so it is drawn on
        // top of it.
        headerLayout = Interscroller.createHeader(getPlacementId(), isDwell());
        adLayout.addView(headerLayout, adLayout.getChildCount());

        if (isDwell()) {
            footerLayout = Interscroller.createFooter(getPlacementId());
            // The footer goes into the container's layout, not into adLayout.
            container.getLayout().addView(footerLayout);
        }
    }


    /**
     * Does nothing, because render fixes the slot to match-parent.
     */
    @Override
    public void adjustLayoutSize(int width, int height, boolean isFullScreen) {}

    @Override
    public RelativeLayout getHeaderLayout() {
        return headerLayout;
    }

    @Override
    public RelativeLayout getFooterLayout() {
        return footerLayout;
    }

    @Override
    public ViewabilityMeasurer getViewablityMeasurer() {
        // Each call returns a new measurer.
        return new ViewabilityMeasurer(1000L);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean isReveal() {
        return reveal;
    }

    public boolean showHeader() {
        return headerEnabled;
    }

    @Override
    public boolean isDwell() {
        if (dwellTime > 0) {
            return true;
        }
        return false;
    }

    /**
     * Zeroing dwellTime makes isDwell false and getHoldPeriod return 0.
     */
    @Override
    public void disableDwell() {
        dwellTime = 0;
    }

    @Override
    public int getHoldPeriod() {
        return dwellTime;
    }

    /**
     * A width of 0 falls back to 320; likewise a height of 0 falls back to 480 below.
     */
    @Override
    public int getWidth() {
        return this.width == 0 ? 320 : this.width;
    }

    @Override
    public int getHeight() {
        return this.height == 0 ? 480 : this.height;
    }

    @Override
    public View getView() {
        return container.getLayout();
    }

    /**
     * The progress bar is added to the container layout and returned to the caller.
     */
    @Override
    public ProgressBar addProgressBar() {
        ProgressBar progressBar = Interscroller.initProgressBar();
        container.getLayout().addView(progressBar);
        return progressBar;
    }

    /**
     * super.close() runs first and releases the view and layout; the root view is then collapsed
     * to height 0 before the ad is flagged as disposed.
     */
    @Override
    public void close() {
        super.close();
        if (getView() != null && getView().getLayoutParams() != null) {
            getView().getLayoutParams().height = 0;
            getView().requestLayout();
        }
        disposed = true;
    }
}
