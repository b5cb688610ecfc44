package com.braririx.iviewercore;

class ProjectStopRunnable implements Runnable {
    final ProjectService service;

    ProjectStopRunnable(ProjectService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.pendingPageLoader != null) {
            service.pendingPageLoader.refreshLayout();
            service.pendingPageLoader.showInitialPage();
        }
    }
}
