/*
 * Shows the favorites tree as a scrolling shelf of directory racks and document book racks. Each
 * change of directory, sort order or content rebuilds a DirectoryDocumentAdapter, and with it a
 * new shelf, from the Favorite model. Taps open a document or enter a directory. A long press
 * starts document or directory selection, kept in SelectionStack, and that selection drives the
 * footer menu's cut/paste, unregister, retitle, print, rename and delete actions. Entering with
 * documents in GlobalVariables.selectedDocuments shows an add-to-favorite footer instead.
 * Lifecycle hooks store and restore shelf position and scale per directory in GlobalVariables.
 * Worker threads wait for the PDF renderer and stagger the sort FAB animations, posting widget
 * work back through runOnUiThread.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvLinearLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.imagesource.FvImageBuilderSource;
import com.epson.flipview.imagesource.FvTextImageBuilder;
import com.epson.flipview.widgets.FvBookRack;
import com.epson.flipview.widgets.FvDirectoryRack;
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
import com.epson.pocketdocument.RecentlyUsed;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.utilities.BookRackCreator;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.utilities.Tools;
import com.epson.pocketdocument.widgets.AddToFavoriteFooterMenu;
import com.epson.pocketdocument.widgets.FavoriteFooterMenu;

import java.io.File;
import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.epson.pocketdocument.constants.Dimens.MARGIN_DEFAULT;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_BODY1;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_TITLE;

/**
 * お気に入り
 */
public class FavoriteScene extends FvScene
        implements
        // フッターメニュー
        AddToFavoriteFooterMenu.OnButtonTapListener,
        FavoriteFooterMenu.OnButtonTapListener,
        // NFC
        NfcDetectionHandler.OnNfcTagDetectedListener,
        // タップ
        FvWidget.OnTapListener,
        FvWidget.OnLongPressListener,
        FvBook.OnBackgroundTapListener {
    /**
     * setupUi replaces these three with the running MainActivity and the globals and preferences
     * it owns. Code that runs before setupUi, or after setupUi returned early, uses the instances
     * created here.
     */
    private MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    /**
     * Vertical root holding the header base and then the shelf base. arrangeUi sizes it to the
     * whole scene, and the shelf base takes whatever height the header leaves.
     */
    private final FvLinearLayout mRootLayout = new FvLinearLayout();

    // ヘッダー関連
    private final FvFrameLayout mHeaderLayoutBase = new FvFrameLayout();
    /**
     * Holds the title text and the create-directory button. It is parented to the scene itself,
     * not to the root layout, and the header base's geometry listener keeps it laid over that
     * base.
     */
    private final FvLinearLayout mHeaderLayoutBody = new FvLinearLayout();
    /**
     * Shows the last element of the current directory path. At the root it shows the favorites
     * title, and in recently used it shows the recently-used title; updateDirectoryDocumentAdapter
     * picks which.
     */
    private final FvTextLabel mCurrentDirectoryText = new FvTextLabel();

    /**
     * In directory selection mode and in recently used, its tap listener is removed and a disabled
     * image is shown.
     */
    private final FvImageButton mCreateDirectoryButton = new FvImageButton();
    /**
     * Tri-state memory of the image now shown: null means neither enable nor disable has run yet,
     * so the first call of either always loads an image, and later calls reload only on a real
     * change.
     */
    private Boolean mCreateDirectoryButtonEnabled = null;

    // 本棚
    private FvFrameLayout mShelfBase = new FvFrameLayout();
    /**
     * Replaced by a new FvShelf on every updateDirectoryDocumentAdapter call, so code must read
     * this field each time rather than keep a reference to an older shelf.
     */
    private FvShelf mShelf = new FvShelf();

    // フッターメニュー
    private AddToFavoriteFooterMenu mAddToFavoriteFooterMenu = null;
    /**
     * Created in setupUi and again by enableFooterMenu whenever it is null, and set back to null
     * by hideFooterMenu. A hidden menu is therefore rebuilt the next time selection starts.
     */
    private FavoriteFooterMenu mFavoriteFooterMenu = null;

    // ＰＤＦレンダラー
    private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();

    // ＦＡＢ関係
    private boolean mSortFabsExpanded = false;

    // お気に入り
    private Favorite mFavorite = null;

    // 他のシーンから戻ってきた際は以下のフラグはすべて変更してください。
    private boolean mIsInMovingMode = false;
    /**
     * True only between a long press that starts document selection and the clear that ends it. It
     * is exclusive with the directory flag below; onLongPress and selectAllDocument set one and
     * clear the other.
     */
    private boolean mIsInDocumentSelectionMode = false;
    /**
     * Copy of the document selection flag taken when cut starts, so that cancelling in the source
     * directory can return to the same selection mode.
     */
    private boolean mLastIsInDocumentSelectionMode = false;
    /**
     * True while directories are selected. Directory taps then toggle selection instead of
     * entering the directory.
     */
    private boolean mIsInDirectorySelectionMode = false;
    /**
     * Copy of the directory selection flag saved at cut time and restored by the paste footer's
     * cancel.
     */
    private boolean mLastIsInDirectorySelectionMode = false;

    // 選択された資料
    private FvDocumentFormat mCurrentDocument = null;

    // 切り取り元のディレクトリ
    private LinkedList<String> mSourceDirectory = new LinkedList<>();

    // 再開時に閉じるべきダイアログ
    private AlertDialog shouldBeDismissedAlertDialogOnResume = null;

    // ＦＡＢ
    private final FvImageButton mSortAlphabeticalAscentButton = new FvImageButton();
    /**
     * The four sort FABs. Only the current one stays visible when collapsed, and the other three
     * are laid out beside it when expanded.
     */
    private final FvImageButton mSortAlphabeticalDescentButton= new FvImageButton();
    private final FvImageButton mSortTimeAscentButton         = new FvImageButton();
    private final FvImageButton mSortTimeDescentButton        = new FvImageButton();

    /**
     * Which button this field points to is the active sort order. Sort code compares it by
     * reference, and setupUiSorter overwrites this default from the saved global sort order.
     */
    private FvImageButton mCurrentSortButton = mSortTimeDescentButton;

    /**
     * Last alphabetical direction chosen. Time sorts reuse it to order directories, because
     * directory elements carry only a name.
     */
    private SortType lastEffectiveDirectorySearchType = SortType.Alphabetical_Ascent;

    /**
     * Both threads start as unstarted Thread objects, so interrupt() is never called on null
     * before a real worker has been assigned.
     */
    private Thread mSortFabsStaggerThread = new Thread();
    private Thread mShowFabDelayThread    = new Thread();

    // 選択スタック
    private SelectionStack mSelectionStack = new SelectionStack();

    // ====================
    // Runnable を接続して Thread として開始する。
    private Runnable mShowMShelfWhenPdfRendererAvailableRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms until the PDF renderer reports itself available. An interrupt,
            // sent from onPause, ends the wait without showing anything.
            while (!mPdfRenderer.isAvailable()) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex) {
                    return;
                }
            }
            // Showing the shelf must happen on the UI thread. mShelf is read when the posted
            // Runnable runs, so it shows whichever shelf is current at that moment, even one built
            // after this thread started.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mShelf.showImmediately();
                }
            });
        }
    };
    /**
     * showMShelfLater assigns a new thread each time it runs, and onPause interrupts whichever
     * thread is stored here.
     */
    private Thread mShowMShelfWhenPdfRendererAvailableThread = new Thread();
    // ====================
    private DirectoryDocumentAdapter mDirectoryDocumentAdapter = new DirectoryDocumentAdapter();

    /**
     * Directory comparators keyed by SortType, filled once in the static block below and looked up
     * by the adapter's four sort methods.
     */
    static private EnumMap<SortType, DirectorySorterInterface> DirectorySorter = new EnumMap<SortType, DirectorySorterInterface>(SortType.class);
    static {
        DirectorySorter.put(SortType.Alphabetical_Ascent, (new DirectorySorterInterface() {
            @Override
            public int compare(ShelfElement shelfElement0, ShelfElement shelfElement1) {
                // A default-locale Collator is fetched on every comparison. Both names are
                // lower-cased first, so "Apple" and "apple" compare as equal and case cannot split
                // them apart.
                Collator collator = Collator.getInstance(Locale.getDefault());
                return collator.compare(shelfElement0.dirName.toLowerCase(Locale.getDefault()), shelfElement1.dirName.toLowerCase(Locale.getDefault()));
            }
        }));
        DirectorySorter.put(SortType.Alphabetical_Descent, (new DirectorySorterInterface() {
            @Override
            public int compare(ShelfElement shelfElement0, ShelfElement shelfElement1) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                // Same key as the ascending entry, negated. For "alpha" against "beta", the
                // collator returns a negative value and this returns a positive one, so "beta"
                // comes first.
                return collator.compare(shelfElement0.dirName.toLowerCase(Locale.getDefault()), shelfElement1.dirName.toLowerCase(Locale.getDefault())) * -1;
            }
        }));
        // The time entries compare lower-cased directory names with the collator, using the same
        // key as the alphabetical ascending and descending entries. ShelfElement holds no time
        // value for a directory.
        DirectorySorter.put(SortType.Time_Ascent, (new DirectorySorterInterface() {
            @Override
            public int compare(ShelfElement shelfElement0, ShelfElement shelfElement1) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                return collator.compare(shelfElement0.dirName.toLowerCase(Locale.getDefault()), shelfElement1.dirName.toLowerCase(Locale.getDefault()));
            }
        }));
        DirectorySorter.put(SortType.Time_Descent, (new DirectorySorterInterface() {
            @Override
            public int compare(ShelfElement shelfElement0, ShelfElement shelfElement1) { Collator collator = Collator.getInstance(Locale.getDefault());
                // Negated name comparison, matching the alphabetical descending entry.
                return collator.compare(shelfElement0.dirName.toLowerCase(Locale.getDefault()), shelfElement1.dirName.toLowerCase(Locale.getDefault())) * -1;
            }
        }));
    }

    //-------------------------------
    // コンストラクタ
    //-------------------------------

    public FavoriteScene() {
        super();
        // Black shows wherever no child widget covers the scene.
        setBackGroundColor(Color.BLACK);
    }

    //-------------------------------
    // 選択
    //-------------------------------
    // 全選択されているかの判定
    private boolean isInSelectedAllDocuments() {
        // True when the count of documents added to the current adapter equals the count of
        // selected documents; the Integer returned is unboxed for the comparison. With 3 documents
        // and 3 selected it is true; with 0 of each it is also true.
        return mDirectoryDocumentAdapter.numOfDocuments == mSelectionStack.numOfSelectedDocument();
    }

    // 全選択を解除
    private void clearSelection() {
        // Clears documents first, then directories. Each step may hide the footer, and the second
        // step finds it already null.
        clearDocumentSelection();
        clearDirectorySelection();
    }

    // 選択全解除 for Document
    private void clearDocumentSelection() {
        // Every realized book is restored to full tint, selected or not, because no selection
        // remains afterwards.
        mIsInDocumentSelectionMode = false;
        for (FvWidget w : mShelf.getChildren()) {
            if (w instanceof FvBookRack) {
                // Each book rack holds one book, taken from index 0 of its list.
                FvBook book = ((FvBookRack) w).getBookList().get(0);
                if (book != null) {
                    lightenBook(book);
                }
            }
        }
        // Replaces the document map with a new one, so a key set taken earlier keeps pointing at
        // the old map.
        mSelectionStack.resetDocumentSelectionStack();
        if (mFavoriteFooterMenu != null) {
            // The footer animates out and the field becomes null; enableFooterMenu builds a new
            // one on the next long press.
            hideFooterMenu();
        }
    }

    // 選択全解除 for Directory
    private void clearDirectorySelection() {
        mIsInDirectorySelectionMode = false;
        // Directory racks are nested one level down, inside the vertical layouts made by createDir
        // and createRecentDir.
        for (FvWidget w : mShelf.getChildren()) {
            if (w instanceof FvLinearLayout) {
                for (FvWidget c : w.getChildren()) {
                    if (c instanceof FvDirectoryRack) {
                        lightenDirectoryRack((FvDirectoryRack) c);
                    }
                }
            }
        }
        mSelectionStack.resetDirectorySelectionStack();
        // Directory selection may have disabled the create-directory button, so it is turned back
        // on here, except in recently used, where enableDirectoryAddButton returns early.
        enableDirectoryAddButton();
        if (mFavoriteFooterMenu != null) {
            hideFooterMenu();
        }
    }

    /**
     * Selects every document in the current adapter, including rows the shelf has not realized as
     * widgets. Directory selections are dropped first.
     */
    private void selectAllDocument() {
        // clear() empties both maps, so any selected directories are dropped rather than mixed
        // with documents.
        mSelectionStack.clear();
        for (FvWidget w : mShelf.getChildren()) {
            if (w instanceof FvBookRack) {
                FvBook book = ((FvBookRack) w).getBookList().get(0);
                if (book == null) {
                    continue;
                }
                FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(book);
                if (document == null) {
                    continue;
                }
                // Records the directory where the selection was made, because paste and unregister
                // act on documents relative to it. It is set only if at least one realized book
                // maps to a document.
                mSourceDirectory = mFavorite.getCurrentDirectory();
                lightenBook(book);
            }
        }
        int numberOfDocument = 0;
        // Reads the adapter, not the shelf widgets, so off-screen documents are selected too.
        for (int i=0; i<mDirectoryDocumentAdapter.getItemCount(); ++i) {
            ShelfElement e = mDirectoryDocumentAdapter.getItem(i);
            if (e.type.equals(ShelfElement.Type.TYPE_DOCUMENT)) {
                mSelectionStack.add(e);
                ++numberOfDocument;
            }
        }

        // 資料選択モードへ
        if (numberOfDocument > 0) {
            mIsInDocumentSelectionMode = true;
            mIsInDirectorySelectionMode = false;
            mFavoriteFooterMenu.showDeSelectAllButton();
        }
    }

    // 選択変更 for Document
    private void changeDocumentSelection(FvBook book) {
        // Toggles one document, keyed by document id. It then updates the select-all/deselect-all
        // button and enables retitle only when exactly one document is selected. Removing the last
        // selection drops the scene out of selection mode.
        FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(book);
        if (document == null) {
            return;
        }
        ShelfElement newSelectedDocument = new ShelfElement();
        newSelectedDocument.type = ShelfElement.Type.TYPE_DOCUMENT;
        newSelectedDocument.documentFormat = document;
        // A freshly built element matches a selected one because contains compares only the
        // document id string, never the object itself.
        if (mSelectionStack.contains(newSelectedDocument)) {
            // 選択解除する
            mSelectionStack.remove(newSelectedDocument);
            darkenBook(book);
        }
        else {
            // 選択する
            mSelectionStack.add(newSelectedDocument);
            lightenBook(book);
        }
        // 全選択/選択解除
        if (isInSelectedAllDocuments()) {
            mFavoriteFooterMenu.showDeSelectAllButton();
        }
        else {
            mFavoriteFooterMenu.showSelectAllButton();
        }
        // リタイトル
        if (mSelectionStack.numOfSelectedDocument() == 1) {
            mFavoriteFooterMenu.setRetitleEnabled(true);
        }
        else {
            mFavoriteFooterMenu.setRetitleEnabled(false);
        }
        // 何も選択されていない時は解除モード
        if (mSelectionStack.isEmpty()) {
            clearDocumentSelection();
            clearDirectorySelection();
        }
    }

    // 選択変更 for Directory
    private void changeDirectorySelection(FvDirectoryRack d) {
        // Directory toggling is keyed by directory name, so two racks with the same name share one
        // selection entry.
        ShelfElement newSelectedDirectory = new ShelfElement();
        newSelectedDirectory.type = ShelfElement.Type.TYPE_DIRECTORY;
        newSelectedDirectory.dirName = d.getDirectoryName();
        if (mSelectionStack.contains(newSelectedDirectory)) {
            // 選択解除する
            mSelectionStack.remove(newSelectedDirectory);
            darkenDirectoryRack(d);
        }
        else {
            // 選択する
            mSelectionStack.add(newSelectedDirectory);
            lightenDirectoryRack(d);
        }
        // リネーム有効/無効
        if (mSelectionStack.numOfSelectedDirectory() == 1) {
            mFavoriteFooterMenu.enableDirectoryRenameButton();
        }
        else {
            mFavoriteFooterMenu.disableDirectoryRenameButton();
        }
        // 何も選択されていない時は解除モード
        if (mSelectionStack.isEmptyDocument() && mSelectionStack.isEmptyDirectory()) {
            clearSelection();
        }
    }

    private void enableDirectoryAddButton() {
        // In recently used the add button stays disabled: this returns before the listener is set
        // or the image changed.
        if (mFavorite.isInRecentlyUsed()) return;
        mCreateDirectoryButton.setOnTapListener(this);
        // 画像は状態が変わった時だけ差し替える
        if (mCreateDirectoryButtonEnabled != Boolean.TRUE) {
            mCreateDirectoryButton.setImageFromResource(getActivity().getResources(), R.drawable.other_folder_add);
            mCreateDirectoryButtonEnabled = Boolean.TRUE;
        }
    }

    private void disableDirectoryAddButton() {
        // With the listener removed, taps on the button reach no handler, so the disabled image
        // and the inert button stay in step.
        mCreateDirectoryButton.setOnTapListener(null);
        if (mCreateDirectoryButtonEnabled != Boolean.FALSE) {
            mCreateDirectoryButton.setImageFromResource(getActivity().getResources(), R.drawable.other_folder_add_disabled);
            mCreateDirectoryButtonEnabled = Boolean.FALSE;
        }
    }

    private void lightenBook(FvBook book) {
        // A tint of 1.0 on every channel shows the page unchanged; darkenBook's 0.4 dims each
        // color channel to 40 % and leaves alpha at 1.
        book.setPageBackgroundTintColor(1.0f, 1.0f, 1.0f, 1.0f);    // Original
    }

    private void darkenBook(FvBook book) {
        book.setPageBackgroundTintColor(0.4f, 0.4f, 0.4f, 1.0f);
    }

    private void lightenDirectoryRack(FvDirectoryRack directory) {
        // The recently-used rack keeps the fixed color set in createRecentDir, so selection never
        // tints it.
        if (directory instanceof RecentlyUsedDirectoryRack) return;
        // ARGB folder color for a normal or selected directory, the same value createDir assigns
        // when it builds the rack.
        directory.setFolderColor(0xFFFFFF7F);
        directory.getBook().setPageBackgroundTintColor(1.0f, 1.0f, 1.0f, 1.0f);    // Original
    }

    private void darkenDirectoryRack(FvDirectoryRack directory) {
        if (directory instanceof RecentlyUsedDirectoryRack) return;
        // Dimmer folder color and 40 % page tint mark an unselected directory while a selection is
        // active.
        directory.setFolderColor(0xFFAFAF5F);
        directory.getBook().setPageBackgroundTintColor(0.4f, 0.4f, 0.4f, 1.0f);
    }

    /**
     * Repaints every realized book and directory rack from the selection stack: selected items are
     * full brightness and all others are dimmed. updateDirectoryDocumentAdapter calls it in moving
     * mode after building a new shelf.
     */
    private void regressSelection() {
        for (FvWidget w : mShelf.getChildren()) {
            if (w instanceof FvBookRack) {
                FvBook book = ((FvBookRack) w).getBookList().get(0);
                if (book == null) {
                    continue;
                }
                FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(book);
                if (document == null) {
                    continue;
                }
                ShelfElement element = new ShelfElement();
                element.type = ShelfElement.Type.TYPE_DOCUMENT;
                element.documentFormat = document;
                if (mSelectionStack.contains(element)) {
                    // 選択済み
                    lightenBook(book);
                }
                else {
                    // 未選択
                    darkenBook(book);
                }
            }
            else {
                // Anything that is not a book rack is searched one level down for directory racks,
                // matching the layouts that createDir returns.
                if (w instanceof FvLinearLayout) {
                    for (FvWidget c : w.getChildren()) {
                        if (c instanceof FvDirectoryRack) {
                            FvDirectoryRack d = (FvDirectoryRack) c;
                            ShelfElement element = new ShelfElement();
                            element.type = ShelfElement.Type.TYPE_DIRECTORY;
                            element.dirName = d.getDirectoryName();
                            if (mSelectionStack.contains(element)) {
                                // 選択済み
                                lightenDirectoryRack(d);
                            }
                            else {
                                // 未選択
                                darkenDirectoryRack(d);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the document viewer at pageIndex. The document and page go through GlobalVariables,
     * the sort FABs collapse and the tab FABs hide. The scene transition zooms from the tap point,
     * with 500 ms for both the start and the finish animation.
     */
    private void openDocument(FvDocumentFormat document, FvMotionEvent event, int pageIndex) {
        // ドキュメントビューを開く
        mCurrentDocument = document;
        // The viewer scene reads the document from the shared globals, so it is stored there
        // before startScene runs.
        mGlobalVariables.currentDocument = mCurrentDocument;
        if (mSortFabsExpanded) {
            collapseSortFabs();
        }
        mGlobalVariables.currentPageIndex = pageIndex;
        mMainActivity.getFloatingWidget().hideTabFabs();
        // The tap position in this scene's coordinates is the anchor point of the transition
        // animation.
        setStartSceneAnimationDestination(
                new FvFcPoint(event.getXInFc(this), event.getYInFc(this)),
                Anchor.BOTTOM_LEFT
        );
        setStartSceneAnimationType(TransitionAnimationType.ZOOM_OUT_FADE_OUT);
        setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
        setStartSceneAnimationDuration(500);
        setStartedSceneFinishAnimationDuration(500);

        // After the transition starts, an analytics event records whether the document was opened
        // from recently used or from favorites.
        startScene(DocumentViewScene.class, null, StartMode.START_MODE_STANDARD);

        // Firebase (Analytics)
        LinkedList<String> currentDir = mFavorite.getCurrentDirectory();
        // An empty or null path, which means the root, leaves the name empty, so the favorites
        // parameter is logged.
        String parentDirName = "";
        if (currentDir != null && currentDir.size() > 0) {
            parentDirName = currentDir.getLast();
        }
        if (parentDirName == "RecentlyUsed") {
            // 最近使用
            MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.OpenDocumentVia,
                    MyFirebaseAnalytics.StringParameterKey.Text,
                    MyFirebaseAnalytics.StringParameter.DocumentOpenVia_RecentlyUsed);
        } else {
            // お気に入り
            MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.OpenDocumentVia,
                    MyFirebaseAnalytics.StringParameterKey.Text,
                    MyFirebaseAnalytics.StringParameter.DocumentOpenVia_Favorite);
        }
    }

    //-------------------------------
    // 生成
    //-------------------------------
    private FvLinearLayout createNoRecentlyUsedMessage() {
        // Message row shown when recently used has nothing to list.
        return new MessageRack(R.drawable.description_no_recentlyused, R.string.favorite_no_recently_used_description);
    }

    /**
     * Message row shown when a favorites directory has neither subdirectories nor documents.
     */
    private FvLinearLayout createEmptyMessage() {
        return new MessageRack(R.drawable.description_empty_favorite, R.string.favorite_no_document_description);
    }

    /**
     * Builds the recently-used row: a vertical layout holding a RecentlyUsedDirectoryRack followed
     * by a spacer. Page lift-up, swap and highlight are turned off on its book, so the row
     * responds only to taps.
     */
    private FvLinearLayout createRecentDir() {
        final FvLinearLayout directoryLinear = new FvLinearLayout();
        directoryLinear.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);

        final FvBook directoryBook = new FvBook();
        directoryBook.setPageLiftUpEnabled(false);
        directoryBook.setPageSwapEnabled(false);
        directoryBook.setPageHighlightEnabled(false);

        // The book is filled later from the UI thread queue, so the rack is returned before its
        // thumbnails exist.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRecentlyUsedBook(directoryBook);
            }
        });

        // ディレクトリ
        String recentlyUsedString = mMainActivity.getString(R.string.favorite_recently_used);
        FvDirectoryRack directoryRack = new RecentlyUsedDirectoryRack(recentlyUsedString, directoryBook);
        directoryRack.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        directoryRack.enableSharingRest(true);
        directoryRack.setFolderColor(0xFF77FFFF);

        directoryRack.setParent(directoryLinear);
        directoryRack.setOnTapListener(new OnTapListener() {
            @Override
            public boolean onTap(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {
                // Navigation is ignored during a cut, and also while anything is selected.
                if (mIsInMovingMode) return false;
                if (!mIsInDocumentSelectionMode && !mIsInDirectorySelectionMode) {
                    // The sort FABs are hidden outright, not collapsed, because sorting does not
                    // apply inside recently used.
                    hideSortFabs();

                    if (!mFavorite.isInRecentlyUsed()) {
                        // The scroll position is keyed by the current path. Recently used is not a
                        // keyed place, so only a real directory stores its position.
                        mGlobalVariables.favoriteDirectoryPositions.put(mFavorite.getCurrentDirectory(), mShelf.getPosition());
                    }
                    mGlobalVariables.shelfScale = mShelf.getScale();
                    mFavorite.changeDirectoryToRecentlyUsed();
                    // x is fixed at 0.5 and only the tap's y is used as the zoom origin; true
                    // selects the forward (entering) animation pair.
                    updateDirectoryDocumentAdapter(new FvFcPoint(0.5f, fvMotionEvent.getYInFc(FavoriteScene.this)), true);
                }
                return false;
            }
        });

        FvFrameLayout emptyFrame = new FvFrameLayout();
        // Zero-width spacer MARGIN_DEFAULT dp tall, giving a gap under the rack.
        emptyFrame.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(0, MARGIN_DEFAULT), Anchor.CENTER);
        emptyFrame.setParent(directoryLinear);

        return directoryLinear;
    }

    /**
     * Returns the document's rack at index 0 and its book at index 1, so the caller can both lay
     * out the rack and tint the book.
     */
    private Object[] createBookRack(FvDocumentFormat documentFormat) {
        // 資料
        Object[] retValue = new Object[2];
        FvBook docBook = BookRackCreator.createBook(documentFormat, mPdfRenderer, getResources());
        // Page taps go to the adapter that is current at build time. Background taps and long
        // presses go to the scene.
        docBook.setOnPageTapListener(mDirectoryDocumentAdapter);
        docBook.setPageLiftUpEnabled(false);
        docBook.setPageSwapEnabled(false);
        docBook.setPageHighlightEnabled(false);
        docBook.setOnLongPressListener(this);

        docBook.setOnBackgroundTapListener(this);

        FvBookRack docBookRack = BookRackCreator.createBookRack(docBook, mPdfRenderer);
        retValue[0] = docBookRack;
        retValue[1] = docBook;

        return retValue;
    }

    /**
     * Rebuilds the recently-used book: one thumbnail page per document that still exists, each
     * with its title emblem. Names of documents whose files are gone are collected, and after the
     * loop they are removed from the recently-used list, which is then saved.
     */
    private void updateRecentlyUsedBook(final FvBook directoryBook) {

        directoryBook.clear();

        // ここで最近使用から取ってくる
        RecentlyUsed recentlyUsed = RecentlyUsed.getInstance(mMainActivity);

        // ドキュメントディレクトリ
        LocalFiles localFiles = new LocalFiles(mMainActivity);

        LinkedList<String> oldDocumentList = new LinkedList<>();
        for (String documentName : recentlyUsed.getDocumentList()) {
            String documentPath = localFiles.getDocumentsPath() + File.separator + documentName;

            // 存在しない資料は後で最近使用から除去する
            if (localFiles.existsDocument(documentPath)) {
                final FvDocumentFormat documentFormat = new FvDocumentFormat(documentPath);

                // ページ取得
                FvPage page;
                // Each thumbnail renders page 0 of the document through the shared PDF renderer.
                FvDocumentSource doc = new FvDocumentSource(documentFormat, 0, true, mPdfRenderer);
                page = new FvPage(doc);
                page.showBorder(true);
                page.setBorderType(FvPage.BorderType.PAGE_BORDER_RECTANGLE);
                page.setBorderWidth(1.5f);
                page.setBorderColor(0.6f, 0.6f, 0.6f, 1.0f);
                directoryBook.addPage(page);
                String label = documentFormat.getTitle();
                // Titles are cut to at most 30 characters; a 45-character title keeps its first
                // 30, and a 12-character title is kept whole.
                label = label.substring(0, Math.min(label.length(), 30));
                FvTextImageBuilder core = new FvTextImageBuilder(
                        label, (int) TEXT_SIZE_BODY1, Color.BLACK, 0, 256, 256);
                // labelScale is the texture width divided by its diagonal. For a 300 by 400
                // texture the diagonal is 500, so labelScale is 0.6.
                float labelScale = ((float) page.getTextureSource().getWidth() / (float) Math.sqrt(page.getTextureSource().getWidth() * page.getTextureSource().getWidth() + page.getTextureSource().getHeight() * page.getTextureSource().getHeight()));
                // The emblem's vertical offset is 0.5774 / labelScale × -0.135 / page scale. With
                // labelScale 0.6 and page scale 1 that gives about -0.130.
                directoryBook.addEmblem(
                        directoryBook.getPageCount() - 1,
                        new FvImageBuilderSource(core),
                        0.5f, 0.5774f / labelScale * -0.135f / page.getScale(), 0.65f
                );
            }
            else {
                oldDocumentList.add(documentName);
            }
        }

        // The list is saved once, and only when something was removed.
        if(oldDocumentList.size() > 0) {
            for (String oldDocumentName : oldDocumentList) {
                recentlyUsed.removeDocument(oldDocumentName);
            }
            recentlyUsed.save();
        }
    }

    @SuppressWarnings("unused")
    private Object[] createDir(String directoryName) {
        Object[] retValue = new Object[2];

        // ディレクトリ
        FvBook directoryBook = createFvBookForDirectory(directoryName);
        FvDirectoryRack directoryRack = new FvDirectoryRack(directoryName, directoryBook);
        FvLinearLayout directoryLinear = new FvLinearLayout();

        retValue[0] = directoryLinear;
        retValue[1] = directoryRack;

        directoryLinear.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);

        directoryRack.setOnTapListener(new OnTapListener() {
            @Override
            public boolean onTap(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {
                FvDirectoryRack directoryRack = (FvDirectoryRack) fvWidget;
                // During document selection a directory tap does nothing, so documents and
                // directories are never selected together.
                if (mIsInDocumentSelectionMode) return false;
                if (mIsInDirectorySelectionMode) {
                    changeDirectorySelection(directoryRack);
                }
                else {
                    // 現在のディレクトリ位置
                    if (!mFavorite.isInRecentlyUsed()) {
                        // Stores the position of the directory being left, so returning to it
                        // restores the same scroll offset.
                        mGlobalVariables.favoriteDirectoryPositions.put(mFavorite.getCurrentDirectory(), mShelf.getPosition());
                    }
                    mGlobalVariables.shelfScale = mShelf.getScale();

                    if (mSortFabsExpanded) {
                        collapseSortFabs();
                    }

                    String directoryName = directoryRack.getDirectoryName();
                    // Moves one level down by name; the rebuild below uses the forward zoom from
                    // the tap's height.
                    mFavorite.changeDirectory(directoryName);
                    updateDirectoryDocumentAdapter(new FvFcPoint(0.5f, fvMotionEvent.getYInFc(FavoriteScene.this)), true);
                }
                return false;
            }
        });
        // Long presses go to the scene, where selection mode starts.
        directoryRack.setOnLongPressListener(this);

        directoryRack.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        directoryRack.enableSharingRest(true);
        // Same color as lightenDirectoryRack, so a new rack starts in the selected-looking state
        // until createWidget dims it.
        directoryRack.setFolderColor(0xFFFFFF7F);

        directoryRack.setParent(directoryLinear);

        FvFrameLayout emptyFrame = new FvFrameLayout();
        emptyFrame.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(0, MARGIN_DEFAULT), Anchor.CENTER);
        emptyFrame.setParent(directoryLinear);

        return retValue;
    }

    private FvBook createFvBookForDirectory(String directoryName) {

        // All documents below this directory feed its thumbnail book, not only its direct
        // children.
        final List<String> documentList = mFavorite.listAllDescendantDocuments(directoryName);

        // Orders thumbnails by the current sort button. Names whose files are missing compare as 0
        // against anything, and the loop below skips them.
        Collections.sort(documentList, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                LocalFiles localFiles = new LocalFiles(mMainActivity);
                Collator collator = Collator.getInstance(Locale.getDefault());

                String firstDocumentPath = localFiles.getDocumentsPath() + File.separator + first;
                if (!localFiles.existsDocument(firstDocumentPath)) return 0; // 不正なので同列扱いとする
                final FvDocumentFormat firstDocumentFormat = new FvDocumentFormat(firstDocumentPath);

                String secondDocumentPath = localFiles.getDocumentsPath() + File.separator + second;
                if (!localFiles.existsDocument(secondDocumentPath)) return 0; // 不正なので同列扱いとする
                final FvDocumentFormat secondDocumentFormat = new FvDocumentFormat(secondDocumentPath);

                // Alphabetical order uses the lower-cased document titles with the default-locale
                // collator; the time branches below compare the raw name strings with
                // String.compareTo.
                if (mCurrentSortButton == mSortAlphabeticalAscentButton) {
                    // 名前昇順
                    return collator.compare(firstDocumentFormat.getTitle().toLowerCase(Locale.getDefault()), secondDocumentFormat.getTitle().toLowerCase(Locale.getDefault()));
                }
                else if (mCurrentSortButton == mSortAlphabeticalDescentButton) {
                    // 名前降順
                    return -1 * collator.compare(firstDocumentFormat.getTitle().toLowerCase(Locale.getDefault()), secondDocumentFormat.getTitle().toLowerCase(Locale.getDefault()));
                }
                else if (mCurrentSortButton == mSortTimeAscentButton) {
                    // 時間昇順
                    return first.compareTo(second);
                }
                else if (mCurrentSortButton == mSortTimeDescentButton) {
                    // 時間降順
                    return -1 * first.compareTo(second);
                }

                // Reached only if the current sort button matches none of the four buttons.
                return 0;
            }
        });

        FvBook directoryBook = new FvBook();
        directoryBook.setPageLiftUpEnabled(false);
        directoryBook.setPageSwapEnabled(false);
        directoryBook.setPageHighlightEnabled(false);

        // ドキュメントディレクトリ
        LocalFiles localFiles = new LocalFiles(mMainActivity);

        // Names of files that are gone are gathered here, so they can be removed from the
        // favorites once the loop ends.
        LinkedList<String> oldDocumentList = new LinkedList<>();
        for (String documentName : documentList) {
            String documentPath = localFiles.getDocumentsPath() + File.separator + documentName;

            // 存在しない資料は後でお気に入りから除去する
            if (localFiles.existsDocument(documentPath)) {
                final FvDocumentFormat documentFormat = new FvDocumentFormat(documentPath);

                // ページ取得
                FvPage page;
                FvDocumentSource doc = new FvDocumentSource(documentFormat, 0, true, mPdfRenderer);
                page = new FvPage(doc);
                page.showBorder(true);
                page.setBorderType(FvPage.BorderType.PAGE_BORDER_RECTANGLE);
                page.setBorderWidth(1.5f);
                page.setBorderColor(0.6f, 0.6f, 0.6f, 1.0f);
                directoryBook.addPage(page);
                String label = documentFormat.getTitle();
                label = label.substring(0, Math.min(label.length(), 30));
                FvTextImageBuilder core = new FvTextImageBuilder(
                        label, (int) TEXT_SIZE_BODY1, Color.BLACK, 0, 256, 256);
                float labelScale = ((float)page.getTextureSource().getWidth() / (float)Math.sqrt(page.getTextureSource().getWidth() * page.getTextureSource().getWidth() + page.getTextureSource().getHeight() * page.getTextureSource().getHeight()));
                directoryBook.addEmblem(
                        directoryBook.getPageCount() - 1,
                        new FvImageBuilderSource(core),
                        0.5f, 0.5774f / labelScale * -0.135f / page.getScale(), 0.65f
                );
            }
            else {
                oldDocumentList.add(documentName);
            }
        }

        if(oldDocumentList.size() > 0) {
            boolean haveRemovedOldDocument = false;
            for (String oldDocumentName : oldDocumentList) {
                // The target path is the current path plus this directory's name, which is where
                // removeDocument looks for the missing entry.
                LinkedList<String> currentRoot = mFavorite.getCurrentDirectory();
                currentRoot.add(directoryName);
                Favorite.ManipulateResult result = mFavorite.removeDocument(currentRoot, oldDocumentName);
                // Only a DIRECTORY_REMOVE_SUCCESS result counts toward the flag that triggers
                // saving.
                if(result == Favorite.ManipulateResult.DIRECTORY_REMOVE_SUCCESS) {
                    haveRemovedOldDocument = true;
                }
            }
            if(haveRemovedOldDocument) {
                mFavorite.save();
                // Favorites are sent to the document server only after account settings are done;
                // otherwise the change stays local.
                if (mSharedPreferences.getAccountSettingsDone()) {
                    DocumentSync documentSync = DocumentSync.getInstance(mMainActivity);
                    documentSync.sendFavorite(mFavorite);
                }
            }
        }

        return directoryBook;
    }

    //-------------------------------
    // ライフサイクルイベント
    //-------------------------------

    @Override
    public void onResumeFirst() {
        // セットアップ
        setupUi();
    }

    /**
     * Only one dialog is tracked: each show replaces the reference, so only the most recent dialog
     * is dismissed here.
     */
    public void dismissAlertDialog() {
        if (shouldBeDismissedAlertDialogOnResume != null) {
            shouldBeDismissedAlertDialogOnResume.dismiss();
            shouldBeDismissedAlertDialogOnResume = null;
        }
    }

    @Override
    public void onResume(boolean byActivity) {
        // Rebuilds the adapter and shelf, dismisses the tracked dialog, acquires the NFC handler,
        // resets modes and then restores the layout, FAB and scroll state.
        super.onResume(byActivity);
        // アダプターセット
        updateDirectoryDocumentAdapter();
        dismissAlertDialog();
        // NFC
        NfcDetectionHandler handler = ManhattanApplication.getInstance().nfcDetectionHandler;
        // The shared NFC handler is created on demand. If it is still null after initialization,
        // this scene is simply not registered for tags.
        if (handler == null) {
            ManhattanApplication.getInstance().initNfcDetectionHandler(mMainActivity);
            handler = ManhattanApplication.getInstance().nfcDetectionHandler;
        }
        if (handler != null) {
            handler.acquireHandle(this, mMainActivity);
        }

        // Leaving and returning cancels a pending cut as well as any selection.
        mIsInMovingMode = false;
        clearSelection();
        mMainActivity.getFloatingWidget().showTabFabs(this);
        // The shelf built above may be hidden until the PDF renderer is ready; this thread shows
        // it then.
        showMShelfLater();
        // レイアウト
        arrangeUi();
        showFabsLater(500);

        // 位置復帰
        if (mFavorite.isInRecentlyUsed()) {
            // In recently used the pending FAB show is interrupted and the sort button hidden,
            // since sorting is not offered there.
            mShowFabDelayThread.interrupt();
            mCurrentSortButton.hideImmediately();
        }
        else {
            // The map key is the path list. LinkedList equality compares contents, so a new list
            // with the same names finds the stored value.
            Float lastPosition = mGlobalVariables.favoriteDirectoryPositions.get(mFavorite.getCurrentDirectory());
            if (lastPosition != null) {
                mShelf.setPosition(lastPosition, false);
            }
        }
        // Applied after the shelf was replaced above; setting it earlier would affect a shelf that
        // no longer exists.
        mShelf.setScale(mGlobalVariables.shelfScale);
    }

    @Override
    public void onPause(boolean byActivity) {
        super.onPause(byActivity);
        // 現在のディレクトリ位置
        if (!mFavorite.isInRecentlyUsed()) {
            // Saves the current directory's scroll offset for onResume to restore; recently used
            // is never stored.
            mGlobalVariables.favoriteDirectoryPositions.put(mFavorite.getCurrentDirectory(), mShelf.getPosition());
        }
        mGlobalVariables.shelfScale = mShelf.getScale();

        // The shelf is hidden at once and the renderer-waiting thread interrupted, so the shelf
        // cannot reappear while the scene is paused.
        mShelf.hideImmediately();
        mShowMShelfWhenPdfRendererAvailableThread.interrupt();
    }

    @Override
    public void onSceneTransit() {
        super.onSceneTransit();
        // 現在のディレクトリ位置
        if (!mFavorite.isInRecentlyUsed()) {
            // Another scene is starting on top, so position and scale are stored just as in
            // onPause.
            mGlobalVariables.favoriteDirectoryPositions.put(mFavorite.getCurrentDirectory(), mShelf.getPosition());
        }
        mGlobalVariables.shelfScale = mShelf.getScale();
        FabDirector.hide(mCurrentSortButton);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // The favorite footer belongs to the activity's floating widget, so it is hidden when the
        // scene finishes.
        hideFooterMenu();
    }

    /**
     * Starts a new waiting thread each call. A thread from an earlier call is not interrupted
     * here, so two can be waiting at once; onPause interrupts only the newest.
     */
    private void showMShelfLater() {
        mShowMShelfWhenPdfRendererAvailableThread = new Thread(mShowMShelfWhenPdfRendererAvailableRunnable);
        mShowMShelfWhenPdfRendererAvailableThread.start();
    }

    private void setupUi() {
        // Without a MainActivity the scene keeps the objects created at construction and builds no
        // UI.
        Activity mainActivity = getActivity();
        if (mainActivity == null) {
            return;
        }
        if (!(mainActivity instanceof MainActivity)) {
            return;
        }
        mMainActivity = (MainActivity)mainActivity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();

        // お気に入りインスタンス取得
        mFavorite = Favorite.getInstance(mMainActivity);

        Resources resource = getResources();
        if (resource == null) {
            return;
        }

        mRootLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);

        mRootLayout.setParent(this);

        // The header's height is the title text size plus a default margin above and below, and
        // its width follows the parent through STRETCH_MATCH_PARENT.
        mHeaderLayoutBase.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(0.0f, TEXT_SIZE_TITLE + MARGIN_DEFAULT * 2.0f), Anchor.CENTER);
        mHeaderLayoutBase.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        // The header body is not a child of the base, so this listener copies the base's size to
        // it on every geometry change.
        mHeaderLayoutBase.setOnGeometryChangedListener(new OnGeometryChangedListener() {
            @Override
            public void onGeometryChanged(FvWidget fvWidget) {
                mHeaderLayoutBody.setGeometry(new FvDpPoint(0.0f, 0.0f), fvWidget.getDpSize(), Anchor.TOP);
            }
        });

        mRootLayout.addChild(mHeaderLayoutBase);


        mShelf.setAdapter(mDirectoryDocumentAdapter);
        // The shelf stays hidden until the PDF renderer is ready, so thumbnails do not appear
        // before they can be rendered.
        mShelf.hideImmediately();
        mShelf.setParent(mShelfBase);
        showMShelfLater();

        mShelfBase.enableSharingRest(true);
        mShelfBase.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        // The shelf fills the base exactly, in fractional coordinates, whenever the base is
        // resized.
        mShelfBase.setOnGeometryChangedListener(new OnGeometryChangedListener() {
            @Override
            public void onGeometryChanged(FvWidget fvWidget) {
                mShelf.setGeometry(new FvFcPoint(0.0f, 0.0f), mShelfBase.getFcSize(), Anchor.CENTER);
            }
        });

        mRootLayout.addChild(mShelfBase);


        // ＵＩセットアップ
        mHeaderLayoutBody.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
        mHeaderLayoutBody.setBackGroundColor(Color.BLACK);
        mCurrentDirectoryText.setText(getResources(), R.string.favorite);
        mCurrentDirectoryText.setTextColor(Color.WHITE);
        mCurrentDirectoryText.setTextSize(TEXT_SIZE_TITLE);
        mCurrentDirectoryText.setSingleLine(true);
        mCurrentDirectoryText.enableSharingRest(true);
        mCurrentDirectoryText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mHeaderLayoutBody.addChild(mCurrentDirectoryText);

        // ボタン
        mCreateDirectoryButton.setImageFromResource(getResources(), R.drawable.other_folder_add);
        mCreateDirectoryButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        // Width equal to the header height makes the button square within the header row.
        mCreateDirectoryButton.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(TEXT_SIZE_TITLE + MARGIN_DEFAULT * 2.0f, 0.0f), Anchor.CENTER);
        mCreateDirectoryButton.setOnTapListener(this);
        mHeaderLayoutBody.addChild(mCreateDirectoryButton);

        mHeaderLayoutBody.setParent(this);

        // フッター
        if (!mGlobalVariables.selectedDocuments.isEmpty()) {
            // 資料から来た場合
            // フッターメニューを資料追加モードのものにしておく
            mAddToFavoriteFooterMenu = AddToFavoriteFooterMenu.showFooterMenu(mMainActivity.getFloatingWidget());
            mAddToFavoriteFooterMenu.setOnButtonTapListener(this);

            LinkedList<String> currentDir = mFavorite.getCurrentDirectory();
            String parentDirName = "";
            if (currentDir != null && currentDir.size() > 0) {
                parentDirName = currentDir.getLast();
            }
            // Paste is disabled in recently used, so when the scene opens there in add mode it
            // moves to the favorites root first.
            if (parentDirName == "RecentlyUsed") {
                Log.d("FavoriteScene", "# move to Fav Root");
                // 最近使用にいる場合はルートへ移動
                mFavorite.changeDirectoryToRoot();
            }
        }

        // The normal footer is created hidden; a long press later switches its mode and shows it.
        mFavoriteFooterMenu = FavoriteFooterMenu.showFooterMenu(mMainActivity.getFloatingWidget());
        mFavoriteFooterMenu.setOnButtonTapListener(this);
        mFavoriteFooterMenu.hideImmediately();

        // Sorter
        setupUiSorter();

        // Sort
        showFabsLater(500);
    }

    /**
     * All four FABs are built hidden and parented to the scene. The current one is then chosen
     * from the global sort order, and the adapter is rebuilt so the order applies.
     */
    private void setupUiSorter() {
        Resources resources = getResources();
        if (resources == null) {
            return;
        }

        // ＦＡＢ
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

        // If the global order matches no case, mCurrentSortButton keeps its field default, time
        // descending.
        switch (mGlobalVariables.sortOrder) {
            case SORT_ORDER_TIME_DECENT:
                mCurrentSortButton = mSortTimeDescentButton;
                break;
            case SORT_ORDER_TIME_ASCENT:
                mCurrentSortButton = mSortTimeAscentButton;
                break;
            case SORT_ORDER_ALPHABETICAL_DECENT:
                mCurrentSortButton = mSortAlphabeticalDescentButton;
                break;
            case SORT_ORDER_ALPHABETICAL_ASCENT:
                mCurrentSortButton = mSortAlphabeticalAscentButton;
                break;
        }

        // update after images have been loaded.
        updateDirectoryDocumentAdapter();
    }

    private void arrangeUi() {
        // 本体
        mRootLayout.setGeometry(new FvFcPoint(0.0f, 0.0f), getFcSize(), Anchor.CENTER);
        // Rows depend on the scene size (see createWidget), so they are recreated when the layout
        // changes.
        mDirectoryDocumentAdapter.notifyDataSetChanged();
        // フッター
        if (mAddToFavoriteFooterMenu != null) {
            mAddToFavoriteFooterMenu.arrangeUi();
            // Re-evaluates whether paste is allowed in the directory now shown.
            adjustAddToFavoriteFooterMenu();
        }
        if (mFavoriteFooterMenu != null) {
            mFavoriteFooterMenu.arrangeUi();
        }
    }

    private void arrangeUiSorter() {
        // The collapsed position of the current sort button: 40 by 40 dp, 56 dp down from the
        // top-right anchor. collapseSortFabs moves it back here.
        mCurrentSortButton.setGeometry(new FvDpPoint(0.0f, 56.0f), new FvDpSize(40.0f, 40.0f), Anchor.TOP_RIGHT);
    }

    /**
     * Sorts the adapter by the current button. Only the alphabetical branches update
     * lastEffectiveDirectorySearchType, so after alphabetical descending and then time ascending,
     * directories stay Z to A while documents go oldest first.
     */
    private void sortAccordingToCurrentSortButton() {
        if (mCurrentSortButton == mSortAlphabeticalAscentButton) {
            lastEffectiveDirectorySearchType = SortType.Alphabetical_Ascent;
            mDirectoryDocumentAdapter.sortAlphabeticalAscent();
        }
        else if (mCurrentSortButton == mSortAlphabeticalDescentButton) {
            lastEffectiveDirectorySearchType = SortType.Alphabetical_Descent;
            mDirectoryDocumentAdapter.sortAlphabeticalDescent();
        }
        else if (mCurrentSortButton == mSortTimeAscentButton) {
            mDirectoryDocumentAdapter.sortTimeAscent();
        }
        else if (mCurrentSortButton == mSortTimeDescentButton) {
            mDirectoryDocumentAdapter.sortTimeDescent();
        }
    }

    /**
     * Rebuilds the list: a recently-used row at the root, then directories, then documents whose
     * files exist, sorted unless in recently used, plus a message row when the directory is empty.
     * A null transitionPoint swaps the shelf instantly; otherwise the new shelf animates in and
     * the old one out, with mode true for going deeper and false for going back.
     */
    public void updateDirectoryDocumentAdapter(FvFcPoint transitionPoint, boolean mode) {

        // Before setupUi has run there is no model, so nothing is rebuilt.
        if (mFavorite == null) return;
        // A fresh adapter restarts numOfDocuments at zero, which isInSelectedAllDocuments relies
        // on.
        mDirectoryDocumentAdapter = new DirectoryDocumentAdapter();

        // 最近使用表示
        if (mFavorite.isInRootDirectory()) {
            ShelfElement recentlyUsed = new ShelfElement();
            recentlyUsed.type = ShelfElement.Type.TYPE_RECENTLY_USED;
            // Inserted at position 0 so recently used comes first, before any directory or
            // document.
            mDirectoryDocumentAdapter.add(0, recentlyUsed);
        }

        List<String> directoryList = mFavorite.getDirectoryList();
        for (String dirName : directoryList) {
            ShelfElement dir = new ShelfElement();
            dir.type = ShelfElement.Type.TYPE_DIRECTORY;
            dir.dirName = dirName;
            mDirectoryDocumentAdapter.add(mDirectoryDocumentAdapter.getItemCount(), dir);
        }

        List<String> documentList = mFavorite.getDocumentList();
        LinkedList<String> oldDocumentList = new LinkedList<>();
        LocalFiles localFiles = new LocalFiles(mMainActivity);
        for (String documentName : documentList) {
            String documentPath = localFiles.getDocumentsPath() + File.separator + documentName;
            // Documents whose files are gone get no row.
            if(!localFiles.existsDocument(documentPath)) {
                oldDocumentList.add(documentName);
                continue;
            }

            ShelfElement docElem = new ShelfElement();
            docElem.type = ShelfElement.Type.TYPE_DOCUMENT;

            FvDocumentFormat documentFormat = new FvDocumentFormat(documentPath);

            // ページ取得
            FvPage dummy;
            FvDocumentSource doc = new FvDocumentSource(documentFormat, 0, true, mPdfRenderer);
            dummy = new FvPage(doc);

            // Each document row carries its parsed format; selection keys and sorting read its id
            // and title.
            docElem.documentFormat = documentFormat;
            mDirectoryDocumentAdapter.add(mDirectoryDocumentAdapter.getItemCount(), docElem);
        }
        // Recently-used order is left as the Favorite model returns it.
        if (!mFavorite.isInRecentlyUsed()) {
            // 現在のソートボタンの順でソート
            sortAccordingToCurrentSortButton();
        }
        // ヘッダー現在地移動
        String dirName = "";
        LinkedList<String> currentDir = mFavorite.getCurrentDirectory();
        if (currentDir != null && currentDir.size() > 0) {
            dirName = currentDir.getLast();
        }
        // An empty name means the root: the header shows the favorites title and the add button is
        // enabled.
        if (dirName.isEmpty()) {
            dirName = mMainActivity.getString(R.string.favorite);
            enableDirectoryAddButton();
            }
        else if (dirName == "RecentlyUsed") {
            dirName = mMainActivity.getString(R.string.favorite_recently_used);
            disableDirectoryAddButton();
            }
        else {
            enableDirectoryAddButton();
        }
        mCurrentDirectoryText.setText(dirName);

        // The emptiness test uses the Favorite lists directly, not the rows built above. The
        // message type depends on whether recently used is showing.
        if (mFavorite.getDirectoryList().size() == 0 && mFavorite.getDocumentList().size() == 0) {
            ShelfElement noDoc = new ShelfElement();
            if (mFavorite.isInRecentlyUsed()) {
                noDoc.type = ShelfElement.Type.TYPE_NO_RECENTLY_USED_MESSAGE;
            }
            else {
                noDoc.type = ShelfElement.Type.TYPE_EMPTY_MESSAGE;
            }
            mDirectoryDocumentAdapter.add(mDirectoryDocumentAdapter.getItemCount(), noDoc);
        }

        adjustAddToFavoriteFooterMenu();

        if (transitionPoint == null) {
            // Instant swap: the old shelf is detached at once, and the new shelf is sized to the
            // base before it is attached.
            mShelf.unsetParent();
            mShelf = new FvShelf();
            mShelf.setAdapter(mDirectoryDocumentAdapter);
            mShelf.setGeometry(new FvFcPoint(0.0f, 0.0f), mShelfBase.getFcSize(), Anchor.CENTER);
            mShelf.setParent(mShelfBase);
            // In moving mode the new widgets are repainted so the cut selection stays highlighted.
            if (mIsInMovingMode) {
                regressSelection();
            }
        }
        else {
            FvShelf oldShelf = mShelf;
            mShelf = new FvShelf();
            // The new shelf starts hidden so that show() below can animate it from the transition
            // point.
            mShelf.hideImmediately();
            mShelf.setAdapter(mDirectoryDocumentAdapter);
            mShelf.setGeometry(new FvFcPoint(0.0f, 0.0f), mShelfBase.getFcSize(), Anchor.CENTER);
            mShelf.setParent(mShelfBase);
            if (!mFavorite.isInRecentlyUsed()) {
                // The position and scale are restored before the animation, so the shelf appears
                // already at the saved offset.
                Float lastPosition = mGlobalVariables.favoriteDirectoryPositions.get(mFavorite.getCurrentDirectory());
                if (lastPosition != null) {
                    mShelf.setPosition(lastPosition, false);
                }
            }
            mShelf.setScale(mGlobalVariables.shelfScale);

            oldShelf.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
                @Override
                public void onShown(FvWidget fvWidget) {
                }

                @Override
                public void onHidden(FvWidget fvWidget) {
                    // The old shelf detaches itself only when its hide animation completes, so it
                    // stays visible while fading.
                    fvWidget.unsetParent();
                }
            });
            mShelf.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
                @Override
                public void onShown(FvWidget fvWidget) {
                    // Selection tint is applied once the new shelf has finished showing.
                    if (mIsInMovingMode) {
                        regressSelection();
                    }
                }

                @Override
                public void onHidden(FvWidget fvWidget) {
                }
            });

                // Neither shelf is animated when the renderer is not yet available; the new shelf
                // then stays hidden.
                if (mPdfRenderer.isAvailable()) {
                    // Forward pairs the new shelf zooming out with the old one zooming in and
                    // fading; back reverses the zoom types. Both last 500 ms.
                    if (mode == true) {
                        mShelf.show(TransitionAnimationType.ZOOM_OUT_FADE_OUT, transitionPoint, Anchor.BOTTOM_LEFT, 500L);
                        oldShelf.hide(TransitionAnimationType.ZOOM_IN_FADE_OUT, transitionPoint, Anchor.CENTER, 500L);
                    }
                    else {
                        mShelf.show(TransitionAnimationType.ZOOM_IN_FADE_OUT, transitionPoint, Anchor.BOTTOM_LEFT, 500L);
                        oldShelf.hide(TransitionAnimationType.ZOOM_OUT_FADE_OUT, transitionPoint, Anchor.CENTER, 500L);
                    }
                }
        }
    }

    public void updateDirectoryDocumentAdapter() {
        // The instant rebuild, with no animation, used after edits and on resume.
        updateDirectoryDocumentAdapter(null, true);
    }

    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();
        // Geometry changes before the scene resumes are ignored; onResume calls arrangeUi itself.
        if (!isResumed()) return;
        arrangeUi();
        arrangeUiSorter();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // Only the key release is handled, so one press does not act twice; other actions go
            // to the superclass.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return super.dispatchKeyEvent(event);
            }
            // Every handled back release schedules the sort FAB to reappear after 500 ms.
            showFabsLater(500);
            if (mSortFabsExpanded) {
                collapseSortFabs();
            }
            if (!mFavorite.isInRecentlyUsed()) {
                mGlobalVariables.favoriteDirectoryPositions.put(mFavorite.getCurrentDirectory(), mShelf.getPosition());
            }
            mGlobalVariables.shelfScale = mShelf.getScale();

            // Inside a subdirectory. A non-empty selection outside moving mode is cleared first;
            // otherwise the scene goes up one level. In moving mode this lets the cut documents
            // travel upward to a paste target.
            if (mFavorite.getCurrentDirectory().size() > 0) {

                // 選択モードの場合はキャンセル（移動モード中は親ディレクトリへ）
                if (!mIsInMovingMode && (!mSelectionStack.isEmptyDirectory() || !mSelectionStack.isEmptyDocument())) {

                    clearSelection();
                    mIsInMovingMode = false;

                    return true;
                }
                else {
                    mFavorite.changeDirectoryToParent();
                    // The reverse animation pair, zooming from the scene's center.
                    updateDirectoryDocumentAdapter(fcCenter(), false);

                    return true;
                }
            }
            else if (getSurfaceView().getSceneStack().size() > 1) {
                mGlobalVariables.selectedDocuments.clear();
                hideAddingFooterMenu();
                mMainActivity.getFloatingWidget().hideTabFabs();
                return super.dispatchKeyEvent(event);
            }
            else {
                // 選択モードの場合はキャンセル
                if (mIsInMovingMode || !(mSelectionStack.isEmptyDirectory() && mSelectionStack.isEmptyDocument())) {
                    clearSelection();
                    mIsInMovingMode = false;
                    return true;
                }
                else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                            .setMessage(R.string.favorite_confirm_finish_message)
                            .setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    alertDialog.show();

                    // Kept so onResume can dismiss it if the scene is left with the dialog open.
                    shouldBeDismissedAlertDialogOnResume = alertDialog;

                    return true;
                }
            }
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void hideAddingFooterMenu() {
        // The menu detaches itself after its 500 ms slide-out. The field is cleared at once, so a
        // second call does nothing.
        if (mAddToFavoriteFooterMenu != null) {
            mAddToFavoriteFooterMenu.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
                @Override
                public void onShown(FvWidget fvWidget) {
                }

                @Override
                public void onHidden(FvWidget fvWidget) {
                    fvWidget.unsetParent();
                }
            });
            mAddToFavoriteFooterMenu.hide(TransitionAnimationType.MOVE_FADE_OUT, 500);
            mAddToFavoriteFooterMenu = null;
        }
    }

    private void hideFooterMenu() {
        if (mFavoriteFooterMenu != null) {
            mFavoriteFooterMenu.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
                @Override
                public void onShown(FvWidget fvWidget) {}

                @Override
                public void onHidden(FvWidget fvWidget) {
                    fvWidget.unsetParent();
                }
            });
            mFavoriteFooterMenu.hide(TransitionAnimationType.MOVE_FADE_OUT, 500);
            mFavoriteFooterMenu = null;
        }
    }

    private void adjustAddToFavoriteFooterMenu() {
        // Paste is allowed in any favorites directory but not in recently used.
        if (mAddToFavoriteFooterMenu == null) return;

        String dirName = "";
        LinkedList<String> currentDir = mFavorite.getCurrentDirectory();
        if (currentDir != null && currentDir.size() > 0) {
            dirName = currentDir.getLast();
        }
        if (dirName == "RecentlyUsed") {
            // 最近使用
            mAddToFavoriteFooterMenu.disablePasteButton();
        }
        else {
            // お気に入り
            mAddToFavoriteFooterMenu.enablePasteButton();
        }
    }

    private void enableFooterMenu() {
        // Recreates the footer if hideFooterMenu removed it. It starts hidden, and the caller sets
        // its mode and shows it.
        if (mFavoriteFooterMenu == null) {
            // フッターメニュー生成
            mFavoriteFooterMenu = FavoriteFooterMenu.showFooterMenu(mMainActivity.getFloatingWidget());
            mFavoriteFooterMenu.setOnButtonTapListener(this);
            mFavoriteFooterMenu.hideImmediately();
        }

        String dirName = "";
        LinkedList<String> currentDir = mFavorite.getCurrentDirectory();
        if (currentDir != null && currentDir.size() > 0) {
            dirName = currentDir.getLast();
        }
        // Cut and unregister are disabled when the last path element names recently used, and
        // enabled everywhere else.
        if (dirName == "RecentlyUsed") {
            // 最近使用
            // 削除と切り取りを無効に
            mFavoriteFooterMenu.disableCutButton();
            mFavoriteFooterMenu.disableUnregisterButton();
        }
        else {
            // お気に入り
            // 削除と切り取りを有効に
            mFavoriteFooterMenu.enableCutButton();
            mFavoriteFooterMenu.enableUnregisterButton();
        }
    }

    //-------------------------------
    // ＦＶタッチリスナー
    //-------------------------------
    @Override
    public void onBackgroundTap(FvBook fvBook, FvMotionEvent fvMotionEvent) {
        // Book background taps arrive here, as registered in createBookRack; books that do not map
        // to a document are ignored.
        FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(fvBook);
        if (document == null) {
            return;
        }

        // No opening or selecting while documents are being added or moved.
        if (!mGlobalVariables.selectedDocuments.isEmpty()) return;
        if (mIsInMovingMode) return;
        // In document selection a tap toggles the book; in directory selection it does nothing;
        // otherwise the document opens at its last viewed page.
        if (mIsInDocumentSelectionMode) {
            // 資料の選択を変更する
            changeDocumentSelection(fvBook);
        }
        else if (!mIsInDirectorySelectionMode) {
            // ドキュメントビューを開く
            openDocument(document, fvMotionEvent, document.getLastViewedPage());
        }
    }

    @Override
    public boolean onLongPress(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {

        // Returning true consumes the press, so add mode and moving mode block starting a
        // selection.
        if (!mGlobalVariables.selectedDocuments.isEmpty()) return true;
        if (mIsInMovingMode) return true;
        // With exactly one item selected, a long press drops it and starts over with the pressed
        // item. With any other count the press is ignored: long-pressing a second book while one
        // is selected moves the selection to that book.
        if (mIsInDocumentSelectionMode) {
            // 選択が１つ以外の時は長押しを無視
            if (mSelectionStack.numOfSelectedDocument() != 1) {
                return true;
            }
            else {
                mSelectionStack.clear();
            }
        }
        if (mIsInDirectorySelectionMode) {
            // 選択が１つ以外の時は長押しを無視
            if (mSelectionStack.numOfSelectedDirectory() != 1) {
                return true;
            }
            else {
                mSelectionStack.clear();
            }
        }

        // Walks the realized widgets. The pressed book or directory becomes the first selection
        // and every other item is dimmed.
        for (FvWidget w : mShelf.getChildren()) {
            if (w instanceof FvBookRack) {
                FvBook book = ((FvBookRack) w).getBookList().get(0);
                if (book == null) {
                    continue;
                }
                if (fvWidget == book) {
                    FvDocumentFormat document = Tools.fvBookToFvDocumentFormat((FvBook) fvWidget);
                    if (document == null) {
                        return false;
                    }
                    // 資料選択モードへ
                    mIsInDocumentSelectionMode = true;
                    mIsInDirectorySelectionMode = false;
                    ShelfElement firstSelectedShelfElement = new ShelfElement();
                    firstSelectedShelfElement.type = ShelfElement.Type.TYPE_DOCUMENT;
                    firstSelectedShelfElement.documentFormat = document;
                    mSelectionStack.add(firstSelectedShelfElement);
                    // 切り取りやプリントの場合に備え
                    mSourceDirectory = mFavorite.getCurrentDirectory();
                    lightenBook(book);
                }
                else {
                    darkenBook(book);
                }
            }
            else {
                if (w instanceof FvLinearLayout) {
                    for (FvWidget c : w.getChildren()) {
                        if (c instanceof FvDirectoryRack) {
                            FvDirectoryRack d = (FvDirectoryRack) c;
                            if (fvWidget == d) {
                                // ディレクトリ選択モードへ
                                mIsInDocumentSelectionMode = false;
                                mIsInDirectorySelectionMode = true;
                                ShelfElement firstSelectedShelfElement = new ShelfElement();
                                firstSelectedShelfElement.type = ShelfElement.Type.TYPE_DIRECTORY;
                                firstSelectedShelfElement.dirName = d.getDirectoryName();
                                mSelectionStack.add(firstSelectedShelfElement);
                                lightenDirectoryRack(d);
                            }
                            else {
                                darkenDirectoryRack(d);
                            }
                            // Only the first directory rack inside each layout is examined, which
                            // matches the one rack that createDir and createRecentDir put in each
                            // row.
                            break;
                        }
                    }
                }
            }
        }

        // Opens the footer in cut mode for documents or in directory mode, and disables the add
        // button for the whole selection.
        if (mIsInDocumentSelectionMode) {
            // ドキュメント用
            enableFooterMenu();
            if (isInSelectedAllDocuments()) {
                mFavoriteFooterMenu.showDeSelectAllButton();
            }
            else {
                mFavoriteFooterMenu.showSelectAllButton();
            }
            mFavoriteFooterMenu.setMode(FavoriteFooterMenu.Mode.MODE_CUT);
            mFavoriteFooterMenu.show();
            disableDirectoryAddButton();
        }
        else if (mIsInDirectorySelectionMode) {
            // ディレクトリ用
            enableFooterMenu();
            mFavoriteFooterMenu.setMode(FavoriteFooterMenu.Mode.MODE_DIRECTORY);
            mFavoriteFooterMenu.show();
            if (mSelectionStack.numOfSelectedDirectory() == 1) mFavoriteFooterMenu.enableDirectoryRenameButton();
            else mFavoriteFooterMenu.disableDirectoryRenameButton();
            disableDirectoryAddButton();
        }
        return true;
    }

    /**
     * Leaves add mode and selection, hides the footer, and moves the tab focus back to the
     * document list.
     */
    public void cancelFooterMenu() {
        mGlobalVariables.selectedDocuments.clear();
        clearSelection();
        hideFooterMenu();
        mMainActivity.getFloatingWidget().updateTabFabFocus(DocumentListScene.class);
    }

    //-------------------------------
    // フッターメニュータッチリスナー--追加モード
    //-------------------------------
    @Override
    public void onButtonTap(AddToFavoriteFooterMenu.ButtonType buttonType) {
        // Add-mode footer actions: paste adds every pending document to the current directory, and
        // cancel leaves the scene.
        switch (buttonType){
            case BUTTON_TYPE_PASTE:
                // 資料の追加
            {
                LinkedList<Object> success = new LinkedList<Object>();
                LinkedList<Object> notExecuted = new LinkedList<Object>();
                LinkedList<Object> failed = new LinkedList<Object>();
                int numberOfDocuments = mGlobalVariables.selectedDocuments.size();
                for (FvDocumentFormat document : mGlobalVariables.selectedDocuments) {
                    // The favorite entry for a document is its id as a decimal string, the same
                    // key the selection stack uses.
                    String filePath = "" + document.getDocumentId();
                    Favorite.ManipulateResult result = mFavorite.putDocument(filePath);
                    if(result == Favorite.ManipulateResult.FILE_ALREADY_EXIST){
                        notExecuted.add(filePath);
                    }
                    else if(result == Favorite.ManipulateResult.FILE_PUT_SUCCESS){
                        success.add(filePath);
                    }
                    else {
                        failed.add(filePath);
                    }
                }
                // Saved once after all puts, then sent to the server if the account is set up.
                mFavorite.save();

                if (mSharedPreferences.getAccountSettingsDone()) {
                    DocumentSync documentSync = DocumentSync.getInstance(mMainActivity);
                    documentSync.sendFavorite(mFavorite);
                }

                // Cleared before the rebuild so taps are no longer blocked by add mode.
                mGlobalVariables.selectedDocuments.clear();
                updateDirectoryDocumentAdapter();
                hideAddingFooterMenu();
                String message = "";
                // For one document the message follows its own result. For several, any ignored
                // document wins: 3 of 3 ignored gives all_ignore, and 1 of 3 ignored gives
                // has_ignore. Next comes any failure, then success.
                if (numberOfDocuments == 1) {
                    if (notExecuted.size() == 1) {
                        message = mMainActivity.getString(R.string.favorite_add_document_result_message_one_ignore);
                    }
                    else if (success.size() == 1) {
                        message = mMainActivity.getString(R.string.favorite_add_document_result_message_success);
                    }
                    else {
                        message = mMainActivity.getString(R.string.favorite_add_document_result_message_failed);
                    }
                }
                else if(notExecuted.size() > 0) {
                    if(numberOfDocuments == notExecuted.size())
                        message = mMainActivity.getString(R.string.favorite_add_document_result_message_all_ignore);
                    else
                        message = mMainActivity.getString(R.string.favorite_add_document_result_message_has_ignore);
                }
                else if(failed.size() > 0) {
                    message = mMainActivity.getString(R.string.favorite_add_document_result_message_failed);
                } else {
                    message = mMainActivity.getString(R.string.favorite_add_document_result_message_success);
                }
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                alertDialog.show();

                shouldBeDismissedAlertDialogOnResume = alertDialog;

                // In import launch mode the application is asked to keep the document viewer from
                // finishing the main activity.
                if (mGlobalVariables.launchMode.equals(GlobalVariables.LaunchMode.LAUNCH_MODE_IMPORT)) {
                    ManhattanApplication.
                            getInstance().
                            requestPreventDocumentViewSceneToFinishMainActivity();
                }

                // ドキュメントリストに戻る
                mMainActivity.getFvSurfaceView().finishPreviousScenes();
            }
            break;
            case BUTTON_TYPE_CANCEL:
                mGlobalVariables.selectedDocuments.clear();
                hideAddingFooterMenu();
                mMainActivity.getFloatingWidget().updateTabFabFocus(DocumentListScene.class);
                // Cancel discards the pending documents and closes this scene.
                finish();
                break;
            default:
                break;
        }
    }

    //-------------------------------
    // フッターメニュータッチリスナー--お気にいり
    //-------------------------------
    @Override
    public void onButtonTap(FavoriteFooterMenu.ButtonType buttonType) {
        switch (buttonType){
            // Cut turns both selection flags off, so taps navigate instead of toggling while the
            // selection is kept. The footer switches to paste mode, and the add button is enabled
            // so a new target directory can be made.
            case BUTTON_TYPE_CUT:
                // 切り取り
                mIsInMovingMode = true;
                mLastIsInDocumentSelectionMode = mIsInDocumentSelectionMode;
                mIsInDocumentSelectionMode = false;
                mLastIsInDirectorySelectionMode = mIsInDirectorySelectionMode;
                mIsInDirectorySelectionMode = false;
                // 貼り付けモードへ
                enableFooterMenu();
                mFavoriteFooterMenu.setMode(FavoriteFooterMenu.Mode.MODE_PASTE);
                mFavoriteFooterMenu.show();
                enableDirectoryAddButton();
                MyFirebaseAnalytics.logFunctionEvent("Move Favorite Document");
                break;

            // Unregister removes each selected document from the directory where the selection
            // began, after a confirmation. Selected directories are not touched by this action.
            case BUTTON_TYPE_UNREGISTER:
                // 削除
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
                builder.setMessage(mMainActivity.getString(R.string.favorite_confirm_delete_document_and_directory));
                builder.setPositiveButton(mMainActivity.getString(R.string.favorite_do_delete_document_and_directory), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (String key : mSelectionStack.keySetDocument()) {
                            FvDocumentFormat document = mSelectionStack.getDocument(key);
                            // The document id string is the key the Favorite model stores.
                            mFavorite.removeDocument(mSourceDirectory, "" + document.getDocumentId());
                        }
                        mFavorite.save();
                        if (mSharedPreferences.getAccountSettingsDone()) {
                            DocumentSync documentSync = DocumentSync.getInstance(mMainActivity);
                            documentSync.sendFavorite(mFavorite);
                        }
                        // Selection is cleared before the rebuild so the new shelf is drawn with
                        // no dimming.
                        clearSelection();
                        updateDirectoryDocumentAdapter();
                    }
                });
                builder.setNegativeButton(mMainActivity.getString(R.string.favorite_cancel_delete_document_and_directory), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                shouldBeDismissedAlertDialogOnResume = alertDialog;
                MyFirebaseAnalytics.logFunctionEvent("Unregister from Favorite");
            }
            break;

            // Retitle is enabled only with one document selected, so the first element of the set
            // is that document, and its title prefills the field.
            case BUTTON_TYPE_RETITLE:
                // リタイトル
            {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                        .setMessage(R.string.document_list_footer_retitle);
                View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_document_title_input, null);
                builder2.setView(view);
                final EditText editText = (EditText) view.findViewById(R.id.textedit_document_title);
                Iterator<FvDocumentFormat> iterator = mSelectionStack.getSelectedDocuments().iterator();
                if (iterator.hasNext()) {
                    FvDocumentFormat document = iterator.next();
                    editText.setText(document.getTitle());
                }
                builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The loop body runs once and breaks, so at most one document is renamed,
                        // saved with the device id and, when the account is set up, synced.
                        for (Iterator iterator = mSelectionStack.getSelectedDocuments().iterator(); iterator.hasNext();) {
                            FvDocumentFormat document = (FvDocumentFormat) iterator.next();
                            document.setTitle(editText.getText().toString());
                            LocalFiles localFiles = new LocalFiles(mMainActivity);
                            document.writeDocument(mSharedPreferences.getDeviceId(), localFiles.getDocumentsPath());
                            if (mSharedPreferences.getAccountSettingsDone()) {
                                DocumentSync documentSync = DocumentSync.getInstance(mMainActivity);
                                documentSync.updateDocumentProperties(document);
                            }
                            break;
                        }
                        clearSelection();
                        updateDirectoryDocumentAdapter();
                    }
                })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling also ends the selection.
                                clearSelection();
                            };
                        });

                final AlertDialog dialog = builder2.create();
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // An empty title disables OK. The field starts filled, so OK is enabled
                        // until the user clears it.
                        if (editText.getText().toString().isEmpty()) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                dialog.show();
                MyFirebaseAnalytics.logFunctionEvent("Rename Document");

                shouldBeDismissedAlertDialogOnResume = dialog;
            }
            break;

            // Select-all always gives a multi-document selection, so retitle is switched off.
            case BUTTON_TYPE_SELECT_ALL:
                // 全選択
                selectAllDocument();
                // 複数選択になるのでリタイトルは無効
                mFavoriteFooterMenu.setRetitleEnabled(false);
                break;

            case BUTTON_TYPE_DESELECT_ALL:
                // 選択解除
                clearSelection();
                break;

            // Printing passes the selection through the globals with no current document and page
            // index -1. One document opens the single-print scene; more open the multiple-print
            // scene. The scene's own selection is cleared after launching.
            case BUTTON_TYPE_PRINT:
                // 印刷
                mGlobalVariables.currentDocument = null;
                mGlobalVariables.currentPageIndex = -1;
                mGlobalVariables.selectedDocuments = mSelectionStack.getSelectedDocuments();
                if (!mGlobalVariables.selectedDocuments.isEmpty()) {
                    int numOfSelectedDocument = mGlobalVariables.selectedDocuments.size();
                    if (numOfSelectedDocument == 1) {
                        // 単一印刷
                        mMainActivity.startScene(PrintSingleScene.class, null, StartMode.START_MODE_STANDARD);
                        mMainActivity.getFloatingWidget().updateTabFabFocus(PrintSingleScene.class);
                    }
                    else {
                        // 複数印刷
                        mMainActivity.startScene(PrintMultipleScene.class, null, StartMode.START_MODE_STANDARD);
                        mMainActivity.getFloatingWidget().updateTabFabFocus(PrintMultipleScene.class);
                    }
                }
                clearSelection();
                break;

            // Paste moves each cut document from the source directory into the current one. The
            // message reports any skipped document first, then any failure, then success.
            case BUTTON_TYPE_PASTE:
                // 貼り付け
            {
                LinkedList<Object> success = new LinkedList<Object>();
                LinkedList<Object> notExecuted = new LinkedList<Object>();
                LinkedList<Object> failed = new LinkedList<Object>();
                for (String key : mSelectionStack.keySetDocument()) {
                    FvDocumentFormat document = mSelectionStack.getDocument(key);
                    String filePath = "" + document.getDocumentId();
                    // A document already in the target is reported as FILE_ALREADY_EXIST and
                    // counted as skipped.
                    Favorite.ManipulateResult result = mFavorite.moveDocument(mSourceDirectory, filePath);
                    if(result == Favorite.ManipulateResult.FILE_ALREADY_EXIST){
                        notExecuted.add(filePath);
                    }
                    else if(result == Favorite.ManipulateResult.FILE_MOVE_SUCCESS){
                        success.add(filePath);
                    }
                    else {
                        failed.add(filePath);
                        }
                    }
                mFavorite.save();
                if (mSharedPreferences.getAccountSettingsDone()) {
                    DocumentSync documentSync = DocumentSync.getInstance(mMainActivity);
                    documentSync.sendFavorite(mFavorite);
                }
                // Moving mode ends before the clear and rebuild so the new shelf is drawn without
                // selection tint.
                mIsInMovingMode = false;
                clearSelection();
                updateDirectoryDocumentAdapter();
                String message = "";
                if(notExecuted.size() > 0) {
                    message = mMainActivity.getString(R.string.favorite_move_document_result_message_has_ignore);
                } else if(failed.size() > 0) {
                    message = mMainActivity.getString(R.string.favorite_move_document_result_message_failed);
                } else {
                    message = mMainActivity.getString(R.string.favorite_move_document_result_message_success);
                }
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                alertDialog.show();

                shouldBeDismissedAlertDialogOnResume = alertDialog;
                }
                break;

            case BUTTON_TYPE_CANCEL:
                // Back in the source directory, cancel returns to the earlier selection mode with
                // the cut footer. Anywhere else it drops the cut entirely and refreshes the shelf.
                if (mIsInMovingMode && mFavorite.isInDirectory(mSourceDirectory)) {
                    mIsInDocumentSelectionMode = mLastIsInDocumentSelectionMode;
                    mIsInDirectorySelectionMode = mLastIsInDirectorySelectionMode;
                    mLastIsInDocumentSelectionMode = false;
                    mLastIsInDirectorySelectionMode = false;
                    // 切り取り元にいる場合は選択モードに戻る
                    mIsInMovingMode = false;
                    enableFooterMenu();
                    if (isInSelectedAllDocuments()) {
                        mFavoriteFooterMenu.showDeSelectAllButton();
                    }
                    else {
                        mFavoriteFooterMenu.showSelectAllButton();
                    }
                    mFavoriteFooterMenu.setMode(FavoriteFooterMenu.Mode.MODE_CUT);
                    mFavoriteFooterMenu.show();
                    disableDirectoryAddButton();
                }
                else {
                    mLastIsInDocumentSelectionMode = false;
                    mLastIsInDirectorySelectionMode = false;
                    mIsInMovingMode = false;
                    clearSelection();
                    updateDirectoryDocumentAdapter();
                    hideFooterMenu();
                    enableDirectoryAddButton();
                }
                break;

            // Rename handles one directory; the button is enabled only for a single selection.
            case BUTTON_TYPE_DIRECTORY_RENAME:
                // ディレクトリリネーム
                showRenameDirectoryDialog();
                break;

            case BUTTON_TYPE_DIRECTORY_DELETE:
                // ディレクトリ削除
            {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
                builder2.setMessage(mMainActivity.getString(R.string.favorite_confirm_delete_directory));
                builder2.setPositiveButton(mMainActivity.getString(R.string.favorite_do_delete_directory), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected directory is removed by name. Save, sync and rebuild
                        // happen only if something was selected.
                        if (mSelectionStack.numOfSelectedDirectory() > 0) {
                            for (String key : mSelectionStack.keySetDirectory()) {
                                mFavorite.removeDirectory(key);
                            }
                            mFavorite.save();
                            if (mSharedPreferences.getAccountSettingsDone()) {
                                DocumentSync documentSync = DocumentSync.getInstance(mMainActivity);
                                documentSync.sendFavorite(mFavorite);
                            }
                            clearSelection();
                            updateDirectoryDocumentAdapter();
                            hideFooterMenu();
                        }
                    }
                });
                builder2.setNegativeButton(mMainActivity.getString(R.string.favorite_cancel_delete_directory), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog2 = builder2.create();
                alertDialog2.show();

                shouldBeDismissedAlertDialogOnResume = alertDialog2;
            }
            break;

            default:
                break;
        }
    }

    /**
     * Prefills the name from the first selected directory. Newlines are stripped on every edit,
     * and OK stays disabled until the text is edited and non-empty. A name that already exists
     * shows an alert that reopens this dialog.
     */
    private void showRenameDirectoryDialog() {
        // 単一の選択のみ対応
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_favorit_dirname_input, null);
        builder.setView(view);
        final EditText editText = (EditText) view.findViewById(R.id.textedit_favorit_dir_name);
        // Builds a complete rack for the selected name just to read its name.
        final FvDirectoryRack fvDirectoryRack = mSelectionStack.getFirstDirectory();
        if (fvDirectoryRack != null) {
            editText.setText(fvDirectoryRack.getDirectoryName());
        }

        builder.setTitle(mMainActivity.getString(R.string.favorite_rename_directory_button));
        builder.setNegativeButton(mMainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(mMainActivity.getString(R.string.favorite_rename_directory_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fvDirectoryRack == null) return;

                String targetDirectoryName = fvDirectoryRack.getDirectoryName();
                // Newlines are removed from the input, so "a\nb" becomes "ab".
                String newDirectoryName = editText.getText().toString().replace("\n", "");
                Favorite.ManipulateResult result = mFavorite.renameDirectory(targetDirectoryName, newDirectoryName);

                // An existing name shows the alert. Any result other than DIRECTORY_RENAME_FAILED
                // refreshes the shelf, saves, syncs and clears the selection.
                if (result == Favorite.ManipulateResult.DIRECTORY_ALREADY_EXIST) {
                    showRenameDirectoryAlert();
                }
                else if (result != Favorite.ManipulateResult.DIRECTORY_RENAME_FAILED) {
                    // すべて更新
                    updateDirectoryDocumentAdapter();
                    mFavorite.save();
                    if (mSharedPreferences.getAccountSettingsDone()) {
                        DocumentSync documentSync = DocumentSync.getInstance(mMainActivity);
                        documentSync.sendFavorite(mFavorite);
                    }
                    clearSelection();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        editText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 改行削除＋ editText にも反映
                String text = editable.toString().replace("\n", "");
                // Writing the cleaned text back triggers this watcher once more; the second pass
                // finds no newline and does not set the text again.
                if (!text.equals(editable.toString())) {
                    editText.setText(text);
                }
                // 中身が空だったら登録ボタンを無効化する。
                if (TextUtils.isEmpty(text)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        dialog.show();
        // Buttons are looked up after show(). OK starts disabled even though the field is
        // prefilled, so the user has to edit the name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        shouldBeDismissedAlertDialogOnResume = dialog;
    }

    private void showRenameDirectoryAlert() {
        // リネーム時に既存ディレクトリのアラート
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
        builder.setMessage(mMainActivity.getString(R.string.favorite_create_directory_dialog_already_exist));
        // Selection is still held in this path, so the reopened rename dialog prefills the same
        // directory.
        builder.setPositiveButton(mMainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // リネームダイアログに戻る
                showRenameDirectoryDialog();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        shouldBeDismissedAlertDialogOnResume = alertDialog;
    }

    /**
     * Creates a directory in the current directory. The input is cleaned of newlines, OK is
     * disabled while empty, and an existing name shows an alert that reopens this dialog.
     */
    private void showCreateDirectoryDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_favorit_dirname_input, null);
        dialog.setView(view);
        final EditText editText = (EditText) view.findViewById(R.id.textedit_favorit_dir_name);

        dialog.setTitle(mMainActivity.getString(R.string.favorite_create_directory_button));
        dialog.setNegativeButton(mMainActivity.getString(R.string.cancel), null);
        dialog.setPositiveButton(mMainActivity.getString(R.string.favorite_create_directory_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newDirectoryName = editText.getText().toString().replace("\n", "");
                Favorite.ManipulateResult result = mFavorite.makeDirectory(newDirectoryName);
                // Any result except DIRECTORY_ALREADY_EXIST and DIRECTORY_MAKE_FAILED refreshes,
                // saves and syncs.
                if (result == Favorite.ManipulateResult.DIRECTORY_ALREADY_EXIST) {
                    showCreateDirectoryAlert();
                }
                else if (result != Favorite.ManipulateResult.DIRECTORY_MAKE_FAILED) {
                    // すべて更新
                    updateDirectoryDocumentAdapter();
                    mFavorite.save();
                    if (mSharedPreferences.getAccountSettingsDone()) {
                        DocumentSync documentSync = DocumentSync.getInstance(mMainActivity);
                        documentSync.sendFavorite(mFavorite);
                    }
                    // FireBase
                    MyFirebaseAnalytics.logFunctionEvent("Create Favorite Directory");
                }
            }
        });
        final AlertDialog dialog1 = dialog.create();
        editText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 改行削除＋ editText にも反映
                String text = editable.toString().replace("\n", "");
                if (!text.equals(editable.toString())) {
                    editText.setText(text);
                }
                // 中身が空だったら作成ボタンを無効化する。
                if (TextUtils.isEmpty(text)) {
                    // The positive button is re-evaluated after each edit, using the cleaned text.
                    dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        dialog1.show();
        // OK starts disabled because the field starts empty.
        dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        shouldBeDismissedAlertDialogOnResume = dialog1;
    }

    private void showCreateDirectoryAlert() {
        // 既存ディレクトリのアラート
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
        builder.setMessage(mMainActivity.getString(R.string.favorite_create_directory_dialog_already_exist));
        // OK reopens an empty create dialog.
        builder.setPositiveButton(mMainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 作成ダイアログに戻る
                showCreateDirectoryDialog();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        shouldBeDismissedAlertDialogOnResume = alertDialog;
    }

    @Override
    public boolean onTap(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {
        // ディレクトリ作成
        if (fvWidget == mCreateDirectoryButton) {
            showCreateDirectoryDialog();
        }
        // sort FAB
        else if (fvWidget == mCurrentSortButton) {
            toggleSortFab();
        }
        else if (fvWidget == mSortAlphabeticalAscentButton) {
            // Changing the order resets this shelf to the top and clears every saved directory
            // position and the document list position, so no view reopens at an offset saved under
            // the old order.
            mShelf.setPosition(0.0f, false);
            mGlobalVariables.favoriteDirectoryPositions.clear();
            mGlobalVariables.documentListShelfPosition = 0.0f;
            // The global sort order persists the choice, and setupUiSorter reads it back.
            mGlobalVariables.sortOrder = GlobalVariables.SortOrder.SORT_ORDER_ALPHABETICAL_ASCENT;
            lastEffectiveDirectorySearchType = SortType.Alphabetical_Ascent;
            mDirectoryDocumentAdapter.sortAlphabeticalAscent();
            // Assigned before collapsing, so collapseSortFabs moves the new button to the
            // collapsed spot and hides the other three, including the previous one.
            mCurrentSortButton = mSortAlphabeticalAscentButton;
            collapseSortFabs();
        }
        else if (fvWidget == mSortAlphabeticalDescentButton) {
            mShelf.setPosition(0.0f, false);
            mGlobalVariables.favoriteDirectoryPositions.clear();
            mGlobalVariables.documentListShelfPosition = 0.0f;
            mGlobalVariables.sortOrder = GlobalVariables.SortOrder.SORT_ORDER_ALPHABETICAL_DECENT;
            lastEffectiveDirectorySearchType = SortType.Alphabetical_Descent;
            mDirectoryDocumentAdapter.sortAlphabeticalDescent();
            mCurrentSortButton = mSortAlphabeticalDescentButton;
            collapseSortFabs();
        }
        else if (fvWidget == mSortTimeAscentButton) {
            mShelf.setPosition(0.0f, false);
            mGlobalVariables.favoriteDirectoryPositions.clear();
            mGlobalVariables.documentListShelfPosition = 0.0f;
            mGlobalVariables.sortOrder = GlobalVariables.SortOrder.SORT_ORDER_TIME_ASCENT;
            // The time buttons leave lastEffectiveDirectorySearchType unchanged, so directories
            // keep their last alphabetical order.
            mDirectoryDocumentAdapter.sortTimeAscent();
            mCurrentSortButton = mSortTimeAscentButton;
            collapseSortFabs();
        }
        else if (fvWidget == mSortTimeDescentButton) {
            mShelf.setPosition(0.0f, false);
            mGlobalVariables.favoriteDirectoryPositions.clear();
            mGlobalVariables.documentListShelfPosition = 0.0f;
            mGlobalVariables.sortOrder = GlobalVariables.SortOrder.SORT_ORDER_TIME_DECENT;
            mDirectoryDocumentAdapter.sortTimeDescent();
            mCurrentSortButton = mSortTimeDescentButton;
            collapseSortFabs();
        }

        // Every tap is reported as consumed.
        return true;
    }

    //-------------------------------
    // ＦＡＢ
    //-------------------------------
    private void toggleSortFab() {
        if (mSortFabsExpanded) {
            collapseSortFabs();
        }
        else {
            expandSortFabs();
        }
    }

    /**
     * Shows the three non-current FABs one by one beside the current one, 25 ms apart, on a worker
     * thread that posts each show to the UI thread.
     */
    private void expandSortFabs() {
        if (mSortFabsExpanded) {
            return;
        }
        // Stops a collapse or expand still in progress before starting this one.
        mSortFabsStaggerThread.interrupt();
        mSortFabsExpanded = true;

        final LinkedList<FvImageButton> fabs = new LinkedList<>();
        // push inserts at the head, so after four pushes the pop order is alphabetical ascending,
        // alphabetical descending, time ascending, time descending, minus the current button.
        fabs.push(mSortTimeDescentButton);
        fabs.push(mSortTimeAscentButton);
        fabs.push(mSortAlphabeticalDescentButton);
        fabs.push(mSortAlphabeticalAscentButton);
        fabs.remove(mCurrentSortButton);

        mSortFabsStaggerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final float x = mCurrentSortButton.getDpOffset().x();
                final float y = mCurrentSortButton.getDpOffset().y();
                // Each FAB is placed one button width plus 8 dp further along x. For 40 dp buttons
                // with the current one at x 0, the offsets are 48, 96 and 144 dp.
                float tx = x + (mCurrentSortButton.widthIn(Unit.UNIT_DP) + 8.0f);
                while (!fabs.isEmpty()) {
                    final FvImageButton fab = fabs.pop();
                    final float ttx = tx;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fab.setGeometry(new FvDpPoint(ttx, y), new FvDpSize(40.0f, 40.0f), Anchor.TOP_RIGHT);
                            // Each FAB zooms out from its own center over 150 ms.
                            fab.show(TransitionAnimationType.ZOOM_OUT, new FvDpPoint(fab.widthIn(Unit.UNIT_DP) / 2.0f, fab.heightIn(Unit.UNIT_DP) / 2.0f), 150);
                        }
                    });
                    tx += (mCurrentSortButton.widthIn(Unit.UNIT_DP) + 8.0f);
                    try {
                        // An interrupt during the pause stops the remaining FABs from appearing.
                        Thread.sleep(FAB_STAGGER_INTERVAL);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mSortFabsStaggerThread.start();
    }

    /**
     * Hides the three non-current FABs 25 ms apart and puts the current button back at its
     * collapsed position.
     */
    private void collapseSortFabs() {
        if (!mSortFabsExpanded) {
            return;
        }
        mSortFabsStaggerThread.interrupt();
        mSortFabsExpanded = false;

        final LinkedList<FvImageButton> fabs = new LinkedList<>();
        // add appends at the tail, so pop hides them in the order time descending, time ascending,
        // alphabetical descending, alphabetical ascending, skipping the current one.
        fabs.add(mSortTimeDescentButton);
        fabs.add(mSortTimeAscentButton);
        fabs.add(mSortAlphabeticalDescentButton);
        fabs.add(mSortAlphabeticalAscentButton);
        fabs.remove(mCurrentSortButton);

        mCurrentSortButton.setGeometry(new FvDpPoint(0.0f, 56.0f), new FvDpSize(40.0f, 40.0f), Anchor.TOP_RIGHT);

        mSortFabsStaggerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!fabs.isEmpty()) {
                    final FvImageButton fab = fabs.pop();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hiding takes 75 ms, half the show time.
                            fab.hide(TransitionAnimationType.ZOOM_OUT, new FvDpPoint(fab.widthIn(Unit.UNIT_DP) / 2.0f, fab.heightIn(Unit.UNIT_DP) / 2.0f), 75);
                        }
                    });
                    try {
                        Thread.sleep(FAB_STAGGER_INTERVAL);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mSortFabsStaggerThread.start();
    }

    /**
     * Hides all four FABs at once, the current one included, with no staggering; this is used when
     * entering recently used.
     */
    private void hideSortFabs() {
        mSortFabsStaggerThread.interrupt();
        mSortFabsExpanded = false;

        FabDirector.hide(mSortTimeDescentButton);
        FabDirector.hide(mSortTimeAscentButton);
        FabDirector.hide(mSortAlphabeticalDescentButton);
        FabDirector.hide(mSortAlphabeticalAscentButton);
    }

    /**
     * Pause, in milliseconds, between successive FAB animations.
     */
    private static final long FAB_STAGGER_INTERVAL      = 25;

    /**
     * Shows the current sort button after delayMillis. Only the latest thread is stored, so an
     * earlier pending show can still fire. The button is read when the Runnable runs, so a sort
     * change made during the delay is honored.
     */
    public void showFabsLater(final long delayMillis) {
        Runnable showFabRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                }
                catch (InterruptedException ex) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FabDirector.show(mCurrentSortButton);
                    }
                });
            }
        };
        mShowFabDelayThread = new Thread(showFabRunnable);
        mShowFabDelayThread.start();
    }

    //-------------------------------
    // NFC
    //-------------------------------
    @Override
    public void onNfcTagDetected(String nfcTagId) {
        // With documents selected, a tag prints each of them on the printer it names. Otherwise
        // the activity prints the documents from the last five minutes.
        if (mIsInDocumentSelectionMode) {
            if (mSelectionStack.getSelectedDocuments().isEmpty()) return;
            // 選択されたシェルフエレメントすべてを印刷
            EpsonPrinter printer = EpsonPrinter.createPrinter(nfcTagId);
            // A null printer means the tag could not produce one, and nothing is printed.
            if (printer != null) {
                int numberOfPages = 0;
                for (FvDocumentFormat documentFormat : mSelectionStack.getSelectedDocuments()) {
                    String documentTitle = documentFormat.getTitle();
                    // Job titles are cut to at most 30 characters, like thumbnail labels.
                    documentTitle = documentTitle.substring(0, Math.min(documentTitle.length(), 30));
                    PrintJob printJob = new PrintJob(printer, documentTitle, documentFormat, true);
                    PrintForegroundService.print(getActivity(), printJob);
                    numberOfPages += documentFormat.getTotalNumberOfPages();

                    // Firebase
                    long passedSeconds = System.currentTimeMillis() / 1000 - documentFormat.getDocumentId();
                    if (passedSeconds <= 300) {
                        // 5分以内の印刷
                        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In5Minutes);
                    }
                    if (passedSeconds <= (36 * 3600)) {
                        // 36時間以内の印刷
                        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In36Hours);
                    }
                }

                // Firebase
                MyFirebaseAnalytics.logPrintEvent(
                        1, // プリンタは１つに制限
                        mSelectionStack.getSelectedDocuments().size(),
                        numberOfPages,
                        numberOfPages,
                        MyFirebaseAnalytics.StringParameter.PrintedVia_Favorite
                );
            }
        }
        else {
            EpsonPrinter printer = EpsonPrinter.createPrinter(nfcTagId);
            if (printer != null) {
                mMainActivity.printLatest5MinuteDocuments(printer);
            }
        }
    }
    //-------------------------------
    // 内部クラス
    //-------------------------------
    // エレメントクラス
    private static class ShelfElement {
        /**
         * One shelf row. A row is a recently-used entry, a directory, a document or one of two
         * message rows, and only the fields its type uses are meaningful.
         */
        public enum Type {
            TYPE_RECENTLY_USED,
            TYPE_DIRECTORY,
            TYPE_DOCUMENT,
            TYPE_EMPTY_MESSAGE,
            TYPE_NO_RECENTLY_USED_MESSAGE
        }

        /**
         * Defaults: the recently-used type, an empty name and an empty document format, so no
         * field is null.
         */
        public Type type = Type.TYPE_RECENTLY_USED;
        public String dirName = "";
        public FvDocumentFormat documentFormat = new FvDocumentFormat();
    }

    // 独自ディレクトリ
    private class RecentlyUsedDirectoryRack extends FvDirectoryRack {
        /**
         * Marker subclass; lighten and darken skip any rack of this type, so its fixed color
         * survives selection.
         */
        public RecentlyUsedDirectoryRack(String directoryName, FvBook docBook) {
            super(directoryName, docBook);
        }
    }

    // アダプタ
    private class DirectoryDocumentAdapter extends FvListAdapter<ShelfElement>
            implements
            FvBook.OnPageTapListener,
            FvBook.OnBackgroundTapListener,
            FvWidget.OnLongPressListener{
        /**
         * Counts document rows added through add, and nothing else; isInSelectedAllDocuments
         * compares this count with the selection size.
         */
        public int numOfDocuments = 0;
        @Override
        public void add(int position, ShelfElement shelfElement) {
            super.add(position, shelfElement);
            if (shelfElement.type.equals(ShelfElement.Type.TYPE_DOCUMENT)) {
                ++numOfDocuments;
            }
        }

        @Override
        public FvWidget createWidget(final ShelfElement element) {

            // Row height follows the scene's diagonal in dp. For a 400 by 800 dp portrait scene,
            // the diagonal is about 894.4, the divisor is 5, and the row is 178.9 dp, given as
            // 178.9 / 400 ≈ 0.447 of the width. A landscape scene uses 6 as the divisor.
            float w = FavoriteScene.this.widthIn(Unit.UNIT_DP);
            float h = FavoriteScene.this.heightIn(Unit.UNIT_DP);
            float d = (float)Math.sqrt(w * w + h * h);
            float wsh = (w < h ? 5.0f : 6.0f);
            float iw = d / wsh;
            float l = iw / w;
            boolean targetSelecting = false;
            // Dimming applies while a cut is pending or anything is selected, so rows created by
            // scrolling match rows already shown.
            if (!mIsInMovingMode && mSelectionStack.isEmpty()) {
                targetSelecting = false;
            }
            else {
                targetSelecting = true;
            }

            switch (element.type) {
                case TYPE_RECENTLY_USED:
                    // 最近使用
                    {
                        // A new recently-used row is built every time the shelf asks for this
                        // element.
                        FvLinearLayout recentDir = createRecentDir();
                        recentDir.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, l), Anchor.CENTER);
                        return recentDir;
                    }

                case TYPE_EMPTY_MESSAGE:
                    {
                        FvLinearLayout noDoc = createEmptyMessage();
                        noDoc.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, l), Anchor.CENTER);
                        return noDoc;
                    }

                case TYPE_NO_RECENTLY_USED_MESSAGE:
                {
                    FvLinearLayout noRecentlyUsed = createNoRecentlyUsedMessage();
                    noRecentlyUsed.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, l), Anchor.CENTER);
                    return noRecentlyUsed;
                }
                case TYPE_DIRECTORY:
                    {
                        // ディレクトリ
                        Object[] directory = createDir(element.dirName);
                        FvLinearLayout directiryLinear = (FvLinearLayout)directory[0];
                        FvDirectoryRack directoryRack = (FvDirectoryRack)directory[1];

                        directiryLinear.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, l), Anchor.CENTER);

                        // 選択中は未選択のものを暗くする
                        if (targetSelecting) {
                            // Rows not in the selection are dimmed; selected ones keep the bright
                            // look they are created with.
                            if (!mSelectionStack.contains(element)) {
                                darkenDirectoryRack(directoryRack);
                            }
                        }

                        return directiryLinear;
                    }

                case TYPE_DOCUMENT:
                    {
                        // 資料
                        Object[] documentBookRack = createBookRack(element.documentFormat);
                        FvBookRack docBookRack = (FvBookRack)documentBookRack[0];
                        FvBook docBook = (FvBook)documentBookRack[1];

                        docBookRack.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, l), Anchor.CENTER);

                        // 選択中は未選択のものを暗くする
                        if (targetSelecting) {
                            if (!mSelectionStack.contains(element)) {
                                darkenBook(docBook);
                            }
                        }

                        return docBookRack;
                    }
            }

            // Any type without a case above gets an empty widget of the same row height.
            FvWidget w2 = new FvWidget();
            w2.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, l), Anchor.CENTER);
            return w2;
        }

        //-------------------------------
        // ＦＶタッチリスナー
        //-------------------------------
        @Override
        public void onPageTap(FvBook fvBook, FvPage fvPage, int i, FvMotionEvent fvMotionEvent) {
            // Page taps on a document book: in document selection only dynamic pages toggle the
            // selection; otherwise the tapped page index opens, unless directories are selected.
            FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(fvBook);
            if (document == null) {
                return;
            }
            if (!mGlobalVariables.selectedDocuments.isEmpty()) return;
            if (mIsInMovingMode) return;
            if (mIsInDocumentSelectionMode) {
                // リストのドキュメントの選択を変更する
                if (fvBook.pageIsDynamic(i)) {
                    changeDocumentSelection(fvBook);
                }
            }
            else {
                if (!mIsInDirectorySelectionMode) {
                    // ドキュメントビューを開く
                    openDocument(document, fvMotionEvent, i);
                }
            }
        }

        @Override
        public void onBackgroundTap(FvBook fvBook, FvMotionEvent fvMotionEvent) {
            // Same rules as the scene's background tap, except the document is looked up only when
            // it is about to open.
            if (!mGlobalVariables.selectedDocuments.isEmpty()) return;
            if (mIsInMovingMode) return;
            if (mIsInDocumentSelectionMode) {
                // リストのドキュメントの選択を変更する
                changeDocumentSelection(fvBook);
            }
            else {
                if (!mIsInDirectorySelectionMode) {
                    // ドキュメントビューを開く
                    FvDocumentFormat document = Tools.fvBookToFvDocumentFormat(fvBook);
                    if (document != null) {
                        int pageIndex = document.getLastViewedPage();
                        openDocument(document, fvMotionEvent, pageIndex);
                    }
                }
            }
        }

        @Override
        public boolean onLongPress(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {
            // Nothing to do, because we have already registered in 'FavoriteScene.this'
            return false;
        }

        //-------------------------------
        // ソーター
        //-------------------------------
        public void sortAlphabeticalAscent() {
            // Directories come before documents in every sort. Documents are ordered by
            // lower-cased title with the collator, directories by DirectorySorter, and any other
            // row type compares as 0 against everything.
            final Collator collator = Collator.getInstance(Locale.getDefault());
            this.sort(new Comparator<ShelfElement>() {
                @Override
                public int compare(ShelfElement elementA, ShelfElement elementB) {
                    if (elementA.type == ShelfElement.Type.TYPE_DOCUMENT && elementB.type == ShelfElement.Type.TYPE_DOCUMENT) {
                        String titleA = elementA.documentFormat.getTitle();
                        String titleB = elementB.documentFormat.getTitle();
                        return collator.compare(titleA.toLowerCase(Locale.getDefault()), titleB.toLowerCase(Locale.getDefault()));
                    }
                    else if (elementA.type == ShelfElement.Type.TYPE_DIRECTORY && elementB.type == ShelfElement.Type.TYPE_DIRECTORY) {
                        // Uses the fixed ascending directory comparator.
                        return DirectorySorter.get(SortType.Alphabetical_Ascent).compare(elementA, elementB);
                    }
                    else if (elementA.type == ShelfElement.Type.TYPE_DIRECTORY && elementB.type == ShelfElement.Type.TYPE_DOCUMENT) { return -1; }
                    else if (elementA.type == ShelfElement.Type.TYPE_DOCUMENT && elementB.type == ShelfElement.Type.TYPE_DIRECTORY) { return 1; }
                    return 0;
                }
            });
        }

        public void sortAlphabeticalDescent() {
            final Collator collator = Collator.getInstance(Locale.getDefault());
            this.sort(new Comparator<ShelfElement>() {
                @Override
                public int compare(ShelfElement elementA, ShelfElement elementB) {
                    if (elementA.type == ShelfElement.Type.TYPE_DOCUMENT && elementB.type == ShelfElement.Type.TYPE_DOCUMENT) {
                        String titleA = elementA.documentFormat.getTitle();
                        String titleB = elementB.documentFormat.getTitle();
                        // Negating the collator result reverses the title order.
                        return -1 * collator.compare(titleA.toLowerCase(Locale.getDefault()), titleB.toLowerCase(Locale.getDefault()));
                    }
                    else if (elementA.type == ShelfElement.Type.TYPE_DIRECTORY && elementB.type == ShelfElement.Type.TYPE_DIRECTORY) {
                        return DirectorySorter.get(SortType.Alphabetical_Descent).compare(elementA, elementB);
                    }
                    else if (elementA.type == ShelfElement.Type.TYPE_DIRECTORY && elementB.type == ShelfElement.Type.TYPE_DOCUMENT) { return -1; }
                    else if (elementA.type == ShelfElement.Type.TYPE_DOCUMENT && elementB.type == ShelfElement.Type.TYPE_DIRECTORY) { return 1; }
                    return 0;
                }
            });
        }

        public void sortTimeAscent() {
            this.sort(new Comparator<ShelfElement>() {
                @Override
                public int compare(ShelfElement elementA, ShelfElement elementB) {
                    if (elementA.type == ShelfElement.Type.TYPE_DOCUMENT && elementB.type == ShelfElement.Type.TYPE_DOCUMENT) {
                        // Document ids are turned into strings and compared with the default
                        // collator; "1650000000" sorts before "1700000000".
                        return Collator.getInstance().compare(String.valueOf(elementA.documentFormat.getDocumentId()), String.valueOf(elementB.documentFormat.getDocumentId()));
                    }
                    else if (elementA.type == ShelfElement.Type.TYPE_DIRECTORY && elementB.type == ShelfElement.Type.TYPE_DIRECTORY) {
                        // Directories follow the last alphabetical direction, not the time
                        // direction.
                        return DirectorySorter.get(lastEffectiveDirectorySearchType).compare(elementA, elementB);
                    }
                    else if (elementA.type == ShelfElement.Type.TYPE_DIRECTORY && elementB.type == ShelfElement.Type.TYPE_DOCUMENT) { return -1; }
                    else if (elementA.type == ShelfElement.Type.TYPE_DOCUMENT && elementB.type == ShelfElement.Type.TYPE_DIRECTORY) { return 1; }
                    return 0;
                }
            });
        }

        public void sortTimeDescent() {
            this.sort(new Comparator<ShelfElement>() {
                @Override
                public int compare(ShelfElement elementA, ShelfElement elementB) {
                    if (elementA.type == ShelfElement.Type.TYPE_DOCUMENT && elementB.type == ShelfElement.Type.TYPE_DOCUMENT) {
                        // Negated id comparison puts the largest id first.
                        return -1 * Collator.getInstance().compare(String.valueOf(elementA.documentFormat.getDocumentId()), String.valueOf(elementB.documentFormat.getDocumentId()));
                    }
                    else if (elementA.type == ShelfElement.Type.TYPE_DIRECTORY && elementB.type == ShelfElement.Type.TYPE_DIRECTORY) {
                        return DirectorySorter.get(lastEffectiveDirectorySearchType).compare(elementA, elementB);
                    }
                    else if (elementA.type == ShelfElement.Type.TYPE_DIRECTORY && elementB.type == ShelfElement.Type.TYPE_DOCUMENT) { return -1; }
                    else if (elementA.type == ShelfElement.Type.TYPE_DOCUMENT && elementB.type == ShelfElement.Type.TYPE_DIRECTORY) { return 1; }
                    return 0;
                }
            });
        }
    }

    // ディレクトリソート用のインターフェイス
    private interface DirectorySorterInterface {
        /**
         * Comparator shape used by the DirectorySorter table.
         */
        int compare(ShelfElement shelfElement0, ShelfElement shelfElement1);
    }
    
    // 選択スタック
    private class SelectionStack {
        /**
         * Documents are keyed by the id string and directories by name, in separate maps. HashMap
         * keeps no insertion order, so "first" below means whatever iteration yields.
         */
        private Map<String, ShelfElement> mDocumentSelectionStack = new HashMap<String, ShelfElement>();
        private Map<String, ShelfElement> mDirectorySelectionStack = new HashMap<String, ShelfElement>();
        
        /**
         * Empties both maps, unlike the reset methods that empty one.
         */
        public void clear() {
            resetSelectionStack();
        }
        public void resetSelectionStack() {
            resetDocumentSelectionStack();
            resetDirectorySelectionStack();
        }
        
        public void resetDocumentSelectionStack() {
            // Assigns a new map instead of clearing the old one, so key sets taken earlier still
            // see the old entries.
            mDocumentSelectionStack = new HashMap<String, ShelfElement>();
        }
        
        public void resetDirectorySelectionStack() {
            mDirectorySelectionStack = new HashMap<String, ShelfElement>();
        }
        
        public boolean isEmpty() {
            return (isEmptyDocument() && isEmptyDirectory());
        }
        
        public boolean isEmptyDocument() {
            return mDocumentSelectionStack.isEmpty();
        }
        
        public boolean isEmptyDirectory() {
            return mDirectorySelectionStack.isEmpty();
        }
        
        /**
         * A second add with the same key keeps the first element. Types other than document and
         * directory are ignored.
         */
        public void add(ShelfElement element) {
            if (element.type.equals(ShelfElement.Type.TYPE_DOCUMENT)) {
                String documentName = "" + element.documentFormat.getDocumentId();
                if (!mDocumentSelectionStack.containsKey(documentName)) {
                    mDocumentSelectionStack.put(documentName, element);
                }
            }
            else if (element.type.equals(ShelfElement.Type.TYPE_DIRECTORY)) {
                String documentName = element.dirName;
                if (!mDirectorySelectionStack.containsKey(documentName)) {
                    mDirectorySelectionStack.put(documentName, element);
                }
            }
        }

        /**
         * Returns a new HashSet of the formats. Changing it, as the print action does through the
         * globals, does not change the stack.
         */
        public Set<FvDocumentFormat> getSelectedDocuments() {
            Set<FvDocumentFormat> retValue = new HashSet<>();
            for (ShelfElement element : mDocumentSelectionStack.values()) {
                retValue.add(element.documentFormat);
            }
            return retValue;
        }
        
        public FvDocumentFormat getDocument(String documentName) {
            // The key must be present: a missing key makes get return null, and reading
            // documentFormat from it throws NullPointerException.
            return mDocumentSelectionStack.get(documentName).documentFormat;
        }

        public FvDirectoryRack getDirectory(String directoryName) {
            // Builds a complete directory row just to return its rack.
            Object[] fvRecyclerContent = createDir(directoryName);
            FvLinearLayout fvLinearLayout = (FvLinearLayout) fvRecyclerContent[0];
            return (FvDirectoryRack) fvRecyclerContent[1];
        }

        public Set<String> keySetDocument() {
            // Live key view of the current document map, which the unregister and paste loops
            // iterate.
            return mDocumentSelectionStack.keySet();
        }

        public Set<String> keySetDirectory() {
            return mDirectorySelectionStack.keySet();
        }
        
        /**
         * Membership is by key only. Message and recently-used elements are never contained.
         */
        public boolean contains(ShelfElement element) {
            if (element.type.equals(ShelfElement.Type.TYPE_DOCUMENT)) {
                String documentName = "" + element.documentFormat.getDocumentId();
                return mDocumentSelectionStack.containsKey(documentName);
            }
            else if (element.type.equals(ShelfElement.Type.TYPE_DIRECTORY)) {
                String documentName = element.dirName;
                return mDirectorySelectionStack.containsKey(documentName);
            }
            else {
                return false;
            }
        }
        
        public void remove(ShelfElement element) {
            if (element.type.equals(ShelfElement.Type.TYPE_DOCUMENT)) {
                String documentName = "" + element.documentFormat.getDocumentId();
                mDocumentSelectionStack.remove(documentName);
            }
            else if (element.type.equals(ShelfElement.Type.TYPE_DIRECTORY)) {
                String documentName = "" + element.dirName;
                mDirectorySelectionStack.remove(documentName);
            }
        }
        
        /// 最初の一つだけを取得する
        public FvDirectoryRack getFirstDirectory() {
            Collection<ShelfElement> collection = mDirectorySelectionStack.values();
            if (collection.size() > 0) {
                ShelfElement element = collection.iterator().next();
                if (element != null) {
                    Object[] fvRecyclerContent = createDir(element.dirName);
                    FvLinearLayout fvLinearLayout = (FvLinearLayout) fvRecyclerContent[0];
                    return (FvDirectoryRack) fvRecyclerContent[1];
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }
        
        /**
         * Boxed counts. Comparisons with int values unbox them, as in isInSelectedAllDocuments.
         */
        public Integer numOfSelectedDocument() {
            return mDocumentSelectionStack.size();
        }
        
        public Integer numOfSelectedDirectory() {
            return mDirectorySelectionStack.size();
        }
    }

    // ソートタイプ列挙子
    private enum SortType {
        /**
         * Keys of the DirectorySorter table.
         */
        Alphabetical_Ascent,
        Alphabetical_Descent,
        Time_Ascent,
        Time_Descent,
    }

    /**
     * Row holding an illustration and a text message inside a frame that covers 85 % of the row.
     * In landscape the image takes the left half and the text the right half; in portrait the
     * image sits a quarter of the way down with the text under it.
     */
    private class MessageRack extends FvLinearLayout {
        private final FvFrameLayout mMessageRackLayout = new FvFrameLayout();
        private final FvImageLabel mMessageRackImageLabel = new FvImageLabel();
        private final FvTextLabel mMessageRackTextLabel = new FvTextLabel();

        public MessageRack(int imageResource, int textResource) {
            setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);

            mMessageRackLayout.setStretchType(StretchType.STRETCH_MATCH_PARENT);
            mMessageRackLayout.enableSharingRest(true);
            mMessageRackLayout.setParent(this);

            // Reads resources from mMainActivity, which setupUi must already have set to the
            // running activity.
            mMessageRackImageLabel.setImageFromResource(mMainActivity.getResources(), imageResource);
            mMessageRackImageLabel.setParent(mMessageRackLayout);


            mMessageRackTextLabel.setTextColor(Color.WHITE);
            mMessageRackTextLabel.setTextSize(Dimens.TEXT_SIZE_BODY1);
            mMessageRackTextLabel.setText(mMainActivity.getResources(), textResource);
            mMessageRackTextLabel.setParent(mMessageRackLayout);


        }

        @Override
        protected void onGeometryChanged() {
            super.onGeometryChanged();
            if (!isResumed()) return;
            arrangeUi();
        }

        private void arrangeUi() {
            boolean isLandScape = false;
            if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) isLandScape = true;

            FvFcSize fcSize = getFcSize();
            // A zero size means layout has not happened yet, and placing children then would use
            // meaningless sizes.
            if (fcSize.height() == 0.0f && fcSize.width() == 0.0f) return; // サイズ未確定の時は配置しない

            // The frame is 85 % of the row in each direction, hung from the top at a 0.1 offset.
            mMessageRackLayout.setGeometry(new FvFcPoint(0.0f, 0.1f), new FvFcSize(0.85f, 0.85f), Anchor.TOP);

            FvDpSize fvDpSize = mMessageRackLayout.getDpSize();

            if (isLandScape) {
                // Landscape keeps a 4:3 image in the left half. For a 300 dp wide frame the image
                // is (150 − 6 × MARGIN_DEFAULT) dp wide and three quarters of that tall, and the
                // text starts at x 150.
                mMessageRackImageLabel.setGeometry(new FvDpPoint(MARGIN_DEFAULT * 3.0f, 0.0f), new FvDpSize(fvDpSize.width() / 2.0f - MARGIN_DEFAULT * 6.0f, (fvDpSize.width() / 2.0f - MARGIN_DEFAULT * 6.0f) * 3.0f / 4.0f), Anchor.TOP_LEFT);
                mMessageRackTextLabel.setGeometry(new FvDpPoint(fvDpSize.width() / 2.0f, 0.0f), new FvDpSize(fvDpSize.width() / 2.0f, 0.0f), Anchor.TOP_LEFT);
            }
            else {
                // Portrait places the 4:3 image a quarter of the frame height down, and the text
                // one margin below the image's bottom edge.
                mMessageRackImageLabel.setGeometry(new FvDpPoint(MARGIN_DEFAULT * 3.0f, fvDpSize.height() / 4.0f), new FvDpSize(fvDpSize.width() - MARGIN_DEFAULT * 6.0f, (fvDpSize.width() - MARGIN_DEFAULT * 6.0f) * 3.0f / 4.0f), Anchor.TOP);
                mMessageRackTextLabel.setGeometry(new FvDpPoint(MARGIN_DEFAULT * 3.0f, fvDpSize.height() / 4.0f + (fvDpSize.width() - MARGIN_DEFAULT * 6.0f) * 3.0f / 4.0f + MARGIN_DEFAULT), new FvDpSize(fvDpSize.width() - MARGIN_DEFAULT * 6.0f, 0.0f), Anchor.TOP);
            }
            // Text height is fitted to its content after the width is set.
            mMessageRackTextLabel.adjustHeight();
        }
    }
}
