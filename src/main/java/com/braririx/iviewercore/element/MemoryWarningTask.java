package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventRunnable;

/**
 * Calls onCacheReset on the viewer session that is the event's target.
 */
final class MemoryWarningTask extends EventRunnable {
    @Override
    public void run () {
        GuiViewer session = (GuiViewer) getEvent ().getTarget ();
        session.onCacheReset();
    }
}
