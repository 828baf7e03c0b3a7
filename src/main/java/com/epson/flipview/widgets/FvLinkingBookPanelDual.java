package com.epson.flipview.widgets;

import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvAnimationManager;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

import java.util.LinkedList;

/**
 * A dual-page linking book panel that shows a left and a right page of a book.
 */
public class FvLinkingBookPanelDual extends FvWidget implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {

    private final static float SWIPE_WHILE_ZOOM_THRESHOLD_FACTOR = 0.25f;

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

    // The interface for receiving shown page changed events.
    public interface OnCurrentPageChangedListener {
        void onCurrentPageChanged(int newIndexLeft, int newIndexRight, int oldIndexLeft, int oldIndexRight);
    }

    /**
     * These are inner, not static, classes, so each instance keeps a reference to the panel that
     * created it; each one holds start and goal values for one kind of animation.
     */
    private class SwipeAnimation extends FvAnimation {
        float swipeAmountStart = 0.0f;
        float swipeAmountGoal  = 0.0f;
    }

    private class ScalingAnimation extends FvAnimation {
        float scaleStart = 0.0f;
        float scaleGoal  = 0.0f;
        float xStart = 0.0f;
        float xGoal = 0.0f;
        float yStart = 0.0f;
        float yGoal = 0.0f;
    }

    private class FittingEdgeAnimation extends FvAnimation {
        private float fittingEdgeXStart = 0.0f;
        private float fittingEdgeXGoal = 0.0f;
        private float fittingEdgeYStart = 0.0f;
        private float fittingEdgeYGoal = 0.0f;
        private float fittingEdgeScaleStart = 0.0f;
        private float fittingEdgeScaleGoal = 0.0f;
    }

    /**
     * An index of -1 with a null page marks a side with no growing page, and both sides start that
     * way.
     */
    private class GrowingAnimation extends FvAnimation {
        int growingPageIndexLeft = -1;
        FvPage growingPageLeft = null;
        int growingPageIndexRight = -1;
        FvPage growingPageRight = null;
    }

    /**
     * Both flags start false and deletingPage starts null.
     */
    private class DeletingAnimation extends FvAnimation {
        FvPage deletingPage = null;
        boolean deletingLastPage = false;
        boolean deletingLeftPage = false;
    }

    private OnLeftPageTapListener mOnLeftPageTapListener = null;
    private OnRightPageTapListener mOnRightPageTapListener = null;
    private OnLeftPageLongPressListener mOnLeftPageLongPressListener = null;
    private OnRightPageLongPressListener mOnRightPageLongPressListener = null;
    private OnLeftPageLongTapListener mOnLeftPageLongTapListener = null;
    private OnRightPageLongTapListener mOnRightPageLongTapListener = null;

    private FvBook mBook = null;
    private FvBook.OnPageTapListener mPageTapListener = null;
    private FvBook.OnPageListChangedListener mPageListChangedListener = null;
    private FvBook.OnPageSwapFixedListener mPageSwapFixedListener = null;
    private OnCurrentPageChangedListener mOnCurrentPageChangedListener = null;

    /**
     * Being static, this one lock is shared by every instance of the panel, so holding it blocks
     * all panels at once, not only this one.
     */
    private static Object mCurrentIndexLock = new Object();

    /**
     * Left and right indices start at -1, the same value the growing animation uses for a side
     * with no page.
     */
    private int mCurrentIndexLeft = -1;
    private int mCurrentIndexRight = -1;
    /**
     * The previous pair also starts at -1; OnCurrentPageChangedListener reports an old and a new
     * index for each side.
     */
    private int mPreviousIndexLeft = -1;
    private int mPreviousIndexRight = -1;

    private FvPage mCurrentPageLeft = null;
    private FvPage mCurrentPageRight = null;

    private boolean mHighlightLeft = true;
    private boolean mHighlightRight = true;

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
     * Padding is held twice, once in the Fc set and once in the Raw set; mPaddingUnit, which
     * starts as Unit.UNIT_FC, is kept beside both.
     */
    private float mPaddingLeftFc = 0.0f;
    private float mPaddingTopFc = 0.0f;
    private float mPaddingRightFc = 0.0f;
    private float mPaddingBottomFc = 0.0f;

    private float mPaddingLeftRaw = 0.0f;
    private float mPaddingTopRaw = 0.0f;
    private float mPaddingRightRaw = 0.0f;
    private float mPaddingBottomRaw = 0.0f;

    private Unit mPaddingUnit = Unit.UNIT_FC;

    /**
     * Canvas size and aspect ratio stay 0 until set, and float division by these zeros gives
     * infinity or NaN, never an exception.
     */
    private float mCanvasWidth = 0.0f;
    private float mCanvasHeight = 0.0f;
    private float mCanvasAspectRatio = 0.0f;

    /**
     * A scale of 1.0 leaves the page unscaled, matching mIsOnZoomMode starting false.
     */
    private float mZoomScale = 1.0f;

    private boolean mIsOnZoomMode = false;
    private boolean mIsOnScaling = false;

    private float mOffsetX = 0.0f;
    private float mOffsetY = 0.0f;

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

    private boolean mIsOnSwipingPage = false;

    private float mZoomSwipeAdjacentPageAlpha = 0.0f;
    private float mZoomSwipeAdjacentPageAlphaPeek = 0.0f;

    ZoomSwipeDirection mZoomSwipeDirection = ZoomSwipeDirection.LEFT;

    private float mSwipeAmount = 0.0f; // total swipe amount after motion ACTION_DOWN.
    /**
     * Two separate SwipeAnimation instances, so the zoom swipe keeps its own start and goal apart
     * from the ordinary swipe.
     */
    private SwipeAnimation mSwipeAnimation = new SwipeAnimation();
    private SwipeAnimation mZoomSwipeAnimation = new SwipeAnimation();
    private GrowingAnimation mGrowingAnimation = new GrowingAnimation();
    private DeletingAnimation mDeletingAnimation = new DeletingAnimation();
    private ScalingAnimation mScalingAnimation = new ScalingAnimation();
    private FittingEdgeAnimation mFittingEdgeAnimation = new FittingEdgeAnimation();
    private FvAnimationManager mAnimationManager = new FvAnimationManager();
    private FvFlingInertiaCalculator mFlingInertiaCalculator = null;
    private float mCosInInertia = 0f;
    private float mSinInInertia = 0f;
    private float mLastInertia = 0;

    private long mLastZoomSwipeTime = 0L;

    private float mPageGap = 0.02f;

    /**
     * <float array of the four points vertex (TL->TR->BR->BL), float array of rgba of a color>
     */
    private LinkedList<Pair<float[], float[]>> mColorVertexPairsForDebug = new LinkedList<>();
}
