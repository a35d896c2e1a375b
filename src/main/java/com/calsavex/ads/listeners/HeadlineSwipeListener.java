/*
 * Lets the user drag the snapped headline group upward and swipe it off screen, or springs it back
 * to its pinned position on release. On swipe-off, the group is removed from its parent and the
 * snap listener's onAdSwipedOut is called.
 */
package com.calsavex.ads.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

class HeadlineSwipeListener implements View.OnTouchListener {
    final float snapY;
    float startY;
    final Runnable swipeOffAction;

    final HeadlineSnapCountdown countdown;

    HeadlineSwipeListener(HeadlineSnapCountdown countdown) {
        this.countdown = countdown;
        startY = 0;
        // Read once here, so the snap point is the Y the countdown set just before creating this
        // listener.
        snapY = this.countdown.group.getY();
        ViewGroup group = this.countdown.group;
        swipeOffAction = () -> {
            ((ViewGroup) group.getParent()).removeView(group);
            countdown.snapListener.onAdSwipedOut();
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = view.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (countdown.layout.isAllowSwipeOff()) {
                    // Moves only when the new position, rawY plus startY, is above the current
                    // one, so the drag works only upward and only while swipe-off is allowed.
                    if (startY < view.getY() - event.getRawY()) {
                        view.animate().y(event.getRawY() + startY).setDuration(0).start();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Swipes off once more than half the view is above snapY: with snapY 100 and
                // height 400, a release at -120 gives 80 and swipes off, while a release at -90
                // gives 110 and snaps back.
                if (view.getY() + (view.getHeight() * 0.5) < snapY) {
                    view.animate()
                            .withEndAction(swipeOffAction)
                            .y(view.getY() - view.getHeight())
                            .setDuration(250)
                            .start();
                } else {
                    view.animate()
                            .y(snapY)
                            .setDuration(250)
                            .start();
                }
                break;
        }
        return true;
    }
}
