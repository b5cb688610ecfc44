package com.braririx.iviewercore.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.view.ImageWidget;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ConnectionPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Images from a URL through the AssetsCache into the GUI's cache folder, with the rules it rests on; the
 * answers of the GUI's server are closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class ImageAssetsTest {
    private HttpServer server;
    private volatile int colour = Color.RED;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            requests.incrementAndGet();
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            b.eraseColor(colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private File gui(String imgAttributes, String pages) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
        String xml = "<gui><properties><size autoposition=\"scale\"><portrait width=\"768\" height=\"1024\"/>"
                + "<landscape width=\"1024\" height=\"768\"/></size></properties>"
                + "<page name=\"Main\" start=\"1\"><portrait><img j=\"1\" x=\"10\" y=\"10\" w=\"80\" h=\"80\" "
                + imgAttributes + ">" + url + "</img></portrait></page>" + pages + "</gui>";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media.gui");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The centre pixel the image view draws (0 when there is no view or nothing drawn). */
    private static int shown(ViewerHarness h) {
        ImageWidget view = ViewerHarness.find(h.activity.getWindow().getDecorView(), ImageWidget.class);
        if (view == null || view.getWidth() == 0) return 0;
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void imageLoadsFromUrlAndLaterStartUsesTheCachedCopy() throws Exception {
        String path = gui("", "").getAbsolutePath();
        ViewerHarness first = new ViewerHarness().start(ViewerHarness.launchIntent(path));
        assertTrue(first.waitForPage(20000));
        assertTrue("picture shown", ViewerHarness.runUntil(() -> shown(first) == Color.RED, 20000));
        ViewerHarness.advance(11000); // the cache manifest is written a while after a download
        first.activityController.pause().stop().destroy();

        server.stop(0);
        ViewerHarness second = new ViewerHarness().start(ViewerHarness.launchIntent(path));
        assertTrue(second.waitForPage(20000));
        assertTrue("cached picture shown", ViewerHarness.runUntil(() -> shown(second) == Color.RED, 20000));
        assertEquals(1, requests.get());
        File images = new File(CacheManager.requireInstance().getCachePath(second.gui().getGuiKey()), "images");
        assertEquals(first.gui().getGuiKey(), second.gui().getGuiKey());
        assertEquals(1, images.list().length);
    }

    @Test
    public void reloadAssetsSettingDropsTheCachedCopy() throws Exception {
        String path = gui("", "").getAbsolutePath();
        ViewerHarness first = new ViewerHarness().start(ViewerHarness.launchIntent(path));
        assertTrue(first.waitForPage(20000));
        assertTrue(ViewerHarness.runUntil(() -> shown(first) == Color.RED, 20000));
        ViewerHarness.advance(11000);
        first.activityController.pause().stop().destroy();

        RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", 0).edit()
                .putBoolean("reloadAssets", true).commit();
        colour = Color.BLUE;
        ViewerHarness second = new ViewerHarness().start(ViewerHarness.launchIntent(path));
        assertTrue(second.waitForPage(20000));
        assertTrue("downloaded again", ViewerHarness.runUntil(() -> shown(second) == Color.BLUE, 20000));
        assertEquals(2, requests.get());
    }

    @Test
    public void refreshReloadsThePicture() throws Exception {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(gui("refresh=\"500\"", "").getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        assertTrue(ViewerHarness.runUntil(() -> shown(h) == Color.RED, 20000));
        colour = Color.BLUE;
        ViewerHarness.advance(600);
        assertTrue("new picture shown", ViewerHarness.runUntil(() -> shown(h) == Color.BLUE, 20000));
    }

    @Test
    public void preloadFetchesTheAssetsOfPagesNotShown() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", 0).edit()
                .putBoolean("preload", true).commit();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
        File file = gui("", "<page name=\"Other\"><portrait><img j=\"2\" x=\"0\" y=\"0\" w=\"8\" h=\"8\">"
                + url + "?other</img></portrait></page>");
        ViewerHarness h = new ViewerHarness();
        AtomicInteger ends = new AtomicInteger();
        EventBus.subscribe("assetsEndPreload", null, this, new EventRunnable() {
            @Override
            public void run() {
                ends.incrementAndGet();
            }
        });
        h.start(ViewerHarness.launchIntent(file.getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        assertTrue("asset of the other page cached", ViewerHarness.runUntil(
                () -> h.gui().getAssetsCache().cachedDataWithSourcePath(url + "?other") != null, 20000));
        assertTrue("preload ends", ViewerHarness.runUntil(() -> ends.get() == 1, 20000));
    }

    /** No connection of the GUI's HTTP client is left taken by an answer nobody closed. */
    private static boolean answersClosed(ViewerHarness h) {
        ConnectionPool pool = h.gui().httpClient.connectionPool();
        return pool.connectionCount() == pool.idleConnectionCount();
    }

    @Test
    public void aGuiFromAServerIsToldWhenLoadedAndItsAnswerClosed() throws Exception {
        AtomicReference<String> told = new AtomicReference<>();
        byte[] xml = new String(Files.readAllBytes(gui("", "").toPath()), StandardCharsets.UTF_8)
                .replaceAll("<img.*</img>", "").getBytes(StandardCharsets.UTF_8);
        server.createContext("/media.gui", exchange -> {
            if (exchange.getRequestURI().getQuery() != null) told.set(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media.gui";
        ViewerHarness h = new ViewerHarness().start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("iviewer://gui?url=" + Uri.encode(url) + "&complete=loaded")));
        assertTrue(h.waitForPage(20000));
        assertTrue(ViewerHarness.runUntil(() -> told.get() != null && answersClosed(h), 20000));
        assertTrue(told.get().startsWith("loaded="));
    }

    @Test
    public void failedDownloadFallsBackToTheDefaultPicture() throws Exception {
        server.createContext("/missing.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, 9);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(
                gui("noCache=\"1\" clearOnURLChange=\"1\"", "").getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        assertTrue(ViewerHarness.runUntil(() -> shown(h) == Color.RED, 20000));
        h.gui().handleCommand(com.braririx.iviewercore.util.ParamMap.of("s1", "key",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png", "value"));
        assertTrue("default picture back after the 404",
                ViewerHarness.runUntil(() -> requests.get() == 2 && shown(h) == Color.RED, 20000));
        assertTrue("the 404 closed", ViewerHarness.runUntil(() -> answersClosed(h), 20000));
    }
}
