package com.braririx.iviewercore.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.view.ButtonElementView;
import com.braririx.iviewercore.view.TextElementView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Systems on TCP, reached through a host name that the test hosts file maps to 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TcpSystemTest {
    private ServerSocket server;
    private ViewerHarness h;

    @After
    public void tearDown() throws Exception {
        if (h != null && h.gui() != null) h.gui().tearDown();
        if (server != null) server.close();
    }

    static String gui(String systems, String page) throws Exception {
        return gui("", systems, page);
    }

    /** A GUI file with the header's extra elements (the main control system), the systems and a start page. */
    static String gui(String header, String systems, String page) throws Exception {
        File f = File.createTempFile("net", ".gui");
        f.deleteOnExit();
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><gui><properties><project>Net</project>"
                + "<size autoposition=\"scale\"><portrait width=\"768\" height=\"1024\"/><landscape width=\"1024\" height=\"768\"/></size>"
                + header + "</properties><systems>" + systems + "</systems><themes>"
                + "<theme type=\"button\" name=\".b[state='0']\"><![CDATA[color: White;]]></theme>"
                + "<theme type=\"button\" name=\".b[state='1']\"><![CDATA[color: Yellow;]]></theme>"
                + "<theme type=\"text\" name=\".l\"><![CDATA[color: White;]]></theme></themes>"
                + "<page name=\"Main\" j=\"0\" start=\"1\"><portrait>" + page + "</portrait><landscape>" + page
                + "</landscape></page></gui>").getBytes(StandardCharsets.UTF_8));
        return f.getAbsolutePath();
    }

    /** Accepts the system's connection, idling the main looper (where host names resolve) meanwhile. */
    static Socket accept(ServerSocket server) throws Exception {
        Socket[] accepted = new Socket[1];
        server.setSoTimeout(20);
        ViewerHarness.runUntil(() -> {
            try {
                accepted[0] = server.accept();
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 5000);
        assertNotNull("the system connects", accepted[0]);
        return accepted[0];
    }

    /** Reads the given number of bytes, idling the main looper while they come (at most the given time). */
    static String read(Socket s, int length, long millis) throws Exception {
        InputStream in = s.getInputStream();
        ViewerHarness.runUntil(() -> {
            try {
                return in.available() >= length;
            } catch (java.io.IOException e) {
                return true;
            }
        }, millis);
        byte[] buf = new byte[Math.min(length, in.available())];
        int n = in.read(buf);
        return new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
    }

    @Test
    public void buttonPressSendsItsCommandWithTheSystemsEndOfMessage() throws Exception {
        Socket client = startWith("textencoding=\"utf-8\"", "<cmd name=\"PowerOn\">POWER ON</cmd>",
                "<btn j=\"1\" x=\"20\" y=\"20\" w=\"200\" h=\"60\" t=\"b\" flip=\"None\" sim=\"0\" cmd=\"PowerOn\">"
                        + "<inactive s=\"0\">Power</inactive><active s=\"0\">Power</active></btn>");
        ButtonElementView button = ViewerHarness.find(h.activity.getDisplayContainer(), ButtonElementView.class);
        assertNotNull(button);
        ViewerHarness.tap(h.activity, button);
        assertEquals("POWER ON\r", read(client, 9, 3000));
        client.close();
    }

    /** Starts the viewer on a GUI whose system TV is on the test server; returns the accepted connection. */
    Socket startWith(String systemAttrs, String inner, String page) throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String path = gui("<system name=\"TV\" ip=\"controller.test\" port=\"" + server.getLocalPort()
                + "\" protocol=\"tcp\" eom=\"\\x0D\" " + systemAttrs + ">" + inner + "</system>", page);
        h = new ViewerHarness().start(ViewerHarness.launchIntent(path));
        assertTrue("a page is shown", h.waitForPage(20000));
        return accept(server);
    }

    @Test
    public void feedbackLineSetsTheJoinsOfItsGroups() throws Exception {
        Socket client = startWith("textencoding=\"utf-8\"",
                "<fb name=\"Status\" regex=\"PWR=(\\d) VOL=(\\d+) SRC=(.*)\\r\"><group index=\"1\" datatype=\"d\" j=\"1\"/>"
                        + "<group index=\"2\" datatype=\"a\" j=\"2\"/><group index=\"3\" datatype=\"s\" j=\"3\"/></fb>",
                "<btn j=\"1\" x=\"20\" y=\"20\" w=\"200\" h=\"60\" t=\"b\" flip=\"None\" sim=\"0\"><inactive s=\"0\">P</inactive><active s=\"0\">P</active></btn>"
                        + "<slider j=\"2\" d=\"0\" x=\"20\" y=\"100\" w=\"300\" h=\"40\" min=\"0\" max=\"100\" sim=\"1\"/>"
                        + "<txt j=\"3\" x=\"20\" y=\"160\" w=\"300\" h=\"40\" t=\"l\">-</txt>");
        TextElementView label = ViewerHarness.find(h.activity.getDisplayContainer(), TextElementView.class);
        assertNotNull(label);
        client.getOutputStream().write("PWR=1 VOL=300 SRC=Caf\u00e9\r".getBytes(StandardCharsets.UTF_8));
        assertTrue(ViewerHarness.runUntil(() -> "Caf\u00e9".equals(label.getModel().getValue()), 3000));
        assertEquals("1", h.gui().getFirstDevice("d1").getValue());
        assertEquals("300", h.gui().getFirstDevice("a2").getValue());
        client.close();
    }

    @Test
    public void connectionStatusJoinFollowsTheConnectionAndStartupCommandIsSent() throws Exception {
        Socket client = startWith("connectionstatus=\"5\" startupcmd=\"Hello\"", "<cmd name=\"Hello\">HELLO</cmd>",
                "<btn j=\"5\" x=\"20\" y=\"20\" w=\"200\" h=\"60\" t=\"b\" flip=\"None\" sim=\"0\"><inactive s=\"0\">C</inactive><active s=\"0\">C</active></btn>");
        assertEquals("HELLO\r", read(client, 6, 3000));
        assertTrue(ViewerHarness.runUntil(() -> "1".equals(h.gui().getFirstDevice("d5").getValue()), 3000));
        // the server goes away: while it is away the join stays 0
        int port = server.getLocalPort();
        server.close();
        client.close();
        assertTrue(ViewerHarness.runUntil(() -> "0".equals(h.gui().getFirstDevice("d5").getValue()), 3000));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port), 1);
        server.setSoTimeout(10);
        Socket again = null;
        for (int i = 0; i < 100 && again == null; i++) {
            ViewerHarness.advance(100); // retries come after a delay that grows 100 ms a try
            try {
                again = server.accept();
            } catch (java.net.SocketTimeoutException e) {
                // not yet
            }
        }
        assertNotNull("reconnected", again);
        assertEquals("HELLO\r", read(again, 6, 3000));
        assertTrue(ViewerHarness.runUntil(() -> "1".equals(h.gui().getFirstDevice("d5").getValue()), 3000));
        again.close();
    }

    private static long writerThreads(String system) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("TCPST-" + system) && t.isAlive()).count();
    }

    @Test
    public void stoppedListeningSystemClosesItsClientsAndEndsTheirThreads() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        h = new ViewerHarness().start(ViewerHarness.launchIntent(gui("<system name=\"L\" port=\"" + port
                + "\" protocol=\"tcp\" accept=\"1\" connectionstatus=\"5\"/>",
                "<btn j=\"5\" x=\"20\" y=\"20\" w=\"200\" h=\"60\" t=\"b\" flip=\"None\" sim=\"0\"><inactive s=\"0\">C</inactive><active s=\"0\">C</active></btn>")));
        assertTrue("a page is shown", h.waitForPage(20000));
        Socket client = new Socket();
        assertTrue(ViewerHarness.runUntil(() -> {
            try {
                client.connect(new InetSocketAddress("127.0.0.1", port), 100);
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 5000));
        assertTrue(ViewerHarness.runUntil(() -> "1".equals(h.gui().getFirstDevice("d5").getValue()), 3000));
        assertEquals(1, writerThreads("L"));
        h.activityController.userLeaving().pause().stop(); // Home: in the background the systems stop
        client.setSoTimeout(10);
        assertTrue("the client is closed", ViewerHarness.runUntil(() -> {
            try {
                return client.getInputStream().read() == -1;
            } catch (java.net.SocketTimeoutException e) {
                return false;
            } catch (java.io.IOException e) {
                return true;
            }
        }, 3000));
        assertTrue("its writer thread ends", ViewerHarness.runUntil(() -> writerThreads("L") == 0, 3000));
        client.close();
    }

    @Test
    public void timerOnTheShownPageSendsItsCommandEveryInterval() throws Exception {
        Socket client = startWith("", "<cmd name=\"Poll\">POLL</cmd>",
                "<timer j=\"9\" interval=\"500\"><command>Poll</command></timer>");
        ViewerHarness.advance(1600);
        assertEquals("POLL\rPOLL\rPOLL\r", read(client, 15, 3000));
        ViewerHarness.runUntil(() -> false, 300);
        assertEquals("no more than one per interval", 0, client.getInputStream().available());
        client.close();
    }

    @Test
    public void messagesSplitOnTheEndOfMessageAndAPartialTailWaitsForTheRest() throws Exception {
        Socket client = startWith("", "<fb name=\"A\" regex=\"A=(.*)\"><group index=\"1\" datatype=\"s\" j=\"3\"/></fb>",
                "<txt j=\"3\" x=\"20\" y=\"160\" w=\"300\" h=\"40\" t=\"l\">-</txt>");
        client.getOutputStream().write("A=1\rA=2\rA".getBytes(StandardCharsets.UTF_8));
        assertTrue(ViewerHarness.runUntil(() -> "2".equals(h.gui().getFirstDevice("s3").getValue()), 3000));
        client.getOutputStream().write("=3\r".getBytes(StandardCharsets.UTF_8));
        assertTrue(ViewerHarness.runUntil(() -> "3".equals(h.gui().getFirstDevice("s3").getValue()), 3000));
        client.close();
    }

    @Test
    public void analogGroupScalesItsMinMaxRangeTo65535() throws Exception {
        Socket client = startWith("", "<fb name=\"L\" regex=\"L=(\\d+)\"><group index=\"1\" datatype=\"a\" j=\"2\" min=\"0\" max=\"100\"/></fb>",
                "<slider j=\"2\" d=\"0\" x=\"20\" y=\"100\" w=\"300\" h=\"40\" min=\"0\" max=\"65535\" sim=\"1\"/>");
        client.getOutputStream().write("L=50\r".getBytes(StandardCharsets.UTF_8));
        assertTrue(ViewerHarness.runUntil(() -> "32767".equals(h.gui().getFirstDevice("a2").getValue()), 3000));
        client.getOutputStream().write("L=150\r".getBytes(StandardCharsets.UTF_8));
        assertTrue(ViewerHarness.runUntil(() -> "65535".equals(h.gui().getFirstDevice("a2").getValue()), 3000));
        client.close();
    }
}
