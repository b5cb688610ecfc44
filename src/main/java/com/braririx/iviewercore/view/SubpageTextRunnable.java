/*
 * Runnable that loads the given URL into the CanvasView when it runs.
 */
package com.braririx.iviewercore.view;

class SubpageTextRunnable implements Runnable {

	final CanvasView view;
	final String url;

	SubpageTextRunnable(CanvasView view, String url) {
		this.view = view;
		this.url = url;
	}

	@Override
	public void run() {
		view.loadUrl(url);
	}
}
