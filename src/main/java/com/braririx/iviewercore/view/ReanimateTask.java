/*
 * On "reanimateGUI", unsubscribes itself and refreshes the target MoviePlayerView's source, either
 * directly on the main thread or posted through its handler; with no handler the refresh is
 * dropped.
 */
package com.braririx.iviewercore.view;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

final class ReanimateTask extends EventRunnable {

	@Override
	public void run() {
		MoviePlayerView moviePlayerView = (MoviePlayerView) getEvent().getTarget();
		EventBus.unsubscribe("reanimateGUI", this);
		if (moviePlayerView.isMainThread()) {
			moviePlayerView.refreshSource();
		} else {
			if (moviePlayerView.getHandler() != null) {
				moviePlayerView.getHandler().post(new ReanimateRunnable(this, moviePlayerView));
			}
		}
	}
}
