/*
 * Passes down and fling gestures straight to the PanelView and turns drags into panel state. Each
 * scroll step adds to targetScroll and requests a layout, and lifting the finger ends the scroll
 * only when no scroller animation is still running.
 */
package com.braririx.iviewercore.view;

import android.view.MotionEvent;

/**
 * Forwards gesture events to the PanelView.
 */
class PanelGestureListener implements GestureHandler.GestureListener {

    final PanelView scrollContainer;

    PanelGestureListener(PanelView scrollContainer) {
        this.scrollContainer = scrollContainer;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return scrollContainer.onDown(event);
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return scrollContainer.onFling(event1, event2, velocityX, velocityY);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        final PanelView view = scrollContainer;
        // Only the panel's own axis counts, truncated to whole pixels: a horizontal drag of 12.7
        // adds 12.
        view.targetScroll += (int) (view.horizontal ? distanceX : distanceY);
        view.requestLayout();
        return true;
    }

    @Override
    public void onUp(MotionEvent event) {
        if (scrollContainer.scrolling && scrollContainer.scroller.isFinished()) {
            scrollContainer.endScroll();
        }
    }

}
