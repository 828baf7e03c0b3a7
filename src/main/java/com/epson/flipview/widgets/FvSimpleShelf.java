/*
 * Stacks children vertically, each with its own height, and lets the user scroll, fling and
 * pinch-zoom the stack. Each child is stored with its unscaled height in mWidgets, and
 * mChildrenHeightTotal keeps their sum. The scroll offset mPosition is clamped by limitPosition so
 * that it is never above zero and, when the content is taller than the box, never below the box
 * height minus the scaled total. After each change, arrangeChildren walks the list from mPosition,
 * shows the children that overlap the box and hides the rest. The shelf is its own scroll and
 * scale listener and passes each event on to the external listener after updating its state.
 */
package com.epson.flipview.widgets;

import android.util.Pair;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.microedition.khronos.opengles.GL10;

/**
 * 縦方向に連結したWidgetを管理するWidgetです。<br>
 * <br>
 * このWidgetは{@link #add(int, FvWidget, float)}, {@link #remove(FvWidget)}などの子Widgetを管理するメソッドをサポートしています。
 */
public class FvSimpleShelf extends FvWidget implements FvWidget.OnScrollVerticalListener, FvWidget.OnScaleListener, FvWidget.OnGeometryChangedListener {
	/**
	 * スタック方向を表します。
	 */
	public enum StackDirection {
		/** 上部から順に子Widgetをスタックします。 */
		STACK_FROM_TOP,
		/** 下部から順に子Widgetをスタックします。 */
		STACK_FROM_BOTTOM;
	}
	
	/** スタック方向 */
	private StackDirection mStackDirection = StackDirection.STACK_FROM_BOTTOM;
	
	/** 拡大率 */
	private float mScale = 1.0f;
	/** 子Widgetの高さの合計 */
	private float mChildrenHeightTotal = 0.0f;
	/** スクロール位置 Fc座標 */
	private float mPosition = 0.0f;
	/** フリング動作の開始位置 Fc座標 */
	private float mFlingStartPosition = 0.0f;
	
	/** 子Widgetのリスト(Pair<子Widget, 子Widgetの高さ>) */
	private LinkedList<Pair<FvWidget, Float>> mWidgets = new LinkedList<Pair<FvWidget, Float>>();

	/** フリング動作のInertiaの計算に利用するクラス */
	private FvFlingInertiaCalculator mFlingInertiaCalculator = null;
	
	/** 最小拡大率 */
	private float mMinScale = FvConstValues.FV_SHELF_DEFAULT_MIN_SCALE;
	/** 最大拡大率 */
	private float mMaxScale = FvConstValues.FV_SHELF_DEFAULT_MAX_SCALE;
	
	/// イベントリスナ
	/** スクロールイベントのリスナオブジェクト */
	private OnScrollVerticalListener mOnScrollVerticalListener = null;
	/** 拡大イベントのリスナオブジェクト */
	private OnScaleListener mOnScaleListener = null;
	
	/** イベントリスナアクセス用の排他制御オブジェクト */
	private final Object mEventListenerAccessLock = new Object();
	
	/**
	 * インスタンスを生成します。
	 */
	public FvSimpleShelf() {
		// These registrations must go through super, because the overridden setters below store
		// external listeners in separate fields instead.
		super.setOnScrollVerticalListener(this);
		super.setOnScaleListener(this);
	}
	
	/**
	 * リスナオブジェクトを設定します。<br>
	 * nullを設定すると何も行わなくなります。
	 */
	@Override
	public void setOnScrollVerticalListener(OnScrollVerticalListener listener) {
		// External listeners are read and written under mEventListenerAccessLock, which is
		// separate from the shelf's own monitor.
		synchronized (mEventListenerAccessLock) {
			mOnScrollVerticalListener = listener;
		}
	}
	
	/**
	 * リスナオブジェクトを設定します。<br>
	 * nullを設定すると何も行わなくなります。
	 */
	@Override
	public void setOnScaleListener(OnScaleListener listener) {
		synchronized (mEventListenerAccessLock) {
			mOnScaleListener = listener;
		}
	}
	
	/**
	 * 子Widgetのスタック方向を選択します。
	 * 
	 * @param direction スタック方向
	 */
	public void setStackDirection(StackDirection direction) {
		// The layout is redone at once because the anchor used for every placed child depends on
		// the direction.
		mStackDirection = direction;
		arrangeChildren();
		requestRender();
	}
	
	/**
	 * 子Widgetのスタック方向を取得します。
	 * 
	 * @return スタック方向
	 */
	public StackDirection getStackDirection() {
		return mStackDirection;
	}
	
	/**
	 * 拡大率を設定します。
	 * 
	 * @param scale 拡大率
	 */
	public void setScale(float scale) {
		// The scale is clamped to the range mMinScale to mMaxScale; if the minimum is greater than
		// the maximum, the result is mMaxScale. The position is clamped before arranging because
		// the scaled total height has changed.
		mScale = Math.min(Math.max(scale, mMinScale), mMaxScale);
		limitPosition();
		arrangeChildren();
		requestRender();
	}
	
	/**
	 * 拡大率を取得します。
	 * 
	 * @return 拡大率
	 */
	public float getScale() {
		return mScale;
	}
	
	/**
	 * 最小拡大率を設定します。<br>
	 * また、現在の拡大率は最小拡大率以上となるように調整されます。
	 * 
	 * @param minScale 最小拡大率
	 */
	public void setMinScale(float minScale) {
		// NaN is rejected because Math.max would carry it into mScale.
		if (Float.isNaN(minScale)) {
			return;
		}
		
		mMinScale = minScale;
		mScale = Math.max(mScale, minScale);
		limitPosition();
		arrangeChildren();
		requestRender();
	}
	
	/**
	 * 最小拡大率を取得します。
	 * 
	 * @return 最小拡大率
	 */
	public float getMinScale() {
		return mMinScale;
	}

	/**
	 * 最大拡大率を設定します。<br>
	 * また、現在の拡大率は最大拡大率以下となるように調整されます。
	 * 
	 * @param maxScale 最大拡大率
	 */
	public void setMaxScale(float maxScale) {
		if (Float.isNaN(maxScale)) {
			return;
		}
		
		mMaxScale = maxScale;
		mScale = Math.min(mScale, maxScale);
		limitPosition();
		arrangeChildren();
		requestRender();
	}
	
	/**
	 * 最大拡大率を取得します。
	 * 
	 * @return 最大拡大率
	 */
	public float getMaxScale() {
		return mMaxScale;
	}

	/**
	 * 子Widgetを全て削除します。<br>
	 * もう一度表示を行う場合は、add()メソッドを使用して再度親Widgetを設定してください。
	 */
	public synchronized void clear() {
		for (Pair<FvWidget, Float> child : mWidgets) {
			child.first.unsetParent();
			mChildrenHeightTotal -= child.second;
		}
		mWidgets.clear();
		mChildrenHeightTotal = 0.0f;
		requestRender();
	}
	
	/**
	 * 指定された子Widgetがこの親Widgetに含まれているか否かを調べます。<br>
	 * 含まれている場合はtrueを、含まれていない場合はfalseが返ります。
	 * 
	 * @return 含まれていればtrue
	 */
	public synchronized boolean contains(FvWidget widget) {
		// Widgets are compared by identity rather than equals, so two equal but distinct widgets
		// can both be added.
		for (Pair<FvWidget, Float> child : mWidgets) {
			if (child.first == widget) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 子Widgetのリストを取得します。
	 * 
	 * @return 子Widgetのリスト
	 */
	public synchronized List<FvWidget> getWidgets() {
		// Returns a new list in stacking order; changing it does not change the shelf.
		LinkedList<FvWidget> result = new LinkedList<FvWidget>();
		for (Pair<FvWidget, Float> child : mWidgets) {
			result.addLast(child.first);
		}
		return result;
	}
	
	/**
	 * 指定されたインデックスの子Widgetを取得します。
	 * 
	 * @param index インデックス
	 * @return 子Widget。範囲外の場合はnull
	 */
	public synchronized FvWidget getWidget(int index) {
		// An index outside the range returns null rather than throwing.
		if (index >= 0 && index < mWidgets.size()) {
			return mWidgets.get(index).first;
		} else {
			return null;
		}
	}
	
	/**
	 * 子Widgetを指定した位置に指定した高さを用いて登録します。<br>
	 * 同一インスタンスのWidgetが含まれている場合は代入せずに処理を終了します。<br>
	 * 
	 * @param index 指定位置。0なら先頭に挿入されます。
	 * @param widget 子Widget
	 * @param height 子Widgetの高さ
	 */
	public synchronized void add(int index, FvWidget widget, float height) {
		// A NaN height is ignored because it would corrupt mChildrenHeightTotal. The index goes to
		// LinkedList.add, which throws IndexOutOfBoundsException outside 0 to size.
		if (Float.isNaN(height)) {
			return;
		}
		
		if (contains(widget)) {
			return;
		}
		mWidgets.add(index, new Pair<FvWidget, Float>(widget, height));
		widget.setParent(this);
		mChildrenHeightTotal += height;
		// Adding does not call limitPosition, so the current scroll offset is kept and only the
		// layout is refreshed.
		arrangeChildren();
	}
	
	/**
	 * 子Widgetを末尾に連結します。<br>
	 * 
	 * @param widget 子Widget
	 * @param height 子Widgetの高さ
	 */
	public synchronized void addLast(FvWidget widget, float height) {
		if (Float.isNaN(height)) {
			return;
		}
		
		if (contains(widget)) {
			return;
		}
		mWidgets.addLast(new Pair<FvWidget, Float>(widget, height));
		widget.setParent(this);
		mChildrenHeightTotal += height;
		arrangeChildren();
	}
	
	/**
	 * 子Widgetを先頭に連結します。<br>
	 * 
	 * @param widget 子Widget
	 * @param height 子Widgetの高さ
	 */
	public synchronized void addFirst(FvWidget widget, float height) {
		if (Float.isNaN(height)) {
			return;
		}
		
		if (contains(widget)) {
			return;
		}
		mWidgets.addFirst(new Pair<FvWidget, Float>(widget, height));
		widget.setParent(this);
		mChildrenHeightTotal += height;
		arrangeChildren();
	}
	
	/**
	 * Widgetのリストを保持順に末尾に連結します。<br>
	 * Listの末尾に保持されている要素が最も後ろに配置されます。
	 * 
	 * @param widgets 子Widgetのリスト
	 * @param height 子Widgetの高さ
	 */
	public synchronized void addLast(List<FvWidget> widgets, float height) {
		if (Float.isNaN(height)) {
			return;
		}
		
		// Every widget in the list gets the same height; duplicates, including repeats within the
		// list itself, are skipped one at a time without ending the call.
		for (FvWidget widget : widgets) {
			if (contains(widget)) {
				continue;
			}
			mWidgets.addLast(new Pair<FvWidget, Float>(widget, height));
			widget.setParent(this);
			mChildrenHeightTotal += height;
		}
		arrangeChildren();
	}
	
	/**
	 * Widgetのリストを保持順のまま先頭に連結します。<br>
	 * Listの先頭に保持されている要素が最も前に配置されます。
	 * 
	 * @param widgets 子Widgetのリスト
	 * @param height 子Widgetの高さ
	 */
	public synchronized void addFirst(List<FvWidget> widgets, float height) {
		if (Float.isNaN(height)) {
			return;
		}
		
		// Walking backwards while inserting at the front keeps the list's own order: for A, B, C,
		// first C is inserted, then B in front of it, then A, which gives A, B, C ahead of the
		// existing children.
		ListIterator<FvWidget> it = widgets.listIterator(widgets.size());
		while (it.hasPrevious()) {
			FvWidget widget = it.previous();
			if (contains(widget)) {
				continue;
			}
			mWidgets.addFirst(new Pair<FvWidget, Float>(widget, height));
			widget.setParent(this);
			mChildrenHeightTotal += height;
		}
		arrangeChildren();
	}
	
	/**
	 * 子Widgetを末尾に高さ0.2で登録します。<br>
	 * 同一インスタンスのWidgetが含まれている場合は代入せずに処理を終了します。<br>
	 * 
	 * @param widget 子Widget
	 */
	@Override
	public synchronized void addChild(FvWidget widget) {
		// Children added through the general FvWidget addChild are given the default height of
		// 0.2.
		if (contains(widget)) {
			return;
		}
		addLast(widget, 0.2f);
	}
	
	/**
	 * 子Widgetを登録解除します。<br>
	 * もう一度表示を行う場合は、add()メソッドを使用して再度親Widgetを設定してください。
	 * 
	 * @param widget 子Widget
	 */
	public synchronized void remove(FvWidget widget) {
		// Only the first matching entry is removed; if the widget is not in the shelf, the list is
		// unchanged, but the position is still clamped and the children are re-arranged.
		ListIterator<Pair<FvWidget, Float> > it = mWidgets.listIterator();
		while (it.hasNext()) {
			Pair<FvWidget, Float> child = it.next();
			if (child.first == widget) {
				child.first.unsetParent();
				mChildrenHeightTotal -= child.second;
				it.remove();
				break;
			}
		}
		limitPosition();
		arrangeChildren();
	}
	
	/**
	 * 最後の子Widgetを登録解除します。<br>
	 * もう一度表示を行う場合は、add()メソッドを使用して再度親Widgetを設定してください。
	 */
	public synchronized void removeLast() {
		// On an empty shelf nothing is removed, but the position is still clamped and the layout
		// refreshed.
		if (!mWidgets.isEmpty()) {
			Pair<FvWidget, Float> child = mWidgets.getLast();
			child.first.unsetParent();
			mChildrenHeightTotal -= child.second;
			mWidgets.removeLast();
		}
		limitPosition();
		arrangeChildren();
	}
	
	/**
	 * 先頭の子Widgetを登録解除します。<br>
	 * もう一度表示を行う場合は、add()メソッドを使用して再度親Widgetを設定してください。
	 */
	public synchronized void removeFirst() {
		// Like removeLast, an empty shelf only re-clamps the position and re-arranges.
		if (!mWidgets.isEmpty()) {
			Pair<FvWidget, Float> child = mWidgets.getFirst();
			child.first.unsetParent();
			mChildrenHeightTotal -= child.second;
			mWidgets.removeFirst();
		}
		limitPosition();
		arrangeChildren();
	}
	
	/**
	 * 子Widgetのジオメトリを再設定します。
	 */
	private synchronized void arrangeChildren() {
		// Each child's offset is mPosition plus the scaled heights of the children before it. The
		// visible flag turns true at the first child that overlaps 0 to the box height. endVisible
		// turns true at the first child after that which does not overlap, and every later child
		// is then hidden without testing.
		float position = mPosition;
		boolean visible = false;
		boolean endVisible = false;
		
		// For example, with box height 1, mPosition -0.3, scale 1 and heights 0.2, 0.5 and 0.8:
		// the first child spans -0.3 to -0.1 and is hidden, the second spans -0.1 to 0.4 and is
		// shown, and the third starts at 0.4 and is shown.
		for (Pair<FvWidget, Float> child : mWidgets) {
			FvWidget widget = child.first;
			float height = child.second * mScale;
			if (visible) {
				if (endVisible) {
					widget.hide(TransitionAnimationType.NONE, 0);
				} else if (position + height < 0.0f || position > myHeightIn(Unit.UNIT_FC)) {
					widget.hide(TransitionAnimationType.NONE, 0);
					endVisible = true;
				} else {
					// The stack direction only chooses the anchor the offset is applied to:
					// BOTTOM_LEFT for STACK_FROM_BOTTOM, TOP_LEFT otherwise. Children always fill
					// the full width.
					if (mStackDirection == StackDirection.STACK_FROM_BOTTOM) {
						widget.setGeometry(new FvFcPoint(0.0f, position),
								new FvFcSize(1.0f, height),
								Anchor.BOTTOM_LEFT);
					} else {
						widget.setGeometry(new FvFcPoint(0.0f, position),
								new FvFcSize(1.0f, height),
								Anchor.TOP_LEFT);
					}
					widget.show(TransitionAnimationType.NONE, 0);
				}
			} else {
				if (position + height < 0.0f || position > myHeightIn(Unit.UNIT_FC)) {
					widget.hide(TransitionAnimationType.NONE, 0);
				} else {
					if (mStackDirection == StackDirection.STACK_FROM_BOTTOM) {
						widget.setGeometry(new FvFcPoint(0.0f, position),
								new FvFcSize(1.0f, height),
								Anchor.BOTTOM_LEFT);
					} else {
						widget.setGeometry(new FvFcPoint(0.0f, position),
								new FvFcSize(1.0f, height),
								Anchor.TOP_LEFT);
					}
					widget.show(TransitionAnimationType.NONE, 0);
					visible = true;
				}
			}
			position += height;
		}
	}
	
	@Override
	public void onGeometryChanged(FvWidget widget) {
		arrangeChildren();
	}
	
	/**
	 * 全てのWidgetがボックス内に収まるように現在のスクロール位置を調節します。
	 */
	private void limitPosition() {
		// For example, box height 1, total 0.8 and scale 2 give a content height of 1.6, so
		// mPosition is kept between -0.6 and 0. Content shorter than the box always ends up at 0.
		if (mChildrenHeightTotal * mScale + mPosition < heightIn(Unit.UNIT_FC)) {
			mPosition = heightIn(Unit.UNIT_FC) - mChildrenHeightTotal * mScale;
		}
		if (mPosition > 0.0f) {
			mPosition = 0.0f;
		}
	}

	/**
	 * 縦方向にスクロールを行います。<br>
	 * スクロール量に応じて位置を更新し、子Widgetを再配置します。
	 */
	@Override
	public synchronized boolean onScrollVertical(FvWidget widget,
			FvMotionEvent e1, FvMotionEvent e2, float distanceY) {
		// A manual scroll cancels any running fling, so onDraw stops moving the position. The sign
		// of distanceY is reversed for STACK_FROM_TOP, to match the opposite anchor that
		// arrangeChildren uses.
		mFlingInertiaCalculator = null;
		if (mStackDirection == StackDirection.STACK_FROM_BOTTOM) {
			mPosition += distanceY;
		} else {
			mPosition -= distanceY;
		}
		
		limitPosition();
		arrangeChildren();
		
		synchronized (mEventListenerAccessLock) {
			// With no external listener, a scroll is reported as consumed; the end and scale
			// callbacks report false instead.
			if (mOnScrollVerticalListener == null) {
				return true;
			} else {
				return mOnScrollVerticalListener.onScrollVertical(widget, e1, e2, distanceY);
			}
		}
	}
	
	@Override
	public boolean onScrollVerticalEnd(FvWidget widget, FvMotionEvent e1, FvMotionEvent e2) {
		synchronized (mEventListenerAccessLock) {
			if (mOnScrollVerticalListener == null) {
				return false;
			} else {
				return mOnScrollVerticalListener.onScrollVerticalEnd(widget, e1, e2);
			}
		}
	}
	
	@Override
	public synchronized boolean onScrollVerticalEndFling(FvWidget widget, FvMotionEvent e1,
			FvMotionEvent e2, float velocityY) {
		// Only the start position and an inertia calculator are recorded here; the movement itself
		// is applied one frame at a time in onDraw.
		mFlingStartPosition = mPosition;
		mFlingInertiaCalculator = new FvFlingInertiaCalculator(velocityY, 1000);
		
		synchronized (mEventListenerAccessLock) {
			if (mOnScrollVerticalListener == null) {
				return true;
			} else {
				return mOnScrollVerticalListener.onScrollVerticalEndFling(widget, e1, e2, velocityY);
			}
		}
	}
	
	@Override
	public boolean onScaleBegin(FvWidget widget, FvMotionEvent event) {
		// Only the fling reset needs the shelf's monitor; the listener is called under the
		// listener lock alone.
		synchronized (this) {
			mFlingInertiaCalculator = null;
		}
		
		synchronized (mEventListenerAccessLock) {
			if (mOnScaleListener == null) {
				return false;
			} else {
				return mOnScaleListener.onScaleBegin(widget, event);
			}
		}
	}
	
	@Override
	public synchronized boolean onScale(FvWidget widget, FvMotionEvent event) {
		float origin = mScale;
		
		// The pinch factor multiplies the current scale, and the result is then clamped, so at the
		// limits the applied change mScale / origin can be smaller than the event's factor, or 1.
		mScale *= event.getScaleFactor();
		mScale = Math.max(mScale, mMinScale);
		mScale = Math.min(mScale, mMaxScale);
		
		// The position is rescaled about the box centre as (p - h/2) * f + h/2, where f is the
		// applied change in scale. For example, h = 1, p = -0.2 and f = 2 give -0.9.
		if (mScale != origin) {
			mPosition = (mPosition - heightIn(Unit.UNIT_FC) / 2)
					* (mScale / origin) + heightIn(Unit.UNIT_FC) / 2;
			
			limitPosition();
			arrangeChildren();
		}
		
		synchronized (mEventListenerAccessLock) {
			if (mOnScaleListener == null) {
				return false;
			} else {
				return mOnScaleListener.onScale(widget, event);
			}
		}
	}

	@Override
	public boolean onScaleEnd(FvWidget widget, FvMotionEvent event) {
		synchronized (mEventListenerAccessLock) {
			if (mOnScaleListener == null) {
				return false;
			} else {
				return mOnScaleListener.onScaleEnd(widget, event);
			}
		}
	}
	
	@Override
	public synchronized void onDraw(GL10 gl) {
		/*
		 * フリング動作に伴うアニメーションを行います。
		 * 
		 * フリング動作の開始前はmFlingInertiaCalculatorはNULLです。
		 * 慣性が残っていなければNULLに設定されます。
		 */
		if (mFlingInertiaCalculator != null) {
			// While inertia remains, the position is recomputed from the fling start plus the
			// calculator's displacement rather than added to, and requestRender asks for the next
			// frame so the movement continues. Once the inertia runs out, the calculator is
			// dropped and this code requests no more frames.
			if (mFlingInertiaCalculator.inertiaRemaining()) {
				if (mStackDirection == StackDirection.STACK_FROM_BOTTOM) {
					mPosition = mFlingStartPosition + mFlingInertiaCalculator.getX();
				} else {
					mPosition = mFlingStartPosition - mFlingInertiaCalculator.getX();
				}
				limitPosition();
				arrangeChildren();
				requestRender();
			} else {
				mFlingInertiaCalculator = null;
			}
		}
		// The superclass draw runs after the position and children are updated, so each frame
		// shows the current layout.
		super.onDraw(gl);
	}
	
	@Override
	public void onResume(boolean recursively) {
		// The geometry listener is registered on every resume, before the superclass resumes, so a
		// change to the shelf's own geometry re-arranges its children.
		super.setOnGeometryChangedListener(this);
		super.onResume(recursively);
	}
}
