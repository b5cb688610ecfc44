/*
 * On "reanimateGUI", loads the target CanvasView's WebviewElement URL if a model is bound, then
 * unsubscribes the view from that event.
 */
package com.braririx.iviewercore.view;

import com.braririx.iviewercore.element.WebviewElement;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

final class SubpageReanimateTask extends EventRunnable {

	@Override
	public void run() {
		CanvasView canvasView = (CanvasView) getEvent().getTarget();
		if (canvasView.model != null) {
			canvasView.loadUrl(((WebviewElement)canvasView.model).getUrl());
		}
		EventBus.unsubscribe("reanimateGUI", canvasView);
	}
}
