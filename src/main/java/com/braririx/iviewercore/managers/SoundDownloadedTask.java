package com.braririx.iviewercore.managers;

import com.braririx.iviewercore.event.EventRunnable;

class SoundDownloadedTask extends EventRunnable {
	final SoundManager manager;
	
	SoundDownloadedTask (final SoundManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run () {
		manager.onSoundDownloaded((AssetsCache.CacheEntry) getEvent().getData());
	}
}
