/*
 * Runnable that replays InputFieldWidget.updateValue with a captured value, so the update can be
 * posted to the viewer's main handler.
 */
package com.braririx.iviewercore.element;

class InputUpdateTask implements Runnable {
	final InputFieldWidget owner;
	final String value;

	InputUpdateTask(InputFieldWidget owner, String value) {
		this.owner = owner;
		this.value = value;
	}

	@Override
	public void run() {
		this.owner.updateValue(this.value);
	}
}
