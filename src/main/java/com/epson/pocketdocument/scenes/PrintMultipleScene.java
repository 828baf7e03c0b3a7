/*
 * Shows a set of documents as books on a scrollable shelf, lets the user choose pages, a copy
 * count and whether handwriting is drawn over the pages, and then sends print jobs to a printer
 * picked by network search, QR scan or NFC tag. The documents come from the global
 * selected-documents set, which onResumeFirst copies through setupUi and then clears. The inner
 * adapter owns the per-document page selection sets: its book widgets change them on tap, and the
 * scene reads them for the total-pages label and when building print jobs. onResume starts NFC and
 * a thread that shows the shelf once the PDF renderer is ready, and onPause hides the shelf and
 * interrupts that thread. Layout is rebuilt from onGeometryChanged only when the orientation
 * flips.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;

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
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.printer.SearchingPrinterDialogBuilder;
import com.epson.pocketdocument.utilities.BookRackCreator;
import com.epson.pocketdocument.utilities.BookSetUpper;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Listens for taps on its own buttons and labels, and for NFC tags while it holds the NFC handle
 * acquired in onResume.
 */
public class PrintMultipleScene extends FvScene implements FvWidget.OnTapListener, NfcDetectionHandler.OnNfcTagDetectedListener {
    /**
     * Bundle key whose value selects the description text in setupUi and the print-source value
     * that startPrint sends to analytics.
     */
    public static final String BUNDLE_KEY_MODE = "mode";
    public static final String MODE_36_HOURS = "36hours";

    /**
     * Height of each book rack in fraction coordinates when its width is 1, so each rack is about
     * a third as tall as it is wide.
     */
    private static final float BOOK_ASPECT_RATIO = 0.33f;//横/縦

    /**
     * These three default instances are replaced in onResumeFirst with the hosting MainActivity
     * and the objects it provides.
     */
    private MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    private final FvFrameLayout mDescriptionFrame = new FvFrameLayout();
    private final FvImageLabel mDescriptionImage = new FvImageLabel();
    private final FvTextLabel mDescriptionLabel = new FvTextLabel();
    private final FvTextLabel mHelpButton = new FvTextLabel();

    private final FvFrameLayout mDocumentInfoFrame = new FvFrameLayout();

    private final FvTextLabel mDocumentInfoDescription = new FvTextLabel();

    private final FvFrameLayout mPrintDestinationFrame = new FvFrameLayout();

    private final FvTextLabel mAlternativeDescriptionLabel = new FvTextLabel();
    private final FvButton mNetworkPrinterButton = new FvButton();
    private final FvButton mQrPrintButton = new FvButton();

    private final FvLinearLayout mCopyLayout = new FvLinearLayout();
    private final FvTextLabel mTotalDocumentCount = new FvTextLabel();
    private final FvTextLabel mTotalPageCount = new FvTextLabel();
    private final FvTextLabel mCopyTitle = new FvTextLabel();
    /**
     * Last width seen by the copy title's geometry listener, so that its height is re-adjusted
     * only when the width really changes.
     */
    private float mCopyTitleWidth = 0;
    private final FvImageButton mMinusButton = new FvImageButton();
    private final FvTextLabel mCopyCountLabel = new FvTextLabel();
    private final FvImageButton mPlusButton = new FvImageButton();

    private final FvShelf mShelf = new FvShelf();

    private final FvFrameLayout mShelfScreen = new FvFrameLayout();

    private final FvImageButton mOverlapHandwriteButton = new FvImageButton();
    private final FvImageButton mNoOverlapHandwriteButton = new FvImageButton();

    /**
     * Snapshot of the documents shown, copied from the global selection in setupUi. Its size is
     * the document count shown on screen.
     */
    private Set<FvDocumentFormat> mSelectedDocumentFormats = new HashSet<>();

    /**
     * Scene-level overlay flag passed to every PrintJob. The adapter keeps its own flag that
     * drives the thumbnails, and both handwrite tap handlers set the two flags together.
     */
    private boolean mOverlayHandwrite = true;
    private int mCopyCount = 1;

    /**
     * Null until arrangeUi first sees a non-zero size; true means portrait and false landscape.
     * The arrange* methods unbox it, so they may run only after arrangeUi has set it.
     */
    private Boolean mIsPortrate = null;//画面向き

    //MyPdfRendererが利用可能になるまで棚の表示を遅らせる
    private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();
    /**
     * Runs on a background thread and polls every 100 ms until the renderer reports it is
     * available. An interrupt during the sleep ends the thread without showing the shelf. The show
     * call is posted back to the UI thread.
     */
    private Runnable mShowDocumentWhenPdfRendererAvailableRunnable = new Runnable() {
        @Override
        public void run() {
            while (!mPdfRenderer.isAvailable()) {//サムネイル描画に利用するMyPdfRenderer類が準備できるまで待ち
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mShelf.showImmediately();
                }
            });
        }
    };
    /**
     * Starts as an unstarted thread so that onPause can interrupt something even before the first
     * onResume; showDocumentLater replaces it.
     */
    private Thread mShowDocumentWhenPdfRendererAvailableThread = new Thread();

    /**
     * Created empty; setupUi adds the documents and attaches the adapter to the shelf.
     */
    DocumentFormatAdapter mDocumentFormatAdapter = new DocumentFormatAdapter(new LinkedList<>());//Documentのアダプタ

    /**
     * Builds one book rack per document and keeps a map from each document to its selected
     * zero-based page indices. The adapter is also the page tap listener of every book it creates,
     * so taps on any book come back here.
     */
    private class DocumentFormatAdapter extends FvListAdapter<FvDocumentFormat> implements FvBook.OnPageTapListener {
        private boolean mOverlayHandwrite = true;
        /**
         * Each document added through the constructor or add() gets an entry that starts with all
         * of its pages. onPageTap refills the set whenever the last page is deselected, so taps
         * never leave a set empty.
         */
        private HashMap<FvDocumentFormat, HashSet<Integer>> mSelectionSetMap = new HashMap<>();

        /**
         * Seeds every document in the initial list with a full selection, the same default that
         * add() applies.
         */
        public DocumentFormatAdapter(List<FvDocumentFormat> data) {
            super(data);

            // 選択状態を全選択に設定しておく
            for (FvDocumentFormat p : data) {
                HashSet<Integer> set = new HashSet<>();
                for (int i = 0; i < p.getTotalNumberOfPages(); ++i) {
                    set.add(i);
                }
                mSelectionSetMap.put(p, set);
            }

        }

        public boolean getOverlayHandwrite(){
            return mOverlayHandwrite;
        }

        /**
         * Rebuilds every rack's book and representative image with the new overlay flag while
         * shelf drawing is locked, so no half-rebuilt shelf is drawn. The document is recovered
         * from page 0's texture source because the rack itself is only a widget.
         */
        public void setOverlayHandwrite(boolean overlayHandwrite) {
            mOverlayHandwrite = overlayHandwrite;

            mShelf.lockDrawing();
            for (FvWidget v : mShelf.getChildren()) {
                if (!(v instanceof FvBookRack)) {
                    continue;
                }
                FvBookRack bookRack = (FvBookRack) v;
                List<FvBook> books = bookRack.getBookList();
                if (books.isEmpty()) {//Bookが0個のときBookRackが追加されていることが無い…はずだけど一応チェック
                    continue;
                }
                FvBook book = books.get(0);

                FvPage firstPage = book.getPage(0);//1ページ目がnullはないと思われる
                if (firstPage == null || !(firstPage.getTextureSource() instanceof FvDocumentSource)) {
                    continue;

                }
                FvDocumentFormat document = ((FvDocumentSource) firstPage.getTextureSource()).getDocumentFormat();

                // setDocument reads the book's current page selection before clearing it, so the
                // user's selection survives the rebuild.
                setDocument(book, document, this.mOverlayHandwrite);

                bookRack.setRepresentativeImage(new FvDocumentSource(document, 0, this.mOverlayHandwrite, mPdfRenderer));
            }
            mShelf.unlockDrawing();
        }

        /**
         * Scans every page of every document and returns true at the first page whose handwriting
         * path list is not empty; false if there are no documents or no handwriting. The scene
         * uses it to decide whether to show the overlap button.
         */
        public boolean handwriteExists() {
            for (int i = 0; i < getItemCount();i++) {
                FvDocumentFormat document = getItem(i);
                if (document == null) {
                    continue;
                }
                for (int j = 0; j < document.getTotalNumberOfPages(); ++j) {
                    if (!document.getHandwritePathAndGeometry(j).first.isEmpty()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Builds a fresh book for a document, applies the selection stored in the map, turns off
         * the editing gestures, and wraps the book in a rack that shows page 0 as its cover image.
         */
        @Override
        public FvWidget createWidget(FvDocumentFormat item) {
            FvBook book = new FvBook();
            book.setPageBackgroundTintColor(0.4f, 0.4f, 0.4f, 1f);

            // The book is still empty at this point, so setDocument selects every page; the loop
            // below then sets each page's selection from the stored set.
            setDocument(book, item, mOverlayHandwrite);

            HashSet<Integer> alreadySelection = mSelectionSetMap.get(item);
            // Only when a non-empty set exists are pages made transparent and selected page by
            // page; otherwise the all-selected state from setDocument stays.
            if (null != alreadySelection && 0 < alreadySelection.size()) {
                for (int i = 0; i < book.getPageCount(); ++i) {
                    FvPage page = book.getPage(i);
                    page.setTransparent(true);
                    page.setSelected(alreadySelection.contains(i));
                }
            }

            book.setPageSwapEnabled(false);//ページの入れ替えOFF
            book.setPageLiftUpEnabled(false);//ページの持ち上げOFF
            book.setPageHighlightEnabled(false);//ページのハイライトOFF
            book.setPageNumberColor(0xFFBBBBBB);
            book.setDrawPageNumberEnabled(true);//ページ番号の表示ON

            book.setOnPageTapListener(this);

            // BookRackCreator receives the renderer so that the rack can render page thumbnails.
            FvBookRack bookRack = BookRackCreator.createBookRack(book, mPdfRenderer);

            bookRack.setRepresentativeImage(new FvDocumentSource(item, 0, mOverlayHandwrite, mPdfRenderer));

            // Full width and BOOK_ASPECT_RATIO height in fraction coordinates, centred at the
            // origin.
            bookRack.setGeometry(new FvFcPoint(0.f, 0.f), new FvFcSize(1f, BOOK_ASPECT_RATIO), FvWidget.Anchor.CENTER);

            return bookRack;
        }

        // Pageを触ったときの処理
        @Override
        public void onPageTap(FvBook book, FvPage page, int pageNumber, FvMotionEvent motionEvent) {
            // ASSERT: Pageの一つ目からDocumentを取得できる想定
            FvPage p = book.getPage(0);
            // The tapped book's document is recovered from page 0's texture source. Taps on books
            // that are not backed by a document source are ignored.
            if(null == p || !(p.getTextureSource() instanceof FvDocumentSource)){
                return;
            }
            FvDocumentFormat document = ((FvDocumentSource) p.getTextureSource()).getDocumentFormat();

            // Any change made below goes into this set, so the book widget and the map stay in
            // step.
            HashSet<Integer> alreadySelection = mSelectionSetMap.get(document);
            if (null == alreadySelection) {
                return;
            }

            // タップ前に全選択だったかを調べる
            boolean fWasAllSelectedState = true;
            // Checks whether every page was selected before the tap; the default full selection
            // counts as "nothing chosen yet".
            for(int i = 0 ; i < book.getPageCount(); ++i){
                if(!book.getPage(i).isSelected()){
                    fWasAllSelectedState = false;
                    break;
                }
            }

            // Example: a 3-page book with all pages selected and page 1 tapped leaves only page 1
            // selected, with the set {1}. Page 1 keeps its selected flag because it was already
            // selected.
            if (fWasAllSelectedState) {
                // タップしたページのみ選択状態にする

                // タップしたページ以外の選択をはずす
                for(int i = 0; i < book.getPageCount(); ++i){
                    if(i != pageNumber){
                        book.getPage(i).setSelected(false);
                    }
                }
                // 選択状態を空にしてから新しく選択された状態にする
                alreadySelection.clear();
                alreadySelection.add(pageNumber);

                // 合計ページ数などを表示内容に合わせて更新する
                setTotalPageCount();

                return;
            }

            // ページのトグルと必要ならサイドに維持されている選択状態をリストへ追加/削除
            page.setSelected(!page.isSelected());
            if(page.isSelected()){
                alreadySelection.add(pageNumber);
            }else{
                alreadySelection.remove(pageNumber);
            }

            // 全てがOFFになった場合、全て選択状態にする。
            boolean fIsAllSelectState = true;
            // The flag stays true only when no page is selected after the toggle; in that case
            // every page is selected again. Example: with {1} selected, tapping page 1 gives {0,
            // 1, 2} for a 3-page book.
            for(int i = 0 ; i < book.getPageCount(); ++i){
                if(book.getPage(i).isSelected()){
                    fIsAllSelectState = false;
                    break;
                }
            }
            if(fIsAllSelectState){
                for(int i = 0 ; i < book.getPageCount(); ++i){
                    book.getPage(i).setSelected(true);
                    // 選択状態を表すサイドの状態更新
                    alreadySelection.add(i);
                }
            }
            // 合計表示の更新
            setTotalPageCount();

        }

        // 作成日時の新しい順に並べる
        public void sortTimeDescent() {
            // Sorts by document id in descending order, for example ids 300, 100, 200 become 300,
            // 200, 100. startPrint also treats the id as a creation time in seconds.
            sort(Comparator.comparing((FvDocumentFormat doc) -> doc.getDocumentId()).reversed());
        }

        /**
         * A book with no pages, as on first build, is treated as fully selected. Otherwise the
         * page indices captured before clear() are selected again after the book is rebuilt from
         * the document.
         */
        private void setDocument(FvBook book, FvDocumentFormat document, boolean overlayHandwrite) {
            boolean allSelected = book.isEmpty();
            List<Integer> ids = book.getSelectedPageIndices();

            book.clear();

            BookSetUpper.setupWithPhysicalProperties(book, document, overlayHandwrite, mPdfRenderer, getResources());

            if (allSelected) {
                for (int i = 0; i < book.getPageCount(); ++i) {
                    FvPage p = book.getPage(i);
                    p.setSelected(true);
                }
            } else {
                // The indices come from the same book before the rebuild, so they are expected to
                // fit the rebuilt page count.
                for (int i:ids) {
                    FvPage p = book.getPage(i);
                    p.setSelected(true);
                }
            }
        }

        /**
         * Gives each newly added document a full selection. Adding a document that is already in
         * the map replaces its set with a full one.
         */
        @Override
        public void add(int index, FvDocumentFormat item) {
            super.add(index, item);

            // 選択状態を全選択に設定しておく
            HashSet<Integer> set = new HashSet<>();
            for (int i = 0; i < item.getTotalNumberOfPages(); ++i) {
                set.add(i);
            }
            mSelectionSetMap.put(item, set);

        }

        /**
         * The item is fetched before super.remove so that its selection entry can still be found
         * and dropped.
         */
        @Override
        public void remove(int index) {
            FvDocumentFormat item = getItem(index);
            super.remove(index);
            mSelectionSetMap.remove(item);
        }

        /**
         * Sums the sizes of all selection sets. Example: 3 pages chosen in one document and 2 in
         * another give 5.
         */
        public int getSelectionCount(){
            int count = 0;
            for(HashSet<Integer> selections : mSelectionSetMap.values()){
                count = count + selections.size();
            }
            return count;
        }

        /**
         * Scans pages 0 to total-1 and keeps those in the set, so the pairs come out in ascending
         * page order whatever order the pages were tapped in. Example: the set {2, 0} gives (doc,
         * 0) then (doc, 2). An index with no document gives an empty list.
         */
        public LinkedList<Pair<FvDocumentFormat, Integer>> getSelectedPageContents(int index){

            // 新しくオブジェクト生成
            LinkedList<Pair<FvDocumentFormat, Integer>> ids = new LinkedList<>();

            // ドキュメントと選択されているページ番号の組のリストを生成
            FvDocumentFormat p = getItem(index);
            if(p == null){
                return ids;
            }
            // The lookup expects the document to have an entry, which holds for every document
            // added through the constructor or add().
            HashSet<Integer> selections = mSelectionSetMap.get(p);
            for(int i=0; i< p.getTotalNumberOfPages(); i++){
                if(selections.contains(i)){
                    ids.add(new Pair<>(p, i));
                }
            }

            return ids;

        }

    }// ListAdapter

    public PrintMultipleScene() {
        // Black scene background, matching the shelf screen frame set in setupUi.
        setBackGroundColor(0xFF000000);
    }


    /**
     * Returns the scene's own set, so callers see the snapshot taken in setupUi.
     */
    public Set<FvDocumentFormat> getDocumentFormats() {
        return mSelectedDocumentFormats;
    }

    /**
     * Runs once. If the activity is not a MainActivity, it returns before any UI is built and
     * leaves the default fields in place.
     */
    @Override
    public void onResumeFirst() {
        Activity mainActivity = getActivity();
        if(mainActivity == null) return;
        if(!(mainActivity instanceof MainActivity )) return;
        mMainActivity = (MainActivity) mainActivity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences =  mMainActivity.getSharedPreferences();

        setupUi();

        // Each time the scene finishes showing, the overlap button zooms in from its centre over
        // 150 ms, but only when some document has handwriting.
        setOnVisibilityStatusChangedListener(new OnVisibilityStatusChangeCompletedListener() {
            @Override
            public void onShown(FvWidget widget) {
                if(mDocumentFormatAdapter.handwriteExists()){
                    mOverlapHandwriteButton.show(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(mOverlapHandwriteButton.widthIn(FvWidget.Unit.UNIT_DP)/2, mOverlapHandwriteButton.heightIn(FvWidget.Unit.UNIT_DP)/2), 150);
                }
            }

            @Override
            public void onHidden(FvWidget widget) {

            }

        });

        // Cleared only after setupUi has copied the set into mSelectedDocumentFormats; clearing
        // first would leave the shelf empty.
        mGlobalVariables.selectedDocuments.clear();
    }


    /**
     * Starts a new waiting thread on each resume and keeps only the newest reference, which
     * onPause interrupts.
     */
    private void showDocumentLater() {
        mShowDocumentWhenPdfRendererAvailableThread = new Thread(mShowDocumentWhenPdfRendererAvailableRunnable);
        mShowDocumentWhenPdfRendererAvailableThread.start();
    }

    //シーンが表示される際に呼ばれる
    @Override
    public void onResume(boolean byActivity){
        super.onResume(byActivity);

        //NFC開始
        NfcDetectionHandler nfcDetectionHandler = ManhattanApplication.getInstance().nfcDetectionHandler;
        // Creates the application-wide NFC handler on first use; the null check after creation
        // covers the case where it still could not be set up.
        if(nfcDetectionHandler == null){
            ManhattanApplication.getInstance().initNfcDetectionHandler(mMainActivity);
            nfcDetectionHandler = ManhattanApplication.getInstance().nfcDetectionHandler;
        }
        if(nfcDetectionHandler != null){
            // Registers this scene as the tag listener, so onNfcTagDetected can start a print.
            nfcDetectionHandler.acquireHandle(this, mMainActivity);
        }

        // The shelf stays hidden until the renderer is available, because its thumbnails need it.
        showDocumentLater();
    }

    //シーンを閉じるとき？に呼ばれる
    @Override
    public void onPause(boolean byActivity){
        super.onPause(byActivity);
        // サムネイル表示をOFFにし、表示待ちのスレッドを止める
        mShelf.hideImmediately();
        // Interrupting the sleep ends the waiting thread, so a late renderer cannot show the shelf
        // on a paused scene.
        mShowDocumentWhenPdfRendererAvailableThread.interrupt();
    }

    /**
     * Total equals the selected pages across all documents times the copy count. Example: 5
     * selected pages and 3 copies give 15 between the prefix and suffix strings. requestRender
     * makes the new text appear.
     */
    private void setTotalPageCount(){
        int totalPageCount = mDocumentFormatAdapter.getSelectionCount() * mCopyCount;
        String totalPageCountString = mMainActivity.getString(R.string.print_page_count_prefix) + totalPageCount + mMainActivity.getString(R.string.print_page_count_suffix);
        mTotalPageCount.setText(totalPageCountString);
        requestRender();
    }


    /**
     * Builds and wires all widgets once. It fills and sorts the adapter before attaching it to the
     * shelf, and sets the texts and colours. Positions are left to the arrange* methods that
     * arrangeUi calls.
     */
    private void setupUi(){
        // Without resources no widget is built; the arrange methods still position the empty
        // widgets.
        if(getResources() == null) return;

        mSelectedDocumentFormats = new HashSet<>(mGlobalVariables.selectedDocuments);
        for(FvDocumentFormat documentFormat : mSelectedDocumentFormats){
            // Each document is appended at the end, which gives it a full page selection; the sort
            // then orders them newest first.
            mDocumentFormatAdapter.add(mDocumentFormatAdapter.getItemCount(), documentFormat);
        }
        mDocumentFormatAdapter.sortTimeDescent();
        mShelf.setAdapter(mDocumentFormatAdapter);
        mShelf.setPosition(0.f);
        mDocumentFormatAdapter.notifyDataSetChanged();

        // Called after the adapter is filled so that the first page total already counts every
        // page of every document.
        setTotalPageCount();

        // Hidden here and shown only by the waiting thread that showDocumentLater starts.
        mShelf.hideImmediately();
        mShelf.setParent(this);
        // Black frame sized in arrangeShelf to cover the area above the shelf.
        mShelfScreen.setBackGroundColor(0xFF000000);
        mShelfScreen.setParent(this);

        // The two handwrite buttons share one position and both start hidden. The scene's onShown
        // shows the overlap button, and tapping it shows the no-overlap button on top of it.
        mOverlapHandwriteButton.setImageFromResource(getResources(), R.drawable.fab_overlap_handwrite);
        mOverlapHandwriteButton.hideImmediately();
        mOverlapHandwriteButton.setOnTapListener(this);
        mOverlapHandwriteButton.setParent(this);
        mNoOverlapHandwriteButton.setImageFromResource(getResources(), R.drawable.fab_no_overlap_handwrite);
        mNoOverlapHandwriteButton.hideImmediately();
        mNoOverlapHandwriteButton.setOnTapListener(this);
        mNoOverlapHandwriteButton.setParent(this);

        mDescriptionFrame.setBackGroundColor(0xFF333333);
        mDescriptionFrame.setParent(this);
        mDescriptionImage.setImageFromResource(getResources(), R.drawable.description_nfc_print);
        mDescriptionImage.setParent(mDescriptionFrame);
        mDescriptionLabel.setText(getResources(), R.string.print_nfc_description);
        mDescriptionLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mDescriptionLabel.setTextGravity(FvGravity.LEFT);
        mDescriptionLabel.setParent(mDescriptionFrame);
        mHelpButton.setText(getResources(), R.string.print_help_button);
        mHelpButton.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mHelpButton.setTextGravity(FvGravity.LEFT);
        mHelpButton.setTextColor(0xFF0077FF);
        mHelpButton.setTextGravity(FvGravity.RIGHT);
        mHelpButton.setOnTapListener(this);
        mHelpButton.setParent(mDescriptionFrame);

        mDocumentInfoFrame.setBackGroundColor(0xFF333333);
        mDocumentInfoFrame.setParent(this);

        // A missing bundle or key gives the empty string, which selects the page selection
        // description.
        String mode = "";
        if(getBundle() != null) mode = getBundle().getString(BUNDLE_KEY_MODE, "");
        if(mode.equals(MODE_36_HOURS)){
            mDocumentInfoDescription.setText(getResources(), R.string.print_last_36_hours);
        }else{
            mDocumentInfoDescription.setText(getResources(), R.string.print_page_selection_description);
        }
        mDocumentInfoDescription.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mDocumentInfoDescription.setTextGravity(FvGravity.LEFT);
        mDocumentInfoDescription.setParent(mDocumentInfoFrame);

        mNetworkPrinterButton.setText(getResources(), R.string.print_search_printer_button);
        mNetworkPrinterButton.setBackGroundColor(0xFF10218B);
        mNetworkPrinterButton.setEdgeColor(0xFF10218B);
        mNetworkPrinterButton.setEdgeWidth(0);
        mNetworkPrinterButton.setCornerRadius(12.f);
        mNetworkPrinterButton.setTextColor(0xFFFFFFFF);
        mNetworkPrinterButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mNetworkPrinterButton.setParent(mPrintDestinationFrame);
        mNetworkPrinterButton.setOnTapListener(this);

        mQrPrintButton.setText(getResources(), R.string.print_qr_button);
        mQrPrintButton.setBackGroundColor(0xFF10218B);
        mQrPrintButton.setEdgeColor(0xFF10218B);
        mQrPrintButton.setEdgeWidth(0);
        mQrPrintButton.setCornerRadius(12.f);
        mQrPrintButton.setTextColor(0xFFFFFFFF);
        mQrPrintButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mQrPrintButton.setParent(mPrintDestinationFrame);
        mQrPrintButton.setOnTapListener(this);

        mTotalDocumentCount.setTextSize(Dimens.TEXT_SIZE_BODY1);
        mTotalDocumentCount.setTextColor(0xFFFFFFFF);
        mTotalDocumentCount.setTextGravity(FvGravity.RIGHT);
        mTotalDocumentCount.setParent(mDocumentInfoFrame);
        // The document count is set once from the snapshot size; page selection never changes it.
        String totalDocumentCountString = mMainActivity.getString(R.string.print_document_count_prefix) + mSelectedDocumentFormats.size() + mMainActivity.getString(R.string.print_document_count_suffix);
        mTotalDocumentCount.setText(totalDocumentCountString);
        mTotalDocumentCount.adjustWidth();

        mTotalPageCount.setTextSize(Dimens.TEXT_SIZE_BODY1);
        mTotalPageCount.setTextColor(0xFFFFFFFF);
        mTotalPageCount.setTextGravity(FvGravity.RIGHT);
        mTotalPageCount.setParent(mDocumentInfoFrame);

        mCopyLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
        mCopyLayout.setParent(mDocumentInfoFrame);
        mCopyTitle.setText(getResources(), R.string.print_copy);
        mCopyTitle.setTextColor(0xFFFFFFFF);
        mCopyTitle.setTextSize(Dimens.TEXT_SIZE_TITLE);
        mCopyTitle.setTextGravity(FvGravity.RIGHT);
        mCopyTitle.setMargin(0, Dimens.MARGIN_DEFAULT);
        mCopyTitle.setStretchType(FvLinearLayout.StretchType.STRETCH_NONE);
        // Re-adjusts the title's height only when its width differs from the last width recorded,
        // so geometry events with an unchanged width do nothing.
        mCopyTitle.setOnGeometryChangedListener(new OnGeometryChangedListener() {
            @Override
            public void onGeometryChanged(FvWidget widget) {
                float copyTitleWidth = widget.getDpSize().width();
                if(copyTitleWidth != mCopyTitleWidth){
                    mCopyTitleWidth = copyTitleWidth;
                    mCopyTitle.adjustHeight();
                }
            }
        });
        mCopyTitle.enableSharingRest(true);
        mCopyLayout.addChild(mCopyTitle);
        mMinusButton.setImageFromResource(getResources(), R.drawable.button_minus);
        // The minus, count and plus widgets have fixed dp sizes, while the title beside them in
        // the horizontal layout gets its width from the layout.
        mMinusButton.setGeometry(new FvDpPoint(0, 0), new FvDpSize(36, 36), FvWidget.Anchor.CENTER);
        mMinusButton.setOnTapListener(this);
        mCopyLayout.addChild(mMinusButton);
        mCopyCountLabel.setText(mCopyCount + "");
        mCopyCountLabel.setBackGroundColor(0xFFFFFFFF);
        mCopyCountLabel.setTextColor(0xFF333333);
        mCopyCountLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
        mCopyCountLabel.setTextGravity(FvGravity.CENTER);
        mCopyCountLabel.setGeometry(new FvDpPoint(0, 0), new FvDpSize(48, 36), FvWidget.Anchor.CENTER);
        // Tapping the count label opens the number picker dialog in onTap.
        mCopyCountLabel.setOnTapListener(this);
        mCopyLayout.addChild(mCopyCountLabel);
        mPlusButton.setImageFromResource(getResources(), R.drawable.button_plus);
        mPlusButton.setGeometry(new FvDpPoint(0, 0), new FvDpSize(36, 36), FvWidget.Anchor.CENTER);
        mPlusButton.setOnTapListener(this);
        mCopyLayout.addChild(mPlusButton);

        mPrintDestinationFrame.setBackGroundColor(0xFF333333);
        mPrintDestinationFrame.setParent(this);

        mAlternativeDescriptionLabel.setText(getResources(), R.string.print_nfc_alternative_description_short);
        mAlternativeDescriptionLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);
        mAlternativeDescriptionLabel.setTextGravity(FvGravity.LEFT);
        mAlternativeDescriptionLabel.setParent(mPrintDestinationFrame);

    }

    /**
     * The frame spans the full width in portrait and the left half in landscape. The label takes
     * about 67% and the image about 33% of the content width less three margins. Its height is the
     * stacked label, help text and margins, but at least 80 dp.
     */
    private void arrangeDescriptionFrame(){
        float widthDp = widthIn(FvWidget.Unit.UNIT_DP);
        float descriptionWidthDp = widthDp;
        if(!mIsPortrate) descriptionWidthDp = widthDp/2;
        // Content width is the frame width less a margin on each side; with M for MARGIN_DEFAULT,
        // a 400 dp portrait width gives 400 - 2M.
        float contentWidthDp = descriptionWidthDp - Dimens.MARGIN_DEFAULT*2;

        float currentYDp = Dimens.MARGIN_DEFAULT;
        mDescriptionLabel.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT), new FvDpSize((contentWidthDp - Dimens.MARGIN_DEFAULT*3) * 0.66999996f, 0), FvWidget.Anchor.TOP_RIGHT);
        mDescriptionLabel.adjustHeight();
        // Each adjusted height is added with a margin below it, so currentYDp ends at the bottom
        // of the stacked text.
        currentYDp = currentYDp + mDescriptionLabel.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
        mHelpButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, currentYDp), new FvDpSize(0, 0), FvWidget.Anchor.TOP_RIGHT);
        mHelpButton.adjustSize();
        currentYDp = currentYDp + mHelpButton.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;


        float frameHeight = currentYDp;
        // Keeps the frame at least 80 dp tall so that the image keeps a usable height even with
        // short text.
        if(frameHeight < 80) frameHeight = 80;
        mDescriptionImage.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT), new FvDpSize((contentWidthDp - Dimens.MARGIN_DEFAULT*3) * 0.33f, frameHeight - Dimens.MARGIN_DEFAULT*2), FvWidget.Anchor.LEFT);

        mDescriptionFrame.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT), new FvDpSize(contentWidthDp, frameHeight), FvWidget.Anchor.TOP_LEFT);
    }

    /**
     * Lays out the document-info frame and the print-destination frame with the same width and the
     * same height, the taller of their two contents. In portrait they sit side by side below the
     * description frame, each (width - 3M)/2 wide. In landscape they are stacked in the right
     * half, each (width - 2M)/2 wide.
     */
    private void arrangeDocumentInfoAndPrintSettings(){
        float widthDp = widthIn(FvWidget.Unit.UNIT_DP);
        float frameWidthDp = widthDp;
        float frameFromY = Dimens.MARGIN_DEFAULT;
        if(mIsPortrate){
            frameWidthDp = frameWidthDp - Dimens.MARGIN_DEFAULT*3;
            frameFromY = mDescriptionFrame.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT*2;
        }else{
            frameWidthDp = frameWidthDp - Dimens.MARGIN_DEFAULT*2;
            frameFromY = Dimens.MARGIN_DEFAULT;
        }
        float contentWidthDp = frameWidthDp/2;

        float currentYDp = 0;
        currentYDp = currentYDp + Dimens.MARGIN_DEFAULT;
        mDocumentInfoDescription.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp, 0), FvWidget.Anchor.TOP);
        mDocumentInfoDescription.setMargin(Dimens.MARGIN_DEFAULT, 0);
        mDocumentInfoDescription.adjustHeight();
        currentYDp = currentYDp + mDocumentInfoDescription.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
        // In portrait the two counts sit right-aligned on separate lines above the copy row. In
        // landscape they are left-aligned in the left half, sharing their vertical band with the
        // right-anchored copy row.
        if(mIsPortrate){
            mTotalDocumentCount.setTextGravity(FvGravity.RIGHT);
            mTotalDocumentCount.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp, 0), FvWidget.Anchor.TOP_RIGHT);
            mTotalDocumentCount.setMargin(Dimens.MARGIN_DEFAULT, 0);
            mTotalDocumentCount.adjustSize();
            currentYDp = currentYDp + mTotalDocumentCount.heightIn(FvWidget.Unit.UNIT_DP);
            mTotalPageCount.setTextGravity(FvGravity.RIGHT);
            mTotalPageCount.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp, 0), FvWidget.Anchor.TOP_RIGHT);
            mTotalPageCount.setMargin(Dimens.MARGIN_DEFAULT, 0);
            mTotalPageCount.adjustHeight();
            currentYDp = currentYDp + mTotalPageCount.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

            mCopyTitle.adjustSize();
            mCopyLayout.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp, mCopyTitle.heightIn(FvWidget.Unit.UNIT_DP)), FvWidget.Anchor.TOP);
        }else{
            mTotalDocumentCount.setTextGravity(FvGravity.LEFT);
            mTotalDocumentCount.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp/2, 0), FvWidget.Anchor.TOP_LEFT);
            mTotalDocumentCount.setMargin(Dimens.MARGIN_DEFAULT, 0);
            mTotalDocumentCount.adjustSize();


            // The width is measured with a five-digit count and the real text is put back
            // afterwards, so the label does not resize as the total changes. The product of
            // selections and copies up to 99 is expected to fit in that width.
            String totalPageCountString = mTotalPageCount.getText();
            String totalPageCountStringMax = mMainActivity.getString(R.string.print_page_count_prefix) + "99999" + mMainActivity.getString(R.string.print_page_count_suffix);
            mTotalPageCount.setText(totalPageCountStringMax);
            mTotalPageCount.setTextGravity(FvGravity.LEFT);
            mTotalPageCount.setGeometry(new FvDpPoint(0, currentYDp + mTotalDocumentCount.heightIn(FvWidget.Unit.UNIT_DP)), new FvDpSize(contentWidthDp/2, 0), FvWidget.Anchor.TOP_LEFT);
            mTotalPageCount.setMargin(Dimens.MARGIN_DEFAULT, 0);
            mTotalPageCount.adjustSize();
            mTotalPageCount.setText(totalPageCountString);

            mCopyTitle.adjustSize();
            mCopyLayout.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp, mCopyTitle.heightIn(FvWidget.Unit.UNIT_DP)), FvWidget.Anchor.TOP_RIGHT);
        }
        // In both orientations currentYDp ends below the copy row, which is the bottom of the info
        // frame's contents.
        currentYDp = currentYDp + mCopyLayout.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

        // DocumentFrameの下側を表す。PrinterFrameのY座標計算のためにこの時点の値を保持しておく
        float currentYForPrint = currentYDp;

        currentYDp = 0;
        currentYDp = currentYDp + Dimens.MARGIN_DEFAULT;
        mAlternativeDescriptionLabel.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp, 0), FvWidget.Anchor.TOP);
        mAlternativeDescriptionLabel.setMargin(Dimens.MARGIN_DEFAULT, 0);
        mAlternativeDescriptionLabel.adjustHeight();
        currentYDp = currentYDp + mAlternativeDescriptionLabel.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
        // In portrait the two printer buttons are stacked at full content width. In landscape they
        // share one row, each half the content width less two margins, and the row takes the
        // taller button's height.
        if(mIsPortrate){
            mNetworkPrinterButton.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp - Dimens.MARGIN_DEFAULT*2, 0), FvWidget.Anchor.TOP);
            mNetworkPrinterButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mNetworkPrinterButton.adjustHeight();
            currentYDp = currentYDp + mNetworkPrinterButton.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
            mQrPrintButton.setGeometry(new FvDpPoint(0, currentYDp), new FvDpSize(contentWidthDp - Dimens.MARGIN_DEFAULT*2, 0), FvWidget.Anchor.TOP);
            mQrPrintButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mQrPrintButton.adjustHeight();
            currentYDp = currentYDp + mQrPrintButton.heightIn(FvWidget.Unit.UNIT_DP);
            currentYDp = currentYDp + Dimens.MARGIN_DEFAULT;
        }else{
            mNetworkPrinterButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, currentYDp), new FvDpSize(contentWidthDp/2 - Dimens.MARGIN_DEFAULT*2, 0), FvWidget.Anchor.TOP_LEFT);
            mNetworkPrinterButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mNetworkPrinterButton.adjustHeight();
            mQrPrintButton.setGeometry(new FvDpPoint(contentWidthDp/2 + Dimens.MARGIN_DEFAULT, currentYDp), new FvDpSize(contentWidthDp/2 - Dimens.MARGIN_DEFAULT*2, 0), FvWidget.Anchor.TOP_LEFT);
            mQrPrintButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
            mQrPrintButton.adjustHeight();
            currentYDp = currentYDp + Math.max(mQrPrintButton.heightIn(FvWidget.Unit.UNIT_DP), mNetworkPrinterButton.heightIn(FvWidget.Unit.UNIT_DP)) +  Dimens.MARGIN_DEFAULT;
        }


        // Both frames get the taller column's height, so their bottoms line up and arrangeShelf
        // can subtract a single height.
        float informationFrameHeight = Math.max(currentYForPrint, currentYDp);

        float informationFrameFromX = Dimens.MARGIN_DEFAULT;
        if(!mIsPortrate) informationFrameFromX = widthDp/2;

        float informationFrameFromY = frameFromY;

        mDocumentInfoFrame.setGeometry(new FvDpPoint(informationFrameFromX, informationFrameFromY), new FvDpSize(contentWidthDp, informationFrameHeight), FvWidget.Anchor.TOP_LEFT);

        float printDestinationFrameFromY = informationFrameFromY;
        // In landscape the destination frame starts one margin below the info frame; in portrait
        // both frames start at the same y.
        if(!mIsPortrate) printDestinationFrameFromY = printDestinationFrameFromY + mDocumentInfoFrame.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;

        mPrintDestinationFrame.setGeometry(new FvDpPoint(informationFrameFromX, printDestinationFrameFromY), new FvDpSize(contentWidthDp, informationFrameHeight), mIsPortrate ? FvWidget.Anchor.TOP_RIGHT : FvWidget.Anchor.TOP_LEFT);
    }

    /**
     * Must run after the other two arrange methods, because it reads the heights of the
     * description and print-destination frames. The shelf fills the height that is left: height -
     * description - destination - 4M in portrait, or height - description - 2M in the left half in
     * landscape.
     */
    private void arrangeShelf(){
        float shelfWidthDp = widthIn(FvWidget.Unit.UNIT_DP);
        if(!mIsPortrate) shelfWidthDp = shelfWidthDp/2;
        float shelfHeightDp = 0;
        if(mIsPortrate){
            shelfHeightDp = heightIn(FvWidget.Unit.UNIT_DP) - mDescriptionFrame.heightIn(FvWidget.Unit.UNIT_DP) - mPrintDestinationFrame.heightIn(FvWidget.Unit.UNIT_DP) - Dimens.MARGIN_DEFAULT * 4;
        }else{
            shelfHeightDp = heightIn(FvWidget.Unit.UNIT_DP) - mDescriptionFrame.heightIn(FvWidget.Unit.UNIT_DP) - Dimens.MARGIN_DEFAULT * 2;
        }

        mShelf.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT),
                new FvDpSize(shelfWidthDp - Dimens.MARGIN_DEFAULT * 2, shelfHeightDp),
                mIsPortrate ? FvWidget.Anchor.BOTTOM : FvWidget.Anchor.BOTTOM_LEFT);

        float screenHeightDp = 0;
        if(mIsPortrate){
            // The black screen frame is as tall as the frames above the shelf plus their margins,
            // so it covers that band.
            screenHeightDp = mDescriptionFrame.heightIn(FvWidget.Unit.UNIT_DP) + mPrintDestinationFrame.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT * 3;
        }else{
            screenHeightDp = mDescriptionFrame.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT * 2;
        }
        mShelfScreen.setGeometry(new FvDpPoint(0,0), new FvDpSize(shelfWidthDp, screenHeightDp), mIsPortrate ? FvWidget.Anchor.TOP : FvWidget.Anchor.TOP_LEFT);

        float buttonX = Dimens.MARGIN_DEFAULT;
        if(!mIsPortrate) buttonX = buttonX + shelfWidthDp;

        // The handwrite buttons are 56 dp square and placed 56 dp above the shelf's top-right y,
        // anchored by their bottom-right corner; in landscape x also moves past the left half.
        float buttonY = mShelf.dpTopRight().y() - 56;

        mOverlapHandwriteButton.setGeometry(new FvDpPoint(buttonX, buttonY), new FvDpSize(56, 56), FvWidget.Anchor.BOTTOM_RIGHT);
        mNoOverlapHandwriteButton.setGeometry(new FvDpPoint(buttonX, buttonY), new FvDpSize(56, 56), FvWidget.Anchor.BOTTOM_RIGHT);
    }

    /**
     * A fraction-coordinate height of at least 1 is treated as portrait and anything smaller as
     * landscape. The three arrange methods run only on the first call with a non-zero size or when
     * the orientation flips, so a resize within the same orientation keeps the old layout.
     */
    private void arrangeUi(){
        FvFcSize fcSize = getFcSize();
        // A zero size leaves mIsPortrate null, so the arrange methods are not reached before the
        // scene has a size.
        if(fcSize.height() == 0 && fcSize.width() == 0) return;

        if(fcSize.height() >= 1){
            if(mIsPortrate == null || !mIsPortrate){
                mIsPortrate = true;
                arrangeDescriptionFrame();
                arrangeDocumentInfoAndPrintSettings();
                arrangeShelf();
            }
        }else if(fcSize.height() < 1){
            if(mIsPortrate == null || mIsPortrate){
                mIsPortrate = false;
                arrangeDescriptionFrame();
                arrangeDocumentInfoAndPrintSettings();
                arrangeShelf();
            }
        }
    }

    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();
        // Skips layout until the scene is resumed, because setupUi has not yet built the widgets
        // before onResumeFirst.
        if (!isResumed()) return;
        arrangeUi();
    }

    /**
     * The synchronized modifier guards only the thread creation; the jobs are built on a new
     * thread. Each copy is a full pass over every document with a selection, so 2 copies of A and
     * B are queued as A, B, A, B.
     */
    synchronized private void startPrint(EpsonPrinter epsonPrinter) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                int totalPageCount = 0;
                int totalSelectionCount = 0;
                for (int i = 0; i < mCopyCount; ++i) {

                    for (int j = 0; j < mDocumentFormatAdapter.getItemCount(); ++j) {

                        LinkedList<Pair<FvDocumentFormat, Integer>> pages = mDocumentFormatAdapter.getSelectedPageContents(j);

                        // A document with no selected pages is skipped, which adds no job and no
                        // analytics for it.
                        if (pages.isEmpty()) continue;
                        String title = mDocumentFormatAdapter.getItem(j).getTitle();
                        // Titles longer than 30 characters are cut. Math.min keeps shorter titles
                        // whole and avoids an out-of-range substring.
                        title = title.substring(0, Math.min(title.length(), 30));// 30文字で制限
                        PrintJob printJob = new PrintJob(epsonPrinter, title, pages, mOverlayHandwrite);
                        PrintForegroundService.print(mMainActivity, printJob);
                        totalPageCount += mDocumentFormatAdapter.getItem(j).getTotalNumberOfPages();
                        totalSelectionCount += pages.size();

                        {
                            // Elapsed seconds between now and the document id read as creation
                            // seconds. At most 3600/12 = 300 s logs the 5-minute event and at most
                            // 3600*36 = 129600 s logs the 36-hour event. A document within 300 s
                            // logs both, and each is logged once per copy.
                            long elapsedTimeFromCreation = System.currentTimeMillis() / 1000 - mDocumentFormatAdapter.getItem(j).getDocumentId();
                            if (elapsedTimeFromCreation <= 3600 / 12) {
                                MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In5Minutes);
                            }
                            if (elapsedTimeFromCreation <= 3600 * 36) {
                                MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In36Hours);
                            }

                        }

                    }

                }

                // The totals were summed once per copy, so dividing by mCopyCount gives per-pass
                // values. Example: 3 copies of a 10-page document give 30 / 3 = 10. mCopyCount is
                // kept between 1 and 99, so the division never sees zero.
                totalPageCount /= mCopyCount;
                totalSelectionCount /= mCopyCount;

                MyFirebaseAnalytics.StringParameter printedVia = MyFirebaseAnalytics.StringParameter.PrintedVia_PrintPreview;
                // Uses the same bundle mode as setupUi; a missing bundle or key gives the plain
                // print-preview value.
                if ( (getBundle() == null ? "" : getBundle().getString(BUNDLE_KEY_MODE, ""))
                        .equals(PrintMultipleScene.MODE_36_HOURS)) {
                    printedVia = MyFirebaseAnalytics.StringParameter.PrintedVia_PrintPreview36hours;
                }
                MyFirebaseAnalytics.logPrintEvent(mCopyCount, mDocumentFormatAdapter.getItemCount(), totalPageCount, totalSelectionCount, printedVia, mOverlayHandwrite);
            }
        }).start();
    }

    /**
     * Dispatches by widget identity and always returns true, so every tap counts as handled.
     */
    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {
        if (widget == mNetworkPrinterButton){
            final SearchingPrinterDialogBuilder searchingPrinterDialogBuilder = new SearchingPrinterDialogBuilder(getActivity(), R.style.DialogTheme);
            searchingPrinterDialogBuilder.setOnPrinterSelectedListener(new SearchingPrinterDialogBuilder.OnPrinterSelectedListener() {
                @Override
                public void onPrinterSelected(EpsonPrinter epsonPrinter) {
                    // Printing starts first, then the search method is logged.
                    startPrint(epsonPrinter);
                    MyFirebaseAnalytics.logEvent(
                            MyFirebaseAnalytics.Event.Print_PrinterSpecifiedBy,
                            MyFirebaseAnalytics.StringParameterKey.Text,
                            MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_search
                    );
                }
            });
            searchingPrinterDialogBuilder.show();
        }else if (widget ==  mHelpButton){
            Uri uri = Uri.parse("https://docs.example/doc/ja-jp/help_print.html");
            // Opens the help page in whatever app handles ACTION_VIEW for the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mMainActivity.startActivity(intent);
        }else if (widget == mMinusButton){
            // Clamped to at least 1. Example: at 1, minus stays 1.
            mCopyCount = Math.max(1, mCopyCount-1);
            mCopyCountLabel.setText(mCopyCount + "");
            setTotalPageCount();
        }else if (widget == mPlusButton){
            // Clamped to at most 99, the same range as the picker. Example: at 99, plus stays 99.
            mCopyCount = Math.min(99, mCopyCount+1);
            mCopyCountLabel.setText(mCopyCount + "");
            setTotalPageCount();
        }else if(widget == mCopyCountLabel){
            // The picker shows values 1 to 99 without wrapping and starts at the current count.
            // The count changes only when OK is pressed; dismissing the dialog keeps the old
            // value.
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_num_picker, null);
            final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.number_picker);
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(99);
            numberPicker.setValue(mCopyCount);
            numberPicker.setWrapSelectorWheel(false);//値の折り返しをしない設定
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCopyCount = numberPicker.getValue();
                    mCopyCountLabel.setText(mCopyCount + "");
                    setTotalPageCount();
                }
            });
            builder.show();

        }else if(widget == mOverlapHandwriteButton){
            // Turns handwriting off in both the scene and the adapter, then fades the no-overlap
            // button in over the overlap button at the same spot over 150 ms.
            mOverlayHandwrite = false;
            mDocumentFormatAdapter.setOverlayHandwrite(false);
            mNoOverlapHandwriteButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);
        }else if(widget == mNoOverlapHandwriteButton){
            // Turns handwriting back on and hides the no-overlap button in 75 ms, which reveals
            // the overlap button underneath.
            mOverlayHandwrite = true;
            mDocumentFormatAdapter.setOverlayHandwrite(true);
            mNoOverlapHandwriteButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);

        }else if(widget == mQrPrintButton){
            // The listener is set on the activity before the scan starts. The scan runs with
            // request code 2, beep off and orientation unlocked.
            mMainActivity.setOnQrReadListener(new MainActivity.OnQrReadListener() {
                @Override
                public void onQrRead(String data) {
                    // A null printer from the scanned text is ignored, so nothing prints and
                    // nothing is logged.
                    EpsonPrinter epsonPrinter = EpsonPrinter.createPrinter(data);
                    if(epsonPrinter != null){
                        startPrint(epsonPrinter);
                        // The first match wins: a non-empty IP address logs the QR IP value,
                        // otherwise a non-empty MAC address logs the QR serial value. With
                        // neither, the method returns after printing has already started, so
                        // nothing is logged.
                        MyFirebaseAnalytics.StringParameter printerSpecifiedBy = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_NFC_ip_address;
                        if(!epsonPrinter.ipAddress.isEmpty()){
                            printerSpecifiedBy = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_QR_ip_address;
                        }else if(!epsonPrinter.macAddress.isEmpty()){
                            printerSpecifiedBy = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_QR_serial_number;
                        }else{
                            return;
                        }
                        MyFirebaseAnalytics.logEvent(
                                MyFirebaseAnalytics.Event.Print_PrinterSpecifiedBy,
                                MyFirebaseAnalytics.StringParameterKey.Text,
                                printerSpecifiedBy);
                    }
                }
            });
            new IntentIntegrator(getActivity())
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
                    .setRequestCode(2)
                    .setPrompt(mMainActivity.getString(R.string.print_scan_qr_message))
                    .initiateScan();
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Acts only on key-up of the back key. The tab focus is updated unless the previous scene
        // is a DocumentViewScene, and both handwrite buttons zoom out over 75 ms. The event is
        // then still passed to the superclass.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                FvScene lastScene = mMainActivity.getFvSurfaceView().getLastScene();
                if (lastScene != null && !(lastScene instanceof DocumentViewScene)) {
                    mMainActivity.getFloatingWidget().updateTabFabFocus(lastScene.getClass());
                }
                mOverlapHandwriteButton.hide(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(mOverlapHandwriteButton.widthIn(FvWidget.Unit.UNIT_DP)/2, mOverlapHandwriteButton.heightIn(FvWidget.Unit.UNIT_DP)/2), 75);
                // Uses the overlap button's centre as the pivot; both buttons are set to the same
                // 56 dp size in arrangeShelf.
                mNoOverlapHandwriteButton.hide(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(mOverlapHandwriteButton.widthIn(FvWidget.Unit.UNIT_DP)/2, mOverlapHandwriteButton.heightIn(FvWidget.Unit.UNIT_DP)/2), 75);
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onNfcTagDetected(String data) {
        // A tag whose data gives no printer is ignored. A valid one starts printing with the
        // current selection and copy count, and no analytics event records how the printer was
        // specified.
        EpsonPrinter epsonPrinter = EpsonPrinter.createPrinter(data);
        if(epsonPrinter != null){
            startPrint(epsonPrinter);
        }
    }

}
