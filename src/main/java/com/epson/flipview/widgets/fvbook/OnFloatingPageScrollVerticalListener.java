package com.epson.flipview.widgets.fvbook;

import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;

/**
 * This is the vertical-only counterpart of OnFloatingPageScrollListener. Each callback carries
 * only the Y distance or velocity.
 */
interface OnFloatingPageScrollVerticalListener {

    /**
     * @param event1 first down motion event.
     * @param event2 second move motion event.
     * @param distanceY distance y value.
     */
    boolean onFloatingPageScrollVertical(FvWidget view,
                                       FvMotionEvent event1, FvMotionEvent event2, float distanceY);

    boolean onFloatingPageScrollVerticalEnd(FvWidget paramView,
                                               FvMotionEvent paramFvMotionEvent1, FvMotionEvent paramFvMotionEvent2);

    /**
     * The fling end callback also passes the vertical velocity vy.
     */
    boolean onFloatingPageScrollVerticalEndFling(FvWidget paramView,
                                               FvMotionEvent paramFvMotionEvent1, FvMotionEvent paramFvMotionEvent2, float vy);
}
