/*
 * Full-screen black container that shows page containers inside a clipping layer and places a
 * centred HUD on top. setContentSize must come before showView, because showView sizes pages from
 * contentSize. showView with a transition adds the new page as pending, lays it out, and plays the
 * reversed hide of the current page together with the show of the new one. When that set ends,
 * onAnimationEnd discards the old page and promotes the pending one. Without a transition the page
 * replaces the current one at once. onMeasure and onLayout place the clip layer by the alignment
 * and give pages a frame in model units.
 */
package com.braririx.iviewercore.display;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.InfoHUDView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.view.PageContainer;

import java.util.ArrayList;
import java.util.List;

public class TransitionContainer extends ViewGroup implements Animator.AnimatorListener {
    /**
     * Filled in by onMeasure from the measure specs or, when those give zero, from the parent's
     * current size.
     */
    protected final Size viewSize = new Size();

    /**
     * Clip layer size in pixels. It is null until setContentSize runs, and showView reads it.
     */
    protected Size contentSize;

    protected PageFlipController.ScaleType alignment;

    private final View hudView;

    private ClipLayer clipLayer;

    /**
     * Page on screen now; replaced when the show animation ends.
     */
    private PageContainer currentView;

    /**
     * Page being animated in; only one can be pending, and an earlier one is discarded first.
     */
    private PageContainer pendingView;

    public TransitionContainer(Context context, PageFlipController.ScaleType alignment) {
        super(context);
        this.alignment = alignment;
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        clipLayer = new ClipLayer(context);
        clipLayer.setClipChildren(true);
        // Children draw in order, so the HUD added next is drawn above the pages. Clipping keeps
        // slides inside the content area.
        addView(clipLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hudView = new InfoHUDView(context);
        hudView.setMinimumWidth(250);
        hudView.setMinimumHeight(50);
        hudView.setVisibility(View.INVISIBLE);
        addView(hudView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The scale is forwarded to the clip layer, and onLayout divides by it to get page frames in
     * model units.
     */
    public void setContentSize(Size size, float scale) {
        contentSize = size;
        clipLayer.setSize(size, scale);
    }

    // animation cancelled
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    // animation ended: the pending view replaces the current one
    @Override
    public void onAnimationEnd(Animator animation) {
        // Called once the show set ends, cancelled or not: the old page is destroyed, the pending
        // page becomes current, and syncViews runs on it.
        if (pendingView != null) {
            if (currentView != null) {
                discard(currentView);
            }
            currentView = pendingView;
            pendingView = null;
            currentView.syncViews();
        }
    }

    // animation started
    @Override
    public void onAnimationStart(Animator animation) {

    }

    // animation repeated
    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing is placed until both the view size and content size are known. Offsets go
        // negative when content is larger than the view.
        if ((viewSize.width != 0) && (viewSize.height != 0) && (contentSize != null)) {
            int x = 0;
            int y = 0;
            switch (alignment) {
                case TOP_LEFT:
                    x = 0;
                    y = 0;
                    break;
                case TOP_CENTER:
                    x = (viewSize.width - contentSize.width) / 2;
                    y = 0;
                    break;
                case TOP_RIGHT:
                    x = viewSize.width - contentSize.width;
                    y = 0;
                    break;
                case BOTTOM_LEFT:
                    x = 0;
                    y = viewSize.height - contentSize.height;
                    break;
                case BOTTOM_CENTER:
                    x = (viewSize.width - contentSize.width) / 2;
                    y = viewSize.height - contentSize.height;
                    break;
                case BOTTOM_RIGHT:
                    x = viewSize.width - contentSize.width;
                    y = viewSize.height - contentSize.height;
                    break;
                default:
                    // Centre is the default. Example: view 1080x1920 and content 1080x1440 give x
                    // 0 and y 240.
                    x = (viewSize.width - contentSize.width) / 2;
                    y = (viewSize.height - contentSize.height) / 2;
                    break;
            }

            int w = x + contentSize.width;
            int h = y + contentSize.height;
            clipLayer.layout(x, y, w, h);
            // The page frame is the content size in model units. Example: content 1080 wide at
            // scale 1.5 gives a frame 720 wide.
            Rect frame = new Rect(0, 0, Math.round(contentSize.width / clipLayer.scale), Math.round(contentSize.height / clipLayer.scale));
            if (currentView != null) {
                currentView.getModel().setFrame(frame);
            }
            if (pendingView != null) {
                pendingView.getModel().setFrame(frame);
            }
        }
        // The HUD is centred on the container using the size measured in onMeasure.
        if (hudView != null) {
            int width = hudView.getMeasuredWidth();
            int height = hudView.getMeasuredHeight();
            l = (getMeasuredWidth() - width) / 2;
            t = (getMeasuredHeight() - height) / 2;
            hudView.layout(l, t, l + width, t + height);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // An UNSPECIFIED mode keeps the previous size rather than taking the spec's value.
        if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
            this.viewSize.width = MeasureSpec.getSize(widthSpec);
        }
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            this.viewSize.height = MeasureSpec.getSize(heightSpec);
        }
        if (viewSize.width == 0 || viewSize.height == 0) {
            View parent = (View) getParent();
            if (parent != null) {
                this.viewSize.width = parent.getWidth();
                this.viewSize.height = parent.getHeight();
            }
        }
        measureChildren(widthSpec, heightSpec);
        if (hudView != null) {
            // The HUD may grow up to the container size but no larger.
            hudView.measure(
                    MeasureSpec.makeMeasureSpec(viewSize.width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(viewSize.height, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(viewSize.width, viewSize.height);
    }

    public void showView(PageContainer container, Transition transition) {
        // A null transition skips the animated path and goes straight to the direct replacement
        // below.
        if (transition != null)
            try {
                if (pendingView != null) {
                    discard(pendingView);
                }
                pendingView = container;
                // Added at index 0, beneath the current page, and invisible until the show
                // animator's listener makes it visible.
                container.setVisibility(View.INVISIBLE);
                clipLayer.addView(container, 0, new ViewGroup.LayoutParams(contentSize.width, contentSize.height));
                // A synchronous measure and layout sets the new page's frame before the animators
                // read element state.
                forceLayout();
                measure(
                        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
                List<Animator> list = new ArrayList<>(2);
                if (currentView != null) {
                    currentView.clearAnimation();
                    // The current page leaves by the reversed transition, so it moves out toward
                    // the edge the new page arrives from.
                    list.add(transition.reverse().createHideAnimator(currentView));
                }
                list.add(transition.createShowAnimator(clipLayer, container));
                AnimatorSet animator = new AnimatorSet();
                animator.playTogether(list);
                animator.addListener(this);
                animator.start();
                return;
            } catch (Exception e) {
                // If anything above throws, a container that was already added is taken back out
                // of the clip layer before the code below runs.
                if (container.getParent() != null) {
                    clipLayer.removeView(container);
                }
            }
        // Without a transition, or after a failure above, any current and pending pages are
        // discarded and the given container is added as current.
        if (currentView != null) {
            discard(currentView);
            currentView = null;
        }
        if (pendingView != null) {
            discard(pendingView);
            pendingView = null;
        }
        currentView = container;
        clipLayer.addView(container, 0, new ViewGroup.LayoutParams(contentSize.width, contentSize.height));
    }

    // Takes a page view off the screen for good
    private void discard(PageContainer view) {
        // Clears the animation first, then detaches the view and calls destroy, so the page cannot
        // be shown again.
        view.clearAnimation();
        clipLayer.removeView(view);
        view.destroy();
    }

    /**
     * Holds the pages and sizes itself from the content size; its scale is read by the outer class
     * when framing pages.
     */
    private static class ClipLayer extends ViewGroup {
        private Size size;

        private float scale;

        public ClipLayer(Context context) {
            super(context);
        }

        public void setSize(Size size, float scale) {
            this.size = size;
            this.scale = scale;
            requestLayout();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int count = getChildCount();
            for (int i = 0; i < count; ++i) {
                // Every page fills the whole layer.
                getChildAt(i).layout(0, 0, r - l, b - t);
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            measureChildren(widthSpec, heightSpec);
            // Before setSize is called the layer measures as 0x0.
            if (size == null) {
                setMeasuredDimension(0, 0);
            } else {
                setMeasuredDimension(size.width, size.height);
            }
        }
    }
}
