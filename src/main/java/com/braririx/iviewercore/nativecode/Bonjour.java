/*
 * Keeps a queue of DNS-SD (Bonjour) browse and publish requests, runs them one at a time through a
 * native library, and reports results to script callbacks. The enqueue methods place operations in
 * a shared queue, and processQueue takes one per call, performing it if inactive or cancelling it
 * if active. Performed operations sit in browseOperations or publishOperations, and native replies
 * find them there by id. The static state field tracks the native engine's life cycle: enqueue
 * starts it when needed, initializationResult and stopComplete record native outcomes, and
 * NetworkChangeOperation suspends or resumes every registered operation.
 */
package com.braririx.iviewercore.nativecode;

import android.os.Build;

import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.net.NetworkMonitor;
import com.braririx.iviewercore.net.WifiLockHolder;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Native interface to Bonjour
 */
public final class Bonjour {
  /**
   * Source of operation ids. Native replies carry the id back, and it is the only key used to find
   * the matching operation.
   */
  private static int nextOperationId = 1;
  private static String defaultServiceName;
  /**
   * Moves from NOT_INITIALIZED to INITIALIZING in reinitialize, then to READY or FAILED in
   * initializationResult, and back to NOT_INITIALIZED or PAUSED_FOR_NETWORK_DOWN in stopComplete.
   */
  static Bonjour.BonjourState state = Bonjour.BonjourState.NOT_INITIALIZED;
  /**
   * Pending work, guarded by its own monitor. An entry that is not yet active is a pending start;
   * an entry that is already active is a pending stop, because processQueue cancels active
   * operations.
   */
  private static final List<BonjourOperation> queue = new ArrayList();
  /**
   * Browse operations that have been performed and not cancelled. Native browse and resolve
   * replies search this list by id.
   */
  static final List<BrowseOperation> browseOperations = new ArrayList();
  /**
   * Publish operations that have been performed and not cancelled. Native publish replies search
   * this list by id.
   */
  static final List<PublishOperation> publishOperations = new ArrayList();
  /**
   * Created lazily by updateMulticastLock. It is held while either registry is non-empty.
   */
  private static WifiLockHolder multicastLock;
  /**
   * When false, performed operations are registered but no native lookup or registration is
   * started. A NetworkChangeOperation then carries the same flag to suspend them.
   */
  static boolean notificationsEnabled = true;
  public static boolean neverSetToTrueButWhoCares = false;

  /**
   * Subscribed to "ReinitializeBonjourNotification" in reinitialize. stopComplete posts that
   * notification after a network-down pause.
   */
  private static final EventRunnable reinitListener = new BonjourRetryTask();
  /**
   * Subscribed to "localIPAddressUpdated" once initialization succeeds.
   */
  private static final EventRunnable ipListener = new NetworkChangeTask();

  /* native */
  public static native long startLookup(int id, String serviceType, String domain) throws BonjourException;

  /* native */
  public static native void stopNativeOperation(long nativeOpRef);

  /* native */
  public static native long startPublishing(int id, String serviceType, String serviceName, int port, byte[] data) throws BonjourException;

  /* native */
  private static native void signalQueue();

  /* native */
  private static native int start();

  /* native */
  private static native void stop();

  /**
   * Receives the result of the native start; zero means success. On success, a
   * NetworkChangeOperation is queued ahead of pending work if operations already exist or
   * notifications are off, so their native state matches the flag. The listener is unregistered
   * before subscribing so that repeated initializations do not add it twice.
   */
  public static void initializationResult(int errorCode) {
    if (errorCode != 0) {
      state = Bonjour.BonjourState.FAILED;
    } else {
      state = Bonjour.BonjourState.READY;
      if (!notificationsEnabled || !browseOperations.isEmpty() || !publishOperations.isEmpty())
        enqueue(new Bonjour.NetworkChangeOperation(notificationsEnabled));
      EventBus.unregister(ipListener);
      EventBus.subscribe("localIPAddressUpdated", null, ipListener, ipListener);
      // Work may have been queued while INITIALIZING. enqueue does not signal in that state, so
      // the backlog is kicked off here.
      synchronized (queue) {
        if (!queue.isEmpty())
          signalQueue();
      }
    }
  }

  /**
   * Starts the native engine only from NOT_INITIALIZED or PAUSED_FOR_NETWORK_DOWN, so a call
   * during INITIALIZING or READY only refreshes the subscription. A non-zero synchronous return
   * puts the state back to NOT_INITIALIZED, so the next enqueue tries again. Otherwise the outcome
   * arrives later through initializationResult.
   */
  static void reinitialize() {
    EventBus.unregister(reinitListener);
    EventBus.subscribe("ReinitializeBonjourNotification", null, reinitListener, reinitListener);
    if ((state == Bonjour.BonjourState.NOT_INITIALIZED) || (state == Bonjour.BonjourState.PAUSED_FOR_NETWORK_DOWN)) {
      state = Bonjour.BonjourState.INITIALIZING;
      int errorCode = start();
      if (errorCode != 0)
        state = Bonjour.BonjourState.NOT_INITIALIZED;
    }

    if (neverSetToTrueButWhoCares) {
      processQueue();
      browseServiceReply(0, 0, false, "", "", "");
    }
  }

  /**
   * A matching queued publish that is active is a pending stop. Removing it leaves the
   * registration running, which satisfies the start. A matching queued publish that is inactive is
   * already a pending start, so nothing is added. A match in publishOperations means it is already
   * published. Only when no match exists is a new operation queued. Matching compares the
   * requested service name with getDomain, since PublishOperation stores that name as its domain.
   */
  public static void enqueueStartPublishingOperation(String serviceType, String serviceName, int port, Map<String, Object> txtRecord, String callback, GuiViewer guiViewer) {
    synchronized (queue) {
      for(Iterator<BonjourOperation> queueIterator = queue.iterator(); queueIterator.hasNext(); ) {
        BonjourOperation op = queueIterator.next();
        if (op instanceof Bonjour.PublishOperation) {
          Bonjour.PublishOperation operation = (Bonjour.PublishOperation)op;
          if (operation.getType().equals(serviceType) && operation.getDomain().equals(serviceName)) {
            if (operation.isActive())
              queue.remove(operation);
            return;
          }
        }
      }
      // Lock order here is queue, then publishOperations.
      synchronized (publishOperations) {
        Iterator iterator = publishOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.PublishOperation operation = (Bonjour.PublishOperation)iterator.next();
          if (operation.getType().equals(serviceType) && operation.getDomain().equals(serviceName)) {
            return;
          }
        }
      }
      // The id is taken while holding the queue lock, which keeps ids from enqueue calls unique.
      Bonjour.PublishOperation operation = new Bonjour.PublishOperation(guiViewer, callback, nextOperationId++, serviceType, serviceName, port, txtRecord);
      enqueue(operation);
    }
  }

  /**
   * Acquires the multicast lock while any publish or browse operation is registered and releases
   * it once both lists are empty. Example: the last browse cancelled while one publish remains
   * still leaves lockRequired true, so the lock stays held.
   */
  private static void updateMulticastLock() {
    boolean lockRequired = false;
    synchronized (publishOperations) {
      lockRequired |= !publishOperations.isEmpty();
    }
    synchronized (browseOperations) {
      lockRequired |= !browseOperations.isEmpty();
      if (lockRequired) {
        if (multicastLock == null)
          multicastLock = NetworkMonitor.getInstance().createWifiLockHolder("BonjourBrariRix", true);
        multicastLock.acquireLocks();
      } else if (multicastLock != null) {
        multicastLock.releaseLocks();
      }
    }
  }

  /**
   * Same decision rules as enqueueStartPublishingOperation, keyed on service type and domain. An
   * active queued match is an unstarted stop and is dropped; an inactive match or a registered
   * match means the browse is already requested.
   */
  public static void enqueueStartBrowseOperation(String serviceType, String domain, String callback, GuiViewer guiViewer) {
    synchronized (queue) {
      for(Iterator<BonjourOperation> queueIterator = queue.iterator(); queueIterator.hasNext(); ) {
        BonjourOperation operation = queueIterator.next();
        if (operation instanceof Bonjour.BrowseOperation) {
          Bonjour.BrowseOperation browseOperation = (Bonjour.BrowseOperation)operation;
          if (browseOperation.getType().equals(serviceType) && browseOperation.getDomain().equals(domain)) {
            if (browseOperation.isActive())
              queue.remove(browseOperation);
            return;
          }
        }
      }
      synchronized (browseOperations) {
        Iterator iterator = browseOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.BrowseOperation browseOperation = (Bonjour.BrowseOperation)iterator.next();
          if (browseOperation.getType().equals(serviceType) && browseOperation.getDomain().equals(domain)) {
            return;
          }
        }
      }
      Bonjour.BrowseOperation operation = new Bonjour.BrowseOperation(guiViewer, callback, nextOperationId++, serviceType, domain);
      enqueue(operation);
    }
  }

  /**
   * Nothing can be running before the first initialization, so the request is ignored. A queued
   * inactive match is a start that has not run yet; removing it is enough. A queued active match
   * is already a pending stop. Otherwise the registered operation is queued again; being active,
   * processQueue will cancel it.
   */
  public static void enqueueStopPublishingOperation(String serviceType, String serviceName) {
    if (state == Bonjour.BonjourState.NOT_INITIALIZED) return;
    synchronized (queue) {
      for(Iterator<BonjourOperation> queueIterator = queue.iterator(); queueIterator.hasNext(); ) {
        BonjourOperation operation = queueIterator.next();
        if (operation instanceof Bonjour.PublishOperation) {
          Bonjour.PublishOperation pubOp = (Bonjour.PublishOperation)operation;
          if (pubOp.getType().equals(serviceType) && pubOp.getDomain().equals(serviceName)) {
            if (!pubOp.isActive())
              queue.remove(pubOp);
            return;
          }
        }
      }
      synchronized (publishOperations) {
        Iterator iterator = publishOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.PublishOperation pubOp = (Bonjour.PublishOperation)iterator.next();
          if (pubOp.getType().equals(serviceType) && pubOp.getDomain().equals(serviceName)) {
            enqueue(pubOp);
            return;
          }
        }
      }
    }
  }

  /**
   * Handles exactly one operation per call, outside the queue lock, so native calls and script
   * callbacks never run while the lock is held. When entries remain it signals again, so the rest
   * are processed one call at a time. Exceptions from perform or cancel are swallowed, so one
   * failing operation does not stop the queue.
   */
  public static void processQueue() {
    boolean nonEmptyQueue;
    BonjourOperation operation;
    synchronized (queue) {
      operation = queue.isEmpty() ? null : queue.remove(0);
      nonEmptyQueue = !queue.isEmpty();
    }

    if (operation != null) {
      try {
        if (operation.isActive()) {
          operation.cancel();
        } else {
          operation.perform();
        }
      }
      catch (Exception e) { }
    }

    if (nonEmptyQueue) {
      signalQueue();
    }
  }

  /**
   * Browse counterpart of enqueueStopPublishingOperation, keyed on service type and domain.
   */
  public static void enqueueStopBrowseOperation(String serviceType, String domain) {
    if (state == Bonjour.BonjourState.NOT_INITIALIZED) return;
    synchronized (queue) {
      for(Iterator<BonjourOperation> queueIterator = queue.iterator(); queueIterator.hasNext(); ) {
        BonjourOperation operation = queueIterator.next();
        if (operation instanceof Bonjour.BrowseOperation) {
          Bonjour.BrowseOperation browseOperation = (Bonjour.BrowseOperation)operation;
          if (browseOperation.getType().equals(serviceType) && browseOperation.getDomain().equals(domain)) {
            if (!browseOperation.isActive())
            queue.remove(browseOperation);
            return;
          }
        }
      }
      synchronized (browseOperations) {
        Iterator iterator = browseOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.BrowseOperation browseOperation = (Bonjour.BrowseOperation)iterator.next();
          if (browseOperation.getType().equals(serviceType) && browseOperation.getDomain().equals(domain)) {
            enqueue(browseOperation);
            return;
          }
        }
      }
    }
  }

  /**
   * Adds the operation and either starts the engine or signals the native side, depending on
   * state. In INITIALIZING, the operation waits for initializationResult to signal. In FAILED,
   * STOPPING or a paused state, it just stays queued.
   */
  static void enqueue(BonjourOperation operation) {
    queue.add(operation);
    if (state == Bonjour.BonjourState.NOT_INITIALIZED)
      reinitialize();
    else if (state == Bonjour.BonjourState.READY)
      signalQueue();
  }

  /**
   * The listeners are removed first so that no network or reinit event restarts the engine during
   * shutdown. Native stop is issued only while starting or running; stopComplete later sets the
   * final state.
   */
  public static void teardown() {
    EventBus.unregister(ipListener);
    EventBus.unregister(reinitListener);
    if ((state == Bonjour.BonjourState.READY) || (state == Bonjour.BonjourState.INITIALIZING)) {
      state = Bonjour.BonjourState.STOPPING;
      stop();
    }
  }

  public static void log(int level, String message) {
  }

  /**
   * Native browse callback. It returns true when the reply was handled and false when no operation
   * has the id, the added service was already known, or an exception was swallowed. A non-zero
   * errorCode reports the error and cancels the browse through onError.
   */
  public static boolean browseServiceReply(int operationId, int errorCode, boolean added, String serviceName, String regType, String domain) {
    boolean result = false;
    try {
      synchronized (browseOperations) {
        Iterator<BrowseOperation> iterator = browseOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.BrowseOperation operation = iterator.next();
          if (operationId == operation.getId()) {
            if (errorCode != 0) {
              operation.onError(errorCode);
              result = true;
            } else if (added) {
              result = operation.addService(serviceName, regType, domain);
            } else {
              operation.removeService(serviceName, regType, domain);
              result = true;
            }
            break;
          }
        }
      }
    } catch (Exception e) { }
    return result;
  }

  /**
   * Records the native resolve handle on the matching service entry. onServiceResolved later
   * identifies that entry by this handle, not by name.
   */
  public static void resolveServiceStart(int operationId, String serviceName, String regType, String domain, long resolutionRef) {
    try {
      synchronized (browseOperations) {
        Iterator<BrowseOperation> iterator = browseOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.BrowseOperation operation = iterator.next();
          if (operationId == operation.getId()) {
            operation.setResolutionRef(serviceName, regType, domain, resolutionRef);
            break;
          }
        }
      }
    }
    catch (Exception e) { }
  }

  /**
   * Routes a resolve reply to the owning browse operation, or reports the error. The done flag is
   * passed through as the last argument of onServiceResolved.
   */
  public static void resolveServiceReply(int operationId, long resolutionRef, int errorCode, String hostname, int port, byte[] txtData, long addrResolutionRef, boolean done) {
    try {
      synchronized (browseOperations) {
        Iterator<BrowseOperation> iterator = browseOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.BrowseOperation operation = iterator.next();
          if (operationId == operation.getId()) {
            if (errorCode != 0) {
              operation.onError(errorCode);
            } else {
              operation.onServiceResolved(resolutionRef, hostname, port, txtData, addrResolutionRef, done);
            }
            break;
          }
        }
      }
    }
    catch (Exception e) { }
  }

  /**
   * Routes an address lookup reply to the owning browse operation, or reports the error.
   */
  public static void resolveAddressReply(int operationId, long addrResolutionRef, int errorCode, String address, int interfaceIndex, boolean done) {
    try {
      synchronized (browseOperations) {
        Iterator<BrowseOperation> iterator = browseOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.BrowseOperation operation = iterator.next();
          if (operationId == operation.getId()) {
            if (errorCode != 0) {
              operation.onError(errorCode);
            } else {
              operation.onAddressResolved(addrResolutionRef, address, interfaceIndex, done);
            }
            break;
          }
        }
      }
    }
    catch (Exception e) { }
  }

  /**
   * Routes a publish reply. On success the native handle and the name actually registered, which
   * may differ from the requested one, are stored and reported.
   */
  public static void publishServiceReply(int operationId, long publishOperationRef, int errorCode, String registeredName) {
    try {
      synchronized (publishOperations) {
        Iterator<PublishOperation> iterator = publishOperations.iterator();

        while(iterator.hasNext()) {
          Bonjour.PublishOperation operation = iterator.next();
          if (operationId == operation.getId()) {
            if (errorCode != 0) {
              operation.onError(errorCode);
            } else {
              operation.onPublished(publishOperationRef, registeredName);
            }
            break;
          }
        }
      }
    }
    catch (Exception e) { }
  }

  /**
   * Called when a native stop finishes. A stop begun by a network-down pause leaves the engine
   * PAUSED_FOR_NETWORK_DOWN and posts the reinit notification so it can restart. Any other stop
   * ends in NOT_INITIALIZED.
   */
  public static void stopComplete() {
    if (state == Bonjour.BonjourState.PAUSING_FOR_NETWORK_DOWN) {
      state = Bonjour.BonjourState.PAUSED_FOR_NETWORK_DOWN;
      if (notificationsEnabled) {
        EventBus.post("ReinitializeBonjourNotification", null, null);
      }
    } else {
      state = Bonjour.BonjourState.NOT_INITIALIZED;
    }
  }

  // TXT record: a sequence of entries, each a length byte followed by "key=value"
  private static ParamMap decodeTxtRecord(byte data[]) {
    // Null input yields an empty map, not null. Decoding errors, such as a length byte running
    // past the end, are swallowed, and the entries decoded so far are returned.
    ParamMap txtRecord = new ParamMap();
    if (data == null) {
      return txtRecord;
    }
    try {
      int pos = 0;
      int count = data.length;

      while(count > 0 && pos < count) {
        // A zero length byte is skipped. Because pos has already advanced past it, the loop still
        // moves forward.
        int len = data[pos++] & 0xff;
        if (len != 0) {
          int posstart = pos;
          int kvlen = 0;

          // Scans for the first '=' inside the entry. Example: bytes 5 'a' '=' 'b' 'c' 'd' give
          // len 5 and kvlen 1, so the key is "a" and the value is the 5-1-1=3 bytes "bcd".
          do {
            if (kvlen == len || data[pos + kvlen] == '=') {
              break;
            }
            ++kvlen;
          } while (true);

          // An entry with no '=' (kvlen reached len) is dropped. "a=" yields the key "a" with an
          // empty value.
          if (kvlen != len) {
            String key = new String(data, pos, kvlen, NumberParser.ASCII);
            String value = ((kvlen + 1) < len) ? new String(data, pos + kvlen + 1, len - kvlen - 1, NumberParser.UTF8) : "";
            txtRecord.put(key, value);
          }
          // Jumps to the next length byte whatever the scan found.
          pos = posstart + len;
        }
      }
    }
    catch (Exception e) { }
    return txtRecord;
  }

  /**
   * Writes each String-valued entry as a length byte followed by key=value. Non-String values are
   * skipped, and so are keys of 255 or more ASCII bytes, since the length prefix is a single byte.
   * An empty map gives an empty array.
   */
  private static byte[] encodeTxtRecord(final Map<String, Object> map) {
    try {
      final ByteArrayOutputStream writer = new ByteArrayOutputStream(256);

      for(Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
        Map.Entry<String, Object> entry = iterator.next();
        Object value = entry.getValue();
        byte[] key = entry.getKey().getBytes(NumberParser.ASCII);
        if (key.length >= 0xff)
          continue;

        byte data[] = null;
        if (value instanceof String) {
          data = ((String)value).getBytes(NumberParser.UTF8);
        }

        if (data != null) {
          // The value is truncated so that key, '=' and value fit in 255 bytes. Example: a 3-byte
          // key with a 300-byte value gives maxLen 251, and the length byte written is
          // 3+1+251=255.
          int maxLen = 0xff - key.length - 1;
          int dataLen = Math.min(data.length, maxLen);
          writer.write(key.length + 1 + dataLen);
          writer.write(key);
          writer.write('=');
          writer.write(data, 0, dataLen);
        }
      }

      return writer.toByteArray();
    }
    catch (IOException e) { }
    return null;
  }

  /**
   * Queued item with id -1 and no context. It never enters either registry, so no native reply can
   * reach it.
   */
  protected static class NetworkChangeOperation extends BonjourOperation {

    private boolean networkUp;

    public NetworkChangeOperation(Boolean networkUp) {
      super(null, "", -1, "", "");
      this.networkUp = networkUp.booleanValue();
    }

    @Override
    void cancel() {
      // Nothing to do
    }

    @Override
    void perform() {
      synchronized (browseOperations) {
        // Iterates over copies because resume can remove a failing operation from its registry
        // during the loop.
        for (Bonjour.BrowseOperation browseOperation : new ArrayList<>(browseOperations)) {
          if (networkUp) {
            browseOperation.resume();
          } else {
            browseOperation.suspend();
          }
        }
      }
      synchronized (publishOperations) {
        for (Bonjour.PublishOperation pubOp : new ArrayList<>(publishOperations)) {
          if (networkUp) {
            pubOp.resume();
          } else {
            pubOp.suspend();
          }
        }
      }
      // On network up, only a paused engine is restarted. On network down, a running engine is
      // stopped and marked PAUSING_FOR_NETWORK_DOWN, so stopComplete knows to pause instead of
      // resetting.
      if (networkUp) {
        if (state == Bonjour.BonjourState.PAUSED_FOR_NETWORK_DOWN)
          Bonjour.start();
      } else if (state == Bonjour.BonjourState.READY) {
        Bonjour.state = Bonjour.BonjourState.PAUSING_FOR_NETWORK_DOWN;
        Bonjour.stop();
      }
    }

  }

  /**
   * Common state of a queued request. active selects perform versus cancel in processQueue.
   * stopped is true while no native operation is running, and nativeRef is 0 in that case.
   */
  protected abstract static class BonjourOperation {
    protected final int id;
    protected boolean active = false;
    protected final String domain;
    protected final String type;
    protected long nativeRef;
    protected final String callback;
    protected final GuiViewer context;
    protected boolean stopped = true;

    public BonjourOperation(GuiViewer context, String callback, int id, String type, String domain) {
      this.context = context;
      this.callback = callback;
      this.id = id;
      this.type = type;
      this.domain = domain;
    }

    public String getDomain() {
      return this.domain;
    }

    public int getId() {
      return this.id;
    }

    public String getType() {
      return this.type;
    }

    public boolean isActive() {
      return this.active;
    }

    abstract void perform();

    abstract void cancel();

  }

  protected static class BrowseOperation extends BonjourOperation {
    /**
     * One ParamMap per discovered service, keyed by name, type and domain. Resolution adds
     * resolutionRef, addrResolutionRef, hostname, port, data and addresses.
     */
    private final List<ParamMap> services = new ArrayList();

    public BrowseOperation(GuiViewer context, String callback, int id,  String type, String domain) {
      super(context, callback, id, type, domain);
    }

    /**
     * Returns false without changes when the name, type and domain triple is already listed, so
     * duplicate native reports add nothing.
     */
    public boolean addService(String serviceName, String serviceType, String domain) {
      Iterator iterator = services.iterator();

      while(iterator.hasNext()) {
        ParamMap info = (ParamMap)iterator.next();
        if (serviceName.equals(info.getString("name")) && serviceType.equals(info.getString("type")) && domain.equals(info.getString("domain"))) {
          return false;
        }
      }

      ParamMap info = ParamMap.of(serviceName, "name", serviceType, "type", domain, "domain");
      services.add(info);
      return true;
    }

    public void setResolutionRef(String serviceName, String serviceType, String domain, long resolutionRef) {
      Iterator iterator = services.iterator();

      while(iterator.hasNext()) {
        ParamMap info = (ParamMap)iterator.next();
        if (serviceName.equals(info.getString("name")) && serviceType.equals(info.getString("type")) && domain.equals(info.getString("domain"))) {
          info.put("resolutionRef", resolutionRef);
          break;
        }
      }
    }

    /**
     * Drops the entry, stops any resolve or address lookup still open for it, and calls the script
     * callback with the service in the second array, which carries removed services.
     */
    public void removeService(String serviceName, String serviceType, String domain) {
      ParamMap service = null;

      Iterator iterator = services.iterator();

      while(iterator.hasNext()) {
        ParamMap info = (ParamMap)iterator.next();
        if (serviceName.equals(info.getString("name")) && serviceType.equals(info.getString("type")) && domain.equals(info.getString("domain"))) {
          service = info;
          services.remove(info);
          break;
        }
      }

      if (service != null) {
        releaseRefs(service);
        if (context != null) {
          final CommandBridge commandBridge = context.getScriptEngine();
          if (commandBridge != null) {
            commandBridge.executeScript(String.format("%s.apply(null,[[],[%s],0])", new Object[]{callback, NumberParser.toJson(service, context.getJsonMapper())}));
          }
        }
      }
    }

    /**
     * Each handle is stopped and removed from the map, so calling this again on the same entry
     * does nothing more.
     */
    private void releaseRefs(ParamMap service) {
      Long addrResolutionRef = (Long)service.get("addrResolutionRef");
      if (addrResolutionRef != null) {
        Bonjour.stopNativeOperation(addrResolutionRef);
        service.remove("addrResolutionRef");
      }

      Long resolutionRef = (Long)service.get("resolutionRef");
      if (resolutionRef != null) {
        Bonjour.stopNativeOperation(resolutionRef);
        service.remove("resolutionRef");
      }
    }

    /**
     * Finds the entry by the resolve handle recorded in setResolutionRef. It stores host, port and
     * decoded TXT data and resets addresses to an empty list. A new address lookup handle replaces
     * any earlier one, which is stopped first.
     */
    public void onServiceResolved(long resolutionRef, String hostname, int port, byte[] txtData, long addrResolutionRef, boolean moreComing) {
      Iterator iterator = services.iterator();

      while(iterator.hasNext()) {
        ParamMap service = (ParamMap)iterator.next();

        Long serviceResolutionRef = (Long)service.get("resolutionRef");
        if (serviceResolutionRef != null && serviceResolutionRef == resolutionRef) {
          service.put("hostname", hostname);
          service.put("port", port);
          service.put("data", Bonjour.decodeTxtRecord(txtData));

          if (addrResolutionRef != 0L) {
            if (service.get("addrResolutionRef") != null) {
              long oldRef = (Long)service.get("addrResolutionRef");
              Bonjour.stopNativeOperation(oldRef);
            }

            service.put("addrResolutionRef", addrResolutionRef);
          }

          service.put("addresses", new ArrayList(1));
          // When the final flag is false, resolution is finished. If no address lookup is pending
          // the result is sent now; otherwise onAddressResolved sends it once the addresses are
          // complete.
          if (!moreComing) {
            service.remove("resolutionRef");
          }

          if (!moreComing && service.get("addrResolutionRef") == null) {
            sendResolution(service);
          }
          break;
        }
      }
    }

    /**
     * Collects addresses for the entry that owns this address lookup handle. Empty or null
     * addresses are ignored. When the flag is false, the lookup is stopped, its handle removed and
     * the completed entry sent to the script.
     */
    public void onAddressResolved(long addrResolutionRef, String address, int interfaceIndex, boolean moreComing) {
      Iterator iterator = services.iterator();

      while(iterator.hasNext()) {
        ParamMap service = (ParamMap)iterator.next();

        Long serviceAddrResolutionRef = (Long)service.get("addrResolutionRef");
        if (serviceAddrResolutionRef != null && serviceAddrResolutionRef == addrResolutionRef) {
          if (address != null && !address.isEmpty()) {
            List<String> addresses = (List<String>)service.get("addresses");
            addresses.add(address);
          }

          if (!moreComing) {
            Bonjour.stopNativeOperation(addrResolutionRef);
            service.remove("addrResolutionRef");
            sendResolution(service);
          }
        }
      }
    }

    /**
     * Calls the script callback with the service in the first array, which carries found or
     * resolved services. The String.format call with a null Locale applies no locale-specific
     * formatting.
     */
    private void sendResolution(ParamMap service) {
      CommandBridge commandBridge = context.getScriptEngine();
      if (commandBridge != null) {
        String json = NumberParser.toJson(service, context.getJsonMapper());
        commandBridge.executeScript(String.format((Locale)null, "%s.apply(null,[[%s],[],0])", callback, json));
      }
    }


    /**
     * Reports the error text as the third callback argument, then cancels the browse. Both steps
     * are skipped when there is no context.
     */
    public void onError(int errorCode) {
      if (context != null) {
        final CommandBridge commandBridge = context.getScriptEngine();
        if (commandBridge != null) {
          ObjectMapper jsonMapper = context.getJsonMapper();
          commandBridge.executeScript(String.format("%s.apply(null,[[],[],%s])", callback, NumberParser.toJson(BonjourException.describeError(errorCode), jsonMapper)));
        }
        cancel();
      }
    }

    /**
     * Stops native work and reports every known service as removed before unregistering. The
     * callback is released last, after the final removal notices have been sent through it.
     */
    @Override
    void cancel() {
      suspend();
      synchronized (browseOperations) {
        browseOperations.remove(this);
        updateMulticastLock();
      }
      final CommandBridge commandBridge = context.getScriptEngine();
      if (commandBridge != null) {
        commandBridge.releaseCallback(callback);
      }
    }

    /**
     * Runs only once per operation. With notifications enabled, active reflects whether the native
     * lookup started. With notifications disabled, the operation is registered as active but
     * stopped, so a later NetworkChangeOperation can resume it.
     */
    @Override
    void perform() {
      if (!active) {
        synchronized (browseOperations) {
          browseOperations.add(this);
          updateMulticastLock();
        }
        if (notificationsEnabled) {
          active = resume();
        } else {
          active = true;
          stopped = true;
        }
      }
    }

    /**
     * An empty domain is passed as null to the native lookup. If the start throws, nativeRef stays
     * 0 and the operation removes itself from the registry, so the method returns false.
     */
    boolean resume() {
      if (stopped) {
        try {
          this.nativeRef = Bonjour.startLookup(this.id, this.type,
              this.domain.isEmpty() ? null : this.domain);
        } catch (BonjourException e) {
          synchronized (browseOperations) {
            browseOperations.remove(this);
            updateMulticastLock();
          }
        }
      }
      stopped = (this.nativeRef == 0L);
      return !stopped;
    }

    /**
     * Iterates over a copy because removeService removes entries from services. Each removal also
     * notifies the script.
     */
    void suspend() {
      if (!stopped) {
        try {
          List<ParamMap> tempServices = new ArrayList<>(services);
          for (ParamMap service : tempServices) {
            final String name = service.getString("name");
            final String type = service.getString("type");
            final String domain = service.getString("domain");
            removeService(name, type, domain);
          }
          if (nativeRef != 0L) {
            Bonjour.stopNativeOperation(nativeRef);
            nativeRef = 0L;
          }
        } catch (Exception e) {}
        stopped = true;
      }
    }

    public String toString() {
      return super.toString();
    }
  }

  protected static class PublishOperation extends BonjourOperation {
    /**
     * Encoded once at construction and reused for every native start, including restarts after a
     * network-down pause.
     */
    private byte[] txtRecord;
    private String serviceName;
    private final int port;

    /**
     * The requested name is passed to the base class as the domain, so enqueue matching and error
     * reports use the name as requested. When the name is null or empty, a default is built once
     * from the device and GUI name and cached for all later operations. Example: maker "Maker",
     * model "X1" and GUI name "Home" give "Maker X1 - Home". If all three are empty, serviceName
     * stays null.
     */
    public PublishOperation(GuiViewer context, String callback, int id, String type, String serviceName, int port, Map<String, Object> txtRecord) {
      super(context, callback, id, type, serviceName);
      this.port = port;
      this.txtRecord = Bonjour.encodeTxtRecord(txtRecord);
      if (serviceName != null && !serviceName.isEmpty())
        this.serviceName = serviceName;
      else {
        if (Bonjour.defaultServiceName == null) {
          StringBuilder b = new StringBuilder(64);
          if (Build.MANUFACTURER != null && !Build.MANUFACTURER.isEmpty())
            b.append(Build.MANUFACTURER);
          if (Build.MODEL != null && !Build.MODEL.isEmpty()) {
            if (b.length() > 0) b.append(' ');
            b.append(Build.MODEL);
          }
          String guiName = context.getGuiName();
          if (guiName != null && !guiName.isEmpty()) {
            if (b.length() > 0) b.append(" - ");
            b.append(guiName);
          }
          Bonjour.defaultServiceName = b.toString();
        }
        if (!Bonjour.defaultServiceName.isEmpty())
          this.serviceName = Bonjour.defaultServiceName;
      }
    }

    /**
     * registeredName replaces the requested name. The callback receives type, the registered name,
     * port, true and null.
     */
    public void onPublished(long publishOperationRef, String registeredName) {
      nativeRef = publishOperationRef;
      serviceName = registeredName;
      if (context != null) {
        CommandBridge cb = context.getScriptEngine();
        if (cb != null) {
          ObjectMapper mapper = context.getJsonMapper();
          cb.executeScript(String.format("%s.apply(null,[%s,%s,%d,true,null])", callback, NumberParser.toJson(type, mapper), NumberParser.toJson(registeredName, mapper), port));
        }
      }
    }

    /**
     * Marks the operation active before starting, so that a later stop request cancels it even if
     * notifications are off and no native registration exists yet.
     */
    @Override
    void perform() {
      active = true;
      synchronized (publishOperations) {
        publishOperations.add(this);
        updateMulticastLock();
      }
      if (!notificationsEnabled) return;
      resume();
    }

    /**
     * Starts native registration only when no handle is held. A failure reports the message to the
     * script and leaves the registry, and false is returned.
     */
    boolean resume() {
      if (nativeRef == 0L) {
        try {
          this.nativeRef = Bonjour.startPublishing(id, type, serviceName, port, txtRecord);
        }
        catch (BonjourException e) {
          sendError(e.getMessage());
          synchronized (publishOperations) {
            publishOperations.remove(this);
            updateMulticastLock();
          }
          return false;
        }
      }
      stopped = (this.nativeRef == 0);
      return !stopped;
    }

    public void onError(int errorCode) {
      sendError(BonjourException.describeError(errorCode));
    }

    /**
     * The callback receives type, the requested name, port, false and the error text, then the
     * operation is cancelled, which releases the callback.
     */
    private void sendError(final String errMsg) {
      if (context != null) {
        CommandBridge cb = context.getScriptEngine();
        if (cb != null) {
          ObjectMapper mapper = context.getJsonMapper();
          cb.executeScript(String.format("%s.apply(null,[%s,%s,%d,false,%s])",
              callback,
              NumberParser.toJson(type, mapper),
              NumberParser.toJson(domain, mapper),
              port,
              NumberParser.toJson(errMsg, mapper)));
        }
      }
      cancel();
    }

    /**
     * Unlike the browse cancel, this also clears active, so a later start request for the same
     * name is treated as new.
     */
    @Override
    void cancel() {
      suspend();
      active = false;
      synchronized (publishOperations) {
        publishOperations.remove(this);
        updateMulticastLock();
      }
      final CommandBridge commandBridge = context.getScriptEngine();
      if (commandBridge != null) {
        commandBridge.releaseCallback(callback);
      }
    }

    /**
     * Stops the native registration but keeps the operation registered, so NetworkChangeOperation
     * can call resume to register again.
     */
    void suspend() {
      if (!stopped) {
        Bonjour.stopNativeOperation(nativeRef);
        nativeRef = 0L;
        stopped = true;
      }
    }

    public String toString() {
      return super.toString();
    }
  }

  /**
   * NOT_INITIALIZED and PAUSED_FOR_NETWORK_DOWN are the only states from which reinitialize calls
   * the native start. Operations are signalled directly only in READY.
   */
  enum BonjourState {
    NOT_INITIALIZED,
    INITIALIZING,
    READY,
    PAUSING_FOR_NETWORK_DOWN,
    PAUSED_FOR_NETWORK_DOWN,
    FAILED,
    STOPPING;
  }

  static {
    // Loads the native library when the class is initialised, before any native method in it can
    // be called.
    System.loadLibrary("cfnative");
  }
}
