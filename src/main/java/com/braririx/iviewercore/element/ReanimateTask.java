/*
 * Handles the reanimateGUI event for a timer: it takes the TimerElement from the event target,
 * unsubscribes it so the event restarts it once, then restarts it.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

final class ReanimateTask extends EventRunnable {

    @Override
    public void run() {
        final TimerElement timer = (TimerElement)getEvent().getTarget();
        EventBus.unsubscribe("reanimateGUI", timer);
        timer.restartTimer();
    }
}
