/*
 * Builds a footer bar for the document list that slides in at the bottom of its parent and shows
 * four labeled actions in a row, plus a pop-up panel that the fourth column toggles.
 * showFooterMenu creates and animates the widget, but the child widgets are only built when
 * onResumeFirst finds a MainActivity whose current scene is a DocumentListScene; setupUi and
 * arrangeUi then create and place them. Every icon and label reports taps to onTap, which maps the
 * widget to a ButtonType and forwards it to the one registered OnButtonTapListener. The panel
 * holds either a select-all row or a deselect-all row, and enterSelectAll and exitSelectAll swap
 * them. Each swap re-runs arrangeUi so the panel size follows the rows that are present.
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
import com.epson.pocketdocument.scenes.DocumentListScene;

/**
 * Registers itself as the tap listener of every child, so one onTap method serves the whole menu.
 */
public class DocumentListFooterMenu extends FvFrameLayout implements FvWidget.OnTapListener {

    /**
     * Width in dp of each panel icon, and together with MARGIN_DEFAULT the vertical step between
     * panel rows in arrangeUi.
     */
    private static final float DEFAULT_IMAGE_SIZE = 32.0F;

    /**
     * These three hold freshly constructed objects until onResumeFirst replaces them with the
     * hosting activity, its global variables and the current scene.
     */
    private DocumentListScene mDocumentListScene = new DocumentListScene();
    private MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();


    /**
     * Horizontal row of four vertical icon-plus-label columns, sized in arrangeUi to the parent's
     * width and FOOTER_HEIGHT.
     */
    FvLinearLayout mBody = new FvLinearLayout();

    FvLinearLayout mAddToFavoriteLayout = new FvLinearLayout();
    FvImageButton mAddToFavoriteButton = new FvImageButton();
    FvTextLabel mAddToFavoriteText = new FvTextLabel();

    FvLinearLayout mDeleteLayout = new FvLinearLayout();
    FvImageButton mDeleteButton = new FvImageButton();
    FvTextLabel mDeleteText = new FvTextLabel();

    FvLinearLayout mPrintLayout = new FvLinearLayout();
    FvImageButton mPrintButton = new FvImageButton();
    FvTextLabel mPrintText = new FvTextLabel();

    FvLinearLayout mMoreLayout = new FvLinearLayout();
    FvImageButton mMoreButton = new FvImageButton();
    FvTextLabel mMoreText = new FvTextLabel();

    /**
     * Panel placed above mBody by arrangeUi; it starts hidden and is shown or hidden by taps on
     * the more column.
     */
    FvFrameLayout mExpandLayout = new FvFrameLayout();

    FvImageButton mRetitleButton = new FvImageButton();
    FvTextLabel mRetitleText = new FvTextLabel();

    FvImageButton mSearchButton = new FvImageButton();
    FvTextLabel mSearchText = new FvTextLabel();

    /**
     * These stay null while their row is absent, and arrangeUi tests for null to decide whether to
     * place the row and count its height.
     */
    FvImageButton mSelectAllButton = null;
    FvTextLabel mSelectAllText = null;

    FvImageButton mDeSelectAllButton = null;
    FvTextLabel mDeSelectAllText = null;

    OnButtonTapListener mOnButtonTapListener = null;

    private boolean mIsInSelectAll = false;

    /**
     * Hides the footer at once, gives it the parent's width and FOOTER_HEIGHT anchored at the
     * bottom, attaches it, then animates it in over 300 with a FOOTER_HEIGHT offset; the children
     * appear only later, in onResumeFirst.
     */
    static public DocumentListFooterMenu showFooterMenu(FvWidget parent) {
        DocumentListFooterMenu footerMenu = new DocumentListFooterMenu();
        // The widget is put in the hidden state first so the show call below has a hidden state to
        // animate from.
        footerMenu.hideImmediately();
        footerMenu.setGeometry(new FvDpPoint(0, 0), new FvDpSize(parent.widthIn(FvWidget.Unit.UNIT_DP), Dimens.FOOTER_HEIGHT), FvWidget.Anchor.BOTTOM);
        footerMenu.setParent(parent);
        footerMenu.show(FvWidget.TransitionAnimationType.MOVE_FADE_OUT, new FvDpPoint(0, -Dimens.FOOTER_HEIGHT), 300);
        return footerMenu;
    }

    /**
     * Only showFooterMenu creates instances; the constructor sets just the background colors
     * because the children need Resources from the activity, which is not known yet.
     */
    private DocumentListFooterMenu() {
        mBody.setBackGroundColor(0xFF333333);
        mExpandLayout.setBackGroundColor(0xFF333333);
    }

    @Override
    public void onResumeFirst() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MainActivity)) {
            return;
        }
        mMainActivity = (MainActivity) activity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        FvScene scene = mMainActivity.getFvSurfaceView().getCurrentScene();
        if (scene == null) {
            return;
        }
        if (!(scene instanceof DocumentListScene)) {
            return;
        }
        mDocumentListScene = (DocumentListScene) scene;
        setupUi();
        arrangeUi();
    }

    /**
     * Builds the four footer columns the same way: the icon gets no height and is marked with
     * enableSharingRest(true), the label has a fixed FOOTER_TEXT_HEIGHT, and both are tappable so
     * a tap anywhere in a column counts; the panel rows are then added and left for arrangeUi to
     * position.
     */
    private void setupUi() {
        Resources resources = mMainActivity.getResources();
        if (resources == null) {
            return;
        }

        // Hiding the panel here puts it in the HIDDEN state, which is the state onTap checks
        // before showing it on the first tap of the more column.
        mExpandLayout.setParent(this);
        mExpandLayout.hideImmediately();

        mBody.setParent(this);
        mBody.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);

        //お気に入り
        mAddToFavoriteButton.setImageFromResource(resources, R.drawable.footer_favorite);
        mAddToFavoriteButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mAddToFavoriteButton.enableSharingRest(true);
        mAddToFavoriteButton.setOnTapListener(this);
        mAddToFavoriteButton.setParent(mAddToFavoriteLayout);

        mAddToFavoriteText.setText(mMainActivity.getResources(), R.string.document_list_footer_favorite);
        mAddToFavoriteText.setTextSize(Dimens.TEXT_SIZE_FOOTER);
        mAddToFavoriteText.setTextGravity(FvGravity.CENTER);
        mAddToFavoriteText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mAddToFavoriteText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mAddToFavoriteText.setOnTapListener(this);
        mAddToFavoriteText.setParent(mAddToFavoriteLayout);

        mAddToFavoriteLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mAddToFavoriteLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mAddToFavoriteLayout.enableSharingRest(true);
        mAddToFavoriteLayout.setParent(mBody);

        //削除
        mDeleteButton.setImageFromResource(resources, R.drawable.footer_delete);
        mDeleteButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDeleteButton.enableSharingRest(true);
        mDeleteButton.setOnTapListener(this);
        mDeleteButton.setParent(mDeleteLayout);

        mDeleteText.setText(mMainActivity.getResources(), R.string.document_list_footer_delete);
        mDeleteText.setTextSize(Dimens.TEXT_SIZE_FOOTER);
        mDeleteText.setTextGravity(FvGravity.CENTER);
        mDeleteText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mDeleteText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDeleteText.setOnTapListener(this);
        mDeleteText.setParent(mDeleteLayout);

        mDeleteLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mDeleteLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mDeleteLayout.enableSharingRest(true);
        mDeleteLayout.setParent(mBody);

        //印刷
        mPrintButton.setImageFromResource(resources, R.drawable.footer_print);
        mPrintButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPrintButton.enableSharingRest(true);
        mPrintButton.setOnTapListener(this);
        mPrintButton.setParent(mPrintLayout);

        mPrintText.setText(mMainActivity.getResources(), R.string.document_list_footer_print);
        mPrintText.setTextSize(Dimens.TEXT_SIZE_FOOTER);
        mPrintText.setTextGravity(FvGravity.CENTER);
        mPrintText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mPrintText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPrintText.setOnTapListener(this);
        mPrintText.setParent(mPrintLayout);

        mPrintLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mPrintLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPrintLayout.enableSharingRest(true);
        mPrintLayout.setParent(mBody);

        //その他ボタン
        mMoreButton.setImageFromResource(resources, R.drawable.footer_more);
        mMoreButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mMoreButton.enableSharingRest(true);
        mMoreButton.setOnTapListener(this);
        mMoreButton.setParent(mMoreLayout);

        mMoreText.setText(mMainActivity.getResources(), R.string.document_list_footer_more);
        mMoreText.setTextSize(Dimens.TEXT_SIZE_FOOTER);
        mMoreText.setTextGravity(FvGravity.CENTER);
        mMoreText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mMoreText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mMoreText.setOnTapListener(this);
        mMoreText.setParent(mMoreLayout);

        mMoreLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mMoreLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mMoreLayout.enableSharingRest(true);
        mMoreLayout.setParent(mBody);

        // Panel labels start with zero width; arrangeUi sizes the retitle label to its text, and
        // the search label is later given the retitle label's size rather than its own.
        mRetitleText.setText(mMainActivity.getResources(), R.string.document_list_footer_retitle);
        mRetitleText.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mRetitleText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        mRetitleText.setTextGravity(FvGravity.LEFT);
        mRetitleText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.BOTTOM_RIGHT);
        mRetitleText.setOnTapListener(this);
        mRetitleText.setParent(mExpandLayout);

        mRetitleButton.setImageFromResource(resources, R.drawable.footer_retitle);
        mRetitleButton.setOnTapListener(this);
        mRetitleButton.setParent(mExpandLayout);

        mSearchText.setText(mMainActivity.getResources(), R.string.document_list_footer_search_title);
        mSearchText.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mSearchText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        mSearchText.setTextGravity(FvGravity.LEFT);
        mSearchText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.BOTTOM_RIGHT);
        mSearchText.setOnTapListener(this);
        mSearchText.setParent(mExpandLayout);

        mSearchButton.setImageFromResource(resources, R.drawable.footer_search);
        mSearchButton.setOnTapListener(this);
        mSearchButton.setParent(mExpandLayout);

        // This call already runs arrangeUi once, and onResumeFirst runs it again right after
        // setupUi returns.
        setupUiSelectAllButton();
    }

    /**
     * Detaches any existing select-all pair before building new widgets, so repeated calls leave a
     * single row; it returns unchanged if Resources is null and otherwise ends with arrangeUi to
     * resize the panel.
     */
    public void setupUiSelectAllButton() {
        Resources resources = mMainActivity.getResources();
        if (resources == null) {
            return;
        }

        if (mSelectAllButton != null) {
            mSelectAllButton.unsetParent();
        }
        if (mSelectAllText != null) {
            mSelectAllText.unsetParent();
        }
        mSelectAllButton = new FvImageButton();
        mSelectAllText = new FvTextLabel();

        mSelectAllButton.setImageFromResource(resources, R.drawable.footer_select_all);
        mSelectAllButton.setOnTapListener(this);
        mSelectAllButton.setParent(mExpandLayout);

        mSelectAllText.setText(mMainActivity.getResources(), R.string.document_list_footer_select_all);
        mSelectAllText.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mSelectAllText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        mSelectAllText.setTextGravity(FvGravity.LEFT);
        mSelectAllText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mSelectAllText.setOnTapListener(this);
        mSelectAllText.setParent(mExpandLayout);

        arrangeUi();
    }

    /**
     * Removes the row and nulls the fields without calling arrangeUi, so the panel keeps its old
     * size until a later setup call rearranges it.
     */
    public void unsetupUiSelectAllButton() {
        if (mSelectAllButton != null) {
            mSelectAllButton.unsetParent();
        }
        if (mSelectAllText != null) {
            mSelectAllText.unsetParent();
        }
        mSelectAllButton = null;
        mSelectAllText = null;
    }

    /**
     * Mirror of setupUiSelectAllButton for the deselect-all row, with the same detach-then-rebuild
     * order and the same closing arrangeUi call.
     */
    public void setupUiDeSelectAllButton() {
        Resources resources = mMainActivity.getResources();
        if (resources == null) {
            return;
        }

        if (mDeSelectAllButton != null) {
            mDeSelectAllButton.unsetParent();
        }
        if (mDeSelectAllText != null) {
            mDeSelectAllText.unsetParent();
        }
        mDeSelectAllButton = new FvImageButton();
        mDeSelectAllText = new FvTextLabel();

        mDeSelectAllButton.setImageFromResource(resources, R.drawable.footer_select_all);
        mDeSelectAllButton.setOnTapListener(this);
        mDeSelectAllButton.setParent(mExpandLayout);

        mDeSelectAllText.setText(mMainActivity.getResources(), R.string.document_list_footer_deselect_all);
        mDeSelectAllText.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mDeSelectAllText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        mDeSelectAllText.setTextGravity(FvGravity.LEFT);
        mDeSelectAllText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mDeSelectAllText.setOnTapListener(this);
        mDeSelectAllText.setParent(mExpandLayout);

        arrangeUi();
    }

    /**
     * Like unsetupUiSelectAllButton, it leaves rearranging to the setup call that follows in
     * enterSelectAll or exitSelectAll.
     */
    public void unsetupUiDeSelectAllButton() {
        if (mDeSelectAllButton != null) {
            mDeSelectAllButton.unsetParent();
        }
        if (mDeSelectAllText != null) {
            mDeSelectAllText.unsetParent();
        }
        mDeSelectAllButton = null;
        mDeSelectAllText = null;
    }

    /**
     * Needs a parent, so it only works after the footer has been attached. Every panel label and
     * icon uses a BOTTOM_RIGHT anchor. Labels sit MARGIN_DEFAULT from the edge, and icons sit
     * MARGIN_DEFAULT plus the widest label width from it. Example, if MARGIN_DEFAULT were 8 and
     * the widest label 100 dp: the rows sit at dy 8, 48 and 88, dy ends at 128, and the panel
     * becomes 100+32+24 = 156 dp wide and 128 dp tall.
     */
    public void arrangeUi() {
        // Replaces the FOOTER_HEIGHT size set in showFooterMenu with the parent's full size, which
        // leaves room above mBody for the panel.
        this.setGeometry(new FvDpPoint(0, 0), getParent().getDpSize(), FvWidget.Anchor.BOTTOM);
        mBody.setGeometry(new FvDpPoint(0, 0), new FvDpSize(getParent().widthIn(FvWidget.Unit.UNIT_DP), Dimens.FOOTER_HEIGHT), FvWidget.Anchor.BOTTOM);

        // Labels are measured to their text first, because the widest one sets the x offset of the
        // icon column and the panel width.
        mRetitleText.adjustSize();
        if(mSelectAllText != null){
            mSelectAllText.adjustSize();
        }
        if(mDeSelectAllText != null){
            mDeSelectAllText.adjustSize();
        }

        float width = 0;
        width = Math.max(width, mRetitleText.widthIn(FvWidget.Unit.UNIT_DP));
        if(mSelectAllText != null){
            width = Math.max(width, mSelectAllText.widthIn(FvWidget.Unit.UNIT_DP));
        }
        if(mDeSelectAllText != null){
            width = Math.max(width, mDeSelectAllText.widthIn(FvWidget.Unit.UNIT_DP));
        }

        // dy is the running offset from the bottom and advances by MARGIN_DEFAULT plus
        // DEFAULT_IMAGE_SIZE after each placed row; its final value becomes the panel height.
        float dy = Dimens.MARGIN_DEFAULT;
        mRetitleText.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, dy), mRetitleText.getDpSize(), FvWidget.Anchor.BOTTOM_RIGHT);
        mRetitleButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT + width, dy), new FvDpSize(DEFAULT_IMAGE_SIZE, mRetitleText.getDpSize().height()), FvWidget.Anchor.BOTTOM_RIGHT);
        dy += (Dimens.MARGIN_DEFAULT + DEFAULT_IMAGE_SIZE);

        mSearchText.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, dy), mRetitleText.getDpSize(), FvWidget.Anchor.BOTTOM_RIGHT);
        mSearchButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT + width, dy), new FvDpSize(DEFAULT_IMAGE_SIZE, mRetitleText.getDpSize().height()), FvWidget.Anchor.BOTTOM_RIGHT);
        dy += (Dimens.MARGIN_DEFAULT + DEFAULT_IMAGE_SIZE);

        // Placed only when both widgets of the pair exist, so a removed row takes no vertical
        // space.
        if(mSelectAllText != null && mSelectAllButton != null){
            mSelectAllText.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, dy), mRetitleText.getDpSize(), FvWidget.Anchor.BOTTOM_RIGHT);
            mSelectAllButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT + width, dy), new FvDpSize(DEFAULT_IMAGE_SIZE, mRetitleText.getDpSize().height()), FvWidget.Anchor.BOTTOM_RIGHT);
            dy += (Dimens.MARGIN_DEFAULT + DEFAULT_IMAGE_SIZE);
        }

        if(mDeSelectAllText != null && mDeSelectAllButton != null) {
            mDeSelectAllText.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, dy), mRetitleText.getDpSize(), FvWidget.Anchor.BOTTOM_RIGHT);
            mDeSelectAllButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT + width, dy), new FvDpSize(DEFAULT_IMAGE_SIZE, mRetitleText.getDpSize().height()), FvWidget.Anchor.BOTTOM_RIGHT);
            if(mSelectAllText == null || mSelectAllButton == null){
                dy += (Dimens.MARGIN_DEFAULT + DEFAULT_IMAGE_SIZE);
            }
        }

        // The panel is offset by FOOTER_HEIGHT so it sits directly above mBody, and its width
        // covers the label column, one icon and three margins.
        mExpandLayout.setGeometry(new FvDpPoint(0, Dimens.FOOTER_HEIGHT), new FvDpSize(width + DEFAULT_IMAGE_SIZE + Dimens.MARGIN_DEFAULT * 3, dy), FvWidget.Anchor.BOTTOM_RIGHT);

    }

    /**
     * Delegates to exitSelectAll, which leaves the panel with the select-all row.
     */
    public void resetSelectAllButton(){
        exitSelectAll();
    }

    /**
     * Removes the select-all row before adding the deselect-all row, so the arrangeUi call inside
     * setupUiDeSelectAllButton sees only one selection row.
     */
    public void enterSelectAll(){
        mIsInSelectAll = true;
        unsetupUiSelectAllButton();
        setupUiDeSelectAllButton();
    }

    /**
     * Same swap in the other direction, ending with setupUiSelectAllButton and its arrangeUi call.
     */
    public void exitSelectAll(){
        mIsInSelectAll = false;
        unsetupUiDeSelectAllButton();
        setupUiSelectAllButton();
    }

    /**
     * Disabling removes this widget as the tap listener of both retitle widgets, so onTap never
     * receives their taps, and grays them; enabling registers the listener again and restores
     * white.
     */
    public void setRetitleEnabled(boolean isEnabled) {
        if (isEnabled) {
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

    /**
     * Keeps a single listener and replaces any earlier one; with null, onTap forwards nothing, but
     * the more column still toggles the panel.
     */
    public void setOnButtonTapListener(OnButtonTapListener listener) {
        mOnButtonTapListener = listener;
    }

    /**
     * The more column toggles the panel, and a panel that is mid-animation, neither SHOWN nor
     * HIDDEN, is left alone. The more widgets match none of the forwarding branches. Returns true
     * for every widget.
     */
    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {
        if (widget == mMoreButton || widget == mMoreText) {
            if (mExpandLayout.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
                mExpandLayout.hide(FvWidget.TransitionAnimationType.MOVE_FADE_OUT, new FvDpPoint(0, -Dimens.FOOTER_HEIGHT), 300);
            } else if (mExpandLayout.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDDEN) {
                mExpandLayout.show(FvWidget.TransitionAnimationType.MOVE_FADE_OUT, new FvDpPoint(0, -Dimens.FOOTER_HEIGHT), 300);
            }
        }

        if (mOnButtonTapListener != null) {
            if (widget == mAddToFavoriteButton || widget == mAddToFavoriteText) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_ADD_TO_FAVORITE);
            } else if (widget == mDeleteButton || widget == mDeleteText) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_DELETE);
            } else if (widget == mPrintButton || widget == mPrintText) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_PRINT);
            } else if (widget == mRetitleButton || widget == mRetitleText) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_RETITLE);
            } else if (widget == mSearchButton || widget == mSearchText) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_SEARCH);
            } else if (widget == mSelectAllButton || widget == mSelectAllText) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_SELECT_ALL);
            } else if (widget == mDeSelectAllButton || widget == mDeSelectAllText) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_DESELECT_ALL);
            }
        }
        return true;
    }

    /**
     * Values passed to OnButtonTapListener.onButtonTap to tell the receiver which action was
     * tapped.
     */
    public enum ButtonType {
        BUTTON_TYPE_ADD_TO_FAVORITE,
        BUTTON_TYPE_DELETE,
        BUTTON_TYPE_PRINT,
        BUTTON_TYPE_MORE,
        BUTTON_TYPE_RETITLE,
        BUTTON_TYPE_SEARCH,
        BUTTON_TYPE_SELECT_ALL,
        BUTTON_TYPE_DESELECT_ALL,
    }

    /**
     * Callback set through setOnButtonTapListener and called from onTap once per tap on a
     * forwarded icon or label.
     */
    public interface OnButtonTapListener {
        void onButtonTap(ButtonType buttonType);
    }

}
