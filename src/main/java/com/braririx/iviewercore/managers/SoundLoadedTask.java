/*
 * Replays a SoundPool load-completion callback into SoundManager.onLoadComplete, so that it can be
 * posted to the host's main handler instead of handled at once.
 */
package com.braririx.iviewercore.managers;

import android.media.SoundPool;

class SoundLoadedTask implements Runnable {
	final SoundManager manager;
	final SoundPool pool;
	final int soundId;
	final int status;
	
	SoundLoadedTask (final SoundManager manager, final SoundPool pool, final int soundId, final int status) {
		this.manager = manager;
		this.pool = pool;
		this.soundId = soundId;
		this.status = status;
	}
	
	@Override
	public void run () {
		manager.onLoadComplete(pool, soundId, status);
	}
}
