/*
 * Implements a line protocol of key=value messages on top of ProtocolBase's framing. Each framed
 * message goes first through the connection's feedback matchers and then through parseLine, which
 * splits out one key and value and dispatches them as a single feedback map. Outgoing values are
 * formatted as key=value and passed to sendCommand. On connect it sends the password under key p.
 * After setReady(true), sendInitRequest sends i=1 at most once per connection.
 */
package com.braririx.iviewercore.net;

import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Range;

import java.util.ArrayList;
import java.util.List;

public class IViewerProtocol extends ProtocolBase {
    public static String PROTOCOL_NAME = "iviewer-protocol";

    private String password;
    private boolean ready, initRequestSent;

    /**
     * Reused by every parseLine call instead of allocating per line, so concurrent calls would
     * overwrite each other's bounds.
     */
    private final Range keyRange = new Range(), valueRange = new Range();

    public IViewerProtocol(NetRemoteSystem connection, ParamMap options) {
        super(connection, options);
        password = options.getStringOrDefault("PASSWORD", "");
        setHeartbeatMode(HeartbeatMode.SendAndExpectReply);
        // Runs after setHeartbeatMode because it fills in the default reply of h=1 followed by \3
        // only when the mode is not None.
        prepareReplyPattern();
    }

    @Override
    public void onConnected(boolean connected) {
        if (!connected) {
            ready = initRequestSent = false;
        } else onValue("p", password);
    }

    @Override
    public void onStarted(boolean running) {
        initRequestSent = running;
    }

    @Override
    public String getProtocolName() {
        return PROTOCOL_NAME;
    }

    protected void parseLine(String line) {
        // len leaves out the trailing delimiter that receive keeps on each framed message.
        int i = 0, len = line.length() - delimiter.length();

        while (i < len && !NumberParser.isWordChar(line.charAt(i)))
            i++;

        // no word characters in line
        if (i == len)
            return;

        Range keyPart = keyRange;
        keyPart.start = i;
        boolean escaped = false;
        while (i < len) {
            char c = line.charAt(i);
            if (c == ':' || NumberParser.isWordChar(c)) {
                // a key segment starting with 's' marks a string value
                if (c == 's' && (i == keyPart.start || line.charAt(i - 1) == ':'))
                    escaped = true;
            } else break;
            i++;
        }

        // no sign of =
        if (i == len)
            return;

        keyPart.length = i - keyPart.start;

        // fast forward until first non-whitespace character
        while (i < len && NumberParser.isSpace(line.charAt(i)))
            i++;

        // hit EOL
        if (i == len)
            return;

        // check for =
        char c = line.charAt(i++);
        // malformed line, protocol will not accept lone words alone
        if (c != '=') return;

        Range valuePart = valueRange;
        valuePart.start = i;

        valuePart.length = len - i;
        // Only string values lose leading whitespace: x:sname=  hi gives hi, while level= 5 keeps
        // the space.
        if (escaped) {
            // treat the value as a string, and remove any leading whitespace
            while (valuePart.length != 0 && NumberParser.isSpace(line.charAt(valuePart.start))) {
                valuePart.start++;
                valuePart.length--;
            }
        }

        String key = line.substring(keyPart.start, keyPart.start + keyPart.length);
        String value = line.substring(valuePart.start, valuePart.start + valuePart.length);

        List<ParamMap> list = new ArrayList<>(1);
        list.add(ParamMap.of(key, "key", value, "value", connection, "system"));

        dispatchFeedbacks(list);
    }

    public void sendInitRequest() {
        if (ready && !initRequestSent) {
            onValue("i", "1");
            initRequestSent = true;
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /* Overridden */

    @Override
    protected void matchMessage(String message) {
        super.matchMessage(message);
        parseLine(message);
    }

    @Override
    public boolean usesLineProtocol() {
        return true;
    }

    @Override
    public void onValue(String key, String value) {
        sendCommand(String.format(null, "%s=%s", new Object[]{key, value}));
    }
}
