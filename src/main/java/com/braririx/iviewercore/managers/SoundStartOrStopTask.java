/*
 * Carries a play-or-stop decision for one sound entry to the main handler, then starts playback,
 * or stops the stream only when the entry sets releasestop, as handleSoundEvent does.
 */
package com.braririx.iviewercore.managers;

import com.braririx.iviewercore.util.ParamMap;

class SoundStartOrStopTask implements Runnable {
	final SoundManager manager;
	final boolean play;
	final ParamMap entry;
	
	SoundStartOrStopTask (final SoundManager manager, final boolean play, final ParamMap entry) {
		this.manager = manager;
		this.play = play;
		this.entry = entry;
	}
	
	@Override
	public void run () {
		if (play) {
			manager.startPlayback(entry);
		} else if (entry.getBooleanOrDefault("releasestop", false)) {
			manager.stopStream(entry);
		}
	}
}
