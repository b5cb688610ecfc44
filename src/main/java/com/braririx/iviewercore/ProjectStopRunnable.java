package com.braririx.iviewercore;

class ProjectStopRunnable implements Runnable {
    final ProjectService service;

    ProjectStopRunnable(ProjectService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.pageFlipController != null) {
            service.pageFlipController.refreshLayout();
            service.pageFlipController.showInitialPage();
        }
    }
}
