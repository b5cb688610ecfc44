package com.braririx.iviewercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launcherShowsTheDefaultGuiStartPage() {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(null));
        assertTrue("a page is shown", h.waitForPage(20000));
        assertEquals("Main", h.pageName());
        ViewGroup container = h.activity.getDisplayContainer();
        assertTrue(container.getChildCount() > 0);
    }
}
