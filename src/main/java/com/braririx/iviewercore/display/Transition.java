/*
 * Describes one page or element transition and builds the animators that play it. Settings come
 * from a ParamMap or XML attributes and are validated in configure: unknown values fall back to
 * defaults. createShowAnimator and createHideAnimator combine an alpha fade with a slide from a
 * screen edge, run for durationMillis with an ease-based interpolator. reverse mirrors the slide
 * edge so one transition can show a new page while its reverse hides the old one. A
 * TransitionListener keeps the element's frame and translation in line with the animation and
 * tracks PageView hiding state.
 */
package com.braririx.iviewercore.display;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.XmlAttributes;
import com.braririx.iviewercore.view.ModelBound;
import com.braririx.iviewercore.view.PageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class Transition {

    /**
     * Any type outside this list is replaced with "none" by configure.
     */
    public static final ArrayList<String> validTypes = new ArrayList(5);
    /**
     * Any ease outside this list falls back to its first entry, "linear".
     */
    public static final ArrayList<String> validEases = new ArrayList(4);
    /**
     * Maps each logical setting to the attribute or parameter name it is read from. A caller's map
     * can rename these keys; passing null uses this identity mapping.
     */
    public static final HashMap<String, String> defaultAttributes = new HashMap(6);
    /**
     * Edge names accepted in direction or subtype, with and without the "from" prefix. Any other
     * name results in the bottom edge.
     */
    public static final HashMap<String, ScreenEdge> edgeByName = new HashMap(8);

    static {
        validTypes.add("fade");
        validTypes.add("moveIn");
        validTypes.add("push");
        validTypes.add("reveal");
        validTypes.add("none");

        validEases.add("linear");
        validEases.add("easeIn");
        validEases.add("easeOut");
        validEases.add("easeInOut");

        defaultAttributes.put("transition", "transition");
        defaultAttributes.put("subtype", "subtype");
        defaultAttributes.put("ease", "ease");
        defaultAttributes.put("time", "time");
        defaultAttributes.put("fade", "fade");
        defaultAttributes.put("direction", "direction");

        edgeByName.put("left", ScreenEdge.kScreenEdgeLeft);
        edgeByName.put("fromLeft", ScreenEdge.kScreenEdgeLeft);
        edgeByName.put("right", ScreenEdge.kScreenEdgeRight);
        edgeByName.put("fromRight", ScreenEdge.kScreenEdgeRight);
        edgeByName.put("top", ScreenEdge.kScreenEdgeTop);
        edgeByName.put("fromTop", ScreenEdge.kScreenEdgeTop);
        edgeByName.put("bottom", ScreenEdge.kScreenEdgeBottom);
        edgeByName.put("fromBottom", ScreenEdge.kScreenEdgeBottom);
    }

    /**
     * True when the transition does something visible. When false, both create methods return
     * null.
     */
    private final boolean valid;

    private String type;

    private String subType;

    private String ease;

    /**
     * Duration in milliseconds, converted from seconds in configure.
     */
    private long durationMillis;

    /**
     * Whether alpha is animated. It is also set for type "fade" even when the fade flag is off.
     */
    private boolean fade;

    /**
     * Edge an element slides in from when shown and back out to when hidden.
     */
    private ScreenEdge edge;

    /**
     * The time value is read as a string and parsed, defaulting to "0.0", which configure turns
     * into 500 ms.
     */
    public Transition(ParamMap params, HashMap<String, String> attributes) {
        if (attributes == null) {
            attributes = defaultAttributes;
        }
        valid = configure(
                params.getStringOrDefault(attributes.get("transition"), ""),
                params.getStringOrDefault(attributes.get("subtype"), ""),
                params.getStringOrDefault(attributes.get("ease"), ""),
                NumberParser.parseDouble(params.getStringOrDefault(attributes.get("time"), "0.0")),
                params.getBooleanOrDefault(attributes.get("fade"), false),
                params.getStringOrDefault(attributes.get("direction"), ""));
    }

    /**
     * Normalises every setting and returns validity. Valid means the fade flag was set or the type
     * is something other than "none". Example: type "wipe", no fade gives type "none" and is
     * invalid.
     */
    private boolean configure(String type, String subType, String ease, double duration, boolean fade, String direction) {
        if (!validTypes.contains(type)) {
            type = "none";
        }
        this.type = type;
        this.subType = subType;
        if (!validEases.contains(ease)) {
            this.ease = validEases.get(0);
        } else {
            this.ease = ease;
        }
        // A zero duration means the 500 ms default; otherwise seconds are scaled and truncated, so
        // 0.25 becomes 250 and 1.2345 becomes 1234.
        this.durationMillis = (long) (duration == 0.0 ? 500 : duration * 1000);
        this.fade = (fade) || type.equals("fade");

        // With no explicit direction the subtype names the edge, so subtype "fromLeft" slides from
        // the left.
        if (direction.isEmpty()) {
            direction = this.subType;
        }
        ScreenEdge e = edgeByName.get(direction);
        if (e == null) {
            edge = ScreenEdge.kScreenEdgeBottom;
        } else {
            edge = e;
        }

        return (fade || !type.equals("none"));
    }

    /**
     * Fade and none have no direction, so the same object serves both ways. For slide types a copy
     * is built with the opposite edge; the right edge falls to the default branch and becomes
     * left.
     */
    public Transition reverse() {
        String direction;
        if (type.equals("fade") || type.equals("none")) {
            return this;
        }
        switch (edge) {
            case kScreenEdgeTop:
                direction = "bottom";
                break;
            case kScreenEdgeBottom:
                direction = "top";
                break;
            case kScreenEdgeLeft:
                direction = "right";
                break;
            default:
                direction = "left";
                break;
        }
        // Milliseconds go back to seconds because configure multiplies by 1000 again; 500 ms
        // becomes 0.5 and is restored to 500.
        return new Transition(type, subType, ease, (double) durationMillis / 1000.0d, fade, direction);
    }

    @Override
    public String toString() {
        // Debug text; duration is shown in milliseconds and the edge is not included.
        return String.format("<%s type=%s subType=%s ease=%s duration=%.2f valid=%b fade=%b",
                Transition.class.getSimpleName(), type, subType, ease, (float) durationMillis, valid, fade
        );
    }

    /**
     * Screen edge a slide starts from or ends at.
     */
    public enum ScreenEdge {
        kScreenEdgeTop,
        kScreenEdgeBottom,
        kScreenEdgeLeft,
        kScreenEdgeRight,
    }

    /**
     * XML counterpart of the ParamMap constructor; the time attribute is read directly as a double
     * with a default of 0.0.
     */
    public Transition(Attributes attributes, HashMap<String, String> defaultMap) {
        if (defaultMap == null) {
            defaultMap = defaultAttributes;
        }
        valid = configure(
                XmlAttributes.getString(attributes, defaultMap.get("transition"), ""),
                XmlAttributes.getString(attributes, defaultMap.get("subtype"), ""),
                XmlAttributes.getString(attributes, defaultMap.get("ease"), ""),
                XmlAttributes.getDoubleOrDefault(attributes, defaultMap.get("time"), 0.0d),
                XmlAttributes.getBoolean(attributes, defaultMap.get("fade"), false),
                XmlAttributes.getString(attributes, defaultMap.get("direction"), "")
        );
    }

    /**
     * Used only by reverse to rebuild a transition from values that are already normalised.
     */
    private Transition(String type, String subType, String ease, double duration, boolean fade, String direction) {
        valid = configure(type, subType, ease, duration, fade, direction);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Builds the animator for showing or hiding a view. It returns null when parentView or view is
     * null, when there is no element, when there is no page-flip controller, or when there is
     * neither a fade nor a slide.
     */
    public Animator createAnimator(View parentView, ModelBound view, boolean hiding) {
        if (parentView == null || view == null) {
            return null;
        }
        PageView pageView = null;
        if (view instanceof PageView) {
            pageView = (PageView) view;
        }
        Element element;
        // A PageView animates its page or subpage element; other views use their own model.
        if (pageView != null) {
            element = pageView.getPageSubpageElement();
        } else {
            element = view.getModel();
        }
        if (element == null) {
            return null;
        }
        GuiViewer viewer = element.getPage();
        PageFlipController controller = viewer.getPageFlipController();
        if (controller == null) {
            return null;
        }

        ElementState state = element.getState();
        Size screenSize;
        // The size matching the current orientation decides where "off screen" is for the right
        // and bottom edges.
        if (controller.isPortrait()) {
            screenSize = viewer.getPortraitSize();
        } else {
            screenSize = viewer.getLandscapeSize();
        }

        BaseInterpolator interpolator;
        // Any ease other than the three named ones, including "linear", gets a LinearInterpolator.
        if (ease.equals("easeIn")) {
            interpolator = new AccelerateInterpolator();
        } else if (ease.equals("easeOut")) {
            interpolator = new DecelerateInterpolator();
        } else if (ease.equals("easeInOut")) {
            interpolator = new AccelerateDecelerateInterpolator();
        } else {
            interpolator = new LinearInterpolator();
        }

        Animator fadeAnimator = null;
        if (fade) {
            // The fade runs between the element's stored alpha and 0: downward when hiding, upward
            // when showing.
            fadeAnimator = hiding
                    ? ObjectAnimator.ofFloat(view, "alpha", new float[]{state.alpha, 0.0f})
                    : ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f, state.alpha});
        }


        boolean isMoveIn = type.equals("moveIn");
        boolean isPush = type.equals("push");
        boolean isReveal = type.equals("reveal");

        Animator slideAnimator = null;
        TransitionListener listener = null;
        Rect rect;
        // moveIn, push and reveal produce the same motion here; only the edge and direction of
        // travel vary.
        if (isMoveIn || isPush || isReveal) {
            Rect elementFrame = state.frame;
            //bounds are off screen
            rect = new Rect(elementFrame);

            if (edge == ScreenEdge.kScreenEdgeLeft) {
                // Places the rect just past the chosen edge. Example: a frame with left 100 and
                // width 200 on a 1024-wide screen sits at left -200 for the left edge or at 1024
                // for the right.
                rect.offsetTo(-elementFrame.width(), elementFrame.top);
            } else if (edge == ScreenEdge.kScreenEdgeRight) {
                rect.offsetTo(screenSize.width, elementFrame.top);
            } else if (edge == ScreenEdge.kScreenEdgeTop) {
                rect.offsetTo(elementFrame.left, -elementFrame.height());
            } else {
                rect.offsetTo(elementFrame.left, screenSize.height);
            }

            int sx = 0;
            int sy = 0;
            // With no animation already running on the page, the start is the frame when hiding or
            // the off-screen rect when showing, in view pixels via scaleInt.
            if (pageView == null || pageView.getTransitionAnimator() == null) {
                sx = viewer.scaleInt(hiding ? elementFrame.left : rect.left);
                sy = viewer.scaleInt(hiding ? elementFrame.top : rect.top);
            } else {
                // An animator is already attached to the page, so the slide starts from the
                // current translated position instead of jumping.
                sx = viewer.scaleInt(elementFrame.left) + state.xTranslation;
                sy = viewer.scaleInt(elementFrame.top) + state.yTranslation;
            }
            int ex = viewer.scaleInt(hiding ? rect.left : elementFrame.left);
            int ey = viewer.scaleInt(hiding ? rect.top : elementFrame.top);

            // Left and right edges animate only x; top and bottom animate only y.
            boolean moveX = edge == ScreenEdge.kScreenEdgeLeft || edge == ScreenEdge.kScreenEdgeRight;
            listener = new TransitionListener((View) view, hiding, elementFrame, sx, sy);

            if (moveX) {
                slideAnimator = ObjectAnimator.ofFloat(view, "x", new float[]{sx, ex});
            } else {
                slideAnimator = ObjectAnimator.ofFloat(view, "y", new float[]{sy, ey});
            }
        }
        // Fade and slide run together in a set when both exist; otherwise whichever one exists is
        // used alone.
        Animator newAnimator = fadeAnimator;
        if (newAnimator != null && slideAnimator != null) {
            newAnimator = new AnimatorSet();
            ((AnimatorSet) newAnimator).playTogether(fadeAnimator, slideAnimator);
        } else if (newAnimator == null) {
            newAnimator = slideAnimator;
        }
        if (newAnimator != null) {
            newAnimator.setDuration(durationMillis);
            newAnimator.setInterpolator(interpolator);
            // The page records its animator and hiding state so the listener can later tell
            // whether this animator still owns the page.
            if (pageView != null) {
                pageView.setTransitionAnimator(newAnimator);
                pageView.setHiding(hiding);
            }
            if (listener == null) {
                // Fade-only transitions get a listener with no bounds, which only toggles
                // visibility.
                listener = new TransitionListener((View) view, hiding);
            }
            newAnimator.addListener(listener);
        }
        return newAnimator;
    }

    /**
     * The view's own parent is used as the parent view, so the view must already be attached.
     */
    public Animator createHideAnimator(ModelBound view) {
        if (!valid) {
            return null;
        }
        return createAnimator((View) ((View) view).getParent(), view, true);
    }

    public Animator createShowAnimator(View parentView, ModelBound view) {
        if (!valid) {
            return null;
        }
        return createAnimator(parentView, view, false);
    }

    /**
     * Keeps the view's visibility and the element's frame and translation in step with one
     * animator's start, cancel and end.
     */
    private class TransitionListener implements Animator.AnimatorListener {
        private final View view;

        private final boolean hiding;

        private final Rect bounds;

        private final int startX;

        private final int startY;

        /**
         * Set on cancel so the end callback that follows does not hide the view or reset
         * translation.
         */
        private boolean cancelled;

        public TransitionListener(View view, boolean hiding) {
            this.view = view;
            this.hiding = hiding;

            bounds = null;
            startX = 0;
            startY = 0;
        }

        public TransitionListener(View view, boolean hiding, Rect bounds, int startX, int startY) {
            this.view = view;
            this.hiding = hiding;
            this.bounds = bounds;
            this.startX = startX;
            this.startY = startY;
        }

        // animation cancelled
        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        // animation started: keep the element where it was when the animation began
        @Override
        public void onAnimationStart(Animator animation) {
            // The view is hidden while frame and translation change, then made visible again.
            view.setVisibility(View.INVISIBLE);
            if (bounds != null) {
                Element element;
                if (view instanceof PageView) {
                    element = ((PageView) view).getPageSubpageElement();
                } else {
                    element = ((ModelBound) view).getModel();
                }
                if (element != null) {
                    int tx = 0;
                    int ty = 0;
                    GuiViewer viewer = element.getPage();
                    if (viewer != null) {
                        // Translation is the start point minus the scaled frame origin. With a
                        // scale of 1, startX 1024 and bounds.left 100 give tx 924.
                        tx = startX - viewer.scaleInt(bounds.left);
                        ty = startY - viewer.scaleInt(bounds.top);
                    }
                    element.setFrame(bounds);
                    element.setXTranslation(tx);
                    element.setYTranslation(ty);
                }
            }
            view.setVisibility(View.VISIBLE);
        }

        // animation ended
        @Override
        public void onAnimationEnd(Animator animation) {
            PageView pageView = null;
            if (view instanceof PageView) {
                pageView = (PageView) view;
            }
            // A completed hide leaves the view invisible; a cancelled hide keeps it visible. The
            // page's hiding flag is cleared either way.
            if (hiding) {
                if (!cancelled) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (pageView != null) {
                    pageView.setHiding(false);
                }
            }

            // Only the animator still attached to the page clears it, so a newer transition is
            // left alone. After a completed hide the element's translation returns to zero.
            if (pageView != null && pageView.getTransitionAnimator() == animation) {
                pageView.setTransitionAnimator(null);
                if (!cancelled && hiding) {
                    Element element = pageView.getPageSubpageElement();
                    if (element != null) {
                        element.setXTranslation(0);
                        element.setYTranslation(0);
                    }
                }
            }
        }

        // animation repeated
        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
