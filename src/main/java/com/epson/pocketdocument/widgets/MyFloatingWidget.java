/*
 * Draws a floating overlay above the app's scenes. The overlay holds a row of four tab buttons
 * that switch scenes, small and big print-progress panels that each hold a page book and a
 * message, a PC-driver sync panel, and a full-screen dim layer with a global message animation.
 * onResumeFirst binds the widget to the activity, registers it for every print-service callback
 * and builds all child widgets. The service then drives progress through onPrintStart, onJobStart,
 * onProgress, onPageProgress, onJobEnd and onPrintEnd. Shared fields carry state between those
 * callbacks and the book visibility listeners, which rebuild each book once its hide animation
 * ends. Each delay thread sleeps and then posts its work through runOnUiThread; interrupting it
 * cancels that work.
 */
package com.epson.pocketdocument.widgets;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvMessagePages;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintForegroundService.PrinterStatus;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.printer.PrintQueue;
import com.epson.pocketdocument.scenes.DocumentListScene;
import com.epson.pocketdocument.scenes.FavoriteScene;
import com.epson.pocketdocument.scenes.PrintMultipleScene;
import com.epson.pocketdocument.scenes.PrintSingleScene;
import com.epson.pocketdocument.scenes.SettingsScene;
import com.epson.pocketdocument.utilities.BookSetUpper;

import java.util.List;

import static com.epson.flipview.FvWidget.TransitionAnimationType.CUSTOM;
import static com.epson.flipview.FvWidget.TransitionAnimationType.FADE_OUT;
import static com.epson.flipview.FvWidget.TransitionAnimationType.MOVE_FADE_OUT;
import static com.epson.flipview.FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT;
import static com.epson.flipview.FvWidget.TransitionAnimationType.ZOOM_OUT;
import static com.epson.flipview.FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT;
import static com.epson.flipview.FvWidget.VisibilityStatus.HIDDEN;
import static com.epson.flipview.FvWidget.VisibilityStatus.SHOWN;

/**
 * Manage tab-buttons(fab), pc-driver print progress, print progress and long-running operations.
 */
public class MyFloatingWidget extends FvWidget implements PrintForegroundService.OnPrintStartListener,
        PrintForegroundService.OnPrintEndListener,
        PrintForegroundService.OnJobStartListener,
        PrintForegroundService.OnJobEndListener,
        PrintForegroundService.OnProgressListener,
        PrintForegroundService.OnErrorListener,
        PrintForegroundService.OnPageProgressListener {

    /**
     * 36 h × 3,600,000 ms = 129,600,000 ms. When the print tab is tapped, this sets the age cutoff
     * for picking documents.
     */
    static final public long    TIME_SPAN_36_HOURS = 129600000;

    static final public  float      TAB_FAB_HEIGHT_IN_DP = 56.0f;

    /**
     * Message keys for FvMessagePages. MESSAGE_SYNCING seeds the PC-driver panel, and the other
     * keys are the kind of value showGlobalProgress takes.
     */
    public static final String  MESSAGE_IMPORTING           = "IMPORTING";
    public static final String  MESSAGE_INSERTING           = "INSERTING";
    public static final String  MESSAGE_SYNCING             = "SYNCING";
    /**
     * Second constructor argument of FvMessagePages: 64 for the small PC-driver message, 256 for
     * the global message.
     */
    private static final int    SMALL_PROGRESS_RESOLUTION           = 64;
    private static final int    GLOBAL_PROGRESS_RESOLUTION          = 256;
    private static final int    SMALL_PROGRESS_SHOW_HIDE_DURATION   = 1000;      // millisecond
    /**
     * Duration of the CUSTOM show and hide animations of the global message in showGlobalProgress
     * and hideGlobalProgress.
     */
    private static final int    GLOBAL_PROGRESS_SHOW_HIDE_DURATION  = 1000;      // millisecond
    /**
     * Nominal sizes of the small print panel. With margin m = Dimens.MARGIN_DEFAULT, the panel
     * becomes (120 + 2m) dp wide and (40 + 20 + 3m) dp tall.
     */
    private static final float  PROGRESS_PRINT_BOOK_WIDTH  = 120.0f;    // dp
    private static final float  PROGRESS_PRINT_BOOK_HEIGHT = 40.0f;     // dp
    private static final float  PROGRESS_PRINT_MESSAGE_WIDTH  = 120.0f;    // dp
    private static final float  PROGRESS_PRINT_MESSAGE_HEIGHT = 20.0f;     // dp
    /**
     * PC-driver panel parts. The panel is (120 + 2m) dp wide and (52 + 2 × 12 + 3m) = (76 + 3m) dp
     * tall, with the two text lines stacked under the message.
     */
    private static final float  PROGRESS_PC_DRIVER_MESSAGE_WIDTH   = 120.0f;    // dp
    private static final float  PROGRESS_PC_DRIVER_MESSAGE_HEIGHT  = 52.0f;     // dp
    private static final float  PROGRESS_PC_DRIVER_TEXT_WIDTH   = 120.0f;    // dp
    private static final float  PROGRESS_PC_DRIVER_TEXT_HEIGHT  = 12.0f;     // dp
    /**
     * The big book fills 80% of the height left for it and is centred in that slot. The big panel
     * is 80% of this widget's height in fc, and its width is height / 0.75, so 4/3 of its height.
     */
    private static final float  PROGRESS_BIG_BOOK_PROPORTION    = 0.8f;     // prop
    private static final float  PROGRESS_BIG_PRINT_LAYOUT_PROPORTION        = 0.8f;    // prop
    private static final float  PROGRESS_BIG_PRINT_LAYOUT_ASPECT_RATIO      = 3.0f / 4.0f;
    /**
     * Box of the global message: 200 × 100 dp, centred once shown.
     */
    private static final float  GLOBAL_PROGRESS_WIDTH_IN_DP  = 200.0f;    // dp
    private static final float  GLOBAL_PROGRESS_HEIGHT_IN_DP = 100.0f;   // dp
    /**
     * How long the big progress panel stays open after a tap before mHideBigProgressRunnable
     * shrinks it back.
     */
    public static final long    PROGRESS_BIG_KEEP_SHOWN_DURATION = 5000;    // millisecond

    /**
     * Set in onResumeFirst and null until then; onGeometryChanged checks mMainActivity for null
     * before using it.
     */
    private MainActivity        mMainActivity           = null;
    private FvSurfaceView       mSurfaceView            = null;
    private GlobalVariables     mGlobalVariables        = null;
    private MySharedPreferences mSharedPreferences      = null;

    /**
     * Each tab has two buttons at the same spot. The unselected one starts a scene when tapped.
     * The selected one marks the current scene, and its tap listener returns true without doing
     * anything.
     */
    private final FvImageButton mDocumentListSelectedButton  = new FvImageButton();
    private final FvImageButton mDocumentListUnselectedButton = new FvImageButton();
    private final FvImageButton mFavoriteSelectedButton      = new FvImageButton();
    private final FvImageButton mFavoriteUnselectedButton    = new FvImageButton();
    private final FvImageButton mPrintSelectedButton         = new FvImageButton();
    private final FvImageButton mPrintUnselectedButton       = new FvImageButton();
    private final FvImageButton mSettingsSelectedButton      = new FvImageButton();
    private final FvImageButton mSettingsUnselectedButton    = new FvImageButton();

    /**
     * Full-size translucent layer that absorbs touches. It backs the global message and, with a
     * transparent colour, sits behind the big print panel.
     */
    private final FvWidget              mGlobalMessageBase                 = new FvWidget();
    /**
     * Not final: showGlobalProgress detaches the old instance and creates a new one for each
     * message key. The first instance has an empty key.
     */
    private FvMessagePages      mGlobalProgress                     = new FvMessagePages(
            "", GLOBAL_PROGRESS_RESOLUTION);
    /**
     * Small print panel: book and message inside a translucent frame at the top-left. Tapping it
     * opens the big panel.
     */
    private final FvFrameLayout mPrintProgressLayout    = new FvFrameLayout();
    private final FvBook        mPrintProgressBook      = new FvBook();
    private final FvTextLabel   mPrintProgressMessage   = new FvTextLabel();
    /**
     * Big print panel: centred and larger, with a cancel label. It shrinks back to the small panel
     * after PROGRESS_BIG_KEEP_SHOWN_DURATION.
     */
    private final FvFrameLayout mBigPrintProgressLayout    = new FvFrameLayout();
    private final FvBook        mBigPrintProgressBook      = new FvBook();
    private final FvTextLabel   mBigPrintProgressMessage   = new FvTextLabel();
    /**
     * PC-driver panel. It is stacked under the small print panel whenever either print panel is
     * visible.
     */
    private final FvFrameLayout mPcDriverProgressLayout    = new FvFrameLayout();
    private final FvMessagePages mPcDriverProgressMessage   = new FvMessagePages(
            MESSAGE_SYNCING, SMALL_PROGRESS_RESOLUTION);
    private final FvTextLabel   mBigPrintCancelButton       = new FvTextLabel();
    private final FvTextLabel   mPcDriverDocumentTitleText  = new FvTextLabel();
    private final FvTextLabel   mPcDriverProgressText       = new FvTextLabel();
    /**
     * Shared renderer handed to BookSetUpper whenever a book is rebuilt from a job's page list.
     */
    private final MyPdfRenderer      mPdfRenderer                 = MyPdfRenderer.getInstance();

    /**
     * Start as unstarted placeholder threads, so interrupt() can be called on them before any
     * delay has been scheduled.
     */
    private Thread              mShowGlobalDisplayThread    = new Thread();
    private Thread              mShowFabDelayThread         = new Thread();
    /**
     * Last requested state of the tab buttons. showTabFabs and hideTabFabs use it to skip repeated
     * animations.
     */
    private VisibilityStatus    mTabFabVisibilityStatus     = HIDDEN;

    /**
     * Page state shared by the callbacks. mTotalPageCount is the job's page count, mCurrentPage is
     * the last page from onProgress, and mCurrentPageForDisplay is the page the books show. Books
     * show page plus fraction, for example page 2 plus 0.5 gives 2.5.
     */
    private int                 mTotalPageCount     = 0;
    private int                 mCurrentPageForDisplay     = 0;
    private int                 mCurrentPage     = 0;
    /**
     * When true, the small book's onHidden listener resets the display page and fraction to 0.
     * onPrintStart and onJobStart set it; onResume clears it so a resumed view keeps its page.
     */
    private boolean             mCurrentPageForDisplayNeedsCleared     = true;
    private float               mCurrentPageProgress    = 0;
    /**
     * Set by onJobEnd. While true, onProgress and onPageProgress leave the books alone and
     * showPrintBook does not rebuild. It is cleared by regressPrintProgress or by a book's
     * onHidden listener.
     */
    private boolean             mProgressOnChanging     = false;
    /**
     * Holds at most one printer error dialog; a new error dismisses the previous dialog before
     * showing its own.
     */
    private AlertDialog         mPrinterErrorAlertDialog   = null;

    @Override
    public void onResumeFirst() {
        // The fields are filled before setupUi because every setup step reads resources and
        // strings through mMainActivity.
        super.onResumeFirst();

        mMainActivity = (MainActivity)getActivity();
        mSurfaceView = mMainActivity.getFvSurfaceView();
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();

        // Registered through the service's static setters, so each callback reaches this widget,
        // including those that arrive while no scene is in front.
        PrintForegroundService.setOnPrintStartListener(this);
        PrintForegroundService.setOnPrintEndListener(this);
        PrintForegroundService.setOnJobStartListener(this);
        PrintForegroundService.setOnJobEndListener(this);
        PrintForegroundService.setOnProgressListener(this);
        PrintForegroundService.setOnPageProgressListener(this);
        PrintForegroundService.setOnErrorListener(this);


        setupUi();
    }


    private void setupUi() {
        // Parents are attached in this order: tab buttons, print panels, PC-driver panel, then the
        // dim layer. setupGlobalProgress later raises the dim layer again.
        setupTabFabs();
        setupPrintProgress();
        setupPcDriverProgress();
        setupGlobalProgress();
    }

    /**
     * setup tab-buttons
     */
    private void setupTabFabs() {

        // The eight buttons load their images from these resources; each block below sets up one
        // tab.
        Resources resources = mMainActivity.getResources();

        // Document List
        {
            // Both buttons of a pair start hidden until showTabFabs. Only the unselected one gets
            // the scene-switching listener.
            mDocumentListUnselectedButton.setImageFromResource(resources, R.drawable.fab_document_list);
            mDocumentListUnselectedButton.hideImmediately();
            mDocumentListUnselectedButton.setOnTapListener(mOnTabFabTapListener);
            mDocumentListUnselectedButton.setParent(this);

            mDocumentListSelectedButton.setImageFromResource(resources, R.drawable.fab_document_list_selected);
            mDocumentListSelectedButton.hideImmediately();
            mDocumentListSelectedButton.setOnTapListener(mDoNothingListener);
            mDocumentListSelectedButton.setParent(this);
        }

        // Favorite
        {
            mFavoriteUnselectedButton.setImageFromResource(resources, R.drawable.fab_favorite);
            mFavoriteUnselectedButton.hideImmediately();
            mFavoriteUnselectedButton.setOnTapListener(mOnTabFabTapListener);
            mFavoriteUnselectedButton.setParent(this);

            mFavoriteSelectedButton.setImageFromResource(resources, R.drawable.fab_favorite_selected);
            mFavoriteSelectedButton.hideImmediately();
            mFavoriteSelectedButton.setOnTapListener(mDoNothingListener);
            mFavoriteSelectedButton.setParent(this);
        }

        // Print
        {
            mPrintUnselectedButton.setImageFromResource(resources, R.drawable.fab_print);
            mPrintUnselectedButton.hideImmediately();
            mPrintUnselectedButton.setOnTapListener(mOnTabFabTapListener);
            mPrintUnselectedButton.setParent(this);

            mPrintSelectedButton.setImageFromResource(resources, R.drawable.fab_print_selected);
            mPrintSelectedButton.hideImmediately();
            mPrintSelectedButton.setOnTapListener(mDoNothingListener);
            mPrintSelectedButton.setParent(this);
        }

        // Settings
        {
            mSettingsUnselectedButton.setImageFromResource(resources, R.drawable.fab_settings);
            mSettingsUnselectedButton.hideImmediately();
            mSettingsUnselectedButton.setOnTapListener(mOnTabFabTapListener);
            mSettingsUnselectedButton.setParent(this);

            mSettingsSelectedButton.setImageFromResource(resources, R.drawable.fab_settings_selected);
            mSettingsSelectedButton.hideImmediately();
            mSettingsSelectedButton.setOnTapListener(mDoNothingListener);
            mSettingsSelectedButton.setParent(this);
        }

        // Positions are set once all buttons have their images and parents.
        arrangeTabFabs();
    }


    /**
     * arrange tab-buttons
     */
    private void arrangeTabFabs() {

        // layout from left to right
        final float fabBaseX = 8.0f;
        // Buttons are 40 dp squares placed 8 dp apart, 8 dp from the bottom-left corner.
        final float fabBaseY = 8.0f;
        final float fabSizeH = 40.0f;
        final float fabInterval = 8.0f;

        // x = 8 + (40 + 8) × i, so the four tabs sit at 8, 56, 104 and 152 dp. Both buttons of a
        // pair share one rectangle.
        mDocumentListSelectedButton.setGeometry(
                new FvDpPoint(fabBaseX, fabBaseY),
                new FvDpSize(fabSizeH, fabSizeH), Anchor.BOTTOM_LEFT);
        mDocumentListUnselectedButton.setGeometry(
                new FvDpPoint(fabBaseX, fabBaseY),
                new FvDpSize(fabSizeH, fabSizeH), Anchor.BOTTOM_LEFT);

        mFavoriteSelectedButton.setGeometry(
                new FvDpPoint(fabBaseX + (fabSizeH + fabInterval) * 1.0f, fabBaseY),
                new FvDpSize(fabSizeH, fabSizeH), Anchor.BOTTOM_LEFT);
        mFavoriteUnselectedButton.setGeometry(
                new FvDpPoint(fabBaseX + (fabSizeH + fabInterval) * 1.0f, fabBaseY),
                new FvDpSize(fabSizeH, fabSizeH), Anchor.BOTTOM_LEFT);

        mPrintSelectedButton.setGeometry(
                new FvDpPoint(fabBaseX + (fabSizeH + fabInterval) * 2.0f, fabBaseY),
                new FvDpSize(fabSizeH, fabSizeH), Anchor.BOTTOM_LEFT);
        mPrintUnselectedButton.setGeometry(
                new FvDpPoint(fabBaseX + (fabSizeH + fabInterval) * 2.0f, fabBaseY),
                new FvDpSize(fabSizeH, fabSizeH), Anchor.BOTTOM_LEFT);

        mSettingsSelectedButton.setGeometry(
                new FvDpPoint(fabBaseX + (fabSizeH + fabInterval) * 3.0f, fabBaseY),
                new FvDpSize(fabSizeH, fabSizeH), Anchor.BOTTOM_LEFT);
        mSettingsUnselectedButton.setGeometry(
                new FvDpPoint(fabBaseX + (fabSizeH + fabInterval) * 3.0f, fabBaseY),
                new FvDpSize(fabSizeH, fabSizeH), Anchor.BOTTOM_LEFT);
    }


    /**
     * show tab-buttons, marking the one of the given scene as selected
     */
    public void showTabFabs(FvScene currentScene) {

        // Already shown, so calling again starts no second zoom animation.
        if (mTabFabVisibilityStatus == SHOWN) {
            return;
        }
        mTabFabVisibilityStatus = SHOWN;

        // hide selection fabs while animation
        mDocumentListSelectedButton.hideImmediately();
        // All selected markers are hidden first, so at most one is shown after this call.
        mFavoriteSelectedButton.hideImmediately();
        mPrintSelectedButton.hideImmediately();
        mSettingsSelectedButton.hideImmediately();

        // The zoom starts at (20, 20) dp and runs for 150 ms for every button.
        final FvDpPoint fromPosition = new FvDpPoint(20.0f, 20.0f);
        final FvDpPoint toPosition = new FvDpPoint(28.0f, 28.0f);
        final long animationDuration = 150;
        mDocumentListUnselectedButton.show(ZOOM_OUT, fromPosition, animationDuration);
        mFavoriteUnselectedButton.show(ZOOM_OUT, fromPosition, animationDuration);
        mPrintUnselectedButton.show(ZOOM_OUT, fromPosition, animationDuration);
        mSettingsUnselectedButton.show(ZOOM_OUT, fromPosition, animationDuration);

        // Picks the marker by instanceof, so subclasses also match. Both print scenes map to the
        // print tab, and any other scene shows no marker.
        if (currentScene instanceof DocumentListScene) {
            mDocumentListSelectedButton.show(ZOOM_OUT, fromPosition, animationDuration);
        } else if (currentScene instanceof FavoriteScene) {
            mFavoriteSelectedButton.show(ZOOM_OUT, fromPosition, animationDuration);
        } else if (currentScene instanceof PrintSingleScene || currentScene instanceof PrintMultipleScene) {
            mPrintSelectedButton.show(ZOOM_OUT, fromPosition, animationDuration);
        } else if (currentScene instanceof SettingsScene) {
            mSettingsSelectedButton.show(ZOOM_OUT, fromPosition, animationDuration);
        }
    }


    /**
     * Waits delay ms on a new thread, then posts showTabFabs to the UI thread. hideTabFabs,
     * hideTabFabsImmediately and onPause interrupt this thread, so a hide before the delay runs
     * out cancels the show.
     */
    public void showTabFabsLater(final FvScene currentScene, final long delay) {

        Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Interrupted by a hide or by onPause, so the buttons are not shown.
                    return;
                }

                // Widget state may only change on the UI thread, so the show is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTabFabs(currentScene);
                    }
                });
            }
        };

        mShowFabDelayThread = new Thread(showRunnable);
        mShowFabDelayThread.start();
    }


    /**
     * No status guard: it always resets all eight buttons with no animation and marks them SHOWN.
     */
    public void showTabFabsImmediately(FvScene currentScene) {

        mTabFabVisibilityStatus = SHOWN;

        mDocumentListUnselectedButton.showImmediately();
        mFavoriteUnselectedButton.showImmediately();
        mPrintUnselectedButton.showImmediately();
        mSettingsUnselectedButton.showImmediately();

        mDocumentListSelectedButton.hideImmediately();
        mFavoriteSelectedButton.hideImmediately();
        mPrintSelectedButton.hideImmediately();
        mSettingsSelectedButton.hideImmediately();

        // One marker at most, chosen by the same instanceof rules as showTabFabs.
        if (currentScene instanceof DocumentListScene) {
            mDocumentListSelectedButton.showImmediately();
        } else if (currentScene instanceof FavoriteScene) {
            mFavoriteSelectedButton.showImmediately();
        } else if (currentScene instanceof PrintSingleScene || currentScene instanceof PrintMultipleScene) {
            mPrintSelectedButton.showImmediately();
        } else if (currentScene instanceof SettingsScene) {
            mSettingsSelectedButton.showImmediately();
        }
    }


    /**
     * hide tab-buttons
     */
    public void hideTabFabs() {

        // Already hidden, so calling again starts no second animation.
        if (mTabFabVisibilityStatus == HIDDEN) {
            return;
        }
        mTabFabVisibilityStatus = HIDDEN;

        // Cancels a pending showTabFabsLater; without this the buttons would reappear after being
        // hidden.
        mShowFabDelayThread.interrupt();

        // Buttons zoom toward (20, 20) dp in 75 ms, half the 150 ms used for showing.
        final FvDpPoint toPosition = new FvDpPoint(20.0f, 20.0f);
        final long animationDuration = 75;

        mDocumentListSelectedButton.hide(ZOOM_OUT, toPosition, animationDuration);
        mDocumentListUnselectedButton.hide(ZOOM_OUT, toPosition, animationDuration);
        mFavoriteSelectedButton.hide(ZOOM_OUT, toPosition, animationDuration);
        mFavoriteUnselectedButton.hide(ZOOM_OUT, toPosition, animationDuration);
        mPrintSelectedButton.hide(ZOOM_OUT, toPosition, animationDuration);
        mPrintUnselectedButton.hide(ZOOM_OUT, toPosition, animationDuration);
        mSettingsSelectedButton.hide(ZOOM_OUT, toPosition, animationDuration);
        mSettingsUnselectedButton.hide(ZOOM_OUT, toPosition, animationDuration);
    }


    public void hideTabFabsImmediately() {

        // Sets HIDDEN even when already hidden, then hides every button at once.
        mTabFabVisibilityStatus = HIDDEN;

        mShowFabDelayThread.interrupt();

        mDocumentListSelectedButton.hideImmediately();
        mDocumentListUnselectedButton.hideImmediately();
        mFavoriteSelectedButton.hideImmediately();
        mFavoriteUnselectedButton.hideImmediately();
        mPrintSelectedButton.hideImmediately();
        mPrintUnselectedButton.hideImmediately();
        mSettingsSelectedButton.hideImmediately();
        mSettingsUnselectedButton.hideImmediately();
    }

    /**
     * HIDDEN or SHOWN as last set by the show and hide methods; it does not track animation
     * progress.
     */
    public VisibilityStatus getTabFabsVisibilityStatus() {

        return mTabFabVisibilityStatus;
    }

    /**
     * Moves the selection marker without touching mTabFabVisibilityStatus. All four markers fade
     * out over 75 ms, then the marker for sceneClass fades in over 150 ms. Matching uses exact
     * class equality, so a subclass shows no marker.
     */
    public void updateTabFabFocus(Class sceneClass) {

        mDocumentListSelectedButton.hide(FADE_OUT, 75);
        mFavoriteSelectedButton.hide(FADE_OUT, 75);
        mPrintSelectedButton.hide(FADE_OUT, 75);
        mSettingsSelectedButton.hide(FADE_OUT, 75);

        final FvDpPoint toPosition = new FvDpPoint(28.0f, 28.0f);
        final long animationDuration = 150;

        if (sceneClass == DocumentListScene.class) {
            mDocumentListSelectedButton.show(FADE_OUT, animationDuration);
        } else if (sceneClass == FavoriteScene.class) {
            mFavoriteSelectedButton.show(FADE_OUT, animationDuration);
        } else if (sceneClass == PrintSingleScene.class || sceneClass == PrintMultipleScene.class) {
            mPrintSelectedButton.show(FADE_OUT, animationDuration);
        } else if (sceneClass == SettingsScene.class) {
            mSettingsSelectedButton.show(FADE_OUT, animationDuration);
        }
    }


    /*
     * Print progress display:
     *      1. Small Progress: top-left, tap to open the big progress
     *      2. Big Progress: centered, with a cancel button, shrinks back to the small progress after a while
     */
    private void setupPrintProgress(FvFrameLayout layout, FvBook book, FvTextLabel message, OnVisibilityStatusChangeCompletedListener listener) {

        // The message is placed 2m below the book, so its top is 2m + 40 dp.
        final float paddingBetweenBookAndMessage = Dimens.MARGIN_DEFAULT * 2.0f;

        final float bookTop = Dimens.MARGIN_DEFAULT;
        final float bookWidth = PROGRESS_PRINT_BOOK_WIDTH;
        final float bookHeight = PROGRESS_PRINT_BOOK_HEIGHT;

        // WORK as FLOAT layout
        {
            // 0x7F000000 is black at about half alpha; the error callbacks swap it for 0xBB333311.
            layout.setBackGroundColor(0x7F000000);
            layout.hideImmediately();
            layout.setParent(this);
        }

        // PROGRESS BOOK
        {
            book.setGeometry(
                    new FvDpPoint(0, bookTop),
                    new FvDpSize(bookWidth, bookHeight), Anchor.TOP);

            book.hideImmediately();
            // Completion listener. The onHidden handlers rebuild this book from mCurrentPrintJob,
            // so every hidePrintBook is followed by a rebuild when a job is set.
            book.setOnVisibilityStatusChangedListener(listener);
            // Flipping, highlight, swap and lift-up are all disabled, so touches do not move the
            // book and only the callbacks drive it.
            book.setPageFlipEnabled(false);
            book.setPageHighlightEnabled(false);
            book.setPageSwapEnabled(false);
            book.setPageLiftUpEnabled(false);
            // Progress tint as RGBA with 0.68 grey and full alpha.
            book.setPageProgressTintColor(0.68f, 0.68f, 0.68f, 1.0f);

            book.setParent(layout);
        }

        // PROGRESS MESSAGE
        {
            final float messageTop = paddingBetweenBookAndMessage + bookHeight;

            message.setGeometry(
                    new FvDpPoint(0, messageTop),
                    new FvDpSize(PROGRESS_PRINT_MESSAGE_WIDTH, PROGRESS_PRINT_MESSAGE_HEIGHT), Anchor.TOP);

            message.setTextColor(0xFFFFFFFF);
            message.setTextSize(Dimens.TEXT_SIZE_FLOATING);

            message.setParent(layout);
        }
    }

    private void setupPrintProgress() {
        // The small and big panels share this build and differ only in the listener that rebuilds
        // their books.
        setupPrintProgress(mPrintProgressLayout, mPrintProgressBook,
                mPrintProgressMessage, mOnPrintProgressVisibilityStatusChangedListener);
        setupPrintProgress(mBigPrintProgressLayout, mBigPrintProgressBook,
                mBigPrintProgressMessage, mOnBigPrintProgressVisibilityStatusChangedListener);

        // Tapping anywhere on the small panel opens the big panel and consumes the tap.
        mPrintProgressLayout.setOnTapListener(new OnTapListener() {
            @Override
            public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {
                showBigPrintProgress();

                return true;
            }
        });

        {
            // The cancel label sits at the bottom-right, one margin in from each edge. It starts
            // with zero size until adjustSize.
            mBigPrintCancelButton.setGeometry(
                    new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT),
                    new FvDpSize(0, 0), Anchor.BOTTOM_RIGHT);

            mBigPrintCancelButton.setTextColor(0xFF0077FF);
            mBigPrintCancelButton.setTextSize(Dimens.TEXT_SIZE_TITLE);
            String buttonText = mMainActivity.getString(R.string.cancel);
            mBigPrintCancelButton.setText(buttonText);

            mBigPrintCancelButton.setParent(mBigPrintProgressLayout);
            // adjustSize runs after setText, so the label is measured around the cancel string.
            mBigPrintCancelButton.adjustSize();
            mBigPrintCancelButton.setOnTapListener(new OnTapListener() {
                @Override
                public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {
                    // The flag stops repeated taps. It is set before shrinking, so
                    // shrinkBigPrintProgress takes its canceled branch and fades the big panel
                    // instead of returning to the small panel.
                    if(mPrintCanceled) return true;
                    mPrintCanceled = true;
                    // Stops the auto-shrink timer so it does not shrink the panel a second time.
                    mHideBigProgressThread.interrupt();
                    shrinkBigPrintProgress();
                    // Fills the big book to its page count, so it reads as complete while the
                    // queue cancels.
                    mBigPrintProgressBook.setProgress(mBigPrintProgressBook.getPageCount());
                    PrintQueue.getInstance(mMainActivity).cancel();
                    // Grey marks the label as used; onPrintStart turns it blue again.
                    mBigPrintCancelButton.setTextColor(0xFF999999);
                    return true;
                }
            });
        }

        // The big panel's message uses title-size text, larger than the small panel's floating
        // size.
        mBigPrintProgressMessage.setTextSize(Dimens.TEXT_SIZE_TITLE);

    }

    /**
     * Builds the hidden PC-driver panel. The message pages are 120 × 52 dp at top offset m, the
     * document title is at 2m + 52 and the progress text is at 2m + 64, each 12 dp tall.
     */
    private void setupPcDriverProgress() {
        final float paddingBetweenMessageAndText = Dimens.MARGIN_DEFAULT * 2.0f;

        final float messageTop = Dimens.MARGIN_DEFAULT;
        final float messageWidth = PROGRESS_PC_DRIVER_MESSAGE_WIDTH;
        final float messageHeight = PROGRESS_PC_DRIVER_MESSAGE_HEIGHT;

        // The title line starts 2m below the 52 dp message.
        final float textTop = paddingBetweenMessageAndText + messageHeight;
        final float textWidth = PROGRESS_PC_DRIVER_TEXT_WIDTH;
        final float textHeight = PROGRESS_PC_DRIVER_TEXT_HEIGHT;

        // WORK as FLOAT layout
        {
            // Same translucent black as the print panels.
            mPcDriverProgressLayout.setBackGroundColor(0x7F000000);
            mPcDriverProgressLayout.hideImmediately();
            mPcDriverProgressLayout.setParent(this);
            mPcDriverProgressLayout.hideImmediately();
        }

        // PROGRESS MESSAGE
        {
            mPcDriverProgressMessage.setGeometry(
                    new FvDpPoint(0, messageTop),
                    new FvDpSize(messageWidth, messageHeight), Anchor.TOP);
            mPcDriverProgressMessage.hideImmediately();

            mPcDriverProgressMessage.setParent(mPcDriverProgressLayout);
        }

        // DOCUMENT TITLE TEXT
        {
            mPcDriverDocumentTitleText.setGeometry(
                    new FvDpPoint(0, textTop),
                    new FvDpSize(textWidth, textHeight), Anchor.TOP);
            mPcDriverDocumentTitleText.setTextColor(0xFFFFFFFF);
            mPcDriverDocumentTitleText.setTextSize(Dimens.TEXT_SIZE_FLOATING);
            mPcDriverDocumentTitleText.setSingleLine(true);

            mPcDriverDocumentTitleText.setParent(mPcDriverProgressLayout);
        }

        // PROGRESS TEXT
        {
            // One text line lower than the title: 2m + 52 + 12 dp.
            mPcDriverProgressText.setGeometry(
                    new FvDpPoint(0, paddingBetweenMessageAndText + (messageHeight + textHeight)),
                    new FvDpSize(textWidth, textHeight), Anchor.TOP);
            mPcDriverProgressText.setTextColor(0xFFFFFFFF);
            mPcDriverProgressText.setTextSize(Dimens.TEXT_SIZE_FLOATING);
            mPcDriverProgressText.setSingleLine(true);

            mPcDriverProgressText.setParent(mPcDriverProgressLayout);
        }
    }


    /**
     * Called at print start. It fixes the small panel at the top-left at (120 + 2m) × (60 + 3m)
     * dp. Only panels that are hidden get the preparing text, so a visible panel keeps its
     * message. The small panel then fades in over 150 ms and the PC-driver panel moves down by its
     * height.
     */
    private void showPrintProgress() {
        // progress layout
        mPrintProgressLayout.setGeometry(
                new FvDpPoint(0, 0),
                new FvDpSize(
                        PROGRESS_PRINT_BOOK_WIDTH + Dimens.MARGIN_DEFAULT * 2.0f,
                        PROGRESS_PRINT_BOOK_HEIGHT + PROGRESS_PRINT_MESSAGE_HEIGHT + Dimens.MARGIN_DEFAULT * 3.0f), Anchor.TOP_LEFT);
        // The text must be set before the adjust call, because adjustSmallPrintProgressLayout
        // sizes the book from the message height.
        if (mPrintProgressLayout.getVisibilityStatus() == HIDDEN) {
            mPrintProgressMessage.setText(mMainActivity.getResources(), R.string.foreground_service_preparing);
            adjustSmallPrintProgressLayout();
        }
        if (mBigPrintProgressLayout.getVisibilityStatus() == HIDDEN) {
            mBigPrintProgressMessage.setText(mMainActivity.getResources(), R.string.foreground_service_preparing);
            adjustBigPrintProgressLayout();
        }

        mPrintProgressLayout.show(FADE_OUT, 150);

        // pc-driver progress layout
        mPcDriverProgressLayout.setGeometry(
                new FvDpPoint(0, mPrintProgressLayout.heightIn(Unit.UNIT_DP)),
                mPcDriverProgressLayout.getDpSize(), Anchor.TOP_LEFT, true);
    }


    private boolean mPrintCanceled = false;

    /**
     * Rebuilds the print display from the service's current state after a resume. It clears
     * mProgressOnChanging, rebuilds the books for the running job at the service's page, applies
     * error colouring and text, and lays out again. The small panel is shown unless the printer is
     * IDLE.
     */
    private void regressPrintProgress(){
        mProgressOnChanging = false;

        // Null when no job is printing; the books are then left untouched.
        PrintJob job = PrintForegroundService.getCurrentPrintJob();

        if(job!=null){
            // Starts the hide animation first; its onHidden listener rebuilds each book from
            // mCurrentPrintJob, which is set on the next line.
            hidePrintBook();
            mCurrentPrintJob = job;
            mRemainingJobCount = PrintForegroundService.getRemainingJobCount();
            showPrintBook(job);
            setPrintProgressMessage(job, mRemainingJobCount);
            final int currentPage = PrintForegroundService.getCurrentPage();
            mPrintProgressBook.setPageSpreadIndex(currentPage);
            mPrintProgressBook.setProgress((float) currentPage);
            // Gaze follows the fraction of pages done: page 3 of a 10-page job gives 0.3. The true
            // argument animates the move.
            mPrintProgressBook.setGazePositionX((float) currentPage / job.getPageList().size(),
                    true);
            mBigPrintProgressBook.setPageSpreadIndex(currentPage);
            mBigPrintProgressBook.setProgress((float) currentPage);
            mBigPrintProgressBook.setGazePositionX((float) currentPage / job.getPageList().size(),
                    true);
        }

        PrinterStatus printerStatus = PrintForegroundService.getPrinterStatus();

        // Both error states tint the panels a darker, more opaque 0xBB333311 and replace both
        // messages with the error title.
        if(printerStatus==PrinterStatus.CONTINUABLE_ERROR || printerStatus==PrinterStatus.UNCONTINUABLE_ERROR){
            mPrintProgressLayout.setBackGroundColor(0xBB333311);
            mBigPrintProgressLayout.setBackGroundColor(0xBB333311);
            mPrintProgressMessage.setText(PrintForegroundService.getCurrentErrorTitle());
            mBigPrintProgressMessage.setText(PrintForegroundService.getCurrentErrorTitle());
        }

        // Same fixed size as in showPrintProgress, so the small layout has a known height before
        // the adjust calls read it.
        mPrintProgressLayout.setGeometry(
                new FvDpPoint(0, 0),
                new FvDpSize(
                        PROGRESS_PRINT_BOOK_WIDTH + Dimens.MARGIN_DEFAULT * 2.0f,
                        PROGRESS_PRINT_BOOK_HEIGHT + PROGRESS_PRINT_MESSAGE_HEIGHT + Dimens.MARGIN_DEFAULT * 3.0f), Anchor.TOP_LEFT);
        adjustSmallPrintProgressLayout();
        adjustBigPrintProgressLayout();

        // When the printer is IDLE the small panel stays as it was and is not shown.
        if(PrintForegroundService.getPrinterStatus() != PrinterStatus.IDLE) {
            mPrintProgressLayout.show(FADE_OUT, 150);
        }

        // pc-driver progress layout
        mPcDriverProgressLayout.setGeometry(
                new FvDpPoint(0, mPrintProgressLayout.heightIn(Unit.UNIT_DP)),
                mPcDriverProgressLayout.getDpSize(), Anchor.TOP_LEFT, true);
    }

    /**
     * Lays out the small panel from the bottom up. The message is anchored MARGIN_DEFAULT above
     * the bottom and takes the height its text needs. The book fills the rest above it: its bottom
     * offset is m + message height + MARGIN_SMALL, and its height is layout height − that offset −
     * m.
     */
    private void adjustSmallPrintProgressLayout() {
        final float paddingBetweenBookAndMessage = Dimens.MARGIN_DEFAULT;
        final float bookTop = Dimens.MARGIN_DEFAULT;
        mPrintProgressMessage.setGeometry(new FvDpPoint(0, paddingBetweenBookAndMessage),
                new FvDpSize(PROGRESS_PRINT_BOOK_WIDTH + Dimens.MARGIN_DEFAULT * 2.0f, 0), Anchor.BOTTOM);
        // Must run before bookBottom is computed, because the book's size comes from the measured
        // message height.
        mPrintProgressMessage.adjustHeight();
        final float bookBottom = bookTop + mPrintProgressMessage.heightIn(Unit.UNIT_DP) + Dimens.MARGIN_SMALL;
        // For example, a layout of 60 + 3m with a 20 dp message and small margin s gives a book of
        // 40 + m − s dp.
        final float bookHeight = mPrintProgressLayout.heightIn(Unit.UNIT_DP) - bookBottom - Dimens.MARGIN_DEFAULT;
        mPrintProgressBook.setGeometry(
                new FvDpPoint(0, bookBottom),
                new FvDpSize(PROGRESS_PRINT_BOOK_WIDTH, bookHeight), Anchor.BOTTOM);
    }

    /**
     * Sizes the big panel from this widget's height in fc. At height 1.0 fc, 0.8 exceeds the 0.6
     * cap, so the panel is 0.6 × 0.8 fc. At 0.5 fc it is 0.4 × about 0.533 fc. The panel is
     * centred.
     */
    private void adjustBigPrintProgressLayout() {
        final float heightFc = myHeightIn(Unit.UNIT_FC) * PROGRESS_BIG_PRINT_LAYOUT_PROPORTION;
        float widthFc, heightFc2;
        // limit the big progress height to 0.6 fc
        if (0.6f < heightFc) {
            heightFc2 = 0.6f;
            widthFc = heightFc2 / PROGRESS_BIG_PRINT_LAYOUT_ASPECT_RATIO;
        } else {
            heightFc2 = heightFc;
            widthFc = heightFc / PROGRESS_BIG_PRINT_LAYOUT_ASPECT_RATIO;
        }
        mBigPrintProgressLayout.setGeometry(new FvFcPoint(0, 0), new FvFcSize(widthFc, heightFc2), Anchor.CENTER);
        // Inner width leaves one margin on each side.
        final float widthDp = mBigPrintProgressLayout.widthIn(Unit.UNIT_DP) - Dimens.MARGIN_DEFAULT * 2.0f;
        // Measured from the bottom: the message sits above the cancel label with 2m of spacing.
        final float messageTop = mBigPrintCancelButton.heightIn(Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT * 2.0f;
        mBigPrintProgressMessage.setGeometry(
                new FvDpPoint(0, messageTop),
                new FvDpSize(widthDp, 0), Anchor.BOTTOM);
        mBigPrintProgressMessage.adjustHeight();
        // bookTop is also a distance from the bottom edge: it starts one margin above the measured
        // message.
        final float bookTop = messageTop + (mBigPrintProgressMessage.heightIn(Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT);
        final float bookHeight = mBigPrintProgressLayout.heightIn(Unit.UNIT_DP) - bookTop - Dimens.MARGIN_DEFAULT;
        // The book takes 80% of the remaining height, lifted by (1 − 0.8) × h / 2 = 0.1 h so that
        // it sits centred in its slot.
        mBigPrintProgressBook.setGeometry(new FvDpPoint(
                0, bookTop + (1 - PROGRESS_BIG_BOOK_PROPORTION) * bookHeight / 2),
                new FvDpSize(widthDp, bookHeight * PROGRESS_BIG_BOOK_PROPORTION), Anchor.BOTTOM);
    }

    /**
     * Posts to the UI thread, because the auto-shrink timer calls this from its own thread.
     * Without a cancel, the big panel zooms back to the top-left and the small panel reappears if
     * the print service still runs; otherwise the small panel hides. After a cancel, the big panel
     * only fades out.
     */
    private void shrinkBigPrintProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the transparent touch-absorbing layer that showBigPrintProgress put up.
                mGlobalMessageBase.hide(FADE_OUT, 500);
                if(!mPrintCanceled) {
                    mBigPrintProgressLayout.hide(ZOOM_OUT_FADE_OUT, new FvFcPoint(0, 0), Anchor.TOP_LEFT, 500);
                    if(isPrintForegroundServiceRunning())mPrintProgressLayout.show(ZOOM_IN_FADE_OUT, fcCenter(), Anchor.CENTER, 500);
                    else hidePrintProgress();
                } else {
                    mBigPrintProgressLayout.hide(FADE_OUT, 500);
                }
            }
        });
    }

    /**
     * Auto-shrink timer body: sleeps 5000 ms, then shrinks. An interrupt from a tap, onPause or
     * onGeometryChanged returns without shrinking.
     */
    private Runnable mHideBigProgressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(PROGRESS_BIG_KEEP_SHOWN_DURATION);
            } catch (InterruptedException e) {
                return;
            }

            shrinkBigPrintProgress();
        }};
    private Thread mHideBigProgressThread = new Thread();

    /**
     * Opens the big panel over a transparent layer that absorbs touches, and swaps out the small
     * panel. The old timer is interrupted and a new one started, so the 5 s count always runs from
     * the latest opening.
     */
    private void showBigPrintProgress() {
        // Colour 0 is fully transparent: the layer only blocks touches on the scenes below while
        // the big panel is open.
        mGlobalMessageBase.setBackGroundColor(0);
        mGlobalMessageBase.show(FADE_OUT, 500);
        mBigPrintProgressLayout.show(ZOOM_OUT_FADE_OUT, new FvFcPoint(0, 0), Anchor.TOP_LEFT, 500);
        // Raised so the big panel is above the layer that was just shown.
        mBigPrintProgressLayout.raise();
        mPrintProgressLayout.hide(ZOOM_IN_FADE_OUT, fcCenter(), Anchor.CENTER, 500);
        mHideBigProgressThread.interrupt();
        mHideBigProgressThread = new Thread(mHideBigProgressRunnable);
        mHideBigProgressThread.start();
    }

    /**
     * Fades the small panel out over 500 ms and moves the PC-driver panel back to the top-left.
     */
    private void hidePrintProgress() {
        mPrintProgressLayout.hide(FADE_OUT, 500);
        // pc-driver progress layout
        mPcDriverProgressLayout.setGeometry(
                new FvDpPoint(0, 0),
                mPcDriverProgressLayout.getDpSize(), Anchor.TOP_LEFT, true);
    }

    /**
     * Fades only the big panel out over 500 ms; the small panel and the books stay as they are.
     */
    private void hideBigPrintProgress(){
        mBigPrintProgressLayout.hide(FADE_OUT, 500);
    }

    /**
     * Job shown by the books, or null between onJobEnd and the next onJobStart. The onHidden
     * listeners rebuild only when it is set; mRemainingJobCount feeds the message text.
     */
    private PrintJob mCurrentPrintJob = null;
    private int      mRemainingJobCount = 0;

    /**
     * Rebuilds the small book for a job unless a job change is in progress. If the small panel is
     * hidden the book is rebuilt and shown at once. If the panel is visible the book is rebuilt
     * only when it is hidden, and slides in from half its height above.
     */
    private void showPrintBook(PrintJob job, FvBook book) {
        final List<Pair<FvDocumentFormat, Integer>> pageList = job.getPageList();
        if (!mProgressOnChanging) {
            if (mPrintProgressLayout.getVisibilityStatus() == HIDDEN) {
                book.clear();
                BookSetUpper.setupWithoutPhysicalProperties(book, pageList, job.getOverlayHandwrite(),
                        mPdfRenderer);
                book.setProgress(0);
                book.setGazePositionX(0, false);
                book.showImmediately();
            } else {
                if (book.getVisibilityStatus() == HIDDEN) {
                    book.clear();
                    BookSetUpper.setupWithoutPhysicalProperties(book, pageList, job.getOverlayHandwrite(),
                            mPdfRenderer);
                    book.setProgress(0);
                    book.setGazePositionX(0, false);
                    book.show(MOVE_FADE_OUT, new FvDpPoint(0, -book.heightIn(Unit.UNIT_DP) / 2), 500);
                }
            }
        }
    }

    /**
     * Rebuilds the big book only when it is hidden and no job change is in progress. It slides in
     * from 0.1 of its height above, matching the offset in hidePrintBook.
     */
    private void showBigPrintBook(PrintJob job, FvBook book) {
        final List<Pair<FvDocumentFormat, Integer>> pageList = job.getPageList();
        if (!mProgressOnChanging && book.getVisibilityStatus() == HIDDEN) {
            book.clear();
            BookSetUpper.setupWithoutPhysicalProperties(book, pageList, job.getOverlayHandwrite(),
                    mPdfRenderer);
            book.setProgress(0);
            book.setGazePositionX(0, false);
            book.show(MOVE_FADE_OUT, new FvDpPoint(0, -book.heightIn(Unit.UNIT_DP) * (1 - PROGRESS_BIG_BOOK_PROPORTION) / 2), 500);
        }
    }

    /**
     * Applies the same job to the small and big books.
     */
    private void showPrintBook(PrintJob job) {
        showPrintBook(job, mPrintProgressBook);
        showBigPrintBook(job, mBigPrintProgressBook);
    }

    /**
     * The small book slides down half its height and the big book slides down 0.1 of its height.
     * Each completion triggers that book's onHidden rebuild.
     */
    private void hidePrintBook(){
        mPrintProgressBook.hide(MOVE_FADE_OUT, new FvDpPoint(0, mPrintProgressBook.heightIn(Unit.UNIT_DP) / 2), 500);
        mBigPrintProgressBook.hide(MOVE_FADE_OUT, new FvDpPoint(0, mBigPrintProgressBook.heightIn(Unit.UNIT_DP) * (1 - PROGRESS_BIG_BOOK_PROPORTION) / 2), 500);
    }

    /**
     * False until the first setupGlobalProgress, which attaches the dim layer. Later calls only
     * raise the layer and the current message above anything added since.
     */
    boolean mSetupGlobalProgressDone = false;

    /**
     * First call: configures the dim layer as hidden and touch-absorbing. Later calls: raise the
     * dim layer and then mGlobalProgress so both stay on top.
     */
    private void setupGlobalProgress() {

        if (!mSetupGlobalProgressDone) {

            mGlobalMessageBase.hideImmediately();
            mGlobalMessageBase.setBackGroundColor(0x7F000000);
            mGlobalMessageBase.setParent(this);
            mGlobalMessageBase.setAbsorbTouchEventEnabled(true);

            mSetupGlobalProgressDone = true;

        } else {

            mGlobalMessageBase.raise();
            if (mGlobalProgress != null) {
                mGlobalProgress.raise();
            }
        }
    }


    public void showGlobalProgress(String messageKey) {
        // Shows the message with no delay.
        showGlobalProgress(messageKey, 0);
    }

    /**
     * Shows the dim layer at once, then plays the message key's animation either now or after
     * delay ms. Any pending delayed show is cancelled first, and the previous message instance is
     * detached and replaced.
     */
    public void showGlobalProgress(String messageKey, final long delay) {

        setupGlobalProgress();

        mShowGlobalDisplayThread.interrupt();

        // setup new global progress
        mGlobalMessageBase.setBackGroundColor(0x7F000000);
        mGlobalMessageBase.show(FADE_OUT, 500);

        mGlobalProgress.unsetParent();
        mGlobalProgress = new FvMessagePages(messageKey, GLOBAL_PROGRESS_RESOLUTION);
        mGlobalProgress.hideImmediately();
        mGlobalProgress.setParent(this);

        // With delay ≤ 0 the message is centred at 200 × 100 dp and plays its 1000 ms CUSTOM
        // animation.
        if (delay <= 0) {

            // centering global progress
            mGlobalProgress.setGeometry(
                    new FvDpPoint(0, 0),
                    new FvDpSize(GLOBAL_PROGRESS_WIDTH_IN_DP, GLOBAL_PROGRESS_HEIGHT_IN_DP), Anchor.CENTER);

            // show progress
            mGlobalProgress.show(CUSTOM, GLOBAL_PROGRESS_SHOW_HIDE_DURATION);
        } else {
            // With a delay, the new message is given a negative size at the top-left and shown
            // immediately, while the dim layer already blocks touches.
            mGlobalProgress.setGeometry(
                    new FvDpPoint(0, 0),
                    new FvDpSize(-GLOBAL_PROGRESS_WIDTH_IN_DP, -GLOBAL_PROGRESS_HEIGHT_IN_DP), Anchor.TOP_LEFT);

            // show progress
            mGlobalProgress.showImmediately();

            // Captures this instance so the delayed task can tell whether a later call has
            // replaced it.
            final FvMessagePages globalProgress = mGlobalProgress;
            Runnable showGlobalDisplay = new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer showGlobalProgress replaced the message, so this stale task
                            // does nothing.
                            if (globalProgress != mGlobalProgress) {
                                return;
                            }
                            // Hidden again first, so the CUSTOM show runs from hidden at the
                            // centred geometry.
                            mGlobalProgress.hideImmediately();
                            // centering global progress
                            mGlobalProgress.setGeometry(
                                    new FvDpPoint(0, 0),
                                    new FvDpSize(GLOBAL_PROGRESS_WIDTH_IN_DP, GLOBAL_PROGRESS_HEIGHT_IN_DP), Anchor.CENTER);

                            // show progress
                            mGlobalProgress.show(CUSTOM, GLOBAL_PROGRESS_SHOW_HIDE_DURATION);
                        }
                    });
                }
            };
            mShowGlobalDisplayThread = new Thread(showGlobalDisplay);
            mShowGlobalDisplayThread.start();
        }
    }

    /**
     * Cancels a pending delayed show, fades the dim layer and plays the message's CUSTOM hide. The
     * listener detaches the captured instance only after the hide completes; a message created
     * later is left alone.
     */
    public void hideGlobalProgress() {

        mShowGlobalDisplayThread.interrupt();

        mGlobalMessageBase.hide(FADE_OUT, 500);

        final FvMessagePages currentGlobalProgress = mGlobalProgress;
        currentGlobalProgress.setOnVisibilityStatusChangedListener(new OnVisibilityStatusChangeCompletedListener() {
            @Override
            public void onShown(FvWidget widget) {
            }
            @Override
            public void onHidden(FvWidget widget) {
                currentGlobalProgress.unsetParent();
            }
        });
        currentGlobalProgress.hide(CUSTOM, GLOBAL_PROGRESS_SHOW_HIDE_DURATION);
    }


    /**
     * show pc-driver progress below the print progress
     */
    public void showPcDriverPrint(String documentName, int remain) {

        float y = 0;
        // progress layout
        if (!(mPrintProgressLayout.getVisibilityStatus() == HIDDEN &&
                mBigPrintProgressLayout.getVisibilityStatus() == HIDDEN)) {
            y += mPrintProgressLayout.heightIn(Unit.UNIT_DP);
        }

        mPcDriverProgressLayout.setGeometry(
                new FvDpPoint(0, y),
                new FvDpSize(PROGRESS_PC_DRIVER_MESSAGE_WIDTH + Dimens.MARGIN_DEFAULT * 2.0f,
                        PROGRESS_PC_DRIVER_MESSAGE_HEIGHT + PROGRESS_PC_DRIVER_TEXT_HEIGHT * 2.0f
                                + Dimens.MARGIN_DEFAULT * 3.0f), Anchor.TOP_LEFT);

        if (remain > 1) {
            mPcDriverDocumentTitleText.setText(
                    mMainActivity.getString(R.string.sync_pc_remain_prefix) + remain +
                            mMainActivity.getString(R.string.sync_pc_remain_suffix)+documentName);
        } else {
            mPcDriverDocumentTitleText.setText(documentName);
        }
        mPcDriverProgressText.setText(mMainActivity.getResources(), R.string.sync_start_pc_print);
        mPcDriverProgressLayout.show(FADE_OUT, 150);
        mPcDriverProgressMessage.show(CUSTOM, 1000);
    }


    /**
     * Same placement and show animation as the other overload, with both text lines blank.
     */
    public void showPcDriverPrint() {

        float y = 0;
        // progress layout
        if (!(mPrintProgressLayout.getVisibilityStatus() == HIDDEN &&
                mBigPrintProgressLayout.getVisibilityStatus() == HIDDEN)) {
            y += mPrintProgressLayout.heightIn(Unit.UNIT_DP);
        }

        mPcDriverProgressLayout.setGeometry(
                new FvDpPoint(0, y),
                new FvDpSize(PROGRESS_PC_DRIVER_MESSAGE_WIDTH + Dimens.MARGIN_DEFAULT * 2.0f,
                        PROGRESS_PC_DRIVER_MESSAGE_HEIGHT + PROGRESS_PC_DRIVER_TEXT_HEIGHT * 2.0f
                                + Dimens.MARGIN_DEFAULT * 3.0f), Anchor.TOP_LEFT);
        mPcDriverDocumentTitleText.setText("");
        mPcDriverProgressText.setText("");
        mPcDriverProgressLayout.show(FADE_OUT, 150);
        mPcDriverProgressMessage.show(CUSTOM, 1000);
    }


    /**
     * update progress
     */
    public void updatePcDriverPrint(String documentName, int processIndex, int remain) {

        float y = 0;
        // progress layout
        if (!(mPrintProgressLayout.getVisibilityStatus() == HIDDEN &&
                mBigPrintProgressLayout.getVisibilityStatus() == HIDDEN)) {
            y += mPrintProgressLayout.heightIn(Unit.UNIT_DP);
        }

        mPcDriverProgressLayout.setGeometry(
                new FvDpPoint(0, y),
                new FvDpSize(PROGRESS_PC_DRIVER_MESSAGE_WIDTH + Dimens.MARGIN_DEFAULT * 2.0f,
                        PROGRESS_PC_DRIVER_MESSAGE_HEIGHT + PROGRESS_PC_DRIVER_TEXT_HEIGHT * 2.0f
                                + Dimens.MARGIN_DEFAULT * 3.0f), Anchor.TOP_LEFT);
        mPcDriverProgressLayout.show(FADE_OUT, 150);
        mPcDriverProgressMessage.show(CUSTOM, 1000);

        String print_message;
        String page_message;

        if (remain > 1) {
            print_message = mMainActivity.getString(R.string.sync_pc_remain_prefix) + remain +
                    mMainActivity.getString(R.string.sync_pc_remain_suffix) + documentName;
        } else {
            print_message = documentName;
        }

        if (processIndex >= 0) {
            page_message = mMainActivity.getString(R.string.sync_pc_process_prefix) + (processIndex + 1) +
                    mMainActivity.getString(R.string.sync_pc_process_suffix);
        } else {
            page_message = mMainActivity.getString(R.string.sync_pc_finishing_document);
        }

        mPcDriverDocumentTitleText.setText(print_message);
        mPcDriverProgressText.setText(page_message);
    }

    /**
     * update download-progress
     */
    public void updatePcDriverPrintDownload(int number, int all) {

        mPcDriverDocumentTitleText.setText(mMainActivity.getString(R.string.sync_download_prefix) + number +
                mMainActivity.getString(R.string.sync_download_infix) + all +
                mMainActivity.getString(R.string.sync_download_suffix));

        mPcDriverProgressText.setText("");
    }

    /**
     * update upload-progress
     */
    public void updatePcDriverPrintUpload(int processedPageCount) {

        mPcDriverDocumentTitleText.setText(mMainActivity.getString(R.string.sync_upload_prefix));

        mPcDriverProgressText.setText(mMainActivity.getString(R.string.sync_upload_infix) +
                processedPageCount + mMainActivity.getString(R.string.sync_upload_suffix));
    }

    /**
     * hide progress
     */
    public void hidePcDriverPrint() {
        // The message plays its 1000 ms hide first. The listener set next fades the frame out over
        // 75 ms only when that hide completes.
        mPcDriverProgressMessage.hide(CUSTOM, 1000);
        mPcDriverProgressMessage.setOnVisibilityStatusChangedListener(new OnVisibilityStatusChangeCompletedListener() {
            @Override
            public void onHidden(FvWidget widget) {
                mPcDriverProgressLayout.hide(FADE_OUT, 75);
            }
            @Override
            public void onShown(FvWidget widget) {
            }
        });
    }

    /**
     * hide progress-meter immediately
     */
    public void hidePcDriverPrintImmediately() {

        // Hides the message and the frame without animation or a listener.
        mPcDriverProgressMessage.hideImmediately();
        mPcDriverProgressLayout.hideImmediately();
    }

    // ======================================================================
    // ........................ Internal ....................................
    // ======================================================================

    OnVisibilityStatusChangeCompletedListener mOnPrintProgressVisibilityStatusChangedListener = new OnVisibilityStatusChangeCompletedListener() {
        @Override
        public void onShown(FvWidget widget) {
        }

        // Runs when the small book's hide ends. If needed, the display page is reset. While a job
        // is set, the book is rebuilt from its pages at page plus fraction, with gaze = page /
        // total (0 when total is 0), the panel is laid out again and the book slides back in.
        // mProgressOnChanging is then cleared, which ends the job-change pause.
        @Override
        public void onHidden(FvWidget widget) {

            if(mCurrentPageForDisplayNeedsCleared) {
                mCurrentPageForDisplay = 0;
                mCurrentPageProgress = 0;
            }

            // refresh book
            if (mCurrentPrintJob != null) {

                final List<Pair<FvDocumentFormat, Integer>> pageList = mCurrentPrintJob.getPageList();
                mPrintProgressBook.clear();
                BookSetUpper.setupWithoutPhysicalProperties(mPrintProgressBook, pageList, mCurrentPrintJob.getOverlayHandwrite(),
                        mPdfRenderer);
                mPrintProgressBook.setPageSpreadIndex(mCurrentPageForDisplay);
                mPrintProgressBook.setProgress(mCurrentPageForDisplay + mCurrentPageProgress);
                mPrintProgressBook.setGazePositionX(mTotalPageCount > 0 ? (float) mCurrentPageForDisplay / mTotalPageCount : 0, false);

                // Refreshes the message while a job change is ending, or once both page and
                // fraction are non-zero, for example page 2 at 0.4. On page 0 the text is left as
                // it is.
                if(mProgressOnChanging || (mCurrentPageForDisplay != 0 && mCurrentPageProgress != 0))
                    setPrintProgressMessage(mCurrentPrintJob, mRemainingJobCount);

                adjustSmallPrintProgressLayout();
                mPrintProgressBook.show(MOVE_FADE_OUT, new FvDpPoint(0, -mPrintProgressBook.heightIn(Unit.UNIT_DP) / 2), 500);
            }

            mProgressOnChanging = false;
        }
    };

    OnVisibilityStatusChangeCompletedListener mOnBigPrintProgressVisibilityStatusChangedListener = new OnVisibilityStatusChangeCompletedListener() {
        @Override
        public void onShown(FvWidget widget) {
        }

        // Big-book counterpart of the small listener. It clears mProgressOnChanging first and does
        // not check mCurrentPageForDisplayNeedsCleared, so it uses whatever page the other code
        // left. The message is refreshed only when page and fraction are both non-zero.
        @Override
        public void onHidden(FvWidget widget) {

            mProgressOnChanging = false;

            // refresh book
            if (mCurrentPrintJob != null) {

                final List<Pair<FvDocumentFormat, Integer>> pageList = mCurrentPrintJob.getPageList();
                mBigPrintProgressBook.clear();
                BookSetUpper.setupWithoutPhysicalProperties(mBigPrintProgressBook, pageList, mCurrentPrintJob.getOverlayHandwrite(),
                        mPdfRenderer);
                mBigPrintProgressBook.setPageSpreadIndex(mCurrentPageForDisplay);
                mBigPrintProgressBook.setProgress(mCurrentPageForDisplay + mCurrentPageProgress);
                mBigPrintProgressBook.setGazePositionX(mTotalPageCount > 0 ? (float) mCurrentPageForDisplay / mTotalPageCount : 0, false);

                if (mCurrentPageForDisplay != 0 && mCurrentPageProgress != 0)
                    setPrintProgressMessage(mCurrentPrintJob, mRemainingJobCount);

                adjustBigPrintProgressLayout();
                mBigPrintProgressBook.show(MOVE_FADE_OUT, new FvDpPoint(0, -mBigPrintProgressBook.heightIn(Unit.UNIT_DP) / 2), 500);
            }
        }
    };

    // private listener which do nothing
    private OnTapListener mDoNothingListener = new OnTapListener() {
        @Override
        public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {
            return true;
        }
    };


    // listener for each tab-button
    private OnTapListener mOnTabFabTapListener = new OnTapListener() {

        // Sets a fade transition with easing at both ends, moves the selection marker and starts
        // the tapped tab's scene. The document list and favorites start with START_MODE_CLEAR.
        // Print and settings start with START_MODE_STANDARD from the document list or favorites,
        // and with START_MODE_REPLACE from any other scene. The tap is always consumed.
        @Override
        public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {

            final FvScene currentScene = mSurfaceView.getCurrentScene();
            final FvSurfaceView fvSurfaceView = mMainActivity.getFvSurfaceView();

            fvSurfaceView.setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
            fvSurfaceView.setStartSceneAnimationType(FADE_OUT);
            if (widget == mDocumentListUnselectedButton) {
                updateTabFabFocus(DocumentListScene.class);
                mMainActivity.startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
            } else if (widget == mFavoriteUnselectedButton) {
                updateTabFabFocus(FavoriteScene.class);
                mMainActivity.startScene(FavoriteScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
            } else if (widget == mPrintUnselectedButton) {
                updateTabFabFocus(PrintSingleScene.class);

                // select unprinted documents of the last 36 hours
                LocalFiles localFiles = new LocalFiles(mMainActivity);

                // The cutoff is now − 36 h in ms, then divided by 1000 to get seconds. For
                // example, now = 200,000,000 ms gives 70,400,000 ms, which becomes 70,400.
                // Document IDs are compared against this value.
                long now = System.currentTimeMillis();
                long thresholdTime36hour = now - TIME_SPAN_36_HOURS;
                thresholdTime36hour /= 1000;

                // Clears the shared selection and current-document state before refilling it, so
                // scenes started next see only this pick.
                mGlobalVariables.selectedDocuments.clear();
                mGlobalVariables.currentDocument = null;
                mGlobalVariables.currentPageIndex = -1;
                for (FvDocumentFormat document : localFiles.getDocumentList()) {
                    // Picks documents never printed (print count ≤ 0) whose ID is at or above the
                    // cutoff.
                    if (document.getPrintCount() <= 0) {
                        long id = document.getDocumentId();
                        if (id >= thresholdTime36hour) {
                            mGlobalVariables.selectedDocuments.add(document);
                        }
                    }
                }

                Bundle bundle = new Bundle();
                // Zero or one pick opens the single-print scene; more open the multiple-print
                // scene. Both get mode "36hours".
                if (mGlobalVariables.selectedDocuments.size() <= 1) {
                    bundle.putString("mode", "36hours");
                    if((currentScene instanceof DocumentListScene) || (currentScene instanceof FavoriteScene)) {
                        mMainActivity.startScene(PrintSingleScene.class, bundle, FvScene.StartMode.START_MODE_STANDARD);
                    } else {
                        mMainActivity.startScene(PrintSingleScene.class, bundle, FvScene.StartMode.START_MODE_REPLACE);
                    }
                } else {
                    bundle.putString("mode", "36hours");
                    if((currentScene instanceof DocumentListScene) || (currentScene instanceof FavoriteScene)) {
                        mMainActivity.startScene(PrintMultipleScene.class, bundle, FvScene.StartMode.START_MODE_STANDARD);
                    } else {
                        mMainActivity.startScene(PrintMultipleScene.class, bundle, FvScene.StartMode.START_MODE_REPLACE);
                    }
                }

            } else if (widget == mSettingsUnselectedButton) {
                updateTabFabFocus(SettingsScene.class);
                if((currentScene instanceof DocumentListScene) || (currentScene instanceof FavoriteScene)) {
                    // from doc-list or fav
                    mMainActivity.startScene(SettingsScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
                } else {
                    mMainActivity.startScene(SettingsScene.class, null, FvScene.StartMode.START_MODE_REPLACE);
                }
            }

            return true;
        }
    };

    /**
     * check if activityManager manages print-service
     */
    private boolean isPrintForegroundServiceRunning() {
        // Looks for PrintForegroundService by class name in ActivityManager's running-service
        // list. Integer.MAX_VALUE places no limit on the number of entries returned.
        Context context = mMainActivity;
        ActivityManager manager = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PrintForegroundService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the last reported page instead of resetting, and moves both books there at once. If
     * the print service is running, the big panel is hidden and the display rebuilt from the
     * service state; otherwise both panels are hidden.
     */
    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);

        mCurrentPageForDisplayNeedsCleared = false;
        mCurrentPageForDisplay = mCurrentPage;
        mPrintProgressBook.setPageSpreadIndex(mCurrentPageForDisplay);
        mPrintProgressBook.setProgress(mCurrentPageForDisplay + mCurrentPageProgress);
        mPrintProgressBook.setGazePositionX(mTotalPageCount > 0 ? (float) mCurrentPageForDisplay / mTotalPageCount : 0, false);
        mBigPrintProgressBook.setPageSpreadIndex(mCurrentPageForDisplay);
        mBigPrintProgressBook.setProgress(mCurrentPageForDisplay + mCurrentPageProgress);
        mBigPrintProgressBook.setGazePositionX(mTotalPageCount > 0 ? (float) mCurrentPageForDisplay / mTotalPageCount : 0, false);

        if(isPrintForegroundServiceRunning()) {
            hideBigPrintProgress();
            regressPrintProgress();
        } else {
            hideBigPrintProgress();
            hidePrintProgress();
        }
    }

    @Override
    public void onPause(boolean byActivity) {
        // Cancels a pending delayed tab show and the auto-shrink timer, then shrinks the big panel
        // so it is not left open while paused.
        super.onPause(byActivity);
        mShowFabDelayThread.interrupt();
        mHideBigProgressThread.interrupt();
        shrinkBigPrintProgress();
    }

    /**
     * After a size change, both panels are laid out again on the UI thread. The PC-driver panel is
     * stacked under the small panel or put back at the top. An open big panel is closed early, and
     * the dim layer is resized to cover the whole widget.
     */
    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();

        if (mMainActivity != null) {
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adjustBigPrintProgressLayout();
                    adjustSmallPrintProgressLayout();
                    if (mPrintProgressLayout.getVisibilityStatus() != HIDDEN ||
                            mBigPrintProgressLayout.getVisibilityStatus() != HIDDEN) {
                        mPcDriverProgressLayout.setGeometry(
                                new FvDpPoint(0, mPrintProgressLayout.heightIn(Unit.UNIT_DP)),
                                mPcDriverProgressLayout.getDpSize(), Anchor.TOP_LEFT, false);
                    } else {
                        mPcDriverProgressLayout.setGeometry(
                                new FvDpPoint(0, 0),
                                mPcDriverProgressLayout.getDpSize(), Anchor.TOP_LEFT, false);
                    }
                }
            });
        }

        // If the auto-shrink timer is still waiting, the big panel is open, so it is shrunk right
        // away instead of after the timer.
        if (mMainActivity != null && mHideBigProgressThread.isAlive()) {

            mHideBigProgressThread.interrupt();
            shrinkBigPrintProgress();
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGlobalMessageBase.hide(FADE_OUT, 500);

                    if(!mPrintCanceled) {
                        mBigPrintProgressLayout.hide(ZOOM_OUT_FADE_OUT, new FvFcPoint(0, 0), Anchor.TOP_LEFT, 500);
                        mPrintProgressLayout.show(ZOOM_IN_FADE_OUT, fcCenter(), Anchor.CENTER, 500);
                    } else {
                        mBigPrintProgressLayout.hide(FADE_OUT, 500);
                    }
                }
            });
        }
        // Keeps the dim layer the same size as this widget, centred on it.
        mGlobalMessageBase.setGeometry(new FvFcPoint(0, 0), getFcSize(), Anchor.CENTER);
    }


    /**
     * Clears the cancel state and the error colours, turns the cancel label blue again, empties
     * both books and resets page state. The small panel is then shown with the preparing text.
     */
    @Override
    public void onPrintStart() {
        Log.i("MyFloatingWidget", "print start");
        mPrintCanceled = false;
        mPrintProgressLayout.setBackGroundColor(0x7F000000);
        mBigPrintProgressLayout.setBackGroundColor(0x7F000000);
        mBigPrintCancelButton.setTextColor(0xFF0077FF);

        mPrintProgressBook.clear();
        mBigPrintProgressBook.clear();

        mCurrentPageForDisplayNeedsCleared = true;

        mCurrentPageForDisplay = 0;
        mCurrentPageProgress = 0;
        showPrintProgress();
    }

    /**
     * Setting mPrintCanceled makes any later shrink just fade the big panel. The books slide out;
     * their listeners rebuild them only if mCurrentPrintJob is still set.
     */
    @Override
    public void onPrintEnd() {
        mPrintCanceled = true;
        Log.i("MyFloatingWidget", "print end");
        hidePrintBook();
        hidePrintProgress();
        mCurrentPageForDisplay = 0;
        mCurrentPageProgress = 0;
    }


    /**
     * Builds the status line: printing prefix + job name, then remaining prefix + count +
     * remaining suffix when at least one job remains (for example 2), or else the plain suffix.
     * Both panels are laid out again, because the message height may change.
     */
    private void setPrintProgressMessage(PrintJob job, int remainingJobCount) {
        String text = getActivity().getString(R.string.foreground_service_printing_prefix) + job.getName();
        if ( remainingJobCount >= 1) {
            text += getActivity().getString(R.string.foreground_service_printing_remaining_prefix);
            text += remainingJobCount;
            text += getActivity().getString(R.string.foreground_service_printing_remaining_suffix);
        } else {
            text += getActivity().getString(R.string.foreground_service_printing_suffix);
        }
        mPrintProgressMessage.setText(text);
        adjustSmallPrintProgressLayout();
        mBigPrintProgressMessage.setText(text);
        adjustBigPrintProgressLayout();
    }

    /**
     * Marks the display page for reset and stores the new job, then hides the books. When each
     * hide ends, its listener rebuilds that book from this job at page 0; showPrintBook handles
     * books that are already hidden.
     */
    @Override
    public void onJobStart(PrintJob printJob, int remainingJobCount) {

        Log.i("MyFloatingWidget", "job start");

        mCurrentPageForDisplayNeedsCleared = true;

        hidePrintBook();
        mCurrentPrintJob = printJob;
        mRemainingJobCount = remainingJobCount;
        showPrintBook(printJob);
    }

    /**
     * Clears the job and pauses progress updates. onProgress and onPageProgress are ignored until
     * a book's onHidden listener or regressPrintProgress clears the flag.
     */
    @Override
    public void onJobEnd(PrintJob job, int remainingJobCount) {
        mCurrentPrintJob = null;
        mProgressOnChanging = true;
        Log.i("MyFloatingWidget", "job end");
    }

    @Override
    public void onProgress(PrintJob job, int currentPage, int totalPageCountOfJob,
                           int remainingJobCount, int currentPageOfAll, int totalPageCountOfAll) {

        // While the queue is cancelling, the display is left as it is; the cancel handler has
        // already filled the big book.
        if (PrintQueue.getInstance(mMainActivity).isOnCanceling()) {
            return;
        }

        if(!mProgressOnChanging) setPrintProgressMessage(job, remainingJobCount);

        // Updated on every call, even while a job change is in progress, so the gaze and listeners
        // use the job's current page count.
        this.mTotalPageCount = job.getPageList().size();
        if (!mProgressOnChanging) {
            mCurrentPage = currentPage;
            mCurrentPageForDisplay = currentPage;
            mCurrentPageProgress = 0;
            mPrintProgressBook.setPageSpreadIndex(currentPage);
            mPrintProgressBook.setProgress(mCurrentPageForDisplay + mCurrentPageProgress);
            // Gaze is the fraction of pages done, for example page 4 of 8 gives 0.5, animated. The
            // fraction within the page restarts at 0 for each new page.
            mPrintProgressBook.setGazePositionX((float) mCurrentPageForDisplay / mTotalPageCount, true);
            mBigPrintProgressBook.setPageSpreadIndex(mCurrentPageForDisplay);
            mBigPrintProgressBook.setProgress(mCurrentPageForDisplay + mCurrentPageProgress);
            mBigPrintProgressBook.setGazePositionX((float) mCurrentPageForDisplay / mTotalPageCount, true);
        }
    }

    @Override
    public void onPageProgress(float pageProgress) {
        if(!mProgressOnChanging) {
            mCurrentPageProgress = pageProgress;
            mPrintProgressBook.setProgress(mCurrentPageForDisplay + mCurrentPageProgress);
            mBigPrintProgressBook.setProgress(mCurrentPageForDisplay + mCurrentPageProgress);
        }
    }

    private boolean    mDialogShown  = false;
    /**
     * Does nothing while mDialogShown is true. Otherwise it tints both panels, shows the error
     * title in both messages and requests a render. It then opens a dialog with the title, a blank
     * line and the description; its OK button only closes it. Any earlier error dialog is
     * dismissed first.
     */
    @Override
    public void onContinuableError(String title, String description) {
        if(mDialogShown) return;
        final String errorText = title + "\n\n" + description;
        mPrintProgressLayout.setBackGroundColor(0xBB333311);
        mBigPrintProgressLayout.setBackGroundColor(0xBB333311);
        mPrintProgressMessage.setText(title);
        adjustSmallPrintProgressLayout();
        mBigPrintProgressMessage.setText(title);
        adjustBigPrintProgressLayout();
        requestRender();
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme)
                .setMessage(errorText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        if (mPrinterErrorAlertDialog != null) mPrinterErrorAlertDialog.dismiss();
        mPrinterErrorAlertDialog = builder.show();
    }

    /**
     * Tints both panels and opens a dialog that back or outside taps cannot close. Pressing OK
     * cancels the print queue and hides the books and both panels. Any earlier error dialog is
     * dismissed first.
     */
    @Override
    public void onUncontinuableError(String title, String description) {
        mPrintProgressLayout.setBackGroundColor(0xBB333311);
        mBigPrintProgressLayout.setBackGroundColor(0xBB333311);
        requestRender();
        final String errorText = title + "\n\n" + description;
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme)
                .setMessage(errorText)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PrintQueue.getInstance(mMainActivity).cancel();
                        hidePrintBook();
                        hidePrintProgress();
                        hideBigPrintProgress();

                    }
                });

        if (mPrinterErrorAlertDialog != null) mPrinterErrorAlertDialog.dismiss();
        mPrinterErrorAlertDialog = builder.show();


    }

    /**
     * Restores the status line for the current job and dismisses any error dialog. Both panels
     * return to translucent black, and a render is requested so the change shows at once.
     */
    @Override
    public void onErrorSolved() {
        if (mCurrentPrintJob != null) {
            setPrintProgressMessage(mCurrentPrintJob, mRemainingJobCount);
        }
        if (mPrinterErrorAlertDialog != null) {
            mPrinterErrorAlertDialog.dismiss();
            mPrinterErrorAlertDialog = null;
        }

        mPrintProgressLayout.setBackGroundColor(0x7F000000);
        mBigPrintProgressLayout.setBackGroundColor(0x7F000000);
        requestRender();
    }
}
