/*
 * Shows the user's local documents as books on a shelf and drives everything done from that list:
 * opening, multi-selection with a footer menu, printing, favoriting, deleting, renaming,
 * searching, sorting and creating new documents. DocumentFormatAdapter turns each FvDocumentFormat
 * from LocalFiles into a book rack, and PersistentHintAdapter fills a second shelf with hint rows
 * when the list is empty. onResumeFirst builds the widgets through setupUi; onResume restores
 * shelf scale, position and the last opened book from GlobalVariables, and onPause and
 * onSceneTransit write them back. Floating buttons expand and collapse on worker threads that post
 * each step to the UI thread with a short stagger.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvLinearLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.widgets.FvBookRack;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvListAdapter;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvShelf;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.Favorite;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;
import com.epson.pocketdocument.activities.campaign.CampaignTopActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.utilities.BookRackCreator;
import com.epson.pocketdocument.utilities.BookSetUpper;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.utilities.Tools;
import com.epson.pocketdocument.widgets.DocumentListFooterMenu;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Scene that lists local documents; it receives footer-menu button taps, widget taps for its
 * floating buttons and search bar, and NFC tag detections, routed to this instance by the listener
 * registrations in setupUi, setupNewFabs, onLongPress and onResume.
 */
public class DocumentListScene extends FvScene implements
        DocumentListFooterMenu.OnButtonTapListener,
        FvWidget.OnTapListener,
        NfcDetectionHandler.OnNfcTagDetectedListener {

    /**
     * Edge width handed to setEdgeWidth for each of the six new-document labels in
     * setupNewFabLabelProperties.
     */
    private static final int FAB_TEXT_LABEL_EDGE_WIDTH = 1;

    /**
     * Host activity; onResumeFirst overwrites the constructor's value with the attached activity
     * when that activity is a MainActivity, and takes GlobalVariables and MySharedPreferences from
     * it at the same time.
     */
    private MainActivity mMainActivity;
    private MySharedPreferences mSharedPreferences;

    /**
     * Second shelf that shows the rows built by PersistentHintAdapter; it is shown when the
     * document list is empty, and the no-hit label takes its place when a search leaves the list
     * empty.
     */
    private final FvShelf mPersistentHintShelf;
    /**
     * Hint image placed on the left third of the scene in landscape; it is hidden whenever the
     * scene height is at least 1 in FC units, where arrangeUi puts the image inside the hint shelf
     * instead.
     */
    private final FvImageLabel mPersistentHintHorizontalImage;
    /**
     * Label saying that the current search word matched nothing; updateDocumentFormatAdapter fills
     * it with the search word and shows it only when a search leaves the list empty.
     */
    private final FvTextLabel mNoSearchHitDescription;

    /**
     * Main shelf whose children are FvBookRack widgets produced by DocumentFormatAdapter; the code
     * takes the first book of each rack as that document's book.
     */
    private final FvShelf mShelf;
    /**
     * Selection footer; non-null from the long press that creates it until hideFooterMenu, and
     * dispatchKeyEvent uses that to decide whether the back key should clear a selection.
     */
    private DocumentListFooterMenu mFooterMenu;

    /**
     * Bar shown during a search, holding the search icon, the current search word and a close
     * button between two spacers; setupUi lays it out horizontally.
     */
    private final FvLinearLayout mSearchBar;
    private final FvImageButton mSearchIcon;
    private final FvTextLabel mSearchTextLabel;
    private final FvImageButton mCloseSearchButton;
    /**
     * Current title filter; empty means no search, and that emptiness decides whether the
     * new-document button and the tab buttons are shown on resume and after the delayed button
     * display.
     */
    private String mSearchWord;

    /**
     * Main new-document button; tapping it toggles the six button-and-label pairs below, and it is
     * rotated 45 degrees while they are expanded.
     */
    private final FvImageButton mNewButton;
    private final FvImageButton mNewBlankButton;
    private final FvButton mNewBlankLabel;
    private final FvImageButton mNewFileButton;
    private final FvButton mNewFileLabel;
    private final FvImageButton mNewPhotoButton;
    private final FvButton mNewPhotoLabel;
    private final FvImageButton mNewCameraButton;
    private final FvButton mNewCameraLabel;
    private final FvImageButton mNewScannerButton;
    private final FvButton mNewScannerLabel;
    private final FvImageButton mNewPcButton;
    private final FvButton mNewPcLabel;

    /**
     * Four sort buttons; the one stored in mCurrentSortButton stays visible at the top right, and
     * the other three fan out beside it when it is tapped.
     */
    private final FvImageButton mSortAlphabeticalAscentButton;
    private final FvImageButton mSortAlphabeticalDescentButton;
    private final FvImageButton mSortTimeAscentButton;
    private final FvImageButton mSortTimeDescentButton;
    /**
     * Button of the active sort order; updateDocumentFormatAdapter compares against it by identity
     * to pick the sort, so it must point at one of the four sort buttons or no sort is applied.
     */
    private FvImageButton mCurrentSortButton;

    /**
     * Shared PDF renderer; books are built with it, and the shelf is shown only once isAvailable
     * returns true, through the polling thread started by showMShelfLater.
     */
    private final MyPdfRenderer mPdfRenderer;

    /**
     * State shared with other scenes: the opened document and page, the selected documents, the
     * sort order, and the shelf scale and position that survive leaving this scene.
     */
    private GlobalVariables mGlobalVariables;

    /**
     * True while the three other sort buttons are fanned out; expandSortFabs and collapseSortFabs
     * return early when it already has the value they would set.
     */
    private boolean mSortFabsExpanded;
    /**
     * True while the six new-document options are shown; the back key folds them away before
     * handling anything else.
     */
    private boolean mNewFabsExpanded;
    /**
     * True from filterTitle until unfilterTitle; the back key uses it to close the search bar and
     * drop the filter.
     */
    private boolean mFilterTitleEnabled;

    /**
     * True while books are being picked for the footer actions; taps then toggle selection instead
     * of opening a document, and an NFC tag prints the selection.
     */
    private boolean mIsInSelectionMode;

    /**
     * Selected documents, keyed by FvDocumentFormat equality; the same set object is handed to
     * GlobalVariables.selectedDocuments, so later changes here are visible through that field as
     * well.
     */
    private Set<FvDocumentFormat> mSelectedBooks;
    /**
     * Document the user tapped to open; copied into GlobalVariables.currentDocument just before
     * DocumentViewScene starts.
     */
    private FvDocumentFormat mCurrentDocument;

    /**
     * Last dialog opened from this scene; onResume dismisses it so a dialog from before the pause
     * does not stay on screen.
     */
    private AlertDialog shouldBeDismissedAlertDialogOnResume;

    /**
     * Waits in 100 ms steps until the PDF renderer is available, then shows the shelf on the UI
     * thread; an interrupt during the wait ends it without showing anything.
     */
    private Runnable mShowMShelfWhenPdfRendererAvailableRunnable;

    /**
     * The threads are kept so a later request can interrupt the one still running; each starts as
     * an unstarted Thread so interrupt() can be called before any real thread has run.
     */
    private Thread mShowMShelfWhenPdfRendererAvailableThread;
    private Thread mSortFabsStaggerThread;
    private Thread mNewFabStaggerThread;
    private Thread mShowFabDelayThread;

    /**
     * Adapter for the main shelf; the whole adapter is replaced when the list is rebuilt or
     * filtered, and the new one is installed through
     * updateDocumentFormatAdapter(DocumentFormatAdapter).
     */
    private DocumentFormatAdapter mDocumentFormatAdapter;
    /**
     * Adapter for the hint shelf; arrangeUi creates a fresh one on each layout pass because the
     * rows depend on orientation, account state and campaign state.
     */
    private PersistentHintAdapter mPersistentHintAdapter;

    /**
     * Creates every widget up front but attaches none; setupUi and setupNewFabs later style them
     * and parent them to the scene once resources and the host activity are at hand.
     */
    public DocumentListScene() {
        mMainActivity = new MainActivity();
        mGlobalVariables = new GlobalVariables();
        mSharedPreferences = new MySharedPreferences(mMainActivity);

        mPersistentHintShelf = new FvShelf();
        mPersistentHintHorizontalImage = new FvImageLabel();
        mNoSearchHitDescription = new FvTextLabel();

        mShelf = new FvShelf();
        mFooterMenu = null;

        mSearchBar = new FvLinearLayout();
        mSearchIcon = new FvImageButton();
        mSearchTextLabel = new FvTextLabel();
        mCloseSearchButton = new FvImageButton();
        mSearchWord = "";

        mNewButton = new FvImageButton();
        mNewBlankButton = new FvImageButton();
        mNewBlankLabel = new FvButton();
        mNewFileButton = new FvImageButton();
        mNewFileLabel = new FvButton();
        mNewPhotoButton = new FvImageButton();
        mNewPhotoLabel = new FvButton();
        mNewCameraButton = new FvImageButton();
        mNewCameraLabel = new FvButton();
        mNewScannerButton = new FvImageButton();
        mNewScannerLabel = new FvButton();
        mNewPcButton = new FvImageButton();
        mNewPcLabel = new FvButton();

        mSortAlphabeticalAscentButton = new FvImageButton();
        mSortAlphabeticalDescentButton = new FvImageButton();
        mSortTimeAscentButton = new FvImageButton();
        mSortTimeDescentButton = new FvImageButton();
        // Time-descending is the starting order; setupUi replaces it with the order stored in
        // GlobalVariables.
        mCurrentSortButton = mSortTimeDescentButton;

        mPdfRenderer = MyPdfRenderer.getInstance();

        mSortFabsExpanded = false;
        mNewFabsExpanded = false;
        mFilterTitleEnabled = false;

        mIsInSelectionMode = false;
        mSelectedBooks = new HashSet<>();

        mCurrentDocument = null;

        shouldBeDismissedAlertDialogOnResume = null;

        mShowMShelfWhenPdfRendererAvailableRunnable = new Runnable() {

            @Override
            public void run() {
                while (!mPdfRenderer.isAvailable()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // The shelf is a UI widget, so showing it is posted to the UI thread instead of
                // running on this polling thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mShelf.showImmediately();
                    }
                });
            }
        };

        mShowMShelfWhenPdfRendererAvailableThread = new Thread();
        mSortFabsStaggerThread = new Thread();
        mNewFabStaggerThread = new Thread();
        mShowFabDelayThread = new Thread();

        mDocumentFormatAdapter = new DocumentFormatAdapter();
        mPersistentHintAdapter = new PersistentHintAdapter();

        setBackGroundColor(Color.BLACK);
    }

    /**
     * Leaves selection mode: every book on the shelf gets its normal tint back, the selected set
     * is emptied and the footer, if one is open, slides away.
     */
    private void clearSelection() {
        mIsInSelectionMode = false;
        for (FvWidget widget : mShelf.getChildren()) {
            if (!(widget instanceof FvBookRack)) {
                continue;
            }
            FvBookRack bookRack = (FvBookRack) widget;
            // retrieve original book
            FvBook selectedBook = bookRack.getBookList().get(0);
            if (selectedBook == null) {
                continue;
            }
            lightenBook(selectedBook);
        }
        mSelectedBooks.clear();
        if (mFooterMenu != null) {
            hideFooterMenu();
        }
    }

    /**
     * Toggles one book's selection and keeps the footer in step. Example: with 3 documents and 2
     * selected, tapping the third adds it, lightens it and switches the footer to its select-all
     * state; tapping a selected one removes it, darkens it and leaves that state. A book without a
     * document is ignored.
     */
    private void changeSelection(FvBook book) {
        FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(book);
        if (document == null) {
            return;
        }
        if (mSelectedBooks.contains(document)) {
            mSelectedBooks.remove(document);
            darkenBook(book);
            mFooterMenu.exitSelectAll();
        } else {
            mSelectedBooks.add(document);
            lightenBook(book);
            if (mDocumentFormatAdapter.getItemCount() == mSelectedBooks.size()) {
                mFooterMenu.enterSelectAll();
            }
        }
        // Renaming works on a single document, so the retitle button is enabled only when exactly
        // one document is selected.
        if (mSelectedBooks.size() == 1) {
            mFooterMenu.setRetitleEnabled(true);
        } else {
            mFooterMenu.setRetitleEnabled(false);
        }
        // Deselecting the last book ends selection mode altogether instead of leaving an empty
        // selection with the footer open.
        if (mSelectedBooks.isEmpty()) {
            clearSelection();
        }
    }

    /**
     * Full tint multipliers show the page unchanged; used for selected books and for all books
     * outside selection mode.
     */
    private void lightenBook(FvBook book) {
        book.setPageBackgroundTintColor(1f, 1f, 1f, 1f);
    }

    /**
     * Scales the page colours to 40 percent with full alpha, marking an unselected book while
     * selection mode is on.
     */
    private void darkenBook(FvBook book) {
        book.setPageBackgroundTintColor(0.4f, 0.4f, 0.4f, 1f);
    }

    /**
     * One-time setup that needs the attached activity; returns without building anything when
     * there is no activity or it is not a MainActivity.
     */
    @Override
    public void onResumeFirst() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MainActivity)) {
            return;
        }
        mMainActivity = (MainActivity) activity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();

        // Builds the widgets and fills the shelf from local files before the delayed empty-list
        // check below reads the adapter.
        setupUi();

        // show the description after a delay if there are no documents
        new Thread(new Runnable() {

            // After 2 seconds on a worker thread, shows the hint shelf if the list is still empty;
            // an interrupt during the sleep cancels it.
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                if (mDocumentFormatAdapter.getItemCount() <= 0){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // show the description
                            mPersistentHintShelf.show(TransitionAnimationType.FADE_OUT, 500);
                            // A height of at least 1 in FC units is the portrait layout in
                            // arrangeUi, where the hint image is a row inside the hint shelf, so
                            // the separate landscape image stays hidden.
                            float heightInFc = heightIn(Unit.UNIT_FC);
                            if (heightInFc >= 1f) {
                                mPersistentHintHorizontalImage.hideImmediately();
                            } else {
                                mPersistentHintHorizontalImage.showImmediately();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs each time the scene becomes active: dismisses a leftover dialog, takes over NFC
     * handling, clears any selection, schedules the shelf and buttons to appear, and restores
     * shelf scale, position and the last opened book from GlobalVariables.
     */
    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);

        if (shouldBeDismissedAlertDialogOnResume != null) {
            shouldBeDismissedAlertDialogOnResume.dismiss();
            shouldBeDismissedAlertDialogOnResume = null;
        }

        // While a search word is set the tab buttons are hidden at once, matching filterTitle,
        // which hides them when the filter is applied.
        if (!TextUtils.isEmpty(mSearchWord)) {
            mMainActivity.getFloatingWidget().hideTabFabsImmediately();
        }

        Log.d("DocumentListScene.onResume", "# acquiring nfc handling");
        // The NFC handler lives on the application object and is created on first use; if it is
        // still null after creation, NFC handling is skipped for this resume.
        NfcDetectionHandler nfcDetectionHandler = ManhattanApplication.getInstance().nfcDetectionHandler;
        if (nfcDetectionHandler == null) {
            ManhattanApplication.getInstance().initNfcDetectionHandler(mMainActivity);
            nfcDetectionHandler = ManhattanApplication.getInstance().nfcDetectionHandler;
        }
        if (nfcDetectionHandler != null) {
            nfcDetectionHandler.acquireHandle(this, mMainActivity);
        }

        // Each resume starts outside selection mode, with all books at normal tint and no footer.
        clearSelection();

        if (TextUtils.isEmpty(mSearchWord)) {
            mMainActivity.getFloatingWidget().showTabFabsLater(this, 500);
        }

        // The shelf was hidden in onPause; it reappears once the PDF renderer reports it is
        // available.
        showMShelfLater();

        // The saved scale and scroll position are applied after arrangeUi has set the shelf
        // geometry for the current size.
        arrangeUi();
        mShelf.setScale(mGlobalVariables.shelfScale);
        mShelf.setPosition(mGlobalVariables.documentListShelfPosition, false);

        // When returning from a document, the book for that document is found by id and reset,
        // then the global document and page are cleared so later resumes leave the books alone.
        if (mGlobalVariables.currentDocument != null) {
            List<FvWidget> childrenCopy = new LinkedList<FvWidget>(mShelf.getChildren());
            for (FvWidget child : childrenCopy) {
                if (!(child instanceof FvBookRack)) {
                    continue;
                }
                FvBookRack bookRack = (FvBookRack) child;
                if (bookRack.getBookList().size() <= 0) {
                    continue;
                }
                FvBook book = bookRack.getBookList().get(0);
                FvPage page = book.getFirstPage();
                if (page == null || !(page.getTextureSource() instanceof FvDocumentSource)) {
                    continue;
                }
                FvDocumentSource docSource = (FvDocumentSource) page.getTextureSource();
                if (docSource == null) {
                    continue;
                }
                FvDocumentFormat document = docSource.getDocumentFormat();
                if (document == null) {
                    continue;
                }
                if (document.getDocumentId() == mGlobalVariables.currentDocument.getDocumentId()) {
                    // reset the appearance of lastly selected book
                    BookSetUpper.updatePhysicalProperties(book, getResources(), true);

                    // The book is turned to its last viewed page; the spread index is one lower
                    // than getLastViewedPage, so page 3 gives index 2.
                    book.setPageSpreadIndex(document.getLastViewedPage() - 1);

                    break;
                }
            }
            mGlobalVariables.currentDocument = null;
            mGlobalVariables.currentPageIndex = -1;
        }

        // The new-document and sort buttons appear after 500 ms, from a worker thread.
        showFabsLater(500);

        // Positions the new-document options for the current parent size; they stay hidden until
        // expanded.
        arrangeNewFabs();
    }

    /**
     * Saves the shelf scale and position to GlobalVariables, hides the shelf at once and
     * interrupts a pending wait for the renderer, so that wait cannot show the shelf after the
     * pause.
     */
    @Override
    public void onPause(boolean byActivity) {
        super.onPause(byActivity);
        mGlobalVariables.shelfScale = mShelf.getScale();
        mGlobalVariables.documentListShelfPosition = mShelf.getPosition();

        mShelf.hideImmediately();

        mShowMShelfWhenPdfRendererAvailableThread.interrupt();
    }

    /**
     * Starts a fresh polling thread on each call and keeps it in the field so onPause can
     * interrupt it.
     */
    private void showMShelfLater() {
        // Wait until MyPdfRenderer instance is available
        mShowMShelfWhenPdfRendererAvailableThread = new Thread(mShowMShelfWhenPdfRendererAvailableRunnable);
        mShowMShelfWhenPdfRendererAvailableThread.start();
    }

    /**
     * Saves the shelf state as onPause does and hides the new-document and active sort buttons
     * when another scene takes over.
     */
    @Override
    public void onSceneTransit() {
        super.onSceneTransit();
        // when moving active scene, or finishing this scene,
        // store the shelf scale to the global variables
        mGlobalVariables.shelfScale = mShelf.getScale();
        mGlobalVariables.documentListShelfPosition = mShelf.getPosition();

        FabDirector.hide(mNewButton);
        FabDirector.hide(mCurrentSortButton);
    }

    /** Handles taps on the FABs and the search bar. */
    @Override
    public boolean onTap(FvWidget tappedWidget, FvMotionEvent motionEvent) {
        // Taps are matched by identity against each widget; a new-document button and its text
        // label share one branch, so either triggers the same action. Every tap is reported as
        // handled.
        if (tappedWidget == mCurrentSortButton) {
            toggleSortFab();
        } else if (tappedWidget == mSortAlphabeticalAscentButton) {
            // Each sort choice scrolls the shelf back to the start, clears the remembered
            // favorite-folder positions, stores the order globally, re-sorts the adapter in place
            // and makes the chosen button the visible one before folding the others away.
            mShelf.setPosition(0, false);
            mGlobalVariables.documentListShelfPosition = 0;
            mGlobalVariables.favoriteDirectoryPositions.clear();
            mGlobalVariables.sortOrder = GlobalVariables.SortOrder.SORT_ORDER_ALPHABETICAL_ASCENT;
            mDocumentFormatAdapter.sortAlphabeticalAscent();
            mCurrentSortButton = mSortAlphabeticalAscentButton;
            collapseSortFabs();
        } else if (tappedWidget == mSortAlphabeticalDescentButton) {
            mShelf.setPosition(0, false);
            mGlobalVariables.documentListShelfPosition = 0;
            mGlobalVariables.favoriteDirectoryPositions.clear();
            mGlobalVariables.sortOrder = GlobalVariables.SortOrder.SORT_ORDER_ALPHABETICAL_DECENT;
            mDocumentFormatAdapter.sortAlphabeticalDescent();
            mCurrentSortButton = mSortAlphabeticalDescentButton;
            collapseSortFabs();
        } else if (tappedWidget == mSortTimeAscentButton) {
            mShelf.setPosition(0, false);
            mGlobalVariables.documentListShelfPosition = 0;
            mGlobalVariables.favoriteDirectoryPositions.clear();
            mGlobalVariables.sortOrder = GlobalVariables.SortOrder.SORT_ORDER_TIME_ASCENT;
            mDocumentFormatAdapter.sortTimeAscent();
            mCurrentSortButton = mSortTimeAscentButton;
            collapseSortFabs();
        } else if (tappedWidget == mSortTimeDescentButton) {
            mShelf.setPosition(0, false);
            mGlobalVariables.documentListShelfPosition = 0;
            mGlobalVariables.favoriteDirectoryPositions.clear();
            mGlobalVariables.sortOrder = GlobalVariables.SortOrder.SORT_ORDER_TIME_DECENT;
            mDocumentFormatAdapter.sortTimeDescent();
            mCurrentSortButton = mSortTimeDescentButton;
            collapseSortFabs();
        } else if (tappedWidget == mNewButton) {
            // Opening the new-document options closes the sort fan first, so the two groups are
            // not expanded together.
            if (mNewFabsExpanded) {
                collapseNewFabs();
            } else {
                collapseSortFabs();
                expandNewFabs();
            }
        } else if (tappedWidget == mNewBlankButton || tappedWidget == mNewBlankLabel) {
            // The blank-document dialog creates the document itself; the options fold away behind
            // it.
            showNewDocumentDialog();
            collapseNewFabs();
        } else if (tappedWidget == mNewFileButton || tappedWidget == mNewFileLabel) {
            // Picked PDFs are stored on the application object through
            // setWaitingTobeImportedPdfUris, the tab buttons are hidden and ImportScene starts
            // without a bundle.
            mMainActivity.choosePdf(new MainActivity.OnPdfChosenListener() {

                @Override
                public void onPdfChosen(List<Uri> pdfUriList) {
                    mMainActivity.getFloatingWidget().hideTabFabs();

                    ManhattanApplication.getInstance().setWaitingTobeImportedPdfUris(pdfUriList);

                    setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                    setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_START);
                    setStartSceneAnimationDuration(500);
                    setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0), FvWidget.Anchor.BOTTOM_LEFT);
                    setStartedSceneFinishAnimationDuration(500);
                    startScene(ImportScene.class, null, StartMode.START_MODE_STANDARD);
                }
            });
            collapseNewFabs();
        } else if (tappedWidget == mNewPhotoButton || tappedWidget == mNewPhotoLabel) {
            // Chosen images go to ArrangePhotoScene in the bundle as a parcelable ArrayList under
            // its key; the list is copied into an ArrayList because putParcelableArrayList takes
            // that type.
            mMainActivity.chooseImage(new MainActivity.OnImageChosenListener() {

                @Override
                public void onImageChosen(List<Uri> imageUriList) {
                    setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                    setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_START);
                    setStartSceneAnimationDuration(500);
                    setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0), FvWidget.Anchor.BOTTOM_LEFT);
                    setStartedSceneFinishAnimationDuration(500);

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList(ArrangePhotoScene.BUNDLE_KEY_IMAGE_LIST, new ArrayList<Uri>(imageUriList));
                    startScene(ArrangePhotoScene.class, bundle, StartMode.START_MODE_STANDARD);
                }
            });
            collapseNewFabs();
        } else if (tappedWidget == mNewCameraButton || tappedWidget == mNewCameraLabel) {
            // A single camera shot is wrapped in a one-element list so ArrangePhotoScene receives
            // the same bundle shape as for gallery images.
            mMainActivity.takePhoto(new MainActivity.OnPhotoTakenListener() {

                @Override
                public void onPhotoTaken(Uri imageUri) {
                    setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                    setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_START);
                    setStartSceneAnimationDuration(500);
                    setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0), FvWidget.Anchor.BOTTOM_LEFT);
                    setStartedSceneFinishAnimationDuration(500);

                    Bundle bundle = new Bundle();
                    ArrayList<Uri> imageList = new ArrayList<Uri>();
                    imageList.add(imageUri);
                    bundle.putParcelableArrayList(ArrangePhotoScene.BUNDLE_KEY_IMAGE_LIST, imageList);
                    startScene(ArrangePhotoScene.class, bundle, StartMode.START_MODE_STANDARD);
                }
            });
            collapseNewFabs();
        } else if (tappedWidget == mNewScannerButton || tappedWidget == mNewScannerLabel) {
            mMainActivity.scanViaSmartPanel(new MainActivity.OnScanViaSmartPanelListener() {

                @Override
                public void onScan(List<Uri> imageUriList) {
                    // Each scanned URI is paired with the integer 0 before the list is stored on
                    // the application object; ImportScene is then started without a bundle.
                    ArrayList<Pair<Uri, Integer>> listPairUriToBeImported = new ArrayList<>();
                    for (Uri uri : imageUriList) {
                        Pair<Uri, Integer> pairUriToBeImported
                                = new Pair<>(uri, 0);
                        listPairUriToBeImported.add(pairUriToBeImported);
                    }
                    ManhattanApplication.getInstance()
                            .setWaitingTobeImportedImages(listPairUriToBeImported);

                    // the animation is set on the scene currently shown
                    FvScene currentScene = mMainActivity.getFvSurfaceView().getCurrentScene();
                    currentScene.setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                    currentScene.setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_START);
                    currentScene.setStartSceneAnimationDuration(500);
                    currentScene.setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0), FvWidget.Anchor.BOTTOM_LEFT);
                    currentScene.setStartedSceneFinishAnimationDuration(500);

                    startScene(ImportScene.class, null, StartMode.START_MODE_STANDARD);
                }
            });
            collapseNewFabs();
        } else if (tappedWidget == mNewPcButton || tappedWidget == mNewPcLabel){
            // open activity: printer driver list
            Intent intent = new Intent(mMainActivity, PrinterDriverSettingsActivity.class);
            // FLAG_ACTIVITY_NO_HISTORY keeps the driver settings activity out of the back stack
            // once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mMainActivity.startActivity(intent);
            collapseNewFabs();
        } else if (tappedWidget == mSearchIcon || tappedWidget == mSearchTextLabel) {
            // Reopens the search dialog prefilled with the current search word.
            showSearchDialog(mSearchWord);
        } else if (tappedWidget == mCloseSearchButton) {
            // Closing the search does what the back key does in dispatchKeyEvent: fade the bar and
            // the no-hit label, bring the new-document and tab buttons back and rebuild the full
            // list.
            mSearchBar.hide(TransitionAnimationType.FADE_OUT, 150);
            mNoSearchHitDescription.hide(TransitionAnimationType.FADE_OUT, 150);

            // show the new document button
            FabDirector.show(mNewButton);
            mMainActivity.getFloatingWidget().showTabFabs(this);

            // remove filter
            unfilterTitle();
        }

        return true;
    }

    @Override
    protected void onGeometryChanged() {
        // Relays geometry changes to the layout code on the UI thread, but only while resumed; a
        // paused scene is laid out again by onResume.
        super.onGeometryChanged();

        // only rearrange while resumed
        if (!isResumed()) {
            return;
        }
        runOnUiThread(() -> {
            arrangeUi();
            arrangeNewFabs();

            // show description
            if (mDocumentFormatAdapter.getItemCount() <= 0 && TextUtils.isEmpty(mSearchWord)){
                // show the description
                mPersistentHintShelf.show(TransitionAnimationType.FADE_OUT, 500);
                // The orientation may have changed, so the landscape hint image is faded in or out
                // to match the new height.
                float heightInFc = heightIn(Unit.UNIT_FC);
                if (heightInFc >= 1f) {
                    mPersistentHintHorizontalImage.hide(TransitionAnimationType.FADE_OUT, 500);
                } else {
                    mPersistentHintHorizontalImage.show(TransitionAnimationType.FADE_OUT, 500);
                }
            }
        });
    }

    /**
     * Builds one book rack per document and handles the taps, background taps and long presses of
     * those books; sorting changes the adapter's order in place through FvListAdapter.sort.
     */
    private class DocumentFormatAdapter extends FvListAdapter<FvDocumentFormat>
        implements FvBook.OnPageTapListener, FvBook.OnBackgroundTapListener, OnLongPressListener {
        @Override
        public FvWidget createWidget(FvDocumentFormat document) {
            // Each book is built from a new FvDocumentFormat made from the document's directory
            // path rather than from the adapter's item itself.
            FvBook book = BookRackCreator.createBook(
                    new FvDocumentFormat(document.getDocumentDirPath()),
                    mPdfRenderer, getResources());
            // Page swapping, lifting and highlighting are switched off for shelf books; page taps,
            // long presses and background taps come back to this adapter.
            book.setPageSwapEnabled(false);
            book.setPageLiftUpEnabled(false);
            book.setPageHighlightEnabled(false);
            book.setOnPageTapListener(this);
            book.setOnLongPressListener(this);
            book.setOnBackgroundTapListener(this);

            // in case: this is called in selection mode
            if (mIsInSelectionMode) {
                // Racks can be rebuilt while selection mode is on, so an unselected book is
                // darkened here to match the others.
                if (!mSelectedBooks.contains(document)) {
                    DocumentListScene.this.darkenBook(book);
                }
            }

            FvBookRack bookRack
                    = BookRackCreator.createBookRack(book, mPdfRenderer);

            // Rack height scales with the scene diagonal. Example: a 360 x 640 dp portrait scene
            // has a diagonal of about 734 dp, so the rack is 734 / 5 ≈ 147 dp tall, or 147 / 360 ≈
            // 0.41 in FC; the same screen in landscape gives 734 / 6 ≈ 122 dp and 122 / 640 ≈
            // 0.19.
            float sceneWidthDp = DocumentListScene.this.widthIn(Unit.UNIT_DP);
            float sceneHeightDp = DocumentListScene.this.heightIn(Unit.UNIT_DP);

            float sceneDiagonalLineLengthDp = (float) Math.sqrt(
                    sceneWidthDp * sceneWidthDp + sceneHeightDp * sceneHeightDp);

            float bookRackHeightQuarterLng;

            if (sceneWidthDp < sceneHeightDp) {
                // portrait
                bookRackHeightQuarterLng = sceneDiagonalLineLengthDp / 5;
            } else {
                bookRackHeightQuarterLng = sceneDiagonalLineLengthDp / 6;
            }

            // The rack spans width 1 in FC, and its FC height is its dp height divided by the
            // scene width in dp.
            float bookRackHeightFc = bookRackHeightQuarterLng / sceneWidthDp;

            bookRack.setGeometry(new FvFcPoint(0, 0),
                    new FvFcSize(1, bookRackHeightFc), Anchor.CENTER);
            return bookRack;
        }

        /**
         * Publishes the document and starting page to GlobalVariables, hides the tab and
         * new-document buttons, and zooms this scene away while DocumentViewScene starts, then
         * logs how the document was opened.
         */
        private void openCurrentDocument(FvMotionEvent fvMotionEvent, int initialPageIndex) {
            mGlobalVariables.currentDocument = mCurrentDocument;
            mGlobalVariables.currentPageIndex = initialPageIndex;

            mMainActivity.getFloatingWidget().hideTabFabs();

            collapseNewFabs();

            // Converting the touch point to this scene's FC coordinates makes the zoom transition
            // leave from where the book was tapped.
            FvFcPoint animationDestination = new FvFcPoint(fvMotionEvent.getXInFc(DocumentListScene.this), fvMotionEvent.getYInFc(DocumentListScene.this));
            setStartSceneAnimationDestination(animationDestination, Anchor.BOTTOM_LEFT);
            setStartSceneAnimationType(TransitionAnimationType.ZOOM_OUT_FADE_OUT);
            setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
            setStartSceneAnimationDuration(500);
            setStartedSceneFinishAnimationDuration(500);
            startScene(DocumentViewScene.class, null, StartMode.START_MODE_STANDARD);

            MyFirebaseAnalytics.logEvent(
                    MyFirebaseAnalytics.Event.OpenDocumentVia,
                    MyFirebaseAnalytics.StringParameterKey.Text,
                    MyFirebaseAnalytics.StringParameter.DocumentOpenVia_DocumentList);
        }

        /**
         * A page tap opens the document at that page; in selection mode it toggles the book
         * instead, but only when the tapped page is dynamic. Books without a document are ignored.
         */
        @Override
        public void onPageTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent fvMotionEvent) {
            // retrieve FvDocumentFormat
            FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(book);
            if (document == null) {
                return;
            }
            collapseSortFabs();
            if (mIsInSelectionMode) {
                if (book.pageIsDynamic(pageIndex)) {
                    changeSelection(book);
                }
            } else {
                mCurrentDocument = document;
                openCurrentDocument(fvMotionEvent, pageIndex);
            }
        }

        /**
         * A long press enters selection mode with the pressed book selected and all others
         * darkened. In selection mode with exactly one selected and more than one document, it
         * moves the selection to the pressed book; other counts consume the press without change.
         * It returns false only when the book has no document.
         */
        @Override
        public boolean onLongPress(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {
            // retrieve book
            FvBook selectedBook = (FvBook) fvWidget;
            // retrieve FvDocumentFormat
            FvDocumentFormat selectedDocument = Tools.fvBookToFvDocumentFormat(selectedBook);
            if (selectedDocument == null) {
                return false;
            }
            collapseSortFabs();
            collapseNewFabs();
            if (mIsInSelectionMode) {
                if (mSelectedBooks.size() != 1) {
                    return true;
                }
                // nothing to change when the only document is already selected
                if (mDocumentFormatAdapter.getItemCount() == 1) {
                    return true;
                }
                // clear the selected book
                mSelectedBooks.clear();
            }

            for (FvWidget widget : mShelf.getChildren()) {
                if (!(widget instanceof FvBookRack)) {
                    continue;
                }
                FvBookRack bookRack = (FvBookRack) widget;
                // retrieve original book
                FvBook selectedBook1 = bookRack.getBookList().get(0);
                if (selectedBook1 == null) {
                    continue;
                }
                if (selectedBook == selectedBook1) {
                    //change selection mode
                    mIsInSelectionMode = true;
                    mSelectedBooks.add(selectedDocument);
                    DocumentListScene.this.lightenBook(selectedBook1);
                } else {
                    DocumentListScene.this.darkenBook(selectedBook1);
                }
            }
            // show footer menu if not
            if (mFooterMenu == null) {
                // The footer is created only when none is open; its select-all state starts reset
                // and, with a single document on the shelf, is switched on at once because that
                // one book is the whole list.
                mFooterMenu = DocumentListFooterMenu.showFooterMenu(mMainActivity.getFloatingWidget());
                mFooterMenu.setOnButtonTapListener(DocumentListScene.this);
                mFooterMenu.resetSelectAllButton();
                mSelectedBooks.clear(); // clear selected books
                mSelectedBooks.add(selectedDocument);
                if (mDocumentFormatAdapter.getItemCount() == 1) {
                    mFooterMenu.enterSelectAll();
                }
            }
            return true;
        }

        /**
         * A tap beside the pages toggles selection in selection mode, otherwise opens the document
         * at its last viewed page.
         */
        @Override
        public void onBackgroundTap(FvBook book, FvMotionEvent fvMotionEvent) {
            collapseSortFabs();
            if (mIsInSelectionMode) {
                changeSelection(book);
            } else {
                // retrieve FvDocumentFormat
                FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(book);
                if (document == null) {
                    return;
                }
                mCurrentDocument = document;
                // open the last viewed page
                openCurrentDocument(fvMotionEvent, Tools.fvBookToFvDocumentFormat(book).getLastViewedPage());
            }
        }

        /**
         * Synchronized on the adapter, so two refresh calls on the same adapter cannot run at the
         * same time.
         */
        @Override
        synchronized public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Sorts by title with the default locale's collator after lowercasing both titles, so
         * letter case does not change the order; for example "apple", "Banana", "cherry" keep that
         * order.
         */
        public void sortAlphabeticalAscent() {
            Collator collator = Collator.getInstance(Locale.getDefault());
            sort(new Comparator<FvDocumentFormat>() {

                @Override
                public int compare(FvDocumentFormat fvDocumentFormat1, FvDocumentFormat fvDocumentFormat2) {
                    String title1 = fvDocumentFormat1.getTitle();
                    String title2 = fvDocumentFormat2.getTitle();
                    return collator.compare(title1.toLowerCase(Locale.getDefault()), title2.toLowerCase(Locale.getDefault()));
                }
            });
        }

        /**
         * Same comparison with the sign flipped, giving the reverse title order.
         */
        public void sortAlphabeticalDescent() {
            Collator collator = Collator.getInstance(Locale.getDefault());
            sort(new Comparator<FvDocumentFormat>() {

                @Override
                public int compare(FvDocumentFormat fvDocumentFormat1, FvDocumentFormat fvDocumentFormat2) {
                    String title1 = fvDocumentFormat1.getTitle();
                    String title2 = fvDocumentFormat2.getTitle();
                    return collator.compare(title1.toLowerCase(Locale.getDefault()), title2.toLowerCase(Locale.getDefault())) * -1;
                }
            });
        }

        /**
         * Orders by document id, smallest first; onNfcTagDetected treats the id as a creation time
         * in seconds, so the smallest id is the oldest document.
         */
        public void sortTimeAscent() {
            sort(Comparator.comparing(document -> document.getDocumentId()));
        }

        /**
         * Largest document id first, which is the scene's starting order.
         */
        public void sortTimeDescent() {
            sort(Comparator.comparing((FvDocumentFormat document) -> document.getDocumentId()).reversed());
        }
    }

    /**
     * Kinds of rows in the hint shelf; arrangeUi decides which rows appear and in what order.
     */
    private enum HintElement {
        HINT_IMAGE,
        HINT_DESCRIPTION,
        HINT_GET_DRIVER,
        HINT_HORIZONTAL_LINE,
        HINT_CAMPAIGN_TITLE,
        HINT_CAMPAIGN_JOINED_TITLE,
        HINT_CAMPAIGN_IMAGE,
        HINT_CAMPAIGN_SUBMIT,
        HINT_CAMPAIGN_DETAIL,
        HINT_CAMPAIGN_DESCRIPTION,
    }

    /**
     * Turns each hint element into a widget sized from the hint shelf's width and wraps it in a
     * full-width frame whose extra height separates the rows.
     */
    private class PersistentHintAdapter extends FvListAdapter<HintElement> {

        @Override
        public FvWidget createWidget(HintElement element) {
            // Example: a 400 dp wide hint shelf gives elements 400 - 2 * 50 = 300 dp wide, leaving
            // an eighth of the width on each side.
            final float adapterWidthInDp = mPersistentHintShelf.widthIn(Unit.UNIT_DP);
            final float spaceBetweenElements = Dimens.MARGIN_DEFAULT_LARGE / 2;
            final float elementWidth = adapterWidthInDp - ( adapterWidthInDp / 8 ) * 2;

            FvFrameLayout frame = new FvFrameLayout();
            FvWidget widget = new FvWidget();
            switch (element) {
                case HINT_IMAGE:

                    FvFrameLayout imageFrame = new FvFrameLayout();
                    widget = imageFrame;

                    FvImageLabel imageLabel = new FvImageLabel();
                    // set image
                    if (mSharedPreferences.getAccountSettingsDone()) {
                        imageLabel.setImageFromResource(getResources(), R.drawable.description_online_mode);
                    } else {
                        imageLabel.setImageFromResource(getResources(), R.drawable.description_no_document);
                    }
                    // The frame is 56 dp taller than the image, which is half the shelf width, and
                    // the image is anchored to the frame's bottom, so the extra space sits above
                    // it.
                    float frameHeight = adapterWidthInDp / 2 + 56;
                    float imageLabelHeight = adapterWidthInDp / 2;
                    imageFrame.setGeometry(new FvDpPoint(0, 0),
                            new FvDpSize(elementWidth, frameHeight), Anchor.CENTER);

                    imageLabel.setGeometry(new FvDpPoint(0,0),
                            new FvDpSize(elementWidth, imageLabelHeight), Anchor.BOTTOM);
                    imageLabel.setParent(imageFrame);
                    break;
                case HINT_DESCRIPTION:
                    FvTextLabel descriptionLabel = new FvTextLabel();
                    widget = descriptionLabel;
                    descriptionLabel.setTextSize(Dimens.TEXT_SIZE_BODY1);
                    if (mSharedPreferences.getAccountSettingsDone()) {
                        // Account already set up
                        descriptionLabel.setText(getResources(),
                                R.string.document_list_no_document_description_online);
                    } else {
                        // Account is not set up yet
                        descriptionLabel.setText(getResources(),
                                R.string.document_list_no_document_description);
                    }
                    descriptionLabel.setGeometry(new FvDpPoint(0, 0),
                            new FvDpSize(elementWidth, adapterWidthInDp * 0.8f), Anchor.CENTER);
                    // Labels are parented to the scene before adjustHeight or adjustSize runs and
                    // are moved into the row frame at the end of createWidget.
                    descriptionLabel.setParent(DocumentListScene.this);
                    descriptionLabel.adjustHeight();
                    break;
                case HINT_GET_DRIVER:
                    FvTextLabel getDriverLabel = new FvTextLabel();
                    widget = getDriverLabel;
                    getDriverLabel.setTextSize(Dimens.TEXT_SIZE_BODY1);
                    getDriverLabel.setTextColor(0xFF0077FF);
                    getDriverLabel.setText(getResources(), R.string.document_list_get_printer_driver_button);
                    getDriverLabel.setTextGravity(FvGravity.BOTTOM_LEFT);
                    getDriverLabel.setGeometry(new FvDpPoint(0.1f * adapterWidthInDp, 0),
                            new FvDpSize(elementWidth, adapterWidthInDp * 0.8f), Anchor.RIGHT);
                    getDriverLabel.setParent(DocumentListScene.this);
                    getDriverLabel.adjustSize(adapterWidthInDp * 0.8f);
                    // Tapping opens a fixed web page with an ACTION_VIEW intent, handled by
                    // whatever app the system picks for it.
                    getDriverLabel.setOnTapListener(new OnTapListener() {
                        @Override
                        public boolean onTap(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {
                            Uri uri = Uri.parse("https://www.vendor.example/driver/");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mMainActivity.startActivity(intent);
                            return true;
                        }
                    });
                    break;
                case HINT_HORIZONTAL_LINE:
                    FvFrameLayout lineFrame = new FvFrameLayout();
                    widget = lineFrame;
                    // The row is 8 dp tall with a 2 dp line centred in it, spanning the element
                    // width.
                    float frameHeightHInterval = 8;
                    lineFrame.setGeometry(new FvDpPoint(0,0),
                            new FvDpSize(elementWidth, frameHeightHInterval), Anchor.CENTER);
                    FvFrameLayout horizontalLine = new FvFrameLayout();
                    horizontalLine.setParent(lineFrame);
                    float lineWidthInDp = elementWidth;
                    float lineHeightInDp = 2;
                    horizontalLine.setGeometry(new FvDpPoint(0,0),
                            new FvDpSize(lineWidthInDp, lineHeightInDp), Anchor.CENTER);
                    horizontalLine.setBackGroundColor(0xFF333333);
                    break;
                case HINT_CAMPAIGN_TITLE:
                    FvTextLabel campaignTitleTextLabel = new FvTextLabel();
                    widget = campaignTitleTextLabel;
                    campaignTitleTextLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
                    campaignTitleTextLabel.setText(getResources(), R.string.campaign_guide_title);
                    campaignTitleTextLabel.setGeometry(new FvDpPoint(0.12f * adapterWidthInDp, 0),
                            new FvDpSize(elementWidth, adapterWidthInDp * 0.8f), Anchor.LEFT);
                    campaignTitleTextLabel.setParent(DocumentListScene.this);
                    campaignTitleTextLabel.adjustSize(adapterWidthInDp * 0.8f);
                    break;
                case HINT_CAMPAIGN_JOINED_TITLE:
                    FvTextLabel campaignTitleJoinedTextLabel = new FvTextLabel();
                    widget = campaignTitleJoinedTextLabel;
                    campaignTitleJoinedTextLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
                    campaignTitleJoinedTextLabel.setText(getResources(), R.string.campaign_joined_title);
                    campaignTitleJoinedTextLabel.setGeometry(new FvDpPoint(0.12f * adapterWidthInDp, 0),
                            new FvDpSize(elementWidth, adapterWidthInDp * 0.8f), Anchor.LEFT);
                    campaignTitleJoinedTextLabel.setParent(DocumentListScene.this);
                    campaignTitleJoinedTextLabel.adjustSize(adapterWidthInDp * 0.8f);
                    break;
                case HINT_CAMPAIGN_IMAGE:
                    FvImageLabel campaignImageLabel = new FvImageLabel();
                    widget = campaignImageLabel;
                    campaignImageLabel.setImageFromResource(getResources(), R.drawable.description_campaign_1);
                    campaignImageLabel.setGeometry(new FvDpPoint(0,0),
                            new FvDpSize(elementWidth, adapterWidthInDp * 0.4f), Anchor.CENTER);
                    break;
                // Tapping opens CampaignTopActivity for a result with request code 0.
                case HINT_CAMPAIGN_SUBMIT:
                    FvTextLabel campaignSumbitTextLabel = new FvTextLabel();
                    widget = campaignSumbitTextLabel;
                    campaignSumbitTextLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
                    campaignSumbitTextLabel.setTextColor(0xFF0077FF);
                    campaignSumbitTextLabel.setText(getResources(), R.string.campaign_guide_link);
                    campaignSumbitTextLabel.setTextGravity(FvGravity.CENTER);
                    campaignSumbitTextLabel.setGeometry(new FvDpPoint(0.1f * adapterWidthInDp, 0),
                            new FvDpSize(elementWidth, adapterWidthInDp * 0.8f), Anchor.CENTER);
                    campaignSumbitTextLabel.setParent(DocumentListScene.this);
                    campaignSumbitTextLabel.adjustSize(adapterWidthInDp * 0.8f);
                    campaignSumbitTextLabel.setOnTapListener(new OnTapListener() {
                        @Override
                        public boolean onTap(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {
                            Intent intent = new Intent(mMainActivity, CampaignTopActivity.class);
                            mMainActivity.startActivityForResult(intent, 0);
                            return true;
                        }
                    });
                    break;
                case HINT_CAMPAIGN_DETAIL:
                    FvTextLabel campaignTextLabel = new FvTextLabel();
                    widget = campaignTextLabel;
                    campaignTextLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
                    campaignTextLabel.setTextColor(0xFF0077FF);
                    campaignTextLabel.setText(getResources(), R.string.campaign_how_to);
                    campaignTextLabel.setTextGravity(FvGravity.TOP);
                    campaignTextLabel.setGeometry(new FvDpPoint(0.1f * adapterWidthInDp, 0),
                            new FvDpSize(elementWidth, adapterWidthInDp * 0.8f), Anchor.CENTER);
                    campaignTextLabel.setParent(DocumentListScene.this);
                    campaignTextLabel.adjustSize(adapterWidthInDp * 0.8f);
                    // With top gravity, the 56 dp added to the measured height leaves space below
                    // the text before the next row.
                    campaignTextLabel.setSize(new FvDpSize(campaignTextLabel.widthIn(Unit.UNIT_DP), campaignTextLabel.heightIn(Unit.UNIT_DP) + 56));
                    campaignTextLabel.setOnTapListener(new OnTapListener() {
                        @Override
                        public boolean onTap(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {
                            Uri uri = Uri.parse("https://www.vendor.example/campaign/");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mMainActivity.startActivity(intent);
                            return true;
                        }
                    });
                    break;
                case HINT_CAMPAIGN_DESCRIPTION:
                    FvTextLabel campaignDescriptionTextLabel = new FvTextLabel();
                    widget = campaignDescriptionTextLabel;
                    campaignDescriptionTextLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);
                    campaignDescriptionTextLabel.setText(getResources(), R.string.campaign_top_information_body2);
                    campaignDescriptionTextLabel.setTextGravity(FvGravity.TOP_LEFT);
                    campaignDescriptionTextLabel.setGeometry(new FvDpPoint(0, 0),
                            new FvDpSize(elementWidth, adapterWidthInDp * 0.8f), Anchor.CENTER);
                    campaignDescriptionTextLabel.setParent(DocumentListScene.this);
                    campaignDescriptionTextLabel.adjustHeight();
                    // The description is fitted to its text first, then 56 dp are added below it
                    // in the same way as the campaign detail row.
                    campaignDescriptionTextLabel.setSize(new FvDpSize(campaignDescriptionTextLabel.widthIn(Unit.UNIT_DP), campaignDescriptionTextLabel.heightIn(Unit.UNIT_DP) + 56));
                    break;
            }

            // frame with spaceBetweenElements
            frame.setGeometry(new FvDpPoint(0,0),
                    new FvDpSize(adapterWidthInDp, widget.heightIn(Unit.UNIT_DP) + spaceBetweenElements), Anchor.CENTER);
            // Row height is the widget height plus half the large default margin; the frame spans
            // the full shelf width and becomes the widget's parent.
            widget.setParent(frame);
            return frame;
        }
    }
    /** On buttonTap: footer, it will be used for DocumentList*/
    @Override
    public void onButtonTap(DocumentListFooterMenu.ButtonType buttonType) {
        // Carries out the footer actions on the current selection. Print and favorite hand the set
        // to GlobalVariables and switch scenes; delete and retitle ask in a dialog that is
        // remembered for dismissal on the next resume.
        switch (buttonType) {
            // The footer is hidden before the emptiness check, so an empty selection just closes
            // it. One document goes to PrintSingleScene, several to PrintMultipleScene, and the
            // tab buttons are focused on the new scene.
            case BUTTON_TYPE_PRINT:
                hideFooterMenu();
                mGlobalVariables.currentDocument = null;
                mGlobalVariables.currentPageIndex = -1;
                mGlobalVariables.selectedDocuments = mSelectedBooks;
                if (mSelectedBooks.isEmpty()) {
                    return;
                } else if (mSelectedBooks.size() == 1) {
                    mMainActivity.startScene(PrintSingleScene.class, null, StartMode.START_MODE_STANDARD);
                    mMainActivity.getFloatingWidget().showTabFabs(this);
                    mMainActivity.getFloatingWidget().updateTabFabFocus(PrintSingleScene.class);
                } else {
                    mMainActivity.startScene(PrintMultipleScene.class, null, StartMode.START_MODE_STANDARD);
                    mMainActivity.getFloatingWidget().showTabFabs(this);
                    mMainActivity.getFloatingWidget().updateTabFabFocus(PrintMultipleScene.class);
                }
                break;
            // The selection reaches FavoriteScene through GlobalVariables.selectedDocuments, with
            // the opened document and page cleared first.
            case BUTTON_TYPE_ADD_TO_FAVORITE:
                mGlobalVariables.currentDocument = null;
                mGlobalVariables.currentPageIndex = -1;
                mGlobalVariables.selectedDocuments = mSelectedBooks;
                mMainActivity.startScene(FavoriteScene.class, null, StartMode.START_MODE_STANDARD);
                mMainActivity.getFloatingWidget().updateTabFabFocus(FavoriteScene.class);
                MyFirebaseAnalytics.logFunctionEvent("Add to Favorite");
                hideFooterMenu();
                break;
            // Builds a confirmation text from the first selected title and the count, switching to
            // a favorite warning when any selected id appears among all documents under Favorite.
            case BUTTON_TYPE_DELETE:
                Integer selectedNumber = mSelectedBooks.size();
                if (selectedNumber <= 0) {
                    return;
                }
                Favorite favorite = Favorite.getInstance(mMainActivity);
                List<String> documentIds = favorite.listAllDescendantDocuments();
                String firstTitle = mSelectedBooks.iterator().next().getTitle();
                // Only the first 30 characters of the title are shown: a 45-character title is cut
                // to 30, a 12-character one stays whole.
                String firstTitleToShow = firstTitle.substring(0, Math.min(firstTitle.length(), 30));
                String firstId = "" + mSelectedBooks.iterator().next().getDocumentId();

                String message;
                // Example: three selected documents, none in Favorite, give delete prefix + first
                // title + count prefix + "3" + count suffix + delete suffix.
                if (selectedNumber > 1) {
                    boolean doesContainFavoriteDocument = false;
                    for (String documentId : documentIds) {
                        synchronized (mSelectedBooks) {
                            for (FvDocumentFormat selectedDocument : mSelectedBooks) {
                                if (documentId.equals("" + selectedDocument.getDocumentId())) {
                                    doesContainFavoriteDocument = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (doesContainFavoriteDocument) {
                        message = mMainActivity.getString(R.string.document_list_confirm_delete_favorite_multi);
                    } else {
                        message = mMainActivity.getString(R.string.document_list_confirm_delete_prefix)
                                + firstTitleToShow
                                + mMainActivity.getString(R.string.document_list_confirm_delete_num_prefix) + selectedNumber
                                + mMainActivity.getString(R.string.document_list_confirm_delete_num_suffix)
                                + mMainActivity.getString(R.string.document_list_confirm_delete_suffix);
                    }
                } else {
                    if (documentIds.contains(firstId)) {
                        message = mMainActivity.getString(R.string.document_list_confirm_delete_favorite_single_prefix)
                                + firstTitleToShow
                                + mMainActivity.getString(R.string.document_list_confirm_delete_favorite_single_suffix);
                    } else {
                        message = mMainActivity.getString(R.string.document_list_confirm_delete_prefix)
                                + firstTitleToShow
                                + mMainActivity.getString(R.string.document_list_confirm_delete_suffix);
                    }
                }
                AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes each selected document's directory; on success its id is
                                // removed from Favorite with its descendants, on failure a
                                // shortened error line is logged. Each id is collected for the
                                // server step whether or not the local delete succeeded.
                                List<String> removedDocumentIds = new LinkedList<>();
                                mSelectedBooks.forEach(document -> {
                                    if (LocalFiles.deleteFile(document.getDocumentDirPath())) {
                                        favorite.removeDocumentRecursively("" + document.getDocumentId());
                                    } else {
                                        String errorTitle = mMainActivity.getString(R.string.document_list_delete_failed_message) + document.getTitle();
                                        errorTitle = errorTitle.substring(0, Math.min(errorTitle.length(), 30));
                                        Log.i(mMainActivity.getString(R.string.app_name), errorTitle);
                                    }
                                    removedDocumentIds.add("" + document.getDocumentId());
                                });
                                // Favorite is saved once, after all removals.
                                favorite.save();

                                // online mode: sync the deletion with the server
                                if (mSharedPreferences.getAccountSettingsDone()) {
                                    // Delete the selected documents from the server.
                                    DocumentSync
                                            .getInstance(mMainActivity)
                                            .deleteDocuments(removedDocumentIds);
                                    // Sync favorite
                                    DocumentSync
                                            .getInstance(mMainActivity)
                                            .syncFavorite();

                                    // remember the ids to be deleted from the server
                                    mMainActivity.getSharedPreferences().addToBeDeletedFromServerIds(removedDocumentIds);
                                }

                                mGlobalVariables.maintainPinnedDocuments(new LocalFiles(mMainActivity));

                                clearSelection();
                                // if we are in filtering mode, the document adapter has to
                                // be filtered again. Otherwise it should be updated
                                // with all files.
                                if (TextUtils.isEmpty(mSearchWord)) {
                                    updateDocumentFormatAdapter();
                                } else {
                                    filterTitle(mSearchWord);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
                MyFirebaseAnalytics.logFunctionEvent("Delete Document");
                shouldBeDismissedAlertDialogOnResume = dialog;
                break;
            // Rename asks for a new title in a dialog prefilled with the first selected title;
            // retitle is enabled only for a single selection, so that is the document renamed.
            case BUTTON_TYPE_RETITLE:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                        .setMessage(R.string.document_list_footer_retitle);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View customView = inflater.inflate(R.layout.dialog_document_title_input, null);
                builder.setView(customView);

                EditText editText = (EditText) customView.findViewById(R.id.textedit_document_title);
                // display current title
                for (FvDocumentFormat selectedDocument : mSelectedBooks) {
                    editText.setText(selectedDocument.getTitle());
                    break;
                }

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The loop ends after its first pass, so one document is renamed. The new
                        // title is written to local storage and sent to the server only with
                        // account settings done, a plan other than FREE and a status other than
                        // DISABLED.
                        for (FvDocumentFormat selectedDocument : mSelectedBooks) {
                            // apply the new title
                            selectedDocument.setTitle(editText.getText().toString());
                            LocalFiles localFiles = new LocalFiles(mMainActivity);
                            selectedDocument.writeDocument(mSharedPreferences.getDeviceId(),
                                    localFiles.getDocumentsPath());

                            if (mSharedPreferences.getAccountSettingsDone()
                                    && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                                    && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
                                DocumentSync
                                        .getInstance(mMainActivity)
                                        .updateDocumentProperties(selectedDocument);
                            }
                            break;
                        }
                        clearSelection();
                        // The rebuild is forced because the unforced form only rebuilds when the
                        // set of local documents differs from the listed one, and a rename adds or
                        // removes none.
                        updateDocumentFormatAdapter(true);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearSelection();
                    }
                });

                AlertDialog alertDialog = builder.create();
                // OK is disabled whenever the field becomes empty, so an empty title cannot be
                // applied; the watcher is attached after the prefill, so it reacts only to edits.
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (editText.getText().toString().isEmpty()) {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}
                });
                alertDialog.show();
                MyFirebaseAnalytics.logFunctionEvent("Rename Document");
                shouldBeDismissedAlertDialogOnResume = alertDialog;
                break;
            // Select all first restores every book's normal tint, then copies each adapter item
            // into the set; retitle is disabled because more than one document may now be
            // selected.
            case BUTTON_TYPE_SELECT_ALL:
                // Remove current color effect
                for (FvWidget widget : mShelf.getChildren()) {
                    if (!(widget instanceof FvBookRack)) {
                        continue;
                    }
                    FvBookRack bookRack = (FvBookRack) widget;
                    // retrieve original book
                    FvBook selectedBook = bookRack.getBookList().get(0);
                    if (selectedBook == null) {
                        continue;
                    }
                    lightenBook(selectedBook);
                }
                mSelectedBooks.clear();
                // Select All
                for (int i = 0; i < mDocumentFormatAdapter.getItemCount(); i++) {
                    mSelectedBooks.add(mDocumentFormatAdapter.getItem(i));
                }
                mFooterMenu.enterSelectAll();
                mFooterMenu.setRetitleEnabled(false);
                break;
            case BUTTON_TYPE_DESELECT_ALL:
                clearSelection();
                break;
            // Search from the footer opens the dialog with an empty field.
            case BUTTON_TYPE_SEARCH:
                showSearchDialog("");
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (mNewFabsExpanded) {
                    collapseNewFabs();
                    return true;
                }
                if (mFooterMenu != null) {
                    clearSelection();
                    return true;
                }
                if (mFilterTitleEnabled) {
                    mSearchBar.hide(TransitionAnimationType.FADE_OUT, 150);
                    mNoSearchHitDescription.hide(TransitionAnimationType.FADE_OUT, 150);

                    // show the new document button
                    FabDirector.show(mNewButton);
                    mMainActivity.getFloatingWidget().showTabFabs(this);

                    // remove filter
                    unfilterTitle();
                    return true;
                }
                return super.dispatchKeyEvent(keyEvent);
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    // the footer menu detaches itself from its parent once it is hidden
    private void hideFooterMenu() {
        if (mFooterMenu != null) {
            // The listener is set before hide starts, so the footer unparents itself once the hide
            // animation completes.
            mFooterMenu.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
                @Override
                public void onHidden(FvWidget fvWidget) {
                    fvWidget.unsetParent();
                }

                @Override
                public void onShown(FvWidget fvWidget) {

                }
            });
            mFooterMenu.resetSelectAllButton();
            mFooterMenu.hide(TransitionAnimationType.MOVE_FADE_OUT, 500);
            // The field is cleared at once, so a long press during the hide animation builds a
            // fresh footer.
            mFooterMenu = null;
        }
    }

    private void toggleSortFab() {
        if (mSortFabsExpanded) {
            collapseSortFabs(); // already expanded. Let's collapse.
        } else {
            expandSortFabs(); // Okay let's show all fabs.
        }
    }

    /**
     * Fans out the three other sort buttons beside the active one, 25 ms apart, after folding away
     * the new-document options and interrupting a running stagger. Pushing onto the front of the
     * list makes alphabetical-ascending pop first and time-descending last.
     */
    private void expandSortFabs() {
        if (mSortFabsExpanded) {
            return;
        }
        collapseNewFabs();
        mSortFabsStaggerThread.interrupt();
        mSortFabsExpanded = true;
        final LinkedList<FvImageButton> fabs = new LinkedList<FvImageButton>();
        fabs.push(mSortTimeDescentButton);
        fabs.push(mSortTimeAscentButton);
        fabs.push(mSortAlphabeticalDescentButton);
        fabs.push(mSortAlphabeticalAscentButton);
        // The active sort button is already visible, so only the other three are queued.
        fabs.remove(mCurrentSortButton);
        mSortFabsStaggerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Offsets are read from the active button; each following button is placed one
                // button width plus 8 dp further. With a 40 dp button at offset 8, the three land
                // at 56, 104 and 152 dp.
                float originalX = mCurrentSortButton.getDpOffset().x();
                float originalY = mCurrentSortButton.getDpOffset().y();
                float x = originalX + mCurrentSortButton.widthIn(Unit.UNIT_DP) + 8;
                float y = originalY;
                while (!fabs.isEmpty()) {
                    final FvImageButton fab = fabs.pop();
                    final float finalX = x;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            fab.setGeometry(new FvDpPoint(finalX, y), new FvDpSize(40, 40), Anchor.TOP_RIGHT);
                            fab.show(TransitionAnimationType.ZOOM_OUT, new FvDpPoint(fab.widthIn(Unit.UNIT_DP) / 2, fab.heightIn(Unit.UNIT_DP) / 2), 150);
                        }
                    });
                    x += mCurrentSortButton.widthIn(Unit.UNIT_DP) + 8;
                    try {
                        // The 25 ms pause staggers the buttons; an interrupt from a later expand
                        // or collapse stops the remaining ones.
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mSortFabsStaggerThread.start();
    }

    /**
     * Folds the other three sort buttons away in queue order, time-descending first, after moving
     * the active button back to an 8 dp offset while keeping its vertical offset.
     */
    private void collapseSortFabs() {
        if (!mSortFabsExpanded) {
            return;
        }
        mSortFabsStaggerThread.interrupt();
        mSortFabsExpanded = false;

        // queue the fabs and remove current sorting order button from the queue.
        final LinkedList<FvImageButton> fabs = new LinkedList<FvImageButton>();
        fabs.add(mSortTimeDescentButton);
        fabs.add(mSortTimeAscentButton);
        fabs.add(mSortAlphabeticalDescentButton);
        fabs.add(mSortAlphabeticalAscentButton);
        fabs.remove(mCurrentSortButton);

        // set the geometry of current sorting order button.
        mCurrentSortButton.setGeometry(new FvDpPoint(8, mCurrentSortButton.getDpOffset().y()), new FvDpSize(40, 40), Anchor.TOP_RIGHT);

        mSortFabsStaggerThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (!fabs.isEmpty()) {
                    final FvImageButton fab = fabs.pop();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Hiding takes 75 ms, half the 150 ms used when the buttons are shown.
                            fab.hide(TransitionAnimationType.ZOOM_OUT, new FvDpPoint(fab.widthIn(Unit.UNIT_DP) / 2, fab.heightIn(Unit.UNIT_DP) / 2), 75);
                        }
                    });
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mSortFabsStaggerThread.start();
    }

    /**
     * Shared look for the new-document labels: the background colour named translucentWhite, a
     * thin edge, 8 dp rounded corners, small text and small margins.
     */
    private void setupNewFabLabelProperties(FvButton fabLabel) {
        final int translucentWhite = 0xCFFFFFFF;
        int edgeColor = 0x0F000000;
        fabLabel.setBackGroundColor(translucentWhite);
        fabLabel.setEdgeColor(edgeColor);
        fabLabel.setEdgeWidth(FAB_TEXT_LABEL_EDGE_WIDTH);
        fabLabel.setCornerRadius(8);
        fabLabel.setTextColor(0xFF333333);
        fabLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);
        fabLabel.setMargin(Dimens.MARGIN_SMALL, Dimens.MARGIN_SMALL);
    }

    /**
     * Gives each new-document button its image, hides it, routes its taps to this scene and
     * attaches it; each label gets its text and the shared label style. All start hidden until
     * expandNewFabs shows them.
     */
    private void setupNewFabs() {
        Resources resources = mMainActivity.getResources();
        mNewButton.setImageFromResource(resources, R.drawable.fab_new);
        mNewButton.hideImmediately();
        mNewButton.setOnTapListener(this);
        mNewButton.setParent(this);

        mNewBlankButton.setImageFromResource(resources, R.drawable.fab_new_blank);
        mNewBlankButton.hideImmediately();
        mNewBlankButton.setOnTapListener(this);
        mNewBlankButton.setParent(this);
        mNewBlankLabel.setText(resources, R.string.document_list_fab_new_blank);
        setupNewFabLabelProperties(mNewBlankLabel);
        mNewBlankLabel.hideImmediately();
        mNewBlankLabel.setOnTapListener(this);
        mNewBlankLabel.setParent(this);

        mNewFileButton.setImageFromResource(resources, R.drawable.fab_new_file);
        mNewFileButton.hideImmediately();
        mNewFileButton.setOnTapListener(this);
        mNewFileButton.setParent(this);
        mNewFileLabel.setText(resources, R.string.document_list_fab_new_file);
        setupNewFabLabelProperties(mNewFileLabel);
        mNewFileLabel.hideImmediately();
        mNewFileLabel.setOnTapListener(this);
        mNewFileLabel.setParent(this);

        mNewPhotoButton.setImageFromResource(resources, R.drawable.fab_new_photo);
        mNewPhotoButton.hideImmediately();
        mNewPhotoButton.setOnTapListener(this);
        mNewPhotoButton.setParent(this);
        mNewPhotoLabel.setText(resources, R.string.document_list_fab_new_photo);
        setupNewFabLabelProperties(mNewPhotoLabel);
        mNewPhotoLabel.hideImmediately();
        mNewPhotoLabel.setOnTapListener(this);
        mNewPhotoLabel.setParent(this);

        mNewCameraButton.setImageFromResource(resources, R.drawable.fab_new_camera);
        mNewCameraButton.hideImmediately();
        mNewCameraButton.setOnTapListener(this);
        mNewCameraButton.setParent(this);
        mNewCameraLabel.setText(resources, R.string.document_list_fab_new_camera);
        setupNewFabLabelProperties(mNewCameraLabel);
        mNewCameraLabel.hideImmediately();
        mNewCameraLabel.setOnTapListener(this);
        mNewCameraLabel.setParent(this);

        mNewScannerButton.setImageFromResource(resources, R.drawable.fab_new_scanner);
        mNewScannerButton.hideImmediately();
        mNewScannerButton.setOnTapListener(this);
        mNewScannerButton.setParent(this);
        mNewScannerLabel.setText(resources, R.string.document_list_fab_new_scanner);
        setupNewFabLabelProperties(mNewScannerLabel);
        mNewScannerLabel.hideImmediately();
        mNewScannerLabel.setOnTapListener(this);
        mNewScannerLabel.setParent(this);

        mNewPcButton.setImageFromResource(resources, R.drawable.fab_new_pc);
        mNewPcButton.hideImmediately();
        mNewPcButton.setOnTapListener(this);
        mNewPcButton.setParent(this);
        mNewPcLabel.setText(resources, R.string.document_list_fab_new_pc);
        setupNewFabLabelProperties(mNewPcLabel);
        mNewPcLabel.hideImmediately();
        mNewPcLabel.setOnTapListener(this);
        mNewPcLabel.setParent(this);

        arrangeNewFabs();
    }

    /**
     * Shows the six options from the one nearest the main button outward: pairs are pushed in
     * reverse, so popping yields Blank first and PC last, 25 ms apart, with each label fading in
     * beside its button.
     */
    private void expandNewFabs() {
        mNewFabStaggerThread.interrupt(); // in case if previously in progress.
        mNewFabsExpanded = true;
        mNewButton.setRotation(45, true);
        mNewFabStaggerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                LinkedList<Pair<FvImageButton, FvButton>> labels = new LinkedList<Pair<FvImageButton, FvButton>>();
                labels.push(new Pair<FvImageButton, FvButton>(mNewPcButton, mNewPcLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewScannerButton, mNewScannerLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewCameraButton, mNewCameraLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewPhotoButton, mNewPhotoLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewFileButton, mNewFileLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewBlankButton, mNewBlankLabel));
                while (!labels.isEmpty()) {
                    final Pair<FvImageButton, FvButton> pair = labels.pop();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            FvImageButton fab = pair.first;
                            FvButton label = pair.second;
                            fab.show(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(fab.widthIn(Unit.UNIT_DP) / 2, fab.heightIn(Unit.UNIT_DP) / 2), 150);
                            label.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);
                        }
                    });
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mNewFabStaggerThread.start();
    }

    /**
     * Hides the options in the opposite order, PC first and Blank last, interrupting a running
     * expand first.
     */
    private void collapseNewFabs() {
        mNewFabStaggerThread.interrupt(); // in case if previously in progress.
        mNewFabsExpanded = false;
        mNewButton.setRotation(0, true);
        mNewFabStaggerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                LinkedList<Pair<FvImageButton, FvButton>> labels = new LinkedList<Pair<FvImageButton, FvButton>>();
                labels.push(new Pair<FvImageButton, FvButton>(mNewBlankButton, mNewBlankLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewFileButton, mNewFileLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewPhotoButton, mNewPhotoLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewCameraButton, mNewCameraLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewScannerButton, mNewScannerLabel));
                labels.push(new Pair<FvImageButton, FvButton>(mNewPcButton, mNewPcLabel));
                while (!labels.isEmpty()) {
                    final Pair<FvImageButton, FvButton> pair = labels.pop();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            FvImageButton fab = pair.first;
                            FvButton label = pair.second;
                            fab.hide(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(fab.widthIn(Unit.UNIT_DP) / 2, fab.heightIn(Unit.UNIT_DP) / 2), 150);
                            label.hide(FvWidget.TransitionAnimationType.FADE_OUT, 150);
                        }
                    });
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mNewFabStaggerThread.start();
    }

    /**
     * Stacks the six options in slots 48 dp apart from the bottom-right anchor, starting 72 dp in,
     * just past the 56 dp main button. When less than 96 dp of parent height would remain beyond
     * the next slot, a new column starts past the widest label so far. Example: a 400 dp tall
     * parent gives slots 72, 120, 168, 216 and 264; the next, 312, leaves 88 dp, so PC wraps to 72
     * in a new column.
     */
    private void arrangeNewFabs() {
        FvWidget parent = getParent();
        if (parent == null) {
            return;
        }
        float parentHeightInDp = parent.heightIn(Unit.UNIT_DP);
        float parentWidthInDp = parent.widthIn(Unit.UNIT_DP);
        float buttonSizeInDp = 40;
        float labelOffsetInDp = 48;
        float labelPaddingInDp = 8;
        mNewButton.setGeometry(new FvDpPoint(8, 8), new FvDpSize(56, 56), Anchor.BOTTOM_RIGHT);

        float offsetXInDp = 16;
        float offsetYInDp = 8 + 56 + 8;
        mNewBlankButton.setGeometry(new FvDpPoint(offsetXInDp, offsetYInDp), new FvDpSize(buttonSizeInDp, buttonSizeInDp), Anchor.BOTTOM_RIGHT);
        float labelOffsetY = offsetYInDp;
        mNewBlankLabel.adjustSize();
        mNewBlankLabel.offsetTo(new FvDpPoint(
                        offsetXInDp + labelOffsetInDp,
                        labelOffsetY + (buttonSizeInDp - mNewBlankLabel.heightIn(Unit.UNIT_DP)) / 2),
                Anchor.BOTTOM_RIGHT);
        offsetYInDp += labelOffsetInDp;
        // Distance from the parent's right edge to the label's left edge, floored at 0; the widest
        // of these decides where a wrapped column starts.
        float labelWidthMax = parentWidthInDp - mNewBlankLabel.dpBottomLeft().x();
        labelWidthMax = Math.max(0, labelWidthMax);

        // wrap to a new column when there is not enough height left
        float heightInDpGap = 2 * 48;
        // Example: with parent height 300 and offset 216, 300 - 216 = 84 is below 96, so the next
        // option starts the new column.
        if ((parentHeightInDp - offsetYInDp) < heightInDpGap) {
            // reset coordinate of base point
            offsetYInDp = 8 + 56 + 8;
            // move to the left of the widest label so far
            offsetXInDp = labelWidthMax + Dimens.MARGIN_DEFAULT;
        }
        mNewFileButton.setGeometry(new FvDpPoint(offsetXInDp, offsetYInDp), new FvDpSize(buttonSizeInDp, buttonSizeInDp), Anchor.BOTTOM_RIGHT);
        mNewFileLabel.adjustSize();
        mNewFileLabel.offsetTo(new FvDpPoint(
                        offsetXInDp + buttonSizeInDp + labelPaddingInDp,
                        offsetYInDp + (buttonSizeInDp - mNewBlankLabel.heightIn(Unit.UNIT_DP)) / 2),
                Anchor.BOTTOM_RIGHT);
        offsetYInDp += labelOffsetInDp;
        labelWidthMax = Math.max(labelWidthMax, parentWidthInDp - mNewFileLabel.dpBottomLeft().x());
        if ((parentHeightInDp - offsetYInDp) < heightInDpGap) {
            offsetYInDp = 8 + 56 + 8;
            offsetXInDp = labelWidthMax + Dimens.MARGIN_DEFAULT;
        }
        mNewPhotoButton.setGeometry(new FvDpPoint(offsetXInDp, offsetYInDp), new FvDpSize(buttonSizeInDp, buttonSizeInDp), Anchor.BOTTOM_RIGHT);
        mNewPhotoLabel.adjustSize();
        mNewPhotoLabel.offsetTo(new FvDpPoint(
                        offsetXInDp + buttonSizeInDp + labelPaddingInDp,
                        offsetYInDp + (buttonSizeInDp - mNewBlankLabel.heightIn(Unit.UNIT_DP)) / 2),
                Anchor.BOTTOM_RIGHT);
        offsetYInDp += labelOffsetInDp;
        labelWidthMax = Math.max(labelWidthMax, parentWidthInDp - mNewPhotoLabel.dpBottomLeft().x());
        if ((parentHeightInDp - offsetYInDp) < heightInDpGap) {
            offsetYInDp = 8 + 56 + 8;
            offsetXInDp = labelWidthMax + Dimens.MARGIN_DEFAULT;
        }
        mNewCameraButton.setGeometry(new FvDpPoint(offsetXInDp, offsetYInDp), new FvDpSize(buttonSizeInDp, buttonSizeInDp), Anchor.BOTTOM_RIGHT);
        mNewCameraLabel.adjustSize();
        mNewCameraLabel.offsetTo(new FvDpPoint(
                        offsetXInDp + buttonSizeInDp + labelPaddingInDp,
                        offsetYInDp + (buttonSizeInDp - mNewBlankLabel.heightIn(Unit.UNIT_DP)) / 2),
                Anchor.BOTTOM_RIGHT);
        offsetYInDp += labelOffsetInDp;
        labelWidthMax = Math.max(labelWidthMax, parentWidthInDp - mNewCameraLabel.dpBottomLeft().x());
        if ((parentHeightInDp - offsetYInDp) < heightInDpGap) {
            offsetYInDp = 8 + 56 + 8;
            offsetXInDp = labelWidthMax + Dimens.MARGIN_DEFAULT;
        }
        mNewScannerButton.setGeometry(new FvDpPoint(offsetXInDp, offsetYInDp), new FvDpSize(buttonSizeInDp, buttonSizeInDp), Anchor.BOTTOM_RIGHT);
        mNewScannerLabel.adjustSize();
        mNewScannerLabel.offsetTo(new FvDpPoint(offsetXInDp + buttonSizeInDp + labelPaddingInDp, offsetYInDp + (buttonSizeInDp - mNewBlankLabel.heightIn(Unit.UNIT_DP)) / 2), Anchor.BOTTOM_RIGHT);
        offsetYInDp += labelOffsetInDp;
        labelWidthMax = Math.max(labelWidthMax, parentWidthInDp - mNewScannerLabel.dpBottomLeft().x());
        if ((parentHeightInDp - offsetYInDp) < heightInDpGap) {
            offsetYInDp = 8 + 56 + 8;
            offsetXInDp = labelWidthMax + Dimens.MARGIN_DEFAULT;
        }
        mNewPcButton.setGeometry(new FvDpPoint(offsetXInDp, offsetYInDp), new FvDpSize(buttonSizeInDp, buttonSizeInDp), Anchor.BOTTOM_RIGHT);
        mNewPcLabel.adjustSize();
        mNewPcLabel.offsetTo(new FvDpPoint(offsetXInDp + buttonSizeInDp + labelPaddingInDp, offsetYInDp + (buttonSizeInDp - mNewBlankLabel.heightIn(Unit.UNIT_DP)) / 2), Anchor.BOTTOM_RIGHT);
    }

    /**
     * After the delay, shows the main new-document button when no search is active and the active
     * sort button in any case; an interrupt during the sleep skips both.
     */
    public void showFabsLater(final long delayMill) {
        Runnable showFabDelayRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(delayMill);
                } catch (InterruptedException e) {
                    return;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(mSearchWord)) {
                            FabDirector.show(mNewButton);
                        }
                        FabDirector.show(mCurrentSortButton);
                    }
                });
            }
        };
        mShowFabDelayThread = new Thread(showFabDelayRunnable);
        mShowFabDelayThread.start();

    }

    /**
     * Dialog for a new document from a bundled PDF template. The choices live in one-element
     * arrays so the anonymous listeners can change them; OK reads them to pick the asset, page
     * count and title, creates the document, and may sync it or send it to Favorite.
     */
    private void showNewDocumentDialog() {

        final int[] documentType = {0}; // 0: Blank, 1: Wide ruled, 2: Narrow ruled, 3: Graph
        final boolean[] portrait = {true};
        final boolean[] pageCountHasValue = {true};
        final boolean[] titleHasValue = {false};
        final boolean[] addToFavorite = {false};
        final String[] documentTitle = {""};
        // The starting page count comes from a string resource and is parsed only when OK is
        // pressed.
        final String[] pageCount = {mMainActivity.getString(R.string.document_list_dialog_new_document_page_default)}; // Default

        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme)
                .setTitle(R.string.document_list_dialog_new_document_message);

        builder.setView(R.layout.dialog_new_document);

        // The other options
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The asset is chosen by orientation and documentType; for example landscape with
                // type 3 gives graph_page_landscape.pdf. A type outside 0 to 3 leaves the name
                // null.
                String assetFilename = null;
                if (portrait[0]) {
                    switch(documentType[0]) {
                        case 0:
                            assetFilename = "blank_page_portrait.pdf";
                            break;
                        case 1:
                            assetFilename = "wide_ruled_page_portrait.pdf";
                            break;
                        case 2:
                            assetFilename = "narrow_ruled_page_portrait.pdf";
                            break;
                        case 3:
                            assetFilename = "graph_page_portrait.pdf";
                            break;
                    }
                } else {
                    switch (documentType[0]) {
                        case 0:
                            assetFilename = "blank_page_landscape.pdf";
                            break;
                        case 1:
                            assetFilename = "wide_ruled_page_landscape.pdf";
                            break;
                        case 2:
                            assetFilename = "narrow_ruled_page_landscape.pdf";
                            break;
                        case 3:
                            assetFilename = "graph_page_landscape.pdf";
                            break;
                    }
                }
                // A page count that does not parse falls back to 10 pages.
                int pageNumber;
                try {
                    pageNumber = Integer.parseInt(pageCount[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    pageNumber = 10;
                }
                LocalFiles localFiles = new LocalFiles(mMainActivity);
                FvDocumentFormat document = localFiles.createFvDocument(
                        documentTitle[0],
                        mMainActivity.getResources().getAssets(),
                        assetFilename,
                        pageNumber);

                // warn when the local storage is nearly full
                if (!mSharedPreferences.getDocumentWipeoutInformed()
                        && !mSharedPreferences.getAccountSettingsDone()
                        && localFiles.getLocalDocumentNearFull(Favorite.getInstance(mMainActivity),
                        mSharedPreferences)) {
                    // The near-full notice is shown only for users without account settings who
                    // have not been told about wipe-out yet, and only when local storage is
                    // reported nearly full.
                    mMainActivity.showLocalDocumentNearFull();
                }

                // After the new document exists, LocalFiles runs its overflow handling with the
                // current preferences and Favorite.
                LocalFiles localFilesManager = new LocalFiles(mMainActivity);
                localFilesManager.wipeOutOrMakeThumbnailOverflowedDocuments(mSharedPreferences,
                        Favorite.getInstance(mMainActivity));

                // Send the document if the user is in online mode.
                if (mSharedPreferences.getAccountSettingsDone()) {
                    // With account settings done, the new document is sent to the server as a
                    // one-element list.
                    DocumentSync
                            .getInstance(mMainActivity)
                            .sendDocuments(new LinkedList<FvDocumentFormat>() {{add(document);}});
                }
                mMainActivity.updateDocumentList();

                // Add the new document to Favorite if requested.
                if (addToFavorite[0]) {
                    // With the Favorite box ticked, the new document becomes the only selection
                    // and FavoriteScene starts with it, the same hand-off as the footer's favorite
                    // action.
                    mSelectedBooks.clear();
                    mSelectedBooks.add(document);
                    mGlobalVariables.selectedDocuments = mSelectedBooks;
                    mMainActivity.startScene(FavoriteScene.class, null, StartMode.START_MODE_STANDARD);
                    mMainActivity.getFloatingWidget().updateTabFabFocus(FavoriteScene.class);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        // The dialog is shown before the lookups below because a layout given to setView by
        // resource id is only inflated into the dialog once it is shown.
        alertDialog.show();

        // Buttons for selecting document type
        ImageButton documentTypeBlankButton = (ImageButton) alertDialog.findViewById(R.id.blank_document_button);
        ImageButton documentTypeWideRuledButton = (ImageButton) alertDialog.findViewById(R.id.wide_ruled_document_button);
        ImageButton documentTypeNarrowRuledButton = (ImageButton) alertDialog.findViewById(R.id.narrow_ruled_document_button);
        ImageButton documentTypeGraphButton = (ImageButton) alertDialog.findViewById(R.id.graph_document_button);
        // Exactly one template button is marked selected at a time; each click repaints all four
        // backgrounds and records its index.
        documentTypeBlankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentTypeBlankButton.setBackgroundResource(R.drawable.selection_background_selected);
                documentTypeWideRuledButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeNarrowRuledButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeGraphButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentType[0] = 0;
            }
        });
        documentTypeWideRuledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentTypeBlankButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeWideRuledButton.setBackgroundResource(R.drawable.selection_background_selected);
                documentTypeNarrowRuledButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeGraphButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentType[0] = 1;
            }
        });
        documentTypeNarrowRuledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentTypeBlankButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeWideRuledButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeNarrowRuledButton.setBackgroundResource(R.drawable.selection_background_selected);
                documentTypeGraphButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentType[0] = 2;
            }
        });
        documentTypeGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentTypeBlankButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeWideRuledButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeNarrowRuledButton.setBackgroundResource(R.drawable.selection_background_unselected);
                documentTypeGraphButton.setBackgroundResource(R.drawable.selection_background_selected);
                documentType[0] = 3;
            }
        });

        // Radio buttons for page direction
        RadioButton documentTypePortraitButton = (RadioButton) alertDialog.findViewById(R.id.portrait_button);
        RadioButton documentTypeLandscapeButton = (RadioButton) alertDialog.findViewById(R.id.landscape_button);
        // Each orientation click unchecks the other radio button and records the choice.
        documentTypePortraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentTypeLandscapeButton.setChecked(false);
                portrait[0] = true;
            }
        });
        documentTypeLandscapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentTypePortraitButton.setChecked(false);
                portrait[0] = false;
            }
        });

        // Check box for adding to Favorite
        CheckBox addToFavoriteCheckBox = (CheckBox) alertDialog.findViewById(R.id.add_to_favorite_check_box);
        // The checkbox state is copied on each click and read when OK is pressed.
        addToFavoriteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToFavorite[0] = addToFavoriteCheckBox.isChecked();
            }
        });

        // Dialog
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Counting page
        AppCompatEditText pageCountEdittext = (AppCompatEditText) alertDialog.findViewById(R.id.page_count_edittext);
        AppCompatButton minusButton = (AppCompatButton) alertDialog.findViewById(R.id.minus_button);
        AppCompatButton plusButton = (AppCompatButton) alertDialog.findViewById(R.id.plus_button);
        // Leading zeros are stripped and written back: "007" becomes "7", and setText runs this
        // watcher again with the clean text. A lone "0" is kept but leaves OK disabled.
        pageCountEdittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String text = charSequence.toString();
                if (text.indexOf("0") > -1 && text.length() > 1 && text.charAt(0) == '0') {
                    // remove the heading zero
                    while (text.length() > 1 && text.charAt(0) == '0') {
                        text = text.substring(1);
                    }
                    pageCountEdittext.setText(text);
                    return;
                }
                // OK needs a non-empty count other than "0" and a non-empty title.
                pageCountHasValue[0] = charSequence.length() > 0;
                positiveButton.setEnabled(pageCountHasValue[0] && titleHasValue[0]
                        && !charSequence.toString().equals("0"));
                pageCount[0] = charSequence.toString();
                try {
                    int num = Integer.parseInt(pageCount[0]);
                    // The steppers keep the count within 1 to 999: minus is disabled at 1 or
                    // below, plus at 999 or above. Text that does not parse leaves their state
                    // unchanged.
                    if (num <= 1) {
                        minusButton.setEnabled(false);
                        plusButton.setEnabled(true);
                    } else if (num >= 999) {
                        minusButton.setEnabled(true);
                        plusButton.setEnabled(false);
                    } else {
                        minusButton.setEnabled(true);
                        plusButton.setEnabled(true);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Example: count "5" becomes "4"; unparsable text becomes "1". Setting the text runs the
        // watcher, which updates the stored count and the OK button.
        minusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int num;
                try {
                    num = Integer.parseInt(pageCount[0]) - 1;
                } catch (NumberFormatException e) {
                    num = 1;
                }
                pageCountEdittext.setText("" + num);
                if (num <= 1) {
                    minusButton.setEnabled(false);
                    plusButton.setEnabled(true);
                } else if (num >= 999) {
                    minusButton.setEnabled(true);
                    plusButton.setEnabled(false);
                } else {
                    minusButton.setEnabled(true);
                    plusButton.setEnabled(true);
                }
            }
        });
        // Holding minus repeats the decrement: the first repeat comes 500 ms after touch down,
        // then every 100 ms until release or until the count reaches 1. Returning false lets the
        // normal click still fire.
        minusButton.setOnTouchListener(new View.OnTouchListener() {

            private boolean pressed = false;
            Handler handler = new Handler();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = true;

                        new Handler().postDelayed(handlerRunnable, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        break;
                }
                return false;
            }

            // repeats the decrement while the button is held
            private Runnable handlerRunnable = new Runnable() {

                @Override
                public void run() {
                    if (pressed) {
                        int num;
                        try {
                            num = Integer.parseInt(pageCount[0]) - 1;
                        } catch (NumberFormatException e) {
                            num = 1;
                        }
                        // A repeat never writes a count below 1.
                        if (num >= 1) {
                            pageCountEdittext.setText("" + num);
                        }
                        if (num <= 1) {
                            minusButton.setEnabled(false);
                            pressed = false;
                            plusButton.setEnabled(true);
                        } else if (num >= 999) {
                            minusButton.setEnabled(true);
                            plusButton.setEnabled(false);
                        } else {
                            minusButton.setEnabled(true);
                            plusButton.setEnabled(true);
                        }
                        handler.postDelayed(this, 100);
                    }
                }
            };
        });
        // Example: "998" becomes "999", which disables plus; unparsable text becomes "1".
        plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int num;
                try {
                    num = Integer.parseInt(pageCount[0]) + 1;
                } catch (NumberFormatException e) {
                    num = 1;
                }
                pageCountEdittext.setText("" + num);
                if (num <= 1) {
                    minusButton.setEnabled(false);
                    plusButton.setEnabled(true);
                } else if (num >= 999) {
                    minusButton.setEnabled(true);
                    plusButton.setEnabled(false);
                } else {
                    minusButton.setEnabled(true);
                    plusButton.setEnabled(true);
                }
            }
        });
        // Holding plus repeats the increment in the same rhythm, stopping on release or at 999,
        // and never writes a count above 999.
        plusButton.setOnTouchListener(new View.OnTouchListener() {

            private boolean pressed = false;
            Handler handler = new Handler();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = true;
                        new Handler().postDelayed(handlerRunnable, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        break;
                }
                return false;
            }

            // repeats the increment while the button is held
            private Runnable handlerRunnable = new Runnable() {

                @Override
                public void run() {
                    if (pressed) {
                        int num;
                        try {
                            num = Integer.parseInt(pageCount[0]) + 1;
                        } catch (NumberFormatException e) {
                            num = 1;
                        }
                        if (num <= 999) {
                            pageCountEdittext.setText("" + num);
                        }
                        if (num <= 1) {
                            minusButton.setEnabled(false);
                            plusButton.setEnabled(true);
                        } else if (num >= 999) {
                            minusButton.setEnabled(true);
                            pressed = false;
                            plusButton.setEnabled(false);
                        } else {
                            minusButton.setEnabled(true);
                            plusButton.setEnabled(true);
                        }
                        handler.postDelayed(this, 100);
                    }
                }
            };
        });

        // The title starts as a 14-digit local timestamp from year to second, so OK is usable at
        // once; titleHasValue is set by hand because setText runs before the watcher is attached.
        AppCompatEditText titleEditText = (AppCompatEditText) alertDialog.findViewById(R.id.title_edittext);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        documentTitle[0] = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        titleHasValue[0] = true;
        titleEditText.setText(documentTitle[0]);
        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Title edits keep the OK button in step with both fields and store the current
                // title for OK.
                titleHasValue[0] = charSequence.length() > 0;
                positiveButton.setEnabled(pageCountHasValue[0] && titleHasValue[0]
                        && !pageCount[0].equals("0"));
                documentTitle[0] = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Asks for a search word; OK filters the list by it and Cancel clears the selection. OK starts
     * enabled only when a search is already active, and afterwards follows whether the field is
     * empty.
     */
    private void showSearchDialog(String prefill) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setMessage(R.string.document_list_footer_search_title);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_search_title_input, null);
        builder.setView(customView);

        EditText editText = (EditText) customView.findViewById(R.id.textedit_document_title);
        // prefill the search word
        editText.setText(prefill);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                filterTitle(editText.getText().toString());
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearSelection();
            }
        });
        AlertDialog dialog = builder.create();
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (editText.getText().toString().isEmpty()) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(mSearchWord));
        MyFirebaseAnalytics.logFunctionEvent("Search Document");

        shouldBeDismissedAlertDialogOnResume = dialog;
    }

    /**
     * Rebuilds the list from local files, keeping titles that contain the filter,
     * case-sensitively; an empty filter keeps every title. Then shows the search bar with the word
     * and hides the new-document and tab buttons.
     */
    private void filterTitle(String filter) {
        mFilterTitleEnabled = true;
        clearSelection();
        DocumentFormatAdapter adapter = new DocumentFormatAdapter();

        LocalFiles localFiles = new LocalFiles(mMainActivity);
        List<FvDocumentFormat> documents = localFiles.getDocumentList();
        for (FvDocumentFormat document : documents) {
            if (document.getTitle().contains(filter)) {
                adapter.add(adapter.getItemCount(), document);
            }
        }
        // The search word is stored before the adapter is installed, so
        // updateDocumentFormatAdapter shows the no-hit label instead of the hints when nothing
        // matches.
        mSearchWord = filter;
        updateDocumentFormatAdapter(adapter);
        mSearchTextLabel.setText(filter);
        mSearchBar.show(TransitionAnimationType.FADE_OUT, 150);

        // hide the new document button
        mNewButton.hideImmediately();

        mMainActivity.getFloatingWidget().hideTabFabsImmediately();
    }

    /**
     * Clears the selection, rebuilds the full list and resets the search word and filter flag.
     */
    private void unfilterTitle() {
        clearSelection();
        updateDocumentFormatAdapter();
        mSearchWord = "";
        mFilterTitleEnabled = false;
    }

    public void updateDocumentFormatAdapter() {
        updateDocumentFormatAdapter(false);
    }

    /**
     * Rebuilds the list from local files when forced or when the listed documents and the files
     * differ in either direction. Example: listed {A, B} with {A, B, C} on disk triggers a
     * rebuild; equal sets with forcefullyUpdate false return without change.
     */
    public void updateDocumentFormatAdapter(boolean forcefullyUpdate) {
        DocumentFormatAdapter adapter = new DocumentFormatAdapter();
        LocalFiles localFiles = new LocalFiles(mMainActivity);
        HashSet<FvDocumentFormat> fileList = new HashSet<FvDocumentFormat>(localFiles.getDocumentList());
        HashSet<FvDocumentFormat> adapterFileList = new HashSet<>();
        boolean shouldBeUpdated = forcefullyUpdate;
        for (int i = 0; i < mDocumentFormatAdapter.getItemCount(); i++) {
            adapterFileList.add(mDocumentFormatAdapter.getItem(i));
        }
        if (!fileList.containsAll(adapterFileList)
                || !adapterFileList.containsAll(fileList)) {
            shouldBeUpdated = true;
        }
        // update only when forced or the local files differ from the listed ones
        if (!shouldBeUpdated) {
            return;
        }
        // Files are added in set order; the sort applied when the adapter is installed fixes the
        // final order.
        for (FvDocumentFormat file : fileList) {
            adapter.add(adapter.getItemCount(), file);
        }
        updateDocumentFormatAdapter(adapter);
    }

    /**
     * Installs an adapter: sorts it by the active sort button, attaches it to the shelf, and picks
     * what an empty list shows, the hints without a search or the no-hit label with one.
     */
    public void updateDocumentFormatAdapter(DocumentFormatAdapter adapter) {
        mDocumentFormatAdapter = adapter;
        if (mCurrentSortButton == mSortAlphabeticalAscentButton) {
            mDocumentFormatAdapter.sortAlphabeticalAscent();
        } else if (mCurrentSortButton == mSortAlphabeticalDescentButton) {
            mDocumentFormatAdapter.sortAlphabeticalDescent();
        } else if (mCurrentSortButton == mSortTimeAscentButton) {
            mDocumentFormatAdapter.sortTimeAscent();
        } else if (mCurrentSortButton == mSortTimeDescentButton) {
            mDocumentFormatAdapter.sortTimeDescent();
        }

        // The hints are faded out first; the checks below bring them back when the list is empty
        // and no search is active.
        mPersistentHintShelf.hide(TransitionAnimationType.FADE_OUT, 500);
        mPersistentHintHorizontalImage.hide(TransitionAnimationType.FADE_OUT, 500);

        mShelf.setAdapter(mDocumentFormatAdapter);
        mDocumentFormatAdapter.notifyDataSetChanged();

        // With no search and account settings done, the hints appear at once; the fade-in further
        // down covers the empty-list case without a search as well.
        if (mDocumentFormatAdapter.getItemCount() <= 0){
            if (TextUtils.isEmpty(mSearchWord)) {
                // hide the search hit description label
                mNoSearchHitDescription.hideImmediately();
                // account already set up: show the hints immediately
                if (mSharedPreferences.getAccountSettingsDone()) {
                    mPersistentHintShelf.showImmediately();
                    float heightInFc = heightIn(Unit.UNIT_FC);
                    if (heightInFc >= 1f) {
                        mPersistentHintHorizontalImage.hideImmediately();
                    } else {
                        mPersistentHintHorizontalImage.showImmediately();
                    }
                }
            } else {
                // Display a label to explain that no document with the keyword can be found
                String tempStr1 = mMainActivity.getString(R.string.document_list_no_search_hit_description, mSearchWord);
                // The no-hit text is formatted with the search word, and the label's height is
                // fitted to the new text.
                mNoSearchHitDescription.setText(tempStr1);
                mNoSearchHitDescription.showImmediately();
                mNoSearchHitDescription.adjustHeight();
                // Hide the hints
                mPersistentHintShelf.hideImmediately();
                mPersistentHintHorizontalImage.hideImmediately();
            }
        } else {
            // documents are listed: hide the no-hit label
            mNoSearchHitDescription.hideImmediately();
        }

        if (mDocumentFormatAdapter.getItemCount() <= 0) {
            if (TextUtils.isEmpty(mSearchWord)) {
                mPersistentHintShelf.show(TransitionAnimationType.FADE_OUT, 500);

                float heightInFc = heightIn(Unit.UNIT_FC);
                if (heightInFc >= 1f) {
                    mPersistentHintHorizontalImage.hide(TransitionAnimationType.FADE_OUT, 500);
                } else {
                    mPersistentHintHorizontalImage.show(TransitionAnimationType.FADE_OUT, 500);
                }
            }
        }
    }

    /**
     * Lays out the scene for its current size: rebuilds the hint rows from orientation, account
     * and campaign state, sizes the shelves, no-hit label, sort button and search bar, and
     * refreshes the document racks. Returns early when the FC size is zero in both directions.
     */
    private void arrangeUi() {
        FvFcSize screenSize = getFcSize();
        // In landscape the hint image takes the left third and the hint shelf the right two
        // thirds; an FC width of 1 gives about 0.33 and 0.67.
        FvFcSize newBlankLabelSize = new FvFcSize(screenSize.width() * 1/3, screenSize.height());
        FvFcSize manualLayoutSize = new FvFcSize(screenSize.width() * 2/3, screenSize.height());

        float width = getDpSize().width();

        // if given FvFcSize is not valid, don't do anything
        if (screenSize.height() == 0 && screenSize.width() == 0) {
            return;
        }

        mPersistentHintAdapter = new PersistentHintAdapter();
        BillingUtil.SubscriptionPlan plan = BillingUtil.SubscriptionPlan.FREE;
        // With the debug quota switch on, the fake plan from preferences is used; otherwise the
        // stored plan counts only while the subscription status is not DISABLED, and FREE is kept
        // in every other case.
        if (mSharedPreferences.getFakeServerQuotaForDebugEnabled()) {
            switch (mSharedPreferences.getFakePlanForDebug()) {
                case FREE:
                    plan = BillingUtil.SubscriptionPlan.FREE;
                    break;
                case BASIC:
                    plan = BillingUtil.SubscriptionPlan.BASIC;
                    break;
                case PREMIUM:
                    plan = BillingUtil.SubscriptionPlan.PREMIUM;
                    break;
                case CAMPAIGN:
                    plan = BillingUtil.SubscriptionPlan.CAMPAIGN;
                    break;
                default:
                    break;
            }
        } else {
            if (!(mSharedPreferences.getSubscriptionStatus() == BillingUtil.SubscriptionStatus.DISABLED)) {
                switch (mSharedPreferences.getSubscriptionPlan()) {
                    case FREE:
                        plan = BillingUtil.SubscriptionPlan.FREE;
                        break;
                    case BASIC:
                        plan = BillingUtil.SubscriptionPlan.BASIC;
                        break;
                    case PREMIUM:
                        plan = BillingUtil.SubscriptionPlan.PREMIUM;
                        break;
                    case CAMPAIGN:
                        plan = BillingUtil.SubscriptionPlan.CAMPAIGN;
                        break;
                    default:
                        break;
                }
            }
        }

        // The current time is used to look up a campaign that is active right now; null means
        // none.
        Date now = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
        DocumentServerConnection.CampaignInfo activeCamapignInfo = mSharedPreferences.getActiveCampaignInfo(now);
        boolean hasActiveCamapign = activeCamapignInfo != null;

        BillingUtil.SubscriptionStatus status = mSharedPreferences.getSubscriptionStatus();
        // Example: account done, status not DISABLED and plan CAMPAIGN make showJoinedCampaign and
        // subscribed both true, so the join guide stays hidden and the joined rows appear. With
        // plan FREE and an active campaign, showCampaign is true instead.
        boolean showJoinedCampaign = mSharedPreferences.getAccountSettingsDone() && !(status == BillingUtil.SubscriptionStatus.DISABLED) &&
                plan == BillingUtil.SubscriptionPlan.CAMPAIGN;
        boolean subscribed = mSharedPreferences.getAccountSettingsDone() && !(status == BillingUtil.SubscriptionStatus.DISABLED)
                && (plan == BillingUtil.SubscriptionPlan.CAMPAIGN ||
                plan == BillingUtil.SubscriptionPlan.BASIC ||
                plan == BillingUtil.SubscriptionPlan.PREMIUM);
        // the campaign guide is only offered to users without an active paid plan
        boolean showCampaign = false;
        if (!subscribed) {
            showCampaign = hasActiveCamapign;
        }

        // Portrait puts the hint image in the first row of a hint shelf covering the whole scene;
        // landscape uses the separate image on the left instead.
        if (screenSize.height() >= 1.0f) {
            // vertical mode
            mPersistentHintShelf.setGeometry(new FvFcPoint(0, 0), screenSize, Anchor.CENTER);
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_IMAGE);
        } else {
            // landscape
            mPersistentHintHorizontalImage.setGeometry(new FvFcPoint(0, 0), newBlankLabelSize, Anchor.LEFT);
            mPersistentHintShelf.setGeometry(new FvFcPoint(0, 0), manualLayoutSize, Anchor.RIGHT);
        }
        // Row order: image in portrait, description, driver link when account settings are done,
        // then either the campaign guide rows or the joined-campaign rows.
        mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_DESCRIPTION);

        if (mSharedPreferences.getAccountSettingsDone()) {
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_GET_DRIVER);
        }

        if (showCampaign) {
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_HORIZONTAL_LINE);
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_CAMPAIGN_TITLE);
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_CAMPAIGN_IMAGE);
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_CAMPAIGN_SUBMIT);
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_CAMPAIGN_DESCRIPTION);
        } else if (showJoinedCampaign) {
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_HORIZONTAL_LINE);
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_CAMPAIGN_JOINED_TITLE);
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_CAMPAIGN_IMAGE);
            mPersistentHintAdapter.add(mPersistentHintAdapter.getItemCount(), HintElement.HINT_CAMPAIGN_DETAIL);

        }

        // The no-hit label spans the width minus a huge margin on each side and starts at height
        // 0; adjustHeight then fits it to its text.
        mNoSearchHitDescription.setGeometry(new FvDpPoint(Dimens.MARGIN_HUGE, Dimens.MARGIN_HUGE),
                new FvDpSize(width - 2f * Dimens.MARGIN_HUGE, 0),
                Anchor.TOP);
        mNoSearchHitDescription.adjustHeight();

        mShelf.setGeometry(new FvFcPoint(0,0), getFcSize(), Anchor.CENTER);
        FvDpSize sortFabSize = new FvDpSize(40, 40);
        // Only the active sort button is positioned here; the others get their places when the fan
        // expands.
        mCurrentSortButton.setGeometry(new FvDpPoint(8, 8), sortFabSize, Anchor.TOP_RIGHT);
        mDocumentFormatAdapter.notifyDataSetChanged();

        if (mFooterMenu != null) {
            mFooterMenu.arrangeUi();
        }

        FvWidget parent = getParent();
        if (parent != null) {
            mSearchBar.setGeometry(new FvDpPoint(0, 0),
                    new FvDpSize(parent.widthIn(Unit.UNIT_DP), Dimens.FOOTER_HEIGHT), Anchor.BOTTOM);
        }

        // The new hint adapter is attached on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPersistentHintShelf.setAdapter(mPersistentHintAdapter);
            }
        });
    }

    /**
     * Builds the widget tree once: hint shelf and no-hit label, the document shelf, the sort
     * buttons with the stored order, the search bar and finally the new-document buttons. Returns
     * early when resources are not available.
     */
    private void setupUi() {
        Resources resources = getResources();
        if (resources == null) {
            return;
        }

        // Persistent Hint
        mPersistentHintShelf.hideImmediately();
        mPersistentHintShelf.setScaleEnabled(false);
        mPersistentHintShelf.setParent(this);

        // No search hit description
        mNoSearchHitDescription.setText(getResources(), R.string.document_list_no_search_hit_description);
        mNoSearchHitDescription.setTextColor(0xFFFFFFFF);
        mNoSearchHitDescription.setTextSize(Dimens.TEXT_SIZE_BODY1);
        mNoSearchHitDescription.hideImmediately();
        mNoSearchHitDescription.setParent(this);

        // Persistent hint image view default setting
        if (mSharedPreferences.getAccountSettingsDone()) {
            mPersistentHintHorizontalImage.setImageFromResource(getResources(), R.drawable.description_online_mode);
        } else {
            mPersistentHintHorizontalImage.setImageFromResource(getResources(), R.drawable.description_no_document);
        }
        mPersistentHintHorizontalImage.hideImmediately();
        mPersistentHintHorizontalImage.setParent(this);

        // DocumentFormat List Shelf
        // The list has to be updated given the number of local files.
        updateDocumentFormatAdapter();
        // The shelf starts hidden and is shown by the polling thread once the renderer is
        // available.
        mShelf.hideImmediately();
        showMShelfLater();
        mShelf.setParent(this);

        mSortAlphabeticalAscentButton.setImageFromResource(resources, R.drawable.fab_sort_alphabetical_asc);
        mSortAlphabeticalAscentButton.setOnTapListener(this);
        mSortAlphabeticalAscentButton.hideImmediately();
        mSortAlphabeticalAscentButton.setParent(this);
        mSortAlphabeticalDescentButton.setImageFromResource(resources, R.drawable.fab_sort_alphabetical_desc);
        mSortAlphabeticalDescentButton.setOnTapListener(this);
        mSortAlphabeticalDescentButton.hideImmediately();
        mSortAlphabeticalDescentButton.setParent(this);
        mSortTimeAscentButton.setImageFromResource(resources, R.drawable.fab_sort_time_asc);
        mSortTimeAscentButton.setOnTapListener(this);
        mSortTimeAscentButton.hideImmediately();
        mSortTimeAscentButton.setParent(this);
        mSortTimeDescentButton.setImageFromResource(resources, R.drawable.fab_sort_time_desc);
        mSortTimeDescentButton.setOnTapListener(this);
        mSortTimeDescentButton.hideImmediately();
        mSortTimeDescentButton.setParent(this);
        // The stored order sorts the adapter and selects the visible sort button; an order outside
        // the four cases keeps the button already set.
        GlobalVariables.SortOrder sortOrder = mGlobalVariables.sortOrder;
        switch (sortOrder) {
            case SORT_ORDER_TIME_DECENT:
                mDocumentFormatAdapter.sortTimeDescent();
                mCurrentSortButton = mSortTimeDescentButton;
                break;
            case SORT_ORDER_TIME_ASCENT:
                mDocumentFormatAdapter.sortTimeAscent();
                mCurrentSortButton = mSortTimeAscentButton;
                break;
            case SORT_ORDER_ALPHABETICAL_DECENT:
                mDocumentFormatAdapter.sortAlphabeticalDescent();
                mCurrentSortButton = mSortAlphabeticalDescentButton;
                break;
            case SORT_ORDER_ALPHABETICAL_ASCENT:
                mDocumentFormatAdapter.sortAlphabeticalAscent();
                mCurrentSortButton = mSortAlphabeticalAscentButton;
                break;
            default:
                break;
        }
        mDocumentFormatAdapter.notifyDataSetChanged();

        // Set up search bar
        FvFrameLayout leftSpacer = new FvFrameLayout();
        // Fixed-size spacers give the search bar a default margin at both ends.
        leftSpacer.setGeometry(new FvDpPoint(0, 0), new FvDpSize(Dimens.MARGIN_DEFAULT,
                Dimens.MARGIN_DEFAULT), Anchor.CENTER);
        leftSpacer.setParent(mSearchBar);

        mSearchIcon.setImageFromResource(getResources(), R.drawable.footer_search);
        mSearchIcon.setGeometry(new FvDpPoint(0, 0), new FvDpSize(36, 36), Anchor.CENTER);
        mSearchIcon.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mSearchIcon.setOnTapListener(this);
        mSearchIcon.setParent(mSearchBar);

        mSearchTextLabel.enableSharingRest(true);
        mSearchTextLabel.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mSearchTextLabel.setTextGravity(FvGravity.LEFT);
        mSearchTextLabel.setOnTapListener(this);
        mSearchTextLabel.setMargin(Dimens.MARGIN_DEFAULT, 0);
        mSearchTextLabel.setSingleLine(true);
        mSearchTextLabel.setTextColor(0xFFFFFFFF);
        mSearchTextLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
        mSearchTextLabel.setParent(mSearchBar);

        mCloseSearchButton.setImageFromResource(getResources(), R.drawable.other_close);
        mCloseSearchButton.setGeometry(new FvDpPoint(0, 0), new FvDpSize(36, 36), Anchor.CENTER);
        mCloseSearchButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCloseSearchButton.setOnTapListener(this);
        mCloseSearchButton.setParent(mSearchBar);

        FvFrameLayout rightSpacer = new FvFrameLayout();
        rightSpacer.setGeometry(new FvDpPoint(0, 0), new FvDpSize(Dimens.MARGIN_DEFAULT,
                Dimens.MARGIN_DEFAULT), Anchor.CENTER);
        rightSpacer.setParent(mSearchBar);

        // The bar starts hidden and is shown by filterTitle.
        mSearchBar.hideImmediately();
        mSearchBar.setBackGroundColor(0xFF333333);
        mSearchBar.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
        mSearchBar.setParent(this);

        setupNewFabs();
    }

    @Override
    public void onNfcTagDetected(String tagData) {
        Log.d("DocumentListScene", "# onTagDiscovered");
        if (mIsInSelectionMode) {
            if (mSelectedBooks.isEmpty()) {
                return;
            }
            EpsonPrinter printer = EpsonPrinter.createPrinter(tagData);
            if (printer != null) {
                int totalPages = 0;
                for (FvDocumentFormat document : mSelectedBooks) {
                    String title = document.getTitle();
                    // Job names are the title cut to 30 characters.
                    String jobName = title.substring(0, Math.min(title.length(), 30));
                    PrintJob printJob = new PrintJob(printer, jobName, document, true);
                    PrintForegroundService.print(getActivity(), printJob);
                    totalPages += document.getTotalNumberOfPages();
                    // seconds since the document was created
                    long elapsedSeconds = System.currentTimeMillis() / 1000 - document.getDocumentId();
                    // 300 s is five minutes and 129600 s is 36 hours, so a document printed within
                    // five minutes of its id time logs both events.
                    if (elapsedSeconds <= 300) {
                        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In5Minutes);
                    }
                    if (elapsedSeconds <= 129600) {
                        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In36Hours);
                    }
                }
                // One summary event covers the whole batch, with the number of selected documents
                // and the total page count.
                MyFirebaseAnalytics.logPrintEvent(1, mSelectedBooks.size(), totalPages, totalPages,
                        MyFirebaseAnalytics.StringParameter.PrintedVia_DocumentList);
            }
        } else {
            EpsonPrinter printer = EpsonPrinter.createPrinter(tagData);
            if (printer != null) {
                mMainActivity.printLatest5MinuteDocuments(printer);
            }
        }
    }
}
