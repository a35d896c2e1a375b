/*
 * Polls a view on a handler loop, working out what percentage of its height is on screen and which
 * edge shows, and reports each reading to registered listeners. track posts a runnable that
 * reschedules itself every intervalMillis until stopTracking sets the shared stopped flag.
 * lastViewability carries the latest percentage between ticks. The static isVisible check gates
 * every measurement.
 */
package com.calsavex.ads.ads.components;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class ViewabilityMeasurer {
    public static final String TAG = "ViewabilityMeasurer";

    private long intervalMillis;
    private boolean stopped = false;
    private List<OnViewabilityChangeListener> listeners = new ArrayList<>();

    private int lastViewability = 0;

    public enum POSITION {
        TOP_IS_VISIBLE,
        BOTTOM_IS_VISIBLE,
        UNDEFINED
    }

    public ViewabilityMeasurer(long milis) {
        intervalMillis = milis;
    }

    /**
     * Returns false for a null, hidden or detached view. Otherwise it requires a non-empty global
     * visible rect that intersects a rectangle the size of the system display.
     */
    public static boolean isVisible(final View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            if(!view.isAttachedToWindow()) {
                return false;
            }
        } else {
            if(!ViewCompat.isAttachedToWindow(view)) {
                return false;
            }
        }

        Rect actualPosition = new Rect();
        boolean b=  view.getGlobalVisibleRect(actualPosition);
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        Rect screenRect = new Rect(0, 0, width, height);

        boolean result = b && Rect.intersects(actualPosition, screenRect);

        return result;
    }

    public int getLastViewability() {
        return lastViewability;
    }

    abstract public static class OnViewabilityChangeListener {
        abstract public void onViabilityChange(int value, POSITION position);
    }

    public void addOnViewabilityChangeListener(OnViewabilityChangeListener listener) {listeners.add(listener); }

    public void track(final View view) {

        // new Handler() binds to the calling thread's looper, so track must run on a thread that
        // has one. Each call starts its own independent polling loop.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {

                    Rect globalRect = new Rect();
                    Rect rect = new Rect();
                    View currentView = view;
                    POSITION presentation = POSITION.UNDEFINED;
                    Point globalOffset = new Point();

                    view.getGlobalVisibleRect(globalRect, globalOffset);
                    boolean isVisible = isVisible(currentView);
                    float renderLevel = 0;
                    if (isVisible) {
                        // Example: a 200px-tall view with 50px on screen gives 50 / 200 * 100 =
                        // 25.
                        renderLevel = (float) globalRect.height() / view.getHeight() * 100;
                    }

                    view.getDrawingRect(rect);

                    if (isVisible) {
                        // The position is worked out only when the rounded percentage changes.
                        // Otherwise listeners get UNDEFINED along with the unchanged value.
                        if (Math.round(renderLevel) != lastViewability) {
                            lastViewability = Math.round(renderLevel);
                            // A negative global y offset means the view's top lies above the
                            // screen, so its lower part is the part showing.
                            if (globalOffset.y < 0 || globalRect.bottom < rect.bottom) {
                                presentation = POSITION.BOTTOM_IS_VISIBLE;
                            } else {
                                presentation = POSITION.TOP_IS_VISIBLE;
                            }
                        }
                    } else {
                        lastViewability = 0;
                    }

                    // Listeners are called on every tick, even when the value did not change.
                    for (OnViewabilityChangeListener listener : listeners) {
                        listener.onViabilityChange(lastViewability, presentation);
                    }
                    handler.postDelayed(this, intervalMillis);
                }
            }
        }, intervalMillis);
    }

    @Deprecated
    public void changeTrackingView(View view) {}

    /**
     * The loop ends at its next tick. The flag is never reset, so later calls to track post work
     * that does nothing.
     */
    public void stopTracking() {
        stopped = true;
    }
}
