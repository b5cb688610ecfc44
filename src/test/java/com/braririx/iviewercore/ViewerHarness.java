package com.braririx.iviewercore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.braririx.iviewercore.element.GuiViewer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the viewer the way Android does: the ProjectService is created and bound when the launcher activity
 * binds it, then the activity goes through its lifecycle with the given intent.
 */
public final class ViewerHarness {
    public final ServiceController<ProjectService> serviceController;
    public final ProjectService service;
    public ActivityController<ViewerActivityBase> activityController;
    public ViewerActivityBase activity;

    public ViewerHarness() {
        this(true);
    }

    /** With newProcess false the service starts anew in the same app process (its singletons stay). */
    public ViewerHarness(boolean newProcess) {
        if (newProcess) resetProcess();
        Application app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(ProjectService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProjectService.class),
                service.onBind(new Intent(app, ProjectService.class)));
    }

    /**
     * A new app process for each test: the singletons that the app keeps for its process life are dropped
     * (tests of one class share a JVM).
     */
    public static void resetProcess() {
        try {
            for (Class<?> c : new Class<?>[] {ProjectService.class,
                    com.braririx.iviewercore.managers.CacheManager.class,
                    com.braririx.iviewercore.net.NetworkMonitor.class}) {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
            java.lang.reflect.Field subs = com.braririx.iviewercore.event.EventBus.class.getDeclaredField("subscriptions");
            subs.setAccessible(true);
            ((java.util.Map<?, ?>) subs.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher intent; with a GUI the way a deep link gives one (null: the settings decide). */
    public static Intent launchIntent(String gui) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (gui != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("iviewer://gui?url=" + Uri.encode(gui)));
        }
        return intent;
    }

    public ViewerHarness start(Intent intent) {
        activityController = Robolectric.buildActivity(ViewerActivityBase.class, intent).setup();
        activity = activityController.get();
        return this;
    }

    public GuiViewer gui() {
        return service.getProject();
    }

    public String pageName() {
        return service.pageFlipController == null ? null : service.pageFlipController.getPageName();
    }

    /** Runs the main looper (other threads run on their own) until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** Lets the main looper's clock move on, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** A finger on the view's middle, down and up, through the activity as Android delivers touches. */
    public static void tap(android.app.Activity activity, android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        org.junit.Assert.assertTrue("laid out", view.getWidth() > 0);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first view of that type in the tree under the root, or null. */
    public static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts the view draws, each with its colour and size: "text #colour size". */
    public static String drawnText(View v) {
        StringBuilder out = new StringBuilder();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.append(text).append(String.format(" #%08X %.0f", paint.getColor(), paint.getTextSize()));
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawText(text.subSequence(start, end).toString(), x, y, paint);
            }
        });
        return out.toString();
    }

    public boolean waitForPage(long millis) {
        return runUntil(() -> pageName() != null, millis);
    }
}
