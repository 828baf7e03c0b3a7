// Stands in for GLSurfaceView's GL thread and EGL surface under Robolectric: each requestRender/queueEvent
// schedules one coalesced frame on the main looper a frame-time (16 ms) later; that task runs the frame on a
// shared daemon "GLThread" and waits for it, so runOnUiThread inside a frame posts as on a device. The frame
// calls the renderer with a StandInGL: onSurfaceCreated once per surface, onSurfaceChanged when the view size
// changes, then onDrawFrame. onPause loses the surface (as an EGL context is lost); RENDERMODE_CONTINUOUSLY
// keeps frames coming. Frames are driven by ShadowLooper.idleFor(...). endFrames() stops every surface made so far
// for good, as when the app's process ends.
package com.epson.standin.gl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@Implements(GLSurfaceView.class)
public class ShadowFrameLoopGLSurfaceView extends ShadowGLSurfaceView {
    static final long FRAME_MS = 16;
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });
    private static volatile int process;   // counts the app's ended processes
    @RealObject private GLSurfaceView real;
    private final int born = process;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private GLSurfaceView.Renderer renderer;
    private StandInGL gl = new StandInGL();
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY, width = -1, height = -1;
    private boolean paused, created, pending;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer r) {
        if (renderer != null) throw new IllegalStateException("setRenderer has already been called for this instance.");
        renderer = r;
        schedule();
    }

    @Implementation
    protected void setRenderMode(int m) {
        renderMode = m;
        if (m == GLSurfaceView.RENDERMODE_CONTINUOUSLY) schedule();
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        schedule();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (events) {
            events.add(r);
        }
        schedule();
    }

    @Implementation
    @Override
    protected void onPause() {
        paused = true;
        created = false;
        width = height = -1;
        gl = new StandInGL();
    }

    @Implementation
    @Override
    protected void onResume() {
        paused = false;
        schedule();
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {}

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {}

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }

    /** The app's process ended: the surfaces made so far draw no more frames and run none of their queued events. */
    public static void endFrames() {
        process++;
    }

    private void schedule() {
        if (born != process) return;
        synchronized (this) {
            if (pending) return;
            pending = true;
        }
        main.postDelayed(this::frame, FRAME_MS);
    }

    private void frame() {
        synchronized (this) {
            pending = false;
        }
        if (born != process) return;
        try {   // a frame waiting on the main thread would hang the looper: give up after 10 s
            GL_THREAD.submit(this::render).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (RuntimeException) e.getCause();
        } catch (Exception e) {
            throw new IllegalStateException("GL frame did not finish", e);
        }
    }

    private void render() {
        for (Runnable r; (r = poll()) != null; ) r.run();
        if (paused || renderer == null) return;
        int w = real.getWidth(), h = real.getHeight();
        if (w <= 0 || h <= 0) {   // not laid out yet
            schedule();
            return;
        }
        if (!created) {
            renderer.onSurfaceCreated(gl.gl, null);
            created = true;
        }
        if (w != width || h != height) {
            width = w;
            height = h;
            renderer.onSurfaceChanged(gl.gl, w, h);
        }
        renderer.onDrawFrame(gl.gl);
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) schedule();
    }

    private Runnable poll() {
        synchronized (events) {
            return events.poll();
        }
    }
}
