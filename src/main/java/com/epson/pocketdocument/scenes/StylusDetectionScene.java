/*
 * Runs an initial-settings screen that asks whether a stylus is in use: the user writes in a white
 * area, and the first stylus touch there unlocks the stylus-mode button, while the other button
 * picks non-stylus use at any time. setupUi builds the widget tree once, onGeometryChanged places
 * it by orientation, and the writing area's geometry listener rebuilds a pixel-sized canvas that
 * reports stylus touches back to this scene. onTap stores the choice in shared preferences and
 * starts the next scene. Every resume first clears the detection-done flag.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;

import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;

/**
 * Serves as tap listener for both buttons and as stylus-down listener for each canvas created in
 * the geometry listener.
 */
public class StylusDetectionScene extends FvScene
  implements FvWidget.OnTapListener, FvWidget.OnStylusDownListener
{
  /**
   * Both fields are non-null from construction; setupUi swaps them for the hosting activity and
   * its preferences only when that activity is a MainActivity.
   */
  private MainActivity mMainActivity = new MainActivity();
  private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

  private final FvFrameLayout mFrameLayout = new FvFrameLayout();
  private final FvImageLabel mStylusModeDescriptionImage = new FvImageLabel();
  private final FvTextLabel mStylusModeDescriptionText = new FvTextLabel();
  private final FvWidget mHandWriteBase = new FvWidget();
  /**
   * Starts as a small canvas so the geometry listener always has one to detach; it is replaced
   * once the writing area gets a positive pixel size.
   */
  private FvHandWriteCanvas mHandWriteCanvas = new FvHandWriteCanvas(10, 10);
  private final FvButton mChooseStylusModeButton = new FvButton();
  private final FvButton mChoosesNonStylusModeButton = new FvButton();
  /**
   * Set to true by the first stylus touch and only ever set to true in this class; it gates the
   * stylus-mode button in onTap.
   */
  private boolean mStylusDowned = false;

  public StylusDetectionScene()
  {
    // バックグラウンドカラー黒
    setBackGroundColor(Color.BLACK);
  }

  /**
   * Builds the widgets a single time; later resumes go through onResume only.
   */
  @Override
  public void onResumeFirst()
  {
    // ui setup
    setupUi();
  }

  @Override
  public void onResume(final boolean byActivity)
  {
    // The base class runs first, then the flag is cleared, so a return to this scene needs a fresh
    // choice.
    super.onResume(byActivity);

    // Stylusモード設定未設定状態に戻す
    mSharedPreferences.setStylusDetectionDone(false);
  }

  /**
   * Each early return leaves the scene with no child widgets. The preference swap happens before
   * the resources check, so a null Resources still leaves the activity's preferences in place.
   */
  private void setupUi()
  {
    // get activity
    Activity activity = this.getActivity();
    if (activity == null) {
      return;
    }

    if (!(activity instanceof MainActivity)) {
      return;
    }
    mMainActivity = (MainActivity)activity;
    mSharedPreferences = mMainActivity.getSharedPreferences();

    // get resources
    Resources resources = this.getResources();
    if(resources == null){
      return;
    }

    // setup FrameLayout
    mFrameLayout.setParent(this);

    // setup StylusModeDescriptionImage
    mStylusModeDescriptionImage.setImageFromResource(resources, R.drawable.description_stylus);
    mStylusModeDescriptionImage.setParent(mFrameLayout);

    // setup StylusModeDescriptionText
    mStylusModeDescriptionText.setText(getResources(), R.string.initial_settings_stylus_mode_description);
    mStylusModeDescriptionText.setTextSize(Dimens.TEXT_SIZE_BODY1);
    mStylusModeDescriptionText.setParent(mFrameLayout);

    // setup HandWriteBase (to detect stylus)
    mHandWriteBase.setBackGroundColor(Color.WHITE);
    mHandWriteBase.enableSharingRest(true);
    mHandWriteBase.setParent(mFrameLayout);
    // Ties the canvas size to this widget: every layout pass that resizes the writing area
    // rebuilds the canvas.
    mHandWriteBase.setOnGeometryChangedListener(mOnHandWriteBaseGeometryChangedListener);

    // setup SetStylusModeButton (grey until a stylus is detected)
    mChooseStylusModeButton.setText(getResources(), R.string.initial_settings_stylus_mode_button);
    mChooseStylusModeButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
    // Grey marks the button as inactive; onStylusDown recolors it to the same blue used by the
    // non-stylus button.
    mChooseStylusModeButton.setBackGroundColor(0xFF777777);
    mChooseStylusModeButton.setEdgeColor(0xFF777777);
    mChooseStylusModeButton.setOnTapListener(this);
    mChooseStylusModeButton.setParent(mFrameLayout);

    // setup ChoosesNonStylusModeButton
    mChoosesNonStylusModeButton.setText(getResources(), R.string.initial_settings_non_stylus_mode_button);
    mChoosesNonStylusModeButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
    mChoosesNonStylusModeButton.setBackGroundColor(0xFF10218B);
    mChoosesNonStylusModeButton.setEdgeColor(0xFF10218B);
    mChoosesNonStylusModeButton.setOnTapListener(this);
    mChoosesNonStylusModeButton.setParent(mFrameLayout);
  }

  @Override
  protected void onGeometryChanged()
  {
    FvFcSize fcSize = this.getFcSize();
    // A scene with no size yet, both dimensions zero, is skipped so no widget is placed from a
    // zero size.
    if ((fcSize.height() == 0.0f) && (fcSize.width() == 0.0f)) {
      return;
    }

    // The frame fills the scene, so the arrange methods can place children using the scene's own
    // dp size.
    mFrameLayout.setGeometry(new FvFcPoint(0.0f, 0.0f), getFcSize(), FvWidget.Anchor.CENTER);

    // Heights of at least 1.0 in Fc units get the stacked portrait layout; anything smaller gets
    // the two-column landscape layout.
    if (fcSize.height() >= 1.0f) {
      arrangePortrait();
    }
    else {
      arrangeLandscape();
    }
  }

  /**
   * Stacks image, text, writing area and two buttons top to bottom. The order matters: the buttons
   * must be placed before the writing area, whose height is measured from the stylus button's top.
   * Example with a 400x800 dp scene and a margin of 16: the image goes at (16,16) with size
   * 368x200, and the text starts at y=200.
   */
  private void arrangePortrait()
  {
    FvDpSize dpSize = getDpSize();

    // StylusModeDescriptionImage
    mStylusModeDescriptionImage.setGeometry( new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT),
                                             new FvDpSize(dpSize.width() - 2.0f * Dimens.MARGIN_DEFAULT,
                                                          dpSize.height() / 4.0f),
                                             FvWidget.Anchor.TOP_LEFT);

    // StylusModeDescriptionText
    mStylusModeDescriptionText.setGeometry(new FvDpPoint( Dimens.MARGIN_DEFAULT,
                                                          dpSize.height() / 4.0f),
                                           new FvDpSize( dpSize.width() - 2.0f * Dimens.MARGIN_DEFAULT,
                                                         0.0f /* auto adjust*/),
                                           FvWidget.Anchor.TOP_LEFT);
    mStylusModeDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
    mStylusModeDescriptionText.adjustHeight();

    // ChoosesNonStylusModeButton
    float button_height = 100.0f    /*仮の値*/;
    mChoosesNonStylusModeButton.setGeometry(new FvDpPoint( Dimens.MARGIN_DEFAULT,
                                                           dpSize.height() - button_height),
                                            new FvDpSize( dpSize.width() - 2.0f * Dimens.MARGIN_DEFAULT,
                                                          0.0f /* auto adjust*/),
                                            FvWidget.Anchor.TOP_LEFT);
    mChoosesNonStylusModeButton.setMargin(Dimens.MARGIN_DEFAULT, 1.5f * Dimens.MARGIN_DEFAULT);
    mChoosesNonStylusModeButton.adjustHeight();

    // [暫定]
    FvDpSize button_size = mChoosesNonStylusModeButton.getDpSize();
    button_height = button_size.height();
    // Pins the button to the bottom, leaving twice the margin below it. With a 60 dp button: 800 -
    // 60 - 32 = 708.
    mChoosesNonStylusModeButton.setGeometry(new FvDpPoint( Dimens.MARGIN_DEFAULT,
                                                           dpSize.height() - button_height - 2.0f * Dimens.MARGIN_DEFAULT),
                                            button_size,
                                            FvWidget.Anchor.TOP_LEFT);

    // ChooseStylusModeButton
    button_height = 100.0f    /*仮の値*/;
    mChooseStylusModeButton.setGeometry(new FvDpPoint( Dimens.MARGIN_DEFAULT,
                                                       dpSize.height() - button_height),
                                        new FvDpSize( dpSize.width() - 2.0f * Dimens.MARGIN_DEFAULT,
                                                      0.0f /* auto adjust*/),
                                        FvWidget.Anchor.TOP_LEFT);
    mChooseStylusModeButton.setMargin(Dimens.MARGIN_DEFAULT, 1.5f * Dimens.MARGIN_DEFAULT);
    mChooseStylusModeButton.adjustHeight();

    // [暫定2]
    FvDpPoint pos = mChoosesNonStylusModeButton.getDpOffset();
    FvDpSize size = mChooseStylusModeButton.getDpSize();
    // Puts this button one margin above the non-stylus button. With a 60 dp height: 708 - 60 - 16
    // = 632.
    mChooseStylusModeButton.setGeometry(new FvDpPoint( Dimens.MARGIN_DEFAULT,
                                                       pos.y() - size.height() - Dimens.MARGIN_DEFAULT),
                                        new FvDpSize( size.width(), size.height()),
                                        FvWidget.Anchor.TOP_LEFT);

    // HandWriteBase (to detect stylus)
    pos = mChooseStylusModeButton.getDpOffset();
    FvDpPoint text_pos = mStylusModeDescriptionText.getDpOffset();
    FvDpSize text_size = mStylusModeDescriptionText.getDpSize();
    mHandWriteBase.setGeometry(new FvDpPoint( Dimens.MARGIN_DEFAULT,
                                              text_pos.y() + text_size.height()),
                               new FvDpSize( dpSize.width() - 2.0f * Dimens.MARGIN_DEFAULT,
                                             pos.y() - (text_pos.y() + text_size.height() + Dimens.MARGIN_DEFAULT)),
                               FvWidget.Anchor.TOP_LEFT);

  }

  /**
   * Splits the scene into two columns. The image and writing area share the left column, each half
   * of the height less margins; the text and buttons go in the right column. Example with 800x400
   * dp and a margin of 16: each column is 368 wide, the image sits at (16,16) and the writing area
   * at (16,216), both 168 tall, and the right column starts at x=416.
   */
  private void arrangeLandscape()
  {
    FvDpSize dpSize = getDpSize();

    // StylusModeDescriptionImage
    mStylusModeDescriptionImage.setGeometry( new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT),
                                             new FvDpSize( dpSize.width() / 2.0f - 2.0f * Dimens.MARGIN_DEFAULT,
                                                          (dpSize.height() - 4.0f * Dimens.MARGIN_DEFAULT) / 2.0f),
                                             FvWidget.Anchor.TOP_LEFT);

    // HandWriteBase (to detect stylus)
    mHandWriteBase.setGeometry( new FvDpPoint( Dimens.MARGIN_DEFAULT,
                                               dpSize.height() / 2.0f + Dimens.MARGIN_DEFAULT),
                                new FvDpSize( dpSize.width() / 2.0f - 2.0f * Dimens.MARGIN_DEFAULT,
                                              (dpSize.height() - 4.0f * Dimens.MARGIN_DEFAULT) / 2.0f),
                                FvWidget.Anchor.TOP_LEFT);

    // StylusModeDescriptionText
    mStylusModeDescriptionText.setGeometry(new FvDpPoint( dpSize.width() / 2.0f + Dimens.MARGIN_DEFAULT,
                                                          Dimens.MARGIN_DEFAULT),
                                           new FvDpSize( dpSize.width() / 2.0f - 2.0f * Dimens.MARGIN_DEFAULT,
                                                         0.0f /* auto adjust*/),
                                           FvWidget.Anchor.TOP_LEFT);
    mStylusModeDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
    mStylusModeDescriptionText.adjustHeight();

    // ChoosesNonStylusModeButton
    float button_height = 100.0f    /*仮の値*/;
    // The buttons are sized and bottom-aligned exactly as in portrait, but within the right half.
    mChoosesNonStylusModeButton.setGeometry(new FvDpPoint( dpSize.width() / 2.0f + Dimens.MARGIN_DEFAULT,
                                                           dpSize.height() - button_height),
                                            new FvDpSize( dpSize.width() / 2.0f - 2.0f * Dimens.MARGIN_DEFAULT,
                                                          0.0f /* auto adjust*/),
                                            FvWidget.Anchor.TOP_LEFT);
    mChoosesNonStylusModeButton.setMargin(Dimens.MARGIN_DEFAULT, 1.5f * Dimens.MARGIN_DEFAULT);
    mChoosesNonStylusModeButton.adjustHeight();

    // [暫定]
    FvDpSize button_size = mChoosesNonStylusModeButton.getDpSize();
    button_height = button_size.height();
    mChoosesNonStylusModeButton.setGeometry(new FvDpPoint( dpSize.width() / 2.0f + Dimens.MARGIN_DEFAULT,
                                                           dpSize.height() - button_height - 2.0f * Dimens.MARGIN_DEFAULT),
                                            button_size,
                                            FvWidget.Anchor.TOP_LEFT);

    // ChooseStylusModeButton
    button_height = 100.0f    /*仮の値*/;
    mChooseStylusModeButton.setGeometry(new FvDpPoint( dpSize.width() / 2.0f + Dimens.MARGIN_DEFAULT,
                                                       dpSize.height() - button_height),
                                        new FvDpSize( dpSize.width() / 2.0f - 2.0f * Dimens.MARGIN_DEFAULT,
                                                      0.0f /* auto adjust*/),
                                        FvWidget.Anchor.TOP_LEFT);
    mChooseStylusModeButton.setMargin(Dimens.MARGIN_DEFAULT, 1.5f * Dimens.MARGIN_DEFAULT);
    mChooseStylusModeButton.adjustHeight();

    // [暫定2]
    FvDpPoint pos = mChoosesNonStylusModeButton.getDpOffset();
    FvDpSize size = mChooseStylusModeButton.getDpSize();
    mChooseStylusModeButton.setGeometry(new FvDpPoint( dpSize.width() / 2.0f + Dimens.MARGIN_DEFAULT,
                                                       pos.y() - size.height() - Dimens.MARGIN_DEFAULT),
                                        new FvDpSize( size.width(), size.height()),
                                        FvWidget.Anchor.TOP_LEFT);
  }

  /**
   * Converts the writing area's dp size to whole pixels with the display density, adding 0.5
   * before truncation to round. For example, 100.4 dp at density 1.5 gives 150.6 + 0.5 = 151.1,
   * which becomes 151.
   */
  private FvWidget.OnGeometryChangedListener mOnHandWriteBaseGeometryChangedListener =
          new FvWidget.OnGeometryChangedListener()
  {
    @Override
    public void onGeometryChanged(final FvWidget widget)
    {
      // recreate the canvas in pixels matching the base widget's size
      int new_canvas_width = (int)(mHandWriteBase.widthIn(FvWidget.Unit.UNIT_DP) * getSurfaceView().getDensity() + 0.5f);
      int new_canvas_height = (int)(mHandWriteBase.heightIn(FvWidget.Unit.UNIT_DP) * getSurfaceView().getDensity() + 0.5f);

      // A zero or negative pixel size keeps the previous canvas instead of building an empty one.
      if ((new_canvas_width > 0) && (new_canvas_height > 0)) {
        // The old canvas is detached first so the writing area never holds two canvases; any
        // strokes already drawn are dropped with it.
        mHandWriteCanvas.unsetParent();
        mHandWriteCanvas = new FvHandWriteCanvas(new_canvas_width, new_canvas_height);
        // Finger input is turned off, so only stylus contact draws and reaches onStylusDown.
        mHandWriteCanvas.setAcceptFinger(false);
        mHandWriteCanvas.setBrushWidth(0.5f);
        mHandWriteCanvas.setGeometry(new FvDpPoint( 0.0f, 0.0f),
                                     mHandWriteBase.getDpSize(),
                                     FvWidget.Anchor.CENTER);
        // Each new canvas must be re-registered, since the listener belongs to the canvas instance
        // being replaced.
        mHandWriteCanvas.setOnStylusDownListener(StylusDetectionScene.this);
        mHandWriteCanvas.setParent(mHandWriteBase);
      }

    }
  };

  // ***********************************************************************************************
  // * Event Handling
  // ***********************************************************************************************
  @Override
  public boolean onTap(final FvWidget widget, final FvMotionEvent event)
  {
    // The stylus-mode button does nothing until a stylus touch has been seen. Unlike the other
    // branch, this one does not mark detection as done before moving on; the bundle flag tells the
    // calibration scene it is part of initial settings.
    if ((widget == mChooseStylusModeButton) && mStylusDowned) {
      mSharedPreferences.setStylusModeEnabled(true);

      // Palm Rejection Calibration (Initial Settings) Scene へ
      Bundle param_bundle = new Bundle();
      param_bundle.putBoolean("bundle_key_palm_rejection_calibration_for_initial_settings", true);
      startScene(PalmRejectionCalibrationFingerScene.class, param_bundle);
    }
    else if (widget == mChoosesNonStylusModeButton) {
      // Choosing non-stylus use records both that detection finished and that stylus mode is off.
      mSharedPreferences.setStylusDetectionDone(true);
      mSharedPreferences.setStylusModeEnabled(false); //Stylusモードを使わない 設定

      // Select Stand Alone Mode Scene へ
      startScene(SelectStandAloneModeScene.class, null);
    }

    // 解析用：画面サイズ
    MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.FirstLaunch,
            MyFirebaseAnalytics.StringParameterKey.ScreenSize,
            MyFirebaseAnalytics.getScreenSizeParameter(mMainActivity));

    // Taps are always reported as handled.
    return true;
  }

  @Override
  public boolean onStylusDown(final FvWidget widget, final FvMotionEvent event)
  {
    // Only the first stylus touch recolors the button; later touches change nothing.
    if (!mStylusDowned) {
      mStylusDowned = true;
      mChooseStylusModeButton.setBackGroundColor(0xFF10218B);
      mChooseStylusModeButton.setEdgeColor(0xFF10218B);
    }

    // Returns false, so the stylus-down is not reported as consumed here.
    return false;
  }

  @Override
  public boolean dispatchKeyEvent(final KeyEvent event)
  {
    // Only the release of the back key is swallowed, which keeps the user on this screen. The back
    // key's press-down and all other keys still go to the base class.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      // Back Key is disabled
      return true;
    }
    // call super
    return super.dispatchKeyEvent(event);
  }
}
