package com.epson.pocketdocument.scenes;
import android.app.AlertDialog;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.List;

public class DocumentViewScene
		extends FvScene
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
		NfcDetectionHandler.OnNfcTagDetectedListener
{
	/**
	 * Delay in milliseconds before the handwrite canvas is prepared after a surface change.
	 */
	private static long PREPARE_HANDWRITE_WAIT = 500;

	protected MainActivity mMainActivity = new MainActivity();
	private GlobalVariables mGlobalVariables = new GlobalVariables();

	/* Helpers */
	protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

	/* Main Panel */
	private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
	private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
	protected final FvBook mThumbnail = new FvBook();

	/* Menu Panel */
	private FvMenu mMenuRoot = null;

	/* Modes */
	private boolean mIsExportingPdf = false;
	private boolean pdfExportHasBeenInterruptedByUserRequest = false;
	private enum ViewMode {
		VIEW_MODE_SINGLE,
		VIEW_MODE_DUAL,
	}
	private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;
	private enum MenuMode {
		MENU_MODE_MAIN,
		MENU_MODE_PAGE,
	}
	private enum OddPageMode {
		ODD_PAGE_AT_LEFT,
		ODD_PAGE_AT_RIGHT,
	}
	private enum ThumbnailPosition {
		NORMAL_THUMBNAIL,
		SUNK_THUMBNAIL,
		LIFT_UP_THUMBNAIL,
	}
	private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
	private boolean mPinnedDocumentLongPressed = false;
	/**
	 * Pending handwritten bitmap writes. finish() waits for this to reach zero.
	 */
	private Integer mWriteHandwrittenBitmapCount = 0;
	public enum Brush {
		BRUSH_THIN_BLACK,
		BRUSH_THICK_BLACK,
		BRUSH_THIN_RED,
		BRUSH_THICK_RED,
		BRUSH_MARKER_YELLOW,
		BRUSH_MARKER_MAGENTA,
		BRUSH_ERASER,
		BRUSH_POINTER,
	}

	/**
	 * 0 means no pedal key is currently held.
	 */
	private int mLongPressedPedalKeyCode = 0;
	private boolean mLongPressedPedalDone = false;
	/**
	 * These start as unstarted threads so interrupt() can be called before the first real one,
	 * without a null check.
	 */
	private Thread mPrepareHandwriteThread = new Thread();
	private Thread mPedalLongPressThread = new Thread();

	/* Document */
	protected FvDocumentFormat mDocument = null;

	/* Dialogs */
	private android.app.AlertDialog mToBeClosedDialog = null;

	/**
	 * Jumps to the previous page that has any sticky note.
	 */
	private void jumpToPreviousStickyNote() {
		if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
			// Search from current page
			int anchorPageIndex = mMainPanel.getCurrentPageIndex();
			// The search is strictly before the anchor. If no earlier page has a note, the page
			// stays unchanged.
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
				if (mDualPanel.getCurrentLeftPageIndex() < 0) {
					anchorPageIndex = mDualPanel.getCurrentRightPageIndex();
				} else {
					if (mDualPanel.getCurrentRightPageIndex() < 0) {
						anchorPageIndex = mDualPanel.getCurrentLeftPageIndex();
					} else {
						// In a spread, a negative index means that side is empty. The search
						// starts below the lower visible page, so for pages 4 and 5 it starts at
						// 3.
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
				if (mDualPanel.getCurrentLeftPageIndex() < 0) {
					anchorPageIndex = mDualPanel.getCurrentRightPageIndex();
				} else {
					if (mDualPanel.getCurrentRightPageIndex() < 0) {
						anchorPageIndex = mDualPanel.getCurrentLeftPageIndex();
					} else {
						// The search starts above the higher visible page, so for pages 4 and 5 it
						// starts at 6.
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		/* Back Key */
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// The back key is handled in priority order: pinned close buttons, menu, lifted
			// thumbnail, PDF export, then closing.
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
						// The scene never closes during a PDF export. Back requests cancellation
						// instead.
						if (mIsExportingPdf) {
							pdfExportHasBeenInterruptedByUserRequest = true;
							ManhattanApplication.getInstance().shouldStopPdfExportingByUserRequest = true;

							// Show canceling message in floating progress
							runOnUiThread(new Runnable() {
								public void run() {
									// Hiding first lets the canceling message replace any progress
									// already shown.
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
			// Clearing this on release lets the next press of the same key start a new long-press
			// timer.
			mLongPressedPedalKeyCode = 0;
		}
		List<Pair<Pair<Integer, Integer>, Boolean>> keyMapForFootPedal = mSharedPreferences.getFootPedalKeyMap();
		// Check keydown for long press action
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != mLongPressedPedalKeyCode) {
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
					// The timer ran the full 500 ms without interruption, so this is a long press.
					// Only map entries whose Boolean is true fire here. Entries 0 to 3 are
					// backward, forward, previous sticky note and next sticky note, and
					// first.second holds the key code.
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
					// This is set even when no entry matched, so releasing a held key never
					// triggers a short-press action as well.
					mLongPressedPedalDone = true;
				}
			});
			mPedalLongPressThread.start();
			return true;
		}
		// The release came before the long press fired, so the timer is cancelled. Entries whose
		// Boolean is false then act on this release.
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

	@Override
	public void finish() {
		// Save document info
		if (mGlobalVariables.currentDocument != null) {
			if (mGlobalVariables.currentDocument.getDirection() == FvDocumentFormat.Direction.Ltr) {
				// The stored page is 1-based. Left-to-right documents record the left page of the
				// spread, other documents the right one. For example, spread index 0 is stored as
				// 1.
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
		super.finish();
	}

	@Override
	public void onNfcTagDetected(String uid) {
		Log.d("DocumentViewScene", "# onTagDiscovered");

		// Get printer information according to detected UID
		EpsonPrinter printer = EpsonPrinter.createPrinter(uid);
		if (printer != null) {
			// Get truncated title
			String title = mDocument.getTitle();
			// Titles are cut to at most 30 characters. Shorter ones are unchanged.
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
			// The whole document is logged, from page 1 to the page count.
			MyFirebaseAnalytics.logPrintEvent(1, 1, mThumbnail.getPageCount(), mThumbnail.getPageCount(),
					MyFirebaseAnalytics.StringParameter.PrintedVia_DocumentView);
		}
	}

	@Override
	protected void onSurfaceChanged(float width, float height) {
		super.onSurfaceChanged(width, height);
		runOnUiThread(new Runnable() {
			public void run() {
				mThumbnail.setMarkedPageIndex(-1);
				// Handwriting ends on resize only when no dialog is waiting to be closed.
				if (mToBeClosedDialog == null) {
					endHandwrite();
				}
				if (mSharedPreferences.getStylusModeEnabled()) {
					mPrepareHandwriteThread.interrupt();
					// Each surface change interrupts the pending thread, so only the last change
					// within PREPARE_HANDWRITE_WAIT prepares the canvas. An interrupted sleep
					// skips the preparation.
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
