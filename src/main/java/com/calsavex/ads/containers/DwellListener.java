/*
 * When the ad's bottom edge comes into view and the ad is set to dwell, this listener pins the
 * list on the ad and swallows drag gestures. It also shows a progress bar that fills over the hold
 * period. When the timer ends, it hides the bar and releases the list. Dwell is disabled after the
 * first trigger, so this runs once per ad.
 */
package com.calsavex.ads.containers;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class DwellListener extends ViewabilityMeasurer.OnViewabilityChangeListener{

	final int adPosition;
	final RecyclerView recyclerView;
	final InterscrollerContainer container;
	
	DwellListener(InterscrollerContainer container, 
			RecyclerView recyclerView, 
			int adPosition) {
		
		this.container = container;
		this.recyclerView = recyclerView;
		this.adPosition = adPosition;
	}

	@Override
	public void onViewabilityChange(int bottomRise, ViewabilityMeasurer.POSITION position) {
		// Triggers when bottomRise is at least 99 or the bottom is reported visible.
		if(bottomRise >= 99 ||
				position == ViewabilityMeasurer.POSITION.BOTTOM_IS_VISIBLE) {
			if(this.container.interscrollerAd.isDwell()) {
				RecyclerView.SimpleOnItemTouchListener simpleOnItemTouchListener =
						new RecyclerView.SimpleOnItemTouchListener() {
					@Override
					public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
						// Returning true while dragging hands the gesture to this listener, whose
						// onTouchEvent does nothing, so the user cannot scroll away during the
						// dwell.
						return rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
					}
				};

				recyclerView.addOnItemTouchListener(simpleOnItemTouchListener);

				recyclerView.scrollToPosition(adPosition);
				
				ProgressBar pb = this.container.interscrollerAd.addProgressBar();
				pb.setVisibility(View.VISIBLE);
				
				// The hold period is taken as seconds, so 5 becomes 5000 ms, which is also the
				// bar's maximum.
				final int dwellTime = this.container.interscrollerAd.getHoldPeriod() * 1000;
				
				pb.setMax(dwellTime);
				
				new DwellTimer(dwellTime, 10, pb, dwellTime, simpleOnItemTouchListener).start();
				
				// Cleared here so later visibility changes do not start a second timer.
				this.container.interscrollerAd.disableDwell();
			}
		}		
	}

	private class DwellTimer extends CountDownTimer {
		
            private final ProgressBar pb;
            private final int dwellTime;
			private final RecyclerView.SimpleOnItemTouchListener simpleOnItemTouchListener;
			
            public DwellTimer(long totalTimeCountInMilliseconds, long timeCountInMilliSeconds,
            		ProgressBar pb, int dwellTime,
					RecyclerView.SimpleOnItemTouchListener simpleOnItemTouchListener) {

            	super(totalTimeCountInMilliseconds, timeCountInMilliSeconds);
            	this.pb = pb;
            	this.dwellTime = dwellTime;
            	this.simpleOnItemTouchListener = simpleOnItemTouchListener;
            }
            @Override
            public void onTick(long millisUntilFinished) {
            	// Shows elapsed time: with 5000 ms total and 3200 ms left, progress is 1800,
            	// refreshed every 10 ms.
            	pb.setProgress(dwellTime - (int)millisUntilFinished);
            }
 
            @Override
            public void onFinish() {
            	pb.setVisibility(View.GONE);
				// Removing the interceptor restores normal scrolling on the outer recyclerView.
				recyclerView.removeOnItemTouchListener(this.simpleOnItemTouchListener);
            }
       
	 }
}
