package com.braririx.iviewercore.element;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A GUI file loaded by the launcher: its pages, start page and join registry; join values; list records; a failed load. */
@RunWith(RobolectricTestRunner.class)
public class GuiModelTest {

    private static String path(String name) {
        return new File("src/test/resources/model/" + name).getAbsolutePath();
    }

    private static GuiViewer load(String name) {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(path(name)));
        assertTrue(h.waitForPage(20000));
        assertEquals("Alpha", h.pageName());
        return h.gui();
    }

    @Test
    public void pagesInFileOrderStartPageAndElementsByJoin() {
        GuiViewer gui = load("pages.xml");
        assertArrayEquals(new String[] {"Video", "Alpha", "Lights"}, gui.getPages().keySet().toArray());
        assertEquals("Alpha", gui.getStartPage());
        Set<Element> d5 = gui.getDevicesForJoin("d5");
        assertEquals(2, d5.size());
        for (Element e : d5)
            assertTrue(e instanceof ButtonElement);
        Set<Element> power = gui.getDevicesForJoin("power");
        assertEquals(1, power.size());
        assertTrue(d5.containsAll(power));
        assertTrue(gui.getFirstDevice("s7") instanceof Label);
    }

    @Test
    public void aDigitalJoinReachesEveryElementOnIt() {
        GuiViewer gui = load("pages.xml");
        gui.handleCommand(ParamMap.of("d5", "key", "1", "value"));
        for (Element e : gui.getDevicesForJoin("d5"))
            assertEquals("1", e.getValue());
        assertEquals("0", gui.getFirstDevice("d6").getValue());
    }

    @Test
    public void listRecordsDeleteItemsAndAnOutOfRangeDeleteStopsNoLaterRecord() {
        GuiViewer gui = load("pages.xml");
        ListElement list = (ListElement) gui.getFirstDevice("l8");
        gui.handleCommand(ParamMap.of("l8", "key", "c\u001es1=A\rc\u001es1=B\rc\u001es1=C\r1d\r", "value", "l", "type"));
        assertEquals("2 items", list.getValue());
        gui.handleCommand(ParamMap.of("l8", "key", "0-5d\rc\u001es1=D\r", "value", "l", "type"));
        assertEquals("1 items", list.getValue());
        assertEquals("D", list.getItems().get(0).getValue("s1"));
    }

    @Test
    public void aFileThatIsNotXmlFailsToLoad() {
        ViewerHarness h = new ViewerHarness();
        AtomicReference<String> failed = new AtomicReference<>();
        EventBus.subscribe("guiLoadingFailed", null, this, new EventRunnable() {
            @Override
            public void run() {
                if (getEvent().getParams().get("error") != null)
                    failed.set(((GuiViewer) getEvent().getData()).getGuiSource());
            }
        });
        h.start(ViewerHarness.launchIntent(path("notxml.txt")));
        assertTrue(ViewerHarness.runUntil(() -> failed.get() != null, 20000));
        assertEquals(path("notxml.txt"), failed.get());
    }
}
