/*
 * Turns a gesture definition read from XML attributes into an Android gesture recognizer, then
 * reacts to that recognizer's state changes by running the configured actions. The constructor
 * parses the attributes into config and fixes the gesture type, and setProperty collects the
 * action maps. createGesture builds a recognizer that reports back to onStateChanged. Each state
 * change writes position, delta, velocity and rotation or scale values into the recognizer's tag
 * map and copies them into the system device properties. dispatchActions then picks the actions
 * whose phase matches and posts each one to the main handler as a possibly delayed DeferredAction.
 */
package com.braririx.iviewercore.actions;

import android.graphics.Point;
import android.os.Handler;
import android.view.VelocityTracker;
import android.view.View;

import com.braririx.iviewercore.element.Component;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.gesture.GestureRecognizer;
import com.braririx.iviewercore.gesture.GestureRecognizer.GestureListener;
import com.braririx.iviewercore.gesture.GestureRecognizer.State;
import com.braririx.iviewercore.gesture.LongPressGesture;
import com.braririx.iviewercore.gesture.PanGesture;
import com.braririx.iviewercore.gesture.RotateGesture;
import com.braririx.iviewercore.gesture.ScaleGesture;
import com.braririx.iviewercore.gesture.SwipeGesture;
import com.braririx.iviewercore.gesture.TapGesture;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.XmlAttributes;
import com.braririx.iviewercore.view.ModelView;
import com.braririx.iviewercore.view.ModelViewGroup;
import com.braririx.iviewercore.view.PageView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public final class GestureAction extends Component implements GestureListener {
    /**
     * Chosen from the exact, case-sensitive "type" attribute, so "Tap" or any unknown text becomes
     * Unsupported, for which createGesture builds no recognizer and returns null.
     */
    enum GestureType {
        Unsupported,
        Tap,
        LongPress,
        Swipe,
        Pinch,
        Rotate,
        Pan,
    };

    private final GuiViewer host;
    private final ParamMap config;
    /**
     * Action maps are kept in the order setProperty receives them, and every dispatch checks each
     * one against the gesture phase.
     */
    private final List<ParamMap> actions = new ArrayList<ParamMap>(1);
    private final GestureType type;
    private final int touches;
    private final int taps;
    private final int duration;

    public GestureAction(Attributes attrs, GuiViewer viewer, boolean fromExtension) {
        host = viewer;
        config = XmlAttributes.parseAttributes(attrs);
        // touches and taps are clamped to at least 1, so a value of 0 or -2 becomes 1; duration is
        // kept as given.
        touches = Math.max(1, XmlAttributes.getInt(attrs, "touches", 1));
        taps = Math.max(1, XmlAttributes.getInt(attrs, "taps", 1));
        duration = XmlAttributes.getInt(attrs, "duration", 50);
        // The attribute word "press" selects LongPress.
        String s = config.getStringOrDefault("type", "");
        if (s.equals("swipe")) {
            type = GestureType.Swipe;
        }
        else if (s.equals("tap")) {
            type = GestureType.Tap;
        }
        else if (s.equals("press")) {
            type = GestureType.LongPress;
        }
        else if (s.equals("rotate")) {
            type = GestureType.Rotate;
        }
        else if (s.equals("pan")) {
            type = GestureType.Pan;
        }
        else if (s.equals("pinch")) {
            type = GestureType.Pinch;
        }
        else {
            type = GestureType.Unsupported;
        }
    }

    @Override
    public void setProperty(String key, Object value) {
        // Only the "action" key is kept, and its value must be a ParamMap or the cast throws;
        // every other key is ignored.
        if (key.equals("action")) {
            actions.add((ParamMap) value);
        }
    }

    /**
     * Appends the non-empty "j" value of each action in action order, without clearing dest or
     * removing duplicates.
     */
    public void collectTokens(List<String> dest) {
        for (ParamMap p : actions) {
            String j = p.getStringOrDefault("j", null);
            if (j != null && !j.isEmpty()) {
                dest.add(j);
            }
        }
    }

    public GestureRecognizer createGesture(View view) {
        // With no config, no recognizer is built, which is the same result as an Unsupported type.
        if (config == null) {
            return null;
        }
        int requiredTouches = config.getInt("touches", 1);
        GestureRecognizer g = null;
        switch (type) {
        // Each case reads its counts again from config with its own defaults, rather than using
        // the clamped fields.
        case Tap:          g = new TapGesture(view, config.getInt("touches", 1), config.getInt("taps", 1)); break;
        // The argument order is delay, taps, touches, and the delay defaults to 1000.
        case LongPress:    g = new LongPressGesture(view, config.getInt("delay", 1000), config.getInt("taps", 1), config.getInt("touches", 1)); break;
        case Swipe: {
            String dir = config.getStringOrDefault("direction", "left");
            // Accepts a full word or its first letter, so "r" gives 1 and "down" gives 3; any
            // other text gives -1, which is passed on unchanged.
            int d = dir.equals("left") || dir.equals("l") ? 0 :
                    dir.equals("right") || dir.equals("r") ? 1 :
                    dir.equals("up") || dir.equals("u") ? 2 :
                    dir.equals("down") || dir.equals("d") ? 3 : -1;
            g = new SwipeGesture(view, config.getInt("touches", 1), d);
            break;
        }
        case Rotate:       g = new RotateGesture(view); break;
        // A pinch defaults to 2 touches and is capped at 2, so touches=5 gives 2, while 1 passes
        // through.
        case Pinch:        g = new ScaleGesture(view, Math.min(2, config.getInt("touches", 2))); break;
        case Pan:          g = new PanGesture(view, config.getInt("touches", 1)); break;
        }
        if (g != null) {
            // onStateChanged casts the tag to Map<String,String>, so every recognizer needs this
            // fresh map as its tag and this object as its dispatcher.
            g.setDispatcher(this);
            g.setTag(new HashMap<String, String>(10));
        }
        return g;
    }

    @Override
    public void onStateChanged(GestureRecognizer t, State state) {
        GuiViewer host = this.host;
        if (host == null) {
            return;
        }

        Point startPos = t.getStartPoint();
        Point lastPos = t.getBasePoint();
        @SuppressWarnings("unchecked") Map<String, String> m = (Map<String, String>) t.getTag();
        // A one-shot RECOGNIZED is handled as a start here, and an END dispatch follows at the
        // bottom of the method.
        State phase = state;
        if (state == State.RECOGNIZED) {
            phase = State.START;
        }
        if (phase == State.START) {
            // Clearing on start drops the previous gesture's values, so startx/starty and distance
            // are captured again.
            m.clear();
        }
        m.put("[x]", Integer.toString(host.unscaleInt(lastPos.x)));
        m.put("[y]", Integer.toString(host.unscaleInt(lastPos.y)));
        if (m.get("[startx]") == null) {
            // Start x/y are fixed after the start event
            m.put("[startx]", Integer.toString(host.unscaleInt(startPos.x)));
            m.put("[starty]", Integer.toString(host.unscaleInt(startPos.y)));
        }
        // The delta is unscaled after the subtraction, so with start x=100 and base x=160 the raw
        // 60 pixels are unscaled.
        m.put("[deltax]", Integer.toString(host.unscaleInt(lastPos.x - startPos.x)));
        m.put("[deltay]", Integer.toString(host.unscaleInt(lastPos.y - startPos.y)));

        VelocityTracker velocity = t.getVelocityTracker();
        if (velocity != null) {
            boolean zooming = false;
            // A unit of 1000 gives pixels per second, which are then unscaled.
            velocity.computeCurrentVelocity(1000);
            float vx, vy;
            // When a pinch zooms out, both components are negated and the magnitude is reported
            // negative, so vx=3 and vy=4 give [velocity] -5.0.
            if (t instanceof ScaleGesture && ((ScaleGesture) t).isZoomingOut()) {
                vx = host.unscaleFloat(-velocity.getXVelocity());
                vy = host.unscaleFloat(-velocity.getYVelocity());
                zooming = true;
            }
            else {
                vx = host.unscaleFloat(velocity.getXVelocity());
                vy = host.unscaleFloat(velocity.getYVelocity());
            }
            m.put("[velocityx]", Float.toString(vx));
            m.put("[velocityy]", Float.toString(vy));
            float v = (float) Math.sqrt(vx * vx + vy * vy);
            m.put("[velocity]", Float.toString(zooming ? -v : v));
        }

        // The cast holds because Rotate always builds a RotateGesture; [velocity] is overwritten
        // with 0.0 and the angle is the total since start.
        if (type == GestureType.Rotate) {
            m.put("[rotation]", Float.toString(((RotateGesture) t).getTotalAngle()));
            m.put("[velocity]", "0.0");
        }
        else if (type == GestureType.Pinch) {
            ScaleGesture sg = (ScaleGesture) t;
            // [scale] is absent only until the first update after a clear, so [distance] keeps the
            // initial finger diagonal for the whole gesture.
            if (m.get("[scale]") == null) {
                // Initial finger distance is fixed after the start event
                m.put("[distance]", Float.toString(host.unscaleFloat(sg.getInitialDiagonal())));
            }
            m.put("[scale]", Float.toString(sg.getScaleRatio()));
        }

        // The values are published to the device properties before any action is scheduled.
        host.getSystemDevice().getProperties().putAll(m);

        // Start gesture on BEGIN/RECOGNIZED
        // Track gesture on TRACK
        // End gesture on END/RECOGNIZED
        dispatchActions(t, phase, m);

        // A one-shot gesture runs its start actions above and its end actions here, both with the
        // same map.
        if (state == State.RECOGNIZED) {
            dispatchActions(t, State.END, m);
        }
    }

    private void dispatchActions(GestureRecognizer t, State state, Map<String, String> params) {
        // Without a main handler nothing is scheduled, although the tag map and device properties
        // have already been updated.
        Handler h = host.getMainHandler();
        if (h == null) {
            return;
        }
        View view = t.getView();
        Element e;
        // The element that supplies the properties, the join and the list index is found from the
        // type of the gesture's view.
        if (view instanceof PageView) {
            e = ((PageView) view).getPageSubpageElement();
        }
        else if (view instanceof ModelViewGroup) {
            e = ((ModelViewGroup) view).getModel();
        }
        else {
            e = ((ModelView) view).getModel();
        }
        Element p = e.getParentElement();
        Map<String, String> props = null;
        for (ParamMap action : actions) {
            String stage = action.getStringOrDefault("phase", "");
            // "begin" runs on START, "change" runs on TRACK, and any other or missing phase runs
            // on END; RECOGNIZED counts for both begin and end.
            boolean run = stage.equals("begin") ? (state == State.START || state == State.RECOGNIZED) :
                          stage.equals("change") ? (state == State.TRACK) :
                          (state == State.END || state == State.RECOGNIZED);
            if (!run) {
                continue;
            }
            // Element properties are fetched only once some action matches, and gesture params
            // override keys of the same name; all matching actions share this one map.
            if (props == null) {
                props = e.getPropertiesWithJoin();
                props.putAll(params);
            }

            int delay = action.getInt("delay", 0);
            String token = action.getStringOrDefault("token", "");
            String digital = action.getStringOrDefault("j", "");
            String tokenTo = action.getString("target");
            // Any non-empty "transition" makes the digital command carry the whole action map.
            boolean updatePressed = !action.getStringOrDefault("transition", "").isEmpty();
            if (!digital.isEmpty() || !token.isEmpty()) {
                String valueStr = action.getStringOrDefault("value", "");
                // Without an explicit value, a send gives 1 during begin or change and 0 on END,
                // which acts as press then release.
                if (valueStr.isEmpty()) {
                    valueStr = state == State.END ? "0" : "1";
                }
                if (!digital.isEmpty()) {
                    // In these calls each value comes before its key, so digital goes under "key".
                    ParamMap command = ParamMap.of(digital, "key", valueStr, "value", props, "tokensAndValues", true, "sendupdate");
                    if (updatePressed) {
                        command.put("transition", action);
                    }
                    h.postDelayed(new DeferredAction(DeferredAction.CMD, command, null), delay);
                }
                if (!token.isEmpty()) {
                    // The token command targets "target" if it is set, and otherwise the digital
                    // join, which is empty when only a token is given.
                    ParamMap command = ParamMap.of(
                        tokenTo != null ? tokenTo : digital, "key", token, "token", props, "tokensAndValues", 1, "settoken", true, "sendupdate");
                    h.postDelayed(new DeferredAction(DeferredAction.CMD, command, null), delay);
                }
            }
            // One action can schedule several kinds of work, and all of them use the same delay.
            String cmd = action.getStringOrDefault("command", "");
            if (!cmd.isEmpty()) {
                h.postDelayed(new DeferredAction(DeferredAction.COMMAND, props, cmd), delay);
            }
            String macro = action.getStringOrDefault("macro", "");
            if (!macro.isEmpty()) {
                h.postDelayed(new DeferredAction(DeferredAction.MACRO, props, macro), delay);
            }

            String js = action.getStringOrDefault("js", "");
            if (!js.isEmpty() && host.getScriptEngine() != null) {
                Map<String, Object> gesture = new HashMap<String, Object>(params.size());
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    // Surrounding brackets are stripped from the keys, so "[deltax]" becomes
                    // "deltax".
                    gesture.put(key.substring(1, key.length() - 1), Strings.jsonValue(entry.getValue()));
                }
                gesture.put("type", config.get("type"));
                // Single-letter directions are expanded for scripts, and other text passes through
                // unchanged.
                String s = config.getString("direction");
                if (s != null) {
                    if (s.equals("l")) {
                        s = "left";
                    }
                    else if (s.equals("r")) {
                        s = "right";
                    }
                    else if (s.equals("u")) {
                        s = "up";
                    }
                    else if (s.equals("d")) {
                        s = "down";
                    }
                    gesture.put("direction", s);
                }
                ObjectMapper mapper = host.getJsonMapper();
                // The script prelude declares gesture, join (type char plus number, such as
                // "d12"), tokens, list ("l5" for parent join 5, or null) and listIndex before the
                // action's js. The null locale keeps the digits unlocalized.
                String code = String.format((java.util.Locale) null, "var gesture=%s,join=\"%c%d\",tokens=%s,list=%s,listIndex=%d;%s",
                        NumberParser.toJson(gesture, mapper),
                        e.getTypeChar(), e.getJoinNumber(),
                        NumberParser.toJson(props, mapper),
                        p == null ? "null" : String.format((java.util.Locale) null, "\"l%d\"", p.getJoinNumber()), e.getListIndex(), js);
                h.postDelayed(new DeferredAction(DeferredAction.JAVASCRIPT, null, code), delay);
            }
            String flip = action.getStringOrDefault("flip", "");
            if (!flip.isEmpty()) {
                h.postDelayed(new DeferredAction(DeferredAction.FLIP, action, flip), delay);
            }
        }
    }

    /**
     * Runs later on the main handler; kind selects the host call, and param and cmd carry its
     * arguments.
     */
    private class DeferredAction implements Runnable {
        public static final int CMD = 0;
        public static final int COMMAND = 1;
        public static final int MACRO = 2;
        public static final int FLIP = 3;
        public static final int JAVASCRIPT = 4;

        private final int kind;
        private final Object param;
        private final String cmd;

        public DeferredAction(int kind, Object param, String cmd) {
            this.kind = kind;
            this.param = param;
            this.cmd = cmd;
        }

        @Override
        public void run() {
            switch (kind) {
            case CMD:
                host.handleCommand((ParamMap) param);
                break;
            case COMMAND:
                host.runSystemCommand(cmd, (Map<String, String>) param);
                break;
            case MACRO:
                host.runMacro(cmd, (Map<String, String>) param);
                break;
            case FLIP: {
                EventBus.post("flipToPage", cmd, (ParamMap) param);
                break;
            }
            case JAVASCRIPT: {
                // The script engine is checked when the action is posted and read again here when
                // it runs.
                host.getScriptEngine().executeScript(cmd);
                break;
            }
            }
        }
    }
}
