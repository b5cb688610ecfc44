/*
 * Handles a keyboard visibility event by firing a script event through the bridge. It fires
 * KeyboardUp when the event's "visible" parameter is true, otherwise KeyboardDown, with no extra
 * argument.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.element.EventTypes.EventType;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

class KeyboardVisibilityTask extends EventRunnable {
	final CommandBridge bridge;

	KeyboardVisibilityTask(CommandBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		ParamMap params = (ParamMap)this.getEvent().getParams();
		this.bridge.fireEvent(params.getBoolean("visible")?EventType.KeyboardUp:EventType.KeyboardDown, null);
	}
}
