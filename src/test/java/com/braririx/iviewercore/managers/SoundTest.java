package com.braririx.iviewercore.managers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.ViewerResourceIds;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.view.ButtonElementView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/** Join sounds and the button click sound through the SoundManager's SoundPool. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private static ShadowSoundPool pool(ViewerHarness h) throws Exception {
        Field f = SoundManager.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(h.gui().getSoundManager()));
    }

    private static File gui(String body) throws Exception {
        String xml = "<gui><properties><size autoposition=\"scale\"><portrait width=\"768\" height=\"1024\"/>"
                + "<landscape width=\"1024\" height=\"768\"/></size></properties>" + body + "</gui>";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound.gui");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void joinSoundFromUrlPlaysWhenItsJoinIsSet() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/beep.wav", exchange -> {
            byte[] wav = "RIFF....WAVE".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/beep.wav";
            ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(gui(
                    "<sounds><sound j=\"5\">" + url + "</sound></sounds><page name=\"Main\" start=\"1\"><portrait/></page>")
                    .getAbsolutePath()));
            assertTrue(h.waitForPage(20000));
            h.gui().handleCommand(ParamMap.of("d5", "key", "1", "value"));
            assertTrue("downloaded", ViewerHarness.runUntil(
                    () -> h.gui().getAssetsCache().cachedDataWithSourcePath(url) != null, 20000));
            String path = h.gui().getAssetsCache().cachedDataWithSourcePath(url).getAbsolutePath();
            ShadowSoundPool pool = pool(h);
            ViewerHarness.runUntil(() -> false, 500);
            pool.notifyPathLoaded(path, true);
            assertTrue("played", pool.wasPathPlayed(path));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void buttonPressPlaysTheClickSoundWhenTheSettingIsOn() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", 0).edit()
                .putBoolean("buttonPressSound", true).commit();
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(gui(
                "<page name=\"Main\" start=\"1\"><portrait><btn j=\"7\" x=\"10\" y=\"10\" w=\"100\" h=\"60\">"
                        + "<inactive s=\"0\">A</inactive><active s=\"0\">A</active></btn></portrait></page>")
                .getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        View button = ViewerHarness.find(h.activity.getWindow().getDecorView(), ButtonElementView.class);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        ViewerHarness.runUntil(() -> false, 300);
        ShadowSoundPool pool = pool(h);
        pool.notifyResourceLoaded(ViewerResourceIds.click, true);
        assertTrue("click played", pool.wasResourcePlayed(ViewerResourceIds.click));
    }
}
