package com.braririx.iviewercore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the launcher activity with the GUI given as -Dgui (a file path or an http
 * URL; none: the bundled default GUI), lets the main looper run for -Dseconds, prints the page shown and writes
 * the window's picture to -Dpng. The plain test run leaves it out (pom.xml, surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class StartViewer {

    @Test
    public void run() throws Exception {
        String gui = System.getProperty("gui", "");
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));
        File png = new File(System.getProperty("png", "target/viewer.png"));

        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(gui.isEmpty() ? null : gui));
        ViewerHarness.runUntil(() -> false, seconds * 1000);
        System.out.println("Page shown: " + h.pageName());

        View root = h.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
