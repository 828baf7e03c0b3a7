package com.epson.flipview.widgets.fvbook;

import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;

/**
 * Scroll callbacks on a floating page that carry both axes. Each callback returns a boolean
 * result.
 */
interface OnFloatingPageScrollListener {

    /**
     * @param event1 first down motion event.
     * @param event2 second move motion event.
     * @param distanceX distance x value.
     * @param distanceY distance y value.
     */
    boolean onFloatingPageScroll(FvWidget view,
                                       FvMotionEvent event1, FvMotionEvent event2, float distanceX, float distanceY);

    boolean onFloatingPageScrollEnd(FvWidget paramView,
                                               FvMotionEvent paramFvMotionEvent1, FvMotionEvent paramFvMotionEvent2);

    /**
     * The fling end callback also passes the velocities vx and vy.
     */
    boolean onFloatingPageScrollEndFling(FvWidget paramView,
                                               FvMotionEvent paramFvMotionEvent1, FvMotionEvent paramFvMotionEvent2, float vx, float vy);
}
