/*
 * Pixel-space point built on FvPoint's coordinates, adding value equality, a matching hash and a
 * PxPoint label.
 */
package com.epson.flipview;

public class FvPxPoint extends FvPoint {

    public FvPxPoint() {
    }

    public FvPxPoint(float x, float y) {
        super(x, y);
    }

    public FvPxPoint(FvPxPoint pt) {
        super(pt);
    }

    public FvPxPoint(FvPoint pt) {
        super(pt);
    }

    public String toString() {
        return "PxPoint(" + x() + ", " + y() + ")";
    }

    /**
     * Only an FvPxPoint can match; float == treats 0.0 and -0.0 as equal and NaN as unequal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof FvPxPoint)) {
            return false;
        }
        FvPxPoint po = (FvPxPoint) obj;
        return (x() == po.x() && y() == po.y());
    }

    public int hashCode() {
        // Adding 0.0f maps -0.0f to 0.0f so the hash agrees with == in equals.
        return 31 * Float.floatToIntBits(x() + 0.0f) + Float.floatToIntBits(y() + 0.0f);
    }
}
