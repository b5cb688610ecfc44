/*
 * Base for tasks that keep the PropertyChangeEvent passed at construction.
 */
package com.braririx.iviewercore.task;

import java.beans.PropertyChangeEvent;

public abstract class PropertyChangeTask implements Runnable {
	protected final PropertyChangeEvent event;
	
	public PropertyChangeTask(PropertyChangeEvent event) {
		super();
		this.event = event;
	}

}
