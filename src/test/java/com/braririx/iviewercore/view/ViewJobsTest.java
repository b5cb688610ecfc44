package com.braririx.iviewercore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.braririx.iviewercore.ViewerHarness;
import com.braririx.iviewercore.element.PageElement;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.ParamMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of the page display, each from the start page of views/gui.xml or views/lists.xml (their only system is on
 * loopback, so the build's restriction does not apply) with real touches through the activity. The screen is 384x512 px
 * for the GUI's 768x1024 portrait: everything shows at half size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h512dp-mdpi")
public class ViewJobsTest {
    static final int BLUE = 0xFF336699, RED = 0xFFCC3300, GREEN = 0xFF00FF00;

    private ViewerHarness h;
    private long downTime;

    private void start() {
        start(new File("src/test/resources/views/gui.xml").getAbsolutePath());
    }

    private void start(String gui) {
        h = new ViewerHarness().start(ViewerHarness.launchIntent(gui));
        assertTrue("a page is shown", h.waitForPage(20000));
        ViewerHarness.advance(1000);
        // from now on frames come as the clock moves, not all at once: animations are seen as they run
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(h.activity.getDisplayContainer(), type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    /** The n-th element view (in page order) on the join. */
    private View on(String join, int n) {
        for (View v : views(View.class)) {
            if (v instanceof ModelBound && ((ModelBound) v).getModel() != null
                    && ((ModelBound) v).getModel().getJoinName().equals(join) && n-- == 0) return v;
        }
        throw new AssertionError("no view on " + join);
    }

    private String value(String join) {
        return h.gui().getDevicesForJoin(join).iterator().next().getValue();
    }

    /** A touch at the point (fx, fy) of the view, as fractions of its size, on the window. */
    private boolean touch(View v, int action, float fx, float fy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, at[0] + fx * v.getWidth(), at[1] + fy * v.getHeight(), 0);
        boolean handled = h.activity.dispatchTouchEvent(e);
        e.recycle();
        ViewerHarness.advance(20);
        return handled;
    }

    /** Two fingers 60 px either side of the point (fx, fy) of the view, the first at the angle (degrees, y down) from the x axis. */
    private void twoFingers(View v, int action, int fingers, float fx, float fy, double degrees) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = at[0] + fx * v.getWidth() + (i == 0 ? 60 : -60) * (float) Math.cos(Math.toRadians(degrees));
            places[i].y = at[1] + fy * v.getHeight() + (i == 0 ? 60 : -60) * (float) Math.sin(Math.toRadians(degrees));
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, fingers, ids, places, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        h.activity.dispatchTouchEvent(e);
        e.recycle();
        ViewerHarness.advance(20);
    }

    private PageContainer page(String name) {
        for (PageContainer page : views(PageContainer.class)) {
            if (((PageElement) page.getModel()).getName().equals(name)) return page;
        }
        throw new AssertionError("no page " + name);
    }

    private void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(v, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    }

    private static String placeOf(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight();
    }

    private static int colourAt(View v, float fx, float fy) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel((int) (fx * v.getWidth()), (int) (fy * v.getHeight()));
    }

    /** Lets the clock run frame by frame, as animations see it on a device. */
    private static void play(long millis) {
        for (long t = 0; t < millis; t += 16) ViewerHarness.advance(16);
    }

    private static boolean until(BooleanSupplier condition) {
        return ViewerHarness.runUntil(condition, 5000);
    }

    private void chooseReturn() {
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(h.activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(h.activity.getString(com.braririx.iviewercore.StringResources.menuReturn))) {
                h.activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void startPageShowsItsElementsScaledWithTheirThemes() {
        start();
        assertEquals("x=400 y=100 w=300 h=100 at half size", "200,50 150x50", placeOf(on("d10", 1)));
        assertEquals("0,0 384x40", placeOf(on("s5", 0)));
        assertEquals("Status #FFFFFFFF 12", ViewerHarness.drawnText(on("s5", 0)));
        assertEquals("Mirror #FFFFFFFF 12", ViewerHarness.drawnText(on("d10", 1)));
        assertEquals("the theme's background", BLUE, colourAt(on("d10", 1), 0.1f, 0.1f));
    }

    @Test
    public void aButtonTogglesItsJoinRunsItsActionsAndFlips() {
        start();
        View toggle = on("d10", 0), mirror = on("d10", 1);

        assertTrue(touch(toggle, MotionEvent.ACTION_DOWN, 0.5f, 0.5f));
        assertEquals("the other button on d10 shows the join set", RED, colourAt(mirror, 0.1f, 0.1f));
        assertTrue("the press command came back from the loopback system",
                until(() -> ViewerHarness.drawnText(on("s5", 0)).startsWith("PRESSED")));
        touch(toggle, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertTrue("the release command too", until(() -> ViewerHarness.drawnText(on("s5", 0)).startsWith("RELEASED")));
        assertEquals("a toggle stays on", "Toggle #FFFFFF00 12", ViewerHarness.drawnText(toggle));

        tap(toggle);
        assertEquals("and goes off on the next press", BLUE, colourAt(mirror, 0.1f, 0.1f));

        tap(on("d11", 0));
        assertTrue(until(() -> "Second".equals(h.pageName())));
    }

    @Test
    public void draggingTheSliderSetsItsJoinAndTheGaugeShowsIt() {
        start();
        View slider = on("a1", 0), gauge = on("a1", 1);
        touch(slider, MotionEvent.ACTION_DOWN, 0.1f, 0.5f);
        touch(slider, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
        touch(slider, MotionEvent.ACTION_MOVE, 0.75f, 0.5f);
        touch(slider, MotionEvent.ACTION_UP, 0.75f, 0.5f);

        assertEquals("49151", value("a1"));
        assertEquals("the gauge is filled to 3/4", GREEN, colourAt(gauge, 0.74f, 0.5f));
        assertTrue(GREEN != colourAt(gauge, 0.76f, 0.5f));
    }

    @Test
    public void aSubpageShowsAndHidesWithItsJoinAndTransitions() {
        start();
        tap(on("d20", 0));
        play(100);
        PageView popup = views(PageView.class).get(0);
        assertTrue("moving in from the left", popup.getX() < 50);
        play(500);
        assertEquals("x=100 y=800 at half size", "50.0,400.0 1.0", popup.getX() + "," + popup.getY() + " " + popup.getAlpha());
        assertEquals("Popup #FFFFFFFF 12", ViewerHarness.drawnText(on("s7", 0)));

        tap(on("d20", 0));
        play(100);
        assertTrue("fading out", popup.getAlpha() > 0 && popup.getAlpha() < 1);
        play(500);
        assertTrue("gone", views(PageView.class).isEmpty());
    }

    @Test
    public void aSwipeFlipsThePageAndReturnGoesBack() {
        start();
        View page = views(PageContainer.class).get(0);
        touch(page, MotionEvent.ACTION_DOWN, 0.9f, 0.95f);
        for (float x = 0.8f; x > 0.2f; x -= 0.1f) touch(page, MotionEvent.ACTION_MOVE, x, 0.95f);
        touch(page, MotionEvent.ACTION_UP, 0.2f, 0.95f);
        assertTrue(until(() -> "Second".equals(h.pageName())));

        chooseReturn();
        assertTrue(until(() -> "Main".equals(h.pageName())));
    }

    @Test
    public void aListFillsFromItsJoinAndScrolls() {
        start();
        h.gui().handleCommand(ParamMap.of("l30", "key", "c\u001es1=One\rc\u001es1=Two\rc\u001es1=Three\rc\u001es1=Four\r", "value", "l", "type"));
        ViewerHarness.advance(100);
        PanelView list = views(PanelView.class).get(0);
        assertEquals("two rows of 50 px show", 2, list.getChildCount());
        assertEquals("One #FFFFFFFF 12", ViewerHarness.drawnText(((ViewGroup) list.getChildAt(0)).getChildAt(0)));

        touch(list, MotionEvent.ACTION_DOWN, 0.5f, 0.9f);
        for (float y = 0.8f; y >= 0.15f; y -= 0.1f) touch(list, MotionEvent.ACTION_MOVE, 0.5f, y);
        touch(list, MotionEvent.ACTION_UP, 0.5f, 0.15f);
        ViewerHarness.advance(100);
        View first = list.getChildAt(0);
        assertTrue("scrolled up by a row", first.getTop() <= 0 && first.getBottom() > 0);
        assertEquals("Two #FFFFFFFF 12", ViewerHarness.drawnText(((ViewGroup) first).getChildAt(0)));
    }

    @Test
    public void textTypedInAnInputReachesItsJoinAndCommand() {
        start();
        EditText edit = views(EditText.class).get(0);
        tap(edit);
        InputConnection ime = edit.onCreateInputConnection(new EditorInfo());
        ime.commitText("hello", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("hello", value("s40"));
        assertTrue("the command took the text to the system", until(() -> ViewerHarness.drawnText(on("s5", 0)).startsWith("SENT hello")));
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-mdpi")
    public void aScreenOfAnotherShapeShowsTheGuiWholeAndCentred() {
        start();
        // scale 400/768, the smaller of the two ratios; the 400x533 content sits 33 px down
        assertEquals("208,85 157x52", placeOf(on("d10", 1)));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void onALandscapeScreenAPageWithBothLayoutsShowsTheLandscapeOne() {
        start(null);
        assertEquals("the default GUI's landscape layout", "362,360 300x100", placeOf(on("d11", 0)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, h.activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void onALandscapeScreenAPortraitOnlyPageAsksForPortrait() {
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, h.activity.getRequestedOrientation());
        assertEquals("the portrait layout's four buttons", 4, views(ButtonElementView.class).size());
    }

    @Test
    public void aFlipDuringAPageTransitionEndsOnItsPageAlone() {
        start();
        tap(on("d11", 0));
        play(60);
        chooseReturn();
        play(1000);

        List<PageContainer> pages = views(PageContainer.class);
        assertEquals("one page left", 1, pages.size());
        assertEquals("Main", ((PageElement) pages.get(0).getModel()).getName());
        assertEquals(1f, pages.get(0).getAlpha(), 0f);
    }

    @Test
    public void aSubpageReleasedAtLowMemoryWhileHiddenShowsAgain() {
        start();
        tap(on("d20", 0));
        play(500);
        // hidden while the same subpage shows on d21: its view is kept, hidden, until memory runs low
        tap(on("d20", 0));
        h.gui().handleCommand(ParamMap.of("d21", "key", "1", "value"));
        play(500);
        h.service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        play(100);
        tap(on("d20", 0));
        play(500);
        assertEquals("both shown", 2, views(PageView.class).stream().filter(View::isShown).count());
    }

    private void drag(View v, float from, float to) {
        touch(v, MotionEvent.ACTION_DOWN, 0.5f, from);
        for (float y = from; Math.abs(y - to) > 0.01f; y += Math.signum(to - from) * 0.05f) touch(v, MotionEvent.ACTION_MOVE, 0.5f, y);
        touch(v, MotionEvent.ACTION_UP, 0.5f, to);
        ViewerHarness.advance(100);
    }

    @Test
    public void listsKeepTheirHeaderOnItsJoinAndRunTheirEndCommandNearTheEnd() {
        start(new File("src/test/resources/views/lists.xml").getAbsolutePath());
        String items = "";
        for (String n : "One Two Three Four Five Six Seven Eight".split(" ")) items += "c\u001es1=" + n + "\r";
        h.gui().handleCommand(ParamMap.of("l31", "key", items, "value", "l", "type"));
        h.gui().handleCommand(ParamMap.of("l32", "key", items, "value", "l", "type"));
        ViewerHarness.advance(100);
        h.gui().handleCommand(ParamMap.of("s8", "key", "Title", "value"));
        ViewerHarness.advance(100);
        PanelView list = views(PanelView.class).get(0), headed = views(PanelView.class).get(1);
        assertEquals("the header shows its join", "Title #FFFFFFFF 12", ViewerHarness.drawnText(headed.getChildAt(0)));

        drag(list, 0.9f, 0.15f);
        assertFalse("a row down is not the end", ViewerHarness.runUntil(() -> "END".equals(value("s5")), 1000));
        for (int i = 0; i < 8; i++) drag(list, 0.9f, 0.1f);
        assertTrue("the end command came back from the loopback system", until(() -> "END".equals(value("s5"))));
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-mdpi")
    public void aPageMovingInStartsJustAboveTheScreen() {
        start();
        EventBus.publish("flipToPage", "Third", null);
        ViewerHarness.advance(0);
        assertEquals("its 1024 rows at 400/768 above the content", -533f, page("Third").getY(), 1f);
    }

    @Test
    public void aTwoFingerTurnAcrossTheLeftReportsItsAngle() {
        start();
        View page = views(PageContainer.class).get(0);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        twoFingers(page, MotionEvent.ACTION_DOWN, 1, 0.5f, 0.88f, 160);
        twoFingers(page, MotionEvent.ACTION_POINTER_DOWN | second, 2, 0.5f, 0.88f, 160);
        for (int degrees = 172; degrees <= 192; degrees += 5) twoFingers(page, MotionEvent.ACTION_MOVE, 2, 0.5f, 0.88f, degrees);
        twoFingers(page, MotionEvent.ACTION_POINTER_UP | second, 2, 0.5f, 0.88f, 192);
        twoFingers(page, MotionEvent.ACTION_UP, 1, 0.5f, 0.88f, 192);
        assertTrue("the turn's end ran its command", until(() -> ViewerHarness.drawnText(on("s5", 0)).startsWith("TURNED")));
        String said = ViewerHarness.drawnText(on("s5", 0));
        assertTrue("32 degrees in radians: " + said, said.startsWith("TURNED 0.5"));
    }

    @Test
    public void anAlertTakenBackBeforeItShowsStaysUnshown() throws Exception {
        start();
        // pushed from another thread (as a network thread does), taken back on the main thread before it shows
        Thread pusher = new Thread(() -> EventBus.publish("PUSH_ALERT", null,
                ParamMap.of(2, "type", "Gone", "title", "taken back", "msg", this, "source")));
        pusher.start();
        pusher.join();
        EventBus.publish("DISMISS_ALERT", this, null);
        ViewerHarness.advance(100);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(last == null || !"Gone".contentEquals(org.robolectric.Shadows.shadowOf(last).getTitle()));
    }
}
