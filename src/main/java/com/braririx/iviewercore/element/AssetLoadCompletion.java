/*
 * Handles the completion event of one asset download. A failed load marks the page's scripts as
 * failed, the path leaves the pending set, and onScriptLoaded runs when the set becomes empty.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.managers.AssetsCache;

class AssetLoadCompletion extends EventRunnable {
	final GuiViewer page;

	AssetLoadCompletion(GuiViewer page) {
		this.page = page;
	}

	@Override
	public void run() {
		AssetsCache.CacheEntry entry = (AssetsCache.CacheEntry) getEvent().getData();
		if (entry.getStatus() == AssetsCache.Companion.getLoadStatus_FAILED()) {
			page.scriptsFailed = true;
		}

		boolean isLast;
		// Removal and the emptiness check happen under one lock, so both see the same state of the
		// set.
		synchronized (page.pendingDownloads) {
			page.pendingDownloads.remove(entry.getSourcePath());
			isLast = page.pendingDownloads.isEmpty();
		}

		if (isLast) {
			page.onScriptLoaded();
		}
	}
}
