package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;

/**
 * Sends a value of type long representing the number of milliseconds the application was
 * suspended.
 */
final class ResumeTask extends EventRunnable {
    @Override
    public void run () {
        EventMessage message = getEvent ();
        GuiViewer session = (GuiViewer) message.getTarget ();

        // The params must hold a Long under "suspendMillis". A missing entry throws
        // NullPointerException on unboxing.
        session.onResume (((Long) message.getParams ().get ("suspendMillis")).longValue ());
    }
}
