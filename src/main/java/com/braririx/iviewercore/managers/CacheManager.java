/*
 * Keeps one on-disk cache folder per registered GUI URL under the app's files directory. Each
 * folder is described by a manifest.json that is loaded into memory when the manager is built and
 * rewritten by saveManifest after changes. The single instance is created by getInstance with a
 * Context, and requireInstance can only return it after that. registerGui maps a URL to its cache
 * UUID, uses up any reload flags, and clears stale files when a reload is requested or a builtin
 * GUI meets a new app version. Most other methods read or set fields of one cached manifest,
 * looked up by that UUID.
 */
package com.braririx.iviewercore.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.braririx.iviewercore.BeaconMonitorState;
import com.braririx.iviewercore.util.FileUtils;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CacheManager {
	/**
	 * Folder and file names inside each cache directory; registerGui deletes items by these names
	 * when a reload applies.
	 */
	public static String imagesFolder = "images";
	public static String soundsFolder = "sounds";
	public static String videosFolder = "videos";
	public static String fontsFolder = "fonts";
	public static String jsFolder = "__js__";
	public static String guiFileName = "cached.gui";
	
	/**
	 * Set once by getInstance; requireInstance throws until then.
	 */
	private static CacheManager instance = null;
	private final String appVersion;
	/**
	 * Null when the caches directory neither exists nor can be created.
	 */
	private File cacheRoot;
	/**
	 * In-memory manifests keyed by cache UUID; per-cache reads and writes go through this map, and
	 * saveManifest writes an entry back to disk.
	 */
	private final Map<String, ParamMap> cacheEntries = new HashMap <String, ParamMap>();
	private final ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * For callers without a Context; throws NullPointerException instead of creating the manager.
	 */
	public static CacheManager requireInstance () {
		CacheManager mgr = instance;
		if (mgr == null) {
			throw new NullPointerException("CacheManager has not been initialized");
		}
		
		return mgr;
	}
	
	public static CacheManager getInstance (final Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		
		return instance;
	}
	
	protected CacheManager (final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE);
		// discard_caches is a one-shot request: it is cleared and committed before the deletion
		// below, so each request wipes the caches only once.
		boolean discardCaches = prefs.getBoolean("discard_caches", false);
		if (discardCaches) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("discard_caches", false);
			editor.commit();
		}
		
		context.getApplicationInfo();
		
		PackageManager pm = context.getPackageManager();
		String appVersion = "";
		try {
			// Compared in registerGui against each manifest's appVersion; falls back to an empty
			// string when the package is not found.
			appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "";
		}
		this.appVersion = appVersion;
		cacheRoot = new File(context.getFilesDir(), "caches");
		
		if (discardCaches && cacheRoot.exists()) {
			deleteCacheItem(cacheRoot, null, "ALL CACHES");
		}
		if (cacheRoot.exists() || cacheRoot.mkdirs()) {
			File[] caches = cacheRoot.listFiles();
			
			// Each subdirectory with a readable manifest.json holding a uuid becomes an entry; any
			// other folder stays on disk but is not tracked.
			for (File f: caches) {
				if (f.isDirectory()) {
					File manifest = new File(f, "manifest.json");
					if (manifest.exists() && manifest.isFile()) {
						try {
							ParamMap params = mapper.readValue(manifest, ParamMap.class);
							if (params != null) {
								// remove any persisted reload flags from manifest
								params.remove("reloadGUI"); 
								// This keeps a flag saved in an earlier run from triggering a
								// reload; only flags passed to registerGui or set during this run
								// count.
								params.remove("reloadAssets");
								String uuid = params.getString("uuid");
								if (uuid != null) { 
									cacheEntries.put(uuid, params);
								}
							}
						} catch (Exception e) { 
							// Malformed cache info.. ignore
						}
					}
				}
			}
		} else {
			cacheRoot = null;
		}
	}
	
	public File getCacheRoot () {
		return cacheRoot;
	}
	
	@Override
	public Object clone () throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Returns the existing UUID for a known URL, after applying any reload. Otherwise it returns a
	 * fresh UUID with its own folder and manifest, or null if the folder can't be created.
	 */
	public synchronized String registerGui (final String guiUrl, ParamMap params) throws NullPointerException {
		// see if we already have the GUI registered
		for (Map.Entry<String, ParamMap> entry : cacheEntries.entrySet()) {
			final String currentUUID = entry.getKey();
			final ParamMap cacheInfo = entry.getValue();
			if (cacheInfo.get("guiURL").equals(guiUrl)) {
				boolean reloadGUI = false;
				boolean reloadAssets = false;
				
				final boolean unzipped = cacheInfo.getBoolean("unzipped");
				final boolean builtin = cacheInfo.getBoolean("builtin");
				final String previousVersion = cacheInfo.getStringOrDefault("appVersion", "");
				
				boolean versionUpdated = !previousVersion.equals(appVersion);
				
				cacheInfo.put("appVersion", appVersion);
				cacheInfo.put("previousAppVersion", previousVersion);
				
				// A flag in params overrides the stored one only when present; otherwise a flag
				// stored during this run applies.
				if (params != null && params.get("reloadGUI") != null) {
					reloadGUI = params.getBoolean("reloadGUI");
				} else if (cacheInfo.containsKey("reloadGUI")) {
					reloadGUI = cacheInfo.getBoolean("reloadGUI");
				}
				
				if (params != null && params.get("reloadAssets") != null) {
					reloadAssets = params.getBoolean("reloadAssets");
				} else if (cacheInfo.containsKey("reloadAssets")) {
					reloadAssets = cacheInfo.getBoolean("reloadAssets");
				}
				
				cacheInfo.put("reloadGUI", "0"); // discard since consumed
				cacheInfo.put("reloadAssets", "0"); // discard since consumed
				
				// Example: a builtin entry cached under appVersion "1.0" and now running "1.1"
				// gets versionUpdated true, so both the GUI and the assets are reloaded.
				if (builtin && versionUpdated) {
					reloadGUI = true;
					reloadAssets = true;
				}
				
				if (unzipped && reloadAssets) {
					reloadGUI = true; // guis need reloaded if assets are reloaded on ZIP'ed guis
				}
				
				if (reloadGUI || reloadAssets) {
					if (reloadGUI) {
						cacheInfo.remove("unzipped");
						cacheInfo.remove("encrypted");
						
						boolean keepPersistentTokens = false;
						if (params != null) {
							// Persistent tokens are kept by default only for builtin GUIs, unless
							// params sets keep_persistent_tokens.
							keepPersistentTokens = params.getBooleanOrDefault("keep_persistent_tokens", builtin);
						} else {
							keepPersistentTokens = builtin;
						}
						if (!keepPersistentTokens) {
							cacheInfo.remove("persistentTokens");
						}
						
						cacheInfo.remove("guiFile");
						cacheInfo.remove("guiBaseURL");
						cacheInfo.remove("builtin");
					}
					
					// With an empty URL the flags are still reset and the manifest saved, but no
					// files are removed.
					if (!guiUrl.isEmpty()) {
						File currentRoot = new File(cacheInfo.getString("cachePath"));
						if (unzipped) {
							// just toss everything; re-register the cache info..
							deleteCacheItem(currentRoot, null, "full cache (ZIP)");
							cacheEntries.remove(currentUUID);
							// The break is needed because the entry was just removed from the map
							// being iterated; continuing would throw
							// ConcurrentModificationException. Control then falls through to
							// register a new UUID and folder for the same URL.
							break;
						} else {
							if (reloadAssets) {
								deleteCacheItem(currentRoot, AssetsCache.Companion.getMANIFEST_FILE(), "assets cache manifest file");
								deleteCacheItem(currentRoot, imagesFolder, "assets cache folder");
								deleteCacheItem(currentRoot, soundsFolder, "sounds cache folder");
								deleteCacheItem(currentRoot, videosFolder, "video cache folder");
							}
							if (reloadGUI) {
								new File(currentRoot, guiFileName).delete();
							}
							// The scripts folder is cleared on any reload.
							deleteCacheItem(currentRoot, jsFolder, "scripts");
						}
					}
					
					saveManifest(cacheInfo);
				}
				return currentUUID;
			}
		}
		
		String newUUID = null;
		// Draws again until the UUID is not already a key.
		do {
			newUUID = UUID.randomUUID().toString();
		} while (cacheEntries.containsKey(newUUID));
		
		File cachePath = new File(cacheRoot, newUUID);
		// mkdirs creates both the UUID folder and its scripts folder; if it returns false, null is
		// returned and nothing is recorded.
		if (new File(cachePath, jsFolder).mkdirs()) {
			// ParamMap.of takes each pair as value then key; builtin is "true" only for URLs
			// starting with res:.
			ParamMap info = ParamMap.of(
					appVersion, "appVersion",
					appVersion, "previousAppVersion",
					newUUID, "uuid",
					guiUrl, "guiURL",
					Boolean.toString(guiUrl.startsWith("res:")), "builtin",
					cachePath.getAbsolutePath(), "cachePath",
					new Date().toGMTString(), "dateCached"
					);
			cacheEntries.put(newUUID, info);
			saveManifest(info);
			return newUUID;
		}
		
		return null;
	}
	
	public synchronized void saveManifest (final ParamMap info) {
		// Writes <cacheRoot>/<uuid>/manifest.json, replacing the whole file in UTF-8. Failures are
		// swallowed, so memory can hold changes the disk lacks.
		String path = cacheRoot.getAbsolutePath() + File.separator + info.getStringOrDefault("uuid", "") + File.separator + "manifest.json";
		
		FileOutputStream w;
		File f = new File(path);
		try {
			String data = NumberParser.toJson(info, mapper);
			w = new FileOutputStream(f, false);
			w.write(data.getBytes("utf-8"));
			w.close();
		} catch (Exception e) {
			// Too bad.. just won't be able to cache this one
		}
	}
	
	public synchronized void setGuiFileAndBaseUrl (final String uuid, final String path, final String url) {
		ParamMap info = cacheEntries.get(uuid);
		String root = info.getString("cachePath");
		if (root == null) {
			return;
		}
		
		// Stores the path relative to the cache folder: root "/f/caches/ab" and path
		// "/f/caches/ab/gui/main.gui" give "gui/main.gui". The path must start with the root plus
		// one separator.
		info.put("guiFile", path.substring(root.length() + 1));
		info.put("guiBaseURL", url);
		saveManifest(info);
	}
	
	public synchronized HashMap<String, String> getPersistentTokens (final String uuid) {
		// Returns the stored map, or a new empty map that is not stored; setPersistentTokens is
		// what records and saves tokens.
		HashMap<String, String> persistedTokens = (HashMap<String, String>) cacheEntries.get(uuid).get("persistentTokens");
		
		if (persistedTokens == null)
			persistedTokens = new HashMap<String, String>();
		
		return persistedTokens;
	}
	
	public synchronized void setBuiltin (final String uuid, final boolean value) {
		// setBuiltin, setUnzipped and setEncrypted change memory only; the change reaches disk
		// with the next saveManifest.
		cacheEntries.get(uuid).putBoolean("builtin", value);
	}
	
	public synchronized void setUnzipped (final String uuid, final boolean value) {
		cacheEntries.get(uuid).putBoolean("unzipped", value);
	}
	
	public synchronized String getGuiBaseUrl (final String uuid) {
		ParamMap info = cacheEntries.get(uuid);
		if (info == null) {
			return null;
		}
		return info.getStringOrDefault("guiBaseURL", null);
	}
	
	public synchronized File getGuiFile (final String uuid) {
		ParamMap info = cacheEntries.get(uuid);
		String s = info.getString("guiFile");
		// Joins cachePath with the relative guiFile from setGuiFileAndBaseUrl, or with cached.gui
		// when none is set.
		return new File(info.get("cachePath") + File.separator + (s == null ? guiFileName : s));
	}
	
	public synchronized boolean consumeReloadAssets (final String uuid) {
		ParamMap params = cacheEntries.get(uuid);
		boolean result = params.getBoolean("reloadAssets");
		// Reset to "0", the same value registerGui writes, so a caller sees a set flag only once.
		params.put("reloadAssets", "0");
		return result;
	}
	
	public boolean isBuiltin (final String uuid) {
		return cacheEntries.get(uuid).getBoolean("builtin");
	}
	
	public synchronized boolean isUnzipped (final String uuid) {
		ParamMap info = cacheEntries.get(uuid);
		return info.getBoolean("unzipped");
	}
	
	public synchronized String getCachePath (final String uuid) throws NullPointerException {
		ParamMap params = cacheEntries.get(uuid);
		if (params == null) {
			return null;
		}
		return params.getString("cachePath");
	}
	
	private boolean deleteCacheItem (final File root, final String path, final String description) {
		// A null path targets the root itself; an item that does not exist counts as deleted.
		File f = path != null ? new File(root, path) : root;
		if (!f.exists()) {
			return true;
		}
		
		return FileUtils.deleteRecursively(f);
	}
	
	public synchronized void setEncrypted (final String uuid, final boolean encrypted) {
		cacheEntries.get(uuid).putBoolean("encrypted", encrypted);
	}
	
	public synchronized void setPersistentTokens (final String uuid, Map<String, String> value) {
		BeaconMonitorState.setBeaconMonitoring(value != null);
		BeaconMonitorState.setBeaconMonitoring(uuid != null);
		
		ParamMap params = cacheEntries.get(uuid);
		if (params != null) {
			// Stored in the manifest and saved to disk at once.
			params.put("persistentTokens", value);
			saveManifest(params);
		}
	}
	
	public synchronized String getJsFolder (final String uuid) throws NullPointerException {
		String path = getCachePath(uuid) + File.separator + jsFolder;
		File f = new File(path);
		// A plain file sitting at the scripts path is deleted and replaced by a directory; null is
		// returned if mkdir fails.
		boolean needsMkDir = !f.exists();
		if (!needsMkDir) {
			if (!f.isDirectory()) {
				f.delete();
				needsMkDir = true;
			}
		}
		
		return needsMkDir ? (f.mkdir() ? path : null) : path;
	}
}
