/*
 * Shows a print preview for one document and sends the pages the user selects to a printer.
 * setupUi picks the document (the first entry of the global selection, otherwise the current
 * document) or, if there is none, builds a "no document" panel. The arrange methods lay the
 * widgets out again only when the orientation changes. The user chooses pages on the thumbnail
 * book and sets a copy count, then picks a printer by network search, QR scan or NFC tag. Each of
 * those three routes ends in startPrint, which turns the selected pages times the copy count into
 * a print job and logs analytics.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvLinearLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.printer.SearchingPrinterDialogBuilder;
import com.epson.pocketdocument.utilities.BookSetUpper;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.LinkedList;
import java.util.List;

public class PrintSingleScene extends FvScene implements FvWidget.OnTapListener, FvBook.OnPageTapListener, NfcDetectionHandler.OnNfcTagDetectedListener {


    /**
     * onResumeFirst reassigns these three fields from the hosting activity, and every later use
     * reads the reassigned objects, so nothing here should be used before that call.
     */
    private MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    /**
     * Runs once, before the first resume. setupUi must run before the selection is cleared at the
     * end, because setupUi reads the first selected document from that set.
     */
    @Override
    public void onResumeFirst() {
        Activity activity = getActivity();
        if (activity == null) return;
        if (! (activity instanceof MainActivity) ) return;

        mMainActivity = (MainActivity)activity;

        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();

        setupUi();

        // Each time the scene becomes visible, the handwriting toggle is zoomed in, but only if at
        // least one page has a non-empty handwriting path; one such page is enough, so the loop
        // stops at the first hit.
        setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
            @Override
            public void onShown(FvWidget widget) {
                if (mDocumentFormat == null) return;
                for (int page = 0; page < mDocumentFormat.getTotalNumberOfPages(); ++page) {
                    String handwrite = mDocumentFormat.getHandwritePathAndGeometry(page).first;
                    if (! handwrite.isEmpty()) {
                        mOverlapHandwriteButton.show(FvWidget.TransitionAnimationType.ZOOM_OUT,
                                new FvDpPoint(mOverlapHandwriteButton.widthIn(FvWidget.Unit.UNIT_DP)/2,
                                        mOverlapHandwriteButton.heightIn(FvWidget.Unit.UNIT_DP)/2),
                                150);
                        break;
                    }
                }
            }

            @Override
            public void onHidden(FvWidget widget) {

            }
        });

        // The selection has been used to pick the document for this preview, so it is emptied here
        // and does not carry over to the next time the scene is opened.
        mGlobalVariables.selectedDocuments.clear();
    }

    /**
     * Background poll that waits until the shared PDF renderer is usable, then shows the thumbnail
     * book on the UI thread. onPause hides the book, and without this wait it could stay hidden or
     * render before pages can be drawn.
     */
    private Runnable mShowDocumentWhenPdfRendererAvailableRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks the renderer every 100 ms with no time limit; only an interrupt ends the wait
            // early.
            while ( ! mPdfRenderer.isAvailable() ) { // mPdfRendererが使えるようになるまで待つ
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The thread stops without showing the thumbnail, so a paused scene never
                    // makes its book reappear.
                    return; // onPause()でinterrupt()された場合
                }
            }

            // Widget visibility is changed on the UI thread, not on this worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mThumbnail.showImmediately();
                }
            });
        }
    };

    /**
     * Holds the thread from the latest resume, so onPause can interrupt it; it starts as an
     * unstarted thread, so an interrupt before the first resume does nothing.
     */
    private Thread mShowDocumentWhenPdfRendererAvailableThread = new Thread();

    /**
     * Makes a new thread each time because a Java thread cannot be started twice; the runnable
     * object is shared between all of them.
     */
    private void showDocumentLater() {
        // PdfRendererが使えるようになるのを待ってからサムネイルを表示するスレッドを開始する
        mShowDocumentWhenPdfRendererAvailableThread = new Thread(mShowDocumentWhenPdfRendererAvailableRunnable);
        mShowDocumentWhenPdfRendererAvailableThread.start();
    }

    /**
     * On every resume, registers this scene for NFC tags and starts the wait-then-show thread for
     * the thumbnail.
     */
    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);

        // The application-wide NFC handler is created lazily. If creating it still leaves it null,
        // NFC printing is simply not available for this resume.
        NfcDetectionHandler nfcDetectionHandler = ManhattanApplication.getInstance().nfcDetectionHandler;
        if(nfcDetectionHandler == null) {
            ManhattanApplication.getInstance().initNfcDetectionHandler(mMainActivity);
            nfcDetectionHandler = ManhattanApplication.getInstance().nfcDetectionHandler;
        }
        if(nfcDetectionHandler != null) {
            // Makes this scene the receiver of onNfcTagDetected while it holds the handle.
            nfcDetectionHandler.acquireHandle(this, mMainActivity);
        }

        showDocumentLater();
    }

    /**
     * Hides the thumbnail and interrupts the waiting thread, so a stale thread cannot show the
     * book after the scene has left the screen.
     */
    @Override
    public void onPause(boolean byActivity) {
        super.onPause(byActivity);

        mThumbnail.hideImmediately();
        mShowDocumentWhenPdfRendererAvailableThread.interrupt();
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    private final FvFrameLayout mDescriptionFrame = new FvFrameLayout();
    private final FvImageLabel mDescriptionImage = new FvImageLabel();
    private final FvTextLabel mDescriptionLabel = new FvTextLabel();
    private final FvTextLabel mHelpButton = new FvTextLabel();

    private final FvFrameLayout mDocumentInfoFrame = new FvFrameLayout();
    private final FvTextLabel mDocumentInfoTitle = new FvTextLabel();
    private final FvTextLabel mDocumentInfoDocumentName = new FvTextLabel();
    private final FvTextLabel mDocumentInfoDescription = new FvTextLabel();

    private final FvFrameLayout mPrintDestinationFrame = new FvFrameLayout();
    private final FvTextLabel mAlternativeDescriptionLabel = new FvTextLabel();
    private final FvButton mNetworkPrinterButton = new FvButton();
    private final FvButton mQrPrintButton = new FvButton();
    private final FvTextLabel mTotalPageCount = new FvTextLabel();
    private final FvLinearLayout mCopyLayout = new FvLinearLayout();
    private final FvTextLabel mCopyTitle = new FvTextLabel();
    private float mCopyTitleWidth = 0.0f;
    private final FvImageButton mMinusButton = new FvImageButton();
    private final FvTextLabel mCopyCountLabel = new FvTextLabel();
    private final FvImageButton mPlusButton = new FvImageButton();
    private final FvImageButton mOverlapHandwriteButton = new FvImageButton();
    private final FvImageButton mNoOverlapHandwriteButton = new FvImageButton();
    private final FvBook mThumbnail = new FvBook();

    private final FvFrameLayout mNoDocumentLayout = new FvFrameLayout();
    private final FvImageLabel mNoDocumentImage = new FvImageLabel();
    private final FvTextLabel mNoDocumentDescription = new FvTextLabel();
    private final FvTextLabel mDetailButton = new FvTextLabel();

    /**
     * Null after setupUi only when no document was available; in that case only the "no document"
     * panel is ever given a parent.
     */
    private FvDocumentFormat mDocumentFormat = null;
    /**
     * True means handwriting is printed on top of the pages; the two floating buttons switch this
     * flag and rebuild the book to match.
     */
    private boolean mOverlayHandwrite = true;
    /**
     * Copies per selected page, kept in the range 1 to 99 by the plus and minus buttons and by the
     * number picker.
     */
    private int mCopyCount = 1;
    /**
     * Null until the first layout, so the first arrangeUi call always lays the widgets out; after
     * that it changes only when the orientation flips.
     */
    private Boolean mIsPortrate = null;

    private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();

    /**
     * Bundle key read in setupUi and startPrint. When its value equals MODE_36_HOURS, the title
     * text and the analytics source of the print change.
     */
    public static final String BUNDLE_KEY_MODE = "mode";
    public static final String MODE_36_HOURS = "36hours";

    public PrintSingleScene() {
        super();
        setBackGroundColor(0xFF000000);
    }

    public FvDocumentFormat getDocumentFormat() {
        return mDocumentFormat;
    }

    /**
     * Shows the number of sheets that will print: selected pages times copies. For example, 3
     * selected pages and 2 copies show 6 between the prefix and suffix strings.
     */
    private void setTotalPageCount() {
        int numOfSelected = mThumbnail.getSelectedPageIndices().size();

        String totalPageCountString = mMainActivity.getString(R.string.print_page_count_prefix) + (numOfSelected * mCopyCount) + mMainActivity.getString(R.string.print_page_count_suffix);

        mTotalPageCount.setText(totalPageCountString);
        requestRender();
    }

    /**
     * Builds the widget tree once. Widgets only get positions later, in the arrange methods, when
     * arrangeUi runs after a geometry change.
     */
    private void setupUi() {
        Resources res = getResources();
        if(res == null) return;

        // A document chosen in a list takes priority over the one currently open in the viewer.
        if(mGlobalVariables.selectedDocuments.size() > 0) {
            mDocumentFormat = mGlobalVariables.selectedDocuments.iterator().next();
        }

        if (mDocumentFormat == null)
            mDocumentFormat = mGlobalVariables.currentDocument;
        // With no document, only the "no document" panel is built, and the early return below
        // leaves every print widget without a parent.
        if(mDocumentFormat == null) {
            mNoDocumentLayout.setParent(this);

            mNoDocumentImage.setImageFromResource(res, R.drawable.description_online_mode);
            mNoDocumentImage.enableSharingRest(true);
            mNoDocumentLayout.addChild(mNoDocumentImage);

            mNoDocumentDescription.setText(res, R.string.print_no_document_description);
            mNoDocumentDescription.setTextColor(0xFFFFFFFF);
            mNoDocumentDescription.setTextSize(Dimens.TEXT_SIZE_BODY1);
            mNoDocumentDescription.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mNoDocumentLayout.addChild(mNoDocumentDescription);
            
            // The detail link, which opens printer driver settings, is added only while account
            // settings are not done. The empty frame after it takes the remaining space at the end
            // of the layout.
            if (!mSharedPreferences.getAccountSettingsDone()) {
                mDetailButton.setText(res, R.string.detail);
                mDetailButton.setTextColor(0xFF0077FF);
                mDetailButton.setTextSize(Dimens.TEXT_SIZE_BODY1);
                mDetailButton.setTextGravity(FvGravity.RIGHT);
                mDetailButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
                mDetailButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
                mDetailButton.setOnTapListener(this);
                mNoDocumentLayout.addChild(mDetailButton);

                FvFrameLayout frame = new FvFrameLayout();
                frame.enableSharingRest(true);
                mNoDocumentLayout.addChild(frame);
            }

            return;
        }

        // ドキュメント情報（テキスト）設定

        mDescriptionFrame.setBackGroundColor(0xFF333333);
        mDescriptionFrame.setParent(this);

        mDescriptionImage.setImageFromResource(res, R.drawable.description_nfc_print);
        mDescriptionImage.setParent(mDescriptionFrame);

        mDescriptionLabel.setText(res, R.string.print_nfc_description);
        mDescriptionLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mDescriptionLabel.setTextGravity(FvGravity.LEFT);
        mDescriptionLabel.setParent(mDescriptionFrame);

        mHelpButton.setText(res, R.string.print_help_button);
        mHelpButton.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mHelpButton.setTextGravity(FvGravity.LEFT);
        mHelpButton.setTextColor(0xFF0077FF);
        mHelpButton.setTextGravity(FvGravity.RIGHT);
        mHelpButton.setOnTapListener(this);
        mHelpButton.setParent(mDescriptionFrame);

        mDocumentInfoFrame.setBackGroundColor(0xFF333333);
        mDocumentInfoFrame.setParent(this);

        // With no bundle, the mode is treated as an empty string and never matches MODE_36_HOURS;
        // the title then depends on whether a document was selected in a list.
        String currentBundleMode = getBundle() == null ? "" : getBundle().getString(BUNDLE_KEY_MODE, "");

        if (currentBundleMode.equals(MODE_36_HOURS)) {
            mDocumentInfoTitle.setText(res, R.string.print_last_36_hours);
        } else {
            if (mGlobalVariables.selectedDocuments.size() > 0) {
                mDocumentInfoTitle.setText(res, R.string.print_selected_document);
            } else {
                mDocumentInfoTitle.setText(res, R.string.print_viewing_document);
            }
        }

        mDocumentInfoTitle.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mDocumentInfoTitle.setTextGravity(FvGravity.LEFT);
        mDocumentInfoTitle.setParent(mDocumentInfoFrame);

        // タイトルが30文字を超えた場合、末尾を削る
        String targetTitle = mDocumentFormat.getTitle();
        // Titles longer than 30 characters are cut to their first 30. The cut title then picks its
        // size: 22 characters or fewer use the title size, longer ones the body size. For example,
        // a 40-character title becomes 30 characters and uses the body size.
        targetTitle = targetTitle.substring(0, Math.min(targetTitle.length(), 30));

        // 22文字を閾値としてテキストサイズを変更
        float textSize = 22 >= targetTitle.length() ? Dimens.TEXT_SIZE_TITLE : Dimens.TEXT_SIZE_BODY1;

        mDocumentInfoDocumentName.setText(targetTitle);
        mDocumentInfoDocumentName.setTextSize(textSize);
        mDocumentInfoDocumentName.setTextGravity(FvGravity.LEFT);
        mDocumentInfoDocumentName.setParent(mDocumentInfoFrame);

        mDocumentInfoDescription.setText(res, R.string.print_page_selection_description);
        mDocumentInfoDescription.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mDocumentInfoDescription.setTextGravity(FvGravity.LEFT);
        mDocumentInfoDescription.setParent(mDocumentInfoFrame);

        // プリンタ設定ボタン設定

        mNetworkPrinterButton.setText(res, R.string.print_search_printer_button);
        mNetworkPrinterButton.setBackGroundColor(0xFF10218B);
        mNetworkPrinterButton.setEdgeColor(0xFF10218B);
        mNetworkPrinterButton.setEdgeWidth(0);
        mNetworkPrinterButton.setCornerRadius(12.0f);
        mNetworkPrinterButton.setTextColor(0xFFFFFFFF);
        mNetworkPrinterButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mNetworkPrinterButton.setParent(mPrintDestinationFrame);
        mNetworkPrinterButton.setOnTapListener(this);

        mQrPrintButton.setText(res, R.string.print_qr_button);
        mQrPrintButton.setBackGroundColor(0xFF10218B);
        mQrPrintButton.setEdgeColor(0xFF10218B);
        mQrPrintButton.setEdgeWidth(0);
        mQrPrintButton.setCornerRadius(12.0f);
        mQrPrintButton.setTextColor(0xFFFFFFFF);
        mQrPrintButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mQrPrintButton.setParent(mPrintDestinationFrame);
        mQrPrintButton.setOnTapListener(this);

        // 印刷枚数設定

        mTotalPageCount.setTextSize(Dimens.TEXT_SIZE_BODY1);
        mTotalPageCount.setTextColor(0xFFFFFFFF);
        mTotalPageCount.setTextGravity(FvGravity.RIGHT);
        mTotalPageCount.setParent(mDocumentInfoFrame);

        mCopyLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
        mCopyLayout.setParent(mDocumentInfoFrame);

        mCopyTitle.setText(res, R.string.print_copy);
        mCopyTitle.setTextColor(0xFFFFFFFF);
        mCopyTitle.setTextSize(Dimens.TEXT_SIZE_TITLE);
        mCopyTitle.setTextGravity(FvGravity.RIGHT);
        mCopyTitle.setMargin(0.0f, Dimens.MARGIN_DEFAULT);
        mCopyTitle.setStretchType(FvLinearLayout.StretchType.STRETCH_NONE);
        mCopyTitle.enableSharingRest(true);
        // Measures the height again only when the width actually changes, so repeated geometry
        // callbacks at the same width do nothing.
        mCopyTitle.setOnGeometryChangedListener(new FvWidget.OnGeometryChangedListener() {
            @Override
            public void onGeometryChanged(FvWidget widget) {
                float width = widget.getDpSize().width();
                if (width != mCopyTitleWidth) {
                    mCopyTitleWidth = width;
                    mCopyTitle.adjustHeight();
                }
            }
        });
        mCopyLayout.addChild(mCopyTitle);

        mMinusButton.setImageFromResource(res, R.drawable.button_minus);
        mMinusButton.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(36.0f, 36.0f), FvWidget.Anchor.CENTER);
        mMinusButton.setOnTapListener(this);
        mCopyLayout.addChild(mMinusButton);

        // The label starts at the current copy count, which is 1 on a fresh scene.
        mCopyCountLabel.setText("" + mCopyCount);
        mCopyCountLabel.setBackGroundColor(0xFFFFFFFF);
        mCopyCountLabel.setTextColor(0xFF333333);
        mCopyCountLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
        mCopyCountLabel.setTextGravity(FvGravity.CENTER);
        mCopyCountLabel.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(48.0f, 36.0f), FvWidget.Anchor.CENTER);
        mCopyCountLabel.setOnTapListener(this);
        mCopyLayout.addChild(mCopyCountLabel);

        mPlusButton.setImageFromResource(res, R.drawable.button_plus);
        mPlusButton.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(36.0f, 36.0f), FvWidget.Anchor.CENTER);
        mPlusButton.setOnTapListener(this);
        mCopyLayout.addChild(mPlusButton);

        mPrintDestinationFrame.setBackGroundColor(0xFF333333);
        mPrintDestinationFrame.setParent(this);

        mAlternativeDescriptionLabel.setText(res, R.string.print_nfc_alternative_description);
        mAlternativeDescriptionLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mAlternativeDescriptionLabel.setTextGravity(FvGravity.LEFT);
        mAlternativeDescriptionLabel.setParent(mPrintDestinationFrame);

        // サムネイル設定

        mThumbnail.setPageBorderTextures(
                res,
                R.drawable.scan_parapara_shadow_unselected_line,
                R.drawable.scan_parapara_shadow_unselected_line
        );

        // The page edge width in dp given to the default page border.
        final float pageEdgeWidth = 4.0f;
        mThumbnail.setDefaultPageBorderAttributes(
                true,
                pageEdgeWidth,
                true,
                FvPage.BorderType.PAGE_BORDER_ROUND
        );

        // The book is still empty here, so setDocument treats this as the first setup and selects
        // every page.
        setDocument(mThumbnail, mDocumentFormat, true);

        // A valid page index in the global state selects that page and scrolls the book to it, so
        // the preview opens where the viewer was; a negative index skips this step.
        if (mGlobalVariables.currentPageIndex >= 0) {
            mThumbnail.setSelectedPageIndex(mGlobalVariables.currentPageIndex);
            mThumbnail.setGazePositionX(mGlobalVariables.currentPageIndex, false);
        }

        // Must come after the pages are set up, because the total counts the selected pages.
        setTotalPageCount();

        // Kept hidden until the wait thread started in onResume sees the renderer ready and shows
        // it.
        mThumbnail.hideImmediately();
        mThumbnail.setPageLiftUpEnabled(false);
        mThumbnail.setPageHighlightEnabled(false);
        mThumbnail.setPageBackgroundTintColor(0.4f, 0.4f, 0.4f, 1.0f);
        mThumbnail.setPageNumberColor(0xFFBBBBBB);
        mThumbnail.setDrawPageNumberEnabled(true);
        mThumbnail.setOnPageTapListener(this);
        mThumbnail.setParent(this);

        // 追記なし印刷ボタン（追記あり→追記なしの切替えボタン）

        mOverlapHandwriteButton.setImageFromResource(res, R.drawable.fab_overlap_handwrite);
        // Both handwriting buttons start hidden. The visibility listener in onResumeFirst shows
        // the overlap button when the document has handwriting, and the no-overlap button appears
        // only after it is tapped.
        mOverlapHandwriteButton.hideImmediately();
        mOverlapHandwriteButton.setOnTapListener(this);
        mOverlapHandwriteButton.setParent(this);

        // 追記あり印刷ボタン（追記なし→追記ありの切替えボタン）

        mNoOverlapHandwriteButton.setImageFromResource(res, R.drawable.fab_no_overlap_handwrite);
        // This button sits at the same place as the overlap button, so when it is shown it covers
        // that button and gives the reverse switch.
        mNoOverlapHandwriteButton.hideImmediately();
        mNoOverlapHandwriteButton.setOnTapListener(this);
        mNoOverlapHandwriteButton.setParent(this);
    }

    /**
     * Rebuilds the book's pages for the document with or without handwriting and keeps the page
     * selection. The empty check and the saved selected indices must be taken before clear, which
     * throws both away.
     */
    private void setDocument(FvBook book, FvDocumentFormat documentFormat, boolean overlayHandwrite) {
        boolean inInitialSetup = book.isEmpty();
        List<Integer> indices = book.getSelectedPageIndices();

        book.clear();

        BookSetUpper.setupWithPhysicalProperties(book, documentFormat, overlayHandwrite, mPdfRenderer, getResources());

        // On the first build, every page of the thumbnail book is selected. On a rebuild, the same
        // indices as before are selected again; this works because switching handwriting on or off
        // keeps the page count.
        if (inInitialSetup) {
            // はじめてドキュメントが選択されたとき、全てのページを選択済みとする
            for (int i = 0; i < mThumbnail.getPageCount(); ++i) {
                FvPage page = mThumbnail.getPage(i);
                page.setSelected(true);
            }
        }
        else {
            // 追記あり／追記なしが切り替えられた場合、既に選択されていたページを選択済みとする
            for (Integer i : indices) {
                FvPage page = mThumbnail.getPage(i);
                page.setSelected(true);
            }
        }
    }

    /**
     * Places the top panel, with the NFC instruction and help link, across the full width in
     * portrait or the left half in landscape, less one margin on each side.
     */
    private void arrangeDescriptionFrame() {
        float widgetWidth = widthIn(FvWidget.Unit.UNIT_DP);

        float infoWidth = widgetWidth;
        if (! mIsPortrate) {
            infoWidth = widgetWidth / 2.0f;
        }
        infoWidth -= Dimens.MARGIN_DEFAULT * 2.0f; // 左右Dimens.MARGIN_DEFAULTずつ余白を取る

        // Text and image share the row after three margins: the label gets 67% of what is left and
        // the image 33%. For example, if infoWidth were 300 and the margin 8, the label width is
        // (300 - 24) * 0.67 ≈ 185 dp.
        mDescriptionLabel.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT), new FvDpSize((infoWidth - Dimens.MARGIN_DEFAULT * 3.0f) * 0.66999996f, 0.0f), FvWidget.Anchor.TOP_RIGHT);
        mDescriptionLabel.adjustHeight();
        float currentY = Dimens.MARGIN_DEFAULT + (float) mDescriptionLabel.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

        mHelpButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, currentY), new FvDpSize(0.0f, 0.0f), FvWidget.Anchor.TOP_RIGHT);
        mHelpButton.adjustSize();
        currentY += (float) mHelpButton.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

        // The panel is at least 80 dp tall even when the text is short, so the image keeps a
        // usable height.
        if (currentY < 80) {
            currentY = 80;
        }

        // The image height is the panel height less a margin above and below, so it can be set
        // only after the final height is known.
        mDescriptionImage.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT), new FvDpSize((infoWidth - Dimens.MARGIN_DEFAULT * 3.0f) * 0.33f, currentY - Dimens.MARGIN_DEFAULT * 2.0f), FvWidget.Anchor.LEFT);

        mDescriptionFrame.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT), new FvDpSize(infoWidth, currentY), FvWidget.Anchor.TOP_LEFT);
    }

    /**
     * Lays out the document info panel and the print destination panel. In portrait they sit side
     * by side below the description, each (width - 3 margins) / 2 wide. In landscape they are
     * stacked in the right half, each (width - 2 margins) / 2 wide.
     */
    private void arrangeDocumentInfoAndPrintSettings() {
        float widgetWidth = widthIn(FvWidget.Unit.UNIT_DP);
        float infoWidth = widgetWidth;

        if (mIsPortrate) {
            // 縦持ちのとき
            infoWidth -= Dimens.MARGIN_DEFAULT * 3; // 左右と中央にDimens.MARGIN_DEFAULTずつ余白を取る
        }
        else {
            // 横持ちのとき
            infoWidth -= Dimens.MARGIN_DEFAULT * 2.0f; // 左右Dimens.MARGIN_DEFAULTずつ余白を取る
        }
        infoWidth /= 2.0f;

        // ドキュメント情報

        float currentY = Dimens.MARGIN_DEFAULT;
        mDocumentInfoTitle.setGeometry(new FvDpPoint(0.0f, Dimens.MARGIN_DEFAULT), new FvDpSize(infoWidth, 0.0f), FvWidget.Anchor.TOP);
        mDocumentInfoTitle.setMargin(Dimens.MARGIN_DEFAULT, 0.0f);
        mDocumentInfoTitle.adjustHeight();
        currentY += (float) mDocumentInfoTitle.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
        mDocumentInfoDocumentName.setGeometry(new FvDpPoint(0.0f, currentY), new FvDpSize(infoWidth, 0.0f), FvWidget.Anchor.TOP);
        mDocumentInfoDocumentName.setMargin(Dimens.MARGIN_DEFAULT, 0.0f);
        mDocumentInfoDocumentName.adjustHeight();
        currentY += (float) mDocumentInfoDocumentName.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
        mDocumentInfoDescription.setGeometry(new FvDpPoint(0.0f, currentY), new FvDpSize(infoWidth, 0.0f), FvWidget.Anchor.TOP);
        mDocumentInfoDescription.setMargin(Dimens.MARGIN_DEFAULT, 0.0f);
        mDocumentInfoDescription.adjustHeight();
        currentY += (float) mDocumentInfoDescription.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

        // In portrait, the page total gets its own line above the copy row. In landscape, it
        // shares a line with the copy row.
        if (mIsPortrate) {
            // 縦持ちのとき
            mTotalPageCount.setTextGravity(FvGravity.RIGHT);
            mTotalPageCount.setMargin(Dimens.MARGIN_DEFAULT, 0.0f);
            mTotalPageCount.setGeometry(new FvDpPoint(0.0f, currentY), new FvDpSize(infoWidth, 0.0f), FvWidget.Anchor.TOP_RIGHT);
            mTotalPageCount.adjustHeight();
            currentY += (float) mTotalPageCount.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

            mCopyTitle.adjustSize();
            mCopyLayout.setGeometry(new FvDpPoint(0.0f, currentY), new FvDpSize(infoWidth, mCopyTitle.heightIn(FvWidget.Unit.UNIT_DP)), FvWidget.Anchor.TOP);

        } else {
            // 横持ちのとき
            String expected = mTotalPageCount.getText();
            // Sizes the label using a five-digit sample count, then puts the real text back. The
            // label keeps a width that fits any total up to 99 copies times a large page count.
            mTotalPageCount.setText(mMainActivity.getString(R.string.print_page_count_prefix) + "99999" + mMainActivity.getString(R.string.print_page_count_suffix));
            mTotalPageCount.setTextGravity(FvGravity.LEFT);
            mTotalPageCount.setMargin(Dimens.MARGIN_DEFAULT, 0.0f);
            mTotalPageCount.setGeometry(new FvDpPoint(0.0f, currentY + Dimens.MARGIN_DEFAULT), new FvDpSize(infoWidth / 2.0f, 0.0f), FvWidget.Anchor.TOP_LEFT);
            mTotalPageCount.adjustSize();
            mTotalPageCount.setText(expected);

            mCopyTitle.adjustSize();
            mCopyLayout.setGeometry(new FvDpPoint(0.0f, currentY), new FvDpSize(infoWidth, mCopyTitle.heightIn(FvWidget.Unit.UNIT_DP)), FvWidget.Anchor.TOP_RIGHT);
        }
        // The copy row ends the info panel; this height is used to size the frames below.
        float documentInfoHeight = currentY + (float) mCopyLayout.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

        // プリンタ設定

        currentY = Dimens.MARGIN_DEFAULT;
        mAlternativeDescriptionLabel.setGeometry(new FvDpPoint(0.0f, Dimens.MARGIN_DEFAULT), new FvDpSize(infoWidth, 0.0f), FvWidget.Anchor.TOP);
        mAlternativeDescriptionLabel.setMargin(Dimens.MARGIN_DEFAULT, 0.0f);
        mAlternativeDescriptionLabel.adjustHeight();
        currentY += (float) mAlternativeDescriptionLabel.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

        // In portrait, the two printer buttons are stacked full width. In landscape, they sit side
        // by side at half width each, and the row height is the taller of the two.
        if (mIsPortrate) {
            // 縦持ちのとき
            mNetworkPrinterButton.setGeometry(new FvDpPoint(0.0f, currentY), new FvDpSize(infoWidth - Dimens.MARGIN_DEFAULT * 2.0f, 0.0f), FvWidget.Anchor.TOP);
            mNetworkPrinterButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mNetworkPrinterButton.adjustHeight();
            currentY += (float) mNetworkPrinterButton.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
            mQrPrintButton.setGeometry(new FvDpPoint(0.0f, currentY), new FvDpSize(infoWidth - Dimens.MARGIN_DEFAULT * 2.0f, 0.0f), FvWidget.Anchor.TOP);
            mQrPrintButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mQrPrintButton.adjustHeight();
            currentY += (float) mQrPrintButton.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
        } else {
            // 横持ちのとき
            mNetworkPrinterButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, currentY), new FvDpSize(infoWidth / 2 - Dimens.MARGIN_DEFAULT * 2.0f, 0.0f), FvWidget.Anchor.TOP_LEFT);
            mNetworkPrinterButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mNetworkPrinterButton.adjustHeight();
            mQrPrintButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT + infoWidth / 2.0f, currentY), new FvDpSize(infoWidth / 2 - Dimens.MARGIN_DEFAULT * 2.0f, 0.0f), FvWidget.Anchor.TOP_LEFT);
            mQrPrintButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mQrPrintButton.adjustHeight();
            currentY += Math.max(mQrPrintButton.heightIn(FvWidget.Unit.UNIT_DP), mNetworkPrinterButton.heightIn(FvWidget.Unit.UNIT_DP)) + Dimens.MARGIN_DEFAULT;
        }

        // 縦持ちのときは説明の下に左右に並べ、横持ちのときは右半分に縦に並べる
        float x = mIsPortrate ? Dimens.MARGIN_DEFAULT : widgetWidth / 2.0f;
        // In portrait, both panels start below the description frame. In landscape, they start at
        // the top of the right half, and the destination panel goes under the info panel.
        float y = mIsPortrate ? (float) mDescriptionFrame.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT * 2.0f : Dimens.MARGIN_DEFAULT;
        float width = infoWidth;

        // In portrait, both frames use the larger of the two content heights so they line up; the
        // TOP_RIGHT anchor puts the destination frame on the opposite side from the info frame.
        if(mIsPortrate) {
            mDocumentInfoFrame.setGeometry(new FvDpPoint(x, y), new FvDpSize(width, Math.max(documentInfoHeight, currentY)), FvWidget.Anchor.TOP_LEFT);
        }
        else {
            mDocumentInfoFrame.setGeometry(new FvDpPoint(x, y), new FvDpSize(width, documentInfoHeight), FvWidget.Anchor.TOP_LEFT);
            y += (float) mDocumentInfoFrame.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
        }

        if(mIsPortrate) {
            mPrintDestinationFrame.setGeometry(new FvDpPoint(x, y), new FvDpSize(width, Math.max(documentInfoHeight, currentY)), FvWidget.Anchor.TOP_RIGHT);
        }
        else {
            mPrintDestinationFrame.setGeometry(new FvDpPoint(x, y), new FvDpSize(width, currentY), FvWidget.Anchor.TOP_LEFT);
        }
    }

    /**
     * Sizes the page preview from the space the panels leave and places the two handwriting
     * buttons. This depends on the heights of the description and destination frames set by the
     * earlier arrange steps, so it must run after them.
     */
    private void arrangeThumbnail() {
        boolean tabFabsVisible = mMainActivity.getFloatingWidget().getTabFabsVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN;

        float infoWidth = widthIn(FvWidget.Unit.UNIT_DP);

        if (!mIsPortrate) {
            infoWidth = infoWidth / 2.0f;
        }

        // In portrait, the space is the scene height less both panels and four margins. In
        // landscape, the destination panel is in the other half, so only the description is
        // subtracted.
        float thumbnailMaxHeight = heightIn(FvWidget.Unit.UNIT_DP) - (float) mDescriptionFrame.heightIn(FvWidget.Unit.UNIT_DP) - (float) mPrintDestinationFrame.heightIn(FvWidget.Unit.UNIT_DP) - Dimens.MARGIN_DEFAULT * 4.0f;

        if (! mIsPortrate) { // 横持ちのとき
            thumbnailMaxHeight = heightIn(FvWidget.Unit.UNIT_DP) - (float) mDescriptionFrame.heightIn(FvWidget.Unit.UNIT_DP)  - Dimens.MARGIN_DEFAULT * 4.0f;
        }

        // In portrait, the visible tab floating buttons take another 56 dp from the bottom.
        if (mIsPortrate && tabFabsVisible) { // 縦持ちでタブのFABが表示されているとき
            thumbnailMaxHeight -= 56;

        }

        float thumbnailHeightRatio = 0.8f;
        float thumbnailWidth = infoWidth;
        float thumbnailWidthRatio = 0.5f;

        // The preview takes 80% of the space but is never taller than half its width. For example,
        // a 500 dp space and a 360 dp width give min(400, 180) = 180 dp.
        float thumbnailHeight = thumbnailMaxHeight * thumbnailHeightRatio;

        if (thumbnailHeight > thumbnailWidth * thumbnailWidthRatio) {
            thumbnailHeight = thumbnailWidth * thumbnailWidthRatio;
        }

        // In landscape, the offset is 15% of the space, and the height is then cut by 20% of the
        // space. In portrait, the preview is centred instead: (500 - 180) / 2 = 160 dp with the
        // numbers above.
        float thumbnailOffsetY = thumbnailMaxHeight * 15.0f / 100;
        if (!mIsPortrate) {
            thumbnailHeight = thumbnailHeight - 20.0f * thumbnailMaxHeight / 100; // 横持ちのときは縮小する
        }

        float thumbnailBottomMargin = Dimens.MARGIN_DEFAULT;

        if (mIsPortrate) { // 縦持ちのとき
            thumbnailOffsetY = (thumbnailMaxHeight - thumbnailHeight) / 2.0f;
        }

        if (mIsPortrate && tabFabsVisible) {
            thumbnailBottomMargin += 56;
        }
        float offsetY = thumbnailBottomMargin + thumbnailOffsetY;

        // The bottom anchor means offsetY is measured up from the bottom edge; that is why the 56
        // dp for the tab buttons is added to the bottom margin.
        mThumbnail.setGeometry(new FvDpPoint(0.0f, offsetY), new FvDpSize(infoWidth - Dimens.MARGIN_DEFAULT * 2.0f, thumbnailHeight), mIsPortrate ? FvWidget.Anchor.BOTTOM : FvWidget.Anchor.BOTTOM_LEFT);

        float marginForFab = 8.0f;

        float x = mIsPortrate ? marginForFab : marginForFab + infoWidth;
        // The 56 dp handwriting buttons are tucked 8 dp inside the bottom of the destination panel
        // in portrait, or of the description panel in landscape.
        float y = (mIsPortrate ? mPrintDestinationFrame.dpBottomLeft().y() : mDescriptionFrame.dpBottomLeft().y()) - 56.0f - marginForFab;

        // Both buttons share one position and size; only the one currently shown is seen.
        mOverlapHandwriteButton.setGeometry(new FvDpPoint(x, y), new FvDpSize(56.0f, 56.0f), FvWidget.Anchor.BOTTOM_RIGHT);
        mNoOverlapHandwriteButton.setGeometry(new FvDpPoint(x, y), new FvDpSize(56.0f, 56.0f), FvWidget.Anchor.BOTTOM_RIGHT);
    }

    // No Document
    private void arrangeNoDocument() {
        // The "no document" panel uses the full width in portrait, or half the width in landscape.
        float widgetWidth = mIsPortrate ? widthIn(FvWidget.Unit.UNIT_DP) : widthIn(FvWidget.Unit.UNIT_DP) / 2.0f;

        float widgetHeight = heightIn(FvWidget.Unit.UNIT_DP);

        mNoDocumentLayout.setGeometry(new FvDpPoint(0, 0), getDpSize(), FvWidget.Anchor.TOP_LEFT);
        mNoDocumentDescription.setGeometry(new FvDpPoint(mIsPortrate ? Dimens.MARGIN_DEFAULT: Dimens.MARGIN_DEFAULT * 2 + widgetWidth, Dimens.MARGIN_DEFAULT),
                new FvDpSize(widgetWidth - Dimens.MARGIN_DEFAULT * 2, widgetHeight - 56), FvWidget.Anchor.TOP_LEFT);
        mNoDocumentDescription.setGeometry(new FvDpPoint(0.0f, Dimens.MARGIN_DEFAULT),
                new FvDpSize(widgetWidth - Dimens.MARGIN_DEFAULT * 2, 0), FvWidget.Anchor.TOP_LEFT);
        mNoDocumentDescription.adjustHeight();

        mDetailButton.adjustSize();
        // The image height is the smaller of the available width and the height left under the
        // text and link, less two margins, so the image fits both ways.
        float offset = Math.min(widgetWidth - Dimens.MARGIN_DEFAULT * 2,
                widgetHeight - mNoDocumentDescription.heightIn(FvWidget.Unit.UNIT_DP) - mDetailButton.heightIn(FvWidget.Unit.UNIT_DP)) - Dimens.MARGIN_DEFAULT * 2;
        mNoDocumentImage.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT),
                new FvDpSize(widgetWidth - Dimens.MARGIN_DEFAULT * 2, offset), FvWidget.Anchor.TOP_LEFT);
        // Now that the image height is known, the description goes under the image in portrait, or
        // beside it in the right half in landscape; the detail link is placed two margins below
        // the description.
        mNoDocumentDescription.setGeometry(new FvDpPoint(
                mIsPortrate ? Dimens.MARGIN_DEFAULT : widgetWidth + Dimens.MARGIN_DEFAULT * 2,mIsPortrate ? mNoDocumentImage.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT * 2 : Dimens.MARGIN_DEFAULT),
                mNoDocumentDescription.getDpSize(), FvWidget.Anchor.TOP_LEFT);
        mDetailButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, mNoDocumentDescription.getDpOffset().y()
                        + mNoDocumentDescription.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT * 2),
                mDetailButton.getDpSize(), FvWidget.Anchor.TOP_RIGHT);
    }

    /**
     * Lays everything out again, but only when the orientation differs from the last layout, or on
     * the first call. A zero-by-zero size is ignored because the scene has not been measured yet.
     */
    private void arrangeUi() {
        FvFcSize size = getFcSize();

        if (size.height() == 0 && size.width() == 0) {
            return;
        }

        // The orientation is decided from the height reported by getFcSize: at least 1 counts as
        // portrait, anything below as landscape. If it matches the stored orientation, the method
        // returns without any layout.
        if (size.height() >= 1) {
            if(mIsPortrate != null && mIsPortrate == true) return;
            mIsPortrate = true;
        }
        else if (size.height() < 1) {
            if(mIsPortrate != null && mIsPortrate == false) return;
            mIsPortrate = false;
        }
        else return;

        // The order matters: the later steps read frame heights set by the earlier ones. All four
        // run whether or not a document was found.
        arrangeDescriptionFrame();
        arrangeDocumentInfoAndPrintSettings();
        arrangeThumbnail();
        arrangeNoDocument();
    }

    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();

        // Layout before the first resume is skipped, because setupUi runs in onResumeFirst and the
        // widgets do not exist until then.
        if(! isResumed()) return;

        arrangeUi();
    }

    /**
     * Sends the selected pages to the given printer and then logs analytics. Pages that are not
     * selected, or whose texture has no document source, are left out.
     */
    private void startPrint(EpsonPrinter printer) {
        List<Pair<FvDocumentFormat, Integer>> singleSelectedPages = new LinkedList<>();

        for (int i = 0; i < mThumbnail.getPageCount(); ++i) {
            FvPage page = mThumbnail.getPage(i);

            if (page == null || ! page.isSelected() || ! (page.getTextureSource() instanceof FvDocumentSource)) {
                continue;
            }

            FvDocumentFormat documentFormat = ((FvDocumentSource)page.getTextureSource()).getDocumentFormat();

            singleSelectedPages.add(new Pair<>(documentFormat, i));
        }

        List<Pair<FvDocumentFormat, Integer>> copiedPages = new LinkedList<>();

        // The whole selection is repeated once per copy, so the copies come out as collated sets.
        // For example, pages [0, 2] with 2 copies give [0, 2, 0, 2].
        for (int i = 0; i < mCopyCount; ++i) {
            copiedPages.addAll(singleSelectedPages);
        }

        // A job is started only when at least one page qualified. The analytics below are logged
        // even when no job was started.
        if (! singleSelectedPages.isEmpty()) {
            String title = mDocumentFormat.getTitle();

            title = title.substring(0, Math.min(title.length(), 30));

            PrintJob printJob = new PrintJob(printer, title, copiedPages, mOverlayHandwrite);

            PrintForegroundService.print(mMainActivity, printJob);
        }
        // The document id is compared with the current time in seconds. A difference of at most
        // 300 logs the 5-minute event, and at most 129600 (36 hours) logs the 36-hour event, so a
        // recent document logs both.
        long uid = mDocumentFormat.getDocumentId();
        long now = System.currentTimeMillis() / 1000;
        long delta = now - uid;
        if (delta <= 5 * 60) {
            MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In5Minutes);
        }
        if (delta <= 36 * 60 * 60) {
            MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In36Hours);
        }
        // The print source is tagged as the 36-hour preview when the scene was opened in that
        // mode; otherwise it is the normal preview.
        MyFirebaseAnalytics.StringParameter printedVia = MyFirebaseAnalytics.StringParameter.PrintedVia_PrintPreview;
        String bundleMode = getBundle() == null ? "" : getBundle().getString(BUNDLE_KEY_MODE, "");
        if (bundleMode.equals(MODE_36_HOURS)) {
            printedVia = MyFirebaseAnalytics.StringParameter.PrintedVia_PrintPreview36hours;
        }
        MyFirebaseAnalytics.logPrintEvent(mCopyCount, 1, mThumbnail.getPageCount(), singleSelectedPages.size(), printedVia, mOverlayHandwrite);
    }

    /**
     * One tap handler for every control in the scene; it always returns true, so taps stop here.
     */
    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {
        if (widget == mNetworkPrinterButton) {
            SearchingPrinterDialogBuilder builder = new SearchingPrinterDialogBuilder(getActivity(), R.style.DialogTheme);

            builder.setOnPrinterSelectedListener(new SearchingPrinterDialogBuilder.OnPrinterSelectedListener() {
                @Override
                public void onPrinterSelected(EpsonPrinter printer) {
                    startPrint(printer);
                    MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_PrinterSpecifiedBy, MyFirebaseAnalytics.StringParameterKey.Text, MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_search);
                }
            });

            builder.show();
        } else if (widget == mHelpButton) {
            Uri helpUri = Uri.parse("https://www.help-site.example/doc/ja-jp/help_print.html");
            Intent helpIntent = new Intent(Intent.ACTION_VIEW, helpUri);
            mMainActivity.startActivity(helpIntent);
        } else if (widget == mMinusButton) {
            // The copy count cannot go below 1 or above 99. The label and the sheet total are
            // updated after each change.
            mCopyCount = Math.max(1, mCopyCount - 1);
            mCopyCountLabel.setText("" + mCopyCount);

            setTotalPageCount();
        } else if (widget == mPlusButton) {
            mCopyCount = Math.min(99, mCopyCount + 1);
            mCopyCountLabel.setText("" + mCopyCount);

            setTotalPageCount();
        } else if (widget == mCopyCountLabel) {
            // The picker allows the same 1 to 99 range as the buttons. The count changes only when
            // OK is pressed; dismissing the dialog keeps the old value.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View view = inflater.inflate(R.layout.dialog_num_picker, null);
            final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);

            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(99);
            numberPicker.setValue(mCopyCount);
            numberPicker.setWrapSelectorWheel(false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            alertDialogBuilder.setView(view);
            alertDialogBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCopyCount = numberPicker.getValue();
                            mCopyCountLabel.setText("" + mCopyCount);
                            setTotalPageCount();
                        }
                    });

            alertDialogBuilder.show();
        } else if (widget == mOverlapHandwriteButton) {
            // Switches to printing without handwriting: the pages are rebuilt without it, and the
            // reverse button fades in on top of this one.
            mOverlayHandwrite = false;
            setDocument(mThumbnail, mDocumentFormat, false);
            mNoOverlapHandwriteButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);
        } else if (widget == mNoOverlapHandwriteButton) {
            mOverlayHandwrite = true;
            setDocument(mThumbnail, mDocumentFormat, true);
            mNoOverlapHandwriteButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
        } else if (widget == mQrPrintButton) {
            // The QR listener must be in place before the scan starts, because the activity passes
            // the scan result to it. A result that does not give a printer is ignored.
            mMainActivity.setOnQrReadListener(new MainActivity.OnQrReadListener() {
                @Override
                public void onQrRead(String result) {
                    EpsonPrinter printer = EpsonPrinter.createPrinter(result);

                    if (printer != null) {
                        startPrint(printer);

                        MyFirebaseAnalytics.StringParameter printerSpecifiedBy = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_NFC_ip_address;
                        // The printer-source event is logged only when the printer has an IP
                        // address or a MAC address; with neither, the code returns after printing
                        // without logging it.
                        if (!printer.ipAddress.isEmpty()) {
                            printerSpecifiedBy = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_QR_ip_address;
                        } else if (!printer.macAddress.isEmpty()) {
                            printerSpecifiedBy = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_QR_serial_number;
                        } else {
                            return;
                        }
                        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_PrinterSpecifiedBy, MyFirebaseAnalytics.StringParameterKey.Text, printerSpecifiedBy);
                    }
                }
            });

            // Starts the QR scanner with request code 2, no beep and the orientation not locked.
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            integrator.setBeepEnabled(false).setOrientationLocked(false).setRequestCode(2).setPrompt(mMainActivity.getString(R.string.print_scan_qr_message)).initiateScan();
        } else if (widget == mDetailButton){
            Intent intent = new Intent(mMainActivity, PrinterDriverSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            mMainActivity.startActivity(intent);
        }

        return true;
    }

    /**
     * Page selection rules. When every page is selected, a tap selects only the tapped page.
     * Otherwise the tapped page is toggled, and if that leaves nothing selected, every page is
     * selected again. For example, with 4 pages all selected, tapping page 2 leaves only page 2;
     * tapping it again clears it, so all 4 are selected again.
     */
    @Override
    public void onPageTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent motionEvent) {
        boolean allSelected = true;

        for (int i = 0; i < book.getPageCount(); ++i) {
            if (! book.getPage(i).isSelected()) {
                allSelected = false;

                break;
            }
        }

        if (allSelected) {
            for (int i = 0; i < book.getPageCount(); ++i) {
                if (i != pageIndex) {
                    book.getPage(i).setSelected(false);
                }
            }

            setTotalPageCount();

            return;
        }

        page.setSelected(! page.isSelected());

        boolean allNotSelected = true;

        for (int i = 0; i < book.getPageCount(); ++i) {
            if (book.getPage(i).isSelected()) {
                allNotSelected = false;

                break;
            }
        }

        if (allNotSelected) {
            for (int i = 0; i < book.getPageCount(); ++i) {
                book.getPage(i).setSelected(true);
            }
        }

        setTotalPageCount();
    }

    /**
     * Reacts to the back key only when it is released, not when it is pressed. Both handwriting
     * buttons are zoomed out before the default back handling runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // The tab button focus follows the scene that back returns to, except a document
                // view scene.
                FvScene scene = mMainActivity.getFvSurfaceView().getLastScene();
                if (scene != null) {
                    if (!(scene instanceof DocumentViewScene)) {
                        mMainActivity.getFloatingWidget().updateTabFabFocus(scene.getClass());
                    }
                }

                // Both hides zoom around the centre of the overlap button, which is the same point
                // for both, since the two buttons share one position.
                mOverlapHandwriteButton.hide(FvWidget.TransitionAnimationType.ZOOM_OUT,
                        new FvDpPoint(mOverlapHandwriteButton.widthIn(FvWidget.Unit.UNIT_DP) / 2, mOverlapHandwriteButton.heightIn(FvWidget.Unit.UNIT_DP) / 2), 75);
                mNoOverlapHandwriteButton.hide(FvWidget.TransitionAnimationType.ZOOM_OUT,
                        new FvDpPoint(mOverlapHandwriteButton.widthIn(FvWidget.Unit.UNIT_DP) / 2, mOverlapHandwriteButton.heightIn(FvWidget.Unit.UNIT_DP) / 2), 75);

                return super.dispatchKeyEvent(keyEvent);

        } else {
            return super.dispatchKeyEvent(keyEvent);
        }
    }

    /**
     * Called through the NFC handle acquired in onResume. The tag id string is turned into a
     * printer, and printing starts at once; when no printer results, nothing happens.
     */
    @Override
    public void onNfcTagDetected(String nfcTagIdString) {
        EpsonPrinter printer = EpsonPrinter.createPrinter(nfcTagIdString);

        if (printer != null) {
            startPrint(printer);
        }
    }
}
