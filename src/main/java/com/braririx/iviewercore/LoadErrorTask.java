/*
 * Handles a failed project load: it clears the service's loading state, re-enables interaction on
 * any current project and reports the project as loaded. If the event carries an 'error'
 * throwable, it builds a readable message and queues a failure dialog offering retry and settings.
 */
package com.braririx.iviewercore;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

class LoadErrorTask extends EventRunnable {
    final ProjectService service;

    LoadErrorTask(final ProjectService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The event data is the project whose load failed.
        final GuiViewer project = (GuiViewer)this.getEvent().getData();
        this.service.loading = false;
        if (this.service.project != null) {
            this.service.project.setInteractiveMode(true);
        }
        this.service.loadingProject = null;
        this.service.notifyGuiLoaded(project);
        // With no 'error' parameter, no dialog is shown; only the state reset above happens.
        final Throwable t = (Throwable)this.getEvent().getParams().get("error");
        if (t != null) {
            String localizedMessage = t.getLocalizedMessage();
            if (localizedMessage == null) {
                localizedMessage = t.getMessage();
            }
            // Walk the cause chain until some message is found
            Throwable current = t;
            while (localizedMessage == null) {
                final Throwable cause = current.getCause();
                if (cause == null || cause == current) {
                    break;
                }
                if ((localizedMessage = cause.getLocalizedMessage()) == null) {
                    localizedMessage = cause.getMessage();
                }
                current = cause;
            }
            // Last resort: an exception with no message anywhere, such as a bare
            // NullPointerException, is shown as 'NullPointerException'.
            if (localizedMessage == null) {
                localizedMessage = t.getClass().getSimpleName();
            }
            final String guiSource = project.getGuiSource();
            // The format string takes the source first and the message second.
            final String message = String.format(this.service.getApplicationContext().getString(StringResources.gui_loading_failed), guiSource, localizedMessage);
            final OpenSettingsRunnable r = new OpenSettingsRunnable(this);
            // With a known source, the positive button retries that URL and the negative one opens
            // settings; without one, settings is the only button.
            if (guiSource != null) {
                this.service.dialogManager.enqueue(ParamMap.of(1, "type", StringResources.gui_loading_failed_title, "title", message, "msg", this, "source", StringResources.gui_loading_retry, "positiveButton", new OpenGuiUrlRunnable(this, guiSource), "positiveButtonRunnable", StringResources.gui_loading_settings, "negativeButton", r, "negativeButtonRunnable"));
            }
            else {
                this.service.dialogManager.enqueue(ParamMap.of(1, "type", StringResources.gui_loading_failed_title, "title", message, "msg", this, "source", StringResources.gui_loading_settings, "positiveButton", r, "positiveButtonRunnable"));
            }
        }
        this.service.loadingProject = null;
    }
}
