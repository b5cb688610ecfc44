/*
 * Wraps a property change event as a task that, when run, passes the stored event to a
 * ModelViewGroup's handlePropertyChange.
 */
package com.braririx.iviewercore.view;

import java.beans.PropertyChangeEvent;

class GroupPropertyChangeTask extends com.braririx.iviewercore.task.PropertyChangeTask
{
	final ModelViewGroup model;

	GroupPropertyChangeTask(ModelViewGroup model, PropertyChangeEvent event)
	{
		super(event);

		this.model = model;
	}


	@Override
	public void run()
	{
		model.handlePropertyChange(event);
	}
}
