/*
 * Handles a successful project load: it clears the service's loading flags, reports the project as
 * loaded, and starts it, on the activity's UI thread when an activity is available.
 */
package com.braririx.iviewercore;

import android.app.Activity;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventRunnable;

class LoadFinishTask extends EventRunnable {
    final ProjectService service;

    LoadFinishTask(final ProjectService service) {
        this.service = service;
    }

    @Override
    public void run() {
        final GuiViewer project = (GuiViewer)this.getEvent().getData();
        this.service.loading = false;
        this.service.loadingProject = null;
        this.service.notifyGuiLoaded(project);
        final Activity activity = this.service.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new UiLoadCompleteRunnable(this, project));
        }
        else {
            // With no activity, the project is started directly on the thread running this task.
            this.service.startProject(project);
        }
    }
}
