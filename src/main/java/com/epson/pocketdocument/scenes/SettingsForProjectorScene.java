/*
 * Builds a black-background scene of projector-related settings. onResumeFirst binds the hosting
 * MainActivity and its preferences, then setupUi fills an FvShelf through SettingsAdapter with one
 * SettingsElement row per SettingsType, in the order initAdapter adds them. The image, spacer and
 * description rows are static. The five toggle rows read their on/off state from
 * MySharedPreferences, flip a check image when tapped, and report to the adapter's onTap, which
 * writes the new value back. Turning the laser pointer on first opens a colour-choice dialog.
 * onGeometryChanged re-lays out the shared description label and the shelf on the UI thread, then
 * asks the adapter to refresh so row sizes derived from the scene width follow rotation.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvLinearLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvListAdapter;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvShelf;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;

/*******************************************************************************
 * クラス名 ： SettingsForProjectorScene
 *
 * 機能 ： プロジェクター向け設定のScene。説明と各設定項目の表示・切り替えを行う。
 *
 *
 ******************************************************************************/
public class SettingsForProjectorScene extends FvScene {

    // Activity
    // Nullを回避するためのインスタンス
    private MainActivity mMainActivity = new MainActivity();
    /** GlobalVariables */
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    /**
     * Replaced in onResumeFirst by the preferences object the hosting MainActivity returns. The
     * colour-choice listeners in onTap write through this field.
     */
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    // ウィジェット
    private final FvShelf mShelf = new FvShelf();
    /**
     * One label instance shared by the scene and the description row. setupUi and
     * onGeometryChanged size it, and the PROJECTION_DESCRIPTION row copies its fc offset and size,
     * so it must be laid out before that row is built.
     */
    private final FvTextLabel mDescriptionText = new FvTextLabel();

    // アダプター
    private SettingsAdapter mAdapter = new SettingsAdapter();

    /*******************************************************************************
     * method ： SettingsForProjectorScene
     *
     * 機能 ： コンストラクタ
     *
     * 引数 ：
     *    void：なし
     *
     * 戻り値 ：
     *      void：なし
     *
     *
     ******************************************************************************/
    public SettingsForProjectorScene() {
        // Widgets are not built here; they need the activity and resources, which onResumeFirst
        // obtains.
        setBackGroundColor(Color.BLACK);
    }

    /*******************************************************************************
     * method ： onResumeFirst
     *
     * 機能 ： 最初のonResume
     *
     * 引数 ：
     *    void：なし
     *
     * 戻り値 ：
     *     void：なし
     *
     ******************************************************************************/
    @Override
    public void onResumeFirst() {

        // Both early returns keep the field initializers and skip setupUi, so the scene stays
        // empty.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(activity instanceof MainActivity)) {
            return;
        }

        // Must run before setupUi, because rows created through the adapter read their initial
        // state via mMainActivity.getSharedPreferences().
        mMainActivity = (MainActivity) activity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();

        setupUi();

    }

    /*******************************************************************************
     * method ： onResume
     *
     * 機能 ： onResume
     *
     * 引数 ：
     *     boolean isFinishing:呼び出し元のisFinishingの状態がそのまま渡される。
     *
     * 戻り値 ：
     *    void：なし
     *
     ******************************************************************************/
    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);

        getBundle();

        // Runs on every resume, not only the first, so the tab floating buttons stay hidden
        // whenever this scene returns to the front.
        mMainActivity.getFloatingWidget().hideTabFabsImmediately();
    }

    /*******************************************************************************
     * method ： onPause
     *
     * 機能 ： 一時停止状態になった時
     *
     * 引数 ：
     *     boolean isFinishing:呼び出し元のisFinishingの状態がそのまま渡される。
     *
     * 戻り値 ：
     *    void：なし
     *
     ******************************************************************************/
    @Override
    public void onPause(boolean byActivity) {
        super.onPause(byActivity);
    }

    /*******************************************************************************
     * method ： setupUi
     *
     * 機能 ： 各ウィジェットに対して初期位置・サイズ・アンカーを設定する
     *
     * 引数 ：
     *      void：なし
     *
     * 戻り値 ：
     *    void：なし
     *
     ******************************************************************************/
    private void setupUi() {
        Resources resources = getResources();
        if (resources == null) {
            return;
        }

        // Full-width fc size with default margins, then adjustHeight fits the height to the text;
        // the description row later takes this resulting size.
        mDescriptionText.setText(getResources(), R.string.settings_projection_description);
        mDescriptionText.setTextSize(Dimens.TEXT_SIZE_BODY1);
        mDescriptionText.setTextGravity(FvGravity.TOP_LEFT);
        mDescriptionText.setParent(this);
        mDescriptionText.setGeometry(new FvFcPoint(0, 0),
                                     new FvFcSize(1, 1),
                                     FvWidget.Anchor.CENTER);
        mDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        mDescriptionText.adjustHeight();

        // アダプターの作成
        initAdapter();

        // アダプターの設定
        mShelf.setAdapter(mAdapter);

        // With scaling off, the settings list only scrolls and cannot be zoomed.
        mShelf.setScaleEnabled(false);

        mShelf.setParent(this);
    }

    private void initAdapter() {
        // Each add inserts at index getItemCount(), i.e. appends, so the calls give the on-screen
        // order: image, spacer, description, then the five toggles. This order differs from the
        // enum declaration. Only setupUi calls this, once per first resume, and a second call
        // would append the rows again.
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PROJECTION_IMAGE);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_SPACER);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PROJECTION_DESCRIPTION);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_LASER_POINTER);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_SHOW_REMOVE_HANDWRITE_FAB);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_FORBID_LONG_PRESS_MENU);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_FIXED_PEN_SELECTION_FAB);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_SHOW_PRINT_FAB);
    }

    /**
     * dispatchKeyEvent
     *
     * @param event 物理キーイベント
     * @return true:この FvView の処理を実行する, false：実行しない。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // physical back key
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Acts only on key release. When a previous scene exists and is not a
            // DocumentViewScene, tab focus moves to that scene's class. The event is still passed
            // to the superclass either way.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                FvScene lastScene = mMainActivity.getFvSurfaceView().getLastScene();
                if ((lastScene != null) && !(lastScene instanceof DocumentViewScene)) {
                    mMainActivity.getFloatingWidget().updateTabFabFocus(lastScene.getClass());
                }

            }
        }
        return super.dispatchKeyEvent(event);
    }

    /*******************************************************************************
     * メソッド名 ： onGeometryChanged（オーバーライド）
     *
     * 機能 ： 画面回転時の再レイアウト処理を行う
     *
     * 引数 ：
     * void：なし
     *
     * 戻り値 ：
     *  void：なし
     *
     ******************************************************************************/
    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();

        // Sizes are captured in dp before posting, so the runnable uses the dimensions at the
        // moment of the change.
        final float sceneWidth = widthIn(FvWidget.Unit.UNIT_DP);
        final float sceneHeight = heightIn(FvWidget.Unit.UNIT_DP);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeats the setupUi layout of the label so the description row, which copies the
                // label's fc offset and size, picks up the new dimensions when the adapter
                // refreshes.
                mDescriptionText.setParent(SettingsForProjectorScene.this);
                mDescriptionText.setGeometry(new FvFcPoint(0, 0),
                                             new FvFcSize(1, 1),
                                             FvWidget.Anchor.CENTER);
                mDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
                mDescriptionText.adjustHeight();

                // The shelf fills the whole scene in dp, centred.
                mShelf.setGeometry(new FvDpPoint(0, 0),
                                   new FvDpSize(sceneWidth, sceneHeight),
                                   FvWidget.Anchor.CENTER);

                // Issued after the label and shelf are resized, so refreshed rows compute heights
                // from the new scene width.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void finish() {
        // Leaving this scene fades it out with easing applied at both ends of the animation.
        setTransitionAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
        setTransitionAnimationType(FvWidget.TransitionAnimationType.FADE_OUT);
        super.finish();
    }

    /**
     * Row display order comes from initAdapter, not from this declaration order.
     */
    private enum SettingsType {
        SETTINGS_ELEMENT_PROJECTION_IMAGE,
        SETTINGS_ELEMENT_PROJECTION_DESCRIPTION,
        SETTINGS_ELEMENT_SPACER,
        SETTINGS_ELEMENT_LASER_POINTER,
        SETTINGS_ELEMENT_SHOW_REMOVE_HANDWRITE_FAB,
        SETTINGS_ELEMENT_FORBID_LONG_PRESS_MENU,
        SETTINGS_ELEMENT_FIXED_PEN_SELECTION_FAB,
        SETTINGS_ELEMENT_SHOW_PRINT_FAB,
    }

    /**
     * Implemented by SettingsAdapter. isEnabled is the row's state after the tap has flipped it.
     */
    public interface OnElementTapListener {
        void onTap(SettingsType type, boolean isEnabled);
    }

    private class SettingsAdapter extends FvListAdapter implements OnElementTapListener{

        @Override
        public FvWidget createWidget(Object object) {
            // Objects that are not SettingsType get an empty placeholder widget.
            if (object instanceof SettingsType) {
                // Every row reports to this adapter, so taps on any row arrive in onTap below.
                SettingsElement settingsElement = new SettingsElement((SettingsType) object);
                settingsElement.setOnElementTapListener(this);
                return settingsElement;
            }

            return new FvWidget();
        }

        @Override
        public void onTap(SettingsType type, final boolean isEnabled) {

            // Read from the activity at tap time rather than through the scene field.
            final MySharedPreferences sharedPreferences = mMainActivity.getSharedPreferences();

            switch (type) {
                case SETTINGS_ELEMENT_LASER_POINTER:
                    // Turning the pointer on opens a non-cancelable dialog, and the enabled flag
                    // is stored only when OK is pressed. Turning it off stores false at once with
                    // no dialog.
                    if (isEnabled) {
                        // レーザーポインタON：色選択ダイアログ表示
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity,
                                                                                    R
                                                                                        .style
                                                                                            .DialogTheme);
                        builder.setTitle(R.string.settings_laser_pointer_color_selection);
                        builder.setView(R.layout.dialog_laser_color_selection);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok,
                                                  new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog,
                                                                          int which) {
                                                          sharedPreferences.setLaserPointerEnabled(
                                                              isEnabled);
                                                      }
                                                  });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        // Resets the stored colour choice to the green option each time the dialog
                        // opens. The radio and row listeners below overwrite it.
                        mSharedPreferences.setCudLaserPointerSelected(true);
                        // Looked up after show() so the layout given to setView is in place in the
                        // dialog.
                        final RadioButton greenButton = (RadioButton) dialog.findViewById(R.id
                                                                                              .laser_selection_green);
                        final RadioButton redButton = (RadioButton) dialog.findViewById(R.id
                                                                                            .laser_selection_red);

                        // 色選択ラジオボタンの選択
                        greenButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Green stores true and unchecks red; the red handler does the
                                // reverse, so clicking one radio clears the other.
                                mSharedPreferences.setCudLaserPointerSelected(true);
                                redButton.setChecked(false);
                            }
                        });
                        redButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSharedPreferences.setCudLaserPointerSelected(false);

                                greenButton.setChecked(false);
                            }
                        });

                        // 色選択の選択
                        LinearLayout layoutGreen = (LinearLayout) dialog.findViewById(R.id
                                                                                          .laser_layout_green);
                        LinearLayout layoutRed = (LinearLayout) dialog.findViewById(R.id
                                                                                        .laser_layout_red);
                        // Tapping a whole colour row also selects it, setting both buttons
                        // explicitly, whereas the radio handlers only clear the opposite one.
                        layoutGreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSharedPreferences.setCudLaserPointerSelected(true);

                                greenButton.setChecked(true);
                                redButton.setChecked(false);
                            }
                        });
                        layoutRed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSharedPreferences.setCudLaserPointerSelected(false);

                                greenButton.setChecked(false);
                                redButton.setChecked(true);
                            }
                        });
                    } else {
                        // レーザーポインタOFF時：オプションダイアログ不要のためOFF処理
                        sharedPreferences.setLaserPointerEnabled(isEnabled);
                    }
                    break;

                case SETTINGS_ELEMENT_SHOW_REMOVE_HANDWRITE_FAB:
                    // The remaining toggles store the new value directly, without confirmation.
                    sharedPreferences.setShowRemoveHandwriteFabEnabled(isEnabled);
                    break;

                case SETTINGS_ELEMENT_FORBID_LONG_PRESS_MENU:
                    sharedPreferences.setForbidLongPressMenuEnabled(isEnabled);
                    break;

                case SETTINGS_ELEMENT_FIXED_PEN_SELECTION_FAB:
                    sharedPreferences.setFixedPenSelectionFabEnabled(isEnabled);
                    break;

                case SETTINGS_ELEMENT_SHOW_PRINT_FAB:
                    sharedPreferences.setShowPrintFabEnabled(isEnabled);
                    break;

                // Image, spacer and description rows land here and store nothing.
                default:
                    break;
            }
        }
    }

    /**
     * One list row. Children are added in the order left margin, title, 40dp check button, right
     * margin. Taps on the title or the check both flip mEnabled and notify the listener.
     */
    private class SettingsElement extends FvLinearLayout implements FvWidget.OnTapListener{

        /**
         * Row height in dp, converted to fc by dividing by the scene width in dp.
         */
        float ITEM_HEIGHT_IN_DP = 56f;
        float ABOUT_HEIGHT_IN_DP = 112f;

        private FvButton mTitle = new FvButton();
        private FvImageButton mSelection = new FvImageButton();
        private FvFrameLayout mLeftMargin = new FvFrameLayout();
        private FvFrameLayout mRightMargin = new FvFrameLayout();

        private OnElementTapListener mOnElementTapListener = null;
        /**
         * Placeholder values; the constructor assigns the real type, and toggle rows overwrite
         * mEnabled from preferences.
         */
        private SettingsType mSettingsType = SettingsType.SETTINGS_ELEMENT_PROJECTION_IMAGE;
        private boolean mEnabled = true;

        public SettingsElement(final SettingsType current) {
            final float sceneWidth = SettingsForProjectorScene.this.widthIn(FvWidget.Unit.UNIT_DP);
            // Example: a 360dp-wide scene gives 56 / 360 ≈ 0.156 fc of height.
            float height = ITEM_HEIGHT_IN_DP / sceneWidth;
            this.setGeometry(new FvFcPoint(0,0), new FvFcSize(1,height), FvWidget.Anchor.CENTER);

            // 左サイドマージン
            mLeftMargin.setGeometry(new FvDpPoint(0,0), new FvDpSize(Dimens.MARGIN_DEFAULT, ITEM_HEIGHT_IN_DP), FvWidget.Anchor.CENTER);
            mLeftMargin.setParent(this);

            final Resources resources = SettingsForProjectorScene.this.getResources();

            // タイトル
            mTitle.enableSharingRest(true);
            // The title stretches to fill the space left between the margins and the check button.
            mTitle.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
            mTitle.setTextAlignment(Layout.Alignment.ALIGN_NORMAL);
            mTitle.setTextSize(Dimens.TEXT_SIZE_BODY1);
            mTitle.setEdgeColor(Color.TRANSPARENT);
            mTitle.setOnTapListener(this);
            mTitle.setParent(this);

            // 選択チェックボタン
            mSelection.setGeometry(new FvDpPoint(0,0), new FvDpSize(40,40), FvWidget.Anchor.CENTER);
            mSelection.setGravity(FvGravity.CENTER);
            mSelection.setOnTapListener(this);
            // Hidden by default; only the five toggle cases show it.
            mSelection.hideImmediately();
            mSelection.setParent(this);

            // 右サイドマージン
            mRightMargin.setGeometry(new FvDpPoint(0,0), new FvDpSize(Dimens.MARGIN_DEFAULT, ITEM_HEIGHT_IN_DP), FvWidget.Anchor.CENTER);
            mRightMargin.setParent(this);

            final MySharedPreferences sharedPreferences = mMainActivity.getSharedPreferences();

            // Scene fc width and height, used below to size the image row.
            final float screenWidthFc = SettingsForProjectorScene.this.widthIn(FvWidget.Unit.UNIT_FC);
            final float screenHeightFc = SettingsForProjectorScene.this.heightIn(FvWidget.Unit.UNIT_FC);
            SettingsForProjectorScene.this.heightIn(FvWidget.Unit.UNIT_DP);

            mSettingsType = current;

            switch (mSettingsType) {
                case SETTINGS_ELEMENT_SPACER:
                    // The spacer is MARGIN_DEFAULT dp tall, converted to fc the same way as
                    // ITEM_HEIGHT_IN_DP.
                    float spacerHeightFc = Dimens.MARGIN_DEFAULT / sceneWidth;
                    setSize(new FvFcSize(1.0f, spacerHeightFc));
                    break;

                case SETTINGS_ELEMENT_PROJECTION_IMAGE:
                    FvImageLabel image = new FvImageLabel();
                    // In portrait (fc height greater than fc width) the image height is fixed at
                    // 0.5 fc; otherwise it is half the fc height. For example, screenHeightFc 0.6
                    // in landscape gives 0.3. The row and its image get the same size.
                    setGeometry(new FvFcPoint(0,0), new FvFcSize(1, screenHeightFc > screenWidthFc ? 0.5f : screenHeightFc * 0.5f), FvWidget.Anchor.CENTER);
                    image.setGeometry(new FvFcPoint(0,0), new FvFcSize(1, screenHeightFc > screenWidthFc ? 0.5f : screenHeightFc * 0.5f), FvWidget.Anchor.CENTER);
                    image.setImageFromResource(resources, R.drawable.description_projection);
                    addChild(image);
                    break;

                case SETTINGS_ELEMENT_PROJECTION_DESCRIPTION:
                    // The row adopts the shared label's current offset and size and takes it as a
                    // child, so its height follows the label's adjustHeight result.
                    setGeometry(mDescriptionText.getFcOffset(), mDescriptionText.getFcSize(), FvWidget.Anchor.CENTER);
                    addChild(mDescriptionText);
                    break;

                case SETTINGS_ELEMENT_LASER_POINTER:
                    mTitle.setText(SettingsForProjectorScene.this.getResources(), R.string.settings_laser_pointer);
                    // Each toggle row starts from its stored preference value.
                    mEnabled = sharedPreferences.getLaserPointerEnabled();
                    mSelection.showImmediately();
                    break;

                case SETTINGS_ELEMENT_SHOW_REMOVE_HANDWRITE_FAB:
                    mTitle.setText(SettingsForProjectorScene.this.getResources(), R.string.settings_show_remove_handwrite_fab);
                    mEnabled = sharedPreferences.getShowRemoveHandwriteFabEnabled();
                    mSelection.showImmediately();
                    break;

                case SETTINGS_ELEMENT_FORBID_LONG_PRESS_MENU:
                    mTitle.setText(SettingsForProjectorScene.this.getResources(), R.string.settings_forbid_long_press_menu);
                    mEnabled = sharedPreferences.getForbidLongPressMenuEnabled();
                    mSelection.showImmediately();
                    break;

                case SETTINGS_ELEMENT_FIXED_PEN_SELECTION_FAB:
                    mTitle.setText(SettingsForProjectorScene.this.getResources(), R.string.settings_fixed_pen_selection_fab);
                    mEnabled = sharedPreferences.getFixedPenSelectionFabEnabled();
                    mSelection.showImmediately();
                    break;

                case SETTINGS_ELEMENT_SHOW_PRINT_FAB:
                    mTitle.setText(SettingsForProjectorScene.this.getResources(), R.string.settings_show_print_fab);
                    mEnabled = sharedPreferences.getShowPrintFabEnabled();
                    mSelection.showImmediately();
                    break;

                default:
                    // Reached only by a SettingsType without a case above; all eight declared
                    // values have one.
                    mTitle.setText(mSettingsType.name());
                    break;
            }

            // 選択更新
            if (mEnabled) {
                // Non-toggle rows keep mEnabled true and also get this image, though their check
                // stays hidden.
                mSelection.setImageFromResource(resources, R.drawable.check_enabled);
            } else {
                mSelection.setImageFromResource(resources, R.drawable.check_disabled);
            }
        }

        public void setOnElementTapListener(OnElementTapListener onElementTapListener) {
            mOnElementTapListener = onElementTapListener;
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

        @Override
        public boolean onTap(FvWidget fvWidget, FvMotionEvent fvMotionEvent) {

            // ON/OFFを反転
            mEnabled = !mEnabled;

            // 選択更新
            if (mEnabled) {
                mSelection.setImageFromResource(SettingsForProjectorScene.this.getResources(), R.drawable.check_enabled);
            } else {
                mSelection.setImageFromResource(SettingsForProjectorScene.this.getResources(), R.drawable.check_disabled);
            }

            if (mOnElementTapListener != null) {
                mOnElementTapListener.onTap(mSettingsType, mEnabled);
            }

            // Always consumes the tap.
            return true;
        }
    }
}
