package com.epson.flipview.widgets.fvbook;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvUtils;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.imagesource.FvImageBuilderSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvScene;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The FvBook widget holds a list of {@link FvPage} objects and lays them out
 * as a book. Pages near the gaze position are laid out as dynamic pages, the
 * others as static pages.
 * <br><br>
 * The gaze position on the X-axis runs from 0.0f (head of the page list) to
 * 1.0f (tail of the page list). It is moved by scrolling, flinging, tapping a
 * static page or by setGazePositionX(). The range of the gaze position can be
 * limited by setGazePositionRange(); when the gaze goes beyond that range, a
 * bounce back action brings it back.
 * <br><br>
 * Long pressing a dynamic page makes it a floating page, which can be lifted
 * up (vertical scroll) or swapped with its neighbours (horizontal scroll).
 * <br><br>
 * The layout itself is done by an {@link FvPageArranger}, which can be
 * replaced by setPageArranger().
 */
public class FvBook extends FvWidget
        implements FvWidget.OnDownListener, FvWidget.OnScrollHorizontalListener,
        FvWidget.OnGeometryChangedListener, FvWidget.OnUpListener, FvWidget.OnCancelListener {

    /**
     * Tilt in degrees about the X axis, applied to every page before its own Y rotation; each page
     * adds its own depression compensation.
     */
    private static final float DEPRESSION = 20.0f;
    private static final float PAGE_ASPECT_RATIO_DEFAULT = FvConstValues.SQRT_2;
    private static final float PAGE_RECT_DIAGONAL_DEFAULT = 1.0f;
    private static final float BASELINE_LIMIT_DEFAULT = 0.3f;

    /**
     * This enum type {@code PageLayoutDirection} has three values of LOCALE,
     * LTR and RTL for page layout direction setting. LTR means Left-To-Right,
     * and RTL means Right-To-Left. LOCALE is treated as LTR. As default, LTR
     * is set.
     */
    public enum PageLayoutDirection {
        LOCALE, LTR, RTL
    }

    /**
     * The enum type for emblem base position setting.
     */
    public enum PageEmblemBasePosition {
        UPPER_RIGHT,
        UPPER_LEFT,
        FRONT_IN_SCREEN,
        BACK_IN_SCREEN
    }

    /**
     * List order is page order, and every index argument in this class refers to it.
     */
    private List<FvPage> mPageList = new ArrayList<FvPage>();
    private FvPageArranger mPageArranger = new FvPageArrangerStandard();
    private int mPageSpreadIndex = -1; //the index of the left shown page
    private int mMarkedPageIndex = -1;
    private int mFloatingPageIndex = -1;
    private List<Integer> mSelectedPagesIndexList = new ArrayList<Integer>();
    private int mFocusedPageIndex = -1;

    private float mFloatingPageBaseline = 0.0f;
    private float mPageBaselineLimit = BASELINE_LIMIT_DEFAULT;
    private float mOnSelectionPointedPageTintColorR = 1.0f;
    private float mOnSelectionPointedPageTintColorG = 1.0f;
    private float mOnSelectionPointedPageTintColorB = 1.0f;
    private float mOnSelectionPointedPageTintColorA = 1.0f;
    private float mOnSelectionNotPointedPageTintColorR = 0.4f;
    private float mOnSelectionNotPointedPageTintColorG = 0.4f;
    private float mOnSelectionNotPointedPageTintColorB = 0.4f;
    private float mOnSelectionNotPointedPageTintColorA = 1.0f;

    private Resources mResources = null;

    private int mSelectedPageBorderResourceId = 0;
    private int mNonSelectedPageBorderResourceId = 0;

    private Bitmap mSelectedPageBorderBitmap = null;
    private Bitmap mNonSelectedPageBorderBitmap = null;

    private int mSelectedPageBorderTextureId = 0;
    private int mNonSelectedPageBorderTextureId = 0;

    private float[] mSelectedPageBorderTextureCoordinate = new float[8];
    private float[] mNonSelectedPageBorderTextureCoordinate = new float[8];

    private final Object mBitmapLock = new Object();

    private boolean mDefaultPageBorderSettingEnabled = false;
    private boolean mDefaultPageBorderShowing = false;
    private float mDefaultPageBorderWidth = 0.0f;
    private boolean mDefaultPageBorderTransparent = false;
    private FvPage.BorderType mDefaultPageBorderType  = FvPage.BorderType.PAGE_BORDER_ROUND;

    private boolean mPageBorderTextureIsTranslucent = false;

    private float mDepression = DEPRESSION;

    private OnDownListener mOnDownListener = null;
    private OnUpListener mOnUpListener = null;
    private OnCancelListener mOnCancelListener = null;
    private OnScrollHorizontalListener mOnScrollHorizontalListener = null;
    private OnGeometryChangedListener mOnGeometryChangedListener = null;

    private final Object mEventListenerAccessLock = new Object();

    /*INTERMEDIATES*/
    private boolean mUpdatingLayoutRequired = true;

    private PageLayoutDirection mPageLayoutDirection = PageLayoutDirection.LTR;

    private int mOpenedPageHistoryIndex = -1;

    private float mGazePositionX = 0.0f;

    private float mMaxGazePositionX = 1.0f;
    private float mMinGazePositionX = 0.0f;

    private float mBaseAspectRatio = PAGE_ASPECT_RATIO_DEFAULT;
    private float mBaseDiagonal = PAGE_RECT_DIAGONAL_DEFAULT;

    private float mProgress = 0.0f;

    private float mPageBackgroundTintColorR = 1.0f;
    private float mPageBackgroundTintColorG = 1.0f;
    private float mPageBackgroundTintColorB = 1.0f;
    private float mPageBackgroundTintColorA = 1.0f;
    private float mPageSelectedTintColorR = 1.0f;
    private float mPageSelectedTintColorG = 1.0f;
    private float mPageSelectedTintColorB = 1.0f;
    private float mPageSelectedTintColorA = 1.0f;
    private float mPageProgressTintColorR = 0.5f;
    private float mPageProgressTintColorG = 0.5f;
    private float mPageProgressTintColorB = 0.5f;
    private float mPageProgressTintColorA = 1.0f;

    private long mPageTappedTime = 0;
    private int mTappedPageIndex = -1;

    private FvMotionEvent.EventType mUIEventMovementType = null;

    //These variables have values when any UIEvent movement (ex. fling) need to do.
    //(moving distance for total)
    private float mUIEventMovementDistance = 0.0f;
    private float mPreviousUIEventMovementDistance = 0.0f;
    private float mUIEventMovementDuration = 0.0f; //0 when no duration is specified
    private long mUIEventStartedTime = 0;
    private int mUIEventPageDestination = 0;

    private long mContentRotationGoalTime = 0;
    private long mContentRotationDuration = 0;
    private boolean mIsOnContentRotation = false;
    private float mContentRotationTotal = 0.0f;
    private float mContentRotationDone = 0.0f;
    private boolean mContentRotationForAll = true;
    private FvPage mContentRotationPage = null;

    /*ATTRIBUTES*/
    private boolean mDrawsBlankWhenPageNotReady = true;
    private boolean mDrawsEmblemOnlyWhenInDynamicArea = false;
    private boolean mGraduallyDrawsEmblem = false;
    private boolean mDrawPageNumber = false;
    private int mPageNumberColor = Color.BLACK;

    private boolean mInNonAnimationMode = false;
    /**
     * Filled by onTouchEvent on the UI thread and drained one entry per frame by onDraw; both hold
     * the book's lock.
     */
    private final LinkedList<GLRunnable> mGLRunnableList = new LinkedList<GLRunnable>();

    private boolean mShowGazePosition = false;
    private float mGazePositionColorR = 1.0f;
    private float mGazePositionColorG = 0.5f;
    private float mGazePositionColorB = 0.0f;
    private float mGazePositionColorA = 1.0f;
    /**
     * Two points of a vertical line at the screen gaze, from the bottom to the top of the widget
     * at z 10. They are refreshed by updateGazePositionVertices.
     */
    private float[] mGazePositionVertices = new float[] {
            getGazePositionX(), 0.0f, 10.0f,
            getGazePositionX(), myHeightIn(Unit.UNIT_FC), 10.0f,
    };

    private FvFlingInertiaCalculator mFlingInertiaCalculator = null;
    private float mFlingInertiaLastX = 0.0f;

    private PageEmblemBasePosition mPageEmblemBasePosition = PageEmblemBasePosition.FRONT_IN_SCREEN;

    private boolean mForceDrawFromFar = false;

    private boolean mFloatingPageIsScrollingLeft = false;
    private boolean mFloatingPageIsScrollingRight = false;
    private FvFcPoint mFloatingPagePositionOnScroll = new FvFcPoint();
    /**
     * A floating page whose distribution is below this value makes the gaze creep toward it.
     */
    private float mMinDistributionValueAsWellDisplayed = 0.8f;

    private boolean mEnablePageLiftUp = true;
    private boolean mEnablePageSwap = true;
    private boolean mEnablePageFlip = true;

    private boolean mEnablePageHighlight = true;

    private boolean mEnableKeepMark = false;

    /**
     * Set by every requestRender() and cleared at the end of the frame. A frame that ends with it
     * already clear counts as stable.
     */
    private boolean mRequestRenderNeeded = false;
    private boolean mCaptureOneShotNeeded = false;
    private boolean mOneShotCaptured = false;
    private Pair<Integer, int[]> mCapturedDrawings = null;

    private boolean mIsInRecycleMode = false;

    private OnPageListChangedListener mOnPageListChangeListener = null;

    private FvBookListenerInfo mFvBookListenerInfo = new FvBookListenerInfo();

    /**
     * Creates an empty book.
     */
    public FvBook() {
    }

    /**
     * Creates a book holding one page for each of the given image sources.
     *
     * @param imageSources The image sources of the pages, in page order.
     */
    public FvBook(List<FvAbstractImageSource> imageSources) {
        // Pages are added directly, with no default border attributes, no layout request and no
        // listener call.
        for (int i = 0; i < imageSources.size(); i++) {
            FvPage page = new FvPage();
            mPageList.add(page);
            page.setImageSource(imageSources.get(i));
        }
    }

    /**
     * Gets a flag of the feature which lifts up a floating page by long
     * touch and vertical scroll. True means the page-lift-up function is
     * going to work.
     *
     * @return True means the feature is enabled.
     */
    public boolean isPageLiftUpEnabled() {
        return mEnablePageLiftUp;
    }

    /**
     * Turns on/off the page-lift-up function by a flag. True means enabled
     * and on working.
     *
     * @param enabled True means the feature is enabled.
     */
    public void setPageLiftUpEnabled(boolean enabled) {
        mEnablePageLiftUp = enabled;
    }

    /**
     * Sets the upper limit of the baseline a lifted-up page keeps when the
     * lift-up finishes. The baseline is relative to the height of this
     * widget.
     *
     * @param baselineLimit The limit of the baseline.
     */
    public void setPageBaselineLimit(float baselineLimit) {
        mPageBaselineLimit = baselineLimit;
    }

    /**
     * To get a flag of the feature which swaps a floating page with its
     * neighbours by long touch and horizontal scroll. True means the feature
     * is enabled and working.
     *
     * @return True means the feature is enabled and working.
     */
    public boolean isPageSwapEnabled() {
        return mEnablePageSwap;
    }

    /**
     * To turn on/off the page swapping function by a flag. True means enabled.
     *
     * @param enabled True means enabled.
     */
    public void setPageSwapEnabled(boolean enabled) {
        mEnablePageSwap = enabled;
    }

    /**
     * To get the flag whether the page-flip move is enabled or not, by
     * scrolling and flinging in horizontal direction. True means the
     * page-flip function is enabled and working.
     *
     * @return True means the feature is enabled and working.
     */
    public boolean isPageFlipEnabled() {
        return mEnablePageFlip;
    }

    /**
     * To turn on/off the page-flip function by a flag. True means enabled
     * and on working.
     *
     * @param enabled True means the feature is enabled and on working.
     */
    public void setPageFlipEnabled(boolean enabled) {
        mEnablePageFlip = enabled;
    }

    /**
     * Get a flag of whether the marked page is highlighted or not. When
     * enabled and a page is marked, the marked page and the other pages are
     * tinted with their own colors.
     *
     * @return True means the feature is enabled and working.
     */
    public boolean isPageHighlightEnabled() {
        return mEnablePageHighlight;
    }

    /**
     * To turn on/off the page-highlight function by a flag. True means enabled.
     *
     * @param enabled True means the feature is enabled and working.
     */
    public void setPageHighlightEnabled(boolean enabled) {
        mEnablePageHighlight = enabled;
    }

    /**
     * To get a flag of whether the marked page is kept marked on down, up
     * and cancel events, or not. True means enabled and on working.
     *
     * @return True means the feature is enabled and on working.
     */
    public boolean isKeepMarkEnabled() {
        return mEnableKeepMark;
    }

    /**
     * To turn on/off the toggle for marked status. True means enabled.
     *
     * @param enabled True means the feature is enabled and on working.
     */
    public void setKeepMarkEnabled(boolean enabled) {
        mEnableKeepMark = enabled;
    }

    /**
     * To get a flag of whether the blank is drawn on pages, when the texture
     * of the pages is not ready. True means the function is enabled and
     * working.
     *
     * @return True means enabled and on working.
     */
    public boolean drawsBlankWhenPageNotReady() {
        return mDrawsBlankWhenPageNotReady;
    }

    /**
     * Turns on/off the recycle mode. In the recycle mode, the drawn book is
     * captured into a texture and the capture is drawn again as long as
     * nothing changes.
     *
     * @param enabled True means the recycle mode.
     */
    public void setRecycleMode(boolean enabled) {
        mIsInRecycleMode = enabled;
        // Drops any earlier capture and forces a live frame. The next stable frame makes a new
        // capture.
        mRequestRenderNeeded = true;
        mCaptureOneShotNeeded = false;
        mOneShotCaptured = false;
        requestRender();
    }

    @Override
    public void requestRender() {
        // Every render request marks the scene as changed and drops the capture, so recycle mode
        // never replays an image taken before the change.
        mRequestRenderNeeded = true;
        mOneShotCaptured = false;
        super.requestRender();
    }

    /**
     * To set whether a page is drawn blank when its texture is not ready.
     *
     * @param enabled False makes a page whose texture is not ready not to be
     *                drawn.
     */
    public void setDrawingBlankWhenPageNotReady(boolean enabled) {
        mDrawsBlankWhenPageNotReady = enabled;
    }

    /**
     * Makes emblems drawn only when their page is in the dynamic area. True
     * means the function is on working.
     *
     * @param enabled True means the function is on working.
     */
    public void setDrawingEmblemOnlyWhenInDynamicArea(boolean enabled) {
        mDrawsEmblemOnlyWhenInDynamicArea = enabled;
    }

    /**
     * Sets a flag how to draw emblem images, gradually or instantly. With
     * gradual drawing, emblems fade out as their page rotates. True means
     * gradual drawing.
     *
     * @param enabled True means gradually draw of emblems.
     */
    public void setGraduallyDrawsEmblem(boolean enabled) {
        //control whether gradually draw emblems when page rotations are large
        mGraduallyDrawsEmblem = enabled;
    }

    /**
     * Set a flag to draw page numbers on pages of document sources.
     *
     * @param enabled true means drawing page number is enabled.
     */
    public void setDrawPageNumberEnabled(boolean enabled) {
        mDrawPageNumber = enabled;
    }

    /**
     * Sets the color of page numbers, when the page numbers are drawn by
     * setDrawPageNumberEnabled(). If not specified, the color becomes
     * Color.BLACK.
     *
     * @param numberColor The color to draw page numbers.
     */
    public void setPageNumberColor(int numberColor) {
        mPageNumberColor = numberColor;
    }

    /**
     * Set true to make FvBook NOT-ANIMATION mode, otherwise false. In the
     * NOT-ANIMATION mode, a fling is handled as the end of a scroll, and a
     * tap on a static page moves the gaze without animation.
     *
     * @param enabled true means the NOT-ANIMATION mode.
     */
    public void setNonAnimationMode(boolean enabled) {
        mInNonAnimationMode = enabled;
    }

    /**
     * Gets the NON-ANIMATION MODE flag. True means NON-ANIMATION MODE. For
     * more about NON-ANIMATION MODE, please head for
     * setNonAnimationMode().
     *
     * @return true means the feature is on working.
     */
    public boolean isInNonAnimationMode() {
        return mInNonAnimationMode;
    }

    /**
     * Sets an listener object which get a notice when the page list is
     * edited, for example inserting a page or removing a page.
     *
     * @param listener a listener object setting.
     */
    public void setOnPageListChangedListener(OnPageListChangedListener listener) {
        mOnPageListChangeListener = listener;
    }

    /**
     * Adds the page at the end of the page list.
     *
     * @param page A page object added to the page list.
     */
    public synchronized void addPage(FvPage page) {
        addPage(page, mPageList.size());
    }

    /**
     * Inserts a page at a target index. When default border attributes are
     * set, they are applied to the page. The document image sources of the
     * following pages are renewed with their new page index.
     *
     * @param page A page object added to the page list.
     * @param index An index of pages array inserted the page.
     */
    public synchronized void addPage(FvPage page, int index) {
        // Defaults are applied before the index check, so the page is changed even when the index
        // is out of range and it is not added.
        if (mDefaultPageBorderSettingEnabled) {
            page.showBorder(mDefaultPageBorderShowing);
            page.setBorderWidth(mDefaultPageBorderWidth);
            page.setTransparent(mDefaultPageBorderTransparent);
            page.setBorderType(mDefaultPageBorderType);
        }
        // Valid indices run from 0 to the page count; the count itself appends.
        if (index >= 0 && index <= mPageList.size()) {
            mPageList.add(index, page);

            /*DOCUMENT PAGE COMPATIBILITY*/
            for (int i = index + 1; i < mPageList.size(); i++) { //from next index
                FvPage nextPage = mPageList.get(i);
                FvAbstractImageSource nextImageSource = nextPage.getTextureSource();
                if (nextImageSource instanceof FvDocumentSource) {
                    FvDocumentSource documentSource = (FvDocumentSource) nextImageSource;
                    boolean isTransparent = nextPage.isTransparent();
                    nextPage.setImageSource(new FvDocumentSource(
                            documentSource.getDocumentFormat(), i,
                            documentSource.isOverlayingHandwrite(),
                            documentSource.getPdfRenderer()));
                    nextPage.setTransparent(isTransparent);
                }
            }
            /*DOCUMENT PAGE COMPATIBILITY*/

            updatePageLayout();
            if (mOnPageListChangeListener != null) {
                mOnPageListChangeListener.onPageAdded(this, page, index);
            }
        }
    }

    /**
     * Same to addPage(FvPage), but an image source is specified in stead of
     * a page object.
     *
     * @param imageSource The image source of the page added to the page list.
     */
    public synchronized void addPage(FvAbstractImageSource imageSource) {
        addPage(new FvPage(imageSource));
    }

    /**
     * Same to addPage(FvPage, int), but an image source is specified in
     * stead of a page object.
     *
     * @param imageSource The image source of the page added to the page list.
     * @param index An index of pages array inserted the page.
     */
    public synchronized void addPage(FvAbstractImageSource imageSource, int index) {
        FvPage page = new FvPage(imageSource);
        addPage(page, index);
    }

    /**
     * To remove a page in the page list.
     *
     * @param index The index of page in the page list, for the page
     *              removed.
     */
    public synchronized void removePage(int index) {
        // Invalid indices are ignored.
        if (index >= 0 && index < mPageList.size()) {
            FvPage page = mPageList.get(index);
            mPageList.remove(page);

            /*DOCUMENT PAGE COMPATIBILITY*/
            for (int i = index; i < mPageList.size(); i++) { //from current index
                FvPage nextPage = mPageList.get(i);
                FvAbstractImageSource nextImageSource = nextPage.getTextureSource();
                if (nextImageSource instanceof FvDocumentSource) {
                    FvDocumentSource documentSource = (FvDocumentSource) nextImageSource;
                    boolean isTransparent = nextPage.isTransparent();
                    nextPage.setImageSource(new FvDocumentSource(
                            documentSource.getDocumentFormat(), i,
                            documentSource.isOverlayingHandwrite(),
                            documentSource.getPdfRenderer()));
                    nextPage.setTransparent(isTransparent);
                }
            }
            /*DOCUMENT PAGE COMPATIBILITY*/
            if (mPageSpreadIndex >= mPageList.size()) mPageSpreadIndex = -1;
            if (mOpenedPageHistoryIndex >= mPageList.size()) mOpenedPageHistoryIndex = -1;
            if (mFloatingPageIndex >= mPageList.size()) mFloatingPageIndex = -1;
            if (mMarkedPageIndex >= mPageList.size()) mMarkedPageIndex = -1;
            if (mFocusedPageIndex >= mPageList.size()) mFocusedPageIndex = -1;

            updatePageLayout();
            if (mOnPageListChangeListener != null) {
                mOnPageListChangeListener.onPageRemoved(this, page, index);
            }
        }
    }

    /**
     * Removes all pages from the page list, one by one from the tail.
     */
    public synchronized void clear() {
        // Removing from the tail means no page follows the removed one, so no document source is
        // rebuilt. Each removal still calls the listener.
        for (int i = mPageList.size() - 1; i >= 0; i--) {
            removePage(i);
        }
    }

    /**
     * To return the number of pages.
     *
     * @return The number of pages.
     */
    public int getPageCount() {
        return mPageList.size();
    }

    /**
     * Sets the object which lays out the pages.
     *
     * @param pageArranger The page arranger. The standard one is
     * FvPageArrangerStandard.
     * @see FvPageArranger
     */
    public synchronized void setPageArranger(FvPageArranger pageArranger) {
        // No layout is requested here; the new arranger is used from the next layout on.
        mPageArranger = pageArranger;
    }

    /**
     * Gets the current FvPageArranger, by default a ready-to-use
     * FvPageArrangerStandard is set.
     *
     * @return The current page arranger.
     */
    public synchronized FvPageArranger getPageArranger() {
        return mPageArranger;
    }

    /**
     * To specify the range of dynamic pages. This only works when the page
     * arranger is an FvPageArrangerStandard.
     *
     * @param portion The numerator of the proportion of dynamic pages,
     * relative to the number of pages.
     */
    public void specifyDynamicPagesRange(float portion) {
        // Other arrangers ignore the call.
        if (mPageArranger instanceof FvPageArrangerStandard) {
            ((FvPageArrangerStandard) mPageArranger).specifyDynamicPagesProportionNumerator(portion);
        }
    }

    /**
     * Sets the page spread index. The previous index is kept as the opened
     * page history index.
     *
     * @param index The page spread index, from -1 to the page count - 1.
     * Other values are ignored.
     */
    public synchronized void setPageSpreadIndex(int index) {
        // -1 means no spread. The previous value becomes the history entry only on a real change.
        if (index >= mPageList.size() || index < -1) return;
        if (index != mPageSpreadIndex) {
            mOpenedPageHistoryIndex = mPageSpreadIndex;
            mPageSpreadIndex = index;
            updatePageLayout();
        }
    }

    /**
     * To get left index of page spread, for opened page index. By the
     * current page arranger and the layout direction, the method returns its
     * under layout page index.
     *
     * @return The index of left page.
     */
    public int getPageSpreadIndexLeft() {
        return mPageArranger.getPageSpreadIndexLeft(
                mPageSpreadIndex, mPageList.size(), mPageLayoutDirection);
    }

    /**
     * To get right index of page spread, for opened page index. By the
     * current page arranger and the layout direction, the method returns its
     * under layout page index.
     *
     * @return The index of right page.
     */
    public int getPageSpreadIndexRight() {
        return mPageArranger.getPageSpreadIndexRight(
                mPageSpreadIndex, mPageList.size(), mPageLayoutDirection);
    }

    /**
     * Set a selected page by its index. All other pages are deselected.
     *
     * @param index The index of page in the page list to select.
     */
    public synchronized void setSelectedPageIndex(int index) {
        for (FvPage page : mPageList) page.setSelected(false);
        // An out-of-range index leaves no page selected.
        if (index >= 0 && index < mPageList.size()) mPageList.get(index).setSelected(true);
    }

    /**
     * To set selected pages by their index list.
     *
     * @param list The target page index list selected.
     * @param cancelOthers true deselects all other pages first.
     */
    public synchronized void setSelectedPageIndices(List<Integer> list, boolean cancelOthers) {
        if (cancelOthers) {
            for (FvPage page : mPageList) page.setSelected(false);
        }
        for (Integer i : list) {
            if (i >= 0 && i < mPageList.size()) mPageList.get(i).setSelected(true);
        }
    }

    /**
     * To select all pages of this book.
     */
    public synchronized void selectAllPages() {
        for (FvPage page : mPageList) page.setSelected(true);
    }

    /**
     * To get the index list of selected pages.
     *
     * @return the collected index of selected pages.
     */
    public synchronized List<Integer> getSelectedPageIndices() {
        List<Integer> resultList = new ArrayList<Integer>();
        // Indices come out in ascending order.
        for (int i = 0; i < mPageList.size(); i++) {
            if (mPageList.get(i).isSelected()) {
                resultList.add(i);
            }
        }
        return resultList;
    }

    /**
     * Sets the marked page. The marked page is highlighted when the page
     * highlight is enabled.
     *
     * @param index The marked page index, from -1 (no marked page) to the
     * page count - 1. Other values are ignored.
     */
    public synchronized void setMarkedPageIndex(int index) {
        // -1 clears the mark.
        if (index >= mPageList.size() || index < -1) return;
        if (index != mMarkedPageIndex) {
            mMarkedPageIndex = index;
            requestRender();
        }
    }

    /**
     * To get a marked page index. For more about marked page, head to
     * setMarkedPageIndex() method description.
     *
     * @return The index of a marked page. No marked page makes -1.
     */
    public int getMarkedPageIndex() {
        return mMarkedPageIndex;
    }

    /**
     * Gets a judging value for there is a marked page.
     *
     * @return True means there is marked page.
     */
    public boolean hasMarkedPage() {
        return (mMarkedPageIndex >= 0 && mMarkedPageIndex < getPageCount());
    }

    /**
     * To ask whether the argumenting index is a marked one, or not.
     *
     * @param index The index to ask.
     * @return True means the index is the marked one.
     */
    public boolean hasMarkedPage(int index) {
        // A plain comparison: with no mark, an index of -1 returns true.
        return (mMarkedPageIndex == index);
    }

    /**
     * To judge this book has a floating page or not.
     *
     * @return True means there is a floating page.
     */
    public boolean hasFloatingPage() {
        return (mFloatingPageIndex >= 0 && mFloatingPageIndex < getPageCount());
    }

    /**
     * To ask whether the argumenting index is a floating one, or not.
     *
     * @param index The index to ask.
     * @return True means the index is the floating one.
     */
    public boolean hasFloatingPage(int index) {
        // A plain comparison: with no floating page, an index of -1 returns true.
        return (mFloatingPageIndex == index);
    }

    /**
     * To specify the tint color of the marked page while highlighting. The
     * color is specified by RGBA value. Default color is white.
     *
     * @param red The red element color value.
     * @param green The green element color value.
     * @param blue The blue element color value.
     * @param alpha The alpha element color value.
     */
    public void setOnSelectionPointedPageTintColor(float red, float green, float blue, float alpha) {
        mOnSelectionPointedPageTintColorR = red;
        mOnSelectionPointedPageTintColorG = green;
        mOnSelectionPointedPageTintColorB = blue;
        mOnSelectionPointedPageTintColorA = alpha;
    }

    /**
     * To specify the tint color of the pages other than the marked page
     * while highlighting. The color is specified by RGBA value. Default
     * color is gray.
     *
     * @param red The red element color value in [0, 1].
     * @param green The green element color value in [0, 1].
     * @param blue The blue element color value in [0, 1].
     * @param alpha The alpha element color value in [0, 1].
     */
    public void setOnSelectionNotPointedPageTintColor(float red, float green, float blue, float alpha) {
        mOnSelectionNotPointedPageTintColorR = red;
        mOnSelectionNotPointedPageTintColorG = green;
        mOnSelectionNotPointedPageTintColorB = blue;
        mOnSelectionNotPointedPageTintColorA = alpha;
    }

    /**
     * Changes the page layout direction. The gaze position is mirrored, so
     * that the same pages stay gazed.
     *
     * @param value A direction you want to lay out the pages.
     */
    public void setPageLayoutDirection(PageLayoutDirection value) {
        // LOCALE becomes LTR before the comparison, so setting LOCALE on an LTR book changes
        // nothing.
        if (value == PageLayoutDirection.LOCALE) {
            //LOCALE is treated as LTR
            value = PageLayoutDirection.LTR;
        }
        if (value != mPageLayoutDirection) {
            mPageLayoutDirection = value;
            // The stored gaze is kept in list order and is mirrored here, so the screen gaze from
            // getGazePositionX stays where it was. Worked: an LTR gaze of 0.2 is stored as 0.8
            // under RTL and still reads back as 0.2.
            mGazePositionX = 1.0f - mGazePositionX;
            updatePageLayout();
        }
    }

    /**
     * Gets the current page layout direction, Left-To-Right by default.
     *
     * @return The direction the pages are laid out.
     */
    public PageLayoutDirection getPageLayoutDirection() {
        return mPageLayoutDirection;
    }

    /**
     * To get the page spread index which was set before the current one.
     *
     * @return Index of page in the list.
     */
    public int getOpenedPageHistoryIndex() {
        return mOpenedPageHistoryIndex;
    }

    /**
     * Obtains the gaze position on X-axis. The left edge is treated as zero
     * and the right edge is treated as 1.0f.
     *
     * @return The position of gaze.
     */
    public float getGazePositionX() {
        // mGazePositionX runs from the head to the tail of the page list. Under RTL the screen
        // value is its mirror.
        return (mPageLayoutDirection == PageLayoutDirection.LTR) ? mGazePositionX : (1.0f - mGazePositionX);
    }

    /**
     * Sets the position of gaze. The left edge is zero and the right edge is
     * 1.0f.
     *
     * @param position The position of gaze, from 0.0f(left) to 1.0f(right).
     * @param smooth True moves the gaze with an animation.
     */
    public synchronized void setGazePositionX(float position, boolean smooth) {
        // Worked: under RTL a screen position of 0.2 is stored as 0.8.
        if (mPageLayoutDirection != PageLayoutDirection.LTR) position = 1.0f - position;
        doSetGazePositionX(position, smooth);
    }

    /**
     * Same to setGazePositionX(), but by a page index. The gaze comes to the
     * center of the page's share of the gaze range.
     *
     * @param pageIndex The index of page in the page array.
     * @param smooth True moves the gaze with an animation.
     */
    public synchronized void setGazePositionX(int pageIndex, boolean smooth) {
        if (pageIndex >= 0 && pageIndex < mPageList.size()) {
            // Gaze at the center of the page's equal share of the range. Worked: 4 pages and index
            // 1 give 0.25 + 0.125 = 0.375. The value goes through setGazePositionX(float), so
            // under RTL it is mirrored before it is stored.
            float gazePositionStandard = 1.0f / (float) mPageList.size();
            float gaze = (float) pageIndex * gazePositionStandard + (gazePositionStandard / 2.0f);
            setGazePositionX(gaze, smooth);
        }
    }

    private synchronized void doSetGazePositionX(float position, boolean smooth) {
        // FvUtils.promiseFinite decides whether the value is used at all. An unchanged position
        // does nothing, not even a listener call.
        if (!FvUtils.promiseFinite(position)) return;
        float oldGazePositionX = mGazePositionX;
        if (position != oldGazePositionX) {
            // Animated: only the target distance is stored, and onDraw moves the gaze frame by
            // frame. A duration the caller set beforehand is kept; otherwise it is 400 ms.
            if (smooth) {
                if (mUIEventMovementDuration == 0.0f) mUIEventMovementDuration = 400.0f;
                mUIEventMovementDistance = position - oldGazePositionX;
                mUIEventStartedTime = SystemClock.elapsedRealtime();
                // The per-frame step subtracts this value, so it restarts at 0 with every new
                // move.
                mPreviousUIEventMovementDistance = 0.0f;
                requestRender();
            } else {
                // Immediate: layout and the gaze line are refreshed, and the listener is posted to
                // the UI thread with the old and new values. Without a surface view the listener
                // is not called.
                mGazePositionX = position;
                updatePageLayout();
                updateGazePositionVertices();
                FvSurfaceView surfaceView = getSurfaceView();
                if (surfaceView == null) return;
                surfaceView.post(new RunnableOnGazeChanged(this, oldGazePositionX, mGazePositionX));
            }
        }
    }

    /**
     * Moves the gaze so that the page at the specified index comes to the
     * center of the view.
     *
     * @param index The page index in the page array.
     * @param smooth True moves the gaze with an animation.
     */
    public synchronized void gazePageAtCenter(int index, boolean smooth) {
        if (index >= 0 && index < getPageCount()) {
            // Running moves and flings are stopped first, so they do not pull the gaze away from
            // the result.
            cancelUIEventMovement();
            mFlingInertiaCalculator = null;

            FvPage page = mPageList.get(index);

            // Bisects the gaze between -1 and 2, so results outside [0, 1] are possible. It relies
            // on a lower gaze moving the page to the right. The interval starts 3 wide and halves
            // until it is 0.0001 or less, which takes 15 probes. Each probe runs the arranger on
            // the real pages, so the pages keep the last probe's layout until the next layout.
            float leftPos = -1, rightPos = 2, centerPos;

            // binary search of the gaze position which puts the page at the center
            do {
                mPageArranger.updatePageLayout(mPageList, mPageSpreadIndex, mPageLayoutDirection,
                        mOpenedPageHistoryIndex, centerPos = (leftPos + rightPos) / 2,
                        myHeightIn(Unit.UNIT_FC), mBaseAspectRatio, mBaseDiagonal);

                float pageXPositionAtCenter = page.getPositionX();
                if (pageXPositionAtCenter < 0.5f) rightPos = centerPos;
                else leftPos = centerPos;
            } while (Math.abs(rightPos - leftPos) > 0.0001f);
            centerPos = (leftPos + rightPos) / 2;

            doSetGazePositionX(centerPos, smooth);
        }
    }

    /**
     * To get the max value of gaze position. For more about
     * setGazePositionRange(), please refer to its API description.
     *
     * @return The maximum gaze position.
     */
    public float getMaxGazePositionX() {
        return mMaxGazePositionX;
    }

    /**
     * To get the minimum value of gaze position. For more about
     * setGazePositionRange(), please refer to its API description.
     *
     * @return The minimum gaze position.
     */
    public float getMinGazePositionX() {
        return mMinGazePositionX;
    }

    /**
     * To limit a value range of the gaze position. The range is ignored
     * unless min is less than max.
     *
     * @param min The minimum value.
     * @param max The maximum value.
     */
    public synchronized void setGazePositionRange(float min, float max) {
        // Only min < max is accepted. The limits apply to the stored list-order gaze, the value
        // that is mirrored under RTL, and are not checked against [0, 1].
        if (min > max) return;
        else if (min == max) return;

        mMinGazePositionX = min;
        mMaxGazePositionX = max;
    }

    private synchronized void abortRotateContent() {
        // Jumps a running rotation to its end by adding the part not yet applied. Worked: with 30
        // of 90 degrees done, 60 is added.
        if (mIsOnContentRotation) {
            lockDrawing();
            if (mContentRotationForAll) {
                for (FvPage page : mPageList) {
                    page.setContentRotation(page.getContentRotation() - mContentRotationDone + mContentRotationTotal);
                }
            } else {
                mContentRotationPage.setContentRotation(mContentRotationPage.getContentRotation()
                        - mContentRotationDone + mContentRotationTotal);
                mContentRotationPage = null;
            }
            unlockDrawing();
            mIsOnContentRotation = false;
        }
    }

    private void startRotateContent(float degreeTotal, long animationTime) {
        // The rotation is stepped in onDraw by updateContentRotation until the goal time.
        mContentRotationDuration = animationTime;
        mContentRotationDone = 0.0f;
        mContentRotationTotal = degreeTotal;
        mContentRotationGoalTime = SystemClock.elapsedRealtime() + animationTime;
        mIsOnContentRotation = true;
        requestRender();
    }

    /**
     * To rotate the content of all pages. A running rotation is finished
     * at once before.
     *
     * @param degreesTotal The degree to rotate.
     * @param animationTime The duration of the rotation in milliseconds.
     */
    public void rotateAllContent(float degreesTotal, long animationTime) {
        //rotate all content (content in pages)
        abortRotateContent();
        mContentRotationForAll = true;
        startRotateContent(degreesTotal, animationTime);
    }

    /**
     * The same method with the rotateAllContent(float, long), with a
     * duration of 300 milliseconds.
     *
     * @param degreesTotal The degree to rotate.
     */
    public void rotateAllContent(float degreesTotal) {
        rotateAllContent(degreesTotal, 300);
    }

    /**
     * To rotate the content of one page. A running rotation is finished
     * at once before.
     *
     * @param pageIndex The page index of the target page object to rotate.
     * @param degreesTotal The degree to rotate.
     * @param animationTime The duration of the rotation in milliseconds.
     */
    public void rotateContent(int pageIndex, float degreesTotal, long animationTime) {
        //rotate content in the specified page
        abortRotateContent();
        mContentRotationPage = getPage(pageIndex);
        if (mContentRotationPage != null) {
            mContentRotationForAll = false;
            startRotateContent(degreesTotal, animationTime);
        }
    }

    /**
     * The same method with the rotateContent(int, float, long), with a
     * duration of 300 milliseconds.
     *
     * @param pageIndex The page index of the target page object to rotate.
     * @param degreesTotal The degree to rotate.
     */
    public void rotateContent(int pageIndex, float degreesTotal) {
        rotateContent(pageIndex, degreesTotal, 300);
    }

    /**
     * To check out whether the selected page is dynamic or not.
     *
     * @param index The index of page in the page list.
     *
     * @return true means the page at the index is dynamic.
     */
    public synchronized boolean pageIsDynamic(int index) {
        if (index >= mPageList.size() || index < 0) return false;
        FvPage page = mPageList.get(index);
        return page.isDynamic();
    }

    /**
     * To get the progress value. For more about the progress, please refer
     * to setProgress().
     *
     * @return The value of progress.
     */
    public float getProgress() {
        return mProgress;
    }

    /**
     * Sets the progress value. Pages whose index is below the integer part
     * are tinted with the progress tint color, and the page at the integer
     * part is tinted partially by the fractional part.
     *
     * @param value The progress, from 0 to the number of pages. Other values
     * are ignored.
     */
    public void setProgress(float value) {
        // The valid range is 0 to the page count inclusive; the integer part counts the fully
        // tinted pages.
        if (value >= 0 && value <= mPageList.size()) {
            mProgress = value;
            requestRender();
        }
    }

    /**
     * Sets the tint color of pages covered by the progress.
     *
     * @param r A value of red component in the RGBA color.
     * @param g A value of green component in the RGBA color.
     * @param b A value of blue component in the RGBA color.
     * @param a A value of alpha component in the RGBA color.
     */
    public void setPageProgressTintColor(float r, float g, float b, float a) {
        mPageProgressTintColorR = r;
        mPageProgressTintColorG = g;
        mPageProgressTintColorB = b;
        mPageProgressTintColorA = a;
        requestRender();
    }

    /**
     * To set a color to tint pages. The color value of white
     * (1.0f, 1.0f, 1.0f, 1.0f) means page rendered as-is, no-tinted.
     *
     * @param r A value of red component in the RGBA color.
     * @param g A value of green component in the RGBA color.
     * @param b A value of blue component in the RGBA color.
     * @param a A value of alpha component in the RGBA color.
     */
    public void setPageBackgroundTintColor(float r, float g, float b, float a) {
        mPageBackgroundTintColorR = r;
        mPageBackgroundTintColorG = g;
        mPageBackgroundTintColorB = b;
        mPageBackgroundTintColorA = a;
        requestRender();
    }

    /**
     * To set a color to tint "SELECTED" pages. The color value of white
     * (1.0f, 1.0f, 1.0f, 1.0f) means page rendered as-is, no-tinted.
     *
     * @param r A value of red component in the RGBA color.
     * @param g A value of green component in the RGBA color.
     * @param b A value of blue component in the RGBA color.
     * @param a A value of alpha component in the RGBA color.
     */
    public void setSelectedPageTintColor(float r, float g, float b, float a) {
        mPageSelectedTintColorR = r;
        mPageSelectedTintColorG = g;
        mPageSelectedTintColorB = b;
        mPageSelectedTintColorA = a;
        requestRender();
    }

    /**
     * Requests a new page layout and passes the event to the geometry
     * changed listener.
     *
     * @param sender The widget whose geometry changed.
     */
    @Override
    public void onGeometryChanged(FvWidget sender) {
        // The layout and the gaze line both depend on the widget height.
        updatePageLayout();
        updateGazePositionVertices();
        synchronized(mEventListenerAccessLock) {
            if (mOnGeometryChangedListener != null) {
                mOnGeometryChangedListener.onGeometryChanged(sender);
            }
        }
    }

    /**
     * Requests the page layout to be updated at the next drawing.
     */
    public synchronized void updatePageLayout() {
        mUpdatingLayoutRequired = true;
        requestRender();
    }

    private synchronized void updateContentRotation() {
        long animationTimeRemaining = mContentRotationGoalTime - SystemClock.elapsedRealtime();
        // Share of the duration elapsed, reaching 1.0 at the goal time. Worked: a 300 ms duration
        // with 75 ms left gives 0.75.
        float progress = 1.0f - (float) animationTimeRemaining / mContentRotationDuration;

        float oldCRDone = mContentRotationDone;
        float newCRDone = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(progress);
        newCRDone = newCRDone * mContentRotationTotal;
        mContentRotationDone = newCRDone;
        if (mContentRotationForAll) {
            for (FvPage page : mPageList) {
                // Applied as a change from the previous step, so rotation that other code sets on
                // the pages in between is kept.
                page.setContentRotation(page.getContentRotation() - oldCRDone + newCRDone);
            }
        } else {
            if (mContentRotationPage != null) {
                mContentRotationPage.setContentRotation(
                        mContentRotationPage.getContentRotation() - oldCRDone + newCRDone);
            }
        }

        if (progress >= 1.0f) {
            mIsOnContentRotation = false;
        }
    }


    // skips drawing the borders of pages that are too close to the previously drawn border
    private void updatePageBorderDrawAbbreviation() {
        // The minimum gap is 6 dp as a share of the widget width. Worked: 360 dp gives about
        // 0.0167.
        float minBorderAlphaF = 6.0f / widthIn(Unit.UNIT_DP);
        int gazePageIndex = (int) (getGazePositionX() * mPageList.size() - 0.5f);

        // Each half of the list is walked from its outer edge toward the gazed page. A page's
        // border is skipped when the page lies within the gap of the last page whose border is
        // drawn and matches it exactly in diagonal, aspect ratio, baseline, scale and content
        // rotation. Otherwise its border is drawn and it becomes the new reference. Under RTL the
        // head of the list is checked against the right edge.
        if (mPageLayoutDirection == PageLayoutDirection.LTR) {
            float rightSideBorderAlphaF = 1.0f;
            float leftSideBorderAlphaF = 0.0f;
            float borderDiagonal = 1.0f;
            float aspectRatio = 1.0f;
            float baseline = 0.0f;
            float posRatio = 1.0f;
            float rotRatio = 1.0f;

            // Hidden pages get no border and never become the reference.
            for (int i = 0; i <= gazePageIndex && i < mPageList.size(); i++) {
                FvPage page = mPageList.get(i);
                if (page.getSkipDrawing()) {
                    page.setSkipDrawingBorder(true);
                } else if (!(page.getPositionX() - leftSideBorderAlphaF > minBorderAlphaF)
                        && borderDiagonal == page.getDiagonal()
                        && aspectRatio == page.getAspectRatio()
                        && baseline == page.getBaseline()
                        && posRatio == page.getScale()
                        && rotRatio == page.getContentRotation()) {
                    page.setSkipDrawingBorder(true);//for density display
                } else {
                    page.setSkipDrawingBorder(false);
                    leftSideBorderAlphaF = page.getPositionX();
                    borderDiagonal = page.getDiagonal();
                    aspectRatio = page.getAspectRatio();
                    baseline = page.getBaseline();
                    posRatio = page.getScale();
                    rotRatio = page.getContentRotation();
                }
            }
            for (int i = mPageList.size() - 1; i > gazePageIndex && i >= 0; i--) {
                FvPage page = mPageList.get(i);
                if (page.getSkipDrawing()) {
                    page.setSkipDrawingBorder(true);
                } else if (!(rightSideBorderAlphaF - page.getPositionX() > minBorderAlphaF)
                        && borderDiagonal == page.getDiagonal()
                        && aspectRatio == page.getAspectRatio()
                        && baseline == page.getBaseline()
                        && posRatio == page.getScale()
                        && rotRatio == page.getContentRotation()) {
                    page.setSkipDrawingBorder(true);//for density diplay
                } else {
                    page.setSkipDrawingBorder(false);
                    rightSideBorderAlphaF = page.getPositionX();
                    borderDiagonal = page.getDiagonal();
                    aspectRatio = page.getAspectRatio();
                    baseline = page.getBaseline();
                    posRatio = page.getScale();
                    rotRatio = page.getContentRotation();
                }
            }
        } else {
            float rightSideBorderAlphaF = 1.0f;
            float leftSideBorderAlphaF = 0.0f;
            float borderDiagonal = 1.0f;
            float aspectRatio = 1.0f;
            float baseline = 0.0f;
            float posRatio = 1.0f;
            float rotRatio = 1.0f;

            for (int i = 0; i <= gazePageIndex && i < mPageList.size(); i++) {
                FvPage page = mPageList.get(i);
                if (page.getSkipDrawing()) {
                    page.setSkipDrawingBorder(true);
                } else if (!(rightSideBorderAlphaF - page.getPositionX() > minBorderAlphaF)
                        && borderDiagonal == page.getDiagonal()
                        && aspectRatio == page.getAspectRatio()
                        && baseline == page.getBaseline()
                        && posRatio == page.getScale()
                        && rotRatio == page.getContentRotation()) {
                    page.setSkipDrawingBorder(true);//for density diplay
                } else {
                    page.setSkipDrawingBorder(false);
                    rightSideBorderAlphaF = page.getPositionX();
                    borderDiagonal = page.getDiagonal();
                    aspectRatio = page.getAspectRatio();
                    baseline = page.getBaseline();
                    posRatio = page.getScale();
                    rotRatio = page.getContentRotation();
                }
            }
            for (int i = mPageList.size() - 1; i > gazePageIndex && i >= 0; i--) {
                FvPage page = mPageList.get(i);
                if (page.getSkipDrawing()) {
                    page.setSkipDrawingBorder(true);
                } else if (!(page.getPositionX() - leftSideBorderAlphaF > minBorderAlphaF)
                        && borderDiagonal == page.getDiagonal()
                        && aspectRatio == page.getAspectRatio()
                        && baseline == page.getBaseline()
                        && posRatio == page.getScale()
                        && rotRatio == page.getContentRotation()) {
                    page.setSkipDrawingBorder(true);//for density display
                } else {
                    page.setSkipDrawingBorder(false);
                    leftSideBorderAlphaF = page.getPositionX();
                    borderDiagonal = page.getDiagonal();
                    aspectRatio = page.getAspectRatio();
                    baseline = page.getBaseline();
                    posRatio = page.getScale();
                    rotRatio = page.getContentRotation();
                }
            }
        }
    }

    /**
     * To draw this widget on GL surface by OpenGL method.
     *
     * @param gl OpenGL object.
     */
    @Override
    public synchronized void onDraw(GL10 gl) {
        final FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) return;
        final FvTexturePool texturePool = surfaceView.getTexturePool();
        if (texturePool == null) return;

        //run gl runnables
        if (!mGLRunnableList.isEmpty()) {
            // One queued touch action runs per frame, in arrival order, before any page is drawn.
            GLRunnable glRunnable = mGLRunnableList.pollFirst();
            glRunnable.run(gl);
        }

        // Capture size is the widget width in pixels plus 20 %, raised to a power of two by
        // FvGLUtils. Worked: 360 dp at density 3.0 gives 1296 before rounding.
        int pageTextureSize = FvGLUtils.nextPowerOf2((int) (widthIn(Unit.UNIT_DP) * surfaceView.getDensity() * 1.2f));

        syncPageBorderTextures(gl);

        // Capture frame in recycle mode: this frame is drawn into an off-screen texture. The 1/1.2
        // scale and the translation fit the page area into it, and both are popped at the end of
        // onDraw.
        if (mCaptureOneShotNeeded) {
            if (mCapturedDrawings != null) {
                FvGLUtils.unregisterTextureAndRenderBuffer(gl, mCapturedDrawings);
            }
            mCapturedDrawings = FvGLUtils.startOffScreenRenderingFromBlank(gl, pageTextureSize);
            gl.glPushMatrix();
            gl.glScalef(1.0f / 1.2f, 1.0f / 1.2f, 1.0f / 1.2f);
            gl.glTranslatef((1.2f - myWidthIn(Unit.UNIT_FC)) / 2, 0.5f - myHeightIn(Unit.UNIT_FC) / 2, 0);
        } else if (mIsInRecycleMode && mOneShotCaptured && !mUpdatingLayoutRequired && !mRequestRenderNeeded) {
            drawCaptured(gl);
            return;
        }

        // Layout runs at most once per frame, and only when something flagged it.
        // updatePageLayout() just sets the flag and requests a frame.
        if (mUpdatingLayoutRequired) {
            mPageArranger.updatePageLayout(mPageList, mPageSpreadIndex, mPageLayoutDirection,
                    mOpenedPageHistoryIndex, mGazePositionX, myHeightIn(Unit.UNIT_FC),
                    mBaseAspectRatio, mBaseDiagonal);
            // Border skipping reads the new page positions, so it must follow the arranger.
            updatePageBorderDrawAbbreviation();
            mUpdatingLayoutRequired = false;
        }

        // Rotation is stepped before drawing. The layout request lets border skipping, which
        // compares content rotation, see the new angles on the next frame, and the render request
        // keeps frames coming until the rotation ends.
        if (mIsOnContentRotation) {
            updateContentRotation();
            updatePageLayout();
            requestRender();
        }

        if (mPageList.isEmpty())
            return;

        /*calc tap effect time*/
        float tapEffectTime = SystemClock.elapsedRealtime() - mPageTappedTime;
        // The tap highlight lasts 150 ms, during which the tapped page's color factor rises from
        // 0.75 to 1.0. Worked: 75 ms after the tap the value is 0.5 and the factor is 0.875. An
        // mPageTappedTime of 0 clamps straight to 1.0.
        tapEffectTime /= 150.0f;//0.15 second
        tapEffectTime = tapEffectTime > 1.0f ? 1.0f : tapEffectTime < 0.0f ? 0.0f : tapEffectTime;//value limitation

        /*calc draw order*/
        int[] drawOrder;
        // While a floating page is being dragged, pages are drawn strictly back to front with
        // depth testing set to always pass, so drawing order alone decides what covers what.
        if (!mForceDrawFromFar) drawOrder = calcDrawOrder();
        else drawOrder = calcDrawOrderFromScreenBack();

        // Gaze changes made here only flag the layout for the next frame, because this frame's
        // layout was already computed above. Movement therefore shows one frame late.
        updateGazePositionForUIEvent();
        updateGazePositionForFloatingAction();

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glPushMatrix();

        /*texture prefetching*/
        int gazePageIndex = (int) (mGazePositionX * mPageList.size() - 0.5f);
        // Prefetches small textures for pages within the dynamic page count on either side of the
        // gazed page, end exclusive. The gazed page is the list-order gaze in pages, truncated: 10
        // pages at 0.35 give 3.5 - 0.5 = 3. Worked: gazed page 20 with 6 dynamic pages requests
        // pages 14 to 25.
        int affectRange = mPageArranger.getDynamicPagesCount();
        for (int i = Math.max(0, gazePageIndex - affectRange);
             i < Math.min(mPageList.size(), gazePageIndex + affectRange); i++) {
            texturePool.getTexture(mPageList.get(i).getTextureSource(), 128, 128);
        }

        /*set page numbers*/
        int[] pageNumbers = new int[mPageList.size()];
        // Only document pages without the extra page attribute are counted, starting from 1. All
        // other pages get 0 and show no number. Worked: when the first document page has the
        // attribute, the pages are numbered 0, 1, 2 and so on; a non-document page in between does
        // not use up a number.
        int curPageNumber = 1;
        for (int i = 0; i < mPageList.size(); i++) {
            FvAbstractImageSource imageSource = mPageList.get(i).getTextureSource();
            if (imageSource instanceof FvDocumentSource) {
                if (((FvDocumentSource) imageSource).getDocumentFormat().getExtraPageAttribute(i)) {
                    pageNumbers[i] = 0;//cover or another
                } else {
                    pageNumbers[i] = curPageNumber;
                    curPageNumber++;
                }
            } else {
                pageNumbers[i] = 0;//cover or another
            }
        }

        // Set once any page still waits for a higher resolution. While it is set, no capture is
        // scheduled at the end of this frame, so a capture never freezes low-resolution textures.
        boolean willUpgradeTexturesInTheNextFrame = false;

        /*draw pages*/
        for (int i = 0; i < mPageList.size(); i++) {
            int pageIndex = drawOrder[i];
            FvPage page = mPageList.get(pageIndex);
            // Skipped pages keep their slot in drawOrder but draw nothing.
            if (page.getSkipDrawing()) continue;
            float pageWidth = page.getWidth();
            // Page height comes from width times aspect ratio; the picking pass uses the same
            // formula.
            float pageHeight = page.getWidth() * page.getAspectRatio();
            // Once set, the depth function stays GL_ALWAYS until it is reset after the loop.
            if (mForceDrawFromFar) gl.glDepthFunc(GL11.GL_ALWAYS);

            float alpha = 1.0f;
            if (pageIndex == mTappedPageIndex) alpha = 0.25f * tapEffectTime + 0.75f;

            gl.glPushMatrix();

            float halfHeight = myHeightIn(Unit.UNIT_FC) / 2.0f;
            float baseline = page.getBaseline() * myHeightIn(Unit.UNIT_FC);
            FvFcPoint floatingPoint = page.getFloatingPageMovementPosition();

            // Transform order: move to the page X, lift to mid height, tilt by the depression
            // angle, drop to the baseline, then turn about Y. A floating page takes X and Y from
            // its movement position instead. Its Y already includes the offset, so the baseline
            // step is left out for it.
            if (floatingPoint == null) gl.glTranslatef(page.getPositionX(), 0, 0);
            else gl.glTranslatef(floatingPoint.x(), 0, 0);
            if (floatingPoint == null) gl.glTranslatef(0, halfHeight, 0);
            else gl.glTranslatef(0, floatingPoint.y() + halfHeight, 0);
            gl.glRotatef(mDepression + page.getDepressionCompensation(), 1, 0, 0);

            //reference point of Y-axis
            if (floatingPoint == null) gl.glTranslatef(0, baseline, 0);

            Float floatingPageRotation = page.getFloatingPageRotation();
            if (floatingPageRotation == null) gl.glRotatef(page.getRotation(), 0, 1, 0);
            else gl.glRotatef(floatingPageRotation, 0, 1, 0);

            int textureRank = 0;

            // Resolution rank runs from 0 (finest) to 4 (coarsest). During an animated move toward
            // a larger gaze, ranks follow the distance from the destination page: under 2 pages
            // gives 0, 2 to 4 pages gives 1, and further gives 4. The spread pages keep 0.
            if (mUIEventMovementDistance > 0) {
                if (Math.abs(pageIndex - mUIEventPageDestination) < 2) {
                    textureRank = 0;
                } else {
                    if (pageIndex == mPageSpreadIndex || pageIndex == mPageSpreadIndex + 1) {
                        textureRank = 0;
                    } else {
                        if (Math.abs(pageIndex - mUIEventPageDestination) >= 5) {
                            textureRank = Math.min(4, 4);
                        } else {
                            textureRank = 1;
                        }
                    }
                }
            } else {
                // At rest, ranks follow prominence and distance from the spread. A distribution
                // above 0.3, or a spread page, gives 0. A distribution above 0.1, or under 10
                // pages away, gives 1. Under 30 pages gives 2, under 100 pages gives 3, and
                // anything else 4. Worked: a faint page 45 pages away gets 3.
                if (page.getDistributionValueForPosition() > 0.3f) {
                    textureRank = 0;
                } else if (pageIndex == mPageSpreadIndex || pageIndex == mPageSpreadIndex + 1) {
                    textureRank = 0;
                } else if (page.getDistributionValueForPosition() > 0.1f || Math.abs(pageIndex - mPageSpreadIndex) < 10) {
                    textureRank = 1;
                } else {
                    if (Math.abs(pageIndex - mPageSpreadIndex) < 30) {
                        textureRank = Math.min(4, 2);
                    } else if (Math.abs(pageIndex - mPageSpreadIndex) < 100) {
                        textureRank = Math.min(4, 3);
                    } else {
                        textureRank = Math.min(4, 4);
                    }
                }
            }

            if (textureRank > 4) textureRank = 4;//lowest resolution restriction
            // Written into the page's own image source, so the rank stays until a later frame
            // changes it.
            page.getTextureSource().setTolerableResolutionRank(textureRank);

            Pair<Integer, float[]> textureIdResult;
            // While capturing, the texture pool must render for the off-screen target. Its matrix
            // and viewport are swapped for the current model-view and the capture size, and the
            // 1.2 scale undoes the 1/1.2 capture scale; both are restored right after.
            if (mCaptureOneShotNeeded) {
                FloatBuffer modelViewMatrixBuffer = FloatBuffer.allocate(16);
                ((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelViewMatrixBuffer);
                texturePool.pushStandardMatrixAndViewPortGeometry();
                texturePool.setStandardMatrixAndViewPortGeometry(modelViewMatrixBuffer, pageTextureSize, pageTextureSize);
                gl.glPushMatrix();
                gl.glScalef(1.2f, 1.2f, 1.2f);
                textureIdResult = texturePool.getTexture(gl, page.getTextureSource(), pageWidth, pageHeight);
                gl.glPopMatrix();
                texturePool.popStandardMatrixAndViewPortGeometry();
            } else {
                textureIdResult = texturePool.getTexture(gl, page.getTextureSource(), pageWidth, pageHeight);
            }

            if (mIsInRecycleMode && !willUpgradeTexturesInTheNextFrame) {
                if (texturePool.willUpgradeResolution(page.getTextureSource())) {
                    willUpgradeTexturesInTheNextFrame = true;
                }
            }

            int textureId = textureIdResult.first;
            float[] textureCoordinate = textureIdResult.second;

            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            // Content rotation turns the image within the page about the Z axis. The matrix is
            // popped only after the border, so the border turns with the content.
            gl.glPushMatrix();// for original rotation of content

            gl.glRotatef(page.getContentRotation(), 0, 0, -1);

            // With a marked page and highlighting on, the tints override selection, progress and
            // the tap effect. The marked page and all other pages each get their own tint.
            if (hasMarkedPage() && mEnablePageHighlight) {
                float[] vertices = FvGLUtils.createRectangleVertices(pageWidth, pageHeight, 0, 0);
                float[] colors;
                if (hasMarkedPage(pageIndex)) {
                    colors = createRectangleColorVertices(mOnSelectionPointedPageTintColorR,
                            mOnSelectionPointedPageTintColorG,
                            mOnSelectionPointedPageTintColorB,
                            mOnSelectionPointedPageTintColorA);
                } else {
                    colors = createRectangleColorVertices(mOnSelectionNotPointedPageTintColorR,
                            mOnSelectionNotPointedPageTintColorG,
                            mOnSelectionNotPointedPageTintColorB,
                            mOnSelectionNotPointedPageTintColorA);
                }
                FvGLUtils.vertexPointer(gl, vertices);
                FvGLUtils.colorPointer(gl, colors);
                FvGLUtils.texCoordPointer(gl, textureCoordinate);

                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                // With mDrawsBlankWhenPageNotReady off, a page whose texture is not ready (id 0)
                // is left out entirely.
                if (mDrawsBlankWhenPageNotReady || (textureId != 0)) {
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                }
            } else {
                // Progress tinting, worked with mProgress 3.4: pages 0 to 2 are fully tinted, page
                // 3 is split with 40 % tinted, and pages from 4 on are normal. With mProgress 3.0,
                // page 3 is already normal.
                if (mProgress <= pageIndex) {//non progress
                    float[] vertices = FvGLUtils.createRectangleVertices(pageWidth, pageHeight, 0, 0);
                    float[] colors;
                    if (page.isSelected()) {
                        colors = createRectangleColorVertices(
                                mPageSelectedTintColorR * alpha,
                                mPageSelectedTintColorG * alpha,
                                mPageSelectedTintColorB * alpha,
                                mPageSelectedTintColorA);
                    } else {
                        colors = createRectangleColorVertices(
                                mPageBackgroundTintColorR * alpha,
                                mPageBackgroundTintColorG * alpha,
                                mPageBackgroundTintColorB * alpha,
                                mPageBackgroundTintColorA);
                    }
                    FvGLUtils.vertexPointer(gl, vertices);
                    FvGLUtils.colorPointer(gl, colors);
                    FvGLUtils.texCoordPointer(gl, textureCoordinate);

                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                    if (mDrawsBlankWhenPageNotReady || (textureId != 0)) {
                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                    }
                } else if (mProgress == (int) mProgress
                        || (int) mProgress != pageIndex) {//full progressing
                    float[] vertices = FvGLUtils.createRectangleVertices(pageWidth, pageHeight, 0, 0);
                    float[] colors = createRectangleColorVertices(
                            mPageProgressTintColorR * alpha,
                            mPageProgressTintColorG * alpha,
                            mPageProgressTintColorB * alpha,
                            mPageProgressTintColorA);
                    FvGLUtils.vertexPointer(gl, vertices);
                    FvGLUtils.colorPointer(gl, colors);
                    FvGLUtils.texCoordPointer(gl, textureCoordinate);

                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                    if (mDrawsBlankWhenPageNotReady || (textureId != 0)) {
                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                    }
                } else {//progressing single page
                    float progressOfThePage = mProgress - (int) mProgress;//range is from 0.0f to 1.0f

                    /*coloring progress page*/
                    float pheight = pageHeight * progressOfThePage;
                    // A strip of height pageHeight * p, shifted by pageHeight / 2 - pheight / 2 so
                    // that it lies against one edge of the page.
                    float[] vertices = FvGLUtils.createRectangleVertices(pageWidth, pheight, 0,
                            pageHeight / 2 - pheight / 2);
                    float[] colors = createRectangleColorVertices(
                            mPageProgressTintColorR * alpha,
                            mPageProgressTintColorG * alpha,
                            mPageProgressTintColorB * alpha,
                            mPageProgressTintColorA);
                    // Texture coordinates at indices 3 and 7 are scaled by the same fraction as
                    // the strip height, so the image is cut where the strip ends rather than
                    // squeezed into it.
                    float[] coordinate = new float[]{
                            textureCoordinate[0], textureCoordinate[1],
                            textureCoordinate[2], textureCoordinate[3] * progressOfThePage,
                            textureCoordinate[4], textureCoordinate[5],
                            textureCoordinate[6], textureCoordinate[7] * progressOfThePage,
                    };
                    FvGLUtils.vertexPointer(gl, vertices);
                    FvGLUtils.colorPointer(gl, colors);
                    FvGLUtils.texCoordPointer(gl, coordinate);

                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                    if (mDrawsBlankWhenPageNotReady || (textureId != 0)) {
                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                    }

                    /*non-coloring blank page*/
                    float pheight2 = pageHeight * (1.0f - progressOfThePage);
                    vertices = FvGLUtils.createRectangleVertices(pageWidth, pheight2, 0,
                            -1 * (pageHeight / 2 - pheight2 / 2));
                    colors = createRectangleColorVertices(
                            mPageBackgroundTintColorR * alpha,
                            mPageBackgroundTintColorG * alpha,
                            mPageBackgroundTintColorB * alpha,
                            mPageBackgroundTintColorA);
                    // The untinted strip takes the rest of the texture, from the cut at the
                    // progress fraction to the far edge.
                    coordinate = new float[8];
                    coordinate[0] = textureCoordinate[2];
                    coordinate[1] = textureCoordinate[3] * progressOfThePage;
                    coordinate[2] = textureCoordinate[2];
                    coordinate[3] = textureCoordinate[3];
                    coordinate[4] = textureCoordinate[6];
                    coordinate[5] = textureCoordinate[7] * progressOfThePage;
                    coordinate[6] = textureCoordinate[6];
                    coordinate[7] = textureCoordinate[7];

                    FvGLUtils.vertexPointer(gl, vertices);
                    FvGLUtils.colorPointer(gl, colors);
                    FvGLUtils.texCoordPointer(gl, coordinate);

                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                    if (mDrawsBlankWhenPageNotReady || (textureId != 0)) {
                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                    }
                }
            }

            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

            if (page.borderIsShown()) {
                // Borders flagged by the border skipping pass are not drawn.
                if (!page.getSkipDrawingBorder()) drawPageBorder(gl, page);//for density display
            }

            gl.glPopMatrix();//for rotation

            /*draw page number if its allowed*/
            if (mDrawPageNumber) {
                int pageNumber = pageNumbers[pageIndex];
                if (pageNumber > 0) drawPageNumber(gl, pageIndex, pageNumber);
            }

            if (page.getEmblemCount() > 0) {
                if (!mDrawsEmblemOnlyWhenInDynamicArea) drawEmblems(gl, pageIndex);
                else {
                    // Dynamic area test: the gaze, measured in pages, must lie within half the
                    // dynamic page count of this page. Worked: with 100 pages a gaze of 0.5 gives
                    // 49.5, so with 10 dynamic pages only pages 45 to 54 pass.
                    if (Math.abs(mGazePositionX * mPageList.size() - 0.5f - pageIndex)
                            < mPageArranger.getDynamicPagesCount() / 2.0f) {
                        drawEmblems(gl, pageIndex);
                    }
                }
            }

            gl.glPopMatrix();
        }

        if (mShowGazePosition) drawGazePosition(gl);

        gl.glPopMatrix();
        // Restores the default depth test after the GL_ALWAYS used for floating pages.
        gl.glDepthFunc(GL10.GL_LEQUAL);

        // Keeps frames coming until the tap highlight has faded.
        if (tapEffectTime < 1.0f) requestRender();

        // End of the capture frame: pop the capture matrix, end off-screen rendering, then show
        // the capture at once so this frame is not blank.
        if (mCaptureOneShotNeeded) {
            mOneShotCaptured = true;
            mCaptureOneShotNeeded = false;
            gl.glPopMatrix();
            FvGLUtils.endOffScreenRendering(gl);
            drawCaptured(gl);
        }

        // If nothing requested a render since the previous frame, the scene counts as stable. In
        // recycle mode the next frame then becomes a capture frame, unless textures are still
        // being upgraded.
        if (mRequestRenderNeeded) {
            mRequestRenderNeeded = false;
        } else {
            if (mIsInRecycleMode && !willUpgradeTexturesInTheNextFrame) {
                mCaptureOneShotNeeded = true;
                requestRender();
            }
        }
    }

    private void drawCaptured(GL10 gl) {
        float[] vertices = FvGLUtils.createRectangleVertices(
                myWidthIn(Unit.UNIT_FC) * 1.2f, myWidthIn(Unit.UNIT_FC) * 1.2f,
                myWidthIn(Unit.UNIT_FC) * 1.2f / 2, myWidthIn(Unit.UNIT_FC) * 1.2f / 2);
        float[] textureCoordinates = FvGLUtils.createTextureCoordinates(0, 0, 1, 1);

        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mCapturedDrawings.first);
        // Edge clamping keeps the texels at the border of the capture from wrapping to the
        // opposite side.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        FvGLUtils.texCoordPointer(gl, textureCoordinates);
        FvGLUtils.vertexPointer(gl, vertices);
        gl.glPushMatrix();
        // Undoes the translation applied when the capture began.
        gl.glTranslatef(-(1.2f - myWidthIn(Unit.UNIT_FC)) / 2, -(0.5f - myHeightIn(Unit.UNIT_FC) / 2), 0);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
        gl.glPopMatrix();
    }

    private void drawEmblems(GL10 gl, int pageIndex) {
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) return;
        FvPage page = mPageList.get(pageIndex);
        // Emblems fade with page rotation. Worked: a base rotation of 60, a page rotation of 45
        // and a maximum displacement of 30 give (60 - 45) / 30 = 0.5. With gradual drawing the
        // emblems are then drawn at half alpha, and at 0 or below they are not drawn.
        final float visibilityRatio = (mPageArranger.getBasePageRotation()
                - Math.abs(page.getRotation())) / mPageArranger.getMaxPageRotationDisplacement();
        if (mGraduallyDrawsEmblem && visibilityRatio <= 0) return;
        // Emblems are drawn over their page regardless of depth; the default test is restored at
        // the end.
        gl.glDepthFunc(GL11.GL_ALWAYS);
        for (int i = 0; i < page.getEmblemCount(); i++) {
            FvAbstractImageSource imageSource = page.getEmblemImageSource(i);
            if (imageSource == null) continue;
            gl.glPushMatrix();
            PointF emblemPos = calcPageEmblemPosition(i, page);
            // The position is in units of page width, as an offset from the page center.
            gl.glTranslatef(emblemPos.x * page.getWidth(), emblemPos.y * page.getWidth(), 0);

            // Emblem size scales with the widget height, capped at 0.512.
            final float multiplier = (myHeightIn(Unit.UNIT_FC) < 0.512f) ?
                    myHeightIn(Unit.UNIT_FC) : 0.512f;
            float emblemWidth = page.getEmblemSize(i) * multiplier;
            float emblemHeight = emblemWidth * page.getEmblemImageSource(i).getAspectRatio();
            Pair<Integer, float[]> functionResult = surfaceView.getTexturePool().getTexture(gl, imageSource, emblemWidth, emblemHeight);
            int textureId = functionResult.first;
            float[] textureCoordinate = functionResult.second;

            float[] emblemVertices = FvGLUtils.createRectangleVertices(emblemWidth, emblemWidth * (float) imageSource.getHeight() / imageSource.getWidth());

            if (hasMarkedPage() && mEnablePageHighlight) {
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

                float[] colors;
                if (hasMarkedPage(pageIndex)) {
                    colors = createRectangleColorVertices(mOnSelectionPointedPageTintColorR,
                            mOnSelectionPointedPageTintColorG,
                            mOnSelectionPointedPageTintColorB,
                            (mGraduallyDrawsEmblem) ?
                                    mOnSelectionPointedPageTintColorA * visibilityRatio : mOnSelectionPointedPageTintColorA);
                } else {
                    colors = createRectangleColorVertices(mOnSelectionNotPointedPageTintColorR,
                            mOnSelectionNotPointedPageTintColorG,
                            mOnSelectionNotPointedPageTintColorB,
                            (mGraduallyDrawsEmblem) ?
                                    mOnSelectionNotPointedPageTintColorA * visibilityRatio : mOnSelectionNotPointedPageTintColorA);
                }
                FvGLUtils.colorPointer(gl, colors);

                FvGLUtils.vertexPointer(gl, emblemVertices);
                FvGLUtils.texCoordPointer(gl, textureCoordinate);

                // An emblem whose texture is not ready is left out; emblems are never drawn blank.
                if (textureId != 0) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                }

                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            } else {
                FvGLUtils.vertexPointer(gl, emblemVertices);
                FvGLUtils.texCoordPointer(gl, textureCoordinate);

                if (page.isSelected()) {
                    if (mGraduallyDrawsEmblem) {
                        gl.glColor4f(1, 1, 1, visibilityRatio);
                    } else {
                        gl.glColor4f(1, 1, 1, 1);
                    }
                } else {
                    if (mGraduallyDrawsEmblem) {
                        gl.glColor4f(mPageBackgroundTintColorR, mPageBackgroundTintColorG, mPageBackgroundTintColorB,
                                mPageBackgroundTintColorA * visibilityRatio);
                    } else {
                        gl.glColor4f(mPageBackgroundTintColorR, mPageBackgroundTintColorG, mPageBackgroundTintColorB,
                                mPageBackgroundTintColorA);
                    }
                }

                if (textureId != 0) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                }

                // Resets the current color so that later untinted draws are not tinted by the
                // emblem color.
                gl.glColor4f(1, 1, 1, 1);
            }

            gl.glPopMatrix();
        }
        gl.glDepthFunc(GL10.GL_LEQUAL);
    }
    private void drawPageNumber(GL10 gl, int pageIndex, int pageNumber) {
        final float numberHeight = myHeightIn(Unit.UNIT_FC) * 0.25f;
        final float numberMargin = myHeightIn(Unit.UNIT_FC) * 0.008f;
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) return;
        FvPage page = mPageList.get(pageIndex);
        final float visibilityRatio = (mPageArranger.getBasePageRotation()
                - Math.abs(page.getRotation())) / mPageArranger.getMaxPageRotationDisplacement();
        // Page numbers disappear once the visibility ratio reaches 0 and fade with it otherwise,
        // whatever the emblem setting.
        if (visibilityRatio <= 0) return;

        // A new builder and image source are created on every call.
        FvPageNumberImageBuilder imageBuilder = new FvPageNumberImageBuilder(pageNumber, mPageNumberColor);
        FvImageBuilderSource imageSource = new FvImageBuilderSource(imageBuilder);
        Pair<Integer, float[]> textureResult = surfaceView.getTexturePool().getTexture(imageSource, 256, 256);
        int textureId = textureResult.first;

        if (textureId != 0) {
            gl.glDepthFunc(GL11.GL_ALWAYS);

            gl.glPushMatrix();
            // Shifts the number by half the page height, the number offset, and a margin of 0.8 %
            // of the widget height.
            gl.glTranslatef(0, page.getHeight() * 0.5f + (numberHeight / 2) - (numberHeight * 168 / 256 / 2) + numberMargin, 0);

            float[] textureCoordinate = textureResult.second;

            float[] vertices = FvGLUtils.createRectangleVertices(numberHeight, numberHeight);

            FvGLUtils.vertexPointer(gl, vertices);
            FvGLUtils.texCoordPointer(gl, textureCoordinate);

            gl.glColor4f(1, 1, 1, visibilityRatio);

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            gl.glColor4f(1, 1, 1, 1);

            gl.glPopMatrix();
        }
        gl.glDepthFunc(GL10.GL_LEQUAL);
    }

    // draws every page off screen in a color encoding its index, then reads the color under the touch
    private int detectTouchedPageIndex(GL10 gl, FvFcPoint touchPosition) {
        // Picks the touched page by drawing every page off screen in a flat color that encodes its
        // index, then reading back the color under the touch. Returns -1 when the pixel under the
        // touch is blank.
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) return -1;
        // The pick buffer is sized from the widget width in physical pixels.
        int renderSize = FvGLUtils.nearestPowerOf2(
                (int) (widthIn(Unit.UNIT_DP) * surfaceView.getDensity()));
        Pair<Integer, int[]> result = FvGLUtils.startOffScreenRenderingFromBlank(gl, renderSize);

        gl.glPushMatrix();
        // Depth testing lets the page nearest the viewer win the pixel, as on screen, rather than
        // the page drawn last.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        // Texturing is off so that each page is a flat fill of its index color. A texture would
        // mix image colors into the code.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        for (int pageIndex = 0; pageIndex < mPageList.size(); pageIndex++) {
            FvPage page = mPageList.get(pageIndex);
            if (page.getSkipDrawing()) continue;
            // The color is the page index plus one, so a cleared pixel reads back as 0 and gives
            // -1 for a touch on the background. Worked: index 300 gives i = 301, so R = 0, G = 1,
            // B = 45, and the read-back (0 << 16) + (1 << 8) + 45 - 1 is 300 again. Indices up to
            // 16777214 stay distinct.
            int i = pageIndex + 1;
            int colorR = i / 65536;
            int colorG = (i % 65536) / 256;
            int colorB = i % 256;
            gl.glColor4f((float) colorR / 255, (float) colorG / 255, (float) colorB / 255, 1.0f);

            float pageWidth = page.getWidth();
            float pageHeight = page.getWidth() * page.getAspectRatio();
            float[] rectVertices = FvGLUtils.createRectangleVertices(pageWidth, pageHeight);

            FvGLUtils.vertexPointer(gl, rectVertices);

            gl.glPushMatrix();

            float halfRectHeight = myHeightIn(Unit.UNIT_FC) / 2.0f;

            float baseline_translation = page.getBaseline() * myHeightIn(Unit.UNIT_FC);
            FvFcPoint floatingPoint = page.getFloatingPageMovementPosition();

            // These translate and rotate steps match the ones in onDraw one for one. If the two
            // sequences differ, the picked page no longer matches the drawn one.
            if (floatingPoint == null) gl.glTranslatef(page.getPositionX(), 0, 0);
            else gl.glTranslatef(floatingPoint.x(), 0, 0);
            if (floatingPoint == null) gl.glTranslatef(0, halfRectHeight, 0);
            else gl.glTranslatef(0, floatingPoint.y() + halfRectHeight, 0);
            gl.glRotatef(mDepression + page.getDepressionCompensation(), 1, 0, 0);

            //To correspond with depth placement
            if (floatingPoint == null) gl.glTranslatef(0, baseline_translation, 0);

            Float floatingPageRotation = page.getFloatingPageRotation();
            if (floatingPageRotation == null) gl.glRotatef(page.getRotation(), 0, 1, 0);
            else gl.glRotatef(floatingPageRotation, 0, 1, 0);

            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            gl.glPopMatrix();
        }
        gl.glPopMatrix();
        FvGLUtils.endOffScreenRendering(gl);

        // Second pass: the spot under the touch is stretched over a 64-pixel target with nearest
        // filtering, so the center pixel holds one unmixed index color. Linear filtering would
        // blend neighbouring codes into a value that names some other page.
        int textureId = FvGLUtils.startSimpleOffScreenRenderingFromBlank(gl, 64);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1, 1, 1, 1);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, result.first);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        // One texel of the pick buffer in texture units. The sampled window reaches one texel to
        // each side of the touch, and 1 - y turns the touch Y into texture space.
        float pixelHeight = (float) 1 / renderSize;
        float[] textureCoordinate = FvGLUtils.createTextureCoordinates(touchPosition.x() - pixelHeight, 1 - touchPosition.y() - pixelHeight,
                touchPosition.x() + pixelHeight, 1 - touchPosition.y() + pixelHeight);
        FvGLUtils.texCoordPointer(gl, textureCoordinate);
        FvGLUtils.vertexPointer(gl, FvGLUtils.VERTICES_1_1);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, FvGLUtils.VERTICES_1_1.length / 3);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_DEPTH_TEST);

        ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
        buffer.position(0);
        // Reads the center pixel of the 64-pixel target.
        gl.glReadPixels(32, 32, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

        int index = ((buffer.get(0) & 0xff) << 16)
                + ((buffer.get(1) & 0xff) << 8)
                + ((buffer.get(2) & 0xff) << 0)
                - 1;

        FvGLUtils.endOffScreenRendering(gl);

        // Both render targets are released before returning. This whole pass runs once for every
        // queued touch.
        FvGLUtils.unregisterTextureAndRenderBuffer(gl, result);
        FvGLUtils.unregisterTexture(gl, textureId);

        return index;
    }

    private synchronized void initializeBounceBackAction() {
        // Only a gaze outside [mMinGazePositionX, mMaxGazePositionX] starts a 400 ms animated
        // return to the nearer limit. The movement type is cleared so the non-fling curve is used.
        // Worked: a gaze of 1.08 with a maximum of 1.0 moves by -0.08.
        float dest = -1;
        if (mGazePositionX < mMinGazePositionX) {
            dest = mMinGazePositionX;
        } else if (mGazePositionX > mMaxGazePositionX) {
            dest = mMaxGazePositionX;
        } else return;
        float bounceBackValue = (mGazePositionX - dest) * -1.0f;
        // Start time and duration are set before doSetGazePositionX, which fills in 400 ms only
        // when no duration is set.
        mUIEventStartedTime = SystemClock.elapsedRealtime();
        mUIEventMovementDuration = 400.0f;
        mUIEventMovementType = null;
        doSetGazePositionX(mGazePositionX + bounceBackValue, true);
        requestRender();
    }

    private synchronized float calcVariationOfDistance(FvMotionEvent.EventType EvType,
                                                       float movementDistance,
                                                       float movementDuration,
                                                       float movementDone) {
        // Returns the share of movementDistance covered after movementDone ms. The fling curve
        // reads the table from 0.375 to 0.5 and subtracts its value at 0.375, so the move starts
        // from 0.
        if (EvType == FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING) {
            return (FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get(
                    movementDone / movementDuration / 8.0f + 0.375f)
                    - FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get(0.375f)) * movementDistance;
        } else {
            // The non-fling curve reads the table at done / duration / 2, so the whole duration
            // covers table inputs 0 to 0.5.
            return FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get(
                    movementDone / movementDuration / 2) * movementDistance;
        }
    }

    private synchronized void updateGazePositionForUIEvent() {
        FvFlingInertiaCalculator flingInertiaCalculator = mFlingInertiaCalculator;
        if (flingInertiaCalculator != null) {
            // Fling inertia stops once the gaze overshoots [0, 1] by more than this, and a bounce
            // back starts. Worked: 10 dynamic pages, 100 pages and a proportion of 1 give 10 * 0.1
            // / 100 = 0.01.
            float readyToBounceFixed = mPageArranger.getDynamicPagesCount() * 0.1f / mPageList.size()
                    * mPageArranger.getDynamicPagesProportion();
            if (mGazePositionX < -readyToBounceFixed
                    || (mGazePositionX > (1.0f + readyToBounceFixed))) {
                cancelUIEventMovement();
                mFlingInertiaCalculator = null;
                initializeBounceBackAction();
                return;
            }
            if (flingInertiaCalculator.inertiaRemaining()) {
                float newX = flingInertiaCalculator.getX();
                // getX() is cumulative, so only the change since the last frame is applied, with
                // the same scale as a scroll.
                float deltaX = newX - mFlingInertiaLastX;
                doSetGazePositionX(mGazePositionX - deltaX * mPageArranger.getDynamicPagesCount() / mPageList.size()
                        * mPageArranger.getDynamicPagesProportion(), false);
                mFlingInertiaLastX = newX;
                requestRender();
            } else mFlingInertiaCalculator = null;
        } else if (mUIEventMovementDistance != 0) {
            // Animated move: each frame applies the curve value minus the part already applied.
            // The steps therefore add up to the curve at the elapsed time and never drift.
            float movementDone = SystemClock.elapsedRealtime() - mUIEventStartedTime;
            if (movementDone <= mUIEventMovementDuration) {
                if (mUIEventMovementType == FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING
                        && (mGazePositionX < -0.1f || mGazePositionX > 1.1f)) {
                    cancelUIEventMovement();
                    initializeBounceBackAction();
                } else {
                    float changed = calcVariationOfDistance(mUIEventMovementType,
                            mUIEventMovementDistance, mUIEventMovementDuration,
                            movementDone);

                    doSetGazePositionX((mGazePositionX + (changed - mPreviousUIEventMovementDistance)), false);
                    mPreviousUIEventMovementDistance = changed;
                    requestRender();
                }
            } else {
                // After the duration, a non-fling move adds the remainder so the gaze lands
                // exactly on the target; a fling just stops where it is. A bounce back then pulls
                // the gaze into range if it is outside.
                if (mUIEventMovementType != FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING) {
                    float changed = mUIEventMovementDistance;

                    doSetGazePositionX((mGazePositionX + (changed - mPreviousUIEventMovementDistance)), false);
                }
                cancelUIEventMovement();
                initializeBounceBackAction();
            }
        }
    }

    private void updateGazePositionForFloatingAction() {
        // While a dragged page is shown below the well-displayed level, the gaze creeps toward it
        // by one step per frame. This stops once the page reaches that level or the gaze reaches
        // the range limit. mFloatingPageIndex must be valid while either flag is set. Worked step:
        // 10 dynamic pages, 100 pages, a proportion of 1 and a distribution of 0.6 give 10 * 0.05
        // / 100 * 0.2 = 0.001.
        if (mFloatingPageIsScrollingLeft) {
            FvPage floatingPage = mPageList.get(mFloatingPageIndex);
            float distribution = floatingPage.getDistributionValueForPosition();
            if (distribution < mMinDistributionValueAsWellDisplayed
                    && mGazePositionX > mMinGazePositionX) {
                float shiftValue = mPageArranger.getDynamicPagesCount() * 0.05f / mPageList.size()
                        * mPageArranger.getDynamicPagesProportion()
                        * (mMinDistributionValueAsWellDisplayed - distribution) ;
                doSetGazePositionX(mGazePositionX - shiftValue, false);
            } else mFloatingPageIsScrollingLeft = false;
        } else if (mFloatingPageIsScrollingRight) {
            FvPage floatingPage = mPageList.get(mFloatingPageIndex);
            float distribution = floatingPage.getDistributionValueForPosition();
            if (distribution < mMinDistributionValueAsWellDisplayed
                    && mGazePositionX < mMaxGazePositionX) {
                float shiftValue = mPageArranger.getDynamicPagesCount() * 0.05f / mPageList.size()
                        * mPageArranger.getDynamicPagesProportion()
                        * (mMinDistributionValueAsWellDisplayed - distribution) ;
                doSetGazePositionX(mGazePositionX + shiftValue, false);
            } else mFloatingPageIsScrollingRight = false;
        }
    }

    @Deprecated
    public void forceChangeDepression(float depressionDeg) {
        mDepression = depressionDeg;
    }

    @Deprecated
    public void forceChangeBasePageRotation(float rotationDeg) {
        mPageArranger.setBasePageRotation(rotationDeg);
        updatePageLayout();
    }

    @Deprecated
    public void forceChangeMaxPageRotationDisplacement(float rotationDeg) {
        mPageArranger.setMaxPageRotationDisplacement(rotationDeg);
        updatePageLayout();
    }

    private void drawGazePosition(GL10 gl) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        FvGLUtils.vertexPointer(gl, mGazePositionVertices);
        gl.glColor4f(mGazePositionColorR, mGazePositionColorG, mGazePositionColorB, mGazePositionColorA);
        gl.glDrawArrays(GL10.GL_LINES, 0, mGazePositionVertices.length / 3);
    }

    /**
     * Draw order used with the depth test at GL_LEQUAL. Pages up to and including the spread index
     * are walked from the head toward the center, the others from the tail toward the center. Runs
     * of ordinary pages wait on a stack and are flushed in reverse just before each page that
     * needs prior draw, so such a page always comes after the pages on its outer side. Worked: on
     * a left side of pages 0 to 4 where only page 2 needs it, the order is 1, 0, 2, 4, 3. Without
     * a spread index the whole list is walked from the tail, so with no special pages the order is
     * the list order.
     */
    private int[] calcDrawOrder() {
        int[] drawOrder = new int[mPageList.size()];
        int drawOrderPriorIndex = 0;
        int drawOrderIndex = 0;
        Arrays.fill(drawOrder, 0);
        LinkedList<Integer> deepListTmp = new LinkedList<Integer>();
        if (mPageSpreadIndex > -1 && mPageSpreadIndex < mPageList.size()) {
            for (int i = 0; i <= mPageSpreadIndex; i++) {//from left side to center
                if (!needsPriorDraw(i)) {
                    deepListTmp.push(i);
                } else {
                    while (!deepListTmp.isEmpty()) {
                        drawOrder[drawOrderPriorIndex] = deepListTmp.pop();
                        drawOrderPriorIndex++;
                        drawOrderIndex++;
                    }
                    drawOrder[drawOrderPriorIndex] = i;
                    drawOrderPriorIndex++;
                    drawOrderIndex++;
                }
            }
            while (!deepListTmp.isEmpty()) {
                drawOrder[drawOrderPriorIndex] = deepListTmp.pop();
                drawOrderPriorIndex++;
                drawOrderIndex++;
            }
            for (int i = mPageList.size() - 1; i >= mPageSpreadIndex + 1; i--) {//from right side to center
                if (!needsPriorDraw(i)) {
                    deepListTmp.push(i);
                } else {
                    while (!deepListTmp.isEmpty()) {
                        drawOrder[drawOrderPriorIndex] = deepListTmp.pop();
                        drawOrderPriorIndex++;
                        drawOrderIndex++;
                    }
                    drawOrder[drawOrderPriorIndex] = i;
                    drawOrderPriorIndex++;
                    drawOrderIndex++;
                }
            }
            while (!deepListTmp.isEmpty()) {
                drawOrder[drawOrderPriorIndex] = deepListTmp.pop();
                drawOrderPriorIndex++;
                drawOrderIndex++;
            }
        } else {
            for (int i = mPageList.size() - 1; i >= 0; i--) {
                if (!needsPriorDraw(i)) {
                    deepListTmp.push(i);
                } else {
                    while (!deepListTmp.isEmpty()) {
                        drawOrder[drawOrderIndex] = deepListTmp.pop();
                        drawOrderIndex++;
                    }
                    drawOrder[drawOrderIndex] = i;
                    drawOrderIndex++;
                }
            }
            while (!deepListTmp.isEmpty()) {
                drawOrder[drawOrderIndex] = deepListTmp.pop();
                drawOrderIndex++;
            }
        }
        return drawOrder;
    }

    // transparent pages, pages with a translucent border that is drawn
    // and pages whose emblems are drawn are drawn before the others
    private boolean needsPriorDraw(int index) {
        FvPage page = mPageList.get(index);
        boolean isTransparent = page.isTransparent();
        boolean hasTranslucentBorderColor = page.getBorderColor()[3] < 1.0f;
        // Border texture translucency counts only once a border texture has been uploaded.
        boolean hasBorderTexture = mNonSelectedPageBorderTextureId != 0 || mSelectedPageBorderTextureId != 0;
        boolean borderTextureIsTranslucent = hasBorderTexture ? mPageBorderTextureIsTranslucent : false;
        boolean drawsBorder = !page.getSkipDrawingBorder() && page.borderIsShown();
        boolean hasTranslucentBorder = (hasTranslucentBorderColor || borderTextureIsTranslucent) && drawsBorder;

        boolean drawsEmblems;
        if (mDrawsEmblemOnlyWhenInDynamicArea) {
            drawsEmblems = Math.abs(mGazePositionX * mPageList.size() - 0.5f - index)
                    < mPageArranger.getDynamicPagesCount() / 2.0f;
        } else if (mGraduallyDrawsEmblem) {
            drawsEmblems = !((mPageArranger.getBasePageRotation() - Math.abs(page.getRotation()))
                    / mPageArranger.getMaxPageRotationDisplacement() <= 0.0f);
        } else {
            drawsEmblems = page.getEmblemCount() > 0;
        }

        return isTransparent || hasTranslucentBorder || drawsEmblems;
    }

    private int[] calcDrawOrderFromScreenBack() {
        int[] drawOrder = new int[mPageList.size()];
        int drawOrderIndex = 0;
        Arrays.fill(drawOrder, 0);

        // Back-to-front order used with the depth test set to always pass: the head side toward
        // the center, then the tail side toward the center, so each later page covers the earlier
        // ones. A floating page that is one of the two spread pages is moved to the very end so
        // that it covers both.
        boolean drawLeftLastForFloating = false;
        if (hasFloatingPage() && (hasFloatingPage(mPageSpreadIndex)
                || hasFloatingPage(mPageSpreadIndex + 1))) {
            drawLeftLastForFloating = true;
        }

        for (int i = 0; i <= mPageSpreadIndex; i++) {//from left side to center
            if (!drawLeftLastForFloating || !hasFloatingPage(i)) {
                drawOrder[drawOrderIndex] = i;
                drawOrderIndex++;
            }
        }
        for (int i = mPageList.size() - 1; i >= mPageSpreadIndex + 1; i--) {//form right side to center
            if (!drawLeftLastForFloating || !hasFloatingPage(i)) {
                drawOrder[drawOrderIndex] = i;
                drawOrderIndex++;
            }
        }
        if (drawLeftLastForFloating) {
            drawOrder[drawOrderIndex] = mFloatingPageIndex;
        }

        return drawOrder;
    }

    /**
     * Pre-reserves textures for page images with resolution rank 4, from
     * the page spread outward.
     *
     * @param texturePool An object storing textures.
     */
    public synchronized void reserveTextures(FvTexturePool texturePool) {
        // Walks outward from the spread, alternating the next page on the tail side with the next
        // page on the head side. Worked: spread 5 in 10 pages requests 6, 5, 7, 4, 8, 3 and so on.
        // With spread -1 only the tail side runs, starting at page 0.
        for (int distance = 0;
             (mPageSpreadIndex + 1 + distance < mPageList.size())
             || (mPageSpreadIndex - distance >= 0) ; distance++) {
            if (mPageSpreadIndex + 1 + distance < mPageList.size()) {
                // A clone gets the coarsest rank, so the page's own source keeps its rank.
                FvAbstractImageSource imageSource =
                        mPageList.get(mPageSpreadIndex + 1 + distance).getTextureSource().clone();
                imageSource.setTolerableResolutionRank(4);
                texturePool.getTexture(imageSource, 128, 128);
            }
            if (mPageSpreadIndex - distance >= 0) {
                FvAbstractImageSource imageSource =
                        mPageList.get(mPageSpreadIndex - distance).getTextureSource().clone();
                imageSource.setTolerableResolutionRank(4);
                texturePool.getTexture(imageSource, 128, 128);
            }
        }
    }

    /**
     * Shows or hides a line at the gaze position.
     *
     * @param show Show the line, if it's 'true'.
     */
    public synchronized void showGazePosition(boolean show) {
        mShowGazePosition = show;
        requestRender();
    }

    /**
     * To change the gaze position line color.
     * @param r A value of red component in the RGBA color.
     * @param g A value of green component in the RGBA color.
     * @param b A value of blue component in the RGBA color.
     * @param a A value of alpha component in the RGBA color.
     */
    public synchronized void setGazePositionColor(float r, float g, float b, float a) {
        mGazePositionColorR = r;
        mGazePositionColorG = g;
        mGazePositionColorB = b;
        mGazePositionColorA = a;
    }

    private void updateGazePositionVertices() {
        mGazePositionVertices[0] = getGazePositionX();
        mGazePositionVertices[3] = getGazePositionX();
        mGazePositionVertices[4] = myHeightIn(Unit.UNIT_FC);
    }

    public int getMaxGazePageIndex() {
        // Returns the first page with the highest distribution value, or -1 for an empty book or
        // when no value is above 0.
        float v = 0;
        int index = -1;
        for (int i = 0; i < mPageList.size(); i++) {
            if (v < mPageList.get(i).getDistributionValueForPosition()) {
                v = mPageList.get(i).getDistributionValueForPosition();
                index = i;
            }
        }
        return index;
    }

    /**
     * @see FvWidget#onResume(boolean)
     */
    @Override
    public void onResume(boolean restored) {
        // The book registers itself with the base widget through super. Calling the overridden
        // setters instead would store the book as its own delegate, and onDown would then call
        // itself. The overridden setters keep the caller's listeners, which these handlers call in
        // turn.
        super.setOnDownListener(this);
        super.setOnUpListener(this);
        super.setOnCancelListener(this);
        super.setOnScrollHorizontalListener(this);
        super.setOnGeometryChangedListener(this);
        setOnFloatingPageScrollHorizontalListener(mOnFloatingPageScrollHorizontalListener);
        setOnFloatingPageScrollVerticalListener(mOnFloatingPageScrollVerticalListener);
        updatePageLayout();
        // Border bitmaps are decoded again so the textures can be uploaded into a new GL context.
        if (mResources != null) {
            setPageBorderTextures(mResources, mSelectedPageBorderResourceId, mNonSelectedPageBorderResourceId);
        }
        super.onResume(restored);
    }

    /**
     * To set the listener of taps on dynamic pages.
     *
     * @param l The listener to set.
     */
    public void setOnPageTapListener(OnPageTapListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnPageTapListener = l;
        }
    }

    /**
     * To set the listener of long taps on pages.
     *
     * @param l The listener to set.
     */
    public void setOnPageLongTapListener(OnPageLongTapListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnPageLongTapListener = l;
        }
    }

    /**
     * To set the listener of down events on pages.
     *
     * @param l The listener to set.
     */
    public void setOnPageDownListener(OnPageDownListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnPageDownListener = l;
        }
    }

    /**
     * To set the listener of up events on pages.
     *
     * @param l The listener to set.
     */
    public void setOnPageUpListener(OnPageUpListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnPageUpListener = l;
        }
    }

    /**
     * To set the listener of gaze changes. It receives the gazed page index
     * and an offset on every gaze change, and the page index when the gazed
     * page changes.
     *
     * @param l The listener to set.
     */
    public void setOnPageGazeChangedListener(OnPageGazeChangedListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnPageGazeChangedListener = l;
        }
    }

    /**
     * To set the listener of taps where no page is.
     *
     * @param l The listener to set.
     */
    public void setOnBackgroundTapListener(OnBackgroundTapListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnBackgroundTapListener = l;
        }
    }

    /**
     * To set the listener of long taps where no page is.
     *
     * @param l The listener to set.
     */
    public void setOnBackgroundLongTapListener(OnBackgroundLongTapListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnBackgroundLongTapListener = l;
        }
    }

    /**
     * To set the listener called when a page swap of a floating page
     * finishes.
     *
     * @param l The listener to set.
     */
    public void setOnPageSwapFixedListener(OnPageSwapFixedListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnPageSwapFixedListener = l;
        }
    }

    /**
     * To set the listener called when a page lift-up of a floating page
     * finishes.
     *
     * @param l The listener to set.
     */
    public void setOnPageLiftUpFixedListener(OnPageLiftUpFixedListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnPageLiftUpFixedListener = l;
        }
    }

    /**
     * Sets a down event listener. The book itself is registered as the down
     * listener of the widget on resume, and passes the events on to this
     * listener.
     *
     * @param l The listener to set.
     * @see FvWidget#onResume(boolean)
     */
    @Override
    public void setOnDownListener(OnDownListener l) {
        synchronized(mEventListenerAccessLock) {
            mOnDownListener = l;
        }
    }

    /**
     * setOnScrollHorizontalListener() sets a horizontal scroll event
     * listener.
     *
     * @param l The listener to set.
     */
    @Override
    public void setOnScrollHorizontalListener(OnScrollHorizontalListener l) {
        synchronized(mEventListenerAccessLock) {
            mOnScrollHorizontalListener = l;
        }
    }

    /**
     * setOnUpListener() sets a up event listener.
     *
     * @param l The listener to set.
     */
    @Override
    public void setOnUpListener(OnUpListener l) {
        synchronized(mEventListenerAccessLock) {
            mOnUpListener = l;
        }
    }

    /**
     * setOnCancelListener() sets a cancel event listener.
     *
     * @param l The listener to set.
     */
    @Override
    public void setOnCancelListener(OnCancelListener l) {
        synchronized(mEventListenerAccessLock) {
            mOnCancelListener = l;
        }
    }

    /**
     * setOnGeometryChangedListener() sets a geometry changing listener.
     *
     * @param l The listener to set.
     */
    @Override
    public void setOnGeometryChangedListener(OnGeometryChangedListener l) {
        synchronized(mEventListenerAccessLock) {
            mOnGeometryChangedListener = l;
        }
    }

    /**
     * Sets the listener of scroll events on the floating page.
     *
     * @param l The listener to set.
     */
    private void setOnFloatingPageScrollListener(OnFloatingPageScrollListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnFloatingPageScrollListener = l;
        }
    }

    /**
     * Sets the listener of horizontal scroll events on the floating page.
     *
     * @param l The listener to set.
     */
    private void setOnFloatingPageScrollHorizontalListener(OnFloatingPageScrollHorizontalListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnFloatingPageScrollHorizontalListener = l;
        }
    }

    /**
     * Sets the listener of vertical scroll events on the floating page.
     *
     * @param l The listener to set.
     */
    private void setOnFloatingPageScrollVerticalListener(OnFloatingPageScrollVerticalListener l) {
        synchronized(mEventListenerAccessLock) {
            mFvBookListenerInfo.mOnFloatingPageScrollVerticalListener = l;
        }
    }

    /**
     * Handles a touch event. While there is a floating page, scroll events
     * go to the floating page listeners. Tap, long tap, long press, down and
     * up events are queued for page detection on the GL thread.
     */
    @Override
    public boolean onTouchEvent(FvMotionEvent e) {
        boolean result = false;
        FvMotionEvent.EventType tappedEvent = e.getEventType();
        // While a page floats, every event except UP and LONG_TAP goes to floating page handling
        // and skips the base widget, so no gaze scroll and no down handling happen meanwhile.
        if (hasFloatingPage() && (tappedEvent != FvMotionEvent.EventType.FV_MOTION_UP
                && tappedEvent != FvMotionEvent.EventType.FV_MOTION_LONG_TAP)) {
            result = performFloatingPageEvent(e);
        } else {
            if (tappedEvent == FvMotionEvent.EventType.FV_MOTION_TAP
                    || tappedEvent == FvMotionEvent.EventType.FV_MOTION_LONG_TAP
                    || tappedEvent == FvMotionEvent.EventType.FV_MOTION_LONG_PRESS
                    || tappedEvent == FvMotionEvent.EventType.FV_MOTION_DOWN
                    || tappedEvent == FvMotionEvent.EventType.FV_MOTION_UP) {
                // Page hit testing needs GL, so the event and its position are queued for onDraw.
                // The lock matches onDraw, which drains the queue.
                FvFcPoint touchPosition = new FvFcPoint(e.getXInFc(this), e.getYInFc(this));
                synchronized (this) {
                    mGLRunnableList.offerLast(new GLRunnableOnPageAction(
                            e, FvBook.this, touchPosition));
                }
                requestRender();
            }
            result = super.onTouchEvent(e);
        }
        return result;
    }

    private boolean performFloatingPageEvent(FvMotionEvent e) {
        boolean result = false;
        FvBookListenerInfo info = mFvBookListenerInfo;
        FvMotionEvent.EventType tappedEvent = e.getEventType();
        switch (tappedEvent) {
            case FV_MOTION_SCROLL:
            case FV_MOTION_SCROLL_HORIZONTAL:
            case FV_MOTION_SCROLL_VERTICAL:
                // Movement since the previous event, in FC.
                float movedX = e.getXInFc(this) - e.getPreviousXInFc(this);
                float movedY = e.getYInFc(this) - e.getPreviousYInFc(this);
                FvMotionEvent downEvent = e.getDownEvent();
                synchronized(mEventListenerAccessLock) {
                    if ((tappedEvent == FvMotionEvent.EventType.FV_MOTION_SCROLL)
                            && (info.mOnFloatingPageScrollListener != null)) {
                        result |= info.mOnFloatingPageScrollListener.onFloatingPageScroll(
                                this, downEvent, e, movedX, movedY);
                    }
                    // Routing by the two feature flags. With both on, each axis goes to its own
                    // listener by event type. With only one on, every scroll step goes to that
                    // listener whatever its axis. With both off, only the generic scroll listener
                    // is called.
                    if (mEnablePageLiftUp && mEnablePageSwap) {
                        if ((tappedEvent == FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL)
                                && (info.mOnFloatingPageScrollHorizontalListener != null)) {
                            result |= info.mOnFloatingPageScrollHorizontalListener
                                    .onFloatingPageScrollHorizontal(
                                            this, downEvent, e, movedX);
                        }
                        if ((tappedEvent == FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL)
                                && (info.mOnFloatingPageScrollVerticalListener != null)) {
                            result |= info.mOnFloatingPageScrollVerticalListener
                                    .onFloatingPageScrollVertical(
                                            this, downEvent, e, movedY);
                        }
                    } else if ((!mEnablePageLiftUp) && (mEnablePageSwap)) {
                        if (info.mOnFloatingPageScrollHorizontalListener != null) {
                            result |= info.mOnFloatingPageScrollHorizontalListener
                                    .onFloatingPageScrollHorizontal(
                                            this, downEvent, e, movedX);
                        }
                    } else if ((mEnablePageLiftUp) && (!mEnablePageSwap)) {
                        if (info.mOnFloatingPageScrollVerticalListener != null) {
                            result |= info.mOnFloatingPageScrollVerticalListener
                                    .onFloatingPageScrollVertical(
                                            this, downEvent, e, movedY);
                        }
                    }
                }
                break;
            case FV_MOTION_SCROLL_END:
            case FV_MOTION_SCROLL_HORIZONTAL_END:
            case FV_MOTION_SCROLL_VERTICAL_END:
                downEvent = e.getDownEvent();
                synchronized(mEventListenerAccessLock) {
                    // End events: with exactly one feature on, only the generic SCROLL_END reaches
                    // that feature's listener. Otherwise each end type goes to its own listener.
                    if ((!mEnablePageLiftUp)
                            && (mEnablePageSwap)
                            && (info.mOnFloatingPageScrollHorizontalListener != null)) {
                        if (e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_END) {
                            result = info.mOnFloatingPageScrollHorizontalListener
                                    .onFloatingPageScrollHorizontalEnd(
                                            this, downEvent, e);
                        }
                    } else if ((mEnablePageLiftUp)
                            && (!mEnablePageSwap)
                            && (info.mOnFloatingPageScrollVerticalListener != null)) {
                        if (e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_END) {
                            result = info.mOnFloatingPageScrollVerticalListener
                                    .onFloatingPageScrollVerticalEnd(
                                            this, downEvent, e);
                        }
                    } else if ((e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_END)
                            && (info.mOnFloatingPageScrollListener != null)) {
                        result = info.mOnFloatingPageScrollListener.onFloatingPageScrollEnd(
                                this, downEvent, e);
                    } else if ((e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL_END)
                            && (info.mOnFloatingPageScrollHorizontalListener != null)) {
                        result = info.mOnFloatingPageScrollHorizontalListener.onFloatingPageScrollHorizontalEnd(
                                this, downEvent, e);
                    } else if ((e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL_END)
                            && (info.mOnFloatingPageScrollVerticalListener != null)) {
                        result = info.mOnFloatingPageScrollVerticalListener.onFloatingPageScrollVerticalEnd(
                                this, downEvent, e);
                    }
                }
                break;
            case FV_MOTION_SCROLL_END_FLING:
            case FV_MOTION_SCROLL_HORIZONTAL_END_FLING:
            case FV_MOTION_SCROLL_VERTICAL_END_FLING:
                downEvent = e.getDownEvent();
                // Velocity in FC per second from the last two events. Worked: 0.02 FC in 16 ms
                // gives 1.25 FC/s.
                float period = (e.getEventTime() - e.getPreviousEventTime()) / 1000.0f;
                float velocityX = (e.getXInFc(this) - e.getPreviousXInFc(this)) / period;
                float velocityY = (e.getYInFc(this) - e.getPreviousYInFc(this)) / period;
                synchronized(mEventListenerAccessLock) {
                    if ((!mEnablePageLiftUp)
                            && (mEnablePageSwap)
                            && (info.mOnFloatingPageScrollHorizontalListener != null)) {
                        if (e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING) {
                            result = info.mOnFloatingPageScrollHorizontalListener
                                    .onFloatingPageScrollHorizontalEndFling(
                                            this, downEvent, e, velocityX);
                        }
                    } else if ((mEnablePageLiftUp)
                            && (!mEnablePageSwap)
                            && (info.mOnFloatingPageScrollVerticalListener != null)) {
                        if (e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING) {
                            result = info.mOnFloatingPageScrollVerticalListener
                                    .onFloatingPageScrollVerticalEndFling(
                                            this, downEvent, e, velocityY);
                        }
                    } else if ((e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING)
                            && (info.mOnFloatingPageScrollListener != null)) {
                        result = info.mOnFloatingPageScrollListener.onFloatingPageScrollEndFling(
                                this, downEvent, e, velocityX, velocityY);
                    } else if ((e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL_END_FLING)
                            && (info.mOnFloatingPageScrollHorizontalListener != null)) {
                        result = info.mOnFloatingPageScrollHorizontalListener.onFloatingPageScrollHorizontalEndFling(
                                this, downEvent, e, velocityX);
                    } else if ((e.getEventType() == FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL_END_FLING)
                            && (info.mOnFloatingPageScrollVerticalListener != null)) {
                        result = info.mOnFloatingPageScrollVerticalListener.onFloatingPageScrollVerticalEndFling(
                                this, downEvent, e, velocityY);
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Handles a down event: ends a floating page, cancels the mark (unless
     * kept), stops flings and gaze movements, and passes the event to the
     * down listener.
     *
     * @param sender The widget which received the event.
     * @param e The event.
     * @return The result of the down listener, false when there is none.
     */
    @Override
    public boolean onDown(FvWidget sender, FvMotionEvent e) {
        // A new touch drops a floating page back to its saved baseline, stops any fling or gaze
        // animation, and clears the tap highlight.
        doScrollEndFloatingPage(true);
        if (!mEnableKeepMark) mMarkedPageIndex = -1;//selection cancel
        mFlingInertiaCalculator = null;//fling interruption
        mTappedPageIndex = -1;
        mPageTappedTime = 0;
        cancelUIEventMovement();
        synchronized(mEventListenerAccessLock) {
            if (mOnDownListener != null) return mOnDownListener.onDown(sender, e);
            else return false;
        }
    }

    /**
     * Handles an up event: ends a floating page, cancels the mark (unless
     * kept), and passes the event to the up listener.
     *
     * @param sender The widget which received the event.
     * @param e The event.
     * @return The result of the up listener, false when there is none.
     */
    @Override
    public boolean onUp(FvWidget sender, FvMotionEvent e) {
        doScrollEndFloatingPage(true);
        if (!mEnableKeepMark) mMarkedPageIndex = -1;//selection cancel
        requestRender();
        synchronized(mEventListenerAccessLock) {
            if (mOnUpListener != null) return mOnUpListener.onUp(sender, e);
            else return false;
        }
    }

    /**
     * Handles a cancel event: ends a floating page, cancels the mark (unless
     * kept), and passes the event to the cancel listener.
     *
     * @param sender The widget which received the event.
     * @param e The event.
     * @return The result of the cancel listener, false when there is none.
     */
    @Override
    public boolean onCancel(FvWidget sender, FvMotionEvent e) {
        doScrollEndFloatingPage(true);
        if (!mEnableKeepMark) mMarkedPageIndex = -1;
        requestRender();
        synchronized(mEventListenerAccessLock) {
            if (mOnCancelListener != null) return mOnCancelListener.onCancel(sender, e);
            else return false;
        }
    }

    /**
     * Moves the gaze by a horizontal scroll when page flip is enabled, and
     * passes the event to the horizontal scroll listener.
     *
     * @param sender The widget which received the event.
     * @param downEvent The down event of the scroll.
     * @param e The current event.
     * @param previousMovementX The horizontal movement since the previous event.
     *
     * @return True when the event was handled.
     */
    @Override
    public boolean onScrollHorizontal(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent e,
                                      float previousMovementX) {
        boolean result = false;
        if (mEnablePageFlip) {
            // Finger movement maps to gaze through the dynamic share of the book, and a positive
            // movement lowers the gaze. Worked: 10 dynamic pages, 50 pages, a proportion of 1 and
            // a 0.1 FC move change the gaze by 0.02.
            doSetGazePositionX(mGazePositionX
                    - (mPageArranger.getDynamicPagesCount()
                    * previousMovementX
                    / mPageList.size()
                    * mPageArranger.getDynamicPagesProportion()),
                    false);
            result = true;
        }

        // Called on every scroll step, even with page flip off. Each step past the range restarts
        // a 400 ms pull back toward the nearer limit.
        initializeBounceBackAction();

        synchronized(mEventListenerAccessLock) {
            if (mOnScrollHorizontalListener != null) {
                result |= mOnScrollHorizontalListener.onScrollHorizontal(
                        sender, downEvent, e, previousMovementX);
            }
            return result;
        }
    }

    private int calcRightPageIndexFrom(int pageIndex) {
        // Screen neighbour in list terms: under LTR the right neighbour has the next index, under
        // RTL the previous one. Returns -1 when there is none.
        int pi = -1;
        if (mPageLayoutDirection == PageLayoutDirection.LTR)
            pi = pageIndex + 1;
        else if (mPageLayoutDirection == PageLayoutDirection.RTL)
            pi = pageIndex - 1;
        if (pi < 0 || pi >= getPageCount()) pi = -1;
        return pi;
    }

    private int calcLeftPageIndexFrom(int pageIndex) {
        int pi = -1;
        if (mPageLayoutDirection == PageLayoutDirection.LTR)
            pi = pageIndex - 1;
        else if (mPageLayoutDirection == PageLayoutDirection.RTL)
            pi = pageIndex + 1;
        if (pi < 0 || pi >= getPageCount()) pi = -1;
        return pi;
    }

    /**
     * Starts the bounce back action at the end of a horizontal scroll when
     * page flip is enabled, and passes the event to the horizontal scroll
     * listener.
     *
     * @param sender The widget which received the event.
     * @param downEvent The down event of the scroll.
     * @param e The current event.
     *
     * @return True when the event was handled.
     */
    @Override
    public boolean onScrollHorizontalEnd(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent e) {
        boolean result = false;
        if (mEnablePageFlip) {
            initializeBounceBackAction();
            result = true;
        }
        synchronized(mEventListenerAccessLock) {
            if (mOnScrollHorizontalListener != null) {
                result = result | mOnScrollHorizontalListener.onScrollHorizontalEnd(
                        sender, downEvent, e);
            }
            return result;
        }
    }

    /**
     * Starts a fling movement of the gaze when page flip is enabled, and
     * passes the event to the horizontal scroll listener. In the
     * NON-ANIMATION mode, the fling is handled as the end of a scroll.
     *
     * @param sender The widget which received the event.
     * @param downEvent The down event of the scroll.
     * @param e The current event.
     * @param fps The velocity of the fling.
     *
     * @return True when the event was handled.
     */
    @Override
    public boolean onScrollHorizontalEndFling(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent e,
                                              float fps) {
        // In NON-ANIMATION mode the fling is rewritten as a HORIZONTAL_END event, and no inertia
        // runs.
        if (mInNonAnimationMode) {
            return onScrollHorizontalEnd(sender, downEvent, new FvMotionEvent(
                    FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL_END,
                    e.getToolType(), e.getRawCurrentEvent(),
                    e.getRawPreviousEvent(), e.getRawDownEvent(),
                    e.getFinger1PointerId(), e.getFinger2PointerId()));
        }
        boolean result = false;
        if (mEnablePageFlip) {
            mUIEventStartedTime = SystemClock.elapsedRealtime();
            mUIEventMovementType = FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING;
            // Inertia is applied in onDraw. The calculator's getX() starts from 0, hence the reset
            // of the last value.
            mFlingInertiaCalculator = new FvFlingInertiaCalculator(fps, 1000L);
            mFlingInertiaLastX = 0.0f;
            requestRender();
            result = true;
        }
        synchronized(mEventListenerAccessLock) {
            if (mOnScrollHorizontalListener != null) {
                result = result | mOnScrollHorizontalListener.onScrollHorizontalEndFling(
                        sender, downEvent, e, fps);
            }
            return result;
        }
    }

    private synchronized void doScrollEndFloatingPage(boolean putBackInRows) {
        if (hasFloatingPage()) {
            FvPage floatingPage = mPageList.get(mFloatingPageIndex);
            // False keeps the lifted baseline but caps it at mPageBaselineLimit; worked: 0.5 with
            // a limit of 0.3 becomes 0.3. True puts the page back at the baseline it had when the
            // long press made it float.
            if (!putBackInRows) {
                float baseline = floatingPage.getBaseline();
                if (baseline > mPageBaselineLimit) floatingPage.setBaseline(mPageBaselineLimit);
            } else {
                floatingPage.setBaseline(mFloatingPageBaseline);
            }
            floatingPage.setFloatingPageMovementPosition(null);
            floatingPage.setFloatingPageRotation(null);
            mForceDrawFromFar = false;
            mFloatingPageIsScrollingRight = false;
            mFloatingPageIsScrollingLeft = false;
            mFloatingPagePositionOnScroll.setX(0.0f);
            // Cleared last, because the lines above need the index.
            mFloatingPageIndex = -1;
            requestRender();
        }
    }

    private synchronized void cancelUIEventMovement() {
        // Resetting the duration to 0 lets the next animated move fall back to 400 ms.
        mUIEventMovementDistance = 0;
        mPreviousUIEventMovementDistance = 0;
        mUIEventMovementDuration = 0;
        mUIEventMovementType = null;
        mUIEventStartedTime = 0;
    }

    /**
     * To display an image floating on a specific page.
     *
     * @param pageIndex Target page number affected by the function.
     * @param imageSource Source of the emble image.
     */
    public synchronized void addEmblem(int pageIndex, FvAbstractImageSource imageSource) {
        mPageList.get(pageIndex).addEmblem(imageSource);
        requestRender();
    }

    /**
     * To display an image floating on a specific page.
     *
     * @param pageIndex Target page number affected by the function.
     * @param emblemId Target emblem id.
     * @param imageSource Source of the emble image.
     */
    public synchronized void addEmblem(int pageIndex, int emblemId, FvAbstractImageSource imageSource) {
        if (pageIndex < 0 || pageIndex >= mPageList.size()) return;
        mPageList.get(pageIndex).addEmblem(emblemId, imageSource);
        requestRender();
    }

    /**
     * To display two images floating on a specific page.
     *
     * @param pageIndex Target page number affected by the function.
     * @param leftImageSource Source of the first image.
     * @param rightImageSource Source of the second image, placed at (1, 0) with size 0.4.
     */
    public synchronized void addEmblems(int pageIndex, FvAbstractImageSource leftImageSource, FvAbstractImageSource rightImageSource) {
        mPageList.get(pageIndex).addEmblem(leftImageSource);
        addEmblem(pageIndex, rightImageSource, 1, 0, 0.4f);
        requestRender();
    }

    /**
     * To display an image floating on a specific page.
     *
     * @param pageIndex Target page number affected by the function.
     * @param imageSource Source of the emble image.
     * @param normalizedX Normalized ratio between 0 and 1.
     * @param normalizedY Normalized ratio between 0 and 1.
     * @param relativeSize The ratio of size relative to the host page.
     */
    public synchronized void addEmblem(int pageIndex, FvAbstractImageSource imageSource,
                                       float normalizedX, float normalizedY, float relativeSize) {
        if (pageIndex >= mPageList.size()) return;
        mPageList.get(pageIndex).addEmblem(imageSource,
                new PointF(normalizedX, normalizedY), relativeSize);
        requestRender();
    }

    /**
     * To display an image floating on a specific page.
     *
     * @param pageIndex Target page number affected by the function.
     * @param emblemId Target emblem id.
     * @param imageSource Source of the emble image.
     * @param normalizedX Normalized ratio between 0 and 1.
     * @param normalizedY Normalized ratio between 0 and 1.
     * @param relativeSize The ratio of size relative to the host page.
     */
    public synchronized void addEmblem(int pageIndex, int emblemId, FvAbstractImageSource imageSource,
                                       float normalizedX, float normalizedY, float relativeSize) {
        if (pageIndex < 0 || pageIndex >= mPageList.size()) return;
        mPageList.get(pageIndex).addEmblem(emblemId, imageSource,
                new PointF(normalizedX, normalizedY), relativeSize);
        requestRender();
    }

    /**
     * Removes all of emblems in the book.
     */
    public void removeAllEmblems() {
        for (int i = 0; i < getPageCount(); i++) {
            removeEmblem(i);
        }
    }

    /**
     * Removes emblems of the page.
     *
     * @param pageIndex Target page number.
     */
    public void removeEmblem(int pageIndex) {
        if (pageIndex >= mPageList.size()) return;
        FvPage page = mPageList.get(pageIndex);
        while (page.getEmblemCount() > 0) {
            page.removeEmblem(0);
        }
        requestRender();
    }

    /**
     * Removes a specific emblem from a target page.
     *
     * @param pageIndex Target page number affected by the function.
     * @param imageSource Target image source.
     */
    public void removeEmblem(int pageIndex, FvAbstractImageSource imageSource) {
        if (pageIndex < 0 || pageIndex >= mPageList.size()) return;
        FvPage page = mPageList.get(pageIndex);
        page.removeEmblem(page.getLastEmblemImageIndex(imageSource));
        requestRender();
    }

    /**
     * Removes a specific emblem from a target page.
     *
     * @param pageIndex Target page number affected by the function.
     * @param emblemIndex Target emblem index.
     */
    public void removeEmblem(int pageIndex, int emblemIndex) {
        if (pageIndex < 0 || pageIndex >= mPageList.size()) return;
        FvPage page = mPageList.get(pageIndex);
        page.removeEmblem(emblemIndex);
        requestRender();
    }

    /**
     * Sets the geometry of a specific emblem.
     * @param pageIndex Target page number affected by the function.
     * @param imageSource A emblem to be changed.
     * @param normalizedX Normalized ratio between 0 and 1.
     * @param normalizedY Normalized ratio between 0 and 1.
     * @param relativeSize The ratio of size relative to the host page.
     */
    public synchronized void setEmblemGeometry(int pageIndex, FvAbstractImageSource imageSource, float normalizedX, float normalizedY, float relativeSize) {
        if (pageIndex >= mPageList.size()) return;
        FvPage page = mPageList.get(pageIndex);
        int firstindex = page.getFirstEmblemImageIndex(imageSource);
        if (firstindex < 0 || firstindex >= page.getEmblemCount()) return;
        page.setEmblemPosition(firstindex, new PointF(normalizedX, normalizedY));//normalized positioning
        page.setEmblemSize(firstindex, relativeSize);
        requestRender();
    }

    /**
     * Sets the geometry of a specific emblem.
     * @param pageIndex Target page number affected by the function.
     * @param emblemIndex A emblem index to be changed.
     * @param normalizedX Normalized ratio between 0 and 1.
     * @param normalizedY Normalized ratio between 0 and 1.
     * @param relativeSize The ratio of size relative to the host page.
     */
    public synchronized void setEmblemGeometry(int pageIndex, int emblemIndex, float normalizedX, float normalizedY, float relativeSize) {
        if (pageIndex < 0 || pageIndex >= mPageList.size()) return;
        FvPage page = mPageList.get(pageIndex);
        if (emblemIndex < 0 || emblemIndex >= page.getEmblemCount()) return;
        page.setEmblemPosition(emblemIndex, new PointF(normalizedX, normalizedY));//normalized positioning
        page.setEmblemSize(emblemIndex, relativeSize);
        requestRender();
    }

    /**
     * Sets base position of page emblems.
     */
    public synchronized void setPageEmblemBasePosition(PageEmblemBasePosition position) {
        mPageEmblemBasePosition = position;
        requestRender();
    }

    /**
     * Obtains base position of page emblems.
     */
    public PageEmblemBasePosition getPageEmblemBasePosition() {
        return mPageEmblemBasePosition;
    }

    private PointF calcPageEmblemPosition(int emblemTextureIndex, FvPage page) {
        PointF emblemPos = page.getEmblemPosition(emblemTextureIndex);
        if (emblemPos == null) return new PointF(0,0);

        // Offset from the page center, in page widths. Vertically, a content rotation of 45 blends
        // the two vertical margins half and half; 0 uses the (0,1) margin and 90 the (1,0) margin.
        float shiftMarginHorizontal =  0.5f - emblemPos.x;
        float shiftMarginVertical1 = page.getAspectRatio() / 2 - emblemPos.y; //(0,1)
        float shiftMarginVertical2 =  0.5f - emblemPos.y; //(1,0)
        float shiftMarginVertical = -1;
        float rotationDeg = page.getContentRotation();

        if (rotationDeg < 90) shiftMarginVertical = shiftMarginVertical1
                * ((90 - rotationDeg) / 90) + shiftMarginVertical2 * (rotationDeg / 90);
        else if (rotationDeg < 180) shiftMarginVertical = shiftMarginVertical2
                * ((180 - rotationDeg) / 90) + shiftMarginVertical1 * ((90 - (180 - rotationDeg)) / 90);
        else if (rotationDeg < 270) shiftMarginVertical = shiftMarginVertical1
                * ((270 - rotationDeg) / 90) + shiftMarginVertical2 * ((90 - (270 - rotationDeg)) / 90);
        else shiftMarginVertical = shiftMarginVertical2
                * ((360 - rotationDeg) / 90) + shiftMarginVertical1 * ((90 - (360 - rotationDeg)) / 90);

        // The horizontal offset is mirrored for UPPER_LEFT and never for UPPER_RIGHT. For the
        // other two positions it depends on the sign of the page rotation: FRONT_IN_SCREEN mirrors
        // when the rotation is above 0, BACK_IN_SCREEN when it is 0 or below.
        boolean invertMarginHorizontal = (mPageEmblemBasePosition != PageEmblemBasePosition.UPPER_RIGHT)
                && ((mPageEmblemBasePosition == PageEmblemBasePosition.UPPER_LEFT)
                ||  ((mPageEmblemBasePosition == PageEmblemBasePosition.FRONT_IN_SCREEN) ?
                (page.getRotation() > 0) ? true : false :
                (mPageEmblemBasePosition == PageEmblemBasePosition.BACK_IN_SCREEN)?
                        ((page.getRotation() > 0) ? false : true):
                        ((page.getRotation() > 0) ? false : true)));
        shiftMarginHorizontal *= (invertMarginHorizontal ? -1.0f : 1.0f);

        return new PointF(shiftMarginHorizontal, shiftMarginVertical);
    }

    /**
     * Calculates the page index at a gaze position, and how close the gaze
     * is to the center of that page.
     *
     * @param gazePositionX gaze position at FvBook
     * @return the page index, and 1.0f at the page center down to 0.0f at its edge
     */
    private Pair<Integer, Float> calcPageGazePosition(float gazePositionX) {
        int size = mPageList.size();
        // Gaze measured in pages from the center of page 0. Worked: 10 pages and a gaze of 0.37
        // give 3.2, so page 3 with an offset of (0.5 - 0.2) * 2 = 0.6. A negative gaze clamps to
        // page 0 with an offset of 0.
        float pos = gazePositionX * size - 0.5f;
        float alphaValue = 0.0f;
        int gazePageIndex;
        if (pos < -0.5f) {
            gazePageIndex = 0;
        } else if (pos >= size - 0.5f) {
            gazePageIndex = size - 1;
        } else {
            gazePageIndex = Math.round(pos);
            alphaValue = (0.5f - Math.abs(pos - gazePageIndex)) * 2.0f;
        }

        return new Pair<Integer, Float>(gazePageIndex, alphaValue);
    }

    /**
     * To display a surrounding border of a page.
     * @param pageIndex Target page.
     * @param r Red element of the border color.
     * @param g Green element of the border color.
     * @param b Blue element of the border color.
     * @param a Alpha element of the border color.
     */
    public void showPageBorder(int pageIndex, float r, float g, float b, float a) {
        if (pageIndex < 0 || pageIndex >= mPageList.size()) return;
        FvPage page = mPageList.get(pageIndex);
        page.showBorder(true);
        page.setBorderColor(r, g, b, a);
    }

    /**
     * Shows the border of the target page only, and hides the borders of
     * all other pages.
     *
     * @param targetIndex Target page.
     */
    public synchronized void showOnlyTargetPageBorder(int targetIndex) {
        for (int i = 0; i < mPageList.size(); i++) {
            FvPage page = mPageList.get(i);
            page.showBorder(i == targetIndex);
        }
    }

    /**
     * To hide surrounding border of a page.
     * @param pageIndex Target page.
     */
    public void hidePageBorder(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= mPageList.size()) return;
        FvPage page = mPageList.get(pageIndex);
        page.showBorder(false);
    }

    /**
     * To set border texture images. The resources are decoded again on
     * resume.
     *
     * @param resources The resources to decode the images from.
     * @param selectedPageBorderResourceId The border image resource id of
     *                                     selected pages.
     * @param nonSelectedPageBorderResourceId The border image resource id of
     *                                        non selected pages.
     */
    public void setPageBorderTextures(Resources resources,
                                      int selectedPageBorderResourceId, int nonSelectedPageBorderResourceId) {
        mResources = resources;
        mSelectedPageBorderResourceId = selectedPageBorderResourceId;
        mNonSelectedPageBorderResourceId = nonSelectedPageBorderResourceId;
        // Unpremultiplied decoding keeps the raw alpha for the translucency scan, and turning off
        // density scaling keeps the resource's own pixel size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPremultiplied = false;
        opts.inScaled = false;
        // The decoded bitmaps are only handed over here; syncPageBorderTextures uploads them on
        // the GL thread under the same lock.
        synchronized(mBitmapLock) {
            mSelectedPageBorderBitmap =
                    BitmapFactory.decodeResource(resources, mSelectedPageBorderResourceId, opts);
            mNonSelectedPageBorderBitmap =
                    BitmapFactory.decodeResource(resources, mNonSelectedPageBorderResourceId, opts);
            // Translucency affects draw order in needsPriorDraw, so it is computed once here
            // rather than on every frame.
            mPageBorderTextureIsTranslucent =
                    checkTranspalency(mSelectedPageBorderBitmap) || checkTranspalency(mNonSelectedPageBorderBitmap);
        }
        requestRender();
    }

    private boolean checkTranspalency(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // A full scan with getPixel; the first pixel with alpha below 255 ends it.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = (bitmap.getPixel(x, y) & 0xff000000) >>> 24;
                if (alpha < 255) return true;//earliest leave
            }
        }

        return false;
    }

    /**
     * To set default border attributes. Pages added after this call get
     * these attributes.
     *
     * @param visible Border appearance flag, true means to be shown.
     * @param borderWidth What width the border has.
     * @param isTransparent true makes the page transparent.
     * @param borderType What type of border page has.
     */
    public void setDefaultPageBorderAttributes(boolean visible,
                                               float borderWidth, boolean isTransparent, FvPage.BorderType borderType) {
        mDefaultPageBorderSettingEnabled = true;
        mDefaultPageBorderShowing = visible;
        mDefaultPageBorderWidth = borderWidth;
        mDefaultPageBorderTransparent = isTransparent;
        mDefaultPageBorderType = borderType;
    }

    /**
     * Runs on the GL thread every frame, and a non-null bitmap means a new image is waiting. The
     * old texture is deleted first, and the bitmap is dropped after upload so that each image is
     * uploaded only once.
     */
    private void syncPageBorderTextures(GL10 gl) {
        synchronized(mBitmapLock) {
            if (mSelectedPageBorderBitmap != null) {
                if (mSelectedPageBorderTextureId != 0)
                    FvGLUtils.unregisterTexture(gl, mSelectedPageBorderTextureId);
                Pair<Integer, float[]> index = FvGLUtils.registerTexture(gl, mSelectedPageBorderBitmap);
                mSelectedPageBorderTextureId = index.first.intValue();
                mSelectedPageBorderTextureCoordinate = index.second;

                mSelectedPageBorderBitmap = null;
            }
            if (mNonSelectedPageBorderBitmap != null) {
                if (mNonSelectedPageBorderTextureId != 0)
                    FvGLUtils.unregisterTexture(gl, mNonSelectedPageBorderTextureId);
                Pair<Integer, float[]> index = FvGLUtils.registerTexture(gl, mNonSelectedPageBorderBitmap);
                mNonSelectedPageBorderTextureId = index.first.intValue();
                mNonSelectedPageBorderTextureCoordinate = index.second;

                mNonSelectedPageBorderBitmap = null;
            }
        }
    }

    /**
     * @see FvWidget#onDetachedFromGL(GL10, boolean)
     */
    @Override
    protected void onDetachedFromGL(GL10 gl, boolean contextDestroyed) {
        super.onDetachedFromGL(gl, contextDestroyed);
        // A destroyed context takes its textures with it, so only the ids are cleared. Otherwise
        // the textures are deleted explicitly.
        if (contextDestroyed) {
            mSelectedPageBorderTextureId = 0;
            mNonSelectedPageBorderTextureId = 0;
            mCapturedDrawings = null;
            mOneShotCaptured = false;
        } else {
            if (mSelectedPageBorderTextureId != 0) {
                FvGLUtils.unregisterTexture(gl, mSelectedPageBorderTextureId);
                mSelectedPageBorderTextureId = 0;
            }
            if (mNonSelectedPageBorderTextureId != 0) {
                FvGLUtils.unregisterTexture(gl, mNonSelectedPageBorderTextureId);
                mNonSelectedPageBorderTextureId = 0;
            }
            if (mCapturedDrawings != null) {
                FvGLUtils.unregisterTextureAndRenderBuffer(gl, mCapturedDrawings);
                mCapturedDrawings = null;
                mOneShotCaptured = false;
            }
        }
    }

    /**
     * Returns the page list of this book itself, not a copy.
     *
     * @return Current page list.
     */
    public List<FvPage> getPageList() {
        // Edits made directly on this list bypass addPage and removePage, so they get no layout
        // request, no listener call and no document renumbering.
        return mPageList;
    }

    /**
     * Method to get the page by its index, throwing no exception.
     *
     * @param pageIndex The index of page.
     *
     * @return The page, or null when the index is out of range.
     */
    public synchronized FvPage getPage(int pageIndex) {
        FvPage page = null;
        // Negative and too-large indices both end in null.
        try {
            page = mPageList.get(pageIndex);
        } catch (IndexOutOfBoundsException e) {
            page = null;
        }
        return page;
    }

    /**
     * Method to get first page object, throwing no exception.
     *
     * @return The first page in book, or null when the book is empty.
     */
    public synchronized FvPage getFirstPage() {
        FvPage page = null;
        try {
            page = mPageList.get(0);
        } catch (IndexOutOfBoundsException e) {
            page = null;
        }
        return page;
    }

    /**
     * Method to get last page object, throwing no exception.
     *
     * @return The last page in book, or null when the book is empty.
     */
    public synchronized FvPage getLastPage() {
        FvPage page = null;
        try {
            page = mPageList.get(mPageList.size() - 1);
        } catch (IndexOutOfBoundsException e) {
            page = null;
        }
        return page;
    }

    /**
     * To judge the book has page.
     *
     * @return Empty means no page inside.
     */
    public synchronized boolean isEmpty() {
        return mPageList.isEmpty();
    }

    private void drawPageBorder(GL10 gl, FvPage page) {
        float borderWidth = page.getBorderWidthFc(this);
        FvPage.BorderType borderType = page.getBorderType();
        float[] vertices = new float[0];
        float[] textureCoordinate = new float[0];

        // Border vertices are built from the current model-view matrix, so this must be called
        // while the page transform is on the stack.
        float[] mdl = FvGLUtils.getCurrentModelViewMatrix((GL11) gl);

        switch (borderType) {
            case PAGE_BORDER_RECTANGLE:
                vertices = page.createRectangleBorderVertices(borderWidth, mdl);
                textureCoordinate = page.createRectangleBorderTextureCoordinate(
                        page.isSelected() ?
                                mSelectedPageBorderTextureCoordinate : mNonSelectedPageBorderTextureCoordinate);
                break;
            case PAGE_BORDER_OCTAGON:
                vertices = page.createOctagonBorderVertices(borderWidth, mdl);
                textureCoordinate = page.createOctagonBorderTextureCoordinate(
                        page.isSelected() ?
                                mSelectedPageBorderTextureCoordinate : mNonSelectedPageBorderTextureCoordinate);
                break;
            case PAGE_BORDER_ROUND:
                vertices = page.createRoundBorderVertices(borderWidth, mdl);
                textureCoordinate = page.createRoundBorderTextureCoordinate(
                        page.isSelected() ?
                                mSelectedPageBorderTextureCoordinate : mNonSelectedPageBorderTextureCoordinate);
                break;
            default:
                break;
        }


        float[] color = page.getBorderColor();
        gl.glColor4f(color[0], color[1], color[2], color[3]);

        // The border is untextured when no texture exists for the page's selection state.
        // Texturing is switched back on afterwards because page drawing expects it.
        if (page.isSelected() && mSelectedPageBorderTextureId != 0) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mSelectedPageBorderTextureId);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            FvGLUtils.texCoordPointer(gl, textureCoordinate);
        } else if (!page.isSelected() && mNonSelectedPageBorderTextureId != 0) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mNonSelectedPageBorderTextureId);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            FvGLUtils.texCoordPointer(gl, textureCoordinate);
        } else {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        FvGLUtils.vertexPointer(gl, vertices);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1, 1, 1, 1);
    }

    /**
     * To set the base aspect ratio of pages, used by the page arranger.
     *
     * @param value Value of page aspect ratio.
     */
    public void setBaseAspectRatio(float value) {
        mBaseAspectRatio = value;
    }

    /**
     * To get page aspect ratio.
     *
     * @return Value of page aspect.
     */
    public float getBaseAspectRatio() {
        return mBaseAspectRatio;
    }

    /**
     * To set the base diagonal of pages, used by the page arranger.
     *
     * @param value Value of page rectangle diagonal.
     */
    public void setBaseDiagonal(float value) {
        mBaseDiagonal = value;
    }

    /**
     * To get the base diagonal of pages.
     *
     * @return Value of page rectangle diagonal.
     */
    public float getBaseDiagonal() {
        return mBaseDiagonal;
    }

    /**
     * To move a page one position to the right.
     *
     * @param pageIndex The index of target page.
     */
    public synchronized void sendPageRight(int pageIndex) {
        int nextIndex = pageIndex + 1;
        // Under RTL the right neighbour has the lower index. Only list order and layout change;
        // the caller updates stored indices, as the floating page listener does. Worked: under LTR
        // index 3 moves to 4.
        if (mPageLayoutDirection == PageLayoutDirection.RTL) nextIndex = pageIndex - 1;
        if (pageIndex < 0 || pageIndex >= mPageList.size()
                || nextIndex < 0 || nextIndex >= mPageList.size()) return;
        FvPage targetPage = mPageList.get(pageIndex);
        mPageList.remove(pageIndex);
        mPageList.add(nextIndex, targetPage);
        updatePageLayout();
    }

    /**
     * To move a page one position to the left.
     *
     * @param pageIndex The index of target page.
     */
    public synchronized void sendPageLeft(int pageIndex) {
        int nextIndex = pageIndex - 1;
        if (mPageLayoutDirection == PageLayoutDirection.RTL) nextIndex = pageIndex + 1;
        if (pageIndex < 0 || pageIndex >= mPageList.size()
                || nextIndex < 0 || nextIndex >= mPageList.size()) return;
        FvPage targetPage = mPageList.get(pageIndex);
        mPageList.remove(pageIndex);
        mPageList.add(nextIndex, targetPage);
        updatePageLayout();
    }

    /**
     * Amplifies the pitch of dynamic pages through the page arranger and
     * requests a new page layout.
     *
     * @param curbRate The amplification rate passed to the page arranger.
     */
    public void amplifyDynamicPagePitch(float curbRate) {
        mPageArranger.amplifyDynamicPagePitch(curbRate);
        updatePageLayout();
    }

    private float[] createRectangleColorVertices(float red, float green, float blue, float alpha) {
        // One RGBA entry per corner of the four-vertex triangle strip.
        float[] vertices = new float[] {
                red, green, blue, alpha,
                red, green, blue, alpha,
                red, green, blue, alpha,
                red, green, blue, alpha,
        };
        return vertices;
    }

    private void drawPageBorderTest(GL10 gl, FvPage page, float pageWidth, float pageHeight) {
    }

    private interface GLRunnable {
        public void run(GL10 gl);
    }

    private class GLRunnableOnPageAction implements GLRunnable {
        private FvMotionEvent mFvMotionEventOnPageAction = null;
        private FvBook mFvBook = null;
        private FvFcPoint mTouchedPositionOnPageAction = null;

        public GLRunnableOnPageAction(FvMotionEvent e, FvBook fvBook, FvFcPoint touchedPosition) {
            mFvMotionEventOnPageAction = e;
            mFvBook = fvBook;
            mTouchedPositionOnPageAction = touchedPosition;
        }

        @Override
        public void run(GL10 gl) {
            FvMotionEvent.EventType tappedEvent = mFvMotionEventOnPageAction.getEventType();

            // Runs on the GL thread because hit testing renders off screen. A result of -1
            // (background) passes the check below.
            int detectedPageIndex = detectTouchedPageIndex(gl, mTouchedPositionOnPageAction);
            if (detectedPageIndex < mPageList.size()) {
                if (tappedEvent == FvMotionEvent.EventType.FV_MOTION_TAP) {
                    onTapForDetectedPage(mFvBook, detectedPageIndex);
                } else if (tappedEvent == FvMotionEvent.EventType.FV_MOTION_LONG_PRESS) {
                    onLongPressForDetectedPage(mFvBook, detectedPageIndex);
                }
                FvBookListenerInfo info = mFvBookListenerInfo;
                if (info.mOnPageTapListener != null
                        || info.mOnPageUpListener != null
                        || info.mOnPageDownListener != null
                        || info.mOnPageLongTapListener != null
                        || info.mOnBackgroundTapListener != null
                        || info.mOnBackgroundLongTapListener != null) {
                    FvSurfaceView surfaceView = getSurfaceView();
                    if (surfaceView == null) return;
                    // Listener calls are posted to the UI thread.
                    surfaceView.post(new RunnableOnDetectedPage(
                            mFvMotionEventOnPageAction, mFvBook, detectedPageIndex));
                }
            }
        }

        private void onTapForDetectedPage(FvBook fvBook, int detectedPageIndex) {
            fvBook.mUIEventPageDestination = detectedPageIndex;
            // Only a tap on a static page moves the gaze; taps on dynamic pages only reach the
            // listeners. For the background (-1), setGazePositionX ignores the index.
            if (!pageIsDynamic(fvBook.mUIEventPageDestination) && fvBook.mEnablePageFlip) {
                fvBook.mUIEventMovementType = mFvMotionEventOnPageAction.getEventType();
                fvBook.setGazePositionX(fvBook.mUIEventPageDestination, !mInNonAnimationMode);
                // Set after the call, because the distance is known only once doSetGazePositionX
                // has stored it. Worked: a distance of 0.5 gives 450 ms.
                fvBook.mUIEventMovementDuration = Math.abs(fvBook.mUIEventMovementDistance * 500) + 200.0f;
            }
        }

        private void onLongPressForDetectedPage(FvBook fvBook, int detectedPageIndex) {
            // Only dynamic pages can be marked or made floating. The baseline is saved so that a
            // put-back can restore it.
            if (pageIsDynamic(detectedPageIndex)) {
                fvBook.mMarkedPageIndex = detectedPageIndex;
                if (fvBook.mEnablePageLiftUp || fvBook.mEnablePageSwap) {
                    fvBook.mFloatingPageIndex = detectedPageIndex;
                    fvBook.mFloatingPageBaseline = fvBook.mPageList.get(detectedPageIndex).getBaseline();
                }
            }
        }

        private class RunnableOnDetectedPage implements Runnable {
            private FvPage mFvPage = null;
            private FvMotionEvent mFvMotionEventOnDetectedPage = null;
            private FvBook mFvBook = null;
            private int mDetectedPageIndex = -1;
            public RunnableOnDetectedPage(FvMotionEvent detectedPage,
                                          FvBook fvBook, int detectedPageIndex) {
                super();
                mFvMotionEventOnDetectedPage = detectedPage;
                mFvBook = fvBook;
                // The page object is taken now, on the GL thread, so later list edits do not
                // change which page the listener receives. An index of -1 gives a null page.
                if (detectedPageIndex >= 0) {
                    mFvPage = fvBook.getPageList().get(detectedPageIndex);
                } else {
                    mFvPage = null;
                }
                mDetectedPageIndex = detectedPageIndex;
            }

            @Override
            public void run() {
                FvMotionEvent.EventType tappedEvent = mFvMotionEventOnDetectedPage.getEventType();

                FvSurfaceView surfaceView = getSurfaceView();
                if (surfaceView == null) return;

                //Pre-condition to run action
                List<?> pedigree = getPedigree();
                // The element at pedigree index 1 is compared with the current scene, and events
                // of a book whose scene is not shown are dropped.
                if (pedigree.size() > 1
                        && pedigree.get(1) instanceof FvScene
                        && pedigree.get(1) != surfaceView.getCurrentScene()) {
                    return;//the book in the not current scene must be ignored
                }

                synchronized(mEventListenerAccessLock) {
                    FvBookListenerInfo info = mFvBookListenerInfo;
                    // The first match wins. Down, up and long tap events reach the page listeners
                    // with index -1 and a null page when no page was hit and, for long taps, no
                    // background listener took the event.
                    if (mDetectedPageIndex < 0
                            && tappedEvent == FvMotionEvent.EventType.FV_MOTION_TAP
                            && info.mOnBackgroundTapListener != null) {
                        info.mOnBackgroundTapListener.onBackgroundTap(mFvBook, mFvMotionEventOnDetectedPage);
                    } else if (mDetectedPageIndex < 0
                            && tappedEvent == FvMotionEvent.EventType.FV_MOTION_LONG_TAP
                            && info.mOnBackgroundLongTapListener != null) {
                        info.mOnBackgroundLongTapListener.onBackgroundLongTap(mFvBook, mFvMotionEventOnDetectedPage);
                    } else if (mFvBook.pageIsDynamic(mDetectedPageIndex)
                            && tappedEvent == FvMotionEvent.EventType.FV_MOTION_TAP
                            && info.mOnPageTapListener != null) {
                        info.mOnPageTapListener.onPageTap(
                                mFvBook, mFvPage, mDetectedPageIndex, mFvMotionEventOnDetectedPage);
                        // Starts the 150 ms tap highlight drawn in onDraw.
                        mPageTappedTime = SystemClock.elapsedRealtime();
                        mTappedPageIndex = mDetectedPageIndex;
                        requestRender();
                    } else if (tappedEvent == FvMotionEvent.EventType.FV_MOTION_LONG_TAP
                            && info.mOnPageLongTapListener != null) {
                        info.mOnPageLongTapListener.onPageLongTap(
                                mFvBook, mFvPage, mDetectedPageIndex, mFvMotionEventOnDetectedPage);
                    } else if (tappedEvent == FvMotionEvent.EventType.FV_MOTION_DOWN
                            && info.mOnPageDownListener != null) {
                        info.mOnPageDownListener.onPageDown(
                                mFvBook, mFvPage, mDetectedPageIndex, mFvMotionEventOnDetectedPage);
                    } else if (tappedEvent == FvMotionEvent.EventType.FV_MOTION_UP
                            && info.mOnPageUpListener != null) {
                        info.mOnPageUpListener.onPageUp(
                                mFvBook, mFvPage, mDetectedPageIndex, mFvMotionEventOnDetectedPage);
                    }
                }
            }

        }
    }

    private class RunnableOnGazeChanged implements Runnable {
        private FvBook mFvBook = null;
        private float mOldGazePositionX = 0.0f;
        private float mNewGazePositionX = 0.0f;
        public RunnableOnGazeChanged(FvBook fvBook, float oldGazePositionX, float newGazePositionX) {
            super();
            mFvBook = fvBook;
            mOldGazePositionX = oldGazePositionX;
            mNewGazePositionX = newGazePositionX;
        }
        @Override
        public void run() {
            // onGazeChanged fires on every change; onPageGazeChanged fires only when the gazed
            // page differs from the previous one.
            int oldGazedPageIndex = calcPageGazePosition(mOldGazePositionX).first.intValue();
            Pair<Integer, Float> newGazePositionPageIndex = calcPageGazePosition(mNewGazePositionX);
            int newGazedPageIndex = newGazePositionPageIndex.first.intValue();
            float newGazePageOffset = newGazePositionPageIndex.second.floatValue();
            synchronized(mEventListenerAccessLock) {
                FvBookListenerInfo info = mFvBookListenerInfo;
                if (info.mOnPageGazeChangedListener != null) {
                    info.mOnPageGazeChangedListener.onGazeChanged(mFvBook, newGazedPageIndex, newGazePageOffset);
                    if (oldGazedPageIndex != newGazedPageIndex)
                        info.mOnPageGazeChangedListener.onPageGazeChanged(mFvBook, newGazedPageIndex);
                }
            }
        }
    }

    /**
     * This listener is invoked when the pages in the book changed.
     */
    public interface OnPageListChangedListener {

        /**
         * This callback method is called when a new page added in the book.
         *
         * @param book The book that hosts the page.
         * @param page A reference of the page that have just been added.
         * @param listPosition The indication of the page position in the page list.
         */
        public void onPageAdded(FvBook book, FvPage page, int listPosition);

        /**
         * This callback method is called when a page removed from the book.
         *
         * @param book The book that hosted the page.
         * @param page A reference of the page that have just been removed.
         * @param listPosition The indication of the page position in the page list.
         */
        public void onPageRemoved(FvBook book, FvPage page, int listPosition);
    }

    /**
     * The listener of tap events on dynamic pages.
     */
    public interface OnPageTapListener {
        public void onPageTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent event);
    }

    /**
     * The listener of long tap events on pages.
     */
    public interface OnPageLongTapListener {
        public void onPageLongTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent event);
    }

    /**
     * The listener of down events on pages.
     */
    public interface OnPageDownListener {
        public void onPageDown(FvBook book, FvPage page, int pageIndex, FvMotionEvent event);
    }

    /**
     * The listener of up events on pages.
     */
    public interface OnPageUpListener {
        public void onPageUp(FvBook book, FvPage page, int pageIndex, FvMotionEvent event);
    }

    /**
     * The listener of gaze changes.
     */
    public interface OnPageGazeChangedListener {
        public void onGazeChanged(FvBook book, int pageIndex, float offset);
        public void onPageGazeChanged(FvBook book, int pageIndex);
    }

    /**
     * The listener of tap events where no page is.
     */
    public interface OnBackgroundTapListener {
        public void onBackgroundTap(FvBook book, FvMotionEvent event);
    }

    /**
     * The listener of long tap events where no page is.
     */
    public interface OnBackgroundLongTapListener {
        public void onBackgroundLongTap(FvBook book, FvMotionEvent event);
    }

    /**
     * The listener called when a page swap of a floating page finishes.
     */
    public interface OnPageSwapFixedListener {
        public void onPageSwapFixed(FvBook book, FvPage page, int pageIndex);
    }

    /**
     * The listener called when a page lift-up of a floating page finishes,
     * with the resulting baseline of the page.
     */
    public interface OnPageLiftUpFixedListener {
        public void onPageLiftUpFixed(FvBook book, FvPage page, int pageIndex,
                                      float baseline);
    }

    private static class FvBookListenerInfo {
        public OnPageTapListener mOnPageTapListener = null;

        public OnPageLongTapListener mOnPageLongTapListener = null;

        public OnPageDownListener mOnPageDownListener = null;

        public OnPageUpListener mOnPageUpListener = null;

        public OnPageGazeChangedListener mOnPageGazeChangedListener = null;

        public OnPageSwapFixedListener mOnPageSwapFixedListener = null;

        public OnPageLiftUpFixedListener mOnPageLiftUpFixedListener = null;

        public OnBackgroundTapListener mOnBackgroundTapListener = null;

        public OnBackgroundLongTapListener mOnBackgroundLongTapListener = null;

        private OnFloatingPageScrollListener mOnFloatingPageScrollListener = null;
        private OnFloatingPageScrollHorizontalListener mOnFloatingPageScrollHorizontalListener = null;
        private OnFloatingPageScrollVerticalListener mOnFloatingPageScrollVerticalListener = null;
    }

    private OnFloatingPageScrollHorizontalListener mOnFloatingPageScrollHorizontalListener =
            new OnFloatingPageScrollHorizontalListener() {
                @Override
                public boolean onFloatingPageScrollHorizontal(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent moveEvent, float deltaX) {
                    boolean result = false;
                    if (mEnablePageSwap) {
                        // Finger X in FC; the page follows it while no auto-scroll runs.
                        mFloatingPagePositionOnScroll.setX(moveEvent.getXInFc(FvBook.this));

                        FvPage page = mPageList.get(mFloatingPageIndex);

                        // Screen neighbours. A missing neighbour gets position 0 and rotation 0,
                        // and in the swap tests below a position of 0 stands for no neighbour.
                        int leftIndex = calcLeftPageIndexFrom(mFloatingPageIndex);
                        int rightIndex = calcRightPageIndexFrom(mFloatingPageIndex);

                        float leftXPosition;
                        float leftXRotation;
                        float rightXPosition;
                        float rightXRotation;

                        if (leftIndex >= 0) {
                            leftXPosition = mPageList.get(leftIndex).getPositionX();
                            leftXRotation = mPageList.get(leftIndex).getRotation();
                        } else {
                            leftXPosition = 0.0f;
                            leftXRotation = 0.0f;
                        }
                        if (rightIndex >= 0) {
                            rightXPosition = mPageList.get(rightIndex).getPositionX();
                            rightXRotation = mPageList.get(rightIndex).getRotation();
                        } else {
                            rightXPosition = 0.0f;
                            rightXRotation = 0.0f;
                        }

                        // interpolate the rotation between the page and the neighbour it moves toward
                        float floatingXPosition = mFloatingPagePositionOnScroll.x() - page.getPositionX();
                        // Worked: page at 0.5 with rotation 0, left neighbour at 0.4 with rotation
                        // 30, finger at 0.45. The offset -0.05 over a span of -0.1 gives a
                        // rotation of 15.
                        if (floatingXPosition < 0 && leftIndex >= 0) {
                            float span = leftXPosition - page.getPositionX();
                            page.setFloatingPageRotation(page.getRotation() + (leftXRotation - page.getRotation()) * (floatingXPosition / span));
                        } else if (floatingXPosition >= 0 && rightIndex >= 0) {
                            float span = rightXPosition - page.getPositionX();
                            page.setFloatingPageRotation(page.getRotation() + (rightXRotation - page.getRotation()) * (floatingXPosition / span));
                        } else {
                            page.setFloatingPageRotation(null);
                        }

                        // Passing a neighbour's X swaps the two pages in the list when both are
                        // dynamic. The floating index, and the mark if it is on this page, follow
                        // the page to its new index.
                        if (leftXPosition > 0 && mFloatingPagePositionOnScroll.x() < leftXPosition
                                && page.isDynamic() && mPageList.get(leftIndex).isDynamic()) {
                            sendPageLeft(mFloatingPageIndex);
                            if (mFloatingPageIndex == mMarkedPageIndex) {
                                mFloatingPageIndex = calcLeftPageIndexFrom(mFloatingPageIndex);
                                mMarkedPageIndex = mFloatingPageIndex;
                            } else {
                                mFloatingPageIndex = calcLeftPageIndexFrom(mFloatingPageIndex);
                            }
                        }
                        if (rightXPosition > 0 && mFloatingPagePositionOnScroll.x() >= rightXPosition
                                && page.isDynamic() && mPageList.get(rightIndex).isDynamic()) {
                            sendPageRight(mFloatingPageIndex);
                            if (mFloatingPageIndex == mMarkedPageIndex) {
                                mFloatingPageIndex = calcRightPageIndexFrom(mFloatingPageIndex);
                                mMarkedPageIndex = mFloatingPageIndex;
                            } else {
                                mFloatingPageIndex = calcRightPageIndexFrom(mFloatingPageIndex);
                            }
                        }

                        // A deltaX of 0 passes both tests, and the right-hand test runs second and
                        // wins. Auto-scroll starts only when the page is below the well-displayed
                        // level but more prominent than the neighbour on that side.
                        if (deltaX <= 0.0f) {
                            if (page.getDistributionValueForPosition() < mMinDistributionValueAsWellDisplayed
                                    && leftIndex >= 0 && page.getDistributionValueForPosition() > mPageList.get(leftIndex).getDistributionValueForPosition()) {
                                mFloatingPageIsScrollingRight = false;
                                mFloatingPageIsScrollingLeft = true;
                            }
                        }
                        if (deltaX >= 0.0f) {
                            if (page.getDistributionValueForPosition() < mMinDistributionValueAsWellDisplayed
                                    && rightIndex >= 0 && page.getDistributionValueForPosition() > mPageList.get(rightIndex).getDistributionValueForPosition()) {
                                mFloatingPageIsScrollingLeft = false;
                                mFloatingPageIsScrollingRight = true;
                            }
                        }
                        // Drawn back to front with depth always passing, so the dragged page can
                        // be drawn over its neighbours.
                        mForceDrawFromFar = true;

                        if (!(mFloatingPageIsScrollingRight || mFloatingPageIsScrollingLeft)) {
                            // During auto-scroll the movement position is left as it is.
                            mPageList.get(mFloatingPageIndex).setFloatingPageMovementPosition(mFloatingPagePositionOnScroll);
                        }

                        requestRender();

                        result = true;
                    }
                    return result;
                }

                @Override
                public boolean onFloatingPageScrollHorizontalEnd(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent e) {
                    boolean result = false;

                    if (mEnablePageSwap) {
                        // The index and page are read before doScrollEndFloatingPage resets
                        // mFloatingPageIndex to -1. The page keeps its lifted baseline, capped by
                        // the limit.
                        int index = mFloatingPageIndex;
                        FvPage floatingPage = mPageList.get(index);

                        doScrollEndFloatingPage(false);

                        synchronized (mEventListenerAccessLock) {
                            if (mFvBookListenerInfo.mOnPageSwapFixedListener != null) {
                                mFvBookListenerInfo.mOnPageSwapFixedListener.onPageSwapFixed(FvBook.this, floatingPage, index);
                            }
                        }

                        result = true;
                    }

                    return result;
                }

                @Override
                public boolean onFloatingPageScrollHorizontalEndFling(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent e, float fps) {
                    // A fling end is handled like a plain end.
                    return onFloatingPageScrollHorizontalEnd(sender, downEvent, e);
                }
            };

    private OnFloatingPageScrollVerticalListener mOnFloatingPageScrollVerticalListener =
            new OnFloatingPageScrollVerticalListener() {
                @Override
                public boolean onFloatingPageScrollVertical(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent moveEvent, float deltaY) {
                    boolean result = false;
                    if (mEnablePageLiftUp) {
                        // Measured from the down point, not per step, so the baseline is the saved
                        // one plus the total drag in widget heights. Worked: a height of 0.6 and a
                        // 0.12 drag add 0.2. The result never goes below 0.
                        float delta = moveEvent.getYInFc(FvBook.this) - moveEvent.getDownYInFc(FvBook.this);
                        float baseline = mFloatingPageBaseline + (delta / myHeightIn(Unit.UNIT_FC));
                        baseline = baseline < 0 ? 0 : baseline;
                        mPageList.get(mFloatingPageIndex).setBaseline(baseline);
                        requestRender();
                        result = true;
                    }
                    return result;
                }

                @Override
                public boolean onFloatingPageScrollVerticalEnd(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent e) {
                    boolean result = false;

                    if (mEnablePageLiftUp) {
                        int index = mFloatingPageIndex;
                        FvPage floatingPage = mPageList.get(index);

                        doScrollEndFloatingPage(false);

                        // Read after the cap in doScrollEndFloatingPage, so the listener gets the
                        // baseline the page actually keeps.
                        float baseline = floatingPage.getBaseline();

                        synchronized (mEventListenerAccessLock) {
                            if (mFvBookListenerInfo.mOnPageLiftUpFixedListener != null) {
                                mFvBookListenerInfo.mOnPageLiftUpFixedListener.onPageLiftUpFixed(FvBook.this, floatingPage, index, baseline);
                            }
                        }

                        result = true;
                    }

                    return result;
                }

                @Override
                public boolean onFloatingPageScrollVerticalEndFling(FvWidget sender, FvMotionEvent downEvent, FvMotionEvent e, float fps) {
                    return onFloatingPageScrollVerticalEnd(sender, downEvent, e);
                }
            };
}
