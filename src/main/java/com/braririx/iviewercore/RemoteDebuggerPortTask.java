package com.braririx.iviewercore;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

class RemoteDebuggerPortTask extends EventRunnable {
    final ProjectService service;
    final int port;

    RemoteDebuggerPortTask(ProjectService service, int port) {
        this.service = service;
        this.port = port;
    }

    @Override
    public void run() {
        EventBus.unsubscribe("remoteDebuggerConnected", this);
        service.dialogManager.cancelById(port);
    }
}
