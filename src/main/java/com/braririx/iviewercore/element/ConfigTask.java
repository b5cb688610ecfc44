/*
 * Takes the event's target as the viewer session and hands it the event's parameter map through
 * handleCommand, with no checks, so a wrong target or parameter type fails at the cast.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

/**
 * Passes the event parameters to the viewer session.
 */
final class ConfigTask extends EventRunnable {
    @Override
    public void run () {
        EventMessage message = getEvent ();
        GuiViewer session = (GuiViewer) message.getTarget ();

        @SuppressWarnings ("unchecked")
        ParamMap params = (ParamMap) message.getParams ();

        session.handleCommand (params);
    }
}
