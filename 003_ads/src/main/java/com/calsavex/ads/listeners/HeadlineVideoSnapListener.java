/*
 * Runs a one-time "snap" for a headline video ad shown in a RecyclerView, driven by scroll
 * callbacks. When the ad at adPosition becomes the first visible item and its
 * HeadlineVideoCoverLayout is in snap mode, onScrolled blocks touch scrolling, smooth-scrolls to
 * the ad, and animates the cover down to 60% height while swapping which children are shown. It
 * then starts an 800 ms SnapAttachTimer, which later reads rootViewId, adPosition and
 * getTopOffset, calls removeAdPositionFromList and sets timerFinished. Subclasses supply
 * removeAdPositionFromList and may override onAdSwipedOut, which DragTouchListener calls.
 */
package com.calsavex.ads.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.R;
import com.calsavex.ads.containers.HeadlineVideoCoverLayout;

public abstract class HeadlineVideoSnapListener extends RecyclerView.OnScrollListener {
    public final static String TAG = "HeadlineListener";
    /**
     * Set when a snap begins and never reset, so a listener instance starts at most one snap.
     */
    private boolean snapStarted = false;
    final int adPosition;
    /**
     * Written by SnapAttachTimer.onFinish; package-private so the timer can set it.
     */
    boolean timerFinished = false;
    private CountDownTimer snapTimer;
    /**
     * SnapAttachTimer looks this id up in the activity and uses android.R.id.content when no view
     * is found.
     */
    int rootViewId;

    public HeadlineVideoSnapListener(int adPosition){
        this.adPosition = adPosition;
    }

    public HeadlineVideoSnapListener(int adPosition, int rootViewId){
        this.adPosition = adPosition;
        this.rootViewId = rootViewId;
    }

    /**
     * Called by SnapAttachTimer with adPosition once the cover has been moved out of the list item
     * into the root view.
     */
    public abstract void removeAdPositionFromList(int position);

    /**
     * Called by DragTouchListener after the swiped-away cover has been removed from its parent;
     * does nothing by default.
     */
    public void onAdSwipedOut() {}

    /**
     * Shifts the view's local drawing rect to its screen location and tests the raw touch point.
     * Example: a 200x50 view at screen (100, 300) gives the rect (100,300)-(300,350), so a raw
     * touch at (150, 320) is inside. A null view or event gives false.
     */
    final boolean isEventInView(View view, MotionEvent event) {
        if (view != null && event != null) {
            Rect rect = new Rect();
            int[] location = new int[2];
            view.getDrawingRect(rect);
            view.getLocationOnScreen(location);
            rect.offset(location[0], location[1]);
            return rect.contains((int) event.getRawX(), (int) event.getRawY());
        } else {
            return false;
        }
    }

    // Status bar top plus the heights of the framework and support action bars, if present
    int getTopOffset(Activity activity) {
        int top;
        int actionBarHeight;
        int supportActionBarHeight = 0;
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        top = rect.top;
        actionBarHeight = activity.getActionBar() != null ? activity.getActionBar().getHeight() : 0;

        if (activity instanceof AppCompatActivity) {
           AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
           supportActionBarHeight = appCompatActivity.getSupportActionBar() != null ? appCompatActivity.getSupportActionBar().getHeight() : 0;
        }

        // SnapAttachTimer subtracts this sum from the RecyclerView's global top so the cover's Y
        // is in root-view coordinates.
        return top + actionBarHeight + supportActionBarHeight;
    }

    /**
     * Requires the cover's background to be a TransitionDrawable, or the cast throws. Height,
     * background transition and the children's fades all finish at about 800 ms, the same length
     * as the SnapAttachTimer.
     */
    private void collapseToSnap(@NonNull final HeadlineVideoCoverLayout layout) {
        layout.setCollapsed(true);
        final TransitionDrawable transitionDrawable = ((TransitionDrawable) layout.getBackground());
        transitionDrawable.startTransition(800);

        // Example: a 500 px cover animates to 300 px. The target is truncated to an int.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layout.getHeight(), (int) (layout.getHeight() * 0.6));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the new height into the layout params; requestLayout makes the
                // parent measure the cover again.
                layout.getLayoutParams().height = (int) animation.getAnimatedValue();
                layout.requestLayout();
            }
        });
        valueAnimator.setDuration(800);
        valueAnimator.start();

        fadeOut(layout.getChildAt(1));
        fadeOut(layout.getChildAt(2));
        fadeIn(layout.getChildAt(3));
        fadeIn(layout.getChildAt(4));
    }

    /**
     * Returns 0 for any other layout manager, and that matches adPosition only when the ad is item
     * 0.
     */
    private int getFirstVisiblePosition(@NonNull RecyclerView recyclerView){
        int firstVisibleItemPos = 0;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            firstVisibleItemPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            firstVisibleItemPos = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        return firstVisibleItemPos;
    }

    /**
     * Slides the view up 100 px while it fades out over 200 ms.
     */
    private void fadeOut(View v) {
        if (v == null) return;
        v.animate()
                .alpha(0f)
                .translationY(-100)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    /**
     * The 600 ms delay plus the 200 ms fade ends at 800 ms, when the collapse finishes.
     */
    private void fadeIn(View v) {
        if (v == null) return;
        v.animate()
                .alpha(1f)
                .setDuration(200)
                .setStartDelay(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);


        ViewGroup adParent = null;
        try {
            // findViewByPosition returns null when the ad item is not laid out. A missing layout
            // manager or a non-ViewGroup item view throws here, and the method logs it and
            // returns.
            adParent = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(adPosition);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get AD view.");
            e.printStackTrace();
        }
        if (adParent == null) return;

        final HeadlineVideoCoverLayout layout = adParent.findViewById(R.id.headline_video_ad_layout);

        if (layout == null) return;

        // Covers that are not in snap mode are never collapsed or detached.
        if (!layout.isSnap()) return;

        // Starts the snap only when the ad is the top visible item and no snap has started or
        // finished.
        if (getFirstVisiblePosition(recyclerView) == adPosition && !timerFinished && !snapStarted) {

            // Intercepts every touch and jumps back to the ad, so the user cannot scroll away
            // during the snap. SnapAttachTimer removes this listener when it finishes.
            final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    rv.scrollToPosition(adPosition);
                    return true;
                }
            };
            recyclerView.addOnItemTouchListener(touchListener);
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), adPosition);
            // The tick interval equals the duration, so the timer does its work only in onFinish,
            // after 800 ms.
            snapTimer = new SnapAttachTimer(this, 800, 800, recyclerView, touchListener, layout);
            collapseToSnap(layout);
            // Set before the timer starts, so the onScrolled calls caused by the smooth scroll do
            // not start a second snap.
            snapStarted = true;
            snapTimer.start();
        }
    }

    /**
     * The pivot is at the top-left corner, so the view shrinks or grows toward that corner.
     */
    public void scaleView(View v, float endScale, int animationDuration) {
        v.setPivotX(0);
        v.setPivotY(0);
        v.animate().scaleX(endScale).scaleY(endScale).setDuration(animationDuration);
    }
}
