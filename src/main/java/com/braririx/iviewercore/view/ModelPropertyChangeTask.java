package com.braririx.iviewercore.view;

import java.beans.PropertyChangeEvent;

class ModelPropertyChangeTask extends com.braririx.iviewercore.task.PropertyChangeTask
{
	final ModelView view;

	ModelPropertyChangeTask(ModelView view, PropertyChangeEvent event)
	{
		super(event);

		this.view = view;
	}


	@Override
	public void run()
	{
		view.handlePropertyChange(event);
	}
}
