/*
 * Feeds a status client over a WebSocket. Construction registers the handler with the session's
 * script engine and pushes a deviceInfo message built from Android Build fields and the device
 * UID. An incoming init command answers with the systems, joins and caches snapshots in that
 * order, while a systems command refreshes only the first. Every outgoing message passes through
 * sendMessage, which wraps the payload as a msg/d envelope and skips a send identical to the
 * previous one. The session is held weakly, so requests after it is collected are ignored.
 */
package com.braririx.iviewercore.websocket;

import android.os.Build;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ListElement;
import com.braririx.iviewercore.element.PageElement;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.managers.AssetsCache;
import com.braririx.iviewercore.managers.SoundManager;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StatusSocketHandler extends WebSocketConnection {
    private final ObjectMapper mapper = new ObjectMapper();
    private final byte[] emptyBytes = new byte[0];
    private final WeakReference<GuiViewer> sessionRef;
    /**
     * Last envelope actually sent; sendMessage compares against it, so an unchanged snapshot
     * requested twice in a row goes out only once.
     */
    private String lastMessage;

    public StatusSocketHandler(GuiViewer session, Socket socket, int webSocketVersion) {
        super(socket, webSocketVersion);
        sessionRef = new WeakReference<GuiViewer>(session);
        session.getScriptEngine().register(this);

        // Device info.
        session.getDeviceMonitor();
        String platform = "Android";
        String version = Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL;
        String model = Build.BRAND + " " + Build.DEVICE;
        String uuid = session.getSystemDevice().getProperties().get("[deviceUID]");
        String name = Build.MANUFACTURER + " " + Build.MODEL;
        // The frame is only queued on the handler here, so it is written after serve has sent the
        // handshake and entered the looper.
        sendMessage("deviceInfo", ParamMap.of(
                platform, "platform",
                version, "version",
                model, "model",
                uuid, "uuid",
                name, "name"
        ));
    }

    /**
     * Builds one entry per join key. The last element in the set supplies the value and property
     * list, while all elements contribute location labels that are sorted and collapsed into
     * counted duplicates.
     */
    private void sendJoins(GuiViewer session) {
        Map<String, Set<Element>> elementMap = session.getDevicesByJoin();
        List<Object> joinsList = new ArrayList<Object>(elementMap.size());
        for (Map.Entry<String, Set<Element>> entry : elementMap.entrySet()) {
            String joinStr = entry.getKey();
            if (joinStr.length() < 2) {
                // Skip join keys that are too short.
                continue;
            }
            Set<Element> objects = entry.getValue();
            List<String> hierarchy = new ArrayList<String>(objects.size());
            Element last = null;
            for (Element child : objects) {
                last = child;
                if (child instanceof PageElement) {
                    hierarchy.add(String.format("(p) %s", ((PageElement) child).getName()));
                } else if (child instanceof Subpage) {
                    hierarchy.add(String.format("(s) %s", ((Subpage) child).getName()));
                } else {
                    String typeName = child.getTypeName();
                    boolean added = false;
                    // An ordinary element takes the first page that holds it in portrait (P) or
                    // landscape (L), and the break stops there; only if no page matched are
                    // subpages searched, and each containing subpage adds its own label.
                    for (PageElement page : session.getPages().values()) {
                        if (page.getPortraitObjects().contains(child)) {
                            hierarchy.add(String.format("(P) %s > %s", page.getName(), typeName));
                            added = true;
                        } else if (page.getLandscapeObjects().contains(child)) {
                            hierarchy.add(String.format("(L) %s > %s", page.getName(), typeName));
                            added = true;
                        } else {
                            continue;
                        }
                        break;
                    }
                    if (!added) {
                        for (Subpage subpage : session.getSubpages().values()) {
                            if (subpage.containsChild(child)) {
                                hierarchy.add(String.format("(s) %s > %s", subpage.getName(), typeName));
                            }
                        }
                    }
                }
            }
            // An empty element set leaves last null, so that join is left out of the reply.
            if (last == null) {
                continue;
            }
            Collections.sort(hierarchy, new JoinLabelComparator());
            // Sorting makes equal labels adjacent. Walking backwards removes each duplicate
            // without shifting unvisited indexes and tags the surviving first copy with the run
            // length, e.g. [(P) A > Btn, (P) A > Btn, (s) B] becomes [(P) A > Btn (2), (s) B].
            int count = 1;
            // We compact the hierarchy in a reverse order.
            for (int i = hierarchy.size() - 1; i >= 0; i--) {
                String current = hierarchy.get(i);
                if (i > 0 && current.equals(hierarchy.get(i - 1))) {
                    count++;
                    hierarchy.remove(i);
                    continue;
                }
                if (count > 1) {
                    hierarchy.set(i, String.format((Locale) null, "%s (%d)", hierarchy.get(i), count));
                }
                count = 1;
            }
            String value;
            // A list reports its size instead of a value, for example "3 items".
            if (last instanceof ListElement) {
                value = String.format("%d items", ((ListElement) last).getItems().size());
            } else {
                value = last.getValue();
            }
            joinsList.add(ParamMap.of(
                    joinStr, "j",
                    value, "v",
                    last.getPropertyList(), "t",
                    hierarchy, "e"
            ));
        }
        sendMessage("joins", joinsList);
    }

    private void sendSystems(GuiViewer session) {
        List<NetRemoteSystem> systems = session.getAllSystems();
        List<Object> systemsList = new ArrayList<Object>(systems.size());
        for (NetRemoteSystem system : systems) {
            systemsList.add(system.getStatusMap());
        }
        sendMessage("systems", systemsList);
    }

    @Override
    protected void onMessage(byte[] bytes) {
        String str = new String(bytes, NumberParser.CHARSET);
        // A lone "*" is handled before JSON parsing and never reaches the command dispatch.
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
                // A missing cmd makes this equals call throw NullPointerException, which the catch
                // absorbs, so such a message is ignored like unparsable JSON.
                if (cmd.equals("init")) {
                    GuiViewer session = sessionRef.get();
                    if (session == null) {
                        return;
                    }
                    sendSystems(session);
                    sendJoins(session);
                    sendCaches(session);
                } else if (cmd.equals("systems")) {
                    GuiViewer session = sessionRef.get();
                    if (session == null) {
                        return;
                    }
                    sendSystems(session);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Serializes message under the mapper lock, since parsing shares the same mapper, and sends
     * nothing when toJson yields null; the null Locale keeps the envelope formatting
     * locale-independent.
     */
    public void sendMessage(String cmd, Object message) {
        String str;
        synchronized (mapper) {
            str = NumberParser.toJson(message, mapper);
        }
        if (str == null) {
            return;
        }
        String contents = String.format((Locale) null, "{\"msg\":\"%s\",\"d\":%s}", cmd, str);
        if (lastMessage == null || !lastMessage.equals(contents)) {
            lastMessage = contents;
            sendText(contents);
        }
    }

    private void sendCaches(GuiViewer session) {
        AssetsCache assetsCache = session.getAssetsCache();
        SoundManager soundManager = session.getSoundManager();
        ParamMap info = ParamMap.of(
                assetsCache.getMonitorSummary(),
                "images",
                soundManager.listSounds(),
                "sounds"
        );
        sendMessage("caches", info);
    }

    /**
     * Orders labels by the type letter at index 1. Equal letters compare case-insensitively;
     * otherwise (p) goes last and (s) just before it, and the rest compare as whole strings
     * ignoring case. The resulting order is (L), (P), (s), (p), and every label must have at least
     * two characters.
     */
    private static final class JoinLabelComparator implements Comparator<String> {
        @Override
        public int compare(String a, String b) {
            char aType = a.charAt(1);
            char bType = b.charAt(1);
            if (aType == bType) {
                return a.compareToIgnoreCase(b);
            }
            if (aType == 'p') {
                return 1;
            }
            if (bType == 'p') {
                return -1;
            }
            if (aType == 's') {
                return 1;
            }
            if (bType == 's') {
                return -1;
            }
            return a.compareToIgnoreCase(b);
        }
    }
}
