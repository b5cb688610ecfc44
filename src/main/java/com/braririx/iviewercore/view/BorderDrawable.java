/*
 * Draws a rectangle filled with one color and, optionally, outlined by a border stroke, for use as
 * a view background. All values live in a BorderState: getConstantState hands it out, and
 * newDrawable copies it into fresh drawables. setAlpha rescales the fill's alpha from the
 * unchanged base color into currentColor, which draw, getAlpha and getOpacity read. Geometry uses
 * only the bounds' width and height, with the origin at 0,0.
 */
package com.braririx.iviewercore.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Simple drawable that acts as a colored rectangle with border.
 */

public class BorderDrawable extends Drawable {

    /**
     * State variable reflecting properties bound to this drawable.
     */
    static final class BorderState extends ConstantState {

        /**
         * The color to fill this rectangle.
         */
        int baseColor;

        /**
         * The color to use for the border
         */
        int strokeColor;

        /**
         * Configuration bitmask.
         */
        int changingConfigurations;

        /**
         * Current fill color.
         */
        int currentColor;

        /**
         * The width of the border.
         */
        int width;

        /**
         * Copies every field from the given state; a null argument leaves all values at zero,
         * which means a transparent fill, no border and no stroke color.
         */
        BorderState(BorderState state) {
            if (state != null) {
                baseColor = state.baseColor;
                currentColor = state.currentColor;
                changingConfigurations = state.changingConfigurations;
                width = state.width;
                strokeColor = state.strokeColor;
            }
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigurations;
        }

        @Override
        public Drawable newDrawable() {
            return new BorderDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            // The resources are ignored; the result matches newDrawable().
            return new BorderDrawable(this);
        }
    }

    /**
     * Paint to use use whenever we're drawing.
     */
    private final Paint paint = new Paint();

    /**
     * The drawable properties.
     */
    private BorderState state;

    /**
     * True if we've mutated.
     */
    private boolean mutated;

    /**
     * Starts from an empty state through the private constructor and then fills it in; a setter
     * whose values are all zero leaves the state as it is.
     */
    public BorderDrawable(int color, int width, int strokeColor) {
        this(null);

        setFillColor(color);
        setBorder(width, strokeColor);
    }

    private void setBorder(int width, int strokeColor) {
        if (state.width != width || state.strokeColor != strokeColor) {
            invalidateSelf();
            state.width = width;
            state.strokeColor = strokeColor;
        }
    }

    public void setFillColor(int color) {
        // Resets both baseColor and currentColor, so any alpha applied earlier through setAlpha is
        // discarded; the currentColor check catches a color equal to the base that was dimmed.
        if (state.baseColor != color || state.currentColor != color) {
            invalidateSelf();
            state.currentColor = color;
            state.baseColor = color;
        }
    }

    private BorderDrawable(BorderState state) {
        super();
        // Always works on a copy, so drawables built from one constant state do not share mutable
        // fields.
        this.state = new BorderState(state);
    }

    @Override
    public void draw(Canvas canvas) {

        final Rect bounds = getBounds();
        final int width = state.width;

        int color = state.currentColor;
        // The fill is skipped when its alpha byte is zero. With a border of width w the fill is
        // inset by w on every side, e.g. 100x40 bounds and w=4 give the rectangle 4,4 to 96,36.
        if (color >>> 24 != 0) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            if (width == 0) {
                canvas.drawRect(bounds, paint);
            } else {
                canvas.drawRect(width, width, bounds.width() - width, bounds.height() - width, paint);
            }
        }
        if (width > 0 && state.strokeColor != 0) {
            paint.setColor(state.strokeColor);
            paint.setStrokeWidth(width);
            paint.setStyle(Paint.Style.STROKE);

            // A stroke is centered on its path, so offsetting by half the width puts it flush with
            // the outer edge: w=4 puts the path at 2, and the stroke covers 0 to 4, meeting the
            // inset fill.
            float w2 = (float) width / 2;
            canvas.drawRect(w2, w2, bounds.width() - w2, bounds.height() - w2, paint);
        }
    }

    @Override
    public int getAlpha() {
        return state.currentColor >>> 24;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigurations;
    }

    @Override
    public ConstantState getConstantState() {
        // Records the current configuration mask, then returns the live state object itself, not a
        // copy.
        state.changingConfigurations = getChangingConfigurations();
        return state;
    }

    @Override
    public int getIntrinsicHeight() {
        // Reports the current bounds as the intrinsic size, so layout sees whatever size setBounds
        // last gave.
        Rect bounds = getBounds();
        if (bounds != null) {
            return bounds.height();
        }
        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        Rect bounds = getBounds();
        if (bounds != null) {
            return bounds.width();
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        // Opacity follows only the fill's alpha byte: 0 is transparent, 255 is opaque and anything
        // else is translucent.
        final int alpha = state.currentColor >>> 24;
        switch (alpha) {
        case 0:
            return PixelFormat.TRANSPARENT;
        case 255:
            return PixelFormat.OPAQUE;
        default:
            return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    public Drawable mutate() {
        // Copies the state once, and only if the base mutate returns this drawable, so the object
        // handed out by getConstantState keeps its values when this one changes afterwards.
        if (!mutated && super.mutate() == this) {
            state = new BorderState(state);
            mutated = true;
        }

        return this;
    }

    @Override
    public void setAlpha(int alpha) {
        final BorderState s = state;
        final int base = s.baseColor;

        int prevAlpha = s.currentColor;
        // Keeps the RGB of baseColor and scales its alpha by alpha/256, after mapping 255 to 256
        // with alpha + (alpha >> 7). Base alpha 255 with alpha 128 gives 255*129 >> 8 = 128, and
        // with alpha 255 it gives 255*256 >> 8 = 255.
        s.currentColor = ((base << 8) >>> 8)
                | ((base >>> 24) * (alpha + (alpha >> 7)) >> 8) << 24;
        if (prevAlpha != s.currentColor) {
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Do nothing.
    }

}
