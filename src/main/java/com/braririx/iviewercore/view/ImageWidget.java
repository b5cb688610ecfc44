/*
 * Shows a bitmap loaded from the model's URL and scaled to the view's frame, with a spinner while
 * a download is pending and an optional timed re-download. Drawing drives loading: onDraw calls
 * updateBitmap whenever no bitmap is held and loadFailed is clear. A miss there sets loadFailed so
 * drawing stops retrying, and onImageLoaded clears it and decodes once the matching download
 * arrives. RefreshTask reposts itself every refresh interval; scheduleRefresh starts it on attach,
 * and cancelRefresh removes it on detach, on a model change or on an empty URL. A frame change
 * either stretches the old bitmap for a temporary frame or drops it so it is rescaled.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.managers.AssetsCache;
import com.braririx.iviewercore.util.BitmapScaler;
import com.braririx.iviewercore.util.NumberParser;

import java.io.FileInputStream;

/**
 * Shows the file from the url.
 */
public final class ImageWidget extends ModelView {

    /**
     * Periodic re-download for http and https URLs. Each run reposts itself, so the loop stops
     * only when a guard returns early or the callbacks are removed.
     */
    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            final com.braririx.iviewercore.element.ImageWidget model = (com.braririx.iviewercore.element.ImageWidget) ImageWidget.this.model;
            // A hidden view, or one with a hidden parent, skips this run and does not reschedule.
            if (model == null || ImageWidget.this.getVisibility() != View.VISIBLE) {
                return;
            }

            android.view.ViewParent parent = ImageWidget.this.getParent();
            if (parent == null || ((android.view.View) parent).getVisibility() != View.VISIBLE) {
                return;
            }

            // Only updates if http:// or https:// url
            String url = model.getUrl();
            if (url == null) {
                return;
            }

            if (!NumberParser.startsWith(url, "http://")) {
                if (!NumberParser.startsWith(url, "https://")) {
                    return;
                }
            }

            com.braririx.iviewercore.element.GuiViewer page = model.getPage();
            if (page == null) {
                return;
            }

            // Remove cached data for cacheable models
            if (model.isCacheable()) {
                page.getAssetsCache().removeCachedDataWithSourcePath(url);
                // Evict the cached bitmap
                page.evictBitmap(url);
            }

            // Enqueue image download
            final String targetPath = page.resolveUrl(url);
            page.getAssetsCache().enqueueDownload(url, targetPath, true, !model.isCacheable(), NumberParser.sanitizeExtension(url), null,
                    com.braririx.iviewercore.managers.AssetsCache.Companion.getPRIORITY_NORMAL(), 0,
                    com.braririx.iviewercore.managers.AssetsCache.Companion.getASSET_IMAGE(), model.getPropertyMap(), model.getHttpHeaders());
            // Marking the load as failed keeps onDraw from calling updateBitmap while the download
            // runs; onImageLoaded clears the flag when the matching entry arrives.
            loadFailed = true;
            loadImage();

            // Reschedule a refresh task
            postDelayed(this, model.getRefreshInterval());
        }

    }

    /**
     * Bitmap scaled to the current frame; null makes onDraw try to load it.
     */
    private Bitmap cachedBitmap;

    /**
     * Indicates whether a spinning animation has been started.
     */
    private boolean spinning;
    private com.braririx.iviewercore.util.RotatingDrawable spinner;

    private RefreshTask refreshTask;

    /**
     * Set to true if we can't load the image.
     */
    private volatile boolean loadFailed;

    /**
     * If true, the current bitmap is stretched to the view while resizing.
     */
    private boolean showPlaceholder;

    private boolean loaded;

    public ImageWidget(Context context, com.braririx.iviewercore.element.Element model) {
        super(context, model);
    }

    /**
     * Tries to get the bitmap for the model's URL and scale it to the frame. It waits while the
     * view has no layout, or while its panel is scrolling, as long as the image is not cached.
     */
    private void updateBitmap() {
        final com.braririx.iviewercore.element.ImageWidget model = (com.braririx.iviewercore.element.ImageWidget) this.model;
        if (model == null) {
            return;
        }

        String url = model.getUrl();
        // An empty URL clears everything, including loadFailed, so a later URL loads from scratch.
        if (url == null || url.isEmpty()) {
            cancelRefresh();

            // Drop the image
            cachedBitmap = null;

            loadFailed = false;
            unloadImage();
            return;
        }
        // After a failure, retries wait until onImageLoaded, a value change or a model change
        // clears loadFailed.
        if (loadFailed || !attached) {
            return;
        }

        boolean cached = model.getPage().isImageCached(url);

        // Use a slower path if we haven't been laid out yet.
        boolean slow = (displayProperties == null);

        // Inside a panel, use the slow path only while it scrolls
        if (model.getParentElement() != null) {
            // The panel sits two levels up; when it is found, its scroll state alone decides,
            // replacing the layout check.
            ViewParent parent = getParent();
            if (parent != null) {
                parent = parent.getParent();
            }
            if (parent instanceof PanelView) {
                slow = ((PanelView) parent).isScrolling();
            }
        }
        // The delayed invalidate brings onDraw back in 250 ms, and onDraw calls this method again.
        if (slow && !cached) {
            // Schedule 1/4 second later
            postInvalidateDelayed(250);
        } else {
            Bitmap newBitmap = model.getPage().loadBitmap(url, model.isCacheable(), model, 0, 0);
            if (newBitmap != null) {
                unloadImage();
                stopSpinner();

                if (displayProperties != null) {
                    // A null result from scaling triggers another draw pass, so scaling is
                    // retried.
                    cachedBitmap = BitmapScaler.scaleBitmap(displayProperties.frame, newBitmap, this);
                    if (cachedBitmap == null) {
                        postInvalidate();
                    }
                } else {
                    // Without display properties there is no frame to scale to, so nothing is kept
                    // and the next draw tries again.
                    cachedBitmap = null;
                }
            } else {
                // A miss sets loadFailed so onDraw stops calling this method; the spinner runs
                // only for images that are not yet cached.
                loadFailed = true;
                loadImage();
                if (!cached) {
                    startSpinner();
                }
            }
        }
    }

    /**
     * Starts the spinning animation.
     */
    private void startSpinner() {
        final com.braririx.iviewercore.element.ImageWidget model = (com.braririx.iviewercore.element.ImageWidget) this.model;

        if (!spinning && model != null && model.showsDownloadIndicator()) {
            spinning = true;
            // The spinner is built and centered only once: a 200x100 frame with a 48x48 spinner
            // gives bounds 76,26 to 124,74. Later frame changes do not move it.
            if (spinner == null) {
                spinner = new com.braririx.iviewercore.util.RotatingDrawable(getResources(), com.braririx.iviewercore.DrawableIds.spinner_blue_glow, 2000);
                spinner.setCallback(this);
                final int w = spinner.getIntrinsicWidth();
                final int h = spinner.getIntrinsicHeight();
                final int x = (displayProperties.frame.width() - w) / 2;
                final int y = (displayProperties.frame.height() - h) / 2;
                spinner.setBounds(x, y, x + w, y + h);
                spinner.setVisible(true, false);
            }
            // While detached, spinning stays true, and onAttachedToWindow starts the animation
            // later.
            if (attached) {
                spinner.start();
            }
        }
    }

    private void scheduleRefresh() {
        final com.braririx.iviewercore.element.ImageWidget model = (com.braririx.iviewercore.element.ImageWidget) this.model;
        if (!attached || model == null) {
            return;
        }

        final long refreshInterval = model.getRefreshInterval();
        if (refreshInterval == 0) {
            return;
        }

        if (refreshTask == null) {
            refreshTask = new RefreshTask();
        } else {
            // A single task instance is reused; removing it first leaves at most one pending post
            // from this method.
            removeCallbacks(refreshTask);
        }

        // Schedule new
        postDelayed(refreshTask, refreshInterval);
    }

    /**
     * Stops the spinning animation.
     */
    private void stopSpinner() {
        // spinner is non-null whenever spinning is true, because only startSpinner sets the flag
        // and releaseModel clears it together with the spinner.
        if (spinning) {
            spinning = false;
            spinner.stop();
        }
    }

    private void cancelRefresh() {
        // Abort any scheduled task
        if (attached || isMainThread()) {
            if (refreshTask != null) {
                removeCallbacks(refreshTask);
            }
        }
    }

    @Override
    protected void releaseModel() {
        // Reclaim external resources
        refreshTask = null;

        if (spinner != null) {
            spinning = false;
            // Clearing the callback stops the spinner from invalidating this view after release.
            spinner.setCallback(null);
            spinner = null;
        }
        super.releaseModel();
    }

    @Override
    protected boolean hasThemeImage() {
        return loadFailed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleRefresh();
        loadImage();
        // onDetachedFromWindow stops the animation but leaves spinning set, so it resumes here.
        if (spinning) {
            spinner.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelRefresh();
        if (spinning) {
            spinner.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Element m = this.model;
        if (m == null) {
            return;
        }
        final GuiViewer page = m.getPage();
        if (page == null) {
            return;
        }

        // If the image is no longer valid, drop it.
        if (cachedBitmap != null && cachedBitmap.isRecycled()) {
            cachedBitmap = null;
        }

        if (cachedBitmap == null) {
            // With no bitmap, a running spinner is drawn; otherwise, unless a load has already
            // failed, the draw call itself starts loading.
            if (spinning) {
                if (spinner != null) {
                    spinner.draw(canvas);
                }
            } else if (!loadFailed) {
                updateBitmap();
            }
        } else {
            stopSpinner();

            // A bitmap kept from the previous size is stretched over the whole view; a bitmap
            // scaled to the frame is drawn as it is, at the origin.
            if (showPlaceholder) {
                canvas.drawBitmap(cachedBitmap, new Rect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight()), new Rect(0, 0, getWidth(), getHeight()),
                        page.getDefaultPaint());
            } else {
                canvas.drawBitmap(cachedBitmap, 0, 0, page.getDefaultPaint());
            }
        }

        final Paint p = page.getStrokePaint();
        if (p != null) {
            final Rect r = getDrawFrameCopy();
            // Pulling right and bottom in by one keeps the outline's last row and column inside
            // the view: a 100x50 frame is outlined from 0,0 to 99,49.
            r.right--;
            r.bottom--;
            canvas.drawRect(r, p);
        }
    }

    /**
     * Stops the refresh and the spinner and clears loadFailed before assigning the new model. It
     * then drops the bitmap and requests a redraw, so onDraw loads for the new model;
     * postInvalidate can be called from any thread.
     */
    @Override
    public void setModel(com.braririx.iviewercore.element.Element model) {
        // Clear resources
        unloadImage();
        cancelRefresh();
        stopSpinner();

        // Clear data
        loadFailed = false;

        // Assign model
        super.setModel(model);

        cachedBitmap = null;
        postInvalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the spinner lets its animation invalidations redraw this view.
        return (who == spinner || super.verifyDrawable(who));
    }

    @Override
    protected void onImageLoaded(EventMessage event) {
        final com.braririx.iviewercore.element.ImageWidget model = (com.braririx.iviewercore.element.ImageWidget) this.model;
        if (model == null) {
            return;
        }

        String url = model.getUrl();
        if (url == null) {
            return;
        }

        AssetsCache.CacheEntry asset = (AssetsCache.CacheEntry) event.getData();
        // Downloads for other URLs are ignored.
        if (asset.getSourcePath().equals(url)) {
            loadFailed = false;
            stopSpinner();
            unloadImage();

            GuiViewer page = model.getPage();
            if (page == null) {
                return;
            }

            ElementState displayProperties = this.displayProperties;
            // Without a frame there is nothing to scale to. loadFailed has been cleared, so a
            // later draw that finds no bitmap loads through updateBitmap.
            if (displayProperties == null) {
                return;
            }

            // If model is cacheable, we just load from GuiViewer cache
            if (model.isCacheable()) {
                cachedBitmap = BitmapScaler.scaleBitmap(displayProperties.frame, page.loadBitmap(model.getUrl(), true, model, 0, 0), this);
            } else {
                // Model is not cacheable, decode it directly from the cached file
                try {
                    FileInputStream in = new FileInputStream(page.getAssetsCache().getCachedEntryPath(asset));
                    cachedBitmap = BitmapScaler.scaleBitmap(displayProperties.frame, BitmapFactory.decodeStream(in, null, page.getBitmapOptions()), this);
                    in.close();
                } catch (Exception ignored) {
                    // Produce no drawable if we cannot load the image
                } finally {
                    // If we cannot scale, set value to "" so picture disappears
                    if (cachedBitmap == null) {
                        model.setValue("");
                    }
                }
            }
            if (cachedBitmap != null) {
                loaded = true;
                postInvalidate();
            }
        }
    }

    @Override
    protected boolean onValueChanged(Object source, String value) {
        final com.braririx.iviewercore.element.ImageWidget model = (com.braririx.iviewercore.element.ImageWidget) this.model;
        if (model == null) {
            return false;
        }

        // Models that keep the old picture across a URL change leave cachedBitmap in place until
        // updateBitmap replaces it.
        if (model.clearsOnUrlChange()) {
            cachedBitmap = null;
        }

        unloadImage();
        // Clearing loadFailed lets updateBitmap and later draws try the new value.
        loadFailed = false;

        updateBitmap();
        return true;
    }

    @Override
    protected boolean applyFrame(Rect frame, boolean temporary) {
        // Only a size change is handled here, and then true is returned whatever the base returns.
        if (getWidth() != frame.width() || getHeight() != frame.height()) {
            // A temporary frame keeps the old bitmap and sets showPlaceholder so onDraw stretches
            // it; a final frame drops it so onDraw reloads at the new size.
            if (temporary) { // display temporary image
                showPlaceholder = cachedBitmap != null;
            } else {
                // Image will be resized, so we drop it.
                cachedBitmap = null;
            }
            super.applyFrame(frame, temporary);
            return true;
        }
        return super.applyFrame(frame, temporary);
    }
}
