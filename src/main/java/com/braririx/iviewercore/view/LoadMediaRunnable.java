/*
 * Runnable that calls MoviePlayerView.loadMedia, so loadMedia can repost itself onto the view's
 * handler.
 */
package com.braririx.iviewercore.view;

class LoadMediaRunnable implements Runnable {

	final MoviePlayerView mpv;

	LoadMediaRunnable(MoviePlayerView mpv) {
		this.mpv = mpv;
	}

	@Override
	public void run() {
		mpv.loadMedia();
	}
}
