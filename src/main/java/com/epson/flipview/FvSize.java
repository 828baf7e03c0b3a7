/*
 * Mutable pair of float width and height, defaulting to 0 by 0, with copy construction and setters
 * that overwrite one or both values.
 */
package com.epson.flipview;

public class FvSize {
    private float mWidth;
    private float mHeight;

    public FvSize() {
        mWidth = 0;
        mHeight = 0;
    }

    public FvSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Copies the values, so later changes to s do not affect this size; s must not be null.
     */
    public FvSize(FvSize s) {
        mWidth = s.width();
        mHeight = s.height();
    }

    public float width() {
        return mWidth;
    }

    public float height() {
        return mHeight;
    }

    public void set(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void set(FvSize s) {
        mWidth = s.width();
        mHeight = s.height();
    }

    public void setWidth(float w) {
        mWidth = w;
    }

    public void setHeight(float h) {
        mHeight = h;
    }
}
