/*
 * Immutable width and height, set once in the constructor; no check rejects zero or negative
 * sizes.
 */
package com.zenvano.max.mediation.library;

/**
 * A banner size in dp.
 */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
