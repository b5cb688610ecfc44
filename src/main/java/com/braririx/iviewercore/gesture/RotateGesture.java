/*
 * Recognizes a two-finger rotation as a continuous gesture. The angle is measured as the direction
 * of the vector from the base class's currentPoint to the first pointer. The anchor vector is
 * fixed when both fingers are down. Each move compares the current angle with the anchor. The
 * first turn past about ten degrees moves EXPECT to START, and the next event turns START into
 * TRACK. Each later turn past about three degrees reports an update and moves the anchor. Lifting
 * the last finger or cancelling while tracking ends the gesture with a final report.
 */
package com.braririx.iviewercore.gesture;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.List;

/**
 * Rotate gesture.
 */
public class RotateGesture extends GestureRecognizer {
    private Point anchor = new Point();
    private VelocityTracker velocityTracker2;
    private float angleDelta;
    private float totalAngle;

    public RotateGesture (View hostView) {
        super (hostView, 2);
    }

    @Override
    protected void onEvent (MotionEvent event, List<GestureRecognizer> gestures) {
        // START lasts for only one event, so everything after the first recognized turn is handled
        // as tracking.
        if (state == State.START)
            state = State.TRACK;

        boolean complete = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                handleEvent (event);
                state = State.EXPECT;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // Fingers beyond the two required are ignored rather than cancelling the gesture.
                // Once the base class marks the gesture started, the anchor becomes the current
                // finger vector and the accumulated angle restarts at zero.
                if ((state != State.WAIT) && (pointers.size() < requiredPointers)) {
                    handleEvent (event);
                    if ((state == State.EXPECT) && started) {
                        Pointer pointer = pointers.get (0);
                        anchor.set (pointer.getX() - currentPoint.x, pointer.getY() - currentPoint.y);
                        totalAngle = 0;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (state == State.WAIT)
                    break;

                handleEvent (event);
                if (pointers.isEmpty())
                    break;

                if ((state == State.TRACK) || ((state == State.EXPECT) && started)) {
                    // Angle threshold in radians: smaller while tracking than for starting
                    double threshold = (state == State.TRACK ? 0.0523598776 : 0.174532925);
                    Pointer pointer = pointers.get (0);
                    int dx = pointer.getX() - currentPoint.x;
                    int dy = pointer.getY() - currentPoint.y;
                    double angle = Math.atan2 (dy, dx);

                    // Wraps the difference into the range minus pi to pi. For example, a current
                    // angle of 3.0 against an anchor angle of -3.0 gives 6.0, which becomes 6.0 -
                    // 6.283 = -0.283, a small turn rather than almost a full turn.
                    double delta = angle - Math.atan2 (anchor.y, anchor.x);
                    if (delta > Math.PI)
                        delta -= 2 * Math.PI;
                    else if (delta < -Math.PI)
                        delta += 2 * Math.PI;
                    // The anchor moves only when the threshold is crossed. Slow turning therefore
                    // builds up until it passes the limit, and angleDelta is the turn since the
                    // last report, not since the last event.
                    if (Math.abs (delta) > threshold) {
                        anchor.set (dx, dy);

                        angleDelta = (float) delta;
                        totalAngle += angleDelta;

                        // Crossing the start threshold only changes the state, and complete() is
                        // not called here. Crossing it while tracking reports the update.
                        if (state == State.EXPECT)
                            state = State.START;
                        else
                            complete = true;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                if (state == State.WAIT)
                    break;

                handleEvent (event);
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (state == State.WAIT)
                    break;

                handleEvent (event);
                if (state == State.TRACK) {
                    state = State.END;
                    complete = true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (state == State.TRACK) {
                    state = State.END;
                    complete = true;
                }
                break;
            }
        }

        // The point and rectangle are saved as the new base, so the next update is measured from
        // this report.
        if (complete) {
            basePoint.set (currentPoint.x, currentPoint.y);
            baseRect.set (currentRect);
            complete();
        }
    }

    @Override
    public VelocityTracker getVelocityTracker() {
        return velocityTracker2;
    }

    public float getTotalAngle () {
        return totalAngle;
    }

    @Override
    protected void onDecide (List<GestureRecognizer> gestures) {
        // Reports the current values without any condition, whatever the other gestures are doing.
        complete();
    }

    @Override
    public boolean isContinuous () {
        return true;
    }
}
