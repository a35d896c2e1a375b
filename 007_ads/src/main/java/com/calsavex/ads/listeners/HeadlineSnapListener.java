/*
 * A scroll listener that turns the list item at adPosition into an ad pinned above the list. When
 * that item becomes the first visible item and its HeadlineCoverLayout is in headline mode,
 * onScrolled blocks touch scrolling and smooth-scrolls to the item. It then starts 800 ms collapse
 * and crossfade animations and an 800 ms HeadlineShowTimer. When that timer finishes, it moves the
 * ad group out of the list into the activity's root layout, calls removeAdPositionFromList and
 * attaches a swipe-off handler. A HeadlineProgressTimer, started only when a web view is present,
 * fills a progress bar, then slides the ad up and removes it. The snapping flag is set and never
 * cleared, so the sequence starts at most once per listener.
 */
package com.calsavex.ads.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.R;
import com.calsavex.ads.containers.HeadlineCoverLayout;

public abstract class HeadlineSnapListener extends RecyclerView.OnScrollListener {
    public static final String TAG = "HeadlineListener";
    /**
     * The adapter position of the ad item; it is also passed to removeAdPositionFromList once the
     * ad leaves the list.
     */
    final int adPosition;
    private boolean snapping = false;
	boolean headlineShown = false;
	private CountDownTimer snapTimer;
	/**
	 * Zero when the single-argument constructor is used; if no view is found under this id, the
	 * activity's android.R.id.content is used instead.
	 */
	int rootLayoutId;
	
	/**
	 * When non-null, this is used directly as the pinned ad's Y. When null, the Y is worked out
	 * from the list's on-screen top.
	 */
	Integer topOffset;

	public HeadlineSnapListener(int adPosition) {
		this.adPosition = adPosition;
	}
	
	public HeadlineSnapListener(int adPosition, Integer topOffset, int customRootLayout) {
		this.topOffset = topOffset;
		this.adPosition = adPosition;
		this.rootLayoutId = customRootLayout;
	}

	/**
	 * Adds the top of the window's visible frame to the heights of any platform action bar and any
	 * AppCompat support action bar. Example: frame top 63 and a support bar of 147 give 210.
	 */
	private int computeTopOffset(Activity root) {
		Rect frame = new Rect();
		root.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int offsetY = frame.top;
		if (root.getActionBar() != null) {
			offsetY += root.getActionBar().getHeight();
		}
		// The support action bar is separate from getActionBar(), so its height is added on top of
		// the platform one.
		offsetY += root instanceof AppCompatActivity ? (((AppCompatActivity) root).getSupportActionBar() != null ? ((AppCompatActivity) root).getSupportActionBar().getHeight() : 0) : 0;
		return offsetY;
	}

	@Override
	public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		ViewGroup mostCenterView = null;

		// findViewByPosition returns null when the item is not laid out; any exception, such as a
		// missing layout manager, is logged and treated the same way.
		try {
			mostCenterView = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(this.adPosition);
		} catch (Exception exception) {
			Log.e(TAG, "Failed to get AD view.");
			exception.printStackTrace();
		}

		if (mostCenterView == null) {
			return;
		}

		final HeadlineCoverLayout headlineLayout = mostCenterView.findViewById(R.id.headline_ad_layout);
		if (headlineLayout == null || !headlineLayout.isHeadlineMode()) {
			return;
		}
		// This fires only once the ad item is the first visible item, and only before any snap has
		// started.
		if (this.findFirstVisiblePosition(recyclerView) == this.adPosition && !this.headlineShown && !this.snapping) {
			// Prevent scrolling without disabling it
			RecyclerView.SimpleOnItemTouchListener dummyTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
				@Override
				public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
					rv.scrollToPosition(adPosition);
					return true;
				}
			};

			recyclerView.addOnItemTouchListener(dummyTouchListener);

			recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), adPosition);

			ViewGroup adGroup = mostCenterView.findViewById(R.string.rootHeadlineContainer);

			// The 800 ms timer matches the 800 ms collapse animations, so the ad is moved out of
			// the list after it has finished shrinking.
			snapTimer = new HeadlineShowTimer(this, 800, 800, recyclerView, dummyTouchListener, headlineLayout, adGroup);
			this.collapseAd(adGroup);
			snapping = true;
			snapTimer.start();
		}
	}
    
	/**
	 * The layout's background must be a TransitionDrawable, or the cast below throws.
	 */
	private void collapseAd(@NonNull final ViewGroup parent) {
		final HeadlineCoverLayout layout = parent.findViewById(R.id.headline_ad_layout);
		if (layout == null) return;

		layout.setCollapsed(true);

		((TransitionDrawable) layout.getBackground()).startTransition(800);

		// The height shrinks to 60% over 800 ms, e.g. from 500 to 300. Each frame writes the
		// height into the layout params and requests a layout pass.
		ValueAnimator resizeAnimator = ValueAnimator.ofInt(new int[]{layout.getHeight(), (int) (layout.getHeight() * .6)});
		resizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer value = (Integer) valueAnimator.getAnimatedValue();
				layout.getLayoutParams().height = value;
				layout.requestLayout();
			}
		});
		resizeAnimator.setDuration(800);
		resizeAnimator.start();

		scaleView(layout.findViewById(R.id.reserved_for_ad), .63f, 800);

		// The progress countdown runs only when a web view is inside the layout.
		if (layout.findViewById(R.string.dioCustomWebView) != null) {
			this.startProgressTimer(parent);
		}
		
		fadeOutView(layout.findViewById(R.id.button_infeed_text));
		fadeOutView(layout.findViewById(R.id.title_infeed_text));
		fadeOutView(layout.findViewById(R.id.advertiser_infeed_text));
		// Fade-ins wait 600 ms and last 200 ms, so they end together with the 800 ms collapse,
		// well after the 200 ms fade-outs.
		fadeInView(layout.findViewById(R.id.title_headline_text));
		fadeInView(layout.findViewById(R.id.advertiser_headline_text));
		// The headline button stays hidden when hideButton is set.
		if (!layout.isHideButton()) {
			fadeInView(layout.findViewById(R.id.button_headline_text));
		}
	}

	/**
	 * A pivot of (0, 0) shrinks the view toward its top-left corner instead of its center. A
	 * ViewPropertyAnimator starts on its own even without start().
	 */
	public void scaleView(View v, float endScale, int animationDuration) {
		v.setPivotX(0); 
		v.setPivotY(0);
		v.animate().scaleX(endScale).scaleY(endScale).setDuration(animationDuration);
	} 
	
	/**
	 * The timer runs for max milliseconds with 10 ms ticks, so the progress value equals the
	 * elapsed milliseconds. Example: with max 5000 and 2000 ms left, the progress is 3000.
	 */
	private void startProgressTimer(ViewGroup rootView) {
		ProgressBar progressBar = rootView.findViewById(R.string.headlineProgressBar);
		if (progressBar == null) return;
		int maxProgress = progressBar.getMax();
		CountDownTimer timer = new HeadlineProgressTimer(this, maxProgress, 10, progressBar, maxProgress, rootView);
		timer.start();
	}
	
	/**
	 * GridLayoutManager extends LinearLayoutManager, so the first branch already handles grids.
	 * Any other layout manager gives 0, so the snap can then trigger only for an ad at position 0.
	 */
	private int findFirstVisiblePosition(@NonNull RecyclerView recyclerView){
		if (recyclerView.getLayoutManager() instanceof  LinearLayoutManager) {
			return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		} else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			return ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		}
	
		return 0;
	}

	/**
	 * Called once the ad view has been moved out of the list, with adPosition.
	 */
	public abstract void removeAdPositionFromList(int pos);

	/**
	 * Called only after a user swipe removes the pinned ad, not when the progress timer removes
	 * it.
	 */
	public void onAdSwipedOut() {
		// Allow override
	}

	/**
	 * Null views, which are missing from the layout, are skipped.
	 */
	private void fadeOutView(View view) {
		if (view == null) return;
		view.animate()
		.alpha(0f)
		.translationY(-100f)
		.setDuration(200)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
			}
		});
	}

	private void fadeInView(View view) {
		if (view == null) return;
		view.animate()
		.alpha(1f)
		.setDuration(200)
		.setStartDelay(600)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
			}
		});
	}

	static class HeadlineShowTimer extends CountDownTimer {
		final RecyclerView recyclerView;
		final RecyclerView.SimpleOnItemTouchListener touchListener;
		final HeadlineCoverLayout layout;
		final ViewGroup adGroup;
		final HeadlineSnapListener listener;

		HeadlineShowTimer(HeadlineSnapListener listener, long millisInFuture, long countDownInterval, RecyclerView recyclerView, RecyclerView.SimpleOnItemTouchListener touchListener, HeadlineCoverLayout layout, ViewGroup adGroup) {
			super(millisInFuture, countDownInterval);
			this.listener = listener;
			this.recyclerView = recyclerView;
			this.touchListener = touchListener;
			this.layout = layout;
			this.adGroup = adGroup;
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void onFinish() {
			// Scrolling works again from here on, whether or not the ad gets pinned.
			recyclerView.removeOnItemTouchListener(this.touchListener);

			// The list's context must be an Activity for this cast to succeed.
			Activity root = (Activity) recyclerView.getContext();
			ViewGroup rootLayout = root.findViewById(this.listener.rootLayoutId);
			if (rootLayout == null) {
				rootLayout = root.findViewById(android.R.id.content);
			}

			// Both branches go on to set headlineShown, unless detaching the ad throws, in which
			// case the method returns before that.
			if (rootLayout != null && this.layout.getChildCount() != 0) {
				// Display ad on top, detach from list item
				if (adGroup.getParent() != null) {
					try {
						((ViewGroup) adGroup.getParent()).removeView(this.adGroup);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}

				// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
				adGroup.setLayoutParams(params);
				rootLayout.addView(adGroup);

				ProgressBar progressBar;
				if ((progressBar = adGroup.findViewById(R.string.headlineProgressBar)) != null) {
					progressBar.setVisibility(View.VISIBLE);
				}

				View swipeOffIndicator;
				if ((swipeOffIndicator = adGroup.findViewById(R.id.swipe_off_line)) != null) {
					// The swipe indicator is shown only when swiping off is allowed.
					if (this.layout.isAllowSwipeOff()) {
						swipeOffIndicator.setVisibility(View.VISIBLE);
					}
				}

				RelativeLayout soundLayout;
				if ((soundLayout = adGroup.findViewById(R.string.soundControll)) != null) {
					soundLayout.setVisibility(View.GONE);
				}

				View buttonText;
				if ((buttonText = adGroup.findViewById(R.id.button_infeed_text)) != null) buttonText.setOnClickListener(null);

				// Position the ad
				Rect recViewGlobalVisibleRect = new Rect();
				recyclerView.getGlobalVisibleRect(recViewGlobalVisibleRect);
				// Example: the list's global top is 210 and the computed offset is 210, so the ad
				// sits at Y 0 in the host. A top of 0 is used without subtracting.
				float targetY = recViewGlobalVisibleRect.top;
				if (this.listener.topOffset == null) {
					// compute top offset
					if (targetY != 0) {
						targetY = targetY - this.listener.computeTopOffset(root);
					}
				} else {
					targetY =  this.listener.topOffset;
				}
				adGroup.setY(targetY);
				adGroup.bringToFront();
				
				// Elevation exists from API 21; bringToFront only changes the order among
				// siblings.
				if (Build.VERSION.SDK_INT >= 21) adGroup.setZ(1);
				
				this.listener.removeAdPositionFromList(this.listener.adPosition);

				adGroup.setOnTouchListener(new SwipeOffTouchListener(this));
			}

			this.cancel();

			this.listener.headlineShown = true;
		}

		/**
		 * Records the ad's Y when it is attached as its resting place. The ad follows drags only
		 * upward, and a release moves it back or swipes it out.
		 */
		static class SwipeOffTouchListener implements View.OnTouchListener {
			final float originalY;
			float grabOffset;
			final Runnable swipeOffAction;
			final HeadlineShowTimer showTimer;

			SwipeOffTouchListener(HeadlineShowTimer showTimer) {
				this.showTimer = showTimer;
				this.grabOffset = 0;
				this.originalY = showTimer.adGroup.getY();

				ViewGroup adGroup = showTimer.adGroup;
				// Removes the ad from whatever parent holds it, then calls the onAdSwipedOut hook.
				swipeOffAction = () -> {
					((ViewGroup) adGroup.getParent()).removeView(adGroup);
					showTimer.listener.onAdSwipedOut();
				};
			}

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// This keeps the gap between the view's top and the finger, so the view
						// follows the finger without jumping.
						this.grabOffset = view.getY() - motionEvent.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						// The check means the new Y (rawY + grabOffset) must be above the current
						// Y. Example: with the view at 0 and the touch at 50, the offset is -50.
						// Moving the finger to 30 gives Y -20, which moves the view. Moving it to
						// 60 gives Y 10, which is ignored, so the view never moves back down
						// during a drag.
						if (this.showTimer.layout.isAllowSwipeOff() && this.grabOffset < view.getY() - motionEvent.getRawY()) {
							view.animate()
									.y(motionEvent.getRawY() + this.grabOffset)
									.setDuration(0)
									.start();
						}
						break;
					case MotionEvent.ACTION_UP:
						// This swipes off once the view has risen more than half its height.
						// Example: with a height of 300 and originalY 0, a release at -160 gives
						// -10, which removes it. A release at -100 gives 50, which springs it
						// back.
						if (view.getY() + view.getHeight() * .5 < this.originalY) {
							// withEndAction needs API 16; older versions remove the ad right away,
							// without animation.
							if (Build.VERSION.SDK_INT >= 16) {
								view.animate()
										.withEndAction(this.swipeOffAction)
										.y(view.getY() - view.getHeight())
										.setDuration(250)
										.start();
							} else {
								this.swipeOffAction.run();
							}

						} else {
							view.animate()
									.y(this.originalY)
									.setDuration(250)
									.start();
						}
						break;
				}
				return true;
			}
		}
	}

	static class HeadlineProgressTimer extends CountDownTimer {
		final ProgressBar progressBar;
		final int maxProgress;
		final ViewGroup adGroup;

		HeadlineProgressTimer(HeadlineSnapListener listener, long millisInFuture, long countDownInterval, ProgressBar progressBar, int maxProgress, ViewGroup adGroup) {
			super(millisInFuture, countDownInterval);
			this.progressBar = progressBar;
			this.maxProgress = maxProgress;
			this.adGroup = adGroup;
		}

		@Override
		public void onTick(long millisUntilFinished) { progressBar.setProgress((int) (maxProgress - millisUntilFinished)); }

		@Override
		public void onFinish() {
			// Clearing the touch listener stops the user from dragging the ad during its automatic
			// exit.
			this.adGroup.setOnTouchListener(null);
			this.adGroup.setOnClickListener(null);

			HeadlineCoverLayout layout = this.adGroup.findViewById(R.id.headline_ad_layout);
			layout.setAllowSwipeOff(true);

			Runnable removeAdAction = new RemoveAdRunnable(this);

			// The ad slides up by its own height over 500 ms, then is removed.
			if (Build.VERSION.SDK_INT >= 16) {
				this.adGroup.animate()
						.withEndAction(removeAdAction)
						.y(this.adGroup.getY() - this.adGroup.getHeight())
						.setDuration(500)
						.start();
			} else {
				removeAdAction.run();
			}
		}

		static class RemoveAdRunnable implements Runnable {
			final HeadlineProgressTimer timer;

			RemoveAdRunnable(HeadlineProgressTimer timer) {
				this.timer = timer;
			}

			@Override
			public void run() {
				// The parent check skips the removal when the ad is already gone, for example
				// after a swipe-off.
				if ((ViewGroup)this.timer.adGroup.getParent() != null)
					((ViewGroup)this.timer.adGroup.getParent()).removeView(this.timer.adGroup);
			}
		}
	}
}
