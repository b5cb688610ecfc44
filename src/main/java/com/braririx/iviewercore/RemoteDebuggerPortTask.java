package com.braririx.iviewercore;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

class RemoteDebuggerPortTask extends EventRunnable {
    final ProjectService service;
    final int alertId;

    RemoteDebuggerPortTask(ProjectService service, int alertId) {
        this.service = service;
        this.alertId = alertId;
    }

    @Override
    public void run() {
        EventBus.unsubscribe("remoteDebuggerConnected", this);
        service.dialogManager.cancelById(alertId);
    }
}
