package com.braririx.iviewercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.droidviewer.R;
import com.braririx.droidviewer.SecondAppIcon;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.prefs.ViewerPrefsActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launcherShowsTheDefaultGuiStartPage() {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(null));
        assertTrue("a page is shown", h.waitForPage(20000));
        assertEquals("Main", h.pageName());
        ViewGroup container = h.activity.getDisplayContainer();
        assertTrue(container.getChildCount() > 0);

        assertNotNull("asks to ignore battery optimisation", shadowOf(h.activity).getNextStartedActivity());
        h.activityController.pause().resume(); // back from the request, declined
        assertNull("asks once", shadowOf(h.activity).getNextStartedActivity());
    }

    /** The link's url names the GUI as it is (a '+' in its folder); other parameters change no setting. */
    @Test
    public void deepLinkTakesItsGuiUrlAndNoSettings() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("gui+").toFile();
        java.nio.file.Files.copy(new File(guiFile("two_pages.xml")).toPath(), new File(dir, "two_pages.xml").toPath());
        Intent link = ViewerHarness.launchIntent(new File(dir, "two_pages.xml").getAbsolutePath());
        link.setData(android.net.Uri.parse(link.getDataString() + "&remoteDebugging=true"));
        ViewerHarness h = new ViewerHarness().start(link);
        assertTrue("a page is shown", h.waitForPage(20000));
        assertEquals("Kitchen", h.pageName());
        assertNull("no debugger server", h.service.server);
    }

    /** Jobs 1 and 4: the start command with a GUI file is the deep link iviewer://gui?url=<file>. */
    @Test
    public void deepLinkShowsTheGuiFilesStartPage() throws Exception {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(guiFile("two_pages.xml")));
        assertTrue("a page is shown", h.waitForPage(20000));
        assertEquals("Kitchen", h.pageName());
        assertTrue(h.activity.getDisplayContainer().getChildCount() > 0);
    }

    /** A second deep link while the viewer runs: the viewer (singleTask) gets it as a new intent. */
    @Test
    public void secondDeepLinkLoadsItsGui() throws Exception {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(guiFile("two_pages.xml")));
        assertTrue(h.waitForPage(20000));
        h.activityController.newIntent(ViewerHarness.launchIntent(
                new File(StartupTest.class.getResource("/model/pages.xml").toURI()).getAbsolutePath()));
        assertTrue("the new link's GUI", ViewerHarness.runUntil(() -> "Alpha".equals(h.pageName()), 20000));
    }

    @Test
    public void guiThatCannotBeFetchedOffersRetryAndSettings() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gui.xml";
            ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(url));
            String title = h.activity.getString(StringResources.gui_loading_failed_title);

            assertTrue("load-failed alert", ViewerHarness.runUntil(() -> shownAlert(title) != null, 20000));
            AlertDialog first = shownAlert(title);
            assertEquals(1, requests.get());
            first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue("retry fetches again and fails again", ViewerHarness.runUntil(
                    () -> requests.get() == 2 && shownAlert(title) != null && shownAlert(title) != first, 20000));

            while (shadowOf(h.activity).getNextStartedActivity() != null) {
                // what the start-up asked for before (battery optimisation)
            }
            shownAlert(title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ViewerHarness.runUntil(() -> false, 200);
            Intent started = shadowOf(h.activity).getNextStartedActivity();
            assertNotNull("settings opened", started);
            assertEquals(ViewerPrefsActivity.class.getName(), started.getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void settingsChangeTheGuiUrlAndReloadLoadsIt() throws Exception {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(null));
        assertTrue(h.waitForPage(20000));
        assertEquals("Main", h.pageName());

        // The settings screen in front of the launcher
        h.activityController.pause().stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerPrefsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ViewerPrefsActivity.GUIPrefsFragment.class.getName());
        ActivityController<ViewerPrefsActivity> prefs = Robolectric.buildActivity(ViewerPrefsActivity.class, intent).setup();
        PreferenceFragment fragment = shownFragment(prefs.get(), ViewerPrefsActivity.GUIPrefsFragment.class);
        ((EditTextPreference) fragment.findPreference("gui_url")).setText(guiFile("two_pages.xml"));
        prefs.pause().stop().destroy();
        h.activityController.restart().resume();
        assertTrue("back in the launcher: the new GUI's start page",
                ViewerHarness.runUntil(() -> "Kitchen".equals(h.pageName()), 20000));

        GuiViewer shown = h.gui();
        Menu menu = new RoboMenu(h.activity);
        h.activity.onCreateOptionsMenu(menu);
        h.activity.onOptionsItemSelected(item(menu, h.activity.getString(StringResources.menuReload)));
        assertTrue("reloaded", ViewerHarness.runUntil(() -> h.gui() != shown && "Kitchen".equals(h.pageName()), 20000));
        assertEquals(guiFile("two_pages.xml"), h.gui().getGuiSource());
    }

    @Test
    public void settingsScreenOpensEverySection() {
        ViewerPrefsActivity headers = Robolectric.buildActivity(ViewerPrefsActivity.class).setup().get();
        assertEquals(4, headers.getListAdapter().getCount());
        for (Class<? extends PreferenceFragment> section : java.util.Arrays.asList(
                ViewerPrefsActivity.GUIPrefsFragment.class, ViewerPrefsActivity.NetworkPrefsFragment.class,
                ViewerPrefsActivity.DebugPrefsFragment.class, ViewerPrefsActivity.AboutPrefsFragment.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerPrefsActivity.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, section.getName());
            ViewerPrefsActivity prefs = Robolectric.buildActivity(ViewerPrefsActivity.class, intent).setup().get();
            assertTrue(section.getSimpleName(), shownFragment(prefs, section).getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void secondLauncherShowsPreviousAndStartPage() {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(null));
        assertTrue(h.waitForPage(20000));
        EventBus.publish("flipToPage", "Second", null);
        assertTrue(ViewerHarness.runUntil(() -> "Second".equals(h.pageName()), 5000));

        // The second launcher icon comes to the front
        h.activityController.pause().stop();
        SecondAppIcon second = Robolectric.buildActivity(SecondAppIcon.class).setup().get();
        ViewerHarness.runUntil(() -> false, 100);

        ViewerHarness.tap(second, second.findViewById(R.id.txvPreviousPage));
        assertTrue("previous page", ViewerHarness.runUntil(() -> "Main".equals(h.pageName()), 5000));
        EventBus.publish("flipToPage", "Second", null);
        assertTrue(ViewerHarness.runUntil(() -> "Second".equals(h.pageName()), 5000));
        ViewerHarness.tap(second, second.findViewById(R.id.txvStartPage));
        assertTrue("start page", ViewerHarness.runUntil(() -> "Main".equals(h.pageName()), 5000));

        // Reload from the second launcher while the viewer is stopped behind it; back in the viewer
        GuiViewer shown = h.gui();
        ViewerHarness.tap(second, second.findViewById(R.id.txvReloadGui));
        assertTrue("reloaded", ViewerHarness.runUntil(() -> h.gui() != shown && h.gui() != null, 20000));
        h.activityController.restart().resume();
        assertTrue("the reloaded GUI's start page", ViewerHarness.runUntil(() -> "Main".equals(h.pageName()), 5000));
        assertTrue(h.activity.getDisplayContainer().getChildCount() > 0);
    }

    /** While the viewer has no GUI: its menu opens, and the second launcher, opened by a link of a GUI at a bare address, loads it. */
    @Test
    public void withoutAGuiTheMenuOpensAndTheSecondLauncherReloadsItsLinksGui() throws Exception {
        byte[] gui = java.nio.file.Files.readAllBytes(new File(guiFile("two_pages.xml")).toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, gui.length);
            exchange.getResponseBody().write(gui);
            exchange.close();
        });
        server.start();
        try {
            ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent("/no/such/gui.xml"));
            ViewerHarness.runUntil(() -> false, 500);
            assertNull(h.gui());
            android.widget.Toolbar bar = ViewerHarness.find(h.activity.getWindow().getDecorView(), android.widget.Toolbar.class);
            ViewerHarness.tap(h.activity, ViewerHarness.find(bar, android.widget.ImageButton.class));
            assertTrue("the viewer's menu opens", ViewerHarness.runUntil(bar::isOverflowMenuShowing, 2000));
            h.activityController.pause().stop();
            String url = "http://controller.test:" + server.getAddress().getPort();
            SecondAppIcon second = Robolectric.buildActivity(SecondAppIcon.class,
                    new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))).setup().get();
            ViewerHarness.runUntil(() -> false, 100);
            ViewerHarness.tap(second, second.findViewById(R.id.txvReloadGui));
            assertTrue("the link's GUI", ViewerHarness.runUntil(() -> h.gui() != null && url.equals(h.gui().getGuiSource()), 20000));
        } finally {
            server.stop(0);
        }
    }

    private static String guiFile(String name) throws Exception {
        return new File(StartupTest.class.getResource("/startup/" + name).toURI()).getAbsolutePath();
    }

    private static AlertDialog shownAlert(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle()) ? d : null;
    }

    private static PreferenceFragment shownFragment(PreferenceActivity activity, Class<?> type) {
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (PreferenceFragment) f;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
