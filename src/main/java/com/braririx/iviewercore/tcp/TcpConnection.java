/*
 * Keeps a TCP link for a remote system, either as an outgoing client or, when ACCEPT is set, as a
 * listening server. Every state change runs on one handler bound to the viewer's network-thread
 * looper. Background threads report back by posting numbered messages to that handler: Connector
 * for outgoing connects, Acceptor for incoming sockets, and a reader thread plus a writer
 * HandlerThread for each socket. start moves the state to CONNECTING or WAITING_FOR_CONNECTION,
 * and a connect or accept message then wraps the socket in a ClientConnection and sets CONNECTED.
 * stop sets DISCONNECTING until the threads confirm with message 12 or 2, and data sent while
 * offline waits in the queue until a writer is ready (message 13).
 */
package com.braririx.iviewercore.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.braririx.iviewercore.BeaconMonitorState;
import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.net.HostResolver;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.net.NetworkMonitor;
import com.braririx.iviewercore.util.ParamMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TcpConnection extends Transport {
	/**
	 * Chosen from the ALWAYSON setting (0, 1, 2). Transitory and Dialog links are dropped by the
	 * idle or dialog timers, while AlwaysOn links are kept open.
	 */
	private enum Mode {
		Transitory, AlwaysOn, Dialog
	}

	/**
	 * An outgoing link only uses index 0. A listener may hold up to maxClients entries, where 0
	 * means no limit.
	 */
	private final List<ClientConnection> clients;
	private int connectionAttempts;
	private final int dialogTimeout;
	/**
	 * Only used in Dialog mode: each finished write raises it and each received block lowers it,
	 * so zero means every request has had a reply.
	 */
	private int dialogCounter;
	private final Mode mode;
	private final int idleTimeout;
	private final int maxClients;
	/**
	 * Blocks whose write failed (message 10); flushPending puts them ahead of queue when the next
	 * writer becomes ready.
	 */
	private final List<byte[]> pendingData;
	private Connector connector;
	private EventHandler eventHandler;
	private Acceptor acceptor;

	/**
	 * Runs every callback on the network thread. Codes: 1 connected, 2 client gone, 3 data read, 4
	 * connect failed, 5 accept failed, 6 client accepted, 7 send, 8 write done, 10 write failed,
	 * 11 timer, 12 threads stopped, 13 writer ready.
	 */
	private class EventHandler extends Handler {
		EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				onSocketConnected((Socket) msg.obj);
				break;
			case 2:
				onClientDisconnected((ClientConnection) msg.obj);
				break;
			case 3:
				// data read from a client socket
				resetIdleTimer();
				if (system != null && state == ConnectionState.CONNECTED) {
					system.onDataReceived((byte[]) msg.obj);
				}
				break;
			case 4:
				onConnectFailed();
				break;
			case 5:
				onAcceptFailed();
				break;
			case 6:
				onClientAccepted((Socket) msg.obj);
				break;
			case 7:
				// send request re-posted to this thread
				TcpConnection.this.send((byte[]) msg.obj);
				break;
			case 8:
				// writer thread finished writing a block
				restartIdleTimer(msg.arg1 != 0);
				break;
			case 11:
				onRetryTimer();
				break;
			case 12:
				resetState();
				break;
			case 10:
				// a write failed: keep the data for the next connection
				if (offlineQueue) {
					pendingData.add(0, (byte[]) msg.obj);
				}
				break;
			case 13:
				flushPending((ClientConnection) msg.obj);
				break;
			}
		}
	}

	/**
	 * Called for each received block. In Dialog mode, two writes followed by two reads take the
	 * counter 2→1→0, and the zero arms the idle timer; with idleTimeout 0 the client is also
	 * closed at once. In Transitory mode every read re-arms the timer, and with idleTimeout 0 the
	 * timer message is posted with no delay.
	 */
	private void resetIdleTimer() {
		if (state != ConnectionState.CONNECTED) {
			return;
		}
		if (mode == Mode.Dialog) {
			if (dialogCounter > 0) {
				if (--dialogCounter == 0) {
					scheduleRetry(idleTimeout);
					if (idleTimeout == 0 && !clients.isEmpty()) {
						clients.get(0).close(false);
					}
				}
			} else if (idleTimeout != 0) {
				scheduleRetry(idleTimeout);
			}
		} else if (mode == Mode.Transitory) {
			scheduleRetry(idleTimeout);
		}
	}

	/**
	 * Finishes a stop that had to wait; threads post message 12 once they have exited after being
	 * cancelled.
	 */
	private void resetState() {
		connector = null;
		acceptor = null;
		state = ConnectionState.NOT_INITIALIZED;
	}

	/**
	 * Server socket creation or the accept loop failed. release clears the acceptor's handler, so
	 * the dead thread posts nothing further.
	 */
	private void onAcceptFailed() {
		if (acceptor != null) {
			acceptor.release();
		}
		acceptor = null;
		if (system != null && BeaconMonitorState.beaconMonitoring) {
			system.logEvent(
					"failaccept",
					ParamMap.of(getSystemName(), "system",
							system.getEndpoint().getHost(), "remote",
							"in", "direction"));
		}
		// Only a listener that is still waiting for its first client gives up; one that already
		// has clients keeps them.
		if (state == ConnectionState.WAITING_FOR_CONNECTION) {
			stop();
			if (system != null) {
				system.closeConnection();
			}
		}
	}

	private void onConnectFailed() {
		connector = null;
		if (BeaconMonitorState.beaconMonitoring) {
			if (system != null) {
				system.logEvent(
						"failconnect",
						ParamMap.of(
								getSystemName(),
								"system",
								system.getEndpoint().getHost(),
								"remote",
								"out",
								"direction"));
			}
		}
		// If the failure arrives during a stop, that stop is simply completed; otherwise the link
		// is stopped and the system decides how to reconnect.
		if (state == ConnectionState.DISCONNECTING) {
			state = ConnectionState.NOT_INITIALIZED;
		} else if (state != ConnectionState.NOT_INITIALIZED) {
			stop();
			if (system != null) {
				system.reconnect();
			}
		}
	}

	/**
	 * Message 11, armed by the idle and dialog timers. With a client, the client is closed
	 * gracefully so its writer can drain. With no client, a connect that dialogTimeout allowed to
	 * run too long is abandoned, and restarted only if data is waiting.
	 */
	private void onRetryTimer() {
		if (!clients.isEmpty()) {
			clients.get(0).close(false);
		} else if (connector.isAlive()) {
			stop();
			if (hasQueuedData()) {
				start();
			}
		}
	}

	/**
	 * The handler is bound to the network-thread looper, so all message handling runs there. An
	 * ALWAYSON value outside 0..2 falls back to 1, and a listener is forced into AlwaysOn with
	 * both timeouts at 0.
	 */
	public TcpConnection(NetRemoteSystem parent, ParamMap settings) {
		super(parent, settings);
		clients = new ArrayList<ClientConnection>(1);
		pendingData = new ArrayList<byte[]>();
		eventHandler = new EventHandler(parent.getViewer().getNetworkThread().getLooper());
		listener = settings.getBooleanOrDefault("ACCEPT", false);
		ssl = settings.getBooleanOrDefault("SSL", false);
		if (listener) {
			alwaysOn = true;
			mode = Mode.AlwaysOn;
			idleTimeout = 0;
			dialogTimeout = 0;
		} else {
			int opt = settings.getInt("ALWAYSON", 1);
			if (opt < 0 || opt > 2) {
				opt = 1;
			}
			mode = opt == 0 ? Mode.Transitory : opt == 1 ? Mode.AlwaysOn
					: Mode.Dialog;
			alwaysOn = mode == Mode.AlwaysOn;
			idleTimeout = settings.getInt("IDLETIMEOUT", 0);
			dialogTimeout = settings.getInt("DIALOGTIMEOUT", 0);
		}
		maxClients = settings.getInt("MAXCONNECTIONS", 0);
	}

	/**
	 * Sets DISCONNECTING and falls to NOT_INITIALIZED at once only when no thread still has to
	 * report back. A repeated call during a stop returns early.
	 */
	@Override
	public void stop() {
		if (state == ConnectionState.DISCONNECTING
				|| state == ConnectionState.NOT_INITIALIZED) {
			return;
		}
		state = ConnectionState.DISCONNECTING;
		boolean waiting = false;
		dialogCounter = 0;
		if (listener) {
			Acceptor acceptor = this.acceptor;
			if (acceptor != null) {
				// requestStop returns false when the acceptor had already closed; its thread will
				// then post 12 or 5, so the stop waits for that.
				if (acceptor.requestStop()) {
					acceptor.release();
					this.acceptor = null;
				} else {
					waiting = true;
				}
			}
		} else {
			if (connector != null) {
				// cancel returns true only when the connect thread had already finished; otherwise
				// the thread posts 12 when it exits.
				if (connector.cancel()) {
					connector = null;
				} else {
					waiting = true;
				}
			}
			eventHandler.removeMessages(1);
		}
		// A snapshot is iterated. Each closed client later posts message 2, and that handler calls
		// resetState once the list is empty.
		for (ClientConnection c : new ArrayList<ClientConnection>(clients)) {
			c.close(true);
			waiting = true;
		}
		// Drops any armed idle or dialog timer so it cannot fire after the stop.
		eventHandler.removeMessages(11);
		if (!waiting) {
			state = ConnectionState.NOT_INITIALIZED;
		}
	}

	public boolean isOfflineQueueEnabled() {
		return this.offlineQueue;
	}

	@Override
	public String toString() {
		return super.toString()
				+ String.format(
						Locale.US,
						" maxClients=%d enqueueDataWhenOffline=%b connectionAttempts=%d>",
						maxClients, offlineQueue, connectionAttempts);
	}

	@Override
	public boolean hasQueuedData() {
		return !pendingData.isEmpty() || super.hasQueuedData();
	}

	/**
	 * Does nothing while already active. If a stop is still in progress, the system is asked to
	 * close or reconnect instead of starting a second cycle.
	 */
	@Override
	public void start() {
		if (state == ConnectionState.WAITING_FOR_CONNECTION
				|| state == ConnectionState.CONNECTING
				|| state == ConnectionState.CONNECTED) {
			return;
		}
		if (state == ConnectionState.DISCONNECTING) {
			if (system != null) {
				if (listener) {
					system.closeConnection();
				} else {
					system.reconnect();
				}
			}
			return;
		}
		if (connector != null) {
			connector.cancel();
			connector = null;
		}
		// A Transitory or Dialog client only opens a link when there is data to send.
		if (!listener && !alwaysOn && !hasQueuedData()) {
			return;
		}
		HostResolver endpoint = system.getEndpoint();
		int localPort = endpoint.getLocalPort();
		if (!listener) {
			// Reported by fillStatus as cnxAttempts.
			connectionAttempts++;
			state = ConnectionState.CONNECTING;
			// Resolved addresses are used one per attempt; without them the connect thread
			// resolves the host name itself.
			if (endpoint.hasAddresses()) {
				connector = new Connector(endpoint.nextAddress(),
						endpoint.getRemotePort(), localPort, getSystemName(), ssl,
						eventHandler);
			} else {
				connector = new Connector(endpoint.getHost(),
						endpoint.getRemotePort(), localPort, getSystemName(), ssl,
						eventHandler);
			}
			// dialogTimeout also limits how long a connect may take: if message 11 fires while
			// CONNECTING, onRetryTimer abandons the attempt.
			if (dialogTimeout != 0) {
				scheduleRetry(dialogTimeout);
			}
			connector.start();
			if (BeaconMonitorState.beaconMonitoring) {
				system.logEvent("tryconnect",
						ParamMap.of(getSystemName(), "system",
								"out", "direction"));
			}
			return;
		}
		// A listener binds its local port, or the remote port when no local port is set; if both
		// are 0 the connection is closed.
		if (localPort == 0) {
			localPort = endpoint.getRemotePort();
		}
		if (localPort == 0) {
			system.closeConnection();
			return;
		} else if (localPort < 1024) {
			warnPrivilegedPort();
		} else {
			portWarned = false;
		}
		acceptor = new Acceptor(eventHandler, getSystemName(), localPort);
		acceptor.start();
		state = ConnectionState.WAITING_FOR_CONNECTION;
	}

	/**
	 * Message 1 from the connect thread. If stop ran meanwhile, the socket is closed instead of
	 * adopted. Queued data is not sent here; it goes out when the new writer posts message 13.
	 */
	private void onSocketConnected(Socket s) {
		dialogCounter = 0;
		connector = null;
		if (system == null || state == ConnectionState.DISCONNECTING
				|| state == ConnectionState.NOT_INITIALIZED) {
			try {
				s.close();
			} catch (Exception ex) {
			}
			return;
		}
		state = ConnectionState.CONNECTED;
		ClientConnection con = new ClientConnection(eventHandler,
				getSystemName(), s);
		clients.add(con);
		con.start();
		if (BeaconMonitorState.beaconMonitoring) {
			system.logEvent(
					"connect",
					ParamMap.of(
							getSystemName(),
							"system",
							con.describe(),
							"remote",
							"out", "direction"));
		}
		system.updateScriptStatus();
		notifyConnectionStatus(con, true);
		system.requestConnect();
	}

	@Override
	public List<String> getAddresses() {
		List<String> strings = new ArrayList<String>(
				this.clients != null ? this.clients.size() : 0);
		if (this.clients != null) {
			for (ClientConnection c : this.clients) {
				strings.add(c.describe());
			}
		}
		return strings;
	}

	/**
	 * Fires the script event only when a handler is registered for this system. With a null client
	 * and a non-empty list, one event is fired per client; otherwise a single event is fired
	 * carrying the client's description or null.
	 */
	public void notifyConnectionStatus(ClientConnection client,
			boolean connected) {
		if (this.system.getViewer() == null) {
			return;
		}
		CommandBridge cb = this.system.getViewer().getScriptEngine();
		if (cb == null) {
			return;
		}
		String name = getSystemName();
		if (!cb.hasEventHandler(EventTypes.EventType.ConnectionStatusChanged, name)) {
			return;
		}
		if (client == null && !clients.isEmpty()) {
			for (ClientConnection c : clients) {
				cb.fireEvent(EventTypes.EventType.ConnectionStatusChanged, name, name,
						connected, c == null ? null : c.describe());
			}
		} else {
			cb.fireEvent(EventTypes.EventType.ConnectionStatusChanged, name, name,
					connected, client != null ? client.describe() : null);
		}
	}

	/**
	 * Message 2, posted by closeSocket. When the last client is gone, a CONNECTED outgoing link is
	 * stopped, and a pending stop is completed. A listener that is not stopping keeps its state
	 * and its acceptor.
	 */
	private void onClientDisconnected(ClientConnection client) {
		clients.remove(client);
		if (BeaconMonitorState.beaconMonitoring) {
			if (system != null) {
				if (listener) {
					system.logEvent("disconnect",
							ParamMap.of(getSystemName(), "system",
									client.describe(), "remote",
									"in", "direction"));
				} else {
					system.logEvent(
							"disconnect",
							ParamMap.of(
									getSystemName(),
									"system",
									client.describe(),
									"remote",
									"out",
									"direction"));
				}
			}
		}
		if (system != null) {
			system.updateScriptStatus();
			notifyConnectionStatus(client, false);
		}
		if (clients.isEmpty()) {
			if (!listener && state == ConnectionState.CONNECTED) {
				stop();
			} else if (state == ConnectionState.DISCONNECTING) {
				resetState();
			}
			if (system != null) {
				system.dropConnection();
			}
		}
	}

	/**
	 * A listener reports the same port that start binds (the local port, else the remote port),
	 * plus its clients. Its mode is 1, because the constructor forces listeners into AlwaysOn.
	 */
	@Override
	public void fillStatus(ParamMap map) {
		super.fillStatus(map);
		map.put("type", "TCP");
		if (listener) {
			map.remove("port");
			int port = system.getEndpoint().getLocalPort();
			map.put("localPort",
					port == 0 ? system.getEndpoint().getRemotePort() : port);
			map.remove("host");
			map.put("maxClients", this.maxClients);
			List<String> strings = new ArrayList<String>(
					this.clients != null ? this.clients.size() : 0);
			if (this.clients != null) {
				for (ClientConnection c : this.clients) {
					strings.add(c.describe());
				}
			}
			map.put("clients", strings);
			map.put("mode",
					mode == Mode.Transitory ? 0 : mode == Mode.AlwaysOn ? 1
							: 2);
		} else {
			map.put("cnxAttempts", connectionAttempts);
		}
	}

	/**
	 * Calls from other threads are re-posted as message 7 so that all bookkeeping stays on the
	 * network thread. retries counts every send handled on that thread, including re-posts.
	 */
	@Override
	public void send(byte[] data) {
		if (system == null) {
			return;
		}
		if (!system.getViewer().isOnNetworkThread()) {
			this.eventHandler.sendMessage(this.eventHandler.obtainMessage(
					7, data));
			return;
		}
		retries++;
		// A listener writes each block to every client; with no clients the block is kept only
		// when offline queueing is on.
		if (listener) {
			if (clients.isEmpty()) {
				if (offlineQueue) {
					queue.add(data);
				}
			} else {
				sent += data.length;
				for (ClientConnection client : clients) {
					client.trySend(data);
				}
			}
		} else {
			if (state == ConnectionState.CONNECTED) {
				// The idle timer is cancelled while a write is in flight; message 8 re-arms it
				// after the writer finishes.
				this.eventHandler.removeMessages(11);
				// While the writer is not ready yet, the block is re-posted as message 7 and tried
				// again on a later pass.
				if (clients.isEmpty() || !clients.get(0).trySend(data)) {
					this.eventHandler.sendMessage(this.eventHandler
							.obtainMessage(7, data));
					return;
				}
				sent += data.length;
			} else {
				// Offline, the block is kept for Transitory and Dialog links, or for always-on
				// links with offline queueing. An idle link is then woken up so that start can
				// send it.
				if (!alwaysOn || offlineQueue) {
					queue.add(data);
				}
				if (state == ConnectionState.NOT_INITIALIZED) {
					if (!system.isStarted()) {
						system.connect();
					} else {
						system.requestPoll();
					}
				}
			}
		}
	}

	/**
	 * Message 13, posted once a writer is ready. Only that connection receives the backlog, so on
	 * a listener the queue goes to whichever client becomes ready first.
	 */
	private void flushPending(ClientConnection con) {
		if (con.closed) {
			return;
		}
		if (clients.isEmpty()) {
			return;
		}
		if (!pendingData.isEmpty()) {
			queue.addAll(0, pendingData);
			pendingData.clear();
		}
		if (!queue.isEmpty()) {
			eventHandler.removeMessages(11);
		}
		while (!queue.isEmpty()) {
			byte[] data = queue.remove(0);
			retries++;
			sent += data.length;
			con.trySend(data);
		}
	}

	/**
	 * There is one timer, message 11: each call replaces the previous one, and it is only armed
	 * while CONNECTED or CONNECTING.
	 */
	private void scheduleRetry(int delay) {
		eventHandler.removeMessages(11);
		if (state == ConnectionState.CONNECTED
				|| state == ConnectionState.CONNECTING) {
			eventHandler.sendEmptyMessageDelayed(11, delay);
		}
	}

	/**
	 * Message 8, sent after each write; moreQueued tells whether further writes are still waiting
	 * in the writer. In Dialog mode a nonzero dialogTimeout replaces the idle timeout. A
	 * Transitory link with idleTimeout 0 closes as soon as its writer has nothing left.
	 */
	private void restartIdleTimer(boolean moreQueued) {
		if (alwaysOn || listener || state != ConnectionState.CONNECTED) {
			return;
		}
		if (mode == Mode.Dialog) {
			dialogCounter++;
			if (dialogTimeout != 0) {
				scheduleRetry(dialogTimeout);
				return;
			}
		}
		if (idleTimeout != 0) {
			scheduleRetry(idleTimeout);
		} else if (mode == Mode.Transitory && !moreQueued
				&& !clients.isEmpty()) {
			clients.get(0).close(false);
		}
	}

	/**
	 * Message 6 from the acceptor. With maxClients 2 and two clients connected, a third socket is
	 * closed immediately.
	 */
	private void onClientAccepted(Socket s) {
		if (system == null || (maxClients > 0 && clients.size() == maxClients)
				|| state == ConnectionState.DISCONNECTING) {
			try {
				s.close();
			} catch (IOException e) {
			}
			return;
		}

		ClientConnection conn = new ClientConnection(eventHandler,
				getSystemName(), s);
		clients.add(conn);
		conn.start();
		state = ConnectionState.CONNECTED;
		system.requestConnect();
		if (BeaconMonitorState.beaconMonitoring) {
			system.logEvent(
					"connect",
					ParamMap.of(
							getSystemName(),
							"system",
							conn.describe(),
							"remote",
							"in", "direction"));
		}
		system.updateScriptStatus();
		notifyConnectionStatus(conn, true);
	}

	@Override
	public String getProtocol() {
		return "tcp";
	}

	/**
	 * Pairs a socket with a reader thread and a writer HandlerThread. The socket is released only
	 * after both threads report finished, and closeSocket then posts message 2 to the owning
	 * handler.
	 */
	public static class ClientConnection {
		public final Socket socket;
		public volatile boolean closed;
		private ClientReader reader;
		private ClientWriter writer;
		private boolean readerFinished;
		private boolean writerFinished;
		/**
		 * Set on the writer thread once its WriteHandler exists; before then trySend refuses the
		 * data.
		 */
		private volatile boolean writerReady;
		InputStream input;
		OutputStream output;
		final String systemName;
		final Handler handler;
		private String cachedDescription;

		/**
		 * If the streams cannot be obtained, the connection starts out closed, and start then
		 * creates no threads.
		 */
		ClientConnection(final Handler handler_, final String name_,
				final Socket s) {
			socket = s;
			systemName = name_;
			handler = handler_;
			try {
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (IOException ex) {
				closed = true;
				input = null;
				output = null;
			}
		}

		/**
		 * SSLSocket does not support half-close, so SSL sockets are only closed. Cancelling both
		 * threads keeps them from calling back after this point.
		 */
		private void closeSocket() {
			if (!socket.isInputShutdown() && !(socket instanceof SSLSocket)) {
				try {
					socket.shutdownInput();
				} catch (IOException ex) {
				}
			}
			if (!socket.isOutputShutdown() && !(socket instanceof SSLSocket)) {
				try {
					socket.shutdownOutput();
				} catch (IOException ex) {
				}
			}
			if (!socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException ex) {
				}
			}
			if (writer != null) {
				writer.cancel();
			}
			if (reader != null) {
				reader.cancel();
			}
			handler.sendMessage(handler.obtainMessage(2, this));
		}

		/**
		 * Runs on the reader thread when it exits. If the peer ended the link (not closed
		 * locally), pending writes are discarded and the socket is closed now. After a graceful
		 * local close, a writer that is still draining closes the socket itself through
		 * onWriterFinished.
		 */
		void onReaderFinished() {
			readerFinished = true;
			if (!closed && writerReady) {
				writer.writeHandler.removeCallbacksAndMessages(null);
			}
			if (!writerFinished && closed) {
				return;
			}
			closeSocket();
		}

		void onWriterFinished() {
			writerFinished = true;
			if (readerFinished && closed) {
				closeSocket();
			}
		}

		/**
		 * Runs on the writer thread, so the flush is handed to the network thread as message 13.
		 */
		void onWriterReady() {
			writerReady = true;
			if (closed) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(13, this));
		}

		public void start() {
			if (closed) {
				return;
			}
			reader = new ClientReader(this);
			reader.start();
			writer = new ClientWriter(this);
			writer.start();
		}

		/**
		 * Builds "host:port" once and caches it, using "<unknown>" when the peer address is
		 * unavailable.
		 */
		String describe() {
			if (cachedDescription == null) {
				synchronized (this) {
					if (socket != null) {
						InetAddress addr = socket.getInetAddress();
						String host = addr == null ? null : socket
								.getInetAddress().getHostAddress();
						if (host == null) {
							host = "<unknown>";
						}
						cachedDescription = String.format(Locale.US,
								"%s:%d", host, socket.getPort());
					}
				}
			}
			return cachedDescription;
		}

		/**
		 * Returns false before the writer is ready or after close, so callers can retry. Otherwise
		 * the block is queued on the writer thread as message 7.
		 */
		public boolean trySend(byte[] data) {
			if (closed || !writerReady) {
				return false;
			}
			if (writer.writeHandler != null) {
				writer.writeHandler.sendMessage(writer.writeHandler
						.obtainMessage(7, data));
			}
			return true;
		}

		/**
		 * Shutting input (or closing an SSL socket) ends the reader. With immediate set, or with
		 * no writer yet, unwritten data is discarded and the socket released now. Otherwise
		 * message 9 lets the writer finish its queued writes first. A second graceful call after
		 * closing is ignored.
		 */
		public void close(boolean immediate) {
			if (closed && !immediate) {
				return;
			}
			closed = true;
			input = null;
			try {
				if (socket instanceof SSLSocket) {
					socket.close();
				} else {
					socket.shutdownInput();
				}
			} catch (Exception ex) {
			}
			if (!writerReady || immediate) {
				if (writerReady) {
					writer.writeHandler.removeCallbacksAndMessages(null);
				}
				output = null;
				closeSocket();
			} else {
				// let the writer drain its queue before finishing
				writer.writeHandler.sendEmptyMessage(9);
			}
		}
	}

	/**
	 * Reads up to 4096 bytes at a time and posts each chunk as message 3. It stops on end of
	 * stream, an error, a close or a cancel; after a cancel it skips onReaderFinished.
	 */
	private static class ClientReader extends Thread {
		private volatile ClientConnection connection;

		ClientReader(ClientConnection con_) {
			setName("TCPRT-" + con_.systemName);
			connection = con_;
		}

		public void cancel() {
			connection = null;
		}

		@Override
		public void run() {
			if (connection == null) {
				return;
			}
			int len;
			byte[] buffer = new byte[4096];
			while (true) {
				ClientConnection con = connection;
				if (con == null || con.closed) {
					break;
				}
				InputStream input = con.input;
				if (input == null) {
					break;
				}
				try {
					len = input.read(buffer);
					if (len < 0) {
						break;
					}
					if (len > 0 && !con.closed) {
						// The read buffer is reused on every pass, so each message gets its own
						// copy of exactly len bytes.
						byte[] buf = new byte[len];
						System.arraycopy(buffer, 0, buf, 0, len);
						Handler h = con.handler;
						if (h != null) {
							h.sendMessage(h.obtainMessage(3, buf));
						}
					}
				} catch (Exception ex) {
					break;
				}
			}
			ClientConnection con = connection;
			if (con != null) {
				con.onReaderFinished();
			}
		}
	}

	/**
	 * Its WriteHandler is created in onLooperPrepared on the writer thread, so writes run there in
	 * the order they were queued.
	 */
	private static class ClientWriter extends HandlerThread {
		private ClientConnection connection;
		public WriteHandler writeHandler;

		private static class WriteHandler extends Handler {
			private ClientConnection connection;

			public WriteHandler(ClientConnection conn) {
				connection = conn;
			}

			@Override
			public void handleMessage(Message msg) {
				ClientConnection con = connection;
				if (con == null) {
					return;
				}
				if (msg.what == 7) {
					Handler h = con.handler;
					if (h != null) {
						try {
							OutputStream out = con.output;
							if (out != null) {
								out.write((byte[]) msg.obj);
								if (!con.closed) {
									h.sendMessage(h.obtainMessage(8,
											hasMessages(7) ? 1 : 0, 0));
								}
							}
						} catch (IOException e) {
							if (!con.closed) {
								h.sendMessage(h.obtainMessage(10, msg.obj));
							}
						}
					}
				}
				if (con.closed && !hasMessages(7)) {
					Looper lp = getLooper();
					if (lp != null) {
						lp.quit();
					}
					if (!con.writerFinished) {
						con.onWriterFinished();
					}
				}
			}
		}

		ClientWriter(ClientConnection con_) {
			super("TCPST-" + con_.systemName);
			connection = con_;
		}

		/**
		 * Clearing both references makes handlers that are still queued return without touching
		 * the connection.
		 */
		public void cancel() {
			connection = null;
			if (writeHandler != null) {
				writeHandler.connection = null;
			}
			quit();
		}

		/**
		 * A connection that closed before the looper started is reported finished at once, without
		 * creating a handler.
		 */
		@Override
		protected void onLooperPrepared() {
			ClientConnection con = connection;
			if (con == null) {
				return;
			}
			Handler h = con.handler;
			OutputStream out = con.output;
			if (con.closed || h == null || out == null) {
				con.onWriterFinished();
				connection = null;
			} else {
				writeHandler = new WriteHandler(con);
				con.onWriterReady();
			}
		}
	}

	/**
	 * The server socket is opened in the constructor, and a failure there posts message 5. run
	 * posts each accepted socket as message 6; on exit it posts 12 after requestStop, or 5 after
	 * an accept error.
	 */
	private class Acceptor extends Thread {
		private Handler handler;
		private final int port;
		private volatile ServerSocket serverSocket;
		private volatile boolean accepting;
		private volatile boolean closed;

		public Acceptor(Handler handler_, String name_, int port_) {
			setName("TCPAT-" + name_);
			handler = handler_;
			port = port_;
			try {
				serverSocket = (ssl ? SSLServerSocketFactory.getDefault()
						: ServerSocketFactory.getDefault())
						.createServerSocket(port);
			} catch (IOException e) {
				serverSocket = null;
				closed = true;
				handler.sendEmptyMessage(5);
			}
		}

		public void release() {
			handler = null;
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Exception ex) {
				}
				serverSocket = null;
			}
		}

		/**
		 * Closing the server socket unblocks accept(). It returns false if the acceptor was
		 * already closed.
		 */
		public boolean requestStop() {
			synchronized (this) {
				if (closed) {
					return false;
				}
				closed = true;
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (Exception ex) {
					}
					serverSocket = null;
					interrupt();
				}
				if (handler != null) {
					handler.removeMessages(6);
				}
				return true;
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					if (!closed) {
						accepting = true;
						Socket s = serverSocket.accept();
						if (!closed) {
							if (handler != null) {
								handler.sendMessage(eventHandler
										.obtainMessage(6, s));
							}
						} else {
							s.close();
							break;
						}
					} else {
						break;
					}
				} catch (Exception ex) {
					break;
				}
			}
			// Synchronized with requestStop so that the closed flag and the choice between
			// messages 12 and 5 stay consistent.
			synchronized (this) {
				accepting = false;
				if (handler != null) {
					handler.removeMessages(6);
					if (closed) {
						handler.sendEmptyMessage(12);
					} else {
						handler.sendEmptyMessage(5);
					}
				}
				handler = null;
			}
		}
	}

	/**
	 * Connects on its own thread to a resolved address or to a host name. The result is posted as
	 * 1 with the socket, 4 on failure, or 12 when cancelled.
	 */
	private static class Connector extends Thread {
		private final int port;
		private Handler handler;
		private boolean finished;
		private volatile boolean cancelled;
		private final String host;
		private final InetAddress address;
		private boolean ssl;
		private volatile Socket pendingSocket;
		private final int localPort;

		public Connector(String host_, int port_, int localPort_,
				String systemName_, boolean ssl_, Handler handler_) {
			setName("TCPConnect " + systemName_);
			address = null;
			host = host_;
			port = port_;
			localPort = localPort_;
			ssl = ssl_;
			handler = handler_;
		}

		public Connector(InetAddress address_, int port_, int localPort_,
				String systemName_, boolean ssl_, Handler handler_) {
			setName("TCPConnect " + systemName_);
			address = address_;
			host = null;
			port = port_;
			localPort = localPort_;
			ssl = ssl_;
			handler = handler_;
		}

		/**
		 * Closing pendingSocket aborts a blocking connect. The return value is finished: false
		 * means the thread is still running and will post 12.
		 */
		public boolean cancel() {
			synchronized (this) {
				if (!finished) {
					cancelled = true;
					if (pendingSocket != null) {
						try {
							pendingSocket.close();
						} catch (IOException e) {
						}
					}
					handler.removeMessages(4);
					handler.removeMessages(1);
					interrupt();
				}
				return finished;
			}
		}

		@Override
		public void run() {
			Socket socket = null;
			// The local address (from the network snapshot, else the local host) is only used when
			// binding a fixed local port. For SSL, HTTPS endpoint identification requires the
			// certificate to match the host.
			try {
				SocketFactory f = ssl ? SSLSocketFactory.getDefault()
						: SocketFactory.getDefault();
				NetworkMonitor nm = NetworkMonitor.getInstance();
				Map<String, Object> snapshot = nm.snapshot();
				InetAddress addr = (InetAddress) snapshot.get("localAddress");
				if (addr == null) {
					addr = InetAddress.getLocalHost();
				}
				socket = f.createSocket();
				if (ssl) {
					SSLParameters params = ((SSLSocket) socket).getSSLParameters();
					params.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) socket).setSSLParameters(params);
				}
				socket.setKeepAlive(true);
				// Linger makes close wait up to 2 seconds for unsent data, and address reuse lets
				// a fixed local port be bound again soon after a close.
				socket.setSoLinger(true, 2);
				socket.setTcpNoDelay(true);
				socket.setReuseAddress(true);
				pendingSocket = socket;
				if (localPort != 0) {
					socket.bind(new InetSocketAddress(addr, localPort));
				}
				socket.connect(address != null ? new InetSocketAddress(address,
						port) : new InetSocketAddress(host, port));
				// A cancel during connect closes the socket, so a connected socket is still
				// discarded in that case.
				if (!socket.isConnected() || cancelled) {
					socket.close();
					socket = null;
				}
			} catch (Exception e) {
				socket = null;
			}
			// Synchronized with cancel; setting finished makes any later cancel return true and
			// post nothing.
			synchronized (this) {
				Handler h = handler;
				if (h.getLooper() != null) {
					if (cancelled) {
						finished = true;
						h.removeMessages(1);
						h.removeMessages(4);
						h.sendEmptyMessage(12);
					} else if (socket == null) {
						h.sendMessage(h.obtainMessage(4));
					} else {
						h.sendMessage(h.obtainMessage(1, socket));
					}
				}
				finished = true;
				handler = null;
				pendingSocket = null;
			}
		}
	}
}
