/*
 * Shows an initial-setup screen that offers two modes, online and stand-alone, each as an
 * illustration, a description and a button in one vertical linear layout. onResumeFirst builds the
 * widgets and then asks SubscriptionSync for the campaign list. onGeometryChanged sizes the texts
 * and buttons to the current width, then fits the layout to the scene. onTap tells the two buttons
 * apart: online opens the printer driver settings activity, and stand-alone saves the choice and
 * moves to the document list. Each path logs an analytics event whose boolean says whether
 * stand-alone was chosen.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;

import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvLinearLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.documentserver.SubscriptionSync;

/**
 * オンラインモード/スタンドアロンモードを選択するシーンクラスです。
 */
public class SelectStandAloneModeScene extends FvScene implements FvWidget.OnTapListener {

    /**
     * Starts as a newly built MainActivity, so it is never null before setupUi replaces it with
     * the hosting activity; onTap uses it as the Intent context and to start the activity.
     */
    private MainActivity mMainActivity = new MainActivity();
    /**
     * setupUi replaces this with the hosting activity's preferences; onTap writes the stand-alone
     * choice through it.
     */
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    // 画面に表示する部品類
    private final FvLinearLayout mLinearLayout = new FvLinearLayout();
    private final FvImageLabel mOnlineModeDescriptionImage = new FvImageLabel();
    private final FvTextLabel mOnlineModeDescriptionText = new FvTextLabel();
    private final FvButton mOnlineModeButton = new FvButton();
    /**
     * Empty widget used only as a fixed vertical gap between the online group and the stand-alone
     * group.
     */
    private final FvWidget mSpace1 = new FvWidget();
    private final FvImageLabel mStandAloneModeDescriptionImage = new FvImageLabel();
    private final FvTextLabel mStandAloneModeDescriptionText = new FvTextLabel();
    private final FvButton mStandAloneModeButton = new FvButton();


    public SelectStandAloneModeScene() {
        // 背景色を指定する
        setBackGroundColor(Color.BLACK);
    }

    @Override
    public void onResumeFirst() {
        // 部品類を設定する
        setupUi();

        // Runs after setupUi, so it gets the hosting activity when setupUi reached that point, and
        // the field's first value if setupUi returned before it.
        SubscriptionSync.getInstance(mMainActivity).requestCampaignList();
    }


    // 部品類を設定する
    private void setupUi() {
        // アクティビティを取得する
        Activity activity = getActivity();
        // With no activity, or one that is not a MainActivity, no widget is attached and no tap
        // listener is set, so the scene stays an empty black screen.
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MainActivity)) {
            return;
        }
        mMainActivity = (MainActivity) activity;
        mSharedPreferences = mMainActivity.getSharedPreferences();

        // リソースを取得する
        Resources resources = getResources();
        // This return comes after the activity and preferences are taken but before any widget is
        // attached.
        if( resources == null ) return;

        // 縦並びのリニアレイアウトを設定する
        mLinearLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
        mLinearLayout.setParent(this);     // this に貼り付ける

        mOnlineModeDescriptionImage.setImageFromResource(resources, R.drawable.description_online_mode);
        // リニアレイアウトを埋める
        mOnlineModeDescriptionImage.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        // リニアレイアウトの残りを分け合う
        mOnlineModeDescriptionImage.enableSharingRest(true);
        // Both images have weight 1.0 and share the rest, so the height left after texts, buttons
        // and spacer is split evenly, e.g. 300 dp left gives each image 150 dp.
        mOnlineModeDescriptionImage.setWeight(1.0f);
        mOnlineModeDescriptionImage.setParent(mLinearLayout);

        mOnlineModeDescriptionText.setText(getResources(), R.string.initial_settings_online_mode_description);
        mOnlineModeDescriptionText.setTextSize(Dimens.TEXT_SIZE_BODY1);
        mOnlineModeDescriptionText.setParent(mLinearLayout);

        mOnlineModeButton.setText(getResources(), R.string.initial_settings_online_mode_button);
        mOnlineModeButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        // Background and edge get the same color value, so no separate border shows.
        mOnlineModeButton.setBackGroundColor(-15720053);
        mOnlineModeButton.setEdgeColor(-15720053);
        // Both buttons use this scene as their listener, so onTap must compare the tapped widget
        // to each of them.
        mOnlineModeButton.setOnTapListener(this);
        mOnlineModeButton.setParent(mLinearLayout);

        // Width 0 and height MARGIN_DEFAULT_LARGE; this size is set only here and is not changed
        // on geometry changes.
        mSpace1.setGeometry(
                new FvDpPoint(0.0f, 0.0f),
                new FvDpSize(0.0f, Dimens.MARGIN_DEFAULT_LARGE),
                FvWidget.Anchor.CENTER);
        mSpace1.setParent(mLinearLayout);

        mStandAloneModeDescriptionImage.setImageFromResource(resources, R.drawable.description_stand_alone_mode);
        // リニアレイアウトを埋める
        mStandAloneModeDescriptionImage.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
        // リニアレイアウトの残りを分け合う
        mStandAloneModeDescriptionImage.enableSharingRest(true);
        mStandAloneModeDescriptionImage.setWeight(1.0f);
        mStandAloneModeDescriptionImage.setParent(mLinearLayout);

        mStandAloneModeDescriptionText.setText(getResources(), R.string.initial_settings_stand_alone_mode_description);
        mStandAloneModeDescriptionText.setTextSize(Dimens.TEXT_SIZE_BODY1);
        mStandAloneModeDescriptionText.setParent(mLinearLayout);

        mStandAloneModeButton.setText(getResources(), R.string.initial_settings_stand_alone_mode_button);
        mStandAloneModeButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
        mStandAloneModeButton.setBackGroundColor(-15720053);
        mStandAloneModeButton.setEdgeColor(-15720053);
        mStandAloneModeButton.setOnTapListener(this);
        mStandAloneModeButton.setParent(mLinearLayout);
    }


    @Override
    protected void onGeometryChanged() {
        // The children are sized from the scene's current dp width first, then the layout takes
        // the scene's full size.
        arrangeDescription();

        // リニアレイアウトの位置とサイズを設定する
        mLinearLayout.setGeometry(
            new FvFcPoint(0.0f, 0.0f),
            getFcSize(),
            FvWidget.Anchor.CENTER);
    }


    // 説明文とボタンのレイアウトを調整する
    // onGeometryChanged() から呼ばれる
    private void arrangeDescription()
    {
        // 描画する幅を取得する
        float width = widthIn(FvWidget.Unit.UNIT_DP);

        // Width is the scene width less four default margins, e.g. 360 dp with a 16 dp margin
        // gives 296 dp; the height of 0 is replaced when adjustHeight fits the wrapped text.
        mOnlineModeDescriptionText.setGeometry(
            new FvDpPoint(0.0f, 0.0f),
            new FvDpSize(
                width - Dimens.MARGIN_DEFAULT * 4,
                0.0f),
            FvWidget.Anchor.CENTER);
        // テキストラベルのマージンを設定する
        mOnlineModeDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        // テキストラベルを高さ調整する
        mOnlineModeDescriptionText.adjustHeight();

        // Buttons start at 40 dp high before adjustHeight, with a vertical margin of 1.5 default
        // margins.
        mOnlineModeButton.setGeometry(
                new FvDpPoint(0.0f, 0.0f),
                new FvDpSize(
                        width - Dimens.MARGIN_DEFAULT * 4,
                        40.0f),
                FvWidget.Anchor.CENTER);
        // ボタンのマージンを設定する
        mOnlineModeButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT * 1.5f);
        // ボタンを高さ調整する
        mOnlineModeButton.adjustHeight();

        // Same width rule as the online description, so both texts wrap at the same width.
        mStandAloneModeDescriptionText.setGeometry(
                new FvDpPoint(0.0f, 0.0f),
                new FvDpSize(
                        width - Dimens.MARGIN_DEFAULT * 4,
                        0.0f),
                FvWidget.Anchor.CENTER);
        // テキストラベルのマージンを設定する
        mStandAloneModeDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
        // テキストラベルを高さ調整する
        mStandAloneModeDescriptionText.adjustHeight();

        // Same size and margins as the online button, so the two buttons match.
        mStandAloneModeButton.setGeometry(
                new FvDpPoint(0.0f, 0.0f),
                new FvDpSize(
                        width - Dimens.MARGIN_DEFAULT * 4,
                        40.0f),
                FvWidget.Anchor.CENTER);
        // ボタンのマージンを設定する
        mStandAloneModeButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT * 1.5f);
        // ボタンを高さ調整する
        mStandAloneModeButton.adjustHeight();
    }


    // ボタンをタップした時の処理をする
    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent motionEvent) {

        // Matches by identity against the button fields, since both buttons share this listener.
        if (widget == mOnlineModeButton) {
            final Intent intent = new Intent(mMainActivity, PrinterDriverSettingsActivity.class);
            // FLAG_ACTIVITY_NO_HISTORY keeps the settings activity off the back stack once the
            // user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mMainActivity.startActivity(intent);

            // false here records that online mode was chosen.
            MyFirebaseAnalytics.logEvent(
                    MyFirebaseAnalytics.Event.ChooseStandAloneOnInitialSetup,
                    MyFirebaseAnalytics.StringParameterKey.Boolean,
                    MyFirebaseAnalytics.StringParameter.booleanParameterOf(false));
            MyFirebaseAnalytics.logEvent(
                    MyFirebaseAnalytics.Event.DirectlySignInWithoutDetail,
                    MyFirebaseAnalytics.StringParameterKey.Boolean,
                    MyFirebaseAnalytics.StringParameter.booleanParameterOf(false));

        } else if (widget == mStandAloneModeButton) {
            // The done flag is saved before the scene changes, so the choice is stored even though
            // this scene is cleared away next.
            mSharedPreferences.setSelectOnlineOfflineDone(true);
            // START_MODE_CLEAR with no arguments; the document list is the next scene.
            startScene(DocumentListScene.class, null, StartMode.START_MODE_CLEAR);

            MyFirebaseAnalytics.logEvent(
                    MyFirebaseAnalytics.Event.ChooseStandAloneOnInitialSetup,
                    MyFirebaseAnalytics.StringParameterKey.Boolean,
                    MyFirebaseAnalytics.StringParameter.booleanParameterOf(true));
        }
        // Returns true for every tap, including a widget that is neither button.
        return true;
    }
}
