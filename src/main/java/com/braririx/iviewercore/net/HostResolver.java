/*
 * Turns a host string into an ordered list of addresses for a NetRemoteSystem and hands them out
 * one at a time. configure stores the host, scheme and ports, cancels any lookup in flight and
 * resolves at once. IP literals go straight through InetAddress.getAllByName on the calling
 * thread. Names are looked up on a ResolveThread, whose result is posted to a Handler on the
 * viewer's main looper. applyAddresses then orders the list, sets the loopback, multicast and
 * broadcast flags and calls refreshTransport on the connection. Callers walk the list with
 * nextAddress, rewind and hasNextAddress.
 */
package com.braririx.iviewercore.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.iviewercore.util.FileUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class HostResolver {
    public enum AddressType {
        IPv4,
        IPv6,
        Hostname,
        Invalid
    }

    /**
     * Position of the address nextAddress returns next; clearAddresses resets it to 0.
     */
    private int addressIndex;
    private AddressType addressType = AddressType.Invalid;
    private boolean broadcast;
    private NetRemoteSystem connection;
    private final List<InetAddress> addresses = new ArrayList<>();
    private ResultHandler handler;
    private String host, scheme;
    private boolean loopback, multicast;
    private String resolvedHost;
    /**
     * Lookup thread in flight, or null; it is written under the lock on this resolver, and the
     * thread takes the same lock to clear it when it finishes.
     */
    private ResolveThread resolveThread;
    private int localPort, remotePort;

    HostResolver(NetRemoteSystem connection, String host, String scheme, int localPort, int remotePort) {
        this.connection = connection;
        // Binding the handler to the main handler's looper means lookup results are applied, and
        // connect is called, on that thread rather than on the lookup thread.
        handler = new ResultHandler(connection.getViewer().getMainHandler().getLooper());
        configure(host, scheme, localPort, remotePort);
    }

    private void resolveHost() {
        clearAddresses();
        if (host == null || host.isEmpty()) {
            addressType = AddressType.Invalid;
            return;
        }

        loopback = multicast = broadcast = false;
        if (FileUtils.isIPv4Address(host)) {
            resolvedHost = host;
            addressType = AddressType.IPv4;
        } else if (FileUtils.isIPv6Address(host)) {
            resolvedHost = host;
            addressType = AddressType.IPv6;
        } else {
            resolvedHost = host;
            addressType = AddressType.Hostname;
        }

        // Only names get the blocking lookup thread; for IPv4 or IPv6 literals getAllByName parses
        // the text without a network query, so the result is applied immediately. If it throws,
        // the list stays empty and refreshTransport is not called.
        if (addressType == AddressType.Hostname) {
            synchronized (this) {
                resolveThread = new ResolveThread(resolvedHost);
                resolveThread.start();
            }
        } else {
            try {
                applyAddresses(InetAddress.getAllByName(resolvedHost));
            } catch (UnknownHostException e) {
            }
        }
    }

    private void clearAddresses() {
        addresses.clear();
        addressIndex = 0;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public InetAddress nextAddress() {
        if (addresses.isEmpty())
            return null;

        // Wraps round, so with three addresses successive calls return indexes 0, 1, 2, 0 and so
        // on.
        if (addressIndex >= addresses.size())
            addressIndex = 0;
        return addresses.get(addressIndex++);
    }

    public String getScheme() {
        return scheme;
    }

    public int getLocalPort() {
        return localPort;
    }

    public boolean hasAddresses() {
        return !addresses.isEmpty();
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isLoopback() {
        return loopback;
    }

    public boolean isMulticast() {
        return multicast;
    }

    void resolve() {
        resolveHost();
    }

    void reset() {
        cancelResolve();
        clearAddresses();
    }

    public void rewind() {
        // Steps back one so the next nextAddress call returns the same address again; at index 0
        // it stays put.
        addressIndex = Math.max(addressIndex - 1, 0);
    }

    void cancelResolve() {
        synchronized (this) {
            if (resolveThread != null) {
                // The flag stops a finished lookup from posting, and removing what 1 drops a
                // result already queued; the blocking lookup itself is not interrupted.
                resolveThread.cancel();
                resolveThread = null;
                if (handler != null)
                    handler.removeMessages(1);
            }
        }
    }

    public String getHost() {
        return host;
    }

    void configure(String host, String scheme, int localPort, int remotePort) {
        // Cancelling first stops a lookup for the previous host from delivering its addresses
        // after the new settings are in place.
        cancelResolve();
        this.host = host;
        this.scheme = scheme;
        this.localPort = localPort;
        this.remotePort = remotePort;

        resolveHost();
    }

    private void applyAddresses(InetAddress[] addrs) {
        clearAddresses();
        loopback = broadcast = multicast = false;
        if (connection == null)
            return;

        boolean preferIPv6Addresses;
        if (addrs != null) {
            // Defaults to false when the system property is unset.
            String s = System.getProperty("java.net.preferIPv6Addresses");
            if (s == null)
                s = "false";
            preferIPv6Addresses = Boolean.parseBoolean(s);

            int index = 0;
            for (InetAddress addr : addrs) {
                String s2 = addr.getHostAddress();
                boolean ipv4 = FileUtils.isIPv4Address(s2);
                // Addresses of the preferred family are inserted at index, which keeps them in
                // front in arrival order; the rest are appended. With the default (IPv4
                // preferred), input [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b].
                if (ipv4 == preferIPv6Addresses) addresses.add(addr);
                else addresses.add(index++, addr);

                multicast |= addr.isMulticastAddress();
                loopback |= addr.isLoopbackAddress();
                // Broadcast is inferred only from IPv4 text ending in .255, for example
                // 192.168.1.255.
                if (ipv4) broadcast |= s2.endsWith(".255");
            }
        }

        // Tells the connection whether any address is available; it also passes false when addrs
        // is null.
        connection.refreshTransport(!addresses.isEmpty());
    }

    boolean hasNextAddress() {
        // False once the last address has been returned and before nextAddress wraps back to 0.
        return addressIndex < addresses.size();
    }

    private class ResolveThread extends Thread {
        private boolean cancelled;
        private String hostName;

        ResolveThread(String hostName) {
            this.hostName = hostName;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                InetAddress[] result = InetAddress.getAllByName(hostName);
                // cancelled is checked only after the lookup returns, so a cancelled thread still
                // blocks until the lookup ends but posts nothing.
                if (!cancelled)
                    handler.sendMessage(handler.obtainMessage(1, result));
            } catch (UnknownHostException e) {
            } finally {
                // Clears the field only if it still points at this thread, so a newer lookup
                // started by configure is not lost.
                synchronized (HostResolver.this) {
                    if (resolveThread == this)
                        resolveThread = null;
                }
            }
        }
    }

    private class ResultHandler extends Handler {
        ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // what 1 is the only message ResolveThread posts, and it carries the InetAddress array
            // as obj.
            if (msg.what == 1) {
                if (connection != null)
                    applyAddresses((InetAddress[]) msg.obj);
                connection.connect();
            }
            super.handleMessage(msg);
        }
    }
}
