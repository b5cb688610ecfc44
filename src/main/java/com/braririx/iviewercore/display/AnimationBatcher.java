/*
 * Groups property animations into batches, plays each batch as one AnimatorSet and, when that set
 * ends or is cancelled, executes a named script with its arguments. start opens a batch,
 * registerElement whitelists element properties, and queueRectTransition or queueFloatTransition
 * add ObjectAnimators for accepted properties. runScript posts a FlushRunnable to the page view's
 * handler, whose runTransition plays all queued animators together, records the batch in
 * pendingActions and clears the batch fields. This class listens to each started set and, on end
 * or cancel, runs the matching script and drops it from pendingActions.
 */
package com.braririx.iviewercore.display;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.view.ModelBound;
import com.braririx.iviewercore.view.PageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AnimationBatcher implements Animator.AnimatorListener {

    /**
     * Animators queued for the open batch; null outside a batch.
     */
    List<ObjectAnimator> animators;
    /**
     * Property names registered per element for the open batch; null outside a batch, which makes
     * both queue methods return false.
     */
    Map<Element, List<String>> animatedProperties;
    /**
     * The open batch; non-null is what isActive reports.
     */
    PendingScript pendingScript;
    GuiViewer controller;

    /**
     * Batches whose sets were started and whose end or cancel callback has not yet run; created on
     * first use.
     */
    List<PendingScript> pendingActions;


    public AnimationBatcher(GuiViewer controller) {
        this.controller = controller;
    }


    /**
     * Returns null as soon as the controller, page flip controller or view is missing;
     * View.getHandler also gives null while the view is not attached to a window.
     */
    private Handler findHandler() {
        if (controller == null) {
            return null;
        }

        PageFlipController pageFlipController = controller.getPageFlipController();
        if (pageFlipController == null) {
            return null;
        }

        View view = pageFlipController.getView();
        if (view == null) {
            return null;
        }

        return view.getHandler();
    }


    /**
     * Replaces any open batch with fresh, empty collections.
     */
    public void start(long startTime, long endTime, int interpolatorType, String scriptName, List args) {
        if (!isEnabled()) {
            return;
        }

        final AnimatorSet animator = new AnimatorSet();
        pendingScript = new PendingScript(
            animator, scriptName, args, startTime, endTime, interpolatorType);

        animators = new ArrayList<ObjectAnimator>(4);
        animatedProperties = new HashMap<Element, List<String>>(16);
    }


    public void release() {
        pendingScript = null;
        animators = null;
        animatedProperties = null;

        // The list is detached before cancelling, so cancel callbacks reaching findPending get
        // null and neither run a script nor remove from the list being iterated.
        if (pendingActions != null) {
            List<PendingScript> pending = pendingActions;
            pendingActions = null;

            for (PendingScript action : pending) {
                action.animator.cancel();
            }
        }

        controller = null;
    }


    /**
     * Without a handler the queued animators are discarded and the script runs at once; otherwise
     * runTransition is deferred to a later handler turn, so transitions queued before that turn
     * still join the batch.
     */
    public void runScript() {
        if (pendingScript == null) {
            return;
        }

        Handler handler = findHandler();
        if (handler == null) {
            pendingScript.runScript();
            pendingScript = null;

            animators = null;
            animatedProperties = null;

            return;
        }

        handler.post(new FlushRunnable(this));
    }


    /**
     * Matches by identity against the started sets.
     */
    private PendingScript findPending(Animator animation) {
        if (pendingActions == null) {
            return null;
        }

        for (PendingScript script : pendingActions) {
            if (script.animator == animation) {
                return script;
            }
        }

        return null;
    }


    /**
     * Expects the batch opened by start to still be open, since it reads pendingScript and
     * animators.
     */
    public void runTransition() {
        if (!isEnabled()) {
            return;
        }

        final AnimatorSet animator = pendingScript.animator;

        try {
            // The first target starts the set, the others are added to it
            AnimatorSet.Builder targetBuilder = null;
            for (ObjectAnimator target : animators) {
                if (targetBuilder == null) {
                    targetBuilder = animator.play(target);
                }
                else {
                    targetBuilder.with(target);
                }
            }
            // The batcher itself is the listener, so callbacks find their script through
            // findPending.
            animator.addListener(this);

            // endTime is the duration and startTime the delay: start 200 and end 500 wait 200 ms,
            // then animate for 500 ms.
            animator.setDuration(pendingScript.endTime);
            animator.setStartDelay(pendingScript.startTime);

            // 0 to 3 choose accelerate-decelerate, accelerate, decelerate and linear; any other
            // value sets no interpolator.
            switch (pendingScript.interpolatorType) {
                case 0:
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    break;

                case 1:
                    animator.setInterpolator(new AccelerateInterpolator());
                    break;

                case 2:
                    animator.setInterpolator(new DecelerateInterpolator());
                    break;

                case 3:
                    animator.setInterpolator(new LinearInterpolator());
                    break;
            }

            if (pendingActions == null) {
                pendingActions = new LinkedList<PendingScript>();
            }
            pendingActions.add(pendingScript);
        }
        catch (Exception e) {
            // Ignored
        }

        // Cleared even if building threw, so the next start begins empty and late queue calls
        // return false.
        pendingScript = null;
        animators = null;
        animatedProperties = null;

        // Started only after the batch is recorded, so its end or cancel callback can find it.
        animator.start();
    }

// -------------------------- INNER CLASSES --------------------------

    private class PendingScript implements Animator.AnimatorListener {

        /**
         * Fixed when start opens the batch; findPending matches callbacks by identity with this
         * set.
         */
        public final AnimatorSet animator;
        public final String name;
        public final List args;
        public final long startTime;
        public final long endTime;
        public final int interpolatorType;


        public PendingScript(AnimatorSet animator, String name, List args, long startTime, long endTime, int interpolatorType) {
            this.animator = animator;
            this.name = name;
            this.args = args;
            this.startTime = startTime;
            this.endTime = endTime;
            this.interpolatorType = interpolatorType;
        }


        /**
         * Treats the animator as one ObjectAnimator targeting a ModelBound and asks the target to
         * apply its model; onAnimationCancel does the same.
         */
        @Override
        public void onAnimationEnd(Animator animator) {
            ObjectAnimator transition = (ObjectAnimator) animator;
            ModelBound target = (ModelBound) transition.getTarget();
            target.applyModel();
        }


        @Override
        public void onAnimationRepeat(Animator animator) {
            // Unused
        }


        @Override
        public void onAnimationCancel(Animator animator) {
            ObjectAnimator transition = (ObjectAnimator) animator;
            ModelBound target = (ModelBound) transition.getTarget();
            target.applyModel();
        }


        @Override
        public void onAnimationStart(Animator animator) {
            // Unused
        }


        /**
         * Nothing runs once the batcher is released or when no script name was given.
         */
        public void runScript() {
            GuiViewer controller = AnimationBatcher.this.controller;

            if (controller == null || name == null) {
                return;
            }

            // Null args become an empty JSON array; otherwise the list is serialised with the
            // controller's JSON mapper.
            String argsString = (args == null) ?
                "[]" :
                NumberParser.toJson(args, controller.getJsonMapper());

            // A null Locale applies no localisation; name onDone with null args yields
            // onDone.apply(null, []).
            String script = String.format(
                (Locale) null, "%s.apply(null, %s)", name, argsString);
            AnimationBatcher.this.controller.getScriptEngine().executeScript(script);
        }

    }

// -------------------------- OTHER METHODS --------------------------

    public boolean isActive() {
        // True from start until runScript or runTransition flushes the batch, or release drops it.
        return pendingScript != null;
    }


    /**
     * Returns true here, so the isEnabled checks in start, runTransition and registerElement pass.
     */
    public boolean isEnabled() {
        return true;
    }


    /**
     * Only sets recorded by runTransition match; the script runs before the entry is removed.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        PendingScript pending = findPending(animator);
        if (pending != null) {
            pending.runScript();
            pendingActions.remove(pending);
        }
    }


    @Override
    public void onAnimationRepeat(Animator animator) {
        // Unused
    }


    /**
     * Cancellation is treated like completion, so the script of a tracked set still runs.
     */
    @Override
    public void onAnimationCancel(Animator animator) {
        PendingScript pending = findPending(animator);
        if (pending != null) {
            pending.runScript();
            pendingActions.remove(pending);
        }
    }


    @Override
    public void onAnimationStart(Animator animator) {
        // Unused
    }


    /**
     * Rejects a top-level element unless the property was registered for it or, for a PageView,
     * for its subpage element; an element with a parent is always accepted.
     */
    public boolean queueRectTransition(View target, Element originElement, String property, Rect startValue, Rect endValue) {
        if (animatedProperties == null) {
            return false;
        }

        List<String> whitelist = animatedProperties.get(originElement);
        if (whitelist == null && target instanceof PageView) {
            whitelist = animatedProperties.get(((PageView) target).getPageSubpageElement());
        }

        if (originElement.getParentElement() == null &&
            (whitelist == null || !whitelist.contains(property))) {
            return false;
        }

        // Each transition gets its own RectEvaluator, so animators never share a result Rect.
        animators.add(ObjectAnimator.ofObject(
            target, property, new RectEvaluator(), new Object[]{startValue, endValue}));

        return true;
    }


    /**
     * Ignored outside a batch; a repeated property is stored twice, which contains treats like
     * once.
     */
    public void registerElement(Element element, String property) {
        if (!isEnabled() || pendingScript == null) {
            return;
        }

        List<String> properties = animatedProperties.get(element);
        if (properties == null) {
            properties = new ArrayList<String>(4);
            animatedProperties.put(element, properties);
        }

        properties.add(property);
    }


    /**
     * Same acceptance rule as queueRectTransition, written as the positive case.
     */
    public boolean queueFloatTransition(View target, Element originElement, String property, float start, float end) {
        if (animatedProperties == null) {
            return false;
        }

        List<String> whitelist = animatedProperties.get(originElement);
        if (whitelist == null && target instanceof PageView) {
            whitelist = animatedProperties.get(((PageView) target).getPageSubpageElement());
        }

        if (originElement.getParentElement() != null ||
            (whitelist != null && whitelist.contains(property))) {
            animators.add(ObjectAnimator.ofFloat(
                target, property, new float[]{start, end}));

            return true;
        }

        return false;
    }

// -------------------------- STATIC CLASSES --------------------------

    public static class RectEvaluator implements TypeEvaluator {

        /**
         * Reused on every frame, so each returned Rect is overwritten by the next evaluate call.
         */
        final Rect result;


        public RectEvaluator() {
            result = new Rect();
        }


        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            Rect start = (Rect) startValue;
            Rect end = (Rect) endValue;
            Rect res = result;

            // Each edge moves linearly and the cast truncates toward zero: left 10 to 110 at
            // fraction 0.25 gives 35, and a step of 7.5 becomes 7.
            res.left = start.left + (int) ((end.left - start.left) * fraction);
            res.top = start.top + (int) ((end.top - start.top) * fraction);
            res.right = start.right + (int) ((end.right - start.right) * fraction);
            res.bottom = start.bottom + (int) ((end.bottom - start.bottom) * fraction);

            return res;
        }

    }

}
