package com.braririx.iviewercore.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braririx.iviewercore.ViewerHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A GUI with one loopback system: what a command sends comes back to the system's feedback items, which put it
 * into joins.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroFeedbackTest {
    private GuiViewer gui;

    @Before
    public void load() {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(
                new File("src/test/resources/model/system.xml").getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        gui = h.gui();
    }

    private String value(String join) {
        return gui.getFirstDevice(join).getValue();
    }

    @Test
    public void aMacroRunsItsStepsInOrderAfterTheirDelays() {
        gui.runMacro("Seq", null);
        ViewerHarness.advance(0);
        assertEquals("A", value("s1"));
        ViewerHarness.advance(100);
        assertEquals("B", value("s1"));
        ViewerHarness.advance(100);
        assertEquals("C", value("s1"));
    }

    @Test
    public void feedbackGroupsBecomeJoinValues() {
        gui.getAllSystems().get(0).getFeedbackHandler().receive("VOL=50 MUTE=ON~".getBytes(StandardCharsets.ISO_8859_1));
        ViewerHarness.advance(0);
        assertEquals("32767", value("a2"));
        assertEquals("1", value("d3"));
        assertEquals("Volume 32767", value("s4"));

        gui.getAllSystems().get(0).getFeedbackHandler().receive("VOL=100 MUTE=OFF~".getBytes(StandardCharsets.ISO_8859_1));
        ViewerHarness.advance(0);
        assertEquals("65535", value("a2"));
        assertEquals("0", value("d3"));

        // a named group on the join of an unnamed one before it
        gui.getAllSystems().get(0).getFeedbackHandler().receive("PAIR a b~".getBytes(StandardCharsets.ISO_8859_1));
        ViewerHarness.advance(0);
        assertEquals("Second b", value("s6"));
    }
}
