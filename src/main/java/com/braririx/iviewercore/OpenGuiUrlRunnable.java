package com.braririx.iviewercore;

import android.net.Uri;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.ParamMap;

class OpenGuiUrlRunnable implements Runnable {
    final LoadErrorTask task;
    final String guiUrl;

    OpenGuiUrlRunnable(LoadErrorTask task, String guiUrl) {
        this.task = task;
        this.guiUrl = guiUrl;
    }

    @Override
    public void run() {
        EventBus.publish("openGuiURL", null, ParamMap.of(Uri.parse(guiUrl), "Uri"));
    }
}
