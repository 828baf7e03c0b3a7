package com.epson.flipview.widgets;

import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

public class FvLinkingBookPanelDual extends FvWidget
        implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {

    private FvBook mBook = null;
    /**
     * An index of -1 means no page is shown on that side.
     */
    private int mCurrentIndexLeft = -1;
    private int mCurrentIndexRight = -1;
    private int mPreviousIndexLeft = -1;
    private int mPreviousIndexRight = -1;
    private FvPage mCurrentPageLeft = null;
    private FvPage mCurrentPageRight = null;
    private boolean mSwipeToAdjacentWhenZoomInEnabled = false;
    private boolean mBounceWhileZoomInEnabled = false;
    private float mPaddingLeftFc=0.0f, mPaddingTopFc=0.0f, mPaddingRightFc=0.0f, mPaddingBottomFc=0.0f;
    private float mCanvasWidth=0.0f, mCanvasHeight=0.0f;
    private float mCanvasAspectRatio=0.0f;
    /**
     * Fitting keeps this within 1..8 once a gesture ends.
     */
    private float mZoomScale = 1.0f;
    private boolean mIsOnZoomMode = false;
    private float mOffsetX = 0.0f;
    private float mOffsetY = 0.0f;
    ZoomSwipeDirection mZoomSwipeDirection = ZoomSwipeDirection.LEFT;
    private SwipeAnimation mZoomSwipeAnimation = new SwipeAnimation();
    private FittingEdgeAnimation mFittingEdgeAnimation = new FittingEdgeAnimation();
    private FvFlingInertiaCalculator mFlingInertiaCalculator = null;
    private float mLastInertia=0.0f;
    private long mLastZoomSwipeTime = 0L;
    private float mPageGap=0.02f;

    private enum ZoomSwipeDirection {
        LEFT,
        RIGHT
    }
    
    @Override
    protected void onScroll(FvMotionEvent motionEventStart, FvMotionEvent motionEventNext, float distanceX, float distanceY) {
        if (!mIsOnZoomMode) {
            return;
        }

        if (mZoomSwipeAnimation.isOnAnimation()) {
            mZoomSwipeAnimation.end();
        }

        if (mFittingEdgeAnimation.isOnAnimation()) {
            mFittingEdgeAnimation.cancel();
        }

        // A new drag discards any pending fling inertia.
        mFlingInertiaCalculator = null;
        mLastInertia = 0.0f;

        // The excess is measured at the proposed offset, so adding it places the spread exactly on
        // the boundary.
        final Pair<Float, Float> excessAmount = calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX + distanceX, mOffsetY + distanceY, mZoomScale);

        // Bounce mode moves freely and leaves the edge correction to onScrollEnd.
        if (mBounceWhileZoomInEnabled) {
            mOffsetX += distanceX;
            mOffsetY += distanceY;
        } else if (mSwipeToAdjacentWhenZoomInEnabled) {
            mOffsetX += distanceX;

            Pair<Float,Float> cannonicalLeftSize;
            if (mCurrentPageLeft == null) {
                cannonicalLeftSize = new Pair<Float, Float>(0.0f, 0.0f);
            } else {
                cannonicalLeftSize = calcPageSize(mCurrentPageLeft);
            }

            Pair<Float,Float> cannonicalRightSize;
            if (mCurrentPageRight == null) {
                cannonicalRightSize = new Pair<Float, Float>(0.0f, 0.0f);
            } else {
                cannonicalRightSize = calcPageSize(mCurrentPageRight);
            }
            // When both pages at this zoom are shorter than the canvas there is nothing to pan
            // vertically, so Y stays centred.
            if (cannonicalLeftSize.second*mZoomScale < mCanvasHeight && cannonicalRightSize.second*mZoomScale < mCanvasHeight) {
                mOffsetY = 0;
            } else {
                mOffsetY += distanceY + excessAmount.second;
            }
        } else {
            mOffsetX += distanceX + excessAmount.first;
            mOffsetY += distanceY + excessAmount.second;
        }

        setHandwriteCanvasGeometry();

        requestRender();
    }

    /**
     * Returns the shift to add to the offset so the scaled spread meets the padded canvas bounds.
     * A null page counts as size 0. The result is (0, 0) when nothing overshoots.
     */
    private Pair<Float, Float> calcExcessAmount(final FvPage fvPageLeft, final FvPage fvPageRight, final float offsetX, final float offsetY, final float scale) {
        Pair<Float, Float> cannonicalSizeL;
        if (fvPageLeft == null) {
            cannonicalSizeL = new Pair<Float, Float>(0.0f, 0.0f);
        } else {
            cannonicalSizeL = calcPageSize(fvPageLeft);
        }

        float leftPageWidth = 0.0f;
        float leftPageHeight = 0.0f;
        float pageRotationL = fvPageLeft == null ? 0.0f : fvPageLeft.getContentRotation();
        // Rotations in [45, 135) and [225, 315) swap width and height. Any other value, including
        // negative ones or values of 315 and above, keeps the page's own orientation.
        if (pageRotationL < 45.0f) {
            leftPageWidth = cannonicalSizeL.first;
            leftPageHeight = cannonicalSizeL.second;
        } else if (pageRotationL < 135.0f) {
            leftPageWidth = cannonicalSizeL.second;
            leftPageHeight = cannonicalSizeL.first;
        } else if (pageRotationL < 225.0f) {
            leftPageWidth = cannonicalSizeL.first;
            leftPageHeight = cannonicalSizeL.second;
        } else if (pageRotationL < 315.0f) {
            leftPageWidth = cannonicalSizeL.second;
            leftPageHeight = cannonicalSizeL.first;
        } else {
            leftPageWidth = cannonicalSizeL.first;
            leftPageHeight = cannonicalSizeL.second;
        }

        Pair<Float, Float> cannonicalSizeR;
        if (fvPageRight == null) {
            cannonicalSizeR = new Pair<Float, Float>(0.0f, 0.0f);
        } else {
            cannonicalSizeR = calcPageSize(fvPageRight);
        }

        float rightPageHeight = 0.0f;
        float rightPageWidth = 0.0f;
        float pageRotationR = fvPageRight == null ? 0.0f : fvPageRight.getContentRotation();
        if (pageRotationR < 45.0f) {
            rightPageWidth = cannonicalSizeR.first;
            rightPageHeight = cannonicalSizeR.second;
        } else if (pageRotationR < 135.0f) {
            rightPageWidth = cannonicalSizeR.second;
            rightPageHeight = cannonicalSizeR.first;
        } else if (pageRotationR < 225.0f) {
            rightPageWidth = cannonicalSizeR.first;
            rightPageHeight = cannonicalSizeR.second;
        } else if (pageRotationR < 315.0f) {
            rightPageWidth = cannonicalSizeR.second;
            rightPageHeight = cannonicalSizeR.first;
        } else {
            rightPageWidth = cannonicalSizeR.first;
            rightPageHeight = cannonicalSizeR.second;
        }

        float dexcessAmountX = 0.0f;
        float dexcessAmountY = 0.0f;

        final float maxPagePaperL = mPaddingLeftFc;
        final float maxPagePaperR = myWidthIn(Unit.UNIT_FC) - mPaddingRightFc;
        final float maxPagePaperT = mPaddingBottomFc;
        // Bounds of the padded area. Top uses the bottom padding and bottom uses the top padding,
        // matching the (bottom - top) / 2 shift of the centre below.
        final float maxPagePaperB = myHeightIn(Unit.UNIT_FC) - mPaddingTopFc;

        // The spine sits at the padded centre plus the offset. The left page extends left of it,
        // the right page extends right, and vertically the spread is centred on the taller page.
        float leftPaper0x = scale* 0 + myWidthIn(Unit.UNIT_FC) / 2f + offsetX + (mPaddingLeftFc-mPaddingRightFc)/2f;
        float leftPaper0y = scale * 0 + myHeightIn(Unit.UNIT_FC) / 2f + offsetY + (mPaddingBottomFc-mPaddingTopFc)/2f;

        final float nowPaperL = leftPaper0x - scale * leftPageWidth;
        final float nowPaperR = leftPaper0x + scale * rightPageWidth;
        final float nowPaperT = leftPaper0y - scale * Math.max(leftPageHeight, rightPageHeight) / 2f;
        final float nowPaperB = nowPaperT + scale * Math.max(leftPageHeight, rightPageHeight);

        // A spread wider than the area must cover it, so any gap at an edge is pulled shut. A
        // narrower spread must stay inside it. Example: area 0..10, spine 2, scale 2, pages 3 wide
        // gives paper -4..8, which is wider than 10, so the X excess is 10 - 8 = 2.
        if (nowPaperR - nowPaperL > maxPagePaperR - maxPagePaperL) {
            if (nowPaperL > maxPagePaperL) {
                dexcessAmountX = maxPagePaperL - nowPaperL;
            } else if (nowPaperR < maxPagePaperR) {
                dexcessAmountX = maxPagePaperR - nowPaperR;
            }
        } else {
            if (nowPaperR > maxPagePaperR) {
                dexcessAmountX = maxPagePaperR - nowPaperR;
            } else if (nowPaperL < maxPagePaperL) {
                dexcessAmountX = maxPagePaperL - nowPaperL;
            }
        }

        if (nowPaperB - nowPaperT > maxPagePaperB - maxPagePaperT) {
            if (nowPaperT > maxPagePaperT) {
                dexcessAmountY = maxPagePaperT - nowPaperT;
            } else if (nowPaperB < maxPagePaperB) {
                dexcessAmountY = maxPagePaperB - nowPaperB;
            }
        } else {
            if (nowPaperB > maxPagePaperB) {
                dexcessAmountY = maxPagePaperB - nowPaperB;
            } else if (nowPaperT < maxPagePaperT) {
                dexcessAmountY = maxPagePaperT - nowPaperT;
            }
        }

        // Float noise under 0.001 is treated as zero, so callers testing != 0 do not start edge
        // animations for rounding residue.
        if (Math.abs(dexcessAmountX) < 0.001f) {
            dexcessAmountX = 0;
        }
        if (Math.abs(dexcessAmountY) < 0.001f) {
            dexcessAmountY = 0;
        }

        return new Pair<Float, Float>(dexcessAmountX, dexcessAmountY);
    }

    /**
     * Snaps back to the allowed state. A scale of 1 or below returns to scale 1 centred, above 8
     * is capped at 8, and otherwise the edges are fitted. This does nothing while a fit animation
     * is already running.
     */
    private void startFittingEdgeAndLimitZoomScaleIfNeeded() {

        if (mFittingEdgeAnimation.isOnAnimation()) {
            return;
        }

        if (mZoomScale <= 1.0f) {

            mFittingEdgeAnimation.fittingEdgeScaleStart = mZoomScale;
            mFittingEdgeAnimation.fittingEdgeScaleGoal = 1.0f;
            mFittingEdgeAnimation.fittingEdgeXStart = mOffsetX;
            mFittingEdgeAnimation.fittingEdgeXGoal = 0f;
            mFittingEdgeAnimation.fittingEdgeYStart = mOffsetY;
            mFittingEdgeAnimation.fittingEdgeYGoal = 0f;

            // The goals are set before posting, so the animation reads them when it starts on the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFittingEdgeAnimation.start(FvLinkingBookPanelDual.this);
                }
            });

        } else if (mZoomScale > 8.0f) {

            mFittingEdgeAnimation.fittingEdgeScaleStart = mZoomScale;
            mFittingEdgeAnimation.fittingEdgeScaleGoal = 8.0f;
            mFittingEdgeAnimation.fittingEdgeXStart = mOffsetX;
            mFittingEdgeAnimation.fittingEdgeYStart = mOffsetY;
            // Offsets scale with the zoom, so capping keeps the same relative view. Example: scale
            // 10 with offset 50 becomes scale 8 with offset 40.
            mFittingEdgeAnimation.fittingEdgeXGoal = mOffsetX * 8.0f / mZoomScale;
            mFittingEdgeAnimation.fittingEdgeYGoal = mOffsetY * 8.0f / mZoomScale;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFittingEdgeAnimation.start(FvLinkingBookPanelDual.this);
                }
            });
        } else {

            FvPage fvPageLeftTmp = mCurrentPageLeft;
            FvPage fvPageRightTmp = mCurrentPageRight;

            float offsetXTmp = mOffsetX;
            float offsetYTmp = mOffsetY;

            Pair<Float, Float> fittingEdgeAmount = calcExcessAmount(fvPageLeftTmp, fvPageRightTmp, offsetXTmp, offsetYTmp, mZoomScale);

            // Only animate when the spread actually overshoots. The scale is left unchanged here.
            if (fittingEdgeAmount.first != 0.0f || fittingEdgeAmount.second != 0.0f) {

                mFittingEdgeAnimation.fittingEdgeScaleStart = mZoomScale;
                mFittingEdgeAnimation.fittingEdgeScaleGoal = mZoomScale;

                float cannonicalPageWidthThreshold = mCanvasAspectRatio * 2;

                float leftScreenWidth = 0.0f;
                if (fvPageLeftTmp != null) {
                    if (mCurrentPageLeft.getAspectRatio() > cannonicalPageWidthThreshold) {
                        leftScreenWidth = mCanvasHeight * mZoomScale;
                    } else {
                        leftScreenWidth = mCurrentPageLeft.getAspectRatio() * 0.5f * mZoomScale;
                    }
                }
                float rightScreenWidth = 0.0f;
                if (fvPageRightTmp != null) {
                    if (mCurrentPageRight.getAspectRatio() > cannonicalPageWidthThreshold) {
                        rightScreenWidth = mCanvasHeight * mZoomScale;
                    } else {
                        rightScreenWidth = mCurrentPageRight.getAspectRatio() * 0.5f * mZoomScale;
                    }
                }

                mFittingEdgeAnimation.fittingEdgeXStart = mOffsetX;
                mFittingEdgeAnimation.fittingEdgeXGoal = mOffsetX + fittingEdgeAmount.first;
                mFittingEdgeAnimation.fittingEdgeYStart = mOffsetY;
                if (leftScreenWidth < mCanvasHeight && rightScreenWidth < mCanvasHeight) {
                    mFittingEdgeAnimation.fittingEdgeYGoal = 0.0f;
                } else {
                    mFittingEdgeAnimation.fittingEdgeYGoal = mOffsetY + fittingEdgeAmount.second;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFittingEdgeAnimation.start(FvLinkingBookPanelDual.this);
                    }
                });
            }
        }
    }

    @Override
    protected void onScrollEnd(FvMotionEvent motionEventStart, FvMotionEvent motionEventEnd) {
        if (!mIsOnZoomMode) {
            return;
        }

        final Pair<Float, Float> excessAmountTmp = calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX, mOffsetY, mZoomScale);
        final float excessAmountX = excessAmountTmp.first;
        final float excessAmountY = excessAmountTmp.second;
        final long now = SystemClock.elapsedRealtime();
        // inMotion means less than 1000 ms have passed since mLastZoomSwipeTime.
        boolean inMotion = now - mLastZoomSwipeTime < 1000;
        boolean exceeded = Math.max(Math.abs(excessAmountX), Math.abs(excessAmountY)) > 0.001f;
        // An overshoot beyond a quarter of the canvas counts as revealing the neighbouring content
        // even without recent motion.
        boolean bothPageVisible = Math.abs(excessAmountX) > mCanvasWidth * 0.25f || Math.abs(excessAmountY) > mCanvasHeight * 0.25f;

        // Page changes are only considered when zoomed in. Any other case just snaps back.
        if (mZoomScale > 1.001f && (inMotion && exceeded || bothPageVisible)) {
            // True when the X overshoot outweighs the Y overshoot. Only then is a page change
            // attempted.
            final boolean inertiaVert = Math.abs(excessAmountX) > Math.abs(excessAmountY);
            FvPage tmpLeft = mCurrentPageLeft;
            FvPage tmpRight = mCurrentPageRight;
            // Which neighbour lies on each side depends on layout direction. For LTR the next
            // spread is to the right, and for RTL it is the previous one.
            FvPage tmpNextOrPrevious =
                    (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR ? getNextLeftPage() : getPreviousLeftPage());
            FvPage tmpNextOrPreviousRight =
                    (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR ? getPreviousRightPage() : getNextRightPage());

            Pair<Float, Float> tmpLeftSize, tmpRightSize;
            if (tmpLeft == null) {
                tmpLeftSize = new Pair<Float, Float>(0.0f, 0.0f);
            } else {
                tmpLeftSize = calcPageSize(tmpLeft);
            }
            if (tmpRight == null) {
                tmpRightSize = new Pair<Float, Float>(0.0f, 0.0f);
            } else {
                tmpRightSize = calcPageSize(tmpRight);
            }

            float unscaledOffsetXLeft = tmpLeftSize.first * mZoomScale;
            float unscaledOffsetXRight = tmpRightSize.first * mZoomScale;

            float scaledGap = mCanvasWidth * mZoomScale;

            if (!inertiaVert) {
                startFittingEdgeAndLimitZoomScaleIfNeeded();
                return;
            }

            mZoomSwipeAnimation.swipeAmountStart = mOffsetX;

            // Far past the edge: switch to the adjacent spread at once and fit the edge
            if (Math.abs(excessAmountX) >= mCanvasWidth / 2) {
                if (excessAmountX > 0 && mCurrentIndexRight < mBook.getPageCount() - 1) {
                    // The old indices are saved before they are overwritten.
                    mPreviousIndexLeft = mCurrentIndexLeft;
                    mPreviousIndexRight = mCurrentIndexRight;
                    final int nextIndexPage1 = (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR ? getNextLeftPageIndex() : getPreviousLeftPageIndex());
                    final int nextIndexPage2 = (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR ? getNextRightPageIndex() : getPreviousRightPageIndex());
                    mCurrentIndexLeft = nextIndexPage1;
                    mCurrentIndexRight = nextIndexPage2;
                    mCurrentPageLeft = mBook.getPage(nextIndexPage1);
                    mCurrentPageRight = mBook.getPage(mCurrentIndexRight);
                    FvPage page = mCurrentPageLeft;
                    Pair<Float, Float> pageSize;
                    if (page == null) {
                        pageSize = new Pair<Float, Float>(0.0f, 0.0f);
                    } else {
                        pageSize = calcPageSize(page);
                    }
                    float offsetXIncrease = pageSize.first * mZoomScale;
                    // Shifts the offset by roughly a spread width so the new spread appears where
                    // the neighbouring pages were drawn, avoiding a visible jump before the fit.
                    mOffsetX = mOffsetX + mPageGap + scaledGap - (scaledGap / 2f - unscaledOffsetXRight) - (scaledGap / 2f - offsetXIncrease);
                } else if (excessAmountX < 0 && mCurrentIndexLeft > 0) {
                    mPreviousIndexLeft = mCurrentIndexLeft;
                    mPreviousIndexRight = mCurrentIndexRight;
                    final int nextIndexPage1 = (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR ? getPreviousLeftPageIndex() : getNextLeftPageIndex());
                    final int nextIndexPage2 = (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR ? getPreviousRightPageIndex() : getNextRightPageIndex());
                    mCurrentIndexLeft = nextIndexPage1;
                    mCurrentIndexRight = nextIndexPage2;
                    mCurrentPageLeft = mBook.getPage(nextIndexPage1);
                    mCurrentPageRight = mBook.getPage(mCurrentIndexRight);
                    FvPage page = mCurrentPageRight;
                    Pair<Float, Float> pageSize2;
                    if (page == null) {
                        pageSize2 = new Pair<Float, Float>(0.0f, 0.0f);
                    } else {
                        pageSize2 = calcPageSize(page);
                    }
                    float offsetXIncrease = pageSize2.first * mZoomScale;
                    mOffsetX = mOffsetX - mPageGap - scaledGap + (scaledGap / 2f - unscaledOffsetXLeft) + (scaledGap / 2f - offsetXIncrease);
                }
                startFittingEdgeAndLimitZoomScaleIfNeeded();
                return;
            }

            // Otherwise animate a swipe towards the adjacent spread
            if (excessAmountX < 0 && tmpNextOrPreviousRight != null) {
                mZoomSwipeAnimation.swipeAmountGoal = mCanvasWidth / 2 + unscaledOffsetXLeft + mPageGap;
                mZoomSwipeDirection = ZoomSwipeDirection.RIGHT;
                if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                    // The gaze position is a page index divided by the page count. An index of -1
                    // means no page on that side, so the other side's index is used instead.
                    int gazeIndex = mCurrentIndexRight >= 0 ? mCurrentIndexRight - 2 : mCurrentIndexLeft - 1;
                    mBook.setGazePositionX((float) gazeIndex / mBook.getPageCount(), true);
                } else {
                    mBook.setGazePositionX((float) (mCurrentIndexRight + 1 + 2) / mBook.getPageCount(), true);
                }
            } else if (excessAmountX > 0 && tmpNextOrPrevious != null) {
                mZoomSwipeAnimation.swipeAmountGoal = -(mCanvasWidth / 2 + unscaledOffsetXRight) - mPageGap;
                mZoomSwipeDirection = ZoomSwipeDirection.LEFT;
                if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                    mBook.setGazePositionX((float) (mCurrentIndexLeft + 1 + 2) / mBook.getPageCount(), true);
                } else {
                    int gazeIndex = mCurrentIndexLeft >= 0 ? mCurrentIndexLeft - 2 : mCurrentIndexRight - 1;
                    mBook.setGazePositionX((float) gazeIndex / mBook.getPageCount(), true);
                }
            } else {
                startFittingEdgeAndLimitZoomScaleIfNeeded();
                return;
            }

            // The swipe always takes 500 ms, eased at both ends.
            mZoomSwipeAnimation.setDuration(500L);
            mZoomSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
            mZoomSwipeAnimation.start(this);
        } else {
            startFittingEdgeAndLimitZoomScaleIfNeeded();
        }

        // Redraw even when no animation was started. The early returns rely on the posted fit
        // animation to render.
        requestRender();
    }

}
