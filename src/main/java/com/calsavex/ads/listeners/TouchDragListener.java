/*
 * Handles touches on the floating ad view that SnapTimer placed in the content frame. The view can
 * be dragged only upwards. On release, a touch over the close button clicks it. The view then
 * slides off and is removed if lifted by more than half its height, and otherwise returns to its
 * starting Y.
 */
package com.calsavex.ads.listeners;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * On touch listener class for moving collapsed video ads up to close it
 */
class TouchDragListener implements View.OnTouchListener {
    final SnapTimer timer;
    float startOffset;
    /**
     * The Y that SnapTimer set, used both as the spring-back target and as the swipe-out
     * threshold.
     */
    float originalY;
    Runnable removeRunnable;

    TouchDragListener(SnapTimer timer) {
        this.timer = timer;
        startOffset = 0;
        originalY = timer.group.getY();
        // Removes the group from its parent, then notifies the listener that the ad was swiped
        // out.
        removeRunnable = new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) timer.group.getParent()).removeView(timer.group);
                timer.listener.onAdSwipedOut();
            }
        };
    }

    /**
     * @param v     drag layout
     * @param event touch event
     * @return always true
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {

        TextView closeButton;
        try {
            // Child 4 of the cover layout is treated as the close button; if the cast fails, the
            // event is consumed with no movement.
            closeButton = (TextView) ((ConstraintLayout) timer.layout).getChildAt(4);
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Offset from the finger to the view's top; with the view at Y 210 and a touch at
                // 400 it is -190.
                startOffset = v.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves only when the finger is above its starting point relative to the view;
                // with an offset of -190 and Y 210, a finger at 350 moves the view to 160, while
                // one at 450 is ignored.
                if ((startOffset < (v.getY() - event.getRawY()))) {
                    v.animate().y(event.getRawY() + startOffset).setDuration(0).start();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (timer.listener.isTouchInside(closeButton, event)) {
                    closeButton.performClick();
                }
                // With a 400 px height and originalY 210, a release at Y 0 gives 0 + 200 < 210, so
                // the view is swiped out.
                if (v.getY() + v.getHeight() * 0.5 < originalY) {
                    // withEndAction needs API 16; below that the view is removed at once, without
                    // the slide.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.animate().withEndAction(removeRunnable).y(v.getY() - v.getHeight()).setDuration(250).start();
                    } else {
                        removeRunnable.run();
                    }
                } else {
                    v.animate().y(originalY).setDuration(250).start();
                }
                break;
            default:
                break;


        }

        // Every event is consumed, so touches never reach the views beneath.
        return true;
    }
}
