package com.braririx.iviewercore;

import com.braririx.iviewercore.event.EventBus;

class OpenSettingsRunnable implements Runnable {
    final LoadErrorTask activity;

    OpenSettingsRunnable(LoadErrorTask activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        EventBus.publish("openSettings", null, null);
    }
}
