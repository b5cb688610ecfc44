package com.braririx.iviewercore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.util.ParamMap;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The video element (MJPEG stream, a movie through VideoPlayer) and the web element (issue 9, jobs 3-5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class MediaViewsTest {
    private HttpServer server;
    private volatile boolean blue;
    private String base;

    private static byte[] jpeg(int colour) {
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Before
    public void serve() throws Exception {
        byte[] red = jpeg(Color.RED), blueFrame = jpeg(Color.BLUE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // An endless multipart stream: red frames, then blue frames once the test asks for them
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    byte[] frame = blue ? blueFrame : red;
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(frame);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception closed) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ViewerHarness start(String element) throws Exception {
        String xml = "<gui><properties><size autoposition=\"scale\"><portrait width=\"768\" height=\"1024\"/>"
                + "<landscape width=\"1024\" height=\"768\"/></size></properties>"
                + "<page name=\"Main\" start=\"1\"><portrait>" + element + "</portrait></page></gui>";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media.gui");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(file.getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        return h;
    }

    /** True when the middle of the MJPEG view shows mostly the given primary colour. */
    private static boolean shows(ViewerHarness h, int colour) {
        MjpegView view = ViewerHarness.find(h.activity.getWindow().getDecorView(), MjpegView.class);
        if (view == null || view.getWidth() == 0) return false;
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int p = b.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(colour)) < 40 && Math.abs(Color.blue(p) - Color.blue(colour)) < 40
                && Color.green(p) < 40;
    }

    @Test
    public void mjpegVideoShowsTheFramesOfTheStreamInTurn() throws Exception {
        ViewerHarness h = start("<video j=\"1\" x=\"10\" y=\"10\" w=\"160\" h=\"120\" format=\"mjpeg\" autoplay=\"1\" url=\""
                + base + "/stream\"/>");
        assertTrue("first frame shown", ViewerHarness.runUntil(() -> shows(h, Color.RED), 20000));
        blue = true;
        assertTrue("next frame shown", ViewerHarness.runUntil(() -> shows(h, Color.BLUE), 20000));
    }

    @Test
    public void videoPlaysItsUrlThroughVideoPlayer() throws Exception {
        String url = base + "/movie.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ViewerHarness h = start("<video j=\"1\" x=\"10\" y=\"10\" w=\"160\" h=\"120\" autoplay=\"1\" url=\"" + url + "\"/>");
        VideoPlayer player = ViewerHarness.find(h.activity.getWindow().getDecorView(), VideoPlayer.class);
        // the platform creates the surface
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) player).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(player.getHolder());
        assertTrue("playing", ViewerHarness.runUntil(() -> player.mediaPlayer != null && player.isPlaying(), 20000));
        assertEquals(url, shadowOf(player.mediaPlayer).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
    }

    @Test
    public void playJoinStartsAndPausesTheVideo() throws Exception {
        String url = base + "/movie.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ViewerHarness h = start("<video j=\"1\" x=\"10\" y=\"10\" w=\"160\" h=\"120\" play=\"5\" url=\"" + url + "\"/>");
        VideoPlayer player = ViewerHarness.find(h.activity.getWindow().getDecorView(), VideoPlayer.class);
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) player).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(player.getHolder());
        ViewerHarness.runUntil(() -> false, 300);
        assertTrue("not started without the join", !player.isPlaying());
        h.gui().handleCommand(ParamMap.of("d5", "key", "1", "value"));
        assertTrue("playing", ViewerHarness.runUntil(player::isPlaying, 20000));
        h.gui().handleCommand(ParamMap.of("d5", "key", "0", "value"));
        h.gui().handleCommand(ParamMap.of("d5", "key", "1", "value"));
        assertTrue("paused", ViewerHarness.runUntil(player::isPaused, 20000));
    }

    @Test
    public void webElementLoadsItsUrl() throws Exception {
        String url = base + "/page.html";
        ViewerHarness h = start("<web j=\"1\" x=\"10\" y=\"10\" w=\"300\" h=\"200\" url=\"" + url + "\"/>");
        CanvasView web = ViewerHarness.find(h.activity.getWindow().getDecorView(), CanvasView.class);
        assertTrue(ViewerHarness.runUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 20000));
    }
}
