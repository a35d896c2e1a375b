/*
 * Finishes a headline snap after its delay by lifting the ad group out of its RecyclerView row and
 * pinning it above the list in the activity's root layout. It removes the touch blocker added by
 * HeadlineSnapListener and places the group at the list's top, or at the listener's fixed offset.
 * It then asks the listener to drop the ad position and attaches a HeadlineSwipeListener so the
 * user can drag the ad away. It marks the listener snapped when it finishes, or when it finds
 * nothing to move.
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

class HeadlineSnapCountdown extends CountDownTimer {
    final HeadlineSnapListener snapListener;
    final RecyclerView recyclerView;
    final RecyclerView.SimpleOnItemTouchListener swipeListener;
    final HeadlineCoverLayout layout;
    final ViewGroup group;

    HeadlineSnapCountdown(HeadlineSnapListener snapListener, long millisInFuture, long countDownInterval, RecyclerView recyclerView,
                          RecyclerView.SimpleOnItemTouchListener swipeListener, HeadlineCoverLayout layout, ViewGroup group) {
        super(millisInFuture, countDownInterval);
        this.snapListener = snapListener;
        this.recyclerView = recyclerView;
        this.swipeListener = swipeListener;
        this.layout = layout;
        this.group = group;
    }

    @Override
    public void onTick(long millisUntilFinished) { }

    @Override
    public void onFinish() {
        // Removed first so the list scrolls again whichever way this method exits.
        recyclerView.removeOnItemTouchListener(swipeListener);

        Activity activity = (Activity) recyclerView.getContext();
        ViewGroup activityRoot = activity.findViewById(snapListener.rootLayoutId);
        if (activityRoot == null) {
            activityRoot = (ViewGroup) activity.findViewById(android.R.id.content);
        }

        ViewGroup container = activityRoot;
        HeadlineCoverLayout adLayout = layout;

        // With no container or an empty headline there is nothing to show, so the snap is marked
        // done without moving anything.
        if (container == null || adLayout.getChildCount() == 0) {
            this.cancel();
            snapListener.snapped = true;
            return;
        }

        // A view can have only one parent, so the group leaves the row before it is added to the
        // container; if removal throws, the method stops without marking the snap done.
        if (group.getParent() != null) {
            try {
                ((ViewGroup) group.getParent()).removeView(group);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        group.setLayoutParams(layoutParams);
        container.addView(group);

        ProgressBar progressBar = group.findViewById(R.string.videoProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        View swipeOff = group.findViewById(R.id.swipe_off_line);
        if (swipeOff != null && adLayout.isAllowSwipeOff()) {
            swipeOff.setVisibility(View.VISIBLE);
        }

        RelativeLayout soundControl = group.findViewById(R.string.soundControll);
        if (soundControl != null) {
            soundControl.setVisibility(View.GONE);
        }

        View buttonInfeed = group.findViewById(R.id.button_infeed_text);
        if (buttonInfeed != null) {
            buttonInfeed.setOnClickListener(null);
        }

        Rect rect = new Rect();
        recyclerView.getGlobalVisibleRect(rect);
        // The visible rect is in screen coordinates; subtracting the top inset moves it into the
        // container's coordinates, so a list top of 300 with a 210 inset puts the group at 90.
        float finalY = rect.top;

        if (snapListener.topOffset == null) {
            // A top of 0 gets no inset subtracted, which keeps the group from getting a negative
            // Y.
            if (finalY != 0) {
                finalY -= snapListener.getTopInset((Activity) recyclerView.getContext());
            }
        } else {
            finalY = snapListener.topOffset;
        }

        group.setY(finalY);
        group.bringToFront();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            group.setZ(1);
        }

        // The ad now lives outside the list, so the listener removes its position; the swipe
        // listener is created after setY, so it records the final Y as its snap point.
        snapListener.removeAdPositionFromList(snapListener.adPosition);
        group.setOnTouchListener(new HeadlineSwipeListener(this));
        this.cancel();
        snapListener.snapped = true;
    }
}
