/*
 * Wraps the current, previous and first-down MotionEvent of one gesture with a gesture kind, a
 * tool type and two tracked pointer ids, and answers position, span, focus and time queries over
 * any of the three events. Fingers 0 and 1 are found by the stored pointer ids, and higher finger
 * numbers by counting finger-tool pointers; a pointer that can't be found yields 0 rather than an
 * error. Every position, span and focus query starts from a pixel coordinate taken by
 * getPositionInPixel, and the Fc variants then map it through FvCoordinateUtils.globalFcPointOf
 * and mapFromGlobal for the given widget, falling back to 0 when the widget has no surface view.
 * Span and focus queries need at least two finger-tool pointers in the event.
 */
package com.epson.flipview;

import android.view.MotionEvent;

public class FvMotionEvent {
    /**
     * Gesture kind this event reports; it is stored as given, returned by getEventType and carried
     * over unchanged by getDownEvent.
     */
    public enum EventType {
        FV_MOTION_DOWN,
        FV_MOTION_TAP,
        FV_MOTION_DOUBLE_TAP,
        FV_MOTION_LONG_PRESS,
        FV_MOTION_SHOW_PRESS,
        FV_MOTION_LONG_TAP,
        FV_MOTION_MOVE,
        FV_MOTION_SCROLL,
        FV_MOTION_SCROLL_END,
        FV_MOTION_SCROLL_END_FLING,
        FV_MOTION_SCROLL_HORIZONTAL,
        FV_MOTION_SCROLL_HORIZONTAL_END,
        FV_MOTION_SCROLL_HORIZONTAL_END_FLING,
        FV_MOTION_SCROLL_VERTICAL,
        FV_MOTION_SCROLL_VERTICAL_END,
        FV_MOTION_SCROLL_VERTICAL_END_FLING,
        FV_MOTION_SCALE_BEGIN,
        FV_MOTION_SCALE,
        FV_MOTION_SCALE_END,
        FV_MOTION_UP,
        FV_MOTION_CANCEL,
        FV_MOTION_OUTSIDE,
        FV_MOTION_STYLUS_DOWN,
        FV_MOTION_STYLUS_MOVE,
        FV_MOTION_STYLUS_UP,
        FV_MOTION_ERASER_DOWN,
        FV_MOTION_ERASER_MOVE,
        FV_MOTION_ERASER_UP
    }
    EventType mEventType;
    int mToolType;
    /**
     * Event read by the unprefixed getters (getXInPixel, getEventTime, getScaleSpanInPixel and so
     * on); the span getters also compare against it by identity to choose which axis getters to
     * call.
     */
    MotionEvent mCurrentMotionEvent;
    /**
     * Event read by the Previous* getters; span and focus code recognises it by reference (==),
     * not by content.
     */
    MotionEvent mPreviousMotionEvent;
    /**
     * Event read by the Down* getters and used for all three slots by getDownEvent.
     */
    MotionEvent mDownMotionEvent;
    /**
     * Pointer id that finger number 0 resolves to; if it is MotionEvent.INVALID_POINTER_ID the
     * pointer-index getters return -1 and position lookups find no match and return 0.
     */
    private int mFinger1PointerId;
    /**
     * Pointer id that finger number 1 resolves to, with the same fallback as finger 0.
     */
    private int mFinger2PointerId;

    /**
     * Selects what the shared helpers return: an X or Y coordinate, or for spans the Euclidean
     * length of the X and Y spans; the position helpers return 0 for IS_DISTANCE.
     */
    private enum targetDirection{
        IS_X, IS_Y, IS_DISTANCE
    }

    /**
     * Stores the given references and ids as they are; nothing is validated here, so later queries
     * are where a missing pointer turns into 0 or -1.
     */
    public FvMotionEvent(EventType eventType, int toolType, MotionEvent currentMotionEvent, MotionEvent previousMotionEvent, MotionEvent downMotionEvent, int finger1PointerId, int finger2PointerId){
        mEventType = eventType;
        mToolType = toolType;
        mCurrentMotionEvent = currentMotionEvent;
        mPreviousMotionEvent = previousMotionEvent;
        mDownMotionEvent = downMotionEvent;
        mFinger1PointerId = finger1PointerId;
        mFinger2PointerId = finger2PointerId;
    }

    public int getToolType(){
        return mToolType;
    }

    public MotionEvent getRawCurrentEvent(){
        return mCurrentMotionEvent;
    }

    public MotionEvent getRawPreviousEvent(){
        return mPreviousMotionEvent;
    }

    public MotionEvent getRawDownEvent(){
        return mDownMotionEvent;
    }

    /**
     * All three event slots of the result point at the down event, so its current, previous and
     * down getters agree; for example its getScaleFactor gives 1 when the down span is non-zero
     * and 0 when it is zero.
     */
    public FvMotionEvent getDownEvent(){
        return new FvMotionEvent(mEventType, mToolType, mDownMotionEvent, mDownMotionEvent, mDownMotionEvent, mFinger1PointerId, mFinger2PointerId);
    }

    public int getFinger1PointerId(){
        return mFinger1PointerId;
    }

    public int getFinger2PointerId(){
        return mFinger2PointerId;
    }

    // @note 第N指の値を取得したい場合、MotionEventのイベント内にM個のFingerがあった時
    //       mFingerNが存在しないかもしれないため、値を呼び出す前にgetFingerIndex(motionEvent, mFinger)が-1でないことをチェックすること
    private int getFingerIndex(MotionEvent motionEvent, int finger_number){
        // Returns the pointer index of the finger_number-th pointer (0-based) whose tool type is
        // FINGER, skipping stylus, eraser and other tools; with tools [stylus, finger, finger] and
        // finger_number 1 the result is index 2, and -1 when there are too few finger pointers.
        int pointer_count = motionEvent.getPointerCount();
        // A finger number at or beyond the total pointer count can never match, so -1 is returned
        // before scanning.
        if(finger_number >= pointer_count){ return -1;}
        int matched_count = 0;
        for(int i = 0; i < pointer_count; i++){
            if(motionEvent.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER){
                if(matched_count++ == finger_number){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Current-event coordinate of the resolved pointer mapped into the widget's Fc coordinates;
     * the one-argument overloads use finger 0.
     */
    public float getXInFc(FvWidget view, int finger_number){
        return getPositionInFc(mCurrentMotionEvent, targetDirection.IS_X, view, finger_number);
    }
    public float getXInFc(FvWidget view){
        return getXInFc(view, 0);
    }
    public float getYInFc(FvWidget view, int finger_number){
        return getPositionInFc(mCurrentMotionEvent, targetDirection.IS_Y, view, finger_number);
    }
    public float getYInFc(FvWidget view){
        return getYInFc(view,0);
    }

    /**
     * Same mapping as the current-event getters, applied to the previous event.
     */
    public float getPreviousXInFc(FvWidget view, int finger_number){
        return getPositionInFc(mPreviousMotionEvent, targetDirection.IS_X, view, finger_number);
    }
    public float getPreviousXInFc(FvWidget view){
        return getPreviousXInFc(view,0);
    }
    public float getPreviousYInFc(FvWidget view, int finger_number){
        return getPositionInFc(mPreviousMotionEvent, targetDirection.IS_Y, view, finger_number);
    }
    public float getPreviousYInFc(FvWidget view){
        return getPreviousYInFc(view,0);
    }

    /**
     * Same mapping applied to the down event, e.g. to compare where a drag started with where it
     * is now.
     */
    public float getDownXInFc(FvWidget view, int finger_number){
        return getPositionInFc(mDownMotionEvent, targetDirection.IS_X, view, finger_number);
    }
    public float getDownXInFc(FvWidget view){
        return getDownXInFc(view,0);
    }
    public float getDownYInFc(FvWidget view, int finger_number){
        return getPositionInFc(mDownMotionEvent, targetDirection.IS_Y, view, finger_number);
    }
    public float getDownYInFc(FvWidget view){
        return getDownYInFc(view,0);
    }

    /**
     * Raw MotionEvent coordinates of the resolved pointer with no widget mapping; 0 when that
     * pointer is not in the chosen event.
     */
    public float getXInPixel(int finger_number){
        return getPositionInPixel(mCurrentMotionEvent, targetDirection.IS_X, finger_number);
    }
    public float getXInPixel(){
        return getXInPixel(0);
    }
    public float getPreviousXInPixel(int finger_number){
        return getPositionInPixel(mPreviousMotionEvent, targetDirection.IS_X, finger_number);
    }
    public float getPreviousXInPixel(){
        return getPreviousXInPixel(0);
    }
    public float getDownXInPixel(int finger_number){
        return getPositionInPixel(mDownMotionEvent, targetDirection.IS_X, finger_number);
    }
    public float getDownXInPixel(){
        return getDownXInPixel(0);
    }
    public float getYInPixel(int finger_number){
        return getPositionInPixel(mCurrentMotionEvent, targetDirection.IS_Y, finger_number);
    }
    public float getYInPixel(){
        return getYInPixel(0);
    }
    public float getPreviousYInPixel(int finger_number){
        return getPositionInPixel(mPreviousMotionEvent, targetDirection.IS_Y, finger_number);
    }
    public float getPreviousYInPixel(){
        return getPreviousYInPixel(0);
    }
    public float getDownYInPixel(int finger_number){
        return getPositionInPixel(mDownMotionEvent, targetDirection.IS_Y, finger_number);
    }
    public float getDownYInPixel(){
        return getDownYInPixel(0);
    }
    /**
     * Times come straight from the wrapped event, so the slot read must hold a non-null event.
     */
    public long getEventTime(){
        return mCurrentMotionEvent.getEventTime();
    }
    public long getPreviousEventTime(){
        return mPreviousMotionEvent.getEventTime();
    }
    public long getDownEventTime() {
        return mDownMotionEvent.getEventTime();
    }

    /**
     * Spans between fingers 0 and 1; every one returns 0 unless the chosen event holds at least
     * two finger-tool pointers.
     */
    public float getScaleSpanInPixel(){
        return getScaleSpanInPixel(mCurrentMotionEvent, targetDirection.IS_DISTANCE);
    }
    public float getScaleSpanXInPixel(){
        return getScaleSpanInPixel(mCurrentMotionEvent, targetDirection.IS_X);
    }
    public float getScaleSpanYInPixel(){
        return getScaleSpanInPixel(mCurrentMotionEvent, targetDirection.IS_Y);
    }
    public float getPreviousScaleSpanInPixel(){
        return getScaleSpanInPixel(mPreviousMotionEvent, targetDirection.IS_DISTANCE);
    }
    public float getPreviousScaleSpanXInPixel(){
        return getScaleSpanInPixel(mPreviousMotionEvent, targetDirection.IS_X);
    }
    public float getPreviousScaleSpanYInPixel(){
        return getScaleSpanInPixel(mPreviousMotionEvent, targetDirection.IS_Y);
    }
    /**
     * Focus is the midpoint of fingers 0 and 1 on one axis, in raw pixels.
     */
    public float getScaleFocusXInPixel(){
        return getFocusInPixel(mCurrentMotionEvent, targetDirection.IS_X);
    }
    public float getScaleFocusYInPixel(){
        return getFocusInPixel(mCurrentMotionEvent, targetDirection.IS_Y);
    }
    public float getPreviousScaleFocusXInPixel(){
        return getFocusInPixel(mPreviousMotionEvent, targetDirection.IS_X);
    }
    public float getPreviousScaleFocusYInPixel(){
        return getFocusInPixel(mPreviousMotionEvent, targetDirection.IS_Y);
    }

    /**
     * Fc spans map each finger's coordinate into the widget before taking the difference, so they
     * follow any scaling between pixels and Fc coordinates.
     */
    public float getScaleSpanInFc(FvWidget view){
        return getScaleSpanInFc(mCurrentMotionEvent, targetDirection.IS_DISTANCE, view);
    }
    public float getScaleSpanXInFc(FvWidget view){
        return getScaleSpanInFc(mCurrentMotionEvent, targetDirection.IS_X, view);
    }
    public float getScaleSpanYInFc(FvWidget view){
        return getScaleSpanInFc(mCurrentMotionEvent, targetDirection.IS_Y, view);
    }
    public float getPreviousScaleSpanInFc(FvWidget view){
        return getScaleSpanInFc(mPreviousMotionEvent, targetDirection.IS_DISTANCE, view);
    }
    public float getPreviousScaleSpanXInFc(FvWidget view){
        return getScaleSpanInFc(mPreviousMotionEvent, targetDirection.IS_X, view);
    }
    public float getPreviousScaleSpanYInFc(FvWidget view){
        return getScaleSpanInFc(mPreviousMotionEvent, targetDirection.IS_Y, view);
    }
    public float getScaleFocusXInFc(FvWidget view){
        return getFocusInFc(mCurrentMotionEvent, targetDirection.IS_X, view);
    }
    public float getScaleFocusYInFc(FvWidget view){
        return getFocusInFc(mCurrentMotionEvent, targetDirection.IS_Y, view);
    }
    public float getPreviousScaleFocusXInFc(FvWidget view){
        return getFocusInFc(mPreviousMotionEvent, targetDirection.IS_X, view);
    }
    public float getPreviousScaleFocusYInFc(FvWidget view){
        return getFocusInFc(mPreviousMotionEvent, targetDirection.IS_Y, view);
    }
    /**
     * Ratio of the current two-finger distance to the previous one; e.g. a previous span of 50 px
     * and a current span of 75 px give 1.5, meaning the fingers moved apart.
     */
    public float getScaleFactor(){
        float prev_scale_span = getPreviousScaleSpanInPixel();
        // No previous span (fewer than two fingers, or fingers at the same spot) gives 0 instead
        // of a division by zero.
        if(prev_scale_span == 0){ return 0; }
        return getScaleSpanInPixel() / prev_scale_span;
    }

    public FvFcPoint getFcPoint(FvWidget view, int finger_number){
        // Without a surface view there is no mapping, so the origin is returned.
        if (view.getSurfaceView() == null) {
            return new FvFcPoint(0f, 0f);
        }

        float x = getPositionInPixel(mCurrentMotionEvent, targetDirection.IS_X, finger_number);
        float y = getPositionInPixel(mCurrentMotionEvent, targetDirection.IS_Y, finger_number);
        // Unlike the per-axis helpers, both coordinates are mapped together as one point.
        return FvCoordinateUtils.mapFromGlobal(view, FvCoordinateUtils.globalFcPointOf(view, new FvPxPoint(x, y)));
    }

    private float getPositionInFc(MotionEvent motionEvent, targetDirection direction, FvWidget view, int finger_number){
        FvSurfaceView surfaceView = view.getSurfaceView();
        if(surfaceView == null){return 0;}
        float position_on_pixel = getPositionInPixel(motionEvent, direction, finger_number);
        // The single chosen coordinate is placed in both components of the point; only the
        // matching component of the mapped result is read back below.
        FvPxPoint position_on_global_pixel_point = new FvPxPoint(position_on_pixel, position_on_pixel);
        FvFcPoint global_position_point = FvCoordinateUtils.globalFcPointOf(view, position_on_global_pixel_point);
        FvFcPoint position_point = FvCoordinateUtils.mapFromGlobal(view, global_position_point);
        // Stays 0 for IS_DISTANCE, which has no single position.
        float position = 0;
        if(direction == targetDirection.IS_X){ position = position_point.x(); }
        else if(direction == targetDirection.IS_Y){ position =  position_point.y(); }
        return position;
    }
    private float getPositionInPixel(MotionEvent motionEvent, targetDirection direction, int finger_number){
        // Fingers 0 and 1 resolve through the stored pointer ids, so they follow the same physical
        // pointers even when indices shift between events.
        int finger_index = 0;
        if(finger_number == 0){
            finger_index = pointerIndexOfId(motionEvent, mFinger1PointerId);
        }else if(finger_number == 1){
            finger_index = pointerIndexOfId(motionEvent, mFinger2PointerId);
        } else{
            // Finger 2 and above are counted by tool type instead; finger 2 is the third
            // finger-tool pointer in index order.
            finger_index = getFingerIndex(motionEvent,finger_number);
        }

        // A missing pointer returns 0, which callers can't tell apart from a real coordinate of 0.
        if(finger_index < 0){ return 0; }

        if(direction == targetDirection.IS_X){
            return motionEvent.getX(finger_index);
        } else if(direction == targetDirection.IS_Y){
            return motionEvent.getY(finger_index);
        }
        return 0;
    }
    private float getScaleSpanInFc(MotionEvent motionEvent, targetDirection direction, FvWidget view){
        FvSurfaceView surfaceView = view.getSurfaceView();
        if(surfaceView == null){ return 0; }
        // This check counts finger-tool pointers, while the positions below resolve fingers 0 and
        // 1 by their stored ids.
        int finger_index = getFingerIndex(motionEvent,1);
        if(finger_index < 0) { return 0; }

        float scale_span = 0;
        if(direction == targetDirection.IS_X || direction == targetDirection.IS_Y){
            // Each finger's coordinate is mapped on its own, then the mapped values on the chosen
            // axis are subtracted.
            FvFcPoint finger_point1_on_fc = FvCoordinateUtils.mapFromGlobal(view, FvCoordinateUtils.globalFcPointOf(view, new FvPxPoint(getPositionInPixel(motionEvent, direction, 0), getPositionInPixel(motionEvent, direction, 0))));
            FvFcPoint finger_point2_on_fc = FvCoordinateUtils.mapFromGlobal(view, FvCoordinateUtils.globalFcPointOf(view, new FvPxPoint(getPositionInPixel(motionEvent, direction, 1), getPositionInPixel(motionEvent, direction, 1))));
            if(direction == targetDirection.IS_X){
                scale_span = Math.abs(finger_point1_on_fc.x() - finger_point2_on_fc.x());
            }
            else{
                scale_span = Math.abs(finger_point1_on_fc.y() - finger_point2_on_fc.y());
            }
        } else if(direction == targetDirection.IS_DISTANCE){
            float scale_span_x = 0;
            float scale_span_y = 0;
            // The event is recognised by reference; an event that is neither the current nor the
            // previous one leaves both spans at 0, so the distance is 0.
            if(motionEvent == mCurrentMotionEvent){
                scale_span_x = getScaleSpanXInFc(view);
                scale_span_y = getScaleSpanYInFc(view);
            } else if(motionEvent == mPreviousMotionEvent){
                scale_span_x = getPreviousScaleSpanXInFc(view);
                scale_span_y = getPreviousScaleSpanYInFc(view);
            }
            // Euclidean length of the two axis spans.
            scale_span = (float) Math.sqrt(Math.pow(scale_span_x, 2) + Math.pow(scale_span_y, 2));
        }
        return scale_span;
    }
    private float getScaleSpanInPixel(MotionEvent motionEvent, targetDirection direction){
        int finger_index = getFingerIndex(motionEvent,1);
        if(finger_index < 0){ return 0; }

        float scale_span = 0;
        if(direction == targetDirection.IS_X || direction == targetDirection.IS_Y){
            // e.g. fingers at x = 100 and x = 130 give an X span of 30, whichever finger is
            // further left.
            scale_span = Math.abs(getPositionInPixel(motionEvent, direction, 0) - getPositionInPixel(motionEvent, direction, 1));
        } else if(direction == targetDirection.IS_DISTANCE){
            float scale_span_x = 0;
            float scale_span_y = 0;
            // Same reference-based choice as in the Fc version; any other event gives a distance
            // of 0.
            if(motionEvent == mCurrentMotionEvent){
                scale_span_x = getScaleSpanXInPixel();
                scale_span_y = getScaleSpanYInPixel();
            } else if(motionEvent == mPreviousMotionEvent){
                scale_span_x = getPreviousScaleSpanXInPixel();
                scale_span_y = getPreviousScaleSpanYInPixel();
            }
            // e.g. spans of 30 and 40 give sqrt(900 + 1600) = 50.
            scale_span = (float) Math.sqrt(Math.pow(scale_span_x, 2) + Math.pow(scale_span_y, 2));
        }
        return scale_span;
    }
    private float getFocusInFc(MotionEvent motionEvent, targetDirection direction, FvWidget view){
        FvSurfaceView surfaceView = view.getSurfaceView();
        if(surfaceView == null){ return 0; }

        // The returned value is an index, used only to check that a second finger-tool pointer
        // exists.
        int finger_count = getFingerIndex(motionEvent,1);
        if(finger_count < 0){ return 0; }

        // Averages the two mapped positions, so the midpoint is taken in Fc coordinates.
        return (getPositionInFc(motionEvent, direction, view, 0) + getPositionInFc(motionEvent, direction, view, 1)) / 2.0f;
    }
    private float getFocusInPixel(MotionEvent motionEvent, targetDirection direction){
        int finger_count = getFingerIndex(motionEvent,1);
        if(finger_count < 0){ return 0; }
        // e.g. fingers at x = 100 and x = 130 give a focus x of 115.
        return (getPositionInPixel(motionEvent, direction, 0) + getPositionInPixel(motionEvent, direction, 1)) / 2.0f;
    }

    /**
     * Changes which pointer finger 0 resolves to for every later query on this object.
     */
    void setFinger1PointerId(int id){
        mFinger1PointerId = id;
    }

    public int getFinger1PointerIndex(){
        // -1 when there is no event or no valid id; otherwise the index lookup, which is also -1
        // if the pointer is not in this event.
        if(mCurrentMotionEvent != null && mFinger1PointerId != MotionEvent.INVALID_POINTER_ID){
            return pointerIndexOfId(mCurrentMotionEvent, mFinger1PointerId);
        } else{
            return -1;
        }
    }
    public int getPreviousFinger1PointerIndex(){
        if(mPreviousMotionEvent != null && mFinger1PointerId != MotionEvent.INVALID_POINTER_ID){
            return pointerIndexOfId(mPreviousMotionEvent, mFinger1PointerId);
        } else{
            return -1;
        }
    }
    public int getDownFinger1PointerIndex(){
        if(mDownMotionEvent != null && mFinger1PointerId != MotionEvent.INVALID_POINTER_ID){
            return pointerIndexOfId(mDownMotionEvent, mFinger1PointerId);
        } else{
            return -1;
        }
    }

    void setFinger2PointerId(int id){
        mFinger2PointerId = id;
    }

    public int getFinger2PointerIndex(){
        if(mCurrentMotionEvent != null && mFinger2PointerId != MotionEvent.INVALID_POINTER_ID){
            return pointerIndexOfId(mCurrentMotionEvent, mFinger2PointerId);
        } else{
            return -1;
        }
    }
    public int getPreviousFinger2PointerIndex(){
        if(mPreviousMotionEvent != null && mFinger2PointerId != MotionEvent.INVALID_POINTER_ID){
            return pointerIndexOfId(mPreviousMotionEvent, mFinger2PointerId);
        } else{
            return -1;
        }
    }

    /**
     * Linear scan from pointer id to pointer index; ids stay fixed while a pointer is down but its
     * index can shift between events.
     */
    private int pointerIndexOfId(MotionEvent motionEvent, int id){
        int pointerCount = motionEvent.getPointerCount();
        for(int index=0; index<pointerCount; ++index){
            int tmpId = motionEvent.getPointerId(index);
            if( tmpId == id ) return index;
        }
        return -1;
    }

    public EventType getEventType(){ return mEventType;}
}
