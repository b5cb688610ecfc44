/*
 * Holds the configuration and state common to the connection types and defines the send, start,
 * stop and getProtocol contract that subclasses implement. The constructor reads ALWAYSON, SSL and
 * OFFLINEQUEUE from the parameters. Subclasses work directly on the package-private fields for
 * state, byte counters, the outgoing queue and flags. fillStatus writes the common status keys,
 * which subclasses extend or replace.
 */
package com.braririx.iviewercore.tcp;

import com.braririx.iviewercore.net.HostResolver;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.websocket.StatusSocketHandler;
import com.braririx.iviewercore.util.ParamMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Transport {

    /**
     * Lifecycle states. Of the transports here, loopback uses NOT_INITIALIZED and CONNECTED, and
     * UDP uses NOT_INITIALIZED and READY.
     */
    public enum ConnectionState {
        NOT_INITIALIZED,
        WAITING_FOR_CONNECTION,
        CONNECTING,
        CONNECTED,
        READY,
        DISCONNECTING
    }

    protected final boolean offlineQueue;
    /**
     * Outgoing packets waiting for a sender. UdpTransport synchronizes on this list itself.
     */
    final List<byte[]> queue = new ArrayList<byte[]>();
    /**
     * Byte totals reported by fillStatus. Subclasses update them.
     */
    long received, sent;
    ConnectionState state = ConnectionState.NOT_INITIALIZED;
    NetRemoteSystem system;
    boolean ssl;
    boolean alwaysOn;
    boolean listener;

    int retries;

    boolean portWarned;

    Transport(NetRemoteSystem system, ParamMap params) {
        this.system = system;
        // When the keys are absent, alwaysOn defaults to true, ssl to false and offline queueing
        // to true.
        this.alwaysOn = params.getBooleanOrDefault("ALWAYSON", true);
        this.ssl = params.getBooleanOrDefault("SSL", false);
        this.offlineQueue = params.getBooleanOrDefault("OFFLINEQUEUE", true);
    }

    /**
     * Returns a new empty list on each call.
     */
    public List<String> getAddresses() {
        return new ArrayList<String>();
    }

    String getSystemName() {
        NetRemoteSystem system = this.system;
        if (system == null)
            return "(null)";
        return system.getName();
    }

    public boolean hasQueuedData() {
        return !queue.isEmpty();
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public boolean isListener() {
        return listener;
    }

    public abstract void send(byte[] data);

    public abstract void start();

    public abstract void stop();

    public abstract String getProtocol();

    /**
     * Logs once through the viewer's status socket. portWarned is set only when a status handler
     * exists, so without one the warning is tried again on the next call.
     */
    void warnPrivilegedPort() {
        if (portWarned)
            return;

        StatusSocketHandler statusHandler = system.getViewer().getStatusSocketHandler();
        if (statusHandler != null) {
            statusHandler.sendMessage("log",
                    String.format(
                            (Locale) null,
                            "Warning: UDP system %s may not be able to work because it wants to use a local port lower than 1024 (OS doesn't grant permission for this). You should update it to use a local port ('Port Origin' in guiDesigner) above 1024.",
                            getSystemName()));
            portWarned = true;
        }
    }

    @Override
    public String toString() {
        // Unlike getSystemName, this requires system to be non-null. The closing '>' is left for
        // subclasses such as UdpTransport to append.
        return String.format("<%s system=%s listener=%b alwaysOn=%b", getClass().getName(), system.getName(), listener,
                alwaysOn);
    }

    public void fillStatus(ParamMap status) {
        NetRemoteSystem system = this.system;
        int port = 0;
        int localPort = 0;

        if (system != null) {
            HostResolver endpoint = system.getEndpoint();
            if (endpoint != null) {
                localPort = endpoint.getLocalPort();
                port = endpoint.getRemotePort();
            }
        }
        status.put("port", port);
        // localPort is reported only when set and different from the remote port. For example,
        // local 0 or 5000 with remote 5000 leaves it out.
        if (localPort != 0 && localPort != port)
            status.put("localPort", localPort);

        status.put("connected", state == ConnectionState.CONNECTED);
        status.put("ssl", ssl);
        status.put("alwaysOn", alwaysOn);
        status.put("listener", listener);
        status.put("received", received);
        status.put("sent", sent);
    }
}
