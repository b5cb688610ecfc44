/*
 * Publishes and browses DNS-SD services through Android's NsdManager on behalf of script
 * callbacks. Lookups are grouped per service type into a ServiceDiscovery, which keeps one
 * platform discovery running while it has listeners. Found and lost services pass through a
 * TimedMap cache whose ServiceLostListener queues them in foundServices; a single ResolveTask then
 * resolves them in the background with MdnsResolver, and listeners receive the results as lists of
 * added and removed service maps. Registrations are tracked in a shared list and report success or
 * failure to their own callback.
 */
package com.braririx.iviewercore.nativecode;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mdns.client.support.MdnsResolver;
import mdns.client.support.TimedMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NsdServiceManager {
    /**
     * STARTING and STOPPING mark a platform request whose callback has not arrived yet;
     * onDiscoveryStopped uses STOPPING to tell a requested stop from an unexpected one.
     */
    enum DiscoveryState {
        NOT_STARTED,
        STARTING,
        STARTED,
        STOPPING,
    }

    /**
     * A weak reference does not keep the viewer alive; the same reference is shared with every
     * ServiceDiscovery, whose script calls do nothing once it is cleared.
     */
    private final WeakReference<GuiViewer> owner;
    private final NsdManager nsdManager;

    /**
     * Holds one discovery per type string, created on the first lookup. Entries are never removed
     * here, so an idle discovery stays and is reused by later lookups.
     */
    private final Map<String, ServiceDiscovery> discoveriesByType = new HashMap<>();
    /**
     * Guarded by its own monitor; a registration leaves the list only through
     * ServiceRegistration.unregister, once it is neither active nor registered.
     */
    private final List<ServiceRegistration> registrations = new ArrayList<>();

    public NsdServiceManager(GuiViewer owner) {
        this.owner = new WeakReference<>(owner);
        nsdManager = (NsdManager) owner.getContext().getSystemService(Context.NSD_SERVICE);
    }

    /**
     * listenInstanceId names the script callback; an empty serviceId subscribes to every service
     * name of the type.
     */
    public void addLookupListener(String serviceType, String serviceId, String listenInstanceId) {
        ServiceDiscovery discovery = discoveriesByType.get(serviceType);
        if (discovery == null) {
            discovery = new ServiceDiscovery(serviceType, owner);
            discoveriesByType.put(serviceType, discovery);
        }
        discovery.addListener(serviceId, listenInstanceId);
    }

    public void removeLookupListener(String serviceType, String serviceId) {
        ServiceDiscovery discovery = discoveriesByType.get(serviceType);
        if (discovery != null) {
            discovery.removeListener(serviceId);
        }
    }

    /**
     * A duplicate is an active entry with the same owner instance, type and name. It is reported
     * through the new registration's callback and is never added to the list or sent to the
     * platform. The platform call runs after the lock is released.
     */
    public void register(String serviceType, String serviceName, int port, Map<String, Object> attributes, String listenInstanceId, GuiViewer owner) {
        ServiceRegistration registration = new ServiceRegistration(serviceType, serviceName, port, attributes, listenInstanceId, owner);
        synchronized (registrations) {
            for (ServiceRegistration existing : registrations) {
                if (existing.owner == owner && existing.serviceType.equals(serviceType) &&
                        existing.serviceName.equals(serviceName) && existing.active) {
                    registration.fail("Duplicate service", false);
                    return;
                }
            }
            registrations.add(registration);
        }
        registration.register();
    }

    /**
     * Only the first matching entry is unregistered, whether or not it is active; owner is
     * compared by identity.
     */
    public void unregister(String serviceType, String serviceName, GuiViewer owner) {
        synchronized (registrations) {
            for (ServiceRegistration registration : registrations) {
                if (registration.owner == owner && registration.serviceType.equals(serviceType) &&
                        registration.serviceName.equals(serviceName)) {
                    registration.unregister();
                    return;
                }
            }
        }
    }

    /**
     * active means the service is live or requested, and registered means the platform confirmed
     * it. The callback is invoked as (type, name, port, ok, error).
     */
    private final class ServiceRegistration implements NsdManager.RegistrationListener {
        private final String serviceType;
        private final String serviceName;
        private final int port;
        private final GuiViewer owner;
        private final String callbackName;

        private final NsdServiceInfo serviceInfo;
        public boolean active;
        private boolean registered;

        public ServiceRegistration(String serviceType, String serviceName, int port, Map<String, Object> attributes, String callbackName, GuiViewer owner) {
            this.serviceType = serviceType;
            this.serviceName = serviceName;
            this.port = port;
            this.owner = owner;
            this.callbackName = callbackName;

            serviceInfo = new NsdServiceInfo();
            serviceInfo.setServiceName(serviceName);
            serviceInfo.setServiceType(serviceType);
            serviceInfo.setPort(port);

            // TXT attributes are set only on API 21 and later, and values that are not strings are
            // skipped without notice.
            if (attributes != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    Object attrValue = entry.getValue();
                    if (!(attrValue instanceof String))
                        continue;
                    serviceInfo.setAttribute(entry.getKey(), (String) attrValue);
                }
            }
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // active is cleared first so that the unregister step inside fail takes the cleanup
            // branch: with registered also false, it releases the callback and drops the entry
            // from the list.
            active = false;
            fail(String.format(Locale.ENGLISH, "Registration failed: error %d", errorCode), true);
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            // A confirmation that arrives after unregister was requested is ignored. Success
            // reports the name from the platform's info rather than serviceName, e.g.
            // callback.apply(null,["_http._tcp","Printer",8080,true,null]).
            if (!active)
                return;
            registered = true;
            GuiViewer _owner;
            CommandBridge scriptEngine;
            if ((_owner = owner) == null || (scriptEngine = _owner.getScriptEngine()) == null)
                return;
            ObjectMapper mapper = _owner.getJsonMapper();
            scriptEngine.executeScript(String.format(Locale.ENGLISH, "%s.apply(null,[%s,%s,%d,true,null])",
                    callbackName, NumberParser.toJson(serviceType, mapper),
                    NumberParser.toJson(serviceInfo.getServiceName(), mapper), port));
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            // Clearing both flags makes the following unregister call release the callback and
            // remove this entry.
            registered = false;
            active = false;
            unregister();
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // The service is still published, so active is restored and the entry kept; a later
            // unregister retries the platform call.
            active = true;
            fail(String.format(Locale.ENGLISH, "Unregistration failed: error %d", errorCode), false);
        }

        public void register() {
            // Prevents a second registerService request for this listener object while one is
            // live.
            if (active)
                return;
            active = true;
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this);
        }

        public void unregister() {
            // Works in two phases. While active, the first call only asks the platform to
            // unregister; onServiceUnregistered then calls back here with both flags false to
            // release the callback and leave the list. If registered is true but active is already
            // false, a request is pending and the call does nothing.
            if (registered || active) {
                if (active) {
                    active = false;
                    nsdManager.unregisterService(this);
                }
                return;
            }
            GuiViewer _owner;
            CommandBridge scriptEngine;
            if ((_owner = owner) != null && (scriptEngine = _owner.getScriptEngine()) != null)
                scriptEngine.releaseCallback(callbackName);
            synchronized (registrations) {
                registrations.remove(this);
            }
        }

        /**
         * Sends ok=false with the error text; the unregister argument decides whether cleanup
         * follows, and it is false for duplicates and failed unregistrations.
         */
        public void fail(String error, boolean unregister) {
            GuiViewer _owner;
            CommandBridge scriptEngine;
            if ((_owner = owner) != null && (scriptEngine = _owner.getScriptEngine()) != null) {
                ObjectMapper mapper = _owner.getJsonMapper();
                scriptEngine.executeScript(String.format(Locale.ENGLISH, "%s.apply(null,[%s,%s,%d,false,%s])",
                        callbackName, NumberParser.toJson(serviceType, mapper),
                        NumberParser.toJson(serviceName, mapper),
                        port, NumberParser.toJson(error, mapper)));
            }
            if (unregister)
                unregister();
        }
    }

    /**
     * Runs at most one platform discovery for serviceType, shared by all its listeners, and
     * remembers resolved services so that new listeners see them at once.
     */
    final class ServiceDiscovery implements NsdManager.DiscoveryListener {
        /**
         * Keyed by serviceId; an empty id listens to every name.
         */
        final Map<String, ServiceListener> listeners = new HashMap<>();
        /**
         * Holds the last data sent per service name. It is replayed to new listeners, compared on
         * re-resolution and used to build removal updates.
         */
        final Map<String, ParamMap> resolvedByName = new HashMap<>();
        /**
         * Queue of names waiting to be resolved, oldest first; putting a name that is already
         * queued replaces its info but keeps its place.
         */
        final Map<String, NsdServiceInfo> foundServices = new LinkedHashMap<>();
        DiscoveryState state = DiscoveryState.NOT_STARTED;
        public final String serviceType;

        private final WeakReference<GuiViewer> ownerRef;
        /**
         * Found and lost events are written here, and its ServiceLostListener feeds foundServices
         * and sends removals.
         */
        private final TimedMap<String, NsdServiceInfo> cache;
        private final List<String> pendingNames = new ArrayList<>();
        private ResolveTask resolveTask;
        /**
         * Non-zero after a start or stop failure; new listeners are refused with its description
         * until removal empties the listener map.
         */
        private int lastErrorCode;

        public ServiceDiscovery(String serviceType, WeakReference<GuiViewer> ownerRef) {
            this.serviceType = serviceType;
            this.ownerRef = ownerRef;
            cache = new TimedMap<>(5000, new ServiceLostListener(this, NsdServiceManager.this));
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            // If every listener left while the start was pending, discovery is stopped right away.
            lastErrorCode = 0;
            state = DiscoveryState.STARTED;
            synchronized (listeners) {
                if (listeners.isEmpty()) {
                    state = DiscoveryState.STOPPING;
                    nsdManager.stopServiceDiscovery(this);
                }
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            // A requested stop with listeners added in the meantime restarts discovery. An
            // unrequested stop with listeners tells each of them that the lookup stopped.
            boolean requested = state == DiscoveryState.STOPPING;
            state = DiscoveryState.NOT_STARTED;
            synchronized (listeners) {
                if (listeners.isEmpty())
                    return;
                if (requested) {
                    state = DiscoveryState.STARTING;
                    nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
                    return;
                }
                for (ServiceListener listener : listeners.values()) {
                    listener.sendError("Service lookup stopped");
                }
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // The cache is keyed by service name alone.
            cache.update(serviceInfo.getServiceName(), serviceInfo);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // A null value marks the name as lost; ServiceLostListener handles the removal.
            cache.update(serviceInfo.getServiceName(), null);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // Listeners stay registered but receive the error, and lastErrorCode blocks any
            // further ones.
            state = DiscoveryState.NOT_STARTED;
            lastErrorCode = errorCode;
            synchronized (listeners) {
                String errorDesc = describeError(errorCode);
                for (ServiceListener listener : listeners.values()) {
                    listener.sendError(errorDesc);
                }
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // State returns to STARTED, treating discovery as still running.
            state = DiscoveryState.STARTED;
            lastErrorCode = errorCode;
        }

        public void addListener(String serviceId, String callbackName) {
            // Steps run in order. A taken id gets the already-active error, and a stored failure
            // code is reported. Otherwise the listener is stored, matching resolved services are
            // replayed as one added batch, and discovery starts only for the first listener while
            // NOT_STARTED.
            ServiceListener listener = new ServiceListener(serviceId, callbackName);
            synchronized (listeners) {
                if (listeners.get(serviceId) != null) {
                    listener.sendError(describeError(NsdManager.FAILURE_ALREADY_ACTIVE));
                    return;
                }
                if (lastErrorCode != 0) {
                    listener.sendError(describeError(lastErrorCode));
                    return;
                }

                listeners.put(serviceId, listener);
                List<ParamMap> found = new ArrayList<>();
                synchronized (resolvedByName) {
                    for (Map.Entry<String, ParamMap> entry : resolvedByName.entrySet()) {
                        if (!serviceId.isEmpty() && !entry.getKey().equals(serviceId))
                            continue;
                        found.add(entry.getValue());
                    }
                }
                if (!found.isEmpty())
                    listener.sendUpdate(found, new ArrayList<ParamMap>());
                // In STOPPING no new request is made; onDiscoveryStopped restarts discovery
                // because the map is no longer empty.
                if (listeners.size() == 1 && state == DiscoveryState.NOT_STARTED) {
                    state = DiscoveryState.STARTING;
                    nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
                }
            }
        }

        public void removeListener(String serviceId) {
            // Matching services are sent as removed before the listener goes, so its script drops
            // them. The last listener to leave clears lastErrorCode and stops a STARTED discovery;
            // one still STARTING is stopped in onDiscoveryStarted.
            synchronized (listeners) {
                if (!listeners.containsKey(serviceId))
                    return;
                ServiceListener listener = listeners.get(serviceId);
                List<ParamMap> removed = new ArrayList<>();
                synchronized (resolvedByName) {
                    for (Map.Entry<String, ParamMap> entry : resolvedByName.entrySet()) {
                        if (!serviceId.isEmpty() && !entry.getKey().equals(serviceId))
                            continue;
                        removed.add(entry.getValue());
                    }
                }
                if (!removed.isEmpty())
                    listener.sendUpdate(new ArrayList<ParamMap>(), removed);

                listeners.remove(serviceId);
                if (listeners.isEmpty()) {
                    lastErrorCode = 0;
                    if (state == DiscoveryState.STARTED) {
                        state = DiscoveryState.STOPPING;
                        nsdManager.stopServiceDiscovery(this);
                    }
                }
            }
        }

        final void resolveNext() {
            // Only one ResolveTask runs at a time; a running task drains names added later, and
            // onPostExecute calls this method again.
            if (resolveTask != null)
                return;
            synchronized (foundServices) {
                if (foundServices.isEmpty())
                    return;
                resolveTask = new ResolveTask();
                resolveTask.execute();
            }
        }

        /**
         * name filters by service name, with empty meaning all; callbackName is the script
         * function to call.
         */
        class ServiceListener {
            public final String name;
            public final String callbackName;

            public ServiceListener(String name, String callbackName) {
                this.name = name;
                this.callbackName = callbackName;
            }

            public boolean matches(String serviceName) {
                return name.isEmpty() || name.equals(serviceName);
            }

            public void sendRemoved(ParamMap serviceData) {
                List<ParamMap> removed = new ArrayList<>(1);
                removed.add(serviceData);
                sendUpdate(new ArrayList<ParamMap>(), removed);
            }

            public void sendAdded(ParamMap serviceData) {
                List<ParamMap> added = new ArrayList<>(1);
                added.add(serviceData);
                sendUpdate(added, new ArrayList<ParamMap>());
            }

            /**
             * Calls callback([], [], error); does nothing once the viewer is collected or has no
             * script engine.
             */
            public void sendError(String error) {
                GuiViewer _owner;
                CommandBridge scriptEngine;
                if ((_owner = ownerRef.get()) == null || (scriptEngine = _owner.getScriptEngine()) == null)
                    return;
                ObjectMapper mapper = _owner.getJsonMapper();
                scriptEngine.executeScript(String.format("%s.apply(null,[[],[],%s])",
                        callbackName, NumberParser.toJson(error, mapper)));
            }

            /**
             * Calls callback(added, removed, "") with both lists as JSON; the empty string means
             * no error.
             */
            public void sendUpdate(List<ParamMap> added, List<ParamMap> removed) {
                GuiViewer _owner;
                CommandBridge scriptEngine;
                if ((_owner = ownerRef.get()) == null || (scriptEngine = _owner.getScriptEngine()) == null)
                    return;
                ObjectMapper mapper = _owner.getJsonMapper();
                scriptEngine.executeScript(String.format("%s.apply(null,[%s,%s,\"\"])",
                        callbackName, NumberParser.toJson(added, mapper),
                        NumberParser.toJson(removed, mapper)));
            }
        }

        /**
         * Takes names from the head of foundServices and removes each one before resolving it, so
         * a later found event queues it again.
         */
        private class ResolveTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                String serviceName;
                NsdServiceInfo serviceInfo;

                while (!isCancelled()) {
                    synchronized (foundServices) {
                        Iterator<String> iterator = foundServices.keySet().iterator();
                        if (!iterator.hasNext())
                            return null;
                        serviceName = iterator.next();
                        serviceInfo = foundServices.get(serviceName);
                        foundServices.remove(serviceName);
                    }

                    try {
                        boolean changed = false;
                        ParamMap serviceData;

                        // When the platform info carries a host address, only TXT records are
                        // fetched, with empty data if none come back. Otherwise a full resolve is
                        // done, and a result missing service, address, text or IP is reported to
                        // the cache as lost.
                        InetAddress serviceAddr = serviceInfo.getHost();
                        if (serviceAddr != null && serviceAddr.getHostAddress() != null) {
                            MdnsResolver.Result result = MdnsResolver.lookupRecords(serviceName, serviceInfo.getServiceType(), 1000);
                            ParamMap data;
                            if (result == null || result.text == null || result.text.entries == null)
                                data = new ParamMap();
                            else
                                data = new ParamMap(result.text.entries);

                            List<String> addresses = new ArrayList<>(1);
                            addresses.add(serviceAddr.getHostAddress());
                            serviceData = ParamMap.of(serviceName, "name",
                                    serviceInfo.getServiceType(), "type",
                                    serviceAddr.getCanonicalHostName(), "hostname",
                                    "", "domain",
                                    addresses, "addresses",
                                    serviceInfo.getPort(), "port",
                                    data, "data");
                        } else {
                            MdnsResolver.Result result = MdnsResolver.resolveService(serviceName, serviceInfo.getServiceType(), 2000);
                            if (result == null || result.service == null || result.address == null || result.text == null || result.address.ipAddress == null) {
                                cache.update(serviceName, null);
                                continue;
                            }
                            List<String> addresses = new ArrayList<>(1);
                            addresses.add(result.address.ipAddress);
                            serviceData = ParamMap.of(serviceName, "name",
                                    serviceInfo.getServiceType(), "type",
                                    result.service.hostName, "hostname",
                                    "", "domain",
                                    addresses, "addresses",
                                    result.service.port, "port",
                                    new ParamMap(result.text.entries), "data");
                        }

                        // Results are kept only while discovery is STARTED. They are applied under
                        // the same discovery monitor that ServiceLostListener holds when removing,
                        // so a publish and a loss of one name do not interleave.
                        synchronized (ServiceDiscovery.this) {
                            if (state == DiscoveryState.STARTED) {
                                synchronized (resolvedByName) {
                                    ParamMap existing = resolvedByName.get(serviceName);
                                    // A known name sets changed. If port, hostname and addresses
                                    // all match, return ends the whole task, and onPostExecute
                                    // starts a new one if names remain.
                                    if (existing != null) {
                                        changed = true;
                                        if (existing.getInt("port", 0) == serviceInfo.getPort() &&
                                                existing.getString("hostname").equals(serviceData.getString("hostname")) &&
                                                existing.get("addresses").equals(serviceData.get("addresses")))
                                            return null;
                                    }
                                    resolvedByName.put(serviceName, serviceData);
                                }

                                synchronized (listeners) {
                                    for (ServiceListener listener : listeners.values()) {
                                        if (!listener.matches(serviceName))
                                            continue;
                                        // For a changed service, each matching listener gets a
                                        // removal and then an addition with the new data.
                                        if (changed)
                                            listener.sendRemoved(serviceData);
                                        listener.sendAdded(serviceData);
                                    }
                                }
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }

            /**
             * Runs on the main thread after the loop ends; clearing the field lets resolveNext
             * start another task for names queued in the meantime.
             */
            @Override
            protected void onPostExecute(Void obj) {
                resolveTask = null;
                resolveNext();
            }
        }
    }

    /**
     * Maps the three NsdManager failure constants to text; any other code gives "unknown error".
     */
    protected static String describeError(int errorCode) {
        switch (errorCode) {
            case NsdManager.FAILURE_ALREADY_ACTIVE:
                return "already active";
            case NsdManager.FAILURE_INTERNAL_ERROR:
                return "system internal error";
            case NsdManager.FAILURE_MAX_LIMIT:
                return "maximum limit reached";
            default:
                return "unknown error";
        }
    }
}
