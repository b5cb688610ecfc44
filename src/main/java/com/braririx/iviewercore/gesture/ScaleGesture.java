/*
 * Recognizes a pinch of numFingers fingers as a continuous gesture. The finger spread is measured
 * as the diagonal of the base class's pointer rectangle. The diagonal fixed when all fingers are
 * down is the reference for getScaleRatio. While waiting to start, a diagonal change larger than
 * touchSlop moves the state to START, and the next event makes it TRACK. While tracking, an update
 * is reported when the diagonal changes by more than scaleSlop or the centre moves by more than
 * touchSlop since the last report. Each report saves the diagonal, point and rectangle as the new
 * base.
 */
package com.braririx.iviewercore.gesture;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Scale gesture.
 */
public class ScaleGesture extends GestureRecognizer {
    /**
     * Both slops are static, so every ScaleGesture shares the values from the latest setDensity
     * call. Until that call they are zero.
     */
    private static float touchSlop;
    private static float scaleSlop;

    private float initialDiagonal;
    private float lastDiagonal;
    private float currentDiagonal;
    private boolean zoomingOut;

    public ScaleGesture (View hostView, int numFingers) {
        super (hostView, numFingers);
    }

    @Override
    public void setDensity (float density) {
        super.setDensity (density);
        // The int cast truncates, so a density of 2.75 gives a touchSlop of 27 and a scaleSlop of
        // 13.
        touchSlop = (int) (10 * density);
        scaleSlop = (int) (5 * density);
    }

    public float getInitialDiagonal() {
        return initialDiagonal;
    }

    public float getScaleRatio () {
        // For example, fingers closing from a diagonal of 500 to 250 give a ratio of 0.5.
        return currentDiagonal / initialDiagonal;
    }

    public boolean isZoomingOut () {
        return zoomingOut;
    }

    @Override
    protected void onEvent (MotionEvent event, List<GestureRecognizer> gestures) {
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
                if (state != State.WAIT && (pointers.size() < requiredPointers)) {
                    handleEvent (event);
                    if (state == State.EXPECT && started) {
                        // For example, a 300 by 400 start rectangle gives a diagonal of 500. A
                        // zero diagonal, with all fingers on one spot, is replaced by a tiny value
                        // so the ratio is never a division by zero.
                        initialDiagonal = (float) Math.sqrt (startRect.width() * startRect.width() + startRect.height() * startRect.height());
                        if (initialDiagonal == 0) {
                            initialDiagonal = 0.0001f;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (state == State.WAIT)
                    break;

                handleEvent (event);

                currentDiagonal = (float) Math.sqrt (currentRect.width() * currentRect.width() + currentRect.height() * currentRect.height());
                switch (state) {
                    case TRACK: {
                        // Compares against the diagonal saved at the last report, not the initial
                        // one, so each update reflects only the change since the previous report.
                        complete = Math.abs (currentDiagonal - lastDiagonal) > scaleSlop;
                        if (!complete) {
                            int dx = currentPoint.x - basePoint.x;
                            int dy = currentPoint.y - basePoint.y;
                            complete = (float) Math.sqrt (dx * dx + dy * dy) > touchSlop;
                        }
                        break;
                    }

                    case EXPECT: {
                        if (!started)
                            break;
                            
                        // The start test uses touchSlop, the larger threshold. At density 2 a
                        // diagonal going from 500 to 525 starts the gesture. A move of the centre
                        // alone beyond the slop reports an update while the state stays EXPECT.
                        boolean restart = Math.abs (currentDiagonal - initialDiagonal) > touchSlop;
                        if (!restart) {
                            int dx = currentPoint.x - startPoint.x;
                            int dy = currentPoint.y - startPoint.y;
                            complete = (float) Math.sqrt (dx * dx + dy * dy) > touchSlop;
                        }
                        if (restart)
                            state = State.START;
                        break;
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

        if (complete) {
            // The direction compares against the last reported diagonal, so it can switch between
            // updates within one pinch.
            zoomingOut = currentDiagonal < lastDiagonal;
            basePoint.set (currentPoint.x, currentPoint.y);
            lastDiagonal = currentDiagonal;
            baseRect.set (currentRect);
            complete();
        }
    }

    @Override
    protected void onDecide (List<GestureRecognizer> gestures) {
        // Clears the zoom direction before the forced report, because no diagonal change has been
        // judged for it.
        zoomingOut = false;
        complete();
    }

    @Override
    public boolean isContinuous () {
        return true;
    }

    @Override
    protected boolean tracksVelocity () {
        return true;
    }
}
