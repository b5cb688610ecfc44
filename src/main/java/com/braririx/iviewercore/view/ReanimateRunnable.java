/*
 * Runs MoviePlayerView.refreshSource when ReanimateTask posts it through the view's handler.
 */
package com.braririx.iviewercore.view;

class ReanimateRunnable implements Runnable {

	final ReanimateTask task;
	final MoviePlayerView mpv;

	ReanimateRunnable(ReanimateTask task, MoviePlayerView mpv) {
		this.task = task;
		this.mpv = mpv;
	}

	@Override
	public void run() {
		mpv.refreshSource();
	}
}
