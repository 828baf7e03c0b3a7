// Stands in for what a device gives the GL UI under Robolectric: an OpenGL ES 1.1 feature in the package
// manager, a memory size (the texture budget is a share of it), and a finger on the touch screen.
// The gestures advance the main looper's clock, which also runs the frames (ShadowFrameLoopGLSurfaceView).
package com.epson.standin.gl;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

public final class GlHost {
    private GlHost() {}

    public static void install(Context context) {
        FeatureInfo gles = new FeatureInfo();
        gles.reqGlEsVersion = 0x00010001;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(gles);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** Runs the main looper (and so the frames) for ms milliseconds of clock time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void tap(View v, float x, float y) {
        long down = touch(v, MotionEvent.ACTION_DOWN, 0, x, y);
        idle(50);
        touch(v, MotionEvent.ACTION_UP, down, x, y);
        idle(300);
    }

    public static void longPress(View v, float x, float y) {
        long down = touch(v, MotionEvent.ACTION_DOWN, 0, x, y);
        idle(800);
        touch(v, MotionEvent.ACTION_UP, down, x, y);
        idle(300);
    }

    public static void swipe(View v, float x1, float y1, float x2, float y2) {
        long down = touch(v, MotionEvent.ACTION_DOWN, 0, x1, y1);
        for (int k = 1; k <= 10; k++) {
            idle(16);
            touch(v, MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10);
        }
        touch(v, MotionEvent.ACTION_UP, down, x2, y2);
        idle(300);
    }

    /** Dispatches one finger event to v; downTime 0 starts a gesture. Returns the gesture's down time. */
    private static long touch(View v, int action, long downTime, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        at.pressure = 1;
        at.size = 0.1f;
        MotionEvent e = MotionEvent.obtain(downTime == 0 ? now : downTime, now, action, 1, new MotionEvent.PointerProperties[] {finger},
                new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        return downTime == 0 ? now : downTime;
    }
}
