/*
 * Draws a two-page spread of an FvBook with OpenGL and turns touch gestures into page turns, pinch
 * zoom, panning and switching spreads while zoomed. The shared state is the pair of current page
 * indices and pages, mSwipeAmount for a page-turn drag, and mZoomScale with mOffsetX/mOffsetY for
 * zoom and pan; gesture callbacks, animation listeners and onDraw all read and write it. Six
 * FvAnimation objects are registered with one FvAnimationManager that keeps conflicting ones
 * apart: onDraw interpolates state from their progress every frame, and their end listeners commit
 * index changes and notify OnCurrentPageChangedListener. Optional handwrite canvases are laid over
 * the pages, repositioned by setHandwriteCanvasGeometry after every geometry change and detached
 * when the spread changes. Book callbacks (tap, add, remove, swap) re-derive the spread and are
 * then forwarded to the listeners set from outside.
 */
package com.epson.flipview.widgets;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvAnimationManager;
import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvBook.PageLayoutDirection;
import com.epson.flipview.widgets.fvbook.FvPage;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A dual-page linking book panel that shows a left and a right page of a book.
 */
public class FvLinkingBookPanelDual extends FvWidget implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {

    private final static float SWIPE_WHILE_ZOOM_THRESHOLD_FACTOR = 0.25f;

    /**
     * Direction of a swipe to the neighbouring spread while zoomed in. LEFT moves the content left
     * and brings in the spread drawn to the right (the next spread in LTR, the previous one in
     * RTL); RIGHT is the mirror case.
     */
    private enum ZoomSwipeDirection {
        LEFT,
        RIGHT
    }

    // The interface for receiving left page touch events. (TAP only)
    public interface OnLeftPageTapListener {
        void onLeftPageTap(FvLinkingBookPanelDual frontPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    // The interface for receiving right page touch events. (TAP only)
    public interface OnRightPageTapListener {
        void onRightPageTap(FvLinkingBookPanelDual frontPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    // The interface for receiving left page touch events. (DOWN only)
    public interface OnLeftPageLongPressListener {
        void onLeftPageLongPress(FvLinkingBookPanelDual frontPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    // The interface for receiving right page touch events. (DOWN only)
    public interface OnRightPageLongPressListener {
        void onRightPageLongPress(FvLinkingBookPanelDual frontPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    // The interface for receiving left page touch events. (DOWN -> UP only)
    public interface OnLeftPageLongTapListener {
        void onLeftPageLongTap(FvLinkingBookPanelDual frontPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    // The interface for receiving right page touch events. (DOWN -> UP only)
    public interface OnRightPageLongTapListener {
        void onRightPageLongTap(FvLinkingBookPanelDual frontPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    /**
     * Receives the old and new index of both sides after a spread change, with -1 for an empty
     * side. Animation listeners post the call to the UI thread, while setCurrentPageIndex,
     * onPageRemoved and onPageAdded call it on their own thread.
     */
    public interface OnCurrentPageChangedListener
    {
        public void onCurrentPageChanged(int previousIndexLeft, int currentIndexLeft, int previousIndexRight, int currentIndexRight);
    }

    /**
     * Start and goal of a horizontal move. For mSwipeAnimation these are page-turn amounts, where
     * 0 is no turn and ±(1 + mPageGap) is a finished turn. For mZoomSwipeAnimation they are
     * horizontal offsets in FC units. onDraw interpolates between them.
     */
    private class SwipeAnimation extends FvAnimation {
        float swipeAmountStart = 0.0f;
        float swipeAmountGoal  = 0.0f;
    }

    /**
     * Start and goal of zoom scale and pan offset for a double-tap zoom. onDraw interpolates all
     * three pairs with the same progress, and the cancel listener applies the completed fraction.
     */
    private class ScalingAnimation extends FvAnimation {
        float scaleStart = 0.0f;
        float scaleGoal  = 0.0f;
        float xStart = 0.0f;
        float xGoal = 0.0f;
        float yStart = 0.0f;
        float yGoal = 0.0f;
    }

    /**
     * Start and goal of offset and scale used to pull the spread back inside the canvas and to
     * clamp the zoom to the range 1 to 8. Both startFittingEdgeAndLimitZoomScaleIfNeeded and the
     * end listener work from these values.
     */
    private class FittingEdgeAnimation extends FvAnimation {
        private float fittingEdgeXStart = 0.0f;
        private float fittingEdgeXGoal = 0.0f;
        private float fittingEdgeYStart = 0.0f;
        private float fittingEdgeYGoal = 0.0f;
        private float fittingEdgeScaleStart = 0.0f;
        private float fittingEdgeScaleGoal = 0.0f;
    }

    /**
     * Target spread of a jump. During the animation the new pages grow over the old ones, and the
     * end listener copies these indices into the current fields.
     */
    private class GrowingAnimation extends FvAnimation {
        int growingPageIndexLeft = -1;
        FvPage growingPageLeft = null;
        int growingPageIndexRight = -1;
        FvPage growingPageRight = null;
    }

    /**
     * The removed page and its position. onDraw uses them to pick the slide and spin drawing for
     * the deletion.
     */
    private class DeletingAnimation extends FvAnimation {
        FvPage deletingPage = null;
        boolean deletingLastPage = false;
        boolean deletingLeftPage = false;
    }

    /**
     * Per-side gesture listeners called by onTap, onLongPress and onLongTap; a null listener means
     * the event is dropped.
     */
    private OnLeftPageTapListener mOnLeftPageTapListener = null;
    private OnRightPageTapListener mOnRightPageTapListener = null;
    private OnLeftPageLongPressListener mOnLeftPageLongPressListener = null;
    private OnRightPageLongPressListener mOnRightPageLongPressListener = null;
    private OnLeftPageLongTapListener mOnLeftPageLongTapListener = null;
    private OnRightPageLongTapListener mOnRightPageLongTapListener = null;

    /**
     * Most methods call this directly without a null check (rotate, remove, getPrevious/Next…Page,
     * swipe), so setReferenceBook has to run before them.
     */
    private FvBook mBook = null;
    /**
     * Outside listeners that receive book events after this panel has handled them. The panel
     * registers itself on the book in setReferenceBook.
     */
    private FvBook.OnPageTapListener mPageTapListener = null;
    private FvBook.OnPageListChangedListener mPageListChangedListener = null;
    private FvBook.OnPageSwapFixedListener mPageSwapFixedListener = null;
    private OnCurrentPageChangedListener mOnCurrentPageChangedListener = null;

    /**
     * Static, so one lock is shared by every instance of this panel. It guards the index changes
     * made by animation listeners, setCurrentPageIndex and onPageAdded.
     */
    private static Object mCurrentIndexLock = new Object();

    /**
     * Book index of the page on each side, with -1 for an empty side. In LTR the right index is
     * normally left + 1; in RTL the left index is normally right + 1.
     */
    private int mCurrentIndexLeft = -1;
    private int mCurrentIndexRight = -1;
    /**
     * Indices before the last spread change, kept only so listeners can be told both the old and
     * the new spread.
     */
    private int mPreviousIndexLeft = -1;
    private int mPreviousIndexRight = -1;

    /**
     * Pages being drawn. These normally match mBook.getPage of the indices, but onDraw replaces
     * them with mNoHandwritePageLeft/Right once handwrite preparation finishes.
     */
    private FvPage mCurrentPageLeft = null;
    private FvPage mCurrentPageRight = null;

    /**
     * A side that is not highlighted is drawn at 0.4 grey instead of full white in the static and
     * deletion drawing paths.
     */
    private boolean mHighlightLeft = true;
    private boolean mHighlightRight = true;

    /**
     * Chooses how setCurrentPageIndex pairs pages: true pairs (0,1),(2,3)…, false pairs
     * (-1,0),(1,2)… so the first page stands alone.
     */
    private boolean mFirstPageOnTheLeft = true;

    /**
     * The controll of drawing the left or right page that is not ready.
     * If false, the left or right page of which the bitmap is not ready is not rendered.
     * If true, the left or right page of which the bitmap is not ready is rendered as
     * a blank page.
     */
    private boolean mDrawsBlankWhenPageNotReady = false;

    /**
     * The controll of swipe to the adjacent while zooming-in.
     * If false, as the default behavior, you can swipe the current page while zooming in.
     * If true, you can swipe not only the current page but the left and right adjacent pages.
     */
    private boolean mSwipeToAdjacentWhenZoomInEnabled = false;

    /**
     * The controll of bouncing effect while zoom in.
     */
    private boolean mBounceWhileZoomInEnabled = false;

    /**
     * The controll of bouncing effect at start and end of the book.
     * The default behavior is not appearing the bouncing effect.
     * When this field is true, bouncing effect is appeared at, for example, the swiping beyond
     * the start and end of the book.
     */
    private boolean mBounceAtStartEndEnabled = false;

    /**
     * Padding in FC units, derived from the raw values by updatePaddingFc. It is used for canvas
     * size, page placement and edge limits.
     */
    private float mPaddingLeftFc = 0.0f;
    private float mPaddingTopFc = 0.0f;
    private float mPaddingRightFc = 0.0f;
    private float mPaddingBottomFc = 0.0f;

    /**
     * Padding as given to setPadding, in mPaddingUnit.
     */
    private float mPaddingLeftRaw = 0.0f;
    private float mPaddingTopRaw = 0.0f;
    private float mPaddingRightRaw = 0.0f;
    private float mPaddingBottomRaw = 0.0f;

    private Unit mPaddingUnit = Unit.UNIT_FC;

    /**
     * Drawable area inside the padding, in FC units. The aspect ratio is height divided by width,
     * and calcPageSize compares it against page aspect ratios.
     */
    private float mCanvasWidth = 0.0f;
    private float mCanvasHeight = 0.0f;
    private float mCanvasAspectRatio = 0.0f;

    /**
     * Current zoom factor. 1 shows the spread fitted to the canvas; the fitting-edge animation
     * pulls it back into the range 1 to 8.
     */
    private float mZoomScale = 1.0f;

    /**
     * mIsOnZoomMode turns on panning in onScroll and onScrollEnd and blocks page-turn drags unless
     * the zoom is within 0.8 to 1.2. mIsOnScaling is true only between onScaleBegin and
     * onScaleEnd, and hides the fade-in of adjacent pages.
     */
    private boolean mIsOnZoomMode = false;
    private boolean mIsOnScaling = false;

    /**
     * Pan of the spread in FC units. onDraw applies it before scaling, and
     * setHandwriteCanvasGeometry and calcExcessAmount use the same convention.
     */
    private float mOffsetX = 0.0f;
    private float mOffsetY = 0.0f;

    /**
     * Handwrite canvases laid over the current left and right pages. They are set to null and
     * detached whenever the spread they belong to changes.
     */
    private FvHandWriteCanvas mHandwriteCanvasLeft = null;
    private FvHandWriteCanvas mHandwriteCanvasRight = null;

    /**
     * This flag is used for preventing to prepare the left handwrite canvas multiplely.
     * It tells if the canvas is under the preparing process.
     */
    private boolean mIsPreparingHandwriteCanvasLeft = false;

    /**
     * This flag is used for preventing to prepare the right handwrite canvas multiplely.
     * It tells if the canvas is under the preparing process.
     */
    private boolean mIsPreparingHandwriteCanvasRight = false;

    /**
     * Left page that does not have a handwrite canvas.
     */
    private FvPage mNoHandwritePageLeft = null;

    /**
     * Right page that does not have a handwrite canvas.
     */
    private FvPage mNoHandwritePageRight = null;

    /**
     * True while a finger is dragging a page turn. Together with a running mSwipeAnimation it
     * selects the page-turn drawing branch in onDraw.
     */
    private boolean mIsOnSwipingPage = false;

    /**
     * Opacity of the neighbouring spread while a zoomed spread is pushed past its edge. The peak
     * value is kept so the fitting animation and the next zoom swipe can fade from it.
     */
    private float mZoomSwipeAdjacentPageAlpha = 0.0f;
    private float mZoomSwipeAdjacentPageAlphaPeek = 0.0f;

    /**
     * Set in onScrollEnd and onScrollEndFling before a zoom swipe starts, and read by the swipe
     * end and cancel listeners to choose which neighbour becomes current.
     */
    ZoomSwipeDirection mZoomSwipeDirection = ZoomSwipeDirection.LEFT;

    /**
     * Measured in page-turn units. Positive is a drag to the right, negative a drag to the left,
     * and ±0.5 is where a released drag commits to the turn.
     */
    private float mSwipeAmount = 0.0f; // total swipe amount after motion ACTION_DOWN.
    private SwipeAnimation mSwipeAnimation = new SwipeAnimation();
    private SwipeAnimation mZoomSwipeAnimation = new SwipeAnimation();
    private GrowingAnimation mGrowingAnimation = new GrowingAnimation();
    private DeletingAnimation mDeletingAnimation = new DeletingAnimation();
    private ScalingAnimation mScalingAnimation = new ScalingAnimation();
    private FittingEdgeAnimation mFittingEdgeAnimation = new FittingEdgeAnimation();
    private FvAnimationManager mAnimationManager = new FvAnimationManager();
    /**
     * Non-null while a fling is decaying. onDraw applies its progress to the offsets each frame
     * and clears it when no inertia is left.
     */
    private FvFlingInertiaCalculator mFlingInertiaCalculator = null;
    /**
     * Unit direction of the fling velocity, used to split the scalar distance from the calculator
     * into x and y.
     */
    private float mCosInInertia = 0f;
    private float mSinInInertia = 0f;
    /**
     * Fling distance already applied, so onDraw adds only the change since the previous frame.
     */
    private float mLastInertia = 0;

    /**
     * Time the last zoom swipe started. onScrollEnd treats a release within 1000 ms of it as still
     * in motion.
     */
    private long mLastZoomSwipeTime = 0L;

    /**
     * Space between spreads in FC units. It is added to swipe goals and to the spacing of
     * neighbouring pages; inside the scaled matrix it is divided by the zoom so it keeps its
     * on-screen size.
     */
    private float mPageGap = 0.02f;

    /**
     * <float array of the four points vertex (TL->TR->BR->BL), float array of rgba of a color>
     */
    private LinkedList<Pair<float[], float[]>> mColorVertexPairsForDebug = new LinkedList<>();

    /**
     * One listener shared by mSwipeAnimation and mZoomSwipeAnimation. It tells them apart by
     * identity and commits the index change when either ends.
     */
    private FvAnimation.OnAnimationStatusChangedListener mSwipeAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
            // The zoom swipe start time is what lets onScrollEnd treat quick repeated drags as one
            // continued swipe.
            if (animation == mZoomSwipeAnimation) {
                mLastZoomSwipeTime = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onAnimationEnded(FvAnimation animation) {
            // Other animation types reach this listener only through a wrong registration;
            // returning keeps the cast below from failing.
            if (animation instanceof SwipeAnimation == false) {
                return;
            }

            SwipeAnimation swipeAnimation = (SwipeAnimation) animation;
            // The turn is over, so the drag amount is reset before the next ACTION_DOWN starts
            // counting again.
            mSwipeAmount = 0.0f;

            synchronized (mCurrentIndexLock) {
                if (swipeAnimation == mSwipeAnimation) {
                    // A positive goal is a turn to the right. In LTR that goes back one spread,
                    // for example (4,5) becomes (2,3); in RTL it goes forward, for example right
                    // 2, left 3 becomes right 4, left 5, with the left index cleared to -1 past
                    // the last page.
                    if (swipeAnimation.swipeAmountGoal > 0.0f) {

                        if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            mCurrentIndexLeft -= 2;
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight = mCurrentIndexLeft + 1;

                        } else {
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight += 2;
                            // set left
                            mPreviousIndexLeft = mCurrentIndexLeft;
                            mCurrentIndexLeft = mCurrentIndexRight + 1;
                            if (mCurrentIndexLeft >= mBook.getPageCount()) {
                                mCurrentIndexLeft = -1;
                            }
                        }
                    } else if (swipeAnimation.swipeAmountGoal < 0.0f) {
                        // A negative goal is a turn to the left. In LTR that goes forward: (2,3)
                        // becomes (4,5), and with 5 pages the right index 5 is cleared to -1 while
                        // the left page 4 stays. In RTL it goes back one spread.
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
                        // 書籍の端のスクロールが終了した
                        // 位置を合わせ、ズーム率をチェックする
                        startFittingEdgeAndLimitZoomScaleIfNeeded();
                        // A zero goal returns before the pages are refetched and before the
                        // listener is notified, because the spread did not change.
                        return;
                    }
                } else if (swipeAnimation == mZoomSwipeAnimation) {
                    // The index steps mirror the page-turn case: LEFT advances like a negative
                    // page-turn goal and RIGHT like a positive one, with the same clearing to -1
                    // past the last page.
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
                            mCurrentIndexLeft += 2;
                            // set right
                            mPreviousIndexRight = mCurrentIndexRight;
                            mCurrentIndexRight = mCurrentIndexLeft - 1;
                            if (mCurrentIndexLeft >= mBook.getPageCount()) {
                                mCurrentIndexLeft = -1;
                            }
                        }
                    }
                    // The new spread is now the current one, so the neighbour fade starts again
                    // from zero.
                    mZoomSwipeAdjacentPageAlpha = 0.0f;
                    mZoomSwipeAdjacentPageAlphaPeek = 0.0f;
                } else {
                    // 未知のAnimationなので、なにもしない
                    return;
                }

                // The index fields have already moved, so the pages are fetched from the book
                // while it is locked.
                synchronized (mBook) {
                    mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);    // 左ページ
                    mCurrentPageRight = mBook.getPage(mCurrentIndexRight);   // 右ページ
                    // The canvases were sized and placed for the old pages. The fields are cleared
                    // at once so drawing and geometry code stop using them, and the detach is
                    // posted to the UI thread.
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

                    // スワイプズームのアニメーション完了後はページ幅を再計算する
                    if (swipeAnimation == mZoomSwipeAnimation) {
                        // After a zoom swipe the new spread is placed with its entering edge at
                        // the canvas edge. Example: canvas width 1, left page width 0.5, zoom 2
                        // gives mOffsetX = 1 - 0.5 = 0.5, so the left page's left edge lands at x
                        // 0.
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
                            mOffsetX = pageWidthLeft - (mCanvasWidth / 2.0f);
                        } else if (mZoomSwipeDirection == ZoomSwipeDirection.RIGHT) {
                            mOffsetX = -((pageWidthRight - (mCanvasWidth / 2.0f)));
                        }
                    }

                    // 位置を合わせ、ズーム率をチェックする
                    startFittingEdgeAndLimitZoomScaleIfNeeded();

                    // The values are copied into finals because the fields can change again before
                    // the posted runnable runs on the UI thread.
                    final OnCurrentPageChangedListener listener = mOnCurrentPageChangedListener;
                    final int finalPreviousIndexLeft   = mPreviousIndexLeft;
                    final int finalPreviousIndexRight  = mPreviousIndexRight;
                    final int finalCurrentLeftPage     = mCurrentIndexLeft;
                    final int finalCurrentRightPage    = mCurrentIndexRight;

                    // For the page-turn animation a zero goal has already returned above, so this
                    // test matters only for zoom swipes.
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
            synchronized (this) {
                // 準備中フラグを明示的に解除する
                mIsPreparingHandwriteCanvasLeft = false;
                mIsPreparingHandwriteCanvasRight = false;

                if (animation instanceof SwipeAnimation == false) {
                    // 未知のAnimationのキャンセルなので、なにもしない
                    return;
                }
                SwipeAnimation swipeAnimation = (SwipeAnimation) animation;
                // A cancelled zoom swipe still moves the indices one spread, with the same steps
                // as a finished one, and leaves the neighbour opacity at full.
                if (swipeAnimation == mZoomSwipeAnimation) {
                    synchronized (mCurrentIndexLock) {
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

    /**
     * Commits a jump started by growPanel. It copies the target indices, fetches the pages,
     * detaches the canvases of the old spread and always notifies the page-change listener on the
     * UI thread.
     */
    private FvAnimation.OnAnimationStatusChangedListener mGrowingAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
        }

        @Override
        public void onAnimationEnded(FvAnimation animation) {
            synchronized (mCurrentIndexLock) {
                mPreviousIndexLeft = mCurrentIndexLeft;
                mCurrentIndexLeft = mGrowingAnimation.growingPageIndexLeft;
                mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
                mPreviousIndexRight = mCurrentIndexRight;
                mCurrentIndexRight = mGrowingAnimation.growingPageIndexRight;
                mCurrentPageRight = mBook.getPage(mCurrentIndexRight);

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
            synchronized (this) {
                mIsPreparingHandwriteCanvasLeft = false;
                mIsPreparingHandwriteCanvasRight = false;
            }
        }
    };

    /**
     * onDraw has been interpolating toward the goal; this sets the exact goal values at the end.
     */
    private FvAnimation.OnAnimationStatusChangedListener mFittingEdgeAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
        }

        @Override
        public void onAnimationEnded(FvAnimation animation) {
            mOffsetX = mFittingEdgeAnimation.fittingEdgeXGoal;
            mOffsetY = mFittingEdgeAnimation.fittingEdgeYGoal;
            // A scale within 0.001 of 1 counts as unzoomed, so zoom mode is left and the scale is
            // made exactly 1. Scales above 8 are capped.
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

        // After a double-tap zoom the end state is corrected by calcExcessAmount so the spread
        // does not sit past the canvas edges. Zoom mode then stays on unless the scale lies within
        // 0.999 to 1.001.
        @Override
        public void onAnimationEnded(FvAnimation animation) {
            mOffsetX = mScalingAnimation.xGoal;
            mOffsetY = mScalingAnimation.yGoal;
            mZoomScale = mScalingAnimation.scaleGoal;
            Pair<Float, Float> excessAmount = calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX, mOffsetY, mZoomScale);
            if (excessAmount.first != 0.0f || excessAmount.second != 0.0f) {
                mOffsetX += excessAmount.first;
                mOffsetY += excessAmount.second;
            }

            if (mZoomScale < 0.999f || 1.001f < mZoomScale) {
                mIsOnZoomMode = true;
            } else {
                mIsOnZoomMode = false;
            }

        }

        @Override
        public void onAnimationCanceled(FvAnimation animation, float completedFraction) {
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

    /**
     * Registers every animation with the manager. The deleting animation has no listener because
     * onDraw only reads its progress.
     */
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
        mZoomSwipeAnimation.setOnAnimationStatusChangedListener(mSwipeAnimationListener);
        mAnimationManager.addAnimation(mZoomSwipeAnimation);

        // Animations that must not run at the same time
        mAnimationManager.setExcludeAnimations(mSwipeAnimation, mGrowingAnimation);
        // Each call marks a pair that must not run at the same time. The fifteen pairs cover every
        // pair of the six animations; what happens when an excluded one is started is decided by
        // FvAnimationManager.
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
     * Attaches a book and shows its current spread. The starting index is the book's spread index,
     * taken from the left side in LTR and the right side in RTL and raised to 0 if negative; this
     * panel then registers itself as the book's tap, list and swap listener.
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
                // A non-animated jump, which already notifies the page-change listener. That is
                // why the explicit notification below is needed only for an empty book.
                setCurrentPageIndex(Math.max(0, pageIndex), false);
            }
            mBook.setOnPageTapListener(this);
            mBook.setOnPageListChangedListener(this);
            mBook.setOnPageSwapFixedListener(this);

            // Canvases from the previous book or spread are detached on the calling thread here,
            // not posted as in the animation listeners.
            if (mHandwriteCanvasLeft != null) {
                mHandwriteCanvasLeft.unsetParent();
                mHandwriteCanvasLeft = null;
            }
            if (mHandwriteCanvasRight != null) {
                mHandwriteCanvasRight.unsetParent();
                mHandwriteCanvasRight = null;
            }
            if (mBook.isEmpty() == true && mOnCurrentPageChangedListener != null) {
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

    /**
     * drawPage reads this flag: when it is true, a page whose texture id is still 0 is drawn
     * anyway.
     */
    public void setDrawingBlankWhenPageNotReady(boolean flag) {
        mDrawsBlankWhenPageNotReady = flag;
    }

    /**
     * Draws each stored pair as a line strip. The first array is read as RGBA and the second as
     * xyz vertices, so the vertex count is its length / 3. Pairs without four colour values are
     * skipped, and the colour is reset to white so later draws are not tinted.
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
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public void setBounceWhileZoomInEnabled(boolean flag) {
        mBounceWhileZoomInEnabled = flag;
    }

    public void setBounceAtStartEndEnabled(boolean flag) {
        mBounceAtStartEndEnabled = flag;
    }

    /**
     * Read by onScroll, onScrollEndFling and onDraw. It lets a zoomed spread be dragged past its
     * horizontal edge, fades in the neighbouring spread and keeps the vertical offset at 0 while
     * the pages are shorter than the canvas.
     */
    public void setSwipeToAdjacentWhenZoomInEnabled(boolean flag) {
        mSwipeToAdjacentWhenZoomInEnabled = flag;
    }

    /**
     * Re-pairs the shown pages only when the flag changes. In LTR the right index is used because
     * the old right page is even: spread (1,2) passes 2, which now maps to (2,3). A lone last page
     * passes the left index instead. Without a book only the flag changes.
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
     * In LTR the old left page is passed: spread (2,3) passes 2, which maps to (1,2) under the new
     * pairing. In RTL the right index is passed for the same reason.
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

    /**
     * Takes effect on the next swipe goal or drawn frame; no render is requested here.
     */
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

    public void setOnRightPageTapListener(OnRightPageTapListener listener) {
        mOnRightPageTapListener = listener;
    }
	
	/**
	 * Set listener to be called when left side page is tapped.
	 */
	public void setOnLeftPageTapListener(OnLeftPageTapListener listener) {
		mOnLeftPageTapListener = listener;
	}
	
	/**
	 * Set listener to be called when right side page is long pressed.
	 */
	public void setOnRightPageLongPressListener(OnRightPageLongPressListener listener) {
		mOnRightPageLongPressListener = listener;
	}
	
	/**
	 * Set listener to be called when left side page is long pressed.
	 */
	public void setOnLeftPageLongPressListener(OnLeftPageLongPressListener listener) {
		mOnLeftPageLongPressListener = listener;
	}
	
	/**
	 * Set listener to be called when right side page is long tapped.
	 */
	public void setOnRightPageLongTapListener(OnRightPageLongTapListener listener) {
		mOnRightPageLongTapListener = listener;
	}
	
	/**
	 * Set listener to be called when left side page is long tapped.
	 */
	public void setOnLeftPageLongTapListener(OnLeftPageLongTapListener listener) {
		mOnLeftPageLongTapListener = listener;
	}


	/**
	 * Returns left page index in the book. If there's no left page, -1 is returned.
	 */
	public int getCurrentLeftPageIndex() {
		return mCurrentIndexLeft;
	}
	
	/**
	 * Returns right page index in the book. If there's no right page, -1 is returned.
	 */
	public int getCurrentRightPageIndex() {
		return mCurrentIndexRight;
	}
	
	/**
	 * Returns currently rendering left page.
	 */
	public FvPage getCurrentLeftPage() {
		return mCurrentPageLeft;
	}
	
	/**
	 * Returns currently rendering right page.
	 */
	public FvPage getCurrentRightPage() {
		return mCurrentPageRight;
	}
	
	/**
	 * Returns previous page spread's left page index. If there's no more left page before, -1 will be returned.
	 */
	public int getPreviousLeftPageIndex() {
		// In LTR the previous spread starts two before the current left page, so left 4 gives 2
		// and left 0 gives -1 (max of -2 and -1). In RTL the previous spread's left page is one
		// below the current right page: right 2 gives 1.
		if (mBook == null)
			return -1;
		
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			return Math.max(mCurrentIndexLeft - 2, -1);
		} 
		else {
			return Math.max(mCurrentIndexRight - 1, -1);
		}
	}
	
	/**
	 * Returns previous page spread's right page index. If there's no more right page before, -1 will be returned.
	 */
	public int getPreviousRightPageIndex() {
		// In LTR this is the page just before the current left page; in RTL it is two before the
		// current right page. Both results are floored at -1.
		if (mBook == null)
			return -1;
		
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			return Math.max(mCurrentIndexLeft - 1, -1);
		}
		else {
			return Math.max(mCurrentIndexRight - 2, -1);
		}
	}
	
	/**
	 * Returns previous page spread's left FvPage.
	 */
	public FvPage getPreviousLeftPage() {
		// The index may be -1; what getPage returns for it is up to FvBook.
		return mBook.getPage(getPreviousLeftPageIndex());
	}
	
	/**
	 * Returns previous page spread's right FvPage.
	 */
	public FvPage getPreviousRightPage() {
		return mBook.getPage(getPreviousRightPageIndex());
	}
	
	/**
	 * Returns next page spread's left page index. If there's no more left page after, -1 will be returned. 
	 */
	public int getNextLeftPageIndex() {
		// Needs a real page on the side that ends the spread: in LTR the right index must be ≥ 0,
		// so a spread holding only a last left page has no next spread. In RTL right 2, left 3
		// gives next left 5 if the book has more than 5 pages.
		if (mBook == null)
			return -1;
		
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			if (mCurrentIndexRight >= 0 && (mCurrentIndexRight + 1) < mBook.getPageCount()) {
				return mCurrentIndexRight + 1;
			}
			else {
				return -1;
			}
		}
		else {
			if (mCurrentIndexLeft >= 0 && (mCurrentIndexLeft + 2) < mBook.getPageCount()) {
				return mCurrentIndexLeft + 2;
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * Returns next page spread's right page index. If there's no more right page after, -1 will be returned. 
	 */
	public int getNextRightPageIndex() {
		// In LTR this is two past the current right page; in RTL it is one past the current left
		// page. For example, RTL left 3 gives 4, the right page of the next spread.
		if (mBook == null)
			return -1;
		
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			if (mCurrentIndexRight >= 0 && (mCurrentIndexRight + 2) < mBook.getPageCount()) {
				return mCurrentIndexRight + 2;
			}
			else {
				return -1;
			}
		}
		else {
			if (mCurrentIndexLeft >= 0 && (mCurrentIndexLeft + 1) < mBook.getPageCount()) {
				return mCurrentIndexLeft + 1;
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * Returns next page spread's left FvPage.
	 */
	public FvPage getNextLeftPage() {
		return mBook.getPage(getNextLeftPageIndex());
	}
	
	/**
	 * Returns next page spread's right FvPage.
	 */
	public FvPage getNextRightPage() {
		return mBook.getPage(getNextRightPageIndex());
	}
	
	/**
	 * Set highlighting regions of this book.
	 */
	public void setHighlight(boolean left, boolean right) {
		mHighlightLeft = left;
		mHighlightRight = right;
		requestRender();
	}
	
	/**
	 * Get highlighting regions of this book.
	 */
	public Pair<Boolean, Boolean> getHighlight() {
		return new Pair<Boolean, Boolean>(mHighlightLeft, mHighlightRight);
	}
	
	/**
	 * Starts the growing animation for the given pages, hides the handwrite canvases
	 * and moves the book's page spread and gaze position accordingly.
	 */
	private void growPanel(int spreadIndexLeft, int spreadIndexRight, long durationMsec) {
		// The book and its gaze are moved at once, while the panel's own indices change only when
		// the growing animation ends. The handwrite canvases fade out over the same duration.
		if (mBook == null) 
			return;
		
		mGrowingAnimation.setDuration(durationMsec);
		mGrowingAnimation.growingPageIndexLeft = spreadIndexLeft;
		mGrowingAnimation.growingPageLeft = mBook.getPage(spreadIndexLeft);
		mGrowingAnimation.growingPageIndexRight = spreadIndexRight;
		// A right index at or past the page count becomes -1, so the end listener does not commit
		// a page that is not there.
		if (mGrowingAnimation.growingPageIndexRight >= mBook.getPageCount())
			mGrowingAnimation.growingPageIndexRight = -1;
		mGrowingAnimation.growingPageRight = mBook.getPage(spreadIndexRight);
		mGrowingAnimation.start(this);
		
		if (mHandwriteCanvasRight != null) {
			mHandwriteCanvasRight.hide(TransitionAnimationType.FADE_OUT, durationMsec);
		}
		if (mHandwriteCanvasLeft != null) {
			mHandwriteCanvasLeft.hide(TransitionAnimationType.FADE_OUT, durationMsec);
		}

		// Gaze is a fraction of the page count. With 10 pages and target (4,5) in LTR the book
		// spread index is 4 and the gaze is 5/10 = 0.5; a spread with only a right page resets it
		// to index -1 and gaze 0.
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			if (spreadIndexLeft >= 0 && spreadIndexRight == -1) {
				mBook.setPageSpreadIndex(spreadIndexLeft);
				mBook.setGazePositionX((float)spreadIndexLeft / mBook.getPageCount(), true);
			}
			else if (spreadIndexLeft == -1 && spreadIndexRight >= 0) {
				mBook.setPageSpreadIndex(-1);
				mBook.setGazePositionX(0.0f, true);
			}
			else {
				mBook.setPageSpreadIndex(spreadIndexLeft);
				mBook.setGazePositionX((float)spreadIndexRight / mBook.getPageCount(), true);
			}
		}
		else {
			// Mirror image of the LTR rules, keyed on the right index, since in RTL the right page
			// holds the lower index.
			if (spreadIndexRight >= 0 && spreadIndexLeft == -1) {
				mBook.setPageSpreadIndex(spreadIndexRight);
				mBook.setGazePositionX((float)spreadIndexRight / mBook.getPageCount(), true);
			}
			else if (spreadIndexRight == -1 && spreadIndexLeft >= 0) {
				mBook.setPageSpreadIndex(-1);
				mBook.setGazePositionX(0.0f, true);
			}
			else {
				mBook.setPageSpreadIndex(spreadIndexRight);
				mBook.setGazePositionX((float)spreadIndexRight / mBook.getPageCount(), true);
			}
		}
		
		requestRender();
	}
	
	private synchronized void updatePaddingFc() {
		// Raw FC values are used as they are; other units are divided by widthIn(Unit.UNIT_DP) on
		// all four sides, top and bottom included. Example: raw 20 with widthIn returning 400
		// gives 0.05.
		if (mPaddingUnit == Unit.UNIT_FC) {
			mPaddingLeftFc   = mPaddingLeftRaw;
			mPaddingTopFc    = mPaddingTopRaw;
			mPaddingRightFc  = mPaddingRightRaw;
			mPaddingBottomFc = mPaddingBottomRaw;
		}
		else {
			mPaddingLeftFc   = mPaddingLeftRaw   / widthIn(Unit.UNIT_DP);
			mPaddingTopFc    = mPaddingTopRaw    / widthIn(Unit.UNIT_DP);
			mPaddingRightFc  = mPaddingRightRaw  / widthIn(Unit.UNIT_DP);
			mPaddingBottomFc = mPaddingBottomRaw / widthIn(Unit.UNIT_DP);
		}
	}
	
	/**
	 * Must run after updatePaddingFc, because it subtracts the FC paddings. Example: FC size 1 by
	 * 0.75 with no padding gives canvas 1 by 0.75 and aspect ratio 0.75; a zero width makes the
	 * ratio non-finite.
	 */
	private synchronized void updateCanvasGeometry() {
		mCanvasWidth =  myWidthIn(Unit.UNIT_FC)  - mPaddingLeftFc - mPaddingRightFc;
		mCanvasHeight = myHeightIn(Unit.UNIT_FC) - mPaddingTopFc  - mPaddingBottomFc;
		mCanvasAspectRatio = mCanvasHeight / mCanvasWidth;
	}
	
	/**
	 * Set padding of this widget.
	 */
	public synchronized void setPadding(float left, float top, float right, float bottom, Unit unit) {
		mPaddingLeftRaw   = left;
		mPaddingTopRaw    = top;
		mPaddingRightRaw  = right;
		mPaddingBottomRaw = bottom;
		
		mPaddingUnit = unit;
		
		updatePaddingFc();
		updateCanvasGeometry();
	}


	/**
	 * Rotates left page contents.
	 * @param degree A value of degrees to rotate the content.
	 */
	public void rotateCurrentLeftPanel(float degree) {
		mBook.rotateContent(mCurrentIndexLeft, degree);
	}
	
	/**
	 * Rotates right page contents.
	 * @param degree A value of degrees to rotate the content.
	 */
	public void rotateCurrentRightPanel(float degree) {
		mBook.rotateContent(mCurrentIndexRight, degree);
	}
	
	/**
	 * Rotates left page contents with animation.
	 * @param degree A value of degrees to rotate the content.
	 * @param durationMsec Duration of the animation in milliseconds.
	 */
	public void rotateCurrentLeftPanel(float degree, long durationMsec) {
		mBook.rotateContent(mCurrentIndexLeft, degree, durationMsec);
	}
	
	/**
	 * Rotates right page contents with animation.
	 * @param degree A value of degrees to rotate the content.
	 * @param durationMsec Duration of the animation in milliseconds.
	 */
	public void rotateCurrentRightPanel(float degree, long durationMsec) {
		mBook.rotateContent(mCurrentIndexRight, degree, durationMsec);
	}
	
	/**
	 * Removing a page that is shown makes the book call onPageRemoved, which moves the spread and
	 * plays the deletion animation.
	 */
	public void removeCurrentLeftPanel() {
		mBook.removePage(mCurrentIndexLeft);
	}
	
	public void removeCurrentRightPanel() {
		mBook.removePage(mCurrentIndexRight);
	}

	/**
	 * Returns the width and height in FC, at zoom 1, of the unrotated page quad. The size is
	 * chosen so that after its content rotation the page fits half the canvas width and the full
	 * canvas height. getAspectRatio is used as height over width.
	 */
	private Pair<Float, Float> calcPageSize(FvPage page_) {
		Float pageHw1, pageHw2;
		Float rotatedHw1, rotatedHw2;
		
		float factor;
		
		// calculate height/width size at the "fitting vertically" and "fitting horizontally" mode 
		// and interpolate by angle.
		float aspectRatio = page_.getAspectRatio();
		
		// An upright page is limited by width when its height at half the canvas width,
		// (W/2)·aspect, does not exceed the canvas height, that is when 2·canvasRatio ≥ aspect;
		// otherwise it takes the full height. Example: canvas 1 by 0.75, aspect 1.4: 1.5 ≥ 1.4, so
		// the quad is 0.5 wide and 0.7 tall.
		if (mCanvasAspectRatio * 2.0f >= aspectRatio) {
			pageHw1 = (mCanvasWidth / 2.0f) * page_.getAspectRatio();
			rotatedHw1 = (mCanvasWidth / 2.0f);
		}
		else {
			pageHw1 = mCanvasHeight;
			rotatedHw1 = mCanvasHeight / page_.getAspectRatio();
		}
		
		// The same fit for a quarter-turned page, whose on-screen aspect is the inverse. Aspect
		// 1.4 gives 0.714 and a quad 0.357 wide (0.5 / 1.4) and 0.5 tall, so after turning it
		// spans 0.5 across.
		aspectRatio = 1.0f / page_.getAspectRatio();
		
		if (mCanvasAspectRatio * 2.0f >= aspectRatio) {
			pageHw2 = (mCanvasWidth / 2.0f) / page_.getAspectRatio();
			rotatedHw2 = (mCanvasWidth / 2.0f);
		}
		else {
			pageHw2 = mCanvasHeight;
			rotatedHw2 = mCanvasHeight * page_.getAspectRatio();
		}
		
		// The factor is 1 at 0° and 180° and 0 at 90° and 270°, falling linearly between them; for
		// example 45° gives 0.5. The two fits are blended by it, so the sample page gives (0.5,
		// 0.7) upright and (0.357, 0.5) at 90°.
		factor = Math.abs(Math.abs(page_.getContentRotation() - 180.0f) - 90.0f) / 90.f;
		
		rotatedHw1 = rotatedHw1 * factor + pageHw2 * (1.f - factor);
		rotatedHw2 = pageHw1 * factor + rotatedHw2 * (1.f - factor);

		return new Pair<Float, Float>(rotatedHw1, rotatedHw2);
	}
	
	/**
	 * Draws one page quad at the current matrix origin with its content rotation. The caller sets
	 * the colour and alpha and translates to the page centre.
	 */
	private void drawPage(GL10 gl, FvPage page) {
		if (page == null)
			return;
		
		Pair<Float, Float> pageSize = calcPageSize(page);
		float[] vertices = FvGLUtils.createRectangleVertices(pageSize.first, pageSize.second, 0.0f, 0.0f);
		// The texture pool is asked for a texture sized to the page. A texture id of 0 means no
		// bitmap is loaded yet.
		Pair<Integer, float[]> texture = getSurfaceView().getTexturePool().getTexture(gl, page.getTextureSource(), pageSize.first, pageSize.second);
		
		// A page without a texture is skipped unless blank drawing is enabled, in which case
		// texture 0 is bound and an empty quad is drawn.
		if (mDrawsBlankWhenPageNotReady || texture.first != 0) {
			FvGLUtils.vertexPointer(gl, vertices);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.first);	
			FvGLUtils.texCoordPointer(gl, texture.second);
			
			gl.glPushMatrix();
			// The rotation is about the negative z axis, so positive content angles turn the
			// opposite way to a positive rotation about +z.
			gl.glRotatef(page.getContentRotation(), 0.0f, 0.0f, -1.0f);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
			gl.glPopMatrix();
		}
	}
	
	/**
	 * Loads textures for the two pages before and the two pages after the current spread.
	 */
	private void reserveHighResolutionTextureAroundCurrentPage(GL10 gl) {
		FvTexturePool texturePool = getSurfaceView().getTexturePool();

		int neighboringIndexLeft  = Math.min(mCurrentIndexLeft, mCurrentIndexRight) - 1;
		int neighboringIndexLeft2 = Math.min(mCurrentIndexLeft, mCurrentIndexRight) - 2;
		int neighboringIndexRight  = Math.max(mCurrentIndexLeft, mCurrentIndexRight) + 1;
		int neighboringIndexRight2 = Math.max(mCurrentIndexLeft, mCurrentIndexRight) + 2;
		
		FvPage neighboringPageLeft = null, neighboringPageLeft2 = null;
		FvPage neighboringPageRight = null, neighboringPageRight2 = null;

		int pageCount = mBook.getPageCount();
		if (neighboringIndexLeft >= 0 && neighboringIndexLeft < pageCount)
			neighboringPageLeft = mBook.getPage(neighboringIndexLeft);
		if (neighboringIndexLeft2 >= 0 && neighboringIndexLeft2 < pageCount)
			neighboringPageLeft2 = mBook.getPage(neighboringIndexLeft2);
		if (neighboringIndexRight >= 0 && neighboringIndexRight < pageCount)
			neighboringPageRight = mBook.getPage(neighboringIndexRight);
		if (neighboringIndexRight2 >= 0 && neighboringIndexRight2 < pageCount)
			neighboringPageRight2 = mBook.getPage(neighboringIndexRight2);
		
		// The returned texture is not used; the call is made for its side effect of having the
		// pool load the page at the size it will be drawn.
		if (neighboringPageLeft != null) {
			Pair<Float, Float> pageSize = calcPageSize(neighboringPageLeft);
			texturePool.getTexture(gl, neighboringPageLeft.getTextureSource(), pageSize.first, pageSize.second);
		}
		if (neighboringPageLeft2 != null) {
			Pair<Float, Float> pageSize = calcPageSize(neighboringPageLeft2);
			texturePool.getTexture(gl, neighboringPageLeft2.getTextureSource(), pageSize.first, pageSize.second);
		}
		if (neighboringPageRight != null) {
			Pair<Float, Float> pageSize = calcPageSize(neighboringPageRight);
			texturePool.getTexture(gl, neighboringPageRight.getTextureSource(), pageSize.first, pageSize.second);
		}
		if (neighboringPageRight2 != null) {
			Pair<Float, Float> pageSize = calcPageSize(neighboringPageRight2);
			texturePool.getTexture(gl, neighboringPageRight2.getTextureSource(), pageSize.first, pageSize.second);
		}
	}

    /**
     * 手書きキャンバスのジオメトリ情報をセットします。
     */
    private void setHandwriteCanvasGeometry() {
        FvPage currentPageLeft = mCurrentPageLeft;
        FvPage currentPageRight = mCurrentPageRight;
        FvHandWriteCanvas handwriteCanvasLeft = mHandwriteCanvasLeft;
        FvHandWriteCanvas handwriteCanvasRight = mHandwriteCanvasRight;

        // 左用
        if (mZoomSwipeAnimation.isOnAnimation()) {
            // During a zoom swipe both canvases keep their full size and slide by the distance
            // travelled so far, matching the translated spread that onDraw draws.
            if (currentPageLeft != null && handwriteCanvasLeft != null) {
                Pair<Float, Float> pageSize = calcPageSize(currentPageLeft);
                float leftX = mPaddingLeftFc + (mCanvasWidth / 2.0f + mOffsetX) - mZoomScale * pageSize.first;
                leftX -= (mPaddingRightFc + mPaddingRightFc) / 2.0f;
                leftX += mSwipeAmount;
                float leftY = mPaddingBottomFc + mOffsetY +
                        this.myHeightIn(Unit.UNIT_FC) / 2.0f - (mPaddingBottomFc + mPaddingTopFc) / 2.0f - mZoomScale * pageSize.second / 2.0f;

                handwriteCanvasLeft.setGeometry(
                        new FvFcPoint(leftX, leftY),
                        new FvFcSize(mZoomScale * pageSize.first, mZoomScale * pageSize.second),
                        Anchor.BOTTOM_LEFT
                );
            }

            // 右用
            if (currentPageRight != null && handwriteCanvasRight != null) {
                Pair<Float, Float> pageSize = calcPageSize(currentPageRight);
                float rightX = (mCanvasWidth / 2.0f + mOffsetX) + mPaddingRightFc + (mPaddingRightFc + mPaddingRightFc) / 2.0f;
                rightX += mSwipeAmount;
                float rightY = mPaddingBottomFc + mOffsetY +
                        this.myHeightIn(Unit.UNIT_FC) / 2.0f - (mPaddingBottomFc + mPaddingTopFc) / 2.0f - mZoomScale * pageSize.second / 2.0f;

                handwriteCanvasRight.setGeometry(
                        new FvFcPoint(rightX, rightY),
                        new FvFcSize(mZoomScale * pageSize.first, mZoomScale * pageSize.second),
                        Anchor.BOTTOM_LEFT
                );
            }
        } else {
            // 左用
            Pair<Float, Float> pageSize = currentPageLeft == null ? new Pair<Float, Float>(0.0f, 0.0f) : calcPageSize(currentPageLeft);
            // The left page's left edge is the padded centre plus the pan minus its zoomed width.
            // Example: no padding, width 1, zoom 1, offset 0 and page width 0.5 give x 0.
            float leftX = mOffsetX + mPaddingLeftFc + this.myWidthIn(Unit.UNIT_FC) / 2.0f - (mPaddingLeftFc + mPaddingRightFc) / 2.0f - mZoomScale * pageSize.first;
            float leftY = mPaddingBottomFc + mOffsetY +
                    this.myHeightIn(Unit.UNIT_FC) / 2.0f - (mPaddingBottomFc + mPaddingTopFc) / 2.0f - mZoomScale * pageSize.second / 2.0f;
            float leftWidth = mZoomScale * pageSize.first;
            // At a drag of 0.5 to the right the left page is folded flat, so its canvas width is
            // 0. Before that the width follows cos(90°·s/0.5) and x moves right so the right edge
            // stays on the spine: s = 0.25 and width 0.5 give 0.354, shifted by 0.146.
            if (mSwipeAmount >= 0.5f) {
                leftWidth = 0.0f;
            } else if (mSwipeAmount >= 0.0f) {
                float dividingRate = mSwipeAmount / 0.5f;
                float dividingDegree = 90.0f * dividingRate;
                leftWidth *= Math.cos(Math.toRadians(dividingDegree));
                leftX += mZoomScale * pageSize.first - leftWidth;
            }

            if (handwriteCanvasLeft != null) {
                handwriteCanvasLeft.setGeometry(
                        new FvFcPoint(leftX, leftY),
                        new FvFcSize(leftWidth, mZoomScale * pageSize.second),
                        Anchor.BOTTOM_LEFT
                );
                // Once a left drag passes half a page, the incoming page covers the left side, so
                // the left canvas is wiped from right to left by sin(90°·(-0.5 - s)/0.5): s =
                // -0.75 gives sin 45° ≈ 0.71.
                if (mSwipeAmount < -0.5f) {
                    handwriteCanvasLeft.setWipeOutDirection(FvHandWriteCanvas.WipeDirection.WIPE_OUT_RIGHT_TO_LEFT);
                    float dividingRate = (-0.5f - mSwipeAmount) / 0.5f;
                    float dividingDegree = 90.0f * dividingRate;
                    handwriteCanvasLeft.setWipeOutProportion((float) Math.sin(Math.toRadians(dividingDegree)));
                } else {
                    handwriteCanvasLeft.setWipeOutProportion(0.0f);
                }
            }

            // 右用
            pageSize = currentPageRight == null ? new Pair<Float, Float>(0.0f, 0.0f) : calcPageSize(currentPageRight);
            // The right page starts at the spine, so its x needs no shift while it folds.
            float rightX = mOffsetX + mPaddingRightFc + this.myWidthIn(Unit.UNIT_FC) / 2.0f;
            rightX -= (mPaddingRightFc + mPaddingRightFc) / 2.0f;
            float rightY = mPaddingBottomFc + mOffsetY + this.myHeightIn(Unit.UNIT_FC) / 2.0f - (mPaddingBottomFc + mPaddingTopFc) / 2.0f - mZoomScale * pageSize.second / 2.0f;
            float rightWidth = mZoomScale * pageSize.first;
            // Mirror of the left rule: a left drag of 0.5 folds the right page flat, and smaller
            // drags scale its width by cos(90°·|s|/0.5).
            if (mSwipeAmount <= -0.5f) {
                rightWidth = 0.0f;
            } else if (mSwipeAmount <= 0.0f) {
                float dividingRate = -mSwipeAmount / 0.5f;
                float dividingDegree = 90.0f * dividingRate;
                rightWidth *= Math.cos(Math.toRadians(dividingDegree));
            }

            if (handwriteCanvasRight != null) {
                handwriteCanvasRight.setGeometry(
                        new FvFcPoint(rightX, rightY),
                        new FvFcSize(rightWidth, mZoomScale * pageSize.second),
                        Anchor.BOTTOM_LEFT
                );
                // Past half a page to the right, the right canvas is wiped from left to right by
                // sin(90°·(s - 0.5)/0.5).
                if (mSwipeAmount > 0.5f) {
                    handwriteCanvasRight.setWipeOutDirection(FvHandWriteCanvas.WipeDirection.WIPE_OUT_LEFT_TO_RIGHT);
                    float dividingRate = (mSwipeAmount - 0.5f) / 0.5f;
                    float dividingDegree = 90.0f * dividingRate;
                    handwriteCanvasRight.setWipeOutProportion((float) Math.sin(Math.toRadians(dividingDegree)));
                } else {
                    handwriteCanvasRight.setWipeOutProportion(0.0f);
                }
            }
        }
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     * 生成された手書きキャンバスのブレンドモードには乗算が採用されます。
     *
     * @param paperEdgePx ブック用手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final int paperEdgePx) {
        // Same as the blend-mode overload, with multiplication for both pages.
        return prepareHandwriteCanvas(paperEdgePx, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * @param paperEdgePx ブック用手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     * @param leftBlendMode 左ページの手書きキャンバスのブレンドモードです。
     * @param rightBlendMode 右ページの手書きキャンバスのブレンドモードです。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final int paperEdgePx,
                                                                             final FvHandWriteCanvas.BlendMode leftBlendMode,
                                                                             final FvHandWriteCanvas.BlendMode rightBlendMode) {
        // Any existing canvas is detached first, even when no new one can be made, so the returned
        // pair can hold null for a side without a page.
        if (null != mHandwriteCanvasLeft) {
            mHandwriteCanvasLeft.unsetParent();
            mHandwriteCanvasLeft = null;
        }

        if (mCurrentPageLeft != null) {
            float source_aspect = mCurrentPageLeft.getAspectRatio();
            if (source_aspect < 1.0f) {
                // paperEdgePx goes to the longer side of the page, taking aspect as height over
                // width: aspect below 1 passes (edge, edge·aspect), otherwise (edge/aspect, edge),
                // rounded to the nearest integer. Example: edge 2000 and aspect 1.5 give (1333,
                // 2000).
                mHandwriteCanvasLeft = new FvHandWriteCanvas(paperEdgePx, (int)(paperEdgePx * source_aspect + 0.5f));
            } else {
                mHandwriteCanvasLeft = new FvHandWriteCanvas((int)(paperEdgePx / source_aspect + 0.5f), paperEdgePx);
            }
            mHandwriteCanvasLeft.setBlendMode(leftBlendMode, true);
            mHandwriteCanvasLeft.setParent(this);
        }

        if (null != mHandwriteCanvasRight) {
            mHandwriteCanvasRight.unsetParent();
            mHandwriteCanvasRight = null;
        }

        if (mCurrentPageRight != null) {
            float source_aspect = mCurrentPageRight.getAspectRatio();
            if (source_aspect < 1.0f) {
                mHandwriteCanvasRight = new FvHandWriteCanvas(paperEdgePx, (int)(paperEdgePx * source_aspect + 0.5f));
            } else {
                mHandwriteCanvasRight = new FvHandWriteCanvas((int)(paperEdgePx / source_aspect + 0.5f), paperEdgePx);
            }
            mHandwriteCanvasRight.setBlendMode(rightBlendMode, true);
            mHandwriteCanvasRight.setParent(this);
        }

        // The new canvases are placed over the pages at once, using the current zoom, pan and
        // drag.
        setHandwriteCanvasGeometry();
        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * "leftImageSource" として指定された画像が、ブック左ページの手書きなしの画像となります。
     * また、"rightImageSource" として指定された画像が、ブック右ページの手書きなしの画像となります。
     *
     * 生成された手書きキャンバスのブレンドモードには乗算が採用されます。
     *
     * @param paperEdgePx ブック用手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     * @param leftImageSource ブックの左ページの手書きなし画像となる FvAbstractImageSource です。
     * @param rightImageSource ブックの右ページの手書きなし画像となる FvAbstractImageSource です。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final int paperEdgePx,
                                                                             final FvAbstractImageSource leftImageSource,
                                                                             final FvAbstractImageSource rightImageSource) {
        // Same as the full image-source overload, with multiplication for both pages.
        return prepareHandwriteCanvas(paperEdgePx, leftImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION,
                rightImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * "leftImageSource" として指定された画像が、ブック左ページの手書きなしの画像となります。
     * また、"rightImageSource" として指定された画像が、ブック右ページの手書きなしの画像となります。
     *
     * @param paperEdgePx ブック用手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     * @param leftImageSource ブックの左ページの手書きなし画像となる FvAbstractImageSource です。
     * @param leftBlendMode 左ページの手書きキャンバスのブレンドモードです。
     * @param rightImageSource ブックの右ページの手書きなし画像となる FvAbstractImageSource です。
     * @param rightBlendMode 右ページの手書きキャンバスのブレンドモードです。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final int paperEdgePx,
                                                                             final FvAbstractImageSource leftImageSource,
                                                                             final FvHandWriteCanvas.BlendMode leftBlendMode,
                                                                             final FvAbstractImageSource rightImageSource,
                                                                             final FvHandWriteCanvas.BlendMode rightBlendMode) {
        if (null != mHandwriteCanvasLeft) {
            mHandwriteCanvasLeft.unsetParent();
            mHandwriteCanvasLeft = null;
        }

        if (leftImageSource != null && mCurrentPageLeft != null) {
            // The image source becomes a stand-alone page without handwriting. onDraw swaps it in
            // for the current page once its texture is as sharp as the current one, and the
            // preparing flag set below starts that check.
            mNoHandwritePageLeft = new FvPage(leftImageSource);

            float source_aspect = mCurrentPageLeft.getAspectRatio();
            if (source_aspect < 1.0f) {
                mHandwriteCanvasLeft = new FvHandWriteCanvas(paperEdgePx, (int)(paperEdgePx * source_aspect + 0.5f));
            } else {
                mHandwriteCanvasLeft = new FvHandWriteCanvas((int)(paperEdgePx / source_aspect + 0.5f), paperEdgePx);
            }
            mHandwriteCanvasLeft.setBlendMode(leftBlendMode, true);
            mHandwriteCanvasLeft.setParent(this);

            // A side is prepared only when both an image source and a current page exist;
            // otherwise it stays without a canvas and no swap happens.
            mIsPreparingHandwriteCanvasLeft = true;
        }

        if (null != mHandwriteCanvasRight) {
            mHandwriteCanvasRight.unsetParent();
            mHandwriteCanvasRight = null;
        }

        if (rightImageSource != null && mCurrentPageRight != null) {
            mNoHandwritePageRight = new FvPage(rightImageSource);

            float source_aspect = mCurrentPageRight.getAspectRatio();
            if (source_aspect < 1.0f) {
                mHandwriteCanvasRight = new FvHandWriteCanvas(paperEdgePx, (int)(paperEdgePx * source_aspect + 0.5f));
            } else {
                mHandwriteCanvasRight = new FvHandWriteCanvas((int)(paperEdgePx / source_aspect + 0.5f), paperEdgePx);
            }
            mHandwriteCanvasRight.setBlendMode(rightBlendMode, true);
            mHandwriteCanvasRight.setParent(this);

            mIsPreparingHandwriteCanvasRight = true;
        }

        setHandwriteCanvasGeometry();
        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * 手書きキャンバス上に描きこまれていた「画像」を含めて生成します。
     *
     * @param leftBitmap ブックの左ページの手書きキャンバスの元となる画像です。
     * @param rightBitmap ブックの右ページの手書きキャンバスの元となる画像です。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final Bitmap leftBitmap, final Bitmap rightBitmap)
            throws IllegalStateException {
        // Same as the bitmap overload with blend modes, with multiplication for both pages.
        return prepareHandwriteCanvas(leftBitmap, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION,
                rightBitmap, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * 手書きキャンバス上に描きこまれていた「画像」を含めて生成します。
     *
     * @param leftBitmap ブックの左ページの手書きキャンバスの元となる画像です。
     * @param leftBlendMode 左ページの手書きキャンバスのブレンドモードです。
     * @param rightBitmap ブックの右ページの手書きキャンバスの元となる画像です。
     * @param rightBlendMode 右ページの手書きキャンバスのブレンドモードです。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final Bitmap leftBitmap,
                                                                             final FvHandWriteCanvas.BlendMode leftBlendMode,
                                                                             final Bitmap rightBitmap,
                                                                             final FvHandWriteCanvas.BlendMode rightBlendMode)
            throws IllegalStateException {
        // Builds the canvases straight from the given bitmaps, whatever page is current. No
        // preparing flag is set, so the shown pages are not swapped for a source without
        // handwriting.
        if (null != mHandwriteCanvasLeft) {
            mHandwriteCanvasLeft.unsetParent();
            mHandwriteCanvasLeft = null;
        }

        if (leftBitmap != null) {
            mHandwriteCanvasLeft = new FvHandWriteCanvas(leftBitmap);
            mHandwriteCanvasLeft.setBlendMode(leftBlendMode, false);
            mHandwriteCanvasLeft.setParent(this);
        }

        if (null != mHandwriteCanvasRight) {
            mHandwriteCanvasRight.unsetParent();
            mHandwriteCanvasRight = null;
        }

        if (rightBitmap != null) {
            mHandwriteCanvasRight = new FvHandWriteCanvas(rightBitmap);
            mHandwriteCanvasRight.setBlendMode(rightBlendMode, false);
            mHandwriteCanvasRight.setParent(this);
        }

        setHandwriteCanvasGeometry();
        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * 手書きキャンバス上に描きこまれていた「画像」を含めて生成します。
     *
     * "leftImageSource" として指定された画像が、ブック左ページの手書きなしの画像となります。
     * また、"rightImageSource" として指定された画像が、ブック右ページの手書きなしの画像となります。
     *
     * @param leftBitmap ブックの左ページの手書きキャンバスの元となる画像です。
     * @param leftImageSource ブックの左ページの手書きなし画像となる FvAbstractImageSource です。
     * @param rightBitmap ブックの右ページの手書きキャンバスの元となる画像です。
     * @param rightImageSource ブックの右ページの手書きなし画像となる FvAbstractImageSource です。
     * @param pixelSizeInEdge 画像が null のときに生成する手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public synchronized Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final Bitmap leftBitmap,
                                                                            final FvAbstractImageSource leftImageSource,
                                                                     final Bitmap rightBitmap,
                                                                     final FvAbstractImageSource rightImageSource,
                                                                     final int pixelSizeInEdge)
            throws IllegalStateException {
        // Both this method and its target are synchronized on the panel, and the nested call takes
        // the same monitor again, which Java allows.
        return prepareHandwriteCanvas(leftBitmap, leftImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION,
                rightBitmap, rightImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION, pixelSizeInEdge);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * 手書きキャンバス上に描きこまれていた「画像」を含めて生成します。
     * 画像が null のときは、pixelSizeInEdge に合わせた新しい画像を生成します。
     *
     * "leftImageSource" として指定された画像が、ブック左ページの手書きなしの画像となります。
     * また、"rightImageSource" として指定された画像が、ブック右ページの手書きなしの画像となります。
     *
     * @param leftBitmap ブックの左ページの手書きキャンバスの元となる画像です。
     * @param leftImageSource ブックの左ページの手書きなし画像となる FvAbstractImageSource です。
     * @param leftBlendMode 左ページの手書きキャンバスのブレンドモードです。
     * @param rightBitmap ブックの右ページの手書きキャンバスの元となる画像です。
     * @param rightImageSource ブックの右ページの手書きなし画像となる FvAbstractImageSource です。
     * @param rightBlendMode 右ページの手書きキャンバスのブレンドモードです。
     * @param pixelSizeInEdge 画像が null のときに生成する手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public synchronized Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final Bitmap leftBitmap,
                                                                                          final FvAbstractImageSource leftImageSource,
                                                                                          final FvHandWriteCanvas.BlendMode leftBlendMode,
                                                                                          final Bitmap rightBitmap,
                                                                                          final FvAbstractImageSource rightImageSource,
                                                                                          final FvHandWriteCanvas.BlendMode rightBlendMode,
                                                                                          final int pixelSizeInEdge)
            throws IllegalStateException {
        // Combines an existing or new bitmap with a page without handwriting. The canvas is kept
        // from drawing until onDraw has loaded that page sharply enough, and then swaps it in.
        if (null != mHandwriteCanvasLeft) {
            mHandwriteCanvasLeft.unsetParent();
            mHandwriteCanvasLeft = null;
        }

        if (leftImageSource != null && mCurrentPageLeft != null) {
            mNoHandwritePageLeft = new FvPage(leftImageSource);

            float source_aspect = leftImageSource.getAspectRatio();
            // Without a bitmap a blank ARGB_8888 one is made, sized from the image source's aspect
            // and truncated, not rounded. Example: edge 1000 and aspect 1.5 give 666 by 1000,
            // about 2.7 MB at 4 bytes per pixel.
            final Bitmap nextLeftBitmap = leftBitmap != null ? leftBitmap : Bitmap.createBitmap(
                    source_aspect > 1.0f ? (int)(pixelSizeInEdge / source_aspect) : pixelSizeInEdge,
                    source_aspect > 1.0f ? pixelSizeInEdge : (int)(pixelSizeInEdge * source_aspect),
                    Bitmap.Config.ARGB_8888);
            mHandwriteCanvasLeft = new FvHandWriteCanvas(nextLeftBitmap);
            // The canvas stays hidden while onDraw waits for the page texture, so handwriting
            // never shows over a blurry page; onDraw clears this once the swap is done.
            mHandwriteCanvasLeft.setIgnoringOnDraw(true);
            if (leftBitmap == null) {
                mHandwriteCanvasLeft.setBlendMode(leftBlendMode, true);
            } else {
                mHandwriteCanvasLeft.setBlendMode(leftBlendMode, false);
            }
            mHandwriteCanvasLeft.setParent(this);

            mIsPreparingHandwriteCanvasLeft = true;
        }

        if (null != mHandwriteCanvasRight) {
            mHandwriteCanvasRight.unsetParent();
            mHandwriteCanvasRight = null;
        }

        if (rightImageSource != null && mCurrentPageRight != null) {
            mNoHandwritePageRight = new FvPage(rightImageSource);

            float source_aspect = rightImageSource.getAspectRatio();
            final Bitmap nextRightBitmap = rightBitmap != null ? rightBitmap : Bitmap.createBitmap(
                    source_aspect > 1.0f ? (int)(pixelSizeInEdge / source_aspect) : pixelSizeInEdge,
                    source_aspect > 1.0f ? pixelSizeInEdge : (int)(pixelSizeInEdge * source_aspect),
                    Bitmap.Config.ARGB_8888);
            mHandwriteCanvasRight = new FvHandWriteCanvas(nextRightBitmap);
            mHandwriteCanvasRight.setIgnoringOnDraw(true);
            if (rightBitmap == null) {
                mHandwriteCanvasRight.setBlendMode(rightBlendMode, true);
            } else {
                mHandwriteCanvasRight.setBlendMode(rightBlendMode, false);
            }
            mHandwriteCanvasRight.setParent(this);

            mIsPreparingHandwriteCanvasRight = true;
        }

        setHandwriteCanvasGeometry();

        // A render is requested so onDraw starts the texture check right away.
        requestRender();

        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * prepareHandwriteCanvas を使って生成された手書きキャンバスを取得します。
     *
     * もし生成されていなければ、値に null が入った形で返ります。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> getHandwriteCanvases() {
        // The pair holds null for a side after any spread change, because the canvases are dropped
        // whenever the spread moves.
        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * ブックの「左ページ」「右ページ」の手書きキャンバスの画像を取得します。
     *
     * @return 手書き画像（Bitmap が格納されているペア）が返ります。手書きキャンバスがなければ、値に null が入った形で返ります。
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<Bitmap, Bitmap> getHandwriteBitmaps() {
        Bitmap leftHandwriteBitmap = mHandwriteCanvasLeft != null ? mHandwriteCanvasLeft.getBitmap() : null;
        Bitmap rightHandwriteBitmap = mHandwriteCanvasRight != null ? mHandwriteCanvasRight.getBitmap() : null;
        return new Pair<Bitmap, Bitmap>(leftHandwriteBitmap, rightHandwriteBitmap);
    }

    /**
     * Width the page takes on screen after its content rotation, blended linearly between quad
     * width and quad height over each quarter turn. 0° and 180° give the width, 90° and 270° the
     * height, and 45° gives half of each. A null page, or a rotation of 360 or more, gives 0.
     */
    private float calcPageBaseWidth(FvPage page) {
        if (page == null) {
            return 0.0f;
        }

        Pair<Float, Float> pageSize = calcPageSize(page);
        float pageWidth = pageSize.first;
        float pageHeight = pageSize.second;
        float contentRotation = page.getContentRotation();

        if (contentRotation < 90.0f) {
            float result = pageWidth * (90.0f - contentRotation) / 90.0f;
            result += pageHeight * contentRotation / 90.0f;
            return result;
        }
        else if (contentRotation < 180.0f) {
            float result = pageWidth * (contentRotation - 90.0f) / 90.0f;
            result += pageHeight * (180.0f - contentRotation) / 90.0f;
            return result;
        }
        else if (contentRotation < 270.0f) {
            float result = pageWidth * (270.0f - contentRotation) / 90.0f;
            result += pageHeight * (contentRotation - 180.0f) / 90.0f;
            return result;
        }
        else if (contentRotation < 360.0f) {
            float result = pageWidth * (contentRotation - 270.0f) / 90.0f;
            result += pageHeight * (360.0f - contentRotation) / 90.0f;
            return result;
        }

        return 0.0f;
    }

    @Override
    public void onDraw(GL10 gl) {
        super.onDraw(gl);
        // The animation manager is updated before anything is read, so every progress value used
        // in this frame is current.
        if (mBook == null) {
            return;
        }
        mAnimationManager.update();

        // Wait until the page without handwriting has a texture as sharp as the current page
        synchronized (this) {
            // While preparing, the page without handwriting is compared with the current page's
            // best loaded resolution. A larger texture is requested and another frame scheduled
            // until it matches that resolution or reaches the source's maximum; then the page is
            // swapped in and the canvas allowed to draw.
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

        // Pages 1 are the current spread. Pages 2 are the spread drawn to the right of it (next in
        // LTR, previous in RTL) and pages 3 the spread drawn to the left. Any of them may be null
        // at the ends of the book.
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
        // Each frame adds only the fling distance gained since the last frame, along the fling
        // direction. Bounce mode leaves the offsets free; adjacent-swipe mode frees x and clamps y
        // only when a page is taller than the canvas, and otherwise holds y at 0; the default
        // clamps both axes.
        if (flingInertiaCalculator != null) {
            float currentFlingX = flingInertiaCalculator.getX();
            float offsetX = (currentFlingX - mLastInertia) * mCosInInertia;
            float offsetY = (currentFlingX - mLastInertia) * mSinInInertia;

            Pair<Float, Float> excessAmount =
                    calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX + offsetX, mOffsetY + offsetY,
                            mZoomScale);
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
            mLastInertia = currentFlingX;

            // When the fling has no inertia left, state is reset and the edge fitting takes over
            // from wherever the fling stopped.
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
            // Offset and scale are blended linearly with the animation's progress, and the
            // neighbour fade goes from its peak to 0 at the same rate.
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
            // The page-turn amount moves from where the finger let go toward the goal, so a
            // released drag carries on from its current position.
            mSwipeAmount = mSwipeAnimation.swipeAmountStart + mSwipeAnimation
                    .getProgress() * (mSwipeAnimation.swipeAmountGoal - mSwipeAnimation.swipeAmountStart);
            setHandwriteCanvasGeometry();
        }

        // Update the amount of zoom swipe operation
        if (mZoomSwipeAnimation.isOnAnimation()) {
            // Only the distance travelled is stored, without the start value. mOffsetX keeps its
            // start value and the drawing below translates by this delta.
            mSwipeAmount = mZoomSwipeAnimation.getProgress() * (mZoomSwipeAnimation.swipeAmountGoal
                    - mZoomSwipeAnimation.swipeAmountStart);
            setHandwriteCanvasGeometry();
        }

        // Update the zoom scale
        if (mScalingAnimation.isOnAnimation()) {
            // Recomputed each frame from progress, so a cancel can rebuild the same state from
            // completedFraction.
            float progress = mScalingAnimation.getProgress();
            mZoomScale = mScalingAnimation.scaleStart + (mScalingAnimation.scaleGoal
                            - mScalingAnimation.scaleStart) * progress;
            mOffsetX = mScalingAnimation.xStart + (mScalingAnimation.xGoal - mScalingAnimation.xStart) * progress;
            mOffsetY = mScalingAnimation.yStart + (mScalingAnimation.yGoal - mScalingAnimation.yStart) * progress;
            setHandwriteCanvasGeometry();
            requestRender();
        }

        // Applied in this order: shift to the padded area's centre, apply the pan, then scale
        // about the widget centre.
        gl.glPushMatrix();
        
        // Padding for the display area
        gl.glTranslatef((mPaddingLeftFc - mPaddingRightFc) / 2, (mPaddingBottomFc - mPaddingTopFc) / 2, 0.0f);

        // Page position
        gl.glTranslatef(mOffsetX, mOffsetY, 0.0f);

        // Apply zoom scale
        gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
        // The translate, scale, translate sequence scales about the widget centre instead of the
        // origin, so zooming leaves the middle of the widget in place.
        gl.glScalef(mZoomScale, mZoomScale, 1.0f);
        gl.glTranslatef(-myWidthIn(Unit.UNIT_FC) / 2, -myHeightIn(Unit.UNIT_FC) / 2, 0.0f);

        Pair<Float, Float> leftPageSize = page1LSize;
        Pair<Float, Float> rightPageSize = page1RSize;

        // Draw pages
        if (!mIsOnSwipingPage && !mSwipeAnimation.isOnAnimation()) {
            // Zoom swipe: the current spread fades out as 1 - progress, and the neighbour fades in
            // from its peak to full. The shared shift is divided by the zoom because it is applied
            // inside the scaled matrix.
            if (mZoomSwipeAnimation.isOnAnimation()) {
                gl.glPushMatrix();
                gl.glTranslatef(mZoomSwipeAnimation.getProgress() * (mZoomSwipeAnimation.swipeAmountGoal
                        - mZoomSwipeAnimation.swipeAmountStart) / mZoomScale, 0, 0);
                gl.glColor4f(1.0f, 1.0f, 1.0f, (1.0f - mZoomSwipeAnimation.getProgress()));
                if (page1L != null) {
                    gl.glPushMatrix();
                    // Pages hang from a spine at x 0.5 and mid-height, and each is moved by half
                    // its on-screen width so it lies on its own side.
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

                gl.glColor4f(1.0f, 1.0f, 1.0f, 
                		mZoomSwipeAdjacentPageAlphaPeek + (1.0f -  mZoomSwipeAdjacentPageAlphaPeek) * mZoomSwipeAnimation.getProgress());
                if (mZoomSwipeDirection == ZoomSwipeDirection.LEFT) {
                    if (page2L != null) {
                    	// Display page2L
                        gl.glPushMatrix();
                        gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                        gl.glTranslatef(calcPageBaseWidth(page1R) / 2, 0.0f, 0.0f);
                        // The neighbour is placed past the right page by the gap (divided by zoom
                        // to keep its screen size) plus half the widths of the two pages next to
                        // each other.
                        gl.glTranslatef(mPageGap / mZoomScale + (rightPageSize.first + page2LSize.first) / 2, 0, 0);
                        drawPage(gl, page2L);
                        
                        // Display one more right side page
                        if (page2R != null) {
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
                        // Mirror placement to the left of the left page, for a swipe toward the
                        // spread drawn on the left.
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
                // Another frame is requested so the animation keeps moving even without input.
                requestRender();
            } else if (mGrowingAnimation.isOnAnimation()) {
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                // The old spread is drawn at full opacity first, and the target pages grow on top
                // of it.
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

                // The new pages scale from 0.7 to 1 and fade in with progress. translateY lowers
                // them by half the height left after subtracting the padding sum, times (1 -
                // scale); with height 0.75 and no padding it starts at -0.1125 and reaches 0.
                float progress = mGrowingAnimation.getProgress();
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
                // diffWidth is looked up in FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE with an
                // argument that runs from 0.5 to 1 as progress goes from 0 to 1. It offsets pages
                // that slide toward the gap left by the removed page.
                float progress = mDeletingAnimation.getProgress();

                float diffWidth =
                        FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get((progress / 2.0f + 0.5f));

                if (mDeletingAnimation.deletingLastPage) {
                    // When the last single page is removed the view has already moved back a
                    // spread. Both remaining pages slide in from the side by 1 -
                    // getCumulative(progress), shifting the opposite way in RTL.
                    float diffScale =
                            1.0f - FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(progress);
                    if (page1L != null) {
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
                    // When the left page is removed, the slide amount is the left page's on-screen
                    // width times the table's cumulative value, so the shift grows with the page's
                    // size.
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
                    // Right-page removal: in LTR the left page stays and the right slides by
                    // diffWidth; in RTL both move, each in its own way.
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
                // The removed page leaves from its old side: it moves left by progress², up by
                // progress/3, shrinks to nothing, turns one full revolution and fades. At progress
                // 0.5 that is a shift of (-0.25, 0.167), scale 0.5, a turn of -180° and alpha 0.5.
                gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                if (mDeletingAnimation.deletingLeftPage) {
                    gl.glTranslatef(-calcPageBaseWidth(mDeletingAnimation.deletingPage) / 2, 0.0f, 0.0f);
                } else {
                    gl.glTranslatef(calcPageBaseWidth(mDeletingAnimation.deletingPage) / 2, 0.0f, 0.0f);
                }
                gl.glTranslatef(-progress * progress, progress / 3.0f, 0.0f);
                gl.glScalef(1.0f - progress, 1.0f - progress, 0.0f);
                gl.glRotatef(-progress * 360, 0.0f, 0.0f, 1.0f);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - progress);
                drawPage(gl, mDeletingAnimation.deletingPage);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPopMatrix();
                requestRender();
            } else {
                // Static drawing of the current spread, dimmed to 0.4 for a side that is not
                // highlighted.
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
                    // Only while zoomed in, not pinching, with adjacent swiping enabled. The
                    // excess is how far the spread sits past its allowed area.
                    Pair<Float, Float> excessAmount = calcExcessAmount(
                            mCurrentPageLeft, mCurrentPageRight, mOffsetX, mOffsetY, mZoomScale);
                    float excessAmountX = excessAmount.first;
                    float excessAmountY = excessAmount.second;
                    // While the spread is pushed past an edge, and no fitting is running, the
                    // opacity rises by about 1/30 per frame and reaches full after about 30
                    // frames. The peak is stored so the later fitting or zoom swipe can fade from
                    // it.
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

                    // Only the axis with the larger excess counts. A positive x excess shows the
                    // right-hand spread and a negative one the left-hand spread; vertical excess
                    // shows nothing.
                    if (Math.abs(excessAmountX) > Math.abs(excessAmountY)) {
                        if (excessAmountX > 0.0f && page2L != null) {
                            // Display page2L
                            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                            // These translations have no push or pop of their own; the pop at the
                            // end of onDraw restores the matrix.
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
            // The incoming pages depend on the drag direction and the layout: a left drag brings
            // the next spread in LTR and the previous one in RTL, and a right drag the reverse.
            FvPage rightPage;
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

            // For drags up to half a page the ratio is |s|/0.5, reaching 1 (a 90° turn) at 0.5.
            // For right drags past half it falls again: s = 0.75 gives (1 - 0.75)/0.5 = 0.5.
            float pageTurnRatio;
            if (mSwipeAmount < 0) {
                if (mSwipeAmount > -0.5f) {
                    pageTurnRatio = mSwipeAmount / -0.5f;
                } else {
                    pageTurnRatio = (1.0f - mSwipeAmount) / -0.5f;
                }
            } else if (mSwipeAmount < 0.5f) {
                pageTurnRatio = mSwipeAmount / 0.5f;
            } else {
                pageTurnRatio = (1.0f - mSwipeAmount) / 0.5f;
            }

            if (mSwipeAmount < 0) {
                // Swipe to the left
                if (mSwipeAmount > -0.5f) {
                    // First half of a left drag: the current right page turns about the vertical
                    // axis at the spine, raised by z 0.05 so it draws above the flat pages, and
                    // dims slightly by 1 - |s|·0.12, for example 0.97 at s = -0.25.
                    float basePageWidth = calcPageBaseWidth(mCurrentPageRight);
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.05f);
                    gl.glRotatef(-90 * pageTurnRatio, 0.0f, 1.0f, 0.0f);
                    gl.glTranslatef(basePageWidth / 2, 0, 0);
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(1.0f - Math.abs(mSwipeAmount) * 2 * 0.06f, 1.0f));
                    drawPage(gl, mCurrentPageRight);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    gl.glPopMatrix();
                } else {
                    // Second half: the incoming left page turns down from the other side onto the
                    // left half.
                    float basePageWidth = calcPageBaseWidth(leftPage);
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.05f);
                    gl.glRotatef(90 * pageTurnRatio, 0.0f, 1.0f, 0.0f);
                    gl.glTranslatef(-basePageWidth / 2, 0, 0);
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(1.0f - (1.0f - Math.abs(mSwipeAmount)) * 2 * 0.06f,
                                    1.0f));
                    drawPage(gl, leftPage);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    gl.glPopMatrix();
                }

                // The current left page stays flat. If the incoming left page has a different
                // shape (aspect differs by more than 0.01) or there is no current page, it fades
                // to 0 as the drag reaches -1, so it does not show around the new page. Pages of
                // the same shape only dim to about 0.8, since the new page covers them.
                gl.glPushMatrix();
                gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                gl.glTranslatef(-calcPageBaseWidth(mCurrentPageLeft) / 2, 0, 0);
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

                // The incoming right page lies flat under the turning page. A different shape
                // fades in as 2|s| (0.5 at s = -0.25); a matching shape starts at 0.8.
                gl.glPushMatrix();
                gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                gl.glTranslatef(calcPageBaseWidth(rightPage) / 2, 0, 0);
                if (rightPage != null && (mCurrentPageRight == null
                        || Math.abs(
                        mCurrentPageRight.getAspectRatio() - rightPage.getAspectRatio()) > 0.01f)) {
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
                    // Right drag, mirror of the left case: the current left page turns at the
                    // spine in the first half, and the incoming right page lands in the second
                    // half.
                    float basePageWidth = calcPageBaseWidth(mCurrentPageLeft);
                    gl.glPushMatrix();
                    gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2, 0.05f);
                    gl.glRotatef(90 * pageTurnRatio, 0.0f, 1.0f, 0.0f);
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
                    gl.glRotatef(-90 * pageTurnRatio, 0.0f, 1.0f, 0.0f);
                    gl.glTranslatef(basePageWidth / 2, 0, 0);
                    gl.glColor4f(1.0f, 1.0f, 1.0f,
                            Math.min(1.0f - (1.0f - Math.abs(mSwipeAmount)) * 2 * 0.06f,
                                    1.0f));
                    drawPage(gl, rightPage);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    gl.glPopMatrix();
                }

                // The incoming left page lies flat under the turn, and the current right page
                // fades or dims by the same shape rule as in the left drag.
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

            // Page turns have no end condition here, so a frame is requested every time while
            // dragging or animating.
            requestRender();
        }

        // Restores the matrix pushed before padding and zoom. Neighbouring textures are then
        // preloaded in the unzoomed state.
        gl.glPopMatrix();

        // additional loading
        reserveHighResolutionTextureAroundCurrentPage(gl);
    }
    
    @Override
    protected void onScroll(FvMotionEvent motionEventStart, FvMotionEvent motionEventNext, float distanceX, float distanceY) {
        // Panning applies only when zoomed; unzoomed horizontal drags arrive through
        // onScrollHorizontal.
        if (!mIsOnZoomMode) {
            return;
        }

        // A new drag ends a running zoom swipe, so its spread change is committed, and stops any
        // fitting or fling, so the finger alone controls the offset.
        if (mZoomSwipeAnimation.isOnAnimation()) {
            mZoomSwipeAnimation.end();
        }

        if (mFittingEdgeAnimation.isOnAnimation()) {
            mFittingEdgeAnimation.cancel();
        }

        mFlingInertiaCalculator = null;
        mLastInertia = 0.0f;

        // The excess is computed at the offset the drag would produce, so the default policy can
        // cancel the part of the move that would go past an edge.
        final Pair<Float, Float> excessAmount = calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX + distanceX, mOffsetY + distanceY, mZoomScale);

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
            // In adjacent-swipe mode x is free so the spread can be dragged toward its neighbour.
            // y is held at 0 while both pages are shorter than the canvas, and otherwise clamped
            // to the edges.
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
     * Returns the (dx, dy) to add to the given offset so the spread at that scale sits correctly
     * in the padded area. A spread larger than the area must leave no gap at its edges; a smaller
     * one must stay inside. Values under 0.001 are returned as 0.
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
        // Content rotation is snapped to the nearest quarter turn: between 45° and 135°, and
        // between 225° and 315°, width and height swap.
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
        // The vertical limits are measured from the bottom padding upward, matching the y-up frame
        // used in drawing.
        final float maxPagePaperT = mPaddingBottomFc;
        final float maxPagePaperB = myHeightIn(Unit.UNIT_FC) - mPaddingTopFc;

        // x and y of the spine: widget centre plus pan plus the padding shift. The left page
        // extends left of it and the right page right, and the taller page sets the vertical span.
        float leftPaper0x = scale* 0 + myWidthIn(Unit.UNIT_FC) / 2f + offsetX + (mPaddingLeftFc-mPaddingRightFc)/2f;
        float leftPaper0y = scale * 0 + myHeightIn(Unit.UNIT_FC) / 2f + offsetY + (mPaddingBottomFc-mPaddingTopFc)/2f;

        final float nowPaperL = leftPaper0x - scale * leftPageWidth;
        final float nowPaperR = leftPaper0x + scale * rightPageWidth;
        final float nowPaperT = leftPaper0y - scale * Math.max(leftPageHeight, rightPageHeight) / 2f;
        final float nowPaperB = nowPaperT + scale * Math.max(leftPageHeight, rightPageHeight);

        // Example: area 0 to 1 and pages 0.5 wide at zoom 2 give a span of 2. Offset 0 puts the
        // edges at -0.5 and 1.5, with no gap and dx 0. Offset 0.7 puts the left edge at 0.2, so dx
        // = -0.2.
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

        if (Math.abs(dexcessAmountX) < 0.001f) {
            dexcessAmountX = 0;
        }
        if (Math.abs(dexcessAmountY) < 0.001f) {
            dexcessAmountY = 0;
        }

        return new Pair<Float, Float>(dexcessAmountX, dexcessAmountY);
    }

    /**
     * Does nothing while a fitting runs. Otherwise a scale of 1 or less animates back to exactly 1
     * and centred, a scale above 8 animates to 8, and other scales move only by the excess. Each
     * start is posted to the UI thread.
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
            // The offset is scaled with the zoom so the same content stays centred: offset 1.0 at
            // zoom 10 becomes 0.8 at zoom 8.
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

            if (fittingEdgeAmount.first != 0.0f || fittingEdgeAmount.second != 0.0f) {

                mFittingEdgeAnimation.fittingEdgeScaleStart = mZoomScale;
                mFittingEdgeAnimation.fittingEdgeScaleGoal = mZoomScale;

                // The vertical goal is reset to 0 when both values stay below the canvas height.
                // Example: canvas ratio 0.75 and page aspect 1.4 < 1.5 give 1.4·0.5·zoom, which is
                // 0.7 < 0.75 at zoom 1 but 1.4 at zoom 2, so the vertical excess is kept when
                // zoomed.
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
        // A release counts as a swipe when it follows a zoom swipe by under a second and the
        // spread is past an edge, or when the excess on either axis is more than a quarter of the
        // canvas.
        boolean inMotion = now - mLastZoomSwipeTime < 1000;
        boolean exceeded = Math.max(Math.abs(excessAmountX), Math.abs(excessAmountY)) > 0.001f;
        boolean bothPageVisible = Math.abs(excessAmountX) > mCanvasWidth * 0.25f || Math.abs(excessAmountY) > mCanvasHeight * 0.25f;

        if (mZoomScale > 1.001f && (inMotion && exceeded || bothPageVisible)) {
            // True when the horizontal excess is the larger; a mostly vertical overshoot only fits
            // the edges.
            final boolean inertiaVert = Math.abs(excessAmountX) > Math.abs(excessAmountY);
            FvPage tmpLeft = mCurrentPageLeft;
            FvPage tmpRight = mCurrentPageRight;
            // tmpNextOrPrevious is the spread drawn to the right and tmpNextOrPreviousRight the
            // one drawn to the left. Each must exist for a swipe in its direction.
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

            // One canvas width at the current zoom, used to shift the offset so the view stays put
            // when the spread changes at once.
            float scaledGap = mCanvasWidth * mZoomScale;

            if (!inertiaVert) {
                startFittingEdgeAndLimitZoomScaleIfNeeded();
                return;
            }

            mZoomSwipeAnimation.swipeAmountStart = mOffsetX;

            // Far past the edge: switch to the adjacent spread at once and fit the edge
            if (Math.abs(excessAmountX) >= mCanvasWidth / 2) {
                // The spread is switched at once and the offset moved by one scaled canvas plus
                // the gap, corrected by how far each page falls short of half the canvas. Canvas
                // 1, zoom 2 and pages 0.5 wide give a shift of 2 + gap.
                if (excessAmountX > 0 && tmpNextOrPrevious != null) {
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
                    mOffsetX = mOffsetX + mPageGap + scaledGap - (scaledGap / 2f - unscaledOffsetXRight) - (scaledGap / 2f - offsetXIncrease);
                } else if (excessAmountX < 0 && tmpNextOrPreviousRight != null) {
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
                // The goal is half the canvas plus the zoomed left page width plus the gap. Canvas
                // 1, page 0.5 and zoom 2 give 1.52. The book's gaze moves to the target spread at
                // the same time.
                mZoomSwipeAnimation.swipeAmountGoal = mCanvasWidth / 2 + unscaledOffsetXLeft + mPageGap;
                mZoomSwipeDirection = ZoomSwipeDirection.RIGHT;
                if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                    // In LTR the gaze goes two below the current right page, for example (4,5)
                    // gives 3, or one below a lone left page.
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

            // Every zoom swipe started here lasts 500 ms with easing at both ends.
            mZoomSwipeAnimation.setDuration(500L);
            mZoomSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
            mZoomSwipeAnimation.start(this);
        } else {
            startFittingEdgeAndLimitZoomScaleIfNeeded();
        }

        requestRender();
    }

	@Override
	protected void onScrollEndFling(FvMotionEvent e1, FvMotionEvent e2,
			float velocityX, float velocityY) {

		if(mIsOnZoomMode) {
			if(mFittingEdgeAnimation.isOnAnimation()) {
				return;
			}
			Pair<Float, Float> excessAmount = calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX, mOffsetY, mZoomScale);
			float excessAmountX = excessAmount.first;
			float excessAmountY = excessAmount.second;
			boolean startInertia = true;
			// The fling goes further past the edge, opposite to the correction the excess asks
			// for.
			if((excessAmountX > 0.0f && velocityX < 0.0f) || (excessAmountX < 0.0f && velocityX > 0.0f)) {
				if(mSwipeToAdjacentWhenZoomInEnabled) {
					float velocityXAbs = Math.abs(velocityX);
					float velocityYAbs = Math.abs(velocityY);
					boolean isHorizontal = false;
					if (velocityXAbs > velocityYAbs) {
						isHorizontal = true;
					} else {
						isHorizontal = false;
					}
					
					FvPage currentPageLeft = mCurrentPageLeft;
					FvPage currentPageRight = mCurrentPageRight;
					FvPage nextPageLeft = null;
					FvPage previousPageRight = null;
					if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
						nextPageLeft = getNextLeftPage();
						previousPageRight = getPreviousRightPage();
					} else {
						nextPageLeft = getPreviousLeftPage();
						previousPageRight = getNextRightPage();
					}
					
					Pair<Float, Float> currentPageLeftSize = new Pair<Float, Float>(0.0f, 0.0f);
					if (currentPageLeft != null) {
						currentPageLeftSize = calcPageSize(currentPageLeft);
					}
					Pair<Float, Float> currentPageRightSize = new Pair<Float, Float>(0.0f, 0.0f);
					if (currentPageRight != null) {
						currentPageRightSize = calcPageSize(currentPageRight);
					}
					float currentPageLeftWidth = currentPageLeftSize.first * mZoomScale;
					float currentPageLeftHeight = currentPageLeftSize.second;
					float currentPageRightWidth = currentPageRightSize.first * mZoomScale;
					float currentPageRightHeight = currentPageRightSize.second;
					float currentCanvasWidth = mCanvasWidth * mZoomScale;
					if (isHorizontal == true) {
						// A horizontal fling toward the left-hand spread. If the left page has
						// fully left the screen (excess beyond its zoomed width) the spread
						// switches now; otherwise a zoom swipe animates there.
						if (mZoomScale > (1.0f + 0.001f) && excessAmountX < 0.0f && previousPageRight != null) {
							// 右側のページを表示しつつ画面外にあるときだけ
							boolean pageChanged = false;
							if (excessAmountX < (-currentPageLeftWidth)) {
								mPreviousIndexLeft = mCurrentIndexLeft;
								mPreviousIndexRight = mCurrentIndexRight;
								// 左ページの領域が消え
								int newCurrentIndexLeft;
								if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
									newCurrentIndexLeft = getPreviousLeftPageIndex();
								} else {
									newCurrentIndexLeft = getNextLeftPageIndex();;
								}
								// 左ページ領域にいたページが右に来る
								int newCurrentIndexRight = -1;
								if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
									newCurrentIndexRight = getPreviousRightPageIndex();
								} else {
									newCurrentIndexRight = getNextRightPageIndex();;
								}
								
								mCurrentIndexLeft = newCurrentIndexLeft;
								mCurrentIndexRight = newCurrentIndexRight;
								mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
								mCurrentPageRight = mBook.getPage(mCurrentIndexRight);
								
								Pair<Float, Float> newCurrentPageRightSize = new Pair<Float, Float>(0.0f, 0.0f);
								if (mCurrentPageRight != null) {
									newCurrentPageRightSize = calcPageSize(mCurrentPageRight);
								}
								float newImageWidth = newCurrentPageRightSize.first * mZoomScale;
								// Keeps the view in place across the switch, in mirror form of the
								// onScrollEnd shift. Canvas 1, zoom 2 and pages 0.5 wide move the
								// offset by -(gap + 2) + 0 + 0.
								mOffsetX -= mPageGap;
								mOffsetX -= currentCanvasWidth;
								mOffsetX += (currentCanvasWidth / 2.0f - currentPageLeftWidth);
								mOffsetX += (currentCanvasWidth / 2.0f - newImageWidth);
								pageChanged = true;
							}
							mZoomSwipeAnimation.swipeAmountStart = mOffsetX;
							mZoomSwipeAnimation.swipeAmountGoal = (mCanvasWidth / 2.0f + currentPageLeftWidth) + mPageGap;
							
							mZoomSwipeDirection = ZoomSwipeDirection.RIGHT;
							
							if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
								mBook.setGazePositionX((float)((mCurrentIndexRight >= 0) ? mCurrentIndexRight - 2 : mCurrentIndexLeft - 1) / mBook.getPageCount(), true);
							} else {
								mBook.setGazePositionX((float)(mCurrentIndexRight + 1 + 2) / mBook.getPageCount(), true);
							}
							// When the spread already switched, the fling coasts with inertia and
							// no zoom swipe is started; the fields set above then only record the
							// direction.
							startInertia = pageChanged;
						} else if (mZoomScale > (1.0f + 0.001f) && excessAmountX > 0.0f && nextPageLeft != null) {
							// 左側のページを表示しつつ画面外にあるときだけ
							boolean pageChanged = false;
							if (excessAmountX > currentPageRightWidth) {
								mPreviousIndexLeft = mCurrentIndexLeft;
								mPreviousIndexRight = mCurrentIndexRight;
								// 右ページ領域にいたページが左に来る
								int newCurrentIndexLeft = -1;
								if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
									newCurrentIndexLeft = getNextLeftPageIndex();
								} else {
									newCurrentIndexLeft = getPreviousLeftPageIndex();;
								}
								// 右ページの領域が消え
								int newCurrentIndexRight;
								if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
									newCurrentIndexRight = getNextRightPageIndex();
								} else {
									newCurrentIndexRight = getPreviousRightPageIndex();
								}
								
								mCurrentIndexLeft = newCurrentIndexLeft;
								mCurrentIndexRight = newCurrentIndexRight;
								mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
								mCurrentPageRight = mBook.getPage(mCurrentIndexRight);
								
								Pair<Float, Float> newCurrentPageLeftSize = new Pair<Float, Float>(0.0f, 0.0f);
								if (mCurrentPageLeft != null) {
									newCurrentPageLeftSize = calcPageSize(mCurrentPageLeft);
								}
								float newImageWidth = newCurrentPageLeftSize.first * mZoomScale;
								mOffsetX += mPageGap;
								mOffsetX += currentCanvasWidth;
								mOffsetX -= (currentCanvasWidth / 2.0f - currentPageRightWidth);
								mOffsetX -= (currentCanvasWidth / 2.0f - newImageWidth);
								pageChanged = true;
							}
							mZoomSwipeAnimation.swipeAmountStart = mOffsetX;
							mZoomSwipeAnimation.swipeAmountGoal = ((-(mCanvasWidth / 2.0f + currentPageRightWidth)) - mPageGap);
							
							mZoomSwipeDirection = ZoomSwipeDirection.LEFT;
							
							if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
								mBook.setGazePositionX((float)(mCurrentIndexLeft + 1 + 2) / mBook.getPageCount(), true);
							} else {
								mBook.setGazePositionX((float)((mCurrentIndexLeft >= 0) ? mCurrentIndexLeft - 2 : mCurrentIndexRight - 1) / mBook.getPageCount(), true);
							}
							startInertia = pageChanged;
						}
					}
					// The zoom swipe keeps the duration from its last start and eases toward the
					// end so it carries on the fling's speed.
					if (!startInertia) {
						mZoomSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
						mZoomSwipeAnimation.start(this);
					}
				}
				
			}
			if (startInertia) {
				// The fling speed is split into a length and a unit direction. vx 3 and vy 4 give
				// length 5, cosine 0.6 and sine 0.8, and the calculator spreads that distance over
				// 1000 ms.
				float inertiaLengthInFc = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
				mFlingInertiaCalculator = new FvFlingInertiaCalculator(inertiaLengthInFc, 1000L);
				mCosInInertia = velocityX / inertiaLengthInFc;
				mSinInInertia = velocityY / inertiaLengthInFc;
				mLastInertia = mFlingInertiaCalculator.getX();
				requestRender();
			}
		}
	}

	@Override
	protected void onScrollHorizontal(FvMotionEvent e1, FvMotionEvent e2,
			float distanceX) {
		// Accumulates an unzoomed horizontal drag as a page turn.
		if(mBook == null) {
			// ブック未設定
			return;
		}
		if(mSwipeAnimation.isOnAnimation()) {
			// スワイプアニメーション中
			return;
		}
		// With bounce off, drags toward a missing spread are ignored. In LTR a right drag at left
		// index 0 or below, or a left drag on the last page, does nothing.
		if (mBounceAtStartEndEnabled == false) {
			if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
				if (distanceX > 0.0f && mCurrentIndexLeft <= 0) {
					// 先頭ページ超えスクロール
					return;
				} else if (distanceX < 0.0f && (mCurrentIndexLeft >= mBook.getPageCount() - 1 || mCurrentIndexRight >= mBook.getPageCount() - 1)) {
					// 末尾ページ超えスクロール
					return;
				}
			} else {
				if (distanceX < 0.0f && mCurrentIndexRight <= 0) {
					// 先頭ページ超えスクロール
					return;
				} else if (distanceX > 0.0f && (mCurrentIndexLeft >= mBook.getPageCount() - 1 || mCurrentIndexRight >= mBook.getPageCount() - 1)) {
					// 末尾ページ超えスクロール
					return;
				}
			}
		}
		// Slight zoom between 0.8 and 1.2 is dropped so the turn can start; stronger zoom keeps
		// the drag for panning.
		if(mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) {
			return;
		}
		
		mIsOnZoomMode = false;
		mZoomScale = 1.0f;
		mOffsetY = 0f;
		
		// This flag moves onDraw into the page-turn branch until the drag ends.
		mIsOnSwipingPage = true;
		mSwipeAmount += distanceX;
		setHandwriteCanvasGeometry();
		requestRender();
	}

	/**
	 * Starts the page-turn animation from the current drag toward a goal. Positive direction is a
	 * left swipe, negative a right swipe, and 0 returns to rest.
	 */
	private void swipe(int direction, long duration, boolean fitToEnd) {
		if(direction > 0) {
			// ========== 左スワイプ == 右のページが消える
			// 末尾ページ以外にのみ実行
			if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
				// A left swipe on the last page of an LTR book, or on page 0 in RTL, returns
				// without starting anything, so the drag is not reset either.
				if (mCurrentIndexLeft == mBook.getPageCount() - 1 || 
					mCurrentIndexRight == mBook.getPageCount() - 1) {
					return;
				}
			} else {
				if (mCurrentIndexLeft == 0 || 
					mCurrentIndexRight == 0) {
					return;
				}
			}
		}
		if(direction < 0) {
			// ========== 右スワイプ == 左のページが消える
			// 先頭ページ以外にのみ実行
			if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
				if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.RTL) {
					if (mCurrentIndexLeft == 0 || 
						mCurrentIndexRight == 0) {
						return;
					}
				}
			} else {
				if (mCurrentIndexLeft == mBook.getPageCount() - 1 || 
					mCurrentIndexRight == mBook.getPageCount() - 1) {
					return;
				}
			}
		}
		
		// A goal of ±(1 + mPageGap) finishes the turn and 0 springs back. The end listener
		// converts a nonzero goal into an index change.
		if(direction == 0) {
			mSwipeAnimation.swipeAmountGoal = 0.0f;
		} else if(direction > 0) {
			// ========== 左スワイプ == 右のページが消える
			synchronized (mBook) {
				if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
					// LTR forward needs a full spread after the current one: with 10 pages, left 6
					// turns (6 < 8) and left 8 springs back.
					if (mCurrentIndexLeft < mBook.getPageCount() - 2) {
						mSwipeAnimation.swipeAmountGoal = -1.0f - mPageGap;
						mBook.setGazePositionX((float)(mCurrentIndexLeft + 1 + 2) / mBook.getPageCount(), true);
					} else {
						mSwipeAnimation.swipeAmountGoal = 0.0f;
					}
				} else {
					// RTL forward turns whenever the right page is above 0.
					if (mCurrentIndexRight > 0) {
						mSwipeAnimation.swipeAmountGoal = -1.0f - mPageGap;
						mBook.setGazePositionX((float)((mCurrentIndexLeft >= 0) ? mCurrentIndexLeft - 2 : mCurrentIndexRight - 1) / mBook.getPageCount(), true);
					} else {
						mSwipeAnimation.swipeAmountGoal = 0.0f;
					}
				}
			}
		} else {
			// ========== 右スワイプ == 左のページが消える
			if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
				// LTR backward turns only when a previous spread exists, that is when left is
				// above 0.
				if (mCurrentIndexLeft > 0) {
					mSwipeAnimation.swipeAmountGoal = 1.0f + mPageGap;
					mBook.setGazePositionX((float)((mCurrentIndexRight >= 0) ? mCurrentIndexRight - 2 : mCurrentIndexLeft - 1) / mBook.getPageCount(), true);
				} else {
					mSwipeAnimation.swipeAmountGoal = 0.0f;
				}
			} else {
				// RTL backward mirrors the LTR forward test, using the right index.
				if (mCurrentIndexRight < mBook.getPageCount() - 2) {
					mSwipeAnimation.swipeAmountGoal = 1.0f + mPageGap;
					mBook.setGazePositionX((float)(mCurrentIndexRight + 1 + 2) / mBook.getPageCount(), true);
				} else {
					mSwipeAnimation.swipeAmountGoal = 0.0f;
				}
			}
		}

		// A drag release eases at both ends; a fling eases only at the end so it keeps the
		// finger's speed.
		if(fitToEnd) {
			mSwipeAnimation.swipeAmountStart = mSwipeAmount;
			mSwipeAnimation.setDuration(duration);
			mSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
			mSwipeAnimation.start(this);
		} else {
			mSwipeAnimation.swipeAmountStart = mSwipeAmount;
			mSwipeAnimation.setDuration(duration);
			mSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
			mSwipeAnimation.start(this);
		}
		
	}
	
	@Override
	protected void onScrollHorizontalEnd(FvMotionEvent e1, FvMotionEvent e2) {
		// Releases during other animations are ignored, so mSwipeAmount stays until the next drag
		// or animation.
		if(mSwipeAnimation.isOnAnimation()) {
			return;
		}
		if(mGrowingAnimation.isOnAnimation()) {
			return;
		}
		if(mScalingAnimation.isOnAnimation()) {
			return;
		}
		if(mDeletingAnimation.isOnAnimation()) {
			return;
		}
		if(mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) {
			return;
		}
		
		mIsOnZoomMode = false;
		mZoomScale = 1.0f;
		mOffsetY = 0f;
		
		// Past half a page the turn commits: a right drag over 0.5 goes back a spread, a left drag
		// past -0.5 goes forward, and anything shorter springs back, all over 300 ms.
		if(mSwipeAmount > 0.5f) {
			swipe(-1, 300L, true);
		} else if(mSwipeAmount < -0.5f) {
			swipe(1, 300L, true);
		} else {
			swipe(0, 300L, true);
		}
		mIsOnSwipingPage = false;
		
		requestRender();
	}

	@Override
	protected void onScrollHorizontalEndFling(FvMotionEvent e1, FvMotionEvent e2,
			float velocityX) {
		if(mSwipeAnimation.isOnAnimation()) {
			return;
		}
		if(mGrowingAnimation.isOnAnimation()) {
			return;
		}
		if(mScalingAnimation.isOnAnimation()) {
			return;
		}
		if(mDeletingAnimation.isOnAnimation()) {
			return;
		}
		if(mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) {
			return;
		}
		mIsOnZoomMode = false;
		mZoomScale = 1.0f;
		mOffsetY = 0f;
		
		// A fling commits whenever the drag and the last pointer movement point the same way,
		// however short the drag, and finishes in 100 ms.
		if(mSwipeAmount > 0.0f && e2.getPreviousXInPixel() < e2.getXInPixel()) {
			swipe(-1, 100L, false);
		} else if(mSwipeAmount < 0.0f && e2.getPreviousXInPixel() > e2.getXInPixel()) {
			swipe(1, 100L, false);
		} else {
			swipe(0, 100L, false);
		}
		mIsOnSwipingPage = false;
		
		requestRender();
	}

	@Override
	protected void onScaleBegin(FvMotionEvent event) {
		// The neighbour fade is reset so a new pinch starts from the current spread alone.
		mIsOnZoomMode = true;
		mIsOnScaling = true;
		mZoomSwipeAdjacentPageAlpha = 0.0f;
		mZoomSwipeAdjacentPageAlphaPeek = 0.0f;
	}

	@Override
	protected void onScale(FvMotionEvent e) {
		if(mIsOnZoomMode == false) {
			return;
		}
		// The scale is compounded per event, and the offset is scaled about the focus so the
		// content under the fingers stays fixed. Offset 0, focus 0.2 and factor 1.1 give -0.02.
		mZoomScale *= e.getScaleFactor();
		
		float scale = e.getScaleFactor();
		// The focus is measured from the widget centre because the zoom in onDraw is applied about
		// the centre.
		float focusX = e.getScaleFocusXInFc(this) - myWidthIn(Unit.UNIT_FC) / 2.f;
		float focusY = e.getScaleFocusYInFc(this) - myHeightIn(Unit.UNIT_FC) / 2.f;
		float working = (scale - 1.0f);
		float tolerance = mCanvasAspectRatio * 2.0f;
		float currentPageLeftRatio = 0.0f;
		float currentPageRightRatio = 0.0f;
		currentPageLeftRatio = (mCurrentPageLeft == null) ? 0.0f : mCurrentPageLeft.getAspectRatio();
		currentPageRightRatio = (mCurrentPageRight == null) ? 0.0f : mCurrentPageRight.getAspectRatio();
		
		// X方向衝突処理
		mOffsetX *= scale;
		mOffsetX -= focusX * working;
		
		// Y方向衝突処理
		if (currentPageLeftRatio < tolerance && currentPageRightRatio < tolerance
				&& Math.max(currentPageLeftRatio, currentPageRightRatio) * mZoomScale < tolerance) {
			mOffsetY = 0.0f;
		} else {
			mOffsetY *= scale;
			mOffsetY -= focusY * working;
		}
		setHandwriteCanvasGeometry();
		requestRender();
	}

	@Override
	protected void onScaleEnd(FvMotionEvent event) {
		mIsOnScaling = false;
		// After a pinch the scale is brought back into 1 to 8 and the spread back inside the
		// edges.
		startFittingEdgeAndLimitZoomScaleIfNeeded();
		requestRender();
	}

    protected void onTap(FvMotionEvent e) {
        // The split point is the padded midpoint shifted by the pan, 0.5 with no padding. Taps
        // left of it go to the left listener and all others to the right listener.
        if (e.getXInFc(this) < this.mPaddingLeftFc + ((1.0f - this.mPaddingLeftFc) - this.mPaddingRightFc) / 2.0f + this.mOffsetX) {
            if (this.mOnLeftPageTapListener != null) {
                this.mOnLeftPageTapListener.onLeftPageTap(this, this.mCurrentIndexLeft, this.mCurrentPageLeft, e);
            }
        } else if (this.mOnRightPageTapListener != null) {
            this.mOnRightPageTapListener.onRightPageTap(this, this.mCurrentIndexRight, this.mCurrentPageRight, e);
        }
    }

    protected void onLongPress(FvMotionEvent e) {
        // Same left/right split as onTap.
        if (e.getXInFc(this) < this.mPaddingLeftFc + ((1.0f - this.mPaddingLeftFc) - this.mPaddingRightFc) / 2.0f + this.mOffsetX) {
            if (this.mOnLeftPageLongPressListener != null) {
                this.mOnLeftPageLongPressListener.onLeftPageLongPress(this, this.mCurrentIndexLeft, this.mCurrentPageLeft, e);
            }
        } else if (this.mOnRightPageLongPressListener != null) {
            this.mOnRightPageLongPressListener.onRightPageLongPress(this, this.mCurrentIndexRight, this.mCurrentPageRight, e);
        }
    }

    protected void onLongTap(FvMotionEvent e) {
        // Same left/right split as onTap.
        if (e.getXInFc(this) < this.mPaddingLeftFc + ((1.0f - this.mPaddingLeftFc) - this.mPaddingRightFc) / 2.0f + this.mOffsetX) {
            if (this.mOnLeftPageLongTapListener != null) {
                this.mOnLeftPageLongTapListener.onLeftPageLongTap(this, this.mCurrentIndexLeft, this.mCurrentPageLeft, e);
            }
        } else if (this.mOnRightPageLongTapListener != null) {
            this.mOnRightPageLongTapListener.onRightPageLongTap(this, this.mCurrentIndexRight, this.mCurrentPageRight, e);
        }
    }

    /**
     * Toggles zoom. A running scale is cancelled first, so its cancel listener leaves the current
     * partial state as the new start.
     */
    protected void onDoubleTap(FvMotionEvent e) {
        if (this.mScalingAnimation.isOnAnimation()) {
            this.mScalingAnimation.cancel();
        }
        if (this.mIsOnZoomMode) {
            // Zoomed in: animate back to scale 1, centred. The scaling end listener then leaves
            // zoom mode.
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
            // Zooming in to 2 puts the tapped point at the centre: the goal is twice its distance
            // from the centre. Canvas 1, no padding and a tap at x 0.8 give -0.6.
            this.mScalingAnimation.xGoal = ((this.mCanvasWidth / 2.0f) - e.getXInFc(this)) + this.mPaddingLeftFc;
            this.mScalingAnimation.xGoal *= 2.0f;
            this.mScalingAnimation.yGoal = ((this.mCanvasHeight / 2.0f) - e.getYInFc(this)) + this.mPaddingBottomFc;
            this.mScalingAnimation.yGoal *= 2.0f;
            // The goal is then pulled back inside the edges at the target scale. y is held at 0
            // when no page would be taller than the canvas at zoom 2.
            Pair<Float, Float> excessRate = calcExcessAmount(this.mCurrentPageLeft, this.mCurrentPageRight, this.mScalingAnimation.xGoal, this.mScalingAnimation.yGoal, this.mScalingAnimation.scaleGoal);
            float aspectRatioThresold = this.mCanvasAspectRatio * 2.0f;
            float aspectRatioLeft = this.mCurrentPageLeft == null ? 0.0f : this.mCurrentPageLeft.getAspectRatio();
            float aspectRatioRight = this.mCurrentPageRight == null ? 0.0f : this.mCurrentPageRight.getAspectRatio();
            this.mScalingAnimation.xGoal += excessRate.first.floatValue();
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
        // A new touch ends every running animation before the gesture begins.
        this.mAnimationManager.endAllAnimations();
    }

    protected synchronized void onGeometryChanged() {
        // Order matters: the dp padding depends on the new size, the canvas depends on the
        // padding, and the canvases depend on both.
        updatePaddingFc();
        updateCanvasGeometry();
        setHandwriteCanvasGeometry();
    }

    public void setCurrentPageIndex(int index) {
        // Animated by default, so a neighbouring spread is reached by a swipe and a distant one by
        // a grow.
        setCurrentPageIndex(index, true);
    }

    public void setCurrentPageIndex(int index, boolean isAnimated) {
        if (this.mBook != null) {
            int indexLeft;
            int indexRight;
            // Map the page index onto the pair of pages shown side by side
            if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                // Maps a page index onto its spread. With the first page on the left, LTR index 5
                // gives (4,5); with it on the right, index 5 gives (5,6) and index 0 gives (-1,0).
                // RTL swaps the sides, so index 5 gives left 5, right 4.
                indexLeft = this.mFirstPageOnTheLeft ? (index / 2) * 2 : (((index + 1) / 2) * 2) - 1;
                indexRight = this.mFirstPageOnTheLeft ? ((index / 2) * 2) + 1 : ((index + 1) / 2) * 2;
            } else {
                indexLeft = this.mFirstPageOnTheLeft ? ((index / 2) * 2) + 1 : ((index + 1) / 2) * 2;
                indexRight = this.mFirstPageOnTheLeft ? (index / 2) * 2 : (((index + 1) / 2) * 2) - 1;
            }
            // Sides that fall outside the book become -1. With 5 pages, index 4 gives (4,-1).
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
            synchronized (mCurrentIndexLock) {
                // Animated: a spread two pages back or ahead swipes, a target sharing a side with
                // the current spread only notifies, and anything else grows in over 100 ms. An
                // empty current spread grows as well.
                if (isAnimated) {
                    if (this.mCurrentIndexLeft >= 0 || this.mCurrentIndexRight >= 0) {
                        if (indexLeft == this.mCurrentIndexLeft - 2 && indexRight >= 0 && indexRight == this.mCurrentIndexRight - 2) {
                            if (!this.mSwipeAnimation.isOnAnimation()) {
                                if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                                    swipe(-1, 300L, true);
                                } else {
                                    swipe(1, 300L, true);
                                }
                            }
                        } else if (indexLeft == this.mCurrentIndexLeft || indexRight == this.mCurrentIndexRight) {
                            // Nothing moves here; the listener is told the last recorded change
                            // again.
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
                            // Jumps further than one spread have no page-turn drawing, so the new
                            // pages grow in instead.
                            growPanel(indexLeft, indexRight, 100L);
                        }
                    } else {
                        growPanel(indexLeft, indexRight, 100L);
                    }
                } else {
                    // Non-animated: a running turn or grow is cancelled so it cannot commit over
                    // the jump, and the indices are set directly.
                    this.mSwipeAnimation.cancel();
                    this.mGrowingAnimation.cancel();
                    this.mPreviousIndexLeft = this.mCurrentIndexLeft;
                    this.mCurrentIndexLeft = indexLeft;
                    this.mCurrentPageLeft = this.mBook.getPage(indexLeft);
                    this.mPreviousIndexRight = this.mCurrentIndexRight;
                    this.mCurrentIndexRight = indexRight;
                    this.mCurrentPageRight = this.mBook.getPage(indexRight);
                    // The book's spread and gaze follow the new spread, using the same single-page
                    // and two-page rules as growPanel.
                    if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR && this.mCurrentIndexLeft >= 0 && this.mCurrentIndexRight == -1) {
                        this.mBook.setPageSpreadIndex(this.mCurrentIndexLeft);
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
                    // A canvas is kept only on a side whose index did not change; otherwise it
                    // belongs to a page no longer shown.
                    if (!(this.mPreviousIndexLeft == this.mCurrentIndexLeft || this.mHandwriteCanvasLeft == null)) {
                        this.mHandwriteCanvasLeft.unsetParent();
                        this.mHandwriteCanvasLeft = null;
                    }
                    if (!(this.mPreviousIndexRight == this.mCurrentIndexRight || this.mHandwriteCanvasRight == null)) {
                        this.mHandwriteCanvasRight.unsetParent();
                        this.mHandwriteCanvasRight = null;
                    }
                    // The spread index is set again here, so the book ends with the left index in
                    // LTR and the right index in RTL, whichever branch ran above; the gaze set
                    // above stays.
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
                    // The new spread may differ in size, so the offsets are refitted and the zoom
                    // clamped.
                    startFittingEdgeAndLimitZoomScaleIfNeeded();
                }
            }
        }
    }

    /**
     * Flips the book's direction and re-pairs from the lower shown index, falling back to the only
     * shown one. This goes through the animated setCurrentPageIndex, so it may swipe or grow.
     */
    public void setPageLayoutDirection(FvBook.PageLayoutDirection pageLayoutDirection) {
        if (this.mBook != null) {
            this.mBook.setPageLayoutDirection(pageLayoutDirection);
            int indexLeft;
            if (this.mCurrentIndexLeft < 0) {
                indexLeft = this.mCurrentIndexRight;
            } else if (this.mCurrentIndexRight >= 0) {
                indexLeft = Math.min(this.mCurrentIndexLeft, this.mCurrentIndexRight);
            } else {
                indexLeft = this.mCurrentIndexLeft;
            }
            setCurrentPageIndex(indexLeft);
            if (this.mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                // Both branches set the gaze to (index + 1)/pageCount; with 10 pages and index 4
                // that is 0.5.
                this.mBook.setGazePositionX(((float) (indexLeft + 1)) / ((float) this.mBook.getPageCount()), true);
            } else {
                this.mBook.setGazePositionX(((float) (indexLeft + 1)) / ((float) this.mBook.getPageCount()), true);
            }
        }
    }

    public void onPageTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent e) {
        // Taps during a turn or a grow are ignored. Otherwise the panel jumps to the tapped page's
        // spread before forwarding the tap.
        if (!this.mSwipeAnimation.isOnAnimation() && !this.mGrowingAnimation.isOnAnimation()) {
            setCurrentPageIndex(pageIndex);
            if (this.mPageTapListener != null) {
                this.mPageTapListener.onPageTap(book, page, pageIndex, e);
            }
        }
    }

    @Override
    public void onPageRemoved(FvBook book, FvPage deletingPage, int pageIndex)
    {
        // Runs after the book has removed the page, so getPageCount is already the new count. The
        // old spread is kept as the previous one for the listener and the deletion drawing.
        mDeletingAnimation.deletingPage = deletingPage;
        mPreviousIndexLeft = mCurrentIndexLeft;
        mPreviousIndexRight = mCurrentIndexRight;


        int pageCount = mBook.getPageCount();

        if(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
            // When the spread held only a lone last page, the view steps back a spread and marks a
            // last-page deletion. With 5 pages, spread (4,-1) and page 4 removed, the view becomes
            // (2,3).
            if(mCurrentIndexLeft >=0 && mCurrentIndexRight < 0)
            {
                mCurrentIndexLeft = Math.max(mCurrentIndexLeft - 2, -1);
                mCurrentIndexRight = mCurrentIndexLeft +1;
                mDeletingAnimation.deletingLastPage = true;
            }
            else
            {
                mDeletingAnimation.deletingLastPage = false;
            }

            // A right page that has shifted past the new end is cleared: count 3 with right 3
            // gives -1.
            if (mCurrentIndexRight >= pageCount) {
                mCurrentIndexRight = -1;
            }
        }else{
            // RTL mirror: a lone right page steps back, and the left side is cleared past the end.
            if(mCurrentIndexLeft < 0 && mCurrentIndexRight >=0)
            {
                mCurrentIndexRight = Math.max(mCurrentIndexRight - 2, -1);
                mCurrentIndexLeft = mCurrentIndexRight+1;
                mDeletingAnimation.deletingLastPage = true;
            }else{
                mDeletingAnimation.deletingLastPage = false;
            }

            if(mCurrentIndexLeft >= pageCount)
            {
                mCurrentIndexLeft = -1;
            }
        }

        mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
        mCurrentPageRight = mBook.getPage(mCurrentIndexRight);


        // Canvases are dropped because the pages under them have moved by one index.
        if (mHandwriteCanvasLeft != null) {
            mHandwriteCanvasLeft.unsetParent();
            mHandwriteCanvasLeft = null;
        }
        if (mHandwriteCanvasRight != null) {
            mHandwriteCanvasRight.unsetParent();
            mHandwriteCanvasRight = null;
        }

        OnCurrentPageChangedListener currentPageChangedListener = mOnCurrentPageChangedListener;
        int previousIndexLeft = mPreviousIndexLeft;
        int currentIndexLeft = mCurrentIndexLeft;
        int previousIndexRight = mPreviousIndexRight;
        int currentIndexRight = mCurrentIndexRight;
        if(currentPageChangedListener != null){
            currentPageChangedListener.onCurrentPageChanged(previousIndexLeft, currentIndexLeft, previousIndexRight, currentIndexRight);
        }

        // The book's spread and gaze follow the new spread, with the same rules as growPanel; a
        // spread with no page on either side leaves them unchanged.
        if(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
            if (mCurrentIndexLeft >= 0 && mCurrentIndexRight == -1) {
                mBook.setPageSpreadIndex(mCurrentIndexLeft);
                mBook.setGazePositionX((float) mCurrentIndexLeft/ mBook.getPageCount(), true);
            } else if (mCurrentIndexLeft == -1 && mCurrentIndexRight >= 0) {
                mBook.setPageSpreadIndex(-1);
                mBook.setGazePositionX((float) 0, true);
            } else if (mCurrentIndexLeft >= 0 && mCurrentIndexRight >= 0) {
                mBook.setPageSpreadIndex(mCurrentIndexLeft);
                mBook.setGazePositionX((float) mCurrentIndexRight/ mBook.getPageCount(), true);
            }
        }else{
            if(mCurrentIndexLeft == -1 && mCurrentIndexRight >= 0)
            {
                mBook.setPageSpreadIndex(mCurrentIndexRight);
                mBook.setGazePositionX((float) mCurrentIndexRight/ mBook.getPageCount(), true);
            }else if(mCurrentIndexLeft >= 0 && mCurrentIndexRight == -1){
                mBook.setPageSpreadIndex(-1);
                mBook.setGazePositionX((float) 0, true);
            }else if(mCurrentIndexLeft >= 0 && mCurrentIndexRight >= 0)
            {
                mBook.setPageSpreadIndex(mCurrentIndexRight);
                mBook.setGazePositionX((float) mCurrentIndexLeft/ mBook.getPageCount(), true);
            }
        }

        FvBook.OnPageListChangedListener listener = mPageListChangedListener;
        if(listener != null){
            listener.onPageRemoved(book, deletingPage, pageIndex);
        }

        // The deletion drawing runs only when the removed page was on screen. Its side decides
        // where the page leaves from.
        if(pageIndex == mPreviousIndexLeft) {
            mDeletingAnimation.deletingLeftPage = true;
            mDeletingAnimation.start(this);
        }else if(pageIndex == mPreviousIndexRight) {
            mDeletingAnimation.deletingLeftPage = false;
            mDeletingAnimation.start(this);
        }
        requestRender();
    }



    @Override
    public void onPageAdded(FvBook book, FvPage addedPage, int pageIndex) {
        synchronized (mCurrentIndexLock) {

            mPreviousIndexLeft = mCurrentIndexLeft;
            mPreviousIndexRight = mCurrentIndexRight;
            // A missing right page becomes the one after the left page, so left 4 gives right 5.
            if(mCurrentIndexRight < 0 && mCurrentIndexLeft >= 0)
            {
                mCurrentIndexRight = mCurrentIndexLeft + 1;
            }

            // An empty panel means the book was empty before this page. The first spread grows in,
            // (0,1) or (-1,0) depending on the first-page side.
            if((mCurrentIndexLeft < 0 && mCurrentIndexRight < 0))
            {
                if (mFirstPageOnTheLeft) {
                    growPanel(0, 1, 100);
                } else {
                    growPanel(-1, 0, 100);
                }
            }else{
                // Pages are refetched because indices after the insertion point now hold different
                // pages.
                mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
                mCurrentPageRight = mBook.getPage(mCurrentIndexRight);

                OnCurrentPageChangedListener currentPageChangedListener = mOnCurrentPageChangedListener;
                int previousIndexLeft = mPreviousIndexLeft;
                int currentIndexLeft = mCurrentIndexLeft;
                int previousIndexRight = mPreviousIndexRight;
                int currentIndexRight = mCurrentIndexRight;
                if(currentPageChangedListener != null){
                    currentPageChangedListener.onCurrentPageChanged(previousIndexLeft, currentIndexLeft, previousIndexRight, currentIndexRight);
                }
                requestRender();
            }
        }
        // Forwarded after the lock is released, so the outside listener runs without holding the
        // shared index lock.
        FvBook.OnPageListChangedListener dualPageListListener = mPageListChangedListener;
        if (dualPageListListener != null){
            dualPageListListener.onPageAdded(book, addedPage, pageIndex);
        }

    }

    @Override
    public void onPageSwapFixed(FvBook book, FvPage page, int pageIndex){
        // Grows to the spread holding the swapped page over 500 ms. Even indices are tested with
        // pageIndex/2*2: with the first page on the left, index 5 gives (4,5); on the right, it
        // gives (5,6).
        if(mFirstPageOnTheLeft) {
            if(pageIndex/2*2==pageIndex) {
                growPanel(pageIndex, pageIndex + 1, 500);
            }else{
                growPanel(pageIndex-1, pageIndex, 500);
            }
        }else{
            if(pageIndex/2*2==pageIndex) {
                growPanel(pageIndex-1, pageIndex, 500);
            }else{
                growPanel(pageIndex, pageIndex+1, 500);
            }
        }
        // Forwarded after the panel has started its own update.
        FvBook.OnPageSwapFixedListener swapFixedListener = mPageSwapFixedListener;

        if (swapFixedListener != null){
            swapFixedListener.onPageSwapFixed(book, page, pageIndex);
        }
    }
}
