/*
 * Pixel-space size built on FvSize's width and height, adding value equality, a matching hash and
 * a PxSize label.
 */
package com.epson.flipview;

public class FvPxSize extends FvSize {

    public FvPxSize() {
    }

    public FvPxSize(float width, float height) {
        super(width, height);
    }

    public FvPxSize(FvPxSize s) {
        super(s);
    }

    public FvPxSize(FvSize s) {
        super(s);
    }

    public String toString() {
        return "PxSize(" + width() + ", " + height() + ")";
    }

    /**
     * A plain FvSize never matches, and float == makes NaN sizes unequal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof FvPxSize)) {
            return false;
        }
        FvPxSize s = (FvPxSize) obj;
        return (width() == s.width() && height() == s.height());
    }

    /**
     * Adding +0.0f folds -0.0f into 0.0f, so the hash matches the == test in equals.
     */
    public int hashCode() {
        return 31 * Float.floatToIntBits(width() + 0.0f) + Float.floatToIntBits(height() + 0.0f);
    }
}
