package com.braririx.iviewercore.util;

/**
 * A width and a height.
 */
public class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size other) {
        this.width = other.width;
        this.height = other.height;
    }
}
