package com.braririx.iviewercore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.element.ButtonElement;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.Slider;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What GuiLoader makes of missing attributes (XmlAttributes) and of theme colours (TextParsers, NamedColors). */
@RunWith(RobolectricTestRunner.class)
public class AttributeParsingTest {
    private GuiViewer gui;

    @Before
    public void load() {
        ViewerHarness h = new ViewerHarness()
                .start(ViewerHarness.launchIntent(new File("src/test/resources/model/helpers.xml").getAbsolutePath()));
        assertTrue(h.waitForPage(20000));
        gui = h.gui();
    }

    @Test
    public void missingOrEmptyAttributesGiveTheDefaults() {
        ButtonElement plain = (ButtonElement) gui.getFirstDevice("d3");
        assertNull(plain.getFlip());
        assertFalse(plain.isSimulated());
        assertTrue(plain.getActions().isEmpty());
        ButtonElement set = (ButtonElement) gui.getFirstDevice("d4");
        assertEquals("Main", set.getFlip());
        assertTrue(set.isSimulatedDouble());
        assertEquals(1, set.getActions().size());

        // a slider without min/max spans the whole analog range
        assertEquals("65535", ((Slider) gui.getFirstDevice("a5")).formatValue(65535));
        assertEquals("100", ((Slider) gui.getFirstDevice("a6")).formatValue(65535));
    }

    @Test
    public void themeColourByNameAndByRgbaAndDefaultForShortHex() {
        assertEquals(0xFFFF0000, gui.getElementStyle("named", -1).getColor());
        assertEquals(0x7FFF0000, gui.getElementStyle("rgba", -1).getColor());
        assertEquals(0xFFFFFFFF, gui.getElementStyle("short", -1).getColor());
    }
}
