/*
 * Builds a printing settings screen as a scrolling FvShelf whose rows come from a list adapter
 * holding SettingsType values. onResumeFirst takes the hosting MainActivity, its global variables
 * and its preferences, then calls setupUi, which prepares the description label, registers nine
 * rows in a fixed order and attaches the shelf. onGeometryChanged later resizes the label and the
 * shelf on the UI thread and has the adapter refresh its rows. A tap on a row flips its check
 * image and reports the row type and new state to the adapter. The adapter then stores the duplex
 * or colour flag in preferences, or starts an NFC or QR activity.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Layout;
import android.view.KeyEvent;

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
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.NfcActivity;
import com.epson.pocketdocument.activities.NfcReadTagActivity;
import com.epson.pocketdocument.activities.QRCodeActivity;
import com.epson.pocketdocument.activities.QRCodeReadActivity;
import com.epson.pocketdocument.constants.Dimens;

public class SettingsForPrintScene extends FvScene {
    // バンドルキー
    // (注) このシーンは、MainActivyで使われるため、先頭にパッケージ名をつける必要はない
    public final static String BUNDLE_KEY_SHOW_FABS = "showFabs";

    // システム設定アイテムクラス
    private enum SettingsType {
        /**
         * Declaration order here does not set the screen order; rows appear in the order
         * initAdapter adds them.
         */
        SETTINGS_ELEMENT_PRINT_IMAGE,
        SETTINGS_ELEMENT_PRINT_DESCRIPTION,
        SETTINGS_ELEMENT_SPACER,
        SETTINGS_ELEMENT_DUPLEX_PRINT,
        SETTINGS_ELEMENT_COLOR_PRINT,
        SETTINGS_ELEMENT_NFC,
        SETTINGS_ELEMENT_NFC_READ_TAG,
        SETTINGS_ELEMENT_QR,
        SETTINGS_ELEMENT_QR_READ
    }

    // 項目のタップリスナ
    public interface OnElementTapListener {
        /**
         * enabled is the row's state after the tap. It flips even for action rows such as NFC or
         * QR, where the adapter ignores it.
         */
        public void onTap(SettingsType type, boolean enabled);
    }

    // 設定項目ウィジェット
    private class SettingsElement extends FvLinearLayout implements FvWidget.OnTapListener {
        float ABOUT_HEIGHT_IN_DP = 112.0f;
        float ITEM_HEIGHT_IN_DP = 56.0F;    // 項目高さ
        private FvButton mTitle = new FvButton();                   // 項目名
        private FvImageButton mSelection = new FvImageButton();                 // チェックボタンの形をした画像ボタン
        private FvFrameLayout mLeftMargin = new FvFrameLayout();
        private FvFrameLayout mRightMargin = new FvFrameLayout();
        private OnElementTapListener mOnElementTapListener = null;  // ユーザサイドへのコールバック
        private SettingsType mSettingsType = SettingsType.SETTINGS_ELEMENT_PRINT_DESCRIPTION; // この項目のタイプ
        private boolean mEnabled = true;                           // 有効かどうか

        public SettingsElement(SettingsType type) {
            // Dp heights become FC values by dividing by the scene's dp width. For example, 56 dp
            // in a 360 dp wide scene gives about 0.156.
            float width = SettingsForPrintScene.this.widthIn(FvWidget.Unit.UNIT_DP);
            float height = ITEM_HEIGHT_IN_DP / width;

            // Provisional row size; the image, spacer and description cases replace it below.
            setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, height), FvWidget.Anchor.CENTER); // 仮のサイズ
            mLeftMargin.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(Dimens.MARGIN_DEFAULT, ITEM_HEIGHT_IN_DP), FvWidget.Anchor.CENTER);
            mLeftMargin.setParent(this);
            Resources res = SettingsForPrintScene.this.getResources();
            {
                mTitle.enableSharingRest(true);
                mTitle.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
                mTitle.setTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                mTitle.setTextSize(Dimens.TEXT_SIZE_BODY1);
                mTitle.setEdgeColor(0);

                // Tapping the title text goes through the same onTap as the check button, so it
                // also toggles the row.
                mTitle.setOnTapListener(this);
                mTitle.setParent(this);
            }
            mSelection.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(40, 40), FvWidget.Anchor.CENTER);
            mSelection.setGravity(FvGravity.CENTER);
            mSelection.setOnTapListener(this);
            // The check button starts hidden, and only the duplex and colour rows show it.
            mSelection.hideImmediately();
            mSelection.setParent(this);
            mRightMargin.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(Dimens.MARGIN_DEFAULT, ITEM_HEIGHT_IN_DP), FvWidget.Anchor.CENTER);
            mRightMargin.setParent(this);

            // Preferences come from mMainActivity, so rows should only be built after
            // onResumeFirst has replaced that field with the hosting activity.
            MySharedPreferences sharedPref = mMainActivity.getSharedPreferences();

            float widthFc = SettingsForPrintScene.this.widthIn(FvWidget.Unit.UNIT_FC);
            float heightFc = SettingsForPrintScene.this.heightIn(FvWidget.Unit.UNIT_FC);
            float heightDp = SettingsForPrintScene.this.heightIn(FvWidget.Unit.UNIT_DP);
            {
                mSettingsType = type;
                switch (mSettingsType) {
                    case SETTINGS_ELEMENT_PRINT_IMAGE: {
                        FvImageLabel image = new FvImageLabel();
                        // Portrait (heightFc > widthFc) uses a fixed 0.5; otherwise the image
                        // takes half the scene height. For example, a landscape heightFc of 0.6
                        // gives 0.3.
                        setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, heightFc > widthFc ? 0.5f : heightFc * 0.5f), FvWidget.Anchor.CENTER);
                        image.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, heightFc > widthFc ? 0.5f : heightFc * 0.5f), FvWidget.Anchor.CENTER);
                        image.setImageFromResource(res, R.drawable.description_nfc_print);
                        addChild(image);
                    }
                    break;
                    case SETTINGS_ELEMENT_SPACER:
                        // Spacer height is MARGIN_DEFAULT dp converted to FC by dividing by the
                        // scene's dp width.
                        float heightFc2 = Dimens.MARGIN_DEFAULT / width;
                        setSize(new FvFcSize(1.0f, heightFc2));
                        break;
                    case SETTINGS_ELEMENT_PRINT_DESCRIPTION: {
                        // Reuses the shared mDescriptionText label, adopting the offset and size
                        // that adjustHeight gave it in setupUi or onGeometryChanged.
                        setGeometry(mDescriptionText.getFcOffset(), mDescriptionText.getFcSize(), FvWidget.Anchor.CENTER);
                        addChild(mDescriptionText);
                    }
                    break;
                    case SETTINGS_ELEMENT_NFC: {
                        mTitle.setText(SettingsForPrintScene.this.getResources(), R.string.settings_nfc_write_tag);
                        // Without NFC support the title loses its tap listener and is greyed, so
                        // the row cannot start the NFC activity from its title.
                        if (!ManhattanApplication.getInstance().canNfcHandle()) {
                            mTitle.setOnTapListener(null);
                            mTitle.setTextColor(0xff333333);
                        }
                    }
                    break;
                    case SETTINGS_ELEMENT_NFC_READ_TAG: {
                        mTitle.setText(SettingsForPrintScene.this.getResources(), R.string.settings_nfc_read_tag);
                        if (!ManhattanApplication.getInstance().canNfcHandle()) {
                            mTitle.setOnTapListener(null);
                            mTitle.setTextColor(0xff333333);
                        }
                    }
                    break;
                    case SETTINGS_ELEMENT_QR: {
                        mTitle.setText(SettingsForPrintScene.this.getResources(), R.string.settings_qr_print);
                    }
                    break;
                    case SETTINGS_ELEMENT_QR_READ: {
                        mTitle.setText(SettingsForPrintScene.this.getResources(), R.string.settings_qr_read);
                    }
                    break;
                    case SETTINGS_ELEMENT_DUPLEX_PRINT:
                        mTitle.setText(SettingsForPrintScene.this.getResources(), R.string.settings_duplex);
                        // Toggle rows take their starting state from preferences and make the
                        // check button visible.
                        mEnabled = sharedPref.getDuplexPrintEnabled();
                        mSelection.showImmediately();
                        break;
                    case SETTINGS_ELEMENT_COLOR_PRINT:
                        mTitle.setText(SettingsForPrintScene.this.getResources(), R.string.settings_color_print);
                        mEnabled = sharedPref.getColorPrintEnabled();
                        mSelection.showImmediately();
                        break;
                    // Every current type has a case, so this only labels a type added later with
                    // its enum name.
                    default:
                        mTitle.setText(mSettingsType.name());
                        break;
                }
            }

            // The image is set for every row, including those whose button stays hidden;
            // non-toggle rows keep the default true.
            if (mEnabled)
                mSelection.setImageFromResource(res, R.drawable.check_enabled);
            else
                mSelection.setImageFromResource(res, R.drawable.check_disabled);
        }

        public void setOnElementTapListener(OnElementTapListener listener) {
            mOnElementTapListener = listener;
        }

        @Override
        public boolean onTap(FvWidget sender, FvMotionEvent me) {
            // The local state flips before the listener hears of it, so the listener always
            // receives the new value.
            mEnabled = !mEnabled;

            if (mEnabled) {
                mSelection.setImageFromResource(SettingsForPrintScene.this.getResources(), R.drawable.check_enabled);
            } else {
                mSelection.setImageFromResource(SettingsForPrintScene.this.getResources(), R.drawable.check_disabled);
            }
            if (mOnElementTapListener != null) {
                mOnElementTapListener.onTap(mSettingsType, mEnabled);
            }
            // Returning true consumes the tap.
            return true;
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }
    }

    /**
     * Default-constructed instances. onResumeFirst overwrites all three with the hosting
     * activity's own objects.
     */
    private MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    /**
     * Final and shared: the shelf shows the adapter's rows, and the single description label
     * becomes the child of the description row.
     */
    private final FvShelf mShelf = new FvShelf();
    private final FvTextLabel mDescriptionText = new FvTextLabel();
    private SettingsAdapter mAdapter = new SettingsAdapter();

    // FvListApapter 実装クラス
    private class SettingsAdapter extends FvListAdapter implements OnElementTapListener {
        @Override
        public FvWidget createWidget(Object info) {
            // ユニットがシステム設定アイテムなら作る
            if (info instanceof SettingsType) {
                SettingsElement itemLayout = new SettingsElement((SettingsType) info);
                itemLayout.setOnElementTapListener(this); // コールバック設定
                return itemLayout;
            }
            // システム設定アイテム以外に適当なウィジェットを渡しておく
            return new FvWidget();
        }

        @Override
        public void onTap(SettingsType type, boolean enabled) {
            // Preferences are fetched from the activity on each tap. Rows with no case here
            // (image, spacer, description) do nothing when tapped.
            MySharedPreferences sharedPref = mMainActivity.getSharedPreferences();
            switch (type) {
                case SETTINGS_ELEMENT_DUPLEX_PRINT:
                    sharedPref.setDuplexPrintEnabled(enabled);
                    break;
                case SETTINGS_ELEMENT_COLOR_PRINT:
                    sharedPref.setColorPrintEnabled(enabled);
                    break;
                case SETTINGS_ELEMENT_NFC: {
                    // Each action row starts its activity with request code 0 through the hosting
                    // MainActivity.
                    Intent intent = new Intent(mMainActivity, NfcActivity.class);
                    mMainActivity.startActivityForResult(intent, 0);
                }
                break;
                case SETTINGS_ELEMENT_NFC_READ_TAG: {
                    Intent intent = new Intent(mMainActivity, NfcReadTagActivity.class);
                    mMainActivity.startActivityForResult(intent, 0);
                }
                break;
                case SETTINGS_ELEMENT_QR: {
                    Intent intent = new Intent(mMainActivity, QRCodeActivity.class);
                    mMainActivity.startActivityForResult(intent, 0);
                }
                break;
                case SETTINGS_ELEMENT_QR_READ: {
                    Intent intent = new Intent(mMainActivity, QRCodeReadActivity.class);
                    mMainActivity.startActivityForResult(intent, 0);
                }
                break;
            }
        }
    }

    public SettingsForPrintScene() {
        super();
        // Opaque black scene background.
        setBackGroundColor(0xff000000);
    }

    @Override
    public void onResumeFirst() {
        // Without a hosting MainActivity the scene returns before setupUi, so no rows are ever
        // built.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MainActivity)) {
            return;
        }
        mMainActivity = (MainActivity) activity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();
        // setupUi runs only after the activity fields are set, because the rows it creates read
        // preferences through mMainActivity.
        setupUi();
    }

    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);
        // The tab FABs are hidden on every resume, not just the first.
        mMainActivity.getFloatingWidget().hideTabFabsImmediately();
    }

    @Override
    public void onPause(boolean byActivity) {
        super.onPause(byActivity);
    }

    private void setupUi() {
        Resources res = getResources();
        // With no resources the method returns before any widget is set up.
        if (res == null)
            return;

        mDescriptionText.setText(res, R.string.settings_print_description);
        mDescriptionText.setTextSize(Dimens.TEXT_SIZE_BODY1);
        mDescriptionText.setTextGravity(FvGravity.TOP_LEFT);
        mDescriptionText.setParent(this);
        // Full-size placeholder geometry with margins gives adjustHeight a width to work from when
        // it recomputes the label height.
        mDescriptionText.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, 1.0f), FvWidget.Anchor.CENTER); // 仮のサイズ
        mDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);

        // 高さを調整する
        mDescriptionText.adjustHeight();

        // FvAdapterをセットして各ユニットを登録
        initAdapter();

        // The adapter must already be filled by initAdapter when it is set on the shelf.
        mShelf.setAdapter(mAdapter); // シェルフ

        // スケーリング効果を無効にする
        mShelf.setScaleEnabled(false);
        // Parenting the shelf to the scene comes last, once its adapter and scaling are set.
        mShelf.setParent(this);
    }

    // 各ユニットをアダプタに登録
    private void initAdapter() {
        // Each add appends at the current count, so this call order is the on-screen order.
        // Running initAdapter twice would duplicate every row; setupUi, called only from
        // onResumeFirst, calls it once.
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PRINT_IMAGE);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_SPACER);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PRINT_DESCRIPTION);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_DUPLEX_PRINT);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_COLOR_PRINT);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_NFC);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_NFC_READ_TAG);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_QR);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_QR_READ);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When Back is released, the tab FAB focus moves to the previous scene's class, unless
        // there is none or it is a DocumentViewScene.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                FvScene lastScene = mMainActivity.getFvSurfaceView().getLastScene();
                if (lastScene != null) {
                    if (!(lastScene instanceof DocumentViewScene)) {
                        mMainActivity.getFloatingWidget().updateTabFabFocus(lastScene.getClass());
                    }
                }
            }
        }

        // The event is always passed on, so the usual back handling still runs after the focus
        // update.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();

        // The new scene size is read here, before the work is posted, and the Runnable uses these
        // captured values.
        final float sceneWidth = widthIn(FvWidget.Unit.UNIT_DP);
        final float sceneHeight = heightIn(FvWidget.Unit.UNIT_DP);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label is laid out again for the new width so its adjusted height fits before
                // the rows refresh.
                mDescriptionText.setParent(SettingsForPrintScene.this);
                mDescriptionText.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, 1.0f), FvWidget.Anchor.CENTER); // 仮のサイズ
                mDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);

                // 高さを調整する
                mDescriptionText.adjustHeight();
                // The shelf is sized to fill the whole scene in dp.
                mShelf.setGeometry(new FvDpPoint(0.0f, 0.0f), new FvDpSize(sceneWidth, sceneHeight), FvWidget.Anchor.CENTER);
                // Refreshing the adapter lets the rows pick up the new scene size and the relaid
                // description label.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void finish() {
        // The fade-out and easing must be set before super.finish so the closing transition uses
        // them.
        setTransitionAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
        setTransitionAnimationType(FvWidget.TransitionAnimationType.FADE_OUT);
        super.finish();
    }
}
