/*
 * Builds a footer bar that sits along the bottom of its parent, with a button row that changes by
 * mode and a pop-up panel of extra actions opened by its more button. Instances come only from
 * showFooterMenu, which sizes the footer to the parent's width, attaches it and slides it in. The
 * widget tree is built later in onResumeFirst, and only when the hosting activity is a
 * MainActivity whose current scene is a FavoriteScene. setMode attaches one of three row layouts
 * to the body, and arrangeUi stacks the rows of the pop-up panel. Taps on buttons, labels and
 * cells all go to onTap, which checks the enable flags and reports a ButtonType to the one
 * registered listener.
 */
package com.epson.pocketdocument.widgets;

import android.app.Activity;
import android.content.res.Resources;

import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvLinearLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.scenes.FavoriteScene;

/**
 * The menu registers itself as the tap listener of its own child widgets, so every tap in the
 * footer reaches the single onTap below and is told apart by widget identity.
 */
public class FavoriteFooterMenu extends FvFrameLayout implements FvWidget.OnTapListener {
    // 変数
    public enum Mode {
        MODE_CUT,
        MODE_PASTE,
        MODE_DIRECTORY,
    }
    /**
     * Stays null until the first setMode call; the visible branch of setMode skips its work only
     * when this is non-null and equal to the requested mode.
     */
    private Mode mCurrentMode = null;
    /**
     * These three flags gate onTap: while one is false, taps on that cell are consumed without
     * reaching the listener. The enable and disable methods below flip them and also repaint the
     * cell.
     */
    private boolean canRenameDirectoryName = true;
    private boolean canCut = true;
    private boolean canUnregister = true;

    // シーン
    private FavoriteScene mFavoriteScene = new FavoriteScene();

    // アクティビティ
    private MainActivity mMainActivity = new MainActivity();

    // グローバル変数
    private GlobalVariables mGlobalVariables = new GlobalVariables();

    // 描画パラメータ
    static float TEXT_SIZE = 8.0f; // テキストの文字サイズ
    static float V_MARGIN = 4.0f;  // テキストの縦方向マージン

    //--------------------------------
    // コンポーネント
    //--------------------------------
    FvLinearLayout mBody = new FvLinearLayout();

    /**
     * Cut-mode row with four cells: cut, unregister, print and more.
     */
    FvLinearLayout mModeCutLayout = new FvLinearLayout();

    FvLinearLayout mCutLayout = new FvLinearLayout();
    FvImageButton  mCutButton = new FvImageButton();
    FvTextLabel    mCutText = new FvTextLabel();

    FvLinearLayout mUnregisterLayout = new FvLinearLayout();
    FvImageButton  mUnregisterButton = new FvImageButton();
    FvTextLabel    mUnregisterText = new FvTextLabel();

    FvLinearLayout mPrintLayout = new FvLinearLayout();
    FvImageButton  mPrintButton = new FvImageButton();
    FvTextLabel    mPrintText = new FvTextLabel();

    FvLinearLayout mMoreLayout = new FvLinearLayout();
    FvImageButton  mMoreButton = new FvImageButton();
    FvTextLabel    mMoreText = new FvTextLabel();

    /**
     * Pop-up panel above the bar holding the retitle row and either the select-all or the
     * deselect-all row; the more button toggles it.
     */
    FvFrameLayout  mExpandLayout = new FvFrameLayout();
    FvImageButton  mRetitleButton = new FvImageButton();
    FvTextLabel    mRetitleText = new FvTextLabel();
    FvLinearLayout mSelectAllLayout = new FvLinearLayout();
    /**
     * These four stay null until the matching setup method creates them, and go back to null in
     * the unsetup methods; each null check below depends on that.
     */
    FvImageButton  mSelectAllButton = null;
    FvTextLabel    mSelectAllText = null;
    FvImageButton  mDeSelectAllButton = null;
    FvTextLabel    mDeSelectAllText = null;

    /**
     * Paste-mode row with two cells: paste and cancel.
     */
    FvLinearLayout mModePasteLayout = new FvLinearLayout();

    FvLinearLayout mPasteLayout = new FvLinearLayout();
    FvImageButton  mPasteButton = new FvImageButton();
    FvTextLabel    mPasteText = new FvTextLabel();

    FvLinearLayout mCancelLayout = new FvLinearLayout();
    FvImageButton  mCancelButton = new FvImageButton();
    FvTextLabel    mCancelText = new FvTextLabel();

    /**
     * Directory-mode row with two cells: rename and delete.
     */
    FvLinearLayout mModeDirectoryLayout = new FvLinearLayout();

    FvLinearLayout mDirectoryRenameLayout = new FvLinearLayout();
    FvImageButton  mDirectoryRenameButton = new FvImageButton();
    FvTextLabel    mDirectoryRenameText = new FvTextLabel();

    FvLinearLayout mDirectoryDeleteLayout = new FvLinearLayout();
    FvImageButton  mDirectoryDeleteButton = new FvImageButton();
    FvTextLabel    mDirectoryDeleteText = new FvTextLabel();


    /**
     * While null, onTap still toggles the panel but reports nothing and returns false.
     */
    private OnButtonTapListener mOnButtonTapListener = null;

    /**
     * Private, so showFooterMenu is the only way to get an instance. Both bar and panel get an
     * opaque dark grey background.
     */
    private FavoriteFooterMenu() {
        mBody.setBackGroundColor(0xFF333333);
        mExpandLayout.setBackGroundColor(0xFF333333);
    }

    /**
     * Replaces any earlier listener; passing null stops all ButtonType reports.
     */
    public void setOnButtonTapListener(OnButtonTapListener listener) {
        mOnButtonTapListener = listener;
    }

    /**
     * One value per action that onTap can report to OnButtonTapListener.
     */
    public enum ButtonType {
        BUTTON_TYPE_CUT,
        BUTTON_TYPE_UNREGISTER,
        BUTTON_TYPE_PRINT,
        BUTTON_TYPE_MORE,
        BUTTON_TYPE_RETITLE,
        BUTTON_TYPE_SELECT_ALL,
        BUTTON_TYPE_DESELECT_ALL,
        BUTTON_TYPE_PASTE,
        BUTTON_TYPE_CANCEL,
        BUTTON_TYPE_DIRECTORY_RENAME,
        BUTTON_TYPE_DIRECTORY_DELETE,
    }

    public interface OnButtonTapListener {
        void onButtonTap(ButtonType buttonType);
    }

    //--------------------------------
    // 関数
    //--------------------------------
    public static FavoriteFooterMenu showFooterMenu(FvWidget parent) {
        // The returned footer has no children yet; onResumeFirst builds them later, and setMode
        // must then be called before the bar shows any buttons.
        FavoriteFooterMenu footerMenu = new FavoriteFooterMenu();
        // Hiding first makes the show call below start from the hidden state, so the footer slides
        // in rather than appearing at once.
        footerMenu.hideImmediately();
        // Full parent width in dp, FOOTER_HEIGHT tall, anchored to the bottom edge; arrangeUi
        // later widens the footer's own frame to the whole parent.
        footerMenu.setGeometry(new FvDpPoint(0, 0),
                new FvDpSize(parent.widthIn(FvWidget.Unit.UNIT_DP), Dimens.FOOTER_HEIGHT),
                FvWidget.Anchor.BOTTOM);
        footerMenu.setParent(parent);
        // Slides in from an offset of one footer height with a 300 duration; the more panel uses
        // the same motion in onTap.
        footerMenu.show(FvWidget.TransitionAnimationType.MOVE_FADE_OUT,
                new FvDpPoint(0, - Dimens.FOOTER_HEIGHT),
                300);

        // Sets the rename flag to true and paints the rename icon and label as enabled before
        // setMode can show the directory row.
        footerMenu.enableDirectoryRenameButton();

        return footerMenu;
    }

    @Override
    public void onResumeFirst() {
        // Each guard returns quietly, so if the activity is not a MainActivity or the scene is not
        // a FavoriteScene, setupUi never runs and the menu stays empty.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MainActivity)) {
            return;
        }
        // From here on the setup methods read strings, resources and globals from the real hosting
        // activity.
        mMainActivity = (MainActivity)activity;
        mGlobalVariables = mMainActivity.getGlobalVariables();

        FvScene scene = mMainActivity.getFvSurfaceView().getCurrentScene();
        if(scene == null) {
            return;
        }

        if(!(scene instanceof FavoriteScene)) {
            return;
        }
        mFavoriteScene = (FavoriteScene)scene;

        // Runs after setParent in showFooterMenu, which arrangeUi needs because it reads
        // getParent() to size the footer.
        setupUi();
    }

    /**
     * UI(全体)を構築する
     */
    public void setupUi() {
        // With no resources nothing is built, leaving every child widget without a parent.
        Resources resource = mMainActivity.getResources();
        if(resource == null) {
            return;
        }

        // The panel is attached first but hidden at once, so it appears only after a tap on more.
        mExpandLayout.setParent(this);
        mExpandLayout.hideImmediately();

        // mBody is attached now; the mode layouts built below are left unattached for setMode to
        // choose from.
        mBody.setParent(this);
        mBody.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);

        // Each mode row is horizontal and shares its width among its cells; every cell below is a
        // vertical layout with its icon above its label.
        mModeCutLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
        mModeCutLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mModeCutLayout.enableSharingRest(true);

        mCutButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_move);
        // Weight 2 against the label's weight 1 gives the icon the larger share of the cell's
        // height.
        mCutButton.setWeight(2.0f);
        mCutButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCutButton.enableSharingRest(true);
        mCutButton.setOnTapListener(this);
        mCutButton.setParent(mCutLayout);

        mCutText.setText(mMainActivity.getString(R.string.favorite_footer_cut));
        mCutText.setTextSize(TEXT_SIZE);
        mCutText.setTextGravity(FvGravity.CENTER);
        mCutText.setWeight(1);
        mCutText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCutText.enableSharingRest(true);
        mCutText.setOnTapListener(this);
        mCutText.setParent(mCutLayout);

        mCutLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mCutLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCutLayout.enableSharingRest(true);
        // The cell layout listens too, so a tap in the space around the icon or label still counts
        // as a tap on that cell.
        mCutLayout.setOnTapListener(this);
        mCutLayout.setParent(mModeCutLayout);

        mUnregisterButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_delete);
        mUnregisterButton.setWeight(2.0f);
        mUnregisterButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mUnregisterButton.enableSharingRest(true);
        mUnregisterButton.setOnTapListener(this);
        mUnregisterButton.setParent(mUnregisterLayout);

        mUnregisterText.setText(mMainActivity.getString(R.string.favorite_footer_delete));
        mUnregisterText.setTextSize(TEXT_SIZE);
        mUnregisterText.setTextGravity(FvGravity.CENTER);
        mUnregisterText.setWeight(1);
        mUnregisterText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mUnregisterText.enableSharingRest(true);
        mUnregisterText.setOnTapListener(this);
        mUnregisterText.setParent(mUnregisterLayout);

        mUnregisterLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mUnregisterLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mUnregisterLayout.enableSharingRest(true);
        mUnregisterLayout.setOnTapListener(this);
        mUnregisterLayout.setParent(mModeCutLayout);

        mPrintButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_print);
        mPrintButton.setWeight(2.0f);
        mPrintButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPrintButton.enableSharingRest(true);
        mPrintButton.setOnTapListener(this);
        mPrintButton.setParent(mPrintLayout);

        mPrintText.setText(mMainActivity.getString(R.string.favorite_footer_print));
        mPrintText.setTextSize(TEXT_SIZE);
        mPrintText.setTextGravity(FvGravity.CENTER);
        mPrintText.setWeight(1);
        mPrintText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPrintText.enableSharingRest(true);
        mPrintText.setOnTapListener(this);
        mPrintText.setParent(mPrintLayout);

        mPrintLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mPrintLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPrintLayout.enableSharingRest(true);
        mPrintLayout.setOnTapListener(this);
        mPrintLayout.setParent(mModeCutLayout);

        // The more cell differs from the others: the icon has no weight, the label has a fixed
        // height of FOOTER_TEXT_HEIGHT, and the cell layout has no tap listener, so only the icon
        // and the label open the panel.
        mMoreButton.setImageFromResource(resource, R.drawable.footer_more);
        mMoreButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mMoreButton.enableSharingRest(true);
        mMoreButton.setOnTapListener(this);
        mMoreButton.setParent(mMoreLayout);

        mMoreText.setText(mMainActivity.getResources(), R.string.favorite_footer_more);
        mMoreText.setTextSize(Dimens.TEXT_SIZE_FOOTER);
        mMoreText.setTextGravity(FvGravity.CENTER);
        mMoreText.setGeometry(new FvDpPoint(0f, 0f), new FvDpSize(0f, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mMoreText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mMoreText.setOnTapListener(this);
        mMoreText.setParent(mMoreLayout);

        mMoreLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mMoreLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mMoreLayout.enableSharingRest(true);
        mMoreLayout.setParent(mModeCutLayout);

        // The geometry set here only fixes the label height; arrangeUi later sets each panel
        // widget's final position.
        mRetitleText.setText(mMainActivity.getResources(), R.string.favorite_footer_retitle);
        mRetitleText.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mRetitleText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        mRetitleText.setTextGravity(FvGravity.LEFT);
        mRetitleText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.BOTTOM_RIGHT);
        mRetitleText.setOnTapListener(this);
        mRetitleText.setParent(mExpandLayout);

        mRetitleButton.setImageFromResource(resource, R.drawable.footer_retitle);
        mRetitleButton.setOnTapListener(this);
        mRetitleButton.setParent(mExpandLayout);

        // Builds the select-all row and calls arrangeUi, so after setupUi the panel lays out the
        // retitle row and the select-all row.
        setupUiSelectAllButton();

        // Built like the cut row; setMode attaches it for paste mode.
        mModePasteLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
        mModePasteLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mModePasteLayout.enableSharingRest(true);

        mPasteButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_paste);
        mPasteButton.setWeight(2.0f);
        mPasteButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPasteButton.enableSharingRest(true);
        mPasteButton.setOnTapListener(this);
        mPasteButton.setParent(mPasteLayout);

        mPasteText.setText(mMainActivity.getString(R.string.favorite_footer_paste));
        mPasteText.setTextSize(TEXT_SIZE);
        mPasteText.setTextGravity(FvGravity.CENTER);
        mPasteText.setWeight(1);
        mPasteText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPasteText.enableSharingRest(true);
        mPasteText.setOnTapListener(this);
        mPasteText.setParent(mPasteLayout);

        mPasteLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mPasteLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPasteLayout.enableSharingRest(true);
        mPasteLayout.setOnTapListener(this);
        mPasteLayout.setParent(mModePasteLayout);

        mCancelButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_cancel);
        mCancelButton.setWeight(2.0f);
        mCancelButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCancelButton.enableSharingRest(true);
        mCancelButton.setOnTapListener(this);
        mCancelButton.setParent(mCancelLayout);

        mCancelText.setText(mMainActivity.getString(R.string.favorite_footer_cancel));
        mCancelText.setTextSize(TEXT_SIZE);
        mCancelText.setTextGravity(FvGravity.CENTER);
        mCancelText.setWeight(1);
        mCancelText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCancelText.enableSharingRest(true);
        mCancelText.setOnTapListener(this);
        mCancelText.setParent(mCancelLayout);

        mCancelLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mCancelLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCancelLayout.enableSharingRest(true);
        mCancelLayout.setOnTapListener(this);
        mCancelLayout.setParent(mModePasteLayout);

        // Built like the cut row; setMode attaches it for directory mode.
        mModeDirectoryLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
        mModeDirectoryLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mModeDirectoryLayout.enableSharingRest(true);

        mDirectoryRenameButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_rename);
        mDirectoryRenameButton.setWeight(2.0f);
        mDirectoryRenameButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDirectoryRenameButton.enableSharingRest(true);
        mDirectoryRenameButton.setOnTapListener(this);
        mDirectoryRenameButton.setParent(mDirectoryRenameLayout);

        mDirectoryRenameText.setText(mMainActivity.getString(R.string.favorite_footer_directory_rename));
        mDirectoryRenameText.setTextSize(TEXT_SIZE);
        mDirectoryRenameText.setTextGravity(FvGravity.CENTER);
        mDirectoryRenameText.setWeight(1);
        mDirectoryRenameText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDirectoryRenameText.enableSharingRest(true);
        mDirectoryRenameText.setOnTapListener(this);
        mDirectoryRenameText.setParent(mDirectoryRenameLayout);

        mDirectoryRenameLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mDirectoryRenameLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDirectoryRenameLayout.enableSharingRest(true);
        mDirectoryRenameLayout.setOnTapListener(this);
        mDirectoryRenameLayout.setParent(mModeDirectoryLayout);

        mDirectoryDeleteButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_delete);
        mDirectoryDeleteButton.setWeight(2.0f);
        mDirectoryDeleteButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDirectoryDeleteButton.enableSharingRest(true);
        mDirectoryDeleteButton.setOnTapListener(this);
        mDirectoryDeleteButton.setParent(mDirectoryDeleteLayout);

        mDirectoryDeleteText.setText(mMainActivity.getString(R.string.favorite_footer_directory_delete));
        mDirectoryDeleteText.setTextSize(TEXT_SIZE);
        mDirectoryDeleteText.setTextGravity(FvGravity.CENTER);
        mDirectoryDeleteText.setWeight(1);
        mDirectoryDeleteText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDirectoryDeleteText.enableSharingRest(true);
        mDirectoryDeleteText.setOnTapListener(this);
        mDirectoryDeleteText.setParent(mDirectoryDeleteLayout);

        mDirectoryDeleteLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mDirectoryDeleteLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDirectoryDeleteLayout.enableSharingRest(true);
        mDirectoryDeleteLayout.setOnTapListener(this);
        mDirectoryDeleteLayout.setParent(mModeDirectoryLayout);
    }

    /**
     * 全選択ボタンを構築する
     */
    public void setupUiSelectAllButton() {
        // Same guard as setupUi; if it returns, any existing select-all row stays as it was.
        Resources resource = mMainActivity.getResources();
        if(resource == null) {
            return;
        }

        // The old widgets are removed before new ones replace them; because onTap compares by
        // identity, a removed widget would otherwise stay on screen with no branch that matches
        // it.
        if(mSelectAllButton != null) {
            mSelectAllButton.unsetParent();
        }
        if(mSelectAllText != null) {
            mSelectAllText.unsetParent();
        }

        // Fresh instances on every call, so calling this twice leaves one select-all row, not two.
        mSelectAllButton = new FvImageButton();
        mSelectAllText = new FvTextLabel();

        mSelectAllButton.setImageFromResource(resource, R.drawable.footer_select_all);
        mSelectAllButton.setOnTapListener(this);
        mSelectAllButton.setParent(mExpandLayout);

        mSelectAllText.setText(mMainActivity.getResources(), R.string.favorite_footer_selectall);
        mSelectAllText.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mSelectAllText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        mSelectAllText.setTextGravity(FvGravity.LEFT);
        mSelectAllText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mSelectAllText.setOnTapListener(this);
        mSelectAllText.setParent(mExpandLayout);

        // Re-lays out the panel so the new row gets a position and the panel grows to fit it.
        arrangeUi();
    }

    /**
     * Removes the row and clears both fields but does not call arrangeUi, so the panel keeps its
     * old size until a later setup call arranges it again.
     */
    public void unsetupUiSelectAllButton() {
        if(mSelectAllButton != null) {
            mSelectAllButton.unsetParent();
        }
        if(mSelectAllText != null) {
            mSelectAllText.unsetParent();
        }
        mSelectAllButton = null;
        mSelectAllText = null;
    }

    /**
     * 全選択解除ボタンを構築する
     */
    public void setupUiDeSelectAllButton() {
        // Same steps as setupUiSelectAllButton for the deselect row; the two rows have separate
        // fields, so both can exist if this is called without first removing the select-all row.
        Resources resource = mMainActivity.getResources();
        if(resource == null) {
            return;
        }

        if(mDeSelectAllButton != null) {
            mDeSelectAllButton.unsetParent();
        }
        if(mDeSelectAllText != null) {
            mDeSelectAllText.unsetParent();
        }

        mDeSelectAllButton = new FvImageButton();
        mDeSelectAllText = new FvTextLabel();

        mDeSelectAllButton.setImageFromResource(resource, R.drawable.footer_select_all);
        mDeSelectAllButton.setOnTapListener(this);
        mDeSelectAllButton.setParent(mExpandLayout);

        mDeSelectAllText.setText(mMainActivity.getResources(), R.string.favorite_footer_cancel);
        mDeSelectAllText.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mDeSelectAllText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        mDeSelectAllText.setTextGravity(FvGravity.LEFT);
        mDeSelectAllText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mDeSelectAllText.setOnTapListener(this);
        mDeSelectAllText.setParent(mExpandLayout);

        arrangeUi();
    }

    /**
     * Mirror of unsetupUiSelectAllButton for the deselect row, again without re-arranging.
     */
    public void unsetupUiDeSelectAllButton() {
        if(mDeSelectAllButton != null) {
            mDeSelectAllButton.unsetParent();
        }
        if(mDeSelectAllText != null) {
            mDeSelectAllText.unsetParent();
        }
        mDeSelectAllButton = null;
        mDeSelectAllText = null;
    }

    /**
     * 部品を配置し直す
     */
    public void arrangeUi() {
        // Requires a parent: the footer frame fills the parent, and the bar keeps the parent's
        // width and FOOTER_HEIGHT at the bottom.
        setGeometry(new FvDpPoint(0, 0), getParent().getDpSize(), FvWidget.Anchor.BOTTOM);
        mBody.setGeometry(new FvDpPoint(0, 0), new FvDpSize(getParent().widthIn(FvWidget.Unit.UNIT_DP), Dimens.FOOTER_HEIGHT), FvWidget.Anchor.BOTTOM);

        // Labels are fitted to their text first, so the widths read below are the real text
        // widths.
        mRetitleText.adjustSize();
        if(mSelectAllText != null) {
            mSelectAllText.adjustSize();
        }
        if(mDeSelectAllText != null) {
            mDeSelectAllText.adjustSize();
        }

        // offset_x becomes the widest panel label, so every icon lines up in one column to the
        // right of the labels; for example, labels 50 and 60 dp wide give offset_x 60.
        float offset_x = 0;
        offset_x = Math.max(offset_x, mRetitleText.widthIn(FvWidget.Unit.UNIT_DP));
        if(mSelectAllText != null) {
            offset_x = Math.max(offset_x, mSelectAllText.widthIn(FvWidget.Unit.UNIT_DP));
        }
        if(mDeSelectAllText != null) {
            offset_x = Math.max(offset_x, mDeSelectAllText.widthIn(FvWidget.Unit.UNIT_DP));
        }

        // Rows are placed upward from the bottom-right anchor, starting one margin in and moving
        // up one step per row.
        float offset_y = Dimens.MARGIN_DEFAULT;
        mRetitleText.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, offset_y), mRetitleText.getDpSize(), FvWidget.Anchor.BOTTOM_RIGHT);
        // Each icon is 32 dp wide and as tall as the retitle label, but a row step is always the
        // margin plus 32, whatever the label height.
        mRetitleButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT + offset_x, offset_y), new FvDpSize(32.0f, mRetitleText.getDpSize().height()), FvWidget.Anchor.BOTTOM_RIGHT);
        offset_y += (Dimens.MARGIN_DEFAULT + 32.0f);

        if((mSelectAllText != null) && (mSelectAllButton != null)) {
            // The select-all row reuses the retitle label's size, so both rows have the same
            // height.
            mSelectAllText.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, offset_y), mRetitleText.getDpSize(), FvWidget.Anchor.BOTTOM_RIGHT);
            mSelectAllButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT + offset_x, offset_y), new FvDpSize(32.0f, mRetitleText.getDpSize().height()), FvWidget.Anchor.BOTTOM_RIGHT);
            offset_y += (Dimens.MARGIN_DEFAULT + 32.0f);
        }
        // The deselect row moves offset_y up only when the select-all row is absent, which is the
        // state showDeSelectAllButton leaves.
        if((mDeSelectAllText != null) && (mDeSelectAllButton != null)) {
            mDeSelectAllText.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, offset_y), mRetitleText.getDpSize(), FvWidget.Anchor.BOTTOM_RIGHT);
            mDeSelectAllButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT + offset_x, offset_y), new FvDpSize(32.0f, mRetitleText.getDpSize().height()), FvWidget.Anchor.BOTTOM_RIGHT);
            if ((mSelectAllText == null) || (mSelectAllButton == null)) {
                offset_y += (Dimens.MARGIN_DEFAULT + 32.0f);
            }
        }

        // The panel is sized to its rows and placed one footer height up from the bottom-right
        // anchor so it clears the bar; for example, with a margin of 8, offset_x 60 and two rows,
        // it is 60+32+24 = 116 wide and 8+40+40 = 88 tall.
        mExpandLayout.setGeometry(new FvDpPoint(0, Dimens.FOOTER_HEIGHT), new FvDpSize(offset_x + 32.0f + Dimens.MARGIN_DEFAULT * 3, offset_y), FvWidget.Anchor.BOTTOM_RIGHT);
    }

    /**
     * モードを設定する
     */
    public void setMode(Mode mode) {
        // While the footer is hidden, the swap happens with no animation and without the same-mode
        // check, so the rows are ready before the footer slides in.
        if (getVisibilityStatus() == FvWidget.VisibilityStatus.HIDDEN) {
            for (FvWidget widget : mModeCutLayout.getChildren()) {
                widget.hideImmediately();
            }
            for (FvWidget widget : mModePasteLayout.getChildren()) {
                widget.hideImmediately();
            }
            for (FvWidget widget : mModeDirectoryLayout.getChildren()) {
                widget.hideImmediately();
            }
            mModeCutLayout.unsetParent();
            mModePasteLayout.unsetParent();
            mModeDirectoryLayout.unsetParent();
            // mode must not be null: a Java switch on a null enum throws NullPointerException, and
            // here that would happen after all three rows have been detached.
            switch(mode) {
                case MODE_CUT:
                    // Unlike the visible path below, this branch leaves the cut and unregister
                    // flags as they are.
                    mCurrentMode = mode;
                    mModeCutLayout.setParent(mBody);
                    for (FvWidget widget : mModeCutLayout.getChildren()) {
                        widget.showImmediately();
                    }
                    break;
                case MODE_PASTE:
                    mCurrentMode = mode;
                    mModePasteLayout.setParent(mBody);
                    for (FvWidget widget : mModePasteLayout.getChildren()) {
                        widget.showImmediately();
                    }
                    break;
                case MODE_DIRECTORY:
                    mCurrentMode = mode;
                    mModeDirectoryLayout.setParent(mBody);
                    for (FvWidget widget : mModeDirectoryLayout.getChildren()) {
                        widget.showImmediately();
                    }
                    break;
            }
            return;
        }

        // Asking for the mode that is already showing does nothing, so its current animations and
        // enable states are left alone.
        if((mCurrentMode != null) && (mCurrentMode == mode)) {
            return;
        }

        // Every child of every row zooms out around its own centre in 75, then each row is
        // detached; the new row then zooms in over the longer 150.
        for(FvWidget widget : mModeCutLayout.getChildren()) {
            float x = widget.widthIn(FvWidget.Unit.UNIT_DP);
            float y = widget.heightIn(FvWidget.Unit.UNIT_DP);
            widget.hide(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(x / 2, y / 2), 75);
        }
        for(FvWidget widget : mModePasteLayout.getChildren()) {
            float x = widget.widthIn(FvWidget.Unit.UNIT_DP);
            float y = widget.heightIn(FvWidget.Unit.UNIT_DP);
            widget.hide(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(x / 2, y / 2), 75);
        }
        for(FvWidget widget : mModeDirectoryLayout.getChildren()) {
            float x = widget.widthIn(FvWidget.Unit.UNIT_DP);
            float y = widget.heightIn(FvWidget.Unit.UNIT_DP);
            widget.hide(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(x / 2, y / 2), 75);
        }

        // Detaching all three keeps mBody holding at most one mode row after the switch below.
        mModeCutLayout.unsetParent();
        mModePasteLayout.unsetParent();
        mModeDirectoryLayout.unsetParent();

        switch(mode) {
            case MODE_CUT:
                mCurrentMode = mode;
                mModeCutLayout.setParent(mBody);
                for(FvWidget widget : mModeCutLayout.getChildren()) {
                    float x = widget.widthIn(FvWidget.Unit.UNIT_DP);
                    float y = widget.heightIn(FvWidget.Unit.UNIT_DP);
                    widget.show(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(x / 2, y / 2), 150);
                }
                // Entering cut mode while visible resets cut and unregister to enabled, so any
                // disable must be applied again after the switch.
                enableCutButton();
                enableUnregisterButton();
                break;
            case MODE_PASTE:
                mCurrentMode = mode;
                mModePasteLayout.setParent(mBody);
                for(FvWidget widget : mModePasteLayout.getChildren()) {
                    float x = widget.widthIn(FvWidget.Unit.UNIT_DP);
                    float y = widget.heightIn(FvWidget.Unit.UNIT_DP);
                    widget.show(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(x / 2, y / 2), 150);
                }
                break;
            case MODE_DIRECTORY:
                mCurrentMode = mode;
                mModeDirectoryLayout.setParent(mBody);
                for (FvWidget widget : mModeDirectoryLayout.getChildren()) {
                    float x = widget.widthIn(FvWidget.Unit.UNIT_DP);
                    float y = widget.heightIn(FvWidget.Unit.UNIT_DP);
                    widget.show(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(x / 2, y / 2), 150);
                }
                break;
        }
    }

    /**
     * Each enable/disable pair sets the flag onTap checks, swaps the icon for its normal or
     * disabled drawable, and paints the label white or grey.
     */
    public void enableCutButton() {
        canCut = true;
        mCutButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_move);
        mCutText.setTextColor(0xFFFFFFFF);
    }

    public void disableCutButton() {
        canCut = false;
        mCutButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_move_disabled);
        mCutText.setTextColor(0xFF777777);
    }

    /**
     * Same pattern as the cut pair, for the unregister cell.
     */
    public void enableUnregisterButton() {
        canUnregister = true;
        mUnregisterButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_delete);
        mUnregisterText.setTextColor(0xFFFFFFFF);
    }

    public void disableUnregisterButton() {
        canUnregister = false;
        mUnregisterButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_delete_disabled);
        mUnregisterText.setTextColor(0xFF777777);
    }

    /**
     * Same pattern as the cut pair, for the directory rename cell; showFooterMenu calls this once
     * at creation.
     */
    public void enableDirectoryRenameButton() {
        canRenameDirectoryName = true;
        mDirectoryRenameButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_rename);
        mDirectoryRenameText.setTextColor(0xFFFFFFFF);
    }

    public void disableDirectoryRenameButton() {
        canRenameDirectoryName = false;
        mDirectoryRenameButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_rename_disabled);
        mDirectoryRenameText.setTextColor(0xFF777777);
    }

    /**
     * 全選択解除ボタンを表示する
     */
    public void showDeSelectAllButton() {
        // The select-all row goes first, so the arrangeUi inside the deselect setup lays out only
        // the retitle and deselect rows.
        unsetupUiSelectAllButton();
        setupUiDeSelectAllButton();
    }

    /**
     * 全選択ボタンを表示する
     */
    public void showSelectAllButton() {
        // Deselect is removed first, so the arrangeUi inside setupUiSelectAllButton sees only
        // the select-all row.
        unsetupUiDeSelectAllButton();
        setupUiSelectAllButton();
    }

    /**
     * 変更ボタン有効/無効を設定する
     */
    public void setRetitleEnabled(boolean enable) {
        // Retitle has no flag: disabling removes the tap listener from the label and the icon, so
        // their taps no longer reach onTap, and the grey tint only marks that state. Enabling puts
        // this menu back as listener.
        if(enable) {
            mRetitleText.setOnTapListener(this);
            mRetitleText.setTextColor(0xFFFFFFFF);
            mRetitleButton.setOnTapListener(this);
            mRetitleButton.setColor(0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF);
        } else {
            mRetitleText.setOnTapListener(null);
            mRetitleText.setTextColor(0xFF777777);
            mRetitleButton.setOnTapListener(null);
            mRetitleButton.setColor(0xFF777777, 0xFF777777, 0xFF777777, 0xFF777777);
        }
    }

    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent evt) {
        // The more button and label toggle the panel in both directions; during any visibility
        // status other than SHOWN or HIDDEN the tap changes nothing, so a tap during a transition
        // cannot start a second one.
        if(widget == mMoreButton || widget == mMoreText) {
            if(mExpandLayout.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
                mExpandLayout.hide(FvWidget.TransitionAnimationType.MOVE_FADE_OUT, new FvDpPoint(0, - Dimens.FOOTER_HEIGHT), 300);
            } else if(mExpandLayout.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDDEN) {
                mExpandLayout.show(FvWidget.TransitionAnimationType.MOVE_FADE_OUT, new FvDpPoint(0, - Dimens.FOOTER_HEIGHT), 300);
            }
        }

        // The panel toggle above runs first, so the more button works even with no listener set.
        if (mOnButtonTapListener == null) {
            return false;
        }
        // どのボタンが押されたかを判定
        if (widget == mUnregisterButton || widget == mUnregisterText || widget == mUnregisterLayout) {
            // A tap on a disabled cell is consumed here without a report, and onTap still returns
            // true.
            if (canUnregister) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_UNREGISTER);
            }
        } else if (widget == mPrintButton || widget == mPrintText || widget == mPrintLayout) {
            mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_PRINT);
        } else if (widget == mRetitleButton || widget == mRetitleText) {
            // Arrives only while retitle is enabled, because setRetitleEnabled(false) removes
            // these widgets' tap listener.
            mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_RETITLE);
        } else if (widget == mSelectAllButton || widget == mSelectAllText) {
            // Compared against the current instances; while the select-all fields are null this
            // branch cannot match, since the tapped widget is never null.
            mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_SELECT_ALL);
        } else if (widget == mDeSelectAllButton || widget == mDeSelectAllText) {
            mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_DESELECT_ALL);
        } else if (widget == mCutButton || widget == mCutText || widget == mCutLayout) {
            if(canCut) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_CUT);
            }
        } else if (widget == mPasteButton || widget == mPasteText || widget == mPasteLayout) {
            mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_PASTE);
        } else if (widget == mCancelButton || widget == mCancelText || widget == mCancelLayout) {
            mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_CANCEL);
        } else if ((widget == mDirectoryRenameButton || (widget == mDirectoryRenameText) || widget == mDirectoryRenameLayout)) {
            if(canRenameDirectoryName) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_DIRECTORY_RENAME);
            }
        } else if ((widget == mDirectoryDeleteButton || (widget == mDirectoryDeleteText) || widget == mDirectoryDeleteLayout)) {
            mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_DIRECTORY_DELETE);
        }
        // Every tap is reported as handled once a listener is set, including taps on more and on
        // disabled cells.
        return true;
    }
}
