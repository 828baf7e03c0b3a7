/*
 * Shows one document full screen, either as a single-page panel or as a two-page spread panel,
 * with a thumbnail book along the bottom and a column of pinned-document panels at the side.
 * onResumeFirst takes the current document from the shared global state and builds the widgets.
 * onResume picks single or dual view and the thumbnail position, and a background thread waits for
 * the PDF renderer before it reveals the panels. Handwriting is drawn on canvases laid over the
 * visible pages; strokes are autosaved after a pause and written on worker threads counted in a
 * shared counter, which finish and PDF export wait on. Long presses open radial menus whose item
 * names onMenuTap dispatches to edit sticky notes, page lifts, inserted pages and handwriting, or
 * to share and export.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.core.content.FileProvider;
import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvLog;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvMotionEventDetector;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.imagesource.FvResourceSource;
import com.epson.flipview.texture.FvTexturePool;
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
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.RecentlyUsed;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.document.PostIt;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.utilities.BookSetUpper;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.utilities.MenuIconCreator;
import com.epson.pocketdocument.utilities.PdfExporter;
import com.epson.pocketdocument.widgets.MyFloatingWidget;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

	/**
	 * Preset stroke widths for brushes. The four smaller values match the width presets in the pen
	 * settings dialog (0.5, 2, 6 and 12). The eraser value 20 and the pointer value 40 are the
	 * widths that setBrush applies as literals.
	 */
	public static final float BRUSH_WIDTH_SUPER_THIN = 0.5f;
	public static final float BRUSH_WIDTH_THIN = 2.0f;
	public static final float BRUSH_WIDTH_THICK = 6.0f;
	public static final float BRUSH_WIDTH_MARKER = 12.0f;
	public static final float BRUSH_WIDTH_ERASER = 20.0f;
	public static final float BRUSH_WIDTH_POINTER = BRUSH_WIDTH_ERASER * 2;


	/**
	 * Has the same value, 10, as the stroke that setupPatch and highlightPatch draw around the
	 * selected color patch in the pen settings dialog.
	 */
	private static final int PATCH_BORDER_WIDTH = 10;

	/**
	 * prepareHandwriteCanvasSingle and prepareHandwriteCanvasDual pass 2048 directly when a page
	 * has no saved handwriting bitmap yet.
	 */
	private static final int HANDWRITE_RESOLUTION = 2048;					// 手書きWriteView保存時の画像解像度（最大辺）

	/**
	 * Used only by the whole-document share and export paths in concatPageToExport; single-page
	 * export does not take a resolution.
	 */
	private static int EXPORT_PDF_RESOLUTION = 360;	// PDF出力時の解像度

	private static long PREPARE_HANDWRITE_WAIT = 500;		// 手書きキャンバスを用意するまでの待ち時間(mSec)
	/**
	 * addImagePages waits this long only when more than one image is inserted, so a single photo
	 * appears without the delay.
	 */
	private static long INSERT_DELAY_START_DURATION = 1500;		// 貼り込み時に1500mSecは待ってから表示
	/**
	 * addImagePages measures from its own start and sleeps for whatever is left of this minimum.
	 * For example, if insertion took 700 ms it sleeps another 1300 ms before hiding the progress
	 * overlay, so the overlay does not flash.
	 */
	private static long INSERT_PAGE_MIN_DURATION = 2000;			// 貼り込み時の最低待ち時間(mSec)

	/**
	 * Has the same value as the literal that setupPanelAndThumbnail passes to setMaxZoomScale on
	 * the main panel.
	 */
	private static final float MAX_ZOOM_SCALE = 32.0f;			// 最大ズーム量


	// Menu
	private static final float MENU_MAX_WIDTH_IN_DP = 400.0f;			// メニューラジアルの幅の上限(dp)
	/**
	 * Menu item tags. showMenu, showPageMenu and onMenuTap compare against string literals with
	 * the same text, so renaming a tag here also means changing those literals.
	 */
	private static final String MENU_RTL = "rtl";
	private static final String MENU_LTR = "ltr";

	/**
	 * The one-letter suffixes choose the sticky note color in onMenuTap: r red, g green, b blue, c
	 * cyan, m magenta, y yellow, k black.
	 */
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

	/**
	 * Tags for the page and document actions of the long-press menus. share and export open
	 * submenus, and the remaining tags are leaf actions that close the menu.
	 */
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
	/**
	 * The bottom margin and left/right margin handed to MenuIconCreator for the submenu icons of
	 * insert, share and export.
	 */
	private static int SHARE_EXPORT_BOTTOM_MARGIN = 20;
	/**
	 * Integer division runs first: 60 / 3 = 20, then 20 × 2 = 40. Together with 120 on the right
	 * this gives the wider whole-document icons an asymmetric label area.
	 */
	private static int SHARE_EXPORT_ALL_LEFT_MARGIN = SHARE_EXPORT_LR_MARGIN / 3 * 2;
	private static int SHARE_EXPORT_ALL_RIGHT_MARGIN = SHARE_EXPORT_LR_MARGIN * 2;

	/**
	 * Second-level choices of the insert submenus. Once the left or right placement is tapped,
	 * onMenuTap finds which of these was chosen in the chain of tapped names.
	 */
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
	/**
	 * calcSunkProportion interpolates between these two proportions according to the thumbnail
	 * base aspect ratio.
	 */
	private static final float THUMBNAIL_SUNK_PROPORTION_PORTRAIT = 0.77f;	// 縦向き

	// サムネイル上に表示するベースラインの幅
	private static final float THUMBNAIL_PAGE_BASELINE_LIMIT = 0.16f;	// フラグの高さのサムネイルとの比率

	// サムネイルの最大高さ(dp)
	private static final float THUMBNAIL_MAX_HEIGHT_IN_DP = 150.0f;

	/**
	 * In arrangePanelAndThumbnail the lifted thumbnail height is min(0.4 × scene width, 0.9 ×
	 * scene height). For example, 1280 × 800 dp gives min(512, 720) = 512 dp.
	 */
	private static final float THUMBNAIL_LIFT_UP_MAX_HEIGHT_PROPORTION = 0.90f;	// リフトアップ時のサムネイル最大高さの比率
	private static final float THUMBNAIL_LIFT_UP_ASPECT_RATIO = 0.4f;		// サムネイルの縦横比

	private static final float FAB_SHRINK_THRESHOLD_OF_DOCUMENT_MARGIN_PROPORTION = 0.10f;	// サムネイルを縦に長くする場合にFABsがドキュメント領域内に
																							// 深く入り込む場合にはFABを縮小する(FABsの入り幅の割合)

	private static final float PINNED_BOOK_PANEL_HEIGHT = 40.0f;	// 固定ページのサムネイルの高さ(dp)
	/**
	 * The layout code uses PINNED_DOCUMENT_ROW_HEIGHT, PINNED_DOCUMENT_WIDTH and literal 40/80
	 * values, which are the same sizes.
	 */
	private static final float PINNED_BOOK_PANEL_WIDTH = 80.0f;	// 固定ページのサムネイルの幅(dp)

	/**
	 * The last dp size seen by setViewMode. When the scene reports the same size again, the view
	 * mode is not recomputed. It is null until the first call.
	 */
	private Pair<Float, Float> previousSize;

	/**
	 * onResumeFirst reassigns this to the hosting activity, and with it the global variables,
	 * preferences and file helper below, before the document is opened.
	 */
	protected MainActivity mMainActivity = new MainActivity();

	private GlobalVariables mGlobalVariables = new GlobalVariables();
	protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
	private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);

	/**
	 * Single-page view. Both panels take mThumbnail as their reference book, so one page index
	 * links the visible page, the spread and the thumbnail.
	 */
	private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
	/**
	 * Two-page spread view. It is used only when setViewMode chooses dual mode.
	 */
	private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    /**
     * Strip of page thumbnails along the bottom. Its spread index is what gets saved as the last
     * viewed page.
     */
    protected final FvBook mThumbnail = new FvBook();
    /**
     * Full-scene frame that holds the pinned panels. It stays transparent and lets touches through
     * until the close buttons are opened.
     */
    private final FvFrameLayout mPinnedDocumentsBase = new FvFrameLayout();
    private final FvFrameLayout mPinnedDocumentsScrollDetector = new FvFrameLayout();		// 固定ページサムネイル領域のスクロールを検出するためだけのオブジェクト
    /**
     * Scroll offset in dp of the first pinned row. It is zero or negative and is clamped so the
     * last row does not rise above the bottom of the locatable area.
     */
    private float mPinnedDocumentTop = 0.0f;
    /**
     * Pinned panels in the same order as mGlobalVariables.pinnedDocuments. Most code that changes
     * the list synchronizes on the list itself.
     */
    private final LinkedList<PinnedDocumentPanel> mPinnedDocumentPanels = new LinkedList<PinnedDocumentPanel>();
    /**
     * The radial menu that is open, or null. The back key contracts it, and leaf actions and
     * cancel listeners clear the field.
     */
    private FvMenu mMenuRoot = null;
    /**
     * Floating buttons placed by arrangeFabs. Several pairs share one spot: lift up/down,
     * normal/sunk, single/dual, odd left/right, and pen/pen-selected. Which button of a pair is
     * showing tells the current state, and tapping it switches that state.
     */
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
    /**
     * True while a share or export job runs; the back key then asks the job to stop instead of
     * closing the scene.
     */
    private boolean mIsExportingPdf = false;
    /**
     * Set by the back key while exporting. The export job reads it at the end to show a canceled
     * message instead of the result, then clears it.
     */
    private boolean pdfExportHasBeenInterruptedByUserRequest = false;

	/**
	 * The brush applied to every handwrite canvas. Its enum name is saved as the ubiquitous brush
	 * preference.
	 */
	private Brush mCurrentBrush = Brush.BRUSH_THIN_BLACK;
	/**
	 * The brush in effect when the current page was shown. It is logged when handwriting on that
	 * page is saved.
	 */
	private Brush mBrushWhenPageShown = Brush.BRUSH_THIN_BLACK;

	/**
	 * Filled by initBrushMaps from saved preferences. The pen settings dialog edits copies and
	 * swaps them in only on OK.
	 */
	private TreeMap<Brush, Integer> mBrushColors = new TreeMap<Brush, Integer>();	// 各ブラシの色を保持
	private TreeMap<Brush, Float> mBrushWidths = new TreeMap<Brush, Float>();		// 各ブラシの太さを保持

	// 各ブラシのペンボタンを用意
	private final FvImageButton mPenThinBlackButton = new FvImageButton();
	/**
	 * One on-screen button per brush preset. In fixed mode they sit in rows at the bottom;
	 * otherwise they fan out from the current-pen button.
	 */
	private final FvImageButton mPenThickBlackButton = new FvImageButton();
	private final FvImageButton mPenThinRedButton = new FvImageButton();
	private final FvImageButton mPenThickRedButton = new FvImageButton();
	private final FvImageButton mPenMarkerYellowButton = new FvImageButton();
	private final FvImageButton mPenMarkerMagentaButton = new FvImageButton();
	private final FvImageButton mPenEraserButton = new FvImageButton();
	private final FvImageButton mPenPointerButton = new FvImageButton();
	private final FvImageButton mPenSettingsButton = new FvImageButton();

	/**
	 * In fixed mode it is neither placed by arrangeFabs nor shown by showPenFabIfNeeded, which
	 * show the preset row instead.
	 */
	private final FvImageButton mCurrentPenButton = new FvImageButton();	// 現在選択されているペンを表す

	/**
	 * Shared renderer instance. The delayed show waits until it reports it is available.
	 */
	private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();

	/**
	 * True while the preset buttons are out, either fanned out or shown in the fixed bottom rows.
	 * The current-pen button toggles on this flag.
	 */
	private boolean mPenFabsExpanded = false;
	private boolean mIsNowHandwriting = false;		// 手書き中ならtrue、リセット済ならfalse

	/**
	 * Computed by setViewMode from the scene shape. It gates dual view, the dual FABs and the
	 * landscape-specific document settings.
	 */
	private boolean mViewModeDualAvailable = false;

	/**
	 * The panel that showAppropriateMainPanel last set up. Clearing it to null, as onPause does,
	 * forces a fresh setup on the next show.
	 */
	private FvWidget mLastThumbnailSetPanel = null;
	/**
	 * Page index the open menu acts on. It is set before every showMenu or showPageMenu call and
	 * read by the menu actions.
	 */
	private int mMenuTargetIndex = -1;

	/**
	 * Scene size in fc at the last geometry change. onGeometryChanged compares against it to tell
	 * a real resize from a repeated callback.
	 */
	private float mPreviousWidthInFc = 0.0f;
	private float mPreviousHeightInFc = 0.0f;
	/**
	 * Requests that a width-fitted document be scrolled to its top on the next show. It is set on
	 * first resume and after a resize.
	 */
	private boolean mRequireMoveToTop = false;

	/**
	 * MAIN comes from showMenu and PAGE from showPageMenu after a thumbnail long tap. In PAGE mode
	 * the share and export submenus leave out the whole-document items.
	 */
	private enum MenuMode
	{
		MENU_MODE_MAIN,
		MENU_MODE_PAGE
	}

	/**
	 * Single shows mMainPanel and dual shows mDualPanel.
	 */
	private enum ViewMode
	{
		VIEW_MODE_SINGLE,
		VIEW_MODE_DUAL
	}

	/**
	 * Side on which the first page sits in dual view. It is read from and saved to the document.
	 */
	private enum OddPageMode
	{
		ODD_PAGE_AT_LEFT,
		ODD_PAGE_AT_RIGHT
	}

	private MenuMode mMenuMode = MenuMode.MENU_MODE_MAIN;
	private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;
	private OddPageMode mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;

	/**
	 * Input to calcSunkProportion. At its initial 1.0 the sunk proportion comes out at about
	 * 0.694.
	 */
	private float mThumbnailBaseAspectRatio = 1.0f;

	/**
	 * NORMAL sits fully at the bottom. SUNK is pushed partly past the bottom edge by
	 * calcSunkProportion of its height. LIFT_UP is enlarged and centred vertically.
	 */
	private enum ThumbnailPosition
	{
		NORMAL_THUMBNAIL,
		SUNK_THUMBNAIL,
		LIFT_UP_THUMBNAIL
	};

	/**
	 * The position before the current one. restoreThumbnail returns a lifted thumbnail to it, and
	 * arrangePanelAndThumbnail uses it for the panel height while lifted.
	 */
	private ThumbnailPosition mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
	private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;

	/**
	 * The names are stored in preferences through name() and parsed back in
	 * restoreUbiquitousBrush. As TreeMap keys, brushes sort by declaration order.
	 */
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

	/**
	 * Set by a long press on the thumbnail and cleared on finger up. While it is set, vertical
	 * swipe ends and flings do not lift or restore the thumbnail.
	 */
	private boolean mThumbnailLongPressed = false;
	/**
	 * True while the pinned panels show their close buttons and the pinned base absorbs touches.
	 */
	private boolean mPinnedDocumentLongPressed = false;

	private Integer mWriteHandwrittenBitmapCount = 0;			// 手書きベースbmp保存時に、並列処理する件数をカウントする
	/**
	 * Incremented under mHandwriteBitmapLock for each background write, so each write gets its own
	 * temporary file name.
	 */
	private Long mTmpHandwriteBitmapId = 0L;
	private final Object mHandwriteBitmapLock = new Object();	// guards the two counters above

	// 動作タイミング関連
	private long mLastPageChangedTime = 0;				// 最後にページ数表示を変更した時刻
	/**
	 * onGeometryChanged uses it to sink the thumbnail through FabDirector when the size changes
	 * within 500 ms of resuming.
	 */
	private long mResumedTime = 0;						// 直前のresume()の時刻

	// ペダルロングプレス時
	private int mLongPressedPedalKeyCode = 0;			// 長押しになっているKeyCode
	private boolean mLongPressedPedalDone = false;		// 長押し時のコールが終わってたらtrue

	/**
	 * Polls every 100 ms until the renderer is available, the global state exists and no scan is
	 * in progress. It then shows the panel for the current view mode on the UI thread and reveals
	 * the thumbnail and the pinned column. If interrupted by onPause, it returns without showing
	 * anything.
	 */
	private Runnable mShowDocumentWhenWhenConditionReadyRunnable = new Runnable()
    {
        public void run()
        {
    		while (!mPdfRenderer.isAvailable() || (mGlobalVariables == null) || (mGlobalVariables.nowOnSmartPanelScan))
    		{
    			// PDFレンダリング可能になり、SmartPanelスキャン中でなくなるまで、あるいはinterruptされるまで待機
    			try
    			{
					Thread.sleep(100);
				}
    			catch (final InterruptedException e)
				{
    				return;
				}
    		}

    		// Widgets are touched only on the UI thread, so the show is posted there from the
    		// waiting thread.
    		runOnUiThread(new Runnable()
            {
                public void run()
                {
                	// Switches instantly, without a fade, because the panels have been hidden
                	// until now.
                	showAppropriateMainPanel(true);
                	// In landscape with dual view possible, a mostly-portrait document is fitted
                	// to width. On the first show after resume or a resize it is also scrolled to
                	// the top, and the flag is cleared so later shows keep the user's scroll.
                	if (settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument()) {
                		mMainPanel.fitToContentWidth();
                		if (mRequireMoveToTop) {
                			mMainPanel.moveToTop();
                			mRequireMoveToTop = false;
                		}
					}
					// Stylus mode keeps a canvas ready at all times, so one is prepared as soon as
					// the page is visible.
					if (mSharedPreferences.getStylusModeEnabled()) {
						prepareHandwriteCanvas();
					}
					mThumbnail.showImmediately();
					mPinnedDocumentsBase.showImmediately();
				}
            });
        }
    };
    /**
     * Each worker-thread field starts as an unstarted Thread, so interrupt() can be called on it
     * before the first real run.
     */
    private Thread mShowDocumentWhenPdfRendererAvailableThread = new Thread();


    /**
     * Animates the pen preset buttons in or out one at a time. A new expand or collapse interrupts
     * the running one.
     */
    private Thread mPenFabsStaggerThread = new Thread();
    /**
     * Runs share and export conversions. A new request interrupts the previous thread before
     * starting its own.
     */
    private Thread mPdfConvertThread = new Thread();
    /**
     * Prepares canvases 500 ms after a page or mode change. It is restarted on each change so only
     * the last one runs.
     */
    private Thread mPrepareHandwriteThread = new Thread();

    /**
     * Autosave debounce. Touch-down interrupts the running thread and touch-up starts a new one,
     * so a save happens 2 s after the last stroke ends. For example, lifting at 0 s, touching
     * again at 1.5 s and lifting at 3 s saves at about 5 s.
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
    			// Interrupted by a new stroke or by an explicit save, so this pending autosave is
    			// dropped.
    			return ;
    		}

    		// bitmapまで書き出して保存
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                	// Runs on the UI thread because it reads the canvases and panels.
                	saveCurrentHandwriteCanvasIfUpdated();
                }
            });
        }
    };

    /**
     * Replaced with a new Thread on every touch-up; older threads are only interrupted.
     */
    private Thread mAutoSaveHandwriteThread = new Thread(mAutoSaveHandwriteRunnable);

    private Thread mPedalLongPressThread = new Thread();	// ペダルロングプレスが繰り返す間用

	/**
	 * The document this scene shows. It is reloaded by refreshDocument and shared with the global
	 * state.
	 */
	protected FvDocumentFormat mDocument = null;

    /**
     * Set by prepareHandwriteCanvasSingle and set to null on page change and on pause.
     */
    private FvHandWriteCanvas mHandwriteCanvas = null;	// single-page mode
    /**
     * Left and right canvases of the spread. Either side may be null when the page is missing or
     * not backed by the document.
     */
    private Pair<FvHandWriteCanvas, FvHandWriteCanvas> mDualHandwriteCanvas = new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(null, null);	// dual-page mode

	private AlertDialog mToBeClosedDialog = null;	// Alert表示しているときリサイクル時にそれも一度外す、戻ってきたときに自動再表示するために

    // constants
    private final static long BOOK_TRANSITION_ANIMATION_DURATION = 75; // milliseconds

    /**
     * Fade durations used by showAppropriateMainPanel when switching between the single and dual
     * panels without the instant flag.
     */
    private final static long PANEL_TRANSITION_ANIMATION_DURATION = 150; // milliseconds

    /**
     * The normal thumbnail height is min(0.2 × scene height, 150 dp). For example, 800 dp gives
     * 150 and 600 dp gives 120.
     */
    private static final float THUMBNAIL_HEIGHT_RATIO = 0.2f;

    private static final float MAX_THUMBNAIL_HEIGHT = 150.0f;

    /**
     * Height of one pinned row. Scroll clamping and layout step by this amount per pinned panel.
     */
    private static final float PINNED_DOCUMENT_ROW_HEIGHT = 40.0f;

    private static final float PINNED_DOCUMENT_WIDTH = 80.0f;

	/**
	 * Only sets the background here; everything else waits for onResumeFirst, which has the
	 * activity.
	 */
	public DocumentViewScene()
	{
		setBackGroundColor(Color.BLACK);
	}

	/**
	 * Rebuilds both brush maps from the saved config, where each entry pairs a brush with a
	 * (color, width) pair. Clearing first means a repeated resume does not keep stale values.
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

	/**
	 * Returns the document currently shown, which may be replaced by refreshDocument.
	 */
	public FvDocumentFormat getDocumentFormat()
	{
		return mDocument;
	}

	/**
	 * Compares the scene's own size, so a square scene counts as landscape.
	 */
	private boolean isPortrait() {
		return widthIn(FvWidget.Unit.UNIT_FC) < heightIn(FvWidget.Unit.UNIT_FC);
    }

    /**
     * Landscape-specific document settings apply only when the scene is landscape and dual view is
     * possible.
     */
    private boolean settingsForLandscapeShouldBeApplied() {
    	return (!isPortrait() && mViewModeDualAvailable);
    }

	/**
	 * A most-frequent page aspect ratio above 1 counts as portrait-dominated. With no document it
	 * returns false.
	 */
	private boolean portraitDominatesInCurrentDocument() {
		if (null == mDocument) {
			return false;
		}

		if (mDocument.getMostFrequentAspectRatio() > 1.0f) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the saved brush name back to an enum by comparing it with each name; an unknown name
	 * leaves mCurrentBrush as it was. The pointer is accepted only while the laser pointer is
	 * enabled. The current-pen icon is then redrawn: the eraser and pointer use fixed drawables,
	 * and color brushes use a generated bitmap.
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
			// A saved pointer brush is kept only if the laser pointer feature is still enabled.
			if (mSharedPreferences.getLaserPointerEnabled()) {
				mCurrentBrush = Brush.BRUSH_POINTER;
			}
			else
			{
				mCurrentBrush = Brush.BRUSH_THIN_BLACK;
				mSharedPreferences.setUbiquitousBrush(mCurrentBrush.name());	// レーザーポインタは有効でないので黒細ペンに書き換え
			}
		}

		if (mCurrentBrush == Brush.BRUSH_ERASER)
		{
			mCurrentPenButton.setImageFromResource(resources, R.drawable.fab_pen_eraser);
		}
		else if (mCurrentBrush == Brush.BRUSH_POINTER)
		{
			// The pointer preference picks one of two pointer drawables, the same choice setupFabs
			// and setBrush make.
			mCurrentPenButton.setImageFromResource(resources, (mSharedPreferences.getCudLaserPointerSelected() ? R.drawable.fab_pen_laser_pointer
					                                                                                           : R.drawable.fab_pen_laser_pointer2));
		}
		else
		{
			// The third argument treats any color whose alpha is not ff as a marker. The final
			// false matches the other on-screen pen buttons; the dialog variant passes true.
			mCurrentPenButton.setImageFromBitmap(
					createPenSelectDialogFabBitmap(mBrushColors.get(mCurrentBrush), mBrushWidths.get(mCurrentBrush),
							(mBrushColors.get(mCurrentBrush) & 0xFF000000) != 0xFF000000, false));	// 色が不透明でない場合にtrue
		}

		// In fixed mode all presets are visible, so the chosen one is highlighted there as well.
		if (mSharedPreferences.getFixedPenSelectionFabEnabled())
		{
			updateFixedPenFabs(mCurrentBrush);
		}
	}

    /**
     * Runs once when the scene first resumes. It adopts the hosting activity's shared state,
     * restores pinned documents, stamps and saves the current document, records it as recently
     * used and builds the UI. It returns early, building nothing, when not hosted by MainActivity.
     */
    @Override
    public void onResumeFirst() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        } else {
            if (!(activity instanceof MainActivity)) {
                return;
            }
        }
        // The first show after entering should scroll a width-fitted document to its top.
        mRequireMoveToTop = true;

        // From here on these fields point at the activity's shared instances instead of the ones
        // created with the scene.
        mMainActivity = (MainActivity) activity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();
        mLocalFiles = new LocalFiles(mMainActivity);

        // Must run before setupUi, whose pen bitmaps read colors and widths from these maps.
        initBrushMaps();

        // Restore the pinned documents from the stored id list if not done yet
        if (!mMainActivity.isGotPinnedDocumentIdList()) {
            long[] pinnedDocumentIdList = mSharedPreferences.getPinnedDocumentIdList();
            List<FvDocumentFormat> documentList = mLocalFiles.getDocumentList();
            // Indexing by id keeps the rebuild linear. Ids whose document no longer exists are
            // dropped, and the pinned order follows the stored id list.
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

        // With no current document there is nothing to show, so the scene finishes; setupUi below
        // is still called.
        if (mGlobalVariables.currentDocument == null) {
            finish();
        } else {
            mDocument = mGlobalVariables.currentDocument;

            // Tags the document with data format version 0.5 before it is rewritten.
            mDocument.setDataFormatVersion("0.5");

            // The last access time is stored in seconds, not milliseconds.
            long currentTime = System.currentTimeMillis() / 1000L;
            mDocument.setLastAccessTime(currentTime);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());

            // For a document in thumbnail mode, asks the server for its document list, stores the
            // server time stamp of this document (ids are compared as decimal strings) and queues
            // its download. A failed request only shows an alert.
            if (mDocument.isInThumbnailMode()) {
                DocumentServerConnection connection = new DocumentServerConnection();
                connection.setOnDocumentListReceiveListener(
                        new DocumentServerConnection.OnDocumentListReceiveListener() {
                            @Override
                            public void onDocumentListReceiveSuccess(List<DocumentServerConnection.DocumentIdSizeDate> documentList) {
                                for(DocumentServerConnection.DocumentIdSizeDate d:documentList) {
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

            // Recently-used entries are keyed by the decimal id with a millisecond time stamp and
            // saved straight away.
            RecentlyUsed recentlyUsed = RecentlyUsed.getInstance(mMainActivity);
            recentlyUsed.putDocument("" + mDocument.getDocumentId(), System.currentTimeMillis());
            recentlyUsed.save();
        }

        setupUi();
    }

    /**
     * Starts a new waiter each time and keeps only the latest in the field, which onPause
     * interrupts.
     */
    private void showDocumentLater() {
        mShowDocumentWhenPdfRendererAvailableThread =
                new Thread(mShowDocumentWhenWhenConditionReadyRunnable);
        mShowDocumentWhenPdfRendererAvailableThread.start();
    }

    /**
     * Re-applies the settings that can change between visits: screen-on flag, palm rejection,
     * brush, view mode, FABs, pinned column, NFC handle and odd-page side. It then starts the
     * delayed show, and a worker thread waits for layout before choosing the thumbnail position.
     */
    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);

        // Keep-screen-on is set or cleared on every resume, so a changed preference takes effect
        // on the next visit.
        if(mSharedPreferences.getKeepScreenOnEnabled()) {
            mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Start of the 500 ms window in which onGeometryChanged sinks the thumbnail through
        // FabDirector.
        mResumedTime = SystemClock.elapsedRealtime();

        FvMotionEventDetector.setPalmRejectionEnabled(
                mSharedPreferences.getPalmRejectionEnabled(),
                mSharedPreferences.getPalmRejectionThreshold()
        );

        // A new visit starts the stay-on-page timer that onPause and page changes log from.
        mLastPageChangedTime = SystemClock.elapsedRealtime();

        // setup thumbnail
        restoreUbiquitousBrush();
        // Must come before arrangeFabs, which reads mViewMode to size the buttons.
        setViewMode();

        // setup fab
        arrangeFabs();
        // Outside fixed mode the preset buttons start collapsed on every resume.
        if (!mSharedPreferences.getFixedPenSelectionFabEnabled()) {
            collapsePenFabsNow();
        }

        // Publishes this scene's document and right-hand spread index so other scenes read the
        // same values.
        mGlobalVariables.currentDocument = mDocument;
        mGlobalVariables.currentPageIndex = mThumbnail.getPageSpreadIndexRight();

        // The pinned column scrolls back to the top on every resume.
        mPinnedDocumentTop = 0.0f;

        setupPinnedDocumentPanel();
        arrangePinnedBooks();

        NfcDetectionHandler nfcDetectionHandler =
                ManhattanApplication.getInstance().nfcDetectionHandler;
        if (nfcDetectionHandler == null) {
            // The local is read again after initialisation, so acquireHandle below also runs for
            // a handler created in this call.
            ManhattanApplication.getInstance().initNfcDetectionHandler();
            nfcDetectionHandler = ManhattanApplication.getInstance().nfcDetectionHandler;
        }
        // The handle is acquired only once a handler exists, so a tag read goes to
        // onNfcTagDetected while this scene is resumed.
        if (nfcDetectionHandler != null) {
            nfcDetectionHandler.acquireHandle(this, mMainActivity);
        }

        // The dual panel's first-page side follows the document's saved odd-page setting.
        if (mDocument.getOddPageAt() == FvDocumentFormat.OddPageAt.Left) {
            mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;
            mDualPanel.setFirstPageOnTheLeft();
        } else {
            mOddPageMode = OddPageMode.ODD_PAGE_AT_RIGHT;
            mDualPanel.setFirstPageOnTheRight();
        }

        showDocumentLater();

        // Queued before layout is known; the worker below positions the thumbnail again once the
        // scene has a size.
        arrangePanelAndThumbnail(false);
        showHideDualPageFabsIfNeeded();

        if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
            mMainActivity.getFloatingWidget().hideTabFabsImmediately();
        }

        // Polls every 10 ms until the scene has a nonzero size. An interrupt stops waiting and
        // goes on with whatever size it has.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the scene has been laid out
                        while (true) {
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

                        // A lifted thumbnail only has its return position recomputed from the
                        // saved choice and is then restored to it. Otherwise the saved choice is
                        // applied directly, and in landscape an undecided choice sinks the
                        // thumbnail for mostly-portrait documents.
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

    /**
     * Called when another scene takes over. It turns off palm rejection, stores the last viewed
     * page, saves the document and pending handwriting, and rewrites the pinned id list.
     */
    @Override
    public void onSceneTransit() {
        super.onSceneTransit();

        // Palm rejection is a setting of this scene only, so it is switched off for the next
        // scene.
        FvMotionEventDetector.setPalmRejectionEnabled(false, 0);

        // Update the last viewed page number of the current document
        if (mDocument.getDirection() == FvDocumentFormat.Direction.Ltr) {
            mDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexLeft() + 1);
        } else {
            mDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexRight() + 1);
        }

        mDocument.writeDocument(
                mSharedPreferences.getDeviceId(),
                new LocalFiles(getActivity()).getDocumentsPath()
        );

        // Save the handwrite canvas if it has been updated.
        saveCurrentHandwriteCanvasIfUpdated();

        // ピン止めされているドキュメントを更新
        long[] pinnedDocumentIdList = new long[mGlobalVariables.pinnedDocuments.size()];
        // Rebuilds the id list and swaps this scene's document object into its own entry, so the
        // global list holds the instance with the latest edits. Removing and re-adding at the same
        // index keeps the order.
        for (int i=0; i<mGlobalVariables.pinnedDocuments.size(); i++) {
            pinnedDocumentIdList[i] = mGlobalVariables.pinnedDocuments.get(i).getDocumentId();
            if (pinnedDocumentIdList[i] == mDocument.getDocumentId()) {
                mGlobalVariables.pinnedDocuments.remove(i);
                mGlobalVariables.pinnedDocuments.add(i, mDocument);
            }
        }
        mSharedPreferences.setPinnedDocumentIdList(pinnedDocumentIdList);
    }

    /**
     * Drops the handwrite canvases, hides the panels and pen UI, and stops the delayed show. It
     * logs a stay event if the page was viewed for more than 5 s, and dismisses an open dialog.
     */
    @Override
    public void onPause(boolean byActivity) {
        // Clearing the resume time means onGeometryChanged never takes the just-resumed branch
        // while paused.
        mResumedTime = 0;
        mHandwriteCanvas = null;
        mDualHandwriteCanvas = new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(null, null);

        // The pen-selected toggle always goes; the current-pen button and the presets go only in
        // finger mode.
        mPenSelectedButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
        if (!mSharedPreferences.getStylusModeEnabled()) {
            FabDirector.hide(mCurrentPenButton);
            collapsePenFabs();
        }

        // Hidden immediately so nothing stale is visible when the scene comes back before the
        // renderer is ready.
        mMainPanel.hideImmediately();
        mDualPanel.hideImmediately();
        mThumbnail.hideImmediately();
        mPinnedDocumentsBase.hideImmediately();
        // Stops a pending delayed show, so panels are not revealed while paused.
        mShowDocumentWhenPdfRendererAvailableThread.interrupt();
        // Forces showAppropriateMainPanel to set up a panel again on the next show.
        mLastThumbnailSetPanel = null;

        // Time since the last page change; only stays longer than 5 s are logged.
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
        if (mMainActivity.getFvSurfaceView().getLastScene() == null) {
            if (mGlobalVariables.launchMode.equals(GlobalVariables.LaunchMode.LAUNCH_MODE_IMPORT) &&
                !(this instanceof PinnedDocumentViewScene)) {
                if (!ManhattanApplication.getInstance().preventedDocumentViewSceneToFinishMainActivity()) {
                    System.exit(0);
                } else {
                    super.onPause(byActivity);
                }
            } else {
                super.onPause(byActivity);
            }
        } else {
            super.onPause(byActivity);
        }

        // An open pen settings dialog is dismissed, and its dismiss listener clears the field.
        if (mToBeClosedDialog != null) {
            mToBeClosedDialog.dismiss();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // The screen-on flag is cleared when the scene finishes, whatever the preference.
        mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reloads only when the given document has the same id as the one shown.
     */
    public void refreshDocument(FvDocumentFormat doc) {
        if (mDocument.getDocumentId() == doc.getDocumentId()) {
            refreshDocument();
        }
    }

    /**
     * Reloads the document from its directory into a new object. The global reference is swapped
     * only when equals matches, and the thumbnail's physical properties such as page lifts are
     * then refreshed from the reloaded data.
     */
    protected void refreshDocument() {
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
     * Height in dp left for the pinned column: the scene height minus the highest top edge among
     * the right-column FABs that are visible, minus the default margin. Each preference check
     * mirrors whether arrangeFabs placed that button, so hidden buttons do not take space.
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

    /**
     * Sizes the scroll catcher to the rows actually shown: 80 dp wide and the smaller of the
     * locatable area and 40 dp per panel. For example, 3 panels in a 300 dp area give 120 dp. It
     * is then raised so it receives vertical drags above the panels.
     */
    private void arrangePinnedDocumentPanelsScrollDetector() {
        final float height = Math.min(calcPinnedDocumentLocatableArea(), mPinnedDocumentPanels.size() * 40.0f);
        mPinnedDocumentsScrollDetector.setGeometry(
                new FvDpPoint(0, 0),
                new FvDpSize(80.0f, height),
                FvWidget.Anchor.TOP_RIGHT
        );
        mPinnedDocumentsScrollDetector.raise();
    }

    /**
     * Rebuilds the pinned column from the global list. Old panels are detached, a new panel is
     * made for each pinned document with this scene as its tap, close and long-press listener, and
     * the current document's panel gets a highlight background. The scroll catcher then gets a
     * listener that moves and clamps mPinnedDocumentTop.
     */
    public void setupPinnedDocumentPanel() {
        mPinnedDocumentsBase.hideImmediately();
        mPinnedDocumentsBase.setParent(this);
        mPinnedDocumentsBase.setOnTapListener(this);
        // Transparent and not absorbing, so touches reach the document until the close buttons are
        // opened.
        mPinnedDocumentsBase.setBackGroundColor(0x00000000);
        mPinnedDocumentsBase.setAbsorbTouchEventEnabled(false);
        // A rebuild always starts with the close buttons closed.
        mPinnedDocumentLongPressed = false;
        synchronized (mPinnedDocumentPanels) {
            for (PinnedDocumentPanel panel : mPinnedDocumentPanels) {
                panel.unsetParent();
            }
            mPinnedDocumentPanels.clear();
            arrangePinnedDocumentPanelsScrollDetector();
            for (FvDocumentFormat document : mGlobalVariables.pinnedDocuments) {
                PinnedDocumentPanel panel = new PinnedDocumentPanel(document, mPdfRenderer,
                        mMainActivity.getResources(), mSharedPreferences);
                panel.getBook().setOnPageTapListener(this);
                panel.setOnCloseButtonTapListener(this);
                panel.setOnLongPressListener(this);
                // The panel of the document being viewed gets a distinct background.
                if (document.getDocumentId() ==
                        mGlobalVariables.currentDocument.getDocumentId()) {
                    panel.setBackGroundColor(0x77c3d941);
                }
                panel.setParent(mPinnedDocumentsBase);
                mPinnedDocumentPanels.addLast(panel);
                // Resized after each panel is added, so the catcher grows with the list.
                arrangePinnedDocumentPanelsScrollDetector();
            }
        }
        mPinnedDocumentsScrollDetector.setParent(this);
        arrangePinnedDocumentPanelsScrollDetector();
        mPinnedDocumentsScrollDetector.setOnScrollVerticalListener(new FvWidget.OnScrollVerticalListener() {
            @Override
            public boolean onScrollVertical(FvWidget fvWidget, FvMotionEvent fvMotionEvent, FvMotionEvent fvMotionEvent1, float v) {
                float locatableArea = calcPinnedDocumentLocatableArea();
                // Converts the fc drag distance to dp and subtracts it, then clamps to [area − 40
                // × n, 0]. For example, 10 panels in a 300 dp area allow offsets from −100 to 0,
                // and if all rows fit the offset stays 0.
                mPinnedDocumentTop -= FvCoordinateUtils.dpPointOf(fvWidget, new FvFcPoint(0, v)).y();
                if ((mPinnedDocumentTop > 0) ||
                        (locatableArea > 40.0f * mPinnedDocumentPanels.size())) {
                    mPinnedDocumentTop = 0;
                } else if ((mPinnedDocumentTop + 40.0f * mPinnedDocumentPanels.size()) < locatableArea) {
                    mPinnedDocumentTop = locatableArea - 40.0f * mPinnedDocumentPanels.size();
                }
                arrangePinnedBooks();
                return false;
            }

            @Override
            public boolean onScrollVerticalEndFling(FvWidget fvWidget, FvMotionEvent fvMotionEvent, FvMotionEvent fvMotionEvent1, float v) {
                return false;
            }

            @Override
            public boolean onScrollVerticalEnd(FvWidget fvWidget, FvMotionEvent fvMotionEvent, FvMotionEvent fvMotionEvent1) {
                return false;
            }
        });
    }

    /**
     * Builds the widgets once per onResumeFirst: panel behaviour first, then panel and thumbnail,
     * the delayed show and the FABs. The main panel's geometry listener resets the double-tap zoom
     * whenever its size changes.
     */
    private void setupUi() {
        // In import launch mode the activity's tab FABs are hidden right away.
        if (mGlobalVariables.launchMode == GlobalVariables.LaunchMode.LAUNCH_MODE_IMPORT)
            mMainActivity.getFloatingWidget().hideTabFabsImmediately();
        // Without resources the widgets cannot be built, so setup stops here.
        if (getResources() == null) return;
        mMainPanel.setSwipeToAdjacentWhenZoomInEnabled(true);
        mDualPanel.setSwipeToAdjacentWhenZoomInEnabled(true);
        mMainPanel.setOnGeometryChangedListener(new FvWidget.OnGeometryChangedListener() {
            @Override
            public void onGeometryChanged(FvWidget widget) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FvPage currentPage = mMainPanel.getCurrentPage();
                        if (currentPage != null) {
                            if (settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument()) {
                                // Double-tap zoom is the page aspect divided by the panel's
                                // height/width, which zooms a height-fitted page until it fills
                                // the width. For example, aspect 1.414 in a panel half as tall as
                                // wide gives about 2.83. Subtracting 0.0001 keeps it just below
                                // the exact fit.
                                mMainPanel.setDoubleTapZoomScale((currentPage.getAspectRatio() - 0.0001f) /
                                        (mMainPanel.heightIn(FvWidget.Unit.UNIT_FC)/mMainPanel.widthIn(FvWidget.Unit.UNIT_FC)));
                            } else {
                                mMainPanel.setDoubleTapZoomScale(2.0f);
                            }
                        }
                    }
                });
            }
        });
        setupPanelAndThumbnail();
        showDocumentLater();
        setupFabs();
        arrangeFabs();
    }

    /**
     * Shows every FAB the current state and preferences call for; used after a menu closes or the
     * layout changes.
     */
    private void showAllRequiredFabs() {
        showAppropriateThumbnailPositionFabs();
        showHideDualPageFabsIfNeeded();
        showPenFabIfNeeded();
        if (mSharedPreferences.getForbidLongPressMenuEnabled())
            FabDirector.show(mLongPressMenuButton);
        if (mSharedPreferences.getShowRemoveHandwriteFabEnabled())
            FabDirector.show(mRemoveHandwriteButton);
        if (mSharedPreferences.getShowPrintFabEnabled())
            FabDirector.show(mPrintButton);
    }

    /**
     * Delays the show so FABs come back after a menu or layout animation. An interrupt only prints
     * the trace and skips showing.
     */
    private void showAllRequiredFabsLater(final long duration) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(duration);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAllRequiredFabs();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * Stylus mode always shows pen selection, as the fixed preset row or the current-pen button.
     * Finger mode shows the pen toggle, and while handwriting also the pen selection and the
     * pen-selected toggle on top of it.
     */
    private void showPenFabIfNeeded() {
        if (mSharedPreferences.getStylusModeEnabled()) {
            if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                showPenFabsOnTheBottom(false);
            } else {
                FabDirector.show(mCurrentPenButton);
            }
        } else {
            FabDirector.show(mPenButton);
            if (mIsNowHandwriting) {
                if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                    showPenFabsOnTheBottom(false);
                } else {
                    FabDirector.show(mCurrentPenButton);
                }
                FabDirector.show(mPenSelectedButton);
            }
        }
    }

    /**
     * Dual controls appear only when dual view is possible and the document has more than one
     * page. The single button is always the base; in dual mode the dual button on the same spot is
     * added, and the odd-at-right button covers odd-at-left when the first page is on the right.
     */
    private void showHideDualPageFabsIfNeeded() {
        if (mViewModeDualAvailable && (mDocument.getTotalNumberOfPages() > 1)) {
            FabDirector.show(mSinglePageButton);
            if (mViewMode == ViewMode.VIEW_MODE_DUAL) {
                FabDirector.show(mDualPageButton);
                FabDirector.show(mOddAtLeftButton);
                if (mOddPageMode == OddPageMode.ODD_PAGE_AT_RIGHT) {
                    FabDirector.show(mOddAtRightButton);
                }
            }
        } else {
            FabDirector.hide(mOddAtLeftButton);
            FabDirector.hide(mOddAtRightButton);
            FabDirector.hide(mSinglePageButton);
            FabDirector.hide(mDualPageButton);
        }
    }

    /**
     * The normal button is always the base. Sunk covers it when sunk, and the lift buttons appear
     * for a lifted or sunk thumbnail.
     */
    private void showAppropriateThumbnailPositionFabs() {
        FabDirector.show(mNormalThumbnailButton);
        if (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            if (mPreviousThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL)
                FabDirector.show(mSunkThumbnailButton);
            FabDirector.show(mLiftUpThumbnailButton);
            FabDirector.show(mLiftDownThumbnailButton);
        } else if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) {
            FabDirector.show(mSunkThumbnailButton);
            FabDirector.show(mLiftUpThumbnailButton);
        }
    }

    /**
     * Attaches both panels and the thumbnail to the scene, all hidden until the delayed show. A
     * tap on a page in either panel restores a lifted thumbnail. The thumbnail book is built from
     * the document and starts at the global page index minus one.
     */
    protected void setupPanelAndThumbnail() {
        // main panel
        mMainPanel.hideImmediately();
        mMainPanel.setOnCurrentPageChangedListener(this);
        // A tap on the main page only restores a lifted thumbnail; it does not open anything.
        mMainPanel.setOnBookPageTapListener(new FvBook.OnPageTapListener() {
            @Override
            public void onPageTap(FvBook fvBook, FvPage fvPage, int pageNumber, FvMotionEvent fvMotionEvent) {
                restoreThumbnail(true);
            }
        });
        mMainPanel.setOnLongPressListener(this);
        mMainPanel.setMaxZoomScale(32);
        // Local window rendering is turned off for the single panel only; the dual panel keeps its
        // default.
        mMainPanel.setLocalWindowRenderingEnabled(false);
        mMainPanel.setParent(this);
        // dual panel
        mDualPanel.hideImmediately();
        mDualPanel.setOnCurrentPageChangedListener(this);
        mDualPanel.setOnBookPageTapListener(new FvBook.OnPageTapListener() {
            @Override
            public void onPageTap(FvBook fvBook, FvPage fvPage, int pageNumber, FvMotionEvent fvMotionEvent) {
                restoreThumbnail(true);
            }
        });
        mDualPanel.setOnLongPressListener(this);
        mDualPanel.setOnLeftPageLongPressListener(this);
        mDualPanel.setOnRightPageLongPressListener(this);
        mDualPanel.setParent(this);
        // thumbnail
        mThumbnail.setPageBorderTextures(getResources(),
                R.drawable.scan_parapara_shadow_unselected_line,
                R.drawable.scan_parapara_shadow_unselected_line);
        // Thumbnail pages get round borders of width 4 over the shadow texture.
        mThumbnail.setDefaultPageBorderAttributes(true, 4.0f, true,
                FvPage.BorderType.PAGE_BORDER_ROUND);
        BookSetUpper.setupWithPhysicalProperties(mThumbnail, mDocument, true, mPdfRenderer, getResources());
        // The book starts at the page published by whoever opened this scene, shifted by one.
        mThumbnail.setPageSpreadIndex(mGlobalVariables.currentPageIndex - 1);
        mThumbnail.setPageNumberColor(0xffbbbbbb);
        mThumbnail.setDrawPageNumberEnabled(true);
        // Marking pages by long press on the thumbnail is off when long-press menus are forbidden.
        mThumbnail.setKeepMarkEnabled(!mSharedPreferences.getForbidLongPressMenuEnabled());
        mThumbnail.setOnLongPressListener(this);
        mThumbnail.setOnUpListener(this);
        mThumbnail.setOnPageLongTapListener(this);
        mThumbnail.setOnScrollVerticalListener(this);
        mThumbnail.setOnPageLiftUpFixedListener(this);
        // Keeps touches on the thumbnail from going through to the panel beneath it.
        mThumbnail.setAbsorbTouchEventEnabled(true);
        // The same 0.16 that liftUpPage stores as a page lift.
        mThumbnail.setPageBaselineLimit(0.16f);
        mThumbnail.hideImmediately();
        mThumbnail.setParent(this);
    }

    /**
     * Returns 0.64 at aspect 1/1.4142 and 0.77 at 1.4142, the landscape and portrait sunk
     * proportions, and values in between on a straight line. With the base ratio at 1.0 it gives
     * about 0.375 + 0.319 = 0.694.
     */
    private float calcSunkProportion() {
        // linear interpolation between the aspect ratios 1/1.4142 and 1.4142
        return (1.4142f - mThumbnailBaseAspectRatio) * 0.64f / 0.7070864f
                + (mThumbnailBaseAspectRatio - 0.70711356f) * 0.77f / 0.7070864f;
    }

    /**
     * Chooses single or dual view from the scene size and the document's saved choices. Landscape
     * uses the landscape choice, which defaults to dual for mostly-portrait documents with more
     * than one page when the dual preference is on. Otherwise the portrait choice is used, and it
     * defaults to dual only when two pages fit side by side.
     */
    private void setViewMode() {
        FvDpSize widgetSize = getDpSize();
        boolean oldSizeIsSame = (previousSize != null) &&
                (widgetSize.width() == previousSize.first) &&
                (widgetSize.height() == previousSize.second);
        previousSize = new Pair<>(
                widgetSize.width(), widgetSize.height());
        if (oldSizeIsSame) return; // skip if widget's size is identical to the previous size

        // Dual view is possible when the width exceeds height minus min(0.2 × height, 150 dp). For
        // example, 1280 × 800 dp gives 1280 > 650, while 800 × 1280 dp gives 800 > 1130, which is
        // false.
        float thresholdHeightToWidth = Math.min(widgetSize.height() * 0.2f, 150f);
        mViewModeDualAvailable = (widgetSize.width() > widgetSize.height() - thresholdHeightToWidth);
        if (settingsForLandscapeShouldBeApplied()) {
            if (mDocument.getScreenWhenDualAvailableForLandscape() == FvDocumentFormat.Screen.NotDecided) {
                if (mViewModeDualAvailable && (mDocument.getTotalNumberOfPages() > 1) &&
                        portraitDominatesInCurrentDocument() &&
                        mSharedPreferences.getPreferDualPanel()) {
                    mViewMode = ViewMode.VIEW_MODE_DUAL;
                } else {
                    mViewMode = ViewMode.VIEW_MODE_SINGLE;
                }
            } else {
                if (mViewModeDualAvailable && (mDocument.getScreenWhenDualAvailableForLandscape() == FvDocumentFormat.Screen.Dual)) {
                    mViewMode = ViewMode.VIEW_MODE_DUAL;
                } else {
                    mViewMode = ViewMode.VIEW_MODE_SINGLE;
                }
            }
        } else {
            if (mDocument.getScreenWhenDualAvailable() == FvDocumentFormat.Screen.NotDecided) {
                float mostFrequentAspectRatio = mDocument.getMostFrequentAspectRatio();
                // Half the page aspect must exceed the panel's (height − threshold) / width. For
                // example, in 900 × 1000 dp the right side is 850 / 900 ≈ 0.94, so pages need an
                // aspect above about 1.89.
                if (mViewModeDualAvailable && (mDocument.getTotalNumberOfPages() > 1) &&
                        ((mostFrequentAspectRatio / 2.0f) > ((widgetSize.height() - thresholdHeightToWidth) / widgetSize.width()))) {
                    mViewMode = ViewMode.VIEW_MODE_DUAL;
                } else {
                    mViewMode = ViewMode.VIEW_MODE_SINGLE;
                }
            } else {
                // Any saved choice other than Single picks dual here, while the landscape branch
                // needs an explicit Dual.
                if (mViewModeDualAvailable && (mDocument.getScreenWhenDualAvailable() != FvDocumentFormat.Screen.Single)) {
                    mViewMode = ViewMode.VIEW_MODE_DUAL;
                } else {
                    mViewMode = ViewMode.VIEW_MODE_SINGLE;
                }
            }
        }
    }

    /**
     * Switches to the panel for mViewMode only when that panel is not the one already set up, so
     * repeated calls do nothing. Single view lands on the right spread index for LTR and the left
     * for RTL, falling back to the last page when that side is empty. Dual view takes the other
     * side plus one, capped at the last page.
     */
    private void showAppropriateMainPanel(boolean instant) {
        if ((mLastThumbnailSetPanel != mMainPanel) && (mViewMode == ViewMode.VIEW_MODE_SINGLE)) {
            int nearCurrent;
            if (mThumbnail.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                nearCurrent = mThumbnail.getPageSpreadIndexRight();
            } else {
                nearCurrent = mThumbnail.getPageSpreadIndexLeft();
            }
            // An empty spread side has a negative index, so the last page is used instead.
            if (nearCurrent < 0) nearCurrent = mThumbnail.getPageCount() - 1;
            mMainPanel.setReferenceBook(mThumbnail);
            mMainPanel.setCurrentPageIndex(nearCurrent);
            // The fit and scroll-to-top for mostly-portrait documents in landscape are applied on
            // every switch into single view.
            if (portraitDominatesInCurrentDocument() && settingsForLandscapeShouldBeApplied()) {
                mMainPanel.fitToContentWidth();
                if (mRequireMoveToTop)  mMainPanel.moveToTop();
            }
            if (instant) {
                mDualPanel.hideImmediately();
                mMainPanel.showImmediately();
            } else {
                mDualPanel.hide(FvWidget.TransitionAnimationType.FADE_OUT, BOOK_TRANSITION_ANIMATION_DURATION);
                mMainPanel.show(FvWidget.TransitionAnimationType.FADE_OUT, PANEL_TRANSITION_ANIMATION_DURATION);
            }
            mLastThumbnailSetPanel = mMainPanel;
        } else if ((mLastThumbnailSetPanel != mDualPanel) && (mViewMode == ViewMode.VIEW_MODE_DUAL)) {
            int nearCurrent;
            if (mThumbnail.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
                nearCurrent = mThumbnail.getPageSpreadIndexLeft();
            } else {
                nearCurrent = mThumbnail.getPageSpreadIndexRight();
            }
            // Converts the spread index into the page the dual panel centres on; for example, LTR
            // left index 4 lands on page index 5.
            nearCurrent += 1;
            // The dual panel is capped at the last page when the spread ends there.
            if (nearCurrent >= mThumbnail.getPageCount()) nearCurrent = mThumbnail.getPageCount() - 1;
            mDualPanel.setReferenceBook(mThumbnail);
            mDualPanel.setCurrentPageIndex(nearCurrent);
            if (instant) {
                mMainPanel.hideImmediately();
                mDualPanel.showImmediately();
            } else {
                mMainPanel.hide(FvWidget.TransitionAnimationType.FADE_OUT, BOOK_TRANSITION_ANIMATION_DURATION);
                mDualPanel.show(FvWidget.TransitionAnimationType.FADE_OUT, PANEL_TRANSITION_ANIMATION_DURATION);
            }
            mLastThumbnailSetPanel = mDualPanel;
        }
    }

    /**
     * Lays out the thumbnail and both panels on the UI thread from the position state. For 1280 ×
     * 800 dp: the normal thumbnail is 150 dp tall at offset 0 and the panels are 650 dp; sunk, the
     * offset is −150 × 0.694 ≈ −104 and the panels about 754 dp. Lifted, the thumbnail is 512 dp
     * tall at offset 144.
     */
    private void arrangePanelAndThumbnail(final boolean animate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final float newPanelWidth = widthIn(Unit.UNIT_DP);
                final float newPanelHeight = heightIn(Unit.UNIT_DP);

                // The normal height is also used for the panel height while lifted, so the
                // document does not jump when the thumbnail lifts.
                final float newThumbnailNormalHeight = Math.min(newPanelHeight * THUMBNAIL_HEIGHT_RATIO, MAX_THUMBNAIL_HEIGHT);
                final float newThumbnailLifeUpHeight = Math.min(THUMBNAIL_LIFT_UP_ASPECT_RATIO * newPanelWidth, newPanelHeight * THUMBNAIL_LIFT_UP_MAX_HEIGHT_PROPORTION);

                final float newThumbnailHeight;
                if (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
                    newThumbnailHeight = newThumbnailLifeUpHeight;
                } else {
                    newThumbnailHeight = newThumbnailNormalHeight;
                }

                float newThumbnailTop;
                if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
                    newThumbnailTop = 0.0f;
                } else if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) {
                    // A negative offset from the bottom anchor pushes the thumbnail partly past
                    // the edge by the sunk proportion of its height.
                    newThumbnailTop = -newThumbnailHeight * calcSunkProportion();
                } else {
                    // A lifted thumbnail is centred vertically; for example, (800 − 512) / 2 =
                    // 144.
                    newThumbnailTop = (newPanelHeight - newThumbnailLifeUpHeight) / 2.0f;
                }

                // Calculate the main panel height.
                // Normal panel height is different from life up panel height.
                float newMainPanelHeight;
                // We simply use thumbnail height and top in normal panel or sunk panel.
                if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL ||
                        mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) {
                    newMainPanelHeight = newPanelHeight - newThumbnailHeight - newThumbnailTop;
                } else {
                    // We calculate the panel height independently from the thumbnail height / top
                    // in life up panel.
                    if (mPreviousThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
                        // While lifted, the panels keep the height they had at the previous
                        // position, so the page stays where it was under the raised strip.
                        newMainPanelHeight = newPanelHeight - newThumbnailNormalHeight;
                    } else {
                        // Otherwise keep the height the panel had with the sunk thumbnail.
                        newMainPanelHeight = newPanelHeight - newThumbnailNormalHeight +
                                newThumbnailNormalHeight * calcSunkProportion();
                    }
                }

                // The thumbnail and both panels are laid out together so both view modes fit the
                // same space.
                mThumbnail.setGeometry(
                        new FvDpPoint(0.0f, newThumbnailTop),
                        new FvDpSize(newPanelWidth, newThumbnailHeight),
                        Anchor.BOTTOM,
                        animate);
                mMainPanel.setGeometry(
                        new FvDpPoint(0.0f, 0.0f),
                        new FvDpSize(newPanelWidth, newMainPanelHeight),
                        Anchor.TOP,
                        animate);
                mDualPanel.setGeometry(
                        new FvDpPoint(0.0f, 0.0f),
                        new FvDpSize(newPanelWidth, newMainPanelHeight),
                        Anchor.TOP,
                        animate);
                // Both spread pages are highlighted again after layout.
                mDualPanel.setHighlight(true, true);
            }
        });
    }

    /**
     * This method arranges pinned books as list. Each of them is 80dp wide.
     * Books below the locatable area are hidden.
     *
     * @param withAnimation animation or not.
     */
    private void arrangePinnedBooks(boolean withAnimation) {
        // The base frame covers the whole scene, so the close-button shade can fill it.
        mPinnedDocumentsBase.setGeometry(getFcOffset(), getFcSize(), Anchor.CENTER);
        synchronized (mPinnedDocumentPanels) {
            final float locatableArea = calcPinnedDocumentLocatableArea();
            float top = mPinnedDocumentTop;
            for (PinnedDocumentPanel link : mPinnedDocumentPanels) {
                // A row whose bottom would pass the locatable area is hidden but still positioned,
                // so a later scroll can bring it back.
                if (top + PINNED_DOCUMENT_ROW_HEIGHT > locatableArea) {
                    link.hide(TransitionAnimationType.FADE_OUT, 75);
                } else {
                    link.show(TransitionAnimationType.FADE_OUT, 150);
                }
                link.setGeometry(
                        new FvDpPoint(0.0f, top),
                        new FvDpSize(PINNED_DOCUMENT_WIDTH, PINNED_DOCUMENT_ROW_HEIGHT),
                        Anchor.TOP_RIGHT,
                        withAnimation);
                // Rows are stacked 40 dp apart from the scrolled top.
                top += PINNED_DOCUMENT_ROW_HEIGHT;
            }
        }
    }

    /**
     * Default for callers that do not want rows to animate into place.
     */
    public void arrangePinnedBooks() {
        arrangePinnedBooks(false);
    }

    /**
     * This method sets FABs parameters featured with outline bitmap.
     */
    private void setupFabs() {
        // Every FAB gets its icon and this scene as tap listener, and starts hidden; arrangeFabs
        // sizes them and the show helpers reveal them.
        Resources res = mMainActivity.getResources();

        mLiftUpThumbnailButton.setImageFromResource(res, R.drawable.fab_lift_up_thumbnail);
        mLiftUpThumbnailButton.setOnTapListener(this);
        mLiftUpThumbnailButton.hideImmediately();
        mLiftUpThumbnailButton.setParent(this);

        mLiftDownThumbnailButton.setImageFromResource(res, R.drawable.fab_lift_down_thumbnail);
        mLiftDownThumbnailButton.setOnTapListener(this);
        mLiftDownThumbnailButton.hideImmediately();
        mLiftDownThumbnailButton.setParent(this);

        mNormalThumbnailButton.setImageFromResource(res, R.drawable.fab_normal_thumbnail);
        mNormalThumbnailButton.setOnTapListener(this);
        mNormalThumbnailButton.hideImmediately();
        mNormalThumbnailButton.setParent(this);

        mSunkThumbnailButton.setImageFromResource(res, R.drawable.fab_sunk_thumbnail);
        mSunkThumbnailButton.setOnTapListener(this);
        mSunkThumbnailButton.hideImmediately();
        mSunkThumbnailButton.setParent(this);

        mSinglePageButton.setImageFromResource(res, R.drawable.fab_single_page);
        mSinglePageButton.setOnTapListener(this);
        mSinglePageButton.hideImmediately();
        mSinglePageButton.setParent(this);

        mDualPageButton.setImageFromResource(res, R.drawable.fab_dual_page);
        mDualPageButton.setOnTapListener(this);
        mDualPageButton.hideImmediately();
        mDualPageButton.setParent(this);

        mOddAtLeftButton.setImageFromResource(res, R.drawable.fab_odd_left);
        mOddAtLeftButton.setOnTapListener(this);
        mOddAtLeftButton.hideImmediately();
        mOddAtLeftButton.setParent(this);

        mOddAtRightButton.setImageFromResource(res, R.drawable.fab_odd_right);
        mOddAtRightButton.setOnTapListener(this);
        mOddAtRightButton.hideImmediately();
        mOddAtRightButton.setParent(this);

        mPrintButton.setImageFromResource(res, R.drawable.fab_print);
        mPrintButton.setOnTapListener(this);
        mPrintButton.hideImmediately();
        mPrintButton.setParent(this);

        mLongPressMenuButton.setImageFromResource(res, R.drawable.fab_show_menu);
        mLongPressMenuButton.setOnTapListener(this);
        mLongPressMenuButton.hideImmediately();
        mLongPressMenuButton.setParent(this);

        mRemoveHandwriteButton.setImageFromResource(res, R.drawable.fab_remove_handwrite);
        mRemoveHandwriteButton.setOnTapListener(this);
        mRemoveHandwriteButton.hideImmediately();
        mRemoveHandwriteButton.setParent(this);

        mPenButton.setImageFromResource(res, R.drawable.fab_pen);
        mPenButton.setOnTapListener(this);
        mPenButton.hideImmediately();
        mPenButton.setParent(this);

        mPenSelectedButton.setImageFromResource(res, R.drawable.fab_pen_selected);
        mPenSelectedButton.setOnTapListener(this);
        mPenSelectedButton.hideImmediately();
        mPenSelectedButton.setParent(this);

        mChangeTargetPageButton.setImageFromResource(res, R.drawable.fab_change_target_page);
        mChangeTargetPageButton.setOnTapListener(this);
        mChangeTargetPageButton.hideImmediately();
        mChangeTargetPageButton.setParent(this);

        // The current-pen button starts with the thin-black look; restoreUbiquitousBrush redraws
        // it for the saved brush on resume.
        mCurrentPenButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
                mBrushColors.get(Brush.BRUSH_THIN_BLACK),
                mBrushWidths.get(Brush.BRUSH_THIN_BLACK),
                (mBrushColors.get(Brush.BRUSH_THIN_BLACK) & 0xff000000) != 0xff000000, false));
        mCurrentPenButton.setOnTapListener(this);
        // Pen buttons accept stylus input and report stylus-up, so a stylus tap picks a brush even
        // when fingers do not draw.
        mCurrentPenButton.setAcceptStylus(true);
        mCurrentPenButton.setOnStylusUpListener(this);
        mCurrentPenButton.hideImmediately();
        mCurrentPenButton.setParent(this);

        mPenThinBlackButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
                mBrushColors.get(Brush.BRUSH_THIN_BLACK),
                mBrushWidths.get(Brush.BRUSH_THIN_BLACK),
                (mBrushColors.get(Brush.BRUSH_THIN_BLACK) & 0xff000000) != 0xff000000, false));
        mPenThinBlackButton.setOnTapListener(this);
        mPenThinBlackButton.setAcceptStylus(true);
        mPenThinBlackButton.setOnStylusUpListener(this);
        mPenThinBlackButton.hideImmediately();
        mPenThinBlackButton.setParent(this);

        mPenThickBlackButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
                mBrushColors.get(Brush.BRUSH_THICK_BLACK),
                mBrushWidths.get(Brush.BRUSH_THICK_BLACK),
                (mBrushColors.get(Brush.BRUSH_THICK_BLACK) & 0xff000000) != 0xff000000, false));
        mPenThickBlackButton.setOnTapListener(this);
        mPenThickBlackButton.setAcceptStylus(true);
        mPenThickBlackButton.setOnStylusUpListener(this);
        mPenThickBlackButton.hideImmediately();
        mPenThickBlackButton.setParent(this);

        mPenThinRedButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
                mBrushColors.get(Brush.BRUSH_THIN_RED),
                mBrushWidths.get(Brush.BRUSH_THIN_RED),
                (mBrushColors.get(Brush.BRUSH_THIN_RED) & 0xff000000) != 0xff000000, false));
        mPenThinRedButton.setOnTapListener(this);
        mPenThinRedButton.setAcceptStylus(true);
        mPenThinRedButton.setOnStylusUpListener(this);
        mPenThinRedButton.hideImmediately();
        mPenThinRedButton.setParent(this);

        mPenThickRedButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
                mBrushColors.get(Brush.BRUSH_THICK_RED),
                mBrushWidths.get(Brush.BRUSH_THICK_RED),
                (mBrushColors.get(Brush.BRUSH_THICK_RED) & 0xff000000) != 0xff000000, false));
        mPenThickRedButton.setOnTapListener(this);
        mPenThickRedButton.setAcceptStylus(true);
        mPenThickRedButton.setOnStylusUpListener(this);
        mPenThickRedButton.hideImmediately();
        mPenThickRedButton.setParent(this);

        mPenMarkerYellowButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
                mBrushColors.get(Brush.BRUSH_MARKER_YELLOW),
                mBrushWidths.get(Brush.BRUSH_MARKER_YELLOW),
                (mBrushColors.get(Brush.BRUSH_MARKER_YELLOW) & 0xff000000) != 0xff000000, false));
        mPenMarkerYellowButton.setOnTapListener(this);
        mPenMarkerYellowButton.setAcceptStylus(true);
        mPenMarkerYellowButton.setOnStylusUpListener(this);
        mPenMarkerYellowButton.hideImmediately();
        mPenMarkerYellowButton.setParent(this);

        mPenMarkerMagentaButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
                mBrushColors.get(Brush.BRUSH_MARKER_MAGENTA),
                mBrushWidths.get(Brush.BRUSH_MARKER_MAGENTA),
                (mBrushColors.get(Brush.BRUSH_MARKER_MAGENTA) & 0xff000000) != 0xff000000, false));
        mPenMarkerMagentaButton.setOnTapListener(this);
        mPenMarkerMagentaButton.setAcceptStylus(true);
        mPenMarkerMagentaButton.setOnStylusUpListener(this);
        mPenMarkerMagentaButton.hideImmediately();
        mPenMarkerMagentaButton.setParent(this);

        mPenEraserButton.setImageFromResource(res, R.drawable.fab_pen_eraser);
        mPenEraserButton.setOnTapListener(this);
        mPenEraserButton.setAcceptStylus(true);
        mPenEraserButton.setOnStylusUpListener(this);
        mPenEraserButton.hideImmediately();
        mPenEraserButton.setParent(this);

        // The pointer icon follows the same preference that decides the pointer bitmap in
        // setBrush.
        mPenPointerButton.setImageFromResource(res, mSharedPreferences.getCudLaserPointerSelected() ?
                R.drawable.fab_pen_laser_pointer : R.drawable.fab_pen_laser_pointer2);
        mPenPointerButton.setOnTapListener(this);
        mPenPointerButton.setAcceptStylus(true);
        mPenPointerButton.setOnStylusUpListener(this);
        mPenPointerButton.hideImmediately();
        mPenPointerButton.setParent(this);

        mPenSettingsButton.setImageFromResource(res, R.drawable.fab_pen_settings);
        mPenSettingsButton.setOnTapListener(this);
        mPenSettingsButton.setAcceptStylus(true);
        mPenSettingsButton.setOnStylusUpListener(this);
        mPenSettingsButton.hideImmediately();
        mPenSettingsButton.setParent(this);
    }  // private void setupFabs()

	/**
	 * Places the left column (thumbnail position, view mode, odd side) and the right column (menu,
	 * print, remove handwriting, pen, current pen) above the thumbnail strip. Buttons are 56 dp
	 * when the page leaves at least 64 dp of side room, otherwise 40 dp.
	 */
	private void arrangeFabs() {
		float panelHeight = Math.min(heightIn(FvWidget.Unit.UNIT_DP) * THUMBNAIL_PROPORTION_TO_SCREEN_HEIGHT, THUMBNAIL_MAX_HEIGHT_IN_DP);
		float widthLimit = widthIn(FvWidget.Unit.UNIT_DP);
		float heightLimit = heightIn(FvWidget.Unit.UNIT_DP) - panelHeight;
		// The most frequent page aspect stands in for the page shown, so the size estimate is the
		// same on every page.
		float aspectRatio = mDocument.getMostFrequentAspectRatio();

		float thumbnailWidth;
		// Fits the page into the area above the thumbnail, limited by height or by width.
		if (widthLimit * aspectRatio > heightLimit) {
			thumbnailWidth = heightLimit / aspectRatio;
		} else {
			thumbnailWidth = widthLimit;
		}

		// ボタンのための余白
		float padding;
		// For example, 1280 × 800 dp with aspect 1.414 gives a page 650 / 1.414 ≈ 460 dp wide and
		// single-view padding of 410 + 46 ≈ 456, so 56 dp buttons. In dual view two pages take the
		// width.
		if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
			padding = (widthLimit - thumbnailWidth) / 2.0f + thumbnailWidth * 0.1f;
		} else {
			padding = (widthLimit - thumbnailWidth * 2.0f) / 2.0f + thumbnailWidth * 0.1f;
		}
		FvDpSize buttonSize;
		if (padding < 64f) {
			buttonSize = new FvDpSize(40f, 40f);
		} else {
			buttonSize = new FvDpSize(56f, 56f);
		}
		// Preset and current-pen buttons are always 40 dp, whatever size the main buttons get.
		FvDpSize penButtonSize = new FvDpSize(40f, 40f);

		float x = 8f;
		// Both columns start 8 dp above the normal thumbnail height; for example, 150 + 8 = 158.
		float yLowestEdge = panelHeight + 8f;
		float y = yLowestEdge - (buttonSize.height() + 8f);		// サムネイル一覧位置から1ボタン分下げた位置
		mLiftUpThumbnailButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		mLiftDownThumbnailButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		// The normal and sunk buttons share this spot, and only the visible one of them is seen.
		mNormalThumbnailButton.setGeometry(new FvDpPoint(x, yLowestEdge),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		mSunkThumbnailButton.setGeometry(new FvDpPoint(x, yLowestEdge),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		// The view-mode buttons go one step above, for example 158 + 64 = 222 with 56 dp buttons.
		y = buttonSize.height() + 8f + yLowestEdge;
		mSinglePageButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		mDualPageButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		// The odd-side buttons take the next step, 286 in the same example.
		y += buttonSize.height() + 8f;
		mOddAtLeftButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		mOddAtRightButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		buttonSize.height();

		// 右側のボタン列がこの高さを超えたら次の列へ
		float yLimit = heightIn(FvWidget.Unit.UNIT_DP) - 56f - 8f - 40f - Dimens.MARGIN_DEFAULT;

		// 長押しメニューボタン
		float y2;
		// The long-press menu button is placed only when long-press menus are forbidden, since it
		// is then the only way to open the menu.
		if (mSharedPreferences.getForbidLongPressMenuEnabled()) {
			mLongPressMenuButton.setGeometry(new FvDpPoint(8f, yLowestEdge),
					buttonSize, FvWidget.Anchor.BOTTOM_RIGHT);
			y2 = buttonSize.height() + 8f + yLowestEdge;
		} else {
			y2 = yLowestEdge;
		}
		// When a column would pass yLimit, the next buttons move to a new column 64 dp further in
		// and start again at the bottom; 72 is 8 + 64.
		if (y2 > yLimit) {
			x = 72f;
			y2 = yLowestEdge;
		}

		// 印字ボタン
		if (mSharedPreferences.getShowPrintFabEnabled()) {
			// Print goes next in the right column, wrapping the same way.
			mPrintButton.setGeometry(new FvDpPoint(x, y2),
					buttonSize, FvWidget.Anchor.BOTTOM_RIGHT);
			y2 += buttonSize.height() + 8f;
			if (y2 > yLimit) {
				x += 64f;
				y2 = yLowestEdge;
			}
		}

		// 手書き消去ボタン
		float yPen = yLowestEdge;
		if (mSharedPreferences.getShowRemoveHandwriteFabEnabled()) {
			mRemoveHandwriteButton.setGeometry(new FvDpPoint(x, y2),
					buttonSize, FvWidget.Anchor.BOTTOM_RIGHT);
			y2 += buttonSize.height() + 8f;
			// When the current-pen button will follow in this column, one 48 dp row is reserved
			// for it before deciding to wrap.
			float penRowHeight = mSharedPreferences.getFixedPenSelectionFabEnabled() ? 0f : penButtonSize.height() + 8f;
			if (y2 > yLimit - penRowHeight) {
				x += 64f;
			} else {
				yPen = y2;
			}
		} else {
			// Without a remove button the pen starts where the column left off.
			yPen = y2;
		}

		// ペンボタン
		if (!mSharedPreferences.getStylusModeEnabled()) {
			// The pen toggle and pen-selected toggle share one spot.
			mPenButton.setGeometry(new FvDpPoint(x, yPen),
					buttonSize, FvWidget.Anchor.BOTTOM_RIGHT);
			mPenSelectedButton.setGeometry(new FvDpPoint(x, yPen), buttonSize, FvWidget.Anchor.BOTTOM_RIGHT);
			yPen += buttonSize.height() + 8f;
		}

		if (!mSharedPreferences.getFixedPenSelectionFabEnabled()) {
			// The smaller current-pen button is centred on the column by shifting half the size
			// difference; with 56 dp buttons it moves 8 dp.
			mCurrentPenButton.setGeometry(new FvDpPoint(x + (buttonSize.width() - 40f) / 2f, yPen),
					penButtonSize, FvWidget.Anchor.BOTTOM_RIGHT);
		}

	}

	/**
	 * Marks the presets out, recolors the current-pen button and starts a thread that places the
	 * presets beside it one at a time, 25 ms apart, each zooming in on the UI thread. The buttons
	 * are pushed onto a stack, so they come out in reverse push order, thin black first.
	 */
	private void expandPenFabs() {
		// A running stagger is interrupted so two animations do not interleave.
		mPenFabsStaggerThread.interrupt();
		mPenFabsExpanded = true;
		// The same color as the unselected fill in updateFixedPenFabs; collapse restores it with
		// -1.
		mCurrentPenButton.setColor(-4210753, -4210753, -4210753, -4210753);

		/*
		 * FILOで出していく
		 * ペン設定 -> ポインタ -> 消しゴム -> マジックマーカーM -> 同Y -> 太文字R ->  細文字R -> 太文字K -> 細文字K
		 */
		final LinkedList<FvImageButton> fabs = new LinkedList<FvImageButton>();
		// The pointer is included only while the laser pointer feature is enabled.
		fabs.push(mPenSettingsButton);
		if (mSharedPreferences.getLaserPointerEnabled()) {
			fabs.push(mPenPointerButton);
		}
		fabs.push(mPenEraserButton);
		fabs.push(mPenMarkerMagentaButton);
		fabs.push(mPenMarkerYellowButton);
		fabs.push(mPenThickRedButton);
		fabs.push(mPenThinRedButton);
		fabs.push(mPenThickBlackButton);
		fabs.push(mPenThinBlackButton);

		// Positions are computed on the worker and posted, so the widgets are touched only on the
		// UI thread.
		mPenFabsStaggerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final float spacing = 8f;
				float x = mCurrentPenButton.getDpOffset().x();
				float y = mCurrentPenButton.getDpOffset().y();
				x += mCurrentPenButton.widthIn(FvWidget.Unit.UNIT_DP) + spacing;

				while (!fabs.isEmpty()) {
					// When the next button would pass the scene width it wraps to a new row 48 dp
					// up, starting beside the current-pen button again.
					if (mCurrentPenButton.widthIn(FvWidget.Unit.UNIT_DP) + x + spacing > widthIn(FvWidget.Unit.UNIT_DP)) {
						x = mCurrentPenButton.getDpOffset().x() + mCurrentPenButton.widthIn(FvWidget.Unit.UNIT_DP) + spacing;
						y += 48f;
					}
					final FvImageButton penButton = fabs.pop();
					final float x2 = x;
					final float y2 = y;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							penButton.setGeometry(new FvDpPoint(x2, y2),
									new FvDpSize(40f, 40f),
									FvWidget.Anchor.BOTTOM_RIGHT);
							penButton.show(FvWidget.TransitionAnimationType.ZOOM_OUT,
									new FvDpPoint(penButton.widthIn(FvWidget.Unit.UNIT_DP) / 2f, penButton.heightIn(FvWidget.Unit.UNIT_DP) / 2f),
									150L);
						}
					});
					x += mCurrentPenButton.widthIn(FvWidget.Unit.UNIT_DP) + spacing;
					try {
						Thread.sleep(25L);
					} catch (InterruptedException ie) {
						// An interrupt stops placing further buttons; those already shown stay.
						break;
					}
				}
			}
		});
		mPenFabsStaggerThread.start();
	}

	/**
	 * Lays out all presets at once in rows from the bottom right, 48 dp apart, wrapping when a row
	 * reaches the scene width. With a sunk thumbnail, or one lifted from sunk, the first row
	 * starts above the visible part of the strip: a 150 dp strip at proportion 0.694 gives (1 −
	 * 0.694) × 150 + 8 ≈ 54 dp.
	 */
	private void showPenFabsOnTheBottom(boolean withAnimation) {
		mPenFabsStaggerThread.interrupt();
		mPenFabsExpanded = true;
		/*
		 * FILOで出していく
		 * ペン設定 -> ポインタ -> 消しゴム -> マジックマーカーM -> 同Y -> 太文字R -> 細文字R -> 太文字K -> 細文字K
		 */
		final LinkedList<FvImageButton> fabs = new LinkedList<FvImageButton>();
		fabs.push(mPenSettingsButton);
		if (mSharedPreferences.getLaserPointerEnabled()) {
			fabs.push(mPenPointerButton);
		}
		fabs.push(mPenEraserButton);
		fabs.push(mPenMarkerMagentaButton);
		fabs.push(mPenMarkerYellowButton);
		fabs.push(mPenThickRedButton);
		fabs.push(mPenThinRedButton);
		fabs.push(mPenThickBlackButton);
		fabs.push(mPenThinBlackButton);

		// Same normal thumbnail height as arrangeFabs and arrangePanelAndThumbnail use.
		float sliverHeightProportionDp = Math.min(heightIn(FvWidget.Unit.UNIT_DP) * THUMBNAIL_PROPORTION_TO_SCREEN_HEIGHT, THUMBNAIL_MAX_HEIGHT_IN_DP);

		float x = 8f;
		float y = 8f;
		if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL
				|| (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL && mPreviousThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL)) {
			y = (1f - calcSunkProportion()) * sliverHeightProportionDp + 8f;
		}
		while (!fabs.isEmpty()) {
			FvImageButton penButton = fabs.pop();
			// Wraps before a button would reach the scene width.
			if (x + 40f + 8f > widthIn(FvWidget.Unit.UNIT_DP)) {
				y += 48f;
				x = 8f;
			}
			penButton.setGeometry(new FvDpPoint(x, y),
					new FvDpSize(40f, 40f),
					FvWidget.Anchor.BOTTOM_RIGHT, withAnimation);
			penButton.show(FvWidget.TransitionAnimationType.ZOOM_OUT,
					new FvDpPoint(penButton.widthIn(FvWidget.Unit.UNIT_DP) / 2f, penButton.heightIn(FvWidget.Unit.UNIT_DP) / 2f),
					150L);
			x += penButton.widthIn(FvWidget.Unit.UNIT_DP) + 8f;
		}
	}

	/**
	 * Hides every preset, including the pointer even when that feature is disabled.
	 */
	private void hidePenFabsOnTheBottom() {
		mPenFabsStaggerThread.interrupt();
		mPenFabsExpanded = false;
		FabDirector.hide(mPenSettingsButton);
		FabDirector.hide(mPenPointerButton);
		FabDirector.hide(mPenEraserButton);
		FabDirector.hide(mPenMarkerMagentaButton);
		FabDirector.hide(mPenMarkerYellowButton);
		FabDirector.hide(mPenThickRedButton);
		FabDirector.hide(mPenThinRedButton);
		FabDirector.hide(mPenThickBlackButton);
		FabDirector.hide(mPenThinBlackButton);
	}

	/**
	 * Hides the presets at once without staggering and restores the current-pen color; used when
	 * the scene or the handwriting mode changes.
	 */
	private void collapsePenFabsNow() {
		mCurrentPenButton.setColor(-1, -1, -1, -1);
		final LinkedList<FvImageButton> fabs = new LinkedList<FvImageButton>();
		fabs.add(mPenSettingsButton);
		if (mSharedPreferences.getLaserPointerEnabled()) {
			fabs.add(mPenPointerButton);
		}
		fabs.add(mPenEraserButton);
		fabs.add(mPenMarkerMagentaButton);
		fabs.add(mPenMarkerYellowButton);
		fabs.add(mPenThickRedButton);
		fabs.add(mPenThinRedButton);
		fabs.add(mPenThickBlackButton);
		fabs.add(mPenThinBlackButton);
		for (FvImageButton penFab : fabs) {
			FabDirector.hide(penFab);
		}
		mPenFabsExpanded = false;
	}

	/**
	 * Does nothing when the current-pen button is hidden or hiding. Otherwise hides the presets
	 * one per 25 ms in add order, settings first, then redraws the current-pen icon for
	 * mCurrentBrush and restores its color. An interrupt ends the thread before the icon update.
	 */
	private void collapsePenFabs() {
		final Resources resources = mMainActivity.getResources();
		if (mCurrentPenButton.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDDEN
				|| mCurrentPenButton.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDING) {
			return;
		}
		mPenFabsStaggerThread.interrupt();
		mPenFabsExpanded = false;

		/*
		 * FIFOで降りていく
		 * ペン設定 -> ポインタ -> 消しゴム -> マジックマーカーM -> 同Y -> 太文字R -> 細文字R -> 太文字K -> 細文字K
		 */
		final LinkedList<FvImageButton> fabs = new LinkedList<FvImageButton>();
		fabs.add(mPenSettingsButton);
		if (mSharedPreferences.getLaserPointerEnabled()) {
			fabs.add(mPenPointerButton);
		}
		fabs.add(mPenEraserButton);
		fabs.add(mPenMarkerMagentaButton);
		fabs.add(mPenMarkerYellowButton);
		fabs.add(mPenThickRedButton);
		fabs.add(mPenThinRedButton);
		fabs.add(mPenThickBlackButton);
		fabs.add(mPenThinBlackButton);

		mPenFabsStaggerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!fabs.isEmpty()) {
					final FvImageButton penButton = fabs.pop();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							penButton.hide(FvWidget.TransitionAnimationType.ZOOM_OUT,
									new FvDpPoint(penButton.widthIn(FvWidget.Unit.UNIT_DP) / 2f, penButton.heightIn(FvWidget.Unit.UNIT_DP) / 2f),
									75L);
						}
					});
					try {
						Thread.sleep(25L);
					} catch (InterruptedException ie) {
						return;
					}
				}
				// The icon is redrawn after the presets are gone so it shows the brush just
				// picked.
				switch (mCurrentBrush) {
					case BRUSH_THIN_BLACK:
					case BRUSH_THICK_BLACK:
					case BRUSH_THIN_RED:
					case BRUSH_THICK_RED:
					case BRUSH_MARKER_MAGENTA:
					case BRUSH_MARKER_YELLOW:
						// 不透明でない色ならマーカーとして描く
						mCurrentPenButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
								mBrushColors.get(mCurrentBrush), mBrushWidths.get(mCurrentBrush),
								(mBrushColors.get(mCurrentBrush) & 0xFF000000) != 0xFF000000, false));
						break;
					case BRUSH_ERASER:
						mCurrentPenButton.setImageFromResource(resources, R.drawable.fab_pen_eraser);
						break;
					case BRUSH_POINTER:
						mCurrentPenButton.setImageFromResource(resources,
								mSharedPreferences.getCudLaserPointerSelected() ? R.drawable.fab_pen_laser_pointer : R.drawable.fab_pen_laser_pointer2);
						break;
					default:
						break;
				}
				// Restores the color that expandPenFabs changed.
				mCurrentPenButton.setColor(-1, -1, -1, -1);
			}
		});
		mPenFabsStaggerThread.start();
	}


	/**
	 * Does nothing when already lifted; otherwise remembers the position to return to. From normal
	 * both lift buttons appear; from sunk the lift-up button is already showing, so only lift-down
	 * is shown, at once.
	 */
	private void liftUpThumbnail(boolean withAnimation) {
		if (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
			return;
		}
		mPreviousThumbnailPosition = mCurrentThumbnailPosition;
		mCurrentThumbnailPosition = ThumbnailPosition.LIFT_UP_THUMBNAIL;
		arrangePanelAndThumbnail(withAnimation);
		// Which buttons appear depends on where the thumbnail came from.
		if (mPreviousThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
			FabDirector.show(mLiftUpThumbnailButton);
			FabDirector.show(mLiftDownThumbnailButton);
		} else {
			// SUNK_THUMBNAIL からのリフトアップ
			mLiftDownThumbnailButton.showImmediately();
		}
	}

	/**
	 * Does nothing when already sunk. Shows the sunk button over the normal one and offers lift-up
	 * instead of lift-down.
	 */
	private void sinkThumbnail(boolean withAnimation) {
		if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) {
			return;
		}
		mPreviousThumbnailPosition = mCurrentThumbnailPosition;
		mCurrentThumbnailPosition = ThumbnailPosition.SUNK_THUMBNAIL;
		arrangePanelAndThumbnail(withAnimation);
		mSunkThumbnailButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150L);
		FabDirector.hide(mLiftDownThumbnailButton);
		FabDirector.show(mLiftUpThumbnailButton);
	}

    // サムネールを沈めたり浮かせたりする時に、FabDirectorを使う版。

    private void sinkThumbnailWithFabDirector() {

        // Sinks at once without animation and hides the buttons that follow the thumbnail. After
        // 500 ms it re-applies the sunk layout with animation and brings the buttons back through
        // FabDirector. Setting the state again on the UI thread leaves mPreviousThumbnailPosition
        // equal to SUNK.
        if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) {
            return;
        }

        mPreviousThumbnailPosition = mCurrentThumbnailPosition;
        mCurrentThumbnailPosition = ThumbnailPosition.SUNK_THUMBNAIL;

        // サムネールの位置と大きさを変更する。
        arrangePanelAndThumbnail(false);

        // サムネールに追随するボタンを消す。
        mLiftDownThumbnailButton.hideImmediately();
        mSunkThumbnailButton.hideImmediately();

        // The delay lets the resumed scene settle before the buttons come back.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPreviousThumbnailPosition = mCurrentThumbnailPosition;
                        mCurrentThumbnailPosition = ThumbnailPosition.SUNK_THUMBNAIL;
                        arrangePanelAndThumbnail(true);
                        FabDirector.show(mSunkThumbnailButton);
                        FabDirector.show(mLiftUpThumbnailButton);
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing when already normal. Returns to the bottom and hides every position button
     * except the normal base.
     */
    private void resetThumbnail(boolean withAnimation) {

        if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
            return;
        }

        mPreviousThumbnailPosition = mCurrentThumbnailPosition;
        mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
        arrangePanelAndThumbnail(withAnimation);
        mSunkThumbnailButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
        FabDirector.hide(mLiftUpThumbnailButton);
        FabDirector.hide(mLiftDownThumbnailButton);

    }

    /**
     * Only normal or sunk is stored, per orientation; a lifted state would be stored as Normal.
     * The document is written at once.
     */
    private void saveThumbnailPosition() {

        if (settingsForLandscapeShouldBeApplied()) {
            mDocument.setThumbnailPositionForLandscape(mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL ? FvDocumentFormat.ThumbnailPosition.Sunk : FvDocumentFormat.ThumbnailPosition.Normal);
        }
        else {
            mDocument.setThumbnailPosition(mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL ? FvDocumentFormat.ThumbnailPosition.Sunk : FvDocumentFormat.ThumbnailPosition.Normal);
        }

        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
    }

    /**
     * Acts only on a lifted thumbnail and returns it to the remembered position. Back at normal
     * both lift buttons go; back at sunk lift-up stays so it can be lifted again.
     */
    private void restoreThumbnail(boolean withAnimation) {

        if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) return;
        if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) return;

        // The previous position is not overwritten, so a later lift remembers the same origin.
        mCurrentThumbnailPosition = mPreviousThumbnailPosition;
        arrangePanelAndThumbnail(withAnimation);

        if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
            FabDirector.hide(mLiftUpThumbnailButton);
            FabDirector.hide(mLiftDownThumbnailButton);
        }
        else {
            mLiftDownThumbnailButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
        }
    }

    // FixedFlyのFabを更新する。選択されたブラシのFabだけを強調する。
    private void updateFixedPenFabs(DocumentViewScene.Brush selectedBrush) {

        // 一旦全てを非選択状態にする。
        int fillColor = 0xffbfbfbf;
        int strokeColor = 0xffbfbfbf;
        // Every preset first gets the unselected colors and then the chosen one gets the highlight
        // colors, so exactly one preset stands out.
        mPenSettingsButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenPointerButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenEraserButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenMarkerMagentaButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenMarkerYellowButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenThickRedButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenThinRedButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenThickBlackButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenThinBlackButton.setColor(fillColor, fillColor, strokeColor, fillColor);

        // 選択されている色だけ選択状態にする。
        final int FILL_HIGHLIGHT_COLOR = 0xffffffff;
        final int STROKE_HIGHLIGHT_COLOR = 0xffffffff;

        if (selectedBrush == Brush.BRUSH_THIN_BLACK) {
            mPenThinBlackButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_THICK_BLACK) {
            mPenThickBlackButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_THIN_RED) {
            mPenThinRedButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_THICK_RED) {
            mPenThickRedButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_MARKER_MAGENTA) {
            mPenMarkerMagentaButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_MARKER_YELLOW) {
            mPenMarkerYellowButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_ERASER) {
            mPenEraserButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_POINTER) {
            mPenPointerButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        // Only colors changed, so a redraw is requested directly.
        requestRender();
    }

    // テキストとフォトのサンプル画像に、選択中の色と太さで線を描いて表示する。
    private void setSampleImage(ImageView textImageView, Bitmap textBitmap,
                                ImageView photoImageView, Bitmap photoBitmap,
                                int selectedColor, float brushWidthScale)
    {
        // Redraws both sample previews with the same curve in the chosen color and width. The
        // width is converted from view to bitmap pixels along the side that limits the fit; for
        // example, a 1000 px wide image shown 500 px wide makes width 2 draw 4 px.
        float maxL;

        /////////////////////////////
        // テキストの場合

        Bitmap textImage = textBitmap;

        // ImageViewとサンプル画像のアスペクト比から、線の太さを画像の座標系に換算する。
        if ((float) textImageView.getHeight() / (float) textImageView.getWidth() > (float) textImage.getHeight() / (float) textImage.getWidth()) {
            maxL = brushWidthScale * (float) textImage.getWidth() / (float) textImageView.getWidth();
        }
        else {
            maxL = brushWidthScale * (float) textImage.getHeight() / (float) textImageView.getHeight();
        }

        // Draws on a mutable copy, so the decoded sample stays clean for the next redraw.
        Bitmap bitmap = textImage.copy(textImage.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The text sample multiplies the color after it is flattened onto white, so a marker tints
        // the text instead of covering it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        paint.setColor(colorForMultiplication(selectedColor));
        paint.setStrokeWidth(maxL);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);  // アンチエイリアスをかける


        // <Path>
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Path path = new Path();
        // The curve is given in fractions of the bitmap size, so it looks the same at any
        // resolution.
        path.moveTo(width * 0.1f, height * 0.1f);
        path.cubicTo(width * 0.6f, height * 0.1f, width * 0.7f, height * 0.5f, width * 0.6f, height * 0.7f);
        path.cubicTo(width * 0.5f, height * 0.9f, width * 0.3f, height * 0.7f, width * 0.3f, height * 0.5f);
        path.cubicTo(width * 0.3f, height * 0.3f, width * 0.5f, height * 0.1f, width * 0.9f, height * 0.4f);

        canvas.drawPath(path, paint);
        // </Path>

        textImageView.setImageBitmap(bitmap);


        /////////////////////////////
        // フォトの場合

        Bitmap photoImage = photoBitmap;

        // ImageViewとサンプル画像のアスペクト比から、線の太さを画像の座標系に換算する。
        if ((float) photoImageView.getHeight() / (float) photoImageView.getWidth() > (float) photoImage.getHeight() / (float) photoImage.getWidth()) {
            maxL = brushWidthScale * (float) photoImage.getWidth() / (float) photoImageView.getWidth();
        }
        else {
            maxL = brushWidthScale * (float) photoImage.getHeight() / (float) photoImageView.getHeight();
        }

        bitmap = photoImage.copy(photoImage.getConfig(), true);
        canvas = new Canvas(bitmap);
        paint = new Paint();
        // The photo sample paints the color as it is, alpha included.
        paint.setColor(selectedColor);
        paint.setStrokeWidth(maxL);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);  // アンチエイリアスをかける

        // <Path>
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        path = new Path();
        path.moveTo(width * 0.1f, height * 0.1f);
        path.cubicTo(width * 0.6f, height * 0.1f, width * 0.7f, height * 0.5f, width * 0.6f, height * 0.7f);
        path.cubicTo(width * 0.5f, height * 0.9f, width * 0.3f, height * 0.7f, width * 0.3f, height * 0.5f);
        path.cubicTo(width * 0.3f, height * 0.3f, width * 0.5f, height * 0.1f, width * 0.9f, height * 0.4f);

        canvas.drawPath(path, paint);
        // </Path>

        photoImageView.setImageBitmap(bitmap);
    }

    /**
     * Paints the patch background in its color, whatever drawable type the background is. On click
     * it writes that color for the brush being edited into the dialog's map, redraws the samples
     * and both pen buttons, and moves the selection stroke to this patch. selectedBrush is a
     * one-element array so the listener sees the brush chosen later in the dialog.
     */
    private void setupPatch(AlertDialog dialog, ImageButton imageButton, final int patchColor, final Brush[] selectedBrush,
                            final TreeMap<Brush, Integer> brushColorArray, final TreeMap<Brush, Float> brushWidthArray,
                            final ImageView textImageView, final Bitmap textBitmap, final ImageView photoImageView, final Bitmap photoBitmap,
                            final List<Pair<Integer, ImageButton>> patchButtonList)
    {
        // タッチされていない時のパッチの色を再設定
        Drawable drawable = imageButton.getBackground();
        // Layout backgrounds may be shape, gradient or plain color drawables, and each takes its
        // color differently.
        if (drawable instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) drawable;
            shapeDrawable.getPaint().setColor(patchColor);
        }
        else if (drawable instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(patchColor);
        }
        else if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            colorDrawable.setColor(patchColor);
        }

        // パッチのサンプル表示
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Edits only the dialog's copy; nothing is committed until OK.
                brushColorArray.put(selectedBrush[0], patchColor);

                setSampleImage(textImageView, textBitmap, photoImageView, photoBitmap,
                        patchColor, brushWidthArray.get(selectedBrush[0]));

                // ダイアログと画面のFabを更新する。色が不透明でなければ半透明扱いにする。
                updatePenSelectFab(
                        dialog, selectedBrush[0],
                        brushColorArray.get(selectedBrush[0]),
                        brushWidthArray.get(selectedBrush[0]),
                        (brushColorArray.get(selectedBrush[0]) & 0xff000000) != 0xff000000
                );

                // Strokes are removed from every other patch; only gradient backgrounds can carry
                // one.
                for (Pair<Integer, ImageButton> patchButton: patchButtonList) {
                    Drawable drawable = patchButton.second.getBackground();
                    if (imageButton == patchButton.second) {
                        continue;  // タップされているものは次の処理を行わない。
                    }
                    if (drawable instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                        gradientDrawable.setStroke(0, 0);  // 0をセットすると線は書かれない
                    }
                }

                if (drawable instanceof GradientDrawable) {
                    GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    gradientDrawable.setStroke(10, 0xff333333);
                }
            }
        });
    }


    /**
     * Outlines only the patch whose color equals the brush color; a color not in the palette
     * leaves none outlined.
     */
    private void highlightPatch(int brushColor, List<Pair<Integer, ImageButton>> patchButtonList)
    {
        for (Pair<Integer, ImageButton> patchButton: patchButtonList) {
            Drawable drawable = patchButton.second.getBackground();
            if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                // The comparison unboxes the stored color, so it matches on the color value.
                if (patchButton.first == brushColor) {
                    gradientDrawable.setStroke(10, 0xff333333);
                }
                else {
                    gradientDrawable.setStroke(0, 0);
                }
            }
        }
    }

    /**
     * Shows the border of the preset whose width matches exactly; a width set from the slider
     * between presets shows none.
     */
    private void highlightBrushWidth(float brushWidth, List<Pair<Float, ImageView>> brushWidthButtonList)
    {
        for (Pair<Float, ImageView> brushWidthButton: brushWidthButtonList) {
            if (brushWidthButton.first == brushWidth) {
                brushWidthButton.second.setVisibility(View.VISIBLE);
            }
            else {
                brushWidthButton.second.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides every width border, whatever width is passed.
     */
    private void unhighlightBrushWidth(float brushWidth, List<Pair<Float, ImageView>> brushWidthButtonList)
    {
        for (Pair<Float, ImageView> brushWidthButton: brushWidthButtonList) {
            brushWidthButton.second.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dialog variant: the same bitmap with the premultiplied flag set to true.
     */
    private Bitmap createPenSelectDialogFabBitmap(int color, float brushWidthAtThisTime, boolean isMarker) {
        return createPenSelectDialogFabBitmap(color, brushWidthAtThisTime, isMarker, true);
    }

    /**
     * Draws a 128 × 128 pen icon. A marker is a 40 px circle drawn first in white and then in the
     * brush color, under a marker overlay. A pen is the base bitmap with the pen shape filled in
     * the brush color through a DST_IN mask. A bar centred on y = 96 shows the width.
     */
    private Bitmap createPenSelectDialogFabBitmap(int color, float brushWidthAtThisTime, boolean isMarker, boolean isBitmapTouchedAndEdited) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap bitmap, baseBitmap, fillBitmap, penMaskBitmap;
        Canvas canvas, fillBitmapCanvas;

        if (isMarker)
        {

            // <Markerの処理>

            bitmap = Bitmap.createBitmap(128,128, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);  // Canvas for drawing filled circle before drawing base bitmap.

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            // inScaled false keeps the resource at its pixel size, so the fixed 128 px rectangles
            // line up.
            baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fab_pen_marker_base, options);

            paint.setColor(0xffffffff);
            // White first, so a translucent marker color shows over white and not over what lies
            // behind.
            canvas.drawCircle(64, 64, 40, paint);

            paint.setColor(color);

            canvas.drawCircle(64, 64, 40, paint);

            paint.setColor(0xffffffff);
            canvas.drawBitmap(baseBitmap, new Rect(0, 0, baseBitmap.getWidth() - 1, baseBitmap.getHeight() - 1), new Rect(0, 0, 127, 127), paint);
        }
        else  // not marker.
        {

            // <Pen(Thin and thick)の処理>

            bitmap = Bitmap.createBitmap(128,128, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            // <Firstly, draw the base layer of fab bitmap>
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fab_base, options);

            canvas.drawBitmap(baseBitmap, new Rect(0, 0, baseBitmap.getWidth() - 1, baseBitmap.getHeight() - 1), new Rect(0, 0, 127, 127), paint);

            // <Show pen>

            fillBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            // A solid layer of the brush color, cut to the pen shape next.
            fillBitmap.eraseColor(color);

            penMaskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fab_pen_mask, options);
            fillBitmapCanvas = new Canvas(fillBitmap);
            // DST_IN keeps the fill only where the mask is opaque, which cuts the pen shape out of
            // the solid color.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            fillBitmapCanvas.drawBitmap(penMaskBitmap, new Rect(0, 0, penMaskBitmap.getWidth() - 1, penMaskBitmap.getHeight() - 1), new Rect(0, 0, 127, 127), paint);

            // Back to normal compositing to lay the colored pen over the base.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawBitmap(fillBitmap, new Rect(0, 0, fillBitmap.getWidth() - 1, fillBitmap.getHeight() - 1), new Rect(0, 0, 127, 127), paint);
        }

        // <Show brush width>

        paint.setColor(color);
        // The bar is 0.7 × width + 0.5 px thick, so thin widths stay visible; for example, width 2
        // gives 1.9 px and width 12 gives 8.9 px.
        float brushWidthWithAdjustment = brushWidthAtThisTime * 0.7f + 0.5f;
        canvas.drawRect(30, 96.0f - (float) brushWidthWithAdjustment / 2.0f, 97, 96.0f + (float) brushWidthWithAdjustment / 2.0f, paint);

        // The last argument decides whether the bitmap is marked premultiplied.
        bitmap.setPremultiplied(isBitmapTouchedAndEdited);

        return bitmap;
    }

    /**
     * Sets one bitmap on both the dialog's preset button and the on-screen preset FAB for the
     * brush. The eraser and pointer have no color preset, so they return without change.
     */
    private void updatePenSelectFab(AlertDialog dialog, Brush selectedBrush, int brushColorArray, float brushWidthArray, boolean isAlphaEnabled) {

        ImageButton alertDialogImageButton = null;
        FvImageButton screenImageButton = null;

        switch (selectedBrush) {
            case BRUSH_THIN_BLACK:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_thin_black);
                screenImageButton = mPenThinBlackButton;
                break;
            case BRUSH_THICK_BLACK:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_thick_black);
                screenImageButton = mPenThickBlackButton;
                break;
            case BRUSH_THIN_RED:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_thin_red);
                screenImageButton = mPenThinRedButton;
                break;
            case BRUSH_THICK_RED:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_thick_red);
                screenImageButton = mPenThickRedButton;
                break;
            case BRUSH_MARKER_MAGENTA:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_magenta);
                screenImageButton = mPenMarkerMagentaButton;
                break;
            case BRUSH_MARKER_YELLOW:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_yellow);
                screenImageButton = mPenMarkerYellowButton;
                break;
            default:
                // 含めなくてもいいブラシ。
                return;
        }

        // ダイアログのボタンと画面のFabに同じBitmapを設定する。
        Bitmap fabBitmap = createPenSelectDialogFabBitmap(brushColorArray, brushWidthArray, isAlphaEnabled);
        // The same bitmap instance goes to both the dialog button and the screen FAB.
        alertDialogImageButton.setImageBitmap(fabBitmap);
        screenImageButton.setImageFromBitmap(fabBitmap);
    }

    // 画面のペンFabを確定済みの色と太さで描き直す。
    private void refreshScreenPenFabs() {
        // Repaints the six color presets from the committed maps. The dialog updates the screen
        // buttons while it is open, so after Cancel this puts the saved look back.
        Brush[] brushes = {Brush.BRUSH_THIN_BLACK, Brush.BRUSH_THICK_BLACK, Brush.BRUSH_THIN_RED,
                Brush.BRUSH_THICK_RED, Brush.BRUSH_MARKER_YELLOW, Brush.BRUSH_MARKER_MAGENTA};
        FvImageButton[] buttons = {mPenThinBlackButton, mPenThickBlackButton, mPenThinRedButton,
                mPenThickRedButton, mPenMarkerYellowButton, mPenMarkerMagentaButton};
        for (int i = 0; i < brushes.length; i++) {
            int color = mBrushColors.get(brushes[i]);
            buttons[i].setImageFromBitmap(createPenSelectDialogFabBitmap(color,
                    mBrushWidths.get(brushes[i]), (color & 0xff000000) != 0xff000000, false));
        }
    }

    /**
     * Edits brush color and width in a dialog that works on copies of the maps, so Cancel drops
     * every change. OK commits the copies, makes the edited brush current and saves both the six
     * color-brush configs and the current brush. The dialog is kept in mToBeClosedDialog so
     * onPause can dismiss it.
     */
    private void showPenSettingsDialog() {
        // A one-element array so the click listeners can change which brush is edited.
        final Brush[] targetBrush = new Brush[] {mCurrentBrush};
        // Note: set default pen value if currently selected brush is except for pen
        if (targetBrush[0] != Brush.BRUSH_THIN_BLACK && targetBrush[0] != Brush.BRUSH_THICK_BLACK &&
                targetBrush[0] != Brush.BRUSH_THIN_RED && targetBrush[0] != Brush.BRUSH_THICK_RED &&
                targetBrush[0] != Brush.BRUSH_MARKER_YELLOW && targetBrush[0] != Brush.BRUSH_MARKER_MAGENTA) {
            targetBrush[0] = Brush.BRUSH_THIN_BLACK;
        }
        // Note: copy member variables in case to be canceled
        final TreeMap<Brush, Integer> brushColors = new TreeMap<Brush, Integer>(mBrushColors);
        // Copies, so edits made while the dialog is open do not reach the live maps before OK.
        final TreeMap<Brush, Float> brushWidths = new TreeMap<Brush, Float>(mBrushWidths);
        // decode sample images without density scaling
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // The samples are decoded once per dialog and redrawn on copies.
        final Bitmap textImage = BitmapFactory.decodeResource(getResources(), R.drawable.sample_canvas_text, options);
        final Bitmap photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.sample_canvas_photo, options);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
        builder.setView(R.layout.dialog_pen_settings);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replacing the map references commits every edit at once.
                mBrushColors = brushColors;
                mBrushWidths = brushWidths;
                mCurrentBrush = targetBrush[0];

                // The screen FABs are brought in line with the chosen brush, as after a preset
                // tap.
                if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                    updateFixedPenFabs(mCurrentBrush);
                } else {
                    collapsePenFabs();
                }

                // Only the six color presets are saved; the eraser and pointer widths are fixed in
                // setBrush.
                List<Pair<Brush, Pair<Integer, Float>>> brushConfigList = new LinkedList<>();
                brushConfigList.add(new Pair<>(Brush.BRUSH_THIN_BLACK,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_THIN_BLACK),
                                mBrushWidths.get(Brush.BRUSH_THIN_BLACK))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_THICK_BLACK,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_THICK_BLACK),
                                mBrushWidths.get(Brush.BRUSH_THICK_BLACK))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_THIN_RED,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_THIN_RED),
                                mBrushWidths.get(Brush.BRUSH_THIN_RED))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_THICK_RED,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_THICK_RED),
                                mBrushWidths.get(Brush.BRUSH_THICK_RED))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_MARKER_YELLOW,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_MARKER_YELLOW),
                                mBrushWidths.get(Brush.BRUSH_MARKER_YELLOW))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_MARKER_MAGENTA,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_MARKER_MAGENTA),
                                mBrushWidths.get(Brush.BRUSH_MARKER_MAGENTA))));
                mSharedPreferences.setBrushConfig(brushConfigList);

                // The edited brush becomes the current one and is applied to every live canvas.
                mSharedPreferences.setUbiquitousBrush(mCurrentBrush.name());
                setBrush(mCurrentBrush);
                MyFirebaseAnalytics.logSelectBrushEvent(mCurrentBrush.name());
                mToBeClosedDialog = null;
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mToBeClosedDialog = null;
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Also runs after OK or Cancel, so the screen buttons always end up matching the
                // committed maps.
                refreshScreenPenFabs();
                mToBeClosedDialog = null;
            }
        });
        // Views exist only after create and show, so every findViewById below comes after show.
        final AlertDialog dialog = builder.create();
        dialog.show();
        mToBeClosedDialog = dialog;

        final ImageView textImageView = (ImageView)dialog.findViewById(R.id.sample_text);
        final ImageView photoImageView = (ImageView)dialog.findViewById(R.id.sample_photo);
        // Posts the first sample drawing to the UI queue instead of drawing at once;
        // setSampleImage divides by the views' measured sizes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSampleImage(textImageView, textImage, photoImageView, photoImage,
                                brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                    }
                });
            }
        }).start();

        final ImageButton patchBlack = (ImageButton)dialog.findViewById(R.id.patch_black);
        final ImageButton patchCudRed = (ImageButton)dialog.findViewById(R.id.patch_cud_red);
        final ImageButton patchCudGreen = (ImageButton)dialog.findViewById(R.id.patch_cud_green);
        final ImageButton patchCudBlue = (ImageButton)dialog.findViewById(R.id.patch_cud_blue);
        final ImageButton patchCudYellow = (ImageButton)dialog.findViewById(R.id.patch_cud_yellow);
        final ImageButton patchCudMagenta = (ImageButton)dialog.findViewById(R.id.patch_cud_magenta);
        final ImageButton patchCudCyan = (ImageButton)dialog.findViewById(R.id.patch_cud_cyan);
        final ImageButton patchGray = (ImageButton)dialog.findViewById(R.id.patch_gray);
        final ImageButton patchRed = (ImageButton)dialog.findViewById(R.id.patch_red);
        final ImageButton patchGreen = (ImageButton)dialog.findViewById(R.id.patch_green);
        final ImageButton patchBlue = (ImageButton)dialog.findViewById(R.id.patch_blue);
        final ImageButton patchYellow = (ImageButton)dialog.findViewById(R.id.patch_yellow);
        final ImageButton patchMagenta = (ImageButton)dialog.findViewById(R.id.patch_magenta);
        final ImageButton patchCyan = (ImageButton)dialog.findViewById(R.id.patch_cyan);
        final ImageButton patchMarkerBlack = (ImageButton)dialog.findViewById(R.id.patch_marker_black);
        final ImageButton patchMarkerRed = (ImageButton)dialog.findViewById(R.id.patch_marker_red);
        final ImageButton patchMarkerGreen = (ImageButton)dialog.findViewById(R.id.patch_marker_green);
        final ImageButton patchMarkerBlue = (ImageButton)dialog.findViewById(R.id.patch_marker_blue);
        final ImageButton patchMarkerYellow = (ImageButton)dialog.findViewById(R.id.patch_marker_yellow);
        final ImageButton patchMarkerMagenta = (ImageButton)dialog.findViewById(R.id.patch_marker_magenta);
        final ImageButton patchMarkerCyan = (ImageButton)dialog.findViewById(R.id.patch_marker_cyan);

        // color, patch button
        List<Pair<Integer, ImageButton>> colorButtons = new LinkedList<>();
        // The palette. The last seven entries have an alpha below ff and are drawn as markers.
        colorButtons.add(new Pair<>(0xff000000, patchBlack));
        colorButtons.add(new Pair<>(0xffb6434d, patchCudRed));
        colorButtons.add(new Pair<>(0xff2c9b63, patchCudGreen));
        colorButtons.add(new Pair<>(0xff1f54a3, patchCudBlue));
        colorButtons.add(new Pair<>(0xfffdc031, patchCudYellow));
        colorButtons.add(new Pair<>(0xffa53a7b, patchCudMagenta));
        colorButtons.add(new Pair<>(0xff387a7c, patchCudCyan));
        colorButtons.add(new Pair<>(0xff777777, patchGray));
        colorButtons.add(new Pair<>(0xffff0000, patchRed));
        colorButtons.add(new Pair<>(0xff00ff00, patchGreen));
        colorButtons.add(new Pair<>(0xff0000ff, patchBlue));
        colorButtons.add(new Pair<>(0xffffff00, patchYellow));
        colorButtons.add(new Pair<>(0xffff00ff, patchMagenta));
        colorButtons.add(new Pair<>(0xff00ffff, patchCyan));
        colorButtons.add(new Pair<>(0x3f000000, patchMarkerBlack));
        colorButtons.add(new Pair<>(0x5fff0000, patchMarkerRed));
        colorButtons.add(new Pair<>(0x5f00ff00, patchMarkerGreen));
        colorButtons.add(new Pair<>(0x5f0000ff, patchMarkerBlue));
        colorButtons.add(new Pair<>(0x7fffff00, patchMarkerYellow));
        colorButtons.add(new Pair<>(0x5fff00ff, patchMarkerMagenta));
        colorButtons.add(new Pair<>(0x5f00ffff, patchMarkerCyan));

        // Outlines the patch for the brush being edited when the dialog opens.
        highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
        setupPatch(dialog, patchBlack, 0xff000000, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudRed, 0xffb6434d, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudGreen, 0xff2c9b63, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudBlue, 0xff1f54a3, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudYellow, 0xfffdc031, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudMagenta, 0xffa53a7b, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudCyan, 0xff387a7c, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchGray, 0xff777777, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchRed, 0xffff0000, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchGreen, 0xff00ff00, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchBlue, 0xff0000ff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchYellow, 0xffffff00, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMagenta, 0xffff00ff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCyan, 0xff00ffff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerBlack, 0x3f000000, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerRed, 0x5fff0000, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerGreen, 0x5f00ff00, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerBlue, 0x5f0000ff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerYellow, 0x7fffff00, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerMagenta, 0x5fff00ff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerCyan, 0x5f00ffff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);

        final ImageButton widthButton1 = (ImageButton)dialog.findViewById(R.id.width_1);
        final ImageButton widthButton2 = (ImageButton)dialog.findViewById(R.id.width_2);
        final ImageButton widthButton3 = (ImageButton)dialog.findViewById(R.id.width_3);
        final ImageButton widthButton4 = (ImageButton)dialog.findViewById(R.id.width_4);

        // width, border
        List<Pair<Float, ImageView>> brushWidthButtons = new LinkedList<>();
        // Preset widths with their border views. The slider stores width × 10, so 0.5 is 5, 2 is
        // 20, 6 is 60 and 12 is 120.
        brushWidthButtons.add(new Pair<>(0.5f, (ImageView)dialog.findViewById(R.id.width_1_border)));
        brushWidthButtons.add(new Pair<>(2f, (ImageView)dialog.findViewById(R.id.width_2_border)));
        brushWidthButtons.add(new Pair<>(6f, (ImageView)dialog.findViewById(R.id.width_3_border)));
        brushWidthButtons.add(new Pair<>(12f, (ImageView)dialog.findViewById(R.id.width_4_border)));
        highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
        final SeekBar widthBar = (SeekBar)dialog.findViewById(R.id.width_seekbar);
        // A width such as 2.35 becomes progress 23, since the cast truncates.
        widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);

        widthButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setProgress fires the slider listener, which clears the borders, so this
                // preset's border is set again after it.
                widthBar.setProgress(5, true);
                brushWidths.put(targetBrush[0], 0.5f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                // Passes the literal width so the button bitmap shows the preset exactly.
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        0.5f, (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
        });
        widthButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthBar.setProgress(20, true);
                brushWidths.put(targetBrush[0], 2.0f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        2f, (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
        });
        widthButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthBar.setProgress(60, true);
                brushWidths.put(targetBrush[0], 6f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        6f, (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
        });
        widthButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthBar.setProgress(120, true);
                brushWidths.put(targetBrush[0], 12f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        12f, (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
        });

        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Slider progress maps to width / 10, so any tenth can be chosen and no preset
                // border stays lit.
                brushWidths.put(targetBrush[0], progress / 10f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                unhighlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        brushWidths.get(targetBrush[0]), (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {}
        });

        final ImageButton thinBlackButton = (ImageButton)dialog.findViewById(R.id.pen_thin_black);
        final ImageButton thickBlackButton = (ImageButton)dialog.findViewById(R.id.pen_thick_black);
        final ImageButton thinRedButton = (ImageButton)dialog.findViewById(R.id.pen_thin_red);
        final ImageButton thickRedButton = (ImageButton)dialog.findViewById(R.id.pen_thick_red);
        final ImageButton yellowButton = (ImageButton)dialog.findViewById(R.id.pen_yellow);
        final ImageButton magentaButton = (ImageButton)dialog.findViewById(R.id.pen_magenta);

        // The dialog's preset buttons show the committed values at open time.
        thinBlackButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_THIN_BLACK),
                mBrushWidths.get(Brush.BRUSH_THIN_BLACK), (mBrushColors.get(Brush.BRUSH_THIN_BLACK) & 0xff000000) != 0xff000000));
        thickBlackButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_THICK_BLACK),
                mBrushWidths.get(Brush.BRUSH_THICK_BLACK), (mBrushColors.get(Brush.BRUSH_THICK_BLACK) & 0xff000000) != 0xff000000));
        thinRedButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_THIN_RED),
                mBrushWidths.get(Brush.BRUSH_THIN_RED), (mBrushColors.get(Brush.BRUSH_THIN_RED) & 0xff000000) != 0xff000000));
        thickRedButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_THICK_RED),
                mBrushWidths.get(Brush.BRUSH_THICK_RED), (mBrushColors.get(Brush.BRUSH_THICK_RED) & 0xff000000) != 0xff000000));
        yellowButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_MARKER_YELLOW),
                mBrushWidths.get(Brush.BRUSH_MARKER_YELLOW), (mBrushColors.get(Brush.BRUSH_MARKER_YELLOW) & 0xff000000) != 0xff000000));
        magentaButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_MARKER_MAGENTA),
                mBrushWidths.get(Brush.BRUSH_MARKER_MAGENTA), (mBrushColors.get(Brush.BRUSH_MARKER_MAGENTA) & 0xff000000) != 0xff000000));

        // The brush being edited gets no filter; the click listeners dim the other five.
        switch (targetBrush[0]) {
            case BRUSH_THIN_BLACK:
                thinBlackButton.setColorFilter(0);
                break;
            case BRUSH_THICK_BLACK:
                thickBlackButton.setColorFilter(0);
                break;
            case BRUSH_THIN_RED:
                thinRedButton.setColorFilter(0);
                break;
            case BRUSH_THICK_RED:
                thickRedButton.setColorFilter(0);
                break;
            case BRUSH_MARKER_YELLOW:
                yellowButton.setColorFilter(0);
                break;
            case BRUSH_MARKER_MAGENTA:
                magentaButton.setColorFilter(0);
                break;
        }

        // Each brush listener switches the edited brush, outlines its color and width, dims the
        // other buttons, moves the slider and redraws the samples.
        final View.OnClickListener thinBlackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_THIN_BLACK;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        thinBlackButton.setOnClickListener(thinBlackListener);
        final View.OnClickListener thickBlackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_THICK_BLACK;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        thickBlackButton.setOnClickListener(thickBlackListener);
        final View.OnClickListener thinRedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_THIN_RED;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        thinRedButton.setOnClickListener(thinRedListener);
        final View.OnClickListener thickRedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_THICK_RED;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        thickRedButton.setOnClickListener(thickRedListener);
        final View.OnClickListener yellowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_MARKER_YELLOW;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        yellowButton.setOnClickListener(yellowListener);
        final View.OnClickListener magentaListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_MARKER_MAGENTA;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        magentaButton.setOnClickListener(magentaListener);
    }

    /**
     * In fixed mode, or for any button other than the current-pen one, it picks the brush for the
     * tapped preset, opens the settings for the settings button, updates the FABs, and saves and
     * applies the brush. Otherwise the current-pen button toggles the presets open or closed. A
     * settings tap keeps and saves the previous brush.
     */
    private void onPenSelectionFabTap(FvWidget tapted) {
        if (mSharedPreferences.getFixedPenSelectionFabEnabled() || tapted != mCurrentPenButton) {
            if (tapted == mPenThinBlackButton) {
                mCurrentBrush = Brush.BRUSH_THIN_BLACK;
            } else if (tapted == mPenThickBlackButton) {
                mCurrentBrush = Brush.BRUSH_THICK_BLACK;
            } else if (tapted == mPenThinRedButton) {
                mCurrentBrush = Brush.BRUSH_THIN_RED;
            } else if (tapted == mPenThickRedButton) {
                mCurrentBrush = Brush.BRUSH_THICK_RED;
            } else if (tapted == mPenMarkerMagentaButton) {
                mCurrentBrush = Brush.BRUSH_MARKER_MAGENTA;
            } else if (tapted == mPenMarkerYellowButton) {
                mCurrentBrush = Brush.BRUSH_MARKER_YELLOW;
            } else if (tapted == mPenEraserButton) {
                mCurrentBrush = Brush.BRUSH_ERASER;
            } else if (tapted == mPenPointerButton) {
                mCurrentBrush = Brush.BRUSH_POINTER;
            } else if (tapted == mPenSettingsButton) {
                // The dialog commits its own brush on OK; here the current brush is saved
                // unchanged.
                showPenSettingsDialog();
            }
            if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                updateFixedPenFabs(mCurrentBrush);
            } else {
                collapsePenFabs();
            }
            // Saved at once so the next resume restores this brush.
            mSharedPreferences.setUbiquitousBrush(mCurrentBrush.name());

            setBrush(mCurrentBrush);
            MyFirebaseAnalytics.logSelectBrushEvent(mCurrentBrush.name());
        } else {
            if (mPenFabsExpanded) {
                collapsePenFabs();
            } else {
                expandPenFabs();
            }
        }
    }


    /**
     * Leaves handwriting: hides the pen UI (keeping fixed presets in stylus mode), stops the
     * canvases from drawing with fingers and from absorbing gestures so the page can pan again,
     * and saves pending strokes.
     */
    private void endHandwrite() {
        mPenSelectedButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 150);
        if (!mSharedPreferences.getStylusModeEnabled()) {
            FabDirector.hide(mCurrentPenButton);
        }

        // In stylus mode with fixed presets the row stays, since the stylus can still draw.
        if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
            if (!mSharedPreferences.getStylusModeEnabled()) {
                hidePenFabsOnTheBottom();
            }
        } else {
            collapsePenFabsNow();
        }

        if (mHandwriteCanvas != null) {
            mHandwriteCanvas.setAcceptFinger(false);
            absorbTouchEvent(mHandwriteCanvas, false);
        }
        if (mDualHandwriteCanvas.first != null) {
            mDualHandwriteCanvas.first.setAcceptFinger(false);
            absorbTouchEvent(mDualHandwriteCanvas.first, false);
        }
        if (mDualHandwriteCanvas.second != null) {
            mDualHandwriteCanvas.second.setAcceptFinger(false);
            absorbTouchEvent(mDualHandwriteCanvas.second, false);
        }
        // Pending strokes are written when handwriting ends, not only after the autosave delay.
        saveCurrentHandwriteCanvasIfUpdated();

        mIsNowHandwriting = false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FvWidget.OnTapListener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onTap(FvWidget target, FvMotionEvent e) {
        // Dispatches taps on the scene's buttons and on the pinned base. It returns true to
        // consume the tap, except for a pinned-base tap while the close buttons are closed.
        if (target == mPenButton) {
            if (mWriteHandwrittenBitmapCount > 0) {
                //
                // Ignore tap input while handwritten bitmaps are still being written.
                //
                return true;
            }

            // Entering handwriting shows the pen-selected toggle over the pen button.
            mPenSelectedButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);
            if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                showPenFabsOnTheBottom(false);
            } else {
                FabDirector.show(mCurrentPenButton);
            }

            // The canvas is created on demand in finger mode; stylus mode already has one.
            prepareHandwriteCanvas();

            mIsNowHandwriting = true;
        } else if (target == mPenSelectedButton) {
            endHandwrite();
        } else if (target == mCurrentPenButton || target == mPenThinBlackButton || target == mPenThickBlackButton ||
                target == mPenThinRedButton || target == mPenThickRedButton ||
                target == mPenMarkerMagentaButton || target == mPenMarkerYellowButton || target == mPenEraserButton ||
                target == mPenPointerButton || target == mPenSettingsButton) {
            onPenSelectionFabTap(target);
        } else if (target == mPrintButton) {
            // Strokes are saved first, so the print scene reads them from disk.
            saveCurrentHandwriteCanvasIfUpdated();

            setStartSceneAnimationDestination(fcCenter(), FvWidget.Anchor.BOTTOM_LEFT);
            setStartSceneAnimationType(FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT);
            setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
            setStartSceneAnimationDuration(500L);
            setStartedSceneFinishAnimationDuration(500L);
            // The global page index is set to −1 before the print scene starts, whereas the menu's
            // print item sets the target page.
            mGlobalVariables.currentPageIndex = -1;
            mMainActivity.startScene(PrintSingleScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
        } else if (target == mLongPressMenuButton) {
            // Single view targets the current page with a centred menu.
            if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
                mMenuTargetIndex = mMainPanel.getCurrentPageIndex();
                showMenu(e);
            } else {
                // Dual view targets the right page when there is one, and puts a switch button
                // into the menu when a left page also exists.
                if (mDualPanel.getCurrentRightPage() != null) {
                    mDualPanel.setHighlight(false, true);
                    mMenuTargetIndex = mDualPanel.getCurrentRightPageIndex();
                    showMenu(e, FvMenu.Position.RIGHT);

                    if (mDualPanel.getCurrentLeftPage() != null) {
                        FvWidget menuBody = mMenuRoot.getBody();
                        // The switch button is parented to the menu body so it opens and closes
                        // with the menu.
                        mChangeTargetPageButton.setParent(menuBody);
                        mChangeTargetPageButton.setGeometry(new FvDpPoint(0, 8), new FvDpSize(56, 56), FvWidget.Anchor.BOTTOM_LEFT);
                        mChangeTargetPageButton.showImmediately();
                    }
                } else {
                    mDualPanel.setHighlight(true, false);
                    mMenuTargetIndex = mDualPanel.getCurrentLeftPageIndex();
                    showMenu(e, FvMenu.Position.LEFT);
                }
            }
        } else if (target == mRemoveHandwriteButton) {
            // In dual view both visible pages are cleared.
            if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
                removeHandwrite(mMainPanel.getCurrentPageIndex());
            } else {
                removeHandwrite(mDualPanel.getCurrentLeftPageIndex());
                removeHandwrite(mDualPanel.getCurrentRightPageIndex());
            }
        } else if (target == mChangeTargetPageButton) {
            // getHighlight().first is true when the left page is the current target, so the switch
            // goes to the right page; otherwise to the left.
            boolean toRight = (Boolean) mDualPanel.getHighlight().first;
            // The open menu is contracted and a new one is shown for the other page.
            mMenuRoot.contract();

            if (toRight) {
                mDualPanel.setHighlight(false, true);
                mMenuTargetIndex = mDualPanel.getCurrentRightPageIndex();
                showMenu(e, FvMenu.Position.RIGHT);
            } else {
                mDualPanel.setHighlight(true, false);
                mMenuTargetIndex = mDualPanel.getCurrentLeftPageIndex();
                showMenu(e, FvMenu.Position.LEFT);
            }

            if (mDualPanel.getCurrentLeftPage() != null) {
                FvWidget menuBody = mMenuRoot.getBody();
                mChangeTargetPageButton.setParent(menuBody);
                mChangeTargetPageButton.setGeometry(new FvDpPoint(0, 8), new FvDpSize(56, 56), FvWidget.Anchor.BOTTOM_LEFT);
                mChangeTargetPageButton.showImmediately();
            }
        } else if (target == mSinglePageButton) {
            // The single button is showing in single mode, so tapping it switches to dual and
            // saves that choice for the current orientation.
            endHandwrite();

            mViewMode = ViewMode.VIEW_MODE_DUAL;
            mDualPageButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);
            FabDirector.show(mOddAtLeftButton);
            if (mOddPageMode == OddPageMode.ODD_PAGE_AT_RIGHT) {
                FabDirector.show(mOddAtRightButton);
            }
            showAppropriateMainPanel(false);

            // Stylus mode prepares canvases 500 ms later, once the new panel shows; a pending
            // preparation is interrupted first.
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
                        }
                    }
                });
                mPrepareHandwriteThread.start();
            }

            if (settingsForLandscapeShouldBeApplied()) {
                mDocument.setScreenWhenDualAvailableForLandscape(FvDocumentFormat.Screen.Dual);
            } else {
                mDocument.setScreenWhenDualAvailable(FvDocumentFormat.Screen.Dual);
            }
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        } else if (target == mDualPageButton) {
            // The dual button covers the single one in dual mode, so tapping it returns to single
            // view.
            endHandwrite();

            mViewMode = ViewMode.VIEW_MODE_SINGLE;
            mDualPageButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
            FabDirector.hide(mOddAtLeftButton);
            FabDirector.hide(mOddAtRightButton);
            showAppropriateMainPanel(false);

            // A mostly-portrait document in landscape is fitted to width and scrolled to its top
            // again.
            if (settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument()) {
                mMainPanel.fitToContentWidth();
                mMainPanel.moveToTop();
            }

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
                        }
                    }
                });
                mPrepareHandwriteThread.start();
            }

            if (settingsForLandscapeShouldBeApplied()) {
                mDocument.setScreenWhenDualAvailableForLandscape(FvDocumentFormat.Screen.Single);
            } else {
                mDocument.setScreenWhenDualAvailable(FvDocumentFormat.Screen.Single);
            }
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        } else if (target == mOddAtLeftButton) {
            // Odd-at-left shows in the default state; tapping moves the first page to the right
            // and shows the odd-at-right button over it.
            mOddPageMode = OddPageMode.ODD_PAGE_AT_RIGHT;
            mDualPanel.setFirstPageOnTheRight();
            mOddAtRightButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);

            mDocument.setOddPageAt(FvDocumentFormat.OddPageAt.Right);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        } else if (target == mOddAtRightButton) {
            // Tapping odd-at-right moves the first page back to the left and uncovers the base
            // button.
            mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;
            mDualPanel.setFirstPageOnTheLeft();
            mOddAtRightButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);

            mDocument.setOddPageAt(FvDocumentFormat.OddPageAt.Left);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        } else if (target == mNormalThumbnailButton) {
            // The normal button is the visible one when the thumbnail is normal, so tapping it
            // sinks the thumbnail. The choice is saved per orientation, and fixed presets are laid
            // out again for the new strip height.
            sinkThumbnail(true);
            saveThumbnailPosition();

            if (mSharedPreferences.getFixedPenSelectionFabEnabled() &&
                    (mSharedPreferences.getStylusModeEnabled() || mIsNowHandwriting)) {
                showPenFabsOnTheBottom(true);
            }
        } else if (target == mSunkThumbnailButton) {
            // The sunk button covers the normal one while sunk, so tapping it resets the
            // thumbnail.
            resetThumbnail(true);
            saveThumbnailPosition();

            if (mSharedPreferences.getFixedPenSelectionFabEnabled() &&
                    (mSharedPreferences.getStylusModeEnabled() || mIsNowHandwriting)) {
                showPenFabsOnTheBottom(true);
            }
        } else if (target == mLiftUpThumbnailButton) {
            liftUpThumbnail(true);
        } else if (target == mLiftDownThumbnailButton) {
            restoreThumbnail(true);
        } else if (target == mPinnedDocumentsBase) {
            // Outside close-button mode the tap is not consumed and passes through to the
            // document.
            if (mPinnedDocumentLongPressed) {
                closePinnedPanelCloseButtons();
                return true;
            }
            return false;
        }

        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FvWidget.OnStylusUpListener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onStylusUp(FvWidget target, FvMotionEvent e) {
        // A stylus tap on a pen button is handled like a finger tap.
        onPenSelectionFabTap(target);

        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // color
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private int colorForMultiplication(int color) {
        // Flattens a translucent color onto white so multiply blending gives the same look: each
        // channel becomes (255 − a) + c × a / 255. For example, 0x7fffff00 gives a = 127, red and
        // green 128 + 127 = 255 and blue 128, so 0xffffff80. An opaque color keeps its channels
        // and alpha is forced to ff.
        int a = (color >> 24) & 0xff;
        int b = 0xff - a;
        int r = Math.min(0xff, b + ((color >> 16) & 0xff) * a / 0xff);
        int g = Math.min(0xff, b + ((color >> 8) & 0xff) * a / 0xff);
        int b_ = Math.min(0xff, b + ((color >> 0) & 0xff) * a / 0xff);
        return 0xff000000 | (r << 16) | (g << 8) | (b_ << 0);
    }

    /**
     * Multiply canvases need the flattened color; other canvases take the color as it is.
     */
    private int appropriateColor(int color, FvHandWriteCanvas canvas) {
        return canvas.getBlendMode() == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION ? colorForMultiplication(color) : color;
    }

    /**
     * Applies a brush to one canvas; a null canvas is skipped, so callers can pass all three
     * slots. Color presets take their width and color from the maps, the eraser is 20 wide and the
     * pointer 40 with its bitmap. Pointer mode is on only for the pointer brush.
     */
    public void setBrush(FvHandWriteCanvas canvas, Brush brush) {
        if (canvas == null) {
            return;
        }

        switch (brush) {
            case BRUSH_THIN_BLACK:
            case BRUSH_THICK_BLACK:
            case BRUSH_THIN_RED:
            case BRUSH_THICK_RED:
            case BRUSH_MARKER_MAGENTA:
            case BRUSH_MARKER_YELLOW:
                canvas.setBrushWidth(mBrushWidths.get(brush));
                canvas.setBrushColor(appropriateColor(mBrushColors.get(brush), canvas));
                break;
            case BRUSH_ERASER:
                canvas.setBrushWidth(20.0f);
                //
                // Multiplication blending erases with white, other modes with transparency.
                //
                if (canvas.getBlendMode() == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) {
                    canvas.setBrushColor(0xffffffff);
                } else {
                    canvas.setBrushColor(0x00000000);
                }
                break;
            // The pointer draws a bitmap instead of a stroke; the preference picks which one.
            case BRUSH_POINTER:
                canvas.setBrushWidth(40.0f);
                canvas.setPointerBitmap(BitmapFactory.decodeResource(getResources(),
                        mSharedPreferences.getCudLaserPointerSelected() ? R.drawable.laser_pointer : R.drawable.laser_pointer2));
                break;
            default:
                break;
        }

        canvas.setPointerModeEnabled(brush == Brush.BRUSH_POINTER);
        // The eraser width is set to 20 on every call, whichever brush is chosen.
        canvas.setEraserWidth(20.0f);
    }

    /**
     * Applies to every slot, since only the slots for the current view mode hold canvases.
     */
    public void setBrush(Brush brush) {
        setBrush(mHandwriteCanvas, brush);
        setBrush(mDualHandwriteCanvas.first, brush);
        setBrush(mDualHandwriteCanvas.second, brush);
    }

    /**
     * Finger strokes: touch-down cancels the pending autosave and touch-up restarts the 2 s
     * countdown.
     */
    private void setHandwriteOnUpDownListener(FvWidget widget) {
        widget.setOnUpListener(new FvWidget.OnUpListener() {
            public boolean onUp(FvWidget widget, FvMotionEvent e) {
                mAutoSaveHandwriteThread.interrupt();
                mAutoSaveHandwriteThread = new Thread(mAutoSaveHandwriteRunnable);
                mAutoSaveHandwriteThread.start();

                return false;
            }
        });

        widget.setOnDownListener(new FvWidget.OnDownListener() {
            public boolean onDown(FvWidget widget, FvMotionEvent e) {
                mAutoSaveHandwriteThread.interrupt();
                return false;
            }
        });
    }

    /**
     * The same countdown driven by stylus events.
     */
    private void setHandwriteOnStylusUpDownListener(FvWidget widget) {
        widget.setOnStylusUpListener(new FvWidget.OnStylusUpListener() {
            public boolean onStylusUp(FvWidget widget, FvMotionEvent e) {
                mAutoSaveHandwriteThread.interrupt();
                mAutoSaveHandwriteThread = new Thread(mAutoSaveHandwriteRunnable);
                mAutoSaveHandwriteThread.start();

                return false;
            }
        });

        widget.setOnStylusDownListener(new FvWidget.OnStylusDownListener() {
            public boolean onStylusDown(FvWidget widget, FvMotionEvent e) {
                mAutoSaveHandwriteThread.interrupt();
                return false;
            }
        });
    }

    /**
     * Creates a canvas over the current page when that page's texture comes from the document;
     * other page kinds get none. A saved bitmap seeds the canvas, otherwise a blank 2048 px one is
     * made. The page is checked again under the drawing lock so a page turned in the meantime gets
     * no canvas.
     */
    private void prepareHandwriteCanvasSingle() {
        FvPage currentPage = mMainPanel.getCurrentPage();
        if (currentPage == null) {
            return;
        }
        FvAbstractImageSource textureSource = currentPage.getTextureSource();
        // Only document-backed pages can carry handwriting.
        if (!(textureSource instanceof FvDocumentSource)) {
            return;
        }

        FvDocumentSource fvDocumentSource = (FvDocumentSource) textureSource;
        int pageIndex = fvDocumentSource.getPageIndex();
        FvDocumentFormat documentFormat = mDocument;
        // The saved bitmap and a non-handwriting source are loaded before the lock, so the locked
        // part stays short.
        Bitmap handwriteBitmap = documentFormat.getHandwrittenBitmap(fvDocumentSource.getPageIndex());
        FvDocumentSource documentSource = new FvDocumentSource(documentFormat, pageIndex, false, mPdfRenderer);

        mMainPanel.lockDrawing();
        if (mMainPanel.getCurrentPageIndex() == pageIndex) {
            if (handwriteBitmap == null) {
                mHandwriteCanvas = mMainPanel.prepareHandwriteCanvas(2048, documentSource, documentFormat.getBlendMode(pageIndex));
            } else {
                mHandwriteCanvas = mMainPanel.prepareHandwriteCanvas(handwriteBitmap, documentSource, documentFormat.getBlendMode(pageIndex));
            }
            if (mHandwriteCanvas != null) {
                // When using the stylus, fingers don't draw
                mHandwriteCanvas.setAcceptFinger(!mSharedPreferences.getStylusModeEnabled());
                setBrush(mCurrentBrush);
                // In finger mode the canvas absorbs scrolls and presses, so drawing does not pan
                // the page.
                absorbTouchEvent(mHandwriteCanvas, !mSharedPreferences.getStylusModeEnabled());
            }
        }

        // Stylus mode listens only to stylus events; finger mode listens to both.
        if (mHandwriteCanvas != null) {
            if (mSharedPreferences.getStylusModeEnabled()) {
                setHandwriteOnStylusUpDownListener(mHandwriteCanvas);
            } else {
                setHandwriteOnUpDownListener(mHandwriteCanvas);
                setHandwriteOnStylusUpDownListener(mHandwriteCanvas);
            }
        }

        // Always unlocked, whether or not a canvas was made.
        mMainPanel.unlockDrawing();
    }

    /**
     * Works like single view for both spread pages. A missing side gets index −1, no source and
     * multiply blending. Canvases are attached only if both indexes still match under the lock.
     */
    private void prepareHandwriteCanvasDual() {
        FvPage currentLeftPage = mDualPanel.getCurrentLeftPage();
        FvPage currentRightPage = mDualPanel.getCurrentRightPage();

        FvAbstractImageSource leftTextureSource = (currentLeftPage == null) ? null : currentLeftPage.getTextureSource();
        FvAbstractImageSource rightTextureSource = (currentRightPage == null) ? null : currentRightPage.getTextureSource();

        FvDocumentSource fvDocumentSourceLeft = (leftTextureSource instanceof FvDocumentSource) ? (FvDocumentSource) leftTextureSource : null;
        FvDocumentSource fvDocumentSourceRight = (rightTextureSource instanceof FvDocumentSource) ? (FvDocumentSource) rightTextureSource : null;
        FvDocumentFormat documentFormat = mDocument;

        int leftPageIndex = (fvDocumentSourceLeft == null) ? -1 : fvDocumentSourceLeft.getPageIndex();
        int rightPageIndex = (fvDocumentSourceRight == null) ? -1 : fvDocumentSourceRight.getPageIndex();

        Bitmap leftHandwriteBitmap = (documentFormat == null) ? null : documentFormat.getHandwrittenBitmap(leftPageIndex);
        Bitmap rightHandwriteBitmap = (documentFormat == null) ? null : documentFormat.getHandwrittenBitmap(rightPageIndex);
        FvDocumentSource leftDocumentSource = (fvDocumentSourceLeft == null) ? null : new FvDocumentSource(documentFormat, leftPageIndex, false, mPdfRenderer);
        FvDocumentSource rightDocumentSource = (fvDocumentSourceRight == null) ? null : new FvDocumentSource(documentFormat, rightPageIndex, false, mPdfRenderer);
        // A missing side is given multiply blending so the panel gets a definite mode.
        FvHandWriteCanvas.BlendMode leftBlendMode = (leftPageIndex < 0) ? FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION : documentFormat.getBlendMode(leftPageIndex);
        FvHandWriteCanvas.BlendMode rightBlendMode = (rightPageIndex < 0) ? FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION : documentFormat.getBlendMode(rightPageIndex);

        mDualPanel.lockDrawing();
        if (mDualPanel.getCurrentLeftPageIndex() == leftPageIndex) {
            if (mDualPanel.getCurrentRightPageIndex() == rightPageIndex) {
                // カレントページ番号を確認し、ビットマップ割り当て実行
                mDualHandwriteCanvas = mDualPanel.prepareHandwriteCanvas(leftHandwriteBitmap, leftDocumentSource, leftBlendMode,
                        rightHandwriteBitmap, rightDocumentSource, rightBlendMode, 2048);
                FvHandWriteCanvas leftHandwriteCanvas = mDualHandwriteCanvas.first;
                FvHandWriteCanvas rightHandwriteCanvas = mDualHandwriteCanvas.second;

                // When using the stylus, fingers don't draw
                if (leftHandwriteCanvas != null) {
                    leftHandwriteCanvas.setAcceptFinger(!mSharedPreferences.getStylusModeEnabled());
                    absorbTouchEvent(leftHandwriteCanvas, !mSharedPreferences.getStylusModeEnabled());
                    if (mSharedPreferences.getStylusModeEnabled()) {
                        setHandwriteOnStylusUpDownListener(leftHandwriteCanvas);
                    } else {
                        setHandwriteOnUpDownListener(leftHandwriteCanvas);
                        setHandwriteOnStylusUpDownListener(leftHandwriteCanvas);
                    }
                }
                if (rightHandwriteCanvas != null) {
                    rightHandwriteCanvas.setAcceptFinger(!mSharedPreferences.getStylusModeEnabled());
                    absorbTouchEvent(rightHandwriteCanvas, !mSharedPreferences.getStylusModeEnabled());
                    if (mSharedPreferences.getStylusModeEnabled()) {
                        setHandwriteOnStylusUpDownListener(rightHandwriteCanvas);
                    } else {
                        setHandwriteOnUpDownListener(rightHandwriteCanvas);
                        setHandwriteOnStylusUpDownListener(rightHandwriteCanvas);
                    }
                }

                // The brush is applied once both canvases exist.
                setBrush(mCurrentBrush);
            }
        }
        mDualPanel.unlockDrawing();
    }

    /**
     * Rebuilds the canvases after a page insert or delete but keeps the pen state: if handwriting
     * was off, endHandwrite turns the new canvases back to non-drawing.
     */
    public void prepareHandwriteCanvasKeepingButton() {
        boolean isNowHandwriting = mIsNowHandwriting;
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            prepareHandwriteCanvasSingle();
        } else {
            prepareHandwriteCanvasDual();
        }
        if (!isNowHandwriting) {
            endHandwrite();
        }
    }

    /**
     * Builds canvases for whichever view mode is active.
     */
    private void prepareHandwriteCanvas() {
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            prepareHandwriteCanvasSingle();
        } else {
            prepareHandwriteCanvasDual();
        }
    }

    /**
     * Cancels the autosave and saves every canvas against the page it covers now.
     */
    private void saveCurrentHandwriteCanvasIfUpdated() {
        mAutoSaveHandwriteThread.interrupt();
        saveHandwriteCanvasIfUpdated(mHandwriteCanvas, mMainPanel.getCurrentPage());
        saveHandwriteCanvasIfUpdated(mDualHandwriteCanvas.first, mDualPanel.getCurrentLeftPage());
        saveHandwriteCanvasIfUpdated(mDualHandwriteCanvas.second, mDualPanel.getCurrentRightPage());
    }

    /**
     * Saves only a modified canvas over a document page. The modified flag is reset at once, so
     * strokes drawn during the write mark it again. The counter is raised on this thread before
     * the worker starts and lowered when it ends, so waiters do not see zero while a write is
     * pending. Without a texture pool nothing is written.
     */
    private void saveHandwriteCanvasIfUpdated(FvHandWriteCanvas handwriteCanvas, FvPage page) {
        if (handwriteCanvas != null) {
            if (handwriteCanvas.isModified()) {
                if (page != null) {
                    FvAbstractImageSource textureSource = page.getTextureSource();
                    if (textureSource instanceof FvDocumentSource) {
                        final Bitmap handwriteBitmap = handwriteCanvas.getBitmap();
                        FvDocumentSource fvDocumentSource = (FvDocumentSource) textureSource;
                        final FvDocumentSource documentSourceHandwrite =
                                new FvDocumentSource(fvDocumentSource.getDocumentFormat(), fvDocumentSource.getPageIndex(), true, fvDocumentSource.getPdfRenderer());

                        final FvDocumentFormat documentFormat = fvDocumentSource.getDocumentFormat();
                        // Reset before the write, so strokes drawn during it are caught by the
                        // next save.
                        handwriteCanvas.resetModified();
                        final FvTexturePool texturePool = this.getSurfaceView().getTexturePool();
                        if (texturePool != null) {
                            // Raised on the calling thread, before the worker starts, so finish
                            // and export see the pending write at once.
                            synchronized (mHandwriteBitmapLock) {
                                mWriteHandwrittenBitmapCount++;
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    long tmpFileId = 0;
                                    String tmpHandwritePath = "";
                                    synchronized (mHandwriteBitmapLock) {
                                        tmpFileId = mTmpHandwriteBitmapId;
                                        mTmpHandwriteBitmapId++;
                                    }
                                    // Each write gets its own temporary name; if writing through
                                    // it fails, a direct write is tried.
                                    tmpHandwritePath = mLocalFiles.getTmpPath() + "/tmpHandwrite" + tmpFileId;
                                    boolean isTmpFileReadable = documentFormat.writeHandwrittenBitmap(mSharedPreferences.getDeviceId(), documentSourceHandwrite.getPageIndex(), handwriteBitmap, tmpHandwritePath);
                                    // Fall back to writing without the temporary file
                                    if (isTmpFileReadable == false) {
                                        documentFormat.writeHandwrittenBitmap(mSharedPreferences.getDeviceId(), documentSourceHandwrite.getPageIndex(), handwriteBitmap);
                                    }

                                    // Sync is queued only for a set-up account with a paid,
                                    // enabled subscription: the properties file, the page's
                                    // handwriting and its handwriting thumbnail.
                                    if (mSharedPreferences.getAccountSettingsDone()
                                            && (mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE)
                                            && (mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED)) {
                                        Set<String> pathToBeUploaded = new HashSet<>();
                                        pathToBeUploaded.add(documentFormat.getPropertiesPath());
                                        pathToBeUploaded.add(documentFormat.getHandwritePathRelative(documentSourceHandwrite.getPageIndex()));
                                        pathToBeUploaded.add(documentFormat.getHandwriteThumbnailPathRelative(documentSourceHandwrite.getPageIndex()));
                                        DocumentSync.getInstance(mMainActivity).updateDocument(Long.valueOf(documentFormat.getDocumentId()), pathToBeUploaded);
                                    }
                                    // The texture refresh makes the handwriting layer show the
                                    // saved bitmap.
                                    texturePool.updateTexture(documentSourceHandwrite);
                                    // Lowered only after the texture update, so waiters also wait
                                    // for the refresh.
                                    synchronized (mHandwriteBitmapLock) {
                                        mWriteHandwrittenBitmapCount--;
                                    }
                                }
                            }).start();
                        }

                        // The save event is logged even when no texture pool was available for the
                        // write.
                        TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> stringParameters = new TreeMap<>();
                        stringParameters.put(MyFirebaseAnalytics.StringParameterKey.ScreenSize, MyFirebaseAnalytics.getScreenSizeParameter(mMainActivity));
                        stringParameters.put(MyFirebaseAnalytics.StringParameterKey.DocumentSource, MyFirebaseAnalytics.getDocumentSourceParameter(documentFormat));
                        stringParameters.put(MyFirebaseAnalytics.StringParameterKey.HandwriteType, MyFirebaseAnalytics.getHandwriteTypeParameter(mSharedPreferences));
                        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.SaveHandwrite, stringParameters, null);
                        // Logs the brush from when the page was shown, not the current one.
                        MyFirebaseAnalytics.logSelectBrushEvent(mBrushWhenPageShown.name());
                    }
                }
            }
        }
    }

    /**
     * Installs listeners that all return the flag: scrolls, horizontal scrolls, double tap, long
     * press and long tap. One value decides every gesture.
     */
    private void absorbTouchEvent(FvHandWriteCanvas handwriteCanvas, final boolean absorb) {
        handwriteCanvas.setOnScrollListener(new FvWidget.OnScrollListener() {
            @Override
            public boolean onScroll(FvWidget w, FvMotionEvent e1, FvMotionEvent e2, float distanceX, float distanceY) {
                return absorb;
            }

            @Override
            public boolean onScrollEnd(FvWidget w, FvMotionEvent e1, FvMotionEvent e2) {
                return absorb;
            }

            @Override
            public boolean onScrollEndFling(FvWidget w, FvMotionEvent e1, FvMotionEvent e2, float velocityX, float velocityY) {
                return absorb;
            }
        });
        handwriteCanvas.setOnScrollHorizontalListener(new FvWidget.OnScrollHorizontalListener() {
            @Override
            public boolean onScrollHorizontal(FvWidget w, FvMotionEvent e1, FvMotionEvent e2, float distanceX) {
                return absorb;
            }

            @Override
            public boolean onScrollHorizontalEnd(FvWidget w, FvMotionEvent e1, FvMotionEvent e2) {
                return absorb;
            }

            @Override
            public boolean onScrollHorizontalEndFling(FvWidget w, FvMotionEvent e1, FvMotionEvent e2, float velocityX) {
                return absorb;
            }
        });
        handwriteCanvas.setOnDoubleTapListener(new FvWidget.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(FvWidget w, FvMotionEvent e) {
                return absorb;
            }
        });
        handwriteCanvas.setOnLongPressListener(new FvWidget.OnLongPressListener() {
            @Override
            public boolean onLongPress(FvWidget w, FvMotionEvent e) {
                return absorb;
            }
        });
        handwriteCanvas.setOnLongTapListener(new FvWidget.OnLongTapListener() {
            @Override
            public boolean onLongTap(FvWidget w, FvMotionEvent e) {
                return absorb;
            }
        });
    }

    /**
     * Hides every FAB while a menu is open; showAllRequiredFabs brings back the right set.
     */
    private void hideAllFabs() {
        FabDirector.hide(mOddAtLeftButton);
        FabDirector.hide(mOddAtRightButton);
        FabDirector.hide(mSinglePageButton);
        FabDirector.hide(mDualPageButton);
        FabDirector.hide(mSunkThumbnailButton);
        FabDirector.hide(mNormalThumbnailButton);
        FabDirector.hide(mLiftUpThumbnailButton);
        FabDirector.hide(mLiftDownThumbnailButton);
        if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
            hidePenFabsOnTheBottom();
        } else {
            collapsePenFabsNow();
        }
        FabDirector.hide(mCurrentPenButton);
        FabDirector.hide(mPenButton);
        FabDirector.hide(mPenSelectedButton);
        FabDirector.hide(mRemoveHandwriteButton);
        FabDirector.hide(mLongPressMenuButton);
        FabDirector.hide(mPrintButton);
    }

    /**
     * True when the target page has a saved handwriting file, or a live canvas over it holds
     * unsaved strokes. In single view the main panel's canvas counts without checking its page; in
     * dual view the canvas must belong to the target side.
     */
    private boolean needRemoveHandwrite()
    {
        boolean handwriteFileExists = new File(mDocument.getHandwritePathAndGeometry(mMenuTargetIndex).first).exists();
        if (handwriteFileExists)
        {
            return true;
        }

        if (mViewMode == ViewMode.VIEW_MODE_SINGLE)
        {
            FvHandWriteCanvas canvas = mMainPanel.getHandwriteCanvas();
            return (canvas != null) && canvas.isModified();
        }

        Pair<FvHandWriteCanvas, FvHandWriteCanvas> handwriteCanvases = mDualPanel.getHandwriteCanvases();
        return (((mMenuTargetIndex == mDualPanel.getCurrentLeftPageIndex())
                && (handwriteCanvases.first != null) && handwriteCanvases.first.isModified())
                  || ((mMenuTargetIndex == mDualPanel.getCurrentRightPageIndex())
                  && (handwriteCanvases.second != null) && handwriteCanvases.second.isModified()));
    }

    /**
     * True when any page has a saved handwriting file, or any live canvas holds unsaved strokes.
     */
    private boolean needRemoveAllHandwrite()
    {
        for (int i = 0; i < mThumbnail.getPageCount(); i++)
        {
            boolean handwriteFileExists = new File(mDocument.getHandwritePathAndGeometry(i).first).exists();
            if (handwriteFileExists)
            {
                return true;
            }
        }

        if (mViewMode == ViewMode.VIEW_MODE_SINGLE)
        {
            FvHandWriteCanvas canvas = mMainPanel.getHandwriteCanvas();
            return (canvas != null) && canvas.isModified();
        }

        Pair<FvHandWriteCanvas, FvHandWriteCanvas> handwriteCanvases = mDualPanel.getHandwriteCanvases();
        return ((handwriteCanvases.first != null) && handwriteCanvases.first.isModified())
                || ((handwriteCanvases.second != null) && handwriteCanvases.second.isModified());
    }

    /**
     * Converts stored names in page order; unknown names are skipped.
     */
    private List<PostIt> listPostIt(FvDocumentFormat document, int pageIndex)
    {
        List<PostIt> postItList = new LinkedList<>();

        for (String postItId : document.getStickyNotes(pageIndex))
        {
            if (postItId.equals(PostIt.POST_IT_RED.name()))
            {
                postItList.add(PostIt.POST_IT_RED);
            }
            else if (postItId.equals(PostIt.POST_IT_GREEN.name()))
            {
                postItList.add(PostIt.POST_IT_GREEN);
            }
            else if (postItId.equals(PostIt.POST_IT_BLUE.name()))
            {
                postItList.add(PostIt.POST_IT_BLUE);
            }
            else if (postItId.equals(PostIt.POST_IT_CYAN.name()))
            {
                postItList.add(PostIt.POST_IT_CYAN);
            }
            else if (postItId.equals(PostIt.POST_IT_MAGENTA.name()))
            {
                postItList.add(PostIt.POST_IT_MAGENTA);
            }
            else if (postItId.equals(PostIt.POST_IT_YELLOW.name()))
            {
                postItList.add(PostIt.POST_IT_YELLOW);
            }
            else if (postItId.equals(PostIt.POST_IT_BLACK.name()))
            {
                postItList.add(PostIt.POST_IT_BLACK);
            }
        }

        return postItList;
    }

    /**
     * Any positive lift ratio counts as lifted.
     */
    private boolean pageLiftedUp(FvDocumentFormat document, int pageIndex)
    {
        return document.getLiftUp(pageIndex) > 0.0f;
    }

    /**
     * Lifts a page by 0.16, saves, syncs properties for paid accounts and refreshes the thumbnail.
     */
    private void liftUpPage(FvDocumentFormat document, int pageIndex)
    {
        document.setLiftUp(pageIndex, 0.16f);
        document.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        if (mSharedPreferences.getAccountSettingsDone() && (mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE) && (mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED))
        {
            DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
        }
        BookSetUpper.updatePhysicalProperties(mThumbnail, getResources(), true);
    }

    /**
     * Puts the page back flat with ratio 0, with the same save, sync and refresh as lifting.
     */
    private void liftDownPage(FvDocumentFormat document, int pageIndex)
    {
        document.setLiftUp(pageIndex, 0.0f);
        document.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        if (mSharedPreferences.getAccountSettingsDone() && (mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE) && (mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED))
        {
            DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
        }
        BookSetUpper.updatePhysicalProperties(mThumbnail, getResources(), true);
    }

    /**
     * The main long-press menu. Side menus take 40% of the width; centred ones take at most 80%
     * and 400 dp, for example min(0.8, 0.3125) at 1280 dp. Items depend on state: pin or unpin,
     * handwriting removal, sticky note removal, lift up or down, page removal for inserted pages,
     * and a direction toggle. Every FAB hides while it is open.
     */
    private void showMenu(FvMotionEvent motionEvent, FvMenu.Position position)
    {
        mMenuMode = MenuMode.MENU_MODE_MAIN;

        FvMenu.Builder builder = new FvMenu.Builder()
                .setPosition(position)
                .setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
        if (position != FvMenu.Position.CENTER)
        {
            builder.setWidthProportion(0.4f);
        }
        else
        {
            builder.setWidthProportion(Math.min(0.8f, 400.0f / widthIn(FvWidget.Unit.UNIT_DP)));
        }

        // Pin or unpin is chosen by whether this document's id is already in the pinned list.
        boolean pinned = false;
        for (FvDocumentFormat document : mGlobalVariables.pinnedDocuments)
        {
            if (document.getDocumentId() == mDocument.getDocumentId())
            {
                pinned = true;
                break;
            }
        }
        if (pinned)
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_unpin, R.string.document_view_menu_unpin_this_page), "unpin_this_document", this);
        }
        else
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_pin, R.string.document_view_menu_pin_this_page), "pin_this_document", this);
        }

        if (needRemoveHandwrite())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_handwrite, R.string.document_view_menu_remove_handwrite), "remove_handwrite", this);
        }
        if (needRemoveAllHandwrite())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_all_handwrite, R.string.document_view_menu_remove_all_handwrite), "remove_all_handwrite", this);
        }

        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_add_post_it, R.string.document_view_menu_add_postit), "add_post_it", this);
        // Sticky note removal is offered only when the target page has notes.
        if (!listPostIt(mDocument, mMenuTargetIndex).isEmpty())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_post_it, R.string.document_view_menu_remove_postit), "remove_post_it", this);
        }

        if (pageLiftedUp(mDocument, mMenuTargetIndex))
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_lift_down_page, R.string.document_view_menu_lift_down_page), "lift_down_page", this);
        }
        else
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_lift_up_page, R.string.document_view_menu_lift_up_page), "lift_up_page", this);
        }

        // Only inserted pages can be removed.
        if (mDocument.getExtraPageAttribute(mMenuTargetIndex))
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_page, R.string.document_view_menu_remove_extra_page), "remove_extra_page", this);
        }
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_page, R.string.document_view_menu_insert_extra_page), "insert_extra_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_image_page, R.string.document_view_menu_insert_extra_image_page), "insert_extra_image_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_print_this_page, R.string.document_view_menu_print_this_page), "print_this_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_favorite, R.string.document_view_menu_add_to_favorite), "favorite", this);

        // Offers the direction opposite to the current one.
        if (mDocument.getDirection() == FvDocumentFormat.Direction.Ltr)
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_rtl, R.string.document_view_menu_rtl), "rtl", this);
        }
        else
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_ltr, R.string.document_view_menu_ltr), "ltr", this);
        }

        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share, R.string.document_view_menu_share), "share", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_export, R.string.document_view_menu_export), "export", this);

        // Cancel clears the menu, restores both spread highlights and brings the FABs back.
        builder.setOnCancelListener(new FvMenu.OnCancelListener()
        {
            @Override
            public void onCancel(FvWidget fvWidget)
            {
                mMenuRoot = null;
                mDualPanel.setHighlight(true, true);
                showAllRequiredFabs();
            }
        });

        mMenuRoot = builder.show(this, motionEvent);

        hideAllFabs();
    }

    /**
     * Without a position the menu opens centred.
     */
    private void showMenu(FvMotionEvent motionEvent)
    {
        showMenu(motionEvent, FvMenu.Position.CENTER);
    }

    /**
     * The thumbnail long-tap menu for one page. Pin, remove-all-handwriting, favorite and
     * direction are left out, and share and export offer only single pages because the mode is
     * PAGE.
     */
    private void showPageMenu(FvMotionEvent motionEvent)
    {
        mMenuMode = MenuMode.MENU_MODE_PAGE;

        // Anchor the menu at the top edge of the thumbnail book, keeping the tapped x position.
        float globalHeight = FvCoordinateUtils.globalPxPointOf(this, mThumbnail.dpTopRight()).y();

        // Copies the three raw events with y moved to the thumbnail's top edge and x kept, so the
        // menu opens on the strip edge above the tapped page. MotionEvent.obtain makes copies, so
        // the originals stay unchanged.
        MotionEvent rawCurrentEvent = MotionEvent.obtain(motionEvent.getRawCurrentEvent());
        rawCurrentEvent.setLocation(rawCurrentEvent.getX(), globalHeight);

        MotionEvent rawPreviousEvent = MotionEvent.obtain(motionEvent.getRawPreviousEvent());
        rawPreviousEvent.setLocation(rawPreviousEvent.getX(), globalHeight);

        MotionEvent rawDownEvent = MotionEvent.obtain(motionEvent.getRawDownEvent());
        rawDownEvent.setLocation(rawDownEvent.getX(), globalHeight);

        FvMotionEvent leveledMotionEvent = new FvMotionEvent(motionEvent.getEventType(), motionEvent.getToolType(),
                rawCurrentEvent, rawPreviousEvent, rawDownEvent,
                motionEvent.getFinger1PointerId(), motionEvent.getFinger2PointerId());

        FvMenu.Builder builder = new FvMenu.Builder()
                .setPosition(FvMenu.Position.CENTER)
                .setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
        builder.setWidthProportion(Math.min(0.8f, 400.0f / widthIn(FvWidget.Unit.UNIT_DP)));

        if (needRemoveHandwrite())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_handwrite, R.string.document_view_menu_remove_handwrite), "remove_handwrite", this);
        }

        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_add_post_it, R.string.document_view_menu_add_postit), "add_post_it", this);
        if (!listPostIt(mDocument, mMenuTargetIndex).isEmpty())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_post_it, R.string.document_view_menu_remove_postit), "remove_post_it", this);
        }

        if (pageLiftedUp(mDocument, mMenuTargetIndex))
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_lift_down_page, R.string.document_view_menu_lift_down_page), "lift_down_page", this);
        }
        else
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_lift_up_page, R.string.document_view_menu_lift_up_page), "lift_up_page", this);
        }

        if (mDocument.getExtraPageAttribute(mMenuTargetIndex))
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_page, R.string.document_view_menu_remove_extra_page), "remove_extra_page", this);
        }
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_page, R.string.document_view_menu_insert_extra_page), "insert_extra_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_image_page, R.string.document_view_menu_insert_extra_image_page), "insert_extra_image_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_print_this_page, R.string.document_view_menu_print_this_page), "print_this_page", this);

        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share, R.string.document_view_menu_share), "share", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_export, R.string.document_view_menu_export), "export", this);

        builder.setOnCancelListener(new FvMenu.OnCancelListener()
        {
            @Override
            public void onCancel(FvWidget fvWidget)
            {
                mMenuRoot = null;
                // Cancel also clears the page mark the long tap set on the thumbnail.
                mThumbnail.setMarkedPageIndex(-1);
                showAllRequiredFabs();
            }
        });

        mMenuRoot = builder.show(this, leveledMotionEvent);

        hideAllFabs();
    }

    /**
     * Saves handwriting first, so menu actions work on the saved state. A thumbnail long press
     * only sets the flag that blocks swipes; on the main panel it opens the menu unless long-press
     * menus are forbidden; on a pinned panel it opens the close buttons.
     */
    @Override
    public boolean onLongPress(FvWidget widget, FvMotionEvent motionEvent)
    {
        saveCurrentHandwriteCanvasIfUpdated();

        if (widget == mThumbnail)
        {
            mThumbnailLongPressed = true;
        }
        else if (widget == mMainPanel)
        {
            if (!mSharedPreferences.getForbidLongPressMenuEnabled())
            {
                mMenuTargetIndex = mMainPanel.getCurrentPageIndex();
                showMenu(motionEvent);
            }
        }
        else if (widget instanceof PinnedDocumentPanel)
        {
            openPinnedPanelCloseButtons();
        }

        return true;
    }

    /**
     * A right-page long press targets that page and highlights only it; a negative index means no
     * page.
     */
    @Override
    public void onRightPageLongPress(FvLinkingBookPanelDual linkingBookPanel, int pageIndex, FvPage fvPage, FvMotionEvent motionEvent)
    {
        if ((pageIndex >= 0) && !mSharedPreferences.getForbidLongPressMenuEnabled())
        {
            mDualPanel.setHighlight(false, true);
            mMenuTargetIndex = pageIndex;
            showMenu(motionEvent, FvMenu.Position.RIGHT);
        }
    }

    /**
     * Same as the right side, for the left page.
     */
    @Override
    public void onLeftPageLongPress(FvLinkingBookPanelDual linkingBookPanel, int pageIndex, FvPage fvPage, FvMotionEvent motionEvent)
    {
        if ((pageIndex >= 0) && !mSharedPreferences.getForbidLongPressMenuEnabled())
        {
            mDualPanel.setHighlight(true, false);
            mMenuTargetIndex = pageIndex;
            showMenu(motionEvent, FvMenu.Position.LEFT);
        }
    }

    /**
     * Releases the thumbnail swipe block set by a long press.
     */
    @Override
    public boolean onUp(FvWidget widget, FvMotionEvent motionEvent)
    {
        if (widget == mThumbnail)
        {
            mThumbnailLongPressed = false;
        }

        return true;
    }

    /**
     * A tap on a pinned document's page opens that document in a pinned scene at the tapped page.
     * The document is reloaded from its directory. Inside a pinned scene a tap on the same
     * document is ignored, and another document replaces this scene instead of stacking on it.
     */
    @Override
    public void onPageTap(FvBook book, FvPage page, int landingPageIndex, FvMotionEvent motionEvent)
    {
        // Only document-backed pages can be opened.
        FvAbstractImageSource source = page.getTextureSource();
        if (!(source instanceof FvDocumentSource))
        {
            return;
        }

        FvDocumentFormat documentFormat = new FvDocumentFormat(((FvDocumentSource) source).getDocumentFormat().getDocumentDirPath());
        if (this instanceof PinnedDocumentViewScene)
        {
            // The tapped document is already shown in this scene.
            if ((mDocument != null) && (documentFormat.getDocumentId() == mDocument.getDocumentId()))
            {
                return;
            }
        }
        // The next scene reads the document and page from the global state.
        mGlobalVariables.currentDocument = documentFormat;
        mGlobalVariables.currentPageIndex = landingPageIndex;

        setStartSceneAnimationDestination(motionEvent.getFcPoint(this, 0), Anchor.BOTTOM_LEFT);
        setStartSceneAnimationType(TransitionAnimationType.ZOOM_OUT_FADE_OUT);
        setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
        setStartSceneAnimationDuration(500);
        setStartedSceneFinishAnimationDuration(500);

        StartMode startMode;
        if (this instanceof PinnedDocumentViewScene)
        {
            startMode = StartMode.START_MODE_REPLACE;
        }
        else
        {
            startMode = StartMode.START_MODE_STANDARD;
        }
        startScene(PinnedDocumentViewScene.class, null, startMode);
    }

    /**
     * Only dynamic pages of the thumbnail open the page menu, and only when long-press menus are
     * allowed.
     */
    @Override
    public void onPageLongTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent motionEvent)
    {
        if (book.pageIsDynamic(pageIndex) && !mSharedPreferences.getForbidLongPressMenuEnabled())
        {
            mMenuTargetIndex = pageIndex;
            showPageMenu(motionEvent);
        }
    }

    /**
     * Builds the background job for sharing. It shows progress, waits for pending handwriting
     * writes, renders the chosen PDF and sends it through the system share chooser as a
     * FileProvider content URI. The outcome is checked in order: thread interrupt, user cancel,
     * null result (shown as a non-editable PDF), then success.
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
                // Lets the back key request a stop instead of closing the scene.
                mIsExportingPdf = true;
                ManhattanApplication.getInstance().shouldStopPdfExportingByUserRequest = false;

                // wait until pending handwritten bitmaps are written
                saveCurrentHandwriteCanvasIfUpdated();
                // Polls every 100 ms; interrupts are ignored, so the loop ends only when the
                // counter reaches zero.
                while (mWriteHandwrittenBitmapCount > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // intended to ignore exception
                    }
                }

                String title = document.getTitle();
                // The title is cut to 30 characters for the file name and the chooser title.
                String sharedFilename = title.substring(0, Math.min(title.length(), 30)); // limit max length to 30 chars;

                Uri resultUri = null;

                File result = null;
                // Whole-document shares concatenate every page; the handwrite variants include
                // strokes.
                if (menuItemName.equals("share_all")) {
                    Pair<File, Boolean> filePairErrorPair;
                    filePairErrorPair = PdfExporter.concatPageToExport(mainActivity, document, EXPORT_PDF_RESOLUTION, false);
                    result = filePairErrorPair.first;
                    boolean hasError = filePairErrorPair.second;

                    if (result != null) {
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
                    // Single-page share takes the page's PDF source and index, its blend mode and
                    // its size in whole millimetres.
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
                    // The handwriting variant also passes the page's saved handwriting bitmap.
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

                // Cleared before reporting, so the back key closes the scene again.
                mIsExportingPdf = false;

                // An interrupted job only hides the progress.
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
                    // A user cancel hides the progress, resets the flag and tells the user.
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
                    // A null result is reported as a PDF that cannot be exported.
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

                            // ACTION_SEND with the content URI as both data and stream.
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setDataAndType(toUri, "application/pdf");
                            intent.putExtra(Intent.EXTRA_STREAM, toUri);
                            getActivity().startActivity(Intent.createChooser(intent, sharedFilename));
                        }
                    });
                }
            }
        };
    }

    /**
     * Builds the background job for export. It works like the share job but names the file and
     * hands the result to the system document creator instead of a share chooser.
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

                // Same wait for pending handwriting writes as the share job.
                saveCurrentHandwriteCanvasIfUpdated();
                while (mWriteHandwrittenBitmapCount > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // intended to ignore exception
                    }
                }

                String title = document.getTitle();
                String exportFilename = title.substring(0, Math.min(title.length(), 30)); // limit max length to 30 chars;

                File result = null;
                // Whole-document exports use the full title; single pages append their page
                // number.
                if (menuItemName.equals("export_all")) {
                    Pair<File, Boolean> filePairErrorPair;
                    filePairErrorPair = PdfExporter.concatPageToExport(mainActivity, document, EXPORT_PDF_RESOLUTION, false);
                    result = filePairErrorPair.first;
                    boolean hasError = filePairErrorPair.second;
                    // filename normalization
                    exportFilename = exportFilename.replaceAll("[[<|>|:|\\*|?|\"|/|\\\\|\\|]]", "_");
                    // A title that already ends in .pdf, in any case, loses it so the extension is
                    // not doubled.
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
                    result = PdfExporter.pickPageToExport(mainActivity, document.getPdfPathAndIndex(targetIndex).first,
                            document.getPdfPathAndIndex(targetIndex).second, exportFilename,
                            targetIndex,
                            document.getBlendMode(targetIndex),
                            (int) (document.getPageSizeInMm(targetIndex).first.floatValue()),
                            (int) (document.getPageSizeInMm(targetIndex).second.floatValue()));

                    // Replaces characters not allowed in file names with underscores, drops a
                    // trailing .pdf in any case, then adds the extension; for example, "a/b.PDF"
                    // becomes "a_b.pdf".
                    exportFilename = exportFilename.replaceAll("[[<|>|:|\\*|?|\"|/|\\\\|\\|]]", "_");
                    if (exportFilename.toLowerCase().endsWith(".pdf")) {
                        exportFilename = exportFilename.substring(0, exportFilename.length() - 4);
                    }

                    // append extension to file name
                    exportFilename += ("(" + (targetIndex + 1) + ").pdf");
                } else if (menuItemName.equals("export_single_handwrite")) {
                    result = PdfExporter.pickPageToExport(mainActivity, document.getPdfPathAndIndex(targetIndex).first,
                            document.getPdfPathAndIndex(targetIndex).second, exportFilename,
                            targetIndex,
                            document.getHandwrittenBitmap(targetIndex),
                            document.getBlendMode(targetIndex),
                            (int) (document.getPageSizeInMm(targetIndex).first.floatValue()),
                            (int) (document.getPageSizeInMm(targetIndex).second.floatValue()));

                    // A single page gets its 1-based number; for example, index 2 of "Report"
                    // becomes "Report(3).pdf".
                    exportFilename = exportFilename.replaceAll("[[<|>|:|\\*|?|\"|/|\\\\|\\|]]", "_");
                    if (exportFilename.toLowerCase().endsWith(".pdf")) {
                        exportFilename = exportFilename.substring(0, exportFilename.length() - 4);
                    }

                    // append extension to file name
                    exportFilename += ("(" + (targetIndex + 1) + ").pdf");
                }

                // Cleared before reporting, as in the share job.
                mIsExportingPdf = false;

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

                            // The rendered file's path is kept in the activity so the result for
                            // request code 4 can find it.
                            mMainActivity.setExportFilepath(exportFile.getAbsolutePath());

                            // Lets the user pick where to save the PDF under the suggested name.
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/pdf");
                            intent.putExtra(Intent.EXTRA_TITLE, exportFileName);
                            getActivity().startActivityForResult(intent, 4);
                        }
                    });
                }
            }
        };
    }

    /**
     * Shown on the UI thread; both OK and dismiss hide the progress overlay.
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

    /**
     * Appends to the page's stored list, saves, syncs properties for paid accounts and redraws the
     * thumbnail page's notes.
     */
    private void addPostIt(int targetPageIndex, PostIt postIt) {
        List<String> postItNameList = mDocument.getStickyNotes(targetPageIndex); // read existing sticky notes
        postItNameList.add(postIt.name()); // append to list
        mDocument.setStickyNotes(targetPageIndex, postItNameList); // update
        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath()); // commit update

        // The empty branch skips sync for accounts that are not set up or not subscribed.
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
     * Removes by position in stored order; onMenuTap converts the menu position first.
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
     * Replaces the page's notes with an empty list.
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

    // Remove a handwritten annotation based on page index.
    private void removeHandwrite(int pageIndex) {
        // Deletes the page's handwriting files, clears their paths and saves. Only files that
        // existed are queued for sync, along with the properties. The page texture is refreshed,
        // and any visible canvas on that page is cleared with the same values setBrush's eraser
        // uses: −1 for multiply pages, 0 otherwise.
        Set<String> writeTargets = new HashSet<>();
        File handwriteFile = new File(mDocument.getHandwritePathAndGeometry(pageIndex).first);
        File thumbnailFile = new File(mDocument.getHandwriteThumbnailPathAndGeometry(pageIndex).first);
        if (handwriteFile.exists()) {
            handwriteFile.delete();
            writeTargets.add(mDocument.getHandwritePathRelative(pageIndex));
        }

        if (thumbnailFile.exists()) {
            thumbnailFile.delete();
            writeTargets.add(mDocument.getHandwriteThumbnailPathRelative(pageIndex));
        }

        // Paths are cleared even when no file existed, so the document no longer points at one.
        mDocument.setHandwritePath(pageIndex, "");
        mDocument.setHandwriteThumbnailPath(pageIndex, "");
        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        writeTargets.add(mDocument.getPropertiesPath());

        if (mSharedPreferences.getAccountSettingsDone()
                && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
            DocumentSync.getInstance(mMainActivity).updateDocument(mDocument.getDocumentId(), writeTargets);
        }

        // Refreshes the handwriting layer of the page so the strokes disappear on screen.
        getSurfaceView().getTexturePool().updateTexture(new FvDocumentSource(mDocument, pageIndex, true, mPdfRenderer));
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            FvHandWriteCanvas canvas = mMainPanel.getHandwriteCanvas();
            if (pageIndex == mMainPanel.getCurrentPageIndex() && canvas != null) {
                canvas.clear((mDocument.getBlendMode(mMainPanel.getCurrentPageIndex())
                        == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) ? (-1) : (0));
            }
        } else {
            Pair<FvHandWriteCanvas, FvHandWriteCanvas> canvases = mDualPanel.getHandwriteCanvases();
            if (pageIndex == mDualPanel.getCurrentLeftPageIndex() && canvases.first != null) {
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
        // The same steps as removeHandwrite, for every page, with one document write and one sync
        // at the end.
        Set<String> writeTargets = new HashSet<>();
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
            // Each page's texture is refreshed inside the loop.
            getSurfaceView().getTexturePool().updateTexture(new FvDocumentSource(mDocument, i, true, mPdfRenderer));
        }

        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        writeTargets.add(mDocument.getPropertiesPath());

        if (mSharedPreferences.getAccountSettingsDone()
                && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
            DocumentSync.getInstance(mMainActivity).updateDocument(mDocument.getDocumentId(), writeTargets);
        }

        // In single view the canvas is cleared by the blend mode of the current page.
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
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

    /**
     * Inserts images as pages on a worker thread. For several images it shows progress, waits 1.5
     * s, inserts, and keeps the overlay for at least 2 s in total. Only the pages actually
     * inserted are added and synced; if fewer were inserted than given, an alert reports a bad
     * image.
     */
    private void addImagePages(final List<Uri> uriList, final int newIndex, FvHandWriteCanvas.BlendMode mode) {
        final MyFloatingWidget floatingWidget;
        floatingWidget = mMainActivity.getFloatingWidget();
        final long startedTime = SystemClock.elapsedRealtime();
        if (uriList.size() > 1) {
            floatingWidget.showGlobalProgress("INSERTING");
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The delay before inserting applies only to a batch, matching when the progress
                // shows.
                if (uriList.size() > 1) {
                    try {
                        Thread.sleep(INSERT_DELAY_START_DURATION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Returns how many pages were really inserted, which may be fewer than the URIs
                // given.
                int insertionCount = mDocument.insertUriPages(mMainActivity, uriList, newIndex);
                // Every inserted page gets the given blend mode.
                for (int i = newIndex; i < newIndex + insertionCount; i++) {
                    mDocument.setBlendMode(i, mode);
                    mThumbnail.addPage(new FvDocumentSource(mDocument, i, true, mPdfRenderer), i);
                }

                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                List<Integer> pageList = new LinkedList<>();
                for (int i = newIndex; i < newIndex + insertionCount; i++) {
                    pageList.add(i);
                }
                // updateNewPages also checks the subscription before queueing.
                if (mSharedPreferences.getAccountSettingsDone()) {
                    updateNewPages(mDocument, pageList);
                }

                FvTexturePool texturePool = getSurfaceView().getTexturePool();
                // Page indexes from the insert point on have shifted, so both layers of those
                // textures are refreshed.
                for (int i = newIndex; i < mDocument.getTotalNumberOfPages(); i++) {
                    texturePool.updateTexture(new FvDocumentSource(mDocument, i, true, mPdfRenderer));
                    texturePool.updateTexture(new FvDocumentSource(mDocument, i, false, mPdfRenderer));
                }

                // Sleeps only for what is left of the 2 s minimum.
                final long remain = startedTime + INSERT_PAGE_MIN_DURATION - SystemClock.elapsedRealtime();
                if (remain > 0) {
                    try {
                        Thread.sleep(remain);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moves the thumbnail view to the first new page.
                        mThumbnail.setGazePositionX((float) newIndex / mThumbnail.getPageCount(), false);
                        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
                            mThumbnail.setPageSpreadIndex(newIndex);
                        }

                        mMainPanel.setCurrentPageIndex(newIndex, true);
                        mDualPanel.setCurrentPageIndex(newIndex, true);
                        // Clears the scan flag, which the delayed show waits on, and resumes panel
                        // drawing.
                        mGlobalVariables.nowOnSmartPanelScan = false;
                        setPanelIgnoresDrawing(false);
                        requestRender();

                        floatingWidget.hideGlobalProgress();

                        // Reports a partial insert once the overlay is gone.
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

    /**
     * Wraps one page as a list for updateNewPages.
     */
    private void updateNewPage(FvDocumentFormat document, int pageIndex) {
        List<Integer> pageList = new LinkedList<>();
        pageList.add(pageIndex);
        updateNewPages(document, pageList);
    }

    /**
     * Collects the properties file and each new page's PDF and thumbnail, skipping empty paths,
     * and queues them for paid accounts.
     */
    private void updateNewPages(FvDocumentFormat document, List<Integer> pageIndex) {
        Set<String> writeTargets = new HashSet<>();
        writeTargets.add(document.getPropertiesPath());
        for (int index : pageIndex) {
            String pdfPath = document.getPdfPathRelative(index);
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
     * A copied page also carries its handwriting files, so those are queued as well when present.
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

    /**
     * Turns drawing of both panels on or off together.
     */
    public void setPanelIgnoresDrawing(boolean ignore) {
        mMainPanel.setIgnoringOnDraw(ignore);
        mDualPanel.setIgnoringOnDraw(ignore);
    }

    /**
     * Handles a tap on any menu level. itemNames is the chain of tapped names from the top level
     * down, so the last is the leaf and earlier ones say which submenu led there. Submenu items
     * expand the menu and return false to keep it open; leaf items act and return true.
     */
    @Override
    public boolean onMenuTap(FvMenu menu, LinkedList<Integer> itemIndexes, LinkedList<String> itemNames, FvPage page, FvMotionEvent mev)
    {
        if( itemNames.isEmpty() )   // Close menu if tapped outside an item image
        {
            return true;
        }

        // Read from the activity but not used by the branches below.
        ManhattanApplication application = (ManhattanApplication) mMainActivity.getApplication();

        FvMenu.Position position = menu.getPosition();
        float widthProportion = menu.getWidthProportion();

        boolean isMenuHandledCompletely = false;

        // The last name and index belong to the item actually tapped.
        String taggedItemName = itemNames.getLast();
        int itemIndex = itemIndexes.getLast();

        if (taggedItemName.equals("pin_this_document"))
        {
            // A new pin goes to the end of the list and the id list is saved at once.
            mGlobalVariables.pinnedDocuments.addLast(mDocument);
            long pinnedDocumentIdList[] = new long[mGlobalVariables.pinnedDocuments.size()];
            for (int i = 0; i < mGlobalVariables.pinnedDocuments.size(); i++) {
                pinnedDocumentIdList[i] = mGlobalVariables.pinnedDocuments.get(i).getDocumentId();
            }
            mSharedPreferences.setPinnedDocumentIdList(pinnedDocumentIdList);
            // The pinned document's last viewed page is stored with the same 1-based rule as
            // onSceneTransit.
            if (mDocument.getDirection() == FvDocumentFormat.Direction.Ltr)
            {
                mDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexLeft() + 1);
                mSharedPreferences.setPinnedDocumentLastViewedPageIndex(mDocument, mThumbnail.getPageSpreadIndexLeft() + 1);
            }
            else
            {
                mDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexRight() + 1);
                mSharedPreferences.setPinnedDocumentLastViewedPageIndex(mDocument, mThumbnail.getPageSpreadIndexRight() + 1);
            }
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());

            // The new panel is highlighted because it is the document being viewed.
            PinnedDocumentPanel newPinnedDocumentPanel = new PinnedDocumentPanel(mDocument, mPdfRenderer, getResources(), mSharedPreferences);

            newPinnedDocumentPanel.getBook().setOnPageTapListener(this);
            newPinnedDocumentPanel.setOnCloseButtonTapListener(this);
            newPinnedDocumentPanel.setBackGroundColor(0x77c3d941);
            newPinnedDocumentPanel.setOnLongPressListener(this);

            newPinnedDocumentPanel.setParent(mPinnedDocumentsBase);
            mPinnedDocumentPanels.addLast(newPinnedDocumentPanel);

            // Starts from a very negative offset so the clamp below scrolls to the last row and
            // shows the new panel; if all rows fit it becomes 0. For example, 10 panels in 300 dp
            // end at −100.
            mPinnedDocumentTop = -Float.MAX_VALUE / 2;
            float locatableArea = calcPinnedDocumentLocatableArea();
            if (mPinnedDocumentTop > 0 || locatableArea > mPinnedDocumentPanels.size() * 40.0f)      // Area can hold all pinned documents
            {
                mPinnedDocumentTop = 0;
            }
            else if (mPinnedDocumentTop + mPinnedDocumentPanels.size() * 40.0f < locatableArea)       // Only the bottom of pinned document status area is visible.
            {
                mPinnedDocumentTop = locatableArea - mPinnedDocumentPanels.size() * 40.0f;
            }
            arrangePinnedDocumentPanelsScrollDetector();

            arrangePinnedBooks();

            // Zooms in from just outside the row's top-right corner.
            newPinnedDocumentPanel.show(FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT, new FvDpPoint(-80.f, -40.f), 500);

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("unpin_this_document"))
        {
            // Only the first matching entry is removed before the loop breaks, so the list is not
            // changed while being iterated.
            for( FvDocumentFormat doc : mGlobalVariables.pinnedDocuments )
            {
                if (doc.getDocumentId() == mDocument.getDocumentId())
                {
                    mGlobalVariables.pinnedDocuments.remove(doc);
                    mSharedPreferences.removePinnedDocumentLastViewedPageIndex(mDocument);
                    break;
                }
            }
            long pinnedDocumentIdList[] = new long[mGlobalVariables.pinnedDocuments.size()];
            for (int i = 0; i < mGlobalVariables.pinnedDocuments.size(); i++) {
                pinnedDocumentIdList[i] = mGlobalVariables.pinnedDocuments.get(i).getDocumentId();
            }
            mSharedPreferences.setPinnedDocumentIdList(pinnedDocumentIdList);


            // The panel is found by document id, taken out of the list and faded out.
            synchronized (mPinnedDocumentPanels) {
                for( int i = 0; i < mPinnedDocumentPanels.size(); ++i )
                {
                    PinnedDocumentPanel pinnedDocumentPanel = mPinnedDocumentPanels.get(i);
                    if (pinnedDocumentPanel.getDocumentFormat().getDocumentId() == mDocument.getDocumentId()) {
                        mPinnedDocumentPanels.remove(i);
                        pinnedDocumentPanel.hide(FvWidget.TransitionAnimationType.FADE_OUT, 500);
                        // It is detached only after the fade-out completes, so the animation can
                        // play.
                        pinnedDocumentPanel.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
                            @Override
                            public void onShown(FvWidget widget) {
                                // Do nothing.
                            }

                            @Override
                            public void onHidden(FvWidget widget) {
                                widget.unsetParent();
                            }
                        });
                        arrangePinnedBooks(true);
                        break;
                    }
                }
                arrangePinnedDocumentPanelsScrollDetector();
            }

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("remove_handwrite"))
        {
            // The target page comes from mMenuTargetIndex, set when the menu opened.
            removeHandwrite(mMenuTargetIndex);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("remove_all_handwrite"))
        {
            // Removing all handwriting asks for confirmation; the menu closes whatever the answer.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            builder.setMessage(R.string.document_view_remove_all_handwrite);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.document_view_button_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeAllHandwrite();
                }
            });
            builder.show();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it"))
        {
            // The color submenu takes the parent's position and width.
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_r), "add_post_it_r", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_g), "add_post_it_g", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_b), "add_post_it_b", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_c), "add_post_it_c", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_m), "add_post_it_m", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_y), "add_post_it_y", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_k), "add_post_it_k", this);
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if (taggedItemName.equals("remove_post_it"))
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            List<PostIt> postItList = listPostIt(mDocument, mMenuTargetIndex);
            if( mMenuTargetIndex >= mThumbnail.getPageSpreadIndexRight() )
            {
                Collections.reverse(postItList);    // Make min index the top item of post-its pile
            }
            // A remove-all item comes first when there are two or more notes, which shifts the
            // note positions by one.
            if( postItList.size() >= 2 )
            {
                menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_all), "remove_post_it_all", this);
            }
            // One remove item per note, in the order prepared above.
            for( PostIt postIt : postItList )
            {
                if( postIt == PostIt.POST_IT_RED )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_r), "remove_post_it_r", this);
                }
                else if( postIt == PostIt.POST_IT_GREEN )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_g), "remove_post_it_g", this);
                }
                else if( postIt == PostIt.POST_IT_BLUE )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_b), "remove_post_it_b", this);
                }
                else if( postIt == PostIt.POST_IT_CYAN )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_c), "remove_post_it_c", this);
                }
                else if( postIt == PostIt.POST_IT_MAGENTA )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_m), "remove_post_it_m", this);
                }
                else if( postIt == PostIt.POST_IT_YELLOW )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_y), "remove_post_it_y", this);
                }
                else if( postIt == PostIt.POST_IT_BLACK )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_k), "remove_post_it_k", this);
                }
            }
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if (taggedItemName.equals("add_post_it_r"))
        {
            // Each color item appends one note of that color to the target page.
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_RED);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_g"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_GREEN);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_b"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_BLUE);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_c"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_CYAN);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_m"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_MAGENTA);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_y"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_YELLOW);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_k"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_BLACK);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("remove_post_it_all"))
        {
            removeAllPostIt(mMenuTargetIndex);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("remove_post_it_r")
              || taggedItemName.equals("remove_post_it_g")
              || taggedItemName.equals("remove_post_it_b")
              || taggedItemName.equals("remove_post_it_c")
              || taggedItemName.equals("remove_post_it_m")
              || taggedItemName.equals("remove_post_it_y")
              || taggedItemName.equals("remove_post_it_k"))
        {
            if( mDocument.getStickyNotes(mMenuTargetIndex).size() > 1 )
            {
                itemIndex--;        // The first item is "remove all" when there are several post-its
            }
            // Pages at or past the right page of the spread had their list reversed when the submenu was
            // built, so the index is mirrored. For example, with 3 notes on the right page the
            // items are [all, note2, note1, note0]. Tapping note1 gives position 2, then 1 after
            // the shift, then 3 - 1 - 1 = 1.
            if( mMenuTargetIndex >= mThumbnail.getPageSpreadIndexRight() )
            {
                itemIndex = mDocument.getStickyNotes(mMenuTargetIndex).size() - 1 - itemIndex;  // Min index is the top item of post-its pile
            }
            // Removes the note at the converted position in stored order.
            removePostIt(mMenuTargetIndex, itemIndex);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("lift_up_page"))
        {
            // Lift and lower act directly on the target page.
            liftUpPage(mDocument, mMenuTargetIndex);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("lift_down_page"))
        {
            liftDownPage(mDocument, mMenuTargetIndex);
            isMenuHandledCompletely = true;
        }
        else if( taggedItemName.equals("insert_extra_page") )
        {
            // The first level of the insert menu picks the kind of plain page.
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_blank_page, R.string.document_view_menu_insert_blank_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_blank", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_wide_ruled_page, R.string.document_view_menu_insert_wide_ruled_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_wide_ruled", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_narrow_ruled_page, R.string.document_view_menu_insert_narrow_ruled_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_narrow_ruled", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_graph_page, R.string.document_view_menu_insert_graph_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_graph", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_copied_page, R.string.document_view_menu_insert_copied_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_copied", this);
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if( taggedItemName.equals("insert_extra_image_page") )
        {
            // Image pages come from the camera, the photo picker or the scanner.
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_camera_page, R.string.document_view_menu_insert_camera_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_camera", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_photo_page, R.string.document_view_menu_insert_photo_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_photo", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_scanner_page, R.string.document_view_menu_insert_scanner_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_scanner", this);
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if( taggedItemName.equals("extra_page_blank")
              || taggedItemName.equals("extra_page_wide_ruled")
              || taggedItemName.equals("extra_page_narrow_ruled")
              || taggedItemName.equals("extra_page_graph")
              || taggedItemName.equals("extra_page_copied")
              || taggedItemName.equals("extra_page_camera")
              || taggedItemName.equals("extra_page_photo")
              || taggedItemName.equals("extra_page_scanner") )
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            // The placement menu is at most 192 dp wide and never wider than its parent.
            menuBuilder.setWidthProportion(Math.min(widthProportion, (192f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_page_left, R.string.document_view_menu_insert_left, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_add_left", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_page_right, R.string.document_view_menu_insert_right, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_add_right", this);
            menuBuilder.setPosition(position);
            menu.expand(menuBuilder, mev, page);
        }
        else if( taggedItemName.equals("extra_page_add_left")
              || taggedItemName.equals("extra_page_add_right") )
        {
            // Decide insertion position
            int insertIndex = mMenuTargetIndex + 1;
            // Adding on the left in LTR, or on the right in RTL, inserts before the target; every
            // other case inserts after it. For example, with target 3, LTR left gives 3 and LTR
            // right gives 4.
            if( taggedItemName.equals("extra_page_add_left")  && mDocument.getDirection() == FvDocumentFormat.Direction.Ltr
             || taggedItemName.equals("extra_page_add_right") && mDocument.getDirection() == FvDocumentFormat.Direction.Rtl )
            {
                insertIndex = mMenuTargetIndex;
            }
            // Insert the chosen kind of page
            Pair<Float, Float> pageSizeMm = mDocument.getPageSizeInMm(mMenuTargetIndex);
            // The page kind is read from the earlier level of the name chain.
            if( itemNames.contains("extra_page_blank") )
            {
                // A blank page copies the target page's size in millimetres.
                mDocument.insertBlankPage(insertIndex, pageSizeMm.first, pageSizeMm.second);
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateNewPage(mDocument, insertIndex);
                }
                // The new page goes into the thumbnail at the same index, and the view moves to
                // it.
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_wide_ruled") )
            {
                // Ruled and graph pages use the landscape asset, 297 × 210 mm, when the target
                // page is wider than tall, and the portrait one otherwise.
                if (pageSizeMm.first > pageSizeMm.second)
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "wide_ruled_page_landscape.pdf", 0, "wide_ruled_page_landscape.png", 297, 210, insertIndex);
                }
                else
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "wide_ruled_page_portrait.pdf", 0, "wide_ruled_page_portrait.png", 210, 297, insertIndex);
                }
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateNewPage(mDocument, insertIndex);
                }
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_narrow_ruled") )
            {
                if (pageSizeMm.first > pageSizeMm.second)
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "narrow_ruled_page_landscape.pdf", 0, "narrow_ruled_page_landscape.png", 297, 210, insertIndex);
                }
                else
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "narrow_ruled_page_portrait.pdf", 0, "narrow_ruled_page_portrait.png", 210, 297, insertIndex);
                }
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateNewPage(mDocument, insertIndex);
                }
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_graph") )
            {
                if (pageSizeMm.first > pageSizeMm.second)
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "graph_page_landscape.pdf", 0, "graph_page_landscape.png", 297, 210, insertIndex);
                }
                else
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "graph_page_portrait.pdf", 0, "graph_page_portrait.png", 210, 297, insertIndex);
                }
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateNewPage(mDocument, insertIndex);
                }
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_copied") )
            {
                // A copied page keeps the source page's blend mode.
                FvHandWriteCanvas.BlendMode blendMode = mDocument.getBlendMode(mMenuTargetIndex);

                mDocument.insertCopiedPage(mMenuTargetIndex, insertIndex);
                mDocument.setBlendMode(insertIndex, blendMode);
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateCopiedPage(mDocument, insertIndex);
                }
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_camera") )
            {
                final int newIndex = insertIndex;
                // Camera insertion happens later, in the photo callback; the panels move to the
                // new page 500 ms after it is added.
                mMainActivity.takePhoto(new MainActivity.OnPhotoTakenListener() {
                    @Override
                    public void onPhotoTaken(Uri uri) {
                        LinkedList<Uri> uriList = new LinkedList<>();
                        uriList.add(uri);
                        mDocument.insertUriPages(mMainActivity, uriList, newIndex);
                        // Camera photos are alpha-blended, the same mode addImagePages is given
                        // for picked photos.
                        mDocument.setBlendMode(newIndex, FvHandWriteCanvas.BlendMode.BLEND_MODE_ALPHA_BLENDING);
                        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                        if( mSharedPreferences.getAccountSettingsDone() )
                        {
                            updateNewPage(mDocument, newIndex);
                        }
                        mThumbnail.addPage(new FvDocumentSource(mDocument, newIndex, true, mPdfRenderer), newIndex);
                        mThumbnail.setGazePositionX((float) newIndex / mThumbnail.getPageCount(), false);
                        if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                        {
                            mThumbnail.setPageSpreadIndex(newIndex);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMainPanel.setCurrentPageIndex(newIndex, true);
                                        mDualPanel.setCurrentPageIndex(newIndex, true);
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
            else if( itemNames.contains("extra_page_photo") )
            {
                final int newIndex = insertIndex;
                // Picked photos go through addImagePages with alpha blending.
                mMainActivity.chooseImage(new MainActivity.OnImageChosenListener()
                                          {
                                              @Override
                                              public void onImageChosen(List<Uri> uriList)
                                              {
                                                  addImagePages(uriList, newIndex, FvHandWriteCanvas.BlendMode.BLEND_MODE_ALPHA_BLENDING);
                                              }
                                          }
                );
            }
            else if( itemNames.contains("extra_page_scanner") )
            {
                final int newIndex = insertIndex;
                mMainActivity.scanViaSmartPanel(new MainActivity.OnScanViaSmartPanelListener()
                                                {
                                                    @Override
                                                    public void onScan(List<Uri> uriList)
                                                    {
                                                        // Scanned pages use multiply blending.
                                                        addImagePages(uriList, newIndex, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
                                                    }
                                                }
                );
            }

            // Indexes from the insert point on have shifted, so both layers of those textures are
            // refreshed.
            FvTexturePool texturePool = getSurfaceView().getTexturePool();
            for (int i = insertIndex; i < mDocument.getTotalNumberOfPages(); i++) {
                texturePool.updateTexture(new FvDocumentSource(mDocument, i, true, mPdfRenderer));
                texturePool.updateTexture(new FvDocumentSource(mDocument, i, false, mPdfRenderer));
            }

            // The dual panel's canvases are rebuilt, keeping the pen state.
            if( mViewMode == ViewMode.VIEW_MODE_DUAL )
            {
                prepareHandwriteCanvasKeepingButton();
            }

            isMenuHandledCompletely = true;
        }
        else if( taggedItemName.equals("remove_extra_page") )
        {
            // Removing an inserted page asks for confirmation first.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            builder.setMessage(R.string.document_view_remove_extra_page_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.document_view_remove_extra_page_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Set<String> updatePathSet = new HashSet<>();

                    String pdfPathRelative = mDocument.getPdfPathRelative(mMenuTargetIndex);
                    String thumbnailPathRelative = mDocument.getThumbnailPathRelative(mMenuTargetIndex);
                    // A file that another page still uses is not queued for sync.
                    boolean isPdfUnique = true;
                    boolean isThumbnailUnique = true;
                    for( int pageIndex = 0; pageIndex < mDocument.getTotalNumberOfPages(); pageIndex++ )
                    {
                        if( pageIndex != mMenuTargetIndex )
                        {
                            if( pdfPathRelative.equals(mDocument.getPdfPathRelative(pageIndex)) )
                            {
                                isPdfUnique = false;
                            }
                            if( thumbnailPathRelative.equals(mDocument.getThumbnailPathRelative(pageIndex)) )
                            {
                                isThumbnailUnique = false;
                            }
                        }
                    }
                    if( isPdfUnique && !pdfPathRelative.isEmpty() )
                    {
                        updatePathSet.add(pdfPathRelative);
                    }
                    if( isThumbnailUnique && thumbnailPathRelative != null )
                    {
                        updatePathSet.add(thumbnailPathRelative);
                    }

                    // Handwriting files are queued only if they exist and have a relative path.
                    String handwritePath = mDocument.getHandwritePathAndGeometry(mMenuTargetIndex).first;
                    String handwriteThumbnailPath = mDocument.getHandwriteThumbnailPathAndGeometry(mMenuTargetIndex).first;
                    File handwriteFile = new File(handwritePath);
                    File handwriteThumbnailFile = new File(handwriteThumbnailPath);
                    if( handwriteFile.exists() && !mDocument.getHandwritePathRelative(mMenuTargetIndex).isEmpty() )
                    {
                        updatePathSet.add(mDocument.getHandwritePathRelative(mMenuTargetIndex));
                    }
                    if( handwriteThumbnailFile.exists() && !mDocument.getHandwriteThumbnailPathRelative(mMenuTargetIndex).isEmpty() )
                    {
                        updatePathSet.add(mDocument.getHandwriteThumbnailPathRelative(mMenuTargetIndex));
                    }

                    // The page is deleted from the document, saved, and then removed from the
                    // thumbnail.
                    mDocument.deletePage(mMenuTargetIndex);
                    mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());

                    mThumbnail.removePage(mMenuTargetIndex);

                    // Dual view needs two pages, so with one left it switches to single view and
                    // saves Single for this orientation.
                    if( mDocument.getTotalNumberOfPages() <= 1 && mViewMode == ViewMode.VIEW_MODE_DUAL )
                    {
                        mViewMode = ViewMode.VIEW_MODE_SINGLE;
                        FabDirector.hide(mOddAtLeftButton);
                        FabDirector.hide(mOddAtRightButton);
                        FabDirector.hide(mDualPageButton);
                        FabDirector.hide(mSinglePageButton);

                        showAppropriateMainPanel(false);

                        mMainPanel.setCurrentPageIndex(0, true);

                        if( settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument() )
                        {
                            mMainPanel.fitToContentWidth();
                            mMainPanel.moveToTop();
                        }

                        if( mSharedPreferences.getStylusModeEnabled() )
                        {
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
                                        // Do nothing.
                                    }
                                }
                            });
                            mPrepareHandwriteThread.start();
                        }
                        if( settingsForLandscapeShouldBeApplied() )
                        {
                            mDocument.setScreenWhenDualAvailableForLandscape(FvDocumentFormat.Screen.Single);
                        }
                        else
                        {
                            mDocument.setScreenWhenDualAvailable(FvDocumentFormat.Screen.Single);
                        }
                    }

                    // The properties file is always part of the sync.
                    updatePathSet.add(mDocument.getPropertiesPath());

                    if( mSharedPreferences.getAccountSettingsDone() &&
                            mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE &&
                            mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED )
                    {
                        DocumentSync.getInstance(mMainActivity).updateDocument(mDocument.getDocumentId(), updatePathSet);
                    }

                    // Indexes from the removed page on have shifted, so their textures are
                    // refreshed.
                    FvTexturePool texturePool = getSurfaceView().getTexturePool();
                    for (int i = mMenuTargetIndex; i < mDocument.getTotalNumberOfPages(); i++) {
                        texturePool.updateTexture(new FvDocumentSource(mDocument, i, true, mPdfRenderer));
                        texturePool.updateTexture(new FvDocumentSource(mDocument, i, false, mPdfRenderer));
                    }

                    if( mViewMode == ViewMode.VIEW_MODE_DUAL )
                    {
                        prepareHandwriteCanvasKeepingButton();
                    }
                }
            });
            // The menu closes at once; the deletion runs only when confirmed.
            builder.show();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("print_this_page"))
        {
            // The print scene reads the page to print from the global index.
            mGlobalVariables.currentPageIndex = mMenuTargetIndex;

            setStartSceneAnimationDestination(mev.getFcPoint(this, 0), FvWidget.Anchor.BOTTOM_LEFT);
            setStartSceneAnimationType(FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT);
            setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
            setStartSceneAnimationDuration(500);
            setStartedSceneFinishAnimationDuration(500);

            mMainActivity.startScene(PrintSingleScene.class, null, FvScene.StartMode.START_MODE_STANDARD);

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("favorite"))
        {
            // The favorite scene works on a selection holding only this document.
            mGlobalVariables.selectedDocuments = new HashSet<>();
            mGlobalVariables.selectedDocuments.add(mDocument);
            mMainActivity.startScene(FavoriteScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
            mMainActivity.getFloatingWidget().updateTabFabFocus(FavoriteScene.class);

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("ltr"))
        {
            // Saves the new direction and flips both panels' page order.
            mDocument.setDirection(FvDocumentFormat.Direction.Ltr);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
            if( mSharedPreferences.getAccountSettingsDone() &&
                    mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE &&
                    mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED )
            {
                DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
            }

            mMainPanel.setPageLayoutDirection(FvBook.PageLayoutDirection.LTR);
            mDualPanel.setPageLayoutDirection(FvBook.PageLayoutDirection.LTR);

            isMenuHandledCompletely = true;
        }
        else if( taggedItemName.equals("rtl"))
        {
            mDocument.setDirection(FvDocumentFormat.Direction.Rtl);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
            if( mSharedPreferences.getAccountSettingsDone() &&
                    mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE &&
                    mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED )
            {
                DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
            }

            mMainPanel.setPageLayoutDirection(FvBook.PageLayoutDirection.RTL);
            mDualPanel.setPageLayoutDirection(FvBook.PageLayoutDirection.RTL);

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("share"))
        {
            // Whole-document items appear only in the main menu mode.
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_single, R.string.document_view_menu_share_single, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "share_single", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_single_handwrite, R.string.document_view_menu_share_single_handwrite, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "share_single_handwrite", this);
            if( mMenuMode == MenuMode.MENU_MODE_MAIN )
            {
                menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_all, R.string.document_view_menu_share_all, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_ALL_LEFT_MARGIN, SHARE_EXPORT_ALL_RIGHT_MARGIN), "share_all", this);
                menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_all_handwrite, R.string.document_view_menu_share_all_handwrite, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_ALL_LEFT_MARGIN, SHARE_EXPORT_ALL_RIGHT_MARGIN), "share_all_handwrite", this);
            }
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if (taggedItemName.equals("export"))
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_single, R.string.document_view_menu_export_single, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "export_single", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_single_handwrite, R.string.document_view_menu_export_single_handwrite, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "export_single_handwrite", this);
            if( mMenuMode == MenuMode.MENU_MODE_MAIN )
            {
                menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_all, R.string.document_view_menu_export_all, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_ALL_LEFT_MARGIN, SHARE_EXPORT_ALL_RIGHT_MARGIN), "export_all", this);
                menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_all_handwrite, R.string.document_view_menu_export_all_handwrite, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_ALL_LEFT_MARGIN, SHARE_EXPORT_ALL_RIGHT_MARGIN), "export_all_handwrite", this);
            }
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if (taggedItemName.equals("share_single")
              || taggedItemName.equals("share_single_handwrite")
            )
        {
            // A running conversion is interrupted before a new one starts.
            mPdfConvertThread.interrupt();
            mPdfConvertThread = new Thread(createPdfConvertForShareRunnable(mMainActivity, taggedItemName, mMenuTargetIndex, mDocument));
            mPdfConvertThread.start();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("share_all")
              || taggedItemName.equals("share_all_handwrite")
                )
        {
            mPdfConvertThread.interrupt();
            mPdfConvertThread = new Thread(createPdfConvertForShareRunnable(mMainActivity, taggedItemName, mMenuTargetIndex, mDocument));
            mPdfConvertThread.start();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("export_single")
              || taggedItemName.equals("export_single_handwrite")
                )
        {
            mPdfConvertThread.interrupt();
            mPdfConvertThread = new Thread(createPdfConvertForExportRunnable(mMainActivity, taggedItemName, mMenuTargetIndex, mDocument));
            mPdfConvertThread.start();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("export_all")
                || taggedItemName.equals("export_all_handwrite")
                )
        {
            mPdfConvertThread.interrupt();
            mPdfConvertThread = new Thread(createPdfConvertForExportRunnable(mMainActivity, taggedItemName, mMenuTargetIndex, mDocument));
            mPdfConvertThread.start();

            isMenuHandledCompletely = true;
        }
        else
        {
            // Unknown items also close the menu
            isMenuHandledCompletely = true;
        }

        // Leaf actions clear the thumbnail mark and spread highlight, bring the FABs back after
        // 500 ms and log the item name.
        if (isMenuHandledCompletely)
        {
            mThumbnail.setMarkedPageIndex(-1);
            mDualPanel.setHighlight(true, true);

            showAllRequiredFabsLater(500);

            mMenuRoot = null;

            MyFirebaseAnalytics.logFunctionEvent(taggedItemName);
        }

        // true closes the menu; false keeps an expanded submenu open.
        return isMenuHandledCompletely;
    }

    /**
     * Saves the canvas against the page it was on, drops it, and in stylus mode prepares a new one
     * 500 ms later; in finger mode handwriting ends. It also moves the thumbnail, logs a stay
     * event for pages shown longer than 5 s, and resets the double-tap zoom.
     */
    @Override
    public void onCurrentPageChanged(int previousPageIndex, int currentPageIndex) {
        // Repeated notifications for the same page are ignored.
        if (previousPageIndex == currentPageIndex) return;

        mAutoSaveHandwriteThread.interrupt();
        // The previous index is used because the canvas still holds that page's strokes.
        saveHandwriteCanvasIfUpdated(mHandwriteCanvas, mThumbnail.getPage(previousPageIndex));
        mHandwriteCanvas = null;

        // Presets collapse unless stylus mode keeps a fixed row.
        if (!mSharedPreferences.getStylusModeEnabled() || !mSharedPreferences.getFixedPenSelectionFabEnabled())
            collapsePenFabs();

        // have to prepare handwrite canvas with low priority (after page is shown)
        if (mSharedPreferences.getStylusModeEnabled()) {
            // The canvas waits 500 ms so it is prepared after the new page is shown.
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
            // In finger mode a page turn ends handwriting.
            mIsNowHandwriting = false;
            mPenSelectedButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75l);
            FabDirector.hide(mCurrentPenButton);
        }

        // The thumbnail follows the new page, shifted by one.
        mThumbnail.setPageSpreadIndex(currentPageIndex - 1);
        // The brush from when this page was shown is logged when its handwriting is saved.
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
        // The timer restarts for the new page.
        mLastPageChangedTime = currentTime;

        // adjust the double tap zoom scale for the current page
        FvPage currentPage = mMainPanel.getCurrentPage();
        if (currentPage != null) {
            if (settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument()) {
                // Zooms a height-fitted page until it fills the width; see setupUi.
                float defaultZoom = (currentPage.getAspectRatio() - 0.0001f)/(mMainPanel.heightIn(FvWidget.Unit.UNIT_FC) / mMainPanel.widthIn(FvWidget.Unit.UNIT_FC));
                mMainPanel.setDoubleTapZoomScale(defaultZoom);
            } else {
                mMainPanel.setDoubleTapZoomScale(2.0f);
            }
        }
    }

    /**
     * Does the same for the spread, saving both sides' canvases against their previous pages
     * before dropping them.
     */
    @Override
    public void onCurrentPageChanged(int previousLeftPageIndex, int currentLeftPageIndex, int previousRightPageIndex, int currentRightPageIndex) {
        // Ignored only when neither side changed.
        if (previousLeftPageIndex == currentLeftPageIndex && previousRightPageIndex == currentRightPageIndex) return;

        mAutoSaveHandwriteThread.interrupt();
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

        // The thumbnail follows the spread side that comes first in reading order.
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

    /**
     * Stores the lift ratio the user dragged a thumbnail page to, saves and syncs it, and clears
     * the page mark.
     */
    @Override
    public void onPageLiftUpFixed(FvBook fvBook, FvPage page, int liftUpIndex, float liftUpRatio) {
        FvAbstractImageSource source = page.getTextureSource();
        // Only document-backed pages keep a lift.
        if (source instanceof FvDocumentSource) {
            FvDocumentSource documentSource = (FvDocumentSource) source;
            FvDocumentFormat document = documentSource.getDocumentFormat();
            document.setLiftUp(liftUpIndex, liftUpRatio);
            document.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
            if (mSharedPreferences.getAccountSettingsDone()
                    && mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE
                    && mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
                DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
            }
            fvBook.setMarkedPageIndex(-1);
        }
    }

    /**
     * A vertical drag on the thumbnail lifts or restores it only when the last step and the whole
     * drag have the same sign, so a drag that reverses at the end does nothing. Positive lifts and
     * negative restores.
     */
    @Override
    public boolean onScrollVerticalEnd(FvWidget widget, FvMotionEvent startEvent, FvMotionEvent endEvent) {
        // A long press followed by a drag is not treated as a swipe.
        if (mThumbnailLongPressed) return true;

        float downYInFc = endEvent.getDownYInFc(this);
        float previousYInFc = endEvent.getPreviousYInFc(this);
        float lastYInFc = endEvent.getYInFc(this);
        float lastDy = lastYInFc - previousYInFc;
        float dy = lastYInFc - downYInFc;
        if (lastDy < 0 && dy < 0 && mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            restoreThumbnail(true);
        } else if (lastDy > 0 && dy > 0 && mCurrentThumbnailPosition != ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            liftUpThumbnail(true);
        }

        return true;
    }

    /**
     * A fling acts on its velocity sign alone: positive lifts, negative restores.
     */
    @Override
    public boolean onScrollVerticalEndFling(FvWidget widget, FvMotionEvent startEvent, FvMotionEvent endEvent, float velocityInFcPerSec) {
        if (mThumbnailLongPressed) return true;

        if (velocityInFcPerSec < 0 && mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            restoreThumbnail(true);
        } else if (velocityInFcPerSec > 0 && mCurrentThumbnailPosition != ThumbnailPosition.LIFT_UP_THUMBNAIL) {
            liftUpThumbnail(true);
        }

        return true;
    }

    /**
     * Hides every close button, makes the base transparent and lets touches through again.
     */
    private void closePinnedPanelCloseButtons() {
        synchronized (mPinnedDocumentPanels) {
            for (PinnedDocumentPanel panel : mPinnedDocumentPanels) {
                panel.hideCloseButton();
            }
            mPinnedDocumentsBase.setBackGroundColor(0);
            mPinnedDocumentsBase.setAbsorbTouchEventEnabled(false);
            mPinnedDocumentLongPressed = false;
        }
    }

    /**
     * Shows every close button and shades the base, which now absorbs touches, so a tap outside
     * closes the mode through onTap.
     */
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

    /**
     * Unpins a document: removes its panel and entry, saves the id list, fades the panel out and
     * detaches it once hidden. It then clamps the scroll, using the room below the current-pen
     * FAB, and leaves close-button mode when no panels remain.
     */
    @Override
    public void onCloseButtonTap(final PinnedDocumentPanel panel) {
        // Taken out of the list at once so the re-layout below skips it while it fades.
        mPinnedDocumentPanels.remove(panel);
        arrangePinnedDocumentPanelsScrollDetector();
        mGlobalVariables.pinnedDocuments.remove(panel.getDocumentFormat());
        mSharedPreferences.removePinnedDocumentLastViewedPageIndex(panel.getDocumentFormat());
        long[] idList = new long[mGlobalVariables.pinnedDocuments.size()];
        for (int i = 0; i < mGlobalVariables.pinnedDocuments.size(); i++) {
            idList[i] = mGlobalVariables.pinnedDocuments.get(i).getDocumentId();
        }
        mSharedPreferences.setPinnedDocumentIdList(idList);
        panel.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75l);
        panel.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
            @Override
            public void onShown(FvWidget widget) {

            }

            @Override
            public void onHidden(FvWidget widget) {
                panel.unsetParent();
            }
        });
        // Room for the column, measured below the current-pen FAB with the default margin.
        float currentPenFabUnderY = heightIn(FvWidget.Unit.UNIT_DP) - mCurrentPenButton.dpTopRight().y() - Dimens.MARGIN_DEFAULT;
        // The same clamp as a scroll: 0 when all rows fit, otherwise no higher than the last row
        // at the bottom.
        if (0 < mPinnedDocumentTop || currentPenFabUnderY > mPinnedDocumentPanels.size() * 40.0f)
            mPinnedDocumentTop = 0;
        else if (currentPenFabUnderY > mPinnedDocumentTop + mPinnedDocumentPanels.size() * 40.0f)
            mPinnedDocumentTop = currentPenFabUnderY - mPinnedDocumentPanels.size() * 40.0f;
        arrangePinnedBooks(true);
        // With no panels left there is nothing to close, so the mode ends.
        if (mPinnedDocumentPanels.size() <= 0)
            closePinnedPanelCloseButtons();
    }

    /**
     * Re-runs layout when the scene size changes while resumed. A real size change requests a
     * scroll to top. The thumbnail position is applied again for the new orientation, through
     * FabDirector within 500 ms of resume. The pinned column scrolls back to 0 and an open menu is
     * detached.
     */
    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();

        // Changes while paused wait for onResume, which lays out again.
        if (!isResumed()) return;
        // Only a real size change requests scrolling a fitted document to its top.
        if (mPreviousWidthInFc != widthIn(FvWidget.Unit.UNIT_FC) || mPreviousHeightInFc != heightIn(FvWidget.Unit.UNIT_FC)) {
            mRequireMoveToTop = true;
            mPreviousWidthInFc = widthIn(FvWidget.Unit.UNIT_FC);
            mPreviousHeightInFc = heightIn(FvWidget.Unit.UNIT_FC);
        }
        setViewMode();
        // The panel switch is made only once the renderer can draw pages.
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
                // Landscape applies the landscape choice, sinking an undecided thumbnail for
                // mostly-portrait documents.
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
                    // Portrait applies the portrait choice and, in single view, returns to zoom 1.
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
                        mMainPanel.zoom(1.0f);
                    }
                }
                arrangePinnedBooks();
            }
        });
        // The pinned column starts from the top in the new layout.
        mPinnedDocumentTop = 0;
        arrangePinnedDocumentPanelsScrollDetector();
        // An open menu is detached because its geometry belongs to the old size.
        if (mMenuRoot != null) runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMenuRoot.unsetParent();
            }
        });
        // FABs come back after the layout settles.
        showAllRequiredFabsLater(500);
    }

    /**
     * Single view advances one page unless on the last. Dual view targets one past the higher
     * spread index, capped at the last page.
     */
    private void flipForward() {
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            final int currentIndex = mMainPanel.getCurrentPageIndex();
            if (currentIndex < mThumbnail.getPageCount() - 1) {
                mMainPanel.setCurrentPageIndex(currentIndex + 1);
            }
        } else {
            final int currentIndex = Math.max(mDualPanel.getCurrentLeftPageIndex(), mDualPanel.getCurrentRightPageIndex());
            mDualPanel.setCurrentPageIndex(Math.min(mThumbnail.getPageCount() - 1, currentIndex + 1));
        }
    }

    /**
     * Single view goes back one page unless on the first. Dual view targets two before the higher
     * spread index; for example, spread 4–5 goes to 3.
     */
    private void flipBackward() {
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            final int currentIndex = mMainPanel.getCurrentPageIndex();
            if (currentIndex > 0) {
                mMainPanel.setCurrentPageIndex(currentIndex - 1);
            }
        } else {
            final int currentIndex = Math.max(mDualPanel.getCurrentLeftPageIndex(), mDualPanel.getCurrentRightPageIndex());
            mDualPanel.setCurrentPageIndex(currentIndex - 2);
        }
    }

	/**
	 * Jumps to the previous page that has any sticky note.
	 */
	private void jumpToPreviousStickyNote() {
		if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
			// Search from current page
			int anchorPageIndex = mMainPanel.getCurrentPageIndex();
			for (int pageIndex = anchorPageIndex - 1; pageIndex >= 0; pageIndex--) {
				if (!mDocument.getStickyNotes(pageIndex).isEmpty()) {
					mMainPanel.setCurrentPageIndex(pageIndex);
					break;
				}
			}
		} else {
			// Get anchor page
			int anchorPageIndex;
			{
				// An empty side has a negative index, so the other side anchors. With both sides,
				// the lower index anchors so the search starts before the spread.
				if (mDualPanel.getCurrentLeftPageIndex() < 0) {
					anchorPageIndex = mDualPanel.getCurrentRightPageIndex();
				} else {
					if (mDualPanel.getCurrentRightPageIndex() < 0) {
						anchorPageIndex = mDualPanel.getCurrentLeftPageIndex();
					} else {
						anchorPageIndex = Math.min(mDualPanel.getCurrentLeftPageIndex(), mDualPanel.getCurrentRightPageIndex());
					}
				}
			}

			// Search from current page
			for (int pageIndex = anchorPageIndex - 1; pageIndex >= 0; pageIndex--) {
				if (!mDocument.getStickyNotes(pageIndex).isEmpty()) {
					mDualPanel.setCurrentPageIndex(pageIndex);
					break;
				}
			}
		}
	}

	/**
	 * Jumps to the next page that has any sticky note.
	 */
	private void jumpToNextStickyNote() {
		if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
			// Search from current page
			int anchorPageIndex = mMainPanel.getCurrentPageIndex();
			for (int pageIndex = anchorPageIndex + 1; pageIndex < mThumbnail.getPageCount(); pageIndex++) {
				if (!mDocument.getStickyNotes(pageIndex).isEmpty()) {
					mMainPanel.setCurrentPageIndex(pageIndex);
					break;
				}
			}
		} else {
			// Get anchor page
			int anchorPageIndex;
			{
				// With both sides present the higher index anchors, so the search starts after the
				// spread.
				if (mDualPanel.getCurrentLeftPageIndex() < 0) {
					anchorPageIndex = mDualPanel.getCurrentRightPageIndex();
				} else {
					if (mDualPanel.getCurrentRightPageIndex() < 0) {
						anchorPageIndex = mDualPanel.getCurrentLeftPageIndex();
					} else {
						anchorPageIndex = Math.max(mDualPanel.getCurrentLeftPageIndex(), mDualPanel.getCurrentRightPageIndex());
					}
				}
			}

			// Search from current page
			for (int pageIndex = anchorPageIndex + 1; pageIndex < mThumbnail.getPageCount(); pageIndex++) {
				if (!mDocument.getStickyNotes(pageIndex).isEmpty()) {
					mDualPanel.setCurrentPageIndex(pageIndex);
					break;
				}
			}
		}
	}

	/**
	 * Back closes things in priority order: pinned close buttons, open menu, lifted thumbnail, a
	 * running export (asked to stop), and only then the scene. Foot pedal keys use a four-entry
	 * key map in which each entry's flag selects a long-press or a short-press action.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		/* Back Key */
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mPinnedDocumentLongPressed) {
				// Close the close buttons of pinned panels
				closePinnedPanelCloseButtons();
			} else {
				if (mMenuRoot != null) {
					// Collapse main menu
					mMenuRoot.contract();
				} else {
					if (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
						restoreThumbnail(true);
					} else {
						// During export, back only asks the job to stop and shows a canceling
						// message.
						if (mIsExportingPdf) {
							pdfExportHasBeenInterruptedByUserRequest = true;
							ManhattanApplication.getInstance().shouldStopPdfExportingByUserRequest = true;

							// Show canceling message in floating progress
							runOnUiThread(new Runnable() {
								public void run() {
									if (mMainActivity.getFloatingWidget().getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
										mMainActivity.getFloatingWidget().hideGlobalProgress();
									}
									mMainActivity.getFloatingWidget().showGlobalProgress(mMainActivity.getString(R.string.canceling_message));
								}
							});
						} else {
							finish();
						}
					}
				}
			}
			return true;
		}

		/* Footpedal Keys */
		if (event.getAction() == KeyEvent.ACTION_UP) {
			// Key up resets the held key, so the next press of the same key starts a new timer.
			mLongPressedPedalKeyCode = 0;
		}
		// Entries 0 to 3 are page back, page forward, previous note and next note; each pairs a
		// key code with a long-press flag.
		List<Pair<Pair<String, Integer>, Boolean>> keyMapForFootPedal = mSharedPreferences.getFootPedalKeyMap();
		// Check keydown for long press action
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != mLongPressedPedalKeyCode
				&& isFootPedalKey(keyMapForFootPedal, event.getKeyCode())) {
			// Repeated downs of a held key fail the check above. A new press starts a 500 ms
			// timer, and entries with the long-press flag act when it fires, without waiting for
			// key up.
			mPedalLongPressThread.interrupt();
			mLongPressedPedalKeyCode = event.getKeyCode();
			mLongPressedPedalDone = false;
			mPedalLongPressThread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
					if (keyMapForFootPedal.get(0).second && mLongPressedPedalKeyCode == keyMapForFootPedal.get(0).first.second) {
						// Turn page backward
						runOnUiThread(new Runnable() {
							public void run() {
								flipBackward();
							}
						});
					} else if (keyMapForFootPedal.get(1).second && mLongPressedPedalKeyCode == keyMapForFootPedal.get(1).first.second) {
						// Turn page forward
						runOnUiThread(new Runnable() {
							public void run() {
								flipForward();
							}
						});
					} else if (keyMapForFootPedal.get(2).second && mLongPressedPedalKeyCode == keyMapForFootPedal.get(2).first.second) {
						// Jump to previous sticky note
						runOnUiThread(new Runnable() {
							public void run() {
								jumpToPreviousStickyNote();
							}
						});
					} else if (keyMapForFootPedal.get(3).second && mLongPressedPedalKeyCode == keyMapForFootPedal.get(3).first.second) {
						// Jump to next sticky note
						runOnUiThread(new Runnable() {
							public void run() {
								jumpToNextStickyNote();
							}
						});
					}
					// Once set, the key up that follows runs no short-press action.
					mLongPressedPedalDone = true;
				}
			});
			mPedalLongPressThread.start();
			return true;
		}
		// A release before the timer fires cancels it and runs the entry whose flag is off.
		if (event.getAction() == KeyEvent.ACTION_UP && mLongPressedPedalDone == false) {
			mPedalLongPressThread.interrupt();
			if (!keyMapForFootPedal.get(0).second && event.getKeyCode() == keyMapForFootPedal.get(0).first.second) {
				// Turn page backward
				flipBackward();
				return true;
			}
			if (!keyMapForFootPedal.get(1).second && event.getKeyCode() == keyMapForFootPedal.get(1).first.second) {
				// Turn page forward
				flipForward();
				return true;
			}
			if (!keyMapForFootPedal.get(2).second && event.getKeyCode() == keyMapForFootPedal.get(2).first.second) {
				// Jump to previous sticky note
				jumpToPreviousStickyNote();
				return true;
			}
			if (!keyMapForFootPedal.get(3).second && event.getKeyCode() == keyMapForFootPedal.get(3).first.second) {
				// Jump to next sticky note
				jumpToNextStickyNote();
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Only the first four entries are checked.
	 */
	private boolean isFootPedalKey(List<Pair<Pair<String, Integer>, Boolean>> keyMap, int keyCode) {
		for (int i = 0; i < 4; i++) {
			if (keyMap.get(i).first.second == keyCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the last viewed page and pending handwriting, then blocks in 100 ms steps until the
	 * background handwriting writes are done before closing.
	 */
	@Override
	public void finish() {
		// Save document info
		if (mGlobalVariables.currentDocument != null) {
			// Uses the same 1-based reading-order rule as onSceneTransit.
			if (mGlobalVariables.currentDocument.getDirection() == FvDocumentFormat.Direction.Ltr) {
				mGlobalVariables.currentDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexLeft() + 1);
			} else {
				mGlobalVariables.currentDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexRight() + 1);
			}
			mGlobalVariables.currentDocument.writeDocument(mSharedPreferences.getDeviceId(), new LocalFiles(this.getActivity()).getDocumentsPath());
		}

		// Save current hand-written
		this.saveCurrentHandwriteCanvasIfUpdated();

		// Wait for writing any hand-written bitmaps
		while (mWriteHandwrittenBitmapCount > 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		// Close the scene
		this.setTransitionAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_START);
		// The scene closes with a smooth-start animation.
		super.finish();
	}

	/**
	 * Prints the whole document when the tag's id maps to a printer, with the title cut to 30
	 * characters. The document id is treated as a creation time in seconds, and the elapsed time
	 * decides whether the 5-minute (300 s) and 36-hour (129600 s) events are logged.
	 */
	@Override
	public void onNfcTagDetected(String uid) {
		Log.d("DocumentViewScene", "# onTagDiscovered");

		// Get printer information according to detected UID
		EpsonPrinter printer = EpsonPrinter.createPrinter(uid);
		// An unknown tag creates no printer and is ignored.
		if (printer != null) {
			// Get truncated title
			String title = mDocument.getTitle();
			title = title.substring(0, Math.min(title.length(), 30));

			// Print document
			PrintJob printJob = new PrintJob(printer, title, mDocument, true);
			PrintForegroundService.print(this.getActivity(), printJob);

			// Log print event for Firebase
			long documentLifetime = System.currentTimeMillis() / 1000 - mDocument.getDocumentId();
			if (documentLifetime <= 300) {
				MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In5Minutes);
			}
			if (documentLifetime <= 60 * 60 * 36) {
				MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In36Hours);
			}
			// Logs one copy of the whole page range.
			MyFirebaseAnalytics.logPrintEvent(1, 1, mThumbnail.getPageCount(), mThumbnail.getPageCount(),
					MyFirebaseAnalytics.StringParameter.PrintedVia_DocumentView);
		}
	}

	/**
	 * Clears the page mark and ends handwriting unless a dialog is open. In stylus mode it
	 * prepares fresh canvases 500 ms later.
	 */
	@Override
	protected void onSurfaceChanged(float width, float height) {
		super.onSurfaceChanged(width, height);
		runOnUiThread(new Runnable() {
			public void run() {
				mThumbnail.setMarkedPageIndex(-1);
				// An open pen dialog keeps the handwriting state.
				if (mToBeClosedDialog == null) {
					endHandwrite();
				}
				if (mSharedPreferences.getStylusModeEnabled()) {
					mPrepareHandwriteThread.interrupt();
					mPrepareHandwriteThread = new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(PREPARE_HANDWRITE_WAIT);
								runOnUiThread(new Runnable() {
									public void run() {
										prepareHandwriteCanvas();
									}
								});
							} catch (InterruptedException e) {
							}
						}
					});
					mPrepareHandwriteThread.start();
				}
			}
		});
	}

	@Override
	public boolean onScrollVertical(FvWidget caller, FvMotionEvent e1, FvMotionEvent e2, float distanceY) {
		// Consume vertical scrolls
		return true;
	}

}
