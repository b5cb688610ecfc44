/*
 * Runs the viewer's background service, which owns the running GUI project and any project still
 * loading, and serves the bound activity. Intents are moved onto a background HandlerThread, where
 * handleIntent either reuses the running project or builds a new GuiViewer and loads it, with load
 * success or failure reported back through EventBus subscriptions. startProject swaps in the
 * loaded GUI and tears down the previous one. When remote debugging is on, it also starts an
 * HttpServer that serves the unpacked debugger files and web sockets. It then schedules a
 * repeating keep-alive task. The activity is held weakly and attached through setActivity, and
 * pause and resume post handler messages that publish lifecycle events.
 */
package com.braririx.iviewercore;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.braririx.iviewercore.display.AlertQueue;
import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.managers.CacheManager;
import com.braririx.iviewercore.net.HostResolver;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.net.NetworkMonitor;
import com.braririx.iviewercore.util.DevicePropertiesMonitor;
import com.braririx.iviewercore.util.FileUtils;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.websocket.CommandSocketHandler;
import com.braririx.iviewercore.websocket.HttpServer;
import com.braririx.iviewercore.websocket.StatusSocketHandler;
import com.braririx.iviewercore.websocket.WebSocketConnection;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

/**
 * Implements the HttpServer callbacks so that servers created in startHttpServer route requests
 * back here. It is also registered on each remote system's notifier for "connectionError", and as
 * a BeaconConsumer it receives onBeaconServiceConnect once the beacon manager is bound.
 */
public class ProjectService extends Service
      implements HttpServer.RequestHandler, HttpServer.PathResolver, PropertyChangeListener,
      BeaconConsumer {
   /**
    * Set by the first service to reach onCreate, and cleared in onDestroy only by that same
    * service.
    */
   private static ProjectService instance;
   /**
    * Held weakly so the service never keeps an activity alive; it is null while no activity is
    * attached.
    */
   private WeakReference<ViewerActivityBase> activityRef;
   /**
    * Looper of the background HandlerThread; dispatchIntent compares its thread with the caller's
    * to decide whether to post.
    */
   private Looper looper;
   /**
    * The started GUI. It is replaced in startProject, and the previous one is torn down there.
    */
   GuiViewer project;
   /**
    * GUI whose load is in flight; a newer load intent tears it down and drops it before starting
    * another.
    */
   GuiViewer loadingProject;
   boolean loading;
   PageFlipController pageFlipController;
   /**
    * Null when another instance already existed at construction, so every use is null-checked.
    */
   final AlertQueue dialogManager;
   /**
    * Null whenever no server runs; startDebugger and getServerPort reuse a running one instead of
    * starting a second.
    */
   HttpServer server;
   private MessageHandler handler;
   private boolean paused;
   private long pauseTimeMillis;
   private DevicePropertiesMonitor deviceMonitor;
   private final IBinder binder;
   public BeaconManager beaconManager;

   private final int keepAliveSeconds = 180;
   private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
   /**
    * Handle of the scheduled keep-alive run, cancelled before any rescheduling so only one
    * schedule is active.
    */
   private Future keepAliveFuture;
   /**
    * Kept so resume can reschedule the same task for the current GUI.
    */
   private KeepAliveTask keepAliveTask;

   /**
    * A service constructed while a static instance already exists gets no dialog manager and no
    * binder, so onBind returns null for it.
    */
   public ProjectService() {
      if (instance == null) {
         this.dialogManager = new AlertQueue();
         this.binder = new LocalBinder();
      } else {
         this.dialogManager = null;
         this.binder = null;
      }
   }

   /**
    * Posts a ProjectStopRunnable on the UI thread; without an attached activity nothing happens.
    */
   private void refreshUi() {
      Activity activity = this.getActivity();
      if (activity != null) {
         activity.runOnUiThread(new ProjectStopRunnable(this));
      }

   }

   /**
    * Returns the running server's port. Otherwise it starts one with port 0 and no root directory,
    * which sends startHttpServer straight into its fallback port search, and -1 comes back if that
    * fails.
    */
   final int getServerPort() {
      return this.server != null ? this.server.getPort() : this.startHttpServer(0, null,
            "RPC signalling server");
   }

   /**
    * Detaches both callbacks so the stopped server holds no link back to this service; with no
    * server it does nothing.
    */
   public void stopServer() {
      if (this.server != null) {
         this.server.stop();
         server.setPathResolver(null);
         server.setRequestHandler(null);
         this.server = null;
      }

   }

   @Override
   public IBinder onBind(Intent intent) {
      return this.binder;
   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      // The UI is refreshed before the superclass handles the change.
      this.refreshUi();
      super.onConfigurationChanged(configuration);
   }

   @Override
   public void onCreate() {
      if (instance == null) {
         instance = this;
      }

      // The thread and handler are created first because the handler is passed to the device
      // monitor and network monitor later.
      HandlerThread thread = new HandlerThread("ProjectService", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      this.looper = thread.getLooper();
      this.handler = new MessageHandler(this.looper);
      Context context = this.getApplicationContext();
      // The cache manager is obtained here with the application context; later code reaches it
      // through requireInstance.
      CacheManager.getInstance(context);
      NetworkMonitor.init(context);
      this.beaconManager = BeaconManager.getInstanceForApplication(this);
      List<BeaconParser> list = this.beaconManager.getBeaconParsers();
      BeaconParser iBeaconParser = new BeaconParser();
      // The parser is added to the manager's own parser list before bind, so it is already
      // registered when the beacon service connects.
      iBeaconParser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
      list.add(iBeaconParser);
      // Binding causes onBeaconServiceConnect to be called once the beacon service is ready.
      this.beaconManager.bind(this);
   }

   @Override
   public void onDestroy() {
      // The loading and running project can be the same object, so the second check avoids tearing
      // one GUI down twice.
      if (this.loadingProject != null) {
         this.loadingProject.tearDown();
      }

      if (this.project != null && this.project != this.loadingProject) {
         this.project.tearDown();
      }

      this.project = null;
      if (this.deviceMonitor != null) {
         this.deviceMonitor.unregister(this.getApplicationContext());
         this.deviceMonitor = null;
      }

      // Shutdown order: beacon unbind, keep-alive scheduler, HTTP server, then the looper. The
      // handler is nulled so pause and resume stop posting.
      this.beaconManager.unbind(this);
      this.scheduler.shutdownNow();
      this.stopServer();
      this.looper.quit();
      this.handler = null;
      if (instance == this) {
         instance = null;
      }
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      // Publishes the same memory warning event as onTrimMemory, regardless of how memory ran low.
      EventBus.publish("memoryWarningNotification", this, null);
      super.onLowMemory();
   }

   @Override
   public void onRebind(Intent intent) {
      // Resumes only if a pause happened and an activity reference is still set.
      if (this.paused && this.activityRef != null) {
         this.resume();
      }

   }

   @Override
   public void onTrimMemory(int level) {
      EventBus.publish("memoryWarningNotification", this, null);
      super.onTrimMemory(level);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      this.setActivity(null);
      // Returning true makes the system call onRebind, rather than onBind, when a client binds
      // again.
      return true;
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      String propertyName = event.getPropertyName();
      if (propertyName.equals("connectionError")) {
         NetRemoteSystem source = (NetRemoteSystem) event.getSource();
      }

   }

   /**
    * Builds a "res:" URI from the numeric resource id, for example id 42 gives "res:42", which the
    * load path treats as resource based.
    */
   protected Uri getDefaultGuiUri() {
      return Uri.parse("res:" + Integer.toString(ViewerResourceIds.default_gui));
   }

   /**
    * Removes both load subscriptions for the GUI so neither callback fires after the load has been
    * finished or abandoned.
    */
   final void notifyGuiLoaded(GuiViewer gui) {
      EventBus.unsubscribeBoth("guiLoadingSucceeded", this, gui);
      EventBus.unsubscribeBoth("guiLoadingFailed", this, gui);
   }

   /**
    * Records the pause time that resume uses to compute how long the app was suspended, then posts
    * message 2, which publishes "applicationPause" on the service thread.
    */
   public void pause() {
      this.paused = true;
      this.pauseTimeMillis = (new Date()).getTime();

      try {
         if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(2));
         }
      } catch (NullPointerException e) {
         ;
      }

   }

   /**
    * Keep-alive is always rescheduled here, first run immediately and then every 180 seconds, even
    * without a preceding pause.
    */
   public void resume() {
      if (this.keepAliveFuture != null) {
         this.keepAliveFuture.cancel(true);
      }

      if (this.scheduler != null && this.keepAliveTask != null) {
         this.keepAliveFuture = this.scheduler
               .scheduleAtFixedRate(this.keepAliveTask, 0L, (long) 180, TimeUnit.SECONDS);
      }

      if (this.paused) {
         this.paused = false;
         if (this.pauseTimeMillis != 0L) {
            // Elapsed suspension in milliseconds; for example, paused at 10000 and resumed at
            // 25000 gives 15000, which is sent as message 3.
            long suspendMillis = (new Date()).getTime() - this.pauseTimeMillis;

            try {
               if (this.handler != null) {
                  this.handler
                        .sendMessage(this.handler.obtainMessage(3, Long.valueOf(suspendMillis)));
                  // The timestamp is reset only after the message has been posted, so a resume
                  // with no handler keeps it.
                  this.pauseTimeMillis = 0L;
                  NetworkMonitor.getInstance().start(this.handler);
               }
            } catch (NullPointerException e) {
               ;
            }
         }
      }

   }

   public ViewerActivityBase getActivity() {
      return this.activityRef == null ? null :  this.activityRef.get();
   }

   public GuiViewer getProject() {
      return this.project;
   }

   /**
    * Only acts while the network is connected. It shows the IPv4 address, falls back to IPv6, and
    * uses an empty string when neither exists.
    */
   final void showDebuggerDialog(GuiViewer gui) {
      RemoteDebuggerRunnable skipDebugger = new RemoteDebuggerRunnable(this);
      NetworkMonitor monitor = NetworkMonitor.getInstance();
      if (monitor.isConnected()) {
         ParamMap network = monitor.snapshot();
         String address = network.getStringOrDefault("ipv4address", "");
         if (address.isEmpty()) {
            address = network.getStringOrDefault("ipv6address", "");
         }

         // The port appears in the message only when the resource flag is true; otherwise an empty
         // string is formatted in its place.
         Object port = this.getResources().getBoolean(AttrIds.remote_debugging_port)
               ? Integer.valueOf(this.server.getPort())
               : "";
         ParamMap alert = ParamMap.of(Integer.valueOf(0), "type", this, "source",
               Integer.valueOf(StringResources.waiting_for_remote_debugger_title), "title",
               String.format(this.getString(StringResources.waiting_for_remote_debugger), address, port), "msg",
               Integer.valueOf(StringResources.run_without_debugger), "negativeButton",
               skipDebugger, "negativeButtonRunnable");
         // The alert id is passed to the task subscribed for "remoteDebuggerConnected", which can
         // use it to identify this dialog.
         int alertId = this.dialogManager.enqueue(alert);
         RemoteDebuggerPortTask onConnected = new RemoteDebuggerPortTask(this, alertId);
         EventBus.subscribe("remoteDebuggerConnected", null, this, onConnected);
      }

   }

   /**
    * Returns null for an inactive or offline GUI; otherwise it returns the id of the queued type 6
    * alert, which KeepAliveTask later cancels.
    */
   private Integer showFreeloaderDialog(GuiViewer gui) {
      return !gui.getActive()
            || gui.getOffline()
            ? null
            : this.dialogManager.enqueue(
                  ParamMap.of(Integer.valueOf(6), "type", this, "source",
                        Integer.valueOf(StringResources.freeloader_title), "title",
                        this.getString(StringResources.freeloader_msg), "msg"));
   }

   @Override
   public void onBeaconServiceConnect() {
      // Existing notifiers are removed before adding new ones, so a reconnect does not stack
      // duplicate listeners.
      this.beaconManager.removeAllMonitorNotifiers();
      this.beaconManager.addMonitorNotifier(new BeaconRegionListener(this));
      this.beaconManager.removeAllRangeNotifiers();
      this.beaconManager.addRangeNotifier(new BeaconRangeListener(this));
   }

   private void handleIntent(Intent intent) {
      String type = intent.getType();
      // A page intent carries the page name in its action. With a flip controller the page is
      // shown now; otherwise it becomes the start page used when the viewer starts. With no
      // project the intent is ignored.
      if (type != null && type.equals("vnd.braririx/page")) {
         if (this.project != null) {
            String action = intent.getAction();
            if (this.pageFlipController != null) {
               this.pageFlipController.goToPage(action);
            } else {
               this.project.setStartPage(action);
            }
         }
      } else {
         // An in-flight load is abandoned, with its callbacks removed first, before a new load
         // begins.
         if (this.loadingProject != null) {
            this.notifyGuiLoaded(this.loadingProject);
            this.loadingProject.tearDown();
            this.loadingProject = null;
         }

         Bundle extras = intent.getExtras();
         // Load intents must carry data and extras; the URI fragment is kept separately as the
         // start page.
         String fragment = intent.getData().getFragment();
         String url = Uri.decode(
               intent.getData().toString());
         int hashIndex = url.indexOf('#');
         if (hashIndex != -1) {
            url = url.substring(0, hashIndex);
         }

         ParamMap settings = new ParamMap(extras.getBundle("guiSettings"));
         SharedPreferences prefs = this.getSharedPreferences("com.braririx.droidviewer.prefs", MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs.edit();
         // A reset clears the stored flag and replaces any non-resource URL with the default GUI.
         boolean resetApp = settings.getBoolean("resetApp");
         if (resetApp) {
            editor.putBoolean("resetApp", false);
            if (!url.startsWith("res:")) {
               url = this.getDefaultGuiUri().toString();
            }
         }

         // An empty URL counts as a resource GUI, and a requested reload is honored only for
         // non-resource GUIs.
         boolean isResource = url.isEmpty() || url.startsWith("res:");
         settings.put("gui_url", url);
         boolean reload = settings.getBoolean("reloadGUI");
         reload = reload && !isResource;
         // Resource GUIs never reload or show cache loading, and the stored gui_url is cleared for
         // them; other URLs are stored.
         if (isResource) {
            settings.put("reloadGUI", false);
            settings.put("reloadAssets", false);
            settings.put("showCacheLoad", false);
            editor.putString("gui_url", "");
         } else {
            editor.putString("gui_url", url);
         }

         editor.commit();
         // When a project already runs and the settings match without forceLoad, the new settings
         // are merged in and only the UI is refreshed. Otherwise interaction is switched off and a
         // full reload is forced.
         if (this.project != null) {
            if (!extras.getBoolean("forceLoad", false)
                  && sameGuiSettings(this.project.getConfigCopy(), settings)) {
               this.project.copyConfigFrom(settings);
               this.refreshUi();
               return;
            }

            this.project.setInteractiveMode(false);
            reload = true;
         }

         if (!isResource && !reload) {
            String lastGuiUrl = settings.getString("lastGUIURL");
            String lastStartupUrl = settings.getStringOrDefault("lastStartupURL", "").trim();
            boolean lastIsResource = lastStartupUrl.isEmpty() || lastStartupUrl.startsWith("res:");
            boolean sameStartup = isResource
                  || !lastIsResource && lastStartupUrl.equalsIgnoreCase(url);
            if (sameStartup && (settings.getBoolean("rememberLastPage") || url.isEmpty())
                  && !lastGuiUrl.isEmpty()) {
               settings.put("reloadGUI", false);
               settings.put("reloadAssets", false);
               reload = false;
            }
         }

         // A forced reload sets both the GUI and asset reload flags.
         if (reload) {
            settings.put("reloadGUI", true);
            settings.put("reloadAssets", true);
         }

         this.loading = true;

         try {
            // One device monitor is created lazily and shared by every GuiViewer built afterwards.
            if (this.deviceMonitor == null) {
               this.deviceMonitor = new DevicePropertiesMonitor(this.getApplicationContext(), this.handler);
            }

            this.loadingProject = new GuiViewer(this.getApplicationContext(), settings,
                  this.deviceMonitor, this.beaconManager);
            if (fragment != null && !fragment.isEmpty()) {
               this.loadingProject.setStartPage(fragment);
            }

            // Callbacks are registered before loadGui so that neither result event can be missed.
            this.registerLoadCallbacks(this.loadingProject);
            this.loadingProject.loadGui();
         } catch (Exception e) {
            this.loading = false;
            this.loadingProject = null;
            if (this.project != null) {
               this.project.setInteractiveMode(true);
            }
         }

      }
   }

   /**
    * The dialog manager and flip controller also receive null, so both drop the activity on
    * unbind.
    */
   public void setActivity(ViewerActivityBase activity) {
      if (this.dialogManager != null) {
         this.dialogManager.setActivity(activity);
      }

      if (this.pageFlipController != null) {
         this.pageFlipController.setActivity(activity);
      }

      // Only the first detach clears the reference and hands EventBus the service looper; repeated
      // null calls do nothing more.
      if (activity == null) {
         if (this.activityRef != null) {
            this.activityRef = null;
            EventBus.initLooper(this.looper);
         }
      } else {
         this.activityRef = new WeakReference<>(activity);
         // Starts the viewer on the UI thread for an already running project that has no flip
         // controller yet.
         if (this.project != null && this.pageFlipController == null) {
            activity.runOnUiThread(new ViewerStartRunnable(this, activity, this.project));
         }
         activity.runOnUiThread(new PostStartupRunnable(this));
         Intent intent = activity.getIntent();
         // The new activity's intent is dispatched as well, which may start a load or switch
         // pages.
         this.dispatchIntent(intent);
      }

   }

   /**
    * These subscriptions are removed by notifyGuiLoaded.
    */
   private void registerLoadCallbacks(GuiViewer gui) {
      LoadErrorTask onFailed = new LoadErrorTask(this);
      EventBus.subscribe("guiLoadingFailed", gui, this, onFailed);
      LoadFinishTask onSucceeded = new LoadFinishTask(this);
      EventBus.subscribe("guiLoadingSucceeded", gui, this, onSucceeded);
   }

   /**
    * URL, password, cache discarding and debugger flag and port must all match. The reload flags
    * are compared only when the request sets them; for example, a request with reloadGUI false
    * ignores that key, while true against current false counts as different settings.
    */
   private static boolean sameGuiSettings(ParamMap current, ParamMap requested) {
      return current.getStringOrDefault("gui_url", "")
            .equals(requested.getStringOrDefault("gui_url", ""))
            && current.getStringOrDefault("gui_password", "")
                  .equals(requested.getStringOrDefault("gui_password", ""))
            && current.getBoolean("discard_caches") == requested.getBoolean("discard_caches")
            && (!requested.getBoolean("reloadAssets")
                  || current.getBoolean("reloadAssets") == requested.getBoolean("reloadAssets"))
            && (!requested.getBoolean("reloadGUI")
                  || current.getBoolean("reloadGUI") == requested.getBoolean("reloadGUI"))
            && current.getBoolean("remoteDebugging") == requested.getBoolean("remoteDebugging")
            && current.getInt("remoteDebuggingPort",
                  0) == requested.getInt("remoteDebuggingPort", 0);
   }

   /**
    * Requires onCreate to have run. On the service thread the intent is handled at once; from any
    * other thread it is posted as message 1.
    */
   public void dispatchIntent(Intent intent) {
      if (Thread.currentThread().equals(this.looper.getThread())) {
         this.handleIntent(intent);
      } else {
         this.handler.sendMessage(this.handler.obtainMessage(1, intent));
      }

   }

   void startProject(GuiViewer gui) {
      GuiViewer previous = this.project;
      CacheManager cacheManager = CacheManager.requireInstance();
      ParamMap config = gui.getConfig();
      // Debugging needs an unencrypted GUI, the flag on and a port set, since the -1 default means
      // none.
      boolean debugging = !gui.getEncrypted()
            && config.getBooleanOrDefault("remoteDebugging", false)
            && config.getInt("remoteDebuggingPort",
                  -1) != -1;
      SharedPreferences prefs = this.getSharedPreferences("com.braririx.droidviewer.prefs", MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // The last URLs are stored only for non-resource GUIs when the preference asks for it;
      // otherwise both keys are removed.
      if (!gui.getResourceBased() && prefs.getBoolean("rememberLastPage", false)) {
         editor.putString("lastGUIURL", gui.getGuiSource());
         editor.putString("lastStartupURL", gui.getGuiSource());
      } else {
         editor.remove("lastGUIURL");
         editor.remove("lastStartupURL");
      }

      editor.commit();
      Map tokens;
      // Restores cached tokens onto the system device, but only keys the GUI declares as
      // persistent.
      if ((tokens = cacheManager.getPersistentTokens(gui.getGuiKey())) != null) {
         Element systemDevice = gui.getSystemDevice();
         Iterator entries = tokens.entrySet().iterator();

         while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            if (gui.getPersistentTokens().contains(key)) {
               systemDevice.setProperty(key, (String) entry.getValue());
            }
         }
      }

      gui.ensureSystemDevices();
      // An active non-resource GUI whose systems all use loopback endpoints, including one with no
      // systems, is deactivated and marked suspended. An active resource-based GUI is deactivated
      // but not suspended, and an inactive GUI is never suspended.
      if (gui.getActive()) {
         if (!gui.getResourceBased()) {
            boolean allLoopback = true;
            Iterator<NetRemoteSystem> iter = gui.getAllSystems().iterator();

            while (iter.hasNext()) {
               NetRemoteSystem system = iter.next();
               if (!system.getEndpoint().isLoopback()) {
                  allLoopback = false;
                  break;
               }
            }

            if (allLoopback) {
               gui.setActive(false);
               gui.setSuspended(true);
            }
         } else {
            gui.setActive(false);
            gui.setSuspended(false);
         }
      } else {
         gui.setSuspended(false);
      }

      for (NetRemoteSystem system : gui.getAllSystems()) {
         system.getNotifier().addNamedListener("connectionError", this);
      }

      // The old server and flip controller are released before the previous project is torn down
      // and the new one installed.
      this.stopServer();
      if (this.pageFlipController != null) {
         this.pageFlipController.detach();
         this.pageFlipController = null;
      }

      if (previous != null) {
         previous.tearDown();
      }

      this.project = gui;
      // The port actually used is written back into the config; -1 means the server failed, and
      // debugging is dropped.
      if (debugging) {
         config = gui.getConfig();
         int debuggerPort = this.startDebugger(config.getInt("remoteDebuggingPort", 0));
         config.put("remoteDebuggingPort", debuggerPort);
         if (debuggerPort == -1) {
            debugging = false;
         }
      }

      // The GUI is marked running here only without a debugger and without injected scripts.
      if (!debugging && !gui.getInjectScriptEnabled()) {
         gui.setRunning(true);
         gui.sortSystems();
         EventBus.publish("reanimateGUI", this, null);
      }

      InitCompleteTask onInitialized = new InitCompleteTask(this, gui);
      EventBus.subscribe("initializationComplete", gui, this, onInitialized);
      // With injected scripts, loading waits for "scriptsLoadingComplete". Otherwise a debug
      // session starts the script engine and shows the waiting dialog, and preloading either
      // subscribes for its end event or finishes at once.
      if (gui.getInjectScriptEnabled()) {
         ScriptsLoadedTask onScriptsLoaded = new ScriptsLoadedTask(this, gui);
         EventBus.subscribe("scriptsLoadingComplete", gui, this, onScriptsLoaded);
         gui.loadScripts();
      } else {
         if (debugging) {
            gui.startScriptEngine(true, -1);
            this.showDebuggerDialog(gui);
         }

         boolean preloading = gui.preloadAssets(gui.getConfig()
               .getBooleanOrDefault("preload", false));
         if (preloading) {
            AssetsPreloadedTask onPreloaded = new AssetsPreloadedTask(this, gui);
            EventBus.subscribe("assetsEndPreload", gui, this, onPreloaded);
         } else {
            this.finishPreload(gui);
         }
      }

      if (this.keepAliveFuture != null) {
         this.keepAliveFuture.cancel(true);
      }
      // The keep-alive task is rebuilt for the new GUI, with its first run immediate and then
      // every 180 seconds.
      this.keepAliveTask = new KeepAliveTask(gui);
      this.keepAliveFuture = this.scheduler.scheduleAtFixedRate(this.keepAliveTask, 0L, (long)180, TimeUnit.SECONDS);
      gui.getSoundManager().setEnabled(true);
      ViewerActivityBase activity;
      // Without an activity the viewer is started later, when setActivity finds a project and no
      // flip controller.
      if ((activity = this.getActivity()) != null) {
         ViewerStartRunnable startViewer = new ViewerStartRunnable(this, activity, gui);
         activity.runOnUiThread(startViewer);
      }

   }

   /**
    * When the server value "complete" names a key, the GUI's uptime is reported with it; for
    * example key "done" and uptime 42 give "done=42". The null locale means the number is
    * formatted without localization.
    */
   void finishPreload(GuiViewer gui) {
      String completeKey = gui.findServerValue("complete");
      if (!completeKey.isEmpty()) {
         String state = String.format((Locale) null, "%s=%d", completeKey, gui.getUptime());
         gui.setDeviceState(gui.getGuiUrl(), state);
      }

      gui.setLoadPending(true);
      if (gui.isRunning()) {
         CommandBridge scriptEngine = gui.getScriptEngine();
         if (scriptEngine != null) {
            scriptEngine.fireEvent(EventTypes.EventType.PreloadingComplete, null);
         }
      }

   }

   /**
    * Reuses a running server. Otherwise it replaces any earlier debugger folder with a fresh
    * unpack, checks the requested port and starts a server rooted at the cache root, returning its
    * port or -1 on any failure.
    */
   private int startDebugger(int requestedPort) {
      if (this.server != null) {
         return this.server.getPort();
      }

      try {
         CacheManager cacheManager = CacheManager.requireInstance();
         File debuggerDir = new File(cacheManager.getCacheRoot(), "debugger");
         if (debuggerDir.exists()) {
            FileUtils.deleteRecursively(debuggerDir);
         }

         // Unpack the bundled debugger files into the cache folder
         if (!debuggerDir.exists()) {
            InputStream rawStream = this.getApplicationContext().getResources()
                  .openRawResource(ViewerResourceIds.debugger);
            String rootPath = cacheManager.getCacheRoot().getAbsolutePath();
            ZipInputStream zipStream = null;

            try {
               zipStream = new ZipInputStream(new BufferedInputStream(rawStream));
               byte[] buffer = new byte[32767];

               boolean failed;
               // closeEntry runs after each entry. The loop ends at the last entry, or after a
               // directory that cannot be created, without returning an error.
               for (failed = false; !failed; zipStream.closeEntry()) {
                  ZipEntry entry = zipStream.getNextEntry();
                  if (entry == null) {
                     break;
                  }

                  String entryName;
                  // Entries under "__MACOSX/" are skipped.
                  if ((entryName = entry.getName()).startsWith("__MACOSX/")) {
                     continue;
                  }

                  String targetPath = NumberParser.joinPath(rootPath, entryName);
                  if (!entry.isDirectory()) {
                     FileOutputStream output = new FileOutputStream(targetPath);

                     while (true) {
                        int read;
                        if ((read = zipStream.read(buffer)) == -1) {
                           output.close();
                           break;
                        }

                        output.write(buffer, 0, read);
                     }
                  } else {
                     File dir = new File(targetPath);
                     if (!dir.mkdir()) {
                        failed = true;
                     }
                  }
               }
            } catch (IOException e) {
               return -1;
            } finally {
               if (zipStream != null) {
                  try {
                     zipStream.close();
                  } catch (Exception e) {
                  }
               }
            }
         }

         // A requested port that one of the project's systems already uses raises an alert, then
         // falls back to 0, which means automatic choice.
         if (requestedPort != 0 && this.findFreePort(requestedPort) != requestedPort) {
            EventBus.publish("PUSH_ALERT", null, ParamMap.of(Integer.valueOf(2), "type",
                  Integer.valueOf(StringResources.debugger_port_in_use_title), "title",
                  Integer.valueOf(StringResources.debugger_port_in_use_message), "msg"));
            requestedPort = 0;
         }

         return this.startHttpServer(requestedPort, cacheManager.getCacheRoot(), "Remote Debugger");
      } catch (Exception e) {
         return -1;
      }
   }

   // Returns the first port from the given one on that no system of the project uses
   private int findFreePort(int port) {
      List<NetRemoteSystem> systems = this.project.getAllSystems();

      while (true) {
         boolean inUse = false;
         Iterator<NetRemoteSystem> iter = systems.iterator();

         while (iter.hasNext()) {
            HostResolver resolver;
            if ((resolver = iter.next().getEndpoint()) != null && resolver.getLocalPort() == port) {
               inUse = true;
               break;
            }
         }


         if (!inUse) {
            break;
         }

         ++port;
      }

      return port;
   }

   /**
    * An explicit port is tried once and falls back on failure. The fallback starts at 49199 when
    * the resource flag is true, otherwise at the configured integer, or 50001 if that is 0. Ports
    * used by systems are skipped, and each failed bind moves up one; for example, a system on
    * 49199 makes 49200 the first try.
    */
   private int startHttpServer(int port, File rootDir, String description) {
      try {
         int candidatePort;
         if (port != 0) {
            try {
               this.server = new HttpServer(port, rootDir, this, this);
               return this.server.getPort();
            } catch (IOException e) {
               port = 0;
            }
         }

         if (!this.getResources().getBoolean(AttrIds.remote_debugging_port)) {
            candidatePort = this.getResources().getInteger(IntegerIds.remote_debugging_portval);
            if (candidatePort == 0) {
               candidatePort = 50001;
            }
         } else {
            candidatePort = 49199;
         }

         while (true) {
            candidatePort = this.findFreePort(candidatePort);

            try {
               this.server = new HttpServer(candidatePort, rootDir, this, this);
               return this.server.getPort();
            } catch (IOException e) {
               ++candidatePort;
            }
         }
      } catch (Exception e) {
         return -1;
      }
   }

   @Override
   public HttpServer.Response handleSignalRequest(String uri, String method,
         Properties headers, Properties params) {
      // For "/sig/abc", "abc" must equal the gui key. The reply waits up to 10 seconds for the
      // script engine: 200 if ready, 408 if not, 410 without an engine. Any other path returns
      // null.
      if (uri.startsWith("/sig/") && uri.length() > 5) {
         uri = uri.substring(5);
         if (this.project != null && uri.equals(this.project.getGuiKey())) {
            CommandBridge scriptEngine;
            if ((scriptEngine = this.project.getScriptEngine()) != null) {
               return scriptEngine.waitForReady(10000L) ? new HttpServer.Response("200 OK", "text/plain", "") : new HttpServer.Response("408 Request Timeout", "text/plain", "");
            } else {
               return new HttpServer.Response("410 GONE", "text/plain", "GUI has been closed");
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public WebSocketConnection handleSocketRequest(Socket socket, String uri, String method, Properties headers, Properties params, Properties files) {
      // Sockets are accepted only while a server runs; the path suffix picks the handler, and each
      // handler receives the current project.
      if (this.server == null) {
         return null;
      } else if (uri.endsWith("/rpc")) {
         return new CommandSocketHandler(this.project, socket, WebSocketConnection.getWebSocketVersion(headers));
      } else if (uri.endsWith("/rtm")) {
         return new StatusSocketHandler(this.project, socket, WebSocketConnection.getWebSocketVersion(headers));
      } else {
         return null;
      }
   }

   @Override
   public String resolveRequestPath(String uri, String method, Properties headers, Properties params) {
      if (this.project == null) {
         return null;
      } else {
         CacheManager cacheManager = CacheManager.requireInstance();
         String guiRoot = "/" + this.project.getGuiKey();
         if (uri.startsWith("/scripts/")) {
            uri = uri.substring(9);
            String path;
            String scriptsDir;
            if (this.project.getZipped()) {
               path = this.project.resolveUrl(uri);
               path = path != null && path.startsWith("file://")
                     ? path.substring(cacheManager.getCacheRoot().getAbsolutePath().length() + 7)
                     : path;
            } else {
               scriptsDir = guiRoot + File.separatorChar + CacheManager.jsFolder + File.separatorChar;
               path = scriptsDir + uri;
            }

            return path;
         } else if (uri.startsWith("/cache/")) {
            method = this.project.resolveUrl(uri.substring(7));
            method = method.startsWith("file://")
                  ? method.substring(cacheManager.getCacheRoot().getAbsolutePath().length() + 7)
                  : method;
            return method;
         } else if (uri.equals("/") || uri.equalsIgnoreCase("/index.html") || uri.equalsIgnoreCase("/index.htm")) {
            guiRoot = NumberParser.joinPath(guiRoot, CacheManager.jsFolder);
            return NumberParser.joinPath(guiRoot, "remotescriptview.html");
         } else {
            // Any other path is served from the unpacked debugger folder, but only when it names
            // an existing regular file.
            uri = NumberParser.joinPath("debugger", uri);
            File file;
            return (file = new File(cacheManager.getCacheRoot(), uri)).exists() && !file.isDirectory() ? uri : null;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // START_STICKY asks the system to recreate the service after it is killed.
      return START_STICKY;
   }

   /**
    * Lets a client bound in the same process get this service directly.
    */
   public class LocalBinder extends Binder {
      public ProjectService getService() {
         return ProjectService.this;
      }
   }

   /**
    * Runs on the scheduler thread. Each run cancels the dialog from its previous run, then queues
    * a new one, or none for an inactive or offline GUI.
    */
   class KeepAliveTask implements Runnable {
      GuiViewer project;
      Integer lastResult;
      KeepAliveTask(GuiViewer gui) {
         this.project = gui;
      }

      @Override
      public void run() {
         if (lastResult != null) {
            dialogManager.cancelById(lastResult.intValue());
         }
         lastResult = showFreeloaderDialog(this.project);
      }
   }

   /**
    * Runs on the service looper: message 1 carries an intent to handle, message 2 publishes a
    * pause, and message 3 publishes a resume with its suspension time.
    */
   public final class MessageHandler extends Handler {
      public MessageHandler(Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage(Message message) {
         switch(message.what) {
         case 1:
            ProjectService.this.handleIntent((Intent)message.obj);
            return;
         case 2:
            EventBus.publish("applicationPause", ProjectService.this, null);
            return;
         case 3:
            // The boxed elapsed milliseconds are published under "suspendMillis".
            ParamMap info = ParamMap.of(message.obj, "suspendMillis");
            EventBus.publish("applicationResume", ProjectService.this, info);
            return;
         default:
            super.handleMessage(message);
         }
      }
   }
}
