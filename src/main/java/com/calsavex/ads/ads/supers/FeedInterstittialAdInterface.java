/*
 * Declares what a feed interstitial ad must expose so a container can render it, take its view,
 * reach its header, footer, progress bar and scroll-to-continue label, read its viewability
 * measurer, and read its hold period and read or clear its sticky flag.
 */
package com.calsavex.ads.ads.supers;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public interface FeedInterstittialAdInterface {
    public void render(Context context) throws DioSdkInternalException;
    public View getView() throws AdViewException;
    public boolean hasBeenRendered();
    public ProgressBar addProgressBar();
    public RelativeLayout getHeaderLayout();
    public RelativeLayout getFooterLayout();
    public TextView getScrollToContinue();
    public ViewabilityMeasurer getViewablityMeasurer();
    public boolean isReveal();
    public boolean isSticky();
    public int getHoldPeriod();
    public void setSticky(boolean flag);
}
