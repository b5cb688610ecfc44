/*
 * Defers SoundManager.startPlayback for one sound entry so playResource can run it through the
 * host's main handler.
 */
package com.braririx.iviewercore.managers;

import com.braririx.iviewercore.util.ParamMap;

class SoundPlayTask implements Runnable {
	final SoundManager manager;
	final ParamMap entry;
	
	SoundPlayTask (final SoundManager manager, final ParamMap entry) {
		this.manager = manager;
		this.entry = entry;
	}
	
	@Override
	public void run () {
		manager.startPlayback(entry);
	}
}
