package com.braririx.iviewercore.util;

/**
 * A text shadow as a theme's text-shadow gives it: colour, offsets and blur radius.
 */
public class TextShadow {
    public final int color;
    public final float dx;
    public final float dy;
    public final float radius;

    public TextShadow(int color, float dx, float dy, float radius) {
        this.color = color;
        this.dx = dx;
        this.dy = dy;
        this.radius = radius;
    }
}
