/*
 * Measures the touch size of a finger for palm rejection. The white frame counts ten touch lifts,
 * records the raw touch size of each, and shows how many are left. After the tenth lift a
 * background thread waits one second. Then, on the UI thread, it sorts the sizes and replaces this
 * scene with the palm scene, passing the seventh smallest size and the incoming initial-settings
 * flag in a new bundle. onResumeFirst binds the activity and builds the widgets once, while each
 * onResume resets the count and the samples, so a scene that is left and resumed starts over.
 */
package com.epson.pocketdocument.scenes;

import static com.epson.pocketdocument.constants.Dimens.MARGIN_DEFAULT;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_BODY1;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_BODY2;
import static com.epson.pocketdocument.constants.Dimens.TEXT_SIZE_TITLE;

import android.app.Activity;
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
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 指での誤入力回避設定画面。
 * 画面内を10回タップして指の大きさを計測し、手の平の計測画面に遷移する。
 */

public class PalmRejectionCalibrationFingerScene extends FvScene implements FvWidget.OnUpListener {
    private static final boolean PRINT_DATA_FOR_DEBUG = false;

    /**
     * Replaced by the hosting activity in onResumeFirst when that activity is a MainActivity; the
     * remaining-count text is built from its string resources.
     */
    private MainActivity mMainActivity = new MainActivity();

    // データを保存する
    private int mRemainCount = 10;
    /**
     * Raw touch sizes, one per counted lift; after the tenth lift it holds exactly ten entries,
     * which the seventh-value pick at index 6 relies on.
     */
    private ArrayList<Float> mSizeList = new ArrayList<>();

    // UI
    private final FvTextLabel mTitle = new FvTextLabel();
    private final FvTextLabel mDescription = new FvTextLabel();
    private final FvTextLabel mRemain = new FvTextLabel();
    private final FvFrameLayout mFrameLayout = new FvFrameLayout();
    private final FvTextLabel mRawData = new FvTextLabel();

    // sceneの始まり方や終わり方
    private Thread mSceneTransitionThread = new Thread();

    // intent
    public static final String BUNDLE_KEY_PALM_REJECTION_CALIBRATION_FOR_INITIAL_SETTINGS = "bundle_key_palm_rejection_calibration_for_initial_settings";

    public PalmRejectionCalibrationFingerScene() {
        setBackGroundColor(Color.BLACK);
    }

    /**
     * Returns without building the UI when there is no activity or it is not a MainActivity, so
     * the widgets then stay unparented.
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

        setupUi();
    }

    /**
     * Each resume restarts the measurement: the count goes back to 10 and earlier samples are
     * dropped, so a run cut off by a pause must be tapped again in full.
     */
    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);

        mRemainCount = 10;
        mSizeList.clear();
        mRemain.setText(mMainActivity.getString(R.string.palm_rejection_remain) + mRemainCount);
        mRemain.adjustSize();

        mRawData.setText("");
    }

    @Override
    public void onPause(boolean byActivity) {
        // Interrupting the thread during its one-second sleep makes it return without posting the
        // scene change; with the reset in onResume, the user then repeats all ten taps.
        mSceneTransitionThread.interrupt();
        super.onPause(byActivity);
    }

    /**
     * Called once from onResumeFirst and returns early if resources are unavailable; the frame is
     * the touch target, so only lifts inside it reach onUp.
     */
    private void setupUi() {
        Resources resources = getResources();
        if (resources == null) {
            return;
        }

        mTitle.setText(resources, R.string.palm_rejection_title);
        mTitle.setTextSize(TEXT_SIZE_TITLE);
        mTitle.setParent(this);

        mDescription.setText(resources, R.string.palm_rejection_finger_description);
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
    }

    /**
     * Stacks the widgets top to bottom in dp: each y is the previous widget's y plus its measured
     * height plus one margin (two above the count), so each label is sized before its height is
     * read, and the frame fills the rest down to one bottom margin.
     */
    @Override
    protected void onGeometryChanged() {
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

        // The readout box is a square of twelve times the body-2 text size, offset one margin into
        // the frame.
        mRawData.setGeometry(new FvDpPoint(0.0f + MARGIN_DEFAULT, 0.0f + MARGIN_DEFAULT), new FvDpSize(titleSize * 12.0f, titleSize * 12.0f), FvWidget.Anchor.TOP_LEFT);
    }

    /**
     * Counts one sample per lift in the frame; once the count reaches zero further lifts are
     * swallowed, so the waiting thread starts at most once per resume.
     */
    @Override
    public boolean onUp(FvWidget target, FvMotionEvent event) {
        if (mRemainCount <= 0) {
            return true;
        }

        event.getRawCurrentEvent().getPointerCount();
        // Only the touch size of the lifting event is kept; MotionEvent.getSize gives a normalized
        // approximation of the touched area.
        float size = event.getRawCurrentEvent().getSize();
        event.getRawCurrentEvent().getPressure();

        mSizeList.add(size);

        mRemainCount -= 1;
        mRemain.setText(mMainActivity.getString(R.string.palm_rejection_remain) + mRemainCount);

        // Redraws so the new count is visible before the one-second wait begins.
        requestRender();

        if (mRemainCount <= 0) {
            Runnable analysisThreadPage = new Runnable() {
                public void run() {
                    try {
                        // The pause lets the user see the count reach zero before the scene
                        // changes.
                        Thread.sleep(1000);
                    } catch (InterruptedException aException) {
                        aException.printStackTrace();
                        return; // finish this thread calling run().
                    }
                    // Sorting and the scene change run on the UI thread, the same thread on which
                    // onUp writes the list.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Sorted ascending, index 6 is the seventh smallest of ten: for sizes
                            // 0.10 to 0.19 in steps of 0.01 it passes 0.16.
                            Collections.sort(mSizeList);
                            // 7つ目の値を渡す
                            Bundle bundle = new Bundle();
                            bundle.putFloat(PalmRejectionCalibrationPalmScene.BUNDLE_KEY_MAX_FINGER, mSizeList.get(6));

                            // intentを流すためにここで処理
                            Bundle oldBundle = getBundle();
                            // Carries the initial-settings flag on to the palm scene, which reads
                            // it under the same key string; without an incoming bundle the flag is
                            // absent and reads as false there.
                            if (oldBundle != null) {
                                bundle.putBoolean(BUNDLE_KEY_PALM_REJECTION_CALIBRATION_FOR_INITIAL_SETTINGS, oldBundle.getBoolean(BUNDLE_KEY_PALM_REJECTION_CALIBRATION_FOR_INITIAL_SETTINGS));
                            }

                            setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                            setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                            setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);
                            startScene(PalmRejectionCalibrationPalmScene.class, bundle, StartMode.START_MODE_REPLACE);
                        }
                    });
                }
            };
            mSceneTransitionThread = new Thread(analysisThreadPage);
            mSceneTransitionThread.start();
        }
        return true;
    }
}
