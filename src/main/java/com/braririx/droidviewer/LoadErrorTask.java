/*
 * Event task that handles a failed GUI load; the event's sender is the failing GuiProject. It
 * clears the service's loading state, cancels the in-flight GUI, and makes the failed project the
 * active one. Then it builds a readable error description and shows an alert through the service's
 * activity tracker. When the project has an expanded URL, the alert offers a retry button that
 * re-posts "openGuiURL" and a settings button. Otherwise settings is the only button. If the
 * event's "error" entry is null, no dialog is shown.
 */
package com.braririx.droidviewer;

import android.net.Uri;

import com.braririx.droidviewer.project.GuiProject;
import com.braririx.droidviewer.events.AlertDialogHelper;
import com.braririx.droidviewer.events.EventBus;
import com.braririx.droidviewer.nativecode.ResourceIds;
import com.braririx.droidviewer.util.ParamMap;

final class LoadErrorTask extends AlertDialogHelper {
	private ProjectService service;
	
	LoadErrorTask(ProjectService service) {
		this.service = service;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		// The event was triggered, so a failure occurred - show a dialog.
		
		GuiProject eventProject = (GuiProject) this.getEvent().getSender();

		// Cancel everything.
		ProjectService.setLoading(this.service, false);
		// currentGui is read straight from the service, so the cancel applies to whatever load is
		// running at this moment.
		if (service.currentGui != null) service.currentGui.cancel(true);
		ProjectService.setLoadingGui(this.service, null);
		ProjectService.activateGui(this.service, eventProject);

		// Get the error.
		ParamMap errorParam = this.getEvent().getParams();
		Throwable error = (Throwable) errorParam.get("error");
		if (error != null) {
			// Get the localized error description.
			String errorDescription = "";
			String description = error.getLocalizedMessage();
			if (description == null) description = error.getMessage();
			
			// Search the cause chain for a message.
			Throwable ex = error;
			// Walks down the cause chain until some throwable yields a message. It stops on a null
			// cause or a self-referencing cause, which keeps a cycle from looping forever.
			// Example: a RuntimeException with no message that wraps an IOException("timeout")
			// ends with description "timeout". If no throwable in the chain has a message, the
			// outer exception's simple class name is used instead.
			while (description == null) {
				Throwable cause = ex.getCause();
				if (cause == null) break;
				if (cause == ex) break;
				
				description = cause.getLocalizedMessage();
				if (description == null) description = cause.getMessage();
				ex = cause;
			}
			
			// Get the error description.
			if (description != null) errorDescription = description;
			else errorDescription = error.getClass().getSimpleName();
			
	    	final String expandedURL = eventProject.getExpandedUrl();
			// The localized format string receives two arguments in order: the expanded URL
			// (possibly null) and the error description.
			final String serverErrorMsg = String.format(this.service.getApplicationContext().getString(ResourceIds.loadErrorMessage), expandedURL, errorDescription);
			
			// Opens the settings screen.
			final Runnable openSettingsRunnable = new Runnable() {
				@Override
				public final void run() {
					EventBus.post("openSettings", null, (ParamMap) null);
				}
			};
			
			// Retrying needs a URL to reopen, so the two-button dialog is only offered when the
			// project could expand one.
			if (expandedURL != null) {
				// Reopens the GUI URL.
				final Runnable openUrlRunnable = new Runnable() {
					@Override
					public final void run() {
						ParamMap args = ParamMap.of(Uri.parse(expandedURL), "Uri");
						EventBus.post("openGuiURL", null, args);
					}
				};
				
				// ParamMap.of takes value-then-key pairs, so each value comes before the name it
				// is stored under. Passing this task as "source" ties the dialog to the task that
				// raised it.
				ParamMap dialogParams = ParamMap.of(1,
														 "type",
														 ResourceIds.loadErrorTitle, "title",
														 serverErrorMsg, "msg",
														 this, "source",
														 ResourceIds.retryButton, "positiveButton",
														 openUrlRunnable, "positiveButtonRunnable",
														 ResourceIds.settingsButton, "negativeButton",
														 openSettingsRunnable, "negativeButtonRunnable");
				this.service.activityTracker.showAlert(dialogParams);
			}
			else {
				// There is no retry option.
				ParamMap dialogParams = ParamMap.of(1, 
														 "type",
														 ResourceIds.loadErrorTitle, "title",
														 serverErrorMsg, "msg",
														 this, "source",
														 ResourceIds.settingsButton, "positiveButton",
														 openSettingsRunnable, "positiveButtonRunnable");
				this.service.activityTracker.showAlert(dialogParams);
			}
		}
		ProjectService.setLoadingGui(this.service, null);
	}
}
