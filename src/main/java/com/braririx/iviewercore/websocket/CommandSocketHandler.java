/*
 * Turns each JSON message received over a WebSocket into a script call. The text is parsed into a
 * ParamMap, and its cmd, args and callback are wrapped in a ScriptCall that carries this handler.
 * That call is submitted to the session's script engine, with which the handler registered itself
 * on construction. The session is held weakly, so a message that arrives after it has been
 * collected is dropped without effect.
 */
package com.braririx.iviewercore.websocket;

import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.ScriptCall;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.List;

public class CommandSocketHandler extends WebSocketConnection {
    private final ObjectMapper mapper = new ObjectMapper();
    private final byte[] emptyBytes = new byte[0];
    private final WeakReference<GuiViewer> sessionRef;

    public CommandSocketHandler(GuiViewer session, Socket socket, int webSocketVersion) {
        super(socket, webSocketVersion);
        sessionRef = new WeakReference<GuiViewer>(session);
        session.getScriptEngine().register(this);
    }

    @Override
    protected void onMessage(byte[] bytes) {
        String str = new String(bytes, NumberParser.CHARSET);
        if (str.equals("*")) {
            sendBinary(emptyBytes);
            return;
        }
        try {
            ParamMap map;
            synchronized (mapper) {
                map = mapper.readValue(str, ParamMap.class);
            }
            if (map != null) {
                String cmd = map.getString("cmd");
                // A non-list args value throws ClassCastException here, which the catch below
                // absorbs, so the whole message is ignored.
                List params = (List) map.get("args");
                String callback = map.getString("callback");
                GuiViewer session = sessionRef.get();
                if (session != null) {
                    CommandBridge bridge = session.getScriptEngine();
                    if (bridge != null) {
                        bridge.submit(new ScriptCall(this, cmd, params, callback));
                    }
                }
            }
        } catch (Exception ignored) {}
    }
}
