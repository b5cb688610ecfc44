package com.braririx.iviewercore;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

class PreloadEndTask extends EventRunnable {
    final ScriptsLoadedTask owner;

    PreloadEndTask(final ScriptsLoadedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        EventBus.publish("assetsEndPreload", this, this.getEvent().getSender());
        this.owner.service.finishPreload(this.owner.project);
    }
}
