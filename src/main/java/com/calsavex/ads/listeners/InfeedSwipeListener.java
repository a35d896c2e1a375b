/*
 * Gives an in-feed video cover the same upward drag-to-dismiss gesture as the headline swipe
 * listener, but blocks dragging while the ad is rewarded. Swiping off removes the layout from its
 * parent and calls the scroll listener's onAdSwipedOut.
 */
package com.calsavex.ads.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.ads.containers.InfeedVideoCoverLayout;

class InfeedSwipeListener implements View.OnTouchListener {
    final float snapY;
    float startY;
    final InfeedVideoCoverLayout layout;
    final InfeedScrollListener scrollListener;
    final Runnable swipeOffAction;

    InfeedSwipeListener(InfeedScrollListener scrollListener, InfeedVideoCoverLayout layout) {
        this.scrollListener = scrollListener;
        this.layout = layout;
        startY = 0;
        // The snap point is the layout's Y when this listener is constructed.
        snapY = this.layout.getY();
        swipeOffAction = () -> {
            ((ViewGroup) this.layout.getParent()).removeView(this.layout);
            this.scrollListener.onAdSwipedOut();
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Offset between the view's top and the finger, so later moves keep the grab point
                // under the finger: a view at 100 grabbed at raw Y 400 gives -300.
                startY = view.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrollListener.ad.isRewarded() && startY < view.getY() - event.getRawY()) {
                    view.animate().y(event.getRawY() + startY).setDuration(0).start();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A view released with more than half its height above snapY slides up by its
                // height in 250 ms and is then removed; otherwise it animates back to snapY.
                if (view.getY() + (view.getHeight() * 0.5) < snapY) {
                    view.animate()
                            .withEndAction(this.swipeOffAction)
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
        // Returns true for every event, so the view keeps receiving the rest of the gesture.
        return true;
    }

}
