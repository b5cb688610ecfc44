/*
 * Event task that runs when asset preloading ends. It first unregisters itself from the
 * "assetsEndPreload" event of the sending object, so it runs only once, and then completes the
 * preload step for the stored service and project.
 */
package com.braririx.droidviewer;

import com.braririx.droidviewer.project.GuiProject;
import com.braririx.droidviewer.events.AlertDialogHelper;
import com.braririx.droidviewer.events.EventBus;

final class AssetsPreloadedTask extends AlertDialogHelper {
	private ProjectService service;
	private GuiProject project;
	
	AssetsPreloadedTask(ProjectService service, GuiProject project) {
		this.service = service;
		this.project = project;
	}

	@Override
	public final void run() {
		EventBus.removeTask("assetsEndPreload", this, this.getEvent().getSender());
		ProjectService.finishPreload(service, project);
	}
}
