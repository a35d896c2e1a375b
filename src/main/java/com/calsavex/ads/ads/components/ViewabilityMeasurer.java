/*
 * Periodically measures how much of a view is on screen and reports a rounded vertical percentage,
 * plus which edge is showing, to registered listeners. track schedules a self-reposting runnable
 * on a Handler bound to the calling thread's Looper. The runnable runs every intervalMillis,
 * updates the shared lastViewability and notifies each listener. stopTracking sets a flag that the
 * runnable checks, which ends the loop on its next run.
 */
package com.calsavex.ads.ads.components;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewabilityMeasurer {

    public enum POSITION {
        TOP_IS_VISIBLE,
        BOTTOM_IS_VISIBLE,
        UNDEFINED
    };

    private final long intervalMillis;
    private boolean stopped = false;
    private final List listeners = new ArrayList();
    private int lastViewability = 0;

    public ViewabilityMeasurer(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Returns false for a null, hidden or detached view; otherwise it requires a non-empty global
     * visible rect that intersects the display bounds taken from the system resources.
     */
    public static boolean isVisible(final View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        if (!view.isAttachedToWindow()) {
            return false;
        }
        final Rect actualPosition = new Rect();
        boolean isVisible = view.getGlobalVisibleRect(actualPosition);
        final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        final Rect screen = new Rect(0, 0, screenWidth, screenHeight);
        return isVisible && Rect.intersects(actualPosition, screen);
    }

    public int getLastViewability() {
        return this.lastViewability;
    }

    public void addOnViewabilityChangeListener(OnViewabilityChangeListener listener) {
        this.listeners.add(listener);
    }

    public void track(final View view) {
        // The first measurement comes one interval after the call; the stopped flag is never
        // reset, so stopping ends every loop started here for good.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }

                Rect r = new Rect();
                Rect vr = new Rect();
                Point p = new Point();
                view.getGlobalVisibleRect(r,p);
                float percentage = 0;
                boolean isVisible = isVisible(view);

                if (isVisible) {
                    // Only height counts: 300 visible rows of a 400 px view give 75.
                    percentage = ((float)r.height() / (float)view.getHeight()) * 100;
                }

                view.getDrawingRect(vr);
                POSITION pos = POSITION.UNDEFINED;

                if (isVisible) {
                    // A position is chosen only when the rounded percentage changes; otherwise
                    // listeners still get the last value every interval, with UNDEFINED.
                    if (Math.round(percentage) != lastViewability) {
                        lastViewability = Math.round(percentage);
                        // A non-negative global offset, with the visible bottom reaching the
                        // drawing rect's bottom, yields TOP_IS_VISIBLE; anything else yields
                        // BOTTOM_IS_VISIBLE.
                        if (p.y >= 0 && r.bottom >= vr.bottom) {
                            pos = POSITION.TOP_IS_VISIBLE;
                        } else {
                            pos = POSITION.BOTTOM_IS_VISIBLE;
                        }
                    }
                } else {
                    // A hidden view resets the value to 0, so reappearing at any percentage counts
                    // as a change.
                    lastViewability = 0;
                }

                OnViewabilityChangeListener listener;
                for (Object o : listeners) {
                    listener = (OnViewabilityChangeListener) o;
                    listener.onViewabilityChange(lastViewability, pos);
                }

                // Reposting keeps the loop alive; the stopped check at the start of run is what
                // ends it.
                mHandler.postDelayed(this, intervalMillis);
            }
        }, intervalMillis);
    }

    public void stopTracking() {
        this.stopped = true;
    }

    public static abstract class OnViewabilityChangeListener {
        public abstract void onViewabilityChange(final int viewability, final POSITION position);
    }
}
