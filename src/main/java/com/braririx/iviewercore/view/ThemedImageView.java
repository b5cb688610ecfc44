/*
 * Draws an element from two styles that setTheme looks up by the theme's name. The base style's
 * bitmap is stretched over the whole view. When the model has a nonzero join number, the overlay
 * style's bitmap is also drawn, clipped to the fraction given by the model's value across
 * 0..65535. Image-load events are checked against the overlay style first and the base style
 * second.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.managers.AssetsCache;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementStyle;
import com.braririx.iviewercore.element.GaugeWidget;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.util.ValueUtils;

public class ThemedImageView extends ModelView {
    /**
     * Resolved in setTheme with index 1, while baseTheme uses index 0; both stay null without a
     * model or theme.
     */
    private ElementStyle overlayTheme;
    private ElementStyle baseTheme;

    public ThemedImageView(Context context, Element model) {
        super(context, model);
    }

    @Override
    protected void onImageLoaded(EventMessage message) {
        if (getTheme() == null)
            return;

        AssetsCache.CacheEntry entry = (AssetsCache.CacheEntry) message.getData();
        String filename = entry.getSourcePath();
        // The base style is checked only when the overlay did not match the loaded file.
        if (!invalidateIfThemeImage(filename, overlayTheme))
            invalidateIfThemeImage(filename, baseTheme);
    }

    @Override
    protected boolean hasThemeImage() {
        // Reports a pending image when either style names a background image that
        // loadBackgroundImage does not yet return; otherwise the superclass decides.
        Element m = model;
        ElementStyle theme = overlayTheme;
        if (theme != null) {
            String path = theme.getBackgroundImage();
            if (path != null && theme.loadBackgroundImage(m) == null)
                return true;
        }

        theme = baseTheme;
        if (theme != null) {
            // The theme has an image path but no bitmap is available yet
            // from the assets cache
            String path = theme.getBackgroundImage();
            if (path != null && theme.loadBackgroundImage(m) == null)
                return true;
        }

        return super.hasThemeImage();
    }

    protected boolean hasClipProgress() {
        // A nonzero join number turns on the clipped overlay drawing.
        return model != null && model.getJoinNumber() != 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Element m = model;
        // With no model, or with neither style resolved, nothing is drawn.
        if (m == null || (overlayTheme == null && baseTheme == null))
            return;

        GuiViewer viewer = m.getPage();
        if (viewer == null)
            return;

        Rect layoutFrame = displayProperties.frame;
        Rect drawFrame = getDrawFrameCopy();
        Rect sourceRect = new Rect();

        Paint defaultPaint = m.getPage().getDefaultPaint();

        ElementStyle theme = baseTheme;
        if (theme != null) {
            Bitmap bitmap = theme.loadBackgroundImage(m);
            if (bitmap != null) {
                sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The whole base bitmap is stretched over the local frame.
                canvas.drawBitmap(bitmap, sourceRect, drawFrame, defaultPaint);
            }
        }

        theme = overlayTheme;
        if (theme != null && hasClipProgress()) {
            Bitmap bitmap = theme.loadBackgroundImage(m);
            if (bitmap != null) {
                // Framed images will clip instead of stretch
                GaugeWidget gauge = (GaugeWidget) m;

                // The value is scaled by 65535: 32768 gives about 0.5.
                float percent = (float) ValueUtils.toNumber(m.getValue()) / 65535.f;
                boolean reverse = gauge.isInverted();

                // Clip the foreground image to the part matching the current value
                if (gauge.isLandscape()) {
                    // Landscape: a width of 200 at 0.5 gives right = 100, capped at the width.
                    // Reverse moves the strip to the right edge, here 100..200.
                    drawFrame.right = (int) Math.min(Math.floor(layoutFrame.width() * percent),
                            layoutFrame.width());
                    if (reverse)
                        drawFrame.offset(layoutFrame.width() - drawFrame.width(), 0);
                } else {
                    // Portrait: a height of 80 at 0.25 gives bottom = 20; when not reversed it is
                    // shifted to 60..80, so the fill grows from the bottom.
                    drawFrame.bottom = (int) Math.min(Math.floor(layoutFrame.height() * percent),
                            layoutFrame.height());
                    if (!reverse)
                        drawFrame.offset(0, layoutFrame.height() - drawFrame.height());
                }

                canvas.save();
                canvas.clipRect(drawFrame);

                sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The full bitmap is drawn over the full frame and the clip shows only part of it,
                // so the image is cut off instead of squeezed.
                drawFrame.set(0, 0, layoutFrame.width(), layoutFrame.height());
                canvas.drawBitmap(bitmap, sourceRect, drawFrame, defaultPaint);
                canvas.restore();
            }
        }

        Paint strokePaint = viewer.getStrokePaint();
        if (strokePaint != null) {
            // Shrunk by one pixel on each axis so the stroke stays inside the view.
            drawFrame.set(0, 0, drawFrame.width() - 1, drawFrame.height() - 1);
            canvas.drawRect(drawFrame, strokePaint);
        }
    }

    @Override
    public void setTheme(ElementStyle theme) {
        // Cleared before the superclass applies the theme, so a null theme or model leaves no
        // stale styles.
        this.overlayTheme = null;
        this.baseTheme = null;
        super.setTheme(theme);

        Element m = model;
        if (m != null && theme != null) {
            // Look up the overlay and base styles for the current theme
            overlayTheme = m.getPage().getElementStyle(theme.getName(), 1);
            baseTheme = m.getPage().getElementStyle(theme.getName(), 0);

            // Loading runs only after both styles are resolved.
            loadImage();
        }
    }
}
