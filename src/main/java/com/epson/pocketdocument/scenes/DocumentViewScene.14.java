package com.epson.pocketdocument.scenes;
import android.os.SystemClock;
import android.util.Pair;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Scene that shows a document in a single or dual book panel, with a thumbnail book, pinned
 * document panels and pen FABs.
 */
public class DocumentViewScene extends FvScene implements
        FvWidget.OnTapListener, FvWidget.OnLongPressListener, FvWidget.OnUpListener, FvWidget.OnStylusUpListener,
        FvWidget.OnScrollVerticalListener, FvMenu.OnMenuTapListener,
        FvLinkingBookPanelDual.OnLeftPageLongPressListener, FvLinkingBookPanelDual.OnRightPageLongPressListener,
        FvLinkingBookPanel.OnCurrentPageChangedListener, FvLinkingBookPanelDual.OnCurrentPageChangedListener, FvBook.OnPageTapListener,
        PinnedDocumentPanel.OnCloseButtonTapListener, FvBook.OnPageLongTapListener, FvBook.OnPageLiftUpFixedListener, NfcDetectionHandler.OnNfcTagDetectedListener {
    /**
     * Delay in milliseconds before the handwrite canvas is prepared after a page change, so the
     * page is shown first.
     */
    private static long PREPARE_HANDWRITE_WAIT = 500l;

    private enum ViewMode {
        VIEW_MODE_SINGLE,
        VIEW_MODE_DUAL,
    }

    private enum ThumbnailPosition {
        NORMAL_THUMBNAIL,
        SUNK_THUMBNAIL,
        LIFT_UP_THUMBNAIL,
    }

    protected MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);
    private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
    private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    protected final FvBook mThumbnail = new FvBook();
    private final FvFrameLayout mPinnedDocumentsBase = new FvFrameLayout();
    private float mPinnedDocumentTop = 0;
    private final LinkedList<PinnedDocumentPanel> mPinnedDocumentPanels = new LinkedList<>();
    private FvMenu mMenuRoot = null;
    private final FvImageButton mPenSelectedButton = new FvImageButton();
    private Brush mCurrentBrush = Brush.BRUSH_THIN_BLACK;
    private Brush mBrushWhenPageShown = Brush.BRUSH_THIN_BLACK;
    private final FvImageButton mCurrentPenButton = new FvImageButton();
    private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();
    private boolean mIsNowHandwriting = false;
    private float mPreviousWidthInFc = 0;
    private float mPreviousHeightInFc = 0;
    private boolean mRequireMoveToTop = false;
    private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;
    private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
    private boolean mThumbnailLongPressed = false;
    private boolean mPinnedDocumentLongPressed = false;
    private long mLastPageChangedTime = 0l;
    private long mResumedTime = 0l;
    /**
     * Never null, so it can be interrupted without a check. Interrupting a thread that was never
     * started has no effect.
     */
    private Thread mPrepareHandwriteThread = new Thread();
    private Thread mAutoSaveHandwriteThread = new Thread(mAutoSaveHandwriteRunnable);
    protected FvDocumentFormat mDocument = null;
    private FvHandWriteCanvas mHandwriteCanvas = null;
    /**
     * The first canvas belongs to the left page and the second to the right page.
     */
    private Pair<FvHandWriteCanvas, FvHandWriteCanvas> mDualHandwriteCanvas = new Pair<>(null, null);

    @Override
    public void onCurrentPageChanged(int previousPageIndex, int currentPageIndex) {
        // An unchanged page needs no save, preparation or logging.
        if (previousPageIndex == currentPageIndex) return;

        // Stops the pending auto-save before the previous page's canvas is saved here and the
        // reference is dropped.
        mAutoSaveHandwriteThread.interrupt();
        // The save must come before the canvas is nulled, and it goes to the previous page index,
        // not the new one.
        saveHandwriteCanvasIfUpdated(mHandwriteCanvas, mThumbnail.getPage(previousPageIndex));
        mHandwriteCanvas = null;

        if (!mSharedPreferences.getStylusModeEnabled() || !mSharedPreferences.getFixedPenSelectionFabEnabled())
            collapsePenFabs();

        // have to prepare handwrite canvas with low priority (after page is shown)
        if (mSharedPreferences.getStylusModeEnabled()) {
            // Cancels an earlier preparation that is still sleeping. Its InterruptedException ends
            // it without preparing, so rapid flips prepare only for the last page. Once the sleep
            // has ended, interrupting no longer cancels it.
            mPrepareHandwriteThread.interrupt();
            mPrepareHandwriteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A page change within this wait cancels the preparation.
                        Thread.sleep(PREPARE_HANDWRITE_WAIT);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prepareHandwriteCanvas();
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            mPrepareHandwriteThread.start();
        } else {
            mIsNowHandwriting = false;
            mPenSelectedButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75l);
            FabDirector.hide(mCurrentPenButton);
        }

        mThumbnail.setPageSpreadIndex(currentPageIndex - 1);
        // Records the brush in use when this page became current.
        mBrushWhenPageShown = mCurrentBrush;
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the span.
        long currentTime = SystemClock.elapsedRealtime();
        long elapsed = currentTime - mLastPageChangedTime;
        // DO NOT log 'stay one page' when the elapsed time is not more than 5000 msec.
        if (5000l < elapsed) {
            final TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> parameters = new TreeMap<>();
            parameters.put(MyFirebaseAnalytics.StringParameterKey.TimeSpan, MyFirebaseAnalytics.StringParameter.timeSpanParameterOf(elapsed));
            parameters.put(MyFirebaseAnalytics.StringParameterKey.ScreenSize, MyFirebaseAnalytics.getScreenSizeParameter(mMainActivity));
            MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.StayOnePage, parameters, null);
        }
        // Updated whether or not an event was logged, so each span runs from the previous change.
        mLastPageChangedTime = currentTime;

        // adjust the double tap zoom scale for the current page
        FvPage currentPage = mMainPanel.getCurrentPage();
        if (currentPage != null) {
            if (settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument()) {
                // The page aspect ratio is divided by the panel's height/width ratio. For example,
                // an aspect of 1.4 in a panel 1000 wide and 600 high gives (1.4 - 0.0001) / 0.6 ≈
                // 2.333. The 0.0001 keeps the zoom just below the exact quotient.
                float defaultZoom = (currentPage.getAspectRatio() - 0.0001f)/(mMainPanel.heightIn(FvWidget.Unit.UNIT_FC) / mMainPanel.widthIn(FvWidget.Unit.UNIT_FC));
                mMainPanel.setDoubleTapZoomScale(defaultZoom);
            } else {
                // Outside the landscape/portrait case the double-tap zoom is a fixed 2x.
                mMainPanel.setDoubleTapZoomScale(2.0f);
            }
        }
    }

    @Override
    public void onCurrentPageChanged(int previousLeftPageIndex, int currentLeftPageIndex, int previousRightPageIndex, int currentRightPageIndex) {
        // A change on either side is enough to continue.
        if (previousLeftPageIndex == currentLeftPageIndex && previousRightPageIndex == currentRightPageIndex) return;

        mAutoSaveHandwriteThread.interrupt();
        // Both canvases are saved against their previous pages before the pair is reset.
        saveHandwriteCanvasIfUpdated(mDualHandwriteCanvas.first, mThumbnail.getPage(previousLeftPageIndex));
        saveHandwriteCanvasIfUpdated(mDualHandwriteCanvas.second, mThumbnail.getPage(previousRightPageIndex));
        mDualHandwriteCanvas = new Pair<>(null, null);

        if (!mSharedPreferences.getStylusModeEnabled() || !mSharedPreferences.getFixedPenSelectionFabEnabled())
            collapsePenFabs();

        // have to prepare handwrite canvas with low priority (after page is shown)
        if (mSharedPreferences.getStylusModeEnabled()) {
            mPrepareHandwriteThread.interrupt();
            mPrepareHandwriteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(PREPARE_HANDWRITE_WAIT);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prepareHandwriteCanvas();
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            mPrepareHandwriteThread.start();
        } else {
            mIsNowHandwriting = false;
            mPenSelectedButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75l);
            FabDirector.hide(mCurrentPenButton);
        }

        // Left-to-right documents take the spread index from the left page, all others from the
        // right page. mDocument must be set here.
        if (mDocument.getDirection() == FvDocumentFormat.Direction.Ltr) {
            mThumbnail.setPageSpreadIndex(currentLeftPageIndex);
        } else {
            mThumbnail.setPageSpreadIndex(currentRightPageIndex);
        }
        mBrushWhenPageShown = mCurrentBrush;
        long currentTime = SystemClock.elapsedRealtime();
        long elapsed = currentTime - mLastPageChangedTime;
        // DO NOT log 'stay one page' when the elapsed time is not more than 5000 msec.
        if (5000l < elapsed) {
            final TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> parameters = new TreeMap<>();
            parameters.put(MyFirebaseAnalytics.StringParameterKey.TimeSpan, MyFirebaseAnalytics.StringParameter.timeSpanParameterOf(elapsed));
            parameters.put(MyFirebaseAnalytics.StringParameterKey.ScreenSize, MyFirebaseAnalytics.getScreenSizeParameter(mMainActivity));
            MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.StayOnePage, parameters, null);
        }
        mLastPageChangedTime = currentTime;
    }

    @Override
    public void onPageLiftUpFixed(FvBook fvBook, FvPage page, int liftUpIndex, float liftUpRatio) {
        // Only pages backed by a document source are handled. For any other source, nothing is
        // written and the marked index stays.
        FvAbstractImageSource source = page.getTextureSource();
        if (source instanceof FvDocumentSource) {
            FvDocumentSource documentSource = (FvDocumentSource) source;
            FvDocumentFormat document = documentSource.getDocumentFormat();
            document.setLiftUp(liftUpIndex, liftUpRatio);
            // The document is always written locally first. Syncing follows only with account
            // settings done, a non-free plan and a status that is not DISABLED.
            document.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
            if (mSharedPreferences.getAccountSettingsDone()
                    && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                    && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
                DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
            }
            // Set to -1 only after the lift-up was stored.
            fvBook.setMarkedPageIndex(-1);
        }
    }

    @Override
    public boolean onScrollVerticalEnd(FvWidget widget, FvMotionEvent startEvent, FvMotionEvent endEvent) {
        // While the thumbnail is long-pressed, vertical scrolls are consumed without moving it.
        if (mThumbnailLongPressed) return true;

        float downYInFc = endEvent.getDownYInFc(this);
        float previousYInFc = endEvent.getPreviousYInFc(this);
        float lastYInFc = endEvent.getYInFc(this);
        float lastDy = lastYInFc - previousYInFc;
        float dy = lastYInFc - downYInFc;
        // The last move and the total drag must agree in sign. A drag of +80 that ends with a -10
        // move changes nothing.
        if (lastDy < 0 && dy < 0 && mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            restoreThumbnail(true);
        } else if (lastDy > 0 && dy > 0 && mCurrentThumbnailPosition != ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            liftUpThumbnail(true);
        }

        return true;
    }

    @Override
    public boolean onScrollVerticalEndFling(FvWidget widget, FvMotionEvent startEvent, FvMotionEvent endEvent, float velocityInFcPerSec) {
        if (mThumbnailLongPressed) return true;

        // A velocity of exactly 0 leaves the thumbnail where it is.
        if (velocityInFcPerSec < 0 && mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            restoreThumbnail(true);
        } else if (velocityInFcPerSec > 0 && mCurrentThumbnailPosition != ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            liftUpThumbnail(true);
        }

        return true;
    }

    private void closePinnedPanelCloseButtons() {
        // Panel iteration and the long-press flag change together under the list lock.
        synchronized (mPinnedDocumentPanels) {
            for (PinnedDocumentPanel panel : mPinnedDocumentPanels) {
                panel.hideCloseButton();
            }
            // Color 0 is fully transparent, and touches pass through again.
            mPinnedDocumentsBase.setBackGroundColor(0);
            mPinnedDocumentsBase.setAbsorbTouchEventEnabled(false);
            mPinnedDocumentLongPressed = false;
        }
    }

    private void openPinnedPanelCloseButtons() {
        synchronized (mPinnedDocumentPanels) {
            for (PinnedDocumentPanel panel : mPinnedDocumentPanels) {
                panel.showCloseButton();
            }
            // half transparent black
            mPinnedDocumentsBase.setBackGroundColor(0x7F000000);
            mPinnedDocumentsBase.setAbsorbTouchEventEnabled(true);
            mPinnedDocumentLongPressed = true;
        }
    }

    @Override
    public void onCloseButtonTap(final PinnedDocumentPanel panel) {
        mPinnedDocumentPanels.remove(panel);
        arrangePinnedDocumentPanelsScrollDetector();
        mGlobalVariables.pinnedDocuments.remove(panel.getDocumentFormat());
        mSharedPreferences.removePinnedDocumentLastViewedPageIndex(mDocument);
        // The persisted id list is rebuilt from the remaining pinned documents, in their order.
        long[] idList = new long[mGlobalVariables.pinnedDocuments.size()];
        for (int i = 0; i < mGlobalVariables.pinnedDocuments.size(); i++) {
            idList[i] = mGlobalVariables.pinnedDocuments.get(i).getDocumentId();
        }
        mSharedPreferences.setPinnedDocumentIdList(idList);
        panel.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75l);
        // The panel is detached from its parent only once the fade-out finishes.
        panel.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
            @Override
            public void onShown(FvWidget widget) {

            }

            @Override
            public void onHidden(FvWidget widget) {
                panel.unsetParent();
            }
        });
        // Free height in dp below the current pen FAB, less the default margin.
        float currentPenFabUnderY = heightIn(FvWidget.Unit.UNIT_DP) - mCurrentPenButton.dpTopRight().y() - Dimens.MARGIN_DEFAULT;
        // Each pinned panel takes 40 dp. With 3 panels (120 dp) and 200 dp free below the pen FAB,
        // the top resets to 0. With the top at -100 and 100 dp free, 100 > 20, so the top becomes
        // 100 - 120 = -20. A positive top always resets to 0.
        if (0 < mPinnedDocumentTop || currentPenFabUnderY > mPinnedDocumentPanels.size() * 40.0f)
            mPinnedDocumentTop = 0;
        else if (currentPenFabUnderY > mPinnedDocumentTop + mPinnedDocumentPanels.size() * 40.0f)
            mPinnedDocumentTop = currentPenFabUnderY - mPinnedDocumentPanels.size() * 40.0f;
        arrangePinnedBooks(true);
        // Closing the last panel leaves close-button mode.
        if (mPinnedDocumentPanels.size() <= 0)
            closePinnedPanelCloseButtons();
    }

    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();

        // Before resume, only the base geometry update runs.
        if (!isResumed()) return;
        // Any size change marks the panel to move to the top when it is fitted to width.
        if (mPreviousWidthInFc != widthIn(FvWidget.Unit.UNIT_FC) || mPreviousHeightInFc != heightIn(FvWidget.Unit.UNIT_FC)) {
            mRequireMoveToTop = true;
            mPreviousWidthInFc = widthIn(FvWidget.Unit.UNIT_FC);
            mPreviousHeightInFc = heightIn(FvWidget.Unit.UNIT_FC);
        }
        setViewMode();
        // The main panel is switched only when the PDF renderer is available.
        if (mPdfRenderer.isAvailable()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAppropriateMainPanel(true);
                }
            });
        }
        arrangePanelAndThumbnail(false);
        arrangeFabs();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settingsForLandscapeShouldBeApplied()) {
                    if (mDocument.getThumbnailPositionForLandscape() == FvDocumentFormat.ThumbnailPosition.NotDecided) {
                        if (settingsForLandscapeShouldBeApplied()) {
                            if (portraitDominatesInCurrentDocument()) {
                                // shortly after the scene was resumed, the thumbnail sinks together with the FABs
                                if (500 < SystemClock.elapsedRealtime() - mResumedTime)
                                    sinkThumbnail(false);
                                else
                                    sinkThumbnailWithFabDirector();
                            } else {
                                resetThumbnail(false);
                            }
                        } else {
                            resetThumbnail(false);
                        }
                    } else if (mDocument.getThumbnailPositionForLandscape() == FvDocumentFormat.ThumbnailPosition.Sunk) {
                        if (500 < SystemClock.elapsedRealtime() - mResumedTime)
                            sinkThumbnail(false);
                        else
                            sinkThumbnailWithFabDirector();
                    } else {
                        resetThumbnail(false);
                    }

                    // main document should be fit to width here
                    if (portraitDominatesInCurrentDocument()) {
                        mMainPanel.fitToContentWidth();
                        if (mRequireMoveToTop)
                            mMainPanel.moveToTop();
                    }
                } else {
                    if (mDocument.getThumbnailPosition() == FvDocumentFormat.ThumbnailPosition.Sunk) {
                        if (500 < SystemClock.elapsedRealtime() - mResumedTime)
                            sinkThumbnail(false);
                        else
                            sinkThumbnailWithFabDirector();
                    } else {
                        resetThumbnail(false);
                    }
                    // main document should be zoom to the level in portrait, only in single view.
                    if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
                        // Back in portrait, single view returns to zoom 1.
                        mMainPanel.zoom(1.0f);
                    }
                }
                arrangePinnedBooks();
            }
        });
        // Every geometry change while resumed scrolls the pinned panels back to the top.
        mPinnedDocumentTop = 0;
        arrangePinnedDocumentPanelsScrollDetector();
        // An open menu is detached on geometry change.
        if (mMenuRoot != null) runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMenuRoot.unsetParent();
            }
        });
        showAllRequiredFabsLater(500);
    }

    private void flipForward() {
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            final int currentIndex = mMainPanel.getCurrentPageIndex();
            // At the last page this does nothing.
            if (currentIndex < mThumbnail.getPageCount() - 1) {
                mMainPanel.setCurrentPageIndex(currentIndex + 1);
            }
        } else {
            // Uses the larger index of the spread, so +1 is the page after it, clamped to the last
            // page. A spread of 4,5 gives 6. With 6 pages it gives 5.
            final int currentIndex = Math.max(mDualPanel.getCurrentLeftPageIndex(), mDualPanel.getCurrentRightPageIndex());
            mDualPanel.setCurrentPageIndex(Math.min(mThumbnail.getPageCount() - 1, currentIndex + 1));
        }
    }

    private void flipBackward() {
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            final int currentIndex = mMainPanel.getCurrentPageIndex();
            if (currentIndex > 0) {
                mMainPanel.setCurrentPageIndex(currentIndex - 1);
            }
        } else {
            final int currentIndex = Math.max(mDualPanel.getCurrentLeftPageIndex(), mDualPanel.getCurrentRightPageIndex());
            // Steps back two from the larger index of the spread. For example, a spread of 4,5
            // gives 3.
            mDualPanel.setCurrentPageIndex(currentIndex - 2);
        }
    }
}
