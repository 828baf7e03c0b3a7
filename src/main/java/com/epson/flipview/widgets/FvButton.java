/*
 * Draws a text button in an OpenGL ES 1.x scene by painting the text, a background shape and its
 * edge into an Android Bitmap and showing that bitmap as a textured quad that dims briefly while
 * pressed. Setters may run on any thread: they only store attributes and, once resumed, raise
 * mContentChanged under mBitmapLock. onDraw on the GL thread consumes that flag, rebuilds the
 * bitmap with createTextBitmap, and then syncBitmap swaps the texture registered in the surface
 * view's strip-shape texture pool. onResume makes the button the base widget's listener for every
 * event, so each handler first records press timing or requests a render and then forwards to the
 * caller's listener, which is kept in a local field under mEventListenerAccessLock. adjustWidth,
 * adjustHeight and adjustSize resize the geometry from the measured text.
 */
package com.epson.flipview.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Pair;

import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;
import com.epson.flipview.texture.FvStripShapeTexturePool;

import javax.microedition.khronos.opengles.GL10;

/**
 * A button that displays text.
 */

public class FvButton extends FvWidget implements
        FvWidget.OnDownListener,
        FvWidget.OnTapListener,
        FvWidget.OnLongTapListener,
        FvWidget.OnScrollListener,
        FvWidget.OnScaleListener,
        FvWidget.OnUpListener,
        FvWidget.OnCancelListener,
        FvWidget.OnGeometryChangedListener,
        FvWidget.OnStylusDownListener,
        FvWidget.OnStylusMoveListener,
        FvWidget.OnStylusUpListener {

    /**
     * Guards mTextLabelBitmap and mContentChanged, which the setters, onResume, onPause and the
     * drawing path on the GL thread all touch.
     */
    private final Object mBitmapLock = new Object();
    /**
     * Pixel size of the last bitmap built; onDraw keeps using it after syncBitmap has released the
     * bitmap, to scale the quad on every later frame.
     */
    private imageSize mImageSize = new imageSize();
    /**
     * Pending bitmap: created in onDraw, uploaded and then nulled by syncBitmap, and dropped by
     * onPause if it was never uploaded.
     */
    private Bitmap mTextLabelBitmap = null;                 // contents bitmap
    /**
     * GL texture name the pool returned for the current label; drawWithScale binds it.
     */
    private int mTextureId = 0;                             // texture id
    /**
     * Fetched from the surface view in onDraw while no texture is registered, and kept so
     * unregister goes to the same pool that registered.
     */
    private FvStripShapeTexturePool mStripShapeTexturePool = null;  // strip shape texture pool instance
    private FvStripShapeTexturePool.Id mStripShapeTextureId = null; // a registered strip shape texture Id
    private int mTextColor = Color.WHITE;                   // text color
    private int mBackGroundColor = 0;                       // background color
    private float mTextSize = 24;                           // text size
    private String mText = "";                              // text
    private Layout.Alignment mTextAlignment = Layout.Alignment.ALIGN_CENTER; // alignment of layout
    /**
     * Texture coordinates the pool returned with mTextureId, passed to texCoordPointer in
     * drawWithScale.
     */
    private float[] mTextLabelTextureCoordinate = null;
    /**
     * Together with mPreviousHeightInDp, the DP size seen at the last onGeometryChanged; only a
     * difference from it (or a unit change) forces a rebuild.
     */
    private float mPreviousWidthInDp = 0.0f;                // previous label width in DP
    private float mPreviousHeightInDp = 0.0f;               // previous label height in DP
    /**
     * Margins are in DP and apply on both sides, so the text area is the size minus twice each
     * margin.
     */
    private float mMarginX = 0.0f;                          // horizontal margin for text
    private float mMarginY = 0.0f;                          // vertical margin for text
    /**
     * Set only while resumed and consumed once per frame by onDraw, so several setter calls
     * between frames cost a single rebuild.
     */
    private boolean mContentChanged = false;                // true if the contents bitmap must be recreated
    /**
     * Press timestamps in SystemClock.elapsedRealtime milliseconds; the button counts as held
     * while mDownedTime is later than mUppedTime.
     */
    private long mDownedTime = 0;                           // elapsed time when down event
    private long mUppedTime = 0;                            // elapsed time when up event
    private shape mButtonShape = shape.RECTANGLE;
    /**
     * Passed to drawRoundRect as is, so it is in bitmap pixels and not multiplied by density.
     */
    private float mCornerRadius = 30.0f;
    /**
     * Circle radius for RING, also used in bitmap pixels without density scaling.
     */
    private float mRadius = 10.0f;
    /**
     * Edge width in DP; createTextBitmap multiplies it by density for the stroke and the inset.
     */
    private int mEdgeWidth = 5;
    private int mEdgeColor = Color.GRAY;
    /**
     * Unit in effect at the last onGeometryChanged; a change of unit forces a rebuild even when
     * the DP size is equal.
     */
    private Unit mPreviousUnit = Unit.UNIT_FC;
    /**
     * While false, each stylus handler returns false without recording times or calling listeners.
     */
    private boolean mAcceptStylus = false;

    /**
     * Added to the measured text width in adjustWidth, on top of the two horizontal margins.
     */
    private static final float LR_MARGIN_FOR_ADJUST_WIDTH_IN_DP = 2.0f;
    
    /**
     * Cap used by the argument-less adjustWidth and adjustSize.
     */
    private static final float DEFAULT_MAX_WIDTH_IN_DP_FOR_WIDTH_ADJUSTMENT = 1000.0f;

    /**
     * Background drawn by createTextBitmap: a rounded rectangle, an oval inside the bounds, or a
     * circle of mRadius at the centre.
     */
    public enum shape {
        RECTANGLE,
        OVAL,
        RING
    }

    // widget listeners
    private OnDownListener     mOnDownListener     = null;
    /**
     * The caller's listeners; after onResume the base widget's listener slots all point at this
     * button, which forwards to these.
     */
    private OnTapListener      mOnTapListener      = null;
    private OnLongTapListener  mOnLongTapListener  = null;
    private OnUpListener       mOnUpListener       = null;
    private OnCancelListener   mOnCancelListener   = null;
    private OnScrollListener   mOnScrollListener   = null;
    private OnScaleListener    mOnScaleListener    = null;
    private OnGeometryChangedListener mOnGeometryChangedListener = null;
    private OnStylusDownListener mOnStylusDownListener = null;
    private OnStylusMoveListener mOnStylusMoveListener = null;
    private OnStylusUpListener mOnStylusUpListener = null;
    /**
     * Held while reading a listener field and also while calling it, so a listener is not replaced
     * in the middle of its own callback.
     */
    private final Object mEventListenerAccessLock = new Object();
    
    /** {@inheritDoc} */
    @Override
    public void onDraw(GL10 gl) {

        // Nothing can be built or drawn without the surface view, since density and the texture
        // pool come from it.
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) {
            return;
        }

        if (mStripShapeTextureId == null) {
            mStripShapeTexturePool = surfaceView.getStripShapeTexturePool();
        }

        // check updating of contents
        synchronized (mBitmapLock) {
            // The rebuild happens here on the GL thread; if createTextBitmap returns null (no
            // surface view or a zero size) the old image size stays and the flag is still cleared.
            if (mContentChanged) {
                mTextLabelBitmap = createTextBitmap();
                if (mTextLabelBitmap != null) {
                    mImageSize.mHeightInPixel = mTextLabelBitmap.getHeight();
                    mImageSize.mWidthInPixel = mTextLabelBitmap.getWidth();
                }
                mContentChanged = false;
            }
        }

        // Must follow the rebuild so a bitmap created this frame is uploaded before drawing.
        syncBitmap(gl);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        // draw the label
        if (mStripShapeTextureId != null) {
            // No quad is drawn until a texture has been registered at least once.
            gl.glPushMatrix();
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            float density = surfaceView.getDensity();
            float widthInPixel = widthIn(Unit.UNIT_DP) * density;
            float heightInPixel = heightIn(Unit.UNIT_DP) * density;
            // The bitmap is capped at 4096 px per side, so for large widgets the ratio drops below
            // 1; e.g. 3000 dp at density 2 is 6000 px, bitmap 4096, ratio about 0.68, and the quad
            // shrinks to match. A stale bitmap after a resize also shows here as a ratio other
            // than 1.
            float scalingRatioX = mImageSize.mWidthInPixel / widthInPixel;
            float scalingRatioY = mImageSize.mHeightInPixel / heightInPixel;

            float widthInFc = myWidthIn(Unit.UNIT_FC);
            float heightInFc = myHeightIn(Unit.UNIT_FC);
            float scaledWidthInFc = scalingRatioX * widthInFc;
            float scaledHeightInFc = scalingRatioY * heightInFc;
            // With ratio 1 the translation is half the width and half the height; with a smaller
            // ratio the quad keeps touching the x = 0 edge and the y = heightInFc edge.
            float translateX = scaledWidthInFc / 2.0f;
            float translateY = heightInFc - scaledHeightInFc / 2.0f;

            drawWithScale(gl, scaledWidthInFc, scaledHeightInFc, translateX, translateY);
            gl.glPopMatrix();
        }
    }

    /**
     * Sets the text content.
     *
     * @param text
     *     The text.
     */
    public void setText(String text) {
        // Only flags a rebuild when resumed; when not resumed, onResume flags it later if the text
        // is non-empty.
        mText = text;
        if (isResumed()) { // change
            synchronized (mBitmapLock) { mContentChanged = true; }
        }
    }

    public String getText() {
        return mText;
    }

    /**
     * Sets the text content.
     *
     * @param textResourceId
     *     The resource id of the text.
     */
    public void setText(Resources resources, int textResourceId) {
        // Resolves the string right away, so later resource changes do not reach the label.
        setText(resources.getString(textResourceId));
    }

    /**
     * Sets the size of the text.
     *
     * @param textSize
     *     Size of the text in DP.
     */
    public void setTextSize(float textSize) {
        mTextSize = textSize;
        if (isResumed()) { // change
            synchronized (mBitmapLock) { mContentChanged = true; }
        }
    }

    /**
     * Sets the color of the text.
     *
     * @param textColor
     *     Color of the text.
     *     The color is specified by using the constant defined in {@link Color} class. E.g. {@link Color#RED}.
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        if (isResumed()) { // change
            synchronized (mBitmapLock) { mContentChanged = true; }
        }
    }

    /**
     * Sets the alignment of the text.
     *
     * @param textAlignment
     *     Alignment of the text.
     *     The alignment is specified with the constant defined in {@link Layout.Alignment} class.
     *     E.g. {@link Layout.Alignment#ALIGN_CENTER ALIGN_CENTER}.
     */
    public void setTextAlignment(Layout.Alignment textAlignment) {
        mTextAlignment = textAlignment;
        if (isResumed()) { // change
            synchronized (mBitmapLock) { mContentChanged = true; }
        }
    }

    /**
     * Sets the text content with some attributes.
     *
     * @param text
     *     The text.
     * @param textSize
     *     Size of the text in DP.
     * @param textColor
     *     Color of the text.
     *     The color is specified by using the constant defined in {@link Color} class. E.g. {@link Color#RED}.
     * @param backGroundColor
     *     Color of the background.
     *     The color is constructed by using {@link Color#argb(int, int, int, int) Color#argb(alpha, red, green, blue)}.
     * @param textAlignment
     *     Alignment of the text.
     *     The alignment is specified with the constant defined in {@link Layout.Alignment} class.
     *     E.g. {@link Layout.Alignment#ALIGN_CENTER ALIGN_CENTER}.
     */
    public void setText(String text,
                        float textSize, int textColor, int backGroundColor,
                        Layout.Alignment textAlignment) {
        // Each setter raises the same flag, so the five calls still yield a single rebuild on the
        // next frame.
        setText(text);
        setTextSize(textSize);
        setTextColor(textColor);
        setBackGroundColor(backGroundColor);
        setTextAlignment(textAlignment);
    }

    /**
     * Sets the text content with some attributes.
     *
     * @param textResourceId
     *     The resource id of the text.
     * @param textSize
     *     Size of the text in DP.
     * @param textColor
     *     Color of the text.
     *     The color is specified by using the constant defined in {@link Color} class. E.g. {@link Color#RED}.
     * @param backGroundColor
     *     Color of the background.
     *     The color is constructed by using {@link Color#argb(int, int, int, int) Color#argb(alpha, red, green, blue)}.
     * @param textAlignment
     *     Alignment of the text.
     *     The alignment is specified with the constant defined in {@link Layout.Alignment} class.
     *     E.g. {@link Layout.Alignment#ALIGN_CENTER ALIGN_CENTER}.
     */
    public void setText(Resources resources, int textResourceId,
                        float textSize, int textColor, int backGroundColor,
                        Layout.Alignment textAlignment) {
        setText(resources, textResourceId);
        setTextSize(textSize);
        setTextColor(textColor);
        setBackGroundColor(backGroundColor);
        setTextAlignment(textAlignment);
    }

    /**
     * Sets the color of background.
     *
     * @param backGroundColor
     *     Color of the background.
     *     The color is constructed by using {@link Color#argb(int, int, int, int) Color#argb(alpha, red, green, blue)}.
     */
    @Override
    public void setBackGroundColor(int backGroundColor) {
        // Stores the colour only for createTextBitmap; the base class version is not called.
        mBackGroundColor = backGroundColor;
        if (isResumed()) { // change
            synchronized (mBitmapLock) { mContentChanged = true; }
        }
    }

    /**
     * Sets the margins for the text.
     *
     * @param marginX
     *     Width of horizontal margins in DP.
     * @param marginY
     *     Width of vertical margins in DP.
     */
    public void setMargin(float marginX, float marginY) {
        // No rebuild is flagged here; the margins are read by the next createTextBitmap or adjust
        // call.
        mMarginX = marginX;
        mMarginY = marginY;
    }

    /**
     * Sets whether this widget accepts stylus events(default:false)
     *
     * @param accept
     *     Whether this widget accepts stylus events.
     */
    public void setAcceptStylus(boolean accept) {
        // Read on every stylus event, so it can be switched at any time.
        mAcceptStylus = accept;
    }

    /** {@inheritDoc} */
    @Override
    public void onResume(boolean glContextLost) {
        // The base class must resume first; then this button takes every base listener slot, and
        // the caller's listeners stay in the local fields via the overridden setters.
        super.onResume(glContextLost);
        super.setOnDownListener(this);
        super.setOnTapListener(this);
        super.setOnLongTapListener(this);
        super.setOnUpListener(this);
        super.setOnCancelListener(this);
        super.setOnScrollListener(this);
        super.setOnScaleListener(this);
        super.setOnGeometryChangedListener(this);
        super.setOnStylusDownListener(this);
        super.setOnStylusMoveListener(this);
        super.setOnStylusUpListener(this);
        // Empty text never flags a rebuild here. The nested setText enters the same monitor again,
        // which Java allows, and the extra assignment repeats what setText already did when
        // resumed.
        synchronized (mBitmapLock) {
            if (mText.compareTo("") != 0) {
                setText(mText);
                if (isResumed()) {
                    mContentChanged = true;
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPause(boolean glContextLost) {
        // Only the pending bitmap is dropped; a registered texture stays in the pool until
        // onDetachedFromGL.
        synchronized (mBitmapLock) {
            mTextLabelBitmap = null;
        }
        // Making the up time the latest keeps the button from looking held after a pause that
        // arrives mid-press.
        mUppedTime = SystemClock.elapsedRealtime();
        super.onPause(glContextLost);
    }

    /**
     * Sets the button shape.
     *
     * @param buttonShape
     *     the kind of the button shape.
     */
    public void setButtonShape(shape buttonShape) {
        // Shape, edge and radius setters take effect at the next rebuild, which some other change
        // must flag.
        mButtonShape = buttonShape;
    }

    /**
     * Sets the edge width.
     *
     * @param edgeWidth
     *     the width of the edge.
     */
    public void setEdgeWidth(int edgeWidth) {
        mEdgeWidth = edgeWidth;
    }

    /**
     * Sets the edge color.
     *
     * @param edgeColor
     *     the color of the edge.
     */
    public void setEdgeColor(int edgeColor) {
        mEdgeColor = edgeColor;
    }

    /**
     * Sets the corner radius.
     *
     * @param cornerRadius
     *     the corner radius.
     */
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    /**
     * Sets the radius.
     *
     * @param radius
     *     the radius.
     */
    public void setRadius(float radius) {
        mRadius = radius;
    }

    /** {@inheritDoc} */
    @Override
    public void setOnDownListener(OnDownListener listener) {
        // These overrides store into local fields instead of the base slot, which onResume points
        // at this button; the base class's own setter is not reached from them.
        synchronized (mEventListenerAccessLock) {
            mOnDownListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnTapListener(OnTapListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnTapListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnLongTapListener(OnLongTapListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnLongTapListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnUpListener(OnUpListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnUpListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnCancelListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnScrollListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnScaleListener(OnScaleListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnScaleListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnGeometryChangedListener(OnGeometryChangedListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnGeometryChangedListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnStylusDownListener(OnStylusDownListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnStylusDownListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnStylusMoveListener(OnStylusMoveListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnStylusMoveListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setOnStylusUpListener(OnStylusUpListener listener) {
        synchronized (mEventListenerAccessLock) {
            mOnStylusUpListener = listener;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onDown(FvWidget widget, FvMotionEvent e) {
        // The time starts the dimming animation and requestRender makes drawWithScale run it;
        // returns true when no listener is set, otherwise the listener's result.
        mDownedTime = SystemClock.elapsedRealtime();
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnDownListener == null) {
                return true;
            } else {
                return mOnDownListener.onDown(widget, e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onStylusDown(FvWidget widget, FvMotionEvent e) {
        // Same as onDown but only while stylus input is accepted.
        if (mAcceptStylus) {
            mDownedTime = SystemClock.elapsedRealtime();
            requestRender();
            synchronized (mEventListenerAccessLock) {
                if (mOnStylusDownListener == null) {
                    return true;
                } else {
                    return mOnStylusDownListener.onStylusDown(widget, e);
                }
            }
        }
        // Reached only when stylus input is off, so it returns false.
        return mAcceptStylus;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onStylusMove(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2,
                                float distanceX, float distanceY) {
        // Moves only forward to the listener; no redraw is needed since the pressed look does not
        // change.
        if (mAcceptStylus) {
            synchronized (mEventListenerAccessLock) {
                if (mOnStylusMoveListener == null) {
                    return true;
                } else {
                    return mOnStylusMoveListener.onStylusMove(widget, e1, e2, distanceX, distanceY);
                }
            }
        }
        return mAcceptStylus;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent e) {
        // Redraws so the release animation keeps running; the return rule matches onDown.
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnTapListener == null) {
                return true;
            } else {
                return mOnTapListener.onTap(widget, e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onLongTap(FvWidget widget, FvMotionEvent e) {
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnLongTapListener == null) {
                return true;
            } else {
                return mOnLongTapListener.onLongTap(widget, e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onUp(FvWidget widget, FvMotionEvent e) {
        // Up time starts the fade back to full brightness in drawWithScale.
        mUppedTime = SystemClock.elapsedRealtime();
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnUpListener == null) {
                return true;
            } else {
                return mOnUpListener.onUp(widget, e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCancel(FvWidget widget, FvMotionEvent e) {
        // A cancel ends the pressed look the same way as an up.
        mUppedTime = SystemClock.elapsedRealtime();
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnCancelListener == null) {
                return true;
            } else {
                return mOnCancelListener.onCancel(widget, e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onStylusUp(FvWidget widget, FvMotionEvent e) {
        if (mAcceptStylus) {
            mUppedTime = SystemClock.elapsedRealtime();
            requestRender();
            synchronized (mEventListenerAccessLock) {
                if (mOnStylusUpListener == null) {
                    return true;
                } else {
                    return mOnStylusUpListener.onStylusUp(widget, e);
                }
            }
        }
        // Reached only when stylus input is off, so it returns false.
        return mAcceptStylus;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onScroll(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2,
                            float distanceX, float distanceY) {
        // The three scroll callbacks share one listener field and return true when it is null.
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnScrollListener == null) {
                return true;
            } else {
                return mOnScrollListener.onScroll(widget, e1, e2, distanceX, distanceY);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onScrollEnd(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2) {
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnScrollListener == null) {
                return true;
            } else {
                return mOnScrollListener.onScrollEnd(widget, e1, e2);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onScrollEndFling(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2,
                                    float velocityX, float velocityY) {
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnScrollListener == null) {
                return true;
            } else {
                return mOnScrollListener.onScrollEndFling(widget, e1, e2, velocityX, velocityY);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onScaleBegin(FvWidget widget, FvMotionEvent e) {
        // Only the start of a scale gesture requests a render; onScale and onScaleEnd just
        // forward.
        requestRender();
        synchronized (mEventListenerAccessLock) {
            if (mOnScaleListener == null) {
                return true;
            } else {
                return mOnScaleListener.onScaleBegin(widget, e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onScale(FvWidget widget, FvMotionEvent e) {
        synchronized (mEventListenerAccessLock) {
            if (mOnScaleListener == null) {
                return true;
            } else {
                return mOnScaleListener.onScale(widget, e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onScaleEnd(FvWidget widget, FvMotionEvent e) {
        synchronized (mEventListenerAccessLock) {
            if (mOnScaleListener == null) {
                return true;
            } else {
                return mOnScaleListener.onScaleEnd(widget, e);
            }
        }
    }

    /** set button's height by text's size */
    public void adjustHeight() { // adjust only height by text
        // Catching the NullPointerException makes the call a no-op when the button is not attached
        // to a surface view.
        float pixel_per_dp;
        try {
            pixel_per_dp = getSurfaceView().getContext().getResources().getDisplayMetrics().density;
        } catch (NullPointerException e) {
            return;
        }
        // Available width in pixels, capped at 4096 like the bitmap so the text wraps the same way
        // it will be drawn.
        int other_measure_in_pixel = (int) Math.min(widthIn(Unit.UNIT_DP) * pixel_per_dp, 4096.0f);
        if (other_measure_in_pixel <= 0) {
            return;
        }
        // Removes both margins; e.g. 100 dp at density 2 gives 200 px, and a 10 dp margin leaves
        // 160 px for wrapping.
        other_measure_in_pixel -= mMarginX * 2.0f * pixel_per_dp;
        if (other_measure_in_pixel < 0) {
            return;
        }
        TextPaint textPaint = new TextPaint(); // Paint for getHeight of measureText
        textPaint.setTextSize(mTextSize * pixel_per_dp);
        // Alignment does not change line height, so ALIGN_NORMAL is enough to measure the wrapped
        // height.
        StaticLayout contentsLayout = new StaticLayout(mText, textPaint, other_measure_in_pixel, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Wrapped text height converted back to DP.
        float currentHeight_temp = contentsLayout.getHeight() / pixel_per_dp;
        if (getUnit() == Unit.UNIT_FC) {
            FvWidget parentWidget = getParent();
            if (parentWidget == null) {
                return;
            }
            FvFcSize margin_fc = FvCoordinateUtils.fcSizeOf(parentWidget, new FvDpSize(mMarginX, mMarginY));
            // Scales the DP height by the widget's own FC-per-DP ratio in width, then adds both
            // vertical margins converted through the parent; e.g. 40 dp of text on a 200 dp by 0.5
            // FC widget gives 0.1 FC plus margins.
            currentHeight_temp = currentHeight_temp / widthIn(Unit.UNIT_DP) * widthIn(Unit.UNIT_FC)
                                 + margin_fc.height() * 2.0f;
            setGeometry(getFcOffset(),
                        new FvFcSize(widthIn(Unit.UNIT_FC), currentHeight_temp), getAnchor());
        } else if (getUnit() == Unit.UNIT_DP) {
            // In DP the two vertical margins are added directly.
            currentHeight_temp += mMarginY * 2.0f;
            setGeometry(getDpOffset(),
                        new FvDpSize(widthIn(Unit.UNIT_DP), currentHeight_temp), getAnchor());
        }
    }

    /** 设置button的宽度依据文字尺寸，本函数覆盖默认的maxwidth 1000DP 
     * set button's width by text's size
     * @param maxWidthInDp the width of button must not bigger than maxWidth */
    public void adjustWidth(float maxWidthInDp) { // adjust only width by text
        float pixel_per_dp;
        try {
            // A missing surface view makes this a no-op, as in adjustHeight.
            pixel_per_dp = getSurfaceView().getContext().getResources().getDisplayMetrics().density;
        } catch (NullPointerException e) {
            return;
        }
        TextPaint textPaint = new TextPaint(); // Paint for getWidth of measureText
        textPaint.setTextSize(mTextSize * pixel_per_dp);
        // Measures one unwrapped line, so line breaks are not taken into account for width.
        float currentWidth_temp = textPaint.measureText(mText) / pixel_per_dp + LR_MARGIN_FOR_ADJUST_WIDTH_IN_DP;
        // Text wider than the cap gives exactly maxWidthInDp, margins included; the geometry is
        // always set in DP here.
        if (mMarginX * 2.0f + currentWidth_temp > maxWidthInDp) {
            setGeometry(getDpOffset(),
                        new FvDpSize(maxWidthInDp, heightIn(Unit.UNIT_DP)), getAnchor());
        } else {
            currentWidth_temp += mMarginX * 2.0f;
            setGeometry(getDpOffset(),
                        new FvDpSize(currentWidth_temp, heightIn(Unit.UNIT_DP)), getAnchor());
        }
    }
    /** 设置button的宽度依据文字尺寸，默认的maxwidth 1000DP 
     * set button's width by text's size */
    public void adjustWidth() {
        adjustWidth(DEFAULT_MAX_WIDTH_IN_DP_FOR_WIDTH_ADJUSTMENT);
    }
    /** 设置button的尺寸依据文字宽度尺寸，默认的maxwidth 1000DP 
     * set button's size by text's size
     * depends on adjustWidth(float maxWidthInDp) and adjustHeight(). */
    public void adjustSize(float maxWidthInDp) {
        // Width goes first because adjustHeight wraps the text to the width just set.
        adjustWidth(maxWidthInDp);
        adjustHeight();
    }
    /** 设置button的尺寸依据文字宽度尺寸，默认的maxwidth 1000DP 
     * set button's size by text's size 
     * depends on adjustWidth() and adjustHeight(). */
    public void adjustSize() {
        adjustWidth();
        adjustHeight();
    }

    
    /** {@inheritDoc} */
    @Override
    public void onGeometryChanged(FvWidget widget) {
        // Compares the new DP size with the last one so moves that keep the size do not rebuild
        // the bitmap.
        FvDpSize currentSizeInDp = getDpSize();
        float width = currentSizeInDp.width();
        float height = currentSizeInDp.height();
        if (getUnit().equals(mPreviousUnit)) {
            if (mPreviousWidthInDp != width || mPreviousHeightInDp != height) {
                mPreviousWidthInDp = width;
                mPreviousHeightInDp = height;
                if (isResumed()) { // change
                    synchronized (mBitmapLock) { mContentChanged = true; }
                }
            }
        } else { // unit is changed!
            // After a unit change the rebuild is flagged even if the DP size happens to be the
            // same.
            mPreviousWidthInDp = width;
            mPreviousHeightInDp = height;
            if (isResumed()) { // change
                synchronized (mBitmapLock) { mContentChanged = true; }
            }
        }
        // Stored after the comparison so the next call compares against this one.
        mPreviousUnit = getUnit();
        // The caller's geometry listener is told after the rebuild flag is set.
        synchronized (mEventListenerAccessLock) {
            if (mOnGeometryChangedListener != null) {
                mOnGeometryChangedListener.onGeometryChanged(widget);
            }
        }
    }

    /**
     * Needs the GL context, so it runs only from onDraw; a pending bitmap replaces the registered
     * texture, with the old one unregistered first.
     */
    private void syncBitmap(GL10 gl) {
        synchronized (mBitmapLock) {
            if (mTextLabelBitmap != null) {
                if (mStripShapeTextureId != null) {
                    mStripShapeTexturePool.unregister(gl, mStripShapeTextureId);
                }
                mStripShapeTextureId = mStripShapeTexturePool.register(gl, mTextLabelBitmap);
                Pair<Integer, float[]> retrun_texture_data;
                retrun_texture_data = mStripShapeTexturePool.getTexture(mStripShapeTextureId);
                // The pool returns the texture name and its coordinates as a pair, both used by
                // drawWithScale.
                mTextureId = retrun_texture_data.first;
                mTextLabelTextureCoordinate = retrun_texture_data.second;
                // Cleared so the same bitmap is not registered again on the next frame.
                mTextLabelBitmap = null;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDetachedFromGL(GL10 gl, boolean glContextLost) {
        super.onDetachedFromGL(gl, glContextLost);
        // When the GL context is lost the texture is gone with it, so only a live context
        // unregisters; the id is cleared either way so onDraw fetches the pool again.
        if ((! glContextLost) && mStripShapeTextureId != null) {
            mStripShapeTexturePool.unregister(gl, mStripShapeTextureId);
        }
        mStripShapeTextureId = null;
    }

    private void drawWithScale(GL10 gl, float widthInFc, float heightInFc, float translateX,
                               float translateY) {
        // Quad vertices sized to the scaled width and height, placed by the translation computed
        // in onDraw.
        float[] vertices = FvGLUtils.createRectangleVertices(widthInFc, heightInFc);
        gl.glTranslatef(translateX, translateY, 0.0f);
        FvGLUtils.vertexPointer(gl, vertices);
        FvGLUtils.texCoordPointer(gl, mTextLabelTextureCoordinate);

        long durationTimeForAnimation = 50; // 50ms
        long currentTime = SystemClock.elapsedRealtime();
        float alpha;
        // during animation
        if (currentTime - mDownedTime < durationTimeForAnimation) {
            alpha = 1.0f - ((float) (currentTime - mDownedTime) / durationTimeForAnimation * 0.2f);
            requestRender();
        } else if (mDownedTime > mUppedTime) { // while pressed
            // Held past 50 ms: fixed at 0.8, no further renders.
            alpha = 0.8f;
        } else { // after pressed
            // After release the factor climbs back from 0.8 to 1.0 over 50 ms, starting at the up
            // time, or at down plus 50 ms if the tap was shorter; e.g. down at 0, up at 20, start
            // 50, so at 75 ms it is 0.9.
            if (currentTime - mUppedTime < durationTimeForAnimation
                || currentTime - mDownedTime < durationTimeForAnimation * 2) { // during animation!
                long startTimeForAnimation = mUppedTime - mDownedTime < durationTimeForAnimation
                                             ? mDownedTime + durationTimeForAnimation : mUppedTime;
                alpha = 0.8f + ((float) (currentTime - startTimeForAnimation) / durationTimeForAnimation * 0.2f);
                requestRender();
            } else { // after animation!
                alpha = 1.0f;
            }
        }
        // Only the RGB channels are scaled, so pressing darkens the texture without making it
        // transparent.
        gl.glColor4f(alpha, alpha, alpha, 1.0f);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
        // Clamping keeps edge texels from wrapping to the opposite side.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Four vertices as a triangle strip form the rectangle.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Returns null without a surface view or with a zero or negative size, and onDraw then keeps
     * the previous image size.
     */
    private Bitmap createTextBitmap() { // create Bitmap from GUI textPaint
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) {
            return null;
        }

        final float pixel_per_dp = surfaceView.getContext().getResources().getDisplayMetrics().density;

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(mTextColor);
        textPaint.setTextSize(mTextSize * pixel_per_dp);

        Paint paint = new Paint();
        paint.setColor(mBackGroundColor);

        Bitmap bitmap;
        
        // Each side is capped at 4096 px; onDraw compensates with its scaling ratio.
        int my_w_in_px  = (int) Math.min(widthIn(Unit.UNIT_DP) * pixel_per_dp,  4096.0f);
        int my_h_in_px = (int) Math.min(heightIn(Unit.UNIT_DP) * pixel_per_dp, 4096.0f);
        if (my_w_in_px <= 0 || my_h_in_px <= 0) {
            return null;
        } else {
            bitmap = Bitmap.createBitmap(my_w_in_px, my_h_in_px, Bitmap.Config.ARGB_8888);
        }

        // Width for wrapping, never negative when margins exceed the bitmap width.
        int widthInPixel = (int)(my_w_in_px - mMarginX * 2.0f * pixel_per_dp);
        if (widthInPixel < 0) {
            widthInPixel = 0;
        }
        // Line spacing multiplier 1 and extra 0 keep the font's natural line height.
        StaticLayout contentsLayout = new StaticLayout(mText, textPaint, widthInPixel, mTextAlignment, 1, 0, false);

        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        RectF rectF;
        // The shape is filled with the background colour first, then the same Paint is switched to
        // the edge colour and stroke style for the outline.
        switch (mButtonShape) {
            case RECTANGLE:
                // Inset by half the stroke width so the stroke, centred on the path, stays inside
                // the bitmap.
                rectF = new RectF(mEdgeWidth * pixel_per_dp / 2.0f, mEdgeWidth * pixel_per_dp / 2.0f,
                                  my_w_in_px - mEdgeWidth * pixel_per_dp / 2.0f,
                                  my_h_in_px - mEdgeWidth * pixel_per_dp / 2.0f);
                canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);
                paint.setColor(mEdgeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(mEdgeWidth * pixel_per_dp);
                canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);
                break;
            case OVAL:
                rectF = new RectF(mEdgeWidth * pixel_per_dp / 2.0f, mEdgeWidth * pixel_per_dp / 2.0f,
                                  my_w_in_px - mEdgeWidth * pixel_per_dp / 2.0f,
                                  my_h_in_px - mEdgeWidth * pixel_per_dp / 2.0f);
                canvas.drawOval(rectF, paint);
                paint.setColor(mEdgeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(mEdgeWidth * pixel_per_dp);
                canvas.drawOval(rectF, paint);
                break;
            case RING:
                // Integer division rounds the centre down to a whole pixel before it becomes a
                // float.
                float centerX = bitmap.getWidth() / 2;
                float centerY = bitmap.getHeight() / 2;
                canvas.drawCircle(centerX, centerY, mRadius, paint);
                paint.setColor(mEdgeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(mEdgeWidth * pixel_per_dp);
                canvas.drawCircle(centerX, centerY, mRadius, paint);
                break;
        }
        // Horizontally this offsets by the margin, since the layout is the full width minus two
        // margins; vertically it centres the wrapped text block.
        canvas.translate((widthIn(Unit.UNIT_DP) * pixel_per_dp - widthInPixel) / 2.0f,
                         (heightIn(Unit.UNIT_DP) * pixel_per_dp - contentsLayout.getHeight()) / 2.0f);
        contentsLayout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * Holds the pixel size of the last bitmap built, read by onDraw after the bitmap is released.
     */
    private class imageSize {
        private int mWidthInPixel;
        private int mHeightInPixel;
    }
}
