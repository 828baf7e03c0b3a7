/*
 * Builds the bottom footer bar used while editing favorites, with paste and cancel controls, and
 * turns taps on them into a ButtonType callback. showFooterMenu creates the bar hidden, sizes it
 * to the parent's width at the bottom edge and animates it in. onResumeFirst then resolves the
 * hosting MainActivity and the current FavoriteScene, and only after both checks pass does it
 * build the controls. enablePasteButton and disablePasteButton swap the paste icon and label color
 * and set canPaste, which onTap checks before reporting a paste. arrangeUi resizes the bar to the
 * parent's current width.
 */
package com.epson.pocketdocument.widgets;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;

import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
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
 * お気に入りを編集する時に表示するフッターメニュー
 */

public class AddToFavoriteFooterMenu extends FvLinearLayout implements FvWidget.OnTapListener {

    //ペーストが可能か
    private boolean canPaste = true;


    //インスタンス変数
    private FavoriteScene mFavoriteScene = new FavoriteScene();
    /**
     * Replaced in onResumeFirst by the hosting activity when that activity is a MainActivity;
     * setupUi reads its resources from this field.
     */
    private MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();

    //ペースト用
    FvLinearLayout mPasteLayout = new FvLinearLayout();
    /**
     * Each control is an icon and label stacked in a vertical layout, and both widgets of a pair
     * forward their taps to onTap.
     */
    FvImageButton mPasteButton = new FvImageButton();
    FvTextLabel mPasteText = new FvTextLabel();

    //キャンセル用
    FvLinearLayout mCancelLayout = new FvLinearLayout();
    FvImageButton mCancelButton = new FvImageButton();
    FvTextLabel mCancelText = new FvTextLabel();

    //タップリスナ
    OnButtonTapListener mOnButtonTapListener = null;



    /**
     * リスナ
     */
    public enum ButtonType {
        BUTTON_TYPE_PASTE,      //ペースト
        BUTTON_TYPE_CANCEL;     //キャンセル
    }
    /**
     * Receives which control was tapped; register it through setOnButtonTapListener.
     */
    public interface OnButtonTapListener{
        void onButtonTap(ButtonType type);
    }



    /**
     * コンストラクタ
     * プライベートにして、showFooterMenu経由でしかパブリックに初期化されないようにする
     */
    private AddToFavoriteFooterMenu() {
        this.setBackGroundColor(0xFF333333);
    }



    /**
     * スタティックメソッド
     * フッターメニューを表示する
     * @param parent 親ウィジェット
     * @return 表示したフッターメニュー
     */
    public static AddToFavoriteFooterMenu showFooterMenu(FvWidget parent) {
        AddToFavoriteFooterMenu footerMenu = new AddToFavoriteFooterMenu();
        // Starts hidden so that the show call below can play its transition.
        footerMenu.hideImmediately();
        // The bar spans the full parent width in dp and is FOOTER_HEIGHT tall, anchored to the
        // parent's bottom with no offset.
        footerMenu.setGeometry(
                new FvDpPoint(0, 0),
                new FvDpSize(parent.widthIn(FvWidget.Unit.UNIT_DP), Dimens.FOOTER_HEIGHT),
                FvWidget.Anchor.BOTTOM
        );
        footerMenu.setParent(parent);

        // The transition offset equals one footer height, so the bar moves by its own height over
        // a duration of 300.
        footerMenu.show(FvWidget.TransitionAnimationType.MOVE_FADE_OUT, new FvDpPoint(0, -Dimens.FOOTER_HEIGHT), 300);
        return footerMenu;
    }



    /**
     * 最初に呼び出される
     * UIを構築する
     */
    @Override
    public void onResumeFirst() {
        Activity ctx = this.getActivity();
        // If any check here fails, the method returns early and setupUi never runs, so the bar
        // stays empty unless the host is a MainActivity showing a FavoriteScene.
        if(ctx == null) return;
        if(!(ctx instanceof MainActivity)) return;
        mMainActivity = (MainActivity) ctx;
        mGlobalVariables = mMainActivity.getGlobalVariables();

        FvScene curScene = mMainActivity.getFvSurfaceView().getCurrentScene();
        if(curScene == null) return;
        if(!(curScene instanceof FavoriteScene)) return;
        mFavoriteScene = (FavoriteScene) curScene;

        //UI構築
        this.setupUi();
    }



    /**
     * UIを構築する
     */
    private void setupUi() {
        Resources res = mMainActivity.getResources();
        if(res == null) return;

        //水平方向に配置
        this.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);

        //pasteボタンを設定
        mPasteButton.setImageFromResource(res, R.drawable.footer_paste);
        mPasteButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        // The icon shares the column space left after the label's fixed FOOTER_TEXT_HEIGHT.
        mPasteButton.enableSharingRest(true);
        mPasteButton.setOnTapListener(this);
        mPasteButton.setParent(mPasteLayout);

        //pasteボタン下のテキストを設定
        mPasteText.setText(mMainActivity.getResources(), R.string.favorite_footer_paste);
        mPasteText.setTextSize(Dimens.TEXT_SIZE_FOOTER);
        mPasteText.setTextGravity(FvGravity.CENTER);
        // The width is 0 because the match-parent stretch sets it; only the height is fixed.
        mPasteText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mPasteText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mPasteText.setOnTapListener(this);
        mPasteText.setParent(mPasteLayout);

        //ボタンとテキストの収納
        mPasteLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mPasteLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        // Both columns share the remaining width, so paste and cancel split the bar horizontally.
        mPasteLayout.enableSharingRest(true);
        mPasteLayout.setParent(this);


        //cancelボタンを設定
        mCancelButton.setImageFromResource(res, R.drawable.footer_cancel);
        mCancelButton.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCancelButton.enableSharingRest(true);
        mCancelButton.setOnTapListener(this);
        mCancelButton.setParent(mCancelLayout);

        //cancelボタン下のテキストを設定
        mCancelText.setText(mMainActivity.getResources(), R.string.favorite_footer_cancel);
        mCancelText.setTextSize(Dimens.TEXT_SIZE_FOOTER);
        mCancelText.setTextGravity(FvGravity.CENTER);
        mCancelText.setGeometry(new FvDpPoint(0, 0), new FvDpSize(0, Dimens.FOOTER_TEXT_HEIGHT), FvWidget.Anchor.CENTER);
        mCancelText.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCancelText.setOnTapListener(this);
        mCancelText.setParent(mCancelLayout);

        //ボタンとテキストの収納
        mCancelLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mCancelLayout.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        mCancelLayout.enableSharingRest(true);
        mCancelLayout.setParent(this);

    }



    /**
     * ペーストボタンを有効にする
     */
    public void enablePasteButton() {
        this.canPaste = true;
        // Resources come from getActivity rather than mMainActivity, so the widget must be
        // attached to an activity when this is called.
        mPasteButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_paste);
        mPasteText.setTextColor(Color.WHITE);
    }



    /**
     * ペーストボタンを無効にする
     */
    public void disablePasteButton() {
        // The paste widgets still receive taps; only this flag makes onTap drop them.
        this.canPaste = false;
        mPasteButton.setImageFromResource(getActivity().getResources(), R.drawable.footer_paste_disabled);
        mPasteText.setTextColor(0xFF777777);
    }




    /**
     * UIの状態を整える
     */
    public void arrangeUi() {
        // Recomputes the full-width bottom geometry from the parent's current width. Call it after
        // the parent's size changes.
        this.setGeometry(new FvDpPoint(0, 0), new FvDpSize(getParent().widthIn(FvWidget.Unit.UNIT_DP), Dimens.FOOTER_HEIGHT), FvWidget.Anchor.BOTTOM);
    }



    /**
     * タップリスナを登録する
     */
    public void setOnButtonTapListener(OnButtonTapListener listener) {
        this.mOnButtonTapListener = listener;
    }



    /**
     * ボタンが押された
     */
    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {

        // When no listener is registered, taps are ignored but still consumed.
        if(mOnButtonTapListener != null) {
            if(widget == mPasteButton || widget == mPasteText) {
                // A paste tap while canPaste is false produces no callback at all.
                if(canPaste) {
                    mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_PASTE);
                }
            }
            else if(widget == mCancelButton || widget == mCancelText) {
                mOnButtonTapListener.onButtonTap(ButtonType.BUTTON_TYPE_CANCEL);
            }
        }

        // Returns true for every tap, including ignored paste taps and taps with no listener.
        return true;
    }
}
