/*
 * Draws an image label that dims while pressed and fades back after release, and passes touch and
 * stylus gestures to listeners set on the button. On resume it registers itself with the
 * superclass as every gesture listener. Each gesture then reaches a method here that calls the
 * matching listener stored in this class, or returns true when none is set. Down and up events
 * record timestamps, and onDraw turns them into a brightness factor between 0.8 and 1.0 that
 * scales the RGB of the four corner colors. onDraw keeps requesting renders until that animation
 * settles, and stylus events count only after setAcceptStylus(true).
 */
package com.epson.flipview.widgets;

import android.os.SystemClock;

import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;

import javax.microedition.khronos.opengles.GL10;

/**
  画像を表示するボタンを表すクラス
 */
public class FvImageButton extends FvImageLabel implements FvWidget.OnDownListener, FvWidget.OnTapListener, FvWidget.OnLongTapListener, FvWidget.OnScrollListener, FvWidget.OnScaleListener, FvWidget.OnUpListener, FvWidget.OnCancelListener, FvWidget.OnStylusDownListener, FvWidget.OnStylusMoveListener, FvWidget.OnStylusUpListener {

    /**
     * Elapsed-realtime milliseconds of the last press; a value greater than mUppedTime means the
     * button is still held.
     */
    private long mDownedTime = 0;

    /**
     * Elapsed-realtime milliseconds of the last release, cancel or pause. It starts at 0 like
     * mDownedTime, so a fresh button counts as released and draws at full brightness.
     */
    private long mUppedTime = 0;

    /**
     * When false, stylus down and up leave the press timestamps alone, and the stylus callbacks
     * return true without calling their listeners.
     */
    private boolean mAcceptStylus = false;

    /**
     * Base corner colors in ARGB, default opaque white. onDraw darkens copies of them each frame,
     * so these keep the undimmed values.
     */
    private int mTopLeftColor = 0xFFFFFFFF;

    private int mTopRightColor = 0xFFFFFFFF;

    private int mBottomLeftColor = 0xFFFFFFFF;

    private int mBottomRightColor = 0xFFFFFFFF;

    /**
     * Listeners given to this button are kept here instead of in the superclass, because onResume
     * fills the superclass slots with this button itself.
     */
    private FvWidget.OnDownListener mOnDownListener = null;



    private FvWidget.OnTapListener mOnTapListener = null;



    private FvWidget.OnLongTapListener mOnLongTapListener = null;


    
    private FvWidget.OnUpListener mOnUpListener = null;



    private FvWidget.OnCancelListener mOnCancelListener = null;



    private FvWidget.OnScrollListener mOnScrollListener = null;



    private FvWidget.OnScaleListener mOnScaleListener = null;



    private FvWidget.OnStylusDownListener mOnStylusDownListener = null;



    private FvWidget.OnStylusMoveListener mOnStylusMoveListener = null;



    private FvWidget.OnStylusUpListener mOnStylusUpListener = null;

    public void setAcceptStylus(boolean accept) {
        mAcceptStylus = accept;
    }

    /**
     * ウィジットの各角にかける色を設定する
     * @param topLeftColor 左上の角の色
     * @param topRightColor 右上の角の色
     * @param bottomLeftColor 左下の角の色
     * @param bottomRightColor 右下の角の色
     */
    public void setColor(int topLeftColor, int topRightColor, int bottomLeftColor, int bottomRightColor) {
        mTopLeftColor = topLeftColor;
        mTopRightColor = topRightColor;
        mBottomLeftColor = bottomLeftColor;
        mBottomRightColor = bottomRightColor;
    }

    /**
     * Computes a brightness factor from the press timestamps. It eases from 1.0 to 0.8 over the
     * first 50 ms after a press, holds 0.8 while pressed, then climbs back to 1.0 over 50 ms. Each
     * frame still in motion calls requestRender so the next frame continues; once settled, alpha
     * is 1.0 and no render is requested.
     */
    public void onDraw(GL10 gl) {
        long currentTime = SystemClock.elapsedRealtime();
        float alpha = 1.0f;

        if (currentTime - mDownedTime < 50) {
            // Example: 25 ms after the press, alpha = 1.0 - 25 / 50 * 0.2 = 0.9.
            alpha -= (float)(currentTime - mDownedTime) / 50.0f * 0.2f;
            requestRender();
        }
        else {
            // Past the first 50 ms and still held, alpha stays at 0.8 and no further frames are
            // requested until the release.
            if (mDownedTime > mUppedTime) {
                alpha = 0.8f;
            }
            else if (currentTime - mUppedTime < 50
                        || currentTime - mDownedTime < 100) {
                // A press shorter than 50 ms fades back from mDownedTime + 50, so the dim-in
                // finishes first; otherwise the fade starts at release. Example: released 200 ms
                // after the press and drawn 25 ms later gives 25 / 50 * 0.2 + 0.8 = 0.9; pressed
                // at 0, released at 20 and drawn at 75 gives (75 - 50) / 50 * 0.2 + 0.8 = 0.9.
                alpha = (float)(
                        (mUppedTime - mDownedTime < 50 ? (currentTime - (mDownedTime + 50)) : (currentTime - mUppedTime))
                        ) / 50.0f * 0.2f + 0.8f;
                requestRender();
            }
        }

        // Scales the red, green and blue bytes by alpha and keeps the top alpha byte unchanged, so
        // the button darkens rather than turning transparent. At 0.8, 0xFFFFFFFF becomes
        // 0xFFCCCCCC because 255 * 0.8 truncates to 204.
        int topLeftColor =((int)((mTopLeftColor >> 16 & 0xFF) * alpha) << 16)
                + ((int)((mTopLeftColor >> 8 & 0xFF) * alpha) << 8)
                + ((int)((mTopLeftColor >> 0 & 0xFF) * alpha) << 0)
                + (mTopLeftColor >> 24 << 24);

        int topRightColor =((int)((mTopRightColor >> 16 & 0xFF) * alpha) << 16)
                + ((int)((mTopRightColor >> 8 & 0xFF) * alpha) << 8)
                + ((int)((mTopRightColor >> 0 & 0xFF) * alpha) << 0)
                + (mTopRightColor >> 24 << 24);

        int bottomLeftColor =((int)((mBottomLeftColor >> 16 & 0xFF) * alpha) << 16)
                + ((int)((mBottomLeftColor >> 8 & 0xFF) * alpha) << 8)
                + ((int)((mBottomLeftColor >> 0 & 0xFF) * alpha) << 0)
                + (mBottomLeftColor >> 24 << 24);

        int bottomRightColor =((int)((mBottomRightColor >> 16 & 0xFF) * alpha) << 16)
                + ((int)((mBottomRightColor >> 8 & 0xFF) * alpha) << 8)
                + ((int)((mBottomRightColor >> 0 & 0xFF) * alpha) << 0)
                + (mBottomRightColor >> 24 << 24);

        // Calls the superclass setter directly, since this class's own setColor would replace the
        // base colors with dimmed ones and compound the dimming every frame.
        super.setColor(topLeftColor, topRightColor, bottomLeftColor, bottomRightColor);
        super.onDraw(gl);
    }

    /**
     * Takes over every gesture listener slot of the superclass before its resume runs. Gestures
     * then arrive at this class's callbacks, which forward them to the listeners stored in this
     * class.
     */
    public void onResume(boolean isRestore) {
        super.setOnDownListener(this);
        super.setOnTapListener(this);
        super.setOnLongTapListener(this);
        super.setOnUpListener(this);
        super.setOnCancelListener(this);
        super.setOnScrollListener(this);
        super.setOnScaleListener(this);
        super.setOnStylusDownListener(this);
        super.setOnStylusMoveListener(this);
        super.setOnStylusUpListener(this);
        super.onResume(isRestore);
    }

    public void onPause(boolean isFinishing) {
        super.onPause(isFinishing);
        // Marks the button released on pause, so a press cut off by pausing does not leave it held
        // at 0.8.
        mUppedTime = SystemClock.elapsedRealtime();
    }

    protected void onDown(FvMotionEvent e) {
        // Records the press time before the superclass handles the event. The render request
        // starts the dim-in, which onDraw then keeps going frame by frame.
        mDownedTime = SystemClock.elapsedRealtime();
        super.onDown(e);
        requestRender();
    }

    protected void onUp(FvMotionEvent e) {
        // This timestamp is where onDraw starts the fade back for presses that lasted at least 50
        // ms.
        mUppedTime = SystemClock.elapsedRealtime();
        super.onUp(e);
        requestRender();
    }

    protected void onStylusDown(FvMotionEvent e) {
        // Without stylus acceptance the event is dropped entirely: no timestamp, no superclass
        // handling and no render.
        if (mAcceptStylus) {
            mDownedTime = SystemClock.elapsedRealtime();
            super.onStylusDown(e);
            requestRender();
        }
    }

    protected void onStylusUp(FvMotionEvent e) {
        if (mAcceptStylus) {
            mUppedTime = SystemClock.elapsedRealtime();
            super.onStylusUp(e);
            requestRender();
        }
    }



    /**
     * タッチダウンを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnDownListener(FvWidget.OnDownListener l) {
        // Stored only in this class; onDown(FvWidget, FvMotionEvent) calls it once onResume has
        // made this button the superclass listener.
        mOnDownListener = l;
    }



    /**
     * タップを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnTapListener(FvWidget.OnTapListener l) {
        mOnTapListener = l;
    }



    /**
     * 長押しを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnLongTapListener(FvWidget.OnLongTapListener l) {
        mOnLongTapListener = l;
    }



    /**
     * タッチアップを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnUpListener(FvWidget.OnUpListener l) {
        mOnUpListener = l;
    }



    /**
     * タッチキャンセルを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnCancelListener(FvWidget.OnCancelListener l) {
        mOnCancelListener = l;
    }


    
    /**
     * スクロールを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnScrollListener(FvWidget.OnScrollListener l) {
        mOnScrollListener = l;
    }


    
    /**
     * ピンチを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnScaleListener(FvWidget.OnScaleListener l) {
        mOnScaleListener = l;
    }



    /**
     * スタイラスのタッチダウンを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnStylusDownListener(FvWidget.OnStylusDownListener l) {
        mOnStylusDownListener = l;
    }



    /**
     * スタイラスの移動を受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnStylusMoveListener(FvWidget.OnStylusMoveListener l) {
        mOnStylusMoveListener = l;
    }



    /**
     * スタイラスのタッチアップを受け取るリスナを設定する
     * @param l リスナ
     */
    public void setOnStylusUpListener(FvWidget.OnStylusUpListener l) {
        mOnStylusUpListener = l;
    }



    /**
     * @see com.epson.flipview.FvWidget.OnDownListener#onDown(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onDown(FvWidget widget, FvMotionEvent e) {
        // Returns true when no listener is set, otherwise whatever the listener returns.
        return mOnDownListener == null || mOnDownListener.onDown(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnStylusDownListener#onStylusDown(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onStylusDown(FvWidget widget, FvMotionEvent e) {
        // Returns true without calling the listener when none is set or stylus input is not
        // accepted.
        return mOnStylusDownListener == null || (!mAcceptStylus) || mOnStylusDownListener.onStylusDown(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnTapListener#onTap(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onTap(FvWidget widget, FvMotionEvent e) {
        return mOnTapListener == null || mOnTapListener.onTap(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnLongTapListener#onLongTap(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onLongTap(FvWidget widget, FvMotionEvent e) {
        return mOnLongTapListener == null || mOnLongTapListener.onLongTap(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnStylusMoveListener#onStylusMove(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent, com.epson.flipview.FvMotionEvent, float, float)
     */
    public boolean onStylusMove(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2, float distanceX, float distanceY) {
        return mOnStylusMoveListener == null || (!mAcceptStylus) || mOnStylusMoveListener.onStylusMove(widget, e1, e2, distanceX, distanceY);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnScrollListener#onScroll(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent, com.epson.flipview.FvMotionEvent, float, float)
     */
    public boolean onScroll(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2, float distanceX, float distanceY) {
        return mOnScrollListener == null || mOnScrollListener.onScroll(widget, e1, e2, distanceX, distanceY);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnScrollListener#onScrollEnd(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent, com.epson.flipview.FvMotionEvent)
     */
    public boolean onScrollEnd(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2) {
        // The three scroll callbacks all go to the one scroll listener.
        return mOnScrollListener == null || mOnScrollListener.onScrollEnd(widget, e1, e2);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnScrollListener#onScrollEndFling(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent, com.epson.flipview.FvMotionEvent, float, float)
     */
    public boolean onScrollEndFling(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2, float velocityX, float velocityY) {
        return mOnScrollListener == null || mOnScrollListener.onScrollEndFling(widget, e1, e2, velocityX, velocityY);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnScaleListener#onScaleBegin(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onScaleBegin(FvWidget widget, FvMotionEvent e) {
        // The three scale callbacks share one listener and, like the others, return true when it
        // is null.
        return mOnScaleListener == null || mOnScaleListener.onScaleBegin(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnScaleListener#onScale(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onScale(FvWidget widget, FvMotionEvent e) {
        return mOnScaleListener == null || mOnScaleListener.onScale(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnScaleListener#onScaleEnd(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onScaleEnd(FvWidget widget, FvMotionEvent e) {
        return mOnScaleListener == null || mOnScaleListener.onScaleEnd(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnUpListener#onUp(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onUp(FvWidget widget, FvMotionEvent e) {
        return mOnUpListener == null || mOnUpListener.onUp(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnCancelListener#onCancel(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onCancel(FvWidget widget, FvMotionEvent e) {
        // A cancelled press gets no up event, so the fade back starts here.
        mUppedTime = SystemClock.elapsedRealtime();
        // Requests a frame so onDraw runs the fade even when nothing else redraws.
        requestRender();
        return mOnCancelListener == null || mOnCancelListener.onCancel(widget, e);
    }



    /**
     * @see com.epson.flipview.FvWidget.OnStylusUpListener#onStylusUp(com.epson.flipview.FvWidget, com.epson.flipview.FvMotionEvent)
     */
    public boolean onStylusUp(FvWidget widget, FvMotionEvent e) {
        return mOnStylusUpListener == null || (!mAcceptStylus) || mOnStylusUpListener.onStylusUp(widget, e);
    }

}
