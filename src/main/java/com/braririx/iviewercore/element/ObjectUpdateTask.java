/*
 * Handles an object update event by passing the event's target, cast to the bridge, and its
 * parameters to CommandBridge.onObjectUpdate.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

final class ObjectUpdateTask extends EventRunnable {
	ObjectUpdateTask() {
	}

	@Override
	public void run() {
		EventMessage event = this.getEvent();
		CommandBridge.onObjectUpdate((CommandBridge)event.getTarget(), (ParamMap)event.getParams());
	}
}
