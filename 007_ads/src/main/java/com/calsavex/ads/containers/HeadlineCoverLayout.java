/*
 * A ConstraintLayout for one ad that holds two button text views and flags that control its
 * headline behaviour, which HeadlineSnapListener reads and sets. Once it is marked collapsed, it
 * watches touches bound for its children and takes the gesture when a finger lifts after moving
 * more than 10 pixels, so taps still reach the children. initChildren must run before
 * setHideButton, because setHideButton uses both button fields.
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
    public TextView infeedButton;
    public TextView headlineButton;
    /**
     * Read by HeadlineSnapListener to decide whether this ad snaps into a headline at all.
     */
    private boolean headlineMode = true;
    private boolean allowSwipeOff = true;

    private boolean collapsed = false;
    private boolean hideButton = false;
    private float downX;
    private float downY;
    /**
     * Starts true on each ACTION_DOWN and stays false once movement passes the threshold, until
     * the next down.
     */
    boolean isTap;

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

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An expanded layout never intercepts, so its children get every touch.
        if (!collapsed) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTap = true;
                // Raw screen coordinates keep the distance measurement valid even if this view
                // moves during the gesture.
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) Math.abs(this.downX - ev.getRawX());
                int moveY = (int) Math.abs(this.downY - ev.getRawY());
                // Example: down at (100, 200) and a move to (105, 212) gives moveX 5 and moveY 12,
                // and 12 > 10 marks the gesture as a drag.
                if (moveX > 10 || moveY > 10) {
                    isTap = false;
                }
                break;
            case MotionEvent.ACTION_UP: {
                // Taking the release after a drag keeps it from ending as a click on a child; a
                // tap falls through to return false.
                if (!isTap) {
                    return true;
                }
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

    public void setHideButton(boolean hideButton) {
        this.hideButton = hideButton;
        // Both buttons are shown or hidden together.
        infeedButton.setVisibility(hideButton ? View.GONE : View.VISIBLE);
        headlineButton.setVisibility(hideButton ? View.GONE : View.VISIBLE);
    }

    /**
     * Call this after the child views exist; findViewById returns null for an id that is not
     * found.
     */
    public void initChildren() {
        infeedButton = findViewById(R.id.button_infeed_text);
        headlineButton = findViewById(R.id.button_headline_text);
    }
}
