package com.epson.flipview.widgets;
import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

public class FvLinkingBookPanelDual extends FvWidget implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {
    /**
     * This lock is static, so index updates on every panel instance share one lock.
     */
    private static Object mCurrentIndexLock                 = new Object();

    private FvBook             mBook                        = null;
    private OnCurrentPageChangedListener mOnCurrentPageChangedListener = null;
    /**
     * The index is -1 when that side shows no page.
     */
    private int mCurrentIndexLeft                           = -1;
    private int mCurrentIndexRight                          = -1;
    private int mPreviousIndexLeft                          = -1;
    private int mPreviousIndexRight                         = -1;
    private FvPage mCurrentPageLeft                         = null;
    private FvPage mCurrentPageRight                        = null;

    private float      mCanvasWidth                         = 0.0f;
    private float      mZoomScale                           = 1.0f;
    private float      mOffsetX                             = 0.0f;

    private FvHandWriteCanvas mHandwriteCanvasLeft         = null;
    private FvHandWriteCanvas mHandwriteCanvasRight        = null;
    private boolean    mIsPreparingHandwriteCanvasLeft      = false;
    private boolean    mIsPreparingHandwriteCanvasRight     = false;

    private float      mZoomSwipeAdjacentPageAlpha          = 0.0f;
    private float      mZoomSwipeAdjacentPageAlphaPeek      = 0.0f;
    ZoomSwipeDirection mZoomSwipeDirection                  = ZoomSwipeDirection.LEFT;
    private float      mSwipeAmount                         = 0.0f;
    private SwipeAnimation mSwipeAnimation                  = new SwipeAnimation();
    private SwipeAnimation mZoomSwipeAnimation              = new SwipeAnimation();
    private long       mLastZoomSwipeTime                   = 0L;

    /**
     * The indices are passed as old and new for each side, and -1 means no page on that side.
     */
    public interface OnCurrentPageChangedListener {
        void onCurrentPageChanged(int prevLeftIndex, int currentLeftIndex, int prevRightIndex, int currentRightIndex);
    }

    private enum ZoomSwipeDirection
    {
        LEFT,
        RIGHT;
    };

    /**
     * The sign of swipeAmountGoal picks the turn direction, and zero means an edge bounce with no
     * page turn.
     */
    private class SwipeAnimation extends FvAnimation {
        float swipeAmountStart = 0.0f;
        float swipeAmountGoal = 0.0f;
    }

    private FvAnimation.OnAnimationStatusChangedListener mSwipeAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
            if (animation == mZoomSwipeAnimation) {
                // Records when the latest zoom swipe started, on the elapsedRealtime clock.
                mLastZoomSwipeTime = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onAnimationEnded(FvAnimation animation) {
            if (animation instanceof SwipeAnimation == false) {
                return;
            }

            SwipeAnimation swipeAnimation = (SwipeAnimation) animation;
            // This runs for any SwipeAnimation, before the check for which one it is.
            mSwipeAmount = 0.0f;

            synchronized (mCurrentIndexLock) {
                if (swipeAnimation == mSwipeAnimation) {
                    if (swipeAnimation.swipeAmountGoal > 0.0f) {

                        if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            mCurrentIndexLeft -= 2;
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            // In LTR the right index is always derived from the new left one, so
                            // the two stay a facing pair. For example, left 4 and right 5 become
                            // left 2 and right 3.
                            mCurrentIndexRight = mCurrentIndexLeft + 1;

                        } else {
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight += 2;
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            // In RTL the right side holds the lower index and left is right + 1.
                            // With 5 pages, right 2 and left 3 become right 4 and left -1, since
                            // page 5 does not exist.
                            mCurrentIndexLeft = mCurrentIndexRight + 1;
                            if (mCurrentIndexLeft >= mBook.getPageCount()) {
                                mCurrentIndexLeft = -1;
                            }
                        }
                    } else if (swipeAnimation.swipeAmountGoal < 0.0f) {
                        if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight += 2;
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            // Left is taken from the new right index before the end check, so it
                            // keeps a real page when right runs past the end. With 6 pages, left 3
                            // and right 4 become left 5 and right -1. Doing the check first would
                            // give left -2.
                            mCurrentIndexLeft = mCurrentIndexRight - 1;
                            if (mCurrentIndexRight >= mBook.getPageCount()) {
                                mCurrentIndexRight = -1;
                            }
                        } else {
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight -= 2;
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            mCurrentIndexLeft = mCurrentIndexRight + 1;
                        }
                    } else {
                        // 書籍の端のスクロールが終了した
                        // 位置を合わせ、ズーム率をチェックする
                        startFittingEdgeAndLimitZoomScaleIfNeeded();
                        // A zero goal is the bounce at a book edge. Returning here skips the page
                        // reload, the canvas detach and the listener call, so no page change is
                        // reported.
                        return;
                    }
                } else if (swipeAnimation == mZoomSwipeAnimation) {
                    // In LTR, LEFT advances the same way as a negative goal on mSwipeAnimation
                    // does. In RTL it goes back.
                    if (mZoomSwipeDirection == ZoomSwipeDirection.LEFT) {
                        if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight += 2;
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            mCurrentIndexLeft = mCurrentIndexRight - 1;
                            if (mCurrentIndexRight >= mBook.getPageCount()) {
                                mCurrentIndexRight = -1;
                            }
                        } else {
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight -= 2;
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            mCurrentIndexLeft = mCurrentIndexRight + 1;
                        }
                    } else {
                        if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            mCurrentIndexLeft -= 2;
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight = mCurrentIndexLeft + 1;
                        } else {
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            // Here right is derived from left, not left from right as in the plain
                            // swipe branch. The pair still keeps left = right + 1.
                            mCurrentIndexLeft += 2;
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight = mCurrentIndexLeft - 1;
                            if (mCurrentIndexLeft >= mBook.getPageCount()) {
                                mCurrentIndexLeft = -1;
                            }
                        }
                    }
                    // The adjacent page alphas are reset once the zoom swipe has finished.
                    mZoomSwipeAdjacentPageAlpha = 0.0f;
                    mZoomSwipeAdjacentPageAlphaPeek = 0.0f;
                } else {
                    // 未知のAnimationなので、なにもしない
                    return;
                }

                // This takes mCurrentIndexLock, then mBook, then the listener object. Inside this
                // anonymous class, "this" is the listener instance, not the panel.
                synchronized (mBook) {
                    mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);    // 左ページ
                    mCurrentPageRight = mBook.getPage(mCurrentIndexRight);   // 右ページ
                    synchronized (this) {
                        final FvHandWriteCanvas handWriteCanvasLeft = mHandwriteCanvasLeft;
                        // The field is nulled under the lock before unsetParent is posted, so
                        // later readers find no canvas. The final local keeps the old canvas for
                        // the Runnable.
                        mHandwriteCanvasLeft = null;
                        if (handWriteCanvasLeft != null) {
                            mIsPreparingHandwriteCanvasLeft = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handWriteCanvasLeft.unsetParent();
                                }
                            });
                        }
                        final FvHandWriteCanvas handWriteCanvasRight = mHandwriteCanvasRight;
                        mHandwriteCanvasRight = null;
                        if (handWriteCanvasRight != null) {
                            mIsPreparingHandwriteCanvasRight = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handWriteCanvasRight.unsetParent();
                                }
                            });
                        }
                    }

                    // スワイプズームのアニメーション完了後はページ幅を再計算する
                    if (swipeAnimation == mZoomSwipeAnimation) {
                        Pair<Float, Float> leftPageSize;
                        Pair<Float, Float> rightPageSize;
                        if (mCurrentPageLeft != null) {
                            leftPageSize = calcPageSize(mCurrentPageLeft);
                        } else {
                            leftPageSize = new Pair<Float, Float>(0.f, 0.f);
                        }
                        if (mCurrentPageRight != null) {
                            rightPageSize = calcPageSize(mCurrentPageRight);
                        } else {
                            rightPageSize = new Pair<Float, Float>(0.f, 0.f);
                        }
                        float pageWidthLeft = leftPageSize.first * mZoomScale;
                        float pageHeightLeft = leftPageSize.second * mZoomScale;
                        float pageWidthRight = rightPageSize.first * mZoomScale;
                        float pageHeightRight = rightPageSize.second * mZoomScale;
                        if (mZoomSwipeDirection == ZoomSwipeDirection.LEFT) {
                            // After a zoom swipe, the offset is set so the page edge meets the
                            // canvas centre. For example, a scaled left width of 800 on a 1000
                            // canvas gives 300. A missing page counts as width 0, which gives
                            // -500.
                            mOffsetX = pageWidthLeft - (mCanvasWidth / 2.0f);
                        } else if (mZoomSwipeDirection == ZoomSwipeDirection.RIGHT) {
                            mOffsetX = -((pageWidthRight - (mCanvasWidth / 2.0f)));
                        }
                    }

                    // 位置を合わせ、ズーム率をチェックする
                    startFittingEdgeAndLimitZoomScaleIfNeeded();

                    // Values are copied into finals so the posted Runnable reports this moment's
                    // indices, not ones changed later.
                    final OnCurrentPageChangedListener listener = mOnCurrentPageChangedListener;
                    final int finalPreviousIndexLeft   = mPreviousIndexLeft;
                    final int finalPreviousIndexRight  = mPreviousIndexRight;
                    final int finalCurrentLeftPage     = mCurrentIndexLeft;
                    final int finalCurrentRightPage    = mCurrentIndexRight;

                    // Zoom swipes are reported only when their own swipeAmountGoal is non-zero.
                    if (swipeAnimation.swipeAmountGoal != 0.0f && listener != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCurrentPageChanged(finalPreviousIndexLeft, finalCurrentLeftPage, finalPreviousIndexRight, finalCurrentRightPage);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onAnimationCanceled(FvAnimation animation, float progress) {
            // "this" is the listener instance. This method takes it before mCurrentIndexLock,
            // while onAnimationEnded takes mCurrentIndexLock first.
            synchronized (this) {
                // 準備中フラグを明示的に解除する
                mIsPreparingHandwriteCanvasLeft = false;
                mIsPreparingHandwriteCanvasRight = false;

                if (animation instanceof SwipeAnimation == false) {
                    // 未知のAnimationのキャンセルなので、なにもしない
                    return;
                }
                SwipeAnimation swipeAnimation = (SwipeAnimation) animation;
                if (swipeAnimation == mZoomSwipeAnimation) {
                    synchronized (mCurrentIndexLock) {
                        // A cancelled zoom swipe still moves the indices the same way a finished
                        // one does. Page objects, canvases and the listener are not touched here.
                        // The adjacent page alphas go to 1 instead of 0.
                        mPreviousIndexRight = mCurrentIndexRight;
                        mPreviousIndexLeft = mCurrentIndexLeft;
                        if (mZoomSwipeDirection == ZoomSwipeDirection.LEFT) {
                            if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                                // set right
                                mCurrentIndexRight += 2;
                                mCurrentIndexLeft = mCurrentIndexRight - 1;
                                if (mCurrentIndexRight >= mBook.getPageCount()) {
                                    mCurrentIndexRight = -1;
                                }
                            } else {
                                // set right
                                mCurrentIndexRight -= 2;
                                mCurrentIndexLeft = mCurrentIndexRight + 1;
                            }
                        } else {
                            if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                                // set left
                                mCurrentIndexLeft -= 2;
                                mCurrentIndexRight = mCurrentIndexLeft + 1;
                            } else {
                                // set left
                                mCurrentIndexLeft += 2;
                                mCurrentIndexRight = mCurrentIndexLeft - 1;
                                if (mCurrentIndexLeft >= mBook.getPageCount()) {
                                    mCurrentIndexLeft = -1;
                                }
                            }
                        }
                    }
                    mZoomSwipeAdjacentPageAlpha = 1.0f;
                    mZoomSwipeAdjacentPageAlphaPeek = 1.0f;
                }
            }
        }
    };
}
