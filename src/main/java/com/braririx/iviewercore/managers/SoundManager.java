/*
 * Plays named sounds for a GuiViewer through a SoundPool, keeping each sound's state in the host's
 * shared sounds map under "#" keys. Those keys are #soundID once loaded, #streamID while playing,
 * #canPlay after a load result, and #playnow while a finished load should start playback.
 * startPlayback loads a sound from an Android resource, a cached file or a file URL, or it queues
 * a download whose "soundLoaded" event re-enters it; onLoadComplete then plays the loaded sound.
 * When host.isAllowed() is false, calls are reposted to the host's main handler through the task
 * classes, and access to the map synchronizes on the map itself.
 */
package com.braririx.iviewercore.managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SoundManager implements SoundPool.OnLoadCompleteListener {
	private GuiViewer host;
	private SoundPool soundPool;
	private final AudioManager audioManager;
	
	private boolean enabled;
	
	public SoundManager (GuiViewer guiViewer) {
		super();
		host = guiViewer;
		// Up to 3 simultaneous streams on the music stream, with sample-rate quality 0.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(this);
		audioManager = (AudioManager) guiViewer.getContext().getSystemService(Context.AUDIO_SERVICE);
		// Download completions arrive through EventBus; release unsubscribes.
		EventBus.subscribe("soundLoaded", null, this, new SoundDownloadedTask(this));
	}
	
	// A sound that startPlayback queued for download plays once it is in the cache
	void onSoundDownloaded (AssetsCache.CacheEntry asset) {
		// A null host means release() has run.
		if (host == null) {
			return;
		}
		
		Map<String, ParamMap> sounds = host.getSounds();
		synchronized (sounds) {
			for (ParamMap entry : sounds.values()) {
				// Every entry with this source path is started, not just the first.
				if (asset.getSourcePath().equals(entry.get("#sourcePath"))) {
					startPlayback(entry);
				}
			}
		}
	}
	
	public boolean stopSound (String soundname) {
		ParamMap entry = findEntryByName(soundname);
		if (entry != null) {
			stopStream(entry);
			return true;
		}
		return false;
	}
	
	@Override
	public void onLoadComplete (SoundPool soundPool, int soundId, int status) {
		if (host == null) {
			return;
		}
		
		// The callback is reposted as a SoundLoadedTask that runs this method again; it is dropped
		// if there is no main handler.
		if (!host.isAllowed()) {
			Handler mainHandler = host.getMainHandler();
			if (mainHandler != null) {
				mainHandler.post(new SoundLoadedTask(this, soundPool, soundId, status));
			}
			
			return;
		}
		
		Map<String, ParamMap> sounds = host.getSounds();
		synchronized (sounds) {
			for (ParamMap entry : sounds.values()) {
				// Only the first entry with this sound ID is updated.
				if (entry.getInt("#soundID", 0) == soundId) {
					if (status != 0) { // loading error
						host.getShowLoadErrors();
					}
					// Recording the result lets startPlayback skip failed sounds; #playnow, set by
					// startPlayback, starts playback here once loading succeeds.
					entry.put("#canPlay", status == 0);
					if (status == 0 && entry.get("#playnow") != null) {
						entry.remove("#playnow");
						playStream(entry);
					}
					break;
				}
			}
		}
	}
	
	public ParamMap findEntryByName (String name) {
		Map<String, ParamMap> sounds = host.getSounds();
		
		synchronized (sounds) {
			for (ParamMap elem : sounds.values()) {
				String soundname = elem.getStringOrDefault("name", null);
				// Matches case-insensitively and returns the first hit.
				if (soundname != null && soundname.equalsIgnoreCase(name)) {
					return elem;
				}
			}
		}
		return null;
	}
	
	public void release () {
		// Unsubscribing before release means no download event reaches the released pool; nulling
		// host makes later callbacks return early.
		EventBus.unsubscribe("soundLoaded", this);
		soundPool.release();
		soundPool = null;
		host = null;
	}
	
	void stopStream (ParamMap entry) {
		// -1 means no stream is active.
		int streamId = entry.getInt("#streamID", -1);
		if (streamId != -1) {
			soundPool.stop(streamId);
			entry.remove("#streamID");
		}
	}
	
	public boolean playSound (String soundname) {
		ParamMap entry = findEntryByName(soundname);
		if (entry != null) {
			startPlayback(entry);
			return true;
		}
		
		return false;
	}
	
	private void playStream (ParamMap params) {
		int soundId = params.getInt("#soundID", 0);
		int streamId = params.getInt("#streamID", -1);
		
		// Stopping the previous stream keeps at most one stream per entry, so replaying restarts
		// the sound.
		if (streamId != -1) {
			soundPool.stop(streamId);
			params.remove("#streamID");
		}
		
		float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (maxVol == 0) {
			return;
		}
		
		float currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Volume follows the device music volume: current 6 of max 15 gives 0.4 on each channel. A
		// max of 0 returns above before dividing.
		float volume = currentVol / maxVol;
		// Priority 1, no loop, normal rate; play returns 0 on failure, so no stream is recorded
		// then.
		int newStreamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
		if (newStreamId != 0) {
			params.put("#streamID", newStreamId);
		}
	}
	
	public void setEnabled (boolean enabled) {
		this.enabled = enabled;
		
		// Disabling stops every active stream; enabling restarts nothing and only lets
		// handleSoundEvent act again.
		if (!this.enabled && soundPool != null) {
			Map<String, ParamMap> sounds = host.getSounds();
			synchronized (sounds) {
				for (ParamMap entry : sounds.values()) {
					Integer streamObj = (Integer) entry.get("#streamID");
					if (streamObj != null) {
						soundPool.stop(streamObj);
						entry.remove("#streamID");
					}
				}
			}
		}
	}
	
	public void handleSoundEvent (String key, String value) {
		if (!enabled || host == null) {
			return;
		}
		
		Map<String, ParamMap> sounds = host.getSounds();
		ParamMap entry = null;
		boolean play = false;
		synchronized (sounds) {
			play = true;
			// The key's first character is dropped before lookup: "_click" looks up "click".
			entry = sounds.get(key.substring(1));
		}
		if (entry != null) {
			// A nonzero flag plays the sound; a zero or null value stops it only when the entry
			// sets releasestop, and is otherwise ignored.
			play = value != null && NumberParser.parseFlag(value) != 0;
			
			if (!host.isAllowed()) {
				Handler mainHandler = host.getMainHandler();
				if (mainHandler != null) {
					mainHandler.post(new SoundStartOrStopTask(this, play, entry));
				}
			} else {
				if (play) {
					startPlayback(entry);
				} else if (entry.getBooleanOrDefault("releasestop", false)) {
					stopStream(entry);
				}
			}
		}
	}
	
	public void playResource (int id) {
		if (host == null) {
			return;
		}
		
		Map<String, ParamMap> sounds = host.getSounds();
		
		synchronized (sounds) {
			for (ParamMap entry : sounds.values()) {
				// Only the first entry with this resource ID is played.
				if (entry.getInt("#resourceID", 0) == id) {
					if (!host.isAllowed()) {
						Handler mainHandler = host.getMainHandler();
						if (mainHandler != null) {
							mainHandler.post(new SoundPlayTask(this, entry));
						}
					} else {
						startPlayback(entry);
					}
					break;
				}
			}
		}
	}
	
	void startPlayback (ParamMap entry) {
		// #canPlay defaults to true, so never-loaded entries are tried; once set false after a
		// failure, playback stops being attempted.
		if (!entry.getBooleanOrDefault("#canPlay", true)) {
			return;
		}
		
		if (entry.containsKey("#soundID")) {
			playStream(entry);
		} else if (entry.containsKey("#resourceID")) {
			try {
				// #playnow is set before the asynchronous load so onLoadComplete plays the sound
				// when it finishes; load returns 0 on failure, so no ID is stored then.
				entry.put("#playnow", true);
				int soundId = soundPool.load(host.getContext(), entry.getInt("#resourceID", 0), 1);
				if (soundId != 0) {
					entry.put("#soundID", soundId);
				}
			} catch (Exception e) {
				entry.put("#canPlay", false);
			}
		} else {
			AssetsCache cache = host.getAssetsCache();
			String path = entry.getStringOrDefault("#sourcePath", "");
			if (path.isEmpty()) {
				entry.put("#canPlay", false);
				return;
			}
			
			// A cached file is used first; otherwise the source path is resolved to a URL.
			File f = cache.cachedDataWithSourcePath(path);
			if (f == null) {
				String url = host.resolveUrl(path);
				if (url.isEmpty()) {
					return;
				}
				
				if (!url.startsWith("file://")) { // not a file URL..
					// Non-file URLs are queued as sound-asset downloads; onSoundDownloaded resumes
					// playback when the "soundLoaded" event arrives.
					cache.enqueueDownload(path, url, true, false, null, null, AssetsCache.Companion.getPRIORITY_NORMAL(), 0, AssetsCache.Companion.getASSET_SOUND(), null, null);
					return;
				}
				
				// file URL.. build a File object from it and continue here
				if (url.length() == 7) {
					return; // no file..
				}
				
				try {
					f = new File(url.substring(7));
					if (!f.exists() || f.isDirectory()) {
						return;
					}
				} catch (Exception e) {
				}
			}
			
			if (f != null) {
				try {
					entry.put("#playnow", true);
					int soundId = soundPool.load(f.getAbsolutePath(), 1);
					if (soundId != 0) {
						entry.put("#soundID", soundId);
					}
				} catch (Exception e) {
					entry.put("#canPlay", false);
				}
			}
			
		}
	}
	
	public List<ParamMap> listSounds () {
		Map<String, ParamMap> sounds = host.getSounds();
		synchronized (sounds) {
			List<ParamMap> result = new ArrayList<ParamMap>(sounds.size());
			for (ParamMap item : sounds.values()) {
				// Each item reports its source path as name and #canPlay as ok; ok is absent for
				// sounds never loaded.
				result.add(ParamMap.of(item.get("#sourcePath"), "name", item.get("#canPlay"), "ok"));
			}
			return result;
		}
	}
}
