/*
 * Handles an event aimed at an AlertQueue by passing the event's data to that queue's
 * cancelBySource.
 */
package com.braririx.iviewercore.display;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;

final class DismissAlertTask extends EventRunnable {
    @Override
    public void run() {
        EventMessage message = getEvent();
        AlertQueue queue = (AlertQueue) message.getTarget();
        queue.cancelBySource(message.getData());
    }
}
