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
        EventBus.publish("assetsEndPreload", this, this.getEvent().getSender());
        this.service.finishPreload(this.project);
    }
}
