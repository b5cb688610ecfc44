/*
 * Finishes preloading for the project held by a ScriptsLoadedTask once its asset preload reports
 * completion.
 */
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
        // The owner is passed as the subscriber because that task subscribed itself for this
        // event.
        EventBus.unsubscribeBoth("assetsEndPreload", this.owner, this.getEvent().getData());
        this.owner.service.finishPreload(this.owner.project);
    }
}
