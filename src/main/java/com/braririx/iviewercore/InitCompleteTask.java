/*
 * Handles the initialization-complete event for one project: it drops the matching subscription
 * and finishes preloading only when the event has no data attached.
 */
package com.braririx.iviewercore;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

class InitCompleteTask extends EventRunnable {
    final ProjectService service;
    final GuiViewer project;

    InitCompleteTask(final ProjectService service, final GuiViewer project) {
        this.service = service;
        this.project = project;
    }

    @Override
    public void run() {
        EventBus.unsubscribeBoth("initializationComplete", this.service, this.getEvent().getData());
        // A non-null payload skips finishPreload here, so the event alone does not finish a
        // project whose event carries data.
        if (this.getEvent().getData() == null) {
            this.service.finishPreload(this.project);
        }
    }
}
