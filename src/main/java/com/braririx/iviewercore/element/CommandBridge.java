package com.braririx.iviewercore.element;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.braririx.iviewercore.element.EventTypes.EventType;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.DevicePropertiesMonitor;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.websocket.CommandSocketHandler;
import com.braririx.iviewercore.websocket.StatusSocketHandler;
import com.braririx.iviewercore.websocket.WebSocketConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The native half of the script engine. The script page that the GUI wrote runs in a WebView (or, when remote
 * debugging, in the debugger's browser) and calls native over the script server's /rpc websocket; native runs
 * JavaScript in the page and calls the handlers scripts registered with "watch".
 */
public class CommandBridge {
    private final GuiViewer viewer;
    private final boolean remote;
    private final int port;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CountDownLatch ready = new CountDownLatch(1);
    // event type -> target ("" = any target) -> callbacks of the scripts watching it
    private final Map<EventType, Map<String, Set<String>>> watchers = new HashMap<EventType, Map<String, Set<String>>>();
    private WebView webView;
    private volatile WebSocketConnection rpcConnection;
    private volatile StatusSocketHandler statusHandler;

    public CommandBridge(GuiViewer viewer, boolean remote, int port) {
        this.viewer = viewer;
        this.remote = remote;
        this.port = port;
        EventBus.subscribe("keyboardVisibilityChanged", null, this, new KeyboardVisibilityTask(this));
        EventBus.subscribe("devicePropertyChanged", null, this, new PropertyChangeTask());
        EventBus.subscribe("beaconChanged", null, this, new ObjectUpdateTask());
        EventBus.unsubscribe("appPush", viewer);
        EventBus.subscribe("appPush", null, viewer, new PushNotificationTask());
        EventBus.unsubscribe("appLaunch", viewer);
        EventBus.subscribe("appLaunch", null, viewer, new DeepLinkTask());
    }

    /**
     * Loads the script page that the GUI wrote into the WebView and hands it the script server's port; when remote
     * debugging the page runs in the debugger's browser instead.
     */
    public void start() {
        if (!remote && port > 0) {
            webView = new WebView(viewer.getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            // the page comes from a file and reaches the script server, another origin
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.setWebChromeClient(new ChromeClient());
            webView.loadUrl(Uri.fromFile(viewer.getScriptPage()) + "?port=" + port);
        }
        ready.countDown();
    }

    public boolean waitForReady(long timeoutMillis) {
        try {
            return ready.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Keeps the /rpc connection (native answers and, when remote debugging, scripts go through it) and the /rtm one.
     */
    public void register(WebSocketConnection connection) {
        if (connection instanceof CommandSocketHandler) {
            rpcConnection = connection;
            if (remote) {
                EventBus.post("remoteDebuggerConnected", this, null);
            }
        } else if (connection instanceof StatusSocketHandler) {
            statusHandler = (StatusSocketHandler) connection;
        }
    }

    public StatusSocketHandler getStatusSocketHandler() {
        return statusHandler;
    }

    /**
     * Runs JavaScript in the script page.
     */
    public void executeScript(final String script) {
        if (script == null || script.isEmpty()) {
            return;
        }
        if (webView == null && remote) {
            WebSocketConnection connection = rpcConnection;
            if (connection != null) {
                connection.sendText(script);
            }
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateInPage(script);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateInPage(script);
                }
            });
        }
    }

    private void evaluateInPage(String script) {
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Calls the handlers of the scripts watching the event for the target (an element stands for its join) with
     * the given arguments. A null target reaches every handler of the event.
     */
    public void fireEvent(EventType type, Object target, Object... args) {
        String key = targetName(target);
        List<String> callbacks = new ArrayList<String>();
        synchronized (watchers) {
            Map<String, Set<String>> targets = watchers.get(type);
            if (targets == null) {
                return;
            }
            if (key == null) {
                for (Set<String> set : targets.values()) {
                    callbacks.addAll(set);
                }
            } else {
                if (targets.get(key) != null) {
                    callbacks.addAll(targets.get(key));
                }
                if (targets.get("") != null) {
                    callbacks.addAll(targets.get(""));
                }
            }
        }
        if (callbacks.isEmpty()) {
            return;
        }
        for (String callback : new LinkedHashSet<String>(callbacks)) {
            executeScript(callText(callback, args));
        }
    }

    /**
     * Whether a script watches the event for the target; a null target asks for any watcher of the event.
     */
    public boolean hasEventHandler(EventType type, String target) {
        synchronized (watchers) {
            Map<String, Set<String>> targets = watchers.get(type);
            if (targets == null || targets.isEmpty()) {
                return false;
            }
            return target == null || targets.containsKey(target) || targets.containsKey("");
        }
    }

    /**
     * Drops a callback scripts will not be called back on any more.
     */
    public void releaseCallback(String callback) {
        if (callback == null) {
            return;
        }
        synchronized (watchers) {
            for (Map<String, Set<String>> targets : watchers.values()) {
                Iterator<Set<String>> sets = targets.values().iterator();
                while (sets.hasNext()) {
                    Set<String> set = sets.next();
                    if (set.remove(callback) && set.isEmpty()) {
                        sets.remove();
                    }
                }
            }
        }
        executeScript(String.format((Locale) null, "delete %s;", callback));
    }

    /**
     * Carries out a call a script made over /rpc: {cmd, args, callback}.
     */
    public void submit(final ScriptCall call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                perform(call);
            }
        });
    }

    private void perform(ScriptCall call) {
        String cmd = call.getObjectName();
        List args = call.getArgs() != null ? call.getArgs() : new ArrayList<Object>();
        String callback = call.methodName;
        if ("setJoin".equals(cmd) && args.size() >= 2) {
            String join = String.valueOf(args.get(0));
            Object value = args.get(1);
            if (value instanceof Boolean) {
                value = ((Boolean) value) ? "1" : "0";
            }
            viewer.handleCommand(ParamMap.of(join, "key", String.valueOf(value), "value", join.substring(0, 1), "type"));
        } else if ("getJoin".equals(cmd) && args.size() >= 1) {
            String join = String.valueOf(args.get(0));
            Element element = viewer.getFirstDevice(join);
            answer(callback, join, element == null ? null : element.getValue());
        } else if (("watch".equals(cmd) || "unwatch".equals(cmd)) && args.size() >= 1) {
            EventType type = EventTypes.eventsByName.get(String.valueOf(args.get(0)));
            if (type == null) {
                call.setError("unknown event " + args.get(0));
            } else {
                Object target = args.size() >= 2 ? args.get(1) : null;
                List targets = target instanceof List ? (List) target : Arrays.asList(target);
                synchronized (watchers) {
                    for (Object each : targets) {
                        watch("watch".equals(cmd), type, each == null ? "" : String.valueOf(each), callback);
                    }
                }
            }
        } else {
            call.setError("unknown command");
        }
        if (call.hasError() && statusHandler != null) {
            statusHandler.sendMessage("log", call.getError());
        }
    }

    private void watch(boolean add, EventType type, String target, String callback) {
        Map<String, Set<String>> targets = watchers.get(type);
        if (add) {
            if (callback == null) {
                return;
            }
            if (targets == null) {
                targets = new HashMap<String, Set<String>>();
                watchers.put(type, targets);
            }
            Set<String> set = targets.get(target);
            if (set == null) {
                set = new LinkedHashSet<String>();
                targets.put(target, set);
            }
            set.add(callback);
        } else if (targets != null) {
            Set<String> set = targets.get(target);
            if (set != null && callback != null) {
                set.remove(callback);
            }
            if (set != null && (callback == null || set.isEmpty())) {
                targets.remove(target);
            }
        }
    }

    // Answers a script call through its callback over the /rpc connection
    private void answer(String callback, Object... args) {
        WebSocketConnection connection = rpcConnection;
        if (callback == null || connection == null) {
            return;
        }
        String text = callText(callback, args);
        if (text != null) {
            connection.sendText(text);
        }
    }

    // The script text that calls the callback with the arguments as JSON, or null when they cannot be written
    private String callText(String callback, Object[] args) {
        String json = NumberParser.toJson(args == null ? new ArrayList<Object>() : Arrays.asList(args), viewer.getJsonMapper());
        return json == null ? null : String.format((Locale) null, "%s.apply(null,%s);", callback, json);
    }

    private static String targetName(Object target) {
        if (target == null) {
            return null;
        }
        if (target instanceof Element) {
            return ((Element) target).getJoinName();
        }
        return String.valueOf(target);
    }

    /**
     * Hardware keys go to the script page first; true when it takes the key.
     */
    public boolean handleKeyDown(int keyCode) {
        return webView != null && webView.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * @return false when the script page took the key, true when the default handling goes on
     */
    public boolean handleKeyUp(KeyEvent event) {
        return webView == null || !webView.onKeyUp(event.getKeyCode(), event);
    }

    static void onPropertyChanged(CommandBridge bridge, Integer property) {
        if (bridge == null || property == null) {
            return;
        }
        DevicePropertiesMonitor monitor = bridge.viewer.getDeviceMonitor();
        if (monitor == null) {
            return;
        }
        String name;
        Object value;
        switch (property.intValue()) {
            case DevicePropertiesMonitor.PROPERTY_BRIGHTNESS:
                name = "brightness";
                value = Float.valueOf(monitor.getBrightness());
                break;
            case DevicePropertiesMonitor.PROPERTY_VOLUME:
                name = "volume";
                value = Float.valueOf(monitor.getVolume());
                break;
            case DevicePropertiesMonitor.PROPERTY_BATTERY_LEVEL:
                name = "batteryLevel";
                value = Float.valueOf(monitor.getBatteryLevel());
                break;
            case DevicePropertiesMonitor.PROPERTY_BATTERY_STATUS:
                name = "batteryStatus";
                value = Integer.valueOf(monitor.getBatteryStatus());
                break;
            default:
                return;
        }
        if (bridge.hasEventHandler(EventType.DevicePropertyChanged, name)) {
            bridge.fireEvent(EventType.DevicePropertyChanged, name, name, value);
        }
    }

    // Beacon region and range updates (BeaconRegionListener, BeaconRangeListener)
    static void onObjectUpdate(CommandBridge bridge, ParamMap params) {
        if (bridge == null || params == null || !bridge.hasEventHandler(EventType.BeaconDetectionEvent, null)) {
            return;
        }
        List<String> beacons = null;
        if (params.get("beacons") instanceof Collection) {
            beacons = new ArrayList<String>();
            for (Object beacon : (Collection) params.get("beacons")) {
                beacons.add(String.valueOf(beacon));
            }
        }
        bridge.fireEvent(EventType.BeaconDetectionEvent, null, params.getString("action"),
                String.valueOf(params.get("region")), params.get("state"), beacons);
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            mainHandler.post(new JsConfirmTask(this, result));
            return true;
        }
    }
}
