/*
 * Draws a blurred copy of whatever is on screen beneath the widget. onDraw copies the framebuffer
 * region under the widget's bounds into a pallet texture. It then renders a blurred result into a
 * canvas texture off-screen by drawing many shifted, alpha-weighted copies, one per kernel factor,
 * and finally draws the canvas texture over the widget's quad. The kernel is a (2r+1)x(2r+1) grid
 * built by one of three filter types and normalised to sum to 1. captureOneShot freezes the result
 * after the next blur pass until releaseOneShot. Show and hide animations temporarily scale the
 * radius by the animation phase.
 */
package com.epson.flipview.widgets;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvPxPoint;
import com.epson.flipview.FvPxSize;
import com.epson.flipview.FvWidget;

import javax.microedition.khronos.opengles.GL10;

public class FvFrostedGlass extends FvWidget {

    public enum FilterType {
        FILTER_TYPE_GAUSSIAN,
        FILTER_TYPE_CIRCULAR_AVERAGE,
        FILTER_TYPE_RECTANGULAR_AVERAGE,
    };

    private FilterType mFilterType = FilterType.FILTER_TYPE_GAUSSIAN;

    private int mPalletTextureId = 0;
    private float[] mPalletTextureCoordinate = new float[12];

    private int mCanvasTextureId = 0;
    private int mTextureResolution = 0;
    private boolean mNeedsTextureIdsUpdated = true;
    private FvDpSize mPreviousSize = new FvDpSize(0.0f, 0.0f);

    private int mBlurFilterRadius = FvConstValues.FV_FROSTED_GLASS_DEFAULT_BLUR_FILTER_RADIUS;
    /**
     * Initialised after mFilterType and mBlurFilterRadius because it reads both; a null
     * mFilterType here would make the switch throw NullPointerException.
     */
    private float[][] mBlurFilterFactors = createFilterFactors();
    private float mBlurFilterUnitSize = FvConstValues.FV_FROSTED_GLASS_DEFAULT_BLUR_FILTER_UNIT_SIZE;
    /**
     * The FC value below is kept in step with these two fields: it is the unit size divided by the
     * widget's DP width unless the unit is already UNIT_FC.
     */
    private Unit mFilterUnitSizeUnit = Unit.UNIT_FC;
    private float mBlurFilterUnitSizeFc = FvConstValues.FV_FROSTED_GLASS_DEFAULT_BLUR_FILTER_UNIT_SIZE;

    /**
     * Capture state: mReserveScreenCapture arms a freeze, and the next completed blur pass sets
     * mScreenCaptured. While mScreenCaptured is set, onDraw neither recaptures nor re-blurs, and
     * it reuses the canvas texture.
     */
    private boolean mScreenCaptured = false;
    private boolean mReserveScreenCapture = false;

    /**
     * Set by the show/hide hooks so that one blur pass runs even while the capture is frozen,
     * since those hooks change the radius.
     */
    private boolean mIsOnCustomShowingHiding = false;

    public void captureOneShot() {
        mReserveScreenCapture = true;
        mScreenCaptured = false;
    }

    /**
     * Returns to recapturing and re-blurring on every draw.
     */
    public void releaseOneShot() {
        mReserveScreenCapture = false;
        mScreenCaptured = false;

    }

    /**
     * Every current enum constant returns from the switch, so the trailing 1x1 identity kernel is
     * only a fallback for the compiler.
     */
    private float[][] createFilterFactors() {
        switch (mFilterType) {
        case FILTER_TYPE_RECTANGULAR_AVERAGE:
            return createRectangularAverageBlurFactors(mBlurFilterRadius);
        case FILTER_TYPE_CIRCULAR_AVERAGE:
            return createCircularAverageBlurFactors(mBlurFilterRadius);
        case FILTER_TYPE_GAUSSIAN:
            return createGaussianBlurFactors(mBlurFilterRadius);
        }
        return new float[][] {
                {
                        1.0f,
                },
        };
    }

    /**
     * The radius must not be negative: the average builders size arrays with radius*2+1, and
     * onDraw indexes factors[radius][radius].
     */
    public synchronized void setBlurFilterRadius(int radius) {
        mBlurFilterRadius = radius;
        mBlurFilterFactors = createFilterFactors();
        requestRender();
    }

    /**
     * Example: 4 dp on a 200 dp wide widget gives an FC size of 0.02. If the width is still 0, the
     * FC value is left unchanged, and onGeometryChanged recomputes it once a width exists.
     */
    public synchronized void setBlurFilterRadiusUnitSize(float unitSize, Unit unit) {
        mBlurFilterUnitSize = unitSize;
        mFilterUnitSizeUnit = unit;

        if (unit == Unit.UNIT_FC) {
            mBlurFilterUnitSizeFc = mBlurFilterUnitSize;
        } else {
            float w = widthIn(Unit.UNIT_DP);
            if (w > 0) {
                mBlurFilterUnitSizeFc = mBlurFilterUnitSize / w;
            }
        }

        requestRender();
    }

    public synchronized void setFilterType(FilterType type) {
        mFilterType = type;

        switch(mFilterType) {
        case FILTER_TYPE_GAUSSIAN:
            mBlurFilterFactors = createGaussianBlurFactors(mBlurFilterRadius);
            break;
        case FILTER_TYPE_CIRCULAR_AVERAGE:
            mBlurFilterFactors = createCircularAverageBlurFactors(mBlurFilterRadius);
            break;
        case FILTER_TYPE_RECTANGULAR_AVERAGE:
            mBlurFilterFactors = createRectangularAverageBlurFactors(mBlurFilterRadius);
            break;
        }

        requestRender();
    }

    public synchronized int getBlurFilterRadius() {
        return mBlurFilterRadius;
    }

    /**
     * Any unit other than UNIT_FC yields a DP value, converted back through the current DP width.
     */
    public synchronized float getBlurFilterRadiusUnitSize(Unit unit) {
        if (unit == Unit.UNIT_FC) {
            return mBlurFilterUnitSizeFc;
        }
        return mBlurFilterUnitSizeFc * widthIn(Unit.UNIT_DP);
    }

    public synchronized FilterType getFilterType() {
        return mFilterType;
    }

    /**
     * Looks up each cell's distance from the centre in the Gaussian table under the key
     * r/(radius+1)/2+0.5. The centre gets key 0.5, and for radius 1 a corner (r≈1.414) gets about
     * 0.854. The weights are then divided by their total so they sum to 1.
     */
    private float[][] createGaussianBlurFactors(int radius) {
        if (radius <= 0) {
            return new float[][] {
                    {
                        1.0f,
                    },
            };
        }

        float[][] factors = new float[radius * 2 + 1][radius * 2 + 1];

        float tmpSum = 0.0f;
        for (int y = 0; y < radius * 2 + 1; ++y) {
            for (int x = 0; x < radius * 2 + 1; ++x) {
                double r = Math.sqrt((x - radius) * (x - radius) + (y - radius) * (y - radius));
                factors[y][x] = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get((float) (r / (radius + 1) / 2.0 + 0.5));
                tmpSum += factors[y][x];
            }
        }

        for (int y = 0; y < radius * 2 + 1; ++y) {
            for (int x = 0; x < radius * 2 + 1; ++x) {
                factors[y][x] /= tmpSum;
            }
        }

        return factors;
    }

    /**
     * A cell inside the disc of the given radius gets weight 1, and weight falls off linearly to 0
     * over one cell beyond the edge. Example for radius 1: a corner sits 1.414 from the centre,
     * 0.414 past the edge, so it gets 0.586. The total is then 5 + 4*0.586 ≈ 7.34 before
     * normalisation.
     */
    private float[][] createCircularAverageBlurFactors(int radius) {
        float[][] factors = new float[radius * 2 + 1][radius * 2 + 1];

        float tmpSum = 0.0f;
        for (int y = 0; y < radius * 2 + 1; ++y) {
            for (int x = 0; x < radius * 2 + 1; ++x) {
                double r = Math.sqrt((x - radius) * (x - radius) + (y - radius) * (y - radius)) - radius;

                if (r <= 0.0) {
                    factors[y][x] = 1.0f;
                } else if (r <= 1.0) {
                    factors[y][x] = (float) (1.0 - r);
                } else {
                    factors[y][x] = 0.0f;
                }
                tmpSum += factors[y][x];
            }
        }

        for (int y = 0; y < radius * 2 + 1; ++y) {
            for (int x = 0; x < radius * 2 + 1; ++x) {
                factors[y][x] /= tmpSum;
            }
        }

        return factors;
    }

    /**
     * Uniform box kernel; radius 2 gives 25 cells of 0.04 each.
     */
    private float[][] createRectangularAverageBlurFactors(int radius) {
        float[][] factors = new float[radius * 2 + 1][radius * 2 + 1];

        float tmpSum = 0.0f;
        for (int y = 0; y < radius * 2 + 1; ++y) {
            for (int x = 0; x < radius * 2 + 1; ++x) {
                factors[y][x] = 1.0f;
                tmpSum += factors[y][x];
            }
        }

        for (int y = 0; y < radius * 2 + 1; ++y) {
            for (int x = 0; x < radius * 2 + 1; ++x) {
                factors[y][x] /= tmpSum;
            }
        }

        return factors;
    }

    /**
     * Deletes any existing textures and allocates two square power-of-two textures sized from the
     * larger pixel side. If there is no surface or the size is zero, it returns early and keeps
     * the old ids.
     */
    private void updateTextureIds(GL10 gl) {
        if (getSurfaceView() == null) {
            return;
        }

        // The size must be in global pixels because the textures hold framebuffer pixels.
        FvPxSize globalSize = FvCoordinateUtils.globalPxSizeOf(this, getDpSize());
        if (globalSize.width() <= 0.0f || globalSize.height() <= 0.0f) {
            return;
        }

        if (mCanvasTextureId != 0) {
            FvGLUtils.unregisterTexture(gl, mCanvasTextureId);
        }
        if (mPalletTextureId != 0) {
            FvGLUtils.unregisterTexture(gl, mPalletTextureId);
        }

        mTextureResolution = FvGLUtils.nearestPowerOf2((int) Math.max(globalSize.width(), globalSize.height()));
        mCanvasTextureId = FvGLUtils.genTexture(gl, mTextureResolution);
        mPalletTextureId = FvGLUtils.genTexture(gl, mTextureResolution);
    }

    @Override
    synchronized public void onDraw(GL10 gl) {
        super.onDraw(gl);

        FvWidget parent = getParent();
        if (parent == null) {
            return;
        }

        // The quad covers the widget in FC units and is centred on half its width and height;
        // every draw below reuses it.
        float[] vertexCoordinates = FvGLUtils.createRectangleVertices(
                myWidthIn(Unit.UNIT_FC),
                myHeightIn(Unit.UNIT_FC),
                myWidthIn(Unit.UNIT_FC) / 2.0f,
                myHeightIn(Unit.UNIT_FC) / 2.0f);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        // Freshly allocated textures are empty. A frozen capture is therefore dropped and
        // re-armed, so that the next pass recaptures and freezes again.
        if (mNeedsTextureIdsUpdated) {
            updateTextureIds(gl);
            mNeedsTextureIdsUpdated = false;
            if (mScreenCaptured) {
                mScreenCaptured = false;
                mReserveScreenCapture = true;
            }
        }

        FvPxPoint myGlobalPxPoint = FvCoordinateUtils.globalPxPointOf(this,
                FvCoordinateUtils.mapToGlobal(parent, dpBottomLeft()));

        FvPxSize myPxSize = FvCoordinateUtils.globalPxSizeOf(this, getDpSize());

        int maxSizePx = (int) Math.max(myPxSize.width(), myPxSize.height());

        if (!mScreenCaptured) {
            // The y is converted to the surface's opposite row origin by subtracting it from the
            // surface height minus one.
            mPalletTextureCoordinate = FvGLUtils.captureOnScreenFrameBuffer(gl,
                    (int) myGlobalPxPoint.x(),
                    getSurfaceView().getHeight() - (int) myGlobalPxPoint.y() - 1,
                    (int) myPxSize.width(),
                    (int) myPxSize.height(),
                    mPalletTextureId);
        }

        if (!mScreenCaptured || mIsOnCustomShowingHiding) {
            mIsOnCustomShowingHiding = false;
            FvGLUtils.startSimpleOffScreenRendering(gl, mCanvasTextureId, mTextureResolution);

            // Maps the widget's width to a fraction of the texture, halving the scale when the
            // widget's larger side is not below the resolution. Example: 300x200 px with
            // resolution 512 gives 300/512 ≈ 0.586. The translate then shifts the quad by 1 -
            // (200/300)*0.586 ≈ 0.609.
            float scaleRatio =
                    (maxSizePx < mTextureResolution ?
                            myPxSize.width() / mTextureResolution :
                            myPxSize.width() / (mTextureResolution * 2));

            FvGLUtils.vertexPointer(gl, vertexCoordinates);
            gl.glTranslatef(0.0f,
                    1.0f - (myPxSize.height() / myPxSize.width() * scaleRatio),
                    0.0f);
            gl.glScalef(scaleRatio, scaleRatio, 1.0f);

            gl.glBindTexture(GL10.GL_TEXTURE_2D, mPalletTextureId);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            FvGLUtils.texCoordPointer(gl, mPalletTextureCoordinate);

            // Cleared to transparent so no stale pixels from an earlier pass remain in the canvas.
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            // sum holds the running total of the factors drawn so far and starts with the centre
            // weight.
            float sum = 0.0f;

            sum += mBlurFilterFactors[mBlurFilterRadius][mBlurFilterRadius];
            // The centre sample is drawn opaque twice. The first copy is offset by one texel in +x
            // and -y, and the second is unshifted on top.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glPushMatrix();
            gl.glTranslatef(1.0f / mTextureResolution, -1.0f / mTextureResolution, 0.0f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCoordinates.length / 3);
            gl.glPopMatrix();
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCoordinates.length / 3);

            // Blend each ring of the kernel, weighting every shifted copy by its factor
            // relative to the running sum so the result is a weighted average.
            for (int i = 1; i <= mBlurFilterRadius; ++i) {
                // Visits each ring once: the full top row, then the full bottom row, then the
                // right and left columns without their corners, for 8i cells per ring (i=1:
                // 3+3+1+1). The factor index here is [x][y], which is the transpose of how the
                // builders fill it; every kernel built is symmetric, so the weight is the same
                // either way.
                for (int j = - i; j <= i; ++j) {
                    gl.glPushMatrix();
                    gl.glTranslatef(j * mBlurFilterUnitSizeFc, i * mBlurFilterUnitSizeFc, 0.0f);
                    sum += mBlurFilterFactors[mBlurFilterRadius + j][mBlurFilterRadius - i];
                    // Example with a radius-1 box kernel (each factor 1/9): the alphas run 1/2,
                    // 1/3, 1/4 and so on. Each new copy therefore takes its share of the average
                    // without changing the others' proportions. The zero guard avoids dividing by
                    // a zero sum.
                    gl.glColor4f(
                            1.0f,
                            1.0f,
                            1.0f,
                            (sum == 0.0f ? 0.0f : mBlurFilterFactors[mBlurFilterRadius + j][mBlurFilterRadius - i] / sum));
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCoordinates.length / 3);
                    gl.glPopMatrix();
                }
                for (int j = - i; j <= i; ++j) {
                    gl.glPushMatrix();
                    gl.glTranslatef(j * mBlurFilterUnitSizeFc, - i * mBlurFilterUnitSizeFc, 0.0f);
                    sum += mBlurFilterFactors[mBlurFilterRadius + j][mBlurFilterRadius + i];
                    gl.glColor4f(
                            1.0f,
                            1.0f,
                            1.0f,
                            (sum == 0.0f ? 0.0f : mBlurFilterFactors[mBlurFilterRadius + j][mBlurFilterRadius + i] / sum));
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCoordinates.length / 3);
                    gl.glPopMatrix();
                }
                for (int j = - i + 1; j <= i - 1; ++j) {
                    gl.glPushMatrix();
                    gl.glTranslatef(i *  mBlurFilterUnitSizeFc, j * mBlurFilterUnitSizeFc, 0.0f);
                    sum += mBlurFilterFactors[mBlurFilterRadius - i][mBlurFilterRadius + j];
                    gl.glColor4f(
                            1.0f,
                            1.0f,
                            1.0f,
                            (sum == 0.0f ? 0.0f : mBlurFilterFactors[mBlurFilterRadius - i][mBlurFilterRadius + j] / sum));
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCoordinates.length / 3);
                    gl.glPopMatrix();
                }
                for (int j = - i + 1; j <= i - 1; ++j) {
                    gl.glPushMatrix();
                    gl.glTranslatef(- i *  mBlurFilterUnitSizeFc, j * mBlurFilterUnitSizeFc, 0.0f);
                    sum += mBlurFilterFactors[mBlurFilterRadius + i][mBlurFilterRadius + j];
                    gl.glColor4f(
                            1.0f,
                            1.0f,
                            1.0f,
                            (sum == 0.0f ? 0.0f : mBlurFilterFactors[mBlurFilterRadius + i][mBlurFilterRadius + j] / sum));
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCoordinates.length / 3);
                    gl.glPopMatrix();
                }
            }

            // Resets the colour so later draws are not left partly transparent.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            FvGLUtils.endOffScreenRendering(gl);

            // Only a completed blur pass freezes the capture, so the frozen canvas always holds a
            // blurred result.
            if (mReserveScreenCapture) {
                mReserveScreenCapture = false;
                mScreenCaptured = true;
            }
        }

        // Selects just the corner of the canvas texture that the blur pass wrote. It uses the same
        // width-over-resolution ratio, or the halved one, as scaleRatio above, so the output lines
        // up with the input.
        float[] textureCoordinates = FvGLUtils.createTextureCoordinates(
                0.0f, 0.0f,
                (maxSizePx < mTextureResolution ?
                        myPxSize.width() / mTextureResolution :
                        myPxSize.width() / (mTextureResolution * 2)),
                (maxSizePx < mTextureResolution ?
                        myPxSize.height() / mTextureResolution :
                        myPxSize.height() / (mTextureResolution * 2)));

        gl.glBindTexture(GL10.GL_TEXTURE_2D, mCanvasTextureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        FvGLUtils.texCoordPointer(gl, textureCoordinates);
        FvGLUtils.vertexPointer(gl, vertexCoordinates);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCoordinates.length / 3);
    }

    /**
     * A new or restored context needs new textures; they are allocated on the next draw, where a
     * GL handle is available.
     */
    @Override
    protected void onAttachedToGL(GL10 gl, boolean isNewContext) {
        super.onAttachedToGL(gl, isNewContext);
        mNeedsTextureIdsUpdated = true;
    }

    /**
     * When the context is lost its textures are already gone, so the ids are only forgotten.
     * Otherwise the textures are deleted first.
     */
    @Override
    protected void onDetachedFromGL(GL10 gl, boolean isContextLost) {
        super.onDetachedFromGL(gl, isContextLost);

        if (isContextLost) {
            mCanvasTextureId = 0;
            mPalletTextureId = 0;
        } else {
            FvGLUtils.unregisterTexture(gl, mCanvasTextureId);
            FvGLUtils.unregisterTexture(gl, mPalletTextureId);
            mCanvasTextureId = 0;
            mPalletTextureId = 0;
        }
    }

    /**
     * The FC unit size depends on the DP width, so it is recomputed on every geometry change.
     */
    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();

        if (mFilterUnitSizeUnit == Unit.UNIT_FC) {
            mBlurFilterUnitSizeFc = mBlurFilterUnitSize;
        } else {
            float w = widthIn(Unit.UNIT_DP);
            if (w > 0) {
                mBlurFilterUnitSizeFc = mBlurFilterUnitSize / w;
            }
        }

        // mPreviousSize starts at 0x0, so the first non-empty geometry always triggers texture
        // allocation.
        if (widthIn(Unit.UNIT_DP) != mPreviousSize.width() || heightIn(Unit.UNIT_DP) != mPreviousSize.height()) {
            mNeedsTextureIdsUpdated = true;
            mPreviousSize = getDpSize();
        }

        requestRender();
    }

    /**
     * Scales the radius by phase and rounds it: radius 8 at phase 0.3 gives (int)(2.4+0.5) = 2.
     * The original radius is restored afterwards. Each call rebuilds the factors twice and
     * requests a render.
     */
    @Override
    public void onDrawShowing(GL10 gl, float phase) {
        int originalBlurRadius = mBlurFilterRadius;
        int targetBlurRadius = (int) (phase * mBlurFilterRadius + 0.5f);
        setBlurFilterRadius(targetBlurRadius);
        mIsOnCustomShowingHiding = true;
        onDraw(gl);
        setBlurFilterRadius(originalBlurRadius);
    }

    /**
     * Same as showing: the flag forces a blur pass at the reduced radius even when the capture is
     * frozen.
     */
    @Override
    public void onDrawHiding(GL10 gl, float phase) {
        int originalBlurRadius = mBlurFilterRadius;
        int targetBlurRadius = (int) (phase * mBlurFilterRadius + 0.5f);
        setBlurFilterRadius(targetBlurRadius);
        mIsOnCustomShowingHiding = true;
        onDraw(gl);
        setBlurFilterRadius(originalBlurRadius);
    }

}
