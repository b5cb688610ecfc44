/*
 * Runs a queued event by casting its target to a PanelView and handing the event's parameters,
 * cast to a ParamMap, to that panel's handleCommand.
 */
package com.braririx.iviewercore.view;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

/**
 * Dispatches a scroll event to its panel view.
 */
final class DispatchTask extends EventRunnable {

    @Override
    public void run() {
        final EventMessage message = event;
        final PanelView scrollContainer = (PanelView) message.getTarget();
        scrollContainer.handleCommand((ParamMap) message.getParams());
    }

}
