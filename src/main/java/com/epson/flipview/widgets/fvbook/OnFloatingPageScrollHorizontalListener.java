package com.epson.flipview.widgets.fvbook;

import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;

/**
 * This is the horizontal-only counterpart of OnFloatingPageScrollListener. Each callback carries
 * only the X distance or velocity.
 */
interface OnFloatingPageScrollHorizontalListener {

    /**
     * @param event1 first down motion event.
     * @param event2 second move motion event.
     * @param distanceX distance x value.
     */
    boolean onFloatingPageScrollHorizontal(FvWidget view,
                                       FvMotionEvent event1, FvMotionEvent event2, float distanceX);

    boolean onFloatingPageScrollHorizontalEnd(FvWidget paramView,
                                               FvMotionEvent paramFvMotionEvent1, FvMotionEvent paramFvMotionEvent2);

    /**
     * The fling end callback also passes the horizontal velocity vx.
     */
    boolean onFloatingPageScrollHorizontalEndFling(FvWidget paramView,
                                               FvMotionEvent paramFvMotionEvent1, FvMotionEvent paramFvMotionEvent2, float vx);
}
