/*
 * Snaps a headline ad row in a RecyclerView to the top of the screen once scrolling makes it the
 * first visible item. onScrolled finds the ad row, blocks touch scrolling, and smooth-scrolls to
 * the ad. It then collapses the headline with height, scale and fade animations and starts a
 * HeadlineSnapCountdown, which later moves the ad out of the list into the activity's root layout.
 * The snapped and animating flags, shared with that countdown, keep the snap from starting again.
 * Subclasses supply removeAdPositionFromList, which the countdown calls once the ad has left the
 * list, and may override onAdSwipedOut.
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
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.R;
import com.calsavex.ads.containers.HeadlineCoverLayout;

public abstract class HeadlineSnapListener extends RecyclerView.OnScrollListener {
    /**
     * Adapter position of the ad row this listener watches; HeadlineSnapCountdown also reads it.
     */
    final int adPosition;

    public static final String TAG = "HeadlineListener";
    private boolean animating = false;
    /**
     * Set to true by HeadlineSnapCountdown when it finishes, including its early exit for an empty
     * headline or missing container.
     */
    boolean snapped = false;

    /**
     * View id of the layout the snapped ad is moved into; when no view with this id is found, the
     * countdown falls back to the activity content view.
     */
    int rootLayoutId;
    /**
     * When non-null, the fixed Y the snapped ad is placed at; when null, the Y comes from the
     * RecyclerView's on-screen top minus getTopInset.
     */
    Integer topOffset;

    public HeadlineSnapListener(int adPosition) {
        this.adPosition = adPosition;
    }

    public HeadlineSnapListener(int adPosition, Integer topOffset, int rootId) {
        this.topOffset = topOffset;
        this.adPosition = adPosition;
        this.rootLayoutId = rootId;
    }

    /**
     * Adds the status bar height, read as the top of the window's visible frame, to the heights of
     * the platform and support action bars, each counting as zero when absent; for example 63 + 0
     * + 147 gives 210.
     */
    int getTopInset(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int actionBarHeight = 0;
        int supportActionBarHeight = 0;
        if (activity.getActionBar() != null) {
            actionBarHeight = activity.getActionBar().getHeight();
        }
        if (activity instanceof AppCompatActivity) {
            if (((AppCompatActivity) activity).getSupportActionBar() != null) {
                supportActionBarHeight = ((AppCompatActivity) activity).getSupportActionBar().getHeight();
            }
        }

        return statusBarHeight + actionBarHeight + supportActionBarHeight;
    }

    /**
     * Switches the headline to its collapsed look over 800 ms, and returns at once when the group
     * holds no headline layout.
     */
    private void collapseHeadline(ViewGroup viewGroup) {
        final HeadlineCoverLayout headline = (HeadlineCoverLayout) viewGroup.findViewById(R.id.headline_ad_layout);
        if (headline == null) return;

        headline.setCollapsed(true);

        TransitionDrawable headlineBackground = (TransitionDrawable) headline.getBackground();
        headlineBackground.startTransition(800);
        // Shrinks the height to 60 percent by rewriting the layout params on every frame, so a 500
        // px headline ends at 300 px.
        ValueAnimator heightAnimation = ValueAnimator.ofInt(headline.getHeight(), (int) (headline.getHeight() * 0.6));
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = headline.getLayoutParams();
                params.height = value;
                headline.requestLayout();
            }
        });
        heightAnimation.setDuration(800);
        heightAnimation.start();

        // The pivot is set to the top-left inside scaleView, so the ad area shrinks toward that
        // corner in step with the height animation.
        scaleView(headline.findViewById(R.id.reserved_for_ad), 0.63f, 800);

        if (headline.findViewById(R.string.dioCustomWebView) != null) {
            startProgressTimer(viewGroup);
        }
        fadeOut(headline.findViewById(R.id.button_infeed_text));
        fadeOut(headline.findViewById(R.id.title_infeed_text));
        fadeOut(headline.findViewById(R.id.advertiser_infeed_text));
        // Headline texts fade in after a 600 ms delay, so they appear near the end of the 800 ms
        // collapse, after the in-feed texts have faded out.
        fadeIn(headline.findViewById(R.id.title_headline_text));
        fadeIn(headline.findViewById(R.id.advertiser_headline_text));
        if (!headline.isHideButton()) {
            fadeIn(headline.findViewById(R.id.button_headline_text));
        }
    }

    /**
     * Runs the progress bar as a countdown whose length in milliseconds is the bar's max, ticking
     * every 10 ms. When time runs out, the ad becomes swipeable, loses its touch and click
     * listeners, slides up by its own height in 500 ms and is removed from its parent.
     */
    private void startProgressTimer(final ViewGroup viewGroup) {
        final ProgressBar progressBar = (ProgressBar) viewGroup.findViewById(R.string.videoProgressBar);
        if (progressBar == null) return;
        final int duration = progressBar.getMax();

        new CountDownTimer(duration, 10) {
            public void onTick(long millisUntilFinished) {
                // Progress is elapsed time: with a max of 15000 and 5000 ms left, progress is
                // 10000.
                progressBar.setProgress(duration - (int) millisUntilFinished);
            }

            public void onFinish() {
                viewGroup.setOnTouchListener(null);
                viewGroup.setOnClickListener(null);
                ((HeadlineCoverLayout) viewGroup.findViewById(R.id.headline_ad_layout)).setAllowSwipeOff(true);

                Runnable endAction = () -> {
                    // Skips the removal when the group has no parent by then, for example after a
                    // swipe-off has already removed it.
                    if (((ViewGroup) viewGroup.getParent()) != null) {
                        ((ViewGroup) viewGroup.getParent()).removeView(viewGroup);
                    }
                };
                viewGroup.animate()
                        .withEndAction(endAction)
                        .y(viewGroup.getY() - (viewGroup.getHeight()))
                        .setDuration(500)
                        .start();
            }
        }.start();
    }

    /**
     * Returns the adapter position of the first visible item for linear and grid layout managers,
     * and 0 for any other layout manager.
     */
    private int getFirstVisiblePosition(RecyclerView recyclerView) {
        int firstVisiblePosition = 0;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            firstVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        return firstVisiblePosition;
    }

    /**
     * Slides the view up 100 px while fading it out over 200 ms; a null view is ignored.
     */
    private void fadeOut(View view) {
        if (view == null) return;
            view.animate()
                    .alpha(0f)
                    .translationY(-100)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    });
    }

    private void fadeIn(View view) {
        if (view == null) return;
            view.animate()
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
        ViewGroup adView = null;
        try {
            // A failed lookup is logged and handled like an off-screen ad row, which returns early
            // just below.
            adView = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(adPosition);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get AD view.");
            e.printStackTrace();
        }
        if (adView == null) return;
        HeadlineCoverLayout headline = adView.findViewById(R.id.headline_ad_layout);

        if (headline != null && headline.isHeadlineMode()) {
            if (getFirstVisiblePosition(recyclerView) == adPosition && !snapped && !animating) {

                // Consumes every touch on the list and pins it at the ad position, so the user
                // can't scroll away during the snap; the countdown removes this listener when it
                // finishes.
                final RecyclerView.SimpleOnItemTouchListener swipeListener = new RecyclerView.SimpleOnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        rv.scrollToPosition(adPosition);
                        return true;
                    }
                };
                recyclerView.addOnItemTouchListener(swipeListener);
                // Brings the ad row up to the top of the list while the headline collapses.
                recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), adPosition);

                final ViewGroup group = adView.findViewById(R.string.rootHeadlineContainer);
                // The tick interval equals the whole 800 ms, so only onFinish matters, and it
                // lines up with the end of the collapse animations.
                timer = new HeadlineSnapCountdown(this, 800, 800, recyclerView, swipeListener, headline, group);

                collapseHeadline(group);
                // Set before the countdown starts, so scroll callbacks during the 800 ms don't
                // start a second snap.
                animating = true;
                ((HeadlineSnapCountdown) timer).start();
            }
        }
    }

    private CountDownTimer timer;

    /**
     * Called by the countdown with the watched adPosition once the ad has been moved out of the
     * list.
     */
    public abstract void removeAdPositionFromList(int adPosition);

    /**
     * Called after the user swipes the snapped headline off; does nothing unless overridden.
     */
    public void onAdSwipedOut() {}

    /**
     * With the pivot at the top-left corner, that corner stays fixed while the view scales.
     */
    public void scaleView(View v, float scale, int duration) {
        v.setPivotX(0);
        v.setPivotY(0);
        v.animate().scaleX(scale).scaleY(scale).setDuration(duration);
    }

}
