/*
 * Starts a freshly loaded project, run on the activity's UI thread by LoadFinishTask.
 */
package com.braririx.iviewercore;

import com.braririx.iviewercore.element.GuiViewer;

class UiLoadCompleteRunnable implements Runnable {
    final LoadFinishTask owner;
    final GuiViewer project;

    UiLoadCompleteRunnable(final LoadFinishTask owner, final GuiViewer project) {
        this.owner = owner;
        this.project = project;
    }

    @Override
    public void run() {
        this.owner.service.startProject(this.project);
    }
}
