package com.braririx.iviewercore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.braririx.iviewercore.ViewerHarness;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs of the page display, each from the start page of views/gui.xml (its only system is on loopback, so the
 * build's restriction does not apply) with real touches through the activity. The screen is 384x512 px for the
 * GUI's 768x1024 portrait: everything shows at half size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h512dp-mdpi")
public class ViewJobsTest {
    static final int BLUE = 0xFF336699, RED = 0xFFCC3300, WHITE = 0xFFFFFFFF, GREEN = 0xFF00FF00;

    private ViewerHarness h;
    private long downTime;

    private void start() {
        h = new ViewerHarness().start(ViewerHarness.launchIntent(new File("src/test/resources/views/gui.xml").getAbsolutePath()));
        assertTrue("a page is shown", h.waitForPage(20000));
        ViewerHarness.advance(1000);
        // from now on frames come as the clock moves, not at once: animations are seen as they run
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

    private View label(String join) {
        for (TextElementView v : views(TextElementView.class)) {
            if (v.getModel().getJoinName().equals(join)) return v;
        }
        return null;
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

    private void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(v, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    }

    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The texts the view draws, each with its colour and size: "text #colour size". */
    private static String drawnText(View v) {
        StringBuilder out = new StringBuilder();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawText((CharSequence) text, 0, text.length(), x, y, paint);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                drawText((CharSequence) text, start, end, x, y, paint);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                drawText(new String(text), index, index + count, x, y, paint);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                out.append(text.subSequence(start, end)).append(String.format(" #%08X %.0f", paint.getColor(), paint.getTextSize()));
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int cStart, int cEnd, float x, float y, boolean rtl, Paint paint) {
                drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int cIndex, int cCount, float x, float y, boolean rtl, Paint paint) {
                drawText(text, index, count, x, y, paint);
            }
        });
        return out.toString();
    }

    /** Lets the clock run frame by frame, as animations see it on a device. */
    private static void play(long millis) {
        for (long t = 0; t < millis; t += 16) ViewerHarness.advance(16);
    }

    private static boolean until(BooleanSupplier condition) {
        return ViewerHarness.runUntil(condition, 5000);
    }

    @Test
    public void startPageShowsItsElementsScaledWithTheirThemes() {
        start();
        View status = label("s5");
        List<ButtonElementView> buttons = views(ButtonElementView.class);
        int[] at = new int[2];
        buttons.get(1).getLocationInWindow(at);
        assertEquals("x=400 y=100 w=300 h=100 at half size", "200,50 150x50",
                at[0] + "," + at[1] + " " + buttons.get(1).getWidth() + "x" + buttons.get(1).getHeight());
        status.getLocationInWindow(at);
        assertEquals("0,0 384x40", at[0] + "," + at[1] + " " + status.getWidth() + "x" + status.getHeight());

        assertEquals("Status #FFFFFFFF 12", drawnText(status));
        assertEquals("Mirror #FFFFFFFF 12", drawnText(buttons.get(1)));
        assertEquals("the theme's background", BLUE, draw(buttons.get(1)).getPixel(2, 2));
    }

    @Test
    public void aButtonTogglesItsJoinRunsItsActionsAndFlips() {
        start();
        List<ButtonElementView> buttons = views(ButtonElementView.class);
        View toggle = buttons.get(0), mirror = buttons.get(1), next = buttons.get(2);

        assertTrue(touch(toggle, MotionEvent.ACTION_DOWN, 0.5f, 0.5f));
        assertEquals("the other button on d10 shows the join set", RED, draw(mirror).getPixel(2, 2));
        assertTrue("the press command came back from the loopback system",
                until(() -> drawnText(label("s5")).startsWith("PRESSED")));
        touch(toggle, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertTrue("the release command too", until(() -> drawnText(label("s5")).startsWith("RELEASED")));
        assertEquals("a toggle stays on", "Toggle #FFFFFF00 12", drawnText(toggle));

        tap(toggle);
        assertEquals("and goes off on the next press", BLUE, draw(mirror).getPixel(2, 2));

        tap(next);
        assertTrue(until(() -> "Second".equals(h.pageName())));
    }

    @Test
    public void draggingTheSliderSetsItsJoinAndTheGaugeShowsIt() {
        start();
        View slider = views(ListView.class).get(0);
        View gauge = views(ThemedImageView.class).get(1);
        touch(slider, MotionEvent.ACTION_DOWN, 0.1f, 0.5f);
        touch(slider, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
        touch(slider, MotionEvent.ACTION_MOVE, 0.75f, 0.5f);
        touch(slider, MotionEvent.ACTION_UP, 0.75f, 0.5f);

        assertEquals("49151", h.gui().getDevicesForJoin("a1").iterator().next().getValue());
        Bitmap picture = draw(gauge);
        assertEquals("the gauge is filled to 3/4", GREEN, picture.getPixel((int) (0.74f * gauge.getWidth()), 10));
        assertTrue(GREEN != picture.getPixel((int) (0.76f * gauge.getWidth()), 10));
    }

    @Test
    public void aSubpageShowsAndHidesWithItsJoinAndTransitions() {
        start();
        View popupButton = views(ButtonElementView.class).get(3);
        tap(popupButton);
        ViewerHarness.advance(100);
        PageView popup = views(PageView.class).get(0);
        assertTrue("moving in from the left", popup.getX() < 50);
        ViewerHarness.advance(500);
        assertEquals("x=100 y=800 at half size", "50.0,400.0 1.0", popup.getX() + "," + popup.getY() + " " + popup.getAlpha());
        assertEquals("Popup #FFFFFFFF 12", drawnText(label("s7")));

        tap(popupButton);
        ViewerHarness.advance(100);
        assertTrue("fading out", popup.getAlpha() > 0 && popup.getAlpha() < 1);
        ViewerHarness.advance(500);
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

    private void chooseReturn() {
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(h.activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(h.activity.getString(com.braririx.iviewercore.StringResources.menuReturn))) {
                h.activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void aFlipDuringAPageTransitionEndsOnItsPageAlone() {
        start();
        tap(views(ButtonElementView.class).get(2));
        ViewerHarness.advance(60);
        chooseReturn();
        play(1000);

        List<PageContainer> pages = views(PageContainer.class);
        assertEquals("one page left", 1, pages.size());
        assertEquals("Main", ((com.braririx.iviewercore.element.PageElement) pages.get(0).getModel()).getName());
        assertEquals(1f, pages.get(0).getAlpha(), 0f);
    }

    @Test
    public void aListFillsFromItsJoinAndScrolls() {
        start();
        h.gui().handleCommand(com.braririx.iviewercore.util.ParamMap.of("l30", "key",
                "c\u001es1=One\rc\u001es1=Two\rc\u001es1=Three\rc\u001es1=Four\r", "value", "l", "type"));
        ViewerHarness.advance(100);
        PanelView list = views(PanelView.class).get(0);
        assertEquals("two rows of 50 px show", 2, list.getChildCount());
        assertEquals("One #FFFFFFFF 12", drawnText(((ViewGroup) list.getChildAt(0)).getChildAt(0)));

        touch(list, MotionEvent.ACTION_DOWN, 0.5f, 0.9f);
        for (float y = 0.8f; y >= 0.15f; y -= 0.1f) touch(list, MotionEvent.ACTION_MOVE, 0.5f, y);
        touch(list, MotionEvent.ACTION_UP, 0.5f, 0.15f);
        ViewerHarness.advance(100);
        View first = list.getChildAt(0);
        assertTrue("scrolled up by a row", first.getTop() <= 0 && first.getBottom() > 0);
        assertEquals("Two #FFFFFFFF 12", drawnText(((ViewGroup) first).getChildAt(0)));
    }

    @Test
    public void textTypedInAnInputReachesItsJoinAndCommand() {
        start();
        EditText edit = views(EditText.class).get(0);
        tap(edit);
        InputConnection ime = edit.onCreateInputConnection(new EditorInfo());
        ime.commitText("hello", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("hello", h.gui().getDevicesForJoin("s40").iterator().next().getValue());
        assertTrue("the command took the text to the system",
                until(() -> drawnText(label("s5")).startsWith("SENT hello")));
    }
}
