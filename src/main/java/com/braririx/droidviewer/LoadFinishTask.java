/*
 * Event task for a successful GUI load; the sender is the loaded GuiProject. It clears the loading
 * flag and the loading-GUI reference, activates the project, and only then notifies the service
 * through onGuiLoaded, so that call sees the project already active.
 */
package com.braririx.droidviewer;

import com.braririx.droidviewer.project.GuiProject;
import com.braririx.droidviewer.events.AlertDialogHelper;

final class LoadFinishTask extends AlertDialogHelper {
	private ProjectService service;
	
	LoadFinishTask(ProjectService service) {
		this.service = service;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		GuiProject eventProject = (GuiProject) this.getEvent().getSender();

		// Finish loading and activate the project.
		ProjectService.setLoading(this.service, false);
		ProjectService.setLoadingGui(this.service, null);
		ProjectService.activateGui(this.service, eventProject);
		ProjectService.onGuiLoaded(this.service, eventProject);
	}
}
