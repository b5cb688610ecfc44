/*
 * Sends and, for listeners, receives UDP datagrams for one remote system, using unicast, broadcast
 * or multicast as the endpoint dictates. start opens the socket and launches a looper-based
 * SendThread that drains the shared queue. For listeners it also starts a ReceiveThread that
 * filters incoming packets by host and port. Both threads report back through UdpMessageHandler on
 * the thread that created the transport: message 1 delivers received bytes and message 2 stops the
 * transport after a failure. send only queues data and wakes the sender, so data queued before
 * start is sent once the threads exist.
 */
package com.braririx.iviewercore.tcp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.iviewercore.net.HostResolver;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.net.NetworkMonitor;
import com.braririx.iviewercore.net.WifiLockHolder;
import com.braririx.iviewercore.util.ParamMap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public final class UdpTransport extends Transport {
    private DatagramSocket socket;
    private InetAddress remoteAddress;
    private WifiLockHolder multicastLock;
    private ReceiveThread receiveThread;
    private SendThread sendThread;
    private UdpMessageHandler handler = new UdpMessageHandler();
    private final boolean acceptBroadcasts;
    private boolean broadcasting;
    private final boolean anyHostSpecified;
    private final boolean anyPortSpecified;
    private boolean acceptAnyHost;
    private boolean acceptAnyPort;

    public UdpTransport(NetRemoteSystem system, ParamMap params) {
        super(system, params);
        // The transport listens when ACCEPT is set or when it is always on.
        listener = params.getBooleanOrDefault("ACCEPT", false) || alwaysOn;
        acceptBroadcasts = params.getBooleanOrDefault("ACCEPTBROADCASTS", false);
        // Records whether ACCEPTANYHOST and ACCEPTANYPORT were given, so start derives
        // acceptAnyPort only when it was not set explicitly.
        anyHostSpecified = params.get("ACCEPTANYHOST") != null;
        anyPortSpecified = params.get("ACCEPTANYPORT") != null;
        acceptAnyHost = params.getBooleanOrDefault("ACCEPTANYHOST", false);
        acceptAnyPort = params.getBooleanOrDefault("ACCEPTANYPORT", false);
    }

    private void flushQueue() {
        synchronized (queue) {
            if (!queue.isEmpty() && sendThread != null)
                sendThread.wake();
        }
    }

    private void closeSockets() {
        // Captured before the state is reset below, so dropConnection is reported only for a
        // transport that had left NOT_INITIALIZED.
        boolean willCallDisconnect = (state != ConnectionState.NOT_INITIALIZED);

        if (receiveThread != null) {
            // The receive thread is only flagged here. Closing the socket below makes its blocked
            // receive throw, and the set flag keeps that from being reported.
            receiveThread.shutdown();
            receiveThread = null;
        }

        if (sendThread != null) {
            sendThread.shutdown();
            sendThread = null;
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }

        if (multicastLock != null)
            multicastLock.releaseLocks();

        state = ConnectionState.NOT_INITIALIZED;

        // Discards pending failure messages, so a stale message 2 cannot stop a later restart.
        if (handler != null)
            handler.removeMessages(2);

        if (willCallDisconnect && system != null)
            system.dropConnection();
    }

    @Override
    public void start() {
        HostResolver endpoint = system.getEndpoint();
        remoteAddress = endpoint.nextAddress();
        // Multicast takes precedence: broadcasting applies only to non-multicast endpoints, either
        // by configuration or because the address is a broadcast address.
        broadcasting = !endpoint.isMulticast() && (acceptBroadcasts || endpoint.isBroadcast());
        // Without an explicit ACCEPTANYPORT, packets from any port are accepted when broadcasting,
        // on multicast, or when no remote port is set.
        if (!anyPortSpecified)
            acceptAnyPort = broadcasting || endpoint.isMulticast() || endpoint.getRemotePort() == 0;
        // The local port falls back to the remote port, so remote 5000 with no local port binds
        // locally to 5000. Any result below 1024, including 0, triggers the one-time
        // privileged-port warning, while a higher port resets it.
        int port = endpoint.getLocalPort();
        if (port == 0)
            port = endpoint.getRemotePort();

        // UDP warn if system hinting at using a privileged port
        if (port < 1024)
            warnPrivilegedPort();
        else
            portWarned = false;

        try {
            if (endpoint.isMulticast()) {
                // Multicast needs a MulticastSocket to join the group, plus a Wi-Fi lock holder
                // that is created on first use and then reused.
                socket = new MulticastSocket(port);
                if (multicastLock == null)
                    multicastLock = NetworkMonitor.getInstance().createWifiLockHolder(getSystemName(), true);
            }
            else
                socket = new DatagramSocket(port);

            // Broadcast and multicast replies come from other hosts, so host filtering is turned
            // off in both cases.
            if (broadcasting) {
                socket.setBroadcast(true);
                acceptAnyHost = true;
            }
            else if (endpoint.isMulticast()) {
                multicastLock.acquireLocks();
                ((MulticastSocket)socket).joinGroup(remoteAddress);
                acceptAnyHost = true;
            }
        }
        catch (IOException e) {
            // On failure, a listener closes the connection while a sender asks the system to
            // reconnect. No threads start and the state is left unchanged.
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (listener)
                system.closeConnection();
            else
                system.reconnect();
            if (multicastLock != null)
                multicastLock.releaseLocks();
            return;
        }

        // The send thread keeps the address and port captured now, so endpoint changes take effect
        // only on the next start.
        sendThread = new SendThread(getSystemName(), remoteAddress, endpoint.getRemotePort());
        sendThread.start();

        if (listener) {
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }

        state = ConnectionState.READY;
        system.requestConnect();
        // wake does nothing until the send thread has created its handler. run covers that case by
        // checking the queue itself.
        flushQueue();
    }

    @Override
    public void stop() {
        closeSockets();
    }

    @Override
    public String toString() {
        return super.toString() + String.format(" shouldAcceptBroadcasts=%b acceptsBroadcast=%b>", acceptBroadcasts,
                broadcasting);
    }

    @Override
    public void fillStatus(ParamMap status) {
        super.fillStatus(status);
        // UDP counts as connected in READY, replacing the base class's CONNECTED check.
        status.put("connected", state == ConnectionState.READY);
        status.put("type", "UDP");
        status.put("multicast", system.getEndpoint().isMulticast() || (socket instanceof MulticastSocket));
    }

    @Override
    public void send(byte[] data) {
        if (system == null)
            return;

        // Once a system is set, data is queued whether or not the transport is running. The send
        // thread drains it in order.
        synchronized (queue) {
            queue.add(data);

            if (sendThread != null)
                sendThread.wake();
        }
    }

    @Override
    public String getProtocol() {
        return "udp";
    }

    private class UdpMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Code 1 comes only from the receive thread. Code 2 can come from either worker
            // thread.
            switch (msg.what) {
                case 1: // Received data
                    byte[] data = (byte[])msg.obj;
                    received += data.length;
                    system.getFeedbackHandler().receive(data);
                    break;

                case 2: // Send or receive failure
                    stop();
                    break;
            }
        }
    }

    private class SendThread extends Thread {
        private final InetAddress remoteAddress;
        private final int remotePort;
        private final String systemName;
        /**
         * These are volatile because the transport's thread reads and writes them while this
         * thread runs.
         */
        private volatile boolean stopRequested;
        private volatile SendHandler handler;
        private volatile boolean finished;

        public SendThread(String systemName, InetAddress address, int port) {
            this.systemName = systemName;
            remoteAddress = address;
            remotePort = port;
            setName("UDP Send " + systemName);
        }

        /**
         * Drains the queue one datagram at a time on this thread's looper. Each item is taken
         * under the queue lock but sent outside it, so send() never waits on network I/O.
         */
        private void sendPending() {
            byte[] data = null;
            try {
                for (;;) {
                    if (stopRequested)
                        return;

                    // A null socket makes the loop try again at once, checking stopRequested on
                    // each pass.
                    DatagramSocket tmp = socket;
                    if (tmp == null)
                        continue;

                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            // With the queue empty, any wake-up already posted is cancelled, since
                            // it would find nothing to send.
                            handler.removeMessages(3);
                            return;
                        }
                        data = queue.remove(0);
                    }

                    if (data == null)
                        continue;

                    tmp.send(new DatagramPacket(data, 0, data.length, remoteAddress, remotePort));
                    // Cleared after success, so the failure path below re-queues only the datagram
                    // that failed.
                    data = null;
                }
            }
            catch (IOException ioe) {
                // The datagram that failed is queued again below
            }

            // Reached only after an IOException, since every normal exit returns from inside the
            // loop. The failed datagram goes to the end of the queue, and at most one stop message
            // is posted unless shutdown has begun.
            if (!finished) {
                // Put the unsent data back and ask the transport to stop
                synchronized (queue) {
                    queue.add(data);

                    if (!stopRequested) {
                        Handler transportHandler = UdpTransport.this.handler;
                        if (transportHandler != null && !transportHandler.hasMessages(2))
                            transportHandler.sendEmptyMessage(2);
                    }
                }
            }
        }

        /**
         * Keeps at most one message 3 pending, so a burst of sends leads to one drain pass rather
         * than one per packet.
         */
        public void wake() {
            Handler tmp = handler;
            if (tmp != null) {
                // stop a big backlog from building up
                if (!tmp.hasMessages(3))
                    tmp.sendEmptyMessage(3);
            }
        }

        @Override
        public void run() {
            if (stopRequested)
                return;

            // prepare and loop turn this thread into a message loop. loop blocks until shutdown
            // quits it.
            Looper.prepare();
            handler = new SendHandler();
            synchronized (queue) {
                if (!queue.isEmpty()) // Data queued before the handler existed
                    handler.sendEmptyMessage(3);
            }

            Looper.loop();
        }

        public void shutdown() {
            // The flag is set first, so a sendPending already running stops at its next check and
            // posts no stop message if it fails.
            stopRequested = true;

            // Quitting the looper ends run, and any messages still queued for it are dropped.
            if (handler != null && handler.getLooper() != null) {
                handler.removeMessages(3);
                handler.getLooper().quit();
            }
        }

        private class SendHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 3: // Send pending data
                        sendPending();
                        break;
                }
            }
        }
    }

    private class ReceiveThread extends Thread {
        private volatile boolean stopRequested;

        public void shutdown() {
            stopRequested = true;
        }

        @Override
        public void run() {
            // Datagrams longer than 8 KiB are truncated to the buffer size.
            final int BUF_SIZE = 8 * 1024;
            byte[] recBuf = new byte[BUF_SIZE];
            DatagramPacket packet = new DatagramPacket(recBuf, BUF_SIZE);
            while (!stopRequested) {
                try {
                    // Resetting the data restores the full buffer length, which receive shrinks to
                    // the size of the previous datagram.
                    packet.setData(recBuf, 0, BUF_SIZE);
                    socket.receive(packet);
                    // Checked again because the socket can be closed, and the flag set, while
                    // receive is blocked.
                    if (stopRequested)
                        break;

                    int byteCount = packet.getLength();
                    // Filter out packets not from the correct address/port

                    if (!acceptAnyHost) {
                        InetAddress from = packet.getAddress();
                        // Unless any host is accepted, only packets from the resolved remote
                        // address pass.
                        if (from == null || !from.equals(remoteAddress)) {
                            continue;
                        }
                    }
                    if (!acceptAnyPort && packet.getPort() != system.getEndpoint().getRemotePort())
                        continue;

                    // Copied because recBuf is reused for the next datagram while the handler
                    // thread is still reading this one.
                    byte[] copy = new byte[byteCount];
                    System.arraycopy(recBuf, 0, copy, 0, byteCount);

                    Handler handler = UdpTransport.this.handler;
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(1, copy));
                    }
                }
                catch (Exception e) {
                    // Exceptions after shutdown are the expected result of closing the socket and
                    // are not reported. Otherwise, message 2 makes the transport stop, which sets
                    // the flag that ends this loop.
                    if (!stopRequested) {
                        Handler handler = UdpTransport.this.handler;
                        if (handler != null)
                            handler.sendEmptyMessage(2);
                    }
                }
            }
        }
    }
}
