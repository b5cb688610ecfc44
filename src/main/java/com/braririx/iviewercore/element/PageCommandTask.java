/*
 * Handles an event whose target is a page and whose data is a page name, making that name the
 * page's start page.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;

final class PageCommandTask extends EventRunnable {
	@Override
	public void run() {
		EventMessage message = getEvent();
		GuiViewer page = (GuiViewer) message.getTarget();
		page.setStartPage((String) message.getData());
	}
}
