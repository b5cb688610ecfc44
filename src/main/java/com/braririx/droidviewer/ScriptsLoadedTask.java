/*
 * Event task that runs once scripts finish loading for a project. It tells the project whether the
 * service's embedded web server exists and which port to advertise, and binds the project to the
 * service when the server exists. It then either waits for asset preloading to end or finishes the
 * preload step at once.
 */
package com.braririx.droidviewer;

import android.os.Build;

import com.braririx.droidviewer.project.GuiProject;
import com.braririx.droidviewer.events.AlertDialogHelper;
import com.braririx.droidviewer.events.EventBus;

final class ScriptsLoadedTask extends AlertDialogHelper {
	final ProjectService service;
	final GuiProject project;
	
	ScriptsLoadedTask(ProjectService service, GuiProject project) {
		this.service = service;
		this.project = project;
	}

	@Override
	public final void run() {
		EventBus.removeTask("scriptsLoadingComplete", this, this.getEvent().getSender());
		
		// Check whether the embedded web server is running.
		boolean webServerAvailable = service.webServer != null;

		// Determine the ports.
		int webPort = -1;
		// A port is only looked up when there is no embedded server and the platform is Ice Cream
		// Sandwich or newer. Example: webServer is null on API 16, so getWebPort is called. If
		// webServer is non-null, the port stays -1.
		final boolean useBonjour = !webServerAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		if (useBonjour) webPort = ProjectService.getWebPort(service);
		project.setWebServerInfo(webServerAvailable, webPort);
		if (webServerAvailable) ProjectService.bindGuiProject(service, project); 
		
		// Wait for asset preloading to finish, if it was started.
		if (project.startPreload(project.getSettings().getBoolean("preload", false))) {
			// The observer listens only to this project's "assetsEndPreload". Like
			// AssetsPreloadedTask, it removes itself before finishing the preload step.
			EventBus.addObserver("assetsEndPreload", project, this, new AlertDialogHelper() {
				@Override
				public final void run() {
					EventBus.removeTask("assetsEndPreload", this, this.getEvent().getSender());
					ProjectService.finishPreload(service, project);
				}
			});
		}
		else ProjectService.finishPreload(service, project);
	}
}
