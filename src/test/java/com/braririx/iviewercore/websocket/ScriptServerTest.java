package com.braririx.iviewercore.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.managers.CacheManager;
import com.braririx.iviewercore.view.ModelBound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScriptServerTest {
    private final OkHttpClient http = new OkHttpClient();

    /** A websocket client standing in for the script page or the debugger; keeps what the viewer sends. */
    static class Client extends WebSocketListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        @Override
        public void onMessage(WebSocket socket, String text) {
            received.add(text);
        }

        /** The next message that contains the text (others are skipped), or null after the time. */
        String next(String part, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            String message;
            while ((message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                if (message.contains(part)) {
                    return message;
                }
            }
            return null;
        }
    }

    private WebSocket open(int port, String path, Client client) {
        return http.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + port + path).build(), client);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The viewer with remote debugging on the port. */
    private static ViewerHarness debugging(int port, String gui) {
        ViewerHarness h = new ViewerHarness();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", 0).edit()
                .putBoolean("remoteDebugging", true).putString("remoteDebuggingPort", String.valueOf(port)).commit();
        return h.start(ViewerHarness.launchIntent(gui));
    }

    private String get(String url) throws Exception {
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(url, 200, response.code());
            return response.body().string();
        }
    }

    @Test
    public void debuggerServesItsFilesAndTellsSystemsAndJoins() throws Exception {
        int port = freePort();
        ViewerHarness h = debugging(port, null);
        assertTrue(h.waitForPage(20000));
        assertEquals(port, h.gui().getConfig().getInt("remoteDebuggingPort", -1));

        assertTrue(get("http://127.0.0.1:" + port + "/debugger.html").contains("Remote Debugger"));

        Client debugger = new Client();
        WebSocket socket = open(port, "/rtm", debugger);
        assertNotNull(debugger.next("\"deviceInfo\"", 5000));
        socket.send("{\"cmd\":\"init\"}");
        assertNotNull(debugger.next("\"systems\"", 5000));
        String joins = debugger.next("\"joins\"", 5000);
        assertTrue(joins, joins.contains("{\"j\":\"a1\"") && joins.contains("{\"j\":\"d11\""));
        socket.cancel();
    }

    /** The system destroys the service, which closes its debugger, and later starts it again in the same process. */
    @Test
    public void debuggerClosesWithItsServiceAndANewServiceServesAgain() throws Exception {
        int port = freePort();
        ViewerHarness h = debugging(port, null);
        assertTrue(h.waitForPage(20000));
        h.activityController.pause().stop().destroy();
        h.serviceController.destroy();
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            throw new AssertionError("the debugger still listens");
        } catch (java.net.ConnectException expected) {
        }

        ViewerHarness again = new ViewerHarness(false).start(ViewerHarness.launchIntent(null));
        assertTrue(again.waitForPage(20000));
        assertTrue(get("http://127.0.0.1:" + port + "/debugger.html").contains("Remote Debugger"));
    }

    /** The test GUI with its scripts beside it, in a folder of its own. */
    private static File scriptGui() throws Exception {
        File dir = Files.createTempDirectory("script_gui").toFile();
        for (String name : new String[] {"script_gui.xml", "one.js", "two.js"}) {
            try (InputStream in = ScriptServerTest.class.getResourceAsStream("/websocket/" + name)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
        return new File(dir, "script_gui.xml");
    }

    /** Starts the test GUI whose button has a script: the WebView loads the script page the GUI wrote. */
    private ViewerHarness startScriptGui() throws Exception {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(scriptGui().getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        assertTrue(ViewerHarness.runUntil(() -> h.gui().getScriptEngine() != null, 5000));
        File page = new File(CacheManager.requireInstance().getJsFolder(h.gui().getGuiKey()), "remotescriptview.html");
        assertEquals(Uri.fromFile(page) + "?port=" + scriptPort(h), scriptPage(h).getLastLoadedUrl());
        return h;
    }

    private static ShadowWebView scriptPage(ViewerHarness h) throws Exception {
        Field field = CommandBridge.class.getDeclaredField("webView");
        field.setAccessible(true);
        return shadowOf((WebView) field.get(h.gui().getScriptEngine()));
    }

    private static int scriptPort(ViewerHarness h) throws Exception {
        return Integer.parseInt(Uri.parse(scriptPage(h).getLastLoadedUrl()).getQueryParameter("port"));
    }

    @Test
    public void rpcSetsAJoinInTheGuiAndAnswersAJoinsValue() throws Exception {
        ViewerHarness h = startScriptGui();
        // the script page waits for the engine first
        get("http://127.0.0.1:" + scriptPort(h) + "/sig/" + h.gui().getGuiKey());
        Client page = new Client();
        WebSocket socket = open(scriptPort(h), "/rpc", page);
        socket.send("{\"cmd\":\"setJoin\",\"args\":[\"s2\",\"Ready\"]}");
        assertTrue(ViewerHarness.runUntil(() -> "Ready".equals(h.gui().getFirstDevice("s2").getValue()), 5000));

        socket.send("{\"cmd\":\"getJoin\",\"args\":[\"s2\"],\"callback\":\"cb1\"}");
        ViewerHarness.runUntil(() -> !page.received.isEmpty(), 5000);
        assertEquals("cb1.apply(null,[\"s2\",\"Ready\"]);", page.next("cb1", 1000));
        socket.cancel();
    }

    /** A client frame: masked, with the fin bit and opcode given. */
    private static byte[] frame(boolean fin, int opcode, String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((fin ? 0x80 : 0) | opcode);
        out.write(0x80 | payload.length);
        byte[] mask = {1, 2, 3, 4};
        out.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++) {
            out.write(payload[i] ^ mask[i & 3]);
        }
        return out.toByteArray();
    }

    /** Writes the bytes in two reads, split at the given index. */
    private static void writeSplit(OutputStream out, byte[] bytes, int at) throws Exception {
        out.write(bytes, 0, at);
        out.flush();
        Thread.sleep(200);
        out.write(bytes, at, bytes.length - at);
        out.flush();
    }

    @Test
    public void rpcFramesSplitAcrossReadsOrInFragmentsReachTheGui() throws Exception {
        ViewerHarness h = startScriptGui();
        try (Socket socket = new Socket("127.0.0.1", scriptPort(h))) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET /rpc HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) {
                last = (last << 8) | in.read();
            }
            String set = "{\"cmd\":\"setJoin\",\"args\":[\"s2\",\"%s\"]}";
            writeSplit(out, frame(true, 1, String.format(set, "header split")), 1);
            assertTrue(ViewerHarness.runUntil(() -> "header split".equals(h.gui().getFirstDevice("s2").getValue()), 5000));
            writeSplit(out, frame(true, 1, String.format(set, "mask in next read")), 2);
            assertTrue(ViewerHarness.runUntil(() -> "mask in next read".equals(h.gui().getFirstDevice("s2").getValue()), 5000));
            String message = String.format(set, "in fragments");
            out.write(frame(false, 1, message.substring(0, 10)));
            out.write(frame(false, 0, message.substring(10, 30)));
            out.write(frame(true, 0, message.substring(30)));
            assertTrue(ViewerHarness.runUntil(() -> "in fragments".equals(h.gui().getFirstDevice("s2").getValue()), 5000));
        }
    }

    /**
     * Remote debugging: the debugger's server gives the script page that the GUI wrote and the GUI's scripts; the
     * page run by node as the debugger's browser runs both scripts in order, and the button's script that native
     * sends it.
     */
    @Test
    public void scriptPageIsServedToTheDebuggerAndRunsTheGuiScripts() throws Exception {
        int port = freePort();
        ViewerHarness h = debugging(port, scriptGui().getAbsolutePath());
        assertTrue(h.waitForPage(20000));
        assertTrue(ViewerHarness.runUntil(() -> h.gui().getScriptEngine() != null, 5000));
        String root = "http://127.0.0.1:" + port + "/";
        String page = get(root);
        assertTrue(page, page.contains("CF.start(\"" + h.gui().getGuiKey() + "\");")
                && page.contains("<script src=\"one.js\"></script>\n<script src=\"two.js\"></script>"));
        assertEquals("CF.setJoin(\"s2\", \"one\");\n", get(root + "scripts/one.js"));

        File browser = new File(getClass().getResource("/websocket/scriptpage.mjs").toURI());
        Process node = new ProcessBuilder("node", "--experimental-websocket", browser.getPath(), root)
                .redirectErrorStream(true).redirectOutput(new File("target/scriptpage-node.log")).start();
        try {
            View s2 = find(h.activity.getWindow().getDecorView(), "s2");
            assertTrue("one.js, then two.js", ViewerHarness.runUntil(
                    () -> ViewerHarness.drawnText(s2).startsWith("one, two #"), 20000));
            tap(h, "d5");
            assertTrue("the button's script", ViewerHarness.runUntil(
                    () -> ViewerHarness.drawnText(s2).startsWith("from button #"), 10000));
        } finally {
            node.destroy();
        }
    }

    /** Presses and releases the element on the given join with real touch events on the activity. */
    private static void tap(ViewerHarness h, String join) {
        View view = find(h.activity.getWindow().getDecorView(), join);
        assertNotNull(join + " on screen", view);
        ViewerHarness.tap(h.activity, view);
        ViewerHarness.runUntil(() -> false, 200);
    }

    private static View find(View view, String join) {
        if (view instanceof ModelBound && ((ModelBound) view).getModel() != null
                && join.equals(((ModelBound) view).getModel().getJoinName()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), join);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pressedButtonScriptAndWatchedPageFlipReachTheScriptPage() throws Exception {
        ViewerHarness h = startScriptGui();
        ShadowWebView webView = scriptPage(h);
        tap(h, "d5");
        String script = webView.getLastEvaluatedJavascript();
        assertTrue(script, script != null && script.startsWith("var join=\"d5\"") && script.endsWith(";CF.setJoin('s2','from button')"));

        Client page = new Client();
        WebSocket socket = open(scriptPort(h), "/rpc", page);
        socket.send("{\"cmd\":\"watch\",\"args\":[\"PageFlipEvent\"],\"callback\":\"onFlip\"}");
        assertTrue(ViewerHarness.runUntil(() -> h.gui().getScriptEngine().hasEventHandler(EventTypes.EventType.PageFlip, null), 5000));
        tap(h, "d6");
        ViewerHarness.runUntil(() -> webView.getLastEvaluatedJavascript().startsWith("onFlip."), 5000);
        script = webView.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("onFlip.apply(null,[\"Main\",\"Second\","));
        socket.cancel();
    }

    @Test
    public void anAppLinkReachesTheScriptWatchingIt() throws Exception {
        ViewerHarness h = startScriptGui();
        Client page = new Client();
        WebSocket socket = open(scriptPort(h), "/rpc", page);
        socket.send("{\"cmd\":\"watch\",\"args\":[\"ApplicationCallbackEvent\"],\"callback\":\"onLink\"}");
        assertTrue(ViewerHarness.runUntil(() -> h.gui().getScriptEngine().hasEventHandler(EventTypes.EventType.ApplicationCallbackEvent, null), 5000));
        h.activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iviewer://app")));
        ShadowWebView webView = scriptPage(h);
        assertTrue(ViewerHarness.runUntil(() -> String.valueOf(webView.getLastEvaluatedJavascript()).startsWith("onLink.apply(null,[[]"), 5000));
        socket.cancel();
    }

    @Test
    public void signalRequestSaysGoneWithoutScriptEngineAndIgnoresOtherGuis() {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(null));
        assertTrue(h.waitForPage(20000));
        Properties none = new Properties();
        HttpServer.Response gone = h.service.handleSignalRequest("/sig/" + h.gui().getGuiKey(), "GET", none, none);
        assertEquals("410 GONE", gone.status);
        assertNull(h.service.handleSignalRequest("/sig/" + h.gui().getGuiKey() + "x", "GET", none, none));
        assertNull(h.service.handleSignalRequest("/sig/", "GET", none, none));
    }
}
