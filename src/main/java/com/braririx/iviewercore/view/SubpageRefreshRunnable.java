/*
 * Runnable that loads the captured URL into the given CanvasView when it is executed.
 */
package com.braririx.iviewercore.view;

class SubpageRefreshRunnable implements Runnable {

	final CanvasView view;
	final String url;

	SubpageRefreshRunnable(final CanvasView view, final String url) {
		this.view = view;
		this.url = url;
	}

	@Override
	public void run() {
		view.loadUrl(url);
	}
}
