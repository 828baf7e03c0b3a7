package com.epson.flipview.widgets;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvAnimationManager;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class FvLinkingBookPanelDual extends FvWidget implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {
    private static Object mCurrentIndexLock= new Object();
    private OnRightPageTapListener mOnRightPageTapListener = null;

    private FvBook mBook = null;
    private FvBook.OnPageTapListener mPageTapListener = null;
    private FvBook.OnPageListChangedListener mPageListChangedListener = null;
    private FvBook.OnPageSwapFixedListener mPageSwapFixedListener = null;
    private OnCurrentPageChangedListener mOnCurrentPageChangedListener = null;
    /**
     * A value of -1 means no page is shown on that side.
     */
    private int mCurrentIndexLeft = -1;
    private int mCurrentIndexRight = -1;
    private int mPreviousIndexLeft = -1;
    private int mPreviousIndexRight = -1;
    private FvPage mCurrentPageLeft = null;
    private FvPage mCurrentPageRight = null;
    private boolean mFirstPageOnTheLeft = true;

    private boolean mDrawsBlankWhenPageNotReady = false;

    private boolean mSwipeToAdjacentWhenZoomInEnabled = false;
    private boolean mBounceWhileZoomInEnabled = false;
    private boolean mBounceAtStartEndEnabled = false;
    private float mZoomScale = 1.0f;
    private boolean mIsOnZoomMode = false;
    private float mOffsetX = 0.0f;
    private float mOffsetY = 0.0f;

    private FvHandWriteCanvas mHandwriteCanvasLeft = null;
    private FvHandWriteCanvas mHandwriteCanvasRight = null;
    private boolean mIsPreparingHandwriteCanvasLeft = false;
    private boolean mIsPreparingHandwriteCanvasRight = false;
    private SwipeAnimation mSwipeAnimation = new SwipeAnimation();
    private SwipeAnimation mZoomSwipeAnimation = new SwipeAnimation();
    private GrowingAnimation mGrowingAnimation = new GrowingAnimation();
    private DeletingAnimation mDeletingAnimation = new DeletingAnimation();
    private ScalingAnimation mScalingAnimation = new ScalingAnimation();
    private FittingEdgeAnimation mFittingEdgeAnimation = new FittingEdgeAnimation();
    private FvAnimationManager mAnimationManager = new FvAnimationManager();
    private float mPageGap = 0.02f;

    /**
     * This list is guarded by its own monitor when drawn.
     */
    private LinkedList<Pair<float[], float[]>> mColorVertexPairsForDebug = new LinkedList<Pair<float[], float[]>>();

    private FvAnimation.OnAnimationStatusChangedListener mGrowingAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
        }

        @Override
        public void onAnimationEnded(FvAnimation animation) {
            // The lock is static, so this update is serialized against every panel instance. Each
            // previous index is saved just before its current index is overwritten, so the two
            // reads must stay in this order.
            synchronized (mCurrentIndexLock) {
                mPreviousIndexLeft = mCurrentIndexLeft;
                mCurrentIndexLeft = mGrowingAnimation.growingPageIndexLeft;
                mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
                mPreviousIndexRight = mCurrentIndexRight;
                mCurrentIndexRight = mGrowingAnimation.growingPageIndexRight;
                mCurrentPageRight = mBook.getPage(mCurrentIndexRight);

                // Canvases belong to the spread that is being replaced. The fields are cleared at
                // once, and unsetParent is posted to the UI thread.
                synchronized (this) {
                    final FvHandWriteCanvas handWriteCanvasLeft = mHandwriteCanvasLeft;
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
                // The listener and indices are copied into finals so the posted callback reports
                // this spread change even if the fields change before the UI thread runs it.
                final OnCurrentPageChangedListener listener = mOnCurrentPageChangedListener;
                final int finalPreviousIndexLeft = mPreviousIndexLeft;
                final int finalCurrentIndexLeft = mCurrentIndexLeft;
                final int finalPreviousIndexRight = mPreviousIndexRight;
                final int finalCurrentIndexRight = mCurrentIndexRight;
                if (listener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCurrentPageChanged(finalPreviousIndexLeft, finalCurrentIndexLeft, finalPreviousIndexRight, finalCurrentIndexRight);
                        }
                    });
                }
            }
        }

        @Override
        public void onAnimationCanceled(FvAnimation animation, float completedFraction) {
            // A canceled growing animation keeps the current indices and only clears the preparing
            // flags.
            synchronized (this) {
                mIsPreparingHandwriteCanvasLeft = false;
                mIsPreparingHandwriteCanvasRight = false;
            }
        }
    };

    private FvAnimation.OnAnimationStatusChangedListener mFittingEdgeAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
        }

        @Override
        public void onAnimationEnded(FvAnimation animation) {
            mOffsetX = mFittingEdgeAnimation.fittingEdgeXGoal;
            mOffsetY = mFittingEdgeAnimation.fittingEdgeYGoal;
            // A scale within 0.001 of 1 or below snaps to exactly 1 and leaves zoom mode. Scale is
            // capped at 8.
            if (mZoomScale <= 1.001f) {
                mZoomScale = 1.0f;
                mIsOnZoomMode = false;
            }
            if (mZoomScale > 8.0f) {
                mZoomScale = 8.0f;
            }
        }

        @Override
        public void onAnimationCanceled(FvAnimation animation, float completedFraction) {
        }
    };

    private FvAnimation.OnAnimationStatusChangedListener mScalingAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
        }

        @Override
        public void onAnimationEnded(FvAnimation animation) {
            mOffsetX = mScalingAnimation.xGoal;
            mOffsetY = mScalingAnimation.yGoal;
            mZoomScale = mScalingAnimation.scaleGoal;
            // Any offset that puts the pages past their allowed bounds at the new scale is pulled
            // back by the excess amount.
            Pair<Float, Float> excessAmount = calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX, mOffsetY, mZoomScale);
            if (excessAmount.first != 0.0f || excessAmount.second != 0.0f) {
                mOffsetX += excessAmount.first;
                mOffsetY += excessAmount.second;
            }

            // A scale within 0.999 to 1.001 counts as unzoomed, so float rounding does not leave
            // zoom mode on.
            if (mZoomScale < 0.999f || 1.001f < mZoomScale) {
                mIsOnZoomMode = true;
            } else {
                mIsOnZoomMode = false;
            }

        }

        @Override
        public void onAnimationCanceled(FvAnimation animation, float completedFraction) {
            // On cancel, the animation stops where it was: scale and offsets are interpolated
            // linearly by completedFraction. For example, a scaleStart of 1, a scaleGoal of 3 and
            // a fraction of 0.25 give a scale of 1.5. The offsets are then pulled back by the
            // excess amount, as on normal completion.
            mZoomScale = mScalingAnimation.scaleStart + (mScalingAnimation.scaleGoal - mScalingAnimation.scaleStart) * completedFraction;
            mOffsetX = mScalingAnimation.xStart + (mScalingAnimation.xGoal - mScalingAnimation.xStart) * completedFraction;
            mOffsetY = mScalingAnimation.yStart + (mScalingAnimation.yGoal - mScalingAnimation.yStart) * completedFraction;
            Pair<Float, Float> excessAmount = calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX, mOffsetY, mZoomScale);
            if (excessAmount.first != 0.0f || excessAmount.second != 0.0f) {
                mOffsetX += excessAmount.first;
                mOffsetY += excessAmount.second;
            }
        }
    };

    public FvLinkingBookPanelDual() {
        mSwipeAnimation.setOnAnimationStatusChangedListener(mSwipeAnimationListener);
        mAnimationManager.addAnimation(mSwipeAnimation);
        mGrowingAnimation.setOnAnimationStatusChangedListener(mGrowingAnimationListener);
        mAnimationManager.addAnimation(mGrowingAnimation);
        mDeletingAnimation.setEasingType(FvAnimation.EasingType.EASING_SMOOTH_START);
        mAnimationManager.addAnimation(mDeletingAnimation);
        mFittingEdgeAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
        mFittingEdgeAnimation.setOnAnimationStatusChangedListener(mFittingEdgeAnimationListener);
        mAnimationManager.addAnimation(mFittingEdgeAnimation);
        mScalingAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
        mScalingAnimation.setOnAnimationStatusChangedListener(mScalingAnimationListener);
        mAnimationManager.addAnimation(mScalingAnimation);
        // The zoom swipe shares the swipe listener, so both end the same way.
        mZoomSwipeAnimation.setOnAnimationStatusChangedListener(mSwipeAnimationListener);
        mAnimationManager.addAnimation(mZoomSwipeAnimation);

        // Animations that must not run at the same time
        mAnimationManager.setExcludeAnimations(mSwipeAnimation, mGrowingAnimation);
        // Together these lines exclude all 15 pairs of the six animations, so at most one runs at
        // a time. A new animation needs a pair with each existing one.
        mAnimationManager.setExcludeAnimations(mDeletingAnimation, mSwipeAnimation);
        mAnimationManager.setExcludeAnimations(mDeletingAnimation, mGrowingAnimation);
        mAnimationManager.setExcludeAnimations(mFittingEdgeAnimation, mSwipeAnimation);
        mAnimationManager.setExcludeAnimations(mFittingEdgeAnimation, mGrowingAnimation);
        mAnimationManager.setExcludeAnimations(mFittingEdgeAnimation, mDeletingAnimation);
        mAnimationManager.setExcludeAnimations(mScalingAnimation, mSwipeAnimation);
        mAnimationManager.setExcludeAnimations(mScalingAnimation, mGrowingAnimation);
        mAnimationManager.setExcludeAnimations(mScalingAnimation, mDeletingAnimation);
        mAnimationManager.setExcludeAnimations(mScalingAnimation, mFittingEdgeAnimation);
        mAnimationManager.setExcludeAnimations(mZoomSwipeAnimation, mSwipeAnimation);
        mAnimationManager.setExcludeAnimations(mZoomSwipeAnimation, mGrowingAnimation);
        mAnimationManager.setExcludeAnimations(mZoomSwipeAnimation, mDeletingAnimation);
        mAnimationManager.setExcludeAnimations(mZoomSwipeAnimation, mFittingEdgeAnimation);
        mAnimationManager.setExcludeAnimations(mZoomSwipeAnimation, mScalingAnimation);
    }

    /**
     * The book must not be null, because it is dereferenced at once. An empty book leaves both
     * sides at -1 with no pages. Otherwise the spread is anchored on the left index for LTR and on
     * the right index for other directions.
     */
    public void setReferenceBook(FvBook book) {
        synchronized(this) {
            mBook = book;
            if (mBook.isEmpty() == true) {
                mCurrentIndexLeft = -1;
                mCurrentIndexRight = -1;
                mCurrentPageLeft = null;
                mCurrentPageRight = null;
            } else {
                FvBook.PageLayoutDirection pageLayoutDirection = mBook.getPageLayoutDirection();
                int pageIndex = 0;
                if (pageLayoutDirection == FvBook.PageLayoutDirection.LTR) {
                    pageIndex = mBook.getPageSpreadIndexLeft();
                } else {
                    pageIndex = mBook.getPageSpreadIndexRight();
                }
                // A negative spread index is clamped to 0, so -1 opens the first page.
                setCurrentPageIndex(Math.max(0, pageIndex), false);
            }
            mBook.setOnPageTapListener(this);
            mBook.setOnPageListChangedListener(this);
            mBook.setOnPageSwapFixedListener(this);

            // Here the canvases are detached directly on the calling thread, while this panel's
            // lock is held.
            if (mHandwriteCanvasLeft != null) {
                mHandwriteCanvasLeft.unsetParent();
                mHandwriteCanvasLeft = null;
            }
            if (mHandwriteCanvasRight != null) {
                mHandwriteCanvasRight.unsetParent();
                mHandwriteCanvasRight = null;
            }
            // The page-change listener is called on the caller's thread while the lock is held,
            // not posted to the UI thread.
            if (mOnCurrentPageChangedListener != null) {
                mOnCurrentPageChangedListener.onCurrentPageChanged(mPreviousIndexLeft, mCurrentIndexLeft, mPreviousIndexRight, mCurrentIndexRight);
            }
            mIsPreparingHandwriteCanvasLeft = false;
            mIsPreparingHandwriteCanvasRight = false;
            requestRender();
        }
    }

    public synchronized FvBook getReferenceBook() {
        return mBook;
    }

    public void setDrawingBlankWhenPageNotReady(boolean flag) {
        mDrawsBlankWhenPageNotReady = flag;
    }

    /**
     * Texture 0 is bound so the lines draw untextured. Entries whose color array is not exactly
     * RGBA are skipped. Vertices are xyz triples, so 12 floats draw 4 points.
     */
    private void drawDebugLines(GL10 gl) {
        gl.glLineWidth(5.0f);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        synchronized(mColorVertexPairsForDebug) {
            for (Pair<float[], float[]> entry : mColorVertexPairsForDebug) {
                final float[] colors = entry.first;
                float[] dynamicVertexArray = entry.second;
                if (colors.length != 4) {
                    continue;
                }
                gl.glColor4f(colors[0], colors[1], colors[2], colors[3]);
                FvGLUtils.vertexPointer(gl, dynamicVertexArray);
                gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, dynamicVertexArray.length / 3);
            }
        }
        // The color is reset to opaque white so later draws are not tinted.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public void setBounceWhileZoomInEnabled(boolean flag) {
        mBounceWhileZoomInEnabled = flag;
    }

    public void setBounceAtStartEndEnabled(boolean flag) {
        mBounceAtStartEndEnabled = flag;
    }

    public void setSwipeToAdjacentWhenZoomInEnabled(boolean flag) {
        mSwipeToAdjacentWhenZoomInEnabled = flag;
    }

    /**
     * This only acts when the side actually changes. Without a book, only the flag is set. For
     * LTR, the spread is rebuilt from the right index, or from the left index if the right one is
     * -1. For other directions, the preference is reversed.
     */
    public void setFirstPageOnTheLeft() {
        if (mFirstPageOnTheLeft == false) {
            mFirstPageOnTheLeft = true;
            if (mBook == null) {
                return;
            }
            if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                if (mCurrentIndexRight >= 0) {
                    setCurrentPageIndex(mCurrentIndexRight, false);
                } else {
                    setCurrentPageIndex(mCurrentIndexLeft, false);
                }
            } else {
                if (mCurrentIndexLeft >= 0) {
                    setCurrentPageIndex(mCurrentIndexLeft, false);
                } else {
                    setCurrentPageIndex(mCurrentIndexRight, false);
                }
            }
        }
    }

    /**
     * This only acts on a real change. Without a book, only the flag is set. The spread is rebuilt
     * from the left index for LTR and from the right index otherwise.
     */
    public void setFirstPageOnTheRight() {
        if (mFirstPageOnTheLeft == true) {
            mFirstPageOnTheLeft = false;
            if (mBook == null) {
                return;
            }
            if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                setCurrentPageIndex(mCurrentIndexLeft, false);
            } else {
                setCurrentPageIndex(mCurrentIndexRight, false);
            }
        }
    }

    public boolean firstPageIsOnTheLeft() {
        return mFirstPageOnTheLeft;
    }

    public boolean firstPageIsOnTheRight() {
        return !mFirstPageOnTheLeft;
    }

    public void setPageGap(float gap) {
        mPageGap = gap;
    }

    public void setOnBookPageTapListener(FvBook.OnPageTapListener listener) {
        mPageTapListener = listener;
    }

    public void setOnBookPageListChangedListener(FvBook.OnPageListChangedListener listener) {
        mPageListChangedListener = listener;
    }

    public void setOnBookPageSwapFixedListener(FvBook.OnPageSwapFixedListener listener) {
        mPageSwapFixedListener = listener;
    }

    public void setOnCurrentPageChangedListener(OnCurrentPageChangedListener listener) {
        mOnCurrentPageChangedListener = listener;
    }

    public interface OnCurrentPageChangedListener {
        public abstract void onCurrentPageChanged(int previousIndexLeft, int currentIndexLeft, int previousIndexRight, int currentIndexRight);
    }

    public void setOnRightPageTapListener(OnRightPageTapListener listener) {
        mOnRightPageTapListener = listener;
    }

    public interface OnRightPageTapListener {
        public abstract void onRightPageTap(FvLinkingBookPanelDual linkingBookPanel, int index, FvPage page, FvMotionEvent motionEvent);
    }

}
