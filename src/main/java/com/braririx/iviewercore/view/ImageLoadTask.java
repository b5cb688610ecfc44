/*
 * Handles an image-loaded message by passing it to the ModelViewGroup it targets. The group's
 * image listener is dropped once it has no theme images left.
 */
package com.braririx.iviewercore.view;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;

final class ImageLoadTask extends EventRunnable
{
	@Override
	public void run()
	{
		EventMessage message = event;
		ModelViewGroup group = (ModelViewGroup)message.getTarget();
		group.onImageLoaded(message);
		if (group.hasThemeImages() == false) group.unregisterImageListener();
	}
}
