/*
 * Run by the event bus, this releases hidden subpages of the event's PageContainer target.
 */
package com.braririx.iviewercore.view;

import com.braririx.iviewercore.event.EventRunnable;

final class ActionTask extends EventRunnable {
	@Override
	public void run() {
		((PageContainer) getEvent().getTarget()).releaseHiddenSubpages();
	}
}
