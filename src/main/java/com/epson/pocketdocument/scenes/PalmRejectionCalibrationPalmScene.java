/*
 * Measures the touch size of a palm and combines it with the finger value from the previous scene
 * to set palm rejection. Ten lifts in the white frame are recorded as in the finger scene; after
 * the tenth, a background thread waits one second and then runs finishCalibration on the UI
 * thread. finishCalibration sorts the samples, takes the fourth smallest as the palm value, saves
 * whether rejection is on and its threshold, and shows a result dialog whose OK or dismissal
 * leaves the scene. The button in the frame skips measuring, turns rejection off and shows its own
 * dialog. Unlike the finger scene, onResume keeps the samples and the count.
 */
package com.epson.pocketdocument.scenes;

import static com.epson.pocketdocument.constants.Dimens.MARGIN_DEFAULT;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_BODY1;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_BODY2;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_BUTTON;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_TITLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 手の平での誤入力回避設定画面。
 * 10回計測して、小さい方から4番目の値を手の平の値とする。
 * 指の値/手の平の値が0.9未満なら誤入力防止を有効にし、閾値は指の値と手の平の値の平均とする。
 * mNoResponseButtonを押すと誤入力防止を無効にする。
 */

public class PalmRejectionCalibrationPalmScene extends FvScene implements FvWidget.OnUpListener, FvWidget.OnTapListener {
    private static final boolean PRINT_DATA_FOR_DEBUG = false;

    /**
     * Placeholders until onResumeFirst swaps in the activity and its own global variables and
     * preferences; with a host that is not a MainActivity they stay as created.
     */
    private MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    // データを保存する
    private int mRemainCount = 10;
    /**
     * Holds the ten palm samples once counting ends; finishCalibration reads index 3, so it needs
     * at least four.
     */
    private ArrayList<Float> mSizeList = new ArrayList<>();
    /**
     * Key under which the finger scene passes its value; finishCalibration reads it with a default
     * of 0.0.
     */
    public static String BUNDLE_KEY_MAX_FINGER = "max_finger";

    // 画面の状態
    private AlertDialog mShouldBeDismissedAlertDialogOnResume = null;

    // UI
    private final FvTextLabel mTitle = new FvTextLabel();
    private final FvTextLabel mDescription = new FvTextLabel();
    private final FvTextLabel mRemain = new FvTextLabel();
    private final FvFrameLayout mFrameLayout = new FvFrameLayout();
    private final FvTextLabel mRawData = new FvTextLabel();
    /**
     * Placed inside the frame; tapping it ends the calibration with rejection off and needs no
     * samples.
     */
    private final FvButton mNoResponseButton = new FvButton();

    // sceneの始まり方や終わり方
    private Thread mSceneTransitionThread = new Thread();
    // set when a pause cut the wait after the tenth tap, so onResume finishes the calibration
    private volatile boolean mFinishCalibrationOnResume = false;
    // intent
    public static final String BUNDLE_KEY_PALM_REJECTION_CALIBRATION_FOR_INITIAL_SETTINGS = "bundle_key_palm_rejection_calibration_for_initial_settings";

    public PalmRejectionCalibrationPalmScene() {
        setBackGroundColor(Color.BLACK);
    }

    /**
     * Binds the activity and its shared state before setupUi, since the remaining-count text and
     * the saved settings go through them.
     */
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
        mSharedPreferences = mMainActivity.getSharedPreferences();

        setupUi();
    }

    /**
     * Completes a calibration whose wait was cut short by a pause; the flag is cleared first, so a
     * later resume does not run it again. The count and samples are not reset here, so once ten
     * are taken further lifts stay ignored.
     */
    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);
        if (mFinishCalibrationOnResume) {
            mFinishCalibrationOnResume = false;
            finishCalibration();
        }
    }

    @Override
    public void onPause(boolean byActivity) {
        // Interrupting during the one-second sleep stops finishCalibration from being posted until
        // onResume. After the sleep it runs anyway.
        mSceneTransitionThread.interrupt();
        super.onPause(byActivity);
    }

    /**
     * Called once from onResumeFirst; the frame receives the lifts and the button receives taps,
     * both handled by this scene.
     */
    private void setupUi() {
        Resources resources = getResources();
        if (resources == null) {
            return;
        }

        mTitle.setText(resources, R.string.palm_rejection_title);
        mTitle.setTextSize(TEXT_SIZE_TITLE);
        mTitle.setParent(this);

        mDescription.setText(resources, R.string.palm_rejection_palm_description);
        mDescription.setTextSize(TEXT_SIZE_BODY1);
        mDescription.setParent(this);

        mRemain.setText(mMainActivity.getString(R.string.palm_rejection_remain) + mRemainCount);
        mRemain.setTextSize(TEXT_SIZE_TITLE);
        mRemain.setParent(this);

        mFrameLayout.setBackGroundColor(Color.WHITE);
        mFrameLayout.setParent(this);
        mFrameLayout.setOnUpListener(this);

        mRawData.setTextSize(TEXT_SIZE_BODY2);
        mRawData.setTextColor(0xff10218b);
        mRawData.setParent(mFrameLayout);
        mRawData.setTextGravity(FvGravity.TOP_LEFT);

        mNoResponseButton.setText(getResources(), R.string.palm_rejection_no_response);
        mNoResponseButton.setTextSize(TEXT_SIZE_BUTTON);
        mNoResponseButton.setBackGroundColor(0xff10218b);
        mNoResponseButton.setEdgeColor(0xff10218b);
        mNoResponseButton.setMargin(MARGIN_DEFAULT, MARGIN_DEFAULT * 1.5f);
        mNoResponseButton.setOnTapListener(this);
        mNoResponseButton.setParent(mFrameLayout);
    }

    @Override
    protected void onGeometryChanged() { // Widgetの座標・大きさの変更が来る
        super.onGeometryChanged();

        float width = widthIn(FvWidget.Unit.UNIT_DP);
        float height = heightIn(FvWidget.Unit.UNIT_DP);

        float titlePosY = MARGIN_DEFAULT;
        mTitle.setGeometry(new FvDpPoint(MARGIN_DEFAULT, titlePosY), new FvDpSize(0.0f, 0.0f), FvWidget.Anchor.TOP_LEFT);
        mTitle.adjustSize();

        float descriptionPosY = titlePosY + (mTitle.heightIn(FvWidget.Unit.UNIT_DP) + MARGIN_DEFAULT);
        mDescription.setGeometry(new FvDpPoint(MARGIN_DEFAULT, descriptionPosY), new FvDpSize(width - MARGIN_DEFAULT * 2.0f, 0.0f), FvWidget.Anchor.TOP);
        mDescription.adjustHeight();

        float remainPosY = descriptionPosY + (mDescription.heightIn(FvWidget.Unit.UNIT_DP) + MARGIN_DEFAULT * 2.0f);
        mRemain.setGeometry(new FvDpPoint(MARGIN_DEFAULT, remainPosY), new FvDpSize(0.0f, 0.0f), FvWidget.Anchor.TOP_RIGHT);
        mRemain.adjustSize();

        float framePosY = remainPosY + (mRemain.heightIn(FvWidget.Unit.UNIT_DP) + MARGIN_DEFAULT);
        mFrameLayout.setGeometry(new FvDpPoint(0.0f, framePosY), new FvDpSize(width - MARGIN_DEFAULT * 2.0f, height - framePosY - MARGIN_DEFAULT), FvWidget.Anchor.TOP);

        float titleSize = TEXT_SIZE_BODY2;

        mRawData.setGeometry(new FvDpPoint(0.0f + MARGIN_DEFAULT, 0.0f + MARGIN_DEFAULT), new FvDpSize(titleSize * 12.0f, titleSize * 12.0f), FvWidget.Anchor.TOP_LEFT);

        // The button is sized to its text first, so its own size can be passed when it is pinned
        // to the frame's top right, one margin in.
        mNoResponseButton.adjustSize();

        mNoResponseButton.setGeometry(new FvDpPoint(MARGIN_DEFAULT, MARGIN_DEFAULT), mNoResponseButton.getDpSize(), FvWidget.Anchor.TOP_RIGHT);
    }

    /**
     * Runs on the UI thread after the wait, or from onResume. A missing finger value reads as 0.0,
     * which gives a ratio of 0 and so turns rejection on for any positive palm value.
     */
    private void finishCalibration(){
        float fingerValue = getBundle().getFloat(BUNDLE_KEY_MAX_FINGER, 0.0f);

        // 手の平の値
        Collections.sort(mSizeList);
        // Fourth smallest of the ten palm samples after the ascending sort.
        float palmValue = mSizeList.get(3);

        // Rejection is on only when the finger is clearly smaller than the palm: finger 0.16 and
        // palm 0.20 give 0.8, so it is on; palm 0.17 gives about 0.94, so it is off. A zero palm
        // value yields Infinity or NaN, and both compare false, leaving it off.
        boolean palmRejectionEnabled = fingerValue / palmValue  < 0.9f ? true:false;
        // Midpoint of the two values, saved even when rejection ends up off: 0.16 and 0.20 give
        // 0.18.
        float palmRejectionThreshold = (fingerValue + palmValue) / 2;

        // Both settings are written before the dialog appears, so they persist however the dialog
        // is closed.
        mSharedPreferences.setPalmRejectionEnabled(palmRejectionEnabled);
        mSharedPreferences.setPalmRejectionThreshold(palmRejectionThreshold);

        // show dialog
        int messageId;
        if (palmRejectionEnabled) {
            messageId = R.string.palm_rejection_successful;
        } else {
            messageId = R.string.palm_rejection_fail;
        }
        // The OK handler and the dismiss listener carry the same scene change, so a change to one
        // must be repeated in the other. OK drops the dismiss listener, so the change runs once.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog) dialog).setOnDismissListener(null);
                        setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                        setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                        setStartSceneAnimationDestination(new FvFcPoint(-0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);

                        Bundle bundle;
                        bundle = getBundle();
                        // Initial-setup runs mark stylus detection as done and move on to the mode
                        // selection scene; otherwise the scene stack rewinds to the last settings
                        // scene.
                        if (bundle != null && bundle.getBoolean(BUNDLE_KEY_PALM_REJECTION_CALIBRATION_FOR_INITIAL_SETTINGS)) {
                            mSharedPreferences.setStylusDetectionDone(true);
                            startScene(SelectStandAloneModeScene.class, null, StartMode.START_MODE_REPLACE);
                        } else {
                            startScene(SettingsScene.class, null, StartMode.START_MODE_REWIND_TO_LAST);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                        setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                        setStartSceneAnimationDestination(new FvFcPoint(-0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);

                        Bundle bundle;
                        bundle = getBundle();
                        if (bundle != null && bundle.getBoolean(BUNDLE_KEY_PALM_REJECTION_CALIBRATION_FOR_INITIAL_SETTINGS)) {
                            mSharedPreferences.setStylusDetectionDone(true);
                            startScene(SelectStandAloneModeScene.class, null, StartMode.START_MODE_REPLACE);
                        } else {
                            startScene(SettingsScene.class, null, StartMode.START_MODE_REWIND_TO_LAST);
                        }
                    }
                })
                .create();
        alertDialog.show();
        // Keeps a reference to the dialog just shown; each new dialog overwrites it.
        mShouldBeDismissedAlertDialogOnResume = alertDialog;
    }

    /**
     * Records one palm sample per lift in the frame. The guard keeps the list at ten and starts
     * the waiting thread only once, since this scene never resets the count.
     */
    @Override
    public boolean onUp(FvWidget target, FvMotionEvent event) {
        if (mRemainCount <= 0) {
            return true;
        }

        float size = event.getRawCurrentEvent().getSize();
        mSizeList.add(size);

        mRemainCount -= 1;
        mRemain.setText(mMainActivity.getString(R.string.palm_rejection_remain) + mRemainCount);

        // Redraws so the new count is visible before the one-second wait.
        requestRender();

        if (mRemainCount <= 0) {
            Runnable analysisThreadPage = new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException aException) {
                        aException.printStackTrace();
                        // The result is deferred rather than dropped, because this scene cannot
                        // retake the samples once the count is zero.
                        mFinishCalibrationOnResume = true;
                        return; // finish this thread calling run().
                    }
                    // finishCalibration touches the list, the preferences and dialogs, so it is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            finishCalibration();
                        }
                    });
                }
            };
            mSceneTransitionThread = new Thread(analysisThreadPage);
            mSceneTransitionThread.start();
        }
        return true;
    }



    /**
     * Handles only the no-response button. Rejection is switched off before the dialog shows, and
     * the threshold is left as it was. This dialog has no dismiss listener, so closing it other
     * than by OK keeps the user on this scene, where measuring can go on if taps remain.
     */
    @Override
    public boolean onTap(FvWidget target, FvMotionEvent event) {
        if (target == mNoResponseButton) { // 誤入力防止を行わない

            // show dialog
            mSharedPreferences.setPalmRejectionEnabled(false);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                    .setMessage(R.string.palm_rejection_no_need)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                            setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                            setStartSceneAnimationDestination(new FvFcPoint(-0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);

                            Bundle bundle;
                            bundle = getBundle();
                            if (bundle != null && bundle.getBoolean(BUNDLE_KEY_PALM_REJECTION_CALIBRATION_FOR_INITIAL_SETTINGS)) {
                                mSharedPreferences.setStylusDetectionDone(true);
                                startScene(SelectStandAloneModeScene.class, null, StartMode.START_MODE_REPLACE);
                            } else {
                                startScene(SettingsScene.class, null, StartMode.START_MODE_REWIND_TO_LAST);
                            }
                        }
                    })
                    .create();
            alertDialog.show();
            mShouldBeDismissedAlertDialogOnResume = alertDialog;
        }

        return true;
    }
}
