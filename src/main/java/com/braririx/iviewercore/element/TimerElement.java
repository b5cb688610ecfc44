/*
 * Runs the configured system commands and macros every intervalMs milliseconds on the page's main
 * handler. The timer starts when the element is shown and stops when it is hidden, released or
 * given a new interval. The interval comes from the element value, and a positive repeatCount caps
 * the number of firings. When the page disallows running, restartTimer reposts itself through
 * ReanimateRunnable; when the page is not running, it waits for a "reanimateGUI" event, which the
 * shared ReanimateTask turns back into restartTimer.
 */
package com.braririx.iviewercore.element;

import android.os.Handler;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.XmlAttributes;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class TimerElement extends Element {

    protected RepeatTask repeatTask;
    protected List<String> commands;
    protected List<String> macros;
    protected int intervalMs;
    protected final int repeatCount;
    protected final boolean repeating;
    /**
     * One handler shared by all timers; it reads the timer from each event's target.
     */
    private static final EventRunnable reanimateTask = new ReanimateTask();

    private class RepeatTask implements Runnable {
        private final int interval;
        /**
         * Firings left. A value of 0 or below means unlimited, since run counts down only positive
         * values.
         */
        private int remaining;

        public RepeatTask(int interval, int repeats) {
            this.interval = interval;
            this.remaining = repeats;
        }

        private Handler getHandler() {
            if (page != null)
                return page.getMainHandler();
            return null;
        }

        public void cancel() {
            final Handler h = page.getMainHandler();
            if (h != null)
                h.removeCallbacks(this);
        }

        public void schedule() {
            final Handler h = page.getMainHandler();
            if (h != null)
                h.postDelayed(this, interval);
        }

        @Override
        public void run() {
            // With repeats 3, the runs leave 2 and then 1, each rescheduling and firing; the third
            // run reaches 0, cancels, clears repeatTask and fires a last time, giving three
            // firings in all.
            if (remaining > 0) {
                --remaining;
                if (remaining <= 0) {
                    cancel();
                    repeatTask = null;
                    fireTargets();
                    return;
                }
            }
            // Rescheduling before firing measures the interval from the start of each run, and a
            // command that throws cannot prevent the next post.
            final Handler h = getHandler();
            if (h != null)
                h.postDelayed(this, interval);
            fireTargets();
        }
    }

    final void restartTimer() {
        // An interval of 0 means there is no timer at all.
        if (page != null && intervalMs != 0) {
            if (!page.isAllowed()) {
                if (page.getMainHandler()!=null) {
                    // Retries on a later pass of the main loop, and keeps reposting until the page
                    // allows running.
                    page.getMainHandler().post(new ReanimateRunnable(this));
                }
                return;
            }
            if (onScreen) {
                if (!page.isRunning()) {
                    // Waits for the reanimateGUI event; ReanimateTask unsubscribes the timer and
                    // calls back here.
                    EventBus.subscribe("reanimateGUI", null, this, reanimateTask);
                    return;
                }
                repeatTask = new RepeatTask(intervalMs, repeatCount);
                repeatTask.schedule();
            }
        }
    }

    private void cancelRepeat() {
        // Also drops a pending reanimateGUI subscription, so a hidden timer is not restarted by
        // that event.
        EventBus.unsubscribe("reanimateGUI", this);
        if (repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    private void fireTargets() {
        // Commands run before macros, each in the order added, and all receive the same properties
        // map.
        if (commands == null && macros == null)
            return;
        final java.util.Map<String, String> properties = getProperties();
        if (commands != null) {
            for (String commandName : commands)
                page.runSystemCommand(commandName, properties);
        }
        if (macros != null) {
            for (String macroName : macros)
                page.runMacro(macroName, properties);
        }
    }

    @Override
    public void release() {
        cancelRepeat();
        super.release();
    }

    @Override
    public void onShow() {
        super.onShow();
        restartTimer();
    }

    @Override
    public void onHide() {
        cancelRepeat();
        super.onHide();
    }

    /**
     * Restarts only when the parsed interval changes. Setting 0 stops the timer, and an unchanged
     * value leaves a running timer alone.
     */
    @Override
    public synchronized void setValue(String value) {
        final int oldValue = intervalMs;
        super.setValue(value);
        intervalMs = NumberParser.parseInt(this.value);
        if (intervalMs != oldValue) {
            cancelRepeat();
            if (intervalMs != 0)
                restartTimer();
        }
    }

    void addCommand(String commandName) {
        if (commands == null)
            commands = new ArrayList<String>(1);

        commands.add(commandName);
    }

    void addMacro(String macroName) {
        if (macros == null)
            macros = new ArrayList<String>(1);

        macros.add(macroName);
    }

    /**
     * Copies the command and macro lists so the two elements do not share them; no repeatTask is
     * copied, so the copy starts idle.
     */
    public TimerElement(TimerElement e) {
        super(e);
        if (e.commands != null)
            commands = new ArrayList<String>(e.commands);
        if (e.macros != null)
            macros = new ArrayList<String>(e.macros);
        intervalMs = e.intervalMs;
        repeatCount = e.repeatCount;
        repeating = e.repeating;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public Element copy() {
        return new TimerElement(this);
    }

    public TimerElement(Attributes attr, GuiViewer page, boolean register) {
        super(attr, page, "a", register);
        // A missing interval attribute gives "0", so such a timer never fires.
        value = XmlAttributes.getString(attr, "interval", "0");
        intervalMs = NumberParser.parseInt(value);
        repeatCount = XmlAttributes.getInt(attr, "repeatCount", 0);
        repeating = repeatCount != 0;
    }

    @Override
    public String getTypeName() {
        return "Timer";
    }
}
