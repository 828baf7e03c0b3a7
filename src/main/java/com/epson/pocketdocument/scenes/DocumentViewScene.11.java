package com.epson.pocketdocument.scenes;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.core.content.FileProvider;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.document.PostIt;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.utilities.BookSetUpper;
import com.epson.pocketdocument.utilities.PdfExporter;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Scene that shows a document and reacts to taps, presses, page changes and NFC tags. It also
 * shares or exports the document as PDF and edits the sticky notes on its pages.
 */
public class DocumentViewScene extends FvScene
        implements
        FvWidget.OnTapListener, FvWidget.OnLongPressListener, FvWidget.OnUpListener, FvWidget.OnStylusUpListener, FvWidget.OnScrollVerticalListener,
        FvMenu.OnMenuTapListener,
        FvLinkingBookPanelDual.OnLeftPageLongPressListener, FvLinkingBookPanelDual.OnRightPageLongPressListener,
        FvLinkingBookPanel.OnCurrentPageChangedListener, FvLinkingBookPanelDual.OnCurrentPageChangedListener,
        FvBook.OnPageTapListener, PinnedDocumentPanel.OnCloseButtonTapListener, FvBook.OnPageLongTapListener,
        FvBook.OnPageLiftUpFixedListener,
        NfcDetectionHandler.OnNfcTagDetectedListener {

    private static int EXPORT_PDF_RESOLUTION = 360;

    private boolean mIsExportingPdf = false;
    private boolean pdfExportHasBeenInterruptedByUserRequest = false;
    private Integer mWriteHandwrittenBitmapCount = 0;

    /**
     * Builds the background task that renders the whole document or one page to PDF and offers it
     * through a share chooser. menuItemName selects the mode; any other value leaves result null
     * and ends with the cannot-export message.
     */
    private Runnable createPdfConvertForShareRunnable(MainActivity mainActivity, String menuItemName, int targetIndex, FvDocumentFormat document) {

        return new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.getFloatingWidget().showGlobalProgress(mainActivity.getString(R.string.preparing_message));
                    }
                });
                // Stays true from here until the file step ends, including the wait for
                // handwriting writes.
                mIsExportingPdf = true;
                // The stop request is cleared at the start of every run so a request left from an
                // earlier export does not apply to this one.
                ManhattanApplication.getInstance().shouldStopPdfExportingByUserRequest = false;

                // wait until pending handwritten bitmaps are written
                saveCurrentHandwriteCanvasIfUpdated();
                // Polls every 100 ms with no timeout. Export only proceeds once every pending
                // handwritten bitmap write has finished.
                while (mWriteHandwrittenBitmapCount > 0) {
                    try {
                        // When sleep throws InterruptedException it clears the thread's interrupt
                        // flag. An interrupt swallowed here is therefore not seen by the
                        // isInterrupted() check after the export.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // intended to ignore exception
                    }
                }

                String backlog = document.getTitle();
                // Titles longer than 30 characters are cut to their first 30; shorter titles are
                // used whole. The result names the single-page file and titles the chooser, and is
                // not sanitized.
                String sharedFilename = backlog.substring(0, Math.min(backlog.length(), 30)); // limit max length to 30 chars;

                Uri resultUri = null;

                File result = null;
                if (menuItemName.equals("share_all")) {
                    Pair<File, Boolean> filePairErrorPair;
                    filePairErrorPair = PdfExporter.concatPageToExport(mainActivity, document, EXPORT_PDF_RESOLUTION, false);
                    result = filePairErrorPair.first;
                    boolean hasError = filePairErrorPair.second;

                    if (result != null) {
                        // The authority must match the FileProvider declared for the app,
                        // otherwise getUriForFile throws IllegalArgumentException.
                        resultUri = FileProvider.getUriForFile(getActivity(), "com.epson.pocketdocument.provider", result);
                    }
                } else if (menuItemName.equals("share_all_handwrite")) {
                    Pair<File, Boolean> filePairErrorPair;
                    filePairErrorPair = PdfExporter.concatPageToExport(mainActivity, document, EXPORT_PDF_RESOLUTION, true);
                    result = filePairErrorPair.first;
                    boolean hasError = filePairErrorPair.second;

                    if (result != null) {
                        resultUri = FileProvider.getUriForFile(getActivity(), "com.epson.pocketdocument.provider", result);
                    }
                } else if (menuItemName.equals("share_single")) {
                    // Page size in millimetres is truncated to whole numbers, e.g. 210.9 x 297.4
                    // becomes 210 x 297.
                    result = PdfExporter.pickPageToExport(mainActivity, document.getPdfPathAndIndex(targetIndex).first,
                            document.getPdfPathAndIndex(targetIndex).second, sharedFilename,
                            targetIndex,
                            document.getBlendMode(targetIndex),
                            (int) (document.getPageSizeInMm(targetIndex).first.floatValue()),
                            (int) (document.getPageSizeInMm(targetIndex).second.floatValue()));
                    boolean acquired = (result != null);

                    if (acquired) {
                        resultUri = FileProvider.getUriForFile(getActivity(), "com.epson.pocketdocument.provider", result);
                    }
                } else if (menuItemName.equals("share_single_handwrite")) {
                    // Same as share_single, but the page's handwritten bitmap is passed in as
                    // well.
                    result = PdfExporter.pickPageToExport(mainActivity, document.getPdfPathAndIndex(targetIndex).first,
                            document.getPdfPathAndIndex(targetIndex).second, sharedFilename,
                            targetIndex,
                            document.getHandwrittenBitmap(targetIndex),
                            document.getBlendMode(targetIndex),
                            (int) (document.getPageSizeInMm(targetIndex).first.floatValue()),
                            (int) (document.getPageSizeInMm(targetIndex).second.floatValue()));
                    boolean acquired = (result != null);

                    if (acquired) {
                        resultUri = FileProvider.getUriForFile(getActivity(), "com.epson.pocketdocument.provider", result);
                    }
                }

                mIsExportingPdf = false;

                // The order of these checks matters. A thread interrupt only hides the progress, a
                // user cancel shows the canceled dialog, a null file shows the cannot-export
                // message, and only then is the file shared.
                if (Thread.currentThread().isInterrupted()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is hidden only while shown, so a progress already hidden is
                            // left alone.
                            if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
                                mainActivity.getFloatingWidget().hideGlobalProgress();
                            }
                        }
                    });
                } else if (pdfExportHasBeenInterruptedByUserRequest) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
                                mainActivity.getFloatingWidget().hideGlobalProgress();
                            }
                            // Reset before the dialog so the next export starts with no cancel
                            // pending.
                            pdfExportHasBeenInterruptedByUserRequest = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
                            builder.setMessage(mMainActivity.getString(R.string.document_view_export_result_message_user_canceled));
                            builder.setPositiveButton(mMainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.create().show();
                        }
                    });
                } else if (result == null) {
                    showNonEditablePdfMessage();
                } else {
                    // Success
                    final Uri toUri = resultUri;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
                                mainActivity.getFloatingWidget().hideGlobalProgress();
                            }

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setDataAndType(toUri, "application/pdf");
                            intent.putExtra(Intent.EXTRA_STREAM, toUri);
                            // The PDF is sent as an ACTION_SEND stream, and the chooser title is
                            // the truncated document title.
                            getActivity().startActivity(Intent.createChooser(intent, sharedFilename));
                        }
                    });
                }
            }
        };
    }

    /**
     * Builds the background task that renders the whole document or one page to PDF and opens a
     * save picker for it. menuItemName selects the mode; any other value leaves result null and
     * ends with the cannot-export message.
     */
    private Runnable createPdfConvertForExportRunnable(MainActivity mainActivity, String menuItemName, int targetIndex, FvDocumentFormat document) {
        return new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.getFloatingWidget().showGlobalProgress(mainActivity.getString(R.string.exporting_message));
                    }
                });
                mIsExportingPdf = true;
                ManhattanApplication.getInstance().shouldStopPdfExportingByUserRequest = false;

                // The canvas is saved first so any unsaved strokes join the pending bitmap writes.
                // The loop then waits, with no timeout, until mWriteHandwrittenBitmapCount reaches
                // 0, so the exported pages include the latest handwriting.
                saveCurrentHandwriteCanvasIfUpdated();
                while (mWriteHandwrittenBitmapCount > 0) {
                    try {
                        // When sleep throws InterruptedException it clears the thread's interrupt
                        // flag. An interrupt swallowed here is therefore not seen by the
                        // isInterrupted() check after the export.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // intended to ignore exception
                    }
                }

                String backlog = document.getTitle();
                // The cut comes before sanitizing, so the suggested name is at most 30 characters
                // plus ".pdf" or "(n).pdf".
                String exportFilename = backlog.substring(0, Math.min(backlog.length(), 30)); // limit max length to 30 chars;

                File result = null;
                if (menuItemName.equals("export_all")) {
                    Pair<File, Boolean> filePairErrorPair;
                    filePairErrorPair = PdfExporter.concatPageToExport(mainActivity, document, EXPORT_PDF_RESOLUTION, false);
                    result = filePairErrorPair.first;
                    boolean hasError = filePairErrorPair.second;
                    // filename normalization
                    exportFilename = exportFilename.replaceAll("[[<|>|:|\\*|?|\"|/|\\\\|\\|]]", "_");
                    // The check ignores case, so "Notes.PDF" is cut to "Notes" and ends up as
                    // "Notes.pdf" rather than "Notes.PDF.pdf".
                    if (exportFilename.toLowerCase().endsWith(".pdf")) {
                        exportFilename = exportFilename.substring(0, exportFilename.length() - 4);
                    }

                    // append extension to file name
                    exportFilename += ".pdf";
                } else if (menuItemName.equals("export_all_handwrite")) {
                    Pair<File, Boolean> filePairErrorPair;
                    filePairErrorPair = PdfExporter.concatPageToExport(mainActivity, document, EXPORT_PDF_RESOLUTION, true);
                    result = filePairErrorPair.first;
                    boolean hasError = filePairErrorPair.second;
                    // filename normalization
                    exportFilename = exportFilename.replaceAll("[[<|>|:|\\*|?|\"|/|\\\\|\\|]]", "_");
                    if (exportFilename.toLowerCase().endsWith(".pdf")) {
                        exportFilename = exportFilename.substring(0, exportFilename.length() - 4);
                    }

                    // append extension to file name
                    exportFilename += ".pdf";
                } else if (menuItemName.equals("export_single")) {
                    // pickPageToExport receives the truncated title before characters are
                    // replaced. Only the name suggested in the picker is sanitized.
                    result = PdfExporter.pickPageToExport(mainActivity, document.getPdfPathAndIndex(targetIndex).first,
                            document.getPdfPathAndIndex(targetIndex).second, exportFilename,
                            targetIndex,
                            document.getBlendMode(targetIndex),
                            (int) (document.getPageSizeInMm(targetIndex).first.floatValue()),
                            (int) (document.getPageSizeInMm(targetIndex).second.floatValue()));

                    exportFilename = exportFilename.replaceAll("[[<|>|:|\\*|?|\"|/|\\\\|\\|]]", "_");
                    if (exportFilename.toLowerCase().endsWith(".pdf")) {
                        exportFilename = exportFilename.substring(0, exportFilename.length() - 4);
                    }

                    // append extension to file name
                    exportFilename += ("(" + (targetIndex + 1) + ").pdf");
                } else if (menuItemName.equals("export_single_handwrite")) {
                    // Same as export_single, but the page's handwritten bitmap is passed in as
                    // well.
                    result = PdfExporter.pickPageToExport(mainActivity, document.getPdfPathAndIndex(targetIndex).first,
                            document.getPdfPathAndIndex(targetIndex).second, exportFilename,
                            targetIndex,
                            document.getHandwrittenBitmap(targetIndex),
                            document.getBlendMode(targetIndex),
                            (int) (document.getPageSizeInMm(targetIndex).first.floatValue()),
                            (int) (document.getPageSizeInMm(targetIndex).second.floatValue()));

                    exportFilename = exportFilename.replaceAll("[[<|>|:|\\*|?|\"|/|\\\\|\\|]]", "_");
                    if (exportFilename.toLowerCase().endsWith(".pdf")) {
                        exportFilename = exportFilename.substring(0, exportFilename.length() - 4);
                    }

                    // append extension to file name
                    exportFilename += ("(" + (targetIndex + 1) + ").pdf");
                }

                mIsExportingPdf = false;

                // The order of these checks matters. A thread interrupt only hides the progress, a
                // user cancel shows the canceled dialog, a null file shows the cannot-export
                // message, and only then is the picker opened.
                if (Thread.currentThread().isInterrupted()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
                                mainActivity.getFloatingWidget().hideGlobalProgress();
                            }
                        }
                    });
                } else if (pdfExportHasBeenInterruptedByUserRequest) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
                                mainActivity.getFloatingWidget().hideGlobalProgress();
                            }
                            pdfExportHasBeenInterruptedByUserRequest = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
                            builder.setMessage(mMainActivity.getString(R.string.document_view_export_result_message_user_canceled));
                            builder.setPositiveButton(mMainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.create().show();
                        }
                    });
                } else if (result == null) {
                    showNonEditablePdfMessage();
                } else {
                    // success
                    final File exportFile = result;
                    final String exportFileName = exportFilename;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
                                mainActivity.getFloatingWidget().hideGlobalProgress();
                            }

                            // The generated file's path is kept on the activity before the picker
                            // opens, because the ACTION_CREATE_DOCUMENT result carries only the
                            // chosen destination URI.
                            mMainActivity.setExportFilepath(exportFile.getAbsolutePath());

                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/pdf");
                            intent.putExtra(Intent.EXTRA_TITLE, exportFileName);
                            // Request code 4 identifies this export when the result returns to the
                            // activity.
                            getActivity().startActivityForResult(intent, 4);
                        }
                    });
                }
            }
        };
    }

    /**
     * Shown whenever no output file was produced. Progress is hidden both on OK and on any other
     * dismissal, so it never outlives the dialog.
     */
    private void showNonEditablePdfMessage() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
                builder.setMessage(mMainActivity.getString(R.string.document_view_export_cannot_export_encrypted_pdf));
                builder.setPositiveButton(mMainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mMainActivity.getFloatingWidget().hideGlobalProgress();
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mMainActivity.getFloatingWidget().hideGlobalProgress();
                    }
                });
                builder.create().show();
            }
        });
    }

    protected final FvBook mThumbnail = new FvBook();
    protected MainActivity mMainActivity = new MainActivity();
    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);
    protected FvDocumentFormat mDocument = null;

    /**
     * Appends the note name to the page's list and writes the document locally in every case.
     * Properties sync only for an account that is set up and has a non-free, enabled subscription.
     * The page's notes are redrawn last.
     */
    private void addPostIt(int targetPageIndex, PostIt postIt) {
        List<String> postItNameList = mDocument.getStickyNotes(targetPageIndex); // read existing sticky notes
        postItNameList.add(postIt.name()); // append to list
        mDocument.setStickyNotes(targetPageIndex, postItNameList); // update
        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath()); // commit update

        if (!mSharedPreferences.getAccountSettingsDone() ||
                mSharedPreferences.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.FREE ||
                mSharedPreferences.getSubscriptionStatus() == BillingUtil.SubscriptionStatus.DISABLED
        ) {
            // skip if account is not set up or not subscribed
        } else {
            DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
        }

        // apply changes on UI
        BookSetUpper.arrangePostIt(mThumbnail.getPage(targetPageIndex), postItNameList, getResources());
    }

    /**
     * postItIndex is an index into the page's current note list. An out-of-range index throws
     * before anything is written or synced.
     */
    private void removePostIt(int targetPageIndex, int postItIndex) {
        List<String> postItNameList = mDocument.getStickyNotes(targetPageIndex); // read existing sticky notes
        postItNameList.remove(postItIndex); // apply removal
        mDocument.setStickyNotes(targetPageIndex, postItNameList); // update
        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath()); // commit update

        if (!mSharedPreferences.getAccountSettingsDone() ||
                mSharedPreferences.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.FREE ||
                mSharedPreferences.getSubscriptionStatus() == BillingUtil.SubscriptionStatus.DISABLED
        ) {
            // skip if account is not set up or not subscribed
        } else {
            DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
        }

        // apply changes on UI
        BookSetUpper.arrangePostIt(mThumbnail.getPage(targetPageIndex), postItNameList, getResources());
    }

    /**
     * Gives the page a new empty list rather than clearing the existing one. Writing, syncing and
     * redrawing follow addPostIt.
     */
    private void removeAllPostIt(int targetPageIndex) {
        List<String> postItNameList = new LinkedList<>();
        mDocument.setStickyNotes(targetPageIndex, postItNameList); // update
        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath()); // commit update

        if (!mSharedPreferences.getAccountSettingsDone() ||
                mSharedPreferences.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.FREE ||
                mSharedPreferences.getSubscriptionStatus() == BillingUtil.SubscriptionStatus.DISABLED
        ) {
            // skip if account is not set up or not subscribed
        } else {
            DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
        }

        // apply changes on UI
        BookSetUpper.arrangePostIt(mThumbnail.getPage(targetPageIndex), postItNameList, getResources());
    }

}
