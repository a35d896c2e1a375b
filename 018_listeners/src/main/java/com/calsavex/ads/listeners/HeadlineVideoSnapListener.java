/*
 * Turns a snap-mode headline video ad in a RecyclerView into a collapsed floating card once the ad
 * reaches the top of the list. onScrolled finds the ad item at adPosition and acts only when it is
 * the first visible item and its HeadlineVideoCoverLayout is in snap mode. It then blocks list
 * touches, smooth-scrolls to the ad, runs an 800 ms collapse animation and starts an 800 ms
 * SnapTimer. The timer later moves the item view out of the list and sets snapFinished, which,
 * together with snapTimerStarted, keeps the sequence from running twice. Subclasses supply
 * removeAdPositionFromList and may override onAdSwipedOut, which SnapTimer and TouchDragListener
 * call.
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
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.R;
import com.calsavex.ads.containers.HeadlineVideoCoverLayout;

/**
 * Scroll listener that should be added to a recycler view containing a headline video ad with snap layout.
 */
public abstract class HeadlineVideoSnapListener extends RecyclerView.OnScrollListener {

    public static final String TAG = "HeadlineListener";
    /**
     * Adapter position of the ad item; package-private because SnapTimer reads it when it asks the
     * subclass to drop the position.
     */
    final int adPosition;
    private boolean snapTimerStarted = false;
    /**
     * Set to true by SnapTimer.onFinish, not by this class.
     */
    boolean snapFinished = false;
    private CountDownTimer snapTimer;

    public HeadlineVideoSnapListener(int position) {
        this.adPosition = position;
    }

    /**
     * Called by SnapTimer after the ad view has been moved from the list into the activity content
     * frame.
     */
    public abstract void removeAdPositionFromList(int adPosition);

    /**
     * Called by TouchDragListener after the swiped-out ad view has been removed from its parent;
     * does nothing by default.
     */
    public void onAdSwipedOut() {

    }

    /* package */
    final boolean isTouchInside(final View view, final MotionEvent event) {

        // Returns false when either argument is null.
        if (view != null && event != null) {
            final Rect rect = new Rect();
            final int[] ints = new int[2];

            view.getDrawingRect(rect);

            // The drawing rect is in the view's own coordinates, so it is shifted by the on-screen
            // location to compare with the event's raw screen coordinates; a 100x50 view at screen
            // (10, 300) gives (10, 300, 110, 350), which contains a touch at (50, 320).
            view.getLocationOnScreen(ints);
            rect.offset(ints[0], ints[1]);

            return rect.contains((int) event.getRawX(), (int) event.getRawY());
        }
        return false;
    }

    /**
     * Calculate content offset due to the visible frame top and action bar heights.
     *
     * @param activity current activity
     * @return offset from the top of the physical screen
     */
    int getContentTopOffset(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int contentViewTop =
                rectangle.top;
        int actionBarHeight;
        // The platform and support action bar heights are both added, each counting 0 when absent;
        // a frame top of 63 plus a 147 px support bar gives 210.
        if (activity.getActionBar() != null) {
            actionBarHeight = activity.getActionBar().getHeight();
        } else {
            actionBarHeight = 0;
        }
        int supportBarHeight;
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            if (compatActivity.getSupportActionBar() != null) {
                supportBarHeight = compatActivity.getSupportActionBar().getHeight();
            } else {
                supportBarHeight = 0;
            }
        } else {
            supportBarHeight = 0;
        }
        return contentViewTop + actionBarHeight + supportBarHeight;
    }

    /**
     * Animate collapsing for the ad card.
     *
     * @param layout HeadlineVideoCoverLayout containing layouts
     */
    private void collapseLayout(@NonNull final HeadlineVideoCoverLayout layout) {
        // The background must be a TransitionDrawable or the cast fails; its 800 ms transition
        // matches the height animation and the timer length.
        layout.setCollapsed(true);
        ((TransitionDrawable) layout.getBackground()).startTransition(800);

        // Shrinks the card to 60% of its current height over 800 ms, for example 1000 px to 600
        // px, writing each value into the layout params.
        ValueAnimator anim = ValueAnimator.ofInt(layout.getHeight(), (int) (layout.getHeight() * 0.6));
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            layout.getLayoutParams().height = val;
            layout.requestLayout();
        });
        anim.setDuration(800);
        anim.start();

        // Children 1 and 2 fade out and rise 100 px in 200 ms, while children 3 and 4 fade in
        // after a 600 ms delay, so they finish at 800 ms with the collapse; null children are
        // skipped.
        fadeOut(layout.getChildAt(1));
        fadeOut(layout.getChildAt(2));
        fadeIn(layout.getChildAt(3));
        fadeIn(layout.getChildAt(4));
    }

    /**
     * Find first visible item using layout manager.
     *
     * @param recyclerView which views are being checked
     * @return the adapter position of first item found or 0 for other layout managers
     */
    private int getFirstVisiblePosition(@NonNull RecyclerView recyclerView) {
        // Any other layout manager yields 0, so only an ad at position 0 can then match.
        int pos = 0;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            pos = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        return pos;
    }

    private void fadeOut(View view) {
        if (view == null) {
            return;
        }
        view.animate().alpha(0.0f)
                .translationY(-100f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
    }

    private void fadeIn(View view) {
        if (view == null) {
            return;
        }
        view.animate().alpha(1f)
                .setDuration(200)
                .setStartDelay(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
    }

    /**
     * Check item visibility and start the snap timer if not started yet.
     *
     * @param recyclerView recyclerView with video ads
     * @param dx           X scroll value
     * @param dy           Y scroll value
     */
    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        ViewGroup group = null;

        try {
            // findViewByPosition gives null when the ad item is not laid out; an exception here is
            // logged and handled the same way, by returning.
            group = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(adPosition);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get AD view.");
            e.printStackTrace();
        }
        if (group == null) {
            return;
        }

        HeadlineVideoCoverLayout layout = group.findViewById(R.id.headline_video_ad_layout);
        if (layout == null || !layout.isSnap()) {
            return;
        }
        int firstPosition = getFirstVisiblePosition(recyclerView);
        if (firstPosition == adPosition) {
            // The snap runs once per listener: snapTimerStarted blocks it while the timer runs,
            // and snapFinished blocks it afterwards.
            if (!snapFinished && !snapTimerStarted) {
                RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
                        // Intercepting every touch and scrolling back to the ad keeps the user
                        // from moving the list until SnapTimer removes this listener.
                        recyclerView.scrollToPosition(adPosition);
                        return true;
                    }
                };
                recyclerView.addOnItemTouchListener(touchListener);
                recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), adPosition);
                // Interval equals duration, so the timer fires only onFinish, 800 ms later, when
                // the collapse animation ends.
                snapTimer = new SnapTimer(this, 800, 800, recyclerView, touchListener, layout, group);

                collapseLayout(layout);
                snapTimerStarted = true;
                snapTimer.start();
            }
        }
    }

    public void scaleView(View v, float endScale, int animationDuration) {
        // The pivot at the top-left corner anchors the scaling there; an endScale of 0.5 halves
        // the width and height towards that corner.
        v.setPivotX(0f);
        v.setPivotY(0f);
        v.animate().scaleX(endScale).scaleY(endScale).setDuration(animationDuration);
    }
}
