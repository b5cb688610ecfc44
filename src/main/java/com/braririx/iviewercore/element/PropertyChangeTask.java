/*
 * Handles a property change event by passing the event's target bridge and its Integer "property"
 * parameter to CommandBridge.onPropertyChanged.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;

final class PropertyChangeTask extends EventRunnable {
	PropertyChangeTask() {
	}

	@Override
	public void run() {
		EventMessage event = this.getEvent();
		CommandBridge.onPropertyChanged((CommandBridge)event.getTarget(), (Integer)event.getParams().get("property"));
	}
}
