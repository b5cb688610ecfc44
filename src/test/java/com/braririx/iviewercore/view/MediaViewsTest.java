package com.braririx.iviewercore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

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

/** The video element (MJPEG stream, a movie through VideoPlayer) and the web element. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class MediaViewsTest {
    private HttpServer server;
    private volatile boolean blue;
    private final AtomicInteger connections = new AtomicInteger();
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
        Bitmap wide = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(wide).drawRect(16, 0, 32, 16, green);
        ByteArrayOutputStream wideJpeg = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.JPEG, 90, wideJpeg);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // An endless multipart stream: red frames, then blue frames once the test asks for them
        stream("/stream", Integer.MAX_VALUE, () -> blue ? blueFrame : red);
        // a camera that closes its stream after three frames
        stream("/short", 3, () -> red);
        // frames of another size: the left half blue, the right half green
        stream("/wide", Integer.MAX_VALUE, wideJpeg::toByteArray);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void stream(String path, int frames, Supplier<byte[]> next) {
        server.createContext(path, exchange -> {
            connections.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < frames; i++) {
                    byte[] frame = next.get();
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

    /** True when the MJPEG view shows mostly the given primary colour at x (a fraction of its width), half way down. */
    private static boolean shows(ViewerHarness h, int colour, float x) {
        MjpegView view = ViewerHarness.find(h.activity.getWindow().getDecorView(), MjpegView.class);
        if (view == null || view.getWidth() == 0) return false;
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int p = b.getPixel((int) (view.getWidth() * x), view.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(colour)) < 40 && Math.abs(Color.blue(p) - Color.blue(colour)) < 40
                && Math.abs(Color.green(p) - Color.green(colour)) < 40;
    }

    @Test
    public void mjpegVideoShowsTheFramesOfTheStreamInTurn() throws Exception {
        ViewerHarness h = start("<video j=\"1\" x=\"10\" y=\"10\" w=\"160\" h=\"120\" format=\"mjpeg\" autoplay=\"1\" url=\""
                + base + "/stream\"/>");
        assertTrue("first frame shown", ViewerHarness.runUntil(() -> shows(h, Color.RED, 0.5f), 20000));
        blue = true;
        assertTrue("next frame shown", ViewerHarness.runUntil(() -> shows(h, Color.BLUE, 0.5f), 20000));
    }

    @Test
    public void mjpegVideoShowsANewSourceOfAnotherSizeWhole() throws Exception {
        ViewerHarness h = start("<video j=\"1\" x=\"10\" y=\"10\" w=\"160\" h=\"120\" format=\"mjpeg\" autoplay=\"1\" url=\""
                + base + "/stream\"/>");
        assertTrue("first source shown", ViewerHarness.runUntil(() -> shows(h, Color.RED, 0.5f), 20000));
        h.gui().handleCommand(ParamMap.of("s1", "key", base + "/wide", "value"));
        assertTrue("the right half of the new frames shown", ViewerHarness.runUntil(() -> shows(h, Color.GREEN, 0.85f), 20000));
    }

    @Test
    public void mjpegVideoWithoutAutoplayStaysPausedUntilItsPlayJoinAndPlaysAgainAfterStop() throws Exception {
        ViewerHarness h = start("<video j=\"1\" x=\"10\" y=\"10\" w=\"160\" h=\"120\" format=\"mjpeg\" play=\"5\" stop=\"6\" url=\""
                + base + "/short\"/>");
        MjpegView view = ViewerHarness.find(h.activity.getWindow().getDecorView(), MjpegView.class);
        assertTrue(ViewerHarness.runUntil(() -> connections.get() > 1 && shows(h, Color.RED, 0.5f), 20000));
        assertTrue("paused, also after the camera closed its stream", view.isPaused());
        h.gui().handleCommand(ParamMap.of("d5", "key", "1", "value"));
        assertTrue("playing", ViewerHarness.runUntil(() -> shows(h, Color.RED, 0.5f) && view.isPlaying(), 20000));
        h.gui().handleCommand(ParamMap.of("d6", "key", "1", "value"));
        assertTrue("stopped", !view.isPlaying() && !view.isPaused());
        int stopped = connections.get();
        h.gui().handleCommand(ParamMap.of("d5", "key", "0", "value"));
        h.gui().handleCommand(ParamMap.of("d5", "key", "1", "value"));
        assertTrue("streaming again", ViewerHarness.runUntil(() -> connections.get() > stopped && shows(h, Color.RED, 0.5f) && view.isPlaying(), 20000));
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
