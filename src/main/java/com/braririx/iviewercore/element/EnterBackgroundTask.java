package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventRunnable;

/**
 * Calls onEnterBackground on the viewer session that is the event's target.
 */
final class EnterBackgroundTask extends EventRunnable {
    @Override
    public void run () {
        GuiViewer session = (GuiViewer) getEvent ().getTarget ();
        session.onEnterBackground();
    }
}
