/*
 * Event task for "initializationComplete". It unregisters itself on its first run and finishes the
 * preload step only when the event carries no parameters. A non-null parameter map is taken as an
 * error, and in that case nothing further is done here.
 */
package com.braririx.droidviewer;

import com.braririx.droidviewer.project.GuiProject;
import com.braririx.droidviewer.events.AlertDialogHelper;
import com.braririx.droidviewer.events.EventBus;
import com.braririx.droidviewer.util.ParamMap;

final class InitCompleteTask extends AlertDialogHelper {
	private ProjectService service;
	private GuiProject project;
	
	InitCompleteTask(ProjectService service, GuiProject project) {
		this.service = service;
		this.project = project;
	}

	@Override
	public final void run() {
		// Event was triggered - unregister the task.
		EventBus.removeTask("initializationComplete", this, this.getEvent().getSender());
		
		// Verify that an error did not occur.
		ParamMap errorParams = this.getEvent().getParams();
		if (errorParams == null) ProjectService.finishPreload(this.service, this.project);
	}
}
