package com.epson.pocketdocument.utilities;

import android.content.Context;
import android.util.DisplayMetrics;

/** sp と dp の換算 */
public class PointConverter {
    private PointConverter() {
    }

    /** sp as dp at the current font scale, e.g. 20 sp is 24 dp at font scale 1.2. */
    public static float spToDp(Context context, float sp) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return sp * metrics.scaledDensity / metrics.density;
    }
}
