package com.braririx.iviewercore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.element.GuiViewer;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A system command's text as NetRemoteSystem.handleCommand sends it: tokens substituted, {{expressions}}
 * evaluated, escapes resolved. The loopback system echoes what it sent; its feedback puts the line into s1.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTextTest {

    private static String sent(String command, String level) {
        ViewerHarness h = new ViewerHarness()
                .start(ViewerHarness.launchIntent(new File("src/test/resources/model/helpers.xml").getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        GuiViewer gui = h.gui();
        gui.runSystemCommand(command, Collections.singletonMap("[level]", level));
        ViewerHarness.advance(0);
        return gui.getFirstDevice("s1").getValue();
    }

    @Test
    public void tokensFromTheCommandAndTheGuiThenExpressionsBadOneLeftInPlace() {
        assertEquals("4 Den 9 {{2*}}", sent("Say", "4"));
    }

    @Test
    public void escapesBecomeTheirCharacters() {
        assertEquals("A\rB\rC\nD\tE\\F\u00ff", sent("Esc", null));
    }
}
