package com.braririx.iviewercore.net;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.actions.FeedbackItem;
import com.braririx.iviewercore.tcp.LoopbackTransport;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/** Parse incoming data | handle timeouts | format and send data */
public class ProtocolBase
        implements PropertyChangeListener {
    private static final long CONNECTION_LOST_TIMEOUT = 15000l;
    private static final long MAX_KEEPALIVE_TIMEOUT = 6000l;
    private static final long SUSPICIOUS_TIMEOUT = 7000l;
    private static final long WARNING_INTERVAL = 120000l;
    private static final long KEEPALIVE_INTERVAL = 3000l;

    private HeartbeatHandler heartbeatHandler = new HeartbeatHandler();
    private HeartbeatMode heartbeatMode;
    private String heartbeatReply, heartbeatRequest;
    protected String delimiter;
    private boolean nullTerminated;
    protected NetRemoteSystem connection;
    private String jsCode;
    private int matchCount;
    private long lastReplyTime, lastSendTime, lastWarnTime;
    private final StringBuilder buffer;

    public ProtocolBase(NetRemoteSystem connection, ParamMap params) {
        // lost connection policy:
        // 1. If the last data given was sent longer than max timeout ago, assume the data has been
        //    forgotten about, so forget the awaited meta-data as well
        // 2. If the connection has sent data since last reply, but no reply has been received in
        //    suspicious timeout time, then display warning message
        // 3. If no reply has been received for a long time, assume connection has been lost
        this.connection = connection;
        heartbeatReply = NumberParser.unescape(params.getStringOrDefault("HEARTBEATRX", ""));
        heartbeatRequest = NumberParser.unescape(params.getStringOrDefault("HEARTBEATTX", ""));
        switch (params.getInt("HEARTBEATMODE", -1)) {
            case 0:
                heartbeatMode = heartbeatReply.isEmpty() ? HeartbeatMode.None : HeartbeatMode.WaitAndReply;
                break;
            case 1:
                heartbeatMode = heartbeatRequest.isEmpty() ? HeartbeatMode.None : HeartbeatMode.SendAndExpectReply;
                break;
            default:
                heartbeatMode = HeartbeatMode.None;
                break;
        }
        String delim = params.getStringOrDefault("EOM", null);
        if (delim != null)
            setDelimiter(NumberParser.unescape(delim));
        else setDelimiter("\u0003");
        jsCode = params.getStringOrDefault("JS", null);
        if (jsCode != null && jsCode.isEmpty()) jsCode = null;

        buffer = new StringBuilder(512);

        if (heartbeatMode != HeartbeatMode.None)
            connection.getNotifier().addListener(this);
    }

    public void checkHeartbeat() {
        long timeNow = System.currentTimeMillis();

        long diffReceive = lastReplyTime != 0 ? timeNow - lastReplyTime : 0, diffSend = lastSendTime != 0 ? timeNow - lastSendTime : 0;

        // reset timings for greater timeouts
        if (diffSend > MAX_KEEPALIVE_TIMEOUT)
            lastReplyTime = diffReceive = 0;

        if (lastSendTime != 0 && lastReplyTime != 0) {
            // suspicious connection
            if (diffReceive > SUSPICIOUS_TIMEOUT && timeNow - lastWarnTime > WARNING_INTERVAL && connection.getErrorMessage().isEmpty()) {
                lastWarnTime = timeNow;
                connection.setError("Experiencing intermittent connection loss.", true);
            }
            // lost timeout
            if (diffReceive > CONNECTION_LOST_TIMEOUT && connection.isConnected()) {
                connection.getTransport().stop();
                lastReplyTime = 0;
                return;
            }
        }

        if ((timeNow - lastSendTime > KEEPALIVE_INTERVAL) && heartbeatMode == HeartbeatMode.SendAndExpectReply) {
            sendHeartbeat();
            // every suspicious interval, we should expect at least 1 packet back
            if (lastReplyTime == 0)
                lastReplyTime = timeNow;
        }

        // lifetime check
        if (heartbeatHandler != null)
            heartbeatHandler.sendMessageDelayed(heartbeatHandler.obtainMessage(1), KEEPALIVE_INTERVAL);
    }

    private void sendHeartbeat() {
        if (!connection.isConnected())
            return;

        if (!heartbeatRequest.isEmpty())
            sendCommand(heartbeatRequest);
        else onValue("h", "0");

        lastSendTime = System.currentTimeMillis();
    }

    public String getJsCode() {
        return jsCode;
    }

    public void sendCommand(String command) {
        if (connection == null)
            return;

        // JavaScript payload
        if (jsCode != null) {
            ObjectMapper mapper = connection.getViewer().getJsonMapper();
            command = String.format(null, "var system=%s,data=%s; %s", new Object[]{
                    NumberParser.toJson(connection.getName(), mapper),
                    NumberParser.toJson(command, mapper),
                    jsCode});
            connection.getViewer().getScriptEngine().executeScript(command);
        }
        // Raw payload
        else {
            String delimiter = this.delimiter;
            // delimiter could be empty
            if (!delimiter.isEmpty())
                connection.getTransport().send(NumberParser.encode(command + delimiter, connection.getEncoding()));
            else
                connection.getTransport().send(NumberParser.encode(command, connection.getEncoding()));
        }
    }

    public void setDelimiter(String delim) {
        if (delim == null)
            delim = "";
        delimiter = delim;
    }

    public void prepareReplyPattern() {
        if (heartbeatReply.isEmpty() && heartbeatMode != HeartbeatMode.None)
            heartbeatReply = "h=1\3";
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String key = event.getPropertyName();
        // keep-alive
        if (key.equals("connected")) {
            if (connection.isConnected()) {
                if (heartbeatHandler != null) {
                    heartbeatHandler.removeMessages(1);
                    if (heartbeatMode != HeartbeatMode.None)
                        heartbeatHandler.sendMessageDelayed(heartbeatHandler.obtainMessage(1), KEEPALIVE_INTERVAL);
                }
            } else {
                if (connection.isReconnectSuppressed() || !connection.isEnabled())
                    heartbeatHandler.removeMessages(1);
                lastReplyTime = lastSendTime = 0;
            }
        } else if (key.equals("started") && !((Boolean) event.getNewValue()) && (connection.isReconnectSuppressed() || !connection.isEnabled())) {
            if (heartbeatHandler != null)
                heartbeatHandler.removeMessages(1);
        }
    }

    private void appendBytes(byte[] bytes) {
        // process all bytes with '\0' byte in mind
        int length = bytes.length, prev = length, len;
        if (nullTerminated) {
            len = 0;
            prev = 0;
            for (; len < length; len++) {
                if (bytes[len] == 0) {
                    appendChunk(bytes, len - prev, prev);
                    prev = 0;
                } else prev++;
            }
        } else len = length;
        // remaining bytes
        appendChunk(bytes, len - prev, prev);
    }

    public void setHeartbeatMode(HeartbeatMode mode) {
        if (heartbeatMode != HeartbeatMode.None) {
            if (heartbeatHandler != null)
                heartbeatHandler.removeMessages(1);
            connection.getNotifier().removeListener(this);
        }

        heartbeatMode = mode;

        if (heartbeatMode != HeartbeatMode.None) {
            connection.getNotifier().addListener(this);
            if (connection.isConnected() && heartbeatHandler != null)
                heartbeatHandler.sendMessageDelayed(heartbeatHandler.obtainMessage(1), KEEPALIVE_INTERVAL);
        }
    }

    public void processText(String data) {
        buffer.append(data);

        int length = buffer.length(), delimCount = delimiter.length(), index = 0, offset = 0, next;
        while (index < length) {
            next = length - index;

            // check for message end
            if (delimCount != 0) {
                offset = buffer.indexOf(delimiter, index);
                if (offset != -1)
                    next = offset - index + delimCount;
            }

            if (next > 0)
                dispatchMessage(index, next);
            index += next;
        }

        // remove all processed bytes
        if (index != 0)
            buffer.delete(0, index);
    }

    public int getMatchCount() {
        return matchCount;
    }

    private void appendChunk(byte[] array, int offset, int length) {
        if (length <= 0)
            return;

        if (connection.hasTextEncoding()) {
            String s = NumberParser.decode(array, offset, length, connection.getEncoding());
            if (s != null)
                buffer.append(s);
        } else {
            int index = buffer.length();
            buffer.setLength(index + length);
            while (length-- > 0)
                buffer.setCharAt(index++, (char) (array[offset++] & 0xFF));
        }
    }

    public void receive(byte data[]) {
        if (data == null || connection == null)
            return;
        int byteCount = data.length;
        if (byteCount == 0)
            return;

        appendBytes(data);

        int length = heartbeatReply.length();
        if (length != 0 && buffer.length() >= length) {
            int offset = buffer.indexOf(heartbeatReply);
            if (offset != -1) {
                buffer.replace(offset, offset + length, "");
                lastReplyTime = System.currentTimeMillis();
                if (!connection.getErrorMessage().isEmpty() && connection.isErrored())
                    connection.setError("", false);
                // force a reply on a wait and reply type connection
                if (heartbeatMode == HeartbeatMode.WaitAndReply) {
                    sendHeartbeat();
                }
            }
        }

        length = buffer.length();
        int delimCount = delimiter.length(), index = 0, offset = 0, next;
        while (index < length) {
            next = length - index;

            // check for message end
            if (delimCount != 0) {
                offset = buffer.indexOf(delimiter, index);
                if (offset == -1) break;
                next = offset - index + delimCount;
            }

            if (next > 0)
                dispatchMessage(index, next);
            index += next;
        }

        // remove all processed bytes
        if (index != 0)
            buffer.delete(0, index);
    }

    protected void dispatchMessage(int offset, int length) {
        matchMessage(buffer.substring(offset, offset + length));
    }

    protected void matchMessage(String message) {
        List<FeedbackItem> matchers = connection.getFeedbackMatchers();

        if (matchers != null && !matchers.isEmpty()) {
            // feedback results
            List<ParamMap> list = null;

            CommandBridge bridge = connection.getViewer().getScriptEngine();
            @SuppressWarnings("unchecked")
            List<Pair<String, Object[]>> pairs = null;
            for (FeedbackItem item : matchers) {
                List<ParamMap> result = item.match(message);
                if (result == null)
                    continue;

                if (!result.isEmpty()) {
                    ++matchCount;
                    if (list == null)
                        list = result;
                    else list.addAll(result);
                }

                // log
                connection.logEvent("fbmatch", ParamMap.of(connection.getName(), "system", item.getName(), "fb"));

                if (bridge != null) {
                    String feedbackName = item.getName();
                    String fullName = connection.getName() + '.' + feedbackName;
                    if (bridge.hasEventHandler(EventTypes.EventType.FeedbackMatched, fullName)) {
                        if (pairs == null)
                            pairs = new ArrayList<>(1);
                        pairs.add(new Pair<>(fullName, new Object[]{feedbackName, message}));
                    }
                }
            }

            if (list != null) {
                dispatchFeedbacks(list);
            }

            if (pairs != null)
                for (Pair<String, Object[]> pair : pairs)
                    bridge.fireEvent(EventTypes.EventType.FeedbackMatched, pair.first, pair.second);
        }
    }

    protected void dispatchFeedbacks(List<ParamMap> list) {
        boolean sendUpdate = connection.getTransport() instanceof LoopbackTransport;
        for (ParamMap map : list) {
            map.put("system", connection);
            if (sendUpdate)
                map.put("sendupdate", true);
        }
        // trigger feedback commands
        GuiViewer viewer = connection.getViewer();
        viewer.handleCommands(list);
        for (ParamMap map : list) {
            String key = map.getString("key");
            // page
            if (!key.isEmpty() && key.charAt(0) == 'd' && map.getInt("value", 0) == 1) {
                viewer.flipToPage(key);
            }
        }
    }

    /* Overridden */

    public void onConnected(boolean connected) {
    }

    public void onStarted(boolean started) {
    }

    public String getProtocolName() {
        return "generic";
    }

    public void onValue(String key, String value) {
    }

    public boolean usesLineProtocol() {
        return false;
    }

    /* Definitions */

    public enum HeartbeatMode {
        None,
        /** Waits for 'heartbeat reply' from other side, then sends reply immediately */
        WaitAndReply,
        /** Sends 'heartbeat request' to other side, expects a reply in given timeout window */
        SendAndExpectReply
    }

    private class HeartbeatHandler
            extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                checkHeartbeat();
        }
    }
}
