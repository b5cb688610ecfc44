package com.braririx.iviewercore.gesture;

import android.os.Handler;
import android.view.View;

import java.util.List;

/**
 * A tap gesture whose pointers must be held down for a minimum time.
 */
public class LongPressGesture extends TapGesture {

	/**
	 * The requested amount of time a pointer needs to be down before performing the gesture.
	 */
	protected final int holdMillis;

	public LongPressGesture(View view, int holdMillis, int numTaps, int numFingers) {
		// The parameter order differs here. The superclass takes (fingers, taps).
		super(view, numFingers, numTaps);
		this.holdMillis = holdMillis;
	}

	@Override
	protected void onDecide(List<GestureRecognizer> allGestures) {
		//Determine if a tap is a precursor to a different gesture
		boolean waitForOtherTaps = false;
		// Another long press that needs more taps is still expecting. Acting now would preempt it.
		for (GestureRecognizer gesture : allGestures) {
			if (gesture instanceof LongPressGesture &&
					gesture.state == State.EXPECT &&
					((LongPressGesture) gesture).requiredTaps > requiredTaps) {
				waitForOtherTaps = true;
				break;
			}
		}

		if (waitForOtherTaps) {
			//Launch a timeout, and pick up on any quick additional taps within it
			final Handler handler = getView().getHandler();
			if (handler != null) {
				// Leaves a 400 ms window for further taps before this recognizer's run() fires.
				handler.postDelayed(this, 400);
			}
		} else {
			run();
		}
	}

	@Override
	protected boolean isQuick() {
		// True only when even the shortest recorded hold reached holdMillis. With nothing
		// recorded, minElapsed is -1.
		return minElapsed >= holdMillis;
	}
}
