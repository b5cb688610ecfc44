/*
 * Recognizes a discrete swipe of numFingers fingers in one of four directions, or in any direction
 * when allowedDirection is -1. Distance is measured from startPoint, which is reset when the last
 * required finger comes down. A direction is chosen once the movement passes 50 density-scaled
 * pixels. The gesture is recognized only if a direction was chosen before the last finger lifts.
 * An extra finger after the start, or lifting a finger with no direction yet, cancels the gesture.
 */
package com.braririx.iviewercore.gesture;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Swipe gesture.
 */
public class SwipeGesture extends GestureRecognizer {
    final protected int allowedDirection;
    protected int direction;

    public SwipeGesture (View hostView, int numFingers, int allowedDirection) {
        super (hostView, numFingers);
        this.allowedDirection = allowedDirection;
    }

    @Override
    protected void onEvent (MotionEvent event, List<GestureRecognizer> gestures) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                handleEvent (event);
                state = State.EXPECT;
                // A value of -1 means no direction yet. Codes 0 to 3 stand for negative x,
                // positive x, negative y and positive y.
                direction = -1;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (state == State.EXPECT) {
                    // Once all required fingers are down, any further finger cancels. Before that,
                    // the start point moves to where the gesture became started, so earlier
                    // single-finger drift does not count.
                    if (started)
                        cancel();
                    else {
                        handleEvent (event);
                        if (started)
                            startPoint.set (currentPoint.x, currentPoint.y);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (state == State.EXPECT && started) {
                    handleEvent (event);

                    int dx = currentPoint.x - startPoint.x;
                    int dy = currentPoint.y - startPoint.y;

                    int threshold = (int) (50 * density);
                    // The x axis is checked first. At density 2 the threshold is 100, so dx = -120
                    // with dy = 150 gives direction 0 when any direction is allowed. A later move
                    // can still overwrite the choice.
                    if (((allowedDirection == -1) || (allowedDirection == 0)) && (dx < -threshold))
                        direction = 0;
                    else if (((allowedDirection == -1) || (allowedDirection == 1)) && (dx > threshold))
                        direction = 1;
                    else if (((allowedDirection == -1) || (allowedDirection == 2)) && (dy < -threshold))
                        direction = 2;
                    else if (((allowedDirection == -1) || (allowedDirection == 3)) && (dy > threshold))
                        direction = 3;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one finger before a direction is chosen cancels the gesture, so the
                // fingers cannot be released one at a time.
                if (state == State.EXPECT && direction == -1)
                    cancel();
                break;
            }

            case MotionEvent.ACTION_UP: {
                // A single lift with no direction chosen cancels, while a lift with a direction
                // recognizes the swipe.
                if (direction == -1)
                    cancel();
                else {
                    handleEvent (event);
                    state = State.RECOGNIZED;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                break;
            }
        }
    }

    @Override
    public String toString () {
        return super.toString();
    }

    @Override
    protected void reset () {
        super.reset();
        // Clears the direction after the base reset so the next gesture starts undecided.
        direction = -1;
    }

    @Override
    protected void onDecide (List<GestureRecognizer> gestures) {
        // A swipe has nothing to report without a chosen direction, so a forced decision fails it.
        fail();
    }

    @Override
    public boolean isContinuous () {
        return false;
    }
}
