/*
 * Lays out one orientation of a page: it picks the portrait or landscape element list and theme,
 * creates a view for every plain element and for each subpage reference that should start visible,
 * and queues asset preloading when the page is neither resource-based nor zipped. syncViews then
 * keeps subpage references in step with their state by adding, revealing or hiding PageViews. It
 * runs every enter or exit transition together in one AnimatorSet, and that set's end callback
 * removes hidden subpage views. Subpage value changes and window attachment schedule that sync as
 * one posted task. The models list holds the stacking order used to insert new subpage views in
 * place.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import com.braririx.iviewercore.StringResources;
import com.braririx.iviewercore.display.Transition;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementStyle;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.InputFieldWidget;
import com.braririx.iviewercore.element.PageElement;
import com.braririx.iviewercore.element.Slider;
import com.braririx.iviewercore.element.SliderIndicator;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.element.SubpageRef;
import com.braririx.iviewercore.element.WebviewElement;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.WeakPropertyNotifier;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A container which has support for a Page's theme and sizes its frame to the Page's size. It also
 * takes care of adding or removing Subpages.
 */
public final class PageContainer extends ModelViewGroup implements Animator.AnimatorListener {
    /**
     * Models in stacking order: plain elements with each slider's indicators right after it, then
     * non-topmost subpage refs in page order, with topmost refs last; indexOfView reads it to
     * place new subpage views.
     */
    private final List<Object> models;
    /**
     * PageViews built for subpage refs, hidden ones included until they are removed; syncViews
     * searches it to find a ref's existing view.
     */
    private final List<PageView> elementViews = new ArrayList<PageView>();
    private final boolean portrait;
    /**
     * Set when a sync is owed, either for subpages deferred to an animated show or for changes
     * that arrive while detached; onAttachedToWindow acts on it.
     */
    private boolean needsRefresh;
    /**
     * Created lazily by scheduleRefresh, cancelled and nulled on detach, so a later schedule
     * builds a fresh one.
     */
    private Runnable refreshTask;
    /**
     * Set by onLayout to the container's size at the origin; null until the first layout.
     */
    private Rect drawFrame;

    public PageContainer(Context context, Element model, ElementStyle style, boolean portrait) {
        super(context, model, style);

        this.portrait = portrait;
        PageElement page = (PageElement) model;
        // Orientation decides which macro serves as theme, matching the element list used below.
        setTheme(portrait ? page.getPortraitMacro() : page.getLandscapeMacro());

        @SuppressWarnings("unchecked")
        List<Element> elements = portrait ? page.getPortraitObjects() : page.getLandscapeObjects();
        // This list only sizes the initial capacity; buildViews fills models.
        models = new ArrayList<Object>(elements.size());
        buildViews();

        // The listener is one static instance shared by all containers, registered with this
        // container as subscriber.
        EventBus.subscribe("memoryWarningNotification", null, this, memoryWarningListener);
    }

    // Removes hidden subpage views whose subpage holds no webview.
    final void releaseHiddenSubpages() {
        Element pageModel = model;
        if(pageModel == null) {
            return;
        }

        GuiViewer guiPage = pageModel.getPage();
        if(guiPage == null) {
            return;
        }

        int childCount = getChildCount();
        // Children are visited from last to first so removeViewAt does not shift the indices still
        // to be visited.
        while(childCount > 0) {
            childCount--;
            View child = getChildAt(childCount);
            if(child.getVisibility() != VISIBLE && child instanceof PageView) {
                SubpageRef subpageRef = ((PageView) child).pageSubpageElement;
                if(subpageRef != null) {
                    Subpage subpagePage = guiPage.getModule(subpageRef.getPageName());
                    boolean removable = true;
                    for(Element element : subpagePage.getChildren()) {
                        if(element instanceof WebviewElement) {
                            removable = false;
                            break;
                        }
                    }
                    if(removable) {
                        // The view is not destroyed here; if the subpage is shown again, syncViews
                        // finds no view for it in elementViews and builds a new PageView.
                        removeViewAt(childCount);
                        elementViews.remove(child);
                    }
                }
            }
        }
    }

    /**
     * Builds the initial child views in page order and records their models, holding topmost
     * subpages back so their views and models go last.
     */
    private void buildViews() {
        PageElement page = (PageElement) model;
        if(page == null) {
            return;
        }

        GuiViewer guiPage = page.getPage();
        if(guiPage == null) {
            return;
        }

        // Cleared first so that only deferred animated subpages found below set it again.
        needsRefresh = false;

        @SuppressWarnings("unchecked")
        List<Element> elements = portrait ? page.getPortraitObjects() : page.getLandscapeObjects();

        List<View> topmostChildren = new ArrayList<View>();
        List<Object> topmostModels = new ArrayList<Object>();

        // Resource-based or zipped pages skip asset collection and preloading entirely.
        boolean preloaded = guiPage.getResourceBased() || guiPage.getZipped();

        LinkedHashSet<String> imageSet = new LinkedHashSet<String>();
        LinkedHashSet<String> svgSet = new LinkedHashSet<String>();
        LinkedHashSet<String> otherSet = new LinkedHashSet<String>();

        if(!preloaded) {
            page.collectAssets(imageSet, svgSet, otherSet);
        }

        for(Element element : elements) {
            if (!preloaded) {
                element.collectAssets(imageSet, svgSet, otherSet);
            }

            if(element instanceof SubpageRef) {
                SubpageRef subpageRef = (SubpageRef) element;
                boolean createView;
                boolean topmost = subpageRef.isTopmost();

                // A joined subpage follows its value: this container listens for "value" changes,
                // and a view is made only when the value parses to a non-zero flag.
                if(element.getJoinNumber() != 0) {
                    WeakPropertyNotifier notifier = element.getListener();
                    if(notifier != null) {
                        notifier.addNamedListener("value", this);
                    }

                    createView = NumberParser.parseFlag(element.getValue()) != 0;
                } else {
                    Transition transition = subpageRef.getEnterTransition();
                    if(transition == null) {
                        transition = subpageRef.getPrimaryAnim();
                    }
                    // A subpage without a valid transition is built visible now; one with a valid
                    // transition gets no view yet, and needsRefresh makes syncViews create it
                    // later so the transition can play.
                    if(!transition.isValid()) {
                        createView = true;
                    } else {
                        createView = false;

                        needsRefresh = true;
                    }
                }

                // The model is recorded whether or not a view was made, so later insertions keep
                // the right position.
                if(topmost) {
                    topmostModels.add(element);
                } else {
                    models.add(element);
                }

                if(createView) {
                    Subpage subpagePage = guiPage.getModule(subpageRef.getPageName());
                    PageView child = new PageView(getContext(), subpagePage, subpageRef);
                    if(topmost) {
                        topmostChildren.add(child);
                    } else {
                        addView(child);
                    }
                    elementViews.add(child);
                }
            } else {
                models.add(element);

                // Indicators get model entries but no view of their own here, so they sit right
                // after their slider in models.
                if(element instanceof Slider) {
                    Slider slider = (Slider) element;
                    SliderIndicator indicator = slider.getBaseIndicator();
                    if(indicator != null) {
                        models.add(indicator);
                    }
                    indicator = slider.getIndicator();
                    if(indicator != null) {
                        models.add(indicator);
                    }
                }

                View e = ModelView.createView(getContext(), element);
                addView(e);
            }
        }

        // Adding topmost views after every other child puts them on top of the drawing order.
        for (View view : topmostChildren) {
            addView(view);
        }

        models.addAll(topmostModels);

        // The sets were gathered from the page and each element, so duplicate asset names are
        // queued once, in first-seen order.
        if(!preloaded) {
            guiPage.enqueuePreloadAssets(imageSet, svgSet, otherSet);
        }
    }

    /**
     * Coalesces refresh requests: while detached it only marks needsRefresh, otherwise it removes
     * any pending post of refreshTask before posting it again, so several changes give one queued
     * run.
     */
    private void scheduleRefresh() {
        if(model == null) {
            return;
        }

        if(!attached) {
            needsRefresh = true;
            return;
        }

        if(refreshTask != null) {
            removeCallbacks(refreshTask);
        } else {
            refreshTask = new ViewUpdateTask(this);
        }

        needsRefresh = true;
        post(refreshTask);
    }

    /**
     * Only copies the frame into displayProperties and reports true, whatever the force flag.
     */
    @Override
    protected boolean applyFrame(Rect frame, boolean force) {
        if(displayProperties != null) {
            displayProperties.frame.set(frame);
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        drawFrame = new Rect(0, 0, r - l, b - t);
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public Rect getDrawFrameCopy() {
        // After a layout this returns the rect stored by onLayout; before any layout it defers to
        // the superclass.
        if(drawFrame != null) {
            return drawFrame;
        }

        return super.getDrawFrameCopy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Picks up syncs requested while detached, now that posting is possible.
        if(needsRefresh) {
            scheduleRefresh();
        }

        Element pageElement = model;
        if(pageElement != null) {
            GuiViewer guiPage = pageElement.getPage();

            if(guiPage != null) {
                // If the field being edited in this orientation belongs to this container, its
                // refresh is posted for after attach.
                InputFieldWidget keyboard = guiPage.getEditingField(portrait);

                if (keyboard != null && models.contains(keyboard)) {
                    post(new ChildRefreshTask(this, keyboard));
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // needsRefresh is left unchanged, so a pending sync is scheduled again on the next attach.
        if(refreshTask != null) {
            removeCallbacks(refreshTask);
            refreshTask = null;
        }
    }

    /**
     * Maps a child to its model, the subpage ref for PageViews, and returns that model's position
     * in models; children of other types, or with unlisted models, give -1.
     */
    private int indexOfView(View child) {
        Element model;

        if(child instanceof ModelView) {
            model = ((ModelView) child).getModel();
        } else if(child instanceof PageView) {
            model = ((PageView) child).getPageSubpageElement();
        } else if(child instanceof ModelBound) {
            model = ((ModelBound) child).getModel();
        } else {
            return -1;
        }

        return models.indexOf(model);
    }

    public boolean isPortrait() {
        return portrait;
    }

    /**
     * Brings each subpage ref's view in line with its state by hiding, revealing or creating
     * views, collecting all transitions into one AnimatorSet.
     */
    public void syncViews() {
        if(refreshTask != null)
            removeCallbacks(refreshTask);

        PageElement page = (PageElement) model;

        if (page == null) {
            return;
        }

        // Show and hide callbacks, and transitions, apply only when attached and the page is on
        // screen; otherwise views change with no animation.
        boolean activePageShown = attached && page.isOnScreen();

        final GuiViewer guiPage = page.getPage();
        if (guiPage == null) {
            return;
        }
        final boolean guiActive = guiPage.getActive();
        if (guiActive) {
            // Ignore changes if in preview mode.
            if (guiPage.getPreviewMode()) {
                return;
            }
        }

        boolean removedChild = false;
        List<Animator> animators = new ArrayList<Animator>();

        @SuppressWarnings("unchecked")
        List<Element> children = portrait ? page.getPortraitObjects() : page.getLandscapeObjects();

        boolean showSubpage;
        PageView child;

        for(Element element : children) {
            if (!(element instanceof SubpageRef)) {
                continue;
            }
            SubpageRef subpageRef = (SubpageRef) element;

            child = null;

            showSubpage = false;

            for(PageView view : elementViews) {
                if(view.pageSubpageElement != subpageRef) {
                    continue;
                }

                child = view;
                // A view counts as shown only if visible, still parented and not in the middle of
                // hiding.
                showSubpage = view.getVisibility() == VISIBLE && view.getParent() != null && !view.hiding;
                break;
            }

            boolean show = true;

            // Joined subpages are shown when their value flag is non-zero, and skipped when that
            // already matches what is on screen.
            if(subpageRef.getJoinNumber() != 0) {
                show = NumberParser.parseFlag(subpageRef.getValue()) != 0;
                if(showSubpage == show) {
                    continue;
                }

                // Check to see if it's running on an unregistered device.
                if(guiActive) {
                    // Preview mode makes every later syncViews return at the check above, and the
                    // rest of this sync is abandoned after the alert is published.
                    guiPage.setPreviewMode(true);
                    int title = StringResources.unregistered_device_title;
                    int msg = StringResources.unregistered_device;
                    EventBus.publish("PUSH_ALERT", guiPage, ParamMap.of(Integer.valueOf(1), "type", Integer.valueOf(title), "title", Integer.valueOf(msg), "msg"));
                    return;
                }
            } else if(showSubpage) {
                // Already visible.
                continue;
            }

            // Only the first view matching the ref is handled; with an animator it stays attached
            // until onAnimationEnd, otherwise it is removed and destroyed at once.
            if(!show) {
                for (PageView view : elementViews) {
                    if (view.pageSubpageElement == subpageRef) {
                        Transition t = null;

                        // Exit transition falls back to the secondary animation, mirroring the
                        // enter/primary pairing used for showing.
                        if (activePageShown) {
                            view.model.onHide();
                            subpageRef.onHide();

                            t = subpageRef.getExitTransition();
                            if (t == null) {
                                t = subpageRef.getSecondaryAnim();
                            }
                        }

                        Animator animator = null;
                        if (t != null) {
                            animator = t.createHideAnimator(view);
                        }

                        if (animator != null) {
                            animators.add(animator);
                        } else {
                            view.clearAnimation();
                            removeView(view);
                            elementViews.remove(view);
                            view.destroy();
                            removedChild = true;
                        }

                        // The exit transition is one-shot: it is cleared once used on a shown
                        // page.
                        if (activePageShown) {
                            subpageRef.setExitTransition(null);
                        }

                        break;
                    }
                }
                continue;
            }

            if(child != null) {
                Element p = child.model;

                if(activePageShown) {
                    if(p != null) {
                        p.onShow();
                    }

                    subpageRef.onShow();
                }

                // Moving the ref to the end of models keeps model order in step with
                // bringChildToFront, so later insertions index correctly.
                if(subpageRef.isTopmost()) {
                    models.remove(subpageRef);
                    models.add(subpageRef);

                    bringChildToFront(child);
                }

                Transition t = null;

                if(activePageShown) {
                    t = subpageRef.getEnterTransition();
                    if(t == null) {
                        t = subpageRef.getPrimaryAnim();
                    }
                }

                Animator showAnimator = null;
                if(t != null) {
                    showAnimator = t.createShowAnimator(this, child);
                }

                if(showAnimator != null) {
                    animators.add(showAnimator);
                } else {
                    child.setVisibility(View.VISIBLE);
                }

                // The enter transition is likewise one-shot.
                if(activePageShown)
                    subpageRef.setEnterTransition(null);
            } else {
                Subpage subpagePage = guiPage.getModule(subpageRef.getPageName());

                PageView subpageView = new PageView(getContext(), subpagePage, subpageRef);
                if(subpageRef.isTopmost()) {
                    models.remove(subpageRef);
                    models.add(subpageRef);
                }

                int insertIndex;

                int childCount = getChildCount();

                // A non-topmost view goes before the first child whose model comes later. For
                // example, models [A, S, B] with children A, B: S has index 1, A gives 0, B gives
                // 2 > 1, so S is inserted at 1. Children giving -1 never match.
                if(!subpageRef.isTopmost()) {
                    boolean foundLast = false;

                    int modelIndex = models.indexOf(subpageRef);

                    insertIndex = 0;
                    for(int i = 0; i < childCount; ++i) {
                        if(indexOfView(getChildAt(i)) > modelIndex) {
                            foundLast = true;
                            insertIndex = i;
                            break;
                        }
                    }

                    if(!foundLast) {
                        insertIndex = childCount;
                    }
                } else {
                    insertIndex = childCount;
                }

                elementViews.add(subpageView);

                if(activePageShown) {
                    subpagePage.onShow();
                    subpageRef.onShow();
                }

                Transition t = null;

                if(activePageShown) {
                    t = subpageRef.getEnterTransition();
                    if(t == null) {
                        t = subpageRef.getPrimaryAnim();
                    }
                }

                Animator showAnimator = null;
                if(t != null) {
                    showAnimator = t.createShowAnimator(this, subpageView);
                }

                if(showAnimator != null) {
                    // With a show animator the new view starts INVISIBLE and is left to the
                    // animator.
                    subpageView.setVisibility(View.INVISIBLE);
                    animators.add(showAnimator);
                } else {
                    subpageView.setVisibility(View.VISIBLE);
                }

                addView(subpageView, insertIndex);

                if(activePageShown) {
                    subpageRef.setEnterTransition(null);
                }
            }
        }

        // All show and hide animators play together, and this container, as listener, cleans up
        // hidden views when the set ends.
        if(!animators.isEmpty()) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.addListener(this);
            set.start();
        }

        // Immediate removals only need a redraw; animated ones redraw in onAnimationEnd.
        if (removedChild) {
            postInvalidate();
        }
    }

    @Override
    protected void handlePropertyChange(PropertyChangeEvent e) {
        // Value changes on a subpage ref, the property registered for in buildViews, trigger a
        // coalesced sync instead of the inherited handling.
        if(e.getSource() instanceof SubpageRef && e.getPropertyName().equals("value")) {
            String oldValue = Strings.normalize(e.getOldValue());
            String newValue = Strings.normalize(e.getNewValue());

            if(oldValue != newValue) {
                scheduleRefresh();
                return;
            }
        }

        super.handlePropertyChange(e);
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Runs after any animator set, show sets included, and walks children backwards so
        // removing by index stays valid. It drops INVISIBLE PageViews whose model is missing or
        // off screen.
        for (int i = getChildCount(); --i >= 0; ) {
            View child = getChildAt(i);
            if ((child.getVisibility() == INVISIBLE) && (child instanceof PageView)) {
                PageView pageView = (PageView) child;
                Element model = pageView.getModel();
                if ((model == null) || (!model.isOnScreen())) {
                    pageView.clearAnimation();
                    removeViewsInLayout(i, 1);
                    pageView.destroy();
                    elementViews.remove(pageView);
                }
            }
        }

        postInvalidate();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void applyModel() {
        super.applyModel();

        PageElement pageElement = (PageElement) model;
        if(pageElement != null && displayProperties != null) {
            GuiViewer guiPage = pageElement.getPage();

            Size pageSize;

            if(portrait) {
                pageSize = guiPage.getPortraitSize();
            } else {
                pageSize = guiPage.getLandscapeSize();
            }

            Rect bounds = displayProperties.frame;
            // The frame keeps its origin and takes the scaled size of this orientation, e.g. width
            // becomes scaleInt(pageSize.width) past left.
            bounds.right = bounds.left + guiPage.scaleInt(pageSize.width);
            bounds.bottom = bounds.top + guiPage.scaleInt(pageSize.height);

            displayProperties.theme = portrait ? pageElement.getPortraitMacro() : pageElement.getLandscapeMacro();
        }
    }

    @Override
    public void destroy() {
        // Both lists are emptied before the superclass tears down.
        elementViews.clear();
        models.clear();
        super.destroy();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Static, so one instance serves every container subscribed in the constructor.
     */
    private static final EventRunnable memoryWarningListener = new ActionTask();

    @Override
    public String toString() {
        return super.toString();
    }
}
