/*
 * Handles touches on the floating cover layout that SnapAttachTimer attaches after a snap. The
 * user can drag the cover only upward. On release, a touch that ends on the close label (child 4)
 * clicks it. The cover then either slides off the top and is removed, with the listener's
 * onAdSwipedOut called, or animates back to its starting Y. State is shared with the timer through
 * its listener and coverLayout fields.
 */
package com.calsavex.ads.listeners;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class DragTouchListener implements View.OnTouchListener {
    final SnapAttachTimer timer;
    float originalY;
    /**
     * Gap between the view's Y and the finger's raw Y at ACTION_DOWN, which keeps the grab point
     * fixed under the finger.
     */
    float dragOffset;
    Runnable endAction;

    DragTouchListener(final SnapAttachTimer timer) {
        this.timer = timer;
        dragOffset = 0f;
        // SnapAttachTimer creates this listener after positioning the cover, so this is the
        // cover's resting Y.
        originalY = timer.coverLayout.getY();

        endAction = new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) timer.coverLayout.getParent()).removeView(timer.coverLayout);
                timer.listener.onAdSwipedOut();
            }
        };

    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        TextView close;
        try {
            // A failed lookup or cast consumes the event without dragging.
            close = (TextView) timer.coverLayout.getChildAt(4);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        final TextView finalClose = close;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragOffset = v.getY() - event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // True only when the new Y (rawY + dragOffset) is above the current Y. Example: Y
                // 200 with offset -300; a raw Y of 450 moves the view to 150, while 550 (target
                // 250) is ignored.
                if (dragOffset < v.getY() - event.getRawY()) {
                    v.animate().y(event.getRawY() + dragOffset).setDuration(0).start();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (timer.listener.isEventInView(finalClose, event)) {
                    finalClose.performClick();
                }
                // Dismisses when the cover is more than half its height above its start. Example:
                // height 300 and originalY 200 dismiss only below Y 50.
                if (v.getY() + v.getHeight() * .5 < originalY) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        // withEndAction needs API 16, so older devices remove the cover at once
                        // without animating.
                        v.animate().withEndAction(endAction).y(v.getY() - v.getHeight()).setDuration(250).start();
                    }else {
                        endAction.run();
                    }
                } else {
                    v.animate().y(originalY).setDuration(250).start();
                }
                break;
            default:
                break;
        }
        // Always consumes the event, so the cover's children do not get touches directly.
        return true;
    }
}
