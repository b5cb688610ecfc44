/*
 * Runs a background Android service that loads GUI projects from incoming intents, keeping one
 * current project and at most one project that is still loading, and can serve a remote debugger
 * over an embedded web server. Intents arrive through attachActivity or handleIntent and are moved
 * onto a private HandlerThread, where loadFromIntent builds a new GuiProject and waits for its
 * outcome on the EventBus before activateGui swaps it in and closes the previous one. Pause and
 * resume are posted to the same handler as EventBus notifications. The service is also the web
 * server's request listener and resource resolver, mapping requests onto files of the current
 * project and the unpacked debugger folder.
 */
package com.braririx.droidviewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.braririx.droidviewer.ui.ActivityTracker;
import com.braririx.droidviewer.ui.GuiSessionHelper;
import com.braririx.droidviewer.gui.GuiEvent;
import com.braririx.droidviewer.gui.GuiEventDispatcher;
import com.braririx.droidviewer.gui.GuiProject;
import com.braririx.droidviewer.network.Connection;
import com.braririx.droidviewer.network.NetworkState;
import com.braririx.droidviewer.events.AlertDialogHelper;
import com.braririx.droidviewer.events.EventBus;
import com.braririx.droidviewer.server.RpcSocketHandler;
import com.braririx.droidviewer.server.RtmSocketHandler;
import com.braririx.droidviewer.server.SocketHandler;
import com.braririx.droidviewer.server.WebServer;
import com.braririx.droidviewer.storage.AppStorage;
import com.braririx.droidviewer.gui.ParameterStore;
import com.braririx.droidviewer.nativecode.ResourceIds;
import com.braririx.droidviewer.util.DevicePropertiesMonitor;
import com.braririx.droidviewer.util.Encodings;
import com.braririx.droidviewer.util.FileUtils;
import com.braririx.droidviewer.util.ParamMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProjectService extends android.app.Service implements WebServer.RequestListener, WebServer.ResourceResolver, PropertyChangeListener {
	/**
	 * Null in any instance built while another ProjectService is registered in instance, so every
	 * use must tolerate null.
	 */
	final ActivityTracker activityTracker;
    /**
     * Created on the UI thread once a project is activated and an activity is attached; closed and
     * replaced whenever another project is activated.
     */
    GuiSessionHelper session;
    /**
     * Non-null only while the debugger server is running; closeWebServer is the single place that
     * stops it and clears the field.
     */
    WebServer webServer;
    /**
     * Project whose load has started but not finished; it stays separate from currentGui so the
     * old project keeps running until the new one succeeds.
     */
    GuiProject loadingGui;
    GuiProject currentGui;

    /**
     * Set by the first onCreate and cleared by onDestroy of that same object; the constructor
     * reads it to decide whether this object gets a tracker and binder.
     */
    private static ProjectService instance;
    private final IBinder binder;
    /**
     * Held weakly so the service does not keep an activity alive after the system discards it;
     * getActivity may therefore return null even while activityRef is set.
     */
    private WeakReference<ViewerActivityBase> activityRef;
    /**
     * Looper of the service's background thread; project loading and the pause and resume
     * notifications run on it.
     */
    private Looper looper;
    private ServiceHandler handler;
    private DevicePropertiesMonitor propertiesMonitor;
    private boolean paused;
    /**
     * Wall-clock time of the last pause in milliseconds, or 0 once resume has consumed it.
     */
    private long pausedAt;
    
    // ================================================================================================================
    // SERVICE LIFECYCLE
    // ================================================================================================================

    public ProjectService() {
        // Only the first object created while no instance is registered gets a tracker and a
        // binder; instance itself is assigned later in onCreate, not here.
        if (instance == null) {
            activityTracker = new ActivityTracker();
            binder = new LocalBinder();
        } else {
            activityTracker = null;
            binder = null;
        }
    }

    @Override
    public void onCreate() {
        if (instance == null) {
            instance = this;
        }
        // Background-priority thread that serialises project loading and lifecycle messages away
        // from the UI thread.
        HandlerThread thread = new HandlerThread("ProjectService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        Context context = getApplicationContext();
        // Storage and network state are initialised before any intent can be handled, since
        // loading and activation read both singletons.
        AppStorage.init(context);
        NetworkState.init(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored because projects arrive through handleIntent instead.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The loading project and the current one can be the same object, so the second close is
        // skipped in that case to avoid closing it twice.
        if (loadingGui != null) {
            loadingGui.close();
        }
        if (currentGui != null && currentGui != loadingGui) {
            currentGui.close();
        }
        currentGui = null;
        if (propertiesMonitor != null) {
            propertiesMonitor.unregister(getApplicationContext());
            propertiesMonitor = null;
        }
        closeWebServer();
        // Quitting the looper ends the HandlerThread; handler is cleared afterwards so later calls
        // cannot post to a dead queue.
        looper.quit();
        handler = null;
        // Only the registered object clears the static reference, so destroying a secondary
        // instance leaves the first one reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Binder handed to clients in the same process so they can reach this service object directly
     * through getService.
     */
    public final class LocalBinder extends Binder {
        final ProjectService getService() {
            return service;
        }

        private ProjectService service;

        public LocalBinder() {
            service = ProjectService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Detaches the activity so events stop going to the UI thread; returning true makes the system
     * call onRebind rather than onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        attachActivity(null);
        return true;
    }
    
    @Override
    public void onRebind(Intent intent) {
        // Resumes only when the service was paused and an activity is attached again; a rebind
        // without an attached activity leaves the paused state in place.
        if (paused && activityRef != null) {
            //App is really returning to the foreground
            resume();
        }
    }
    
    @Override
	public void onLowMemory() {
		// Low-memory callbacks are turned into the same EventBus notification that onTrimMemory
		// posts, so listeners handle both alike.
		EventBus.post("memoryWarningNotification", this, (ParamMap)null);
		super.onLowMemory();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
    public void onTrimMemory(int level) {
		EventBus.post("memoryWarningNotification", this, (ParamMap)null);
        // The superclass method only exists from API 14, so it is called only on those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onTrimMemory(level);
        }
    }
	
	// ================================================================================================================
	// APP APPLICATION LIFECYCLE
	// ================================================================================================================

	public final void attachActivity(ViewerActivityBase activity) {
		// Passing null detaches the current activity from the tracker and the session; both may be
		// absent, in which case only the dispatch thread changes.
		if (activityTracker != null) {
			activityTracker.setActivity(activity);
		}
		if (session != null) {
			session.setActivity(activity);
		}
		// With no activity, EventBus dispatch moves to the service's background looper; the switch
		// happens only when an activity was attached before, so repeated null calls do nothing.
		if (activity == null) {
			if (activityRef != null) {
				activityRef = null;
				EventBus.setDispatchLooper(looper);
			}
		} else {
			activityRef = new WeakReference<ViewerActivityBase>(activity);
            // With an activity attached, queued EventBus events are dispatched on the UI thread,
            // and the activity's intent is then handled so its project loads or its page shows.
            activity.runOnUiThread(new Runnable() {
				public final void run() {
					EventBus.dispatchOnCurrentThread();
				}
			});
			handleIntent(activity.getIntent());
        }
    }
    
	final ViewerActivityBase getActivity() {
        return activityRef == null ? null : activityRef.get();
    }
    
	/**
	 * Runs on the service looper; message 1 carries an Intent to load, 2 posts the pause event and
	 * 3 carries the suspension length in milliseconds for the resume event.
	 */
	public final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
            super(looper);
            service = ProjectService.this;
        }

		private ProjectService service;
	
		@Override
		public final void handleMessage(Message message) {
	        switch (message.what) {
	            case 1:
	        		service.loadFromIntent((Intent)message.obj);
	        		break;
	            case 2:
	                EventBus.post("applicationPause", service, (ParamMap)null);
	            	break;
	            case 3:
	                // Wraps the Long from resume under the key suspendMillis so resume listeners
	                // can tell how long the app was suspended.
	                ParamMap params = ParamMap.of(message.obj, "suspendMillis");
	                EventBus.post("applicationResume", service, params);
	                break;
	        }
		}
    }
	
    public final void pause() {
        paused = true;
        // The pause time is stored so resume can compute how long the app was suspended.
        pausedAt = new Date().getTime();
        handler.sendMessage(handler.obtainMessage(2));
    }
    
    public final void resume() {
        if (paused) {
            paused = false;
            // A pausedAt of 0 means the pause time was already consumed, so a second resume sends
            // no message and does not restart network monitoring.
            if (pausedAt != 0) {
                // For example, paused at 1,000,000 ms and resumed at 1,004,500 ms gives
                // suspendMillis 4500, which message 3 carries to the applicationResume event.
                long suspendMillis = new Date().getTime() - pausedAt;
                handler.sendMessage(handler.obtainMessage(3, suspendMillis));
                pausedAt = 0;
                NetworkState.getInstance().startMonitoring(handler);
            }
        }
    }

    // ================================================================================================================
	// PROJECT LOADING
	// ================================================================================================================

	public final void handleIntent(final Intent intent) {
		// Loading must run on the service thread; when already on it the intent is handled at
		// once, otherwise it is queued as message 1 and handled in arrival order.
		if (Thread.currentThread().equals(looper.getThread())) {
			loadFromIntent(intent);
        } else {
			handler.sendMessage(handler.obtainMessage(1, intent));
        }
    }
    
    private void loadFromIntent(Intent intent) {
        String mimeType = intent.getType();
        // An intent with this MIME type only switches the page of the open project, using the
        // action as the page name; the session is preferred so the visible view follows, and
        // nothing happens without an open project.
        if (mimeType != null && mimeType.equals("vnd.braririx/page")) {
            // Act as a page flip
            if (currentGui != null) {
            	String action = intent.getAction();
            	if (session != null) {
            		session.showPage(action);
            	} else {
                    currentGui.showPage(action);
            	}
            }
        } else {
            // A newer project intent replaces a load still in progress; its listeners are removed
            // first so its late outcome events cannot affect the new load.
            if (loadingGui != null) {
                unregisterGuiListeners(loadingGui);
                loadingGui.close();
                loadingGui = null;
            }

            // getData is required to be non-null here, and getExtras is read later without a null
            // check, so a project intent must carry both.
            Bundle extras = intent.getExtras();
            // Get any passed page as a fragment
            String fragment = intent.getData().getFragment();
            // Get the "real" URL without any fragment
            String guiUrl = Uri.decode(intent.getData().toString());
            // For example, a URL ending in "#main" is cut at the '#', leaving the bare project
            // URL, while "main" was already taken as the page to show.
            int idx = guiUrl.indexOf('#');
            if (idx != -1) {
                guiUrl = guiUrl.substring(0, idx);
            }
            // An empty URL or one using the res: scheme denotes the built-in project, which is
            // never reloaded or tracked as the last project.
            boolean isBuiltIn = guiUrl.isEmpty() || guiUrl.startsWith("res:");
            
            ParamMap params = new ParamMap(extras.getBundle("guiSettings"));
            params.put("gui_url", guiUrl);
            // reportLoading starts true only when the caller asked for a GUI reload of a
            // non-built-in project, and becomes true below whenever an open project is being
            // replaced.
            boolean reportLoading = params.getBoolean("reloadGUI") && !isBuiltIn;
            if (isBuiltIn) {
                //				  Never track or cache the built in GUI
                params.put("reloadGUI", false);
                params.put("reloadAssets", false);
                params.put("showCacheLoad", false);
            }
            
            if (currentGui != null) {
                if (!extras.getBoolean("forceLoad", false)) {
                    // If we have an existing project open, check whether the new project is basically the
                    // same as the old one, only a different page. In that case, we can avoid closing the
                    // old project and starting it again and we can simply switch to the new page.
                    ParamMap oldParams = currentGui.getParameters();
                    // The open project is kept when URL, password, cache discarding and remote
                    // debugging settings all match; a requested reload of assets or GUI only
                    // matters when it differs from the old setting.
                    boolean samePrimaryParameters =
                        oldParams.getString("gui_url", "").equals(params.getString("gui_url", ""))
                        && oldParams.getString("gui_password", "").equals(params.getString("gui_password", ""))
                        && (oldParams.getBoolean("discard_caches") == params.getBoolean("discard_caches"))
                        && (!params.getBoolean("reloadAssets") || (oldParams.getBoolean("reloadAssets") == params.getBoolean("reloadAssets")))
                        && (!params.getBoolean("reloadGUI") || (oldParams.getBoolean("reloadGUI") == params.getBoolean("reloadGUI")))
                        // If we need to change remote debugging status then we must reload the GUI
                        && oldParams.getBoolean("remoteDebugging") == params.getBoolean("remoteDebugging")
                        && oldParams.getInt("remoteDebuggingPort", 0) == params.getInt("remoteDebuggingPort", 0);

                    // Same project: its parameters are updated and the session is refreshed and
                    // shown on the UI thread, then loading stops without building a new project.
                    if (samePrimaryParameters) {
                        // Keep the open project and only update its options
                        currentGui.setParameters(params);
                        ViewerActivityBase activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public final void run() {
                                    if (session != null) {
                                        session.refresh();
                                        session.show();
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                // The open project is deactivated but not closed; it is reactivated if the new
                // load fails and closed only once the new one is activated.
                currentGui.setActive(false);
                reportLoading = true;
            }

            boolean reload = false;
            // check whether the GUI to load is the one that was loaded last time,
            // so that if possible we can skip reloading the GUI and its assets.
            if (!isBuiltIn && !reportLoading) {
                String lastGuiUrl = params.getString("lastGUIURL");
                String lastStartupGuiUrl = params.getString("lastStartupURL", "").trim();
                boolean lastUrlisBuiltIn = lastStartupGuiUrl.isEmpty() || lastStartupGuiUrl.startsWith("res:");

                // The URL counts as new when the last startup URL was built-in or differs from it,
                // ignoring case; for example, "A.zip" against "a.zip" is treated as the same
                // project.
                boolean loadingNewUrl = !isBuiltIn && (lastUrlisBuiltIn || !lastStartupGuiUrl.equalsIgnoreCase(guiUrl));

                // Cached GUI and assets are reused only for the same URL, when remembering the
                // last page is on or the URL is empty, and a last GUI URL was recorded.
                if (!loadingNewUrl && (params.getBoolean("rememberLastPage") || guiUrl.isEmpty()) && !lastGuiUrl.isEmpty()) {
                    // Do not reload the GUI or assets
                    params.put("reloadGUI", false);
                    params.put("reloadAssets", false);
                } else {
                    reload = reportLoading;
                }
            } else {
                reload = reportLoading;
            }

            // Any path that sets reload forces both GUI and assets to be fetched again, overriding
            // earlier false values.
            if (reload) {
                params.put("reloadGUI", true);
                params.put("reloadAssets", true);
            }

            try {
                // The properties monitor is created once and shared by every project this service
                // loads; onDestroy unregisters it.
                if (propertiesMonitor == null) {
                    propertiesMonitor = new DevicePropertiesMonitor(getApplicationContext(), handler);
                }
                loadingGui = new GuiProject(getApplicationContext(), params, propertiesMonitor);
                // A page named in the URL fragment is selected before loading starts, so the
                // project opens on that page.
                if (fragment != null && !fragment.isEmpty()) {
                    loadingGui.showPage(fragment);
                }
                // Listen for the outcome of loading before starting it. The previously loaded GUI
                // stays open until the new one has been loaded successfully.
                GuiProject guiToLoad = loadingGui;
                // On failure the half-loaded project is closed and the previously open project, if
                // any, is made active again.
                EventBus.addListener("guiLoadingFailed", guiToLoad, this, new AlertDialogHelper() {
                    public final void run() {
                        unregisterGuiListeners(loadingGui);
                        loadingGui.close();
                        loadingGui = null;
                        if (currentGui != null) {
                            currentGui.setActive(true);
                        }
                    }
                });
                // On success the listeners are removed and the new project is handed to
                // activateGui, which closes the previous one.
                EventBus.addListener("guiLoadingSucceeded", guiToLoad, this, new AlertDialogHelper() {
                    public final void run() {
                        GuiProject loadedGui = loadingGui;
                        unregisterGuiListeners(loadedGui);
                        loadingGui = null;
                        activateGui(loadedGui);
                    }
                });
                loadingGui.load();
            } catch (Exception e) {
                loadingGui = null;
                if (currentGui != null) {
                    currentGui.setActive(true);
                }
            }
        }
    }

    // Makes a successfully loaded GUI the current one and starts it
    private void activateGui(final GuiProject gui) {
        // Runs on the thread that delivers the success event, after loadingGui has been cleared.
        AppStorage appStorage = AppStorage.getInstance();
        ParamMap settings = gui.getSettings();
        // Debugging starts only when the project does not block it, the setting is on and a port
        // other than -1 is configured.
        boolean remoteDebugging = !gui.isDebuggingBlocked() && settings.getBoolean("remoteDebugging", false)
                && settings.getInt("remoteDebuggingPort", -1) != -1;
        SharedPreferences preferences = getSharedPreferences("com.braririx.droidviewer.prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The last-project URL is remembered only for non-temporary projects while
        // rememberLastPage is on; in every other case any stored value is removed.
        if (!gui.isTemporary() && preferences.getBoolean("rememberLastPage", false)) {
            editor.putString("lastGUIURL", gui.getUrl());
        } else {
            editor.remove("lastGUIURL");
        }
        editor.commit();

        // Restore the persisted values of the GUI's persistent variables
        Map<?, ?> persisted = appStorage.getPersistedValues(gui.getId());
        // Stored values are applied only for keys the project declares as persistent; other stored
        // keys are ignored.
        if (persisted != null) {
            ParameterStore variables = gui.getVariables();
            for (Map.Entry<?, ?> entry : persisted.entrySet()) {
                String key = (String) entry.getKey();
                if (gui.getPersistentKeys().contains(key)) {
                    variables.setValue(key, (String) entry.getValue());
                }
            }
        }
        gui.prepare();
        // A non-temporary project whose connections are all local needs no network and is marked
        // local-only; a temporary one is marked neither, and one without connections is never
        // local-only.
        if (gui.hasConnections()) {
            if (!gui.isTemporary()) {
                boolean allLocal = true;
                for (Connection connection : gui.getConnections()) {
                    if (!connection.getPortInfo().isLocal()) {
                        allLocal = false;
                        break;
                    }
                }
                if (allLocal) {
                    gui.setRequiresNetwork(false);
                    gui.setLocalOnly(true);
                }
            } else {
                gui.setRequiresNetwork(false);
                gui.setLocalOnly(false);
            }
        } else {
            gui.setLocalOnly(false);
        }
        for (Connection connection : gui.getConnections()) {
            // The service listens for connectionError changes on every connection of the new
            // project.
            connection.getPropertySupport().addPropertyChangeListener("connectionError", this);
        }
        // The debugger server and the session of the old project are closed before the swap so
        // neither refers to it once it is closed.
        closeWebServer();
        if (session != null) {
            session.close();
            session = null;
        }
        if (currentGui != null) {
            currentGui.close();
        }
        currentGui = gui;
        if (remoteDebugging) {
            ParamMap options = gui.getSettings();
            // startDebugger may return a different port than requested, so the used port is
            // written back into the settings; -1 means the server could not start and debugging is
            // turned off.
            int port = startDebugger(options.getInt("remoteDebuggingPort", 0));
            options.put("remoteDebuggingPort", port);
            if (port == -1) {
                remoteDebugging = false;
            }
        }
        // Without debugging or scripts nothing has to wait, so the project starts at once; when
        // debugging is on, starting is left to the debugger flow.
        if (!remoteDebugging && !gui.hasScripts()) {
            gui.setScriptsLoaded(true);
            gui.start();
            EventBus.post("reanimateGUI", this, (ParamMap)null);
        }
        // The listener only removes itself once initialization completes.
        EventBus.addListener("initializationComplete", gui, this, new AlertDialogHelper() {
            public final void run() {
                EventBus.removeListener("initializationComplete", this);
            }
        });
        // With scripts, preload completion is reported after the scripts finish loading; without
        // them, it follows the asset preload or happens at once when startPreload reports nothing
        // to wait for.
        if (gui.hasScripts()) {
            EventBus.addListener("scriptsLoadingComplete", gui, this, new AlertDialogHelper() {
                public final void run() {
                    EventBus.removeListener("scriptsLoadingComplete", this);
                    finishPreload(gui);
                }
            });
            gui.loadScripts();
        } else {
            // Without scripts the debugger state is set and the dialog with the server address is
            // shown to the user.
            if (remoteDebugging) {
                gui.setDebuggerState(true, -1);
                showDebuggerDialog();
            }
            if (gui.startPreload(gui.getSettings().getBoolean("preload", false))) {
                EventBus.addListener("assetsEndPreload", gui, this, new AlertDialogHelper() {
                    public final void run() {
                        EventBus.removeListener("assetsEndPreload", this);
                        finishPreload(gui);
                    }
                });
            } else {
                finishPreload(gui);
            }
        }
        gui.getController().setEnabled(true);
        final ViewerActivityBase activity = getActivity();
        if (activity != null) {
            // The session wraps the activity's views, so it is created on the UI thread; without
            // an attached activity no session exists until a later activation.
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    session = new GuiSessionHelper(activity, gui);
                }
            });
        }
    }

    public final GuiProject getGuiProject() {
        return currentGui;
    }

    /**
     * Removes both load-outcome listeners for one project, so a closed or replaced load cannot
     * trigger activation or rollback later.
     */
    private void unregisterGuiListeners(GuiProject guiProject) {
        EventBus.removeListener("guiLoadingSucceeded", this, guiProject);
        EventBus.removeListener("guiLoadingFailed", this, guiProject);
    }

    private static void finishPreload(GuiProject guiProject) {
        // When a signalling URL is set, it receives "<url>=<load time>", for example a load time
        // of 1234 appended after '='; the null locale makes String.format apply no localization to
        // the number.
        String signaling = guiProject.getSignalingUrl("complete");
        if (!signaling.isEmpty()) {
            String message = String.format((Locale) null, "%s=%d", signaling, guiProject.getLoadTime());
            guiProject.sendSignal(guiProject.getSignalTarget(), message);
        }
        guiProject.setPreloadComplete(true);
        // The PreloadingComplete event is dispatched only when the project is running and still
        // has an event dispatcher.
        if (guiProject.isRunning()) {
            GuiEventDispatcher dispatcher = guiProject.getEventDispatcher();
            if (dispatcher != null) {
                dispatcher.dispatch(GuiEvent.GuiEventType.PreloadingComplete, null, new Object[0]);
            }
        }
    }

    // ================================================================================================================
	// DEBUGGER
	// ================================================================================================================

	final void showDebuggerDialog() {
        ProjectService service = this;
        // Runs when the user closes the dialog: it stops waiting for a debugger connection, stops
        // the server and clears the project's debugger state.
        Runnable closeWebServerRunnable = new Runnable(){
			public final void run() {
                EventBus.removeListener("remoteDebuggerConnected", this);
                service.closeWebServer();
                GuiProject guiProject = service.getGuiProject();
                if (guiProject != null) {
                    // closeWebServer has just cleared webServer, so from API 14 this starts a new
                    // server on a searched port without a document root and passes its port; on
                    // older releases -1 is passed.
                    guiProject.setDebuggerState(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? (webServer != null ? webServer.getPort() : service.startServer(0, null)) : -1);
                }
			}
		};

		NetworkState networkState = NetworkState.getInstance();
		// we can only do something if we have network connectivity...
		if (networkState.isConnected()) {
            ParamMap state = networkState.getInfo();
            String address = state.getString("ipv4address", "");
            // The IPv4 address is preferred; the IPv6 address is used only when no IPv4 address is
            // reported.
            if (address.isEmpty()) {
                address = state.getString("ipv6address", "");
            }
            String message = String.format(getString(ResourceIds.debuggerAddressFormat), address, webServer.getPort());
            // ParamMap.of takes value and key pairs: type 0, this service as source, the title and
            // close-button resources, the message with address and port, and the runnable for the
            // close button.
            ParamMap params = ParamMap.of(0, "type", this, "source", ResourceIds.debuggerTitle, "title", message, "msg", ResourceIds.debuggerCloseButton, "negativeButton", closeWebServerRunnable, "negativeButtonRunnable");
            final int dialogId = activityTracker.showAlert(params);
            // When a debugger connects, the listener removes itself and dismisses the dialog by
            // the id showAlert returned.
            EventBus.addListener("remoteDebuggerConnected", (GuiProject)null, this, new AlertDialogHelper() {
            	public final void run() {
                    EventBus.removeListener("remoteDebuggerConnected", this);
                    service.activityTracker.dismissAlert(dialogId);
            	}
            });
		}
	}

    @Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName().equals("connectionError")) {
            event.getSource();
        }
    }
    
    /**
     * Returns the first port at or above queryPort that no connection of the current project uses;
     * for example, connections on 49199 and 49200 turn a query of 49199 into 49201. currentGui
     * must be non-null.
     */
    private int nextFreePort(int queryPort) {
        List<Connection> connections = currentGui.getConnections();
        while (true) {
            boolean portUsed = false;
            for (Connection connection : connections) {
                Connection.PortInfo portInfo = connection.getPortInfo();
                if (portInfo != null && portInfo.getPort() == queryPort) {
                    portUsed = true;
                    break;
                }
            }
            if (!portUsed) {
                return queryPort;
            }
            ++queryPort;
        }
    }
    
    public final void closeWebServer() {
        if (webServer != null) {
            webServer.stop();
            // The listener and resolver are detached so the stopped server holds no reference to
            // this service.
            webServer.setRequestListener((WebServer.RequestListener)null);
            webServer.setResourceResolver((WebServer.ResourceResolver)null);
            webServer = null;
        }
    }
    
    private int startDebugger(int webServerPort) {
        int port = -1;
        // A running server is reused as it is and its port returned, whatever port was asked for.
        if (webServer != null) {
            port = webServer.getPort();
        } else {
            try {
                AppStorage appStorage = AppStorage.getInstance();
                File debuggerWwwDir = new File(appStorage.getRootDir(), "debugger");
                // An existing debugger folder is deleted first, so the bundled files are unpacked
                // afresh on each start.
                if (debuggerWwwDir.exists()) {
                    FileUtils.deleteRecursively(debuggerWwwDir);
                }
                if (!debuggerWwwDir.exists()) {
                    // Unpack the debugger web files from the bundled zip
                    Context applicationContext = getApplicationContext();
                    Resources resources = applicationContext.getResources();
                    InputStream data = resources.openRawResource(ResourceIds.debuggerZip);
                    String destDir = appStorage.getRootDir().getAbsolutePath();
                    byte[] buffer = new byte[32767];
                    ZipInputStream zip = null;
                    try {
                        zip = new ZipInputStream(new BufferedInputStream(data));
                        boolean done = false;
                        while (!done) {
                            ZipEntry entry = zip.getNextEntry();
                            if (entry == null) {
                                break;
                            }

                            String entryName = entry.getName();
                            // Entries under __MACOSX/ are skipped, so that folder is never created
                            // on disk.
                            if (entryName.startsWith("__MACOSX/")) {
                                continue;
                            }

                            // Write the file to the disk
                            String target = Encodings.joinPath(destDir, entryName);

                            // File entries are streamed into the target through the shared buffer;
                            // directory entries are created with mkdir, and a failed mkdir ends
                            // extraction after the current entry.
                            if (!entry.isDirectory()) {
                                FileOutputStream fos = new FileOutputStream(target);
                                
                                int n;
                                while ((n = zip.read(buffer)) != -1) {
                                    fos.write(buffer, 0, n);
                                }
                                fos.close();
                            } else {
                                File directoryFile = new File(target);
                                if (!directoryFile.mkdir()) {
                                    done = true;
                                }
                            }
                            
                            // Close the ZipEntry
                            zip.closeEntry();
                        }
                    } catch (IOException e) {
                        // A read or write failure during unpacking returns -1, as port has not
                        // been set yet, and the server is not started.
                        return port;
                    } finally {
                        if (zip != null) {
                            try {
                                zip.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                
                // A requested port used by a project connection triggers a port-in-use alert and
                // falls back to port 0, which makes startServer search for a free port.
                if (webServerPort != 0) {
                    // Try to allocate the desired port
                    int availablePort = nextFreePort(webServerPort);
                    if (availablePort != webServerPort) {
                        EventBus.post("PUSH_ALERT", null, ParamMap.of(2, "type", ResourceIds.portInUseTitle, "title", ResourceIds.portInUseMessage, "msg"));
                        webServerPort = 0;
                    }
                }
                port = startServer(webServerPort, appStorage.getRootDir());
            } catch (Exception e) {
                return port;
            }
        }
        return port;
    }

    /**
     * Returns the port the new server listens on, or -1 when an unexpected exception occurs;
     * webServer holds the new server on success.
     */
    final int startServer(int webServerPort, File docRoot) {
        int port = -1;
        try {
            // The requested port is tried first when it is not 0; an IOException there falls
            // through to the search instead of failing.
            if (webServerPort != 0) {
                try {
                    webServer = new WebServer(webServerPort, docRoot, this, this);
                    port = webServer.getPort();
                    return port;
                } catch (IOException e) {
                    // If we failed to create over the requested port, continue to create some new port
                }
            }
            // The search starts at 49199 and moves past ports used by project connections and
            // ports whose server fails to open with an IOException, one at a time.
            int searchPort = 49199;
            while (true) {
                try {
                    // find the next available port
                    searchPort = nextFreePort(searchPort);
                    webServer = new WebServer(searchPort, docRoot, this, this);
                    port = webServer.getPort();
                    break;
                } catch (IOException e) {
                }
                ++searchPort;
            }
        } catch (Exception e) {
        }
		return port;
    }

    @Override
    public final SocketHandler.HttpResponse getSignatureResponse(String uri) {
        SocketHandler.HttpResponse response = null;
        // Handles URIs of the form "/sig/<project id>"; the length test rejects "/sig/" with no
        // id, and any other URI or a different project id yields null.
        if (uri.startsWith("/sig/") && uri.length() > 5) {
            String guiId = uri.substring(5);
            if (currentGui != null && guiId.equals(currentGui.getId())) {
                GuiEventDispatcher dispatcher = currentGui.getEventDispatcher();
                // A missing dispatcher means the project was closed, answered with 410; otherwise
                // the request waits up to 10 seconds for a signal and answers 200 or, on timeout,
                // 408.
                if (dispatcher == null) {
                    response = new SocketHandler.HttpResponse("410 GONE", "text/plain", "GUI has been closed");
                } else if (dispatcher.waitForSignal(10000L)) {
                    response = new SocketHandler.HttpResponse("200 OK", "text/plain", "");
                } else {
                    response = new SocketHandler.HttpResponse("408 Request Timeout", "text/plain", "");
                }
            }
        }
        return response;
    }

    @Override
    public final String resolveResourcePath(String localPath) {
        String path = null;
        if (currentGui != null) {
            AppStorage appStorage = AppStorage.getInstance();
            // referenced scripts reside in the script folder
            String root = "/" + currentGui.getId();
            if (localPath.startsWith("/scripts/")) {
                String script = localPath.substring("/scripts/".length());
                if (currentGui.usesCache()) {
                    path = currentGui.getCachedUrl(script);
                    if (path != null && path.startsWith("file://")) {
                        int cut = "file://".length();
                        cut += appStorage.getRootDir().getAbsolutePath().length();
                        path = path.substring(cut);
                    }
                } else {
                    // Uncached scripts live in the project's scripts folder, and the path is
                    // returned only if it stays inside that folder after canonicalisation, so ".."
                    // segments cannot leave it.
                    String scriptPath = root + File.separatorChar + AppStorage.scriptsDir + File.separatorChar + script;
                    File scriptsBase = new File(appStorage.getRootDir(), root + File.separatorChar + AppStorage.scriptsDir);
                    if (isWithin(scriptsBase, new File(appStorage.getRootDir(), scriptPath))) {
                        path = scriptPath;
                    }
                }
            } else if (localPath.startsWith("/cache/")) {
                // images reside in the cache folder
                String asset = localPath.substring("/cache/".length());
                path = currentGui.getCachedUrl(asset);
                if (path != null && path.startsWith("file://")) {
                    // Reduce path to a webserver-relative path.
                    int cut = "file://".length();
                    cut += appStorage.getRootDir().getAbsolutePath().length();
                    path = path.substring(cut);
                }
            } else if (localPath.equals("/") || localPath.equalsIgnoreCase("/index.html") || localPath.equalsIgnoreCase("/index.htm")) {
                path = Encodings.joinPath(Encodings.joinPath(root, AppStorage.scriptsDir), "remotescriptview.html");
            } else {
                // everything else resides in the "debugger" folder
                String debuggerFile = Encodings.joinPath("debugger", localPath);
                File file = new File(appStorage.getRootDir(), debuggerFile);
                File debuggerBase = new File(appStorage.getRootDir(), "debugger");
                // Other paths must stay inside the debugger folder and name an existing regular
                // file; directories and missing files yield null.
                if (isWithin(debuggerBase, file) && file.exists() && !file.isDirectory()) {
                    path = debuggerFile;
                }
            }
        }
		return path;
    }

    /**
     * Compares canonical paths with a trailing separator, so the base itself and siblings sharing
     * a prefix, such as "debugger2" next to "debugger", are not inside; any IOException counts as
     * outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public final SocketHandler createSocketHandler(Socket socket, String uri, Properties header) {
        // Only URIs ending in /rpc or /rtm get a socket handler, bound to the current project with
        // the parsed headers; any other URI, or no running server, returns null.
        if (webServer != null) {
            if (uri.endsWith("/rpc")) {
                return new RpcSocketHandler(currentGui, socket, SocketHandler.parseHeader(header));
            }
            if (uri.endsWith("/rtm")) {
                return new RtmSocketHandler(currentGui, socket, SocketHandler.parseHeader(header));
            }
        }
        return null;
    }
}
