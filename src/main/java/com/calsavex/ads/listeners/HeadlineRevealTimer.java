/*
 * Waits out a countdown, then lifts the headline ad out of the RecyclerView into an overlay layer.
 * The layer is found by the snap listener's container id, or else the activity's content root. The
 * ad is re-parented full-width, and its progress bar, swipe line and sound controls are adjusted.
 * It is placed at the top of the list's visible area or at a fixed offset, then gets an
 * interaction listener. The snap listener is told to drop the ad position and that the reveal has
 * finished.
 */
package com.calsavex.ads.listeners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.R;
import com.calsavex.ads.containers.HeadlineCoverLayout;

class HeadlineRevealTimer extends CountDownTimer {

    final HeadlineSnapListener snapListener;
    final RecyclerView recyclerView;
    final RecyclerView.SimpleOnItemTouchListener touchListener;
    final HeadlineCoverLayout coverLayout;
    final ViewGroup adView;

    HeadlineRevealTimer(final HeadlineSnapListener snapListener,
                               long millisInFuture,
                               long countDownInterval,
                               RecyclerView recyclerView,
                               RecyclerView.SimpleOnItemTouchListener touchListener,
                               HeadlineCoverLayout coverLayout,
                               ViewGroup adView) {
        super(millisInFuture, countDownInterval);
        this.snapListener = snapListener;
        this.recyclerView = recyclerView;
        this.touchListener = touchListener;
        this.coverLayout = coverLayout;
        this.adView = adView;
    }

    /**
     * Only the finish matters; ticks do nothing.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onFinish() {
        // The touch listener supplied at construction is detached before the ad leaves the list.
        recyclerView.removeOnItemTouchListener(touchListener);
        ViewGroup adLayer;
        // The RecyclerView's context must be an Activity, or this cast throws.
        Activity activity = (Activity) recyclerView.getContext();

        adLayer = activity.findViewById(snapListener.containerViewId);
        if (adLayer == null) adLayer = activity.findViewById(android.R.id.content);

        // With no layer or an empty cover layout, nothing moves, but the timer is still cancelled
        // and revealFinished is set.
        if (adLayer != null && coverLayout.getChildCount() != 0) {
            // A view may have only one parent, so it must leave the list row before addView; if
            // removal fails, the method returns and revealFinished stays unset.
            if (adView.getParent() != null) {
                try {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Full width with the ad's own height, as FrameLayout params.
            FrameLayout.LayoutParams adParam = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            adView.setLayoutParams(adParam);
            adLayer.addView(adView);

            ProgressBar progressBar = adView.findViewById(R.string.headlineProgressBar);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

            View swipeOffLine = adView.findViewById(R.id.swipe_off_line);
            // The swipe-off line appears only when the cover layout permits swiping off.
            if (swipeOffLine != null && coverLayout.isAllowSwipeOff()) {
                swipeOffLine.setVisibility(View.VISIBLE);
            }

            RelativeLayout soundControllLayout = adView.findViewById(R.string.soundControll);
            if (soundControllLayout != null) {
                soundControllLayout.setVisibility(View.GONE);
            }

            View infeedButton = adView.findViewById(R.id.button_infeed_text);
            if (infeedButton != null) infeedButton.setOnClickListener(null);

            float y;
            Rect rect = new Rect();
            // The global visible rect is in window coordinates, so its top is where the visible
            // list begins on screen.
            recyclerView.getGlobalVisibleRect(rect);

            float top = rect.top;

            y = top;
            // Without a fixed topOffset, a nonzero screen top is shifted into the layer's space:
            // rect top 300 with a viewport offset of 80 gives y = 220. A set topOffset is used as
            // is.
            if(snapListener.topOffset == null) {
                if(y != 0) {
                    y = y - snapListener.getViewportOffset(activity);
                }
            } else {
                y = snapListener.topOffset;
            }

            adView.setY(y);

            adView.bringToFront();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Elevation 1 keeps the ad above siblings on API 21 and later, where bringToFront
                // alone may not win over elevated views.
                adView.setZ(1);
            }

            snapListener.removeAdPositionFromList(snapListener.adPosition);
            adView.setOnTouchListener(new HeadlineInteractionListener(this));
        }

        // revealFinished is set on every path except the failed removal above.
        cancel();
        snapListener.revealFinished = true;
    }
}
