package com.epson.pocketdocument.scenes;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.widgets.MyFloatingWidget;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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

    // Viewer modes (dual or single pages)
    private enum ViewMode {
        VIEW_MODE_SINGLE,
        VIEW_MODE_DUAL
    }

    // Delay before inserting pages when several pages are added at once.
    private static long INSERT_DELAY_START_DURATION = 1500L;	// ms

    // Minimal time before the inserted pages are shown and the progress indicator is hidden.
    private static long INSERT_PAGE_MIN_DURATION = 2000L;		// ms

    private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;

    // Panel for a single page and dual pages
    private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
    private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();

    protected FvDocumentFormat mDocument = null;

    protected final FvBook mThumbnail = new FvBook();

    protected MainActivity mMainActivity = new MainActivity();

    private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();

    // Remove a handwritten annotation based on page index.
    private void removeHandwrite(int pageIndex) {
        Set<String> writeTargets = new HashSet<>();
        File handwriteFile = new File(mDocument.getHandwritePathAndGeometry(pageIndex).first);
        File thumbnailFile = new File(mDocument.getHandwriteThumbnailPathAndGeometry(pageIndex).first);
        // Only files that exist are deleted and listed, so a page without handwriting syncs just
        // the properties file.
        if (handwriteFile.exists()) {
            handwriteFile.delete();
            writeTargets.add(mDocument.getHandwritePathRelative(pageIndex));
        }

        if (thumbnailFile.exists()) {
            thumbnailFile.delete();
            writeTargets.add(mDocument.getHandwriteThumbnailPathRelative(pageIndex));
        }

        mDocument.setHandwritePath(pageIndex, "");
        mDocument.setHandwriteThumbnailPath(pageIndex, "");
        // Written after the paths are blanked so the saved properties no longer point at deleted
        // files. The properties file is always synced, even when no file existed.
        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        writeTargets.add(mDocument.getPropertiesPath());

        // Sync runs only after account setup, on a non-FREE plan whose status is not DISABLED.
        // Otherwise the change stays local.
        if (mSharedPreferences.getAccountSettingsDone()
                && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
            DocumentSync.getInstance(mMainActivity).updateDocument(mDocument.getDocumentId(), writeTargets);
        }

        getSurfaceView().getTexturePool().updateTexture(new FvDocumentSource(mDocument, pageIndex, true, mPdfRenderer));
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            FvHandWriteCanvas canvas = mMainPanel.getHandwriteCanvas();
            if (pageIndex == mMainPanel.getCurrentPageIndex() && canvas != null) {
                // The clear value follows the page's own blend mode: -1 for multiplication pages
                // and 0 otherwise. Only a canvas showing the affected page is cleared; other pages
                // are refreshed through the texture above.
                canvas.clear((mDocument.getBlendMode(mMainPanel.getCurrentPageIndex())
                        == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) ? (-1) : (0));
            }
        } else {
            Pair<FvHandWriteCanvas, FvHandWriteCanvas> canvases = mDualPanel.getHandwriteCanvases();
            if (pageIndex == mDualPanel.getCurrentLeftPageIndex() && canvases.first != null) {
                // Each side looks up its own page's blend mode, so left and right may be cleared
                // with different values.
                canvases.first.clear((mDocument.getBlendMode(mDualPanel.getCurrentLeftPageIndex())
                        == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) ? (-1) : (0));
            }
            if (pageIndex == mDualPanel.getCurrentRightPageIndex() && canvases.second != null) {
                canvases.second.clear((mDocument.getBlendMode(mDualPanel.getCurrentRightPageIndex())
                        == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) ? (-1) : (0));
            }
        }
    }

    // Function to remove the handwritten annotation from all pages.
    private void removeAllHandwrite() {
        Set<String> writeTargets = new HashSet<>();
        // Iterates over the pages held by the thumbnail book and indexes the document with the
        // same values.
        for (int i = 0; i < mThumbnail.getPageCount(); i++) {
            File handwriteFile = new File(mDocument.getHandwritePathAndGeometry(i).first);
            File thumbnailFile = new File(mDocument.getHandwriteThumbnailPathAndGeometry(i).first);
            if (handwriteFile.exists()) {
                handwriteFile.delete();
                writeTargets.add(mDocument.getHandwritePathRelative(i));
            }

            if (thumbnailFile.exists()) {
                thumbnailFile.delete();
                writeTargets.add(mDocument.getHandwriteThumbnailPathRelative(i));
            }

            mDocument.setHandwritePath(i, "");
            mDocument.setHandwriteThumbnailPath(i, "");
            getSurfaceView().getTexturePool().updateTexture(new FvDocumentSource(mDocument, i, true, mPdfRenderer));
        }

        // The document is written once, after every page has been cleared.
        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        writeTargets.add(mDocument.getPropertiesPath());

        if (mSharedPreferences.getAccountSettingsDone()
                && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
            DocumentSync.getInstance(mMainActivity).updateDocument(mDocument.getDocumentId(), writeTargets);
        }

        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            // In single mode the value comes from the page currently shown, since that is the only
            // canvas present.
            int clearValue = (mDocument.getBlendMode(mMainPanel.getCurrentPageIndex())
                    == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) ? (-1) : (0);
            FvHandWriteCanvas canvas = mMainPanel.getHandwriteCanvas();
            if (canvas != null) {
                canvas.clear(clearValue);
            }
        } else {
            Pair<FvHandWriteCanvas, FvHandWriteCanvas> canvases = mDualPanel.getHandwriteCanvases();
            if (canvases.first != null) {
                canvases.first.clear((mDocument.getBlendMode(mDualPanel.getCurrentLeftPageIndex())
                        == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) ? (-1) : (0));
            }
            if (canvases.second != null) {
                canvases.second.clear((mDocument.getBlendMode(mDualPanel.getCurrentRightPageIndex())
                        == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) ? (-1) : (0));
            }
        }
    }

    private void addImagePages(final List<Uri> uriList, final int newIndex, FvHandWriteCanvas.BlendMode mode) {
        final MyFloatingWidget floatingWidget;
        floatingWidget = mMainActivity.getFloatingWidget();
        final long startedTime = SystemClock.elapsedRealtime();
        if (uriList.size() > 1) {
            floatingWidget.showGlobalProgress("INSERTING");
        }
        // File and texture work runs on this thread; panel and dialog work is posted to the UI
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (uriList.size() > 1) {
                    try {
                        // If interrupted, the insertion still goes ahead without the full delay.
                        Thread.sleep(INSERT_DELAY_START_DURATION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                int insertionCount = mDocument.insertUriPages(mMainActivity, uriList, newIndex);
                // Uses only the pages actually inserted. For example, newIndex 3 with 2 insertions
                // gives pages 3 and 4; zero insertions adds nothing.
                for (int i = newIndex; i < newIndex + insertionCount; i++) {
                    mDocument.setBlendMode(i, mode);
                    mThumbnail.addPage(new FvDocumentSource(mDocument, i, true, mPdfRenderer), i);
                }

                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                List<Integer> pageList = new LinkedList<>();
                for (int i = newIndex; i < newIndex + insertionCount; i++) {
                    pageList.add(i);
                }
                // updateNewPages repeats the plan and status checks before syncing.
                if (mSharedPreferences.getAccountSettingsDone()) {
                    updateNewPages(mDocument, pageList);
                }

                FvTexturePool texturePool = getSurfaceView().getTexturePool();
                // Refreshes every page from newIndex to the end, not only the inserted ones,
                // because insertion shifts later pages to new indices. Both the true and the false
                // source variants are refreshed.
                for (int i = newIndex; i < mDocument.getTotalNumberOfPages(); i++) {
                    texturePool.updateTexture(new FvDocumentSource(mDocument, i, true, mPdfRenderer));
                    texturePool.updateTexture(new FvDocumentSource(mDocument, i, false, mPdfRenderer));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The position is a fraction of the new page count. For example, newIndex
                        // 5 of 20 pages gives 0.25.
                        mThumbnail.setGazePositionX((float) newIndex / mThumbnail.getPageCount(), false);
                        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
                            mThumbnail.setPageSpreadIndex(newIndex);
                        }

                        // Keeps the progress indicator up for at least 2000 ms from the call. With
                        // several images the worker already slept 1500 ms, so if insertion took
                        // 300 ms, remain = 2000 - 1800 = 200 ms. A single image shows no indicator
                        // but is still held to the same minimum.
                        final long remain = startedTime + INSERT_PAGE_MIN_DURATION - SystemClock.elapsedRealtime();
                        if (remain > 0) {
                            try {
                                Thread.sleep(remain);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Both panels move to the new page so switching view mode shows the same
                        // place.
                        mMainPanel.setCurrentPageIndex(newIndex, true);
                        mDualPanel.setCurrentPageIndex(newIndex, true);
                        mGlobalVariables.nowOnSmartPanelScan = false;
                        // Drawing resumes only after the pages and textures are ready.
                        setPanelIgnoresDrawing(false);
                        requestRender();

                        floatingWidget.hideGlobalProgress();

                        // Fewer pages than URIs means some images could not be inserted. The
                        // dialog is shown only after the indicator is hidden.
                        if (insertionCount != uriList.size()) {
                            AlertDialog.Builder ab = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme)
                                    .setMessage(R.string.import_bad_image);
                            ab.setPositiveButton(R.string.ok, null);
                            ab.show();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    private void updateNewPage(FvDocumentFormat document, int pageIndex) {
        List<Integer> pageList = new LinkedList<>();
        pageList.add(pageIndex);
        updateNewPages(document, pageList);
    }

    private void updateNewPages(FvDocumentFormat document, List<Integer> pageIndex) {
        Set<String> writeTargets = new HashSet<>();
        writeTargets.add(document.getPropertiesPath());
        for (int index : pageIndex) {
            String pdfPath = document.getPdfPathRelative(index);
            // Empty relative paths are skipped so no blank entry reaches the sync set. The set
            // also drops duplicates.
            if (!pdfPath.isEmpty()) {
                writeTargets.add(pdfPath);
            }
            String thumbnailPath = document.getThumbnailPathRelative(index);
            if (!thumbnailPath.isEmpty()) {
                writeTargets.add(thumbnailPath);
            }
        }
        if (mSharedPreferences.getAccountSettingsDone()
                && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
            DocumentSync.getInstance(mMainActivity).updateDocument(mDocument.getDocumentId(), writeTargets);
        }
    }

    /**
     * Unlike new pages, a copied page may carry handwriting, so its annotation and annotation
     * thumbnail are synced as well.
     */
    private void updateCopiedPage(FvDocumentFormat document, int newPageIndex) {
        Set<String> writeTargets = new HashSet<>();
        writeTargets.add(document.getPropertiesPath());
        String pdfPath = document.getPdfPathRelative(newPageIndex);
        if (!pdfPath.isEmpty()) {
            writeTargets.add(pdfPath);
        }
        String thumbnailPath = document.getThumbnailPathRelative(newPageIndex);
        if (!thumbnailPath.isEmpty()) {
            writeTargets.add(thumbnailPath);
        }
        String handwritePath = document.getHandwritePathRelative(newPageIndex);
        if (!handwritePath.isEmpty()) {
            writeTargets.add(handwritePath);
        }
        String handwriteThumbPath = document.getHandwriteThumbnailPathRelative(newPageIndex);
        if (!handwriteThumbPath.isEmpty()) {
            writeTargets.add(handwriteThumbPath);
        }
        if (mSharedPreferences.getAccountSettingsDone()
                && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
            DocumentSync.getInstance(mMainActivity).updateDocument(mDocument.getDocumentId(), writeTargets);
        }
    }

    // Shared elements
    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);
    private GlobalVariables mGlobalVariables = new GlobalVariables();

    /**
     * Applies to both panels so the hidden one matches when the view mode changes.
     */
    public void setPanelIgnoresDrawing(boolean ignore) {
        mMainPanel.setIgnoringOnDraw(ignore);
        mDualPanel.setIgnoringOnDraw(ignore);
    }
}
