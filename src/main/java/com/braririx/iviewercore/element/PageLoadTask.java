/*
 * Creates a CommandBridge for the page with the given animation flag and page index, stores it as
 * the page's script engine, then starts it.
 */
package com.braririx.iviewercore.element;

class PageLoadTask implements Runnable {
	final GuiViewer page;
	final boolean animated;
	final int pageIndex;

	PageLoadTask(GuiViewer page, boolean animated, int pageIndex) {
		this.page = page;
		this.animated = animated;
		this.pageIndex = pageIndex;
	}

	@Override
	public void run() {
		page.scriptEngine = new CommandBridge(page, animated, pageIndex);
		page.scriptEngine.start();
	}
}
