package com.braririx.iviewercore.net;

import static com.braririx.iviewercore.net.TcpSystemTest.gui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braririx.iviewercore.ViewerHarness;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Systems on UDP and HTTP, reached through a host name that the test hosts file maps to 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UdpHttpSystemTest {
    private static final String LABEL = "<txt j=\"3\" x=\"20\" y=\"160\" w=\"300\" h=\"40\" t=\"l\">-</txt>";
    private ViewerHarness h;

    @After
    public void tearDown() {
        if (h != null && h.gui() != null) h.gui().tearDown();
    }

    private void start(String system) throws Exception {
        h = new ViewerHarness().start(ViewerHarness.launchIntent(gui(system, LABEL)));
        assertTrue("a page is shown", h.waitForPage(20000));
    }

    @Test
    public void udpCommandIsADatagramAndADatagramIsMatchedAsFeedback() throws Exception {
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            int origin;
            try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
                origin = free.getLocalPort();
            }
            start("<system name=\"P\" ip=\"controller.test\" port=\"" + device.getLocalPort() + "\" origin=\"" + origin
                    + "\" protocol=\"udp\" eom=\"\\x0D\"><cmd name=\"On\">ON</cmd>"
                    + "<fb name=\"S\" regex=\"S=(.*)\"><group index=\"1\" datatype=\"s\" j=\"3\"/></fb></system>");
            h.gui().runSystemCommand("On", null);
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            device.setSoTimeout(100);
            long end = System.currentTimeMillis() + 3000;
            while (true) {
                ViewerHarness.runUntil(() -> false, 20);
                try {
                    device.receive(packet);
                    break;
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() > end) throw e;
                }
            }
            assertEquals("ON\r", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            byte[] reply = "S=ready\r".getBytes(StandardCharsets.UTF_8);
            device.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            assertTrue(ViewerHarness.runUntil(() -> "ready".equals(h.gui().getFirstDevice("s3").getValue()), 3000));
        }
    }

    @Test
    public void httpCommandIsAGetAndItsReplyIsMatchedAsFeedback() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AtomicReference<String> requestLine = new AtomicReference<>();
            Thread serve = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    while (!in.readLine().isEmpty()) { }
                    requestLine.set(line);
                    byte[] body = "S=on".getBytes(StandardCharsets.UTF_8);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().write(body);
                } catch (Exception e) {
                    requestLine.set(e.toString());
                }
            });
            server.setSoTimeout(5000);
            start("<system name=\"W\" ip=\"http://controller.test\" port=\"" + server.getLocalPort()
                    + "\" eom=\"\"><cmd name=\"On\">power?state=on</cmd>"
                    + "<fb name=\"S\" regex=\"S=(.*)\"><group index=\"1\" datatype=\"s\" j=\"3\"/></fb></system>");
            serve.start();
            h.gui().runSystemCommand("On", null);
            assertTrue(ViewerHarness.runUntil(() -> requestLine.get() != null, 3000));
            assertEquals("GET /power?state=on HTTP/1.1", requestLine.get());
            assertTrue(ViewerHarness.runUntil(() -> "on".equals(h.gui().getFirstDevice("s3").getValue()), 3000));
            serve.join(1000);
        }
    }

    @Test
    public void httpErrorReplyIsClosedSoTheNextCommandUsesTheSameConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<String> requestLines = new CopyOnWriteArrayList<>();
            Thread serve = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    for (String body : new String[] {"not found", "S=on"}) {
                        requestLines.add(in.readLine());
                        while (!in.readLine().isEmpty()) { }
                        s.getOutputStream().write(((body.startsWith("S") ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    requestLines.add(e.toString());
                }
            });
            server.setSoTimeout(5000);
            start("<system name=\"W\" ip=\"http://controller.test\" port=\"" + server.getLocalPort()
                    + "\" eom=\"\"><cmd name=\"Missing\">missing</cmd><cmd name=\"On\">power?state=on</cmd>"
                    + "<fb name=\"S\" regex=\"S=(.*)\"><group index=\"1\" datatype=\"s\" j=\"3\"/></fb></system>");
            serve.start();
            h.gui().runSystemCommand("Missing", null);
            assertTrue(ViewerHarness.runUntil(() -> !requestLines.isEmpty(), 3000));
            ViewerHarness.runUntil(() -> false, 300);
            h.gui().runSystemCommand("On", null);
            assertTrue("the second command comes on the same connection",
                    ViewerHarness.runUntil(() -> "on".equals(h.gui().getFirstDevice("s3").getValue()), 3000));
            assertEquals("[GET /missing HTTP/1.1, GET /power?state=on HTTP/1.1]", requestLines.toString());
            serve.join(1000);
        }
    }
}
