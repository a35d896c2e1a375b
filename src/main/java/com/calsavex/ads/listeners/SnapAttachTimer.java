/*
 * An 800 ms countdown started by HeadlineVideoSnapListener when a snap begins; all of its work
 * happens in onFinish. It removes the scroll-blocking touch listener and moves the cover layout
 * from its list item into the activity's root view as an overlay, placed at the RecyclerView's
 * top. It then changes which parts of the cover are visible, has the listener drop the ad
 * position, and attaches a DragTouchListener. DragTouchListener reads the listener and coverLayout
 * fields held here.
 */
package com.calsavex.ads.listeners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.R;
import com.calsavex.ads.containers.HeadlineVideoCoverLayout;

class SnapAttachTimer extends CountDownTimer {
    final HeadlineVideoSnapListener listener;
    final RecyclerView recyclerView;
    final RecyclerView.SimpleOnItemTouchListener touchListener;
    final HeadlineVideoCoverLayout coverLayout;
    SnapAttachTimer(HeadlineVideoSnapListener listener, long millisInFuture, long countDownInterval,
                   RecyclerView recyclerView, RecyclerView.SimpleOnItemTouchListener touchListener,
                   HeadlineVideoCoverLayout layout) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.touchListener = touchListener;
        this.coverLayout = layout;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onFinish() {
        // Runs first, so scrolling comes back even when the later steps are skipped.
        recyclerView.removeOnItemTouchListener(touchListener);

        // Assumes the RecyclerView's context is an Activity; any other context makes this cast
        // throw.
        Activity activity = (Activity) recyclerView.getContext();
        ViewGroup rootView = (ViewGroup) activity.findViewById(listener.rootViewId);

        if (rootView == null) {
            rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        // With no root view, no cover, or an empty cover, nothing is moved, but the timer is still
        // cancelled and marked finished.
        if (rootView != null && coverLayout != null && coverLayout.getChildCount() != 0) {

            // addView throws when the child already has a parent. If the removal fails, onFinish
            // returns before timerFinished is set.
            if (coverLayout.getParent() != null) {
                try {
                    ((ViewGroup) coverLayout.getParent()).removeView(coverLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            coverLayout.setLayoutParams(params);
            rootView.addView(coverLayout);

            // Each view is changed only when it is found: the progress bar and bottom line are
            // shown and the sound control is hidden.
            ProgressBar videoCountDown = (ProgressBar) coverLayout.findViewById(R.string.headlineVideoProgressBar);
            if (videoCountDown != null) {
                videoCountDown.setVisibility(View.VISIBLE);
            }

            View bottomLine = coverLayout.findViewById(R.id.bottom_line);
            if (bottomLine != null) {
                bottomLine.setVisibility(View.VISIBLE);
            }

            RelativeLayout soundControl = (RelativeLayout) coverLayout.findViewById(R.string.soundControll);
            if (soundControl != null ) {
                soundControl.setVisibility(View.GONE);
            }

            Rect absRect = new Rect();
            recyclerView.getGlobalVisibleRect(absRect);
            // Example: a RecyclerView top at 400 with a top offset of 150 places the cover at Y
            // 250. A top of 0 is used as is.
            float targetPosition = absRect.top;
            if (targetPosition != 0) {
                targetPosition -= listener.getTopOffset(activity);
            }

            coverLayout.setY(targetPosition);
            listener.removeAdPositionFromList(listener.adPosition);
            // Must come after setY, because DragTouchListener saves the cover's current Y as its
            // resting position.
            coverLayout.setOnTouchListener(new DragTouchListener(SnapAttachTimer.this));
        }
        cancel();

        // Together with snapStarted, this stops any later snap by the listener.
        listener.timerFinished = true;
    }
}
