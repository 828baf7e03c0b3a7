/*
 * Turns the raw Android touch stream of one surface into higher-level gestures and forwards each
 * one to a root widget as an FvMotionEvent. The gestures are down, move and up per tool, tap,
 * double tap, show press, long press, long tap, scroll with axis lock, fling-ended scroll and
 * pinch scale. detectEvent is the single entry point: it keeps a four-deep history of copied
 * MotionEvents, tracks up to two pointer ids and their positions, and converts pixel distances to
 * millimetres using the values from setDpi. It picks gestures from the action type plus a bit
 * field of event types already dispatched in the current gesture. Timed gestures are posted to the
 * surface view as DelayedEventRunner callbacks, and the next detectEvent call flushes or drops a
 * pending tap, double tap or finger-up. ACTION_UP, ACTION_CANCEL and clearEvent reset the
 * per-gesture state.
 */
package com.epson.flipview;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * One instance holds the state of a single touch sequence, so calls must arrive in event order
 * from one surface.
 */
public class FvMotionEventDetector {
    /**
     * Used with the dpi values to turn pixels into millimetres: px / dpi gives inches, and inches
     * times 25.4 gives mm. For example, 160 px at 320 dpi is 0.5 inch, which is 12.7 mm.
     */
    private static final float MM_PER_INCH = 25.4f;

    /**
     * Timestamps from SystemClock.elapsedRealtime, taken on ACTION_DOWN and ACTION_UP. Their
     * differences drive the tap duration limit and the double-tap interval window.
     */
    private long mLastActionDownTime = 0;
    private long mLastActionUpTime = 0;

    /**
     * Pixel position of pointer 1 at the last ACTION_UP. clearDetectorParameter does not reset it,
     * so the next ACTION_DOWN can measure how far it landed from the previous lift. The value -1
     * marks an unknown position.
     */
    private FvPxPoint mUpPosition = new FvPxPoint(-1,-1);
    private FvPxPoint mDownPosition = new FvPxPoint(-1,-1);

    /**
     * Sentinel meaning no gesture is in progress; initializePointerIds replaces it on the first
     * event of a gesture.
     */
    private static final int TOOL_TYPE_NONE = -1;
    /**
     * Tool type of the gesture in progress, taken from the first pointer. Every detects helper
     * returns false unless this is a finger, and only pointers of this tool type receive tracked
     * ids.
     */
    private int mCurrentToolType = TOOL_TYPE_NONE;

    /**
     * Pixel positions of the two tracked pointers on the latest event and on the one before. A -1
     * coordinate means not yet known, and updatePosition then skips the span and focus
     * computation.
     */
    private FvPxPoint mCurrentPosition1 = new FvPxPoint(-1,-1);
    private FvPxPoint mCurrentPosition2 = new FvPxPoint(-1,-1);
    private FvPxPoint mPreviousPosition1 = new FvPxPoint(-1,-1);
    private FvPxPoint mPreviousPosition2 = new FvPxPoint(-1,-1);
    /**
     * Distance between the two tracked pointers in mm, and its value one step earlier. Scale
     * detection and two-finger scroll detection compare the change in this value with how far the
     * focus point moved.
     */
    private float mCurrentSpanInMm = 0;
    private float mPreviousSpanInMm = 0;
    /**
     * Midpoint of the two tracked pointers in pixels, now and one step earlier.
     */
    private FvPxPoint mCurrentFocusPosition = new FvPxPoint(-1,-1);
    private FvPxPoint mPreviousFocusPosition = new FvPxPoint(-1,-1);

    /**
     * Pointer ids of up to two pointers of the current tool type, or -1 when a slot is unassigned.
     */
    private int mPointerId1 = -1;
    private int mPointerId2 = -1;

    /**
     * One bit per FvMotionEvent.EventType ordinal, set when that type is dispatched during the
     * current gesture. The detects helpers read it to tell which phase the gesture is in.
     */
    private int mDetectedEventTypeBitField = 0;

    /**
     * Copies of the latest four raw events, shifted one place on each detectEvent call.
     */
    private MotionEvent mCurrentMotionEvent = null;
    /**
     * Copy of the ACTION_DOWN of the gesture in progress; it is null between gestures and after a
     * cancel.
     */
    private MotionEvent mDownMotionEvent = null;
    private MotionEvent mLastMotionEvent = null;
    private MotionEvent m2ndLastMotionEvent = null;
    private MotionEvent m3rdLastMotionEvent = null;

    /**
     * Set on ACTION_DOWN when the time and distance since the previous ACTION_UP allow a double
     * tap. The next ACTION_UP that qualifies as a tap consumes it.
     */
    private boolean mIsConsideringDoubleTap = false;
    /**
     * Set on the first SCALE_BEGIN and cleared only on ACTION_DOWN. After a pinch, the finger that
     * remains therefore produces no FV_MOTION_MOVE for the rest of that gesture.
     */
    private boolean mHasOnceScaleDetected = false;

    /**
     * The defaults of 1 treat one pixel as one inch until setDpi supplies real values. Both values
     * are divisors in every mm conversion.
     */
    private float mXdpi = 1;
    private float mYdpi = 1;

    /**
     * Pending delayed dispatches posted on the surface view; a non-null field means its callback
     * may still be queued. The finger-up, tap and double-tap runners clear their own field after
     * they run.
     */
    private DelayedEventRunner mFingerUpRunner = null;
    private DelayedEventRunner mTapRunner = null;
    private DelayedEventRunner mDoubleTapRunner = null;
    private DelayedEventRunner mLongPressRunner = null;
    private DelayedEventRunner mShowPressRunner = null;


    /**
     * Static, so the setting applies to every detector instance. When enabled, a finger ACTION_UP
     * whose contact size exceeds the threshold is reported as a cancel instead of an up.
     */
    private static boolean sPalmRejectionEnabled;
    private static float sPalmRejectionMotionEventThreshold;

    /**
     * Takes effect on the next finger ACTION_UP handled by any instance.
     */
    public static void setPalmRejectionEnabled(boolean enabled, float motionEventSizeThreshold) {
        sPalmRejectionEnabled = enabled;
        sPalmRejectionMotionEventThreshold = motionEventSizeThreshold;
    }

    /**
     * Returns false when the widget has no surface view, for cancel and outside events (which are
     * still dispatched), for unlisted actions, and for an ACTION_DOWN whose tool is not a finger,
     * stylus or eraser. It returns true for the other handled actions.
     */
    boolean detectEvent(MotionEvent event, FvWidget root_widget) {
        FvSurfaceView svl = root_widget.getSurfaceView();
        if (svl == null){
            return false;
        }

        // The history shifts before the new event is copied, so mLastMotionEvent is always the
        // event before the current one. obtain makes a copy because the framework may reuse the
        // passed event after this call returns.
        m3rdLastMotionEvent = m2ndLastMotionEvent;
        m2ndLastMotionEvent = mLastMotionEvent;
        mLastMotionEvent = mCurrentMotionEvent;
        mCurrentMotionEvent = MotionEvent.obtain(event);

        // A stylus or eraser touching down cancels the pending finger events
        final int toolType = mCurrentMotionEvent.getToolType(0);
        // True only for the ACTION_DOWN of a stylus or eraser, judged from pointer index 0.
        final boolean isSteadyHovering = mCurrentMotionEvent.getActionMasked() == MotionEvent.ACTION_DOWN
                && (toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER);

        // The pending finger-up is flushed now instead of waiting for its timer. It becomes CANCEL
        // when a stylus or eraser lands; otherwise the delayed UP is dispatched at once, so it
        // still reaches the widget before the new event.
        if (mFingerUpRunner != null) {
            svl.removeCallbacks(mFingerUpRunner.getRunnable());

            if (isSteadyHovering) {
                dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_CANCEL,
                        1,
                        mFingerUpRunner.mCurrentEvent,
                        mFingerUpRunner.mPreviousEvent,
                        mFingerUpRunner.mDownEvent,
                        mFingerUpRunner.mPointer1,
                        mFingerUpRunner.mPointer2), root_widget);
            } else {
                dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_UP,
                        1,
                        mFingerUpRunner.mCurrentEvent,
                        mFingerUpRunner.mPreviousEvent,
                        mFingerUpRunner.mDownEvent,
                        mFingerUpRunner.mPointer1,
                        mFingerUpRunner.mPointer2), root_widget);
            }
            // Clearing the field keeps the next call from flushing the same runner twice.
            mFingerUpRunner = null;
        }

        // A pending tap is sent early for any other incoming event and dropped for a stylus or
        // eraser down. The field is cleared in both cases.
        if (mTapRunner != null) {
            svl.removeCallbacks(mTapRunner.getRunnable());

            if (!isSteadyHovering) {
                dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_TAP,
                        1,
                        mTapRunner.mCurrentEvent,
                        mTapRunner.mPreviousEvent,
                        mTapRunner.mDownEvent,
                        mTapRunner.mPointer1,
                        mTapRunner.mPointer2), root_widget);
            }
            mTapRunner = null;
        }

        // The same flush-or-drop rule applies to a pending double tap, which is handled after the
        // tap so the two keep their order.
        if (mDoubleTapRunner != null) {
            svl.removeCallbacks(mDoubleTapRunner.getRunnable());

            if (!isSteadyHovering) {
                dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_DOUBLE_TAP,
                        1,
                        mDoubleTapRunner.mCurrentEvent,
                        mDoubleTapRunner.mPreviousEvent,
                        mDoubleTapRunner.mDownEvent,
                        mDoubleTapRunner.mPointer1,
                        mDoubleTapRunner.mPointer2), root_widget);
            }
            mDoubleTapRunner = null;
        }

        // Pointer ids must be known before updatePosition looks up their indices. On the first
        // event of a gesture this call also fixes the tool type.
        initializePointerIds();
        updatePosition();

        // Stays null when no per-tool event applies, and dispatchTouchEvent ignores null.
        FvMotionEvent fv_motion_event = null;

        switch (mCurrentMotionEvent.getActionMasked()) {
            // Cancel wipes the positions, ids, bit field, down event, tool type and queued press
            // timers before the widget is told.
            case MotionEvent.ACTION_CANCEL:
                clearDetectorParameter();
                setDetectedEvent(null);
                mDownMotionEvent = null;
                mCurrentToolType = TOOL_TYPE_NONE;

                if (mShowPressRunner != null) {
                    svl.removeCallbacks(mShowPressRunner.getRunnable());
                }
                if (mLongPressRunner != null) {
                    svl.removeCallbacks(mLongPressRunner.getRunnable());
                }

                dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_CANCEL,
                        1,
                        mCurrentMotionEvent,
                        mLastMotionEvent,
                        mDownMotionEvent,
                        mPointerId1,
                        mPointerId2), root_widget);
                break;
            // Forwarded without changing positions or timers, though dispatching OUTSIDE resets
            // the detected-event bit field through setDetectedEvent.
            case MotionEvent.ACTION_OUTSIDE:
                dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_OUTSIDE,
                        1,
                        mCurrentMotionEvent,
                        mLastMotionEvent,
                        mDownMotionEvent,
                        mPointerId1, mPointerId2), root_widget);
                break;
            case MotionEvent.ACTION_DOWN:
                // A new DOWN arrived while an earlier gesture was still open, so that gesture is
                // cancelled first and the tool type is taken from the new event.
                if (mDownMotionEvent != null) {
                    dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_CANCEL,
                            1,
                            mCurrentMotionEvent,
                            m2ndLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2), root_widget);
                    setDetectedEvent(null);
                    mDownMotionEvent = null;

                    mCurrentToolType = mCurrentMotionEvent.getToolType(0);
                }

                // A new gesture re-enables single-finger moves after an earlier pinch.
                mHasOnceScaleDetected = false;

                mLastActionDownTime = SystemClock.elapsedRealtime();
                // Kept until ACTION_UP or a cancel, and passed to every event dispatched in this
                // gesture as its down event.
                mDownMotionEvent = MotionEvent.obtain(mCurrentMotionEvent);

                // A single copy is shared by both press runners, so show press and long press
                // report the same event.
                MotionEvent pressEvent = MotionEvent.obtain(mCurrentMotionEvent);
                mLongPressRunner = new DelayedEventRunner(
                        root_widget,
                        FvMotionEvent.EventType.FV_MOTION_LONG_PRESS,
                        pressEvent,
                        mLastMotionEvent,
                        mDownMotionEvent,
                        mPointerId1,
                        mPointerId2);
                mShowPressRunner = new DelayedEventRunner(
                        root_widget,
                        FvMotionEvent.EventType.FV_MOTION_SHOW_PRESS,
                        pressEvent,
                        mLastMotionEvent,
                        mDownMotionEvent,
                        mPointerId1,
                        mPointerId2);

                // Show press and long press fire after their delays unless a later event removes
                // them: ACTION_UP, ACTION_POINTER_DOWN or UP, a cancel, clearEvent, or a move that
                // no longer qualifies.
                svl.postDelayed(mShowPressRunner.getRunnable(), FvConstValues.FV_MOTION_EVENT_DETECTOR_SHOW_PRESS_MILLIS);
                svl.postDelayed(mLongPressRunner.getRunnable(), FvConstValues.FV_MOTION_EVENT_DETECTOR_LONG_PRESS_MILLIS);

                // mCurrentToolType was set from this event's first pointer by initializePointerIds
                // when no gesture was active.
                final int toolType1 = mCurrentToolType;
                switch (toolType1) {
                    case MotionEvent.TOOL_TYPE_FINGER:
                        fv_motion_event = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_DOWN,
                                1,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1,
                                mPointerId2);
                        break;
                    case MotionEvent.TOOL_TYPE_STYLUS:
                        fv_motion_event = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_STYLUS_DOWN,
                                2,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1,
                                mPointerId2);
                        break;
                    case MotionEvent.TOOL_TYPE_ERASER:
                        fv_motion_event = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_ERASER_DOWN,
                                4,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1,
                                mPointerId2);
                        break;
                    // For other tool types no down event is dispatched and the caller gets false.
                    default:
                        return false;
                }

                // Distance in mm between this touch point (mDownPosition, just set by
                // updatePosition) and the last lift point. On the very first touch mUpPosition is
                // still (-1,-1).
                final float dxInMm = Math.abs(mDownPosition.x() - mUpPosition.x()) / mXdpi * MM_PER_INCH;
                final float dyInMm = Math.abs(mDownPosition.y() - mUpPosition.y()) / mYdpi * MM_PER_INCH;

                // This is the squared distance in mm², so it is compared with a squared threshold.
                // For example, dx 3 mm and dy 4 mm give 25.
                double distance = dxInMm * dxInMm + dyInMm * dyInMm;

                // Double tap is armed only when the gap since the last ACTION_UP lies within the
                // MIN_TIME to TIMEOUT window and the squared distance is at most 289. For example,
                // an up at t=1000 and a down at t=1150 give a gap of 150 ms, which must fall
                // inside that window.
                if (mLastActionDownTime - mLastActionUpTime < FvConstValues.FV_MOTION_EVENT_DETECTOR_DOUBLE_TAP_MIN_TIME
                        || mLastActionDownTime - mLastActionUpTime > FvConstValues.FV_MOTION_EVENT_DETECTOR_DOUBLE_TAP_TIMEOUT
                        || (distance > 289)) {
                    mIsConsideringDoubleTap = false;
                } else {
                    mIsConsideringDoubleTap = true;
                }

                dispatchTouchEvent(fv_motion_event, root_widget);

                return true;

            // Order matters here. Press timers are cancelled first, then the fling, scroll-end,
            // long-tap and tap checks read the bit field built during the gesture, and only at the
            // end is the state cleared.
            case MotionEvent.ACTION_UP:
                // Set before detectsTap runs, which reads it for the press duration.
                mLastActionUpTime = SystemClock.elapsedRealtime();


                if (mShowPressRunner != null){
                    svl.removeCallbacks(mShowPressRunner.getRunnable());
                }
                if (mLongPressRunner != null){
                    svl.removeCallbacks(mLongPressRunner.getRunnable());
                }

                // The fling check runs first because detectsScrollEnd declines once
                // SCROLL_END_FLING is in the bit field, so a flung scroll ends with the fling
                // events only.
                if (detectsScrollEndFling()) {
                    // The previous event given with the fling is a one-pointer copy of the
                    // third-last event, holding the lifted pointer. This matches the start of the
                    // window detectsScrollEndFling measured its velocity over.
                    int pointer_id = mCurrentMotionEvent.getPointerId(0);
                    int count;
                    for (count = 0; count < m3rdLastMotionEvent.getPointerCount(); count++) {
                        if (m3rdLastMotionEvent.getPointerId(count) == pointer_id){
                            break;
                        }
                    }
                    // Falls back to index 0 so getPointerProperties never receives an out-of-range
                    // index.
                    if (count >= m3rdLastMotionEvent.getPointerCount()) {
                        count = 0;
                    }
                    MotionEvent.PointerProperties pointer_properties = new MotionEvent.PointerProperties();
                    m3rdLastMotionEvent.getPointerProperties(count, pointer_properties);
                    MotionEvent.PointerCoords pointer_coords = new MotionEvent.PointerCoords();
                    m3rdLastMotionEvent.getPointerCoords(count, pointer_coords);

                    MotionEvent cloned_event = MotionEvent.obtain(m3rdLastMotionEvent.getDownTime(), m3rdLastMotionEvent.getEventTime(),
                            m3rdLastMotionEvent.getAction(), 1, new MotionEvent.PointerProperties[]{pointer_properties},
                            new MotionEvent.PointerCoords[]{pointer_coords}, m3rdLastMotionEvent.getMetaState(),
                            m3rdLastMotionEvent.getButtonState(), m3rdLastMotionEvent.getXPrecision(),
                            m3rdLastMotionEvent.getYPrecision(), m3rdLastMotionEvent.getDeviceId(),
                            m3rdLastMotionEvent.getEdgeFlags(), m3rdLastMotionEvent.getSource(), m3rdLastMotionEvent.getFlags());

                    FvMotionEvent scroll_end_fling_event = new FvMotionEvent(
                            FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING, 1, mCurrentMotionEvent, cloned_event,
                            mDownMotionEvent, pointer_id, pointer_id);
                    dispatchTouchEvent(scroll_end_fling_event, root_widget);
                    // Axis-specific fling ends follow the generic one, for whichever axis the
                    // scroll was locked to.
                    if (isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL)) {
                        scroll_end_fling_event = new FvMotionEvent(
                                FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL_END_FLING, 1, mCurrentMotionEvent, cloned_event,
                                mDownMotionEvent, pointer_id, pointer_id);
                        dispatchTouchEvent(scroll_end_fling_event, root_widget);
                    }
                    if (isDetectedEvent((FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL))) {
                        scroll_end_fling_event = new FvMotionEvent(
                                FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL_END_FLING, 1, mCurrentMotionEvent, cloned_event,
                                mDownMotionEvent, pointer_id, pointer_id);
                        dispatchTouchEvent(scroll_end_fling_event, root_widget);
                    }
                }

                // Reached for a scroll that ended without a fling; the axis-specific end events
                // again follow the generic one.
                if (detectsScrollEnd()) {
                    FvMotionEvent scroll_end_event
                            = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_END,
                            1,
                            mCurrentMotionEvent,
                            m2ndLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2);
                    dispatchTouchEvent(scroll_end_event, root_widget);
                    if (isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL)) {
                        scroll_end_event
                                = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL_END,
                                1,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1, mPointerId2);
                        dispatchTouchEvent(scroll_end_event, root_widget);
                    }
                    if (isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL)) {
                        scroll_end_event
                                = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL_END,
                                1,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1, mPointerId2);
                        dispatchTouchEvent(scroll_end_event, root_widget);
                    }
                }

                // Long tap means the finger lifted inside the down area after LONG_PRESS had
                // already been dispatched.
                if (detectsLongTap()) {
                    fv_motion_event
                            = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_LONG_TAP,
                            1,
                            mCurrentMotionEvent,
                            m2ndLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2);
                    dispatchTouchEvent(fv_motion_event, root_widget);
                }

                // The tap is posted 50 ms later instead of sent now, so a stylus or eraser down
                // arriving meanwhile can drop it in the flush at the top of detectEvent. Any other
                // event sends it at once.
                if (detectsTap()) {
                    mTapRunner = new DelayedEventRunner(
                            root_widget,
                            FvMotionEvent.EventType.FV_MOTION_TAP,
                            mCurrentMotionEvent,
                            m2ndLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // After the delayed dispatch the field is cleared, so the
                                    // flush in the next detectEvent call does not send the tap
                                    // again.
                                    mTapRunner = null;
                                }
                            });
                    svl.postDelayed(mTapRunner.getRunnable(), 50);

                    // A double tap is reported on the second tap's up and queued with the same
                    // delay right after the tap, so the tap is delivered first. The arming flag is
                    // consumed here.
                    if (mIsConsideringDoubleTap) {
                        mDoubleTapRunner = new DelayedEventRunner(
                                root_widget,
                                FvMotionEvent.EventType.FV_MOTION_DOUBLE_TAP,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1, mPointerId2,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mDoubleTapRunner = null;
                                    }
                                });
                        svl.postDelayed(mDoubleTapRunner.getRunnable(), 50);
                        mIsConsideringDoubleTap = false;
                    }
                }

                // Stylus and eraser ups are built here, while a finger up goes through the delayed
                // runner below.
                final int toolType2 = mCurrentToolType;
                switch (toolType2) {
                    case MotionEvent.TOOL_TYPE_FINGER:
                        break;
                    case MotionEvent.TOOL_TYPE_STYLUS:
                        fv_motion_event
                                = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_STYLUS_UP,
                                2,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1, mPointerId2);
                        break;
                    case MotionEvent.TOOL_TYPE_ERASER:
                        fv_motion_event
                                = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_ERASER_UP,
                                4,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1, mPointerId2);
                        break;
                    default:
                        break;
                }

                // For a finger, a large contact becomes CANCEL when palm rejection is on.
                // Otherwise the UP is delayed by the finger-stylus gap, so a stylus landing just
                // after can turn it into CANCEL.
                if (mCurrentToolType == MotionEvent.TOOL_TYPE_FINGER) {
                    if (sPalmRejectionEnabled && mCurrentMotionEvent.getSize() > sPalmRejectionMotionEventThreshold){
                        dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_CANCEL,
                                1,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1, mPointerId2), root_widget);
                    } else {
                        mFingerUpRunner = new DelayedEventRunner(
                                root_widget,
                                FvMotionEvent.EventType.FV_MOTION_UP,
                                mCurrentMotionEvent,
                                m2ndLastMotionEvent,
                                mDownMotionEvent,
                                mPointerId1, mPointerId2,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mFingerUpRunner = null;
                                    }
                                });
                        svl.postDelayed(mFingerUpRunner.getRunnable(), FvConstValues.FV_MOTION_EVENT_FINGER_STYLUS_DISPATCH_GAP_MILLS);
                    }
                } else {
                    // Stylus and eraser ups are sent at once; a null event for any other tool is
                    // ignored.
                    dispatchTouchEvent(fv_motion_event, root_widget);
                }
                // Reset after all the up-time checks. mUpPosition, the timestamps and
                // mIsConsideringDoubleTap survive for the next ACTION_DOWN.
                clearDetectorParameter();
                setDetectedEvent(null);
                mDownMotionEvent = null;
                mCurrentToolType = TOOL_TYPE_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The press timers stay queued while the finger stays in the down area with one
                // finger and no scroll. Once that stops holding they are removed and are not
                // posted again in this gesture. Removing a callback that has already run does
                // nothing.
                if (mShowPressRunner != null && !detectsShowPress()){
                    svl.removeCallbacks(mShowPressRunner.getRunnable());
                }
                if (mLongPressRunner != null && !detectsLongPress()){
                    svl.removeCallbacks(mLongPressRunner.getRunnable());
                }

                // With two or more fingers only scale events come from this branch; scrolling is
                // checked below in both cases.
                if (is2PointsPressed()) {
                    // SCALE is checked before SCALE_BEGIN, so the first qualifying move sends only
                    // SCALE_BEGIN and SCALE starts with the next one.
                    if (detectsScale()) {
                        dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCALE, 1, mCurrentMotionEvent, mLastMotionEvent, mDownMotionEvent, mPointerId1, mPointerId2), root_widget);
                    }
                    if (detectsScaleBegin()) {
                        mHasOnceScaleDetected = true;
                        dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCALE_BEGIN, 1, mCurrentMotionEvent, mLastMotionEvent, mDownMotionEvent, mPointerId1, mPointerId2), root_widget);
                    }
                } else {
                    final int toolType3 = mCurrentToolType;
                    switch (toolType3) {
                        case MotionEvent.TOOL_TYPE_FINGER:
                            // After a pinch the remaining finger leaves fv_motion_event null, so
                            // no MOVE is sent.
                            if (!mHasOnceScaleDetected) {
                                fv_motion_event
                                        = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_MOVE,
                                        1,
                                        mCurrentMotionEvent,
                                        mLastMotionEvent,
                                        mDownMotionEvent,
                                        mPointerId1, mPointerId2);
                            }
                            break;
                        case MotionEvent.TOOL_TYPE_STYLUS:
                            fv_motion_event
                                    = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_STYLUS_MOVE,
                                    2,
                                    mCurrentMotionEvent,
                                    mLastMotionEvent,
                                    mDownMotionEvent,
                                    mPointerId1, mPointerId2);
                            break;
                        case MotionEvent.TOOL_TYPE_ERASER:
                            fv_motion_event
                                    = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_ERASER_MOVE,
                                    4,
                                    mCurrentMotionEvent,
                                    mLastMotionEvent,
                                    mDownMotionEvent,
                                    mPointerId1, mPointerId2);
                            break;
                        default:
                            break;
                    }

                    dispatchTouchEvent(fv_motion_event, root_widget);

                }

                // Once detectsScroll holds, exactly one of the horizontal or vertical blocks
                // fires, because the axis choice is locked by the bit field. Each block sends the
                // generic SCROLL followed by its axis event.
                if (detectsScrollHorizontal()) {
                    FvMotionEvent scroll_event
                            = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL,
                            1,
                            mCurrentMotionEvent,
                            mLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2);
                    dispatchTouchEvent(scroll_event, root_widget);
                    scroll_event
                            = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL,
                            1,
                            mCurrentMotionEvent,
                            mLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2);
                    dispatchTouchEvent(scroll_event, root_widget);
                }

                if (detectsScrollVertical()) {
                    FvMotionEvent scroll_event
                            = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL,
                            1,
                            mCurrentMotionEvent,
                            mLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2);
                    dispatchTouchEvent(scroll_event, root_widget);
                    scroll_event
                            = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL,
                            1,
                            mCurrentMotionEvent,
                            mLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2);
                    dispatchTouchEvent(scroll_event, root_widget);

                }
                return true;

            // The new pointer already became the second tracked id in initializePointerIds if its
            // tool type matches; here only the press timers are removed.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mShowPressRunner != null) {
                    svl.removeCallbacks(mShowPressRunner.getRunnable());
                }
                if (mLongPressRunner != null){
                    svl.removeCallbacks( mLongPressRunner.getRunnable());
                }
                return true;

            // Lifting one of several pointers may end a pinch, and the ids are then rebuilt from
            // the pointers that stay.
            case MotionEvent.ACTION_POINTER_UP:
                if (mShowPressRunner != null) {
                    svl.removeCallbacks(mShowPressRunner.getRunnable());
                }
                if (mLongPressRunner != null) {
                    svl.removeCallbacks(mLongPressRunner.getRunnable());
                }

                // detectsScaleEnd needs exactly two pointers in this event, meaning this lift
                // leaves a single finger.
                if (detectsScaleEnd()) {
                    fv_motion_event
                            = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_SCALE_END,
                            1,
                            mCurrentMotionEvent,
                            mLastMotionEvent,
                            mDownMotionEvent,
                            mPointerId1, mPointerId2);
                    dispatchTouchEvent(fv_motion_event, root_widget);
                }

                // Positions return to -1, so updatePosition computes span and focus again only
                // once two tracked pointers are known.
                clearDetectorParameter();
                updatePointerIds();
                updatePosition();
                return true;

            default:
                return false;
        }

        return false;
    }

    /**
     * Every event, including delayed ones, passes through here, so the bit field records exactly
     * what the widget has been sent. A null event is skipped.
     */
    private synchronized void dispatchTouchEvent(FvMotionEvent fv_motion_event, FvWidget root_widget) {
        if (fv_motion_event != null) {
            setDetectedEvent(fv_motion_event.getEventType());

            root_widget.dispatchTouchEvent(fv_motion_event);
        }
    }

    /**
     * Ends the current gesture from outside by sending CANCEL with the current history. Only the
     * show-press and long-press runners are removed.
     */
    void clearEvent(FvSurfaceView svl, FvWidget root_widget) {
        setDetectedEvent(null);
        mDownMotionEvent = null;

        dispatchTouchEvent(new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_CANCEL, 1, mCurrentMotionEvent, m2ndLastMotionEvent, mDownMotionEvent, mPointerId1, mPointerId2), root_widget);

        if (mShowPressRunner != null) {
            svl.removeCallbacks(mShowPressRunner.getRunnable());
        }
        if (mLongPressRunner != null) {
            svl.removeCallbacks(mLongPressRunner.getRunnable());
        }
    }

    /**
     * True when pointer 1 is under 4 mm from the down position on each axis and also inside a 4 mm
     * radius. For example, dx=3 and dy=3 pass the per-axis test, but 9+9=18 is not below 16, so
     * the result is false.
     */
    private boolean isSamePositionAsDown()
    {
        final float dxInMm = Math.abs( mDownPosition.x() - mCurrentPosition1.x() ) / mXdpi * MM_PER_INCH;
        final float dyInMm = Math.abs( mDownPosition.y() - mCurrentPosition1.y() ) / mYdpi * MM_PER_INCH;
        boolean distance = (dxInMm < 4 && dyInMm < 4);
        distance = distance && dxInMm * dxInMm + dyInMm * dyInMm < 16;
        return distance;
    }

    /**
     * Counts every finger pointer in the event, not only the tracked ids, and is always false for
     * stylus or eraser gestures.
     */
    private boolean is2PointsPressed() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return (getFingerCount() > 1);
    }

    /**
     * For example, a down at 1000 ms and an up at 1300 ms give 300, which is under 400. That makes
     * a tap only if the finger also stayed in the down area and no scroll end, fling or long tap
     * was dispatched.
     */
    private boolean detectsTap() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        final float duration = mLastActionUpTime - mLastActionDownTime;

        return !is2PointsPressed()
           && isSamePositionAsDown()
           && ! isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING)
           && ! isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_END)
           && ! isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_LONG_TAP)
           && duration < 400;
    }

    /**
     * Used only on ACTION_MOVE to decide whether the queued long-press runner may stay. It is
     * false once LONG_PRESS has fired, once a scroll was seen, with two fingers, or after leaving
     * the down area.
     */
    private boolean detectsLongPress() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_LONG_PRESS)
           && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL)
           && !is2PointsPressed()
           && isSamePositionAsDown();
    }

    /**
     * The same test applies to show press, which also stops qualifying once SHOW_PRESS or
     * LONG_PRESS has been dispatched.
     */
    private boolean detectsShowPress() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SHOW_PRESS)
           && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_LONG_PRESS)
           && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL)
           && !is2PointsPressed()
           && isSamePositionAsDown();
    }

    /**
     * Needs LONG_PRESS in the bit field and no scroll end or fling, so a press that then scrolled
     * away never becomes a long tap.
     */
    private boolean detectsLongTap() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return !is2PointsPressed()
           &&  isSamePositionAsDown()
           && isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_LONG_PRESS)
           && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING)
           && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_END);
    }

    /**
     * With two fingers, a scroll needs the span change to be at most the focus movement, the exact
     * complement of the scale test, so each step qualifies as one or the other. In both cases,
     * once a scroll has started it continues even if the finger returns to the down area.
     */
    private boolean detectsScroll() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return is2PointsPressed()
            ? (Math.abs(mPreviousSpanInMm - mCurrentSpanInMm) <= calcSpan(mCurrentFocusPosition, mPreviousFocusPosition))
                && (!isSamePositionAsDown() || isScrolling())
            : (!isSamePositionAsDown() || isScrolling());
    }

    private boolean isScrolling() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL)
            || isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL)
            || isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL);
    }

    /**
     * True when a horizontal scroll already started, or when this step moved at least as much in x
     * as in y and no vertical scroll has begun.
     */
    private boolean detectsScrollHorizontal() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;

        if (!detectsScroll()) return false;

        return isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL)
           || (detectsHorizontalMovement()
               && !(isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL)));
    }

    /**
     * True when a vertical scroll already started, or when this step moved more in y than in x and
     * no horizontal scroll has begun.
     */
    private boolean detectsScrollVertical() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;

        if (!detectsScroll()) return false;

        return (isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL)
            || !(detectsHorizontalMovement()
                 || isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL)));
    }

    /**
     * A scroll that did not end in a fling reports a plain scroll end.
     */
    private boolean detectsScrollEnd() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;

        return (!isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING)
            && isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL));
    }

    /**
     * Measures the velocity of the current event's first pointer from the third-last event to now.
     * For example, 12 mm in 40 ms gives 12 / 40 * 1000 = 300 mm/s. The result is true when either
     * axis speed exceeds the constant, or when vx² + vy² exceeds 625, a combined speed above 25
     * mm/s.
     */
    private boolean detectsScrollEndFling() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;

        if (!isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL)
            && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL)
            && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL)) {
            return false;
        }

        if (mCurrentMotionEvent == null || mLastMotionEvent == null
            || m2ndLastMotionEvent == null || m3rdLastMotionEvent == null) {
            return false;
        }

        // Equal timestamps would make delta_t zero and turn the division below into infinity or
        // NaN.
        if (m3rdLastMotionEvent.getEventTime() == mCurrentMotionEvent.getEventTime()) {
            return false;
        }

        int count_e1 = mCurrentMotionEvent.getPointerCount();
        int count_e2 = mLastMotionEvent.getPointerCount();
        int count_e3 = m2ndLastMotionEvent.getPointerCount();
        int count_e4 = m3rdLastMotionEvent.getPointerCount();
        if (count_e1 < 1 || count_e2 < 1 || count_e3 < 1 || count_e4 < 1) {
            return false;
        }

        float e1_pointer_x = mCurrentMotionEvent.getX(0);
        float e1_pointer_y = mCurrentMotionEvent.getY(0);
        long  e1_event_time = mCurrentMotionEvent.getEventTime();
        long  e4_event_time = m3rdLastMotionEvent.getEventTime();
        int pointer_id = mCurrentMotionEvent.getPointerId(0);

        float e4_pointer_x = 0;
        float e4_pointer_y = 0;

        int count = 0;
        // If the pointer is absent from the older event, no fling is reported.
        for (count = 0; count < count_e4; count++) {
            if (m3rdLastMotionEvent.getPointerId(count) == pointer_id) {
                e4_pointer_x = m3rdLastMotionEvent.getX(count);
                e4_pointer_y = m3rdLastMotionEvent.getY(count);
                break;
            }
        }
        if (count >= count_e4) {
            return false;
        }

        float dxInMm
          = Math.abs( e1_pointer_x - e4_pointer_x ) / mXdpi * MM_PER_INCH;
        float dyInMm
            = Math.abs( e1_pointer_y - e4_pointer_y ) / mYdpi * MM_PER_INCH;
        // Timestamps are in milliseconds, so the velocities are multiplied by 1000 to give mm per
        // second.
        float delta_t = e1_event_time - e4_event_time;

        final float vx = dxInMm / delta_t * 1000.0f;
        final float vy = dyInMm / delta_t * 1000.0f;

        return vx > FvConstValues.FV_MOTION_EVENT_DETECTOR_DETECT_FLING_IN_MM_PER_SEC || vy > FvConstValues.FV_MOTION_EVENT_DETECTOR_DETECT_FLING_IN_MM_PER_SEC || (vx * vx + vy * vy > 625.0f);
    }

    /**
     * Scale begins when the span change exceeds the focus movement. For example, a span going from
     * 30 to 34 mm (a change of 4) while the focus moves 1 mm qualifies. This happens only once per
     * gesture because of the bit-field checks.
     */
    private boolean detectsScaleBegin() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return ((Math.abs(mPreviousSpanInMm - mCurrentSpanInMm)) > calcSpan(mCurrentFocusPosition, mPreviousFocusPosition))
           && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCALE_BEGIN)
           && !isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCALE);
    }

    /**
     * Continues a scale already begun, using the same span-versus-focus test.
     */
    private boolean detectsScale() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return ((Math.abs(mPreviousSpanInMm - mCurrentSpanInMm)) > calcSpan(mCurrentFocusPosition, mPreviousFocusPosition))
           && (isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCALE_BEGIN)
           || isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCALE));
    }

    /**
     * Ends the scale on the lift that drops the event from two pointers to one.
     */
    private boolean detectsScaleEnd() {
        if (mCurrentToolType != MotionEvent.TOOL_TYPE_FINGER) return false;
        return (mCurrentMotionEvent.getPointerCount() == 2)
           && (isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCALE_BEGIN)
           || isDetectedEvent(FvMotionEvent.EventType.FV_MOTION_SCALE));
    }

    /**
     * Each type maps to bit 1 << ordinal; for example, ordinal 5 gives 32. An int has 32 bits and
     * Java masks shift counts to 5 bits, so more than 32 types would alias, which is why the guard
     * logs and does nothing. null, CANCEL and OUTSIDE wipe every bit and close the gesture's
     * record.
     */
    private synchronized void setDetectedEvent(FvMotionEvent.EventType event) {
        if (FvMotionEvent.EventType.values().length > Integer.SIZE) {
            FvLog.e("Error: EventType.values().length > Integer.SIZE");
            return;
        }

        if (event != null
                && event != FvMotionEvent.EventType.FV_MOTION_CANCEL
                && event != FvMotionEvent.EventType.FV_MOTION_OUTSIDE) {
            mDetectedEventTypeBitField |= 1 << event.ordinal();
        } else {
            mDetectedEventTypeBitField = 0;
        }
    }

    /**
     * Clears one type's bit, or every bit for null, behind the same size guard.
     */
    private synchronized void unsetDetectedEvent(FvMotionEvent.EventType event) {
        if (FvMotionEvent.EventType.values().length > Integer.SIZE) {
          FvLog.e("Error: EventType.values().length > Integer.SIZE");
          return;
        }

        if (event == null) {
            mDetectedEventTypeBitField = 0;
        } else {
            mDetectedEventTypeBitField &= ~(1 << event.ordinal());
        }
    }

    /**
     * Behind the same guard, every type reads as not detected if the enum outgrows an int.
     */
    private boolean isDetectedEvent(FvMotionEvent.EventType mEventType) {
        if (FvMotionEvent.EventType.values().length > Integer.SIZE) {
            FvLog.e("Error: EventType.values().length > Integer.SIZE");
            return false;
        }

        if ((mDetectedEventTypeBitField & (1 << mEventType.ordinal())) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares pointer 1's x and y movement over the last step; equal movement, including none,
     * counts as horizontal.
     */
    private boolean detectsHorizontalMovement() {
        return (Math.abs(mPreviousPosition1.x() - mCurrentPosition1.x()) >= Math.abs(mPreviousPosition1.y() - mCurrentPosition1.y()));
    }

    /**
     * Euclidean distance in mm, with each axis converted by its own dpi. For example, 64 px across
     * at 160 dpi is 0.4 inch, which is 10.16 mm.
     */
    private float calcSpan(FvPxPoint pos0, FvPxPoint pos1) {
        final float x = (pos0.x() - pos1.x()) / mXdpi * MM_PER_INCH;
        final float y = (pos0.y() - pos1.y()) / mYdpi * MM_PER_INCH;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Runs on every event. On the first event of a gesture it fixes the tool type, returning early
     * for unsupported tools. It then fills empty id slots with distinct pointers of that tool in
     * index order, and keeps ids that are already set.
     */
    private void initializePointerIds() {

        if (mCurrentToolType == TOOL_TYPE_NONE && mCurrentMotionEvent.getPointerCount() > 0) {
          final int toolType = mCurrentMotionEvent.getToolType(0);

          switch (toolType) {
          case MotionEvent.TOOL_TYPE_FINGER:
          case MotionEvent.TOOL_TYPE_STYLUS:
          case MotionEvent.TOOL_TYPE_ERASER:
              mCurrentToolType = mCurrentMotionEvent.getToolType(0);
              break;
          default:
              return;
          }
        }

        for (int i = 0; i < mCurrentMotionEvent.getPointerCount(); i++) {
          final int toolType = mCurrentToolType;
          if (toolType == mCurrentMotionEvent.getToolType(i)) {
            final int pointerId = mCurrentMotionEvent.getPointerId(i);
            if (mPointerId1 == -1) {
              mPointerId1 = pointerId;
            } else if (mPointerId2 == -1) {
              if (pointerId != mPointerId1) {
                mPointerId2 = pointerId;
              }
            }
          }
        }
    }

    /**
     * Called on ACTION_POINTER_UP. It rebuilds both slots from scratch and skips the pointer at
     * the action index, which still appears in that event.
     */
    private void updatePointerIds() {
        mPointerId1 = -1;
        mPointerId2 = -1;
        for(int i = 0; i < mCurrentMotionEvent.getPointerCount(); i++) {
            if (mCurrentToolType == mCurrentMotionEvent.getToolType(i) &&
               (mCurrentMotionEvent.getActionMasked() != MotionEvent.ACTION_POINTER_UP || mCurrentMotionEvent.getActionIndex() != i)) {
                final int pointerId = mCurrentMotionEvent.getPointerId(i);
                if (mPointerId1 == -1) {
                    mPointerId1 = pointerId;
                } else if (mPointerId2 == -1 && pointerId != mPointerId1) {
                    mPointerId2 = pointerId;
                }
            }
        }
    }

    /**
     * Returns early when pointer 1 is not in the event, leaving every position unchanged.
     */
    private void updatePosition() {

        final int index1 = pointerIndexOfId(mCurrentMotionEvent, mPointerId1);
        if (index1 == -1) return;

        // On UP only the lift point is recorded; the current positions stay for the up-time
        // checks.
        if (mCurrentMotionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            mUpPosition.set(mCurrentMotionEvent.getX(index1), mCurrentMotionEvent.getY(index1  ));
            return;
        } else if (mCurrentMotionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // On DOWN the down, current and previous positions all start at the touch point, so
            // the first move measures from it.
            mCurrentPosition1.set( mCurrentMotionEvent.getX(index1),  mCurrentMotionEvent.getY(index1));
            mDownPosition.set(mCurrentPosition1);
            mPreviousPosition1.set(mCurrentPosition1);
            return; 
        }

        mPreviousPosition1.set(mCurrentPosition1);
        mPreviousPosition2.set(mCurrentPosition2);

        mCurrentPosition1.set(mCurrentMotionEvent.getX(index1),mCurrentMotionEvent.getY(index1));

        final int index2 = pointerIndexOfId(mCurrentMotionEvent, mPointerId2);
        if (index2 != -1){
            mCurrentPosition2.set( mCurrentMotionEvent.getX(index2),  mCurrentMotionEvent.getY(index2));
        }

        // Any -1 coordinate means the second pointer has not been seen since the last reset, so
        // span and focus keep their old values.
        if (mCurrentPosition1.x() < 0 || mCurrentPosition1.y() < 0
                || mCurrentPosition2.x() < 0 || mCurrentPosition2.y() < 0) {
          return;
        }

        mPreviousSpanInMm = mCurrentSpanInMm;
        // A new object is needed because mCurrentFocusPosition is updated in place below. Sharing
        // the reference would make previous and current the same point.
        mPreviousFocusPosition = new FvPxPoint(mCurrentFocusPosition);
        mCurrentSpanInMm = calcSpan(mCurrentPosition1, mCurrentPosition2);   
        mCurrentFocusPosition.setX((mCurrentPosition1.x() + mCurrentPosition2.x())/2.0f);      
        mCurrentFocusPosition.setY((mCurrentPosition1.y() + mCurrentPosition2.y())/2.0f);      
    }

    /**
     * Leaves mUpPosition, the timestamps, the tool type, the bit field and the event history
     * untouched; callers reset those separately.
     */
    private void clearDetectorParameter() {
        mCurrentSpanInMm = 0.0f;
        mPreviousSpanInMm = 0.0f;

        mDownPosition.set(-1, -1);
        mCurrentPosition1.set(-1, -1);
        mCurrentPosition2.set(-1, -1);
        mPreviousPosition1.set(-1, -1);
        mPreviousPosition2.set(-1, -1);

        mPointerId1 = -1;
        mPointerId2 = -1;
    }

    /**
     * Returns the index of the given pointer id in the event, or -1 when it is absent.
     */
    private int pointerIndexOfId(MotionEvent event, int pointer_id) {
        for (int count = 0; count < event.getPointerCount(); count++) {
          if (event.getPointerId(count) == pointer_id) {
            return count;
          }
        }
        return -1;
    }

    private int getFingerCount() {
        int finger_num = 0;
        for (int pointer_num=0; pointer_num < mCurrentMotionEvent.getPointerCount(); pointer_num++) {
          if (mCurrentMotionEvent.getToolType(pointer_num) != MotionEvent.TOOL_TYPE_FINGER) {
            continue;
          }

          finger_num++;
        }
        return finger_num;
    }

    /**
     * Needs the display's real dpi before the mm thresholds mean millimetres. A zero would turn
     * the conversions into infinity or NaN.
     */
    void setDpi(float xdpi, float ydpi) {
        mXdpi = xdpi;
        mYdpi = ydpi;
    }

    /**
     * Holds the arguments for one FvMotionEvent plus a runnable that builds and dispatches the
     * event when the surface view runs it. detectEvent also reads the stored fields directly when
     * it flushes a pending runner early.
     */
    private class DelayedEventRunner{

        private FvWidget mRootWidget = null;
        private FvMotionEvent.EventType mCurrentType = null;
        private MotionEvent mCurrentEvent = null;
        private MotionEvent mPreviousEvent = null;
        private MotionEvent mDownEvent = null;
        private int mPointer1 = -1;
        private int mPointer2 = -1;
        /**
         * Optional action run after the delayed dispatch; detectEvent uses it to null its own
         * reference to this runner.
         */
        private Runnable mPostDispatchEventAction = null;

        DelayedEventRunner(FvWidget root_widget,
                           FvMotionEvent.EventType event_type,
                           MotionEvent current_event,
                           MotionEvent previous_event,
                           MotionEvent down_event,
                           int pointer_1,
                           int pointer_2) {
            mCurrentType = event_type;
            mRootWidget = root_widget;
            mCurrentEvent = current_event;
            mPreviousEvent = previous_event;
            mDownEvent = down_event;
            mPointer1 = pointer_1;
            mPointer2 = pointer_2;
        }

        DelayedEventRunner(FvWidget root_widget,
                           FvMotionEvent.EventType event_type,
                           MotionEvent current_event,
                           MotionEvent previous_event,
                           MotionEvent down_event,
                           int pointer_1,
                           int pointer_2,
                           Runnable postDispatchEventAction) {
            mCurrentType = event_type;
            mRootWidget = root_widget;
            mCurrentEvent = current_event;
            mPreviousEvent = previous_event;
            mDownEvent = down_event;
            mPointer1 = pointer_1;
            mPointer2 = pointer_2;
            mPostDispatchEventAction = postDispatchEventAction;
        }

        Runnable getRunnable(){
            return mRunnable;
        }

        /**
         * Each runner has a single runnable instance, so removeCallbacks(getRunnable()) targets
         * exactly the one that was posted.
         */
        private Runnable mRunnable = new Runnable(){
            public void run(){
                FvMotionEvent fv_motion_event
                    = new FvMotionEvent(mCurrentType,
                                        1,
                                        mCurrentEvent,
                                        mPreviousEvent,
                                        mDownEvent,
                                        mPointer1, mPointer2);
                dispatchTouchEvent(fv_motion_event, mRootWidget);
                if (mPostDispatchEventAction != null){
                    mPostDispatchEventAction.run();
                }
            }
        };
    }
}
