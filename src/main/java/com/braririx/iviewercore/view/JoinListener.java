package com.braririx.iviewercore.view;

import com.braririx.iviewercore.event.EventRunnable;

/**
 * Handles "lowerDigitalJoins": releases the button that receives it.
 */
final class JoinListener extends EventRunnable {
	@Override
	public void run() {
		((ButtonElementView) getEvent().getTarget()).clearActive();
	}
}
