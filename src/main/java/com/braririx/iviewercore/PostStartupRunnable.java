package com.braririx.iviewercore;

import com.braririx.iviewercore.event.EventBus;

class PostStartupRunnable implements Runnable {
    final ProjectService service;

    PostStartupRunnable(ProjectService service) {
        this.service = service;
    }

    @Override
    public void run() {
        EventBus.initMainHandler();
    }
}
