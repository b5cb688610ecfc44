package com.braririx.iviewercore.gesture;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Uses the base support classes to allow translation of a 2D element with one
 * or more pointers.
 */
public class PanGesture extends GestureRecognizer {

	public PanGesture(View view, int numFingers) {
		super(view, numFingers);
	}

	@Override
	protected void onEvent(MotionEvent evt, List<GestureRecognizer> allGestures) {

		// START lasts for a single event and becomes TRACK on the next one.
		if (state == State.START) {
			state = State.TRACK;
		}

		boolean complete = false;

		final int action = evt.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			//If pan is enabled at this point, it is now expecting movement to process
			handleEvent(evt);
			state = State.EXPECT;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (state != State.WAIT) {
				handleEvent(evt);

				// no support for more pointers than required
				if (pointers.size() > requiredPointers) {
					cancel();
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (state != State.WAIT && started) {
				handleEvent(evt);

				final State prevState = state;
				// The threshold is 10 density-independent pixels. Example: at density 2.0 it is 20
				// px.
				final float delta = 10 * density;
				final float dx = currentPoint.x - basePoint.x;
				final float dy = currentPoint.y - basePoint.y;
				// While tracking, each move past the threshold notifies and re-bases. The listener
				// therefore gets steps of at least delta.
				if ((float) Math.sqrt(dx * dx + dy * dy) > delta) {
					if (state == State.EXPECT) {
						//Moved far enough - the gesture starts
						state = State.START;
					} else {
						//Moved far enough while tracking - report the change
						complete = true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (state != State.WAIT) {
				//Re-base tracking on the remaining pointers
				handleEvent(evt);
				// Re-basing avoids a jump as the center shifts to the remaining pointers.
				basePoint.set(currentPoint.x, currentPoint.y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == State.WAIT) {
				break;
			}
			//No longer tracking any pointers
			handleEvent(evt);
			if (state == State.TRACK) {
				//Was tracking changes, indicate success
				state = State.END;
				complete = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A system cancel ends a tracked pan as END, not CANCEL.
			if (state == State.TRACK) {
				//Was tracking changes, indicate end
				state = State.END;
				complete = true;
			}
			break;
		}

		if (!complete) {
			return;
		}

		//Re-base tracking on the current position
		basePoint.set(currentPoint.x, currentPoint.y);
		baseRect.set(currentRect);

		//Notify the listener of the change
		complete();
	}

	@Override
	protected void onDecide(List<GestureRecognizer> allGestures) {
		// Called once this pan has been captured. It reports the START state.
		complete();
	}

	@Override
	public boolean isContinuous() {
		return true;
	}

	@Override
	protected boolean tracksVelocity() {
		return true;
	}
}
