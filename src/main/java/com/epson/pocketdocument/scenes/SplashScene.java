/*
 * Shows a full-scene boot logo on white and, after a fixed delay on a background thread, chooses
 * the next screen. onResumeFirst runs setupUi, which binds MainActivity and its preferences, then
 * starts mEndSplashThread. The thread sleeps SPLASH_DURATION ms and checks licence agreement. It
 * then posts to the UI thread either the licence activity or a branch chosen by preference flags:
 * document list (with launch counting and possible sync), the notice path, mode selection, stylus
 * detection, or GA selection. onPause interrupts the thread, so leaving during the sleep cancels
 * navigation.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;

import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvScene;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.guide.InformationNotificator;
import com.epson.pocketdocument.license.ManhattanLicenseInfo;

/*******************************************************************************
 * クラス名 ： SplashScene
 *
 * 機能 ： SplashのScene。ロゴの表示と読み込み処理等を行う。
 *
 *
 ******************************************************************************/
public class SplashScene extends FvScene {

    // レイアウト表示時間[msec]
    private static final long SPLASH_DURATION = 1250;

    // Activity
    // Nullを回避するためのインスタンス
    private MainActivity mMainActivity = new MainActivity();

    /**
     * Replaced in setupUi by the activity's own preferences object, which the delayed runnable
     * reads.
     */
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    // ブートロゴ
    private final FvImageLabel mBootLogo = new FvImageLabel();

    // 一定時間後に画面遷移するスレッド
    private final Runnable mEndSplashRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                // An interrupt during this 1250 ms sleep ends the thread without navigating. An
                // interrupt arriving after the sleep does not stop what follows.
                Thread.sleep(SPLASH_DURATION);
            } catch (InterruptedException e) {
                // 割り込まれた場合は遷移せずに終了
                return;
            }

            // 使用許諾書確認チェック実行
            if (ManhattanLicenseInfo.isAgreedCurrentVersion(getActivity())) {
                // 許諾済みなら次へ

                // update activity screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Flags are checked in priority order: online/offline selection done, then
                        // stylus detection done, otherwise first-run setup.
                        if (mSharedPreferences.getSelectOnlineOfflineDone()) {
                            // 起動回数を1増やす
                            int launchCount = mSharedPreferences.getLaunchCountNormal();
                            // The normal launch counter grows only on this path.
                            mSharedPreferences.setLaunchCountNormal(launchCount + 1);

                            // 選択画面遷移済み・・・DocumentListScene
                            startScene(DocumentListScene.class,
                                       null,
                                       StartMode.START_MODE_CLEAR);

                            // Sync starts only when the notificator returns true and account
                            // settings are done. A pending document merge goes to
                            // checkServerDocument instead of initialSync.
                            if (InformationNotificator.manage(mMainActivity)) {
                                if (mSharedPreferences.getAccountSettingsDone()) {
                                    if (mSharedPreferences.getMergeDocumentsOnGoing()) {
                                        // ドキュメントのまとめ上げ処理中
                                        mMainActivity.checkServerDocument();
                                    } else {
                                        // 同期リスト作成処理
                                        mMainActivity.initialSync();
                                    }
                                }
                            }
                        }
                        else if (mSharedPreferences.getStylusDetectionDone()) {
                            // スタイラス確認遷移済み
                            if (mSharedPreferences.getVer200NoticeRequired()) {
                                // Ver200の通知が必要な場合・・・DocumentListScene
                                if (mSharedPreferences.getAccountSettingsDone()) {
                                    // 同期リスト作成処理
                                    mMainActivity.initialSync();
                                }
                                // Sync (if the account is set) precedes the scene switch. Marking
                                // online/offline selection done sends later launches down the
                                // first branch.
                                startScene(DocumentListScene.class, null, StartMode.START_MODE_CLEAR);
                                InformationNotificator.forceShowInformation(mMainActivity);
                                mSharedPreferences.setSelectOnlineOfflineDone(true);

                            } else {
                                // 選択画面・・・SelectStandAloneModeScene
                                startScene(SelectStandAloneModeScene.class, null, StartMode.START_MODE_CLEAR);
                            }
                        }
                        else {
                            // スタイラス確認画面遷移・・・StylusDetectionScene
                            if (mSharedPreferences.getGaSettingsDone()) {
                                // The GA choice already made leads straight to stylus detection.
                                startScene(StylusDetectionScene.class, null, StartMode.START_MODE_CLEAR);
                            } else {
                                // GA データ収集の選択画面表示
                                mMainActivity.startGaSelectionDisplayActivity();
                                // The last launched version code is recorded only on the GA
                                // selection path.
                                mSharedPreferences.updateLastLaunchedVersionCode();
                            }
                        }
                    }
                });
            } else {
                // 許諾されていなければ、許諾ページへ
                // update activity screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without agreement for the current version, only the licence activity is
                        // started.
                        mMainActivity.startLicenseCheckActivity();
                    }
                });

            }
        }
    };

    // スプラッシュ画面チェックスレッド
    private final Thread mEndSplashThread = new Thread(mEndSplashRunnable);

    /*******************************************************************************
     * method ： SplashScene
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
    public SplashScene() {
        setBackGroundColor(Color.WHITE);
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

        setupUi();
        // Thread.start throws if called twice on one Thread, so this relies on onResumeFirst
        // running once per scene instance.
        mEndSplashThread.start();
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
    public void onPause(boolean isFinishing) {
        super.onPause(isFinishing);
        // Cancels the pending transition if the scene is left during the delay.
        mEndSplashThread.interrupt();
        mBootLogo.hideImmediately();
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
        // Both early returns leave the field initializers in place and show no logo.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(activity instanceof MainActivity)) {
            return;
        }

        mMainActivity = (MainActivity) activity;
        mSharedPreferences = mMainActivity.getSharedPreferences();

        Resources resources = getResources();
        if (resources == null) {
            return;
        }

        mBootLogo.setImageFromResource(resources, R.drawable.boot_logo);
        // No geometry is set here. onGeometryChanged sizes the logo to the scene's full fc size,
        // centred, on each geometry change including rotation.
        mBootLogo.setParent(this);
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

        // 表示画面回転時対応
        mBootLogo.setGeometry(new FvFcPoint(0, 0), getFcSize(), FvWidget.Anchor.CENTER);
    }
}
