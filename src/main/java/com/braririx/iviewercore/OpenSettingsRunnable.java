package com.braririx.iviewercore;

import com.braririx.iviewercore.event.EventBus;

class OpenSettingsRunnable implements Runnable {
    final LoadErrorTask task;

    OpenSettingsRunnable(LoadErrorTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        EventBus.publish("openSettings", null, null);
    }
}
