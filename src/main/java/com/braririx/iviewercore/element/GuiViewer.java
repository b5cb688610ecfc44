package com.braririx.iviewercore.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.braririx.iviewercore.ViewerResourceIds;
import com.braririx.iviewercore.actions.DisplayFeature;
import com.braririx.iviewercore.actions.GestureAction;
import com.braririx.iviewercore.actions.PasswordFeature;
import com.braririx.iviewercore.actions.SettingFeature;
import com.braririx.iviewercore.actions.SystemFeature;
import com.braririx.iviewercore.display.AnimationBatcher;
import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.element.EventTypes.EventType;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.gesture.TouchDispatcher;
import com.braririx.iviewercore.managers.AssetsCache;
import com.braririx.iviewercore.managers.CacheManager;
import com.braririx.iviewercore.managers.SoundManager;
import com.braririx.iviewercore.net.IViewerProtocol;
import com.braririx.iviewercore.nativecode.Hash;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.net.ProtocolBase;
import com.braririx.iviewercore.util.DevicePropertiesMonitor;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.URLHelpers;
import com.braririx.iviewercore.websocket.StatusSocketHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.altbeacon.beacon.BeaconManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A loaded GUI: its pages, subpages, themes and elements, the systems it talks to, and the services (touches,
 * sounds, assets, script engine) that run it.
 */
public class GuiViewer {

	/** Each GUI tag that builds an element, and the element's class. */
	static final Map<String, Class<?>> elementClasses = new HashMap<String, Class<?>>(20);

	/** The maker's key for encrypted GUI files is not part of these sources: encrypted GUIs fail to load. */
	static byte[] aesKey;
	static byte[] aesIv;

	static {
		elementClasses.put("btn", ButtonElement.class);
		elementClasses.put("active", ButtonState.class);
		elementClasses.put("inactive", ButtonState.class);
		elementClasses.put("txt", Label.class);
		elementClasses.put("img", ImageWidget.class);
		elementClasses.put("slider", Slider.class);
		elementClasses.put("indicator", SliderIndicator.class);
		elementClasses.put("gauge", GaugeWidget.class);
		elementClasses.put("list", ListElement.class);
		elementClasses.put("input", InputFieldWidget.class);
		elementClasses.put("video", VideoElement.class);
		elementClasses.put("web", WebviewElement.class);
		elementClasses.put("timer", TimerElement.class);
		elementClasses.put("page", PageElement.class);
		elementClasses.put("theme", ElementStyle.class);
		elementClasses.put("gesture", GestureAction.class);
	}

	private final Context context;
	private final ParamMap config;
	private final DevicePropertiesMonitor deviceMonitor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final HandlerThread networkThread = new HandlerThread("GuiNetwork");
	public final OkHttpClient httpClient = new OkHttpClient();
	private final ObjectMapper jsonMapper = new ObjectMapper();
	private final CacheManager cacheManager;
	private final String guiSource;
	private final String guiKey;
	private final TouchDispatcher touchDispatcher;
	private final SoundManager soundManager;
	private final AssetsCache assetsCache;
	private final AnimationBatcher animationBatcher;
	private final Element systemDevice;

	// Filled in by GuiLoader
	boolean encrypted;
	String guiName = "";
	String guiSubDirectory = "";
	URL guiUrl;
	URL baseUrl;
	boolean injectScriptEnabled;
	boolean drawOutlines;
	boolean showLoadErrors;
	boolean showConnectionErrors;
	PageFlipController.ScaleType scaleMode = PageFlipController.ScaleType.SCALE;
	Size portraitSize;
	Size landscapeSize;
	final Map<String, ParamMap> systemConfigs = new LinkedHashMap<String, ParamMap>();
	final Map<String, ParamMap> commandConfigs = new HashMap<String, ParamMap>();
	final Map<String, ParamMap> macroDefinitions = new HashMap<String, ParamMap>();
	final Map<String, ParamMap> sounds = new LinkedHashMap<String, ParamMap>();

	// Set by PageLoadTask and AssetLoadCompletion
	CommandBridge scriptEngine;
	boolean scriptsFailed;
	final Set<String> pendingDownloads = new HashSet<String>();

	private final Map<String, PageElement> pages = new LinkedHashMap<String, PageElement>();
	private final Map<String, Subpage> subpages = new LinkedHashMap<String, Subpage>();
	private final Map<String, List<ElementStyle>> themes = new HashMap<String, List<ElementStyle>>();
	private final Map<String, Set<Element>> devicesByJoin = new LinkedHashMap<String, Set<Element>>();
	private final List<String> scriptNames = new ArrayList<String>();
	private final Set<String> persistentTokens = new HashSet<String>();
	private final List<NetRemoteSystem> systems = new ArrayList<NetRemoteSystem>();
	private boolean systemDevicesReady;
	private String startPage;
	private PageFlipController pageFlipController;
	private final InputFieldWidget[] editingFields = new InputFieldWidget[2];
	private final HashMap<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();
	private final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	private final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint strokePaint;
	private float scale = 1f;
	private long loadStartMillis = SystemClock.uptimeMillis();
	private boolean active;
	private boolean offline;
	private boolean suspended;
	private boolean running;
	private boolean loadPending;
	private boolean previewMode;
	private boolean debugEnabled;
	private boolean locked;

	// Drops the connections a while after the app went to the background
	private final Runnable backgroundTimeout = new Runnable() {
		@Override
		public void run() {
			for (NetRemoteSystem system : systems)
				system.onActiveChanged(true);
		}
	};

	public GuiViewer(Context context, ParamMap settings, DevicePropertiesMonitor deviceMonitor, BeaconManager beaconManager) {
		this.context = context;
		this.config = settings;
		this.deviceMonitor = deviceMonitor;
		networkThread.start();

		guiSource = settings.getStringOrDefault("gui_url", "");
		cacheManager = CacheManager.getInstance(context);
		guiKey = cacheManager.registerGui(guiSource, settings);

		systemDevice = new Element(this, "e");
		systemDevice.setProperty("[deviceUID]", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

		touchDispatcher = new TouchDispatcher(context);
		soundManager = new SoundManager(this);
		assetsCache = new AssetsCache(this, cacheManager.getCachePath(guiKey), 2);
		animationBatcher = new AnimationBatcher(this);

		// The button click sound
		sounds.put("#click", ParamMap.of(ViewerResourceIds.click, "#resourceID"));

		EventBus.subscribe("applicationPause", null, this, new EnterBackgroundTask());
		EventBus.subscribe("applicationResume", null, this, new ResumeTask());
		EventBus.subscribe("memoryWarningNotification", null, this, new MemoryWarningTask());
	}

	// ---- Loading

	/**
	 * Fetches the GUI named by the settings' URL (res:&lt;id&gt;, a file path or an http(s) URL) and parses it;
	 * GuiLoader publishes guiLoadingSucceeded or guiLoadingFailed.
	 */
	public void loadGui() {
		loadStartMillis = SystemClock.uptimeMillis();
		EventBus.publish("guiStartLoad", this, ParamMap.of("Loading GUI...", "message"));

		try {
			String url = guiSource;
			if (getResourceBased()) {
				int id = url.isEmpty() ? ViewerResourceIds.default_gui : Integer.parseInt(url.substring(4).trim());
				guiUrl = cacheManager.getGuiFile(guiKey).toURI().toURL();
				GuiLoader.loadFromStream(this, new BufferedInputStream(context.getResources().openRawResource(id)));
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				guiUrl = new URL(url);
				File file = cacheManager.getGuiFile(guiKey);
				if (file.exists()) {
					GuiLoader.loadFromFile(this, file.getAbsolutePath());
				} else {
					Request request = URLHelpers.createRequest(httpClient, url, null).second.build();
					httpClient.newCall(request).enqueue(new DownloadCallback(this, file, file.getAbsolutePath()));
				}
			} else {
				File file = new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
				guiUrl = file.toURI().toURL();
				GuiLoader.loadFromFile(this, file.getAbsolutePath());
			}
		} catch (Exception e) {
			reportLoadError(this, e);
		}
	}

	/** Parses a GUI file that was downloaded into the cache folder (on the main thread). */
	static void handleResponse(GuiViewer gui, Response response, String path) {
		gui.cacheManager.setGuiFileAndBaseUrl(gui.guiKey, path, gui.getGuiUrl());
		GuiLoader.loadFromFile(gui, path);
	}

	static void reportLoadError(GuiViewer gui, Exception error) {
		EventBus.publish("guiEndLoad", gui, null);
		EventBus.publish("guiLoadingFailed", gui, ParamMap.of(error, "error"));
	}

	/**
	 * Brings the GUI's scripts into its script folder; publishes scriptsLoadingComplete when all are there.
	 */
	public void loadScripts() {
		EventBus.subscribe("scriptLoaded", null, this, new AssetLoadCompletion(this));
		File folder = new File(cacheManager.getJsFolder(guiKey));

		List<String> downloads = new ArrayList<String>();
		for (String name : scriptNames) {
			String url = resolveUrl(name);
			File target = new File(folder, name);
			target.getParentFile().mkdirs();
			if (url.startsWith("file://")) {
				try {
					org.apache.commons.io.FileUtils.copyFile(new File(url.substring(7)), target);
				} catch (Exception e) {
					scriptsFailed = true;
				}
			} else if (!url.isEmpty() && assetsCache.cachedDataWithSourcePath(name) == null) {
				downloads.add(name);
			}
		}

		synchronized (pendingDownloads) {
			pendingDownloads.addAll(downloads);
		}
		for (String name : downloads) {
			assetsCache.enqueueDownload(name, resolveUrl(name), true, false, null, name,
					AssetsCache.Companion.getPRIORITY_HIGH(), 0, AssetsCache.Companion.getASSET_SCRIPT(), null, null);
		}
		if (downloads.isEmpty())
			onScriptLoaded();
	}

	void onScriptLoaded() {
		EventBus.unsubscribe("scriptLoaded", this);
		EventBus.publish("scriptsLoadingComplete", this, ParamMap.of(scriptsFailed, "failed"));
	}

	/**
	 * Starts the script engine: waiting for a remote debugger, or with the script server on the given port; in the
	 * latter case the GUI then starts (timers, systems).
	 */
	public void startScriptEngine(boolean remote, int port) {
		writeScriptPage();
		mainHandler.post(new PageLoadTask(this, remote, port));
		if (!remote) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setRunning(true);
					sortSystems();
					EventBus.publish("reanimateGUI", GuiViewer.this, null);
				}
			});
		}
	}

	/** The script page in the GUI's js folder: the WebView loads it, the debugger's server gives it as "/". */
	File getScriptPage() {
		return new File(cacheManager.getJsFolder(guiKey), "remotescriptview.html");
	}

	// Writes the script page: the CF script, the GUI key and a script element for each of the GUI's scripts
	private void writeScriptPage() {
		StringBuilder scripts = new StringBuilder();
		for (String name : scriptNames)
			scripts.append("<script src=\"").append(TextUtils.htmlEncode(name)).append("\"></script>\n");
		try {
			String page = String.format((Locale) null, readRawText(ViewerResourceIds.scriptview),
					readRawText(ViewerResourceIds.iviewer), NumberParser.toJson(guiKey, jsonMapper), scripts);
			org.apache.commons.io.FileUtils.writeStringToFile(getScriptPage(), page, NumberParser.CHARSET);
		} catch (IOException e) {
		}
	}

	private String readRawText(int id) throws IOException {
		try (InputStream in = context.getResources().openRawResource(id)) {
			return org.apache.commons.io.IOUtils.toString(in, NumberParser.CHARSET);
		}
	}

	/**
	 * Queues the assets of every page and subpage for download; false when nothing is to be fetched (no
	 * assetsEndPreload will follow).
	 */
	public boolean preloadAssets(boolean preload) {
		if (!preload || getResourceBased() || getZipped())
			return false;

		LinkedHashSet<String> images = new LinkedHashSet<String>();
		LinkedHashSet<String> videos = new LinkedHashSet<String>();
		LinkedHashSet<String> others = new LinkedHashSet<String>();
		for (PageElement page : pages.values())
			page.collectAssets(images, videos, others);
		for (Subpage subpage : subpages.values())
			subpage.collectAssets(images, videos, others);

		assetsCache.startPreloadingCacheFill();
		enqueuePreloadAssets(images, videos, others);
		assetsCache.endPreloadingCacheFill();
		return assetsCache.getTotalPreloadingAssets() > 0;
	}

	public void enqueuePreloadAssets(Set<String> images, Set<String> videos, Set<String> others) {
		List<Set<String>> sets = new ArrayList<Set<String>>(3);
		sets.add(images);
		sets.add(videos);
		sets.add(others);
		int[] kinds = {AssetsCache.Companion.getASSET_IMAGE(), AssetsCache.Companion.getASSET_VIDEO(), AssetsCache.Companion.getASSET_UNKNOWN()};

		for (int i = 0; i < 3; i++) {
			for (String path : sets.get(i)) {
				if (path.isEmpty() || assetsCache.hasCachedDataWithSourcePath(path))
					continue;
				String url = resolveUrl(path);
				if (url.startsWith("http://") || url.startsWith("https://"))
					assetsCache.enqueueDownload(path, url, true, false, null, null,
							AssetsCache.Companion.getPRIORITY_LOW(), 0, kinds[i], null, null);
			}
		}
	}

	public List<String> getScriptNames() {
		return scriptNames;
	}

	public boolean getInjectScriptEnabled() {
		return injectScriptEnabled;
	}

	public void enableInjectScript() {
		injectScriptEnabled = true;
	}

	/** The names of the tokens kept from one run to the next. */
	public Set<String> getPersistentTokens() {
		return persistentTokens;
	}

	/** Saves the persistent tokens' values with the GUI's cache. */
	public void persistTokens() {
		Map<String, String> tokens = systemDevice.getProperties();
		HashMap<String, String> values = new HashMap<String, String>();
		for (String name : persistentTokens) {
			if (tokens.containsKey(name))
				values.put(name, tokens.get(name));
		}
		cacheManager.setPersistentTokens(guiKey, values);
	}

	/** Stops the GUI: its systems, timers, sounds, downloads and event subscriptions. */
	public void tearDown() {
		EventBus.unregister(this);
		mainHandler.removeCallbacksAndMessages(null);
		for (NetRemoteSystem system : systems)
			system.disconnect();

		Set<Element> elements = new LinkedHashSet<Element>();
		synchronized (devicesByJoin) {
			for (Set<Element> set : devicesByJoin.values())
				elements.addAll(set);
			devicesByJoin.clear();
		}
		for (Element element : elements)
			element.release();

		soundManager.release();
		assetsCache.tearDown();
		networkThread.quit();
		scriptEngine = null;
	}

	public void setLoadPending(boolean complete) {
		loadPending = complete;
	}

	/** Enables or disables touches on the GUI (while another GUI is being loaded). */
	public void setInteractiveMode(boolean interactive) {
		touchDispatcher.setEnabled(interactive);
	}

	public boolean isRunning() {
		return running;
	}

	/** True once the GUI runs (scripts ready): timers start and persistent tokens are saved. */
	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/** Back from the background: reconnects the systems and tells the scripts. */
	public void onResume(long suspendMillis) {
		mainHandler.removeCallbacks(backgroundTimeout);
		for (NetRemoteSystem system : systems)
			system.onActiveChanged(false);

		CommandBridge bridge = scriptEngine;
		if (bridge != null)
			bridge.fireEvent(EventType.GUIResumed, null, suspendMillis / 1000.0);
	}

	/** Gone to the background: drops the connections unless background networking is allowed. */
	public void onEnterBackground() {
		if (!config.getBooleanOrDefault("allowBackgroundNetworking", false))
			backgroundTimeout.run();
		else if (config.getInt("backgroundNetworkingTimeout", 0) > 0)
			mainHandler.postDelayed(backgroundTimeout, config.getInt("backgroundNetworkingTimeout", 0) * 1000L);

		CommandBridge bridge = scriptEngine;
		if (bridge != null)
			bridge.fireEvent(EventType.GUISuspended, null);
	}

	/** Memory is short: drops the decoded images. */
	public void onCacheReset() {
		clearBitmapCache();
	}

	/** True on the main thread; callers post to getMainHandler() otherwise. */
	public boolean isAllowed() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	// ---- Licence and identity

	/** True while the GUI runs restricted (unlicensed). */
	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	// The maker's device hash is not in the tree: a secret made at each start, kept nowhere and never shown, goes
	// into it, so that no GUI file can hold the hash (as the shipped launchpad key has no private half)
	private static final String sessionSecret = java.util.UUID.randomUUID().toString();

	/** A hash of this device's identity (its Android id and this app), as a GUI's device list names it. */
	public String computeSessionHash(boolean alternate) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return Hash.digestHex("SHA1", sessionSecret + ":" + id + ":" + context.getPackageName() + (alternate ? ":alternate" : ""));
	}

	public boolean getEncrypted() {
		return encrypted;
	}

	/** The GUI's cache id. */
	public String getGuiKey() {
		return guiKey;
	}

	/** The GUI URL as the settings give it. */
	public String getGuiSource() {
		return guiSource;
	}

	/** Where the GUI was loaded from. */
	public String getGuiUrl() {
		return guiUrl == null ? "" : guiUrl.toString();
	}

	public String getGuiName() {
		return guiName;
	}

	public boolean getResourceBased() {
		return guiSource.isEmpty() || guiSource.startsWith("res:");
	}

	public boolean getZipped() {
		return guiKey != null && cacheManager.isUnzipped(guiKey);
	}

	/** The URL of an asset named in the GUI; local files as "file://" + absolute path, "" if none. */
	public String resolveUrl(String path) {
		if (path == null || path.isEmpty())
			return "";
		try {
			URL url = new URL(baseUrl != null ? baseUrl : guiUrl, path);
			if (url.getProtocol().equals("file"))
				return "file://" + new File(Uri.decode(url.getPath())).getAbsolutePath();
			return url.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** A value the launch link gave the GUI ("" if none). */
	public String findServerValue(String name) {
		return config.getStringOrDefault(name, "");
	}

	/** Tells the GUI's server a state ("name=value") with a request whose answer is ignored. */
	public void setDeviceState(String url, String state) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			return;
		String target = url + (url.indexOf('?') < 0 ? "?" : "&") + state;
		try {
			httpClient.newCall(URLHelpers.createRequest(httpClient, target, null).second.build()).enqueue(new RequestCallback(this, target));
		} catch (Exception e) {
		}
	}

	/** Milliseconds since loading began. */
	public long getUptime() {
		return SystemClock.uptimeMillis() - loadStartMillis;
	}

	// ---- Settings and debug

	public ParamMap getConfig() {
		return config;
	}

	public ParamMap getConfigCopy() {
		return new ParamMap(config);
	}

	public void copyConfigFrom(ParamMap settings) {
		config.putAll(settings);
	}

	public TouchDispatcher getTouchDispatcher() {
		return touchDispatcher;
	}

	public boolean getPreviewMode() {
		return previewMode;
	}

	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	public boolean getDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** Outlines elements when the GUI asks for layout debugging. */
	public void initDebugPaint() {
		if (drawOutlines) {
			strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(Color.RED);
		} else {
			strokePaint = null;
		}
	}

	public boolean getShowLoadErrors() {
		return showLoadErrors;
	}

	// ---- Registries

	/** The pages by name, in file order. */
	public Map<String, PageElement> getPages() {
		return pages;
	}

	public PageElement getPageByName(String name) {
		return pages.get(name);
	}

	public String getStartPage() {
		return startPage;
	}

	public void setStartPage(String name) {
		startPage = name;
	}

	public Map<String, Subpage> getSubpages() {
		return subpages;
	}

	public Subpage getModule(String name) {
		return subpages.get(name);
	}

	/** Registers an element under its join and its tags. */
	public void registerDevice(Element element) {
		addDeviceJoin(element, element.getJoinName());
		for (String tag : element.getTags())
			addDeviceJoin(element, tag);
	}

	public void unregisterDevice(Element element) {
		synchronized (devicesByJoin) {
			for (Set<Element> set : devicesByJoin.values())
				set.remove(element);
		}
	}

	public void addDeviceJoin(Element element, String join) {
		synchronized (devicesByJoin) {
			Set<Element> set = devicesByJoin.get(join);
			if (set == null)
				devicesByJoin.put(join, set = new LinkedHashSet<Element>());
			set.add(element);
		}
	}

	public void removeDeviceJoin(Element element, String join) {
		synchronized (devicesByJoin) {
			Set<Element> set = devicesByJoin.get(join);
			if (set != null)
				set.remove(element);
		}
	}

	public Set<Element> getDevicesForJoin(String join) {
		synchronized (devicesByJoin) {
			return devicesByJoin.get(join);
		}
	}

	public Map<String, Set<Element>> getDevicesByJoin() {
		return devicesByJoin;
	}

	public Element getFirstDevice(String join) {
		synchronized (devicesByJoin) {
			Set<Element> set = devicesByJoin.get(join);
			return set == null || set.isEmpty() ? null : set.iterator().next();
		}
	}

	/** The element holding the global tokens. */
	public Element getSystemDevice() {
		return systemDevice;
	}

	/** Creates the built-in feature joins and a NetRemoteSystem for each system the GUI declares. */
	public void ensureSystemDevices() {
		if (systemDevicesReady)
			return;
		systemDevicesReady = true;

		new SystemFeature(this, "d10001");
		new SystemFeature(this, "d10002");
		new DisplayFeature(this, "d17931");
		new DisplayFeature(this, "d17932");
		new SettingFeature(this, "d17933");
		new SettingFeature(this, "d17934");
		new PasswordFeature(this);

		for (ParamMap system : systemConfigs.values())
			systems.add(new NetRemoteSystem(this, system));
	}

	public void addTheme(String name, ElementStyle style) {
		List<ElementStyle> list = themes.get(name);
		if (list == null)
			themes.put(name, list = new ArrayList<ElementStyle>(2));
		list.add(style);
	}

	/**
	 * The theme of that name for the state (-1 plain, 0 inactive, 1 active); else the plain one, else the first.
	 */
	public ElementStyle getElementStyle(String name, int state) {
		List<ElementStyle> list = name == null ? null : themes.get(name);
		if (list == null)
			return null;
		ElementStyle plain = null;
		for (ElementStyle style : list) {
			if (style.getState() == state)
				return style;
			if (style.getState() == -1 && plain == null)
				plain = style;
		}
		return plain != null ? plain : list.get(0);
	}

	public Map<String, ParamMap> getSounds() {
		return sounds;
	}

	// ---- Joins, commands and systems

	public void handleCommands(final List<ParamMap> commands) {
		if (!isAllowed()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					handleCommands(commands);
				}
			});
			return;
		}
		for (ParamMap command : commands)
			handleCommand(command);
	}

	/**
	 * Sets a join's value (or, with settoken, a token) on every element registered for it; list item joins
	 * (l&lt;list&gt;:&lt;index&gt;:&lt;join&gt;) go to the list. "sendupdate" passes the value on to the iViewer-protocol
	 * systems, "noSound" keeps the join's sound quiet; scripts watching the join hear of the change.
	 */
	public void handleCommand(ParamMap command) {
		if (!isAllowed()) {
			List<ParamMap> list = new ArrayList<ParamMap>(1);
			list.add(command);
			handleCommands(list);
			return;
		}

		String key = command.getStringOrDefault("key", "");
		if (key.isEmpty())
			return;
		Object origin = command.get("system");
		Object sender = command.get("sender");
		Map<?, ?> tokens = command.get("tokensAndValues") instanceof Map ? (Map<?, ?>) command.get("tokensAndValues") : null;
		String token = command.getStringOrDefault("token", "");
		boolean setToken = !token.isEmpty() && command.get("settoken") != null && !"0".equals(String.valueOf(command.get("settoken")));
		String value = command.getStringOrDefault("value", null);
		if (value == null && tokens != null && tokens.get(token) != null)
			value = String.valueOf(tokens.get(token));
		if (value == null)
			value = "";

		String old = null;
		Element first = null;
		int colon = key.indexOf(':');
		int colon2 = key.indexOf(':', colon + 1);
		if (key.charAt(0) == 'l' && colon > 0 && colon2 > colon) {
			Element list = getFirstDevice(key.substring(0, colon));
			if (list instanceof ListElement) {
				int index = Integer.parseInt(key.substring(colon + 1, colon2));
				String join = key.substring(colon2 + 1);
				old = ((ListElement) list).getItemValue(join, index);
				if (setToken)
					((ListElement) list).setItemToken(join, value, token, index);
				else
					((ListElement) list).setItemValue(join, value, index);
			}
		} else {
			Element[] elements;
			synchronized (devicesByJoin) {
				Set<Element> set = devicesByJoin.get(key);
				elements = set == null ? new Element[0] : set.toArray(new Element[0]);
			}
			for (Element element : elements) {
				if (element == sender)
					continue;
				if (first == null) {
					first = element;
					old = element.getValue();
				}
				if (element instanceof SystemFeature)
					((SystemFeature) element).onMessage(value, origin instanceof NetRemoteSystem ? (NetRemoteSystem) origin : null);
				else if (setToken)
					element.setProperty(token, value);
				else if (!key.equals(element.getJoinName()) && key.equals("d" + element.getDigitalJoin())) {
					if (!value.isEmpty() && !value.equals("0"))
						element.applyDigitalJoin();
				} else
					element.setValue(value);
			}
		}

		if (command.getBooleanOrDefault("sendupdate", false)) {
			for (ProtocolBase protocol : findCommandSystems(IViewerProtocol.PROTOCOL_NAME)) {
				if (!(origin instanceof NetRemoteSystem) || ((NetRemoteSystem) origin).getFeedbackHandler() != protocol)
					protocol.onValue(key, value);
			}
		}

		if (key.charAt(0) == 'd' && !command.getBooleanOrDefault("noSound", false))
			soundManager.handleSoundEvent(key, value);

		CommandBridge bridge = scriptEngine;
		if (bridge != null && (command.getBooleanOrDefault("fireEvent", false) || !value.equals(old))
				&& bridge.hasEventHandler(EventType.JoinChanged, key))
			bridge.fireEvent(EventType.JoinChanged, key, key, value,
					first != null ? first.getPropertiesWithJoin() : new HashMap<String, String>());
	}

	/** A pressed button or a moved slider: its join goes to the iViewer-protocol systems. */
	public void onDeviceJoinChanged(Element element) {
		String join = element.getJoinName();
		String value = element.getTypeChar() == 'd' ? "1" : element.getValue();
		for (ProtocolBase protocol : findCommandSystems(IViewerProtocol.PROTOCOL_NAME))
			protocol.onValue(join, value);
		if (element.getTypeChar() == 'd')
			soundManager.handleSoundEvent(join, value);
	}

	/** A released button: its digital join goes back to 0 on the iViewer-protocol systems. */
	public void onDeviceReleased(Element element) {
		String join = element.getJoinName();
		for (ProtocolBase protocol : findCommandSystems(IViewerProtocol.PROTOCOL_NAME))
			protocol.onValue(join, "0");
		soundManager.handleSoundEvent(join, "0");
	}

	/** Shows the page whose digital join is the given one. */
	public void flipToPage(String join) {
		for (PageElement page : pages.values()) {
			if (page.getJoinNumber() != 0 && join.equals(page.getJoinName())) {
				EventBus.post("flipToPage", page.getName(), null);
				return;
			}
		}
	}

	/** Sends the command of that name (commandConfigs) through its system. */
	public void runSystemCommand(String name, Map tokens) {
		ParamMap command = name == null ? null : commandConfigs.get(name);
		if (command == null)
			return;
		String systemName = command.getStringOrDefault("deviceName", "");
		for (NetRemoteSystem system : systems) {
			if (system.getName().equals(systemName)) {
				ParamMap params = new ParamMap(command);
				params.put("tokensAndValues", tokens);
				system.handleCommand(params);
				return;
			}
		}
	}

	/** Runs the macro's steps (commands and macros) in order, each after its delay (ms) from the previous one. */
	public void runMacro(String name, final Map tokens) {
		ParamMap macro = name == null ? null : macroDefinitions.get(name);
		if (macro == null || macro.getList("commands") == null)
			return;
		long delay = 0;
		for (Object item : macro.getList("commands")) {
			ParamMap step = (ParamMap) item;
			delay += step.getInt("delay", 0);
			final String command = step.getString("commandName");
			final String subMacro = step.getString("macroName");
			Runnable run = new Runnable() {
				@Override
				public void run() {
					if (command != null)
						runSystemCommand(command, tokens);
					else
						runMacro(subMacro, tokens);
				}
			};
			if (delay == 0)
				run.run();
			else
				mainHandler.postDelayed(run, delay);
		}
	}

	public List<NetRemoteSystem> getAllSystems() {
		return systems;
	}

	/** The protocol handlers of the systems speaking the given protocol. */
	public List<ProtocolBase> findCommandSystems(String protocolName) {
		List<ProtocolBase> list = new ArrayList<ProtocolBase>();
		for (NetRemoteSystem system : systems) {
			ProtocolBase protocol = system.getFeedbackHandler();
			if (protocol != null && protocol.getProtocolName().equals(protocolName))
				list.add(protocol);
		}
		return list;
	}

	/** Starts the GUI's systems, the main control system first. */
	public void sortSystems() {
		List<NetRemoteSystem> sorted = new ArrayList<NetRemoteSystem>(systems.size());
		for (NetRemoteSystem system : systems) {
			ParamMap settings = systemConfigs.get(system.getName());
			if (settings != null && settings.getBooleanOrDefault("MAINSYSTEM", false))
				sorted.add(system);
		}
		for (NetRemoteSystem system : systems) {
			if (!sorted.contains(system))
				sorted.add(system);
		}
		systems.clear();
		systems.addAll(sorted);
		for (NetRemoteSystem system : systems)
			system.connect();
	}

	public HandlerThread getNetworkThread() {
		return networkThread;
	}

	public boolean isOnNetworkThread() {
		return Thread.currentThread() == networkThread;
	}

	// ---- Scripting

	public CommandBridge getScriptEngine() {
		return scriptEngine;
	}

	/** The debugger's status connection, if one is open. */
	public StatusSocketHandler getStatusSocketHandler() {
		CommandBridge bridge = scriptEngine;
		return bridge == null ? null : bridge.getStatusSocketHandler();
	}

	public ObjectMapper getJsonMapper() {
		return jsonMapper;
	}

	// ---- Display and scale

	public Context getContext() {
		return context;
	}

	public PageFlipController getPageFlipController() {
		return pageFlipController;
	}

	public void setPageFlipController(PageFlipController controller) {
		pageFlipController = controller;
	}

	public AnimationBatcher getAnimationBatcher() {
		return animationBatcher;
	}

	public PageFlipController.ScaleType getScaleMode() {
		return scaleMode;
	}

	/** The portrait size of the GUI. */
	public Size getPortraitSize() {
		return portraitSize;
	}

	/** The landscape size of the GUI. */
	public Size getLandscapeSize() {
		return landscapeSize;
	}

	public float getScale() {
		return scale;
	}

	/** Sets the screen/GUI scale; true if it changed. */
	public boolean setScale(float scale) {
		boolean changed = this.scale != scale;
		this.scale = scale;
		return changed;
	}

	public int scaleInt(int value) {
		return Math.round(value * scale);
	}

	public int unscaleInt(int value) {
		return scale == 0 ? value : Math.round(value / scale);
	}

	public float scaleFloat(float value) {
		return value * scale;
	}

	public float unscaleFloat(float value) {
		return scale == 0 ? value : value / scale;
	}

	public Rect scaleRect(Rect rect) {
		Rect scaled = new Rect(rect);
		scaleRectInPlace(scaled);
		return scaled;
	}

	public void scaleRectInPlace(Rect rect) {
		rect.set(scaleInt(rect.left), scaleInt(rect.top), scaleInt(rect.right), scaleInt(rect.bottom));
	}

	public Paint getDefaultPaint() {
		return defaultPaint;
	}

	/** The outline paint when the GUI debugs its layout, else null. */
	public Paint getStrokePaint() {
		return strokePaint;
	}

	/** The input field that has the keyboard, per orientation. */
	public InputFieldWidget getEditingField(boolean portrait) {
		return editingFields[portrait ? 1 : 0];
	}

	public void setEditingField(InputFieldWidget field, boolean portrait) {
		editingFields[portrait ? 1 : 0] = field;
	}

	public void clearBitmapCache() {
		synchronized (bitmaps) {
			bitmaps.clear();
		}
	}

	/**
	 * The image at the GUI path or URL: from memory, the asset cache or a local file. A missing remote image is
	 * queued for download and null returned; imageLoaded follows.
	 */
	public Bitmap loadBitmap(String url, boolean cacheable, Element element, int width, int height) {
		if (url == null || url.isEmpty())
			return null;
		Bitmap bitmap = null;
		synchronized (bitmaps) {
			SoftReference<Bitmap> ref = bitmaps.get(url);
			if (ref != null)
				bitmap = ref.get();
		}
		if (bitmap != null)
			return width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;

		File file = assetsCache.cachedDataWithSourcePath(url);
		if (file == null) {
			String resolved = resolveUrl(url);
			if (!resolved.startsWith("file://")) {
				if (!resolved.isEmpty())
					assetsCache.enqueueDownload(url, resolved, true, !cacheable, null, null,
							AssetsCache.Companion.getPRIORITY_HIGH(), 0, AssetsCache.Companion.getASSET_IMAGE(),
							null, element == null ? null : element.getHttpHeaders());
				return null;
			}
			file = new File(resolved.substring(7));
		}

		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
		if (bitmap != null && cacheable) {
			synchronized (bitmaps) {
				bitmaps.put(url, new SoftReference<Bitmap>(bitmap));
			}
		}
		if (bitmap != null && width > 0 && height > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		return bitmap;
	}

	public void evictBitmap(String url) {
		synchronized (bitmaps) {
			bitmaps.remove(url);
		}
	}

	/** True if the image is decoded in memory. */
	public boolean isImageCached(String url) {
		synchronized (bitmaps) {
			SoftReference<Bitmap> ref = bitmaps.get(url);
			return ref != null && ref.get() != null;
		}
	}

	public BitmapFactory.Options getBitmapOptions() {
		return bitmapOptions;
	}

	public AssetsCache getAssetsCache() {
		return assetsCache;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public DevicePropertiesMonitor getDeviceMonitor() {
		return deviceMonitor;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}
}
