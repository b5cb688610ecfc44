package com.braririx.iviewercore.net;

import static com.braririx.iviewercore.net.TcpSystemTest.accept;
import static com.braririx.iviewercore.net.TcpSystemTest.gui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braririx.iviewercore.ViewerHarness;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main control system (iViewer protocol) on a test server. ProtocolBase reads the time from
 * System.currentTimeMillis; it is instrumented here so that its heartbeat clock is the main looper's, which
 * ViewerHarness.advance moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.braririx.iviewercore.net.ProtocolBase")
public class ControlSystemTest {
    private ServerSocket server;
    private ViewerHarness h;
    private final StringBuilder received = new StringBuilder("\u0003");

    @After
    public void tearDown() throws Exception {
        if (h != null && h.gui() != null) h.gui().tearDown();
        if (server != null) server.close();
    }

    /** The next message (ended by \u0003) from the viewer that starts with the prefix; the ones before it are skipped. */
    private String next(Socket client, String prefix) throws Exception {
        ViewerHarness.runUntil(() -> {
            try {
                int n = client.getInputStream().available();
                if (n > 0) {
                    byte[] b = new byte[n];
                    n = client.getInputStream().read(b);
                    received.append(new String(b, 0, n, StandardCharsets.UTF_8));
                }
            } catch (java.io.IOException e) {
                return true;
            }
            int at = received.indexOf("\u0003" + prefix) + 1;
            return at > 0 && received.indexOf("\u0003", at) > 0;
        }, 3000);
        int at = received.indexOf("\u0003" + prefix) + 1;
        int end = at > 0 ? received.indexOf("\u0003", at) : -1;
        if (end < 0) return received.toString();
        String message = received.substring(at, end);
        received.delete(0, end);
        return message;
    }

    private Socket start() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String path = gui("<controlsystem><hostname>controller.test</hostname><commandPort>" + server.getLocalPort()
                        + "</commandPort></controlsystem>", "",
                "<btn j=\"1\" x=\"20\" y=\"20\" w=\"200\" h=\"60\" t=\"b\" flip=\"None\" sim=\"0\"><inactive s=\"0\">P</inactive><active s=\"0\">P</active></btn>"
                        + "<slider j=\"2\" d=\"0\" x=\"20\" y=\"100\" w=\"300\" h=\"40\" min=\"0\" max=\"65535\" sim=\"1\"/>"
                        + "<txt j=\"3\" x=\"20\" y=\"160\" w=\"300\" h=\"40\" t=\"l\">-</txt>");
        h = new ViewerHarness();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", 0).edit()
                .putString("gui_password", "secret").commit();
        h.start(ViewerHarness.launchIntent(path));
        assertTrue("a page is shown", h.waitForPage(20000));
        return accept(server);
    }

    @Test
    public void sendsItsPasswordKeepsItsHeartbeatAndLinesSetJoins() throws Exception {
        Socket client = start();
        assertEquals("p=secret", next(client, "p="));
        ViewerHarness.advance(3100);
        assertEquals("h=0", next(client, "h="));
        client.getOutputStream().write("h=1\u0003d1=1\u0003a2=500\u0003s3=Hello\u0003".getBytes(StandardCharsets.UTF_8));
        assertTrue(ViewerHarness.runUntil(() -> "Hello".equals(h.gui().getFirstDevice("s3").getValue()), 3000));
        assertEquals("1", h.gui().getFirstDevice("d1").getValue());
        assertEquals("500", h.gui().getFirstDevice("a2").getValue());
        ViewerHarness.advance(6100);
        assertEquals("h=0", next(client, "h="));
        assertFalse("still connected", closedByViewer(client, 200));
        client.close();
    }

    /** True once the viewer has closed the connection (the server reads its end), within the time. */
    private static boolean closedByViewer(Socket client, long millis) throws Exception {
        client.setSoTimeout(5);
        byte[] b = new byte[256];
        return ViewerHarness.runUntil(() -> {
            try {
                return client.getInputStream().read(b) < 0;
            } catch (java.net.SocketTimeoutException e) {
                return false;
            } catch (java.io.IOException e) {
                return true;
            }
        }, millis);
    }

    @Test
    public void noHeartbeatReplyFor15SecondsDropsTheConnection() throws Exception {
        Socket client = start();
        assertEquals("p=secret", next(client, "p="));
        // the first heartbeat goes 3 s after the connection, checks follow every 3 s: the first check that finds
        // more than 15 s without a reply comes 18 s after that heartbeat and drops the connection
        ViewerHarness.advance(17900);
        assertFalse(closedByViewer(client, 300));
        ViewerHarness.advance(3200);
        assertTrue(closedByViewer(client, 3000));
        client.close();
    }
}
