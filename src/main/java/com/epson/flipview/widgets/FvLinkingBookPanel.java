package com.epson.flipview.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvAnimationManager;
import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

import java.io.IOException;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * This FvBookPanel links the FvBook class and show the specified FvBook content.<br>
 * <br>
 * 「FvLinkingBookPanel」は、「FvBook」クラスと連動してページ操作を行うことができます。
 * <br>
 *
 */
public class FvLinkingBookPanel extends FvWidget implements FvBook.OnPageTapListener,
FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {    
    // Threshold to decide if zoom/swipe will be canceled after user have flicked while zoom/swipe action. (see onScrollEnd())
    // If the value is 1.0, the distance between user's release finger and target page position is longer than the height of 1 page, the action will be canceled.
    // If the value is 0.0, the target page should snap to the user's release position.
    private static final float SWIPE_WHILE_ZOOM_THRESHOLD_FACTOR = 0.25f;

    /**
     * Listener for the event that is fired when current page is changed.<br>
     * <br>
     * 現在のページが変更されたときに呼ばれるリスナーです。
     * <br>
     * 
     */
    public interface OnCurrentPageChangedListener {
        /**
         * This method is fired when current page is changed.<br>
         * <br>
         * 現在のページが変更されたときに呼ばれるメソッドです。
         * <br>
         * 
         * @param previous             Current page index before it is changed. If it is not changed, currentIndex and previous is same value.
         *                             <br>変更される前の、現在のページインデックス値を示します。ページが変更されていない場合は、引数currentIndexと同じ値になります。
         * @param currentIndex         Current page index<br>現在のページインデックス値を示します。
         */
        public void onCurrentPageChanged(int previous, int currentIndex);
    }

    /**
     * Set by setReferenceBook. Methods that begin with a null check (onDraw, growPanel,
     * setCurrentPageIndex, onScrollHorizontal, setPageLayoutDirection) do nothing until a book is
     * set; most others, such as getNextPageIndex or the rotate and remove helpers, use it directly
     * and so need a book first.
     */
    private FvBook mBook = null;
    /**
     * Client listeners. The panel's own FvBook callbacks first update its index, page and
     * animations, then pass the same arguments on to these if they are non-null.
     */
    private FvBook.OnPageTapListener mPageTapListener = null;
    private FvBook.OnPageListChangedListener mPageListChangedListener = null;
    private FvBook.OnPageSwapFixedListener mPageSwapFixedListener = null;
    private OnCurrentPageChangedListener mOnCurrentPageChangedListener = null;
    /**
     * Index of the shown page in mBook, or -1 when there is no book page. It is changed by
     * setReferenceBook, setCurrentPageIndex, the swipe and growing animation end handlers,
     * zoom-swipe commits in onScrollEnd and onScrollEndFling, and the page add/remove callbacks;
     * most of those writes hold mCurrentIndexLock.
     */
    private int mCurrentIndex = -1;
    /**
     * The index before the latest change, passed as the first argument of onCurrentPageChanged.
     */
    private int mPreviousIndex = -1;
    /**
     * Normally mBook.getPage(mCurrentIndex), but onDraw replaces it with mNoHandwritePage once a
     * handwrite background is ready. It can therefore hold a page object that is not in the book.
     */
    private FvPage mCurrentPage = null;
    private boolean mDrawsBlankWhenPageNotReady = false;
    private boolean mSwipeToAdjacentWhenZoomInEnabled = false;
    private boolean mBounceWhileZoomInEnabled = false;
    private boolean mBounceAtStartEndEnabled = false;
    
    // Padding for LinkingBookPanel's drawing range. The unit of following values are "Fc".
    private float mPaddingLeftFc = 0; 
    /**
     * Paddings converted to Fc by updatePaddingFc. Every layout calculation (canvas size, excess,
     * transforms) reads these, not the raw values.
     */
    private float mPaddingTopFc = 0;
    private float mPaddingRightFc = 0;
    private float mPaddingBottomFc = 0;
    // Padding for LinkingBookPanel's drawing range. The unit of following values are same as which set by setPadding().
    private float mPaddingLeftRaw = 0; 
    /**
     * Paddings exactly as given to setPadding. They are kept so they can be converted again when
     * the widget size changes.
     */
    private float mPaddingTopRaw = 0;
    private float mPaddingRightRaw = 0;
    private float mPaddingBottomRaw = 0;

    private boolean mDrawPageBorderEnabled = false;
    /**
     * Border color channels in the range 0 to 1, unpacked by setPageBorderColor. Alpha is
     * multiplied by the page alpha when the border is drawn.
     */
    private float mPageBorderColorA = 0.0f;
    private float mPageBorderColorR = 0.0f;
    private float mPageBorderColorG = 0.0f;
    private float mPageBorderColorB = 0.0f;
    /**
     * Border thickness in dp. drawPageBorder converts it to Fc on each draw.
     */
    private float mPageBorderWidthInDp = 0.5f;
    private Unit mPaddingUnit = Unit.UNIT_FC;

    /**
     * Width available for the page after padding, in Fc. It is recomputed by updateCanvasGeometry
     * whenever padding or widget size changes.
     */
    private float mCanvasWidth = 0; // within paddings
    private float mCanvasHeight = 0; // within paddings
    /**
     * Canvas height divided by width. It is compared with page.getAspectRatio() throughout: a
     * canvas ratio at or above the page's means the page is fitted to the canvas width, a lower
     * one means it is fitted to the height.
     */
    private float mCanvasAspectRatio = 0; // H/W

    /**
     * Current magnification, where 1 shows the fitted page. During a pinch it can fall below 1 or
     * rise above mMaxZoomScale; startFittingEdgeAndLimitZoomScaleIfNeeded animates it back into
     * range.
     */
    private float mZoomScale = 1.0f;
    /**
     * When false, onScroll, onScrollEnd and onScrollEndFling ignore panning. Sideways page swipes
     * are allowed only when this is false or the zoom is between 0.8 and 1.2.
     */
    private boolean mIsOnZoomMode = false;
    /**
     * True from onScaleBegin until onScaleEnd. While set, onDraw does not show the adjacent page
     * preview used for zoomed swiping.
     */
    private boolean mIsOnScaling = false;
    /**
     * Offset of the page center from the canvas center, in unscaled screen Fc. onDraw applies it
     * before scaling, so a value of 0.1 moves the page 0.1 Fc whatever the zoom.
     */
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private float mDoubleTapZoomScale = 2.0f;
    private float mMaxZoomScale = 8.0f;
    /**
     * Zoom and offsets captured when the current high-resolution crop was requested.
     * drawPageLocalWindow compares them with the live values so the crop stays aligned while the
     * user keeps zooming or panning.
     */
    private float mZoomScaleWhenLocalWindowStartsPreparation = 0;
    private float mOffsetXWhenLocalWindowStartsPreparation = 0;
    private float mOffsetYWhenLocalWindowStartsPreparation = 0;
    /**
     * Guards index and current-page changes. Being static, one lock object is shared by every
     * panel instance.
     */
    private static Object mCurrentIndexLock = new Object();

    /**
     * Canvas created by one of the prepareHandwriteCanvas overloads and parented to this panel. It
     * is detached whenever the shown page changes.
     */
    private FvHandWriteCanvas mHandwriteCanvas = null;
    /**
     * Set by the overloads that take a background image source. onDraw keeps it set until that
     * source's texture has caught up with the current page's resolution, then swaps the page in.
     */
    private boolean mIsPreparingHandwriteCanvas = false;
    /**
     * Page built from the background image source given to prepareHandwriteCanvas. onDraw shows it
     * in place of the book page once its texture is ready.
     */
    private FvPage mNoHandwritePage = null;
    /**
     * True while a finger drags sideways between onScrollHorizontal and the end callbacks. It
     * makes onDraw draw the neighbor page next to the current one.
     */
    private boolean mIsOnSwipingPage = false;
    /** Transparency of next/previous page getting closer to current page (=1.0) */
    private float mZoomSwipeAdjacentPageAlpha = 0.0f;
    /** Highest transparency of the adjacent page reached while scrolling.
     * Used as the start value when the adjacent page fades in or out. */
    private float mZoomSwipeAdjacentPageAlphaPeek = 0.0f;
    /**
     * Direction of a vertical swipe while zoomed. TOP moves to the previous page (index - 1) and
     * BOTTOM to the next one, both when the animation ends and when it is canceled.
     */
    private enum ZoomSwipeDirection {
        TOP, BOTTOM
    }
    /**
     * Set together with the zoom swipe goal in onScrollEnd and onScrollEndFling. Read by onDraw
     * and by the swipe listener to pick the neighbor page and the direction of the index change.
     */
    ZoomSwipeDirection mZoomSwipeDirection = ZoomSwipeDirection.TOP;
    /** Offset of swipe action (not related to zoom scale) */
    private float mSwipeAmount = 0.0f;
    /**
     * Start and goal of a swipe displacement. mSwipeAnimation uses them horizontally in Fc, where
     * plus or minus (1 + page gap) is one page; mZoomSwipeAnimation uses them vertically in zoomed
     * Fc. Both share mSwipeAnimationListener, which tells them apart by identity.
     */
    private class SwipeAnimation extends FvAnimation {
        float swipeAmountStart = 0.0f;
        float swipeAmountGoal = 0.0f;
    }
    private SwipeAnimation mSwipeAnimation = new SwipeAnimation();
    private SwipeAnimation mZoomSwipeAnimation = new SwipeAnimation();

    /**
     * Holds the target page for a non-adjacent jump. The target index becomes current only when
     * the animation ends, in mGrowingAnimationListener.
     */
    private class GrowingAnimation extends FvAnimation {
        int growingPageIndex = 0;
        FvPage growingPage = null;
    }
    private GrowingAnimation mGrowingAnimation = new GrowingAnimation();

    /**
     * The removed page, drawn shrinking and spinning away. deletingLastPage selects the side from
     * which the new current page slides in.
     */
    private class DeletingAnimation extends FvAnimation {
        FvPage deletingPage = null;
        boolean deletingLastPage = false;
    }
    private DeletingAnimation mDeletingAnimation = new DeletingAnimation();

    /**
     * Linear start and goal values for zoom and both offsets, used for double-tap zoom. onDraw
     * interpolates them with the eased progress.
     */
    private class ScalingAnimation extends FvAnimation {
        float scaleStart = 0.0f;
        float scaleGoal = 0.0f;
        float xStart = 0.0f;
        float xGoal = 0.0f;
        float yStart = 0.0f;
        float yGoal = 0.0f;
    }
    private ScalingAnimation mScalingAnimation = new ScalingAnimation();

    /**
     * Start and goal for offsets and zoom when snapping the page back inside the canvas or into
     * the allowed zoom range.
     */
    private class FittingEdgeAnimation extends FvAnimation {
        private float fittingEdgeXStart = 0.0f;
        private float fittingEdgeXGoal = 0.0f;
        private float fittingEdgeYStart = 0.0f;
        private float fittingEdgeYGoal = 0.0f;
        private float fittingEdgeScaleStart = 0.0f;
        private float fittingEdgeScaleGoal = 0.0f;
    }
    private FittingEdgeAnimation mFittingEdgeAnimation = new FittingEdgeAnimation();
    
    private FvAnimationManager mAnimationManager = new FvAnimationManager();
    
    /**
     * Non-null only while a zoomed fling is coasting. onDraw reads its growing distance each frame
     * and sets it back to null when no inertia remains.
     */
    private FvFlingInertiaCalculator mFlingInertiaCalculator = null;
    /**
     * Unit direction of the fling velocity. The scalar inertia distance from the calculator is
     * split into x and y with these.
     */
    private float mCosInInertia = 0.0f;
    private float mSinInInertia = 0.0f;
    /**
     * Inertia distance read on the previous frame. onDraw moves by the difference from the new
     * reading, so each frame adds only the new distance.
     */
    private float mLastInertia = 0.0f;
    
    /**
     * Start time of the last zoom swipe, in elapsed realtime milliseconds. onScrollEnd lets a
     * short overscroll trigger another zoom swipe only within 1000 ms of it.
     */
    private long mLastZoomSwipeTime = 0;
    
    private float mPageGap = 0.02f;

    /**
     * Guards the high-resolution crop state: pending bitmaps, registered textures, page index and
     * the captured zoom and offsets. The render thread writes that state and the GL thread reads
     * it.
     */
    private final Object mLocalWindowLock = new Object();
    /**
     * Bitmap finished by the render thread and not yet uploaded. onDraw turns it into
     * mLocalWindowTexture and clears it, so each bitmap is uploaded once.
     */
    private Bitmap mLocalWindowImage = null;
    /**
     * GL texture id and texture coordinates of the uploaded crop. An id of 0 is treated as no
     * texture.
     */
    private Pair<Integer, float[]> mLocalWindowTexture = null;
    private Bitmap mLocalWindowHandwriteImage = null;
    private Pair<Integer, float[]> mLocalWindowHandwriteTexture = null;
    private FvHandWriteCanvas.BlendMode mLocalWindowHandwriteBlendMode = 
            FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION;
    /**
     * Page the crop was rendered for. onDraw draws the crop only while this equals mCurrentIndex.
     */
    private int mLocalWindowPageIndex = -1;
    /**
     * One request for a high-resolution crop. left, top, width and height are fractions of the
     * page width, measured from the page's left and top edges.
     */
    private class RenderInfo {
        FvDocumentFormat documentFormat = new FvDocumentFormat();
        FvDocumentSource.PdfRenderer pdfRenderer = null;
        String pdfPath = "";
        int pageIndex = 0;
        int indexInPdf = 0;
        float left = 0;
        float top = 0;
        float width = 0;
        float height = 0;
        int longSideResolution = 0;
    }
    /**
     * Pending crop requests. The render thread takes only the last one and clears the list, so a
     * burst of requests leads to a single render.
     */
    private LinkedList<RenderInfo> mNextLocalWindowRenderInfo = new LinkedList<RenderInfo>();
    /**
     * Starts as an unstarted thread so the first join and interrupt have an object to act on; join
     * returns at once on a thread that is not alive.
     */
    private Thread mLocalWindowRenderThread = new Thread();
    private final Object mLocalWindeowRenderThreadLock = new Object();
    private boolean mLocalWindowRenderingEnabled = true;
    /**
     * Set off the GL thread by cancelLocalWindowPreparation. onDraw then unregisters the crop
     * textures, since texture deletion needs the GL context.
     */
    private boolean mCurrentPageChanged = false;
    private LinkedList<Pair<float[], float[]>> mColorVertexPairsForDebug = new LinkedList<Pair<float[], float[]>>();
    /**
     * Draws each stored vertex list as a line strip in its own RGBA color. Entries whose color
     * array does not hold exactly four values are skipped. Vertices are x, y, z triples, so the
     * count is length / 3. Binding texture 0 draws untextured lines, and the color is set back to
     * white afterwards.
     */
    private void drawDebugLines(GL10 gl) {
        gl.glLineWidth(5.0f);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        synchronized (mColorVertexPairsForDebug) {
            for (Pair<float[], float[]> colorVertex : mColorVertexPairsForDebug) {
                float[] color = colorVertex.first;
                float[] vertices = colorVertex.second;
                if (color.length != 4) continue;
                gl.glColor4f(color[0], color[1], color[2], color[3]);
                FvGLUtils.vertexPointer(gl, vertices);
                gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, vertices.length/3);
            }
        }
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Registers all six animations with the manager that onDraw updates each frame and sets easing
     * and listeners. The setExcludeAnimations calls cover all fifteen pairs of the six animations.
     * The deleting animation has no status listener.
     */
    public FvLinkingBookPanel() {
        mZoomSwipeAnimation.setOnAnimationStatusChangedListener(mSwipeAnimationListener);
        mAnimationManager.addAnimation(mZoomSwipeAnimation);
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
        mSwipeAnimation.setOnAnimationStatusChangedListener(mSwipeAnimationListener);
        mAnimationManager.addAnimation(mSwipeAnimation);
        mAnimationManager.setExcludeAnimations(mSwipeAnimation, mGrowingAnimation);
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
     * This method sets the book instance to be referenced. The contents of the displaying page are come from the book.
     * <br><br>
     * このメソッドで、「FvBookPanel」に表示するページを持つ「FvBook」インスタンスを設定します。
     * 表示ページは、「FvBookPanel.setCurrentPageIndex」メソッドで指定します。
     * <br>
     * 
     * @param book                 The object of FvBook<br>ページ情報を持つ「FvBook」インスタンスを指定します。       
     */
    public synchronized void setReferenceBook(FvBook book) {
        // The book is stored before its lock is taken, because the block below synchronizes on it.
        mBook = book;
        synchronized (mCurrentIndexLock) {
	        synchronized (mBook) {
                mPreviousIndex = -1;
	            if (mBook.isEmpty()) {
	                mCurrentIndex = -1;
	                mCurrentPage = null;
	            } else {
	                // Shows the right page of the book's current spread, or page 0 when that index
	                // is negative.
	                mCurrentIndex = Math.max(0, mBook.getPageSpreadIndexRight());
	                mCurrentPage = mBook.getPage(mCurrentIndex);
	                // Gaze position is the index divided by the page count, e.g. page 3 of 10
	                // gives 0.3. It is set without animation here, unlike the animated page moves.
	                mBook.setGazePositionX((float)mCurrentIndex / (float)mBook.getPageCount(), false);
	            }
	        }
            // Fired with -1 as the previous index, even when a book was already set.
            if (mOnCurrentPageChangedListener != null) {
                mOnCurrentPageChangedListener.onCurrentPageChanged(mPreviousIndex, mCurrentIndex);
            }
        }
        // From here on, taps, list changes and swap fixes on the book reach this panel first. The
        // panel then passes them to the listeners set with the setOnBook... methods.
        mBook.setOnPageTapListener(this);
        mBook.setOnPageListChangedListener(this);
        mBook.setOnPageSwapFixedListener(this);
        // Any handwrite canvas belonged to a page of the former book, so it is detached and
        // dropped.
        if (mHandwriteCanvas != null) {
            mHandwriteCanvas.unsetParent();
            mHandwriteCanvas = null;
        }
        mIsPreparingHandwriteCanvas = false;

        requestRender();
    }
    
    /**
     * This method returns the book instance holding current showing page.
     * <br><br>
     * このメソッドで、ページ情報を保持しているFvBookインスタンスを取得します。
     * <br>
     * 
     * @return
     * ページを保持しているFvBookインスタンスを返します。
     * <br>
     */
    public synchronized FvBook getReferenceBook() {
        return mBook;
    }
    
    /**
     * This method declares whether the page is drawn blank while its texture is not ready.
     * If it is set to "false" (default), the page is not drawn until its texture is ready.
     * <br><br>
     * このメソッドで、ページテクスチャが準備できていないときにページを空白で描画するかどうかを指定します。
     * デフォルトはfalseで、テクスチャが準備できるまでページを描画しません。
     * <br>
     *
     * @param enabled              Whether to draw the page blank while its texture is not ready.
     *                             <br>（true: 空白で描画する、false: 描画しない）
     */
    public void setDrawingBlankWhenPageNotReady(boolean enabled) {
        mDrawsBlankWhenPageNotReady = enabled;
    }

    /**
     * This method declares whether scrolling while zoom-scale bigger than 1.0 can go beyond the page edge.
     * <br><br>
     * このメソッドで、拡大表示時にページの端を越えてスクロールできるかどうかを指定します。
     * <br>
     * 
     * @param enabled
     * ページの端を越えてスクロールできる場合はtrue<br>
     * ページの端で止まる場合はfalse（デフォルト）
     * <br>
     */
    public void setBounceWhileZoomInEnabled(boolean enabled) {
        mBounceWhileZoomInEnabled = enabled;
    }

    /**
     * This method declares whether swipe to adjacent page while zoom-in.
     * <br><br>
     * このメソッドで、拡大表示時にパンをするときに隣のページへ移動するかどうかを指定します。
     * <br>
     * 
     * @param enabled              Whether swipes to adjacent page, or if not, stops at the end of the current page while zoomed scroll.
     *                             <br>（true: ページの移動を行う、false: 現在のページの端まで拡大表示のまま行う）
     */
    public void setSwipeToAdjacentWhenZoomInEnabled(boolean enabled) {
        mSwipeToAdjacentWhenZoomInEnabled = enabled;
    }

    /**
     * This method declares whether horizontal scrolling at the first or the last page will bounce or no action.
     * <br><br>
     * このメソッドで、最初あるいは最後のページで横にスクロールしようとした時、
     * 表示を移動させるかしないかを指定します。
     * <br>
     *
     * @param enabled              <br>（true: バウンドさせる、false: 何もしない（デフォルト））
     */
    public void setBounceAtStartEndEnabled(boolean enabled) {
        mBounceAtStartEndEnabled = enabled;
    }

    /**
     * This method declares gap between current page and adjacent pages.
     * <br><br>
     * このメソッドで、ページ間の隙間を指定します。
     * <br>
     * 
     * @param pageGap
     * 隣のページとの幅<br>
     * 「FC」単位（デフォルトは0.02）
     * <br>
     * 
     */
    public void setPageGap(float pageGap) {
        mPageGap = pageGap;
    }

    /**
     * This method declares zoom-scale when double-tap.
     * <br><br>
     * このメソッドで、ダブルタップ時のズーム倍率を設定します。
     * <br>
     * 
     * @param scale             Zoom scale<br>ズーム倍率を指定します。 
     */
    public void setDoubleTapZoomScale(float scale) {
        mDoubleTapZoomScale = scale;
    }

    /**
     * This method declares max zoom-scale.
     * <br><br>
     * このメソッドで、最大のズーム倍率を設定します。
     * <br>
     * 
     * @param scale             Max Zoom scale<br>最大ズーム倍率を指定します。
     */
    public void setMaxZoomScale(float scale) {
        mMaxZoomScale = scale;
    }

    /**
     * This method declares listener that is fired when user taps on page.
     * <br><br>
     * このメソッドで、ページがタップされたときに呼ばれるリスナーを設定します。
     *
     * @param listener             Listener for the event that is fired when user taps on a page.<br>ページがタップされたときに呼ばれるリスナーを指定します。        
     * @see FvBook.OnPageTapListener
     */
    public void setOnBookPageTapListener(FvBook.OnPageTapListener listener) {
        mPageTapListener = listener;
    }

    /**
     * This method declares listener that is fired when page list is changed.
     * <br><br>
     * このメソッドで、ページが追加あるいは削除されたときに呼ばれるリスナーを設定します。
     * <br>
     * 
     * @param listener      Listener for the event that is fired when a page is added or removed.<br>ページが追加あるいは削除されたときに呼ばれるリスナーを指定します。              
     * @see FvBook.OnPageListChangedListener 
     */
    public void setOnBookPageListChangedListener(FvBook.OnPageListChangedListener listener) {
        mPageListChangedListener = listener;
    }

    /**
     * This method declares listener that is fired when page swap is fixed.
     * <br><br>
     * このメソッドで、ページをめくったことが確定したときに呼ばれるリスナーを設定します。
     * <br>
     * 
     * @param listener             A listener that is fired when page swap is fixed.<br>ページをめくったことが確定したときに呼ばれるリスナーを指定します。             
     * @see FvBook.OnPageSwapFixedListener
     */
    public void setOnBookPageSwapFixedListener(FvBook.OnPageSwapFixedListener listener) {
        mPageSwapFixedListener = listener;
    }
    
    /**
     * This method declares listener that is fired when current page is changed.
     * <br><br>
     * このメソッドで、現在のページが変更されたときに呼ばれるリスナーを設定します。
     * <br>
     * 
     * @param listener             The listener to be fired when the current page index is changed.<br>現在のページが変更されたときに呼ばれるリスナーを指定します。
     */
    public void setOnCurrentPageChangedListener(OnCurrentPageChangedListener listener) {
        mOnCurrentPageChangedListener = listener;
    }

    /**
     * This method returns current page index.
     * <br><br>
     * このメソッドで、現在表示しているページインデックスを取得します。
     * <br>
     * 
     * @return
     * 現在のページインデックスを返します。
     * <br>
     */
    public int getCurrentPageIndex() {
        return mCurrentIndex;
    }

    /**
     * This method returns current page object.
     * <br><br>
     * このメソッドで、現在表示しているページのFvPageインスタンスを取得します。
     * <br>
     * 
     * @return
     * ページデータを保持しているFvPageインスタンスを返します。
     * <br>
     */
    public FvPage getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * This method returns previous page index.
     * <br><br>
     * このメソッドで、ひとつ前のページインデックスを取得します。
     * <br>
     * 
     * @return
     * 1つ前のページが無い場合は負の値(-1)を返します。
     * <br>
     */
    public int getPreviousPageIndex() {
    	// Gives -1 both at the first page and when there is no current page, since -2 is also
    	// below 0.
    	int i = mCurrentIndex - 1;
        if (i < 0) {
            i = -1; // No page.
        }
        return i;
    }

    /**
     * This method returns previous page object.
     * <br><br>
     * このメソッドで、ひとつ前のページのFvPageインスタンスを取得します。
     * <br>
     * 
     * @return
     * 1つ前のページのFvPageインスタンスを返します。
     * <br>
     */
    public FvPage getPreviousPage() {
        // Passes -1 to FvBook.getPage when there is no previous page. onDraw draws the result
        // through drawPage, which returns early on null.
        return mBook.getPage(getPreviousPageIndex());
    }

    /**
     * This method returns next page index.
     * <br><br>
     * このメソッドで、ひとつ次のページインデックスを取得します。
     * <br>
     * 
     * @return
     * 1つ次のページが無い場合は負の値（-1）を返します。
     * <br>
     */
    public int getNextPageIndex() {
        // Gives -1 at the last page. Reads mBook directly, so a book must be set.
        int i = mCurrentIndex + 1;
        if (i >= mBook.getPageCount()) {
            i = -1; // No page.
        }
        return i;
    }

    /**
     * This method returns next page object.
     * <br><br>
     * このメソッドで、ひとつ次のページのFvPageインスタンスを取得します。
     * <br>
     * 
     * @return
     * 1つ次のページのFvPageインスタンスを返します。
     * <br>
     */
    public FvPage getNextPage() {
        return mBook.getPage(getNextPageIndex());
    }

    /**
     * This method shows page corresponding designated index with "growing" animation.
     * <br><br>
     * このメソッドは、指定したページインデックスのページを成長アニメーション効果を適用して表示します。
     * <br>
     *
     * @param pageIndex            表示するページのインデックス値を指定します。
     * @param animationDuration    アニメーションの時間を指定します。（単位:ミリ秒）
     */
    private void growPanel(int pageIndex, long animationDuration) {
        // Out-of-range indices and a missing book are ignored without any effect.
        if (pageIndex >= 0 && mBook != null && pageIndex < mBook.getPageCount()) {
            mGrowingAnimation.setDuration(animationDuration);
            mGrowingAnimation.growingPageIndex = pageIndex;
            // Only the target is stored here; mGrowingAnimationListener makes it the current page
            // when the animation ends.
            mGrowingAnimation.growingPage = mBook.getPage(pageIndex);
            mGrowingAnimation.start(this);
            if (mHandwriteCanvas != null) {
                // Fades the handwrite canvas out over the same duration, because the page below it
                // is being replaced.
                mHandwriteCanvas.hide(TransitionAnimationType.FADE_OUT, animationDuration);
            }
            // Animates the book's gaze to the target page, e.g. index 5 of 20 gives 0.25.
            mBook.setGazePositionX((float)pageIndex / (float)mBook.getPageCount(), true);
            requestRender();
        }
    }
    
    // Update paddings by unit of FC everytime padding value or size of this widget is changed.
    private synchronized void updatePaddingFc() {
        // Fc values are copied as given. Any other unit is treated as dp and divided by
        // widthIn(Unit.UNIT_DP), which prepareLocalWindowImage also uses as dp per Fc; with 400 dp
        // per Fc, a 20 dp padding becomes 0.05 Fc.
        if (mPaddingUnit == Unit.UNIT_FC) {
            mPaddingLeftFc = mPaddingLeftRaw;
            mPaddingTopFc = mPaddingTopRaw;
            mPaddingRightFc = mPaddingRightRaw;
            mPaddingBottomFc = mPaddingBottomRaw;
        } else {
            mPaddingLeftFc = mPaddingLeftRaw / widthIn(Unit.UNIT_DP);
            mPaddingTopFc = mPaddingTopRaw / widthIn(Unit.UNIT_DP);
            mPaddingRightFc = mPaddingRightRaw / widthIn(Unit.UNIT_DP);
            mPaddingBottomFc = mPaddingBottomRaw / widthIn(Unit.UNIT_DP);
        }
    }
    
    // Update canvas sizes excluding paddings by unit of FC.
    private synchronized void updateCanvasGeometry() {
        // Must run after updatePaddingFc, since it subtracts the Fc paddings from the widget size.
        mCanvasWidth = myWidthIn(Unit.UNIT_FC) - mPaddingLeftFc - mPaddingRightFc;
        mCanvasHeight = myHeightIn(Unit.UNIT_FC) - mPaddingTopFc - mPaddingBottomFc;
        // Adding 0.0001 keeps the ratio above zero for a zero-height canvas.
        mCanvasAspectRatio = (mCanvasHeight + 0.0001f) / mCanvasWidth;
    }

    /**
     * This method declares padding to show LinkingBookPanel.<br>
     * <br>
     * このメソッドで、「FvLinkingBookPanel」を表示する際のパディングを指定します。<br>
     *
     * @param left                 Left padding<br>左側のパディングを指定します。
     * @param top                  Top padding<br>上側のパディングを指定します。
     * @param right                Right padding<br>右側のパディングを指定します。
     * @param bottom               Bottom padding<br>下側のパディングを指定します。
     * @param paddingUnit          Unit of padding length<br>パディングの単位を指定します。
     */
    public synchronized void setPadding(float left, float top, float right, float bottom,
            Unit paddingUnit) {
        // Stores the raw values and converts them at once. onGeometryChanged converts them again
        // when the size, and so the dp-per-Fc factor, changes.
        mPaddingLeftRaw = left;
        mPaddingTopRaw = top;
        mPaddingRightRaw = right;
        mPaddingBottomRaw = bottom;
        mPaddingUnit = paddingUnit;
        updatePaddingFc();
        updateCanvasGeometry();
    }
    
    /**
     * This method declares whether drawing a line surrounding page.
     * <br><br>
     * このメソッドで、ページを囲む線を描画するかどうかを指定します。
     * <br>
     *
     * @param enabled              Whether to draw a line around the page.<br>ページを囲む線を描画するかどうかを指定します。
     *                             <br>（true: 描画する、false: しない）
     *                             <br>デフォルトは、falseです。
     */
    public void setDrawPageBorderEnabled(boolean enabled) {
        mDrawPageBorderEnabled = enabled;
    }

    /**
     * This method declares the color of the line surrounding page.
     * <br><br>
     * このメソッドで、ページを囲む線の色を設定します。
     * <br>
     *
     * @param color                The color for the line<br>ページを囲む線の色を指定します。
     */
    public void setPageBorderColor(int color) {
        // Unpacks an ARGB int into four 0 to 1 channels, e.g. 0x80FF0000 gives alpha 128/255 ≈
        // 0.502, red 1, green 0 and blue 0.
        mPageBorderColorA = ((float)((color >> 24) & 0xff)) / 255.0f;
        mPageBorderColorR = ((float)((color >> 16) & 0xff)) / 255.0f;
        mPageBorderColorG = ((float)((color >> 8) & 0xff)) / 255.0f;
        mPageBorderColorB = ((float)((color >> 0) & 0xff)) / 255.0f;
    }

    /**
     * This method declares the width of the line surrounding page.
     * <br><br>
     * このメソッドで、ページを囲む線の太さを設定します。
     * <br>
     *
     * @param width                The width of the line<br>ページを囲む線の太さをDP単位で指定します。
     */
    public void setPageBorderWidth(float width) {
        mPageBorderWidthInDp = width;
    }

    /**
     * This method declares the enabling status of high resolution drawing while zooming.
     * <br><br>
     * このメソッドで、高解像度画像を使ってズーム表示するかどうかを設定します。
     * <br>
     * 
     * @param enabled              <br>デフォルトはtrueです。
     *                             <br>高解像度の画像提供が可能な場合はtrueを指定します。
     *                             <br>（true: 高解像度の画像を使用しズーム表示する、false:しない）
     */
    public void setLocalWindowRenderingEnabled(boolean enabled) {
        mLocalWindowRenderingEnabled = enabled;
    }

    /**
     * This method rotates the current panel by specified degree.
     * <br><br>
     * このメソッドで、現在表示しているページを指定した角度だけ回転させます。
     * <br>
     * 
     * @param imageDegree          Rotation degrees. The unit is degree.<br>イメージの回転角度を指定します。（単位:度）
     */
    public void rotateCurrentPanel(float imageDegree) {
        // The rotation is stored in the book. calcPageSize, drawPage and calcExcessAmount read it
        // back on every frame, so the fitted size follows it.
        mBook.rotateContent(mCurrentIndex, imageDegree);
    }

    /**
     * This method rotates the current panel by specified degree with animation.
     * <br><br>
     * このメソッドで、アニメーションを使用して指定した角度だけ現在のページを回転させます。
     * <br>
     * 
     * @param imageDegree          Rotation degrees. The unit is degree.<br>イメージの回転角度を指定します。（単位:度）
     * @param animationDuration    Duration for  the animation. The unit is millisecond<br>アニメーションの時間を指定します。（単位:ミリ秒）
     */
    public void rotateCurrentPanel(float imageDegree, long animationDuration) {
        mBook.rotateContent(mCurrentIndex, imageDegree, animationDuration);
    }
    
    /**
     * This method removes the current panel.
     * <br><br>
     * このメソッドで、現在表示しているページを削除します。
     * <br>
     */
    public void removeCurrentPanel() {
        mBook.removePage(mCurrentIndex);
    }

    /**
     * Returns the page size in its own, unrotated frame, so that once drawPage rotates it the page
     * fits the canvas. Upright fit: a relatively taller canvas gives full width, otherwise full
     * height. Sideways fit: the page's width becomes the screen height. rotateRate is 1 at 0° and
     * 180°, 0 at 90° and 270°, and 0.5 at 45°, and the two fits are blended by it. Example: canvas
     * 1 × 1.5, page ratio 1.414 gives 1 × 1.414 upright; at 90° it gives 0.707 × 1, which appears
     * 1 wide and 0.707 tall after rotation.
     */
    private Pair<Float, Float> calcPageSize(FvPage page) {
        float pageWidth;
        float pageHeight;
        if (mCanvasAspectRatio >= page.getAspectRatio()) {
            pageWidth = mCanvasWidth;
            pageHeight = pageWidth * page.getAspectRatio();
        } else {
            pageHeight = mCanvasHeight;
            pageWidth = pageHeight / page.getAspectRatio();
        }
        
        float pageWidthRotated;
        float pageHeightRotated;
        if (mCanvasAspectRatio >= 1.0f / page.getAspectRatio()) {
            pageWidthRotated = mCanvasWidth;
            pageHeightRotated = pageWidthRotated / page.getAspectRatio();
        } else {
            pageHeightRotated = mCanvasHeight;
            pageWidthRotated = pageHeightRotated * page.getAspectRatio();
        }

        float rotateRate = Math.abs(Math.abs(page.getContentRotation() - 180.0f) - 90.0f) / 90.0f;
        float notRotateRate = 1.0f - rotateRate;
        Float pageWidthResult = pageWidth * rotateRate + pageHeightRotated * notRotateRate;
        Float pageHeightResult = pageHeight * rotateRate + pageWidthRotated * notRotateRate;
        
        return new Pair<Float, Float>(pageWidthResult, pageHeightResult);
    }
    
    private void drawPage(GL10 gl, FvPage page, float alpha) {
        if (page == null) {
            return;
        }
        Pair<Float, Float> pageSize = calcPageSize(page);
        float[] ver = FvGLUtils.createRectangleVertices(
            pageSize.first.floatValue(), pageSize.second.floatValue(), 0.0f, 0.0f);
        // The texture pool is asked for a texture sized to the fitted page. An id of 0 means it is
        // not ready yet.
        final Pair<Integer, float[]> t = getSurfaceView().getTexturePool().getTexture(
            gl, page.getTextureSource(), pageSize.first.floatValue(), pageSize.second.floatValue());
        // Without a texture, the page is drawn blank only when that was enabled. Otherwise nothing
        // is drawn for this frame.
        if (mDrawsBlankWhenPageNotReady || t.first.intValue() != 0) {
            FvGLUtils.vertexPointer(gl, ver);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, t.first.intValue());
            FvGLUtils.texCoordPointer(gl, t.second);
            gl.glPushMatrix();
            // Moves the origin to x = 0.5 and half the widget height, so the rotation below turns
            // the page about that point. Rotating about the negative z axis turns positive angles
            // clockwise in this y-up space.
            gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2.0f, 0.0f);
            gl.glRotatef(page.getContentRotation(), 0.0f, 0.0f, -1.0f);
            // Alpha is applied by multiplying with white. The color is reset afterwards so later
            // draws are not tinted.
            gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, ver.length / 3);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glPopMatrix();
        }
    }

    private void drawPageBorder(GL10 gl, FvPage page, float alpha) {
        if (page == null) {
            return;
        }
        Pair<Float, Float> pageSize = calcPageSize(page);
        FvGLUtils.createRectangleVertices(
            pageSize.first.floatValue(), pageSize.second.floatValue(), 0.0f, 0.0f);
        getSurfaceView().getTexturePool().getTexture(
            gl, page.getTextureSource(), pageSize.first.floatValue(), pageSize.second.floatValue());
        // The border thickness is converted from dp to Fc by dividing by dp per Fc, e.g. 0.5 dp at
        // 400 dp per Fc gives 0.00125 Fc.
        float[] ver2 = FvGLUtils.createBorderVertices(
            pageSize.first.floatValue(), pageSize.second.floatValue(), 0.0f, 0.0f,
            mPageBorderWidthInDp / widthIn(Unit.UNIT_DP));
        FvGLUtils.vertexPointer(gl, ver2);
        
        // Draw the border regardless of depth.
        gl.glDepthFunc(GL10.GL_ALWAYS);
        // Texturing is switched off so the strip is filled with the plain border color. It is
        // switched back on, and the depth test reset to GL_LEQUAL, at the end of the method.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glColor4f(mPageBorderColorR, mPageBorderColorG, mPageBorderColorB,
             alpha * mPageBorderColorA);
        gl.glPushMatrix();
        gl.glTranslatef(0.5f, myHeightIn(Unit.UNIT_FC) / 2.0f, 0.0f);
        gl.glRotatef(page.getContentRotation(), 0.0f, 0.0f, -1.0f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, ver2.length / 3);
        gl.glPopMatrix();
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDepthFunc(GL10.GL_LEQUAL);
    }

    private void drawPageWithBorder(GL10 gl, FvPage page, float alpha) {
        // The border is drawn after the page so it lies on top.
        drawPage(gl, page, alpha);
        if (mDrawPageBorderEnabled) {
            drawPageBorder(gl, page, alpha);
        }
    }

    // Draws the page only; the border is drawn separately by the caller.
    private void drawPageWithoutBorder(GL10 gl, FvPage page, float alpha) {
        drawPage(gl, page, alpha);
    }
    
    /**
     * Draws the high-resolution crop as a quad the size of the whole widget. It uses the
     * model-view matrix captured at the start of onDraw, before the panel's pan and zoom
     * transform.
     */
    private void drawPageLocalWindow(GL10 gl, float[] mvm, 
        int t, float[] texCoord, float alpha) {
        gl.glPushMatrix();

        // Replaces the current matrix with the captured one, so the outer zoom and offset do not
        // apply to the crop twice.
        FvGLUtils.setCurrentModelViewMatrix(gl, mvm);
        
        float[] ver = FvGLUtils.createRectangleVertices(
            myWidthIn(Unit.UNIT_FC), myHeightIn(Unit.UNIT_FC), 0.0f, 0.0f);
        FvGLUtils.vertexPointer(gl, ver);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, t);
        // Clamping to the edge stops texels from the opposite side of the crop bleeding in at its
        // border.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
            GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
            GL10.GL_CLAMP_TO_EDGE);
        FvGLUtils.texCoordPointer(gl, texCoord);

        // Margined by paddings.
        gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2.0f, // Translate to center before scaling
            myHeightIn(Unit.UNIT_FC) / 2.0f, 0.0f);
        // Current offset minus the offset at request time, scaled by current zoom over request
        // zoom. When nothing changed, the translations cancel, zoomRate is 1, and the quad sits
        // centered on the widget. Going from zoom 4 to 5 scales the crop by 1.25.
        gl.glTranslatef(mOffsetX + mPaddingLeftFc / 2.0f, 
            mOffsetY + mPaddingBottomFc / 2.0f, 0.0f);
        float zoomRate = mZoomScale / mZoomScaleWhenLocalWindowStartsPreparation;
        gl.glScalef(zoomRate, zoomRate, 1.0f);
        gl.glTranslatef(-mOffsetXWhenLocalWindowStartsPreparation 
            - mPaddingLeftFc / 2.0f, 
            -mOffsetYWhenLocalWindowStartsPreparation 
            - mPaddingBottomFc / 2.0f, 0.0f);
        gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, ver.length / 3);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        
        gl.glPopMatrix();
    }

    /**
     * Asks the pool for the previous and next pages' textures at full widget size on every frame.
     * The returned textures are not drawn here; only the requests to the pool matter.
     */
    private void reserveHighResolutionTextureAroundCurrentPage(GL10 gl) {
        FvTexturePool pool = getSurfaceView().getTexturePool();
        if (mCurrentIndex > 0) {
            FvPage prevPage = mBook.getPage(mCurrentIndex - 1);
            if (prevPage != null) {
                pool.getTexture(gl, prevPage.getTextureSource(), myWidthIn(Unit.UNIT_FC), 
                    myHeightIn(Unit.UNIT_FC));
            }
        }
        if (mCurrentIndex < mBook.getPageCount() - 1) {
            FvPage nextPage = mBook.getPage(mCurrentIndex + 1);
            if (nextPage != null) {
                pool.getTexture(gl, nextPage.getTextureSource(), myWidthIn(Unit.UNIT_FC), 
                    myHeightIn(Unit.UNIT_FC));
            }
        }
    }
    
    /**
     * Places the handwrite canvas over the zoomed page, with its bottom-left corner at the page's
     * lower-left edge in widget Fc. Example: widget 1 × 1.5 with no padding, page 1 × 1.414, zoom
     * 2, zero offsets gives x = 0.5 − 1 = −0.5, y = 0.75 − 1.414 = −0.664 and size 2 × 2.828.
     * During a zoom swipe the swipe amount moves it vertically, otherwise horizontally.
     */
    private void setHandwriteCanvasGeometry() {
        if (mHandwriteCanvas == null) return;
        Pair<Float, Float> pageSize = calcPageSize(mCurrentPage);
        FvFcPoint pos = null;
        float x = mPaddingLeftFc;
        float y = mPaddingBottomFc;
        if (mZoomSwipeAnimation.isOnAnimation()) {
            x = x + mOffsetX + myWidthIn(Unit.UNIT_FC) / 2.0f 
                - (mPaddingLeftFc + mPaddingRightFc) / 2.0f
                - mZoomScale * pageSize.first.floatValue() / 2.0f;
            y = y + mOffsetY + mSwipeAmount + myHeightIn(Unit.UNIT_FC) / 2.0f 
                    - (mPaddingBottomFc + mPaddingTopFc) / 2.0f
                    - mZoomScale * pageSize.second.floatValue() / 2.0f;
        } else {
            x = x + mOffsetX + mSwipeAmount + myWidthIn(Unit.UNIT_FC) / 2.0f 
                - (mPaddingLeftFc + mPaddingRightFc) / 2.0f
                - mZoomScale * pageSize.first.floatValue() / 2.0f;
            y = y + mOffsetY + myHeightIn(Unit.UNIT_FC) / 2.0f
                    - (mPaddingBottomFc + mPaddingTopFc) / 2.0f
                    - mZoomScale * pageSize.second.floatValue() / 2.0f;
        }
        pos = new FvFcPoint(x, y);
        mHandwriteCanvas.setGeometry(pos, 
            new FvFcSize(mZoomScale * pageSize.first.floatValue(), 
            mZoomScale * pageSize.second.floatValue()), Anchor.BOTTOM_LEFT);
    }

    /**
     * This method prepares a new blank handwrite canvas over the current page.
     * <br><br>
     * このメソッドで、現在のページに手書き表示するための新しい白紙のキャンバスを準備します。
     * <br>
     * 
     * @param longSideResolutionInPixel Long side resolution of the canvas (pixels)<br>作成する画像の長辺ピクセル数を指定します。
     * @return The handwrite canvas, or null if there is no current page.<br>手書きキャンバスを返します。現在のページが無い場合はnullを返します。
     */
    public FvHandWriteCanvas prepareHandwriteCanvas(int longSideResolutionInPixel) {
        return prepareHandwriteCanvas(longSideResolutionInPixel, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
    }

    /**
     * This method prepares a new blank handwrite canvas over the current page with the given blend mode.
     * <br><br>
     * このメソッドで、現在のページに手書き表示するための新しい白紙のキャンバスを準備します。
     * <br>
     * 
     * @param longSideResolutionInPixel    Long side resolution of the canvas (pixels)<br>作成する画像の長辺ピクセル数を指定します。
     * @param blendMode The mode to blend handwriting with the page.<br>手書きを表示するときの色のブレンド表示方式を指定します。
     * @return The handwrite canvas, or null if there is no current page.<br>手書きキャンバスを返します。現在のページが無い場合はnullを返します。
     */
    public FvHandWriteCanvas prepareHandwriteCanvas(int longSideResolutionInPixel, FvHandWriteCanvas.BlendMode blendMode) {
        // Without a current page, no canvas is made and null is returned.
        if (mCurrentPage == null) return null;
        // A previous canvas is detached before being replaced, so only one is ever parented to the
        // panel.
        if (mHandwriteCanvas != null) {
            mHandwriteCanvas.unsetParent();
        }
        float aspectRatio = mCurrentPage.getAspectRatio();
        // A ratio below 1 means a page wider than tall, so the width takes the long side. Example:
        // long side 2000 and ratio 1.414 give (int)(1414.4 + 0.5) = 1414 × 2000.
        if (aspectRatio < 1.0f) {
          mHandwriteCanvas = new FvHandWriteCanvas(longSideResolutionInPixel, 
              (int)(longSideResolutionInPixel * aspectRatio + 0.5f));
        } else {
          mHandwriteCanvas = new FvHandWriteCanvas((int)(longSideResolutionInPixel / aspectRatio + 0.5f), 
              longSideResolutionInPixel);
        }
        mHandwriteCanvas.setBlendMode(blendMode, true);
        mHandwriteCanvas.setParent(this);

        setHandwriteCanvasGeometry();
        return mHandwriteCanvas;
    }

    /**
     * This method prepares a new blank handwrite canvas over the current page.
     * The page showing the given image source replaces the current page once its texture is ready.
     * <br><br>
     * このメソッドで、手書き表示するための新しい白紙のキャンバスを準備します。
     * 指定したイメージのテクスチャが準備できると、そのページが現在のページの代わりに表示されます。
     * 
     * @param longSideResolutionInPixel Long side resolution of the canvas (pixels)<br>作成する画像の長辺ピクセル数を指定します。
     * @param handwriteImageSource The page image without handwriting.<br>手書きを含まないページ背景イメージを指定します。
     * @return The handwrite canvas, or null if there is no current page.<br>手書きキャンバスを返します。現在のページが無い場合はnullを返します。
     */
    public synchronized FvHandWriteCanvas prepareHandwriteCanvas(int longSideResolutionInPixel, FvAbstractImageSource handwriteImageSource) {
        return prepareHandwriteCanvas(longSideResolutionInPixel, handwriteImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION); 
    }
	 
    /**
     * This method prepares a new blank handwrite canvas over the current page with the given blend mode.
     * The page showing the given image source replaces the current page once its texture is ready.
	 * <br><br>
     * このメソッドで、手書き表示するための新しい白紙のキャンバスを準備します。
     * 指定したイメージのテクスチャが準備できると、そのページが現在のページの代わりに表示されます。
     * 
     * @param longSideResolutionInPixel Long side resolution of the canvas (pixels)<br>作成する画像の長辺ピクセル数を指定します。
     * @param handwriteImageSource The page image without handwriting.<br>手書きを含まないページ背景イメージを指定します。
     * @param blendMode The mode to blend handwriting with the page.<br>手書きを表示するときの色のブレンド表示方式を指定します。
     * @return The handwrite canvas, or null if there is no current page.<br>手書きキャンバスを返します。現在のページが無い場合はnullを返します。
     */
    public synchronized FvHandWriteCanvas prepareHandwriteCanvas(int longSideResolutionInPixel, FvAbstractImageSource handwriteImageSource, 
		FvHandWriteCanvas.BlendMode blendMode) {
        if (mCurrentPage == null) return null;
        // This page replaces the current page in onDraw only once its texture is at least as sharp
        // as the current page's.
        mNoHandwritePage = new FvPage(handwriteImageSource);
        if (mHandwriteCanvas != null) {
            mHandwriteCanvas.unsetParent();
        }
        float aspectRatio = mCurrentPage.getAspectRatio();
        if (aspectRatio < 1.0f) {
          mHandwriteCanvas = new FvHandWriteCanvas(longSideResolutionInPixel, 
              (int)(longSideResolutionInPixel * aspectRatio + 0.5f));
        } else {
          mHandwriteCanvas = new FvHandWriteCanvas((int)(longSideResolutionInPixel / aspectRatio + 0.5f), 
              longSideResolutionInPixel);
        }
        mHandwriteCanvas.setBlendMode(blendMode, true);
        mHandwriteCanvas.setParent(this);
        // Makes onDraw check the background texture's resolution on each frame until the swap
        // happens.
        mIsPreparingHandwriteCanvas = true;

        setHandwriteCanvasGeometry();
        return mHandwriteCanvas;
    }
    
    /**
     * This method prepares a handwrite canvas holding the given bitmap over the current page.
     * <br><br>
     * このメソッドで、指定したビットマップを持つ手書きキャンバスを現在のページに準備します。
     * <br>
     *
     * @param bitmap A bitmap to be set<br>セットするビットマップを指定します。
     * @return The handwrite canvas, or null if there is no current page.<br>手書きキャンバスを返します。現在のページが無い場合はnullを返します。
     * @throws IllegalStateException
     */
    public FvHandWriteCanvas prepareHandwriteCanvas( Bitmap bitmap ) throws IllegalStateException {
        return prepareHandwriteCanvas(bitmap, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
    }

    /**
     * This method prepares a handwrite canvas holding the given bitmap over the current page.
     * <br><br>
     * このメソッドで、指定したビットマップを持つ手書きキャンバスを現在のページに準備します。
     * <br>
     *
     * @param bitmap A bitmap to be set<br>セットするビットマップを指定します。
     * @param blendMode The mode to blend handwriting with the page.<br>手書きを表示するときの色のブレンド表示方式を指定します。
     * @return The handwrite canvas, or null if there is no current page.<br>手書きキャンバスを返します。現在のページが無い場合はnullを返します。
     * @throws IllegalStateException
     */
    public FvHandWriteCanvas prepareHandwriteCanvas( Bitmap bitmap, FvHandWriteCanvas.BlendMode blendMode ) throws IllegalStateException {
        if (mCurrentPage == null) return null;
        
        if (mHandwriteCanvas != null) {
            mHandwriteCanvas.unsetParent();
        }
        // The canvas size comes from the bitmap itself; the page's aspect ratio is not used.
        mHandwriteCanvas = new FvHandWriteCanvas( bitmap );
        mHandwriteCanvas.setBlendMode(blendMode, false);
        mHandwriteCanvas.setParent(this);

        setHandwriteCanvasGeometry();
        return mHandwriteCanvas;
    }
    
    /**
     * This method prepares a handwrite canvas holding the given bitmap over the current page.
     * The page showing the given image source replaces the current page once its texture is ready.
     * <br><br>
     * このメソッドで、指定したビットマップを持つ手書きキャンバスを準備します。
     * 指定したイメージのテクスチャが準備できると、そのページが現在のページの代わりに表示されます。
     * <br>
     *
     * @param bitmap A bitmap to be set<br>セットするビットマップを指定します。
     * @param handwriteImageSource The page image without handwriting.<br>手書きを含まないページ背景イメージを指定します。
     * @return The handwrite canvas, or null if there is no current page.<br>手書きキャンバスを返します。現在のページが無い場合はnullを返します。
     * @throws IllegalStateException
     */
    public synchronized FvHandWriteCanvas prepareHandwriteCanvas(Bitmap bitmap, FvAbstractImageSource handwriteImageSource) throws IllegalStateException {
        return prepareHandwriteCanvas(bitmap, handwriteImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION); 
    }

    /**
     * This method prepares a handwrite canvas holding the given bitmap over the current page.
     * The page showing the given image source replaces the current page once its texture is ready.
     * <br><br>
     * このメソッドで、指定したビットマップを持つ手書きキャンバスを準備します。
     * 指定したイメージのテクスチャが準備できると、そのページが現在のページの代わりに表示されます。
     * <br>
     *
     * @param bitmap A bitmap to be set<br>セットするビットマップを指定します。
     * @param handwriteImageSource The page image without handwriting.<br>手書きを含まないページ背景イメージを指定します。
     * @param blendMode The mode to blend handwriting with the page.<br>手書きを表示するときの色のブレンド表示方式を指定します。
     * @return The handwrite canvas, or null if there is no current page.<br>手書きキャンバスを返します。現在のページが無い場合はnullを返します。
     * @throws IllegalStateException
     */
    public synchronized FvHandWriteCanvas prepareHandwriteCanvas(Bitmap bitmap, FvAbstractImageSource handwriteImageSource, FvHandWriteCanvas.BlendMode blendMode) throws IllegalStateException {
        if (mCurrentPage == null) return null;
        mNoHandwritePage = new FvPage(handwriteImageSource);
        
        if (mHandwriteCanvas != null) {
            mHandwriteCanvas.unsetParent();
        }
        mHandwriteCanvas = new FvHandWriteCanvas( bitmap );
        // The canvas skips its own drawing until onDraw swaps in the background page and turns
        // drawing back on.
        mHandwriteCanvas.setIgnoringOnDraw(true);
        mHandwriteCanvas.setBlendMode(blendMode, false);
        mHandwriteCanvas.setParent(this);

        setHandwriteCanvasGeometry();

        mIsPreparingHandwriteCanvas = true;
        // Makes sure onDraw runs so the resolution check and swap can proceed.
        requestRender();

        return mHandwriteCanvas;
    }

    /**
     * Return current handwrite canvas that is prepared by prepareHandwriteCanvas(). If there is none, returns null.
     * <br><br>
     * このメソッドは、prepareHandwriteCanvasメソッドで準備したFvHandwriteCanvasインスタンスを取得します。
     * 準備されていない場合はnullが返ります。
     * <br>
     * 
     * @return
     * 手書き用に用意されたFvHandwriteCanvasインスタンス
     * <br>
     */
    public FvHandWriteCanvas getHandwriteCanvas() {
        return mHandwriteCanvas;
    }
    
    /**
     * This method returns handwrite bitmap currently displaying.
     * <br><br>
     * このメソッドで、表示中の手書き画像を取得します。
     * <br>
     * 
     * @return 手書き画像を返します。手書きキャンバスが無い場合はnullを返します。
     */
    public Bitmap getHandwriteBitmap() {
        if (mHandwriteCanvas == null) return null;
        // Returns null when no canvas has been prepared.
        return mHandwriteCanvas.getBitmap();
    }

    /**
     * This method returns current zoom scale.
     * <br><br>
     * このメソッドで、現在の倍率を取得します。
     * <br>
     * 
     * @return 現在の倍率を返します。（例: 1.5）
     */
    public float getZoomScale() {
        return mZoomScale;
    }

    /**
     * This method enables you to set zoom scale.
     * <br><br>
     * このメソッドで、指定したズーム率で書籍のページを拡大表示することができます。
     * 同時に、拡大率に合わせてオフセットを調整します。
     * <br>
     * 
     * @param scale                Zoom scale.<br>倍率を設定します。 
     */
    public void zoom(float scale) {
        if(mCurrentPage == null) return;
        // Any high-resolution crop was made for the old zoom, so it is dropped.
        cancelLocalWindowPreparation();
        float offsetX = mOffsetX;
        float offsetY = mOffsetY;
        // Above 1, the offsets are corrected by the excess at the new scale so the page still
        // covers the canvas. At or below 1, the axis with spare room is centered: a page
        // relatively taller than the canvas is height-fitted, so offsetX becomes 0.
        if (scale > 1.0f) {
            Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, offsetX, offsetY, scale);
            offsetX += excess.first.floatValue();
            offsetY += excess.second.floatValue();
        } else {
            if (mCurrentPage.getAspectRatio() > mCanvasAspectRatio) {
                offsetX = 0.0f;
            } else {
                offsetY = 0.0f;
            }
        }
        // Only the goal fields are set; the scaling animation is not started, so the change shows
        // at once.
        mScalingAnimation.scaleGoal = scale;
        mScalingAnimation.xGoal = offsetX;
        mScalingAnimation.yGoal = offsetY;
        mFittingEdgeAnimation.fittingEdgeScaleGoal = scale;
        mFittingEdgeAnimation.fittingEdgeXGoal = offsetX;
        mFittingEdgeAnimation.fittingEdgeYGoal = offsetY;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        // Clamped to the range 1 to the maximum, while zoom mode follows the requested value.
        // zoom(10) with a maximum of 8 shows 8 with offsets corrected for 10.
        mZoomScale = Math.min(Math.max(1.0f, scale), mMaxZoomScale);
        mIsOnZoomMode = scale > 1.0f;
        startFittingEdgeAndLimitZoomScaleIfNeeded();
        requestRender();
    }
    
    /**
     * This method fits zoom scale to content width.
     * <br><br>
     * このメソッドで、倍率をページの幅にあわせて設定します。
     * <br>
     */
    public void fitToContentWidth() {
        if(mCurrentPage == null) return;
        cancelLocalWindowPreparation();
        float scale = 1.0f;
        // Only a page relatively narrower than the canvas is height-fitted and needs scaling.
        // Example: canvas ratio 1.2 and page ratio 1.5 give width 0.8 of the canvas at zoom 1, so
        // a scale of 1.25 fills the width.
        if (mCanvasAspectRatio > mCurrentPage.getAspectRatio()) {
            scale = 1.0f;

        } else {
            scale = mCurrentPage.getAspectRatio() / mCanvasAspectRatio;
        }
        mScalingAnimation.scaleGoal = scale;
        mFittingEdgeAnimation.fittingEdgeScaleGoal = scale;
        mZoomScale = scale;
        mIsOnZoomMode = scale > 1.0f;
        startFittingEdgeAndLimitZoomScaleIfNeeded();
        requestRender();
    }
        
    /**
     * This method enables you to move page to top from center.
     * <br><br>
     * このメソッドで、現在のフレームからページを上部に移動します。
     * <br>
     */
    public void moveToTop() {
        if(mCurrentPage == null) return;
        cancelLocalWindowPreparation();
        // Sets the vertical offset to minus half of (page aspect ratio − canvas height), without
        // animation and without scaling by zoom. A ratio of 2.0 with a canvas 1.5 high gives
        // −0.25, which moves the page down and shows more of its top.
        mScalingAnimation.yGoal = -(mCurrentPage.getAspectRatio() - mCanvasHeight) / 2;
        mFittingEdgeAnimation.fittingEdgeYGoal = -(mCurrentPage.getAspectRatio() - mCanvasHeight) / 2;
        mOffsetY = -(mCurrentPage.getAspectRatio() - mCanvasHeight) / 2;
        requestRender();
    }
    
    /**
     * Runs once per frame on the GL thread. It updates animations, applies the handwrite swap and
     * any fling, copies animated values into the zoom, offset and swipe fields, then draws in
     * exactly one mode: sideways swipe, zoom swipe, growing, deleting, or normal. After that it
     * keeps the neighbors' textures requested.
     */
    @Override
    public void onDraw(GL10 gl) {
        super.onDraw(gl);
        if (mBook == null) return;

        // cancelLocalWindowPreparation may run on another thread, so the old crop textures are
        // deleted here where the GL context is current.
        if (mCurrentPageChanged) {
            synchronized (mLocalWindowLock) {
                if (mLocalWindowTexture != null && mLocalWindowTexture.first.intValue() != 0) {
                    FvGLUtils.unregisterTexture(gl, mLocalWindowTexture.first.intValue());
                }
                mLocalWindowTexture = null;
                if (mLocalWindowHandwriteTexture != null && mLocalWindowHandwriteTexture.first.intValue() != 0) {
                    FvGLUtils.unregisterTexture(gl, mLocalWindowHandwriteTexture.first.intValue());
                }
                mLocalWindowHandwriteTexture = null;
            }
            mCurrentPageChanged = false;
        }
        
        // Must run before any getProgress or isOnAnimation below, so every value read in this
        // frame comes from the same step.
        mAnimationManager.update();
        
        // Taken before the panel's own transform, for drawPageLocalWindow.
        float[] mvm = FvGLUtils.getCurrentModelViewMatrix((GL11)gl);

        synchronized (this) {
            // While the background texture's best resolution is below both its own maximum and the
            // current page's, a texture at the current page's resolution is requested and another
            // frame is scheduled. Example: current 2048, background 512 with maximum 4096 asks for
            // 2048. Otherwise the page is swapped in and the canvas drawn again. Without a canvas
            // the flag stays set.
            if (mIsPreparingHandwriteCanvas) {
                FvTexturePool texturePool = getSurfaceView().getTexturePool();
                FvAbstractImageSource source = mNoHandwritePage.getTextureSource();
                final int prevResolution = texturePool.getCurrentHighestResolution(source);
                final int currentResolution = texturePool.getCurrentHighestResolution(mCurrentPage.getTextureSource());
                if (prevResolution < source.getMaxResolution() 
                  && prevResolution < currentResolution) {
                    texturePool.getTexture(mNoHandwritePage.getTextureSource(),
                      currentResolution, currentResolution);
                    requestRender();
                } else {
                    if (mHandwriteCanvas != null) {
                        mIsPreparingHandwriteCanvas = false;
                        mCurrentPage = mNoHandwritePage;
                        mHandwriteCanvas.setIgnoringOnDraw(false);
                    }
                }
            }
        }
        // Neighbors are fetched at index ± 1 and null-checked wherever they are used. Missing
        // pages get a 0 × 0 size.
        FvPage currentPage = mCurrentPage;
        FvPage nextPage = mBook.getPage(mCurrentIndex + 1);
        FvPage prevPage = mBook.getPage(mCurrentIndex - 1);
        Pair<Float, Float> currentPageSize = (currentPage != null)
            ? calcPageSize(currentPage)
            : new Pair<Float, Float>(0.0f, 0.0f);
        Pair<Float, Float> prevPageSize = (prevPage != null)
            ? calcPageSize(prevPage)
            : new Pair<Float, Float>(0.0f, 0.0f);
        Pair<Float, Float> nextPageSize = (nextPage != null)
            ? calcPageSize(nextPage)
            : new Pair<Float, Float>(0.0f, 0.0f);

        // The calculator returns a growing distance. Only this frame's increase is split along the
        // fling direction, then applied with the same three edge rules as onScroll.
        if (mFlingInertiaCalculator != null) {
            final float newInertia = mFlingInertiaCalculator.getX();
            final float inertiaDt = newInertia - mLastInertia;
            float inertiaDx = inertiaDt * mCosInInertia;
            float inertiaDy = inertiaDt * mSinInInertia;
            Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, mOffsetX + inertiaDx, mOffsetY + inertiaDy, mZoomScale);
            if (mBounceWhileZoomInEnabled) {
                mOffsetX += inertiaDx;
                mOffsetY += inertiaDy;
            } else if (mSwipeToAdjacentWhenZoomInEnabled){
                // With adjacent swiping enabled, x stays clamped (or centered when the zoomed page
                // is narrower than the canvas) while y is left free, so the vertical overscroll
                // remains for the zoom swipe logic.
                float zoomedWidth = currentPageSize.first*mZoomScale;
                if(zoomedWidth < mCanvasWidth) {
                    mOffsetX = 0f;
                } else {
                    mOffsetX += inertiaDx + excess.first.floatValue();
                }
                mOffsetY += inertiaDy;
            } else {
                mOffsetX += inertiaDx + excess.first.floatValue();
                mOffsetY += inertiaDy + excess.second.floatValue();
            }
            mLastInertia = newInertia;
            // When the coasting stops, the page snaps back inside the canvas or a crop render
            // starts.
            if (!mFlingInertiaCalculator.inertiaRemaining()) {
                mFlingInertiaCalculator = null;
                mLastInertia = 0.0f;
                startFittingEdgeAndLimitZoomScaleIfNeeded();
            }
            setHandwriteCanvasGeometry();
            requestRender();
        }

        // Eased blend from start to goal. The adjacent preview fades from its highest value to 0
        // over the same progress.
        if (mFittingEdgeAnimation.isOnAnimation()) {
            float v = mFittingEdgeAnimation.getProgress();
            float iv = 1.0f - v;
            mOffsetX = mFittingEdgeAnimation.fittingEdgeXStart * iv
                + mFittingEdgeAnimation.fittingEdgeXGoal * v;
            mOffsetY = mFittingEdgeAnimation.fittingEdgeYStart * iv
                + mFittingEdgeAnimation.fittingEdgeYGoal * v;
            mZoomScale = mFittingEdgeAnimation.fittingEdgeScaleStart * iv
                + mFittingEdgeAnimation.fittingEdgeScaleGoal * v;
            mZoomSwipeAdjacentPageAlpha = mZoomSwipeAdjacentPageAlphaPeek * iv;
            setHandwriteCanvasGeometry();
            requestRender();
        }
        if (mSwipeAnimation.isOnAnimation()) {
            mSwipeAmount = mSwipeAnimation.swipeAmountStart
                    + mSwipeAnimation.getProgress() * (mSwipeAnimation.swipeAmountGoal
                            - mSwipeAnimation.swipeAmountStart);
            setHandwriteCanvasGeometry();
        }
        // Only the displacement from the start is stored, not start plus displacement as for the
        // sideways swipe, because onDraw and setHandwriteCanvasGeometry add it on top of the
        // current offset.
        if (mZoomSwipeAnimation.isOnAnimation()) {
            mSwipeAmount = mZoomSwipeAnimation.getProgress() * (mZoomSwipeAnimation.swipeAmountGoal
                    - mZoomSwipeAnimation.swipeAmountStart);
            setHandwriteCanvasGeometry();
        }
        // While scaling, the animation overrides any values written by the steps above.
        if (mScalingAnimation.isOnAnimation()) {
            float v = mScalingAnimation.getProgress();
            mZoomScale = mScalingAnimation.scaleStart
                + (mScalingAnimation.scaleGoal - mScalingAnimation.scaleStart)
                * v;
            mOffsetX = mScalingAnimation.xStart
                + (mScalingAnimation.xGoal - mScalingAnimation.xStart)
                * v;
            mOffsetY = mScalingAnimation.yStart
                + (mScalingAnimation.yGoal - mScalingAnimation.yStart)
                * v;
            setHandwriteCanvasGeometry();
            requestRender();
        }

        // Apply paddings, offset and zoom around the widget center.
        gl.glPushMatrix();
        gl.glTranslatef((mPaddingLeftFc - mPaddingRightFc) / 2.0f,
            (mPaddingBottomFc - mPaddingTopFc) / 2.0f, 0.0f);
        // The offset is applied before the zoom, and the zoom is applied about the widget center.
        // Offsets therefore stay in unscaled screen Fc.
        gl.glTranslatef(mOffsetX, mOffsetY, 0.0f);
        gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2.0f, myHeightIn(Unit.UNIT_FC) / 2.0f, 0.0f);
        gl.glScalef(mZoomScale, mZoomScale, 1.0f);
        gl.glTranslatef(-myWidthIn(Unit.UNIT_FC) / 2.0f, -myHeightIn(Unit.UNIT_FC) / 2.0f, 0.0f);

        // The neighbor sits one page width plus the gap away, on the side the current page is
        // moving away from. With LTR layout, dragging left makes the amount negative and the next
        // page is drawn at +1 + gap; with RTL layout the previous page is drawn there.
        if (mIsOnSwipingPage || mSwipeAnimation.isOnAnimation()) {
            gl.glPushMatrix();
            gl.glTranslatef(mSwipeAmount, 0.0f, 0.0f);
            drawPageWithBorder(gl, mCurrentPage, 1.0f);
            if (mSwipeAmount < 0.0f) {
                gl.glTranslatef(1.0f + mPageGap, 0.0f, 0.0f);
                if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                    drawPageWithBorder(gl, getNextPage(), 1.0f);
                } else {
                    drawPageWithBorder(gl, getPreviousPage(), 1.0f);
                }
            } else {
                gl.glTranslatef(-1.0f - mPageGap, 0.0f, 0.0f);
                if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                    drawPageWithBorder(gl, getPreviousPage(), 1.0f);
                } else {
                    drawPageWithBorder(gl, getNextPage(), 1.0f);
                }
            }
            gl.glPopMatrix();
            requestRender();
            
        } else if (mZoomSwipeAnimation.isOnAnimation()){
            gl.glPushMatrix();
            // The displacement is divided by the zoom because this space is already scaled. The
            // current page fades out while the previous page, placed above at half of both heights
            // plus the gap, fades in from the highest preview alpha to 1.
            if (mZoomSwipeDirection == ZoomSwipeDirection.TOP) {// Drag into top direction
                gl.glTranslatef(0.0f, (mZoomSwipeAnimation.getProgress() 
                    * (mZoomSwipeAnimation.swipeAmountGoal
                    - mZoomSwipeAnimation.swipeAmountStart)) / mZoomScale, 0.0f);
                drawPageWithBorder(gl, mCurrentPage, 1.0f - mZoomSwipeAnimation.getProgress());
                if (prevPage != null) {
                    gl.glTranslatef(0.0f, 
                            currentPageSize.second/2 + prevPageSize.second/2
                            + mPageGap/mZoomScale, 0.0f);
                    drawPageWithBorder(gl, prevPage, 
                        mZoomSwipeAdjacentPageAlphaPeek 
                        + (1.0f - mZoomSwipeAdjacentPageAlphaPeek) 
                        * mZoomSwipeAnimation.getProgress());
                }
            } else if (mZoomSwipeDirection == ZoomSwipeDirection.BOTTOM) {// Drag into bottom direction
                // Mirror of the TOP case: the next page is placed below and fades in.
                gl.glTranslatef(0.0f, (mZoomSwipeAnimation.getProgress() 
                    * (mZoomSwipeAnimation.swipeAmountGoal
                    - mZoomSwipeAnimation.swipeAmountStart)) / mZoomScale, 0.0f);
                drawPageWithBorder(gl, mCurrentPage, 1.0f - mZoomSwipeAnimation.getProgress());
                if (nextPage != null) {
                    gl.glTranslatef(0.0f, 
                            -currentPageSize.second/2 - nextPageSize.second/2 - mPageGap/mZoomScale, 
                            0.0f);
                    drawPageWithBorder(gl, nextPage, 
                            mZoomSwipeAdjacentPageAlphaPeek 
                            + (1.0f - mZoomSwipeAdjacentPageAlphaPeek) 
                            * mZoomSwipeAnimation.getProgress());
                }
            }
            gl.glPopMatrix();
            requestRender();

        } else if (mGrowingAnimation.isOnAnimation()) {
            // The current page fades out while the target grows from 0.7 to 1.0 of its size and
            // fades in. gap moves it down by half the canvas height times the lost scale: at the
            // start, zoom 0.7 gives 0.15 canvas heights.
            float v = mGrowingAnimation.getProgress();
            drawPageWithBorder(gl, mCurrentPage, 1.0f - v);
            float zoom = 0.3f * v + 0.7f;
            float gap = -(myHeightIn(Unit.UNIT_FC) - (mPaddingBottomFc + mPaddingTopFc)) / 2.0f * (1.0f - zoom);
            gl.glPushMatrix();
            gl.glTranslatef(0.0f, gap, 0.0f);
            gl.glTranslatef(0.0f, mPaddingBottomFc / 2.0f, 0.0f);
            gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2.0f, myHeightIn(Unit.UNIT_FC) / 2.0f, 0.0f);
            gl.glScalef(zoom, zoom, 1.0f);
            gl.glTranslatef(-myWidthIn(Unit.UNIT_FC) / 2.0f, -myHeightIn(Unit.UNIT_FC) / 2.0f, 0.0f);
            gl.glTranslatef(0.0f, -mPaddingBottomFc / 2.0f, 0.0f);
            drawPageWithBorder(gl, mGrowingAnimation.growingPage, v);
            gl.glPopMatrix();
            requestRender();

        } else if (mDeletingAnimation.isOnAnimation()) {
            float v = mDeletingAnimation.getProgress();
            // h is twice the table entry at v / 2 + 0.5. The new current page slides by h from the
            // right (LTR, not the last page) or from the left (last page), with both sides swapped
            // for RTL.
            float h = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get(v / 2.0f + 0.5f) * 2.0f;
            gl.glPushMatrix();
            if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                if (mDeletingAnimation.deletingLastPage) {
                    gl.glTranslatef(-h, 0.0f, 0.0f);
                } else {
                    gl.glTranslatef(h, 0.0f, 0.0f);
                }
            } else {
                if (mDeletingAnimation.deletingLastPage) {
                    gl.glTranslatef(h, 0.0f, 0.0f);
                } else {
                    gl.glTranslatef(-h, 0.0f, 0.0f);
                }
            }
            drawPageWithBorder(gl, mCurrentPage, 1.0f);
            gl.glPopMatrix();

            gl.glPushMatrix();
            // The removed page moves by (−v², v), shrinks to nothing, spins one full turn
            // clockwise about the padded widget center, and fades with its scale.
            gl.glTranslatef(-v * v, v, 0.0f);
            gl.glTranslatef((myWidthIn(Unit.UNIT_FC) + mPaddingLeftFc) / 2.0f, 
                (myHeightIn(Unit.UNIT_FC) + mPaddingBottomFc) / 2.0f, 0.0f);
            float zoom = 1.0f - v;
            gl.glScalef(zoom, zoom, 0.0f);
            gl.glRotatef(-v * 360.0f, 0.0f, 0.0f, 1.0f);
            gl.glTranslatef(-(myWidthIn(Unit.UNIT_FC) + mPaddingLeftFc) / 2.0f, 
                -(myHeightIn(Unit.UNIT_FC) + mPaddingBottomFc) / 2.0f, 0.0f);
            drawPageWithBorder(gl, mDeletingAnimation.deletingPage, zoom);
            gl.glPopMatrix();
            requestRender();

        } else {// Normal draw mode
            // Register local window images rendered by the worker thread as textures.
            synchronized (mLocalWindowLock) {
                // Uploads bitmaps from the render thread here, because textures can be created
                // only on the GL thread. The old texture is deleted first, and the bitmap
                // reference is cleared so the upload happens once.
                if (mLocalWindowImage != null) {
                    if (mLocalWindowTexture != null && mLocalWindowTexture.first.intValue() != 0) {
                       FvGLUtils.unregisterTexture(gl, mLocalWindowTexture.first.intValue());
                    }
                    mLocalWindowTexture = FvGLUtils.registerTexture(gl, mLocalWindowImage);
                    mLocalWindowImage = null;
                }
                if (mLocalWindowHandwriteImage != null) {
                    if (mLocalWindowHandwriteTexture != null && mLocalWindowHandwriteTexture.first.intValue() != 0) {
                       FvGLUtils.unregisterTexture(gl, mLocalWindowHandwriteTexture.first.intValue());
                    }
                    mLocalWindowHandwriteTexture = FvGLUtils.registerTexture(gl, mLocalWindowHandwriteImage);
                    mLocalWindowHandwriteImage = null;
                }
            }

            // Local copies are taken so the draw below sees one consistent texture pair.
            Pair<Integer, float[]> transImage = mLocalWindowTexture;
            Pair<Integer, float[]> transImageHandwrite = mLocalWindowHandwriteTexture;
            FvHandWriteCanvas.BlendMode blendModelForHandwrite = mLocalWindowHandwriteBlendMode;

            // The crop is drawn only when it belongs to the page on screen and the page is shown
            // larger than its normal texture supports.
            if (transImage != null && mCurrentIndex == mLocalWindowPageIndex
                && needHighResolutionDraw()) {
                // The normal texture is drawn first as a base, the crop is drawn over it, and the
                // border is drawn last so the crop does not cover it.
                drawPageWithoutBorder(gl, mCurrentPage, 1.0f);

                // Draw page again with high resolution texture.
                synchronized (mLocalWindowLock) {
                    drawPageLocalWindow(gl, mvm, transImage.first.intValue(), transImage.second, 1.0f);
                    
                    FvHandWriteCanvas handwriteCanvas = mHandwriteCanvas;
                    // The stored handwriting crop is shown only when no live canvas is drawing
                    // strokes, or while the live one is still waiting for its background. With
                    // multiply blending the result is src × dst + dst × (1 − srcAlpha): opaque
                    // white leaves the page unchanged and opaque black gives black.
                    if ((handwriteCanvas == null || mIsPreparingHandwriteCanvas) && transImageHandwrite != null) {
						FvGLUtils.pushBlendFunc(gl); 
                        if (blendModelForHandwrite == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) {
                            gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }
                        drawPageLocalWindow(gl, mvm, transImageHandwrite.first.intValue(), transImageHandwrite.second, 1.0f);                        
						FvGLUtils.popBlendFunc(gl);
                    }
                }

                drawPageBorder(gl, mCurrentPage, 1.0f);
            } else {
                drawPageWithBorder(gl, mCurrentPage, 1.0f);
            }

            // Adjacent page preview for vertical swiping while zoomed and not pinching.
            if (mSwipeToAdjacentWhenZoomInEnabled && !mIsOnScaling
                    && mZoomScale >= 1.001f) {
                Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, mOffsetX, mOffsetY, mZoomScale);
                float excessX = excess.first.floatValue();
                float excessY = excess.second.floatValue();
                if (!mFittingEdgeAnimation.isOnAnimation()
                        && (excessY != 0.0f || excessX != 0.0f)) {
                    // While the page is overscrolled, the preview alpha rises by 1/30 per frame,
                    // so it reaches 1 after 30 frames, and its highest value is saved for fading
                    // later.
                    mZoomSwipeAdjacentPageAlpha += 0.033333335f;
                    if (mZoomSwipeAdjacentPageAlpha > 1.0f) mZoomSwipeAdjacentPageAlpha = 1.0f;
                    mZoomSwipeAdjacentPageAlphaPeek = mZoomSwipeAdjacentPageAlpha;
                    requestRender();
                } 
                // Only vertical overscroll shows a neighbor; a mainly horizontal one shows
                // nothing.
                if (Math.abs(excessX) > Math.abs(excessY)) {
                    // Not supported while zoom swiping.
                } else {
                    // Negative excessY means the page was dragged up past its bottom edge, so the
                    // next page is drawn below it, a gap apart.
                    if (excessY < 0.0f && nextPage != null) {// Drag into bottom direction
                        gl.glTranslatef(0.0f, 
                                (-mPageGap/mZoomScale)
                                + (mCanvasHeight - currentPageSize.second)/2
                                + (mCanvasHeight - nextPageSize.second)/2
                                - (myHeightIn(Unit.UNIT_FC) + mPaddingBottomFc),
                                0.0f);
                        drawPageWithBorder(gl, nextPage, mZoomSwipeAdjacentPageAlpha);
                    } else if(excessY > 0.0f && prevPage != null) {// Drag into top direction
                        gl.glTranslatef(0.0f, 
                                (mPageGap/mZoomScale)
                                - (mCanvasHeight - currentPageSize.second)/2
                                - (mCanvasHeight - prevPageSize.second)/2
                                + (myHeightIn(Unit.UNIT_FC) + mPaddingBottomFc),
                                0.0f);
                        drawPageWithBorder(gl, prevPage, mZoomSwipeAdjacentPageAlpha);
                    }
                }
            }
        }// Draw mode
        gl.glPopMatrix();

        // Done after the pop so it does not depend on this frame's transforms.
        reserveHighResolutionTextureAroundCurrentPage(gl);
    }
    
    /**
     * Pans the zoomed page by the drag distance. Ignored when not zoomed or without a page.
     */
    @Override
    protected void onScroll(FvMotionEvent e1, FvMotionEvent e2, float distanceX, float distanceY) {
        if (mCurrentPage == null) {
            return;
        }
        if (!mIsOnZoomMode) return;

        if (mZoomSwipeAnimation.isOnAnimation()) {
            // A running zoom swipe is ended (its end handler commits the page change), and edge
            // fitting and fling coasting are stopped so the finger takes over.
            mZoomSwipeAnimation.end();
        }
        if (mFittingEdgeAnimation.isOnAnimation()) {
            mFittingEdgeAnimation.cancel();
        }
        mFlingInertiaCalculator = null;
        mLastInertia = 0.0f;
        // The excess is measured at the proposed position. Example: if the move would leave a 0.1
        // Fc gap at the left edge, excessX is −0.1 and the page is held at the edge.
        Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, 
            mOffsetX + distanceX, mOffsetY + distanceY, mZoomScale);
        // Bounce mode moves freely and leaves the snap back to scroll end.
        if (mBounceWhileZoomInEnabled) {
            mOffsetX += distanceX;
            mOffsetY += distanceY;
        } else if (mSwipeToAdjacentWhenZoomInEnabled){
            Pair<Float, Float> currentPageSize = calcPageSize(mCurrentPage);
            float zoomedWidth = currentPageSize.first * mZoomScale;
            if(zoomedWidth < mCanvasWidth) {
                mOffsetX = 0f;
            } else {
                mOffsetX += distanceX + excess.first.floatValue();
            }
            mOffsetY += distanceY;
        } else {
            mOffsetX += distanceX + excess.first.floatValue();
            mOffsetY += distanceY + excess.second.floatValue();
        }
        setHandwriteCanvasGeometry();
        requestRender();
    }
    
    /**
     * Returns how much to add to the offsets so that a page larger than the canvas covers it with
     * no gap, or a smaller page stays fully inside. It returns (0, 0) for a null page. Sizes from
     * calcPageSize are in the page's own frame, so the on-screen width and height are swapped for
     * rotations near 90° and 270°.
     */
    private Pair<Float, Float> calcExcessAmount(FvPage page, float offsetX, float offsetY, float scale) {
        if (page == null) {
            return new Pair<Float, Float>(0f, 0f);
        }

        Pair<Float, Float> pageSize = calcPageSize(page);
        float pageWidth = 0;
        float pageHeight = 0;
        float rotation = page.getContentRotation();
        if (rotation < 45) { // Up
            pageWidth = pageSize.first.floatValue();
            pageHeight = pageSize.second.floatValue();
        } else if (rotation < 135) { // Right
            pageWidth = pageSize.second.floatValue();
            pageHeight = pageSize.first.floatValue();
        } else if (rotation < 225) { // Down
            pageWidth = pageSize.first.floatValue();
            pageHeight = pageSize.second.floatValue();
        } else if (rotation < 315) { // Left
            pageWidth = pageSize.second.floatValue();
            pageHeight = pageSize.first.floatValue();
        } else { // Up
            pageWidth = pageSize.first.floatValue();
            pageHeight = pageSize.second.floatValue();
        }

        final float canvasLeft = mPaddingLeftFc;
        final float canvasRight = myWidthIn(Unit.UNIT_FC) - mPaddingRightFc;
        final float canvasBottom = mPaddingBottomFc;
        final float canvasTop = myHeightIn(Unit.UNIT_FC) - mPaddingTopFc;

        float centerX = scale * 0 + myWidthIn(Unit.UNIT_FC) / 2f;
        float centerY = scale * 0 + myHeightIn(Unit.UNIT_FC) / 2f;
        // Page center in widget Fc: widget center plus offset, shifted by half the padding
        // difference as in onDraw.
        centerX = centerX + offsetX + (mPaddingLeftFc - mPaddingRightFc) / 2f;
        centerY = centerY + offsetY + (mPaddingBottomFc - mPaddingTopFc) / 2f;
        final float pageLeft = centerX - pageWidth * scale / 2.0f;
        final float pageRight = pageLeft + pageWidth * scale;
        final float pageBottom = centerY - pageHeight * scale / 2.0f;
        final float pageTop = pageBottom + pageHeight * scale;

        final float xLongSide = canvasRight - canvasLeft;
        final float xShortSide = pageRight - pageLeft;
        final float yLongSide = canvasTop - canvasBottom;
        final float yShortSide = pageTop - pageBottom;

        float excessX = 0.0f;
        // Example for a larger page: canvas 0 to 1, width 2, center 1.2 gives left 0.2, so excess
        // −0.2 closes the gap. For a smaller page: width 0.8, center 0.7 gives right 1.1, so
        // excess −0.1.
        if (xShortSide > xLongSide) {
            if (pageLeft > canvasLeft) {
                excessX = canvasLeft - pageLeft;
            } else if (pageRight < canvasRight) {
                excessX = canvasRight - pageRight;
            }
        } else {
            if (pageRight > canvasRight) {
                excessX = canvasRight - pageRight;
            } else if (pageLeft < canvasLeft) {
                excessX = canvasLeft - pageLeft;
            }
        }
        float excessY = 0.0f;
        if (yShortSide > yLongSide) {
            if (pageBottom > canvasBottom) {
                excessY = canvasBottom - pageBottom;
            } else if (pageTop < canvasTop) {
                excessY = canvasTop - pageTop;
            }
        } else {
            if (pageTop > canvasTop) {
                excessY = canvasTop - pageTop;
            } else if (pageBottom < canvasBottom) {
                excessY = canvasBottom - pageBottom;
            }
        }

        // Values under 0.001 are zeroed, so float noise does not count as overscroll or start
        // fitting animations.
        if (Math.abs(excessX) < 0.001f) {
            excessX = 0.0f;
        }
        if (Math.abs(excessY) < 0.001f) {
            excessY = 0.0f;
        }

        return new Pair<Float, Float>(excessX, excessY);
    }
    
    /**
     * True when the zoomed page would need more than 4096 pixels in either direction. Example: a
     * width-fitted page at zoom 4 with 400 dp per Fc and density 3 gives 4 × 400 × 3 = 4800
     * pixels.
     */
    private boolean needHighResolutionDraw() {
        if (!mLocalWindowRenderingEnabled) return false; // Executable only when book panel is enabled to take high resolution image.
        FvAbstractImageSource source = mCurrentPage.getTextureSource();
        // Only document sources can be rendered in parts, so other sources never get a crop.
        if (!(source instanceof FvDocumentSource)) {
            return false;
        }
        // No crop is requested during animated geometry changes.
        if (isOnAnimatedGeometryChange()) return false;
        float density = getSurfaceView().getDensity();
        float fittedWidth = mCurrentPage.getAspectRatio() > mCanvasAspectRatio
            ? (mCanvasAspectRatio / mCurrentPage.getAspectRatio() * mZoomScale) * widthIn(Unit.UNIT_DP)
            : (1.0f * mZoomScale) * widthIn(Unit.UNIT_DP);
        float fittedHeight = mCurrentPage.getAspectRatio() > mCanvasAspectRatio
            ? (1.0f * mZoomScale) * widthIn(Unit.UNIT_DP)
            : (mCurrentPage.getAspectRatio() / mCanvasAspectRatio * mZoomScale) * widthIn(Unit.UNIT_DP);
        return fittedWidth * density > 4096.0f
             || fittedHeight * density > 4096.0f;
    }
    
    private void prepareLocalWindowImage() {
        // Take snapshots of variables.
        float zoomScale = mZoomScale;
        // Captured now and handed to the render thread. They later become the request-time values
        // that drawPageLocalWindow compares against.
        float offsetX = mOffsetX;
        float offsetY = mOffsetY;

        // Only document pages can be rendered in high resolution.
        FvAbstractImageSource source = mCurrentPage.getTextureSource();
        if (!(source instanceof FvDocumentSource)) {
            return;
        }
        final FvDocumentSource documentSource = (FvDocumentSource)source;
        FvDocumentFormat fvdf = documentSource.getDocumentFormat();
        final Pair<String, Integer> pathAndIndex = fvdf.getPdfPathAndIndex(documentSource.getPageIndex());
        String pdfPath = pathAndIndex.first;
        int indexInPdf = pathAndIndex.second.intValue();
        float pixelsPerFc = getSurfaceView().getDensity() * widthIn(Unit.UNIT_DP);
        // Calc rendering window's position and size relative to the page width.
        final Pair<Float, Float> sizeMm = fvdf.getPageSizeInMm(documentSource.getPageIndex());
        // The page ratio comes from the document's size in millimeters, not from the texture.
        final float pageRatio = sizeMm.second/sizeMm.first;
        float l = 0.0f;
        float t = 0.0f;
        float w = 0.0f;
        float h = 0.0f;
        if (mCanvasAspectRatio > pageRatio) {
            float pageWidth = mCanvasWidth * mZoomScale;
            float pageHeight = mCanvasWidth * pageRatio * mZoomScale;
            float pageOffX = offsetX;
            float pageOffY = offsetY;
            // Fractions of the page width. Example with a 1 Fc widget, no padding, width fit and
            // zoom 4: the page is 4 wide, so l = (4 − 1) / 2 / 4 = 0.375 and w = 1 / 4 = 0.25 when
            // the offset is 0. A positive offsetX moves the page right and lowers l.
            l = (pageWidth
                - myWidthIn(Unit.UNIT_FC) + mPaddingLeftFc + mPaddingRightFc)/2/pageWidth
                - pageOffX/pageWidth;
            t = (pageHeight - myHeightIn(Unit.UNIT_FC) + mPaddingTopFc + mPaddingBottomFc)/2/pageWidth
                + pageOffY/pageWidth;
            w = myWidthIn(Unit.UNIT_FC)/pageWidth;
            h = w * myHeightIn(Unit.UNIT_FC);
        } else {
            float pageWidth =  mCanvasHeight / pageRatio * mZoomScale;
            float pageHeight = mCanvasHeight * mZoomScale;
            float pageOffX = offsetX;
            float pageOffY = offsetY;
            l = (pageWidth
                - myWidthIn(Unit.UNIT_FC) + mPaddingLeftFc + mPaddingRightFc)/2/pageWidth
                - pageOffX/pageWidth;
            t = (pageHeight - myHeightIn(Unit.UNIT_FC) + mPaddingTopFc + mPaddingBottomFc)/2/pageWidth
                + pageOffY/pageWidth;
            w = myWidthIn(Unit.UNIT_FC)/pageWidth;
            h = w * myHeightIn(Unit.UNIT_FC);
        }
        // Store rendering target and size to member variable to support multi render calls.
        int longSide = Math.max(4096, Math.max(
            (int)(myWidthIn(Unit.UNIT_FC) * pixelsPerFc), (int)(myHeightIn(Unit.UNIT_FC) * pixelsPerFc)));
        // The long side is at least 4096 pixels, or the widget's larger pixel dimension if that is
        // more.
        RenderInfo renderInfo = new RenderInfo();
        renderInfo.documentFormat = fvdf;
        renderInfo.pdfPath = pdfPath;
        renderInfo.pageIndex = documentSource.getPageIndex();
        renderInfo.indexInPdf = indexInPdf;
        renderInfo.pdfRenderer = documentSource.getPdfRenderer();
        renderInfo.left = l;
        renderInfo.top = t;
        renderInfo.width = w;
        renderInfo.height = h;
        renderInfo.longSideResolution = longSide;
        // The queue is filled before any thread starts, so the render thread always finds at least
        // the newest request.
        synchronized (mNextLocalWindowRenderInfo) {
            mNextLocalWindowRenderInfo.addLast(renderInfo);
        }

        final float fzoomScale = zoomScale;
        final float foffsetX = offsetX;
        final float foffsetY = offsetY;

        final Runnable renderPage = new Runnable() {
            @Override
            public void run() {
                // Only the latest request is rendered.
                RenderInfo lastInfo;
                // Takes the newest request and clears the queue. Older ones are dropped, and a
                // request without a PDF renderer ends the run.
                synchronized (mNextLocalWindowRenderInfo) {
                    if (mNextLocalWindowRenderInfo.isEmpty()) return;
                    lastInfo = mNextLocalWindowRenderInfo.getLast();
                    mNextLocalWindowRenderInfo.clear();
                    if (lastInfo.pdfRenderer == null) return;
                }

                // Render local window image.
                Bitmap bm = lastInfo.pdfRenderer.render(lastInfo.pdfPath, lastInfo.indexInPdf,
                    lastInfo.left, lastInfo.top, lastInfo.width, lastInfo.height,
                    lastInfo.longSideResolution);
                
                // Crop handwrite image corresponding render rect.
                Pair<String, ?> handwritePathAndGeometry =
                    lastInfo.documentFormat.getHandwritePathAndGeometry(documentSource.getPageIndex());
                // The handwriting layer, if the document has one for this page, is cut to the same
                // window.
                Bitmap bmHandwrite = null;
                if (!handwritePathAndGeometry.first.isEmpty()) {
                    // Read handwrite image size only.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds reads only the image size, without decoding the pixels.
                    options.inPremultiplied = false;
                    options.inScaled = false;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(handwritePathAndGeometry.first, options);
                    int handwriteWidth = options.outWidth;
                    int handwriteHeight = options.outHeight;
                    // The render rect is relative to the page width, so scale it by the image width.
                    Rect rect = new Rect((int)(lastInfo.left * (handwriteWidth+1)),
                            (int)(lastInfo.top * (handwriteWidth+1)),
                            (int)((lastInfo.left + lastInfo.width) * (handwriteWidth+1)),
                            (int)((lastInfo.top + lastInfo.height) * (handwriteWidth+1)));
                    // Multiplied by the image width because the window is relative to the page
                    // width. Clamped to the image so the region decoder gets valid bounds; an
                    // empty result ends the run without publishing anything.
                    rect = new Rect(
                        Math.min(Math.max(0, rect.left), handwriteWidth - 1),
                        Math.min(Math.max(0, rect.top), handwriteHeight - 1),
                        Math.min(Math.max(0, rect.right), handwriteWidth - 1),
                        Math.min(Math.max(0, rect.bottom), handwriteHeight - 1));
                    if (rect.width() <= 0 || rect.height() <= 0) {
                        return;
                    }
                    // Stop rendering if any error occurred.
                    BitmapRegionDecoder decoder;
                    // If the handwriting file cannot be opened, the run ends and nothing is
                    // published, including the page crop.
                    try {
                        decoder = BitmapRegionDecoder.newInstance(handwritePathAndGeometry.first, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    bmHandwrite = decoder.decodeRegion(rect, null);
                    decoder.recycle();
                }

                synchronized (mLocalWindowLock) {
                    boolean isInterrupted = Thread.currentThread().isInterrupted();
                    if (isInterrupted) return;

                    // Set rendered area to be displayed as local window.
                    mLocalWindowImage = bm;
                    // Checked under the lock, so a render cancelled by
                    // cancelLocalWindowPreparation is dropped and never shown. On success the
                    // bitmaps and the request-time zoom and offsets are published together.
                    mLocalWindowHandwriteImage = bmHandwrite;
                    mLocalWindowHandwriteBlendMode = lastInfo.documentFormat.getBlendMode(documentSource.getPageIndex());
                    mLocalWindowPageIndex = lastInfo.pageIndex;
                    mZoomScaleWhenLocalWindowStartsPreparation = fzoomScale;
                    mOffsetXWhenLocalWindowStartsPreparation = foffsetX;
                    mOffsetYWhenLocalWindowStartsPreparation = foffsetY;
                }
                requestRender();
            }
        };
        
        // Waits for the previous render thread to finish before starting the next, so renders
        // never overlap. Waiting happens on a separate thread so the caller does not block. If
        // interrupted, the request stays queued for a later run.
        final Runnable renderPageExecuter = new Runnable() {
            @Override
            public void run() {
                try {
                    mLocalWindowRenderThread.join();
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (mLocalWindeowRenderThreadLock) {
                    mLocalWindowRenderThread = new Thread(renderPage);
                    mLocalWindowRenderThread.start();
                }
            }
        };

        // Render PDF pages asynchronously.
        new Thread(renderPageExecuter).start();
    }
    
    /**
     * Interrupts the render thread so its result is not published, drops any bitmap not yet
     * uploaded, and makes the next onDraw delete the crop textures.
     */
    private void cancelLocalWindowPreparation() {
        mLocalWindowRenderThread.interrupt();
        synchronized (mLocalWindowLock) {
            mLocalWindowImage = null; // Textures are released in onDraw().
            mCurrentPageChanged = true;
        }
    }
    
    /**
     * First case, zoom at or below 1: animate back to scale 1 and centered. Second case, above the
     * maximum: animate to the maximum and scale the offsets in proportion, e.g. zoom 10 with
     * maximum 8 turns offsetX 0.5 into 0.4. Third case, in range: animate by the current excess.
     * Animations are started through runOnUiThread after canceling a running one, so the new start
     * and goal take effect.
     */
    private void startFittingEdgeAndLimitZoomScaleIfNeeded() {
        if (mZoomScale <= 1.0f) {
            mFittingEdgeAnimation.fittingEdgeScaleStart = mZoomScale;
            mFittingEdgeAnimation.fittingEdgeScaleGoal = 1.0f;
            mFittingEdgeAnimation.fittingEdgeXStart = mOffsetX;
            mFittingEdgeAnimation.fittingEdgeXGoal = 0.0f;
            mFittingEdgeAnimation.fittingEdgeYStart = mOffsetY;
            mFittingEdgeAnimation.fittingEdgeYGoal = 0.0f;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (mFittingEdgeAnimation.isOnAnimation()) {
                        mFittingEdgeAnimation.cancel();
                    }
                    mFittingEdgeAnimation.start(FvLinkingBookPanel.this);
                }
            });
            
        } else if (mZoomScale > mMaxZoomScale) {
            mFittingEdgeAnimation.fittingEdgeScaleStart = mZoomScale;
            mFittingEdgeAnimation.fittingEdgeScaleGoal = mMaxZoomScale;
            mFittingEdgeAnimation.fittingEdgeXStart = mOffsetX;
            mFittingEdgeAnimation.fittingEdgeYStart = mOffsetY;
            mFittingEdgeAnimation.fittingEdgeXGoal = mOffsetX * mMaxZoomScale
                / mZoomScale;
            mFittingEdgeAnimation.fittingEdgeYGoal = mOffsetY * mMaxZoomScale
                    / mZoomScale;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (mFittingEdgeAnimation.isOnAnimation()) {
                        mFittingEdgeAnimation.cancel();
                    }
                    mFittingEdgeAnimation.start(FvLinkingBookPanel.this);
                }
            });
            
        } else {
            Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, mOffsetX, mOffsetY, mZoomScale);
            if (excess.first.floatValue() != 0.0f || excess.second.floatValue() != 0.0f) {
                mFittingEdgeAnimation.fittingEdgeScaleStart = mZoomScale;
                mFittingEdgeAnimation.fittingEdgeScaleGoal = mZoomScale;
                // Page width in canvas-width units at this zoom. While it is below the canvas
                // width, x is centered instead of shifted by the excess.
                float pageWidth = mCurrentPage.getAspectRatio() > mCanvasAspectRatio ? (mCanvasAspectRatio / mCurrentPage.getAspectRatio() * mZoomScale)
                  : (1.0f * mZoomScale);
                mFittingEdgeAnimation.fittingEdgeXStart = mOffsetX;
                if(pageWidth < mCanvasWidth) {
                  mFittingEdgeAnimation.fittingEdgeXGoal = 0.0f;
                } else {
                  mFittingEdgeAnimation.fittingEdgeXGoal = mOffsetX + excess.first.floatValue();
                }
                mFittingEdgeAnimation.fittingEdgeYStart = mOffsetY;
                mFittingEdgeAnimation.fittingEdgeYGoal = mOffsetY + excess.second.floatValue();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (mFittingEdgeAnimation.isOnAnimation()) {
                            mFittingEdgeAnimation.cancel();
                        }
                        mFittingEdgeAnimation.start(FvLinkingBookPanel.this);
                    }
                });
                
            } else {
                // The page is already inside its bounds and at a valid zoom, so a sharper crop is
                // requested if one is needed.
                if (needHighResolutionDraw()) {
                    prepareLocalWindowImage();
                }
            }
        }
    }
    
    /**
     * Decides whether a zoomed drag snaps back or moves to the adjacent page. With a canvas 1.5
     * high and a factor of 0.25, a vertical overscroll above 0.375 is long enough by itself. A
     * shorter, non-zero overscroll counts only within 1000 ms of the previous zoom swipe.
     */
    @Override
    protected void onScrollEnd(FvMotionEvent e1, FvMotionEvent e2) {
        if (!mIsOnZoomMode) return;

        Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, mOffsetX, mOffsetY, mZoomScale);
        float excessX = excess.first.floatValue();
        float excessY = excess.second.floatValue();
        boolean isFrequent = SystemClock.elapsedRealtime() - mLastZoomSwipeTime < 1000;
        boolean largeExcessExists = Math.max(Math.abs(excessX), Math.abs(excessY)) > 0.001f;
        boolean isLongDrag = Math.abs(excessX) > mCanvasWidth * SWIPE_WHILE_ZOOM_THRESHOLD_FACTOR
                || Math.abs(excessY) > mCanvasHeight * SWIPE_WHILE_ZOOM_THRESHOLD_FACTOR;
        // Snaps back when not really zoomed, or when the overscroll is neither long nor a recent
        // repeat.
        if (mZoomScale <= 1.001f || 
                (!isFrequent || !largeExcessExists) && !isLongDrag) {
            startFittingEdgeAndLimitZoomScaleIfNeeded();
        } else {
            boolean needHorizontalHandling = Math.abs(excessX) > Math.abs(excessY);
            
            FvPage currentPage = mCurrentPage;
            FvPage nextPage = mBook.getPage(mCurrentIndex + 1);
            FvPage prevPage = mBook.getPage(mCurrentIndex - 1);
            Pair<Float, Float> currentPageSize = (currentPage != null)
                ? calcPageSize(currentPage)
                : new Pair<Float, Float>(0.0f, 0.0f);
            float currentZoomedHeight = currentPageSize.second * mZoomScale;
            if (needHorizontalHandling) {
                // Not supported while zoom swiping.
                startFittingEdgeAndLimitZoomScaleIfNeeded();
                // Horizontal overscroll does not lead to another page while zoomed; it only snaps
                // back.
                return;
            } else {
                mZoomSwipeAnimation.swipeAmountStart = mOffsetY;
                // An overscroll of at least a full canvas height switches pages at once, without
                // animation, then fits the edges.
                if (Math.abs(excessY) >= mCanvasHeight) {
                    synchronized (mCurrentIndexLock) {
                        if (excessY < 0.0f && mCurrentIndex < mBook.getPageCount() - 1) {// Drag into bottom direction
                            cancelLocalWindowPreparation();
                            mPreviousIndex = mCurrentIndex;
                            mCurrentIndex++;
                            mCurrentPage = mBook.getPage(mCurrentIndex);
                            Pair<Float, Float> currentPageSizeNew = calcPageSize(mCurrentPage);
                            float currentZoomedHeightNew = currentPageSizeNew.second * mZoomScale;
                            // Keeps the new page where it appears on screen: its center is placed
                            // below the old center by half of each zoomed height plus the gap.
                            // Example: offset 2.0 with both heights 2.828 and gap 0.02 gives 2.0 −
                            // 1.414 − 0.02 − 1.414 = −0.848.
                            mOffsetY = mOffsetY - currentZoomedHeight/2 - mPageGap
                                - currentZoomedHeightNew/2;
                        } else if (excessY > 0.0f && mCurrentIndex > 0) {// Drag into top direction
                            cancelLocalWindowPreparation();
                            mPreviousIndex = mCurrentIndex;
                            mCurrentIndex--;
                            mCurrentPage = mBook.getPage(mCurrentIndex);
                            Pair<Float, Float> currentPageSizeNew = calcPageSize(mCurrentPage);
                            float currentZoomedHeightNew = currentPageSizeNew.second * mZoomScale;
                            mOffsetY = -(-mOffsetY - currentZoomedHeight/2 - mPageGap
                                - currentZoomedHeightNew/2);
                        }
                    }
                    startFittingEdgeAndLimitZoomScaleIfNeeded();
                    return;

                } else {
                    if (excessY < 0.0f && nextPage != null) {// Drag into bottom direction
                        // Moves the page by half the canvas plus half the zoomed page plus the
                        // gap, e.g. 0.75 + 1.414 + 0.02 = 2.184, over 500 ms. The index changes
                        // when the animation ends.
                        mZoomSwipeAnimation.swipeAmountGoal =
                                mCanvasHeight/2 + currentZoomedHeight/2 + mPageGap;
                        mZoomSwipeDirection = ZoomSwipeDirection.BOTTOM;
                        mBook.setGazePositionX((float)(mCurrentIndex+1) / (float)mBook.getPageCount(), true);
                    } else if (excessY > 0.0f && prevPage != null) {// Drag into top direction
                        mZoomSwipeAnimation.swipeAmountGoal =
                                -(mCanvasHeight/2 + currentZoomedHeight/2 + mPageGap);
                        mZoomSwipeDirection = ZoomSwipeDirection.TOP;
                        mBook.setGazePositionX((float)(mCurrentIndex-1) / (float)mBook.getPageCount(), true);
                    } else {
                        startFittingEdgeAndLimitZoomScaleIfNeeded();
                        return;
                    }
                    mZoomSwipeAnimation.setDuration(500);
                    mZoomSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
                    mZoomSwipeAnimation.start(this);
                }
            }
        }
        requestRender();
    }
    
    /**
     * After a zoomed fling, either starts a zoom swipe (when overscrolled, adjacent swiping is
     * enabled and the fling is mainly vertical) or starts inertial coasting. Nothing happens while
     * the edge fitting animation runs.
     */
    @Override
    protected void onScrollEndFling(FvMotionEvent e1, FvMotionEvent e2, float velocityX, float velocityY) {
        if (mIsOnZoomMode && !mFittingEdgeAnimation.isOnAnimation()) {
            Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, mOffsetX, mOffsetY, mZoomScale);
            float excessY = excess.second.floatValue();
            float excessX = excess.first.floatValue();
            boolean needInertia = true;
            if ((excessX != 0.0f || excessY != 0.0f) && mSwipeToAdjacentWhenZoomInEnabled) {
                boolean needHorizontalHandling = Math.abs(velocityX) > Math.abs(velocityY);
                
                FvPage currentPage = mCurrentPage;
                FvPage nextPage = mBook.getPage(mCurrentIndex + 1);
                FvPage prevPage = mBook.getPage(mCurrentIndex - 1);
                Pair<Float, Float> currentPageSize = (currentPage != null)
                    ? calcPageSize(currentPage)
                    : new Pair<Float, Float>(0.0f, 0.0f);
                float currentZoomedHeight = currentPageSize.second * mZoomScale;
                if (!needHorizontalHandling) {
                    synchronized (mCurrentIndexLock) {
                        if (mZoomScale > 1.001f && excessY < 0.0f && nextPage != null) { // Drag into bottom direction
                            // A page is switched at once only when the overscroll is beyond a full
                            // canvas height; the zoom swipe then runs from there.
                            if(excessY < -mCanvasHeight) {
                                cancelLocalWindowPreparation();
                                mPreviousIndex = mCurrentIndex;
                                mCurrentIndex++;
                                mCurrentPage = mBook.getPage(mCurrentIndex);
                                Pair<Float, Float> currentPageSizeNew = calcPageSize(mCurrentPage);
                                float currentZoomedHeightNew = currentPageSizeNew.second * mZoomScale;
                                mOffsetY = mOffsetY - currentZoomedHeight/2 - mPageGap
                                    - currentZoomedHeightNew/2;
                            }
                            mZoomSwipeAnimation.swipeAmountStart = mOffsetY;
                            mZoomSwipeAnimation.swipeAmountGoal =
                                    mCanvasHeight/2 + currentZoomedHeight/2 + mPageGap;
                            mZoomSwipeDirection = ZoomSwipeDirection.BOTTOM;
                            mBook.setGazePositionX((float)(mCurrentIndex+1) / (float)mBook.getPageCount(), true);
                            needInertia = false;
                        } else if (mZoomScale > 1.001f && excessY > 0.0f && prevPage != null) { // Drag into top direction
                            if(excessY > mCanvasHeight) {
                                cancelLocalWindowPreparation();
                                mPreviousIndex = mCurrentIndex;
                                mCurrentIndex--;
                                mCurrentPage = mBook.getPage(mCurrentIndex);
                                Pair<Float, Float> currentPageSizeNew = calcPageSize(mCurrentPage);
                                float currentZoomedHeightNew = currentPageSizeNew.second * mZoomScale;
                                mOffsetY = -(-mOffsetY - currentZoomedHeight/2 - mPageGap
                                    - currentZoomedHeightNew/2);
                            }
                            mZoomSwipeAnimation.swipeAmountStart = mOffsetY;
                            mZoomSwipeAnimation.swipeAmountGoal =
                                    -(mCanvasHeight/2 + currentZoomedHeight/2 + mPageGap);
                            mZoomSwipeDirection = ZoomSwipeDirection.TOP;
                            mBook.setGazePositionX((float)(mCurrentIndex-1) / (float)mBook.getPageCount(), true);
                            needInertia = false;
                        }
                    }
                }
                if (!needInertia) {
                    // Eases out to follow the fling's speed. No duration is set, so the animation
                    // uses the one last given to it.
                    mZoomSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
                    mZoomSwipeAnimation.start(this);
                }
            }
            if (needInertia) {
                // Example: velocity (3, 4) gives a magnitude of 5 and direction cosine 0.6 and
                // sine 0.8.
                float velocity = (float)Math.sqrt(velocityX * velocityX + velocityY * velocityY);
                mFlingInertiaCalculator = new FvFlingInertiaCalculator(velocity, 1000L);
                mLastInertia = mFlingInertiaCalculator.getX();
                mCosInInertia = velocityX / velocity;
                mSinInInertia = velocityY / velocity;
                requestRender();
            }
        }
    }
    
    /**
     * Accumulates sideways drag into the swipe amount, in Fc. It is ignored while a swipe
     * animation runs.
     */
    @Override
    protected void onScrollHorizontal(FvMotionEvent e1, FvMotionEvent e2, float distanceX) {
        if (mBook == null) return;
        if (mSwipeAnimation.isOnAnimation()) return;

        if (!mBounceAtStartEndEnabled) {
            if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                // Without bounce, dragging past the ends is blocked. In LTR, a positive distance
                // reveals the previous page, so it is blocked at index 0 and a negative one at the
                // last page; RTL swaps them.
                if ((distanceX > 0 && mCurrentIndex <= 0)
                        || (distanceX < 0 && mCurrentIndex >= mBook.getPageCount() - 1)) {
                    return;
                }
            } else {
                if ((distanceX < 0 && mCurrentIndex <= 0)
                        || (distanceX > 0 && mCurrentIndex >= mBook.getPageCount() - 1)) {
                    return;
                }
            }
        }
        // Only allowed while the zoom is roughly 1 (0.8 to 1.2) or zoom mode is off; the zoom is
        // then reset to 1 and the vertical offset to 0.
        if (mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) return;
        mIsOnZoomMode = false;
        mZoomScale = 1.0f;
        mOffsetY = 0.0f;

        mIsOnSwipingPage = true;
        mSwipeAmount += distanceX;
        setHandwriteCanvasGeometry();
        requestRender();
    }

    /**
     * direction > 0 animates the content left by one page plus the gap, showing index + 1 in LTR
     * or index − 1 in RTL; direction < 0 is the mirror case. When no page exists that way, or the
     * direction is 0, the goal is 0 and the page springs back. doBounceIfFailed only picks
     * eased-both or smooth-end easing.
     */
    private void swipe(int direction, long duration, boolean doBounceIfFailed) {
        if (direction == 0) {// Doesn't move
            mSwipeAnimation.swipeAmountGoal = 0.0f;
        } else if (direction > 0) {// To next page
            synchronized(mBook) {
                if ((mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR
                  && mCurrentIndex < mBook.getPageCount()-1)
                  || (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.RTL
                  && mCurrentIndex > 0)) {// The book doesn't end.
                    mSwipeAnimation.swipeAmountGoal = -1.0f - mPageGap;
                    if(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                        mBook.setGazePositionX((float)(mCurrentIndex+1) / (float)mBook.getPageCount(), true);
                    } else {
                        mBook.setGazePositionX((float)(mCurrentIndex-1) / (float)mBook.getPageCount(), true);
                    }
                } else {
                    mSwipeAnimation.swipeAmountGoal = 0.0f;
                }
            }
        } else {// To previous page
            if ((mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.RTL
              && mCurrentIndex < mBook.getPageCount() - 1)
              || (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR
              && mCurrentIndex > 0)) {// Book doesn't begin.
                mSwipeAnimation.swipeAmountGoal = 1.0f+mPageGap;
                if(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                    mBook.setGazePositionX((float)(mCurrentIndex-1) / (float)mBook.getPageCount(), true);
                } else {
                    mBook.setGazePositionX((float)(mCurrentIndex+1) / (float)mBook.getPageCount(), true);
                }
            } else {
                mSwipeAnimation.swipeAmountGoal = 0.0f;
            }
        }
        
        if (doBounceIfFailed) {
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
        if (mSwipeAnimation.isOnAnimation()) return;
        if (mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) return;
        mIsOnZoomMode = false;
        mZoomScale = 1.0f;
        mOffsetY = 0.0f;

        // Commits when dragged more than half a page, e.g. +0.6 goes to the page on the left over
        // 300 ms.
        if (mSwipeAmount > 0.5f) {
            swipe(-1, 300, true);
        } else if (mSwipeAmount < -0.5f) {
            swipe(1, 300, true);
        } else {
            swipe(0, 300, true);
        }
        mIsOnSwipingPage = false;
        requestRender();
    }
    
    @Override
    protected void onScrollHorizontalEndFling(FvMotionEvent e1,
            FvMotionEvent e2, float velocityX) {
        if (mSwipeAnimation.isOnAnimation()) return;
        if (mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) return;
        mIsOnZoomMode = false;
        mZoomScale = 1.0f;
        mOffsetY = 0.0f;

        // A fling commits only when the last finger movement has the same sign as the swipe
        // amount, and animates over 100 ms.
        if (mSwipeAmount > 0.0f && e2.getPreviousXInPixel() < e2.getXInPixel()) {
            swipe(-1, 100, false);
        } else if (mSwipeAmount < 0.0f && e2.getPreviousXInPixel() > e2.getXInPixel()) {
            swipe(1, 100, false);
        } else {
            swipe(0, 100, false);
        }
        mIsOnSwipingPage = false;
        requestRender();
    }

    @Override
    protected void onScaleBegin(FvMotionEvent e) {
        // Clears the preview alpha so the neighbor page does not show during or right after the
        // pinch.
        mIsOnZoomMode = true;
        mIsOnScaling = true;
        mZoomSwipeAdjacentPageAlpha = 0.0f;
        mZoomSwipeAdjacentPageAlphaPeek = 0.0f;
    }
    
    @Override
    protected void onScale(FvMotionEvent e) {
        if (!mIsOnZoomMode) return;
        // Keeps the point under the fingers fixed: offset' = offset × s − f × (s − 1), with f the
        // focus relative to the widget center. Example: offset 0, focus 0.2 right of center and s
        // = 1.1 give −0.02.
        mZoomScale *= e.getScaleFactor();
        float scaleFactor = e.getScaleFactor();
        float scaleFocusX = e.getScaleFocusXInFc(this);
        float scaleFocusY = e.getScaleFocusYInFc(this);
        float sFX = scaleFocusX - myWidthIn(Unit.UNIT_FC) / 2f;
        float sFY = scaleFocusY - myHeightIn(Unit.UNIT_FC) / 2f;
        // x stays centered while a height-fitted page, at this zoom, is still narrower than the
        // canvas.
        if (mCurrentPage.getAspectRatio() > mCanvasAspectRatio
            && (mCanvasHeight/mCurrentPage.getAspectRatio() * mZoomScale < mCanvasWidth)) {
            mOffsetX = 0.0f;
        } else {
            mOffsetX = mOffsetX * scaleFactor 
                + (-sFX * (scaleFactor - 1.0f));
        }
        mOffsetY = mOffsetY * scaleFactor 
            + (-sFY * (scaleFactor - 1.0f));
        setHandwriteCanvasGeometry();
        requestRender();
    }
    
    @Override
    protected void onScaleEnd(FvMotionEvent e) {
        mIsOnScaling = false;
        // Snaps back the zoom and edges after the pinch, and starts a crop render once at rest.
        startFittingEdgeAndLimitZoomScaleIfNeeded();
        requestRender();
    }
    
    @Override
    protected void onDoubleTap(FvMotionEvent e) {
        // A running zoom animation is canceled; its cancel handler keeps the scale reached so far
        // as the new start.
        if (mScalingAnimation.isOnAnimation()) {
            mScalingAnimation.cancel();
        }
        // Zoomed at or below the double-tap scale: animate back to 1, centered. Otherwise animate
        // to the double-tap scale, centering the tapped point.
        if (mIsOnZoomMode && mZoomScale <= mDoubleTapZoomScale + 0.001f) {
            mScalingAnimation.scaleStart = mZoomScale;
            mScalingAnimation.scaleGoal = 1.0f;
            mScalingAnimation.xStart = mOffsetX;
            mScalingAnimation.yStart = mOffsetY;
            mScalingAnimation.xGoal = 0.0f;
            mScalingAnimation.yGoal = 0.0f;
        } else {
            mIsOnZoomMode = true;
            mScalingAnimation.scaleStart = mZoomScale;
            mScalingAnimation.scaleGoal = mDoubleTapZoomScale;
            mScalingAnimation.xStart = mOffsetX;
            mScalingAnimation.yStart = mOffsetY;
            // Example: canvas 1 wide, no padding, tap at x 0.7, scale 2 gives 2 × (0.5 − 0.7) =
            // −0.4. The tapped point then lands at 0.5 − 0.4 + 2 × 0.2 = 0.5, the center.
            mScalingAnimation.xGoal = mDoubleTapZoomScale
                * (mCanvasWidth / 2f - e.getXInFc(this) + mPaddingLeftFc);
            // When zooming out from above the double-tap scale, y keeps its position in proportion
            // rather than following the tap.
            if (mZoomScale > mDoubleTapZoomScale + 0.001f) {
                mScalingAnimation.yGoal = mOffsetY * mZoomScale / mDoubleTapZoomScale;
            } else {
                mScalingAnimation.yGoal = mDoubleTapZoomScale
                    * (mCanvasHeight / 2f - e.getYInFc(this) + mPaddingBottomFc);
            }
            
            // Goals are corrected at the target scale so the animation ends with the page filling
            // the canvas.
            Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, 
                mScalingAnimation.xGoal, mScalingAnimation.yGoal, mScalingAnimation.scaleGoal);
            if (mCurrentPage.getAspectRatio() > mCanvasAspectRatio
                && (mCanvasHeight/mCurrentPage.getAspectRatio() * mScalingAnimation.scaleGoal < mCanvasWidth)) {
                mScalingAnimation.xGoal = 0.0f;
            } else {
                mScalingAnimation.xGoal += excess.first.floatValue();
            }
            mScalingAnimation.yGoal += excess.second.floatValue();
        }
        mScalingAnimation.start(this);
        requestRender();
    }
    
    @Override
    protected void onDown(FvMotionEvent e) {
        super.onDown(e);
        // Any touch ends every registered animation, so gestures always start from a settled
        // state.
        mAnimationManager.endAllAnimations();
    }

    @Override
    protected synchronized void onGeometryChanged() {
        // Order matters: padding in Fc depends on the new size, canvas size depends on the
        // padding, and the handwrite canvas and edge fitting depend on the canvas size.
        cancelLocalWindowPreparation();
        updatePaddingFc();
        updateCanvasGeometry();
        setHandwriteCanvasGeometry();
        startFittingEdgeAndLimitZoomScaleIfNeeded();
    }
    
    /**
     * This method sets current page index.
     * <br><br>
     * このメソッドで、書籍のページインデックスを指定します。
     * アニメーションを伴うページ移動が行われます。
     * <br>
     *
     * @param i                    表示したいページの位置を指定します。
     */
    public void setCurrentPageIndex(int i) {
        // Animated by default.
        setCurrentPageIndex(i, true);
    }

    /**
     * This method sets current page index with or without animation.
     * <br><br>
     * このメソッドで、書籍のページインデックスを指定して、アニメーションを行うかどうかを選ぶことができます。
     * <br>
     *
     * @param i                    表示したいページの位置を指定します。
     * @param animation            trueでアニメーション表示あり、falseでアニメーション表示なし
     */
    public void setCurrentPageIndex(int i, boolean animation) {
        // Without a book the call has no effect.
        if (mBook == null) return;
        
        if (i != mCurrentIndex) {
            // A crop made for another page must not be shown, so it is dropped before the index
            // moves.
            cancelLocalWindowPreparation();
        }
        
        synchronized (mCurrentIndexLock) {
            if (!animation) {
                // Out-of-range indices are ignored. Otherwise any swipe or grow is canceled, the
                // index and gaze jump at once, the handwrite canvas is dropped if the page
                // changed, and the listener runs on the calling thread.
                if (i >= 0 && i < mBook.getPageCount()) {
                    mSwipeAnimation.cancel();
                    mGrowingAnimation.cancel();
                    mPreviousIndex = mCurrentIndex;
                    mCurrentIndex = i;
                    mCurrentPage = mBook.getPage(i);
                    mBook.setGazePositionX((float)mCurrentIndex / (float)mBook.getPageCount(), false);
                    if (mPreviousIndex != mCurrentIndex) {
                        if (mHandwriteCanvas != null) {
                            mHandwriteCanvas.unsetParent();
                            mHandwriteCanvas = null;
                        }
                    }
                    if (mOnCurrentPageChangedListener != null) {
                        mOnCurrentPageChangedListener.onCurrentPageChanged(mPreviousIndex, mCurrentIndex);
                    }
                    startFittingEdgeAndLimitZoomScaleIfNeeded();
                }

            } else if (i == mCurrentIndex - 1) {
                if (!mSwipeAnimation.isOnAnimation()) {
                    swipe(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR ? -1 : 1, 300, true);
                }
            } else if (i == mCurrentIndex) {
                if (mOnCurrentPageChangedListener != null) {
                    mOnCurrentPageChangedListener.onCurrentPageChanged(mCurrentIndex, mCurrentIndex);
                }
                
            } else if (i == mCurrentIndex + 1) {
                if (!mSwipeAnimation.isOnAnimation()) {
                    swipe(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR ? 1 : -1, 300, true);
                }

            } else {
                growPanel(i, 100);
            }
        }
    }
    
    /**
     * This method sets the page layout direction.
     * <br><br>
     * このメソッドで、ページの並ぶ方向を指定します。
     * <br><br>
     * 
     * @param direction
     * PageLayoutDirection.LTR あるいは PageLayoutDirection.RTL
     */
    public void setPageLayoutDirection(FvBook.PageLayoutDirection direction) {
        if (mBook == null) return;
     
        mBook.setPageLayoutDirection(direction);
        // Redrawing at the same index fires the listener with previous equal to current, then the
        // gaze is animated to the same position.
        setCurrentPageIndex(mCurrentIndex);
        mBook.setGazePositionX((float)mCurrentIndex / (float)mBook.getPageCount(), true);
    }

    @Override
    public void onPageTap(FvBook book, FvPage page, int tappingPageIndex,
            FvMotionEvent e) {
        // Taps during a swipe or grow are ignored and not passed on.
        if (mSwipeAnimation.isOnAnimation()
            || mGrowingAnimation.isOnAnimation()) {
            return;
        }
        // Moves to the tapped page with animation before the client's listener runs.
        setCurrentPageIndex(tappingPageIndex);
        if (mPageTapListener != null) {
            mPageTapListener.onPageTap(book, page, tappingPageIndex, e);
        }
    }
    
    @Override
    public void onPageRemoved(FvBook book, FvPage page, int indexRemovedTo) {
        mDeletingAnimation.deletingPage = page;
        synchronized (mCurrentIndexLock) {
            mPreviousIndex = mCurrentIndex;
            if (mCurrentIndex > indexRemovedTo) {
                mCurrentIndex--;
            }
            if (mCurrentIndex > mBook.getPageCount() - 1) {
                mCurrentIndex = mBook.getPageCount() - 1;
                mDeletingAnimation.deletingLastPage = true;
            } else {
                mDeletingAnimation.deletingLastPage = false;
            }
            mCurrentPage = mBook.getPage(mCurrentIndex);
            if (mHandwriteCanvas != null) {
                mHandwriteCanvas.unsetParent();
                mHandwriteCanvas = null;
            }
            if (mOnCurrentPageChangedListener != null) {
                mOnCurrentPageChangedListener.onCurrentPageChanged(mPreviousIndex, mCurrentIndex);
            }
        }
        mBook.setGazePositionX((float)mCurrentIndex / (float)mBook.getPageCount(), true);
        if (mPageListChangedListener != null) {
            mPageListChangedListener.onPageRemoved(book, page, indexRemovedTo);
        }
        // The deleting animation plays only when the removed page was the one on screen.
        if (mPreviousIndex == indexRemovedTo) {
            mDeletingAnimation.start(this);
        }
        requestRender();
    }
    
    @Override
    public void onPageAdded(FvBook book, FvPage page, int indexAddedTo) {
        synchronized (mCurrentIndexLock) {
            // First page added to an empty panel: grow it in as page 0.
            if (mCurrentIndex < 0) {
                growPanel(0, 100);
            } else {
                mPreviousIndex = mCurrentIndex;
                // An insert at or before the current index shifts it up so the same page stays
                // current, e.g. current 2 with an insert at 2 gives 3. mCurrentPage is not
                // changed.
                if (indexAddedTo <= mCurrentIndex) {
                    mCurrentIndex++;
                }
                if (mOnCurrentPageChangedListener != null) {
                    mOnCurrentPageChangedListener.onCurrentPageChanged(mPreviousIndex, mCurrentIndex);
                }
            }
        }
        if (mPageListChangedListener != null) {
            mPageListChangedListener.onPageAdded(book, page, indexAddedTo);
        }
    }

    @Override
    public void onPageSwapFixed(FvBook book, FvPage page, int fixedPageIndex) {
        // If the fixed page is not the one shown, grow to it over 500 ms; otherwise the shown page
        // only moved, so the index is updated in place.
        if (page != mCurrentPage) {
            growPanel(fixedPageIndex, 500);
        } else {
            synchronized (mCurrentIndexLock) {
                mCurrentIndex = fixedPageIndex;
            }
        }
        if (mPageSwapFixedListener != null) {
            mPageSwapFixedListener.onPageSwapFixed(book, page, fixedPageIndex);
        }
    }
    
    @Override
    protected void onDetachedFromGL(GL10 gl, boolean isInOnPause) {
        // In both cases any bitmaps waiting for upload are dropped.
        super.onDetachedFromGL(gl, isInOnPause);
        synchronized (mLocalWindowLock) {
            if (isInOnPause) {
                // On pause, only drop the references without unregistering the textures.
                mLocalWindowTexture = null;
                mLocalWindowHandwriteTexture = null;
            } else {
                if (mLocalWindowTexture != null) {
                    FvGLUtils.unregisterTexture(gl, mLocalWindowTexture.first.intValue());
                }
                mLocalWindowTexture = null;
                if (mLocalWindowHandwriteTexture != null) {
                    FvGLUtils.unregisterTexture(gl, mLocalWindowHandwriteTexture.first.intValue());
                }
                mLocalWindowHandwriteTexture = null;
            }
            mLocalWindowImage = null;
            mLocalWindowHandwriteImage = null;
        }
    }

    /**
     * Shared by both swipe animations. At the end it commits the page change, fitted to the book's
     * bounds, drops the handwrite canvas, places a zoom-swiped page at its near edge, and notifies
     * on the UI thread.
     */
    private FvAnimation.OnAnimationStatusChangedListener 
        mSwipeAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
            if (animation == mZoomSwipeAnimation) {
                // Records when the zoom swipe started, for the 1000 ms repeat rule in onScrollEnd.
                mLastZoomSwipeTime = SystemClock.elapsedRealtime();
            }
        }
        @Override
        public void onAnimationEnded(FvAnimation animation) {
            if (!(animation instanceof SwipeAnimation)) return;
            SwipeAnimation swipeAnimation = (SwipeAnimation)animation;
            
            // Cleared so the next frame draws the new current page at rest.
            mSwipeAmount = 0.0f;
            synchronized (mCurrentIndexLock) {
                if (swipeAnimation == mSwipeAnimation) {
                    // A positive goal moved the content right, showing the page on the left: index
                    // − 1 in LTR and + 1 in RTL. A zero goal was a spring back, so it only fits
                    // the edges and skips the listener.
                    if (swipeAnimation.swipeAmountGoal > 0.0f) {
                        mPreviousIndex = mCurrentIndex;
                        if(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                            mCurrentIndex--;
                        } else {
                            mCurrentIndex++;
                        }
                    } else if (swipeAnimation.swipeAmountGoal < 0.0f) {
                        mPreviousIndex = mCurrentIndex;
                        if(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                            mCurrentIndex++;
                        } else {
                            mCurrentIndex--;
                        }
                    } else {
                        startFittingEdgeAndLimitZoomScaleIfNeeded();
                        return;
                    }
                } else if (swipeAnimation == mZoomSwipeAnimation){
                    mPreviousIndex = mCurrentIndex;
                    if (mZoomSwipeDirection == ZoomSwipeDirection.TOP) {
                        mCurrentIndex--;
                    } else {
                        mCurrentIndex++;
                    }
                    mZoomSwipeAdjacentPageAlpha = 0.0f;
                    mZoomSwipeAdjacentPageAlphaPeek = 0.0f;
                } else {
                    return;
                }
                
                synchronized (mBook) {
                    // Clamps the index into the book in case pages changed during the animation.
                    if (mCurrentIndex < 0 && !mBook.isEmpty()) {
                        mPreviousIndex = mCurrentIndex;
                        mCurrentIndex = 0;
                    }
                    if (mCurrentIndex >= mBook.getPageCount()) {
                        mPreviousIndex = mCurrentIndex;
                        mCurrentIndex = mBook.getPageCount() - 1;
                    }
                    mCurrentPage = mBook.getPage(mCurrentIndex);
                    synchronized (this) {
                        final FvHandWriteCanvas handwriteCanvas = mHandwriteCanvas;
                        mHandwriteCanvas = null;
                        if (handwriteCanvas != null) {
                            mIsPreparingHandwriteCanvas = false;
                            // Detaching is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handwriteCanvas.unsetParent();
                                }
                            });
                        }
                    }
    
                    if (swipeAnimation == mZoomSwipeAnimation) {
                        Pair<Float, Float> currentPageSize = (mCurrentPage != null)
                                ? calcPageSize(mCurrentPage)
                                : new Pair<Float, Float>(0.0f, 0.0f);
                        float currentZoomedHeight = currentPageSize.second * mZoomScale;
                        // The new page keeps its zoom and shows the edge nearest the old page.
                        // Coming from below (TOP), a positive offset of half the zoomed height
                        // minus half the canvas shows its bottom; going down (BOTTOM) shows its
                        // top. Example: 2.828 high in a 1.5 canvas gives ±0.664.
                        float newOffset = currentZoomedHeight/2 - mCanvasHeight/2;
                        if(mZoomSwipeDirection == ZoomSwipeDirection.TOP){
                            mOffsetY = newOffset;
                        } else if(mZoomSwipeDirection == ZoomSwipeDirection.BOTTOM){
                            mOffsetY = -newOffset;
                        }
                    }
                    startFittingEdgeAndLimitZoomScaleIfNeeded();
                    final OnCurrentPageChangedListener listener = mOnCurrentPageChangedListener;
                    final int finalPreviousIndex = mPreviousIndex;
                    final int finalCurrentIndex = mCurrentIndex;
                    // Posted to the UI thread, and only when the page actually changed.
                    if (swipeAnimation.swipeAmountGoal != 0 && listener != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCurrentPageChanged(finalPreviousIndex, finalCurrentIndex);
                            }
                        });
                    }
                }
            }
        }
        
        @Override
        public void onAnimationCanceled(FvAnimation animation, float progress) {
            // Any canceled swipe stops a pending handwrite background swap.
            synchronized (this) {
                mIsPreparingHandwriteCanvas = false;
            }
            if (!(animation instanceof SwipeAnimation)) return;
            SwipeAnimation swipeAnimation = (SwipeAnimation)animation;
            // A canceled zoom swipe still moves the index one page in its direction and leaves the
            // preview fully opaque.
            if (swipeAnimation == mZoomSwipeAnimation) {
                synchronized (mCurrentIndexLock) {
                    mPreviousIndex = mCurrentIndex;
                    if (mZoomSwipeDirection == ZoomSwipeDirection.TOP) {
                        mCurrentIndex--;
                    } else {
                        mCurrentIndex++;
                    }
                }
                mZoomSwipeAdjacentPageAlpha = 1.0f;
                mZoomSwipeAdjacentPageAlphaPeek = 1.0f;
            }
        }
    };
    
    private FvAnimation.OnAnimationStatusChangedListener 
    mGrowingAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {}
        @Override
        public void onAnimationEnded(FvAnimation animation) {
            // Makes the grown page current, drops the handwrite canvas, notifies on the UI thread,
            // then fits the edges outside the lock.
            synchronized (mCurrentIndexLock) {
                mPreviousIndex = mCurrentIndex;
                mCurrentIndex = mGrowingAnimation.growingPageIndex;
                mCurrentPage = mBook.getPage(mCurrentIndex);
                synchronized (this) {
                    final FvHandWriteCanvas handwriteCanvas = mHandwriteCanvas;
                    mHandwriteCanvas = null;
                    if (handwriteCanvas != null) {
                        mIsPreparingHandwriteCanvas = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handwriteCanvas.unsetParent();
                            }
                        });
                    }
                }
                
                final OnCurrentPageChangedListener listener = mOnCurrentPageChangedListener;
                final int finalPreviousIndex = mPreviousIndex;
                final int finalCurrentIndex = mCurrentIndex;
                if (listener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCurrentPageChanged(finalPreviousIndex, finalCurrentIndex);
                        }
                    });
                }
            }
            startFittingEdgeAndLimitZoomScaleIfNeeded();
        }
        @Override
        public void onAnimationCanceled(FvAnimation animation, float progress) {
            synchronized (this) {
                mIsPreparingHandwriteCanvas = false;
            }
        }
    };
    
    private FvAnimation.OnAnimationStatusChangedListener 
    mFittingEdgeAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
            
        }
        @Override
        public void onAnimationEnded(FvAnimation animation) {
            // Copies the exact goals so the eased progress leaves no drift. A zoom within 0.001 of
            // 1 becomes 1 and leaves zoom mode, and a zoom above the maximum is clamped. A crop
            // render then starts if one is needed.
            synchronized (mLocalWindowLock) {
                mOffsetX = mFittingEdgeAnimation.fittingEdgeXGoal;
                mOffsetY = mFittingEdgeAnimation.fittingEdgeYGoal;
                mZoomScale = mFittingEdgeAnimation.fittingEdgeScaleGoal;
                if (mZoomScale <= 1.001f) {
                    mZoomScale = 1.0f;
                    mIsOnZoomMode = false;
                }
                if (mZoomScale > mMaxZoomScale) {
                    mZoomScale = mMaxZoomScale;
                }
                if (needHighResolutionDraw()) {
                    prepareLocalWindowImage();
                }
            }
        }
        @Override
        public void onAnimationCanceled(FvAnimation animation, float progress) {
        }
    };

    private FvAnimation.OnAnimationStatusChangedListener 
    mScalingAnimationListener = new FvAnimation.OnAnimationStatusChangedListener() {
        @Override
        public void onAnimationStarted(FvAnimation animation) {
            
        }
        @Override
        public void onAnimationEnded(FvAnimation animation) {
            // Commits the goals, then corrects any remaining excess. Zoom mode stays on unless the
            // scale is within 0.001 of 1.
            mOffsetX = mScalingAnimation.xGoal;
            mOffsetY = mScalingAnimation.yGoal;
            mZoomScale = mScalingAnimation.scaleGoal;
            Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, mOffsetX, mOffsetY, mZoomScale);
            if (excess.first.floatValue() != 0.0f || excess.second.floatValue() != 0.0f) {
                mOffsetX += excess.first.floatValue();
                mOffsetY += excess.second.floatValue();
            }
            if (mZoomScale < 0.999f || mZoomScale > 1.001f) {
                mIsOnZoomMode = true;
            } else {
                mIsOnZoomMode = false;
            }
        }
        @Override
        public void onAnimationCanceled(FvAnimation animation, float progress) {
            // Keeps the state reached at cancel time, linear in the progress: from 1 to 2,
            // progress 0.5 gives 1.5. The offsets are then pulled inside the edges.
            mZoomScale = mScalingAnimation.scaleStart
                + (mScalingAnimation.scaleGoal - mScalingAnimation.scaleStart)
                    * progress;
            mOffsetX = mScalingAnimation.xStart
                + (mScalingAnimation.xGoal - mScalingAnimation.xStart)
                * progress;
            mOffsetY = mScalingAnimation.yStart
                + (mScalingAnimation.yGoal - mScalingAnimation.yStart)
                * progress;
            Pair<Float, Float> excess = calcExcessAmount(mCurrentPage, mOffsetX, mOffsetY, mZoomScale);
            if (excess.first.floatValue() != 0.0f || excess.second.floatValue() != 0.0f) {
                mOffsetX += excess.first.floatValue();
                mOffsetY += excess.second.floatValue();
            }
        }
    };
}
