package com.braririx.iviewercore;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;

class RemoteDebuggerRunnable implements Runnable {
    final ProjectService service;

    RemoteDebuggerRunnable(ProjectService service) {
        this.service = service;
    }

    @Override
    public void run() {
        EventBus.unsubscribe("remoteDebuggerConnected", this);
        service.stopServer();
        GuiViewer project = service.getProject();
        if (project != null) {
            project.startScriptEngine(false, service.getServerPort());
        }
    }
}
