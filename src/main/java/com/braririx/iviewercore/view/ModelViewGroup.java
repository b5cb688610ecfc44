/*
 * A ViewGroup that mirrors an Element model on screen. setModel subscribes to the model's property
 * notifier and builds an ElementState snapshot, displayProperties, holding frame, alpha, scale,
 * rotations, translations and theme. That snapshot is pushed into Android transforms, layout and a
 * themed background. Model changes come in through propertyChange, are moved onto the main thread,
 * and are either queued on the page's animation batcher or applied at once. Attaching to a window
 * wires up gestures and the imageLoaded subscription and detaching removes them, while destroy
 * tears down children recursively before it clears the model.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.managers.AssetsCache;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.element.ElementStyle;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.util.TextLayoutRenderer;
import com.braririx.iviewercore.util.WeakPropertyNotifier;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ModelViewGroup extends ViewGroup implements PropertyChangeListener, ModelBound {
    /**
     * One listener object is shared by every instance; registerImageListener subscribes it to
     * imageLoaded with the view itself passed as the subscriber.
     */
    private static final EventRunnable imageLoadedListener = new ImageLoadTask();

    protected Element model;
    /**
     * Built fresh from the model in setModel and null whenever model is null. The setters below
     * write into it, so it tracks the view's current transform.
     */
    protected ElementState displayProperties;

    /**
     * Prevents a second subscription; only unregisterImageListener resets it.
     */
    private boolean imageListenerRegistered;
    /**
     * Set in onAttachedToWindow and cleared on detach; it gates both applying transforms and
     * subscribing to image loads.
     */
    protected boolean attached;
    /**
     * Cached background; nulling it on a theme change, a size change or a loaded background image
     * makes applyThemeBackground rebuild it.
     */
    protected Drawable backgroundDrawable;

    public ModelViewGroup(Context context, Element model) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setModel(model);
        if (model != null) {
            setTheme(model.getTheme());
        }
    }

    /**
     * The explicit theme replaces the one setModel took from the model; with a null model,
     * displayProperties stays null and only the background is updated.
     */
    public ModelViewGroup(Context context, Element model, ElementStyle theme) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setModel(model);
        setTheme(theme);
    }

    @Override
    public void applyModel() {
        // Before setModel has built displayProperties there is nothing to refresh, so this does
        // nothing.
        if (displayProperties != null)
            displayProperties.loadFrom(model);
    }

    public void destroy() {
        // Do a sub-level destroy to allow all ModelViewGroups to release their
        // sources, then set model to null.
        List<View> toRemove = new ArrayList<>(getChildCount());
        // Children are copied out first, in reverse order, because removeAllViewsInLayout empties
        // what getChildAt can return.
        for (int i = getChildCount(); --i >= 0;)
            toRemove.add(getChildAt(i));

        // Remove children from the hierarchy
        removeAllViewsInLayout();

        // Nested groups recurse through the whole subtree; plain ModelView children only release
        // their model.
        for (View child : toRemove) {
            if (child instanceof ModelViewGroup) {
                ((ModelViewGroup) child).destroy();
            } else if (child instanceof ModelView) {
                ((ModelView) child).releaseModel();
            }
        }

        // Clear the model after the children have been released
        setModel(null);
        // After the model is cleared, the bus subscription and any posted property-change tasks
        // are dropped, so no queued change runs against this view. getHandler is null when the
        // view is not attached.
        EventBus.unregister(this);
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    protected boolean isMainThread() {
        Looper looper = Looper.getMainLooper();
        // A missing main looper counts as the main thread, so property changes are handled inline
        // instead of being posted.
        return looper == null || looper.getThread() == Thread.currentThread();
    }

    protected boolean isModelInteractive() {
        // onTouchEvent consumes every touch while this returns true.
        return model != null && model.isClickThrough();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Ignore touch events while the view is practically invisible
        ElementState state = displayProperties;
        // Views at or below 1% alpha return false without dispatching; for example, alpha 0.005
        // lets the touch fall through to views beneath. A null state dispatches normally.
        return (state == null || state.alpha > .01f) && super.dispatchTouchEvent(event);
    }

    protected boolean needsDrawing() {
        ElementState state = displayProperties;
        if (state == null)
            return false;

        ElementStyle style = state.theme;
        // Feeds setWillNotDraw: drawing is needed for a nonzero theme background colour or a
        // cached drawable.
        return (style != null && style.getBackgroundColor() != 0) || backgroundDrawable != null;
    }

    protected boolean hasThemeImages() {
        ElementStyle style = getTheme();
        return style != null && (style.getBackgroundImage() != null || style.getBorderImage() != null);
    }

    protected void registerImageListener() {
        // Subscribes only while attached, only once, and only if the theme names a background or
        // border image.
        if (attached && !imageListenerRegistered && hasThemeImages()) {
            imageListenerRegistered = true;
            EventBus.subscribe("imageLoaded", null, this, imageLoadedListener);
        }
    }

    protected PageFlipController getDisplayController() {
        if (model == null)
            return null;

        // Null when there is no model or no page; every caller checks for null.
        GuiViewer viewer = model.getPage();
        return viewer == null ? null : viewer.getPageFlipController();
    }

    @Override
    public ElementState getDisplayProperties() {
        return displayProperties;
    }

    public Rect getDrawFrameCopy() {
        // Moves a copy of the frame to the origin, e.g. (40,60,140,110) becomes (0,0,100,50),
        // which gives local drawing coordinates that callers may change freely.
        Rect rect = new Rect(getLayoutFrame());
        rect.offsetTo(0, 0);
        return rect;
    }

    public Rect getFrame() {
        return getLayoutFrame();
    }

    public Rect getLayoutFrame() {
        if (model == null)
            return new Rect();
        // Returns the stored frame object itself, so changing it changes the state; without a
        // model a new empty Rect is returned.
        return displayProperties.frame;
    }

    @Override
    public Element getModel() {
        return model;
    }

    public ElementStyle getTheme() {
        return displayProperties == null ? null : displayProperties.theme;
    }

    protected void unregisterImageListener() {
        if (imageListenerRegistered) {
            EventBus.unsubscribe("imageLoaded", this);
            imageListenerRegistered = false;
        }
    }

    protected void applyThemeBackground() {
        ElementStyle theme = getTheme();
        if (theme == null) {
            setBackgroundDrawable(null);
        } else {
            // Generate the background drawable
            if (backgroundDrawable == null)
                backgroundDrawable = theme.createDrawable(this, getDrawFrameCopy());

            TextLayoutRenderer.setViewBackground(this, backgroundDrawable, theme.getBackgroundColor());
        }

        // Lets Android skip drawing when there is neither a colour nor a drawable to paint.
        setWillNotDraw(!needsDrawing());
    }

    @Override
    public boolean isOpaque() {
        Element m = model;
        boolean superResult = super.isOpaque();
        // With no model or with hardware acceleration the platform answer stands.
        if (m == null || isHardwareAccelerated())
            return superResult;

        GuiViewer page = m.getPage();
        if (page == null)
            return superResult;

        // In software rendering the view also reports non-opaque whenever the page has script
        // injection enabled.
        return superResult && !page.getInjectScriptEnabled();
    }

    protected void applyDisplayProperties() {
        // Before attachment the values stay only in displayProperties; onAttachedToWindow applies
        // them later. Each setter writes the same value back into the state.
        if (attached && displayProperties != null) {
            ElementState properties = displayProperties;

            setAlpha(properties.alpha);
            setScaleX(properties.scale);
            setScaleY(properties.scale);

            // Setup rotation
            setRotation(properties.zRotation);
            setRotationX(properties.xRotation);
            setRotationY(properties.yRotation);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;

        // Register gesture recognizers if they are used
        Element m = model;
        // Gesture listeners are attached before the superclass attach runs.
        if (m != null && m.hasGestures()) {
            PageFlipController controller = getDisplayController();
            if (controller != null)
                controller.attachListeners(this, m.getGestures());
        }

        super.onAttachedToWindow();

        // Update GUI elements
        if (m != null) {
            // Refresh the state from the model first, then re-apply its theme so the background
            // matches, then the transforms; the image subscription needs attached, which was set
            // above.
            applyModel();

            ElementState properties = displayProperties;
            if (properties != null)
                setTheme(properties.theme);

            // Apply transform properties
            applyDisplayProperties();
            registerImageListener();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared first, so the rest of detach runs with the view already treated as unattached.
        attached = false;

        // Unregister gesture recognizers if they are used
        Element m = model;
        if (m != null && m.hasGestures()) {
            PageFlipController controller = getDisplayController();
            if (controller != null)
                controller.detachListeners(this);
        }

        applyDisplayProperties();
        // Only the view's background is cleared; the cached drawable is kept and set again through
        // setTheme on the next attach.
        setBackgroundDrawable(null);

        unregisterImageListener();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bounds passed in are ignored; each ModelBound child is placed at its own state frame
        // in parent coordinates. Children that are not ModelBound, or that have a null state, are
        // not laid out.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child instanceof ModelBound) {
                ElementState properties = ((ModelBound) child).getDisplayProperties();
                if (properties != null) {
                    Rect f = properties.frame;
                    child.layout(f.left, f.top, f.right, f.bottom);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with the parent's specs, but this view's own size comes only from
        // its frame: a frame of (10,20,110,70) measures 100x50 whatever the specs say.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        Element m = model;
        ElementState properties = displayProperties;
        if (m != null && properties != null) {
            setMeasuredDimension(properties.frame.width(), properties.frame.height());
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable was built for the old size, so an existing one is rebuilt; if none existed
        // there is nothing to redo.
        if (backgroundDrawable != null) {
            backgroundDrawable = null;
            applyThemeBackground();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isModelInteractive() || super.onTouchEvent(event);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Notifications can come from any thread. Off the main thread the change is posted; with
        // no handler (not attached) it is dropped, and applyModel catches up on the next attach.
        if (isMainThread()) {
            handlePropertyChange(event);
        } else if (getHandler() != null) {
            post(new GroupPropertyChangeTask(this, event));
        }
    }

    @Override
    public void setAlpha(float alpha) {
        // The transform setters record into displayProperties before applying, keeping the state
        // and the view in step.
        ElementState properties = displayProperties;
        if (properties != null)
            properties.alpha = alpha;

        super.setAlpha(alpha);
    }

    public void setFrame(Rect frame) {
        // Passing immediate as true makes applyFrame return false, and that result is unused here.
        applyFrame(frame, true);
    }

    /**
     * Toggles the page-wide controller, not just this view's gestures.
     */
    public void setGestureRecognizersEnabled(boolean enabled) {
        Element m = model;
        if (m == null)
            return;

        GuiViewer viewer = m.getPage();
        if (viewer != null) {
            PageFlipController controller = viewer.getPageFlipController();
            if (controller != null)
                controller.setInteractive(enabled);
        }
    }

    @Override
    public void setModel(Element model) {
        // Stop listening to the previous model
        Element m = this.model;
        // Detach from the old model's notifier first so it no longer calls back into this view.
        if (m != null) {
            WeakPropertyNotifier notifier = m.getListener();
            if (notifier != null)
                notifier.removeListener(this);
        }

        this.model = model;
        if (model != null) {
            // Listen to property changes of the new model
            WeakPropertyNotifier notifier = model.getListener();
            if (notifier != null)
                notifier.addListener(this);
            // A new state replaces the old one, which discards any transforms recorded earlier.
            displayProperties = new ElementState(model);

            setTheme(this.model.getTheme());
        } else {
            displayProperties = null;
            setTheme(null);
        }

        // Transforms are pushed only when attached; layout and a redraw are requested either way.
        applyDisplayProperties();
        requestLayout();
        invalidate();
    }

    @Override
    public void setRotation(float degrees) {
        ElementState properties = displayProperties;
        if (properties != null)
            properties.zRotation = degrees;

        super.setRotation(degrees);
    }

    @Override
    public void setRotationX(float degrees) {
        ElementState properties = displayProperties;
        if (properties != null)
            properties.xRotation = degrees;

        super.setRotationX(degrees);
    }

    @Override
    public void setRotationY(float degrees) {
        ElementState properties = displayProperties;
        if (properties != null)
            properties.yRotation = degrees;

        super.setRotationY(degrees);
    }

    /**
     * Scale is stored once and applied to both axes; setScaleX and setScaleY themselves are not
     * recorded.
     */
    public void setScale(float scale) {
        ElementState properties = displayProperties;
        if (properties != null)
            properties.scale = scale;
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setTheme(ElementStyle theme) {
        // Unsubscribe first because the new theme may name no images; the subscription is restored
        // below only for a non-null theme whose images exist.
        unregisterImageListener();

        // Cache theme properties
        if (displayProperties != null && displayProperties.theme != theme) {
            // Clear background so it will be re-generated
            backgroundDrawable = null;
            displayProperties.theme = theme;
        }

        // The background is re-applied even for an unchanged theme, in which case the cached
        // drawable is reused.
        applyThemeBackground();
        if (attached)
            invalidate();

        if (theme != null)
            registerImageListener();
    }

    @Override
    public void setTranslationX(float translationX) {
        ElementState properties = displayProperties;
        if (properties != null)
            properties.xTranslation = (int) translationX;

        super.setTranslationX(translationX);
    }

    @Override
    public void setTranslationY(float translationY) {
        ElementState properties = displayProperties;
        if (properties != null)
            properties.yTranslation = (int) translationY;

        super.setTranslationY(translationY);
    }

    @Override
    public void setX(float x) {
        // Position is floored and stored relative to the frame: x = 105.6 becomes 105, and with
        // frame.left = 100 the stored xTranslation is 5.
        int ix = (int) Math.floor(x);
        ElementState properties = displayProperties;
        if (properties != null)
            properties.xTranslation = ix - properties.frame.left;

        super.setX(ix);
    }

    @Override
    public void setY(float y) {
        int iy = (int) Math.floor(y);
        ElementState properties = displayProperties;
        if (properties != null)
            properties.yTranslation = iy - properties.frame.top;

        super.setY(iy);
    }

    /**
     * A loaded background image forces the drawable to be rebuilt; a border image only needs a
     * redraw, posted so this may run off the main thread. Returns false when the file matches
     * neither.
     */
    protected boolean refreshThemeImage(String filename, ElementStyle theme) {
        if (filename != null && theme != null) {
            String filter = theme.getBackgroundImage();
            if (filter != null && filename.equals(filter)) {
                backgroundDrawable = null;
                applyThemeBackground();
                return true;
            }

            filter = theme.getBorderImage();
            if (filter != null && filename.equals(filter)) {
                postInvalidate();
                return true;
            }
        }

        return false;
    }

    protected void onImageLoaded(EventMessage message) {
        AssetsCache.CacheEntry entry = (AssetsCache.CacheEntry) message.getData();
        // Entries that have not finished loading are ignored.
        if (entry.getStatus() != AssetsCache.Companion.getLoadStatus_LOADED())
            return;

        refreshThemeImage(entry.getSourcePath(), getTheme());
    }

    protected void handlePropertyChange(PropertyChangeEvent event) {
        Element m = model;
        if (m == null)
            return;

        GuiViewer viewer = m.getPage();
        if (viewer == null)
            return;

        Object value = event.getNewValue();
        boolean needsInvalidate = true;
        String name = event.getPropertyName();
        // A "value" change keeps needsInvalidate true, so it only causes a redraw.
        if (name.equals("value")) {
            // Value changes only need a redraw here
        } else if (name.equals("theme")) {
            setTheme((ElementStyle) value);
        } else if (name.equals("frame")) {
            // Both rects are scaled to view units. If the batcher takes the transition, the
            // animation owns the frame and no redraw is forced; otherwise the frame is applied at
            // once and applyFrame returns true, which asks for a redraw.
            Rect oldValue = viewer.scaleRect((Rect) event.getOldValue());
            Rect newValue = viewer.scaleRect((Rect) value);
            if (!viewer.getAnimationBatcher().queueRectTransition(this, m, name, oldValue, newValue))
                needsInvalidate = applyFrame(newValue, false);
            else
                needsInvalidate = false;
        } else {
            // Transform changes clear the redraw flag and apply through the setters, either
            // directly or when the batcher declines the transition.
            needsInvalidate = false;
            if (name.equals("scale")) {
                float newScale = (Float) value;
                if (!viewer.getAnimationBatcher().queueFloatTransition(this, m, name, (Float) event.getOldValue(), newScale))
                    setScale(newScale);
            } else if (name.equals("alpha")) {
                float newAlpha = (Float) value;
                if (!viewer.getAnimationBatcher().queueFloatTransition(this, m, name, (Float) event.getOldValue(), newAlpha))
                    setAlpha(newAlpha);
            } else if (name.equals("xrotation")) {
                float newRotationX = (Float) value;
                // The name is rewritten to the View property name before queueing; that name is
                // also what the later comparisons see.
                if (!viewer.getAnimationBatcher().queueFloatTransition(this, m, name = "rotationX", (Float) event.getOldValue(), newRotationX))
                    setRotationX(newRotationX);
            } else if (name.equals("yrotation")) {
                float newRotationY = (Float) value;
                if (!viewer.getAnimationBatcher().queueFloatTransition(this, m, name = "rotationY", (Float) event.getOldValue(), newRotationY))
                    setRotationY(newRotationY);
            } else if (name.equals("zrotation")) {
                float newRotation = (Float) value;
                if (!viewer.getAnimationBatcher().queueFloatTransition(this, m, name = "rotation", (Float) event.getOldValue(), newRotation))
                    setRotation(newRotation);
            } else if (name.equals("xtranslation")) {
                // Translations skip the batcher and accept any Number, which the setters then
                // truncate.
                setTranslationX(((Number) value).floatValue());
            } else if (name.equals("ytranslation")) {
                setTranslationY(((Number) value).floatValue());
            }
        }

        if (needsInvalidate)
            invalidate();
    }

    /**
     * Stores the frame, forces a fresh measure with zero specs (onMeasure ignores them and uses
     * the frame) and lays out at the new bounds. It returns !immediate, so the property-change
     * path gets true and redraws.
     */
    protected boolean applyFrame(Rect newValue, boolean immediate) {
        ElementState properties = displayProperties;
        if (properties != null)
            properties.frame.set(newValue);

        forceLayout();
        measure(0, 0);
        layout(newValue.left, newValue.top, newValue.right, newValue.bottom);
        return !immediate;
    }
}
