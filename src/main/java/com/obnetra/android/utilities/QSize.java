package com.obnetra.android.utilities;

/**
 * A width and height in pixels.
 */
public class QSize {

    public int mWidth;

    public int mHeight;

    public QSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
