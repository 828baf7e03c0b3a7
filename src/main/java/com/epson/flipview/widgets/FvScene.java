/*
 * A scene is a widget that passes scene navigation and transition-animation settings on to its
 * host, and keeps the scene layer in order when it is shown or hidden. startScene and finish go to
 * the activity when it is an FvActivity, otherwise to the surface view, and they do nothing if
 * neither is available. The animation setters and getResources use only the surface view; without
 * one, the setters are skipped and getResources returns null. When shown, a scene hides and
 * detaches its sibling scenes and then calls onStart; when hidden, it detaches itself.
 */
package com.epson.flipview.widgets;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import com.epson.flipview.FvActivity;
import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvPoint;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;

public class FvScene extends FvWidget {
	
	/**
	 * Receives the scene that onSceneTransit is called on; only one listener is held at a time,
	 * and a new one replaces the old.
	 */
	public interface OnSceneTransitListener {
		void onSceneTransit(FvScene scene);
	}
	
	/**
	 * 新しくSceneを開始したときの動作を示すマクロです。
	 */
	public enum StartMode {
		/**
		 * This class never interprets these constants; startScene only passes the chosen mode to
		 * the activity or the surface view.
		 */
		START_MODE_STANDARD,
		START_MODE_CLEAR,
		START_MODE_REPLACE,
		START_MODE_REWIND_TO_LAST,
		START_MODE_REWIND_TO_LAST_WITH_NEW_INSTANCE;
	}
	
	/** シーン遷移時のBundleオブジェクト */
	private Bundle mBundle = null;
	/** シーン遷移時のリスナー */
	private OnSceneTransitListener mOnTransitListener = null;
	
	/**
	 * シーン遷移イベントが来た場合に呼び出すリスナを設定します。<br>
	 * NULLを設定するとリスナが削除されます。<br>
	 * @param _listener リスナ
	 */
	public void setOnSceneTransitListener(OnSceneTransitListener _listener) {
		mOnTransitListener = _listener;
	}
	
	/**
	 * シーン遷移時に付加するBundleを設定します。<br>
	 * @param _bundle 設定するBundle
	 */
	public void setBundle(Bundle _bundle) {
		// The stored bundle is not linked to the bundle argument of startScene; setting one does
		// not affect the other.
		mBundle = _bundle;
	}
	/**
	 * 設定されたBundleを返します。<br>
	 * @return 設定を行った時のBundle。未設定の場合はNULLを返します。
	 */
	public Bundle getBundle() {
		return mBundle;
	}
	
	/**
	 * Sceneを開始します。
	 * 
	 * @param sceneClass シーンのクラス
	 * @param bundle シーンに渡すBundle
	 * @param startMode シーンの開始モード
	 */
	public void startScene(Class<? extends FvScene> sceneClass, Bundle bundle, StartMode startMode) {
		// The activity is checked first; if it is not an FvActivity and there is no surface view,
		// the request is dropped without any error.
		Activity act = getActivity();
		FvSurfaceView surface = getSurfaceView();
		if (act instanceof FvActivity) {
			((FvActivity) act).startScene(sceneClass, bundle, startMode);
		} else if (surface != null) {
			surface.startScene(sceneClass, bundle, startMode);
		}
	}
	
	/**
	 * 開始モードを指定せずにSceneを開始します。
	 * 
	 * @param sceneClass シーンのクラス
	 * @param bundle シーンに渡すBundle
	 */
	public void startScene(Class<? extends FvScene> sceneClass, Bundle bundle) {
		// Uses the same dispatch order as the three-argument overload, but leaves the start mode
		// for the receiver to decide.
		Activity act = getActivity();
		FvSurfaceView surface = getSurfaceView();
		if (act instanceof FvActivity) {
			((FvActivity) act).startScene(sceneClass, bundle);
		} else if (surface != null) {
			surface.startScene(sceneClass, bundle);
		}
	}
	
	/**
	 * Sceneを終了して戻ります。
	 */
	public void finish() {
		// Follows the same activity-then-surface order as startScene, so a scene hosted only by a
		// surface view can still finish.
		Activity act = getActivity();
		FvSurfaceView surface = getSurfaceView();
		if (act instanceof FvActivity) {
			((FvActivity) act).finishCurrentScene();
		} else if (surface != null) {
			surface.finishCurrentScene();
		}
	}
	
	/**
	 * Resourcesインスタンスを取得します。
	 * @return Resourcesインスタンス。SurfaceViewが無い場合はnull
	 */
	public Resources getResources() {
		// Resources come from the surface view rather than the activity, so callers must handle
		// null whenever getSurfaceView returns null.
		FvSurfaceView surface = getSurfaceView();
		if (surface == null) {
			return null;
		} else {
			return surface.getResources();
		}
	}
	
	/**
	 * Scene遷移時のアニメーションの種類を変更します。
	 * @param type Scene遷移時のアニメーションの種類
	 */
	public void setStartSceneAnimationType(TransitionAnimationType type) {
		// Each animation setter here changes a setting held by the surface view, not by this
		// scene, so the setting is shared with every other scene on that surface.
		FvSurfaceView surface = getSurfaceView();
		if (surface != null) {
			surface.setStartSceneAnimationType(type);
		}
	}
	
	/**
	 * アニメーションの補間タイプを変更します。
	 * @param type 補間タイプ
	 */
	public void setStartSceneAnimationEasingType(FvAnimation.EasingType type) {
		FvSurfaceView surface = getSurfaceView();
		if (surface != null) {
			surface.setStartSceneAnimationEasingType(type);
		}
	}
	
	/**
	 * アニメーション先の座標を指定します。
	 * @param pt 座標
	 * @param anchor どこをアニメーションの中心にするか
	 */
	public void setStartSceneAnimationDestination(FvPoint pt, Anchor anchor) {
		FvSurfaceView surface = getSurfaceView();
		if (surface != null) {
			surface.setStartSceneAnimationDestination(pt, anchor);
		}
	}
	
	/**
	 * Scene開始時のアニメーションにかかる時間を指定します。
	 * 
	 * @param time アニメーション開始から終了までの時間(ms)
	 */
	public void setStartSceneAnimationDuration(long time) {
		FvSurfaceView surface = getSurfaceView();
		if (surface != null) {
			surface.setStartSceneAnimationDuration(time);
		}
	}
	
	/**
	 * 開始されたSceneの終了時のアニメーションにかかる時間を指定します。
	 * 
	 * @param time アニメーション開始から終了までの時間(ms)
	 */
	public void setStartedSceneFinishAnimationDuration(long time) {
		FvSurfaceView surface = getSurfaceView();
		if (surface != null) {
			surface.setStartedSceneFinishAnimationDuration(time);
		}
	}
	
	@Override
	protected void onShown() {
		super.onShown();
		FvSurfaceView surface = getSurfaceView();
		if (surface != null) {
			// The floating widget and any sibling already in the HIDING state are left alone;
			// every other child of the scenes base widget is hidden at once and detached, so this
			// scene is left as the only active scene.
			FvWidget floatingWidget = surface.getFloatingWidget();
			for (FvWidget child : getSurfaceView().getScenesBaseWidget().getChildren()) {
				if (child != this && child != floatingWidget && child.getVisibilityStatus() != VisibilityStatus.HIDING) {
					child.hideImmediately();
					child.unsetParent();
				}
			}
			// A scene that is shown but is not on the scene stack still clears its siblings first
			// and then detaches itself.
			if (!surface.getSceneStack().contains(this)) {
				unsetParent();
			}
		}
		// onStart is called even when there is no surface view, and even after the scene has just
		// detached itself above.
		onStart();
	}
	
	@Override
	protected void onHidden() {
		super.onHidden();
		// Every hidden scene removes itself from its parent, so it must be given a parent again
		// before it can appear again.
		unsetParent();
	}
	
	/**
	 * シーン遷移リスナが設定されていれば呼び出します。
	 */
	public void onSceneTransit() {
		if (mOnTransitListener != null) {
			mOnTransitListener.onSceneTransit(this);
		}
	}
	
	/**
	 * Sceneが表示されたときに呼び出されます。
	 */
	public void onStart() {
	}
	
	/**
	 * Sceneが終了された場合に呼び出されます。
	 */
	public void onFinish() {
	}
	
	/**
	 * キーイベントを処理します。既定では何も処理しません。
	 * @param event イベントオブジェクト
	 * @return イベントを処理した場合はtrue
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning false reports the key as not handled; subclasses override this to consume
		// keys.
		return false;
	}
}
