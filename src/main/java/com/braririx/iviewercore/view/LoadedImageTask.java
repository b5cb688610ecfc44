package com.braririx.iviewercore.view;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;

final class LoadedImageTask extends EventRunnable
{
	@Override
	public void run()
	{
		EventMessage message = event;
		ModelView view = (ModelView)message.getTarget();
		view.onImageLoaded(message);
		if (view.hasThemeImage() == false) view.unloadImage();
	}
}
