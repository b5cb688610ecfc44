/*
 * Manages one configured remote system: the constructor turns its parameters into a HostResolver
 * endpoint, chooses a loopback, UDP, HTTP or TCP transport and a feedback protocol, then reads the
 * current network state. Connection changes arrive through setConnected, which raises events,
 * drives the connected and disconnected digital joins, runs the startup command and macro, and
 * schedules retries with a growing delay. Public entry points that find viewer.isAllowed() false
 * post a message to a private Handler, whose handleMessage calls the same method again later.
 * Network, background and settings changes all pass through disconnect and connect, which share
 * the started, enabled, pendingConnect and reconnectSuppressed flags.
 */
package com.braririx.iviewercore.net;

import android.os.Handler;
import android.os.Message;

import com.braririx.iviewercore.BeaconMonitorState;
import com.braririx.iviewercore.actions.FeedbackItem;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.tcp.HttpTransport;
import com.braririx.iviewercore.tcp.LoopbackTransport;
import com.braririx.iviewercore.tcp.TcpConnection;
import com.braririx.iviewercore.tcp.Transport;
import com.braririx.iviewercore.tcp.UdpTransport;
import com.braririx.iviewercore.util.FileUtils;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.WeakPropertyNotifier;
import com.braririx.iviewercore.websocket.StatusSocketHandler;
import com.braririx.iviewercore.element.CommandBridge;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetRemoteSystem
{
    private final String name;
    private GuiViewer viewer;
    private HostResolver endpoint;
    private Transport transport;
    private ProtocolBase feedbackHandler;

    /**
     * Set when the app goes to the background while this system was started and enabled, so that
     * onActiveChanged reconnects it on return to the foreground.
     */
    private boolean wantsConnect;

    /**
     * Digital join numbers driven by sendDigitalJoins; 0 means no join is configured for that
     * state.
     */
    private int connectedDigitalJoin;
    private int disconnectedDigitalJoin;

    private boolean connected;

    /**
     * True between connect and disconnect; connect returns early while it is set, so a second
     * connect does not restart the transport.
     */
    private boolean started;
    /**
     * Records a connect that was refused because the network was down; onNetworkStateChanged
     * resumes it when the network comes back.
     */
    private boolean pendingConnect;
    private boolean errored;
    /**
     * Wall-clock time before which connect must not start; 0 means no wait is pending.
     */
    private long retryAtMillis;

    /**
     * Current retry delay in milliseconds; setConnected raises it by 100 per scheduled retry until
     * it reaches 2000, and a successful connection resets it to 0.
     */
    private int reconnectDelay;

    private final List<FeedbackItem> feedbackMatchers;

    private ParamMap statusMap;
    private final WeakPropertyNotifier notifier;

    private boolean enabled;

    /**
     * Separate copy of the last published status, needed because getStatusMap returns the same
     * cached map on every call.
     */
    private ParamMap lastStatus;
    private final String encoding;
    /**
     * True only when TEXTENCODING was given explicitly; reported by hasTextEncoding.
     */
    private boolean encodingSet;
    private String errorMessage;
    private boolean networkUp;
    /**
     * False until the first network state change has been seen, which only records the state and
     * acts on no transition.
     */
    private boolean networkStateKnown;
    /**
     * While set, setConnected(false) schedules no retry; disconnect sets it and connect clears it.
     */
    private boolean reconnectSuppressed;

    /**
     * Created by the field initializer, so it is bound to the looper of the thread that builds
     * this object, and every deferred call runs there.
     */
    private MessageHandler handler = new MessageHandler();

    private String ip;

    /**
     * Name of the system command run once the connection is established.
     */
    private final String startupCmd;
    /**
     * Number of times startupCmd has run since the last reset by disconnect or applySettings; it
     * limits UDP transports to a single run.
     */
    private int startupCmdCount;

    /**
     * Name of the macro run once the connection is established.
     */
    private final String startupMacro;
    /**
     * Same run counter as startupCmdCount, kept for startupMacro.
     */
    private int startupMacroCount;

    public NetRemoteSystem(GuiViewer viewer, ParamMap p)
    {
        this.enabled = true;
        this.errorMessage = "";
        this.startupCmdCount = 0;
        this.startupMacroCount = 0;
        this.notifier = new WeakPropertyNotifier(this);
        this.viewer = viewer;
        this.name = p.getStringOrDefault("NAME", "");

        String dataType = p.getStringOrDefault("DATATYPE", "generic");
        String encoding = p.getStringOrDefault("TEXTENCODING", "");
        // An empty or absent TEXTENCODING falls back to iso-8859-1 and leaves encodingSet false.
        if (encoding.isEmpty())
        {
            encoding = "iso-8859-1";
        }
        else
        {
            encodingSet = true;
        }
        this.encoding = encoding;


        String ip = p.getStringOrDefault("IP", "");
        this.ip = ip;

        int origin = p.getInt("ORIGIN", 0);
        int port = p.getInt("PORT", 0);

        String tagProtocol = p.getStringOrDefault("PROTOCOL", "");

        // The scheme and host come from the IP value when it parses as a URL; a missing scheme
        // falls back to the PROTOCOL tag, and a value that does not parse is used whole as the
        // host.
        URL url = NumberParser.parseUrl(ip);
        String scheme = null;
        String host = null;
        if (url != null)
        {
            scheme = url.getProtocol();
            host = url.getHost();
            if (host == null) host = url.getPath();
        }
        if (scheme == null || scheme.isEmpty()) scheme = tagProtocol;
        if (host == null) host = (url != null) ? url.getPath() : ip;
        if (host == null) host = "";

        boolean accept = tagProtocol.equalsIgnoreCase("tcp") || p.getInt("ACCEPT", 0) != 0;
        if (host.isEmpty() && accept) host = "0.0.0.0";

        boolean isAddr = FileUtils.isIPv4Address(host);
        boolean isIp = !isAddr && FileUtils.isIPv6Address(host);

        // "localhost", and "0.0.0.0" for a non-accepting numeric address, map to the loopback address
        String remoteHost;
        if ((!isAddr && !isIp && !host.equalsIgnoreCase("localhost"))
                || ((!host.equals("0.0.0.0") || accept) && !host.equalsIgnoreCase("localhost")))
        {
            remoteHost = host;
        }
        else
        {
            remoteHost = "127.0.0.1";
        }

        this.endpoint = new HostResolver(this, remoteHost, scheme, origin, port);

        // The first matching case wins, so a loopback endpoint uses LoopbackTransport unless the
        // data type is the iViewer protocol, even when the scheme says udp or http.
        if (endpoint.isLoopback() && !dataType.equals(IViewerProtocol.PROTOCOL_NAME))
        {
            this.transport = new LoopbackTransport(this, p);
        }
        else if (scheme.equalsIgnoreCase("udp") || tagProtocol.equalsIgnoreCase("udp"))
        {
            this.transport = new UdpTransport(this, p);
        }
        else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
        {
            this.transport = new HttpTransport(this, p);
        }
        else
        {
            this.transport = new TcpConnection(this, p);
        }

        if (dataType.equalsIgnoreCase(IViewerProtocol.PROTOCOL_NAME))
        {
            this.feedbackHandler = new IViewerProtocol(this, p);
        }
        else
        {
            this.feedbackHandler = new ProtocolBase(this, p);
        }

        // Loopback endpoints run with heartbeats turned off.
        if (endpoint.isLoopback())
        {
            this.feedbackHandler.setHeartbeatMode(ProtocolBase.HeartbeatMode.None);
        }
        // The list may be null; getStatusMap and hasFeedbackElement both check for that before
        // reading it.
        this.feedbackMatchers = (List) p.get("feedbackElements");

        this.connectedDigitalJoin = p.getInt("CONNECTIONSTATUS", 0);
        this.disconnectedDigitalJoin = p.getInt("DISCONNECTIONSTATUS", 0);
        this.startupCmd = p.getStringOrDefault("STARTUPCMD", "");
        this.startupMacro = p.getStringOrDefault("STARTUPMACRO", "");

        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        // The handler already exists at this point, so on the first call this only records
        // networkUp and marks the network state as known, or defers that through the handler.
        onNetworkStateChanged(networkMonitor.snapshot());
    }

    public void reconnect()
    {
        // If the endpoint has another address left, the transport is started again through
        // MSG_DO_CONNECT; otherwise setConnected(false) may schedule a retry with backoff.
        if (transport == null) return;

        if (endpoint.hasNextAddress())
        {
            if (handler != null) handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_DO_CONNECT));
        }
        else
        {
            setConnected(false);
        }
    }

    public void updateScriptStatus()
    {
        if (viewer == null || !viewer.getInjectScriptEnabled()) return;

        CommandBridge scriptEngine = viewer.getScriptEngine();
        if (scriptEngine != null)
        {
            // Runs a script of the form CF.systems[<name as JSON>]=<getStatusInfo as JSON>; so
            // scripts can read this system's settings.
            scriptEngine.executeScript(String.format((Locale) null, "CF.systems[%s]=%s;",
                    NumberParser.toJson(name, viewer.getJsonMapper()),
                    getStatusInfo().toJson(viewer.getJsonMapper())));
        }
    }

    public String getIp()
    {
        return ip;
    }

    public WeakPropertyNotifier getNotifier()
    {
        return notifier;
    }

    public ParamMap getStatusMap()
    {
        // The name, host and encoding entries are filled only on the first call; the transport
        // fields and the match count are refreshed on every call.
        if (statusMap == null)
        {
            statusMap = new ParamMap(10);
            statusMap.put("name", name);
            statusMap.put("host", ip);

            if (feedbackHandler != null)
            {
                if (feedbackHandler.getProtocolName().equals(IViewerProtocol.PROTOCOL_NAME))
                {
                    statusMap.put("encoding", encoding);
                }
            }
        }

        transport.fillStatus(statusMap);
        if (feedbackMatchers != null && !feedbackMatchers.isEmpty())
        {
            statusMap.put("fbMatches", feedbackHandler.getMatchCount());
        }
        return statusMap;
    }

    public String getName()
    {
        return name;
    }

    public GuiViewer getViewer()
    {
        return viewer;
    }

    public ProtocolBase getFeedbackHandler()
    {
        return feedbackHandler;
    }

    public HostResolver getEndpoint()
    {
        return endpoint;
    }

    /**
     * Assemble and return a list of system information.
     *
     * @return Scripting Info object.
     */
    public ParamMap getStatusInfo()
    {
        String host = (endpoint == null) ? "" : endpoint.getHost();
        if (host == null) host = "";

        // ParamMap.of takes value then key pairs; a join of 12 appears as "d12", and a join of 0
        // appears as an empty string.
        return ParamMap.of(
                transport.getProtocol(), "type",
                enabled, "enabled",
                host, "address",
                endpoint.getRemotePort(), "port",
                endpoint.getLocalPort(), "localPort",
                connectedDigitalJoin != 0 ? String.format((Locale) null, "d%d", connectedDigitalJoin) : "", "connect",
                disconnectedDigitalJoin != 0 ? String.format((Locale) null, "d%d", disconnectedDigitalJoin) : "", "disconnect",
                transport.getAddresses(), "connections",
                encoding, "encoding");
    }

    public String getEncoding()
    {
        return encoding;
    }

    public Transport getTransport()
    {
        return transport;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isErrored()
    {
        return errored;
    }

    public boolean isFeedbackReady()
    {
        return feedbackHandler != null && feedbackHandler.usesLineProtocol();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean hasTextEncoding()
    {
        return encodingSet;
    }

    /**
     * Publish the current remote system status.
     */
    public void publishStatus()
    {
        // Runs only while beacon monitoring is on; each run logs the status only if it differs
        // from the stored copy and then re-arms itself.
        if (!BeaconMonitorState.beaconMonitoring) return;

        ParamMap currentMap = getStatusMap();
        if (lastStatus == null || !lastStatus.equals(currentMap))
        {
            if (lastStatus == null)
            {
                lastStatus = new ParamMap(currentMap.size());
            }
            lastStatus.putAll(currentMap);

            logEvent("system", currentMap);
        }

        if (handler != null)
        {
            // Removing the queued update first keeps at most one MSG_STATUS_UPDATE pending, which
            // gives one publish per second.
            handler.removeMessages(MessageHandler.MSG_STATUS_UPDATE);
            handler.sendEmptyMessageDelayed(MessageHandler.MSG_STATUS_UPDATE, 1000);
        }
    }

    @Override
    public String toString()
    {
        return String.format("<NetRemoteSystem name=%s connectedDigitalJoin=%d disconnectedDigitalJoin=%d>",
                this.name,
                this.connectedDigitalJoin,
                this.disconnectedDigitalJoin);
    }

    public void connect()
    {
        if (viewer == null) return;

        // When called while viewer.isAllowed() is false, the call is retried through MSG_CONNECT
        // and none of the checks below run yet.
        if (!viewer.isAllowed())
        {
            handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_CONNECT));
            return;
        }

        // Drops any other queued connect so that a retry already scheduled does not run a second
        // time.
        handler.removeMessages(MessageHandler.MSG_CONNECT);

        if (started) return;

        if (!enabled) return;

        long now;
        // Honours the backoff set by setConnected: with retryAtMillis at 5000 and the time now
        // 4800, connect is re-posted 201 ms later.
        if (retryAtMillis != 0)
        {
            now = System.currentTimeMillis();
            if (now < retryAtMillis)
            {
                handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_CONNECT), retryAtMillis - now + 1);
                return;
            }
            else
            {
                retryAtMillis = 0;
            }
        }

        // With no network, a non-loopback system only sets pendingConnect; onNetworkStateChanged
        // calls connect again when the network returns.
        if (!networkUp && (endpoint == null || !endpoint.isLoopback()))
        {
            pendingConnect = true;
            return;
        }

        if (BeaconMonitorState.beaconMonitoring)
        {
            handler.sendEmptyMessageDelayed(MessageHandler.MSG_STATUS_UPDATE, 0);
        }

        setStarted(true);
        reconnectSuppressed = false;

        // Only always-on, listening, UDP or queued-data transports start here; other transports
        // start later when MSG_DO_CONNECT arrives, for example from requestPoll.
        if (endpoint.hasAddresses())
        {
            if (transport.isAlwaysOn() || transport.hasQueuedData() || transport.isListener() || transport instanceof UdpTransport)
            {
                transport.start();
            }
        }
    }

    public void requestPoll()
    {
        if (handler != null)
        {
            // MSG_DO_CONNECT calls transport.start directly, without the started, enabled and
            // network checks that connect makes.
            handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_DO_CONNECT));
        }
    }

    public void disconnect()
    {
        if (!viewer.isAllowed())
        {
            if (handler != null)
            {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_DO_DISCONNECT));
            }
        }
        else
        {
            if (started)
            {
                // Queued connects are removed first so that a pending retry cannot restart the
                // transport after it is stopped.
                if (handler != null)
                {
                    handler.removeMessages(MessageHandler.MSG_CONNECT);
                    handler.removeMessages(MessageHandler.MSG_DO_CONNECT);
                }

                // Suppressing reconnects before the transport stops means any setConnected(false)
                // that follows schedules no retry; the reset counters let the startup command and
                // macro run again on the next connection.
                reconnectSuppressed = true;
                startupCmdCount = 0;
                startupMacroCount = 0;
                setStarted(false);
                setError("", false);
                endpoint.cancelResolve();
                transport.stop();
            }

            // Sends one final status and then stops the once-a-second updates.
            if (BeaconMonitorState.beaconMonitoring)
            {
                publishStatus();
                if (handler != null) handler.removeMessages(MessageHandler.MSG_STATUS_UPDATE);
            }
        }
    }

    public void requestConnect()
    {
        // Transports call requestConnect, dropConnection and closeConnection to report their
        // state; each does nothing when no transport exists.
        if (transport == null) return;

        setConnected(true);
    }

    public void onDataReceived(byte[] data)
    {
        // Posts the bytes so that feedbackHandler.receive runs on the handler's looper, whichever
        // thread called this method.
        if (handler != null) handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_RECEIVE_DATA, data));
    }

    public void dropConnection()
    {
        if (transport == null) return;

        setConnected(false);
    }

    public void closeConnection()
    {
        if (transport == null) return;

        setConnected(false);
    }

    private void setStarted(boolean started)
    {
        this.started = started;
        // The old value is passed as the opposite of the new one.
        notifier.firePropertyChange("started", !this.started, this.started);
    }

    public void onNetworkStateChanged(ParamMap networkState)
    {
        if (handler == null) return;

        if (!viewer.isAllowed())
        {
            handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_NETWORK_CHANGE, networkState));
            return;
        }

        // Queued connects belong to the old network state, so they are dropped before the new
        // state is applied.
        handler.removeMessages(MessageHandler.MSG_CONNECT);
        handler.removeMessages(MessageHandler.MSG_DO_CONNECT);

        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();

        if (!networkStateKnown)
        {
            // The state is read from NetworkMonitor.isConnected; the map argument is only carried
            // through the deferred message.
            networkUp = networkMonitor.isConnected();
            networkStateKnown = true;
        }
        else
        {
            boolean oldState = networkUp;
            networkUp = networkMonitor.isConnected();

            if (networkUp != oldState)
            {
                // On loss of network the endpoint is reset, and a started non-loopback system is
                // disconnected with pendingConnect set so it comes back later.
                if (!networkUp)
                {
                    endpoint.reset();
                    if (started && !(endpoint != null && endpoint.isLoopback()))
                    {
                        disconnect();
                        pendingConnect = true;
                    }
                }
                else
                {
                    // When the network returns, the backoff is cleared; a started system is
                    // disconnected and reconnected 1 ms later through MSG_CONNECT, while a pending
                    // one resolves its endpoint and connects at once.
                    reconnectDelay = 0;
                    retryAtMillis = 0;

                    if (started)
                    {
                        disconnect();
                        handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_CONNECT), 1);
                    }
                    else if (pendingConnect)
                    {
                        pendingConnect = false;
                        if (endpoint != null)
                        {
                            endpoint.resolve();
                        }

                        connect();
                    }
                }
            }
        }
    }

    /**
     * When active, start the transport if it is always on, listening, has queued data or is a
     * {@link UdpTransport}; otherwise mark the system as disconnected.
     */
    void refreshTransport(boolean apparentlyActive)
    {
        // Beacon monitoring follows viewer.isAllowed() each time this is called.
        BeaconMonitorState.setBeaconMonitoring(viewer.isAllowed());

        if (enabled && started && transport != null)
        {
            // Called through MSG_ACTIVE_CHANGED, where a non-zero arg1 means active; it uses the
            // same transport kinds that connect starts.
            if (apparentlyActive)
            {
                if (transport.isAlwaysOn() || transport.isListener() || transport.hasQueuedData() || transport instanceof UdpTransport)
                {
                    transport.start();
                }
            }
            else
            {
                setConnected(false);
            }
        }
    }

    public boolean isReconnectSuppressed()
    {
        return reconnectSuppressed;
    }

    public void onActiveChanged(boolean inBackground)
    {
        if (viewer == null) return;

        if (!viewer.isAllowed())
        {
            if (handler != null)
            {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_VISIBILITY_CHANGED, inBackground ? 1 : 0, 0));
            }
            return;
        }

        // Going to the background disconnects a running system and remembers to reconnect it; the
        // endpoint is reset in either case.
        if (inBackground)
        {
            if (started && enabled)
            {
                wantsConnect = true;
                disconnect();
            }
            else
            {
                wantsConnect = false;
            }

            if (endpoint != null)
            {
                this.endpoint.reset();
            }
        }
        else if (wantsConnect)
        {
            // Back in the foreground, the backoff is cleared and the endpoint resolved before
            // connect, which still applies its own enabled and network checks.
            reconnectDelay = 0;
            wantsConnect = false;
            if (endpoint != null)
            {
                endpoint.resolve();
                connect();
            }
        }
    }

    public List<FeedbackItem> getFeedbackMatchers()
    {
        return feedbackMatchers;
    }

    public void setConnected(boolean connected)
    {
        // A listener transport counts as newly connected on every connected call, not just on the
        // change from disconnected, so the startup actions can run again for it.
        boolean justConnected = connected && (!this.connected || transport.isListener());

        boolean connectionlessUdp = transport instanceof UdpTransport;

        // The endpoint is rewound whenever the previous state was connected, before the new state
        // is stored.
        if (this.connected)
        {
            endpoint.rewind();
        }

        boolean requestReconnect = false;
        long requestReconnectDelay = 0;
        if (this.connected != connected)
        {
            this.connected = connected;

            EventBus.publish("remoteSystemConnectedStatusChanged", this, ParamMap.of(this.connected, "connected"));
            notifier.firePropertyChange("connected", !this.connected, this.connected);

            if (feedbackHandler != null)
            {
                feedbackHandler.onConnected(connected);
            }

            if (this.connected)
            {
                reconnectDelay = 0;
                retryAtMillis = 0;
            }
            else if (enabled && !reconnectSuppressed && (connectionlessUdp || (!transport.isListener() && (transport.isAlwaysOn() || transport.hasQueuedData()))))
            {
                requestReconnect = true;
                requestReconnectDelay = this.reconnectDelay;
                retryAtMillis = System.currentTimeMillis() + this.reconnectDelay;
                if (this.reconnectDelay < 2000)
                {
                    this.reconnectDelay += 100;
                }
            }
        }
        else if (!connected && enabled && !reconnectSuppressed
                && (transport.isAlwaysOn() || transport.hasQueuedData()))
        {
            requestReconnect = true;
            requestReconnectDelay = this.reconnectDelay;
            retryAtMillis = System.currentTimeMillis() + this.reconnectDelay;
            if (this.reconnectDelay < 2000)
            {
                this.reconnectDelay += 100;
            }
        }

        if (justConnected)
        {
            if (!startupCmd.isEmpty())
            {
                // Over UDP the startup command and macro run only while their counters are zero,
                // so once until disconnect or applySettings resets them.
                if (!connectionlessUdp || startupCmdCount == 0)
                {
                    startupCmdCount++;
                    viewer.runSystemCommand(startupCmd, null);
                }
            }
            if (!startupMacro.isEmpty())
            {
                if (!connectionlessUdp || startupMacroCount == 0)
                {
                    startupMacroCount++;
                    viewer.runMacro(startupMacro, null);
                }
            }
        }

        if (requestReconnect)
        {
            if (handler != null)
            {
                handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_DO_CONNECT), requestReconnectDelay);
            }
        }

        // Joins are sent on every call, even when the state did not change.
        sendDigitalJoins(connected, false);
    }

    /**
     * Set the connected and disconnected digital joins to reflect the connection state.
     */
    private void sendDigitalJoins(boolean connected, boolean noSound)
    {
        // With joins 10 and 11 and connected true, this sends d10 = 1 and d11 = 0; disconnected
        // reverses both values.
        if (connectedDigitalJoin != 0 || disconnectedDigitalJoin != 0)
        {
            List<ParamMap> commands = new ArrayList<ParamMap>(2);
            if (connectedDigitalJoin != 0)
            {
                commands.add(ParamMap.of("d"
                                + Integer.toString(connectedDigitalJoin), "key",
                        (connected ? "1" : "0"), "value", noSound, "noSound", true,
                        "fireEvent", true, "sendupdate"));
            }
            if (disconnectedDigitalJoin != 0)
            {
                commands.add(ParamMap.of("d"
                                + Integer.toString(disconnectedDigitalJoin), "key",
                        (connected ? "0" : "1"), "value", noSound, "noSound", true,
                        "fireEvent", true, "sendupdate"));
            }

            viewer.handleCommands(commands);
        }
    }

    public boolean hasFeedbackElement(String name)
    {
        if (feedbackMatchers == null) return false;
        for (FeedbackItem item : feedbackMatchers)
        {
            // Names must match exactly; a null list gives false.
            if (item.getName().equals(name)) return true;
        }
        return false;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setError(String errorMessage, boolean errored)
    {
        // The event fires only when the flag or the message changes, and it carries the old and
        // new message.
        if (this.errored != errored || !this.errorMessage.equals(errorMessage))
        {
            String oldErrorMessage = this.errorMessage;
            this.errored = errored;
            this.errorMessage = errorMessage;
            notifier.firePropertyChange("connectionError", oldErrorMessage, this.errorMessage);
        }
    }

    public void logEvent(String category, ParamMap data)
    {
        // Events go to the viewer's status socket only while beacon monitoring is on.
        if (!BeaconMonitorState.beaconMonitoring || viewer == null) return;
        StatusSocketHandler socketHandler = viewer.getStatusSocketHandler();
        if (socketHandler != null)
        {
            socketHandler.sendMessage(category, data);
        }
    }

    /**
     * Process a command (incoming as a message) by sending text to the remote system as well as setting a target element
     * with a value.
     *
     * @param p Parameter map with required data.  If <tt>jsSendsCommand</tt> is not set, <tt>text</tt> is the text
     *          to be sent to the target system.  <tt>target</tt> and <tt>value</tt> optionally name an element and
     *          the value it is set to afterwards.
     *          <p>
     *          <tt>js</tt> is optional JavaScript code that is executed after any command text has been sent.  Within
     *          this code, the variables <tt>system</tt> and <tt>data</tt> hold the system name and the command text.
     *          </p>
     */
    public void handleCommand(ParamMap p)
    {
        if (!viewer.isAllowed())
        {
            if (handler != null)
            {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_COMMAND, p));
            }
        }
        else
        {
            try
            {
                boolean jsSendsCommand = p.getBooleanOrDefault("jsSendsCommand", false);
                String js = p.getStringOrDefault("js", "");
                // With no script, or no script engine, jsSendsCommand is cleared so the text is
                // still sent.
                if (js.isEmpty() || viewer.getScriptEngine() == null)
                {
                    js = null;
                    jsSendsCommand = false;
                }

                String text = p.getStringOrDefault("text", "");
                // Returns early only when there is neither text nor a script to run.
                if (text.isEmpty() && js == null) return;

                Map tokensAndValues = (Map) p.get("tokensAndValues");
                // The text has its tokens substituted, is evaluated, then unescaped; the unescaped
                // text is what gets sent and what the script receives as data.
                String subText = NumberParser.substitute(text, tokensAndValues, viewer);

                subText = NumberParser.evaluate(subText, null, viewer);
                text = NumberParser.unescape(subText);

                // only send if content is available and js will not send the message.
                if (!jsSendsCommand && !subText.isEmpty())
                {
                    feedbackHandler.sendCommand(text);
                }

                if (js != null)
                {
                    ObjectMapper mapper = viewer.getJsonMapper();
                    js = String.format((Locale) null, "var system=%s,data=%s;%s",
                            NumberParser.toJson(name, mapper), NumberParser.toJson(text, mapper),
                            js);
                    viewer.getScriptEngine().executeScript(js);
                }

                String target = p.getStringOrDefault("target", "");
                String value = p.getStringOrDefault("value", null);
                if (!target.isEmpty() && value != null)
                {
                    // For a target whose first character is 'l', the value is unescaped before
                    // substitution; the result is set on the target with sendupdate.
                    subText = NumberParser.substitute(target.charAt(0) == 'l' ? NumberParser.unescape(value) : value, tokensAndValues, viewer);
                    subText = NumberParser.evaluate(subText, null, viewer);
                    viewer.handleCommand(ParamMap.of(
                            target,
                            "key", subText,
                            "value", true,
                            "sendupdate"));
                }
            }
            catch (Exception e)
            {
                // ignored
            }
        }
    }

    /**
     * Apply updated address, port, enabled and digital join settings, restarting the connection when needed.
     *
     * @param p The configuration parameters.
     */
    public void applySettings(ParamMap p)
    {
        if (!viewer.isAllowed())
        {
            if (handler != null)
            {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_CONFIGURE, p));
            }
        }
        else
        {
            if (endpoint == null) return;

            String newAddress = p.getStringOrDefault("address", null);
            // An address equal to the current host counts as no change.
            if (newAddress != null && newAddress.equals(endpoint.getHost())) newAddress = null;

            int oldLocalPort = endpoint.getLocalPort();
            int oldPort = endpoint.getRemotePort();

            boolean enabledState = p.getBooleanOrDefault("enabled", true);
            int newLocalPort = p.getInt("localPort", oldLocalPort);
            int newPort = p.getInt("port", oldPort);

            int newConnectedDigitalJoin = p.getInt("connect", this.connectedDigitalJoin);
            int newDisconnectedDigitalJoin = p.getInt("disconnect", this.disconnectedDigitalJoin);

            // A change of address, port, local port or enabled state stops a started system with
            // reconnects suppressed; otherwise only the digital joins are updated.
            if (newAddress != null || newLocalPort != oldLocalPort || newPort != oldPort || enabledState != this.enabled)
            {
                if (this.started)
                {
                    this.reconnectSuppressed = true;
                    disconnect();
                    this.reconnectDelay = 0;
                }
                this.connectedDigitalJoin = newConnectedDigitalJoin;
                this.disconnectedDigitalJoin = newDisconnectedDigitalJoin;

                this.enabled = enabledState;

                // A port-only change reuses the current host so the endpoint is still
                // reconfigured, for example port 8000 to 8001 with the same address.
                if (newAddress == null && (newLocalPort != oldLocalPort || newPort != oldPort))
                    newAddress = endpoint.getHost();

                if (newAddress != null)
                {
                    this.ip = newAddress;
                    endpoint.configure(newAddress, endpoint.getScheme(), newLocalPort, newPort);
                }
                this.startupCmdCount = 0;
                this.startupMacroCount = 0;

                // It reconnects only when enabled, when the network is up or the endpoint is
                // loopback, and when the address is not of type Hostname.
                if (this.enabled && (networkUp || (endpoint != null && endpoint.isLoopback())) && endpoint.getAddressType() != HostResolver.AddressType.Hostname)
                {
                    this.reconnectSuppressed = false;
                    this.connect();
                }
            }
            else
            {
                this.connectedDigitalJoin = newConnectedDigitalJoin;
                this.disconnectedDigitalJoin = newDisconnectedDigitalJoin;
            }

            // Script status and the published status are refreshed after every settings call,
            // whether or not anything changed.
            updateScriptStatus();
            publishStatus();
        }
    }

    private class MessageHandler extends Handler
    {
        public static final int MSG_ACTIVE_CHANGED = 1;
        public static final int MSG_RECEIVE_DATA = 2;
        public static final int MSG_NETWORK_CHANGE = 3;
        public static final int MSG_CONNECT = 4;
        public static final int MSG_DO_DISCONNECT = 5;
        public static final int MSG_STATUS_UPDATE = 6;
        public static final int MSG_DO_CONNECT = 7;
        public static final int MSG_COMMAND = 8;
        public static final int MSG_CONFIGURE = 9;
        public static final int MSG_VISIBILITY_CHANGED = 10;

        @Override
        public void handleMessage(Message msg)
        {
            // Each case calls the matching public method on the handler's looper;
            // MSG_VISIBILITY_CHANGED goes to onActiveChanged, while MSG_ACTIVE_CHANGED goes to
            // refreshTransport.
            switch (msg.what)
            {
                case MSG_ACTIVE_CHANGED:
                    refreshTransport(msg.arg1 != 0);
                    break;

                case MSG_RECEIVE_DATA:
                    feedbackHandler.receive((byte[]) msg.obj);
                    break;

                case MSG_CONNECT:
                    connect();
                    break;

                case MSG_DO_CONNECT:
                    transport.start();
                    break;

                case MSG_DO_DISCONNECT:
                    disconnect();
                    break;

                case MSG_STATUS_UPDATE:
                    publishStatus();
                    break;

                case MSG_NETWORK_CHANGE:
                    onNetworkStateChanged((ParamMap) msg.obj);
                    break;

                case MSG_COMMAND:
                    handleCommand((ParamMap) msg.obj);
                    break;

                case MSG_CONFIGURE:
                    applySettings((ParamMap) msg.obj);
                    break;

                case MSG_VISIBILITY_CHANGED:
                    onActiveChanged(msg.arg1 != 0);
                    break;

                default:
                    break;
            }
        }
    }
}
