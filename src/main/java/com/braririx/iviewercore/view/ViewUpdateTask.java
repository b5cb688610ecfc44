/*
 * When run, this asks the held PageContainer to synchronise its views.
 */
package com.braririx.iviewercore.view;

class ViewUpdateTask implements Runnable {
	final PageContainer view;
	
	ViewUpdateTask(PageContainer view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		this.view.syncViews();
	};
}
