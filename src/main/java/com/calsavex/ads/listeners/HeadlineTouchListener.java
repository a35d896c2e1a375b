/*
 * Lets the user flick an infeed ad, already moved into the window's decor view, up off the screen.
 * The view follows the finger upward only. On release it either slides up and is removed, then
 * notifies the owning InfeedScrollListener and closes its ad, or it springs back to its starting
 * y.
 */
package com.calsavex.ads.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.ads.containers.InfeedVideoCoverLayout;

class HeadlineTouchListener implements View.OnTouchListener {
    final InfeedVideoCoverLayout layout;
    final Runnable swipeOutAction;
    final InfeedScrollListener owner;
    float lastTouchY;
    /**
     * Read once in the constructor, so build this listener only after the layout has been
     * positioned.
     */
    final float originalY;

    HeadlineTouchListener(InfeedScrollListener owner, InfeedVideoCoverLayout layout) {
        this.owner = owner;
        this.layout = layout;
        lastTouchY = 0;
        originalY = layout.getY();

        swipeOutAction = () -> {
            ((ViewGroup) layout.getParent()).removeView(layout);
            owner.onAdSwipedOut();
            owner.ad.close();
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = v.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (owner.ad.isRewarded()) {
                    break;
                }
                // Follows upward moves only: with the view at y 100 and the finger down at raw
                // 500, the offset is -400, so a finger at 460 places the view at 60.
                if (lastTouchY < v.getY() - event.getRawY()) {
                    v.animate()
                            .y(event.getRawY() + lastTouchY)
                            .setDuration(0)
                            .start();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Swipe out when more than half of the view is above its original position
                if (v.getY() + v.getHeight() * 0.5 < originalY) {
                    // For example, with originalY 0, height 200 and y -120, the check is -120 +
                    // 100 < 0, so the view swipes out.
                    v.animate()
                            .withEndAction(swipeOutAction)
                            .y(v.getY() - v.getHeight())
                            .setDuration(250)
                            .start();

                } else {
                    v.animate()
                            .y(originalY)
                            .setDuration(250)
                            .start();
                }
            default:
                break;
        }
        return true;
    }
}
