/*
 * Shows a ListElement as a one-axis, virtualized list of subpage views: an optional header, one
 * view per item, and an optional footer, laid out horizontally or vertically. Only children that
 * overlap the visible area are attached. Children that scroll out are detached and queued by
 * subpage index in recycledViews, so later items built from the same subpage can reuse them.
 * onLayout drives everything through updateScroll, which applies any pending reset, advances the
 * Scroller, and positions children at targetScroll with layoutChildren. It then pushes the result
 * back to the model and starts, reports or ends a scroll session. Commands from handleCommand and
 * touch input from GestureHandler only change targetScroll, the Scroller or resetPending and then
 * request a layout. A scroll session runs beginScroll, then dispatchScroll, then endScroll, which
 * send scroll commands, macros, protocol commands and script events.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.ControlState;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.EventTypes.EventType;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.ListElement;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.net.IViewerProtocol;
import com.braririx.iviewercore.net.ProtocolBase;
import com.braririx.iviewercore.util.ParamMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class PanelView extends ModelViewGroup
{
    /**
     * Tag kept on every child PageView. index is the subpage's module index and is fixed for the
     * view's lifetime, because recycleView uses it as the queue key. state and header are
     * rewritten each time obtainView reuses the view.
     */
    protected class ChildTag {
        public ControlState state;
        public boolean header;
        public final int index;

        public ChildTag(ControlState state, int idx, boolean header) {
            this.state = state;
            this.header = header;
            this.index = idx;
        }
    }

    /**
     * Runs on the UI thread via handleCommand and turns one command map into a reset or a scroll.
     * Every branch ends by requesting a layout, directly or through scrollToPosition.
     */
    private class ListCommandRunnable implements Runnable {
        private final ParamMap params;

        ListCommandRunnable(ParamMap map) {
            this.params = map;
        }

        public void run() {
            List changes = (List) this.params.get("changes");
            // A "changes" entry always means a full rebuild, whatever other keys the map holds.
            if (changes == null) {
                // scrollToTop also marks a reset, so updateScroll recycles every child before
                // placing them again.
                if (this.params.getBoolean("scrollToTop")) {
                    PanelView.this.resetPending = true;
                    PanelView.this.targetScroll = 0;
                    PanelView.this.requestLayout();
                    return;
                }
                // The "scroll" map must hold Integer values for position, type and animated, where
                // any non-zero animated means animate. A missing key fails on unboxing.
                if (this.params.get("scroll") != null) {
                    Map scrollInfo = (Map) this.params.get("scroll");
                    PanelView.this.scrollToPosition(
                        ((Integer)scrollInfo.get("position")).intValue(), ((Integer)scrollInfo.get("type")).intValue(),
                        ((Integer)scrollInfo.get("animated")).intValue() == 0 ? false : true);
                    return;
                }
                // A map with none of the known keys still forces a rebuild.
                PanelView.this.resetPending = true;
                PanelView.this.requestLayout();
                return;
            }
            PanelView.this.resetPending = true;
            PanelView.this.requestLayout();
        }
    }

    /**
     * Shared by every PanelView as the handler for "listUpdate" events on its model, registered in
     * setModel.
     */
    private static final EventRunnable dispatchTask;
    public boolean enabled;
    /**
     * Start of the first attached child relative to this view's leading edge. It is zero or
     * negative while the first child is partly scrolled out.
     */
    private int firstChildOffset;
    /**
     * firstIndex and lastIndex are combined positions of the first and last attached child, where
     * the header, when present, is 0 and the footer follows the last item.
     */
    private int firstIndex;
    private final ViewGroup.LayoutParams defaultLayoutParams;
    final boolean horizontal;
    /**
     * Queues of detached PageViews, keyed by the subpage index stored in ChildTag.
     */
    private final Map<Integer, Queue<View>> recycledViews;
    private GestureHandler gestureHandler;
    private final GestureHandler.GestureListener gestureListener;
    private int lastIndex;
    /**
     * firstIndex when the last ListDidScroll fired or the session began, so that event fires only
     * when the first visible position changes.
     */
    private int lastScrollIndex;
    /**
     * Highest bottom position for which list-end work has been accepted. dispatchScroll raises it
     * so list-end commands do not fire again at the same place.
     */
    private int maxVisibleIndex;
    /**
     * Set by a non-animated scrollToPosition so the next layout pass treats the jump as a scroll,
     * even without a fling or a finger down. It is cleared after that one pass.
     */
    private boolean pendingJump;
    /**
     * When true, the next updateScroll rebuilds from scratch at the model's stored scroll offset.
     */
    private boolean resetPending;
    boolean scrolling;
    final Scroller scroller;
    private Runnable scrollCommandTask;
    private int scrollPosition;
    private Runnable scrollTask;
    /**
     * Requested scroll position in pixels. layoutChildren clamps it, so it may lie outside
     * 0..scrollRange-size.
     */
    int targetScroll;
    /**
     * Total content length in pixels: header, all items and footer, from rangeSize.
     */
    private int scrollRange;
    /**
     * Length spanned by the currently attached children. It feeds the scroll bar extent and the
     * rebuild threshold in layoutChildren.
     */
    private int contentLength;

    static {
        dispatchTask = new DispatchTask();
    }

    /**
     * The model must be a ListElement, since it is cast when reading the orientation. Only the
     * scroll bar for the list's own axis is enabled.
     */
    public PanelView(Context context, Element model) {
        super(context, model);
        this.enabled = true;
        // Temporary value. resetScrollState at the end of the constructor sets firstIndex to 0.
        this.firstIndex = -1;
        this.defaultLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.recycledViews = new HashMap<>(2);
        this.gestureListener = new PanelGestureListener(this);
        this.horizontal = ((ListElement) model).isHorizontal();
        this.scroller = new Scroller(getContext());
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setScrollBarDefaultDelayBeforeFade(1000);
        setVerticalScrollBarEnabled(!this.horizontal);
        setHorizontalScrollBarEnabled(this.horizontal);
        this.scrollTask = new RequestLayoutTask(this);
        // Must run after horizontal and gestureListener are set, because it creates the
        // GestureHandler with both.
        resetScrollState();
    }

    /**
     * Runs the model's scroll command and macro, only while a session is active. Both share one
     * joined property map, fetched at most once. If either ran and the model has a non-zero scroll
     * interval, scrollCommandTask is posted after that many milliseconds. endScroll removes any
     * such pending post.
     */
    void fireScrollCommands() {
        if (this.scrolling) {
            ListElement model = (ListElement) this.model;
            if (model != null) {
                String cmd = model.getScrollCmd();
                String macro = model.getScrollMacro();
                boolean run = false;
                Map<String, String> properties = null;
                if (!cmd.isEmpty()) {
                    properties = model.getPropertiesWithJoin();
                    model.getPage().runSystemCommand(cmd, properties);
                    run = true;
                }
                if (!macro.isEmpty()) {
                    if (properties == null) {
                        properties = model.getPropertiesWithJoin();
                    }
                    model.getPage().runMacro(macro, properties);
                    run = true;
                }
                if (run && model.getScrollInterval() != 0) {
                    if (this.scrollCommandTask == null) {
                        this.scrollCommandTask = new InvalidateTask(this);
                    }
                    postDelayed(this.scrollCommandTask, (long) model.getScrollInterval());
                }
            }
        }
    }

    /**
     * Stops a fling or animation immediately. endScroll does the session bookkeeping only if a
     * session is running.
     */
    private void stopScroll() {
        if (this.scrolling || !this.scroller.isFinished()) {
            this.scroller.forceFinished(true);
            endScroll();
        }
    }

    /**
     * Puts the window back at the first position. scrollRange clamps the range to the whole list,
     * for example header 50 + three items of 100 + footer 40 = 390 pixels. Setting resetPending
     * here means a bare call still leads to a rebuild on the next layout.
     */
    private void resetScrollState() {
        if (this.gestureHandler == null) {
            this.gestureHandler = new GestureHandler(this, this.gestureListener, this.horizontal);
        }
        this.firstIndex = 0;
        this.lastIndex = 0;
        this.firstChildOffset = 0;
        this.scrollPosition = 0;
        this.targetScroll = 0;
        this.scrollRange = this.model == null ? 0 : rangeSize(0, Integer.MAX_VALUE);
        this.resetPending = true;
    }

    /**
     * Main per-layout pass. It holds the item list's monitor so the list is read consistently
     * while children are built and measured.
     */
    private void updateScroll() {
        ListElement element = (ListElement) this.model;
        if (element != null) {
            synchronized (element.getItems()) {
                try {
                    if (this.resetPending) {
                        // Read before resetScrollState zeroes everything, so a rebuild restores
                        // the position the model last stored instead of jumping to the top.
                        int scrollOffset = element.getScrollOffset();
                        recycleAllViews();
                        resetScrollState();
                        invalidate();
                        this.targetScroll = scrollOffset;
                        // Cleared after resetScrollState, which sets the flag again itself.
                        // Reversing these two lines would leave a reset pending forever.
                        this.resetPending = false;
                    }
                    // computeScrollOffset advances a running fling or animated scroll and returns
                    // false once it has finished. Only then does the scroller's position override
                    // targetScroll.
                    if (this.scroller.computeScrollOffset()) {
                        int scrollPosition;
                        if (this.horizontal) {
                            scrollPosition = this.scroller.getCurrX();
                        } else {
                            scrollPosition = this.scroller.getCurrY();
                        }
                        this.targetScroll = scrollPosition;
                    }
                    int oldPos = this.scrollPosition;
                    layoutChildren(this.targetScroll);
                    reportScrollState();
                    boolean moved = this.scrollPosition != oldPos;
                    // A changed position starts a session only when it comes from a jump, a
                    // running scroller or a tracked finger. A plain relayout that clamps the
                    // position does not count as user scrolling.
                    if (moved && !this.scrolling && (this.pendingJump || !this.scroller.isFinished() || this.gestureHandler.isTracking())) {
                        beginScroll();
                    }
                    if (this.scrolling) {
                        if (moved) {
                            dispatchScroll();
                        }
                        // With the scroller done, the session ends unless a finger is still down.
                        // While it runs, scrollTask is posted on each pass.
                        if (this.scroller.isFinished()) {
                            if (!this.gestureHandler.isTracking()) {
                                endScroll();
                            }
                        } else {
                            post(this.scrollTask);
                        }
                    }
                    this.pendingJump = false;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each child is recycled before removal because recycleView reads its tag and clears its
     * content. The removal happens inside layout, so no new layout request is made.
     */
    private void recycleAllViews() {
        int i = 0;
        for (int count = getChildCount(); i < count; i++) {
            recycleView(getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    /**
     * Full rebuild used by setModel: any active session ends against the current model, and the
     * next layout reloads the model's scroll offset.
     */
    private void reset() {
        stopScroll();
        recycleAllViews();
        resetScrollState();
        requestLayout();
    }

    private void reportScrollState() {
        ListElement element = (ListElement) this.model;
        if (element != null) {
            // Uses the model's top and visible count as they are before setScrollState pushes the
            // new first index, child count and position. The value is at least 0.
            this.maxVisibleIndex = Math.max(0, (element.getTop() + element.getVisibleCount()) - 1);
            element.setScrollState(this.firstIndex, getChildCount(), this.scrollPosition);
        }
    }

    /**
     * The horizontal and vertical callbacks return the same numbers. Only the bar for the list's
     * axis is enabled in the constructor. The extent is the smaller of the attached content and
     * the view size.
     */
    protected int computeHorizontalScrollExtent() {
        return Math.min(this.contentLength, getWidth());
    }

    protected int computeHorizontalScrollOffset() {
        return this.scrollPosition;
    }

    protected int computeHorizontalScrollRange() {
        return this.scrollRange;
    }

    protected int computeVerticalScrollExtent() {
        return Math.min(this.contentLength, getHeight());
    }

    protected int computeVerticalScrollOffset() {
        return this.scrollPosition;
    }

    protected int computeVerticalScrollRange() {
        return this.scrollRange;
    }

    /**
     * Touches are refused with no model, or when the view is almost fully transparent (alpha at or
     * below 0.01). Otherwise the GestureHandler either lets normal child dispatch run or consumes
     * the event itself.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.model == null) {
            return false;
        }
        if (this.displayProperties != null && this.displayProperties.alpha <= 0.01f) {
            return false;
        }
        if (this.gestureHandler.isDispatching()) {
            return super.dispatchTouchEvent(event);
        }
        return this.gestureHandler.onTouchEvent(event);
    }

    protected boolean isScrolling() {
        return this.scrolling;
    }

    /**
     * Ends a session once and reports the final position. Every IViewer protocol system gets
     * "join:top:visible:offset" with the offset unscaled, for example "list1:4:6:300". A script
     * ListDidEndScrolling event follows, carrying the item count, top, visible count and offset.
     */
    public void endScroll() {
        if (this.scrolling) {
            this.scroller.forceFinished(true);
            this.scrolling = false;
            if (this.scrollCommandTask != null) {
                removeCallbacks(this.scrollCommandTask);
            }
            ListElement listElement = (ListElement) this.model;
            if (listElement == null) {
                return;
            }
            GuiViewer guiViewer = listElement.getPage();
            if (guiViewer == null) {
                return;
            }
            List<ProtocolBase> systems = guiViewer.findCommandSystems(IViewerProtocol.PROTOCOL_NAME);
            if (!systems.isEmpty()) {
                // A null Locale makes the formatter apply no localization, so the numbers go out
                // as plain digits.
                String command = String.format(null, "%s:%d:%d:%d", new Object[]{listElement.getJoinName(), Integer.valueOf(listElement.getTop()), Integer.valueOf(listElement.getVisibleCount()), Integer.valueOf(guiViewer.unscaleInt(listElement.getScrollOffset()))});
                for (ProtocolBase protocolBase : systems) {
                    protocolBase.sendCommand(command);
                }
            }
            CommandBridge scriptEngine = guiViewer.getScriptEngine();
            if (scriptEngine != null) {
                String joinName = this.model.getJoinName();
                if (scriptEngine.hasEventHandler(EventType.ListDidEndScrolling, joinName)) {
                    scriptEngine.fireEvent(EventType.ListDidEndScrolling, joinName, joinName, Integer.valueOf(listElement.getItems().size()), Integer.valueOf(listElement.getTop()), Integer.valueOf(listElement.getVisibleCount()), Integer.valueOf(guiViewer.unscaleInt(listElement.getScrollOffset())));
                }
            }
        }
    }

    /**
     * Called for each layout pass that moves the position during a session. It shows the scroll
     * bars, may run list-end work, and fires ListDidScroll only when firstIndex has changed since
     * the last report.
     */
    public void dispatchScroll() {
        ListElement element = (ListElement) this.model;
        if (this.scrolling && element != null) {
            GuiViewer page = element.getPage();
            if (page != null) {
                awakenScrollBars();

                if (element.getListEndOffset() != 0) {
                    String listEndCmd = element.getListEndCmd();
                    String listEndMacro = element.getListEndMacro();
                    if (!(listEndCmd.isEmpty() && listEndMacro.isEmpty())) {
                        // Counts the header but not the footer. With a header, 20 items and
                        // listEndOffset 3, the count is 21 and the threshold is 18. A bottom
                        // position of 18 with maxVisibleIndex 17 fires the commands and raises
                        // maxVisibleIndex to 18, so they do not repeat until the bottom moves
                        // further.
                        int itemCount = (element.hasHeaderSub() ? 1 : 0) + element.getItems().size();
                        int bottomIndex = (element.getTop() + element.getVisibleCount()) - 1;
                        if (!(itemCount <= 0 || bottomIndex <= this.maxVisibleIndex || bottomIndex < itemCount - element.getListEndOffset())) {
                            this.maxVisibleIndex = bottomIndex;
                            Map<String, String> propertiesWithJoin = element.getPropertiesWithJoin();
                            if (!listEndCmd.isEmpty()) {
                                page.runSystemCommand(listEndCmd, propertiesWithJoin);
                            }
                            if (!listEndMacro.isEmpty()) {
                                page.runMacro(listEndMacro, propertiesWithJoin);
                            }
                        }
                    }
                }
                CommandBridge scriptEngine = page.getScriptEngine();
                if (scriptEngine != null && this.lastScrollIndex != this.firstIndex) {
                    this.lastScrollIndex = this.firstIndex;
                    String joinName = element.getJoinName();
                    if (scriptEngine.hasEventHandler(EventType.ListDidScroll, joinName)) {
                        scriptEngine.fireEvent(EventType.ListDidScroll, joinName, joinName, Integer.valueOf(element.getItems().size()), Integer.valueOf(element.getTop()), Integer.valueOf(element.getVisibleCount()), Integer.valueOf(page.unscaleInt(element.getScrollOffset())));
                    }
                }
            }
        }
    }

    /**
     * scrolling must be true before fireScrollCommands, which does nothing otherwise.
     * ListWillStartScrolling fires on every call, even when a session is already running, and
     * lastScrollIndex is reset to the current first position.
     */
    public void beginScroll() {
        if (!this.scrolling) {
            this.scrolling = true;
            fireScrollCommands();
        }
        awakenScrollBars();
        this.lastScrollIndex = this.firstIndex;
        ListElement listElement = (ListElement) this.model;
        if (listElement != null) {
            GuiViewer guiViewer = listElement.getPage();
            if (guiViewer != null) {
                CommandBridge scriptEngine = guiViewer.getScriptEngine();
                if (scriptEngine != null) {
                    String joinName = listElement.getJoinName();
                    if (scriptEngine.hasEventHandler(EventType.ListWillStartScrolling, joinName)) {
                        scriptEngine.fireEvent(EventType.ListWillStartScrolling, joinName, joinName, Integer.valueOf(listElement.getItems().size()), Integer.valueOf(listElement.getTop()), Integer.valueOf(listElement.getVisibleCount()), Integer.valueOf(guiViewer.unscaleInt(listElement.getScrollOffset())));
                    }
                }
            }
        }
    }

    /**
     * The bounds arguments are unused. Children are placed from scroll state alone.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateScroll();
    }

    /**
     * The old model is unsubscribed and its session stopped first, so endScroll still reports to
     * the model that was scrolling.
     */
    public void setModel(Element element) {
        if (this.model != null) {
            stopScroll();
            EventBus.unsubscribe("listUpdate", this.model);
        }

        super.setModel(element);

        if (element != null) {
            EventBus.subscribe("listUpdate", element, this, dispatchTask);
        }

        // The scroller is still null while the superclass constructor runs
        if (this.scroller != null) {
            // The constructor covers the first model with its own resetScrollState call.
            reset();
        }
    }

    /**
     * Children are recycled before the queues are cleared and the tasks dropped.
     */
    public void destroy() {
        recycleAllViews();
        this.scrollTask = null;
        this.scrollCommandTask = null;
        this.gestureHandler = null;
        this.recycledViews.clear();
        super.destroy();
    }

    // type 0-2: scroll to an item index (aligned to start, center or end),
    // 3: move relative to the first visible item, 4: scroll to an absolute offset
    private void scrollToPosition(int position, int type, boolean animated) {
        // Does nothing while scrollRange is 0, for example with an empty list. The target it
        // computes is clamped later by layoutChildren.
        ListElement element = (ListElement) this.model;
        if (element != null) {
            GuiViewer guiViewer = element.getPage();
            if (guiViewer != null && this.scrollRange != 0) {
                stopScroll();
                int height = this.horizontal ? getWidth() : getHeight();
                int currY = this.scrollPosition;
                if (type == 0 || type == 1 || type == 2) {
                    List<ControlState> items = element.getItems();
                    int count = (element.hasHeaderSub() ? 1 : 0) + items.size() + (element.hasFooterSub() ? 1 : 0);
                    // -1 means the last position, and any other value is clamped into range.
                    int index = Math.max(0, Math.min(count - 1, position == -1 ? count - 1 : position));
                    // Start of the target position: the sum of all earlier positions. With items
                    // of 100 and no header, index 3 gives 300. Type 1 with a 250-pixel view gives
                    // 300 - (250-100)/2 = 225, and type 2 gives 300 - 150 = 150.
                    currY = index == 0 ? 0 : rangeSize(0, index - 1);
                    if (type == 1) {
                        currY -= (height - rangeSize(index, index)) / 2;
                        this.firstChildOffset = 0;
                    } else if (type == 2) {
                        currY -= height - rangeSize(index, index);
                        this.firstChildOffset = 0;
                    }
                } else if (type == 3) {
                    if (position != 0) {
                        List<ControlState> items = element.getItems();
                        int count = (element.hasHeaderSub() ? 1 : 0) + items.size() + (element.hasFooterSub() ? 1 : 0);
                        // Relative move measured from the current first child. With firstIndex 5
                        // and position -2, the target is 3, and the position moves back by the
                        // size of positions 3 and 4.
                        int index = Math.max(0, Math.min(this.firstIndex + position, count - 1));
                        if (index < this.firstIndex) {
                            currY = this.scrollPosition - rangeSize(index, this.firstIndex - 1);
                        } else if (index > this.firstIndex) {
                            currY = this.scrollPosition + rangeSize(this.firstIndex, index - 1);
                        }
                    }
                } else if (type == 4) {
                    // The absolute offset arrives unscaled and is converted to pixels.
                    currY = guiViewer.scaleInt(position);
                }
                if (currY != this.scrollPosition) {
                    // An animated move lets the Scroller run from the current position, and
                    // updateScroll follows it. Otherwise the target is set directly and marked as
                    // a jump.
                    if (animated) {
                        if (this.horizontal) {
                            this.scroller.startScroll(this.scrollPosition, 0, currY - this.scrollPosition, 0);
                        } else {
                            this.scroller.startScroll(0, this.scrollPosition, 0, currY - this.scrollPosition);
                        }
                    } else {
                        this.targetScroll = currY;
                        this.pendingJump = true;
                    }
                    requestLayout();
                }
            }
        }
    }

    /**
     * Places the children for a given position along the axis, either by rebuilding from scratch
     * or by shifting existing children and filling the gaps at both ends.
     */
    private void layoutChildren(int scrollPosition) {
        ListElement element = (ListElement) this.model;
        if (element != null) {
            int width = this.horizontal ? getWidth() : getHeight();
            List<ControlState> items = element.getItems();
            int itemCount = (element.hasHeaderSub() ? 1 : 0) + items.size() + (element.hasFooterSub() ? 1 : 0);
            // itemCount now holds the last valid combined position, not a count.
            itemCount--;
            // The end clamp runs first, so content shorter than the view ends up at position 0.
            if (scrollPosition > this.scrollRange - width) {
                scrollPosition = this.scrollRange - width;
            }
            if (scrollPosition < 0) {
                scrollPosition = 0;
            }
            // Positive when moving back toward the start, which pushes the children forward on
            // screen.
            int delta = this.scrollPosition - scrollPosition;

            // Moving as far as the visible length or more, or having no children, means shifting
            // would leave no overlap. For example, in a 500-pixel view with 600 pixels of content,
            // a 500-pixel move rebuilds.
            boolean invalidateContent = Math.abs(delta) >= Math.min(width, this.contentLength) || getChildCount() == 0;
            if (invalidateContent) {
                recycleAllViews();
                this.contentLength = 0;
                // Also sets firstChildOffset, so drawing starts partway into the first child.
                int viewIndex = indexForOffset(scrollPosition, true);
                this.firstIndex = viewIndex;
                this.lastIndex = viewIndex;

                int nextViewOffset = this.firstChildOffset;
                while (nextViewOffset < width && viewIndex <= itemCount) {
                    View view = obtainView(element, viewIndex);
                    // A missing subpage produces no view and takes no space, and the loop moves to
                    // the next position.
                    if (view == null) {
                        viewIndex++;
                        continue;
                    }
                    this.lastIndex = viewIndex;
                    attachView(view, -1);
                    int itemSize;
                    if (this.horizontal) {
                        itemSize = view.getMeasuredWidth();
                        view.layout(nextViewOffset, 0, nextViewOffset + itemSize, view.getMeasuredHeight());
                    } else {
                        itemSize = view.getMeasuredHeight();
                        view.layout(0, nextViewOffset, view.getMeasuredWidth(), nextViewOffset + itemSize);
                    }
                    nextViewOffset += itemSize;
                    viewIndex++;
                }
                this.contentLength = nextViewOffset - this.firstChildOffset;
            } else {
                // Shift the existing children and drop the ones that left the visible area
                int viewTop = this.firstChildOffset + delta;
                int viewCount = getChildCount();
                int childIdx = 0;
                int firstViewTop = Integer.MAX_VALUE;
                int lastViewBottom = Integer.MIN_VALUE;

                // Removing a child shifts the next one into the same child index, so childIdx only
                // advances when a child is kept. viewTop still advances past the removed child.
                while (childIdx < viewCount) {
                    View child = getChildAt(childIdx);
                    int itemSize = this.horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
                    // Child starts at or beyond the trailing edge, so it is detached from the end
                    // of the window.
                    if (viewTop >= width) {
                        this.lastIndex--;
                        recycleView(child);
                        removeViewInLayout(child);
                        viewCount--;
                        viewTop += itemSize;
                        continue;
                    }
                    // Child ends at or before the leading edge, so it is detached from the start
                    // of the window.
                    if (viewTop <= -itemSize) {
                        this.firstIndex++;
                        recycleView(child);
                        removeViewInLayout(child);
                        viewCount--;
                        viewTop += itemSize;
                        continue;
                    }
                    if (viewTop < firstViewTop) {
                        firstViewTop = viewTop;
                    }
                    int viewBottom = itemSize + viewTop;
                    if (this.horizontal) {
                        child.layout(viewTop, 0, viewBottom, child.getMeasuredHeight());
                    } else {
                        child.layout(0, viewTop, child.getMeasuredWidth(), viewBottom);
                    }
                    if (viewBottom > lastViewBottom) {
                        lastViewBottom = viewBottom;
                    }
                    childIdx++;
                    viewTop = viewBottom;
                }

                this.firstChildOffset = firstViewTop;
                // Fill the gap at the start
                while (this.firstChildOffset > 0 && this.firstIndex > 0) {
                    View view = obtainView(element, --this.firstIndex);
                    if (view == null) {
                        continue;
                    }
                    attachView(view, 0);
                    if (this.horizontal) {
                        int itemSize = view.getMeasuredWidth();
                        this.firstChildOffset -= itemSize;
                        view.layout(this.firstChildOffset, 0, this.firstChildOffset + itemSize, view.getMeasuredHeight());
                    } else {
                        int itemSize = view.getMeasuredHeight();
                        this.firstChildOffset -= itemSize;
                        view.layout(0, this.firstChildOffset, view.getMeasuredWidth(), this.firstChildOffset + itemSize);
                    }
                }
                // Fill the gap at the end
                while (lastViewBottom < width && this.lastIndex < itemCount) {
                    this.lastIndex++;
                    View view = obtainView(element, this.lastIndex);
                    if (view == null) {
                        continue;
                    }
                    attachView(view, -1);
                    int viewBottom;
                    if (this.horizontal) {
                        viewBottom = view.getMeasuredWidth() + lastViewBottom;
                        view.layout(lastViewBottom, 0, viewBottom, view.getMeasuredHeight());
                    } else {
                        viewBottom = view.getMeasuredHeight() + lastViewBottom;
                        view.layout(0, lastViewBottom, view.getMeasuredWidth(), viewBottom);
                    }
                    lastViewBottom = viewBottom;
                }

                this.contentLength = lastViewBottom - this.firstChildOffset;
            }
            // Stores the clamped position that the children now reflect.
            this.scrollPosition = scrollPosition;
        }
    }

    final void handleCommand(ParamMap paramMap) {
        // The command is queued on the view's message queue and runs on the UI thread after the
        // current work.
        post(new ListCommandRunnable(paramMap));
    }

    /**
     * Adds the child without triggering another layout request from inside layout. It then
     * measures the child with at most this view's size, so its measured length along the axis is
     * ready for placement.
     */
    private void attachView(View view, int i) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        addViewInLayout(view, i, layoutParams == null ? this.defaultLayoutParams : layoutParams, true);
        view.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.AT_MOST));
    }

    /**
     * Finds the combined position whose span covers a pixel offset and can store where that child
     * starts. With a 50-pixel header and items of 100, offset 180 passes the header (50) and item
     * 0 (ending at 150), stops in item 1 (ending at 250), sets firstChildOffset to 150 - 180 =
     * -30, and returns 2.
     */
    private int indexForOffset(int scroll, boolean setFirstOffset) {
        ListElement element = (ListElement)this.model;
        if (element == null) {
            return 0;
        }
        GuiViewer guiViewer = element.getPage();
        if (guiViewer == null) {
            return 0;
        }
        int offsetStart = element.hasHeaderSub() ? 1 : 0;

        synchronized (element.getItems()) {
            List<ControlState> items = element.getItems();
            // Starts with the header size when the list has a header.
            int itemsHeight = 0;
            if (offsetStart != 0) {
                Subpage headerSubpage = guiViewer.getModule(element.getHeaderSub());
                if (headerSubpage != null) {
                    itemsHeight = (guiViewer.scaleInt(this.horizontal ? headerSubpage.getFrame().width() : headerSubpage.getFrame().height()));
                    if (scroll < itemsHeight) {
                        if (setFirstOffset) this.firstChildOffset = -scroll;
                        return 0;
                    }
                }
            }
            int currItem = -1;
            // Walk the items until their accumulated size passes the offset
            while (++currItem < items.size()) {
                Element child = items.get(currItem).getOwner();
                // Items with no owner count as zero length.
                int childSize = (child != null) ? guiViewer.scaleInt(this.horizontal ? child.getFrame().width() : child.getFrame().height()) : 0;
                itemsHeight += childSize;
                if (itemsHeight > scroll) {
                    if (setFirstOffset) this.firstChildOffset = (itemsHeight - childSize) - scroll;
                    break;
                }
            }
            // When the offset is past every item, currItem equals the item count. The result is
            // then the footer position, or one past the end, and firstChildOffset is left as it
            // was.
            return offsetStart + currItem;
        }
    }

    /**
     * Sums the pixel lengths of combined positions from start to end, inclusive, after clamping
     * both to the list. A reversed range shrinks to the start position alone. With header 50,
     * three items of 100 and footer 40, rangeSize(0, 4) = 390 and rangeSize(2, 3) covers items 1
     * and 2, which is 200.
     */
    private int rangeSize(int itemIndexStart, int itemIndexEnd) {
        ListElement element = (ListElement)this.model;
        if (element == null) {
            return 0;
        }
        GuiViewer guiViewer = element.getPage();
        if (guiViewer == null) {
            return 0;
        }
        List<ControlState> items = element.getItems();
        boolean offsetStart = element.hasHeaderSub();
        int count = items.size() + (offsetStart ? 1 : 0) + (element.hasFooterSub() ? 1 : 0);
        if (count == 0) {
            return 0;
        }
        int rangeSize = 0;
        int indexEnd = Math.max(0, Math.min(itemIndexEnd, count - 1));
        int indexStart = Math.max(0, Math.min(itemIndexStart, count - 1));
        if (indexEnd < indexStart) {
            indexEnd = indexStart;
        }
        // The footer counts only when the range ends at the last position. That end is then moved
        // back onto the items.
        if (element.hasFooterSub() && indexEnd == count - 1) { // Footer included in range
            Element footerSubpage = guiViewer.getModule(element.getFooterSub());
            if (footerSubpage != null) {
                rangeSize = (guiViewer.scaleInt(this.horizontal ? footerSubpage.getFrame().width() : footerSubpage.getFrame().height()));
            }
            indexEnd--;
        }
        // Shifts combined positions down to item indices. The header's length is added only when
        // the range starts at 0.
        if (element.hasHeaderSub()) {  // Header included in range
            if (indexStart == 0) {
                Subpage headerSubpage = guiViewer.getModule(element.getHeaderSub());
                if (headerSubpage != null) {
                    rangeSize += (guiViewer.scaleInt(this.horizontal ? headerSubpage.getFrame().width() : headerSubpage.getFrame().height()));
                }
            } else {
                indexStart--;
            }
            indexEnd--;
        }
        while (indexStart <= indexEnd) {
            Element child = items.get(indexStart++).getOwner();
            if (child != null) {
                rangeSize += (guiViewer.scaleInt(this.horizontal ? child.getFrame().width() : child.getFrame().height()));
            }
        }
        return rangeSize;
    }

    protected boolean needsDrawing() {
        return true;
    }

    /**
     * Builds or reuses the view for one combined position. With a header, position 0 is the header
     * and the footer sits at item count + 1. Returns null when the subpage does not exist, after
     * logging a warning through the script engine if script injection is enabled.
     */
    private View obtainView(ListElement listElement, int childIndex) {
        GuiViewer guiViewer = listElement.getPage();
        List<ControlState> items = listElement.getItems();
        int offset = listElement.hasHeaderSub() ? 1 : 0;
        boolean isHeaderItem = offset != 0 && childIndex == 0;
        boolean isFooterItem = false;
        if (!isHeaderItem && listElement.hasFooterSub()) {
            int footerPosition = items.size() + offset;
            if (childIndex == footerPosition) {
                isFooterItem = true;
            }
        }
        Subpage subpage = null;
        ControlState nextState = null;
        if (isHeaderItem) {
            subpage = guiViewer.getModule(listElement.getHeaderSub());
        } else if (!isFooterItem) {
            nextState = items.get(childIndex - offset);
            subpage = nextState.getOwner();
        } else {
            subpage = guiViewer.getModule(listElement.getFooterSub());
        }
        if (subpage == null) {
            if (guiViewer.getInjectScriptEnabled()) {
                CommandBridge scriptEngine = guiViewer.getScriptEngine();
                if (scriptEngine != null) {
                    scriptEngine.executeScript(String.format("CF.log(\"Warning: %s of list %s does not exist\")"
                        , String.format("subpage '%s'", isHeaderItem ? listElement.getHeaderSub() : isFooterItem ? listElement.getFooterSub() : listElement.getContentSub())
                        , listElement.getJoinName()));
                }
            }
            return null;
        }
        int index = subpage.getIndex();
        // Reuse is keyed by subpage index, so a reused view always comes from the same subpage.
        PageView view = (PageView) pollRecycledView(index);

        if (view == null) {
            view = new PageView(getContext(), subpage);
            view.setTag(new ChildTag(nextState, index, isHeaderItem));
        } else {
            ChildTag tag = (ChildTag) view.getTag();
            tag.state = nextState;
            tag.header = isHeaderItem;
        }
        // Header and footer views are reset to plain pages. Item views are bound to their item
        // through its item index.
        if (isHeaderItem || isFooterItem) {
            view.resetPage();
        } else {
            view.showSubpage(listElement, childIndex - offset);
        }
        return view;
    }

    /**
     * Returns null when no queue exists for that subpage, or when the queue is empty, since poll
     * returns null on an empty queue.
     */
    private View pollRecycledView(int index) {
        Queue<View> recycledChildren = this.recycledViews.get(Integer.valueOf(index));
        if (recycledChildren == null) {
            return null;
        }
        return recycledChildren.poll();
    }

    /**
     * Every child must carry a ChildTag. The view is unbound from its item with showSubpage(null,
     * -1) before it is queued.
     */
    private void recycleView(View view) {
        int index = ((ChildTag) view.getTag()).index;
        Queue<View> recycledChildren = this.recycledViews.get(Integer.valueOf(index));
        if (recycledChildren == null) {
            recycledChildren = new LinkedList<View>();
            this.recycledViews.put(Integer.valueOf(index), recycledChildren);
        }
        ((PageView) view).showSubpage(null, -1);
        recycledChildren.offer(view);
    }

    /**
     * Velocity is negated because a finger moving toward the end scrolls content back toward the
     * start. The fling is bounded to 0..scrollRange minus the view size. requestLayout starts the
     * updateScroll passes that follow the fling.
     */
    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (this.horizontal) {
            this.scroller.fling(this.scrollPosition, 0, (int) (-velocityX), 0, 0, this.scrollRange - getWidth(), 0, 0);
        } else {
            this.scroller.fling(0, this.scrollPosition, 0, (int) (-velocityY), 0, 0, 0, this.scrollRange - getHeight());
        }
        requestLayout();
        return true;
    }

    /**
     * A new touch stops any running fling or animated scroll and ends its session.
     */
    protected boolean onDown(MotionEvent e) {
        stopScroll();
        return true;
    }
}
