package com.epson.flipview.widgets;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvImageBuilder;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvUtils;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvImageBuilderSource;
import com.epson.flipview.texture.FvTexturePool;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A class to display messages to indicate that the content is loading.
 *
 */
public class FvMessagePages extends FvWidget implements FvWidget.OnGeometryChangedListener{

    private final Object mMessageLock = new Object();
    /**
     * One image source per character of the message.
     */
    private ArrayList<FvImageBuilderSource> mMessage = new ArrayList<FvImageBuilderSource>();
    private float mPagesWidth = 0.0f, mPagesHeight = 0.0f, mPagesScale = 0.0f;
    private float mPageOccupancyWidth = 0.0f, mOverlapWidth = 0.0f, mPageOccupancyHeight = 0.0f, mMessagePagesWidth = 0.0f, mMessagePagesHeight = 0.0f, mPageWidth = 0.0f, mPageHeight = 0.0f;
    private long mStartTime = 0;
    private float mVisibilityTransitionProgress = 0.0f;
    private OnGeometryChangedListener mOnGeometryChangedListener = null;
    private final Object mEventListenerAccessLock = new Object();

    /**
     * A constructor used to create a MessagePage.
     * This will populate {@link #mMessage} with the {@link FvImageBuilderSource} images to show 
     * the message.
     * 
     * @param message The message to be shown inside the widget.
     * @param pageResolution The resolution of the pages used to display each letter in the message.
     * @see FvWidget
     */
    public FvMessagePages(String message, int pageResolution) {
        // One page per character. An empty message gives no pages.
        for (int i = 0; i < message.length(); i++) {
            mMessage.add(new FvImageBuilderSource(new MyImageBuilder(message.charAt(i), pageResolution)));
        }
        // This calls super so the override below keeps a caller's listener separate.
        // onGeometryChanged then forwards to it.
        super.setOnGeometryChangedListener(this);
    }

    /**
     * Calculate and return the dimensions for the message pages that will be used to
     * display the message.
     * 
     * @param widthInFc The initial width of the MessagePages.
     * @param heightInFc The initial height of the MessagePages.
     * @param message The message to be shown.
     * @return The calculated dimensions of the MessagePages {@link android.util.Pair}\<Float, Float\>.
     */
    public static Pair<Float, Float> calcPagesSize(float widthInFc, float heightInFc, String message) {
        // Same layout math as updatePagesSize, usable before a widget exists. Each page is 1 unit
        // wide. It occupies cos 45° ≈ 0.707 across and overlaps its neighbour by 35% of that. The
        // height covers the 20° tilt used in drawPages and a page turned 60°, the base angle in
        // calcRotation.
        float mPageWidth = 1.0f;
        float mPageHeight = FvConstValues.FV_MESSAGE_PAGES_PAGE_ASPECT_RATIO * 1.0f;
        float mPageOccupancyWidth = (float) (mPageWidth * Math.cos(Math.toRadians(45)));
        float mOverlapWidth = mPageOccupancyWidth * 0.35f;
        float mPageOccupancyHeight = (float) (mPageHeight * Math.cos(Math.toRadians(20)) + mPageWidth * Math.sin(Math.toRadians(60)) * Math.sin(Math.toRadians(20)));
        // Width is 0.707 × (0.65n + 0.35). For example, 5 characters give about 2.546.
        float mMessagePagesWidth = mPageOccupancyWidth * message.length() - mOverlapWidth * (message.length() - 1);
        float scale;
        // If the area is taller than the pages block, fit to width, so the returned width is
        // exactly 1.0. Otherwise fit to height.
        if (heightInFc / widthInFc > mPageOccupancyHeight / mMessagePagesWidth) {
            scale = 1.0f / mMessagePagesWidth;
        } else {
            scale = heightInFc / mPageOccupancyHeight;
        }
        return new Pair<Float, Float>(mMessagePagesWidth * scale, mPageOccupancyHeight * scale);
    }

    /**
     * Re-calculate the dimensions of the pages.
     * 
     * @param widthInFc The new width.
     * @param heightInFc The new height.
     * @param message The message to be shown.
     */
    private void updatePagesSize(float widthInFc, float heightInFc, ArrayList<FvImageBuilderSource> message) {
        mPageWidth = 1.0f;
        mPageHeight = FvConstValues.FV_MESSAGE_PAGES_PAGE_ASPECT_RATIO * 1.0f;
        mPageOccupancyWidth = (float) (mPageWidth * Math.cos(Math.toRadians(45)));
        mOverlapWidth = mPageOccupancyWidth * 0.35f;
        mPageOccupancyHeight = (float) (mPageHeight * Math.cos(Math.toRadians(20)) + mPageWidth * Math.sin(Math.toRadians(60)) * Math.sin(Math.toRadians(20)));
        mMessagePagesWidth = mPageOccupancyWidth * message.size() - mOverlapWidth * (message.size() - 1);
        mMessagePagesHeight = mPageOccupancyHeight;
        mPagesScale = 1.0f;
        // Same fit rule as calcPagesSize. drawPages repeats this comparison to choose its
        // transform.
        if (heightInFc / widthInFc > mMessagePagesHeight / mMessagePagesWidth) {
            mPagesScale = 1.0f / mMessagePagesWidth;
        } else {
            mPagesScale = heightInFc / mMessagePagesHeight;
        }
        mPagesWidth = mPagesScale * mMessagePagesWidth;
        mPagesHeight = mPagesScale * mMessagePagesHeight;
    }

    @Override
    public void onDraw(GL10 gl10) {
        gl10.glPushMatrix();
        {
            gl10.glEnable(GL10.GL_TEXTURE_2D);
            drawPages(gl10, mMessage);
        }
        gl10.glPopMatrix();
        // Requesting a render every frame keeps the wave animation running.
        requestRender();
        super.onDraw(gl10);
    }

    @Override
    public void onDrawShowing(GL10 gl10, float progress) {
        mVisibilityTransitionProgress = progress;
        // Resetting the start time on every showing frame makes the wave begin from phase 0 once
        // showing ends.
        mStartTime = SystemClock.elapsedRealtime();
        onDraw(gl10);
    }

    @Override
    public void onDrawHiding(GL10 gl10, float progress) {
        mVisibilityTransitionProgress = progress;
        onDraw(gl10);
    }

    /**
     * Calculate the current rotation of the page at index i.
     * 
     * @param i Index of the page.
     * @param currentTime The current time in milliseconds.
     * @return The rotation.
     */
    private float calcRotation(int i, long currentTime) {
        // tmp runs from -1 to 2 over each 1500 ms cycle. For example, at 750 ms it is 0.5, and
        // page 2 of 5 gets x = 2/6 - 0.5 ≈ -0.17.
        float tmp = (currentTime - mStartTime) % 1500 * 3.0f / 1500 - 1.0f;
        float x = (float) i / (mMessage.size() + 1) - tmp;
        return 60.0f - FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get(x) * 15;
    }

    /**
     * Draw the pages to display the message.
     * 
     * @param gl10 The GL10 object.
     * @param message The list of the pages that will make up the message.
     */
    private void drawPages(GL10 gl10, ArrayList<FvImageBuilderSource> message) {
        FvSurfaceView surfaceView = getSurfaceView();
        if (null == surfaceView) {
            return;
        }
        FvTexturePool texturePool = surfaceView.getTexturePool();
        gl10.glPushMatrix();
        {
            if (heightIn(Unit.UNIT_FC) / widthIn(Unit.UNIT_FC) > mMessagePagesHeight / mMessagePagesWidth) {
                gl10.glTranslatef(0.0f, heightIn(Unit.UNIT_FC) / widthIn(Unit.UNIT_FC) / 2.0f, 0.0f);
                gl10.glScalef(1.0f / mMessagePagesWidth, 1.0f / mMessagePagesWidth, 1.0f / mMessagePagesWidth);
            } else {
                gl10.glTranslatef((1.0f - mPagesWidth) / 2.0f, mPagesHeight / 2.0f, 0.0f);
                gl10.glScalef(mPagesWidth, mPagesWidth, mPagesWidth);
                gl10.glScalef(1.0f / mMessagePagesWidth, 1.0f / mMessagePagesWidth, 1.0f / mMessagePagesWidth);
            }
            long currentTime = SystemClock.elapsedRealtime();
            float[] vertices = FvGLUtils.createRectangleVertices(mPageWidth, mPageHeight);
            float[] verticesLine = FvGLUtils.createRectangleVerticesLineLoop(mPageWidth, mPageHeight);
            // Starts half a slot in; each page then advances by 0.65 of the occupancy width, the
            // slot minus the overlap.
            gl10.glTranslatef(mPageOccupancyWidth / 2.0f, 0.0f, 0.0f);
            for (int i = 0; i < message.size(); i++) {
                float rot = calcRotation(i, currentTime);
                if (this.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWING) {
                    rot += calcExtraRotationShowing(i, message.size(), mVisibilityTransitionProgress);
                } else if (this.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDING) {
                    rot += calcExtraRotationHiding(i, message.size(), mVisibilityTransitionProgress);
                }
                // Pages at 0° or at 90° and beyond are not drawn, so extra rotation that reaches
                // 90° makes a page vanish.
                if (0.0f < rot && rot < 90.0f) {
                    gl10.glPushMatrix();
                    {
                        gl10.glRotatef(20, 1.0f, 0.0f, 0.0f);
                        gl10.glRotatef(rot, 0.0f, 1.0f, 0.0f);
                        gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        Pair<Integer, float[]> texture = texturePool.getTexture(gl10, message.get(i), mPageWidth, mPageHeight);
                        FvGLUtils.vertexPointer(gl10, vertices);
                        gl10.glBindTexture(GL10.GL_TEXTURE_2D, texture.first.intValue());
                        FvGLUtils.texCoordPointer(gl10, texture.second);
                        gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                        // The black outline is drawn with no texture bound.
                        gl10.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
                        FvGLUtils.vertexPointer(gl10, verticesLine);
                        gl10.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                        gl10.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
                    }
                    gl10.glPopMatrix();
                }
                gl10.glTranslatef(mPageOccupancyWidth - mOverlapWidth, 0.0f, 0.0f);
            }
       }
       gl10.glPopMatrix();
    }

    @Override
    public void onGeometryChanged(FvWidget self) {
        // Sizes are recomputed before the outside listener is called, so it sees the new values.
        this.updatePagesSize(myWidthIn(Unit.UNIT_FC), myHeightIn(Unit.UNIT_FC), mMessage);
        synchronized(mEventListenerAccessLock) {
            if (null != mOnGeometryChangedListener) {
                mOnGeometryChangedListener.onGeometryChanged(self);
            }
        }
    }

    @Override
    public void setOnGeometryChangedListener(OnGeometryChangedListener onGeometryChangedListener) {
        synchronized(mEventListenerAccessLock) {
            mOnGeometryChangedListener = onGeometryChangedListener;
        }
    }

    /**
     * Calculate the extra rotation that will be added when the pages are going to be hidden.
     * 
     * @param i Index of the page.
     * @param messageCount The number of pages to be displayed.
     * @param progress Number between 0.0f and 1.0f that indicates the progress of the transition.
     * @return The extra rotation.
     */
    private float calcExtraRotationHiding(int i, int messageCount, float progress) {
        // Staggered by index, with the last page lagging. For example, with 3 pages at progress
        // 0.5: page 0 gets 45, page 1 gets 22.5, page 2 gets 0. The result is clamped to [0, 45].
        progress = 1.0f - progress;
        if (messageCount <= 1) {
            return 45.0f * progress;
        }
        progress = 0.5f / (messageCount - 1) * (messageCount - i - 1) + progress;
        progress = (progress) / 0.5f;
        progress = progress - 1.0f;
        progress = progress * 45.0f;
        if (progress < 0.0f) {
            return 0.0f;
        }
        if (progress > 45.0f) {
            return 45.0f;
        }
        return progress;
    }

    /**
     * Calculate the extra rotation that will be added when the pages are going to be shown.
     * 
     * @param i Index of the page.
     * @param messageCount The number of pages to be displayed.
     * @param progress Number between 0.0f and 1.0f that indicates the progress of the transition.
     * @return The extra rotation.
     */
    private float calcExtraRotationShowing(int i, int messageCount, float progress) {
        // Staggered by index. For example, with 3 pages at progress 0.5: page 0 gets 0, page 1
        // gets 15, page 2 gets 30. Before a page's turn the value exceeds 30; page 2 at progress
        // 0.2 gets 48. A single page gets 30 × (1 - progress).
        if (messageCount > 1) {
            progress -= 0.5f / (messageCount - 1) * i;
            if (progress < 0.5f) {
                progress /= 0.5f;
            } else {
                return 0.0f;
            }
        }
        return (1.0f - progress) * 30.0f;
    }

    /**
     * ImageBuilder class for FvMessagePages.
     *
     * @see FvUtils
     */
    private class MyImageBuilder extends FvImageBuilder {
        private char mChar;
        private int mResolution;
        public MyImageBuilder(char c, int resolution) {
            this.mChar = c;
            this.mResolution = resolution;
        }

        public Bitmap createImage() {
            // Pages are portrait, with width equal to resolution / √2. For example, 512 gives 362.
            return FvUtils.createPageBitmap(mChar, (int)(mResolution / FvConstValues.SQRT_2));
        }

        @Override
        public int getResolution() {
            return mResolution;
        }

        @Override
        public int getWidth() {
            return (int)(mResolution / FvConstValues.SQRT_2);
        }

        @Override
        public int getHeight() {
            return mResolution;
        }

        /**
         * Builders for the same character hash and compare as equal, whatever their resolution.
         * compareToMe assumes the other builder is also a MyImageBuilder.
         */
        @Override
        public int hashCode() {
            return mChar;
        }

        @Override
        public int compareToMe(FvImageBuilder obj) {
            return mChar - ((MyImageBuilder)obj).mChar;
        }
    }

}
