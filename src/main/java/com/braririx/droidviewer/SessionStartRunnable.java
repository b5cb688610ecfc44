package com.braririx.droidviewer;

import com.braririx.droidviewer.session.GuiSessionHelper;
import com.braririx.droidviewer.project.GuiProject;

final class SessionStartRunnable implements Runnable {
	private ProjectService service;
	private ViewerActivityBase base;
	private GuiProject project;
	
	SessionStartRunnable(ProjectService service, ViewerActivityBase base, GuiProject project) {
		this.service = service;
		this.base = base;
		this.project = project;
	}

	@Override
	public final void run() {
		// Create the GUI session.
		this.service.session = new GuiSessionHelper(base, project);
		this.service.session.start();
	}
}
