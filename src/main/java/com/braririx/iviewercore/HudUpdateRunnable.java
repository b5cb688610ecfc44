package com.braririx.iviewercore;

import com.braririx.iviewercore.event.EventMessage;

class HudUpdateRunnable implements Runnable {
    final HudUpdateTask owner;
    final InfoHUDView view;
    final EventMessage update;

    HudUpdateRunnable(HudUpdateTask owner, InfoHUDView view, EventMessage update) {
        this.owner = owner;
        this.view = view;
        this.update = update;
    }

    @Override
    public void run() {
        view.handleEvent(update);
    }
}
