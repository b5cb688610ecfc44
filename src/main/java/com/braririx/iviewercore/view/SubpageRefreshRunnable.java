package com.braririx.iviewercore.view;

class SubpageRefreshRunnable implements Runnable {

	final CanvasView sPageView;
	final String val;

	SubpageRefreshRunnable(final CanvasView sPage, final String value) {
		this.sPageView = sPage;
		this.val = value;
	}

	@Override
	public void run() {
		sPageView.loadUrl(val);
	}
}
