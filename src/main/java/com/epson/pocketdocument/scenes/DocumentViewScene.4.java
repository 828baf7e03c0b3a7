package com.epson.pocketdocument.scenes;

import android.content.res.Resources;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFrameLayout;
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
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.LinkedList;
import java.util.TreeMap;

public class DocumentViewScene extends FvScene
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
        NfcDetectionHandler.OnNfcTagDetectedListener {

    // This enum represents pen types.
    public enum Brush {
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
     * Sizes below are in dp. The ratio applies to the scene height.
     */
    private static final float THUMBNAIL_HEIGHT_RATIO = 0.2f;
    private static final float MAX_THUMBNAIL_HEIGHT = 150.0f;
    private static final float PINNED_DOCUMENT_ROW_HEIGHT = 40.0f;
    private static final float PINNED_DOCUMENT_WIDTH = 80.0f;

    /**
     * This enum is used for storing status of thumbnail position.
     */
    private enum ThumbnailPosition {
        NORMAL_THUMBNAIL,
        SUNK_THUMBNAIL,
        LIFT_UP_THUMBNAIL
    }

    protected MainActivity mMainActivity = new MainActivity();

    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    // This linking-book panel is displayed.
    private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
    // This DualPagePanel is using in 2 page view, Odd/Even view.
    private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    // This FvBook is thumbnail view of FvLinkingBookPanel.
    protected final FvBook mThumbnail = new FvBook();
    // This FvFrameLayout is base of pinned books.
    private final FvFrameLayout mPinnedDocumentsBase = new FvFrameLayout();
    // Specify now top position of pinned books.
    private float mPinnedDocumentTop = 0.0f;
    // Panels of the pinned documents.
    private final LinkedList<PinnedDocumentPanel> mPinnedDocumentPanels = new LinkedList<>();
    // UI Components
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
    // This TreeMap is a set of brush colors.
    private TreeMap<Brush, Integer> mBrushColors = new TreeMap<>();
    // This TreeMap is a set of brush line widths.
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
    // Button showing the pen currently selected.
    private final FvImageButton mCurrentPenButton = new FvImageButton();
    /**
     * Read only while the current position is LIFT_UP_THUMBNAIL, to pick the main panel height.
     * Set it before the current position changes.
     */
    private ThumbnailPosition mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;

    private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;

    /**
     * Recomputes the thumbnail and both page panels from the scene size and
     * mCurrentThumbnailPosition, on the UI thread. Call it again after changing the position or
     * the scene size.
     */
    private void arrangePanelAndThumbnail(final boolean animate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final float newPanelWidth = widthIn(Unit.UNIT_DP);
                final float newPanelHeight = heightIn(Unit.UNIT_DP);

                // Normal thumbnail height is 20% of the scene height, capped at 150dp: 600dp tall
                // gives 120, 1000dp tall gives 150 instead of 200.
                final float newThumbnailNormalHeight = Math.min(newPanelHeight * THUMBNAIL_HEIGHT_RATIO, MAX_THUMBNAIL_HEIGHT);
                // Lifted height is 40% of the width, but at most 90% of the height: 800 x 600
                // gives min(320, 540) = 320.
                final float newThumbnailLifeUpHeight = Math.min(0.4f * newPanelWidth, newPanelHeight * 0.9f);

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
                    // The thumbnail is shifted by the sunk proportion of its own height, so only
                    // part of it stays in view.
                    newThumbnailTop = -newThumbnailHeight * calcSunkProportion();
                } else {
                    // A lifted thumbnail is centred vertically: (600 - 320) / 2 = 140.
                    newThumbnailTop = (newPanelHeight - newThumbnailLifeUpHeight) / 2.0f;
                }

                // Calculate the main panel height.
                // Normal panel height is different from life up panel height.
                float newMainPanelHeight;
                // We simply use thumbnail height and top in normal panel or sunk panel.
                if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL ||
                        mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) {
                    // Top is 0 when normal, so the panel takes what the thumbnail leaves: 600dp
                    // tall gives 600 - 120 = 480. When sunk, top is negative, so the hidden part
                    // goes back to the panel: with proportion 0.5, 600 - 120 + 60 = 540.
                    newMainPanelHeight = newPanelHeight - newThumbnailHeight - newThumbnailTop;
                } else {
                    // We calculate the panel height independently from the thumbnail height / top
                    // in life up panel.
                    if (mPreviousThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
                        newMainPanelHeight = newPanelHeight - newThumbnailNormalHeight;
                    } else {
                        // Otherwise keep the height the panel had with the sunk thumbnail.
                        newMainPanelHeight = newPanelHeight - newThumbnailNormalHeight +
                                newThumbnailNormalHeight * calcSunkProportion();
                    }
                }

                mThumbnail.setGeometry(
                        new FvDpPoint(0.0f, newThumbnailTop),
                        new FvDpSize(newPanelWidth, newThumbnailHeight),
                        Anchor.BOTTOM,
                        animate);
                // Both page panels get the same geometry, so switching between single and dual
                // view keeps the layout.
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
        mPinnedDocumentsBase.setGeometry(getFcOffset(), getFcSize(), Anchor.CENTER);
        // The list is iterated under its own lock. Code that adds or removes panels must lock the
        // same list, or iteration can fail with ConcurrentModificationException.
        synchronized (mPinnedDocumentPanels) {
            final float locatableArea = calcPinnedDocumentLocatableArea();
            float top = mPinnedDocumentTop;
            for (PinnedDocumentPanel link : mPinnedDocumentPanels) {
                if (top + PINNED_DOCUMENT_ROW_HEIGHT > locatableArea) {
                    link.hide(TransitionAnimationType.FADE_OUT, 75);
                } else {
                    link.show(TransitionAnimationType.FADE_OUT, 150);
                }
                // Geometry is set for hidden rows too, so they are already in place when scrolling
                // shows them.
                link.setGeometry(
                        new FvDpPoint(0.0f, top),
                        new FvDpSize(PINNED_DOCUMENT_WIDTH, PINNED_DOCUMENT_ROW_HEIGHT),
                        Anchor.TOP_RIGHT,
                        withAnimation);
                // Every panel advances top, hidden or not, so a row's position depends only on its
                // index and mPinnedDocumentTop.
                top += PINNED_DOCUMENT_ROW_HEIGHT;
            }
        }
    }

    /**
     * Rearranges without animation, for use outside this scene.
     */
    public void arrangePinnedBooks() {
        arrangePinnedBooks(false);
    }

    /**
     * This method sets FABs parameters featured with outline bitmap.
     */
    private void setupFabs() {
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

        // Shows the thin black pen as the initial current pen. The third argument is true when the
        // colour's alpha byte is not 0xff, meaning a translucent colour.
        mCurrentPenButton.setImageFromBitmap(createPenSelectDialogFabBitmap(
                mBrushColors.get(Brush.BRUSH_THIN_BLACK),
                mBrushWidths.get(Brush.BRUSH_THIN_BLACK),
                (mBrushColors.get(Brush.BRUSH_THIN_BLACK) & 0xff000000) != 0xff000000, false));
        mCurrentPenButton.setOnTapListener(this);
        // Pen buttons also accept stylus input and report stylus lifts to this scene, not only
        // finger taps.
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

        // Eraser, pointer and settings use fixed drawables rather than a bitmap built from a
        // colour and width. This is why they have no entries read here.
        mPenEraserButton.setImageFromResource(res, R.drawable.fab_pen_eraser);
        mPenEraserButton.setOnTapListener(this);
        mPenEraserButton.setAcceptStylus(true);
        mPenEraserButton.setOnStylusUpListener(this);
        mPenEraserButton.hideImmediately();
        mPenEraserButton.setParent(this);

        // The pointer icon follows the saved preference, so it is fixed at setup time.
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

}
