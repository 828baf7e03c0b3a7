package com.epson.pocketdocument.scenes;
import android.content.res.Resources;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Scene that shows a document with thumbnail panel controls, page-layout buttons and an expandable
 * row of pen buttons, and takes its own widget, page and NFC events.
 */
public class DocumentViewScene extends FvScene
		implements FvWidget.OnTapListener, FvWidget.OnLongPressListener, FvWidget.OnUpListener, FvWidget.OnStylusUpListener,
				FvWidget.OnScrollVerticalListener, FvMenu.OnMenuTapListener, FvLinkingBookPanelDual.OnLeftPageLongPressListener,
				FvLinkingBookPanelDual.OnRightPageLongPressListener, FvLinkingBookPanel.OnCurrentPageChangedListener,
				FvLinkingBookPanelDual.OnCurrentPageChangedListener, FvBook.OnPageTapListener, PinnedDocumentPanel.OnCloseButtonTapListener,
				FvBook.OnPageLongTapListener, FvBook.OnPageLiftUpFixedListener, NfcDetectionHandler.OnNfcTagDetectedListener {

	protected MainActivity mMainActivity = new MainActivity();
	protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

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

	private Brush mCurrentBrush = Brush.BRUSH_THIN_BLACK;
	/**
	 * Needs an entry for every pen brush, because collapsePenFabs unboxes these lookups for the
	 * current brush.
	 */
	private TreeMap<Brush, Integer> mBrushColors = new TreeMap<>();
	private TreeMap<Brush, Float> mBrushWidths = new TreeMap<>();

	private final FvImageButton mPenThinBlackButton = new FvImageButton();
	private final FvImageButton mPenThickBlackButton = new FvImageButton();
	private final FvImageButton mPenThinRedButton = new FvImageButton();
	private final FvImageButton mPenThickRedButton = new FvImageButton();
	private final FvImageButton mPenMarkerYellowButton = new FvImageButton();
	private final FvImageButton mPenMarkerMagentaButton = new FvImageButton();
	private final FvImageButton mPenEraserButton = new FvImageButton();
	private final FvImageButton mPenPointerButton = new FvImageButton();
	private final FvImageButton mPenSettingsButton = new FvImageButton();
	private final FvImageButton mCurrentPenButton = new FvImageButton();
	/**
	 * Set as soon as an expansion or collapse starts, not when its animation finishes.
	 */
	private boolean mPenFabsExpanded = false;

	private enum ThumbnailPosition {
		NORMAL_THUMBNAIL,
		SUNK_THUMBNAIL,
		LIFT_UP_THUMBNAIL
	}
	private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;
	private ThumbnailPosition mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
	private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
	/**
	 * Starts as an unstarted thread so every interrupt() call has a target before any stagger has
	 * run.
	 */
	private Thread mPenFabsStaggerThread = new Thread();

	protected FvDocumentFormat mDocument = null;

	private void arrangeFabs() {
		// Panel height is 20% of the scene height, capped at 150 dp. A 600 dp scene gives 120 dp,
		// and any scene of 750 dp or more gives 150 dp.
		float panelHeight = Math.min(heightIn(FvWidget.Unit.UNIT_DP) * 0.2f, 150f);
		float widthLimit = widthIn(FvWidget.Unit.UNIT_DP);
		float heightLimit = heightIn(FvWidget.Unit.UNIT_DP) - panelHeight;
		float aspectRatio = mDocument.getMostFrequentAspectRatio();

		float thumbnailWidth;
		// Fits one page into the space above the panel. For example, width 400, height 480 and
		// ratio 1.414 give 565 > 480, so the thumbnail is 480 / 1.414 ≈ 339.5 dp wide.
		if (widthLimit * aspectRatio > heightLimit) {
			thumbnailWidth = heightLimit / aspectRatio;
		} else {
			thumbnailWidth = widthLimit;
		}

		// ボタンのための余白
		float padding;
		if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
			// Side margin plus 10% of the thumbnail width. With the numbers above: (400 - 339.5) /
			// 2 + 33.9 ≈ 64.2, so this gives the 56 dp buttons. Dual mode leaves room for two
			// pages.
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
		FvDpSize penButtonSize = new FvDpSize(40f, 40f);

		float x = 8f;
		float yLowestEdge = panelHeight + 8f;
		// The anchor is bottom-left, so y counts up from the bottom. With a 120 dp panel and 56 dp
		// buttons, this is 128 - 64 = 64.
		float y = yLowestEdge - (buttonSize.height() + 8f);		// サムネイル一覧位置から1ボタン分下げた位置
		mLiftUpThumbnailButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		mLiftDownThumbnailButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		mNormalThumbnailButton.setGeometry(new FvDpPoint(x, yLowestEdge),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		mSunkThumbnailButton.setGeometry(new FvDpPoint(x, yLowestEdge),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		y = buttonSize.height() + 8f + yLowestEdge;
		mSinglePageButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
		mDualPageButton.setGeometry(new FvDpPoint(x, y),
				buttonSize, FvWidget.Anchor.BOTTOM_LEFT);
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
		if (mSharedPreferences.getForbidLongPressMenuEnabled()) {
			mLongPressMenuButton.setGeometry(new FvDpPoint(8f, yLowestEdge),
					buttonSize, FvWidget.Anchor.BOTTOM_RIGHT);
			y2 = buttonSize.height() + 8f + yLowestEdge;
		} else {
			y2 = yLowestEdge;
		}
		if (y2 > yLimit) {
			// The next column starts at 72 dp, which is one 56 dp button plus two 8 dp gaps.
			x = 72f;
			y2 = yLowestEdge;
		}

		// 印字ボタン
		if (mSharedPreferences.getShowPrintFabEnabled()) {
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
			// Keeps room for the current pen button row unless pen selection is fixed. If there is
			// no room, the pen buttons start a new column at the bottom edge.
			float penRowHeight = mSharedPreferences.getFixedPenSelectionFabEnabled() ? 0f : penButtonSize.height() + 8f;
			if (y2 > yLimit - penRowHeight) {
				x += 64f;
			} else {
				yPen = y2;
			}
		} else {
			yPen = y2;
		}

		// ペンボタン
		if (!mSharedPreferences.getStylusModeEnabled()) {
			mPenButton.setGeometry(new FvDpPoint(x, yPen),
					buttonSize, FvWidget.Anchor.BOTTOM_RIGHT);
			mPenSelectedButton.setGeometry(new FvDpPoint(x, yPen), buttonSize, FvWidget.Anchor.BOTTOM_RIGHT);
			yPen += buttonSize.height() + 8f;
		}

		if (!mSharedPreferences.getFixedPenSelectionFabEnabled()) {
			// Centres the 40 dp pen button under the wider button. With 56 dp buttons the offset
			// is 8 dp.
			mCurrentPenButton.setGeometry(new FvDpPoint(x + (buttonSize.width() - 40f) / 2f, yPen),
					penButtonSize, FvWidget.Anchor.BOTTOM_RIGHT);
		}

	}

	private void expandPenFabs() {
		// Stops any expand or collapse stagger still running, so two sequences never place or hide
		// the same buttons at once. The interrupt only takes effect during the sleep, so a step
		// already posted to the UI thread still runs.
		mPenFabsStaggerThread.interrupt();
		mPenFabsExpanded = true;
		mCurrentPenButton.setColor(-4210753, -4210753, -4210753, -4210753);

		/*
		 * FILOで出していく
		 * ペン設定 -> ポインタ -> 消しゴム -> マジックマーカーM -> 同Y -> 太文字R ->  細文字R -> 太文字K -> 細文字K
		 */
		final LinkedList<FvImageButton> fabs = new LinkedList<FvImageButton>();
		// push() adds to the head, so pop() returns these in reverse: thin black comes out first,
		// next to the current pen button, and settings comes out last. The pointer button is
		// included only when the laser pointer is enabled.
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

		mPenFabsStaggerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final float spacing = 8f;
				float x = mCurrentPenButton.getDpOffset().x();
				float y = mCurrentPenButton.getDpOffset().y();
				x += mCurrentPenButton.widthIn(FvWidget.Unit.UNIT_DP) + spacing;

				while (!fabs.isEmpty()) {
					// When the next button would pass the scene's right edge, start a new row 48
					// dp up (40 dp button plus 8 dp gap), again just right of the current pen
					// button.
					if (mCurrentPenButton.widthIn(FvWidget.Unit.UNIT_DP) + x + spacing > widthIn(FvWidget.Unit.UNIT_DP)) {
						x = mCurrentPenButton.getDpOffset().x() + mCurrentPenButton.widthIn(FvWidget.Unit.UNIT_DP) + spacing;
						y += 48f;
					}
					final FvImageButton penButton = fabs.pop();
					// The UI runnable runs later, so it gets copies, because x and y keep changing
					// in the loop.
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
						// 25 ms between buttons. With all nine buttons the row takes about 200 ms
						// before the last one starts its 150 ms zoom.
						Thread.sleep(25L);
					} catch (InterruptedException ie) {
						// An interrupt ends the stagger and leaves the remaining buttons hidden.
						break;
					}
				}
			}
		});
		mPenFabsStaggerThread.start();
	}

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

		float sliverHeightProportionDp = Math.min(heightIn(FvWidget.Unit.UNIT_DP) * 0.2f, 150f);

		float x = 8f;
		float y = 8f;
		// When the panel is sunk, or lifted from sunk, the row starts above the visible part of
		// the panel. For example, a proportion of 0.75 with a 120 dp sliver gives 0.25 * 120 + 8 =
		// 38 dp.
		if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL
				|| (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL && mPreviousThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL)) {
			y = (1f - calcSunkProportion()) * sliverHeightProportionDp + 8f;
		}
		while (!fabs.isEmpty()) {
			FvImageButton penButton = fabs.pop();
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

	private void collapsePenFabsNow() {
		mCurrentPenButton.setColor(-1, -1, -1, -1);
		final LinkedList<FvImageButton> fabs = new LinkedList<FvImageButton>();
		// add() appends and pop() takes from the head, so settings hides first and thin black
		// last. This is the reverse of the expand order.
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

	private void collapsePenFabs() {
		final Resources resources = mMainActivity.getResources();
		// Does nothing while the current pen button is hidden or hiding, which leaves the flag and
		// any running stagger unchanged.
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
						// Returns instead of breaking, so an interrupted collapse also skips the
						// icon update below.
						return;
					}
				}
				// Only after every pen button is hidden does the current pen button take the
				// selected brush's icon.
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
				mCurrentPenButton.setColor(-1, -1, -1, -1);
			}
		});
		mPenFabsStaggerThread.start();
	}


	private enum ViewMode {
		VIEW_MODE_SINGLE,
		VIEW_MODE_DUAL
	}


	private void liftUpThumbnail(boolean withAnimation) {
		if (mCurrentThumbnailPosition == ThumbnailPosition.LIFT_UP_THUMBNAIL) {
			return;
		}
		// The previous position must be stored before the current one changes.
		// showPenFabsOnTheBottom reads it to tell a lift from sunk apart from a lift from normal.
		mPreviousThumbnailPosition = mCurrentThumbnailPosition;
		mCurrentThumbnailPosition = ThumbnailPosition.LIFT_UP_THUMBNAIL;
		arrangePanelAndThumbnail(withAnimation);
		// Coming from sunk, sinkThumbnail has already shown the lift-up button, so only the
		// lift-down button is shown here.
		if (mPreviousThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
			FabDirector.show(mLiftUpThumbnailButton);
			FabDirector.show(mLiftDownThumbnailButton);
		} else {
			// SUNK_THUMBNAIL からのリフトアップ
			mLiftDownThumbnailButton.showImmediately();
		}
	}

	/**
	 * Does nothing if the panel is already sunk. Otherwise it swaps the lift-down button for the
	 * lift-up button, so the panel can be raised again.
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
}
