/*
 * Handles the end of an asset preload: it drops the 'assetsEndPreload' subscription tied to the
 * service and this event's data, then lets the service finish preloading this project.
 */
package com.braririx.iviewercore;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

class AssetsPreloadedTask extends EventRunnable {
    final ProjectService service;
    final GuiViewer project;

    AssetsPreloadedTask(final ProjectService service, final GuiViewer project) {
        this.service = service;
        this.project = project;
    }

    @Override
    public void run() {
        // Unsubscribing before finishPreload is meant to keep a repeat of the same event from
        // finishing the project a second time.
        EventBus.unsubscribeBoth("assetsEndPreload", this.service, this.getEvent().getData());
        this.service.finishPreload(this.project);
    }
}
