/*
 * One-shot timer that SnapTimer's creator, HeadlineVideoSnapListener, starts when the ad snaps. On
 * finish it restores list touches and moves the ad item view from the RecyclerView into the
 * activity's content frame, placing it level with the list's top. It also shows the progress bar
 * and bottom line, hides the sound controls, tells the listener to drop the ad position and
 * attaches a TouchDragListener. Its fields are shared with that drag listener.
 */
package com.calsavex.ads.listeners;

import android.app.Activity;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.R;
import com.calsavex.ads.containers.HeadlineVideoCoverLayout;

/**
 * Timer class for snapping view in the video ads cover layout
 */

class SnapTimer extends CountDownTimer {
    /**
     * Package-private so TouchDragListener can reach the listener, layout and group.
     */
    final HeadlineVideoSnapListener listener;
    final RecyclerView recyclerView;
    final RecyclerView.SimpleOnItemTouchListener touchListener;
    final HeadlineVideoCoverLayout layout;
    final ViewGroup group;

    SnapTimer(HeadlineVideoSnapListener listener, long millisInFuture, long countDownInterval, RecyclerView recyclerView, RecyclerView.SimpleOnItemTouchListener touchListener, HeadlineVideoCoverLayout layout, ViewGroup group) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.touchListener = touchListener;
        this.layout = layout;
        this.group = group;
    }

    /**
     * Nothing happens per tick, since the interval equals the whole duration.
     */
    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Done first, so the list accepts touches again even if the move below does not happen.
        recyclerView.removeOnItemTouchListener(touchListener);
        // The cast requires the RecyclerView's context to be an Activity.
        Activity activity = (Activity) recyclerView.getContext();
        ViewGroup decor = activity.findViewById(android.R.id.content);
        // If the content frame is missing, or the layout is null or empty, the view stays in the
        // list, but snapFinished is still set.
        if (decor != null && layout != null && layout.getChildCount() != 0) {
            recyclerView.removeView(group);
            // If the view is still attached after removal from the list, it is detached from that
            // parent; a failure there returns before cancel and before snapFinished is set.
            if (group.getParent() != null) {
                try {
                    ((ViewGroup) group.getParent()).removeView(group);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            decor.addView(group);
            ProgressBar progressBar = (ProgressBar) group.findViewById(R.string.headlineVideoProgressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            View line = group.findViewById(R.id.bottom_line);
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            RelativeLayout soundContainer = (RelativeLayout) group.findViewById(R.string.soundControll);
            if (soundContainer != null) {
                soundContainer.setVisibility(View.GONE);
            }

            Rect rect = new Rect();
            recyclerView.getGlobalVisibleRect(rect);

            float offset;

            // A visible list top of 0 adds the content offset, and any other top subtracts it; a
            // top of 210 with a 210 offset gives Y 0, and a top of 0 gives Y 210.
            if (rect.top == 0) {
                offset = rect.top + listener.getContentTopOffset(activity);
            } else {
                offset = rect.top - listener.getContentTopOffset(activity);
            }

            group.setY(offset);
            // Applies the same Y again 10 ms later, after the newly added view has gone through
            // layout.
            group.postDelayed(new Runnable() {
                @Override
                public void run() {
                    group.setY(offset);
                }
            }, 10);

            listener.removeAdPositionFromList(listener.adPosition);

            // TouchDragListener captures the group's Y when constructed, so it must be attached
            // after setY.
            group.setOnTouchListener(new TouchDragListener(this));

        }
        cancel();
        listener.snapFinished = true;
    }
}
