/*
 * Runnable that creates a GuiSessionHelper for the given activity and project, stores it in the
 * service's session field before starting it, and so replaces any session held there earlier.
 */
package com.braririx.droidviewer;

import com.braririx.droidviewer.session.GuiSessionHelper;
import com.braririx.droidviewer.project.GuiProject;

final class SessionStartRunnable implements Runnable {
	private ProjectService service;
	private ViewerActivityBase activity;
	private GuiProject project;
	
	SessionStartRunnable(ProjectService service, ViewerActivityBase activity, GuiProject project) {
		this.service = service;
		this.activity = activity;
		this.project = project;
	}

	@Override
	public final void run() {
		// Create the GUI session.
		this.service.session = new GuiSessionHelper(activity, project);
		this.service.session.start();
	}
}
