package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.util.Pair;
import android.view.WindowManager;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvLog;
import com.epson.flipview.FvMotionEventDetector;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.RecentlyUsed;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.utilities.BookSetUpper;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DocumentViewScene extends FvScene
        implements FvWidget.OnTapListener,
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
    protected MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);

    private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
    private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    protected final FvBook mThumbnail = new FvBook();

    private final FvFrameLayout mPinnedDocumentsBase = new FvFrameLayout();
    private final FvFrameLayout mPinnedDocumentsScrollDetector = new FvFrameLayout();
    private float mPinnedDocumentTop = 0.0f;
    private final LinkedList<PinnedDocumentPanel> mPinnedDocumentPanels = new LinkedList<>();
    private final FvImageButton mPrintButton = new FvImageButton();
    private final FvImageButton mLongPressMenuButton = new FvImageButton();
    private final FvImageButton mRemoveHandwriteButton = new FvImageButton();

    private final FvImageButton mPenSelectedButton = new FvImageButton();
    private final FvImageButton mPenButton = new FvImageButton();
    private final FvImageButton mCurrentPenButton = new FvImageButton();

    private FvWidget mLastThumbnailSetPanel = null;

    private enum OddPageMode { ODD_PAGE_AT_LEFT, ODD_PAGE_AT_RIGHT }
    private enum ThumbnailPosition { NORMAL_THUMBNAIL, SUNK_THUMBNAIL, LIFT_UP_THUMBNAIL }

    private boolean mRequireMoveToTop = false;

    private OddPageMode mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;
    private ThumbnailPosition mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
    private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;

    private long mLastPageChangedTime = 0L;
    private long mResumedTime = 0L;

    /**
     * An unstarted placeholder, so the interrupt in onPause has nothing to stop before the first
     * resume.
     */
    private Thread mShowDocumentWhenPdfRendererAvailableThread = new Thread();
    protected FvDocumentFormat mDocument = null;
    private FvHandWriteCanvas mHandwriteCanvas = null;
    private Pair<FvHandWriteCanvas, FvHandWriteCanvas> mDualHandwriteCanvas =
            new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(null, null);

    private AlertDialog mToBeClosedDialog = null;

    @Override
    public void onResumeFirst() {
        // Without a MainActivity, nothing is set up and the fields keep their placeholder
        // instances.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        } else {
            if (!(activity instanceof MainActivity)) {
                return;
            }
        }
        mRequireMoveToTop = true;

        mMainActivity = (MainActivity) activity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();
        mLocalFiles = new LocalFiles(mMainActivity);

        initBrushMaps();

        // Restore the pinned documents from the stored id list if not done yet
        if (!mMainActivity.isGotPinnedDocumentIdList()) {
            // Pinned documents are rebuilt in the stored id order. Ids with no matching local
            // document are dropped. If two local documents share an id, the later one in the list
            // wins the map entry.
            long[] pinnedDocumentIdList = mSharedPreferences.getPinnedDocumentIdList();
            List<FvDocumentFormat> documentList = mLocalFiles.getDocumentList();
            Map<Long, FvDocumentFormat> documentIdMap = new HashMap<>();
            for (FvDocumentFormat documentFormat : documentList) {
                documentIdMap.put(documentFormat.getDocumentId(), documentFormat);
            }
            for (long documentId : pinnedDocumentIdList) {
                if (documentIdMap.containsKey(documentId)) {
                    mGlobalVariables.pinnedDocuments.add(documentIdMap.get(documentId));
                }
            }
        }

        // Without a current document the scene finishes, but setupUi below still runs.
        if (mGlobalVariables.currentDocument == null) {
            finish();
        } else {
            mDocument = mGlobalVariables.currentDocument;

            mDocument.setDataFormatVersion("0.5");

            // Access time is stored in whole seconds; for example, 12345 ms becomes 12.
            long currentTime = System.currentTimeMillis() / 1000L;
            mDocument.setLastAccessTime(currentTime);
            // The access time and version are saved before the server check or recently-used
            // update below.
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());

            if (mDocument.isInThumbnailMode()) {
                DocumentServerConnection connection = new DocumentServerConnection();
                connection.setOnDocumentListReceiveListener(
                        new DocumentServerConnection.OnDocumentListReceiveListener() {
                            @Override
                            public void onDocumentListReceiveSuccess(List<DocumentServerConnection.DocumentIdSizeDate> documentList) {
                                for(DocumentServerConnection.DocumentIdSizeDate d:documentList) {
                                    // The server id is a string, so it is compared with the
                                    // decimal text of the numeric id. Only the first match is
                                    // stored. The download is queued whether or not a match was
                                    // found.
                                    if(d.id.equals(""+mDocument.getDocumentId())) {
                                        mSharedPreferences.addServerTimeStamp(""+mDocument.getDocumentId(), d.date);
                                        break;
                                    }
                                }
                                DocumentSync.getInstance(mMainActivity).queueDownloadList(""+mDocument.getDocumentId(), null);
                            }

                            @Override
                            public void onDocumentListReceiveFail(DocumentServerConnection.Error error) {
                                new AlertDialog.Builder(mMainActivity, R.style.DialogTheme)
                                        .setMessage(R.string.import_download_failed)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        }
                );
                connection.requestDocumentList(mSharedPreferences.getAccessToken());
            }

            RecentlyUsed recentlyUsed = RecentlyUsed.getInstance(mMainActivity);
            recentlyUsed.putDocument("" + mDocument.getDocumentId(), System.currentTimeMillis());
            recentlyUsed.save();
        }

        setupUi();
    }

    /**
     * A new thread is started on every resume. The reference is kept so onPause can interrupt it.
     */
    private void showDocumentLater() {
        mShowDocumentWhenPdfRendererAvailableThread =
                new Thread(mShowDocumentWhenWhenConditionReadyRunnable);
        mShowDocumentWhenPdfRendererAvailableThread.start();
    }

    @Override
    public void onResume(boolean restored) {
        super.onResume(restored);

        // Re-applied on every resume so a changed preference takes effect. onFinish always clears
        // the flag.
        if(mSharedPreferences.getKeepScreenOnEnabled()) {
            mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mResumedTime = SystemClock.elapsedRealtime();

        FvMotionEventDetector.setPalmRejectionEnabled(
                mSharedPreferences.getPalmRejectionEnabled(),
                mSharedPreferences.getPalmRejectionThreshold()
        );

        mLastPageChangedTime = SystemClock.elapsedRealtime();

        // setup thumbnail
        restoreUbiquitousBrush();
        setViewMode();

        // setup fab
        arrangeFabs();
        if (!mSharedPreferences.getFixedPenSelectionFabEnabled()) {
            collapsePenFabsNow();
        }

        mGlobalVariables.currentDocument = mDocument;
        // The right index of the current spread is published as the current page.
        mGlobalVariables.currentPageIndex = mThumbnail.getPageSpreadIndexRight();

        // Reset before the pinned panels are rebuilt, so they start from the top.
        mPinnedDocumentTop = 0.0f;

        setupPinnedDocumentPanel();
        arrangePinnedBooks();

        NfcDetectionHandler nfcDetectionHandler =
                ManhattanApplication.getInstance().nfcDetectionHandler;
        if (nfcDetectionHandler == null) {
            // The local was read before initialisation, so acquireHandle below only runs when a
            // handler already existed at the start of this call.
            ManhattanApplication.getInstance().initNfcDetectionHandler();
        }
        if (nfcDetectionHandler != null) {
            nfcDetectionHandler.acquireHandle(this, mMainActivity);
        }

        // Any value other than Left is handled as odd pages on the right.
        if (mDocument.getOddPageAt() == FvDocumentFormat.OddPageAt.Left) {
            mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;
            mDualPanel.setFirstPageOnTheLeft();
        } else {
            mOddPageMode = OddPageMode.ODD_PAGE_AT_RIGHT;
            mDualPanel.setFirstPageOnTheRight();
        }

        showDocumentLater();

        arrangePanelAndThumbnail(false);
        showHideDualPageFabsIfNeeded();

        if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
            mMainActivity.getFloatingWidget().hideTabFabsImmediately();
        }

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the scene has been laid out
                        while (true) {
                            // Polls every 10 ms on this background thread until the scene has a
                            // nonzero width and height. An interrupt stops the wait early, and the
                            // thumbnail is placed anyway.
                            if (widthIn(FvWidget.Unit.UNIT_FC) == 0
                            	|| heightIn(FvWidget.Unit.UNIT_FC) == 0) {
                                try {
                                    Thread.sleep(10); /* Sleep for 0.01 seconds */
                                } catch(InterruptedException ignored) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // If the thumbnail was lifted up, only the position to return to is
                        // recorded before restoring. Otherwise the stored position is applied
                        // directly. In landscape, Sunk, or NotDecided with portrait pages
                        // dominating, means sunk; in portrait only Sunk does.
                        if (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
                            if (settingsForLandscapeShouldBeApplied()) {
                                if (mDocument.getThumbnailPositionForLandscape() == FvDocumentFormat.ThumbnailPosition.Sunk ||
                                    (mDocument.getThumbnailPositionForLandscape() == FvDocumentFormat.ThumbnailPosition.NotDecided &&
                                     portraitDominatesInCurrentDocument())) {
                                    mPreviousThumbnailPosition = ThumbnailPosition.SUNK_THUMBNAIL;
                                } else {
                                    mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
                                }
                            } else {
                                if (mDocument.getThumbnailPosition() == FvDocumentFormat.ThumbnailPosition.Sunk) {
                                    mPreviousThumbnailPosition = ThumbnailPosition.SUNK_THUMBNAIL;
                                } else {
                                    mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
                                }
                            }
                            restoreThumbnail(true);
                        } else {
                            if (settingsForLandscapeShouldBeApplied()) {
                                if (mDocument.getThumbnailPositionForLandscape() == FvDocumentFormat.ThumbnailPosition.Sunk ||
                                    (mDocument.getThumbnailPositionForLandscape() == FvDocumentFormat.ThumbnailPosition.NotDecided &&
                                     portraitDominatesInCurrentDocument())) {
                                    sinkThumbnailWithFabDirector();
                                } else {
                                    resetThumbnail(false);
                                }
                            } else {
                                if (mDocument.getThumbnailPosition() == FvDocumentFormat.ThumbnailPosition.Sunk) {
                                    sinkThumbnailWithFabDirector();
                                } else {
                                    resetThumbnail(false);
                                }
                            }
                        }
                    }
                }
        ).start();
    }

    @Override
    public void onSceneTransit() {
        super.onSceneTransit();

        // Turned off while leaving. onResume re-reads the setting from preferences.
        FvMotionEventDetector.setPalmRejectionEnabled(false, 0);

        // Update the last viewed page number of the current document
        if (mDocument.getDirection() == FvDocumentFormat.Direction.Ltr) {
            // The stored page is 1-based. Left-to-right documents use the left page of the spread,
            // and others use the right; for example, spread index 4 is saved as page 5.
            mDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexLeft() + 1);
        } else {
            mDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexRight() + 1);
        }

        // Written before the handwriting is saved, so the last viewed page is on disk even if that
        // save does not happen.
        mDocument.writeDocument(
                mSharedPreferences.getDeviceId(),
                new LocalFiles(getActivity()).getDocumentsPath()
        );

        // Save the handwrite canvas if it has been updated.
        saveCurrentHandwriteCanvasIfUpdated();

        // ピン止めされているドキュメントを更新
        long[] pinnedDocumentIdList = new long[mGlobalVariables.pinnedDocuments.size()];
        // Rebuilds the stored id list in the current pin order. The entry for this document is
        // swapped for mDocument at the same index, so the list size and later indexes stay the
        // same while looping.
        for (int i=0; i<mGlobalVariables.pinnedDocuments.size(); i++) {
            pinnedDocumentIdList[i] = mGlobalVariables.pinnedDocuments.get(i).getDocumentId();
            if (pinnedDocumentIdList[i] == mDocument.getDocumentId()) {
                mGlobalVariables.pinnedDocuments.remove(i);
                mGlobalVariables.pinnedDocuments.add(i, mDocument);
            }
        }
        mSharedPreferences.setPinnedDocumentIdList(pinnedDocumentIdList);
    }

    @Override
    public void onPause(boolean suspended) {
        mResumedTime = 0;
        // Canvas references are dropped on pause and are not kept across resumes.
        mHandwriteCanvas = null;
        mDualHandwriteCanvas = new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(null, null);

        mPenSelectedButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
        if (!mSharedPreferences.getStylusModeEnabled()) {
            FabDirector.hide(mCurrentPenButton);
            collapsePenFabs();
        }

        mMainPanel.hideImmediately();
        mDualPanel.hideImmediately();
        mThumbnail.hideImmediately();
        mPinnedDocumentsBase.hideImmediately();
        mShowDocumentWhenPdfRendererAvailableThread.interrupt();
        mLastThumbnailSetPanel = null;

        long timeInFirstPage = SystemClock.elapsedRealtime() - mLastPageChangedTime;
        if (timeInFirstPage > 5000L) {
            TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> parameters =
                    new TreeMap<>();
            parameters.put(
                    MyFirebaseAnalytics.StringParameterKey.TimeSpan,
                    MyFirebaseAnalytics.StringParameter.timeSpanParameterOf(timeInFirstPage)
            );
            parameters.put(
                    MyFirebaseAnalytics.StringParameterKey.ScreenSize,
                    MyFirebaseAnalytics.getScreenSizeParameter(mMainActivity)
            );
            MyFirebaseAnalytics.logEvent(
                    MyFirebaseAnalytics.Event.StayOnePage,
                    parameters,
                    null
            );
        }

        // このシーンを離れる際、MainActivity も一緒に終了させておく必要があるかを判断する。
        // 戻り値が false の場合は System.exit(0) でアプリを完全終了させる。
        mRequireMoveToTop = false;
        // With no previous scene to return to, an import launch ends the whole process unless the
        // application has prevented it; PinnedDocumentViewScene is excluded. On the exit path,
        // neither super.onPause nor the dialog dismissal below runs.
        if (mMainActivity.getFvSurfaceView().getLastScene() == null) {
            if (mGlobalVariables.launchMode.equals(GlobalVariables.LaunchMode.LAUNCH_MODE_IMPORT) &&
                !(this instanceof PinnedDocumentViewScene)) {
                if (!ManhattanApplication.getInstance().preventedDocumentViewSceneToFinishMainActivity()) {
                    System.exit(0);
                } else {
                    super.onPause(suspended);
                }
            } else {
                super.onPause(suspended);
            }
        } else {
            super.onPause(suspended);
        }

        if (mToBeClosedDialog != null) {
            mToBeClosedDialog.dismiss();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void refreshDocument(FvDocumentFormat doc) {
        // Only a document with the same id triggers a reload.
        if (mDocument.getDocumentId() == doc.getDocumentId()) {
            refreshDocument();
        }
    }

    protected void refreshDocument() {
        // Reloads from its directory as a new instance. The global current document is replaced
        // only when it is equal to the reloaded one.
        mDocument = new FvDocumentFormat(mDocument.getDocumentDirPath());

        if (mGlobalVariables.currentDocument.equals(mDocument)) {
            mGlobalVariables.currentDocument = mDocument;
        }

        BookSetUpper.updatePhysicalProperties(
                mThumbnail,
                mMainActivity.getResources(),
                true
        );
    }

    /**
     * Returns the scene height minus the highest top edge among the enabled fabs, minus the
     * default margin. For example, a 600 dp scene with the highest fab top at 200 dp leaves 600 -
     * 200 - MARGIN_DEFAULT. With no fab enabled, only the margin is taken off.
     */
    private float calcPinnedDocumentLocatableArea() {
        float areaHeight = 0.0f;

        if (mSharedPreferences.getShowPrintFabEnabled()) {
            areaHeight = Math.max(areaHeight, mPrintButton.dpTopRight().y());
        }
        if (mSharedPreferences.getShowRemoveHandwriteFabEnabled()) {
            areaHeight = Math.max(areaHeight, mRemoveHandwriteButton.dpTopRight().y());
        }
        if (!mSharedPreferences.getStylusModeEnabled()) {
            areaHeight = Math.max(areaHeight, mPenButton.dpTopRight().y());
        }
        if (!mSharedPreferences.getFixedPenSelectionFabEnabled()) {
            areaHeight = Math.max(areaHeight, mCurrentPenButton.dpTopRight().y());
        }
        if (mSharedPreferences.getForbidLongPressMenuEnabled()) {
            areaHeight = Math.max(areaHeight, mLongPressMenuButton.dpTopRight().y());
        }

        FvLog.i("available " + heightIn(FvWidget.Unit.UNIT_DP) + ", " + areaHeight + ", " + (heightIn(FvWidget.Unit.UNIT_DP) - areaHeight - Dimens.MARGIN_DEFAULT));

        return heightIn(FvWidget.Unit.UNIT_DP) - areaHeight - Dimens.MARGIN_DEFAULT;
    }

    private void arrangePinnedDocumentPanelsScrollDetector() {
        // One pinned panel row is 40 dp, capped by the free area. For example, 3 panels need 120
        // dp, but if only 100 dp is free the detector gets 100 dp.
        final float height = Math.min(calcPinnedDocumentLocatableArea(), mPinnedDocumentPanels.size() * 40.0f);
        mPinnedDocumentsScrollDetector.setGeometry(
                new FvDpPoint(0, 0),
                new FvDpSize(80.0f, height),
                FvWidget.Anchor.TOP_RIGHT
        );
        // Raised so it sits above the pinned panels and receives the scroll gestures first.
        mPinnedDocumentsScrollDetector.raise();
    }

}
