/*
 * Bridges the native "cfnative" service-discovery engine to script callbacks for browsing and
 * publishing network services. Public enqueue methods turn requests into Operation objects on a
 * shared FIFO queue and call signalQueue; processQueue takes one operation per call and executes
 * it, or cancels it if it is already active, so enqueuing a running operation a second time stops
 * it. Executed operations are registered in browseOperations or publishOperations, and the reply
 * methods find them there by numeric id and pass results to the script through the project's event
 * dispatcher. A static State field tracks the engine across start(), initializationResult, stop()
 * and stopComplete, and address-change notifications pause and resume all registered operations.
 * The network lock is held whenever either registry is non-empty.
 */
package com.braririx.droidviewer.nativecode;

import android.os.Build;

import com.braririx.droidviewer.gui.GuiEventDispatcher;
import com.braririx.droidviewer.gui.GuiProject;
import com.braririx.droidviewer.network.NetworkLock;
import com.braririx.droidviewer.network.NetworkState;
import com.braririx.droidviewer.events.AlertDialogHelper;
import com.braririx.droidviewer.events.EventBus;
import com.braririx.droidviewer.util.Encodings;
import com.braririx.droidviewer.util.ParamMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * All members are static, so there is one engine, one queue and one pair of registries per
 * process; each collection is guarded by synchronizing on itself.
 */
public final class Bonjour{
    static
    {
        // Runs once when the class is first used, so the library is loaded before any native
        // method is called; a load failure surfaces as an error during class initialization.
        System.loadLibrary("cfnative");
    }
    /**
     * Incremented only inside enqueueStartBrowseOperation and enqueueStartPublishingOperation
     * while the queue lock is held, giving each new operation a distinct id that the reply methods
     * match against.
     */
    private static int nextOperationId = 1;
    /**
     * Lifecycle of the native engine: NOT_INITIALIZED or PAUSED_FOR_NETWORK_DOWN goes to
     * INITIALIZING in reinitialize, then to READY or FAILED in initializationResult; READY goes to
     * PAUSING_FOR_NETWORK_DOWN when the network drops and to PAUSED_FOR_NETWORK_DOWN in
     * stopComplete; READY or INITIALIZING goes to STOPPING in teardown and back to NOT_INITIALIZED
     * in stopComplete.
     */
    enum State
    {
        NOT_INITIALIZED,
        INITIALIZING,
        READY,
        PAUSING_FOR_NETWORK_DOWN,
        PAUSED_FOR_NETWORK_DOWN,
        FAILED,
        STOPPING
    }
    private static State state = State.NOT_INITIALIZED;
    /**
     * Operations waiting to be run, oldest first. An entry means "start" if the operation is
     * inactive when processQueue reaches it and "stop" if it is active.
     */
    private static final List<Operation> queue = new ArrayList<Operation>();
    /**
     * Browse operations that have executed and not been cancelled; the browse and resolve reply
     * methods search it by id, so an operation must be here before its replies can be delivered.
     */
    private static final List<BrowseOperation> browseOperations = new ArrayList<BrowseOperation>();
    /**
     * Publish operations that have executed and not been cancelled; publishServiceReply searches
     * it by id.
     */
    private static final List<PublishOperation> publishOperations = new ArrayList<PublishOperation>();

    /**
     * Last known connectivity, starting as true; networkMonitor updates it, and each execute reads
     * it to choose between starting native work now and leaving it pending.
     */
    private static boolean networkUp = true;
    public static boolean neverSetToTrueButWhoCares = false;
    /**
     * Default publish name, built once from device and project details in the PublishOperation
     * constructor and then reused for every later publish without a name.
     */
    private static String deviceName;

    public static void log(int level, String message)
    {
        // intentionally does nothing
    }

    // Holds the network lock while any browse or publish operation is registered, releases it otherwise
    private static void updateNetworkLock()
    {
        boolean lockNeeded = false;
        synchronized (publishOperations)
        {
            lockNeeded = !publishOperations.isEmpty();
        }

        synchronized (browseOperations)
        {
            // Runs after each add or remove on either registry, so the lock tracks whether any
            // browse or publish operation is still registered.
            if (lockNeeded || !browseOperations.isEmpty())
            {
                // The lock is created lazily on first need and then reused for the life of the
                // process.
                if (lock == null)
                    lock = NetworkState.getInstance().createLock("BonjourBrariRix", true);
                lock.acquire();
            }
            else if (lock != null)
                lock.release();
        }
    }

    /**
     * Re-subscribes retryTask to the reinitialize notification, removing it first so it is
     * registered only once. The native engine is started only from NOT_INITIALIZED or
     * PAUSED_FOR_NETWORK_DOWN; other states leave it alone.
     */
    private static void reinitialize()
    {
        EventBus.removeObserver(retryTask);
        EventBus.addObserver("ReinitializeBonjourNotification", null, retryTask, retryTask);

        if (state == State.NOT_INITIALIZED || state == State.PAUSED_FOR_NETWORK_DOWN)
        {
            state = State.INITIALIZING;
            // A nonzero return means start() failed at once, so the state falls back to
            // NOT_INITIALIZED and a later enqueue or retry can try again; on zero the outcome is
            // delivered through initializationResult.
            int result = start();
            if (result != 0)
                state = State.NOT_INITIALIZED;
        }
        if(neverSetToTrueButWhoCares) {
            processQueue();
            browseServiceReply(0, 0, false, "", "", "");
        }
    }

    /**
     * Ends the INITIALIZING step. A nonzero error leaves the state FAILED, from which neither
     * reinitialize nor retryTask restarts the engine, so queued operations stay queued.
     */
    public static void initializationResult(int error)
    {
        if (error != 0)
            state = State.FAILED;
        else
        {
            state = State.READY;
            // After a restart, operations registered before the pause are still in the registries
            // but their native work was stopped; a NetworkStateOperation brings them into line
            // with networkUp. For example, with one browse registered and the network up, it calls
            // startBrowse on that browse.
            if (!networkUp || !browseOperations.isEmpty() || !publishOperations.isEmpty())
                enqueue(new NetworkStateOperation(networkUp));
            // Removing before adding keeps networkMonitor subscribed once to address changes, even
            // if initialization completes more than once.
            EventBus.removeObserver(networkMonitor);
            EventBus.addObserver("localIPAddressUpdated", null, networkMonitor, networkMonitor);
            synchronized (queue)
            {
                // enqueue only signals while READY, so work queued during startup would otherwise
                // never be processed.
                if (!queue.isEmpty())
                    signalQueue();
            }
        }
    }

    /**
     * Unsubscribes both observers first so a network change or retry cannot restart the engine
     * during shutdown. Only a running or starting engine is stopped; stopComplete then sets
     * NOT_INITIALIZED.
     */
    public static void teardown()
    {
        EventBus.removeObserver(networkMonitor);
        EventBus.removeObserver(retryTask);

        if (state == State.READY || state == State.INITIALIZING)
        {
            state = State.STOPPING;
            stop();
        }
    }

    /**
     * Tells a network pause apart from a teardown. If the network came back while the pause was in
     * progress, the notification makes retryTask call reinitialize, which restarts from
     * PAUSED_FOR_NETWORK_DOWN.
     */
    public static void stopComplete()
    {
        if (state == State.PAUSING_FOR_NETWORK_DOWN)
        {
            state = State.PAUSED_FOR_NETWORK_DOWN;
            if (networkUp)
                EventBus.postNotification("ReinitializeBonjourNotification", null, null);
        }
        else
            state = State.NOT_INITIALIZED;
    }


    /**
     * Handles exactly one queued operation per call. The operation is removed under the queue lock
     * but run outside it, so the queue lock is not held during native calls and script callbacks.
     */
    public static void processQueue()
    {
        Operation operation;
        boolean hasMore;

        synchronized (queue)
        {
            operation = queue.isEmpty() ? null : queue.remove(0);

            hasMore = !queue.isEmpty();
        }

        if (operation != null)
        {
            try
            {
                // Active means the operation was already executed, so this entry is a stop request
                // queued by enqueueStopBrowseOperation or enqueueStopPublishingOperation.
                if (operation.isActive())
                    operation.cancel();
                else
                    operation.execute();
            }
            catch (Exception e)
            {
            }
        }

        // Re-signals while items remain, so each queued operation is handled in its own call.
        // Exceptions from an operation are swallowed above so the rest of the queue still runs.
        if (hasMore)
            signalQueue();
    }

    /**
     * Returns true when the reply changed something: an error was reported (which cancels the
     * browse), a new result was added, or a result was removed. It returns false for an unknown
     * id, a repeated add of the same name, type and domain, or an exception.
     */
    public static boolean browseServiceReply(int operationId, int error, boolean isAdd, String regType, String name, String replyDomain)
    {
        boolean processed = false;

        try
        {
            synchronized (browseOperations)
            {
                for (BrowseOperation browseOp : browseOperations)
                {
                    if (operationId == browseOp.getId())
                    {
                        if (error != 0)
                        {
                            browseOp.reportErrorCode(error);
                            processed = true;
                        }
                        else if (isAdd)
                            processed = browseOp.addResult(name, regType, replyDomain);
                        else
                        {
                            browseOp.removeResult(name, regType, replyDomain);
                            processed = true;
                        }

                        break;
                    }
                }
            }
        }
        catch (Exception dontCare)
        {
        }

        return processed;
    }

    /**
     * Attaches a native resolve handle to the result entry with the same name, type and domain, so
     * that resolveServiceReply can later find the entry by that handle. If no entry matches, the
     * handle is not recorded.
     */
    public static void resolveServiceStart(int operationId, String type, String name, String domain, long resRef)
    {
        try
        {
            synchronized (browseOperations)
            {
                for (BrowseOperation operation : browseOperations)
                {
                    if (operationId == operation.getId())
                    {
                        operation.setResolutionRef(name, type, domain, resRef);
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * An error cancels the whole browse through reportErrorCode, not only the one service being
     * resolved; otherwise onResolved finds the result by resRef.
     */
    public static void resolveServiceReply(int operationId, long resRef, int error, String fullname, int port, byte[] text, long addrResRef, boolean isComplete)
    {
        try
        {
            synchronized (browseOperations)
            {
                for (BrowseOperation operation : browseOperations)
                {
                    if (operationId != operation.getId())
                        continue;

                    if (error != 0)
                        operation.reportErrorCode(error);
                    else
                        operation.onResolved(resRef, fullname, port, text, addrResRef, isComplete);

                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * An error cancels the whole browse; otherwise the address is added to the result that owns
     * addrResRef.
     */
    public static void resolveAddressReply(int operationId, long addrResRef, int error, String addrStr, int flags, boolean isComplete)
    {
        try
        {
            synchronized (browseOperations)
            {
                for (BrowseOperation operation : browseOperations)
                {
                    if (operationId != operation.getId())
                        continue;

                    if (error != 0)
                        operation.reportErrorCode(error);
                    else
                        operation.onAddressResolved(addrResRef, addrStr, isComplete);

                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * An error reports the failure to the script and cancels the publish; success records the
     * native handle and the name actually registered.
     */
    public static void publishServiceReply(int operationId, long resRef, int error, String replyDomain)
    {
        try
        {
            synchronized (publishOperations)
            {
                for (PublishOperation operation : publishOperations)
                {
                    if (operationId != operation.getId())
                        continue;

                    if (error != 0)
                        operation.reportErrorCode(error);
                    else
                        operation.handlePublished(resRef, replyDomain);

                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * enqueueStart and enqueueStop callers hold the queue lock around this call. From
     * NOT_INITIALIZED it starts the engine instead of signalling, and the queue is drained after
     * initializationResult; in states other than NOT_INITIALIZED and READY the operation just
     * waits.
     */
    private static void enqueue(Operation operation)
    {
        queue.add(operation);

        if (state == State.NOT_INITIALIZED)
            reinitialize();
        else if (state == State.READY)
            signalQueue();
    }

    /**
     * Browses are deduplicated by service type and domain. A matching queued entry that is active
     * is a pending stop, so removing it keeps the running browse alive; an inactive match is
     * already a pending start. A browse that is already registered is left as is; otherwise a new
     * one gets the next id.
     */
    public static void enqueueStartBrowseOperation(String type, String domain, String callback, GuiProject project)
    {
        synchronized (queue)
        {
            for (Operation operation : queue)
            {
                if (operation instanceof BrowseOperation)
                {
                    BrowseOperation browseOp = (BrowseOperation) operation;
                    if (browseOp.getServiceType().equals(type) && browseOp.getDomain().equals(domain))
                    {
                        if (browseOp.isActive())
                            queue.remove(browseOp);
                        return;
                    }
                }
            }
            synchronized (browseOperations)
            {
                for (BrowseOperation browseOp : browseOperations)
                {
                    if (browseOp.getServiceType().equals(type) && browseOp.getDomain().equals(domain))
                        return;
                }
            }

            enqueue(new BrowseOperation(project, callback, nextOperationId++, type, domain));
        }
    }

    /**
     * Does nothing before the engine has ever started. A queued inactive match is a start that has
     * not run yet, so removing it stops the browse before it begins; a queued active match is
     * already a stop. A registered browse is enqueued again, and processQueue then sees it active
     * and cancels it.
     */
    public static void enqueueStopBrowseOperation(String type, String domain)
    {
        if (state != State.NOT_INITIALIZED)
        {
            synchronized (queue)
            {
                for (Operation operation : queue)
                {
                    if (operation instanceof BrowseOperation)
                    {
                        BrowseOperation browseOp = (BrowseOperation) operation;
                        if (browseOp.getServiceType().equals(type) && browseOp.getDomain().equals(domain))
                        {
                            if (!browseOp.isActive())
                                queue.remove(browseOp);

                            return;
                        }
                    }
                }
                synchronized (browseOperations)
                {
                    for (BrowseOperation browseOp : browseOperations)
                    {
                        if (browseOp.getServiceType().equals(type) && browseOp.getDomain().equals(domain))
                        {
                            enqueue(browseOp);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The publish name is stored in the operation's domain field, so deduplication compares that
     * field with name. For example, with name "" the key is type plus "", even though the
     * published name becomes the device name.
     */
    public static void enqueueStartPublishingOperation(String type, String name, int port, Map<String, Object> params,
                                                       String callback, GuiProject project)
    {
        synchronized (queue)
        {
            for (Operation operation : queue)
            {
                if (operation instanceof PublishOperation)
                {
                    PublishOperation pubOp = (PublishOperation) operation;
                    if (pubOp.getServiceType().equals(type) && pubOp.getDomain().equals(name))
                    {
                        if (pubOp.isActive())
                            queue.remove(pubOp);
                        return;
                    }
                }
            }
            synchronized (publishOperations)
            {
                for (PublishOperation pubOp : publishOperations)
                {
                    if (pubOp.getServiceType().equals(type) && pubOp.getDomain().equals(name))
                        return;
                }
            }

            // The port is stored in the operation's flags field and passed to startPublishing as
            // its port argument; params is encoded into a TXT record in the constructor.
            enqueue(new PublishOperation(project, callback, nextOperationId++, type, name, port, params));
        }
    }

    /**
     * Matches on type and the requested name in the same way as the start method: it drops a
     * publish that has not run yet, or enqueues a registered one again so processQueue cancels it.
     */
    public static void enqueueStopPublishingOperation(String type, String name)
    {
        if (state != State.NOT_INITIALIZED)
        {
            synchronized (queue)
            {
                for (Operation operation : queue)
                {
                    if (operation instanceof PublishOperation)
                    {
                        PublishOperation pubOp = (PublishOperation) operation;
                        if (pubOp.getServiceType().equals(type) && pubOp.getDomain().equals(name))
                        {
                            if (!pubOp.isActive())
                                queue.remove(pubOp);

                            return;
                        }
                    }
                }
                synchronized (publishOperations)
                {
                    for (PublishOperation pubOp : publishOperations)
                    {
                        if (pubOp.getServiceType().equals(type) && pubOp.getDomain().equals(name))
                        {
                            enqueue(pubOp);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Zero means startup began and its result arrives through initializationResult; reinitialize
     * treats any other value as failure.
     */
    private static native int start();

    /**
     * Completion is reported through stopComplete, which finishes either a teardown or a network
     * pause.
     */
    private static native void stop();

    /**
     * Returns a native handle for the browse; callers treat 0 as "not started", which leaves the
     * operation pending.
     */
    public native static long startLookup(int operationId, String type, String domain) throws BonjourException;

    /**
     * Returns a native handle for the registration; 0 leaves the publish pending.
     */
    public native static long startPublishing(int operationId, String type, String name, int port, byte[] txtRecord) throws BonjourException;

    /**
     * Takes a handle from startLookup, startPublishing, or one recorded by the resolve replies.
     */
    public native static void stopNativeOperation(long ref);

    /**
     * Called whenever queued work is ready to run; processQueue calls it again while items remain.
     */
    private static native void signalQueue();

    /**
     * Reads TXT record bytes: each entry is one length byte followed by that many bytes. Entries
     * of length zero or without '=' are skipped, and "a=" gives an empty value. A null record
     * yields an empty map; a truncated record throws inside the try and keeps the entries parsed
     * so far.
     */
    private static ParamMap parseTxtRecord(byte[] record)
    {
        ParamMap data = new ParamMap();

        if (record != null)
        {
            try
            {
                int i, recLen = record.length;

                for (i = 0; i < recLen;)
                {
                    int startIndex = i + 1;
                    // Masking turns the signed byte into 0..255, so a length byte of 200 is read
                    // as 200 rather than -56.
                    int recSize = record[i] & 0xFF;
                    if (recSize != 0)
                    {
                        int separatorIndex;
                        for (separatorIndex = 0; separatorIndex != recSize; ++separatorIndex)
                        {
                            if (record[startIndex + separatorIndex] == '=')
                                break;
                        }

                        if (separatorIndex != recSize)
                        {
                            String key = (new String(record, startIndex, separatorIndex, Encodings.KEY_CHARSET));

                            int valueIndex = separatorIndex + 1;
                            String value = "";

                            if (valueIndex < recSize)
                                value = new String(record, startIndex + valueIndex, recSize - valueIndex, Encodings.VALUE_CHARSET);

                            data.put(key, value);
                        }
                        // Together with the ++i below, this moves i to the next length byte.
                        // Example: at i=0 with recSize 5, startIndex is 1 and i ends at 6.
                        i = startIndex + recSize - 1;
                    }
                    ++i;
                }
            }
            catch (Exception e)
            {
            }
        }

        return data;
    }

    /**
     * Writes each String-valued entry as a length byte, the key, '=' and the value, in map
     * iteration order. The value is cut so that the entry fits in 255 bytes: a 1-byte key with a
     * 300-byte value keeps 253 value bytes and writes length 255. Keys of 255 bytes or more, and
     * non-String values, are skipped. An empty map gives an empty array, an IOException gives
     * null, and a null map throws because only IOException is caught.
     */
    private static byte[] encodeTxtRecord(Map<String, Object> data)
    {
        byte[] result = null;

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(256);
            Object value;
            byte[] keyBytes, valBytes;
            for (Map.Entry<String, Object> entry : data.entrySet())
            {
                value = entry.getValue();
                valBytes = null;

                keyBytes = entry.getKey().getBytes(Encodings.KEY_CHARSET);
                if (keyBytes.length >= 255)
                    continue;

                int remaining = 255 - keyBytes.length - 1;
                if (value instanceof String)
                    valBytes = ((String) value).getBytes(Encodings.VALUE_CHARSET);

                if (valBytes != null)
                {
                    int record_length = Math.min(valBytes.length, remaining) + keyBytes.length + 1;
                    out.write(record_length);
                    out.write(keyBytes);
                    out.write('=');
                    out.write(valBytes, 0, Math.min(valBytes.length, remaining));
                }
            }

            result = out.toByteArray();

        }
        catch (IOException e)
        {
        }

        return result;
    }

    /**
     * Shared state for queued work. reference is the native handle, with 0 meaning none. pending
     * is true while no native work is running and must be started. active tells processQueue
     * whether a queued entry means execute or cancel.
     */
    public static abstract class Operation
    {
        protected final GuiProject session;
        protected final String callbackName;
        protected final int id;
        protected final String serviceType;
        protected final String domain;
        protected long reference;

        protected boolean pending = true;
        protected boolean active;

        public Operation(GuiProject session, String callback, int id, String serviceType, String domain)
        {
            this.session = session;
            this.callbackName = callback;
            this.id = id;
            this.serviceType = serviceType;
            this.domain = domain;
        }

        public final boolean isActive()
        {
            return active;
        }

        public final int getId()
        {
            return id;
        }

        public final String getServiceType()
        {
            return serviceType;
        }

        public final String getDomain()
        {
            return domain;
        }

        abstract void execute();

        abstract void cancel();
    }

    public static final class BrowseOperation extends Operation
    {
        /**
         * One map per discovered service, holding name, type and domain. While a resolve is
         * running it also holds resolutionRef and addrResolutionRef handles; once resolved it
         * holds hostname, port, parsed TXT data and addresses.
         */
        private final List<ParamMap> results = new ArrayList<ParamMap>();

        public BrowseOperation(GuiProject session, String callback, int id, String serviceType, String domain)
        {
            super(session, callback, id, serviceType, domain);
        }

        @Override
        public final String toString()
        {
            return super.toString();
        }

        /**
         * Starts the native lookup only while pending, and passes null for an empty domain. On
         * BonjourException the browse is unregistered without notifying the script, and it stays
         * pending. NetworkStateOperation calls this while holding the browseOperations lock; the
         * nested synchronized block re-enters that monitor.
         */
        final boolean startBrowse()
        {
            if (pending)
            {
                try
                {
                    reference = startLookup(id, serviceType, domain.isEmpty() ? null : domain);
                }
                catch (BonjourException e)
                {
                    synchronized (browseOperations)
                    {
                        browseOperations.remove(this);
                        updateNetworkLock();
                    }
                }
            }

            // A nonzero handle marks the lookup as running; the return value becomes active in
            // execute.
            pending = (reference == 0);
            return !pending;
        }

        @Override
        public final void execute()
        {
            if (!active)
            {
                synchronized (browseOperations)
                {
                    browseOperations.add(this);
                    updateNetworkLock();
                }

                if (networkUp)
                    active = startBrowse();
                else
                {
                    active = true;
                    pending = true;
                }
            }
        }

        /**
         * Stops native work but keeps the operation registered, so NetworkStateOperation can
         * restart it later. Every result is removed first, which stops its resolves and reports
         * each removal to the script; a copy is iterated because removeResult changes the list.
         * Leaving pending true lets startBrowse run again.
         */
        final void stopLookup()
        {
            if (!pending)
            {
                try
                {
                    List<ParamMap> resultsCopy = new ArrayList<ParamMap>(results);

                    for (ParamMap result : resultsCopy)
                    {
                        removeResult(result.getString("name"), result.getString("type"), result.getString("domain"));
                    }
                    if (reference != 0)
                    {
                        stopNativeOperation(reference);
                        reference = 0L;
                    }
                }
                catch (Exception e)
                {
                }
                pending = true;
            }
        }

        /**
         * Full stop: the native lookup and its results are stopped, the browse leaves the registry
         * so replies with its id are ignored, and the script callback is unregistered.
         */
        @Override
        public final void cancel()
        {
            stopLookup();
            synchronized (browseOperations)
            {
                browseOperations.remove(this);
                updateNetworkLock();
            }

            GuiEventDispatcher eventDispatcher = session.getEventDispatcher();
            if (eventDispatcher != null)
                eventDispatcher.removeCallback(callbackName);
        }

        /**
         * Rejects a service already listed under the same name, type and domain and returns false.
         * Adding does not notify the script; the script is notified only after resolution, in
         * notifyResolved.
         */
        public final boolean addResult(String name, String type, String domain)
        {
            for (ParamMap result : results)
            {
                if (name.equals(result.getString("name")) && type.equals(result.getString("type")) && domain.equals(result.getString("domain")))
                    return false;
            }

            ParamMap result = ParamMap.fromValuesAndKeys(name, "name", type, "type", domain, "domain");
            results.add(result);
            return true;
        }

        /**
         * Stops any address or service resolve still running for the entry, then sends the removed
         * entry to the callback in the second array, as in name.apply(null, [[], [entry], 0]).
         */
        public final void removeResult(String name, String type, String domain)
        {
            ParamMap result = null;

            for (ParamMap check : results)
            {
                if (name.equals(check.getString("name")) && type.equals(check.getString("type")) && domain.equals(check.getString("domain")))
                {
                    results.remove(check);
                    result = check;
                    break;
                }
            }

            if (result != null)
            {
                Long ref = (Long) result.get("addrResolutionRef");
                if (ref != null)
                {
                    stopNativeOperation(ref);
                    result.remove("addrResolutionRef");
                }

                ref = (Long) result.get("resolutionRef");
                if (ref != null)
                {
                    stopNativeOperation(ref);
                    result.remove("resolutionRef");
                }

                // notify the callback of the removal
                if (session != null)
                {
                    GuiEventDispatcher eventDispatcher = session.getEventDispatcher();
                    if (eventDispatcher != null)
                        eventDispatcher.executeScript(String.format("%s.apply(null,[[],[%s],0])", callbackName, Encodings.toJson(result,
                                session.getObjectMapper())));
                }
            }
        }

        /**
         * Only the first entry with the same name, type and domain gets the handle, which
         * onResolved later uses to find it.
         */
        public final void setResolutionRef(String name, String type, String domain, long ref)
        {
            for (ParamMap result : results)
            {
                if (name.equals(result.getString("name")) && type.equals(result.getString("type")) && domain.equals(result.getString("domain")))
                {
                    result.put("resolutionRef", ref);
                    break;
                }
            }
        }

        /**
         * Matches the entry by resolve handle rather than by name. Hostname, port and TXT data are
         * overwritten, and addresses is reset to an empty list on each reply. A new address handle
         * replaces any earlier one, stopping the earlier one first.
         */
        public final void onResolved(long ref, String fullname, int port, byte[] text, long addrRef, boolean isComplete)
        {
            for (ParamMap result : results)
            {
                Long resolveRef = (Long) result.get("resolutionRef");
                if (resolveRef != null && resolveRef.longValue() == ref)
                {
                    result.put("hostname", fullname);
                    result.put("port", port);
                    result.put("data", parseTxtRecord(text));

                    if (addrRef != 0)
                    {
                        if (result.get("addrResolutionRef") != null)
                            stopNativeOperation((Long) result.get("addrResolutionRef"));

                        result.put("addrResolutionRef", addrRef);
                    }

                    List<String> addresses = new ArrayList<String>(1);
                    result.put("addresses", addresses);

                    // A reply with isComplete false is treated as the last one: the resolve handle
                    // is dropped from the entry, and the entry is sent at once unless an address
                    // resolve is still running. For example, with addrRef 0 the script receives
                    // the entry with an empty addresses list.
                    if (!isComplete)
                        result.remove("resolutionRef");

                    if (!isComplete && result.get("addrResolutionRef") == null)
                        notifyResolved(result);

                    break;
                }
            }
        }

        /**
         * Adds each non-empty address to the list that onResolved created. When isComplete is
         * false the address resolve is treated as finished: its handle is stopped and removed, and
         * the entry is sent to the script with all addresses gathered so far.
         */
        public final void onAddressResolved(long ref, String addr, boolean isComplete)
        {
            for (ParamMap result : results)
            {
                Long addrResRef = (Long) result.get("addrResolutionRef");
                if (addrResRef != null && addrResRef.longValue() == ref)
                {
                    if (addr != null && !addr.isEmpty())
                    {
                        List<?> result_addresses = (List<?>) result.get("addresses");
                        ((List<Object>) result_addresses).add(addr);
                    }

                    if (!isComplete)
                    {
                        stopNativeOperation(ref);
                        result.remove("addrResolutionRef");
                        notifyResolved(result);
                    }
                }
            }
        }

        /**
         * Sends the entry to the callback in the first array, as in name.apply(null, [[entry], [],
         * 0]), encoded as JSON with the project's object mapper.
         */
        private void notifyResolved(ParamMap result)
        {
            GuiEventDispatcher eventDispatcher = session.getEventDispatcher();
            if (eventDispatcher != null)
                eventDispatcher.executeScript(String.format("%s.apply(null,[[%s],[],0])", callbackName, Encodings.toJson(result,
                        session.getObjectMapper())));
        }

        /**
         * Sends the error message as the callback's third argument with both arrays empty, then
         * cancels the browse; nothing is sent or cancelled when session is null.
         */
        public final void reportErrorCode(int errorCode)
        {
            if (session != null)
            {
                GuiEventDispatcher eventDispatcher = session.getEventDispatcher();
                if (eventDispatcher != null)
                {
                    ObjectMapper mapper = session.getObjectMapper();
                    eventDispatcher.executeScript(String.format("%s.apply(null,[[],[],%s])", callbackName,
                            Encodings.toJson(BonjourException.errorMessage(errorCode), mapper)));
                }
                cancel();
            }
        }
    }

    public static final class PublishOperation extends Operation
    {
        /**
         * The name actually used for registration: it may be the device name when none was
         * requested, and handlePublished replaces it with the name the engine reports.
         */
        private String serviceName;
        /**
         * Holds the port given to enqueueStartPublishingOperation.
         */
        private final int flags;
        private byte[] txtRecord;

        public PublishOperation(GuiProject session, String callback, int id, String serviceType, String serviceName,
                                int flags, Map<String, Object> txtRecord)
        {
            super(session, callback, id, serviceType, serviceName);
            this.flags = flags;

            this.txtRecord = encodeTxtRecord(txtRecord);

            // With no name requested, a default is built once per process as manufacturer, model
            // and project name, such as "Maker Phone 2 - Demo", and cached in deviceName. Later
            // default-named publishes reuse the first project's name. If every part is empty, a
            // null name is passed to startPublishing.
            if (serviceName == null || serviceName.isEmpty())
            {
                if (deviceName == null)
                {
                    StringBuilder sb = new StringBuilder(64);
                    String s = Build.MANUFACTURER;
                    if (s != null && !s.isEmpty())
                        sb.append(Build.MANUFACTURER);
                    s = Build.MODEL;
                    if (s != null && !s.isEmpty())
                    {
                        if (sb.length() > 0)
                            sb.append(' ');
                        sb.append(s);
                    }
                    s = session.getName();
                    if (s != null && !s.isEmpty())
                    {
                        if (sb.length() > 0)
                            sb.append(" - ");
                        sb.append(s);
                    }

                    deviceName = sb.toString();
                }

                if (!deviceName.isEmpty())
                    serviceName = deviceName;
                else
                    serviceName = null;
            }
            this.serviceName = serviceName;
        }

        @Override
        public final String toString()
        {
            return super.toString();
        }

        /**
         * Registers only when there is no native handle yet. On BonjourException the script is
         * told of the failure and the publish is removed from the registry, and the method returns
         * false.
         */
        final boolean publish()
        {
            if (reference == 0)
            {
                try
                {
                    reference = startPublishing(id, serviceType, serviceName, flags, txtRecord);
                }
                catch (BonjourException e)
                {
                    reportError(e.getMessage());
                    synchronized (publishOperations)
                    {
                        publishOperations.remove(this);
                        updateNetworkLock();
                        return false;
                    }
                }
            }

            pending = (reference == 0);
            return !pending;
        }

        @Override
        final void execute()
        {
            active = true;
            synchronized (publishOperations)
            {
                publishOperations.add(this);
                updateNetworkLock();
            }

            if (networkUp)
                publish();
        }

        /**
         * Withdraws the registration but keeps the operation registered, so it can be published
         * again after the network returns.
         */
        final void unpublish()
        {
            if (!pending)
            {
                stopNativeOperation(reference);
                reference = 0;
                pending = true;
            }
        }

        @Override
        final void cancel()
        {
            unpublish();
            active = false;
            synchronized (publishOperations)
            {
                publishOperations.remove(this);
                updateNetworkLock();
            }

            GuiEventDispatcher eventDispatcher = session.getEventDispatcher();
            if (eventDispatcher != null)
                eventDispatcher.removeCallback(callbackName);
        }

        /**
         * Stores the native handle and the name actually registered, which may differ from the
         * requested one. The callback receives [type, name, port, true, null].
         */
        public final void handlePublished(long ref, String name)
        {
            reference = ref;
            serviceName = name;
            if (session != null)
            {
                GuiEventDispatcher eventDispatcher = session.getEventDispatcher();
                if (eventDispatcher != null)
                {
                    ObjectMapper mapper = session.getObjectMapper();
                    eventDispatcher.executeScript(String.format("%s.apply(null,[%s,%s,%d,true,null])", callbackName,
                            Encodings.toJson(serviceType, mapper), Encodings.toJson(name, mapper), flags));
                }
            }
        }

        /**
         * The callback receives [type, requested name, port, false, message], and the publish is
         * then cancelled.
         */
        private void reportError(String error)
        {
            if (session != null)
            {
                GuiEventDispatcher eventDispatcher = session.getEventDispatcher();
                if (eventDispatcher != null)
                {
                    ObjectMapper mapper = session.getObjectMapper();
                    eventDispatcher.executeScript(String.format("%s.apply(null,[%s,%s,%d,false,%s])", callbackName,
                            Encodings.toJson(serviceType, mapper), Encodings.toJson(domain, mapper), flags,
                            Encodings.toJson(error, mapper)));
                }
            }
            cancel();
        }

        public final void reportErrorCode(int errorCode)
        {
            reportError(BonjourException.errorMessage(errorCode));
        }
    }

    /**
     * Carries one connectivity snapshot through the queue so registered operations are paused or
     * resumed in order with other queued work. It is never registered and never active, so
     * processQueue always executes it and cancel has nothing to undo.
     */
    public static final class NetworkStateOperation extends Operation
    {
        /**
         * Shadows the outer static networkUp with the value captured when the operation was
         * created.
         */
        private boolean networkUp;

        public NetworkStateOperation(Boolean state)
        {
            super(null, "", -1, "", "");
            networkUp = state;
        }

        @Override
        final void execute()
        {
            synchronized (browseOperations)
            {
                // Iterates over copies because startBrowse or publish may remove a failing
                // operation from the registry during the loop.
                for (BrowseOperation op : new ArrayList<BrowseOperation>(browseOperations))
                {
                    if (networkUp)
                        op.startBrowse();
                    else
                        op.stopLookup();
                }
            }
            synchronized (publishOperations)
            {
                for (PublishOperation op : new ArrayList<PublishOperation>(publishOperations))
                {
                    if (networkUp)
                        op.publish();
                    else
                        op.unpublish();
                }
            }

            // When the network returns from a pause, the engine is started directly. When the
            // network drops while READY, the engine moves to PAUSING_FOR_NETWORK_DOWN and stops,
            // and stopComplete then marks it paused.
            if (networkUp)
            {
                if (state == State.PAUSED_FOR_NETWORK_DOWN)
                    start();
            }
            else
            {
                if (state == State.READY)
                {
                    state = State.PAUSING_FOR_NETWORK_DOWN;
                    stop();
                }
            }
        }

        @Override
        final void cancel()
        {
        }
    }

    /**
     * Runs on the reinitialize notification, and restarts the engine only when it is stopped or
     * paused and at least one browse or publish is still registered.
     */
    private static final AlertDialogHelper retryTask = new AlertDialogHelper()
    {
        @Override
        public final void run()
        {
            if (state == State.NOT_INITIALIZED || state == State.PAUSED_FOR_NETWORK_DOWN)
            {
                if (!browseOperations.isEmpty() || !publishOperations.isEmpty())
                    reinitialize();
            }
        }
    };

    /**
     * Treats the network as up when either the IPv4 or the IPv6 address string is non-empty. Going
     * up sets networkUp and, from a pause, restarts the engine, whose initializationResult then
     * resumes the registered operations. Going down only queues NetworkStateOperation(false) while
     * READY; in other states the new value is just recorded.
     */
    private static final AlertDialogHelper networkMonitor = new AlertDialogHelper()
    {
        @Override
        public final void run()
        {
            ParamMap n = (ParamMap) getNotification().getUserInfo();
            boolean newState = (!n.getString("ipv4address").isEmpty() || !n.getString("ipv6address").isEmpty());

            if (networkUp != newState)
            {
                boolean doEnqueue = false;
                if (!networkUp)
                {
                    networkUp = true;
                    if (state == State.PAUSED_FOR_NETWORK_DOWN)
                        reinitialize();
                }
                else
                    doEnqueue = (state == State.READY);

                if (doEnqueue)
                {
                    networkUp = newState;
                    enqueue(new NetworkStateOperation(newState));
                }
                else
                    networkUp = newState;
            }
        }
    };

    /**
     * Shared by all operations; updateNetworkLock creates, acquires and releases it while holding
     * the browseOperations lock.
     */
    private static NetworkLock lock = null;
}
