/*
 * Docks a headline ad once a countdown ends: the timer does nothing per tick, and on finish it
 * moves the headline container out of its current parent into the activity's root layout, pinned
 * at the list's top edge. It also shows or hides some child views, drops the ad position from the
 * snap listener's list, installs a touch listener on the docked view and marks the snap listener
 * as docked.
 */
package com.calsavex.ads.listeners;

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

class HeadlineDockTimer extends CountDownTimer {
    final RecyclerView recyclerView;
    final RecyclerView.SimpleOnItemTouchListener touchListener;
    final HeadlineCoverLayout layout;
    final ViewGroup headlineContainer;
    final HeadlineSnapListener snapListener;

    HeadlineDockTimer(HeadlineSnapListener snapListener, long millisInFuture, long countDownInterval, RecyclerView view, RecyclerView.SimpleOnItemTouchListener listener, HeadlineCoverLayout layout, ViewGroup group) {
        super(millisInFuture, countDownInterval);
        this.snapListener = snapListener;
        recyclerView = view;
        touchListener = listener;
        this.layout = layout;
        this.headlineContainer = group;
    }


    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        // The item touch listener is removed first, so it is gone even when docking is skipped
        // below.
        recyclerView.removeOnItemTouchListener(touchListener);
        Activity activity = (Activity)recyclerView.getContext();

        // The snap listener's root layout id is preferred, with the activity's content view as the
        // fallback.
        ViewGroup rootView = activity.findViewById(snapListener.rootLayoutId);
        if (rootView == null) {
            rootView = activity.findViewById(android.R.id.content);
        }

        // With no root found or an empty cover layout, docking is skipped, but the timer is still
        // cancelled and docked is still set.
        if (rootView != null && layout.getChildCount() != 0) {

            // A view can have only one parent, so it must be detached before addView; if that
            // removal throws, onFinish returns before docked is set.
            if (headlineContainer.getParent() != null) {
                try {
                    ((ViewGroup)headlineContainer.getParent()).removeView(headlineContainer);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }



            // The container spans the root's width, and its height wraps its content.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            headlineContainer.setLayoutParams(layoutParams);

            rootView.addView(headlineContainer);

            ProgressBar progressBar = headlineContainer.findViewById(R.string.headlineProgressBar);
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            View swipeOffLine = headlineContainer.findViewById(R.id.swipe_off_line);
            if (swipeOffLine != null) {
                // The swipe-off line is only ever shown here, never hidden.
                if(layout.isAllowSwipeOff()) {
                    swipeOffLine.setVisibility(View.VISIBLE);
                }
            }

            RelativeLayout soundControl = headlineContainer.findViewById(R.string.soundControll);
            if (soundControl != null) {
                soundControl.setVisibility(View.GONE);
            }

            // Passing this null listener clears any click listener on the text button.
            View. OnClickListener l = null;

            View button = headlineContainer.findViewById(R.id.button_infeed_text);
            if (button != null) {
                button.setOnClickListener(l);
            }

            // Example: a list whose visible top is 300 px, with a top inset of 75, gives y = 225;
            // a top of 0 is used as is, and a set topOffset replaces both.
            final Rect rect = new Rect();
            recyclerView.getGlobalVisibleRect(rect);
            float yPosition = rect.top;

            if (snapListener.topOffset == null) {
                if(yPosition != 0) {
                    yPosition -= snapListener.getTopInset(activity);
                }
            } else {
                yPosition = snapListener.topOffset;
            }

            headlineContainer.setY(yPosition);
            headlineContainer.bringToFront();

            // setZ needs API 21; the raised z keeps the container drawn above its siblings.
            if (Build.VERSION.SDK_INT >= 21) {
                headlineContainer.setZ(1);
            }

            snapListener.removeAdPositionFromList(snapListener.adPosition);

            // The touch listener gets this timer, so it can reach the same views and snap
            // listener.
            headlineContainer.setOnTouchListener(new HeadlineDockTouchListener(this));

        }

        this.cancel();

        snapListener.docked = true;
    }
}
