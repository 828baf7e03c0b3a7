/*
 * Hosts one FvSurfaceView as the whole content of the activity and passes lifecycle calls, scene
 * switching and key input on to it. The view is created in onCreate, so every other method depends
 * on onCreate having run first. Key events go to the current scene before the default handling. A
 * Back release the scene does not handle closes that scene, and closing the last one finishes the
 * activity.
 */
package com.epson.flipview;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.flipview.widgets.FvScene;

/**
 * FvScene の管理機能を提供するアクティビティ
 */
public abstract class FvActivity extends AppCompatActivity {

    /**
     * サーフェスビュー
     */
    protected FvSurfaceView mSurfaceView = null;

    /**
     * onCreate 処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // サーフェスビューを生成
        mSurfaceView = new FvSurfaceView(this);

        setContentView(mSurfaceView);
    }

    /**
     * start 処理
     */
    @Override
    public void onStart() {
        super.onStart();
        // Forwarded after super, so the view starts and stops in step with the activity.
        mSurfaceView.onStart();
    }

    /**
     * stop 処理
     */
    @Override
    public void onStop() {
        super.onStop();
        mSurfaceView.onStop();
    }

    /**
     * サーフェスビューを取得
     * @return サーフェスビュー
     */
    public FvSurfaceView getFvSurfaceView() {
        return mSurfaceView;
    }

    /**
     * 指定されたシーンにきりかえる
     * @param cls   シーンのクラス
     * @param args  シーンの引数
     * @param mode  開始方法
     */
    public synchronized void startScene(Class<? extends FvScene> cls, Bundle args, FvScene.StartMode mode) {
        mSurfaceView.startScene(cls, args, mode);
    }

    /**
     * 指定されたシーンにきりかえる
     * @param cls   シーンのクラス
     * @param args  シーンの引数
     */
    public void startScene(Class<? extends FvScene> cls, Bundle args) {
        mSurfaceView.startScene(cls, args);
    }

    /**
     * 現在のシーンを終了する
     */
    public synchronized void finishCurrentScene() {
        mSurfaceView.finishCurrentScene();
        // Checked right after the scene is finished, so closing the last scene on the stack also
        // closes the activity.
        if(mSurfaceView.getSceneStack().isEmpty()) {
            // シーンスタックが空→Activityも終了してよい
            finish();
        }
    }

    /**
     * キーイベント処理
     * まず現在のシーンに通知し、処理されなかった「BackKey」で現在のシーンを終了する
     * @param event イベント情報
     * @return 処理結果
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        mSurfaceView.clearTouchEvent();

        FvScene scene = mSurfaceView.getCurrentScene();
        if(scene == null) {
            return super.dispatchKeyEvent(event);
        }

        // While the scene is not fully shown, every key is consumed and dropped, so neither the
        // scene nor the default handling sees it.
        if(scene.getVisibilityStatus() != FvWidget.VisibilityStatus.SHOWN) {
            return true;
        }

        if(scene.dispatchKeyEvent(event)) {
            return true;
        }

        // Backキー（KeyCode:4）ボタンが押された場合の処理
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the release closes the scene. The press is still consumed, so the default Back
            // handling never runs while a scene is open.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finishCurrentScene();
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
