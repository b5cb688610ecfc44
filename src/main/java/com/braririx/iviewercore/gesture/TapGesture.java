/*
 * Recognizes a discrete tap of numFingers fingers repeated requiredTaps times. Each tap must be
 * quick by the base class's maxElapsed and must not move any finger more than 20 density-scaled
 * pixels. Each new press must come within 400 ms of the previous press. Between taps the base
 * state is reset but tapCount is kept, so taps accumulate until the count is reached. cancel and
 * fail clear the count and the timing. When deciding, this recognizer waits 400 ms if another tap
 * recognizer that needs more taps is still expecting.
 */
package com.braririx.iviewercore.gesture;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Tap gesture.
 */
public class TapGesture extends GestureRecognizer {
    final protected int requiredTaps;
    protected int tapCount;
    protected long lastTapTime;

    public TapGesture (View hostView, int numFingers, int requiredTaps) {
        super (hostView, numFingers);
        this.requiredTaps = requiredTaps;
    }

    @Override
    protected void onEvent (MotionEvent event, List<GestureRecognizer> gestures) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                long time = System.currentTimeMillis();
                // lastTapTime is the time of the previous press, not of its release. For example,
                // a previous press at 1000 and a new one at 1450 gives a gap of 450, which is over
                // 400, so the sequence is cancelled.
                if (((state == State.EXPECT) || (state == State.RECOGNIZED)) &&
                        ((tapCount == requiredTaps) || (time - lastTapTime > 400))) {
                    cancel();
                    return;
                }

                lastTapTime = time;
                handleEvent (event);
                state = State.EXPECT;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (state == State.WAIT)
                    break;

                // A finger beyond the required count cancels the tap.
                if (pointers.size() < requiredPointers)
                    handleEvent (event);
                else {
                    cancel();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (state == State.WAIT)
                    break;

                handleEvent (event);
                for (Pointer pointer : pointers) {
                    // At density 3 a finger may move up to 60 pixels before the tap is cancelled.
                    if (pointer.distanceMoved() > (int) (20 * density)) {
                        cancel();
                        break;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                if (state == State.WAIT)
                    break;

                handleEvent (event);
                // Lifting a finger before all required fingers were down cancels the tap.
                if (!started)
                    cancel();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (state == State.WAIT)
                    break;

                handleEvent (event);
                if (started && isQuick()) {
                    tapCount++;
                    // When more taps are needed, the base state is reset but tapCount survives,
                    // because only cancel and fail clear it. The state returns to EXPECT to await
                    // the next press.
                    if (tapCount == requiredTaps)
                        state = State.RECOGNIZED;
                    else {
                        reset();
                        state = State.EXPECT;
                    }
                }
                else {
                    // A slow or incomplete tap only resets the base state, and tapCount is left
                    // unchanged.
                    reset();
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                break;
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        tapCount = 0;
        lastTapTime = 0;
    }

    @Override
    protected void fail() {
        super.fail();

        tapCount = 0;
        lastTapTime = 0;
    }

    @Override
    public String toString () {
        return super.toString();
    }

    protected boolean isQuick () {
        return maxElapsed < 500;
    }

    @Override
    protected void onDecide (List<GestureRecognizer> gestures) {
        boolean wait = false;
        for (GestureRecognizer other : gestures) {
            if ((other instanceof TapGesture) && (other.state == State.EXPECT) &&
                    (((TapGesture) other).requiredTaps > requiredTaps)) {
                wait = true;
                break;
            }
        }

        if (wait) {
            // The delayed run is posted only when the view has a handler. With no handler the
            // decision is dropped and run() is not called.
            Handler handler = getView().getHandler();
            if (handler != null)
                handler.postDelayed (this, 400);
        }
        else
            run();
    }

    @Override
    public boolean isContinuous () {
        return false;
    }
}
