package com.braririx.iviewercore.view;

class SubpageTextRunnable implements Runnable {

	final CanvasView sPageView;
	final String val;

	SubpageTextRunnable(CanvasView sPageView, String value) {
		this.sPageView = sPageView;
		this.val = value;
	}

	@Override
	public void run() {
		sPageView.loadUrl(val);
	}
}
