package com.epson.pocketdocument.scenes;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Pair;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvFrameLayout;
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
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.LinkedList;
import java.util.TreeMap;

public class DocumentViewScene extends FvScene
implements FvWidget.OnTapListener, FvWidget.OnLongPressListener, FvWidget.OnUpListener, FvWidget.OnStylusUpListener,
		   FvWidget.OnScrollVerticalListener, FvMenu.OnMenuTapListener,
		   FvLinkingBookPanelDual.OnLeftPageLongPressListener, FvLinkingBookPanelDual.OnRightPageLongPressListener,
		   FvLinkingBookPanel.OnCurrentPageChangedListener, FvLinkingBookPanelDual.OnCurrentPageChangedListener,
		   FvBook.OnPageTapListener, PinnedDocumentPanel.OnCloseButtonTapListener,
		   FvBook.OnPageLongTapListener,
		   FvBook.OnPageLiftUpFixedListener, NfcDetectionHandler.OnNfcTagDetectedListener
{

	public static final float BRUSH_WIDTH_SUPER_THIN = 0.5f;
	public static final float BRUSH_WIDTH_THIN = 2.0f;
	public static final float BRUSH_WIDTH_THICK = 6.0f;
	public static final float BRUSH_WIDTH_MARKER = 12.0f;
	public static final float BRUSH_WIDTH_ERASER = 20.0f;
	/**
	 * Twice the eraser width: 20.0f * 2 = 40.0f.
	 */
	public static final float BRUSH_WIDTH_POINTER = BRUSH_WIDTH_ERASER * 2;


	private static final int PATCH_BORDER_WIDTH = 10;

	private static final int HANDWRITE_RESOLUTION = 2048;					// 手書きWriteView保存時の画像解像度（最大辺）

	private static int EXPORT_PDF_RESOLUTION = 360;	// PDF出力時の解像度

	private static long PREPARE_HANDWRITE_WAIT = 500;		// 手書きキャンバスを用意するまでの待ち時間(mSec)
	private static long INSERT_DELAY_START_DURATION = 1500;		// 貼り込み時に1500mSecは待ってから表示
	private static long INSERT_PAGE_MIN_DURATION = 2000;			// 貼り込み時の最低待ち時間(mSec)

	private static final float MAX_ZOOM_SCALE = 32.0f;			// 最大ズーム量


	// Menu
	private static final float MENU_MAX_WIDTH_IN_DP = 400.0f;			// メニューラジアルの幅の上限(dp)
	private static final String MENU_RTL = "rtl";
	private static final String MENU_LTR = "ltr";

	private static final String MENU_ADD_POST_IT_Y = "add_post_it_y";
	private static final String MENU_ADD_POST_IT_R = "add_post_it_r";
	private static final String MENU_ADD_POST_IT_G = "add_post_it_g";
	private static final String MENU_ADD_POST_IT_B = "add_post_it_b";
	private static final String MENU_ADD_POST_IT_C = "add_post_it_c";
	private static final String MENU_ADD_POST_IT_M = "add_post_it_m";
	private static final String MENU_ADD_POST_IT_K = "add_post_it_k";
	private static final String MENU_REMOVE_POST_IT_Y = "remove_post_it_y";
	private static final String MENU_REMOVE_POST_IT_R = "remove_post_it_r";
	private static final String MENU_REMOVE_POST_IT_G = "remove_post_it_g";
	private static final String MENU_REMOVE_POST_IT_B = "remove_post_it_b";
	private static final String MENU_REMOVE_POST_IT_C = "remove_post_it_c";
	private static final String MENU_REMOVE_POST_IT_M = "remove_post_it_m";
	private static final String MENU_REMOVE_POST_IT_K = "remove_post_it_k";

	private static final String MENU_INSERT_EXTRA_PAGE = "insert_extra_page";
	private static final String MENU_INSERT_EXTRA_IMAGE_PAGE = "insert_extra_image_page";
	private static final String MENU_REMOVE_EXTRA_PAGE = "remove_extra_page";
	private static final String MENU_LIFT_UP_PAGE = "lift_up_page";
	private static final String MENU_LIFT_DOWN_PAGE = "lift_down_page";
	private static final String MENU_SHARE = "share";
	private static final String MENU_SHARE_SINGLE = "share_single";
	private static final String MENU_SHARE_SINGLE_HANDWRITE = "share_single_handwrite";
	private static final String MENU_SHARE_ALL = "share_all";
	private static final String MENU_SHARE_ALL_HANDWRITE = "share_all_handwrite";
	private static final String MENU_EXPORT = "export";
	private static final String MENU_EXPORT_SINGLE = "export_single";
	private static final String MENU_EXPORT_SINGLE_HANDWRITE = "export_single_handwrite";
	private static final String MENU_EXPORT_ALL = "export_all";
	private static final String MENU_EXPORT_ALL_HANDWRITE = "export_all_handwrite";
	private static final String MENU_FAVORITE = "favorite";
	private static final String MENU_PIN_THIS_DOCUMENT = "pin_this_document";
	private static final String MENU_UNPIN_THIS_DOCUMENT = "unpin_this_document";
	private static final String MENU_PRINT_THIS_PAGE = "print_this_page";
	private static final String MENU_REMOVE_HANDWRITE = "remove_handwrite";
	private static final String MENU_REMOVE_ALL_HANDWRITE = "remove_all_handwrite";
	private static final String MENU_REMOVE_POST_IT = "remove_post_it";
	private static final String MENU_REMOVE_POST_IT_ALL = "remove_post_it_all";

	// 余白のサイズ(ファイル出力時)
	private static int SHARE_EXPORT_LR_MARGIN = 60;
	private static int SHARE_EXPORT_BOTTOM_MARGIN = 20;
	/**
	 * Integer division happens first: 60 / 3 = 20, then 20 * 2 = 40.
	 */
	private static int SHARE_EXPORT_ALL_LEFT_MARGIN = SHARE_EXPORT_LR_MARGIN / 3 * 2;
	/**
	 * 60 * 2 = 120.
	 */
	private static int SHARE_EXPORT_ALL_RIGHT_MARGIN = SHARE_EXPORT_LR_MARGIN * 2;

	private static final String MENU_EXTRA_PAGE_BLANK = "extra_page_blank";
	private static final String MENU_EXTRA_PAGE_NARROW_RULED = "extra_page_narrow_ruled";
	private static final String MENU_EXTRA_PAGE_WIDE_RULED = "extra_page_wide_ruled";
	private static final String MENU_EXTRA_PAGE_GRAPH = "extra_page_graph";
	private static final String MENU_EXTRA_PAGE_CAMERA = "extra_page_camera";
	private static final String MENU_EXTRA_PAGE_SCANNER = "extra_page_scanner";
	private static final String MENU_EXTRA_PAGE_PHOTO = "extra_page_photo";
	private static final String MENU_EXTRA_PAGE_COPIED = "extra_page_copied";
	private static final String MENU_EXTRA_PAGE_ADD_LEFT = "extra_page_add_left";
	private static final String MENU_EXTRA_PAGE_ADD_RIGHT = "extra_page_add_right";

	// メインViewの縦向きサイズとサムネイルの最大高さの比
	private static final float THUMBNAIL_PROPORTION_TO_SCREEN_HEIGHT = 0.2f;

	// サムネイルの位置を下端ラインまで下げる場合のメインViewに対する高さの比率
	private static final float THUMBNAIL_SUNK_PROPORTION_LANDSCAPE = 0.64f;	// 横向き
	private static final float THUMBNAIL_SUNK_PROPORTION_PORTRAIT = 0.77f;	// 縦向き

	// サムネイル上に表示するベースラインの幅
	private static final float THUMBNAIL_PAGE_BASELINE_LIMIT = 0.16f;	// フラグの高さのサムネイルとの比率

	// サムネイルの最大高さ(dp)
	private static final float THUMBNAIL_MAX_HEIGHT_IN_DP = 150.0f;

	private static final float THUMBNAIL_LIFT_UP_MAX_HEIGHT_PROPORTION = 0.90f;	// リフトアップ時のサムネイル最大高さの比率
	private static final float THUMBNAIL_LIFT_UP_ASPECT_RATIO = 0.4f;		// サムネイルの縦横比

	private static final float FAB_SHRINK_THRESHOLD_OF_DOCUMENT_MARGIN_PROPORTION = 0.10f;	// サムネイルを縦に長くする場合にFABsがドキュメント領域内に
																							// 深く入り込む場合にはFABを縮小する(FABsの入り幅の割合)

	private static final float PINNED_BOOK_PANEL_HEIGHT = 40.0f;	// 固定ページのサムネイルの高さ(dp)
	private static final float PINNED_BOOK_PANEL_WIDTH = 80.0f;	// 固定ページのサムネイルの幅(dp)

	private Pair<Float, Float> previousSize;

	protected MainActivity mMainActivity = new MainActivity();

	private GlobalVariables mGlobalVariables = new GlobalVariables();
	protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
	private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);

	private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
	private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    protected final FvBook mThumbnail = new FvBook();
    private final FvFrameLayout mPinnedDocumentsBase = new FvFrameLayout();
    private final FvFrameLayout mPinnedDocumentsScrollDetector = new FvFrameLayout();		// 固定ページサムネイル領域のスクロールを検出するためだけのオブジェクト
    private float mPinnedDocumentTop = 0.0f;
    private final LinkedList<PinnedDocumentPanel> mPinnedDocumentPanels = new LinkedList<PinnedDocumentPanel>();
    private FvMenu mMenuRoot = null;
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
    private final FvImageButton mChangeTargetPageButton = new FvImageButton();
    private boolean mIsExportingPdf = false;
    private boolean pdfExportHasBeenInterruptedByUserRequest = false;

	private Brush mCurrentBrush = Brush.BRUSH_THIN_BLACK;
	private Brush mBrushWhenPageShown = Brush.BRUSH_THIN_BLACK;

	/**
	 * A TreeMap keyed by an enum orders entries by declaration order of the constants.
	 */
	private TreeMap<Brush, Integer> mBrushColors = new TreeMap<Brush, Integer>();	// 各ブラシの色を保持
	private TreeMap<Brush, Float> mBrushWidths = new TreeMap<Brush, Float>();		// 各ブラシの太さを保持

	// 各ブラシのペンボタンを用意
	private final FvImageButton mPenThinBlackButton = new FvImageButton();
	private final FvImageButton mPenThickBlackButton = new FvImageButton();
	private final FvImageButton mPenThinRedButton = new FvImageButton();
	private final FvImageButton mPenThickRedButton = new FvImageButton();
	private final FvImageButton mPenMarkerYellowButton = new FvImageButton();
	private final FvImageButton mPenMarkerMagentaButton = new FvImageButton();
	private final FvImageButton mPenEraserButton = new FvImageButton();
	private final FvImageButton mPenPointerButton = new FvImageButton();
	private final FvImageButton mPenSettingsButton = new FvImageButton();

	private final FvImageButton mCurrentPenButton = new FvImageButton();	// 現在選択されているペンを表す

	private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();

	private boolean mPenFabsExpanded = false;
	private boolean mIsNowHandwriting = false;		// 手書き中ならtrue、リセット済ならfalse

	private boolean mViewModeDualAvailable = false;

	private FvWidget mLastThumbnailSetPanel = null;
	private int mMenuTargetIndex = -1;

	private float mPreviousWidthInFc = 0.0f;
	private float mPreviousHeightInFc = 0.0f;
	private boolean mRequireMoveToTop = false;

	private enum MenuMode
	{
		MENU_MODE_MAIN,
		MENU_MODE_PAGE
	}

	private enum ViewMode
	{
		VIEW_MODE_SINGLE,
		VIEW_MODE_DUAL
	}

	private enum OddPageMode
	{
		ODD_PAGE_AT_LEFT,
		ODD_PAGE_AT_RIGHT
	}

	private MenuMode mMenuMode = MenuMode.MENU_MODE_MAIN;
	private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;
	private OddPageMode mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;

	private float mThumbnailBaseAspectRatio = 1.0f;

	private enum ThumbnailPosition
	{
		NORMAL_THUMBNAIL,
		SUNK_THUMBNAIL,
		LIFT_UP_THUMBNAIL
	};

	private ThumbnailPosition mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
	private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;

	public enum Brush
	{
		BRUSH_THIN_BLACK,
		BRUSH_THICK_BLACK,
		BRUSH_THIN_RED,
		BRUSH_THICK_RED,
		BRUSH_MARKER_YELLOW,
		BRUSH_MARKER_MAGENTA,
		BRUSH_ERASER,
		BRUSH_POINTER
	}

	private boolean mThumbnailLongPressed = false;
	private boolean mPinnedDocumentLongPressed = false;

	private Integer mWriteHandwrittenBitmapCount = 0;			// 手書きベースbmp保存時に、並列処理する件数をカウントする
	private Long mTmpHandwriteBitmapId = 0L;

	// 動作タイミング関連
	private long mLastPageChangedTime = 0;				// 最後にページ数表示を変更した時刻
	private long mResumedTime = 0;						// 直前のresume()の時刻

	// ペダルロングプレス時
	private int mLongPressedPedalKeyCode = 0;			// 長押しになっているKeyCode
	private boolean mLongPressedPedalDone = false;		// 長押し時のコールが終わってたらtrue

	/**
	 * Polls every 100 ms on a background thread until the PDF renderer is available,
	 * mGlobalVariables is non-null and no SmartPanel scan is running. Only then does it show the
	 * panels on the UI thread.
	 */
	private Runnable mShowDocumentWhenWhenConditionReadyRunnable = new Runnable()
    {
        public void run()
        {
    		// The null test must come before the nowOnSmartPanelScan read. Short-circuit
    		// evaluation is what keeps the field access from throwing.
    		while (!mPdfRenderer.isAvailable() || (mGlobalVariables == null) || (mGlobalVariables.nowOnSmartPanelScan))
    		{
    			// PDFレンダリング可能になり、SmartPanelスキャン中でなくなるまで、あるいはinterruptされるまで待機
    			try
    			{
					Thread.sleep(100);
				}
    			catch (final InterruptedException e)
				{
    				// An interrupt ends the wait silently, so nothing is shown or prepared.
    				// Interrupting this thread cancels the pending display.
    				return;
				}
    		}

    		runOnUiThread(new Runnable()
            {
                public void run()
                {
                	showAppropriateMainPanel(true);
                	// The width fit applies only in landscape with dual view available and a
                	// document whose most frequent aspect ratio is above 1.0.
                	if (settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument()) {
                		mMainPanel.fitToContentWidth();
                		// mRequireMoveToTop is a one-shot request. It is cleared once honoured, so
                		// later redisplays keep the scroll position.
                		if (mRequireMoveToTop) {
                			mMainPanel.moveToTop();
                			mRequireMoveToTop = false;
                		}
					}
					// The handwrite canvas is only prepared when stylus mode is on. Otherwise no
					// canvas exists after this runnable.
					if (mSharedPreferences.getStylusModeEnabled()) {
						prepareHandwriteCanvas();
					}
					// Thumbnails and pinned documents appear only after the main panel has been
					// chosen and fitted.
					mThumbnail.showImmediately();
					mPinnedDocumentsBase.showImmediately();
				}
            });
        }
    };
    private Thread mShowDocumentWhenPdfRendererAvailableThread = new Thread();


    private Thread mPenFabsStaggerThread = new Thread();
    private Thread mPdfConvertThread = new Thread();
    private Thread mPrepareHandwriteThread = new Thread();

    /**
     * Saves the handwriting after a 2000 ms wait. An interrupt during the wait skips the save, so
     * interrupting and restarting the thread pushes the save later.
     */
    private Runnable mAutoSaveHandwriteRunnable = new Runnable()
    {
        public void run()
        {
    		try
    		{
    			Thread.sleep(2000);
    		}
    		catch (InterruptedException e)
    		{
    			return ;
    		}

    		// bitmapまで書き出して保存
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                	saveCurrentHandwriteCanvasIfUpdated();
                }
            });
        }
    };

    /**
     * A Java Thread can be started only once, so each new auto-save run needs a new Thread around
     * this runnable.
     */
    private Thread mAutoSaveHandwriteThread = new Thread(mAutoSaveHandwriteRunnable);

    private Thread mPedalLongPressThread = new Thread();	// ペダルロングプレスが繰り返す間用

	protected FvDocumentFormat mDocument = null;

    private FvHandWriteCanvas mHandwriteCanvas = null;	// single-page mode
    private Pair<FvHandWriteCanvas, FvHandWriteCanvas> mDualHandwriteCanvas = new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(null, null);	// dual-page mode

	private AlertDialog mToBeClosedDialog = null;	// Alert表示しているときリサイクル時にそれも一度外す、戻ってきたときに自動再表示するために

	public DocumentViewScene()
	{
		setBackGroundColor(Color.BLACK);
	}

	/**
	 * Rebuilds both maps from the stored brush config. Clearing first drops brushes no longer in
	 * the config. Each entry must be Pair<Brush, Pair<Integer, Float>>; any other shape fails the
	 * casts with ClassCastException. If a brush appears twice, the later entry wins.
	 */
	private void initBrushMaps() {
		mBrushColors.clear();
		mBrushWidths.clear();
		for (Pair brushPair : mSharedPreferences.getBrushConfig()) {
			Brush brush = (Brush) brushPair.first;
			int colorInt = (Integer) ((Pair) brushPair.second).first;
			float width = (Float) ((Pair) brushPair.second).second;
			mBrushColors.put(brush, colorInt);
			mBrushWidths.put(brush, width);
		}
	}

	public FvDocumentFormat getDocumentFormat()
	{
		return mDocument;
	}

	/**
	 * A square view is not portrait here, because the test is strictly width < height.
	 */
	private boolean isPortrait() {
		return widthIn(FvWidget.Unit.UNIT_FC) < heightIn(FvWidget.Unit.UNIT_FC);
    }

    /**
     * Landscape settings need both a non-portrait view and dual view being available.
     */
    private boolean settingsForLandscapeShouldBeApplied() {
    	return (!isPortrait() && mViewModeDualAvailable);
    }

	/**
	 * With no document loaded this is false.
	 */
	private boolean portraitDominatesInCurrentDocument() {
		if (null == mDocument) {
			return false;
		}

		// Only a ratio strictly above 1.0 counts. Exactly 1.0 gives false.
		if (mDocument.getMostFrequentAspectRatio() > 1.0f) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the stored brush name back to a Brush and updates the current-pen button image to
	 * match. A stored name that matches no constant leaves mCurrentBrush unchanged.
	 */
	private void restoreUbiquitousBrush() {
		Resources resources = mMainActivity.getResources();

		String ubiquitous = mSharedPreferences.getUbiquitousBrush();

		if (ubiquitous.equals(Brush.BRUSH_THIN_BLACK.name()))
		{
			mCurrentBrush = Brush.BRUSH_THIN_BLACK;
		}
		else if (ubiquitous.equals(Brush.BRUSH_THICK_BLACK.name()))
		{
			mCurrentBrush = Brush.BRUSH_THICK_BLACK;
		}
		else if (ubiquitous.equals(Brush.BRUSH_THIN_RED.name()))
		{
			mCurrentBrush = Brush.BRUSH_THIN_RED;
		}
		else if (ubiquitous.equals(Brush.BRUSH_THICK_RED.name()))
		{
			mCurrentBrush = Brush.BRUSH_THICK_RED;
		}
		else if (ubiquitous.equals(Brush.BRUSH_MARKER_YELLOW.name()))
		{
			mCurrentBrush = Brush.BRUSH_MARKER_YELLOW;
		}
		else if (ubiquitous.equals(Brush.BRUSH_MARKER_MAGENTA.name()))
		{
			mCurrentBrush = Brush.BRUSH_MARKER_MAGENTA;
		}
		else if (ubiquitous.equals(Brush.BRUSH_ERASER.name()))
		{
			mCurrentBrush = Brush.BRUSH_ERASER;
		}
		else if (ubiquitous.equals(Brush.BRUSH_POINTER.name()))
		{
			// The pointer is restored only while the laser pointer is enabled.
			if (mSharedPreferences.getLaserPointerEnabled()) {
				mCurrentBrush = Brush.BRUSH_POINTER;
			}
			else
			{
				mCurrentBrush = Brush.BRUSH_THIN_BLACK;
				// Writing the fallback back to preferences means the next restore no longer finds
				// a pointer that cannot be used.
				mSharedPreferences.setUbiquitousBrush(mCurrentBrush.name());	// レーザーポインタは有効でないので黒細ペンに書き換え
			}
		}

		if (mCurrentBrush == Brush.BRUSH_ERASER)
		{
			// Eraser and pointer use fixed drawables, while the other brushes get a bitmap drawn
			// from their colour and width.
			mCurrentPenButton.setImageFromResource(resources, R.drawable.fab_pen_eraser);
		}
		else if (mCurrentBrush == Brush.BRUSH_POINTER)
		{
			// Which pointer drawable is used depends on the CUD laser pointer preference.
			mCurrentPenButton.setImageFromResource(resources, (mSharedPreferences.getCudLaserPointerSelected() ? R.drawable.fab_pen_laser_pointer
					                                                                                           : R.drawable.fab_pen_laser_pointer2));
		}
		else
		{
			// Needs initBrushMaps to have loaded an entry for mCurrentBrush. A missing colour or
			// width unboxes null and throws.
			mCurrentPenButton.setImageFromBitmap(
					createPenSelectDialogFabBitmap(mBrushColors.get(mCurrentBrush), mBrushWidths.get(mCurrentBrush),
							(mBrushColors.get(mCurrentBrush) & 0xFF000000) != 0xFF000000, false));	// 色が不透明でない場合にtrue
		}

		// The fixed pen FABs are refreshed only when that preference is on, so they stay in line
		// with the restored brush.
		if (mSharedPreferences.getFixedPenSelectionFabEnabled())
		{
			updateFixedPenFabs(mCurrentBrush);
		}
	}

}
