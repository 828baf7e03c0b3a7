package com.epson.pocketdocument.scenes;

import android.util.Pair;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.utilities.BookSetUpper;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.LinkedList;

public class DocumentViewScene extends FvScene implements
        FvWidget.OnTapListener,
        FvWidget.OnLongPressListener,
        FvWidget.OnUpListener,
        FvWidget.OnStylusUpListener,
        FvWidget.OnScrollVerticalListener,
        FvMenu.OnMenuTapListener,
        FvLinkingBookPanelDual.OnLeftPageLongPressListener,
        FvLinkingBookPanelDual.OnRightPageLongPressListener,
        FvLinkingBookPanel.OnCurrentPageChangedListener,
        FvLinkingBookPanelDual.OnCurrentPageChangedListener,
        FvBook.OnPageTapListener,
        PinnedDocumentPanel.OnCloseButtonTapListener,
        FvBook.OnPageLongTapListener,
        FvBook.OnPageLiftUpFixedListener,
        NfcDetectionHandler.OnNfcTagDetectedListener {

    // Activity and global variables
    protected MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    // Widgets used in this scene
    private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
    private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    protected final FvBook mThumbnail = new FvBook();
    private final FvFrameLayout mPinnedDocumentsBase = new FvFrameLayout();
    private final FvFrameLayout mPinnedDocumentsScrollDetector = new FvFrameLayout();
    private float mPinnedDocumentTop = 0;
    private final LinkedList<PinnedDocumentPanel> mPinnedDocumentPanels = new LinkedList<>();
    private final FvImageButton mLiftUpThumbnailButton = new FvImageButton();
    private final FvImageButton mLiftDownThumbnailButton = new FvImageButton();
    private final FvImageButton mNormalThumbnailButton = new FvImageButton();
    private final FvImageButton mSunkThumbnailButton = new FvImageButton();
    private final FvImageButton mSinglePageButton = new FvImageButton();
    private final FvImageButton mDualPageButton = new FvImageButton();
    private final FvImageButton mOddAtLeftButton = new FvImageButton();
    private final FvImageButton mOddAtRightButton = new FvImageButton();
    private final FvImageButton mPrintButton = new FvImageButton();
    private final FvImageButton mLongPressMenuButton = new FvImageButton();
    private final FvImageButton mRemoveHandwriteButton = new FvImageButton();
    private final FvImageButton mPenSelectedButton = new FvImageButton();
    private final FvImageButton mPenButton = new FvImageButton();
    private final FvImageButton mCurrentPenButton = new FvImageButton();

    // Data used in this scene
    private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();
    private boolean mIsNowHandwriting = false;
    private boolean mViewModeDualAvailable = false;
    private FvWidget mLastThumbnailSetPanel = null;
    private boolean mRequireMoveToTop = false;
    private Pair<Float, Float> previousSize;
    private enum ViewMode {
        VIEW_MODE_SINGLE,
        VIEW_MODE_DUAL
    }
    private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;
    private enum OddPageMode {
        ODD_PAGE_AT_LEFT,
        ODD_PAGE_AT_RIGHT
    }
    private OddPageMode mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;
    private float mThumbnailBaseAspectRatio = 1f;
    private enum ThumbnailPosition {
        NORMAL_THUMBNAIL,
        SUNK_THUMBNAIL,
        LIFT_UP_THUMBNAIL
    }
    private ThumbnailPosition mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
    private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;

    private boolean mPinnedDocumentLongPressed = false;

    // constants
    private final static long BOOK_TRANSITION_ANIMATION_DURATION = 75; // milliseconds
    private final static long PANEL_TRANSITION_ANIMATION_DURATION = 150; // milliseconds
    protected FvDocumentFormat mDocument = null;

    /**
     * Rebuilds the pinned list from the global pinned documents. Old panels are detached first so
     * none stay parented to the base.
     */
    public void setupPinnedDocumentPanel() {
        mPinnedDocumentsBase.hideImmediately();
        mPinnedDocumentsBase.setParent(this);
        mPinnedDocumentsBase.setOnTapListener(this);
        mPinnedDocumentsBase.setBackGroundColor(0x00000000);
        mPinnedDocumentsBase.setAbsorbTouchEventEnabled(false);
        mPinnedDocumentLongPressed = false;
        // The list is emptied and refilled while holding its lock.
        synchronized (mPinnedDocumentPanels) {
            for (PinnedDocumentPanel panel : mPinnedDocumentPanels) {
                panel.unsetParent();
            }
            mPinnedDocumentPanels.clear();
            arrangePinnedDocumentPanelsScrollDetector();
            for (FvDocumentFormat document : mGlobalVariables.pinnedDocuments) {
                PinnedDocumentPanel panel = new PinnedDocumentPanel(document, mPdfRenderer,
                        mMainActivity.getResources(), mSharedPreferences);
                panel.getBook().setOnPageTapListener(this);
                panel.setOnCloseButtonTapListener(this);
                panel.setOnLongPressListener(this);
                // Requires a non-null current document. Only the panel whose id matches it gets
                // the highlight background.
                if (document.getDocumentId() ==
                        mGlobalVariables.currentDocument.getDocumentId()) {
                    panel.setBackGroundColor(0x77c3d941);
                }
                panel.setParent(mPinnedDocumentsBase);
                mPinnedDocumentPanels.addLast(panel);
                // The scroll detector is re-arranged after every added panel, and once more after
                // the detector is parented.
                arrangePinnedDocumentPanelsScrollDetector();
            }
        }
        mPinnedDocumentsScrollDetector.setParent(this);
        arrangePinnedDocumentPanelsScrollDetector();
        mPinnedDocumentsScrollDetector.setOnScrollVerticalListener(new FvWidget.OnScrollVerticalListener() {
            @Override
            public boolean onScrollVertical(FvWidget fvWidget, FvMotionEvent fvMotionEvent, FvMotionEvent fvMotionEvent1, float v) {
                // Each pinned panel takes 40 dp, so the list is 40 * n dp tall. The top stays
                // within [locatableArea - 40n, 0] and is pinned to 0 when the list fits. Ten
                // panels in a 300 dp area allow a top from -100 to 0.
                float locatableArea = calcPinnedDocumentLocatableArea();
                // The scroll distance arrives in FC units and is converted to dp before moving the
                // list. Subtracting it moves the list against the scroll delta.
                mPinnedDocumentTop -= FvCoordinateUtils.dpPointOf(fvWidget, new FvFcPoint(0, v)).y();
                if ((mPinnedDocumentTop > 0) ||
                        (locatableArea > 40.0f * mPinnedDocumentPanels.size())) {
                    mPinnedDocumentTop = 0;
                } else if ((mPinnedDocumentTop + 40.0f * mPinnedDocumentPanels.size()) < locatableArea) {
                    mPinnedDocumentTop = locatableArea - 40.0f * mPinnedDocumentPanels.size();
                }
                arrangePinnedBooks();
                return false;
            }

            @Override
            public boolean onScrollVerticalEndFling(FvWidget fvWidget, FvMotionEvent fvMotionEvent, FvMotionEvent fvMotionEvent1, float v) {
                return false;
            }

            @Override
            public boolean onScrollVerticalEnd(FvWidget fvWidget, FvMotionEvent fvMotionEvent, FvMotionEvent fvMotionEvent1) {
                return false;
            }
        });
    }
    private void setupUi() {
        // Import mode hides the tab buttons even when resources are unavailable and the rest of
        // setup is skipped.
        if (mGlobalVariables.launchMode == GlobalVariables.LaunchMode.LAUNCH_MODE_IMPORT)
            mMainActivity.getFloatingWidget().hideTabFabsImmediately();
        if (getResources() == null) return;
        mMainPanel.setSwipeToAdjacentWhenZoomInEnabled(true);
        mDualPanel.setSwipeToAdjacentWhenZoomInEnabled(true);
        mMainPanel.setOnGeometryChangedListener(new FvWidget.OnGeometryChangedListener() {
            @Override
            public void onGeometryChanged(FvWidget widget) {
                // Geometry callbacks may arrive off the UI thread, so the zoom update is posted to
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FvPage currentPage = mMainPanel.getCurrentPage();
                        if (currentPage != null) {
                            if (settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument()) {
                                // In landscape with mostly portrait pages, double-tap zoom is the
                                // page ratio over the panel's height/width ratio, kept just below
                                // it. A page ratio of 1.4142 on a 0.5625 panel gives 1.4141 /
                                // 0.5625 ≈ 2.51. Otherwise the zoom is a fixed 2x.
                                mMainPanel.setDoubleTapZoomScale((currentPage.getAspectRatio() - 0.0001f) /
                                        (mMainPanel.heightIn(FvWidget.Unit.UNIT_FC)/mMainPanel.widthIn(FvWidget.Unit.UNIT_FC)));
                            } else {
                                mMainPanel.setDoubleTapZoomScale(2.0f);
                            }
                        }
                    }
                });
            }
        });
        // Panels and thumbnail must exist before the document is shown and the buttons are
        // arranged around them.
        setupPanelAndThumbnail();
        showDocumentLater();
        setupFabs();
        arrangeFabs();
    }

    private void showAllRequiredFabs() {
        showAppropriateThumbnailPositionFabs();
        showHideDualPageFabsIfNeeded();
        showPenFabIfNeeded();
        if (mSharedPreferences.getForbidLongPressMenuEnabled())
            FabDirector.show(mLongPressMenuButton);
        if (mSharedPreferences.getShowRemoveHandwriteFabEnabled())
            FabDirector.show(mRemoveHandwriteButton);
        if (mSharedPreferences.getShowPrintFabEnabled())
            FabDirector.show(mPrintButton);
    }

    /**
     * Waits on a background thread, then shows the buttons on the UI thread. If the sleep is
     * interrupted, they are not shown at all.
     */
    private void showAllRequiredFabsLater(final long duration) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(duration);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAllRequiredFabs();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * In stylus mode the pen selection shows without entering handwriting. Otherwise the pen
     * button always shows, and the selection buttons appear only while handwriting.
     */
    private void showPenFabIfNeeded() {
        if (mSharedPreferences.getStylusModeEnabled()) {
            if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                showPenFabsOnTheBottom(false);
            } else {
                FabDirector.show(mCurrentPenButton);
            }
        } else {
            FabDirector.show(mPenButton);
            if (mIsNowHandwriting) {
                if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                    showPenFabsOnTheBottom(false);
                } else {
                    FabDirector.show(mCurrentPenButton);
                }
                FabDirector.show(mPenSelectedButton);
            }
        }
    }

    /**
     * Documents with one page, or screens too narrow for dual, hide every dual-page button.
     * Odd-at-left shows in dual mode whichever odd mode is set; odd-at-right shows only in that
     * mode.
     */
    private void showHideDualPageFabsIfNeeded() {
        if (mViewModeDualAvailable && (mDocument.getTotalNumberOfPages() > 1)) {
            FabDirector.show(mSinglePageButton);
            if (mViewMode == ViewMode.VIEW_MODE_DUAL) {
                FabDirector.show(mDualPageButton);
                FabDirector.show(mOddAtLeftButton);
                if (mOddPageMode == OddPageMode.ODD_PAGE_AT_RIGHT) {
                    FabDirector.show(mOddAtRightButton);
                }
            }
        } else {
            FabDirector.hide(mOddAtLeftButton);
            FabDirector.hide(mOddAtRightButton);
            FabDirector.hide(mSinglePageButton);
            FabDirector.hide(mDualPageButton);
        }
    }

    /**
     * The normal-position button always shows. Lifted also offers sunk only when it was reached
     * from sunk. Nothing is hidden here.
     */
    private void showAppropriateThumbnailPositionFabs() {
        FabDirector.show(mNormalThumbnailButton);
        if (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            if (mPreviousThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL)
                FabDirector.show(mSunkThumbnailButton);
            FabDirector.show(mLiftUpThumbnailButton);
            FabDirector.show(mLiftDownThumbnailButton);
        } else if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) {
            FabDirector.show(mSunkThumbnailButton);
            FabDirector.show(mLiftUpThumbnailButton);
        }
    }

    protected void setupPanelAndThumbnail() {
        // main panel
        mMainPanel.hideImmediately();
        mMainPanel.setOnCurrentPageChangedListener(this);
        mMainPanel.setOnBookPageTapListener(new FvBook.OnPageTapListener() {
            @Override
            public void onPageTap(FvBook fvBook, FvPage fvPage, int pageNumber, FvMotionEvent fvMotionEvent) {
                restoreThumbnail(true);
            }
        });
        mMainPanel.setOnLongPressListener(this);
        mMainPanel.setMaxZoomScale(32);
        mMainPanel.setLocalWindowRenderingEnabled(false);
        mMainPanel.setParent(this);
        // dual panel
        mDualPanel.hideImmediately();
        mDualPanel.setOnCurrentPageChangedListener(this);
        mDualPanel.setOnBookPageTapListener(new FvBook.OnPageTapListener() {
            @Override
            public void onPageTap(FvBook fvBook, FvPage fvPage, int pageNumber, FvMotionEvent fvMotionEvent) {
                restoreThumbnail(true);
            }
        });
        mDualPanel.setOnLongPressListener(this);
        mDualPanel.setOnLeftPageLongPressListener(this);
        mDualPanel.setOnRightPageLongPressListener(this);
        mDualPanel.setParent(this);
        // thumbnail
        mThumbnail.setPageBorderTextures(getResources(),
                R.drawable.scan_parapara_shadow_unselected_line,
                R.drawable.scan_parapara_shadow_unselected_line);
        mThumbnail.setDefaultPageBorderAttributes(true, 4.0f, true,
                FvPage.BorderType.PAGE_BORDER_ROUND);
        BookSetUpper.setupWithPhysicalProperties(mThumbnail, mDocument, true, mPdfRenderer, getResources());
        // The thumbnail's spread index is zero-based, one below the global page index, so page
        // index 1 maps to spread 0.
        mThumbnail.setPageSpreadIndex(mGlobalVariables.currentPageIndex - 1);
        mThumbnail.setPageNumberColor(0xffbbbbbb);
        mThumbnail.setDrawPageNumberEnabled(true);
        // Keep marks are enabled only when the long-press menu is not forbidden.
        mThumbnail.setKeepMarkEnabled(!mSharedPreferences.getForbidLongPressMenuEnabled());
        mThumbnail.setOnLongPressListener(this);
        mThumbnail.setOnUpListener(this);
        mThumbnail.setOnPageLongTapListener(this);
        mThumbnail.setOnScrollVerticalListener(this);
        mThumbnail.setOnPageLiftUpFixedListener(this);
        mThumbnail.setAbsorbTouchEventEnabled(true);
        mThumbnail.setPageBaselineLimit(0.16f);
        // Panels and thumbnail are hidden before being parented, so nothing appears until a show
        // call picks the mode.
        mThumbnail.hideImmediately();
        mThumbnail.setParent(this);
    }

    /**
     * Linear in the base aspect ratio: about 0.64 at 0.7071 (1/1.4142) and about 0.77 at 1.4142,
     * so a ratio of 1.0 gives (0.4142 * 0.64 + 0.2929 * 0.77) / 0.7071 ≈ 0.694. The result is not
     * clamped, so ratios outside that range extrapolate past 0.64 or 0.77.
     */
    private float calcSunkProportion() {
        // linear interpolation between the aspect ratios 1/1.4142 and 1.4142
        return (1.4142f - mThumbnailBaseAspectRatio) * 0.64f / 0.7070864f
                + (mThumbnailBaseAspectRatio - 0.70711356f) * 0.77f / 0.7070864f;
    }

    /**
     * The size is recorded before the early return, so the mode is only recomputed when the
     * widget's dp size differs exactly from the last call. A repeat call with the same size keeps
     * the current mode.
     */
    private void setViewMode() {
        FvDpSize widgetSize = getDpSize();
        boolean oldSizeIsSame = (previousSize != null) &&
                (widgetSize.width() == previousSize.first) &&
                (widgetSize.height() == previousSize.second);
        previousSize = new Pair<>(
                widgetSize.width(), widgetSize.height());
        if (oldSizeIsSame) return; // skip if widget's size is identical to the previous size

        // Threshold is 20% of the height, capped at 150 dp. At 1000 dp high it is 150, so dual
        // needs a width over 850. At 500 dp high it is 100, so dual needs a width over 400.
        float thresholdHeightToWidth = Math.min(widgetSize.height() * 0.2f, 150f);
        mViewModeDualAvailable = (widgetSize.width() > widgetSize.height() - thresholdHeightToWidth);
        if (settingsForLandscapeShouldBeApplied()) {
            if (mDocument.getScreenWhenDualAvailableForLandscape() == FvDocumentFormat.Screen.NotDecided) {
                if (mViewModeDualAvailable && (mDocument.getTotalNumberOfPages() > 1) &&
                        portraitDominatesInCurrentDocument() &&
                        mSharedPreferences.getPreferDualPanel()) {
                    mViewMode = ViewMode.VIEW_MODE_DUAL;
                } else {
                    mViewMode = ViewMode.VIEW_MODE_SINGLE;
                }
            } else {
                if (mViewModeDualAvailable && (mDocument.getScreenWhenDualAvailableForLandscape() == FvDocumentFormat.Screen.Dual)) {
                    mViewMode = ViewMode.VIEW_MODE_DUAL;
                } else {
                    mViewMode = ViewMode.VIEW_MODE_SINGLE;
                }
            }
        } else {
            if (mDocument.getScreenWhenDualAvailable() == FvDocumentFormat.Screen.NotDecided) {
                // Dual when half the most frequent ratio exceeds (height - threshold) / width. For
                // 1200 x 800 dp, 650 / 1200 ≈ 0.54, so a ratio of 1.4142 gives 0.707 and selects
                // dual.
                float mostFrequentAspectRatio = mDocument.getMostFrequentAspectRatio();
                if (mViewModeDualAvailable && (mDocument.getTotalNumberOfPages() > 1) &&
                        ((mostFrequentAspectRatio / 2.0f) > ((widgetSize.height() - thresholdHeightToWidth) / widgetSize.width()))) {
                    mViewMode = ViewMode.VIEW_MODE_DUAL;
                } else {
                    mViewMode = ViewMode.VIEW_MODE_SINGLE;
                }
            } else {
                // Any decided value other than Single selects dual here, while the landscape
                // branch requires exactly Dual.
                if (mViewModeDualAvailable && (mDocument.getScreenWhenDualAvailable() != FvDocumentFormat.Screen.Single)) {
                    mViewMode = ViewMode.VIEW_MODE_DUAL;
                } else {
                    mViewMode = ViewMode.VIEW_MODE_SINGLE;
                }
            }
        }
    }

    /**
     * Does nothing unless the requested mode's panel differs from the last one bound to the
     * thumbnail, so repeated calls do not rebind or re-animate.
     */
    private void showAppropriateMainPanel(boolean instant) {
        if ((mLastThumbnailSetPanel != mMainPanel) && (mViewMode == ViewMode.VIEW_MODE_SINGLE)) {
            int nearCurrent;
            // Single view starts from the spread page on the reading-forward side: right for LTR,
            // left otherwise.
            if (mThumbnail.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                nearCurrent = mThumbnail.getPageSpreadIndexRight();
            } else {
                nearCurrent = mThumbnail.getPageSpreadIndexLeft();
            }
            // A negative index means that side of the spread is empty, so the last page is used
            // instead.
            if (nearCurrent < 0) nearCurrent = mThumbnail.getPageCount() - 1;
            mMainPanel.setReferenceBook(mThumbnail);
            mMainPanel.setCurrentPageIndex(nearCurrent);
            if (portraitDominatesInCurrentDocument() && settingsForLandscapeShouldBeApplied()) {
                mMainPanel.fitToContentWidth();
                if (mRequireMoveToTop)  mMainPanel.moveToTop();
            }
            if (instant) {
                mDualPanel.hideImmediately();
                mMainPanel.showImmediately();
            } else {
                mDualPanel.hide(FvWidget.TransitionAnimationType.FADE_OUT, BOOK_TRANSITION_ANIMATION_DURATION);
                mMainPanel.show(FvWidget.TransitionAnimationType.FADE_OUT, PANEL_TRANSITION_ANIMATION_DURATION);
            }
            mLastThumbnailSetPanel = mMainPanel;
        } else if ((mLastThumbnailSetPanel != mDualPanel) && (mViewMode == ViewMode.VIEW_MODE_DUAL)) {
            int nearCurrent;
            if (mThumbnail.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                nearCurrent = mThumbnail.getPageSpreadIndexLeft();
            } else {
                nearCurrent = mThumbnail.getPageSpreadIndexRight();
            }
            // Dual view takes the reading-start side of the spread plus one, capped at the last
            // page index. With no pages the cap yields -1.
            nearCurrent += 1;
            if (nearCurrent >= mThumbnail.getPageCount()) nearCurrent = mThumbnail.getPageCount() - 1;
            mDualPanel.setReferenceBook(mThumbnail);
            mDualPanel.setCurrentPageIndex(nearCurrent);
            if (instant) {
                mMainPanel.hideImmediately();
                mDualPanel.showImmediately();
            } else {
                mMainPanel.hide(FvWidget.TransitionAnimationType.FADE_OUT, BOOK_TRANSITION_ANIMATION_DURATION);
                mDualPanel.show(FvWidget.TransitionAnimationType.FADE_OUT, PANEL_TRANSITION_ANIMATION_DURATION);
            }
            mLastThumbnailSetPanel = mDualPanel;
        }
    }
}
