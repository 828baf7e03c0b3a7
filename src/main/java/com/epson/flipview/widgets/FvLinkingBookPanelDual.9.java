package com.epson.flipview.widgets;

import android.util.Pair;
import com.epson.flipview.FvAnimationManager;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

/**
 * Shows two pages of an FvBook side by side, routes taps by side and animates moves between
 * spreads.
 */
public class FvLinkingBookPanelDual extends FvWidget implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {
    /**
     * Shared by every instance of this class, not held per panel.
     */
    private static Object mCurrentIndexLock = new Object();
    private float mCanvasAspectRatio = 0.0f;
    private float mCanvasHeight = 0.0f;
    private float mCanvasWidth = 0.0f;
    /**
     * A value of -1 means no page on this side.
     */
    private int mCurrentIndexLeft = -1;
    private int mCurrentIndexRight = -1;
    private FvPage mCurrentPageLeft = null;
    private FvPage mCurrentPageRight = null;
    private FvBook mBook = null;
    private OnCurrentPageChangedListener mOnCurrentPageChangedListener = null;
    private float mOffsetY = 0.0f;
    private float mOffsetX = 0.0f;
    private float mPaddingLeftFc = 0.0f;
    private float mPaddingRightFc = 0.0f;
    private float mPaddingBottomFc = 0.0f;
    private float mZoomScale = 1.0f;
    private boolean mIsOnZoomMode = false;
    private FvBook.OnPageTapListener mPageTapListener = null;
    private OnRightPageTapListener mOnRightPageTapListener = null;
    private OnLeftPageTapListener mOnLeftPageTapListener = null;
    private OnRightPageLongPressListener mOnRightPageLongPressListener = null;
    private OnLeftPageLongPressListener mOnLeftPageLongPressListener = null;
    private OnRightPageLongTapListener mOnRightPageLongTapListener = null;
    private OnLeftPageLongTapListener mOnLeftPageLongTapListener = null;
    /**
     * When true, indices 0 and 1 share a spread. When false, index 0 stands alone and 1 pairs with
     * 2.
     */
    private boolean mFirstPageOnTheLeft = true;
    private int mPreviousIndexRight = -1;
    private int mPreviousIndexLeft = -1;
    private FvHandWriteCanvas mHandwriteCanvasLeft = null;
    private FvHandWriteCanvas mHandwriteCanvasRight = null;
    private SwipeAnimation mSwipeAnimation = new SwipeAnimation();
    private GrowingAnimation mGrowingAnimation = new GrowingAnimation();
    private ScalingAnimation mScalingAnimation = new ScalingAnimation();
    private FvAnimationManager mAnimationManager = new FvAnimationManager();

    public interface OnCurrentPageChangedListener {
        /**
         * Arguments are previous left, current left, previous right and current right. A value of
         * -1 means no page on that side.
         */
        void onCurrentPageChanged(int i, int i2, int i3, int i4);
    }

    public interface OnLeftPageLongPressListener {
        void onLeftPageLongPress(FvLinkingBookPanelDual fvLinkingBookPanelDual, int i, FvPage fvPage, FvMotionEvent fvMotionEvent);
    }

    public interface OnLeftPageLongTapListener {
        void onLeftPageLongTap(FvLinkingBookPanelDual fvLinkingBookPanelDual, int i, FvPage fvPage, FvMotionEvent fvMotionEvent);
    }

    public interface OnLeftPageTapListener {
        void onLeftPageTap(FvLinkingBookPanelDual fvLinkingBookPanelDual, int i, FvPage fvPage, FvMotionEvent fvMotionEvent);
    }

    public interface OnRightPageLongPressListener {
        void onRightPageLongPress(FvLinkingBookPanelDual fvLinkingBookPanelDual, int i, FvPage fvPage, FvMotionEvent fvMotionEvent);
    }

    public interface OnRightPageLongTapListener {
        void onRightPageLongTap(FvLinkingBookPanelDual fvLinkingBookPanelDual, int i, FvPage fvPage, FvMotionEvent fvMotionEvent);
    }

    public interface OnRightPageTapListener {
        void onRightPageTap(FvLinkingBookPanelDual fvLinkingBookPanelDual, int i, FvPage fvPage, FvMotionEvent fvMotionEvent);
    }

    protected void onTap(FvMotionEvent e) {
        // The split point is the middle of the area between the side paddings, in fraction
        // coordinates, moved by the pan offset. With paddings of 0.1 each it is 0.5 + mOffsetX.
        // The index passed may be -1 and the page null.
        if (e.getXInFc(this) < this.mPaddingLeftFc + ((1.0f - this.mPaddingLeftFc) - this.mPaddingRightFc) / 2.0f + this.mOffsetX) {
            if (this.mOnLeftPageTapListener != null) {
                this.mOnLeftPageTapListener.onLeftPageTap(this, this.mCurrentIndexLeft, this.mCurrentPageLeft, e);
            }
        } else if (this.mOnRightPageTapListener != null) {
            this.mOnRightPageTapListener.onRightPageTap(this, this.mCurrentIndexRight, this.mCurrentPageRight, e);
        }
    }

    protected void onLongPress(FvMotionEvent e) {
        if (e.getXInFc(this) < this.mPaddingLeftFc + ((1.0f - this.mPaddingLeftFc) - this.mPaddingRightFc) / 2.0f + this.mOffsetX) {
            if (this.mOnLeftPageLongPressListener != null) {
                this.mOnLeftPageLongPressListener.onLeftPageLongPress(this, this.mCurrentIndexLeft, this.mCurrentPageLeft, e);
            }
        } else if (this.mOnRightPageLongPressListener != null) {
            this.mOnRightPageLongPressListener.onRightPageLongPress(this, this.mCurrentIndexRight, this.mCurrentPageRight, e);
        }
    }

    protected void onLongTap(FvMotionEvent e) {
        if (e.getXInFc(this) < this.mPaddingLeftFc + ((1.0f - this.mPaddingLeftFc) - this.mPaddingRightFc) / 2.0f + this.mOffsetX) {
            if (this.mOnLeftPageLongTapListener != null) {
                this.mOnLeftPageLongTapListener.onLeftPageLongTap(this, this.mCurrentIndexLeft, this.mCurrentPageLeft, e);
            }
        } else if (this.mOnRightPageLongTapListener != null) {
            this.mOnRightPageLongTapListener.onRightPageLongTap(this, this.mCurrentIndexRight, this.mCurrentPageRight, e);
        }
    }

    protected void onDoubleTap(FvMotionEvent e) {
        // A running scale animation is cancelled so the new one starts from the current offsets.
        if (this.mScalingAnimation.isOnAnimation()) {
            this.mScalingAnimation.cancel();
        }
        // Double tap toggles the zoom. When zoomed, it animates back to scale 1 and zero offset;
        // otherwise it zooms to 2 around the tap.
        if (this.mIsOnZoomMode) {
            this.mScalingAnimation.scaleStart = this.mZoomScale;
            this.mScalingAnimation.scaleGoal = 1.0f;
            this.mScalingAnimation.xStart = this.mOffsetX;
            this.mScalingAnimation.yStart = this.mOffsetY;
            this.mScalingAnimation.xGoal = 0.0f;
            this.mScalingAnimation.yGoal = 0.0f;
        } else {
            this.mIsOnZoomMode = true;
            this.mScalingAnimation.scaleStart = 1.0f;
            this.mScalingAnimation.scaleGoal = 2.0f;
            this.mScalingAnimation.xStart = this.mOffsetX;
            this.mScalingAnimation.yStart = this.mOffsetY;
            // This offset brings the tapped point to the canvas centre and is doubled for scale 2.
            // Tapping x 0.3 on width 1.0 with no padding gives (0.5 - 0.3) * 2 = 0.4.
            this.mScalingAnimation.xGoal = ((this.mCanvasWidth / 2.0f) - e.getXInFc(this)) + this.mPaddingLeftFc;
            this.mScalingAnimation.xGoal *= 2.0f;
            this.mScalingAnimation.yGoal = ((this.mCanvasHeight / 2.0f) - e.getYInFc(this)) + this.mPaddingBottomFc;
            this.mScalingAnimation.yGoal *= 2.0f;
            Pair<Float, Float> excessRate = calcExcessAmount(this.mCurrentPageLeft, this.mCurrentPageRight, this.mScalingAnimation.xGoal, this.mScalingAnimation.yGoal, this.mScalingAnimation.scaleGoal);
            float aspectRatioThresold = this.mCanvasAspectRatio * 2.0f;
            float aspectRatioLeft = this.mCurrentPageLeft == null ? 0.0f : this.mCurrentPageLeft.getAspectRatio();
            float aspectRatioRight = this.mCurrentPageRight == null ? 0.0f : this.mCurrentPageRight.getAspectRatio();
            this.mScalingAnimation.xGoal += excessRate.first.floatValue();
            // The vertical offset is dropped when both pages' aspect ratios, and the larger one
            // times the zoom scale, stay below twice the canvas ratio. A missing page counts as
            // ratio 0.
            if (aspectRatioLeft < aspectRatioThresold && aspectRatioRight < aspectRatioThresold && Math.max(aspectRatioLeft, aspectRatioRight) * this.mScalingAnimation.scaleGoal < aspectRatioThresold) {
                this.mScalingAnimation.yGoal = 0.0f;
            } else {
                this.mScalingAnimation.yGoal += excessRate.second.floatValue();
            }
        }
        this.mScalingAnimation.start(this);
        requestRender();
    }

    protected void onDown(FvMotionEvent e) {
        super.onDown(e);
        // Any touch down ends all managed animations.
        this.mAnimationManager.endAllAnimations();
    }

    protected synchronized void onGeometryChanged() {
        // Paddings are recomputed before the canvas geometry, and the handwriting canvases are
        // placed last.
        updatePaddingFc();
        updateCanvasGeometry();
        setHandwriteCanvasGeometry();
    }

    /**
     * Animated by default.
     */
    public void setCurrentPageIndex(int index) {
        setCurrentPageIndex(index, true);
    }

    public void setCurrentPageIndex(int index, boolean isAnimated) {
        if (this.mBook != null) {
            int indexLeft;
            int indexRight;
            // Map the page index onto the pair of pages shown side by side
            if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                // Integer division pairs indices into spreads. With the first page on the left, 4
                // and 5 share a spread; otherwise 5 and 6 do, and index 0 stands alone with no
                // left page. Java division truncates toward zero, so index -1 maps like index 0
                // here.
                indexLeft = this.mFirstPageOnTheLeft ? (index / 2) * 2 : (((index + 1) / 2) * 2) - 1;
                indexRight = this.mFirstPageOnTheLeft ? ((index / 2) * 2) + 1 : ((index + 1) / 2) * 2;
            } else {
                // Right-to-left mirrors the mapping, so the earlier page of each pair goes on the
                // right.
                indexLeft = this.mFirstPageOnTheLeft ? ((index / 2) * 2) + 1 : ((index + 1) / 2) * 2;
                indexRight = this.mFirstPageOnTheLeft ? (index / 2) * 2 : (((index + 1) / 2) * 2) - 1;
            }
            // Any side outside 0..pageCount-1 becomes -1, meaning that side shows no page.
            if (indexLeft < 0) {
                indexLeft = -1;
            }
            if (indexLeft >= this.mBook.getPageCount()) {
                indexLeft = -1;
            }
            if (indexRight < 0) {
                indexRight = -1;
            }
            if (indexRight >= this.mBook.getPageCount()) {
                indexRight = -1;
            }
            // The lock is static, so all instances share it. The listeners below are called while
            // it is held.
            synchronized (mCurrentIndexLock) {
                if (isAnimated) {
                    if (this.mCurrentIndexLeft >= 0 || this.mCurrentIndexRight >= 0) {
                        // A step back by exactly one spread becomes a 300 ms swipe, but only when
                        // the new right page exists. A swipe already running makes this a no-op.
                        if (indexLeft == this.mCurrentIndexLeft - 2 && indexRight >= 0 && indexRight == this.mCurrentIndexRight - 2) {
                            if (!this.mSwipeAnimation.isOnAnimation()) {
                                if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                                    swipe(-1, 300L, true);
                                } else {
                                    swipe(1, 300L, true);
                                }
                            }
                        } else if (indexLeft == this.mCurrentIndexLeft || indexRight == this.mCurrentIndexRight) {
                            int currentIndexLeft = this.mCurrentIndexLeft;
                            int previousIndexLeft = this.mPreviousIndexLeft;
                            int currentIndexRight = this.mCurrentIndexRight;
                            int previousIndexRight = this.mPreviousIndexRight;
                            if (this.mOnCurrentPageChangedListener != null) {
                                this.mOnCurrentPageChangedListener.onCurrentPageChanged(previousIndexLeft, currentIndexLeft, previousIndexRight, currentIndexRight);
                            }
                        } else if (indexLeft == this.mCurrentIndexLeft + 2 && indexRight == this.mCurrentIndexRight + 2) {
                            if (!this.mSwipeAnimation.isOnAnimation()) {
                                if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                                    swipe(1, 300L, true);
                                } else {
                                    swipe(-1, 300L, true);
                                }
                            }
                        } else {
                            // Any other jump grows the panel instead of swiping. The same happens
                            // when no page is shown yet.
                            growPanel(indexLeft, indexRight, 100L);
                        }
                    } else {
                        growPanel(indexLeft, indexRight, 100L);
                    }
                } else {
                    // Jumping without animation cancels swipe and grow first, so neither keeps
                    // running against the indices set below.
                    this.mSwipeAnimation.cancel();
                    this.mGrowingAnimation.cancel();
                    this.mPreviousIndexLeft = this.mCurrentIndexLeft;
                    this.mCurrentIndexLeft = indexLeft;
                    this.mCurrentPageLeft = this.mBook.getPage(indexLeft);
                    this.mPreviousIndexRight = this.mCurrentIndexRight;
                    this.mCurrentIndexRight = indexRight;
                    this.mCurrentPageRight = this.mBook.getPage(indexRight);
                    if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR && this.mCurrentIndexLeft >= 0 && this.mCurrentIndexRight == -1) {
                        this.mBook.setPageSpreadIndex(this.mCurrentIndexLeft);
                        // Gaze position is index over page count, so page 4 of 10 gives 0.4.
                        this.mBook.setGazePositionX(((float) this.mCurrentIndexLeft) / ((float) this.mBook.getPageCount()), false);
                    } else if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR && this.mCurrentIndexLeft == -1 && this.mCurrentIndexRight >= 0) {
                        this.mBook.setPageSpreadIndex(-1);
                        this.mBook.setGazePositionX(0.0f, true);
                    } else if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.RTL && this.mCurrentIndexLeft == -1 && this.mCurrentIndexRight >= 0) {
                        this.mBook.setPageSpreadIndex(this.mCurrentIndexRight);
                        this.mBook.setGazePositionX(((float) this.mCurrentIndexRight) / ((float) this.mBook.getPageCount()), false);
                    } else if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.RTL && this.mCurrentIndexRight == -1 && this.mCurrentIndexLeft >= 0) {
                        this.mBook.setPageSpreadIndex(-1);
                        this.mBook.setGazePositionX(0.0f, true);
                    } else {
                        this.mBook.setPageSpreadIndex(this.mCurrentIndexLeft);
                        this.mBook.setGazePositionX(((float) this.mCurrentIndexRight) / ((float) this.mBook.getPageCount()), false);
                    }
                    // A handwriting canvas is detached only when its side now shows a different
                    // page.
                    if (!(this.mPreviousIndexLeft == this.mCurrentIndexLeft || this.mHandwriteCanvasLeft == null)) {
                        this.mHandwriteCanvasLeft.unsetParent();
                        this.mHandwriteCanvasLeft = null;
                    }
                    if (!(this.mPreviousIndexRight == this.mCurrentIndexRight || this.mHandwriteCanvasRight == null)) {
                        this.mHandwriteCanvasRight.unsetParent();
                        this.mHandwriteCanvasRight = null;
                    }
                    // This overrides the spread index set above. It always ends as the left index
                    // in LTR and the right index in RTL.
                    if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                        this.mBook.setPageSpreadIndex(this.mCurrentIndexLeft);
                    } else {
                        this.mBook.setPageSpreadIndex(this.mCurrentIndexRight);
                    }
                    int currentIndexLeft = this.mCurrentIndexLeft;
                    int currentIndexRight = this.mCurrentIndexRight;
                    if (this.mOnCurrentPageChangedListener != null) {
                        this.mOnCurrentPageChangedListener.onCurrentPageChanged(this.mPreviousIndexLeft, currentIndexLeft, this.mPreviousIndexRight, currentIndexRight);
                    }
                    startFittingEdgeAndLimitZoomScaleIfNeeded();
                }
            }
        }
    }

    public void setPageLayoutDirection(FvBook.PageLayoutDirection pageLayoutDirection) {
        if (this.mBook != null) {
            this.mBook.setPageLayoutDirection(pageLayoutDirection);
            int indexLeft;
            // After switching direction, the spread holding the lower visible index is shown
            // again, or the only one shown.
            if (this.mCurrentIndexLeft < 0) {
                indexLeft = this.mCurrentIndexRight;
            } else if (this.mCurrentIndexRight >= 0) {
                indexLeft = Math.min(this.mCurrentIndexLeft, this.mCurrentIndexRight);
            } else {
                indexLeft = this.mCurrentIndexLeft;
            }
            setCurrentPageIndex(indexLeft);
            if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                // Gaze is set one past that index over page count, so index 4 of 10 gives 0.5.
                this.mBook.setGazePositionX(((float) (indexLeft + 1)) / ((float) this.mBook.getPageCount()), true);
            } else {
                this.mBook.setGazePositionX(((float) (indexLeft + 1)) / ((float) this.mBook.getPageCount()), true);
            }
        }
    }

    public void onPageTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent e) {
        // Taps are ignored while a swipe or grow runs. Otherwise the tapped page's spread is shown
        // before the tap is forwarded.
        if (!this.mSwipeAnimation.isOnAnimation() && !this.mGrowingAnimation.isOnAnimation()) {
            setCurrentPageIndex(pageIndex);
            if (this.mPageTapListener != null) {
                this.mPageTapListener.onPageTap(book, page, pageIndex, e);
            }
        }
    }
}
