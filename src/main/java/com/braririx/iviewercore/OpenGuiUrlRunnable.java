package com.braririx.iviewercore;

import android.net.Uri;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.ParamMap;

class OpenGuiUrlRunnable implements Runnable {
    final LoadErrorTask activity;
    final String guiUrl;

    OpenGuiUrlRunnable(LoadErrorTask activity, String guiUrl) {
        this.activity = activity;
        this.guiUrl = guiUrl;
    }

    @Override
    public void run() {
        EventBus.publish("openGuiURL", null, ParamMap.of(Uri.parse(guiUrl), "Uri"));
    }
}
