/*
 * A ConstraintLayout that, only while marked collapsed, watches the touches headed for its
 * children and takes over any gesture that moved more than 10 pixels, so drags don't reach the
 * children while plain taps still do. It also holds two button TextViews, looked up by
 * initChildren, whose visibility setHideButton switches together; the other flags are only stored
 * and returned.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calsavex.ads.R;

public class HeadlineCoverLayout extends ConstraintLayout {
    public static final String TAG = "HeadlineCoverLayout";
    public TextView infeedButton, headlineButton;

    private boolean headlineMode = true;
    private boolean allowSwipeOff = true;
    private boolean collapsed = false;
    private boolean hideButton = false;

    /**
     * Set on each down event and cleared once the pointer strays; read on the up event to decide
     * whether the gesture was a tap.
     */
    boolean tapCandidate;
    private float downX, downY;

    public HeadlineCoverLayout(Context context) {
        super(context);
    }

    public HeadlineCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeadlineCoverLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean onInterceptTouchEvent (MotionEvent ev) {
        // While expanded, every event goes straight to the children untouched.
        if(!this.collapsed) return false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                tapCandidate = true;
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Raw screen coordinates are compared, so the test is unaffected by this view
                // moving. Example: down at (100, 200) and a move to (105, 215) give deltaX 5 and
                // deltaY 15, which is over 10, so the gesture is no longer a tap.
                int deltaX = (int) Math.abs(downX - ev.getRawX());
                int deltaY = (int) Math.abs(downY - ev.getRawY());
                if (deltaX > 10 || deltaY > 10) {
                    tapCandidate = false;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                // Returning true takes the up event away from a dragged gesture, so the children
                // get a cancel instead of a click; a tap falls through to return false and the
                // child handles it normally.
                if(!tapCandidate) return true;
            }
        }

        return false;
    }

    public boolean isHeadlineMode() {
        return headlineMode;
    }

    public void setHeadlineMode(boolean headlineMode) {
        this.headlineMode = headlineMode;
    }

    public boolean isAllowSwipeOff() {
        return allowSwipeOff;
    }

    public void setAllowSwipeOff(boolean allowSwipeOff) {
        this.allowSwipeOff = allowSwipeOff;
    }

    public boolean isHideButton() {
        return hideButton;
    }

    /**
     * Both buttons are set GONE when true and VISIBLE when false. initChildren must run first, or the
     * fields are null and this throws.
     */
    public void setHideButton(boolean hideButton) {
        this.hideButton = hideButton;

        infeedButton.setVisibility(hideButton ? GONE : VISIBLE);
        headlineButton.setVisibility(hideButton ? GONE : VISIBLE);
    }

    /**
     * Must run after the children have been inflated, since findViewById finds nothing before
     * then.
     */
    public void initChildren(){
        infeedButton = findViewById(R.id.button_infeed_text);
        headlineButton = findViewById(R.id.button_headline_text);
    }
}
