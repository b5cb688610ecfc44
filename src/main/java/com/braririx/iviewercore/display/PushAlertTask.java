/*
 * Handles an event aimed at an AlertQueue by wrapping the event's parameters in a new ParamMap and
 * handing that to the queue's enqueue.
 */
package com.braririx.iviewercore.display;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

final class PushAlertTask extends EventRunnable {
    @Override
    public void run() {
        EventMessage message = getEvent();
        AlertQueue queue = (AlertQueue) message.getTarget();
        ParamMap params = new ParamMap(message.getParams());
        queue.enqueue(params);
    }
}
