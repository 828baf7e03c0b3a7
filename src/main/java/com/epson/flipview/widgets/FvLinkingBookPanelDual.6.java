package com.epson.flipview.widgets;
import android.util.Pair;
import com.epson.flipview.FvAnimationManager;
import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvBook.PageLayoutDirection;
import com.epson.flipview.widgets.fvbook.FvPage;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows two facing pages as a spread with zoom, pan, fling, page-turn swipes and grow/delete
 * animations, and lays handwriting canvases over the pages. It listens to its FvBook for taps,
 * page list changes and fixed page swaps.
 */
public class FvLinkingBookPanelDual extends FvWidget
        implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {

    private FvBook mBook = null;

    /**
     * The spread shown now. Either side may be null when there is no page for that side, and every
     * drawing path checks for that.
     */
    private FvPage mCurrentPageLeft = null;
    private FvPage mCurrentPageRight = null;

    private boolean mHighlightLeft = true;
    private boolean mHighlightRight = true;

    private boolean mSwipeToAdjacentWhenZoomInEnabled = false;
    private boolean mBounceWhileZoomInEnabled = false;

    /**
     * Padding in FC units, the same units as myWidthIn/myHeightIn(Unit.UNIT_FC).
     */
    private float mPaddingLeftFc = 0.0f;
    private float mPaddingTopFc = 0.0f;
    private float mPaddingRightFc = 0.0f;
    private float mPaddingBottomFc = 0.0f;

    /**
     * Compared with page height times mZoomScale to decide whether vertical panning is allowed
     * while swiping to adjacent pages is enabled.
     */
    private float mCanvasHeight = 0.0f;

    // currently zoom scale
    private float mZoomScale = 1.0f;
    private boolean mIsOnScaling = false;

    // latest view position
    private float mOffsetX = 0.0f;
    private float mOffsetY = 0.0f;

    private FvHandWriteCanvas mHandwriteCanvasLeft = null;
    private FvHandWriteCanvas mHandwriteCanvasRight = null;

    // whether the handwrite canvases are waiting for the page texture to be prepared
    private boolean mIsPreparingHandwriteCanvasLeft = false;
    private boolean mIsPreparingHandwriteCanvasRight = false;
    /**
     * Pages that become the current pages once their texture is as sharp as the page they replace.
     */
    private FvPage mNoHandwritePageLeft = null;
    private FvPage mNoHandwritePageRight = null;

    private boolean mIsOnSwipingPage = false;

    /**
     * Alpha of the adjacent spread, which fades in while a zoomed-in page is pushed past its edge.
     * The peak value is kept so the edge-fitting fade and the zoom swipe start from it.
     */
    private float mZoomSwipeAdjacentPageAlpha = 0.0f;
    private float mZoomSwipeAdjacentPageAlphaPeek = 0.0f;

    private enum ZoomSwipeDirection {LEFT, RIGHT;}

    ZoomSwipeDirection mZoomSwipeDirection = ZoomSwipeDirection.LEFT;

    /**
     * The sign gives the swipe direction. At a magnitude of 0.5 the turning page stands edge-on,
     * and at 1 the turn is complete.
     */
    private float mSwipeAmount = 0.0f;
    private SwipeAnimation mSwipeAnimation = new SwipeAnimation();
    private SwipeAnimation mZoomSwipeAnimation = new SwipeAnimation();
    private GrowingAnimation mGrowingAnimation = new GrowingAnimation();
    private DeletingAnimation mDeletingAnimation = new DeletingAnimation();
    private ScalingAnimation mScalingAnimation = new ScalingAnimation();
    private FittingEdgeAnimation mFittingEdgeAnimation = new FittingEdgeAnimation();

    private FvAnimationManager mAnimationManager = new FvAnimationManager();

    /**
     * Null when no fling is running. The calculator's one-dimensional progress is spread over X
     * and Y with mCosInInertia and mSinInInertia.
     */
    private FvFlingInertiaCalculator mFlingInertiaCalculator = null;
    private float mCosInInertia = 0.0f;
    private float mSinInInertia = 0.0f;
    private float mLastInertia = 0.0f;

    // Interval between adjacent pages
    private float mPageGap = 0.02f;

    @Override
    public void onDraw(GL10 gl) {
        super.onDraw(gl);
        // Without a book nothing is drawn and the animations are not advanced either.
        if (mBook == null) {
            return;
        }
        // Advances all animations first, so every getProgress() below reads the same frame.
        mAnimationManager.update();

        // Wait until the page without handwriting has a texture as sharp as the current page
        synchronized (this) {
            // Each frame the page without handwriting asks for a texture as wide as the current
            // page's, and the loop polls again through requestRender. The swap happens once that
            // page reaches the current page's width or its own maximum. For example, with widths
            // of 512 now, 1024 on the current page and a maximum of 2048, it asks for 1024. The
            // flag stays set while the canvas is null, so polling goes on until the canvas exists.
            if (mIsPreparingHandwriteCanvasLeft) {
                FvTexturePool texturePool = getSurfaceView().getTexturePool();
                FvAbstractImageSource imageSource = mNoHandwritePageLeft.getTextureSource();
                int currentImageWidth = texturePool.getCurrentHighestResolution(imageSource);
                int currentPageImageWidth =
                        texturePool.getCurrentHighestResolution(mCurrentPageLeft.getTextureSource());
                if (currentImageWidth < imageSource.getMaxResolution() && currentImageWidth
                        < currentPageImageWidth) {
                    texturePool
                            .getTexture(mNoHandwritePageLeft.getTextureSource(),
                                    currentPageImageWidth, currentPageImageWidth);
                    requestRender();
                } else {
                    if (mHandwriteCanvasLeft != null) {
                        mIsPreparingHandwriteCanvasLeft = false;
                        mCurrentPageLeft = mNoHandwritePageLeft;
                        mHandwriteCanvasLeft.setIgnoringOnDraw(false);
                    }
                }
            }
            if (mIsPreparingHandwriteCanvasRight) {
                FvTexturePool texturePool = getSurfaceView().getTexturePool();
                FvAbstractImageSource imageSource = mNoHandwritePageRight.getTextureSource();
                int currentImageWidth = texturePool.getCurrentHighestResolution(imageSource);
                int currentPageImageWidth =
                        texturePool.getCurrentHighestResolution(mCurrentPageRight.getTextureSource());
                if (currentImageWidth < imageSource.getMaxResolution()
                        && currentImageWidth < currentPageImageWidth) {
                    texturePool
                            .getTexture(mNoHandwritePageRight.getTextureSource(), currentPageImageWidth,
                                    currentPageImageWidth);
                    requestRender();
                } else {
                    if (mHandwriteCanvasRight != null) {
                        mIsPreparingHandwriteCanvasRight = false;
                        mCurrentPageRight = mNoHandwritePageRight;
                        mHandwriteCanvasRight.setIgnoringOnDraw(false);
                    }
                }
            }
        }

        // Pages numbered 2 always sit to the right of the spread and pages numbered 3 to the left.
        // In LTR that is next and previous; RTL swaps them.
        FvPage page1L = mCurrentPageLeft;
        FvPage page1R = mCurrentPageRight;
        FvPage page2L =
                mBook.getPageLayoutDirection() == PageLayoutDirection.LTR ? getNextLeftPage() : getPreviousLeftPage();
        FvPage page2R =
                mBook.getPageLayoutDirection() == PageLayoutDirection.LTR ? getNextRightPage() : getPreviousRightPage();
        FvPage page3R =
                mBook.getPageLayoutDirection() == PageLayoutDirection.LTR ? getPreviousRightPage() : getNextRightPage();
        FvPage page3L =
                mBook.getPageLayoutDirection() == PageLayoutDirection.LTR ? getPreviousLeftPage() : getNextLeftPage();

        // A missing page gets a size of (0, 0), so the width sums used for placement below need no
        // null checks.
        Pair<Float, Float> page1LSize =
                page1L != null ? calcPageSize(page1L) : new Pair<>(0.0f, 0.0f);
        Pair<Float, Float> page1RSize =
                page1R != null ? calcPageSize(page1R) : new Pair<>(0.0f, 0.0f);
        Pair<Float, Float> page2LSize =
                page2L != null ? calcPageSize(page2L) : new Pair<>(0.0f, 0.0f);
        Pair<Float, Float> page2RSize =
                page2R != null ? calcPageSize(page2R) : new Pair<>(0.0f, 0.0f);
        Pair<Float, Float> page3RSize =
                page3R != null ? calcPageSize(page3R) : new Pair<>(0.0f, 0.0f);
        Pair<Float, Float> page3LSize =
                page3L != null ? calcPageSize(page3L) : new Pair<>(0.0f, 0.0f);

        // Update the inertia of the fling operation
        FvFlingInertiaCalculator flingInertiaCalculator = mFlingInertiaCalculator;
        if (flingInertiaCalculator != null) {
            float currentFlingX = flingInertiaCalculator.getX();
            // Only the change since the last frame is applied, along the fling direction. For
            // example, a change of 0.1 with cos 0.6 and sin 0.8 moves the view by (0.06, 0.08).
            float offsetX = (currentFlingX - mLastInertia) * mCosInInertia;
            float offsetY = (currentFlingX - mLastInertia) * mSinInInertia;

            // The excess is measured at the position this step would reach, not the current one.
            Pair<Float, Float> excessAmount =
                    calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX + offsetX, mOffsetY + offsetY,
                            mZoomScale);
            // In bounce mode the overshoot is left alone during the fling and fitted once the
            // inertia ends. In swipe mode X is free so adjacent pages can be revealed, and Y is
            // corrected only if either page, once zoomed, is at least the canvas height; otherwise
            // Y is pinned to 0. For example, a page height of 0.8 at zoom 1.5 gives 1.2, which is
            // at least 1.0, so Y may pan.
            if (mBounceWhileZoomInEnabled) {
                mOffsetX += offsetX;
                mOffsetY += offsetY;
            } else if (mSwipeToAdjacentWhenZoomInEnabled) {
                mOffsetX += offsetX;
                if (page1LSize.second * mZoomScale >= mCanvasHeight
                        || page1RSize.second * mZoomScale >= mCanvasHeight) {
                    mOffsetY += offsetY + excessAmount.second;
                } else {
                    mOffsetY = 0;
                }
            } else {
                mOffsetX += offsetX + excessAmount.first;
                mOffsetY += offsetY + excessAmount.second;
            }
            // The calculator reports a running total, so it is kept here to turn the next reading
            // into a change.
            mLastInertia = currentFlingX;

            // Resetting mLastInertia lets the next fling start from 0, and the fitting starts only
            // after the inertia is gone.
            if (!flingInertiaCalculator.inertiaRemaining()) {
                mFlingInertiaCalculator = null;
                mLastInertia = 0;
                startFittingEdgeAndLimitZoomScaleIfNeeded();
            }

            setHandwriteCanvasGeometry();
            requestRender();
        }

        // FittingEdge
        if (mFittingEdgeAnimation.isOnAnimation()) {
            // A straight blend from start to goal. At progress 0.25 the value is 0.75 of the start
            // plus 0.25 of the goal. The adjacent pages fade from their peak alpha to 0 at the
            // same pace.
            float progress = mFittingEdgeAnimation.getProgress();
            float inverseProgress = 1.0f - progress;
            mOffsetX = mFittingEdgeAnimation.fittingEdgeXStart * inverseProgress
                    + mFittingEdgeAnimation.fittingEdgeXGoal * progress;
            mOffsetY = mFittingEdgeAnimation.fittingEdgeYStart * inverseProgress
                    + mFittingEdgeAnimation.fittingEdgeYGoal * progress;
            mZoomScale = mFittingEdgeAnimation.fittingEdgeScaleStart * inverseProgress
                    + mFittingEdgeAnimation.fittingEdgeScaleGoal * progress;
            mZoomSwipeAdjacentPageAlpha = mZoomSwipeAdjacentPageAlphaPeek * inverseProgress;
            setHandwriteCanvasGeometry();
            requestRender();
        }

        // Update the amount of swipe operation
        if (mSwipeAnimation.isOnAnimation()) {
            // Runs from swipeAmountStart to swipeAmountGoal.
            mSwipeAmount = mSwipeAnimation.swipeAmountStart + mSwipeAnimation
                    .getProgress() * (mSwipeAnimation.swipeAmountGoal - mSwipeAnimation.swipeAmountStart);
            setHandwriteCanvasGeometry();
        }

        // Update the amount of zoom swipe operation
        if (mZoomSwipeAnimation.isOnAnimation()) {
            // Unlike the page swipe, this runs from 0 to the goal minus the start.
            mSwipeAmount = mZoomSwipeAnimation.getProgress() * (mZoomSwipeAnimation.swipeAmountGoal
                    - mZoomSwipeAnimation.swipeAmountStart);
            setHandwriteCanvasGeometry();
        }

        // Update the zoom scale
        if (mScalingAnimation.isOnAnimation()) {
            float progress = mScalingAnimation.getProgress();
            mZoomScale = mScalingAnimation.scaleStart + (mScalingAnimation.scaleGoal
                            - mScalingAnimation.scaleStart) * progress;
            mOffsetX = mScalingAnimation.xStart + (mScalingAnimation.xGoal - mScalingAnimation.xStart) * progress;
            mOffsetY = mScalingAnimation.yStart + (mScalingAnimation.yGoal - mScalingAnimation.yStart) * progress;
            setHandwriteCanvasGeometry();
            requestRender();
        }

        // Popped at the end of onDraw. Every push inside has a matching pop, so the stack is
        // balanced on each path.
        gl.glPushMatrix();
        
        // Padding for the display area
        gl.glTranslatef((mPaddingLeftFc - mPaddingRightFc) / 2, (mPaddingBottomFc - mPaddingTopFc) / 2, 0.0f);

        // Page position
        gl.glTranslatef(mOffsetX, mOffsetY, 0.0f);

        // Apply zoom scale
        gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
        // Scales about the widget's centre. The pan is applied before the scale, so mOffsetX and
        // mOffsetY are in unscaled units, while every translate after this point is in page units
        // and is multiplied by mZoomScale.
        gl.glScalef(mZoomScale, mZoomScale, 1.0f);
        gl.glTranslatef(-myWidthIn(Unit.UNIT_FC) / 2, -myHeightIn(Unit.UNIT_FC) / 2, 0.0f);

        Pair<Float, Float> leftPageSize = page1LSize;
        Pair<Float, Float> rightPageSize = page1RSize;

        // Draw pages
        if (!mIsOnSwipingPage && !mSwipeAnimation.isOnAnimation()) {
            if (mZoomSwipeAnimation.isOnAnimation()) {
                gl.glPushMatrix();
                // The swipe distance is divided by the zoom because it is applied inside the
                // scaled matrix. The current spread fades out as progress rises.
                gl.glTranslatef(mZoomSwipeAnimation.getProgress() * (mZoomSwipeAnimation.swipeAmountGoal
                        - mZoomSwipeAnimation.swipeAmountStart) / mZoomScale, 0, 0);
                gl.glColor4f(1.0f, 1.0f, 1.0f, (1.0f - mZoomSwipeAnimation.getProgress()));
                if (page1L != null) {
                    gl.glPushMatrix();
                    // x = 0.5 is the spine. The left page is moved left by half its base width and
                    // the right page right by half of its own.
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                    gl.glTranslatef(-calcPageBaseWidth(page1L) / 2, 0.0f, 0.0f);
                    drawPage(gl, page1L);
                    gl.glPopMatrix();
                }
                if (page1R != null) {
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                    gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0.0f, 0.0f);
                    drawPage(gl, page1R);
                    gl.glPopMatrix();
                }

                // The adjacent spread fades from its peak to fully opaque. For example, a peak of
                // 0.4 at progress 0.5 gives 0.7.
                gl.glColor4f(1.0f, 1.0f, 1.0f, 
                		mZoomSwipeAdjacentPageAlphaPeek + (1.0f -  mZoomSwipeAdjacentPageAlphaPeek) * mZoomSwipeAnimation.getProgress());
                if (mZoomSwipeDirection == ZoomSwipeDirection.LEFT) {
                    if (page2L != null) {
                    	// Display page2L
                        gl.glPushMatrix();
                        gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0.0f, 0.0f);
                        // This moves on from page1R's centre by its half width, then the gap, then
                        // half of page2L's width, so the two pages are separated by mPageGap on
                        // screen.
                        gl.glTranslatef(mPageGap / mZoomScale + (rightPageSize.first + page2LSize.first) / 2, 0, 0);
                        drawPage(gl, page2L);
                        
                        // Display one more right side page
                        if (page2R != null) {
                            // There is no push, so this translate adds to page2L's position and
                            // page2R sits right beside it.
                            gl.glTranslatef((page2LSize.first + page2RSize.first) / 2, 0, 0);
                            drawPage(gl, page2R);
                        }
                        gl.glPopMatrix();
                    }
                } else if (mZoomSwipeDirection == ZoomSwipeDirection.RIGHT) {
                    if (page3R != null) {
                    	// Display page3R
                        gl.glPushMatrix();
                        gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        gl.glTranslatef(-calcPageBaseWidth(page1L) / 2, 0.0f, 0.0f);
                        gl.glTranslatef(-mPageGap / mZoomScale - (leftPageSize.first + page3RSize.first) / 2, 0, 0);
                        drawPage(gl, page3R);
                        
                        // Display one more left side page
                        if (page3L != null) {
                            gl.glTranslatef(-(page3RSize.first + page3LSize.first) / 2, 0, 0);
                            drawPage(gl, page3L);
                        }
                        gl.glPopMatrix();
                    }
                }
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPopMatrix();
                requestRender();
            } else if (mGrowingAnimation.isOnAnimation()) {
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                if (page1L != null) {
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                    gl.glTranslatef(-calcPageBaseWidth(page1L) / 2, 0.0f, 0.0f);
                    drawPage(gl, page1L);
                    gl.glPopMatrix();
                }
                if (page1R != null) {
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                    gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0.0f, 0.0f);
                    drawPage(gl, page1R);
                    gl.glPopMatrix();
                }

                float progress = mGrowingAnimation.getProgress();
                // The added page grows from 0.7 to full size while fading in over the spread.
                // translateY goes to 0 at full scale. For example, with a height of 1.5, a padding
                // sum of 0.1 and scale 0.7, it is -(1.4)/2*0.3 = -0.21.
                float scale = 0.7f + 0.3f * progress;

                float availableHeight = mPaddingTopFc + mPaddingBottomFc;
                float translateY = -(myHeightIn(Unit.UNIT_FC) - availableHeight) / 2 * (1.0f - scale);

                gl.glColor4f(1.0f, 1.0f, 1.0f, progress);
                if (page1L != null) {
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                    gl.glTranslatef(-calcPageBaseWidth(mGrowingAnimation.growingPageLeft) / 2, 0.0f, 0.0f);
                    gl.glTranslatef(0.0f, translateY, 0.0f);
                    gl.glScalef(scale, scale, 1.0f);
                    drawPage(gl, mGrowingAnimation.growingPageLeft);
                    gl.glPopMatrix();
                }
                if (page1R != null) {
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                    gl.glTranslatef(calcPageBaseWidth(mGrowingAnimation.growingPageRight) / 2, 0.0f, 0.0f);
                    gl.glTranslatef(0.0f, translateY, 0.0f);
                    gl.glScalef(scale, scale, 1.0f);
                    drawPage(gl, mGrowingAnimation.growingPageRight);
                    gl.glPopMatrix();
                }
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                requestRender();
            } else if (mDeletingAnimation.isOnAnimation()) {
                float progress = mDeletingAnimation.getProgress();

                // Reads only the upper half of the table's input, from 0.5 at progress 0 to 1.0 at
                // progress 1.
                float diffWidth =
                        FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get((progress / 2.0f + 0.5f));

                if (mDeletingAnimation.deletingLastPage) {
                    // Starts at 1 - getCumulative(0) and falls as the cumulative value rises. In
                    // LTR the pages move left by this amount; in RTL they move right.
                    float diffScale =
                            1.0f - FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(progress);
                    if (page1L != null) {
                        // Pages that are not highlighted are drawn in 0.4 grey.
                        if (mHighlightLeft) {
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        } else {
                            gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f);
                        }
                        gl.glPushMatrix();
                        if (mBook.getPageLayoutDirection() == PageLayoutDirection.LTR) {
                            gl.glTranslatef(-diffScale, 0.0f, 0.0f);
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        } else {
                            gl.glTranslatef(diffScale, 0.0f, 0.0f);
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        }
                        gl.glTranslatef(-calcPageBaseWidth(page1L) / 2, 0, 0);
                        drawPage(gl, page1L);
                        gl.glPopMatrix();
                    }
                    if (page1R != null) {
                        if (mHighlightRight) {
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        } else {
                            gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f);
                        }
                        gl.glPushMatrix();
                        if (mBook.getPageLayoutDirection() == PageLayoutDirection.LTR) {
                            gl.glTranslatef(-diffScale, 0.0f, 0.0f);
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        } else {
                            gl.glTranslatef(diffScale, 0.0f, 0.0f);
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        }
                        gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0, 0);
                        drawPage(gl, page1R);
                        gl.glPopMatrix();
                    }
                    
                } else if (mDeletingAnimation.deletingLeftPage) {
                    float diffScaleLeft = calcPageBaseWidth(page1L) * 
                            FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(progress);
                    if (page1L != null) {
                        if (mHighlightLeft) {
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        } else {
                            gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f);
                        }
                        gl.glPushMatrix();
                        if (mBook.getPageLayoutDirection() == PageLayoutDirection.LTR) {
                            gl.glTranslatef(-diffScaleLeft, 0.0f, 0.0f);
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        } else {
                            gl.glTranslatef(-diffWidth, 0.0f, 0.0f);
                            gl.glTranslatef(0.0f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        }
                        gl.glTranslatef(calcPageBaseWidth(page1L) / 2, 0, 0);
                        drawPage(gl, page1L);
                        gl.glPopMatrix();
                    }
                    
                    if (page1R != null) {
                        if (mHighlightRight) {
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        } else {
                            gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f);
                        }
                        gl.glPushMatrix();
                        if (mBook.getPageLayoutDirection() == PageLayoutDirection.LTR) {
                            gl.glTranslatef(diffWidth, 0.0f, 0.0f);
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        } else {
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        }
                        gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0, 0);
                        drawPage(gl, page1R);
                        gl.glPopMatrix();
                    }
                    
                } else {
                    // RIGHT
                    float diffScaleRight = calcPageBaseWidth(page1R) * 
                            FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(progress);
                    if (page1L != null) {
                        if (mHighlightLeft) {
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        } else {
                            gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f);
                        }
                        gl.glPushMatrix();
                        if (mBook.getPageLayoutDirection() == PageLayoutDirection.LTR) {
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        } else {
                            gl.glTranslatef(-diffWidth, 0.0f, 0.0f);
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        }
                        gl.glTranslatef(-calcPageBaseWidth(page1L) / 2, 0, 0);
                        drawPage(gl, page1L);
                        gl.glPopMatrix();
                    }
                    
                    if (page1R != null) {
                        if (mHighlightRight) {
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        } else {
                            gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f);
                        }
                        gl.glPushMatrix();
                        if (mBook.getPageLayoutDirection() == PageLayoutDirection.LTR) {
                            gl.glTranslatef(diffWidth, 0.0f, 0.0f);
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        } else {
                            gl.glTranslatef(diffScaleRight, 0.0f, 0.0f);
                            gl.glTranslatef(0.0f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        }
                        gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0, 0);
                        drawPage(gl, page1R);
                        gl.glPopMatrix();
                    }
                }
                
                // Display delete animation
                gl.glPushMatrix();
                gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                // Places the deleted page over the slot it came from.
                if (mDeletingAnimation.deletingLeftPage) {
                    gl.glTranslatef(-calcPageBaseWidth(mDeletingAnimation.deletingPage) / 2, 0.0f, 0.0f);
                } else {
                    gl.glTranslatef(calcPageBaseWidth(mDeletingAnimation.deletingPage) / 2, 0.0f, 0.0f);
                }
                // Over the animation the deleted page drifts, shrinks to nothing, makes one full
                // turn and fades out. At progress 0.5 it is shifted by (-0.25, 0.167), drawn at
                // half scale, turned -180 degrees, at alpha 0.5.
                gl.glTranslatef(-progress * progress, progress / 3.0f, 0.0f);
                gl.glScalef(1.0f - progress, 1.0f - progress, 0.0f);
                gl.glRotatef(-progress * 360, 0.0f, 0.0f, 1.0f);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - progress);
                drawPage(gl, mDeletingAnimation.deletingPage);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPopMatrix();
                requestRender();
            } else {
                if (page1L != null) {
                    if (mHighlightLeft) {
                        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    } else {
                        gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f);
                    }
                    gl.glPushMatrix();

                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                    gl.glTranslatef(-calcPageBaseWidth(page1L) / 2, 0.0f, 0.0f);
                    drawPage(gl, page1L);

                    gl.glPopMatrix();
                }
                if (page1R != null) {
                    if (mHighlightRight) {
                        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    } else {
                        gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f);
                    }
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                    gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0.0f, 0.0f);
                    drawPage(gl, page1R);
                    gl.glPopMatrix();
                }

                // Fade in the adjacent pages while a zoomed-in page is pushed past its edge
                if (mSwipeToAdjacentWhenZoomInEnabled && !mIsOnScaling && mZoomScale >= 1.001f) {
                    Pair<Float, Float> excessAmount = calcExcessAmount(
                            mCurrentPageLeft, mCurrentPageRight, mOffsetX, mOffsetY, mZoomScale);
                    float excessAmountX = excessAmount.first;
                    float excessAmountY = excessAmount.second;
                    // Not raised while the edge is being fitted, because that animation fades this
                    // alpha down.
                    if (!mFittingEdgeAnimation.isOnAnimation()) {
                        if (excessAmountY != 0 || excessAmountX != 0) {
                            mZoomSwipeAdjacentPageAlpha += 0.033333335f;
                            if (mZoomSwipeAdjacentPageAlpha > 1.0f) {
                                mZoomSwipeAdjacentPageAlpha = 1.0f;
                            }
                            mZoomSwipeAdjacentPageAlphaPeek = mZoomSwipeAdjacentPageAlpha;
                            requestRender();
                        }
                    }

                    gl.glColor4f(1.0f, 1.0f, 1.0f, mZoomSwipeAdjacentPageAlpha);

                    // Adjacent pages appear only when the horizontal excess is the larger one. A
                    // positive excess shows the right-hand pages, a negative one the left-hand
                    // pages. These translates are not pushed; nothing else is drawn with this
                    // matrix before the pop at the end of onDraw.
                    if (Math.abs(excessAmountX) > Math.abs(excessAmountY)) {
                        if (excessAmountX > 0.0f && page2L != null) {
                            // Display page2L
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                            gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0, 0.0f);
                            gl.glTranslatef(mPageGap / mZoomScale + (page1RSize.first + page2LSize.first) / 2, 0, 0);
                            drawPage(gl, page2L);

                            // Display one more right side page
                            if (page2R != null) {
                                gl.glTranslatef((page2LSize.first + page2RSize.first) / 2, 0, 0);
                                drawPage(gl, page2R);
                            }
                        } else if (excessAmountX < 0.0f && page3R != null) {
                            // Display page3R
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                            gl.glTranslatef(-calcPageBaseWidth(page1L) / 2, 0.0f, 0.0f);
                            gl.glTranslatef(-mPageGap / mZoomScale - (page1LSize.first + page3RSize.first) / 2, 0, 0);
                            drawPage(gl, page3R);

                            // Display one more left side page
                            if (page3L != null) {
                                gl.glTranslatef(-(page3RSize.first + page3LSize.first) / 2, 0, 0);
                                drawPage(gl, page3L);
                            }
                        }
                    }
                }

                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            }
        } else {
            // Swipe Animation
            FvPage leftPage;
            FvPage rightPage;
            // A negative amount means a swipe to the left, which brings in the next pages in LTR
            // and the previous pages in RTL.
            if (mSwipeAmount < 0) {
                // Swipe to the left
                if (mBook.getPageLayoutDirection() == PageLayoutDirection.LTR) {
                    leftPage = getNextLeftPage();
                    rightPage = getNextRightPage();
                } else {
                    leftPage = getPreviousLeftPage();
                    rightPage = getPreviousRightPage();
                }
            } else {
                // Swipe to the right
                if (mBook.getPageLayoutDirection() == PageLayoutDirection.LTR) {
                    leftPage = getPreviousLeftPage();
                    rightPage = getPreviousRightPage();
                } else {
                    leftPage = getNextLeftPage();
                    rightPage = getNextRightPage();
                }
            }

            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            float mercatorX;
            if (mSwipeAmount < 0) {
                if (mSwipeAmount > -0.5f) {
                    mercatorX = mSwipeAmount / -0.5f;
                } else {
                    mercatorX = (1.0f - mSwipeAmount) / -0.5f;
                }
            } else if (mSwipeAmount < 0.5f) {
                mercatorX = mSwipeAmount / 0.5f;
            } else {
                mercatorX = (1.0f - mSwipeAmount) / 0.5f;
            }

            if (mSwipeAmount < 0) {
                // Swipe to the left
                if (mSwipeAmount > -0.5f) {
                    float basePageWidth = calcPageBaseWidth(mCurrentPageRight);
                    gl.glPushMatrix();
                    // The turning page is drawn at z 0.05, off the plane of the flat pages at z 0.
                    // It is rotated about the Y axis at the spine and then moved by half its width
                    // so it hinges on the spine.
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.05f);
                    gl.glRotatef(-90 * mercatorX, 0.0f, 1.0f, 0.0f);
                    gl.glTranslatef(basePageWidth / 2, 0, 0);
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(1.0f - Math.abs(mSwipeAmount) * 2 * 0.06f, 1.0f));
                    drawPage(gl, mCurrentPageRight);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    gl.glPopMatrix();
                } else {
                    float basePageWidth = calcPageBaseWidth(leftPage);
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.05f);
                    gl.glRotatef(90 * mercatorX, 0.0f, 1.0f, 0.0f);
                    gl.glTranslatef(-basePageWidth / 2, 0, 0);
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(1.0f - (1.0f - Math.abs(mSwipeAmount)) * 2 * 0.06f,
                                    1.0f));
                    drawPage(gl, leftPage);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    gl.glPopMatrix();
                }

                gl.glPushMatrix();
                gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                gl.glTranslatef(-calcPageBaseWidth(mCurrentPageLeft) / 2, 0, 0);
                // If the incoming page's aspect ratio differs by more than 0.01, or there is no
                // current page, the page underneath fades fully: it stays at 1 until a magnitude
                // of 0.5 and reaches 0 at 1. Otherwise it stays at 0.8 or above. At a magnitude of
                // 0.75 that gives 0.5 against 0.9.
                if (leftPage != null
                        && (mCurrentPageLeft == null || Math.abs(mCurrentPageLeft.getAspectRatio() - leftPage
                        .getAspectRatio()) > 0.01f)) {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, Math.min(2 - Math.abs(mSwipeAmount * 2), 1));
                } else {
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(0.8f + (2 - Math.abs(mSwipeAmount * 2)) * 0.2f, 1));
                }
                drawPage(gl, mCurrentPageLeft);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPopMatrix();

                gl.glPushMatrix();
                gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                gl.glTranslatef(calcPageBaseWidth(rightPage) / 2, 0, 0);
                if (rightPage != null && (mCurrentPageRight == null
                        || Math.abs(
                        mCurrentPageRight.getAspectRatio() - rightPage.getAspectRatio()) > 0.01f)) {
                    // The incoming page in the uncovered slot fades in and is fully opaque from a
                    // magnitude of 0.5.
                    gl.glColor4f(1.0f, 1.0f, 1.0f, Math.min(Math.abs(mSwipeAmount * 2), 1));
                } else {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, Math.min(0.8f + Math.abs(mSwipeAmount * 2) * 0.2f, 1));
                }
                drawPage(gl, rightPage);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPopMatrix();
            } else {
                // Swipe to the right
                if (mSwipeAmount < 0.5f) {
                    // For the first half of a right swipe the current left page turns from flat to
                    // edge-on. For the second half the incoming right page turns down from
                    // edge-on.
                    float basePageWidth = calcPageBaseWidth(mCurrentPageLeft);
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.05f);
                    gl.glRotatef(90 * mercatorX, 0.0f, 1.0f, 0.0f);
                    gl.glTranslatef(-basePageWidth / 2, 0, 0);
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(1.0f - Math.abs(mSwipeAmount) * 2 * 0.06f, 1.0f));
                    drawPage(gl, mCurrentPageLeft);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    gl.glPopMatrix();
                } else {
                    float basePageWidth = calcPageBaseWidth(rightPage);
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.05f);
                    gl.glRotatef(-90 * mercatorX, 0.0f, 1.0f, 0.0f);
                    gl.glTranslatef(basePageWidth / 2, 0, 0);
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(1.0f - (1.0f - Math.abs(mSwipeAmount)) * 2 * 0.06f,
                                    1.0f));
                    drawPage(gl, rightPage);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    gl.glPopMatrix();
                }

                gl.glPushMatrix();
                gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                gl.glTranslatef(-calcPageBaseWidth(leftPage) / 2, 0, 0);
                if (leftPage != null
                        && (mCurrentPageLeft == null || Math.abs(mCurrentPageLeft.getAspectRatio() - leftPage
                        .getAspectRatio()) > 0.01f)) {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, Math.min(Math.abs(mSwipeAmount * 2), 1));
                } else {
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(0.8f + Math.abs(mSwipeAmount * 2) * 0.2f, 1));
                }
                drawPage(gl, leftPage);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPopMatrix();

                gl.glPushMatrix();
                gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                gl.glTranslatef(calcPageBaseWidth(mCurrentPageRight) / 2, 0, 0);
                if (rightPage != null && (mCurrentPageRight == null
                        || Math.abs(
                        mCurrentPageRight.getAspectRatio() - rightPage.getAspectRatio()) > 0.01f)) {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, Math.min(2 - Math.abs(mSwipeAmount * 2), 1));
                } else {
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(0.8f + (2 - Math.abs(mSwipeAmount * 2)) * 0.2f, 1));
                }
                drawPage(gl, mCurrentPageRight);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPopMatrix();
            }

            // The swipe redraws every frame until it ends.
            requestRender();
        }

        gl.glPopMatrix();

        // additional loading
        reserveHighResolutionTextureAroundCurrentPage(gl);
    }
}
