/*
 * Builds the page-flip controller for a project inside an activity and shows its first page.
 */
package com.braririx.iviewercore;

import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.element.GuiViewer;

class ViewerStartRunnable implements Runnable {
    final ProjectService service;
    final ViewerActivityBase activity;
    final GuiViewer project;

    ViewerStartRunnable(final ProjectService service, final ViewerActivityBase activity, final GuiViewer project) {
        this.service = service;
        this.activity = activity;
        this.project = project;
    }

    @Override
    public void run() {
        // The new controller replaces any one already stored on the service, so the service always
        // refers to the latest project's pages.
        this.service.pageFlipController = new PageFlipController(this.activity, this.project);
        this.service.pageFlipController.showInitialPage();
    }
}
