package com.epson.pocketdocument.scenes;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvMotionEvent;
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
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.TreeMap;

public class DocumentViewScene extends FvScene
        implements
        FvWidget.OnTapListener,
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
     * These helpers are built at field initialization, before the scene is set up.
     */
    protected MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);

    private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
    private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    private final FvFrameLayout mPinnedDocumentsBase = new FvFrameLayout();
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

    private enum ViewMode {
        VIEW_MODE_SINGLE,
        VIEW_MODE_DUAL
    }
    private enum OddPageMode {
        ODD_PAGE_AT_LEFT,
        ODD_PAGE_AT_RIGHT
    }

    /**
     * Delay in milliseconds before the handwrite canvas is prepared after a view-mode change.
     */
    private static long PREPARE_HANDWRITE_WAIT = 500L;

    /**
     * A tap counts as a selection when fixed pen FABs are enabled or the tapped widget is not the
     * current pen button. Otherwise the current pen button only toggles the expanded FAB list.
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
                // The settings button leaves mCurrentBrush unchanged, but the code below still
                // saves, reapplies and logs the current brush.
                showPenSettingsDialog();
            }
            if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                updateFixedPenFabs(mCurrentBrush);
            } else {
                collapsePenFabs();
            }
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
     * Leaves pen mode. Each canvas stops taking finger input and stops absorbing touches, and any
     * changed handwriting is saved before the flag is cleared. In stylus mode the current pen
     * button and the bottom pen FABs stay visible.
     */
    private void endHandwrite() {
        mPenSelectedButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 150);
        if (!mSharedPreferences.getStylusModeEnabled()) {
            FabDirector.hide(mCurrentPenButton);
        }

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
        saveCurrentHandwriteCanvasIfUpdated();

        mIsNowHandwriting = false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FvWidget.OnTapListener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onTap(FvWidget target, FvMotionEvent e) {
        if (target == mPenButton) {
            if (mWriteHandwrittenBitmapCount > 0) {
                //
                // Ignore tap input while handwritten bitmaps are still being written.
                //
                return true;
            }

            // The selected-pen button is shown here and is hidden again by endHandwrite.
            mPenSelectedButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);
            if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                showPenFabsOnTheBottom(false);
            } else {
                FabDirector.show(mCurrentPenButton);
            }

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
            // Pending handwriting is saved before switching to the print scene.
            saveCurrentHandwriteCanvasIfUpdated();

            setStartSceneAnimationDestination(fcCenter(), FvWidget.Anchor.BOTTOM_LEFT);
            setStartSceneAnimationType(FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT);
            setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
            setStartSceneAnimationDuration(500L);
            setStartedSceneFinishAnimationDuration(500L);
            mGlobalVariables.currentPageIndex = -1;
            mMainActivity.startScene(PrintSingleScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
        } else if (target == mLongPressMenuButton) {
            // In dual view the right page is the menu target when it exists. Otherwise the left
            // page is.
            if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
                mMenuTargetIndex = mMainPanel.getCurrentPageIndex();
                showMenu(e);
            } else {
                if (mDualPanel.getCurrentRightPage() != null) {
                    mDualPanel.setHighlight(false, true);
                    mMenuTargetIndex = mDualPanel.getCurrentRightPageIndex();
                    showMenu(e, FvMenu.Position.RIGHT);

                    // The button for switching the target page is added only when both pages
                    // exist. It goes in the menu body's bottom-left corner as a 56x56 dp button
                    // offset 8 dp.
                    if (mDualPanel.getCurrentLeftPage() != null) {
                        FvWidget menuBody = mMenuRoot.getBody();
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
            if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
                removeHandwrite(mMainPanel.getCurrentPageIndex());
            } else {
                // In dual view, handwriting is removed from both visible pages.
                removeHandwrite(mDualPanel.getCurrentLeftPageIndex());
                removeHandwrite(mDualPanel.getCurrentRightPageIndex());
            }
        } else if (target == mChangeTargetPageButton) {
            // The first highlight flag is the left page, as set by setHighlight(true, false). If
            // the left page is highlighted, the target moves to the right page, and the reverse.
            boolean toRight = (Boolean) mDualPanel.getHighlight().first;
            // The open menu is contracted before showMenu opens it again for the other page.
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

            // The switch button is attached to the menu body again after each showMenu, under the
            // same rule as the first open.
            if (mDualPanel.getCurrentLeftPage() != null) {
                FvWidget menuBody = mMenuRoot.getBody();
                mChangeTargetPageButton.setParent(menuBody);
                mChangeTargetPageButton.setGeometry(new FvDpPoint(0, 8), new FvDpSize(56, 56), FvWidget.Anchor.BOTTOM_LEFT);
                mChangeTargetPageButton.showImmediately();
            }
        } else if (target == mSinglePageButton) {
            // The single-page button is visible in single view, so tapping it switches to dual
            // view. Handwriting is ended first so edits are saved before the panel changes.
            endHandwrite();

            mViewMode = ViewMode.VIEW_MODE_DUAL;
            mDualPageButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);
            FabDirector.show(mOddAtLeftButton);
            // mOddAtRightButton is visible only in right mode, while mOddAtLeftButton stays
            // visible throughout dual view.
            if (mOddPageMode == OddPageMode.ODD_PAGE_AT_RIGHT) {
                FabDirector.show(mOddAtRightButton);
            }
            showAppropriateMainPanel(false);

            if (mSharedPreferences.getStylusModeEnabled()) {
                // Any earlier pending preparation is interrupted. If it is still sleeping it exits
                // without preparing, so after rapid taps only the last one prepares the canvas,
                // PREPARE_HANDWRITE_WAIT ms later on the UI thread.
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

            // Landscape and portrait keep separate screen preferences. The choice is written to
            // the document file at once.
            if (settingsForLandscapeShouldBeApplied()) {
                mDocument.setScreenWhenDualAvailableForLandscape(FvDocumentFormat.Screen.Dual);
            } else {
                mDocument.setScreenWhenDualAvailable(FvDocumentFormat.Screen.Dual);
            }
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        } else if (target == mDualPageButton) {
            endHandwrite();

            mViewMode = ViewMode.VIEW_MODE_SINGLE;
            mDualPageButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
            FabDirector.hide(mOddAtLeftButton);
            FabDirector.hide(mOddAtRightButton);
            showAppropriateMainPanel(false);

            // In single view in landscape, a document that is mostly portrait is fitted to width
            // and scrolled to the top.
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
            // The odd-at-left button switches to right mode. The odd-at-right button shown over it
            // switches back.
            mOddPageMode = OddPageMode.ODD_PAGE_AT_RIGHT;
            mDualPanel.setFirstPageOnTheRight();
            mOddAtRightButton.show(FvWidget.TransitionAnimationType.FADE_OUT, 150);

            mDocument.setOddPageAt(FvDocumentFormat.OddPageAt.Right);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        } else if (target == mOddAtRightButton) {
            mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;
            mDualPanel.setFirstPageOnTheLeft();
            mOddAtRightButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);

            mDocument.setOddPageAt(FvDocumentFormat.OddPageAt.Left);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        } else if (target == mNormalThumbnailButton) {
            // Sinking or resetting the thumbnail saves its position. The bottom pen FABs are shown
            // again when they are fixed and pen input is active.
            sinkThumbnail(true);
            saveThumbnailPosition();

            if (mSharedPreferences.getFixedPenSelectionFabEnabled() &&
                    (mSharedPreferences.getStylusModeEnabled() || mIsNowHandwriting)) {
                showPenFabsOnTheBottom(true);
            }
        } else if (target == mSunkThumbnailButton) {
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
            // When a pinned document is not long-pressed, false leaves the tap unhandled.
            if (mPinnedDocumentLongPressed) {
                closePinnedPanelCloseButtons();
                return true;
            }
            return false;
        }

        // All other targets, including unknown ones, count as handled.
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FvWidget.OnStylusUpListener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onStylusUp(FvWidget target, FvMotionEvent e) {
        // Every stylus-up is forwarded as a pen selection. A target that is none of the pen
        // buttons still collapses or refreshes the FABs and reapplies the current brush.
        onPenSelectionFabTap(target);

        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // color
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private int colorForMultiplication(int color) {
        // Splits the color into alpha and its complement, then blends each channel over white and
        // returns an opaque color. For 0x80FF0000: a = 128 and b = 127, so r = 127 + 255*128/255 =
        // 255, g = 127 and blue = 127, giving 0xFFFF7F7F. Integer division truncates. Alpha 0
        // gives white and alpha 255 keeps the RGB as is.
        int a = (color >> 24) & 0xff;
        int b = 0xff - a;
        int r = Math.min(0xff, b + ((color >> 16) & 0xff) * a / 0xff);
        int g = Math.min(0xff, b + ((color >> 8) & 0xff) * a / 0xff);
        int b_ = Math.min(0xff, b + ((color >> 0) & 0xff) * a / 0xff);
        return 0xff000000 | (r << 16) | (g << 8) | (b_ << 0);
    }

    /**
     * Only the multiplication blend mode gets the flattened opaque color. Other modes keep the
     * original alpha.
     */
    private int appropriateColor(int color, FvHandWriteCanvas canvas) {
        return canvas.getBlendMode() == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION ? colorForMultiplication(color) : color;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // tool
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static enum Brush {
        BRUSH_THIN_BLACK,
        BRUSH_THICK_BLACK,
        BRUSH_THIN_RED,
        BRUSH_THICK_RED,
        BRUSH_MARKER_YELLOW,
        BRUSH_MARKER_MAGENTA,
        BRUSH_ERASER,
        BRUSH_POINTER
    }
    private Brush mCurrentBrush = Brush.BRUSH_THIN_BLACK;
    private TreeMap<Brush, Integer> mBrushColors = new TreeMap<Brush, Integer>();
    private TreeMap<Brush, Float> mBrushWidths = new TreeMap<Brush, Float>();

    /**
     * A null canvas is ignored, so callers may pass a canvas that has not been created yet.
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
                // mBrushWidths and mBrushColors must hold an entry for every pen brush listed
                // above. A missing entry unboxes null and throws.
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
            case BRUSH_POINTER:
                canvas.setBrushWidth(40.0f);
                // The pointer bitmap is decoded again on every selection of the pointer brush.
                canvas.setPointerBitmap(BitmapFactory.decodeResource(getResources(),
                        mSharedPreferences.getCudLaserPointerSelected() ? R.drawable.laser_pointer : R.drawable.laser_pointer2));
                break;
            default:
                break;
        }

        // Runs after the switch for every brush, so selecting any other brush turns pointer mode
        // off again.
        canvas.setPointerModeEnabled(brush == Brush.BRUSH_POINTER);
        canvas.setEraserWidth(20.0f);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // new widgets
    ////////////////////////////////////////////////////////////////////////////////////////////////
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

    private boolean mPenFabsExpanded = false;
    private boolean mIsNowHandwriting = false;

    /**
     * Set to the page index that the long-press menu acts on. It stays -1 until a menu has been
     * opened.
     */
    private int mMenuTargetIndex = -1;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // document
    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected FvDocumentFormat mDocument = null;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // page mode
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;
    private OddPageMode mOddPageMode = OddPageMode.ODD_PAGE_AT_LEFT;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // others
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean mPinnedDocumentLongPressed = false;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // handwrite
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Integer mWriteHandwrittenBitmapCount = 0; // counter to ignore pen button taps while writing handwritten bitmaps.
    /**
     * Starts as an unstarted thread, so the first interrupt() has nothing to stop.
     */
    private Thread mPrepareHandwriteThread = new Thread();
    private FvHandWriteCanvas mHandwriteCanvas = null;
    /**
     * The pair itself is never null, so its first and second fields can be read directly. Either
     * canvas may still be null.
     */
    private Pair<FvHandWriteCanvas, FvHandWriteCanvas> mDualHandwriteCanvas = new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(null, null);
}
