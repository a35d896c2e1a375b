/*
 * Declares what the interscroller wrapper needs from an ad: its view, which can fail with
 * AdViewException, a one-time render guarded by hasBeenRendered, resizing, header and footer
 * containers, viewability measuring, reveal and dwell modes with a hold period, a progress bar and
 * a disposed check.
 */
package com.calsavex.ads.ads.supers;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public interface InterscrollerAdInterface {
    View getView() throws AdViewException;

    boolean hasBeenRendered();
    void render(Context context) throws DioSdkInternalException;
    void adjustLayoutSize(int width, int height, boolean shouldAnimate);

    RelativeLayout getHeaderLayout();
    RelativeLayout getFooterLayout();

    ViewabilityMeasurer getViewablityMeasurer();
    boolean isReveal();
    boolean isDwell();
    void disableDwell();
    int getHoldPeriod();
    ProgressBar addProgressBar();
    boolean isDisposed();
}
