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

    private final Range keyRange = new Range(), valueRange = new Range();

    public IViewerProtocol(NetRemoteSystem connection, ParamMap options) {
        super(connection, options);
        password = options.getStringOrDefault("PASSWORD", "");
        setHeartbeatMode(HeartbeatMode.SendAndExpectReply);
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
        int i = 0, len = line.length() - delimiter.length();

        while (i < len && !NumberParser.isWordChar(line.charAt(i)))
            i++;

        // no word characters in line
        if (i == len)
            return;

        Range r = keyRange;
        r.start = i;
        boolean escaped = false;
        while (i < len) {
            char c = line.charAt(i);
            if (c == ':' || NumberParser.isWordChar(c)) {
                // a key segment starting with 's' marks a string value
                if (c == 's' && (i == r.start || line.charAt(i - 1) == ':'))
                    escaped = true;
            } else break;
            i++;
        }

        // no sign of =
        if (i == len)
            return;

        r.length = i - r.start;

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

        Range r2 = valueRange;
        r2.start = i;

        r2.length = len - i;
        if (escaped) {
            // treat the value as a string, and remove any leading whitespace
            while (r2.length != 0 && NumberParser.isSpace(line.charAt(r2.start))) {
                r2.start++;
                r2.length--;
            }
        }

        String key = line.substring(r.start, r.start + r.length);
        String value = line.substring(r2.start, r2.start + r2.length);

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
