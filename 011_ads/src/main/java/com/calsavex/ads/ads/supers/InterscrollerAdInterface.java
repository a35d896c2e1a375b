/*
 * Contract the interscroller container uses to drive an ad: render it once, size it to its host,
 * fetch its view, and read its reveal mode, viewability measurer and fling limit.
 */
package com.calsavex.ads.ads.supers;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public interface InterscrollerAdInterface {
    View getView() throws AdViewException;
    boolean hasBeenRendered();
    void render(Context context) throws DioSdkInternalException;
    boolean isReadyToPlay(Context context);
    void adjustLayoutSize(int height, int width, boolean isLandscape);
    RelativeLayout getHeaderLayout();
    ViewabilityMeasurer getViewablityMeasurer();
    boolean isReveal();
    /**
     * A value of zero or less disables the container's fling catching.
     */
    int getMaxAcceleration();
}
