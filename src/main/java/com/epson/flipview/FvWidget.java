/*
 * Implements a node of an OpenGL ES widget tree hosted by an FvSurfaceView. Each widget stores an
 * offset and size in FC or DP units, measured from an anchor edge of its parent. It draws itself
 * through onDraw in a local space whose width is 1.0, then draws its children in list order under
 * a pushed translate-and-scale matrix. Show and hide set a timed SHOWING or HIDING state that
 * draw() advances on the GL thread, rendering the subtree off-screen and compositing it with a
 * move, zoom or fade transform. Touch events enter at dispatchTouchEvent and reach children from
 * the last-drawn one backwards before this widget's hooks and listeners. Resume and pause queue
 * attach and detach events in a static queue that dispatchGLEvent drains, and a one-permit
 * semaphore keeps show and hide from changing transition state while a frame is drawn.
 */
package com.epson.flipview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.util.Pair;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Local drawing space: onDraw, borders and backgrounds work in FC units where the widget's own
 * width is 1.0 and its height is the height-to-width ratio from myHeightIn. This holds because
 * drawFcChild and drawDpChild scale by the child's FC width before calling its draw().
 */
public class FvWidget
{
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * ウィジェットの表示状態
	 */
	public enum VisibilityStatus
	{
	    /**
	     * SHOWN is the only state in which dispatchTouchEvent passes events on; in every other
	     * state it returns false at once.
	     */
	    SHOWN,  ///< 完全に表示
	    /**
	     * SHOWING and HIDING are timed states: draw() changes them to SHOWN or HIDDEN once the
	     * time elapsed since mTransitionStartedTime exceeds the showing or hiding duration.
	     */
	    SHOWING,///< 表示中
	    /**
	     * In HIDDEN, draw() still steps the animation manager but returns before drawing this
	     * widget or any child.
	     */
	    HIDDEN, ///< 完全に表示されていない 
	    HIDING, ///< 非表示中
	}

	/**
	 * @ingroup ClassMember
	 * @brief 表示・非表示に関するアニメーションの種類を指定する．
	 * @see setTransitionAnimationType
	 */
	public enum TransitionAnimationType
	{
	    ZOOM_OUT,           ///< 表示時は拡大しながら出現する．非表示時は縮小しながら隠れる．
	    MOVE,               ///< 移動しながら出現・消滅する．
	    FADE_OUT,           ///< フェードイン，フェードアウトで出現・消滅する．
	    ZOOM_OUT_FADE_OUT,  ///< ZOOM_OUT アニメーションをしつつ，フェードイン，フェードアウトで出現・消滅する．
	    ZOOM_IN_FADE_OUT,   ///< 拡大表示された状態から縮みつつ，フェードイン，フェードアウトで出現・消滅する．
	    MOVE_FADE_OUT,      ///< MOVE アニメーションしつつ，フェードイン，フェードアウトする．
	    /**
	     * Also skips the off-screen capture and the background-color fill during transitions, so
	     * the custom hooks draw straight into the current target.
	     */
	    CUSTOM,             ///< arrangeChildrenForCustomHiding や onDrawHiding などを使って独自のアニメーションを行える．
	    /**
	     * Instant switching comes from a duration of zero, as showImmediately and hideImmediately
	     * use. With a positive duration, NONE still spends that time in SHOWING or HIDING, drawn
	     * off-screen with no move, scale or fade applied.
	     */
	    NONE,               ///< アニメーションなしで瞬時に表示，非表示が切り替わる．
	}

	/**
	 * @ingroup ClassMember
	 * @brief 
	 * 表示・非表示の目的地の指定方法．
	 * @see FvWidget::show, FvWidget::hide, FvWidget::setTransitionAnimationDestination
	 */
	private enum TransitionDestinationType
	{
	    ABSOLUTE,   ///< 目的地を親ウィジェット上のアンカー基準の位置とする
	    /**
	     * operateMatrixForShowingHiding adds the widget's current bottom-left to the stored point.
	     * It uses BOTTOM_LEFT for both the destination and the widget corner, ignoring the
	     * widget's own anchor.
	     */
	    RELATIVE,   ///< 目的地をウィジェットの左下からの相対位置とする
	}

	/**
	 * @ingroup ClassMember
	 * @brief ジオメトリ設定時に実行中のアニメーションをキャンセルするか否か.
	 */
	private enum RequireCancelAnimation
	{
	    /**
	     * Public setGeometry overloads pass REQUIRED, so a new geometry stops a running animated
	     * change. draw() passes NOT_REQUIRED when it applies each interpolated frame, so the
	     * animation does not cancel itself.
	     */
	    CANCEL_ANIMATION_REQUIRED,
	    CANCEL_ANIMATION_NOT_REQUIRED,
	}

	/**
	 * \brief ウィジェットの座標系種別.
	 */
	public enum Unit
	{
	    /**
	     * An FC length is a fraction of the parent's width: the parent's local space is 1.0 wide,
	     * and animated setGeometry converts DP to FC by dividing by the parent's DP width. For
	     * example, 100 dp in a 400 dp wide parent is 0.25.
	     */
	    UNIT_FC,  ///< FvCoordinate座標系.
	    UNIT_DP,  ///< Display Pixel座標系.
	}

	/**
	 * \brief アンカー位置種別.
	 * ウィジェットの配置基準を決める.
	 */
	public enum Anchor
	{
	    /**
	     * fcBottomLeft and dpBottomLeft read the offset as a distance from the named edge of the
	     * parent. On a centered axis (x for TOP, CENTER, BOTTOM; y for LEFT, CENTER, RIGHT) that
	     * offset component is ignored and the widget is centered.
	     */
	    TOP_LEFT,
	    TOP,
	    TOP_RIGHT,
	    LEFT,
	    CENTER,
	    RIGHT,
	    BOTTOM_LEFT,
	    BOTTOM,
	    BOTTOM_RIGHT,
	}

	/**
	 * \brief ウィジェット階層を検索する際の検索対象の範囲.
	 * FindChildren()やFindChild()で使用する.
	 */
	public enum FindRecursively
	{
	    FIND_DIRECT_CHILDREN_ONLY,      ///< 直接の子のみを対象とし、孫は対象としない
	    FIND_CHILDREN_RECURSIVELY,      ///< すべての子孫を検索対象とする
	}

	/**
	 * \brief ウィジェット階層を検索する際の当たり判定方式.
	 * FindChildren()やFindChild()で使用する.
	 */
	public enum FindCollisionDetection
	{
	    FIND_INTERSECT, ///< 基準区画とウィジェットの矩形が交差するときに当たりと判定する
	    FIND_CONTAIN,   ///< 基準区画がウィジェットの矩形を内包するときに当たりと判定する
	}

	/**
	 * \brief ウィジェット階層を検索する際の座標系. FindChildren()やFindChild()で使用する.
	 */
	public enum FindCoordinate
	{
	    FIND_GLOBAL_COORDINATE,///< FindChildren()やFindChild() の区画パラメータがグローバル座標であるとき
	    FIND_WIDGET_COORDINATE,///< FindChildren()やFindChild() の区画パラメータがレシーバ側のローカル座標であるとき
	}

    /**
     * onResume and onPause enqueue these. dispatchGLEvent turns them into onAttachedToGL or
     * onDetachedFromGL, with the by-activity flag taken from the constant.
     */
    public enum GLEventType
    {
        ATTACHED_TO_GL_BY_ACTIVITY,
        ATTACHED_TO_GL_BY_WIDGET,
        DETACHED_FROM_GL_BY_ACTIVITY,
        DETACHED_FROM_GL_BY_WIDGET,
    }
    /**
     * Static, so events from every widget share one FIFO. Each access synchronizes on the list
     * itself, and dispatchGLEvent holds that monitor while it drains, so an enqueue from another
     * thread waits until the drain ends.
     */
    private static final LinkedList<Pair<FvWidget, GLEventType> > mGLEventQueueList = new LinkedList<Pair<FvWidget, GLEventType>>();

	/**
	 * Stored in mUnit's units and measured from the edge named by mAnchor, not necessarily the
	 * bottom-left. getFcOffset and getDpOffset convert it; the deprecated offsetX and offsetY
	 * return these raw values.
	 */
	private FvPoint mOffset = new FvPoint();
	private FvSize mSize = new FvSize();
	/**
	 * Degrees. draw() turns only the widget's own drawing about its local center; the rotation
	 * matrix is popped before the children are drawn.
	 */
	private float mRotation = 0.0f;

	/**
	 * @ingroup ClassMember
	 * @brief 所属する FvLinearLayout での表示の寄せ方向を表します<br>
	 * @see setGravity, getGravity
	 */
	private FvGravity mGravity = FvGravity.CENTER;

	/**
	 * @ingroup ClassMember
	 * @brief 所属する FvLinearLayout での伸縮方向を表します<br>
	 * @see setStretchType, getStretchType
	 */
	private FvLinearLayout.StretchType mStretchType = FvLinearLayout.StretchType.STRETCH_NONE;

	/**
	 * @ingroup ClassMember
	 * @brief ウィジェットのオフセットとサイズをどの座標系で保持するか．
	 * @see getUnit
	 */
	private Unit mUnit = Unit.UNIT_FC;

	/**
	* @ingroup ClassMember
	* @brief
	* 座標を設定するときに，どのアンカーを基準とするか
	* @see setGeometry, Anchor
	*/
	private Anchor mAnchor = Anchor.TOP_LEFT;

	/**
	 * @ingroup ClassMember
	 * @brief
	 * 子が自分の中にある時，子にウィジットのサイズを分け与えるかを設定する．
	 * @see enableSharingRest
	 */
	private boolean mSharingRestEnabled = false;

	/**
	 * @ingroup ClassMember
	 * @brief
	 * 所属するレイアウトでサイズ案分をする場合のウィジェットの重みを設定します<br>
	 * @see setWeight
	 */
	private float mWeight = 1.0f;
	
	/**
	 * Set by onResumeJudgingFirst after the first onResumeFirst call, so that hook runs once per
	 * widget; onPause never resets it.
	 */
	private boolean mOnceResumed = false;
	
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * ウィジェットの表示・非表示の状態
	 * @see getVisibilityStatus
	 */
	private VisibilityStatus mVisibilityStatus = VisibilityStatus.SHOWN;

	/**
	 * Every show and hide overload stores its type here, so the last call's type becomes the
	 * default for show() and hide().
	 */
	private TransitionAnimationType mTransitionAnimationType = TransitionAnimationType.ZOOM_OUT;
    private FvAnimation.EasingType mEasingType = FvAnimation.EasingType.EASING_BOTH;
	/**
	 * Scale at progress 0 for ZOOM_IN_FADE_OUT; the setter keeps it non-negative.
	 */
	private float mTransitionAnimationZoomInMaxScale = 1.3f;
	/**
	 * Scale at progress 0 for ZOOM_OUT and ZOOM_OUT_FADE_OUT; with 0.0 the widget grows from or
	 * shrinks to nothing.
	 */
	private float mTransitionAnimationZoomOutMinScale = 0.0f;
	/**
	 * Milliseconds. show() overwrites it with its duration, and a value of zero or less makes the
	 * next show() switch at once.
	 */
	private long mShowingDuration = 150;
	private long mHidingDuration = 75;
	/**
	 * SystemClock.elapsedRealtime() in ms when the current transition began. show and hide move it
	 * back when reversing a running transition, so the animation continues from its current point.
	 */
	private long mTransitionStartedTime = 0; 
    /**
	 * @ingroup ClassMember
	 * @brief 表示・非表示の目的地の変数．destinationAnchorとともに，表示・非表示時の最初・最後の位置を決定する．
	 * @see setTransitionAnimationDestination
	 */
    private FvPoint mTransitionDestination = new FvFcPoint();
    /**
     * ABSOLUTE places the destination against the parent's anchor edge; RELATIVE adds it to the
     * widget's own bottom-left.
     */
    private TransitionDestinationType mTransitionDestinationType = TransitionDestinationType.ABSOLUTE;

    /**
	 * @ingroup ClassMember
	 * @brief 
	 * 表示・非表示の目的地の座標がどのアンカーを基準とするかを表す．
	 * @see setTransitionAnimationDestination
	 */
    private Anchor mTransitionDestinationAnchor = Anchor.BOTTOM_LEFT;
	
	/**
	 * When true, draw() returns at once: no animation stepping, no transition bookkeeping, and no
	 * children are drawn.
	 */
	private boolean mIsIgnoringOnDraw = false;
	
	/**
	 * AARRGGBB. Zero disables the fill, because drawBackgroundColor checks for 0 before drawing
	 * anything.
	 */
	private int mBackGroundColor = 0;

	private float mBorderColorR = 0.0f;
	private float mBorderColorG = 1.0f;
	private float mBorderColorB = 0.0f;
	private float mBorderColorA = 1.0f;
	/**
	 * Passed to glLineWidth; drawBorder resets the line width to 1.0 afterwards.
	 */
	private float mBorderWidth = 1.0f;
	
	// 枠の頂点 (x, y, z) × 4.
	private float[] mBorderVertices = new float[]
    {
        0.0f, 0.0f, 10.0f,
        0.0f, myHeightIn(Unit.UNIT_FC), 10.0f,
        1.0f, myHeightIn(Unit.UNIT_FC), 10.0f,
        1.0f, 0.0f, 10.0f,
    };
	
	/**
	 * Checked after the children are drawn, so the border lies over them.
	 */
	private boolean mShowsBorder = false;
	
	/**
	 * Set at the end of onResume and cleared by onPause. setParent resumes a newly added child
	 * only when the parent reports resumed.
	 */
	private boolean mIsResumed = false;
	
	/**
	 * When true, dispatchTouchEvent reports an event as consumed whenever this widget was hit by
	 * the down, even if nothing handled it. The parent's loop then stops, so siblings drawn below
	 * this widget never receive it.
	 */
	private boolean mAbsorbTouchEventEnabled = false;

	  /**
     * This widget's name, analogous to an "id" in HTML.
     */
    private String mName = "";
    
    /**
     * Name matched by findChild and findChildren; several widgets may share one name.
     */
    public String getName()
    {
        return mName;
    }

	/**
	 * Written under mSurfaceViewLock by setSurfaceView. Most readers copy it to a local first, so
	 * the null check and the use see the same value.
	 */
	private FvSurfaceView mSurfaceView = null;
    private final Object mSurfaceViewLock = new Object();
	/**
	 * Set and cleared only inside setParent, together with the parent's child list.
	 */
	private FvWidget mParentWidget = null;
	/**
	 * List order is drawing order: index 0 is drawn first, and the last child lies on top and gets
	 * touches first. Guarded by synchronizing on the list itself.
	 */
	private List<FvWidget> mChildWidgetList = new ArrayList<FvWidget>();
	/**
	 * One permit shared by draw() and lockDrawing/unlockDrawing, so show and hide cannot change
	 * transition state while a frame is drawn.
	 */
	private Semaphore mSemaphore = new Semaphore(1);
	/**
	 * Taken when a listener is set and around each listener call in performTouchEvent, so a
	 * listener is not replaced while it is being called.
	 */
	private final Object mEventListenerAccessLock = new Object();


    
    /**
     * Holds start and goal geometry for an animated setGeometry; a new instance replaces it each
     * time one starts.
     */
    private SetGeometryAnimation mSetGeometryAnimation = new SetGeometryAnimation();
    /**
     * Reused across animated setRotation calls; it is cancelled first so the old run stops before
     * the new values are set.
     */
    private RotationAnimation mRotationAnimation = new RotationAnimation();
    /**
     * Stepped once per frame at the top of draw(); its animations are what move the geometry and
     * rotation.
     */
    private FvAnimationManager mAnimationManager = new FvAnimationManager();

	/**
	 * Returns the name, so widgets print by name in logs and dumps.
	 */
	@Override
    public String toString()
    {
	    return getName();
    }


    
    private Timer mEndOfTransitionTimer = new Timer();

    
    /**
     * Last event seen by dispatchTouchEvent, kept so hide can build a matching FV_MOTION_UP;
     * nothing here clears it.
     */
    private FvMotionEvent mLastMotionEvent = null;

	public VisibilityStatus getVisibilityStatus()
	{
		return mVisibilityStatus;
	}

	public TransitionAnimationType getTransitionAnimationType()
	{
		return mTransitionAnimationType;
	}
	
	/**
	 * Does nothing when no Activity can be found from the surface context, so callbacks posted
	 * through it are dropped for a widget without a surface.
	 */
	public void runOnUiThread(Runnable action)
    {
        Activity activity = getActivity();
        if(activity != null)
        {
            activity.runOnUiThread(action);
        }
    }
	
	/**
	 * Common path for every show overload: it updates state under the drawing lock and requests a
	 * frame, and draw() later completes the transition.
	 */
	private void show(TransitionAnimationType type, FvPoint destination, TransitionDestinationType destinationType, Anchor destinationAnchor, long duration)
    {
        // Holding the semaphore keeps draw() from reading the status, start time and parameters
        // halfway through this update.
        lockDrawing();
        
        // A duration of zero or less skips the animation. The status becomes SHOWN, and onShown
        // and the listener run synchronously on the caller's thread, unlike the timed path where
        // draw() posts them to the UI thread.
        if(duration <= 0)
        {
            mVisibilityStatus = VisibilityStatus.SHOWN;
            onShown();
            
            OnVisibilityStatusChangeCompletedListener listener = mFvListenerInfo.mOnVisibilityStatusChangeCompletedListener;
            if(listener != null)
            {
                listener.onShown(this);
            }
        }
        else
        {
            long time = SystemClock.elapsedRealtime();

            switch(mVisibilityStatus)
            {
                // Starting from fully hidden, the showing transition begins now.
                case HIDDEN:
                {
                    mTransitionStartedTime = time;
                    break;
                }
                // Reverses a running hide from its current point. With duration 150 and a hide
                // begun 50 ms earlier, the hide stood at (150 - 50) / 150 = 0.667 if its duration
                // was also 150. The start time moves back 100 ms, so showing resumes at 100 / 150
                // = 0.667.
                case HIDING:
                {
                    float progress = (time - mTransitionStartedTime) / (float)duration;
                    progress = progress > 1.0f ? 1.0f : progress;
                    progress = 1.0f - progress;
                    mTransitionStartedTime = (long)(time - progress * duration);
                    break;
                }
                // SHOWN and SHOWING keep their start time, so repeated show calls do not restart
                // the animation.
                case SHOWN:
                default:
                {
                    break;
                }
            }
            
            // An already SHOWN widget stays SHOWN, so a show on a visible widget only updates the
            // stored parameters.
            if(mVisibilityStatus != VisibilityStatus.SHOWN)
            {
                mVisibilityStatus = VisibilityStatus.SHOWING;
            }
        }
        
        // Parameters are stored even when the status did not change, and become the defaults for
        // the argument-free show() and hide().
        mTransitionAnimationType = type;
        mShowingDuration = duration;
        mTransitionDestinationAnchor = destinationAnchor;
        mTransitionDestinationType = destinationType;
        
        // A destination rejected by FvUtils.promiseFinite leaves the stored one in place, while
        // type, duration and anchor above still change.
        if(FvUtils.promiseFinite(destination.x(), destination.y()))
        {
            mTransitionDestination = destination;
        }
        
        unlockDrawing();
        

        // Requests a frame so draw() starts advancing the transition.
        requestRender();
    }
	
	/**
	 * ABSOLUTE form: the point is placed against destinationAnchor's edge of the parent.
	 */
	public void show(TransitionAnimationType type, FvFcPoint destination, Anchor destinationAnchor, long duration)
	{
		show(type, destination, TransitionDestinationType.ABSOLUTE, destinationAnchor, duration);
	}
	
	public void show(TransitionAnimationType type, FvDpPoint destination, Anchor destinationAnchor, long duration)
	{
	    show(type, destination, TransitionDestinationType.ABSOLUTE, destinationAnchor, duration);
	}
	
	/**
	 * Only the two Unit values are handled. The point type chosen decides later whether
	 * operateMatrixForShowingHiding converts the point from DP through the parent.
	 */
	public void show(TransitionAnimationType type, float x, float y, Unit unit, Anchor destinationAnchor, long duration)
	{
        if(unit == Unit.UNIT_FC)
        {
            show(type, new FvFcPoint(x, y), destinationAnchor, duration);
        }
        else if(unit == Unit.UNIT_DP)
        {
            show(type, new FvDpPoint(x, y), destinationAnchor, duration);
        }
	}
	
	/**
	 * RELATIVE form: the point is an offset from the widget's bottom-left, anchored BOTTOM_LEFT.
	 */
	public void show(TransitionAnimationType type, FvFcPoint destination, long duration)
	{
		show(type, destination, TransitionDestinationType.RELATIVE, Anchor.BOTTOM_LEFT, duration);
	}
	
	public void show(TransitionAnimationType type, FvDpPoint destination, long duration)
	{
	    show(type, destination, TransitionDestinationType.RELATIVE, Anchor.BOTTOM_LEFT, duration);
	}
	
	public void show(TransitionAnimationType type, float x, float y, Unit unit, long duration)
	{
        if(unit == Unit.UNIT_FC)
        {
            show(type, new FvFcPoint(x, y), duration);
        }
        else if(unit == Unit.UNIT_DP)
        {
            show(type, new FvDpPoint(x, y), duration);
        }
	}
	
	/**
	 * Reuses the stored destination, destination type and anchor, so only the type and duration
	 * change.
	 */
	public void show(TransitionAnimationType type, long duration)
	{
		show(type, mTransitionDestination, mTransitionDestinationType, mTransitionDestinationAnchor, duration);
	}
	
	/**
	 * Uses every stored default; after an earlier show(MOVE, 300), this animates MOVE for 300 ms.
	 */
	public void show()
	{
		show(mTransitionAnimationType, mShowingDuration);
	}
	
	/**
	 * Saves and restores type and duration because show stores its arguments. Without this, an
	 * instant show would leave NONE and 0 as the defaults for later show() calls.
	 */
	public void showImmediately()
    {
	    TransitionAnimationType typeTmp = mTransitionAnimationType;
	    long durationTmp = mShowingDuration;
	    
	    show(TransitionAnimationType.NONE, 0);
	    
	    mTransitionAnimationType = typeTmp;
	    mShowingDuration = durationTmp;
    }
	
	public void setTransitionAnimationType(TransitionAnimationType t)
	{
	    mTransitionAnimationType = t;
	}
	
	public void setTransitionAnimationEasingType(FvAnimation.EasingType easingType)
    {
	    mEasingType = easingType;
    };
	
    /**
     * Negative scales are ignored and the old value is kept.
     */
    public void setTransitionAnimationZoomInMaxScale(final float zoomInMaxScale)
    {
        if(zoomInMaxScale >= 0.0f)
        {
            mTransitionAnimationZoomInMaxScale = zoomInMaxScale;
        }
    }
	
	/**
	 * Negative scales are ignored and the old value is kept.
	 */
	public void setTransitionAnimationZoomOutMinScale(final float zoomOutMinScale)
    {
        if(zoomOutMinScale >= 0.0f)
        {
            mTransitionAnimationZoomOutMinScale = zoomOutMinScale;
        }
    }
	
	/**
	 * Stores point, anchor and ABSOLUTE together, and only when the point passes promiseFinite;
	 * otherwise nothing changes.
	 */
	public void setTransitionAnimationDestination(FvFcPoint destination, Anchor anchor)
	{
        if(FvUtils.promiseFinite(destination.x(), destination.y()))
        {
            mTransitionDestination = destination;
            mTransitionDestinationAnchor = anchor;
            mTransitionDestinationType = TransitionDestinationType.ABSOLUTE;
        }
	}
	
	public void setTransitionAnimationDestination(FvDpPoint destination, Anchor anchor)
	{
        if(FvUtils.promiseFinite(destination.x(), destination.y()))
        {
            mTransitionDestination = destination;
            mTransitionDestinationAnchor = anchor;
            mTransitionDestinationType = TransitionDestinationType.ABSOLUTE;
        }
	}
	
	/**
	 * The finiteness check comes before any field is touched, so a rejected call changes nothing.
	 */
	public void setTransitionAnimationDestination(float x, float y, Unit unit, Anchor anchor)
	{
        if(!FvUtils.promiseFinite(x, y))
        {
            return;
        }

        // Anchor and type are set before the unit check, so they change even if the unit matches
        // neither branch.
        mTransitionDestinationAnchor = anchor;
        mTransitionDestinationType = TransitionDestinationType.ABSOLUTE;
        
        if(unit == Unit.UNIT_FC)
        {
            mTransitionDestination = new FvFcPoint(x, y);
        }
        else if(unit == Unit.UNIT_DP)
        {
            mTransitionDestination = new FvDpPoint(x, y);
        }
	}
	
	/**
	 * Relative variant: forces BOTTOM_LEFT and RELATIVE together with the point.
	 */
	public void setTransitionAnimationDestination(FvFcPoint destination)
	{
		if(FvUtils.promiseFinite(destination.x(), destination.y()))
		{
		    mTransitionDestination = destination;
		    mTransitionDestinationAnchor = Anchor.BOTTOM_LEFT;
		    mTransitionDestinationType = TransitionDestinationType.RELATIVE;
		}
	}
	
	public void setTransitionAnimationDestination(FvDpPoint destination)
	{
	    if(FvUtils.promiseFinite(destination.x(), destination.y()))
	    {
	        mTransitionDestination = destination;
	        mTransitionDestinationAnchor = Anchor.BOTTOM_LEFT;
	        mTransitionDestinationType = TransitionDestinationType.RELATIVE;
	    }
	}
	
	public void setTransitionAnimationDestination(float x, float y, Unit unit)
	{
        if(!FvUtils.promiseFinite(x, y))
        {
            return;
        }
        
        mTransitionDestinationAnchor = Anchor.BOTTOM_LEFT;
        mTransitionDestinationType = TransitionDestinationType.RELATIVE;
        
        if(unit == Unit.UNIT_FC)
        {
            mTransitionDestination = new FvFcPoint(x, y);
        }
        else if(unit == Unit.UNIT_DP)
        {
            mTransitionDestination = new FvDpPoint(x, y);
        }
	}

	/**
	 * Read by the argument-free show(); a value of zero or less makes that call instant.
	 */
	public void setShowingDuration(long duration)
	{
		mShowingDuration = duration;
	}
	
	public void setHidingDuration(long duration)
	{
		mHidingDuration = duration;
	}
	
	/**
	 * Common path for every hide overload: it first closes any touch sequence still open, then
	 * updates transition state under the drawing lock.
	 */
	private void hide(TransitionAnimationType type, FvPoint destination, TransitionDestinationType destinationType, Anchor destinationAnchor, long duration)
	{
        // A widget that is not SHOWN gets no further events, so without this synthetic
        // FV_MOTION_UP the widget and its children could stay pressed, with mIsTargetEvent set,
        // after hiding. It is sent whenever any earlier event exists, not only in the middle of a
        // gesture.
        if(mLastMotionEvent != null)
        {
            // Built from the raw events and pointer ids of the last event, so coordinates match
            // what the receivers saw before.
            FvMotionEvent fakeEvent = new FvMotionEvent(FvMotionEvent.EventType.FV_MOTION_UP, mLastMotionEvent.getToolType(), mLastMotionEvent.getRawCurrentEvent(), mLastMotionEvent.getRawPreviousEvent(), mLastMotionEvent.getRawDownEvent(), mLastMotionEvent.getFinger1PointerId(), mLastMotionEvent.getFinger2PointerId());
            
            boolean isEventConsumed = false;
            // Same routing as dispatchTouchEvent: children are skipped only when this widget was
            // hit and intercepts.
            if(!mIsTargetEvent || !onInterceptTouchEvent(fakeEvent))
            {
                List<FvWidget> childList = copyChildren();
                // Last child first, matching the top-most-first order of normal dispatch; the
                // first child that consumes the event stops the loop.
                for(ListIterator<FvWidget> iterator = childList.listIterator(childList.size()); iterator.hasPrevious();)
                {
                    if(iterator.previous().dispatchTouchEvent(fakeEvent) == true)
                    {
                        isEventConsumed = true;
                        break;
                    }
                }
            }
            
            // Only a widget hit by the earlier down gets its own up, as in dispatchTouchEvent.
            if(isEventConsumed == false && mIsTargetEvent)
            {
                onTouchEvent(fakeEvent);
            }
            
            // Clears the hit flag so the next gesture starts fresh.
            mIsTargetEvent = false;
        }
        
        lockDrawing();
        
        // A duration of zero or less makes the widget HIDDEN at once and calls onHidden and the
        // listener on the caller's thread.
        if(duration <= 0)
        {
            mVisibilityStatus = VisibilityStatus.HIDDEN;
            onHidden();
            
            OnVisibilityStatusChangeCompletedListener listener = mFvListenerInfo.mOnVisibilityStatusChangeCompletedListener;
            if(listener != null)
            {
                listener.onHidden(this);
            }
        }
        else
        {
            long time = SystemClock.elapsedRealtime();

            switch(mVisibilityStatus)
            {
                // HIDING keeps its start time, so repeated hide calls do not restart. HIDDEN also
                // lands here and stays HIDDEN below.
                case HIDING:                
                default:
                {
                    break;
                }
                // Starting from fully shown, the hiding transition begins now.
                case SHOWN:
                {
                    mTransitionStartedTime = time;
                    break;
                }
                // Reverses a running show. With duration 75 and a show begun 25 ms earlier,
                // progress 25 / 75 = 0.333 inverts to 0.667, so the start moves back 50 ms.
                // calcTransitionProgress then gives (75 - 50) / 75 = 0.333, the value the show had
                // reached when both durations are 75.
                case SHOWING:
                {
                    float progress = (time - mTransitionStartedTime) / (float)duration;
                    progress = progress > 1.0f ? 1.0f : progress;
                    progress = 1.0f - progress;
                    mTransitionStartedTime = (long)(time - progress * duration);
                    break;
                }
            }
            
            // A HIDDEN widget stays HIDDEN; only SHOWN and SHOWING become HIDING.
            if(mVisibilityStatus != VisibilityStatus.HIDDEN)
            {
                mVisibilityStatus = VisibilityStatus.HIDING;
            }
        }
        
        // Stored as defaults for later show() and hide() calls, as in show.
        mTransitionAnimationType = type;
        mHidingDuration = duration;
        mTransitionDestinationAnchor = destinationAnchor;
        mTransitionDestinationType = destinationType;

        if(FvUtils.promiseFinite(destination.x(), destination.y()))
        {
            mTransitionDestination = destination;
        }
        
        unlockDrawing();

        requestRender();
	}
	
	public void hide(TransitionAnimationType type, FvFcPoint destination, Anchor destinationAnchor, long duration)
	{
		hide(type, destination, TransitionDestinationType.ABSOLUTE, destinationAnchor, duration);
	}
	
	public void hide(TransitionAnimationType type, FvDpPoint destination, Anchor destinationAnchor, long duration)
	{
	    hide(type, destination, TransitionDestinationType.ABSOLUTE, destinationAnchor, duration);
	}
	
	public void hide(TransitionAnimationType type, float x, float y, Unit unit, Anchor destinationAnchor, long duration)
	{
        if(unit == Unit.UNIT_FC)
        {
            hide(type, new FvFcPoint(x, y), destinationAnchor, duration);
        }
        else if(unit == Unit.UNIT_DP)
        {
            hide(type, new FvDpPoint(x, y), destinationAnchor, duration);
        }
	}
	
	public void hide(TransitionAnimationType type, FvFcPoint destination, long duration)
	{
		hide(type, destination, TransitionDestinationType.RELATIVE, Anchor.BOTTOM_LEFT, duration);
	}
	
	public void hide(TransitionAnimationType type, FvDpPoint destination, long duration)
	{
	    hide(type, destination, TransitionDestinationType.RELATIVE, Anchor.BOTTOM_LEFT, duration);
	}
	
	public void hide(TransitionAnimationType type, float x, float y, Unit unit, long duration)
    {
        if(unit == Unit.UNIT_FC)
        {
            hide(type, new FvFcPoint(x, y), duration);
        }
        else if(unit == Unit.UNIT_DP)
        {
            hide(type, new FvDpPoint(x, y), duration);
        }
    }
	
	public void hide(TransitionAnimationType type, long duration)
	{
		hide(type, mTransitionDestination, mTransitionDestinationType, mTransitionDestinationAnchor, duration);
	}
	
	public void hide()
	{
		hide(mTransitionAnimationType, mHidingDuration);
	}
	
	/**
	 * Saves and restores type and duration so the instant hide does not leave NONE and 0 as the
	 * defaults.
	 */
	public void hideImmediately()
    {
        TransitionAnimationType typeTmp = mTransitionAnimationType;
        long durationTmp = mHidingDuration;
        
        hide(TransitionAnimationType.NONE, 0);
        
        mTransitionAnimationType = typeTmp;
        mHidingDuration = durationTmp;
    }
	
    public void setIgnoringOnDraw(boolean ignoringOnDraw)
    {
        mIsIgnoringOnDraw = ignoringOnDraw;
    }

	/**
	 * Reads the field once into a local; with no surface there is nothing to render, and the call
	 * does nothing.
	 */
	public void requestRender()
	{
		FvSurfaceView surface = mSurfaceView;
		if(surface != null)
		{
			surface.requestRender();
		}
	}

	/**
	 * Draws the outline of the local area, x from 0 to 1 and y from 0 to myHeightIn(FC), as a line
	 * loop at z 10.
	 */
	private void drawBorder(final GL10 gl)
	{
	    // Texturing is turned off so the lines use the plain color; it is still off when the
	    // method returns.
	    gl.glDisable(GL10.GL_TEXTURE_2D);
	    gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);             // Clear texture ID.
        
	    // 現在の色の取得.
	    final float[] currentColor = new float[4];
        { ((GL11)gl).glGetFloatv( GL11.GL_CURRENT_COLOR, currentColor, 0 ); }
        
	    // Four (x, y, z) vertices, so the draw count below is 12 / 3 = 4.
	    FvGLUtils.vertexPointer(gl, mBorderVertices);
	    
	    // 線の色や太さ指定.
	    gl.glLineWidth(mBorderWidth);
	    gl.glColor4f(mBorderColorR, mBorderColorG, mBorderColorB, mBorderColorA);
	    
	    gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, mBorderVertices.length / 3);
	    
	    // 色や太さを復元.
	    gl.glLineWidth(1.0f);
	    // Restores the color read before, so later drawing is not tinted with the border color.
	    gl.glColor4f(currentColor[0], currentColor[1], currentColor[2], currentColor[3]);
	}
    
	/**
	 * Multiplies onto the current matrix the move and scale a transition shows at the given
	 * progress, where 1.0 is the resting position and 0.0 the destination. Used both when
	 * compositing and when predicting where the widget lands on screen for the background capture.
	 */
	private void operateMatrixForShowingHiding(GL10 gl, final float progress)
    {
        // A widget without a parent measures the destination against its own local size.
        FvWidget parent = getParent();
        if(parent == null)
        {
            parent = this;
        }

        // Stays at (0, 0) if the stored point is neither FC nor DP.
        FvFcPoint destination = new FvFcPoint(0.0f, 0.0f);
        if(mTransitionDestination instanceof FvFcPoint)
        {
            destination = new FvFcPoint((FvPoint)mTransitionDestination);
        }
        else if(mTransitionDestination instanceof FvDpPoint)
        {
            // DP destinations are converted to FC through the parent, so the result follows the
            // parent's current size.
            destination = FvCoordinateUtils.fcPointOf(parent, new FvDpPoint(mTransitionDestination));
        }

        // Current bottom-left in the parent's local FC space, where the parent is 1.0 wide.
        final FvFcPoint origin = fcBottomLeft();

        // RELATIVE: the stored point is an offset from the widget's own bottom-left; (0, -0.2)
        // starts or ends 0.2 below it.
        if(mTransitionDestinationType == TransitionDestinationType.RELATIVE)
        {
            destination.setX(origin.x() + destination.x());
            destination.setY(origin.y() + destination.y());
        }
        
        final float width = parent.myWidthIn(Unit.UNIT_FC);
        final float height = parent.myHeightIn(Unit.UNIT_FC);
        
        FvFcPoint destinationPos = new FvFcPoint(destination);
        
        // Turns the destination into a parent-local point measured from the bottom-left. On
        // centered axes the given coordinate is replaced by the parent's midpoint.
        switch(mTransitionDestinationAnchor)
        {
        case TOP_LEFT:
            // For top anchors y is a distance down from the top edge: parent height 0.75 and y 0.1
            // give 0.65.
            destinationPos.setY(height - destination.y());
            break;
        case TOP:
            destinationPos.setX(width / 2);
            destinationPos.setY(height - destination.y());
            break;                    
        case TOP_RIGHT:
            // For right anchors x is a distance in from the right edge: x 0.2 gives 1.0 - 0.2 =
            // 0.8 in a parent 1.0 wide.
            destinationPos.setX(width - destination.x());
            destinationPos.setY(height - destination.y());
            break;        
        case LEFT:
            destinationPos.setY(height / 2);
            break;              
        case CENTER:
            destinationPos.setX(width / 2);
            destinationPos.setY(height / 2);
            break;
        case RIGHT:
            destinationPos.setX(width - destination.x());
            destinationPos.setY(height / 2);
            break;            
        case BOTTOM_LEFT:
            break;                
        case BOTTOM:
            destinationPos.setX(width / 2);
            break;                    
        case BOTTOM_RIGHT:
            destinationPos.setX(width - destination.x());
            break;
        default:
            break;
        }   
        
        // The widget's FC size in the parent's units, the same units as origin and destinationPos.
        final float w = widthIn(Unit.UNIT_FC);
        final float h = heightIn(Unit.UNIT_FC);
        
        // Moves from the anchor point to the widget's bottom-left corner at the destination, using
        // the widget's own anchor.
        FvFcPoint cornerPos = new FvFcPoint(destinationPos);
        
        Anchor actualAnchor = getAnchor();
        // A RELATIVE destination already names the bottom-left corner.
        if(mTransitionDestinationType == TransitionDestinationType.RELATIVE)
        {
            actualAnchor = Anchor.BOTTOM_LEFT;
        }
        
        switch(actualAnchor)
        {
        case TOP_LEFT:
            // Top anchors put the destination at the widget's top edge, so the corner is one
            // height lower.
            cornerPos.setY(destinationPos.y() - h);
            break;
        case TOP:
            cornerPos.setX(destinationPos.x() - w / 2);
            cornerPos.setY(destinationPos.y() - h);
            break;                    
        case TOP_RIGHT:
            cornerPos.setX(destinationPos.x() - w);
            cornerPos.setY(destinationPos.y() - h);
            break;        
        case LEFT:
            cornerPos.setY(destinationPos.y() - h / 2);
            break;              
        case CENTER:
            cornerPos.setX(destinationPos.x() - w / 2);
            cornerPos.setY(destinationPos.y() - h / 2);
            break;
        case RIGHT:
            cornerPos.setX(destinationPos.x() - w);
            cornerPos.setY(destinationPos.y() - h / 2);
            break;            
        case BOTTOM_LEFT:
            break;                
        case BOTTOM:
            cornerPos.setX(destinationPos.x() - w / 2);
            break;                    
        case BOTTOM_RIGHT:
            cornerPos.setX(destinationPos.x() - w);
            break;
        default:
            break;
        }
        
        // Offset from the resting bottom-left to the destination corner, in parent units.
        float physicalX = cornerPos.x() - origin.x();
        float physicalY = cornerPos.y() - origin.y();
        
        // Dividing by the widget's FC width turns the offset into the widget's local units, the
        // units of the matrix this is applied to.
        float normalizedX = physicalX / w;
        float normalizedY = physicalY / w;
        
        // Linear in progress: no offset at 1.0 and the full offset at 0.0. For example,
        // normalizedX 0.4 at progress 0.25 gives 0.3.
        float finalX = normalizedX * (1.0f - progress);
        float finalY = normalizedY * (1.0f - progress);
        
        // Types without zoom keep scale 1, so the correction below adds nothing for them.
        float scale = 1.0f;
        switch(mTransitionAnimationType)
        {
        case ZOOM_IN_FADE_OUT:
        {
            // Runs from the maximum scale at progress 0 down to 1 at progress 1; with a maximum of
            // 1.3 and progress 0.5 the scale is 1.15.
            scale = 1.0f + (mTransitionAnimationZoomInMaxScale - 1.0f) * (1.0f - progress);
            break;
        }
        case ZOOM_OUT:
        case ZOOM_OUT_FADE_OUT:
        {
            // Runs from the minimum scale at progress 0 up to 1 at progress 1; with a minimum of 0
            // and progress 0.5 the scale is 0.5.
            scale = mTransitionAnimationZoomOutMinScale + (1.0f - mTransitionAnimationZoomOutMinScale) * progress;
            break;
        }
        default:
            break;
        }
      
        // Room freed, or taken when scale is above 1, by scaling about the bottom-left. The switch
        // below shifts by all, half or none of it so the widget scales about its anchor point.
        physicalX = myWidthIn(Unit.UNIT_FC) * (1.0f - scale);        
        physicalY = myHeightIn(Unit.UNIT_FC) * (1.0f - scale);

        // Cases fall through: TOP, CENTER and BOTTOM halve the x shift and continue into the next
        // case. For CENTER with local size 1.0 × 0.5 and scale 0.5, the x shift is 0.5 / 2 = 0.25
        // and the y shift 0.25 / 2 = 0.125, so the scaled widget stays centered.
        switch(actualAnchor)
        {
        case TOP_LEFT:
        {
            finalY += physicalY;
            break;
        }
        case TOP:
        {
            physicalX /= 2;
        }
        case TOP_RIGHT:
        {
            finalX += physicalX;
            finalY += physicalY;
            break;
        }        
        case CENTER:
        {
            physicalX /= 2;
        }
        case RIGHT:
        {
            finalX += physicalX;
        }       
        case LEFT:
        {
            finalY += physicalY / 2;
            break;
        }          
        case BOTTOM:
        {
            physicalX /= 2;
        }                
        case BOTTOM_RIGHT:
        {
            finalX += physicalX;
            break;
        }
        case BOTTOM_LEFT:
        default:
        {
            break;
        }
        }
        
        // Translate comes before scale, so the shift is in unscaled local units and the scale acts
        // about the shifted bottom-left.
        switch(mTransitionAnimationType)
        {
        case ZOOM_IN_FADE_OUT:
        case ZOOM_OUT:
        case ZOOM_OUT_FADE_OUT:
        {
            gl.glTranslatef(finalX, finalY, 0.0f);
            gl.glScalef(scale, scale, 1.0f);
            break;
        }
        case MOVE:
        case MOVE_FADE_OUT:
        {
            gl.glTranslatef(finalX, finalY, 0.0f);
            break;
        }
        // FADE_OUT, NONE and CUSTOM apply no transform here.
        default:
            break;
        }
    }
	
	/**
	 * Returns progress toward fully shown: rising from 0 to 1 while SHOWING, falling from 1 toward
	 * 0 while HIDING, fixed at 1 for SHOWN and 0 for HIDDEN. The value is then reshaped by
	 * mEasingType.
	 */
	private float calcTransitionProgress(VisibilityStatus status)
	{
        final long time = SystemClock.elapsedRealtime();
        float progress = 0.0f;

        // Elapsed ms since the transition start; it can exceed the duration until draw() changes
        // the status.
        float src = time - mTransitionStartedTime;
        
        if(status == VisibilityStatus.HIDING)
        {
            // Hiding duration 75 with 25 ms elapsed gives (75 - 25) / 75 = 0.667; just past the
            // end the value can drop below 0 for a frame.
            progress = (mHidingDuration - src) / mHidingDuration;
        }
        else if(status == VisibilityStatus.SHOWING)
        {
            // A duration of 150 ms with 60 ms elapsed gives 0.4.
            progress = src / mShowingDuration;
        }
        else if(status == VisibilityStatus.SHOWN)
        {
            progress = 1.0f;
        }
        else if(status == VisibilityStatus.HIDDEN)
        {
            progress = 0.0f;
        }
        
        // Each easing passes the linear progress through the cumulative curve of
        // FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE; the default case leaves it linear.
        switch(mEasingType)
        {
            default:
            {
                break;
            }
            // While SHOWING, the curve is read at 0.5 * progress and doubled; otherwise it is read
            // at 0.5 + 0.5 * progress, doubled and lowered by 1. The result is capped at 1.
            case EASING_SMOOTH_START:
            {
                if(mVisibilityStatus == VisibilityStatus.SHOWING)
                {
                    progress = 2.0f * FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(0.5f * progress);
                }
                else
                {
                    progress = 2.0f * FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(0.5f + 0.5f * progress) - 1.0f;
                }
                progress = (progress > 1.0f ? 1.0f : progress);
                break;
            }         
            // Uses the opposite halves of the curve from EASING_SMOOTH_START and floors the result
            // at 0 instead of capping it.
            case EASING_SMOOTH_END:
            {
                if(mVisibilityStatus == VisibilityStatus.SHOWING)
                {
                    progress = 2.0f * FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(0.5f + 0.5f * progress) - 1.0f;
                }
                else
                {
                    progress = 2.0f * FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(0.5f * progress);
                }
                progress = (progress < 0.0f ? 0.0f : progress);
                break;
            }
            // Passes progress to the cumulative curve unchanged.
            case EASING_BOTH:
            {
	            progress = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(progress);
	            break;
            }
        }
        
        return progress;
	}

	/**
	 * Fills the local area with mBackGroundColor, its alpha multiplied by transparentRate. It
	 * synchronizes on the same monitor as the color setter.
	 */
	private synchronized void drawBackgroundColor(final GL10 gl, final float transparentRate)
    {
        if(mBackGroundColor != 0)
        {
            // Depth is cleared before and after the fill, so depth values from other drawing do
            // not affect it and it leaves none behind.
            gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
            
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            // glColor4x takes 16.16 fixed point where 0x10000 is 1.0, and each 8-bit channel c
            // becomes c * 0x10000 / 0xFF. Alpha 0x80 at rate 0.5 gives (int)(128 * 0.5) = 64, then
            // 64 * 65536 / 255 = 16448, about 0.25.
            gl.glColor4x((mBackGroundColor >> 16 & 0xFF) * 0x10000 / 0xFF, (mBackGroundColor >> 8 & 0xFF) * 0x10000 / 0xFF, (mBackGroundColor >> 0 & 0xFF) * 0x10000 / 0xFF, ((int)((mBackGroundColor >> 24 & 0xFF) * transparentRate)) * 0x10000 / 0xFF);
            float[] vertices = FvGLUtils.createRectangleVertices(myWidthIn(Unit.UNIT_FC), myHeightIn(Unit.UNIT_FC));
            FvGLUtils.vertexPointer(gl, vertices);
            gl.glPushMatrix();
                // Shifts by half the local size so the rectangle lines up with the 0..1 by
                // 0..myHeight area, as the four-argument call in draw() does with an explicit
                // center.
                gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
            gl.glPopMatrix();
            // Resets the color to opaque white and turns texturing back on for the onDraw that
            // follows.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            
            gl.glEnable(GL10.GL_TEXTURE_2D);
            
            gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
        }
    }

	/**
	 * Draws a captured texture over the local area with the given texture coordinates; clamping
	 * stops edge texels from wrapping in from the opposite side.
	 */
	private synchronized void drawBackgroundWithTexture(final GL10 gl, final int backgroundTexture, final float[] textureCoordinates)
    {
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
        
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, backgroundTexture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        
        float[] vertices = FvGLUtils.createRectangleVertices(myWidthIn(Unit.UNIT_FC), myHeightIn(Unit.UNIT_FC));
        FvGLUtils.vertexPointer(gl, vertices);
        FvGLUtils.texCoordPointer(gl, textureCoordinates);
        
        gl.glPushMatrix();
            gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
        gl.glPopMatrix();
        
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
    }
    
    /**
     * Copies into a new texture the framebuffer pixels the widget will cover at refProgress.
     * Returns the texture id and texture coordinates trimmed to the exact sub-pixel area.
     */
    private Pair<Integer, float[]> captureOnScreenFrameBuffer(GL10 gl, int textureSize, float refProgress)
    {   
        GL11 gl11 = (GL11)gl;
        
        // The transition matrix is applied only to read its resulting translation and scale, then
        // popped, so the current matrix is left unchanged.
        gl.glPushMatrix();
        
            operateMatrixForShowingHiding(gl, refProgress);
            
            float offsetX = FvGLUtils.getCurrentTranslationX(gl11);
            float offsetY = FvGLUtils.getCurrentTranslationY(gl11);
            float scaleX = FvGLUtils.getAffineFactorXX(gl11);
            float scaleY = FvGLUtils.getAffineFactorYY(gl11);

        gl.glPopMatrix();
        
        // Both x and y are multiplied by the surface width, so one unit of the read matrix counts
        // as the surface width in pixels on both axes.
        float surfaceWidth = getSurfaceView().getWidth();
        
        // The caller owns this texture; draw() frees it with unregisterTexture right after drawing
        // it.
        int texId = FvGLUtils.genTexture(gl, textureSize);

        float x1 = offsetX * surfaceWidth;
        float y1 = offsetY * surfaceWidth;
        // Right and top edges: the local size, 1.0 by myHeightIn, times the matrix scale,
        // converted to pixels.
        float x2 = x1 + myWidthIn(Unit.UNIT_FC) * surfaceWidth * scaleX;
        float y2 = y1 + myHeightIn(Unit.UNIT_FC) * surfaceWidth * scaleY;
        
        // 画素境界に揃えた取り込み範囲と，その端数.
        int left = (int)x1;
        // Integer casts give the pixel the capture starts at, and the fraction is kept to offset
        // texture coordinates. With x1 = 10.4 and x2 = 110.0: left 10, fraction 0.4, captureWidth
        // 110.0 - 10.4 + 0.4 + 1 = 101.0, width 101.
        float fractionX = x1 - left;
        float captureWidth = x2 - x1 + fractionX + 1;
        int width = (int)captureWidth;
        int bottom = (int)y1;
        float fractionY = y1 - bottom;
        float captureHeight = y2 - y1 + fractionY + 1;
        int height = (int)captureHeight;
        
        float[] textureCoordinates = FvGLUtils.captureFrameBuffer(gl,
                        left,
                        bottom,
                        width,
                        height,
                        texId);
        
        // Fractions in texture units: the part of a pixel cut off at the start edge (t, l) and the
        // part lost when the capture size was truncated (b, r).
        float t = fractionY / textureSize;
        float b = (captureHeight - height) / textureSize;
        float l = fractionX / textureSize;
        float r = (captureWidth - width) / textureSize;
        
        // The array holds an (s, t) pair per vertex. Left-edge s values move right by l,
        // right-edge s values move left by r, and t values shift by t or b, trimming the sampled
        // area to the unrounded rectangle.
        textureCoordinates[0] += l;
        textureCoordinates[1] -= t;
        
        textureCoordinates[2] += l;
        textureCoordinates[3] += b;
        
        textureCoordinates[4] -= r;
        textureCoordinates[5] -= t;
        
        textureCoordinates[6] -= r;
        textureCoordinates[7] += b;

        return new Pair<Integer, float[]>(texId, textureCoordinates);
    }
    
    /**
     * Draws this widget and its subtree for one frame on the GL thread. It steps animations,
     * completes finished transitions, then either draws directly (SHOWN or CUSTOM) or renders
     * off-screen and composites with the transition transform. The parent's drawFcChild or
     * drawDpChild calls it with the matrix already scaled to local units.
     */
    void draw(final GL10 gl)
    {
        if(mIsIgnoringOnDraw)
        {
            return;
        }
      
        // Animations are applied before the semaphore is taken; each pushes its interpolated value
        // through setGeometry or setRotation.
        mAnimationManager.update();
        for(FvAnimation a : mAnimationManager.getAllAnimations())
        {
            if(a instanceof SetGeometryAnimation)
            {
                SetGeometryAnimation animation = (SetGeometryAnimation)a;

                // Linear blend of start and goal by the animation's progress: startX 0.1 and goalX
                // 0.5 at progress 0.25 give 0.2.
                float x = animation.startX * (1.0f - animation.getProgress()) + animation.goalX * animation.getProgress();
                float y = animation.startY * (1.0f - animation.getProgress()) + animation.goalY * animation.getProgress();
                float w = animation.startWidth * (1.0f - animation.getProgress()) + animation.goalWidth * animation.getProgress();
                float h = animation.startHeight * (1.0f - animation.getProgress()) + animation.goalHeight * animation.getProgress();
                
                // Always written as FC with BOTTOM_LEFT, because start and goal were converted to
                // that form; NOT_REQUIRED keeps this call from cancelling the animation driving
                // it.
                setGeometry(
                        Unit.UNIT_FC,
                        x, y, x + w, y + h,
                        Anchor.BOTTOM_LEFT,
                        RequireCancelAnimation.CANCEL_ANIMATION_NOT_REQUIRED);
            }
            else if(a instanceof RotationAnimation)
            {
                RotationAnimation animation = (RotationAnimation)a;
                
                setRotation(animation.startRotation * (1.0f - animation.getProgress()) + animation.goalRotation * animation.getProgress());
            }
        }
      
        // Blocks while show, hide or lockDrawing holds the permit; an interrupt skips the whole
        // frame.
        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        FvSurfaceView surface = mSurfaceView;
        VisibilityStatus statusTmp;
        
        // Synchronized on this, the monitor the synchronized setters use, while the status is read
        // and possibly completed.
        synchronized(this)
        {
            // The test uses >, so at exactly the duration the widget stays SHOWING for one more
            // frame.
            if(mVisibilityStatus == VisibilityStatus.SHOWING
                    && SystemClock.elapsedRealtime() - mTransitionStartedTime > mShowingDuration)
            {
                mVisibilityStatus = VisibilityStatus.SHOWN;
                
                // Completion callbacks go to the UI thread, not the GL thread; with no reachable
                // Activity they are not delivered.
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        onShown();
                        
                        OnVisibilityStatusChangeCompletedListener listener = mFvListenerInfo.mOnVisibilityStatusChangeCompletedListener;
                        if(listener != null)
                        {
                            listener.onShown(FvWidget.this);
                        }
                    }
                });
            }
            else if(mVisibilityStatus == VisibilityStatus.HIDING
                    && SystemClock.elapsedRealtime() - mTransitionStartedTime > mHidingDuration)
            {
                mVisibilityStatus = VisibilityStatus.HIDDEN;
                
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        onHidden();
                        
                        OnVisibilityStatusChangeCompletedListener listener = mFvListenerInfo.mOnVisibilityStatusChangeCompletedListener;
                        if(listener != null)
                        {
                            listener.onHidden(FvWidget.this);
                        }
                    }
                });
            }
            
            // Snapshot of the status used for the rest of this frame.
            statusTmp = mVisibilityStatus;
        }
        
        // Computed once here; it also serves as the fade alpha and the transform factor below.
        final float progress = calcTransitionProgress(statusTmp);
        
        // Nothing is drawn without a surface or when HIDDEN, and the children are skipped too. The
        // permit must be released on this early return.
        if(surface == null || statusTmp == VisibilityStatus.HIDDEN)
        {
            mSemaphore.release();
            return;
        }
        
        // blanking marks that drawing goes to an off-screen target and must be composited at the
        // end; source holds that target's texture and render buffer.
        boolean blanking = false;
        Pair source = new Pair<Integer, float[]>(0, null);
        
        final float density = surface.getDensity();
        
        // Widget size in pixels: the DP size times the surface density.
        float w = widthIn(Unit.UNIT_DP) * density;
        float h = heightIn(Unit.UNIT_DP) * density;
        
        // Side of the square texture: the value FvGLUtils.nextPowerOf2 gives for the larger pixel
        // side.
        float size = Math.max(w, h);
        int textureSize = FvGLUtils.nextPowerOf2((int)size);
        // Above 2048 both sides are scaled by 2048 / size: 3000 × 1500 becomes 2048 × 1024 with
        // textureSize 2048.
        if(textureSize > 2048)  // テクスチャサイズの上限
        {
            w = w * 2048 / size;
            h = h * 2048 / size;
            textureSize = 2048;
        }
        
        // Transitions other than CUSTOM render off-screen, so the whole subtree can be moved,
        // scaled and faded as one image.
        if((statusTmp == VisibilityStatus.SHOWING || statusTmp == VisibilityStatus.HIDING)
                && mTransitionAnimationType != TransitionAnimationType.CUSTOM)
        {
            blanking = true;
            
            // Captured before the off-screen target is bound, while the framebuffer still holds
            // what lies under the widget's position at this progress.
            Pair<Integer, float[]> captured = captureOnScreenFrameBuffer(gl, textureSize, progress);

            // Starts rendering into a blank square of textureSize pixels; the returned pair is
            // freed after compositing.
            source = FvGLUtils.startOffScreenRenderingFromBlank(gl, textureSize);
            
            // The current modelview is handed to the texture pool with the texture size, so
            // drawing in the off-screen target uses a matching matrix and viewport. The previous
            // setup is pushed here and restored after compositing.
            FloatBuffer matrixBuffer = FloatBuffer.allocate(16); 
            ((GL11)gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, matrixBuffer);
            
            surface.getTexturePool().pushStandardMatrixAndViewPortGeometry();
            surface.getTexturePool().setStandardMatrixAndViewPortGeometry(matrixBuffer, textureSize, textureSize);
                        
            // Matched by the glPopMatrix right after endOffScreenRendering.
            gl.glPushMatrix();
            
            // Scales local units by w / textureSize, the share of the texture the widget's width
            // takes up.
            gl.glScalef(w / textureSize, w / textureSize, w / textureSize);
            
            // The captured background goes into the off-screen image first, so the composite
            // starts with what was already on screen there; its texture is freed right after.
            drawBackgroundWithTexture(gl, captured.first, captured.second);
            FvGLUtils.unregisterTexture(gl, captured.first);
        }
        
        // Opaque white with texturing on, so onDraw starts from a neutral color.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        gl.glPushMatrix();

        {
            // Rotation about the local center: translate to the center, rotate, translate back.
            // Rotating about -z turns positive angles clockwise when y points up.
            if(mRotation != 0.0f)
            {
                gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2, myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
                gl.glRotatef(mRotation, 0.0f, 0.0f, -1.0f);
                gl.glTranslatef(-myWidthIn(Unit.UNIT_FC) / 2, -myHeightIn(Unit.UNIT_FC) / 2, 0.0f);
            }
            
            switch(statusTmp)
            {
                case SHOWING:
                case HIDING:
                {
                    // Fading types fade the background color with progress, other non-CUSTOM types
                    // draw it opaque, and CUSTOM draws none.
                    if(mTransitionAnimationType == TransitionAnimationType.FADE_OUT
                            || mTransitionAnimationType == TransitionAnimationType.MOVE_FADE_OUT
                            || mTransitionAnimationType == TransitionAnimationType.ZOOM_IN_FADE_OUT
                            || mTransitionAnimationType == TransitionAnimationType.ZOOM_OUT_FADE_OUT)
                    {
                        drawBackgroundColor(gl, progress);
                    }
                    else if(mTransitionAnimationType != TransitionAnimationType.CUSTOM)
                    {
                        drawBackgroundColor(gl, 1.0f);
                    }
                    
                    // CUSTOM lets subclasses place children and draw from progress. The draw hooks
                    // receive a freshly computed progress, slightly later than the one given to
                    // the arrange hook.
                    if(mTransitionAnimationType == TransitionAnimationType.CUSTOM)
                    {
                        if(statusTmp == VisibilityStatus.HIDING)
                        {
                            arrangeChildrenForCustomHiding(progress);
                            onDrawHiding(gl, calcTransitionProgress(statusTmp));
                        }
                        else if(statusTmp == VisibilityStatus.SHOWING)
                        {
                            arrangeChildrenForCustomShowing(progress);
                            onDrawShowing(gl, calcTransitionProgress(statusTmp));
                        }
                    }
                    else
                    {
                        this.onDraw(gl);
                    }
                    
                    // Requests the next frame, so the transition keeps advancing until the status
                    // changes.
                    requestRender();
                    break;
                }
                case SHOWN:
                {
                    // A resting widget draws its background fully opaque, then its content.
                    drawBackgroundColor(gl, 1.0f);
                    onDraw(gl);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        
        // Pops the rotation, so children are drawn unrotated in the widget's local space.
        gl.glPopMatrix();
        
        // End of myself drawing.
        
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
      
        // Children are drawn after this widget's own content, into the off-screen target when
        // blanking.
        onStartDrawingChildren(gl);
        drawChildren(gl);
        onEndDrawingChildren(gl);
      
        if(mShowsBorder)
        {
            drawBorder(gl);
        }
        
        // Composites the off-screen image into the previous target with the transition transform.
        if(blanking)
        {
            // The order matters: end the off-screen target, pop the scale matrix pushed at setup,
            // then restore the texture pool's matrix and viewport.
            FvGLUtils.endOffScreenRendering(gl);
            
            gl.glPopMatrix();
            
            surface.getTexturePool().popStandardMatrixAndViewPortGeometry();
            
            gl.glEnable(GL10.GL_TEXTURE_2D);
            
            // Fading types use progress as the alpha of the current color, 0 at the hidden end and
            // 1 when fully shown.
            if(mTransitionAnimationType == TransitionAnimationType.FADE_OUT
                    || mTransitionAnimationType == TransitionAnimationType.ZOOM_OUT_FADE_OUT
                    || mTransitionAnimationType == TransitionAnimationType.ZOOM_IN_FADE_OUT
                    || mTransitionAnimationType == TransitionAnimationType.MOVE_FADE_OUT)
            {
                gl.glColor4f(1.0f, 1.0f, 1.0f, progress);
            }
            
            gl.glPushMatrix();

            // Rectangle of the local size centered at half width and height, so it covers the 0..1
            // by 0..myHeight area.
            FvGLUtils.vertexPointer(gl, FvGLUtils.createRectangleVertices(myWidthIn(Unit.UNIT_FC), myHeightIn(Unit.UNIT_FC), myWidthIn(Unit.UNIT_FC) / 2, myHeightIn(Unit.UNIT_FC) / 2));
            
            gl.glBindTexture(GL10.GL_TEXTURE_2D, (Integer)source.first); // height と width は同じ.

            // Move and zoom types place the image at its transition position; FADE_OUT and NONE
            // draw it at rest.
            switch(mTransitionAnimationType)
            {
                case ZOOM_IN_FADE_OUT:
                case ZOOM_OUT:
                case ZOOM_OUT_FADE_OUT:
                case MOVE:
                case MOVE_FADE_OUT:
                {
                    operateMatrixForShowingHiding(gl, progress);
                    break;
                }
                default:
                {
                    break;
                }
            }
            
            // Samples the w × h region at the top of the texture, with t running from (textureSize
            // - h) / textureSize to 1. With textureSize 1024, w 600 and h 400: s runs 0 to 0.586
            // and t runs 0.609 to 1.0.
            FvGLUtils.texCoordPointer(gl, FvGLUtils.createTextureCoordinates(0, (float)(textureSize - h) / textureSize, w / textureSize, 1.0f));
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);            
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            
            gl.glClear(GL10.GL_DEPTH_BUFFER_BIT); // 他を邪魔しないようにする.
            
            gl.glPopMatrix();
            
            // Frees the off-screen texture and render buffer created at setup.
            FvGLUtils.unregisterTextureAndRenderBuffer(gl, source);
        }
        
        FvGLUtils.outputGLErrorLogIfAny(gl);
        
        // Releases the permit taken above; every return after the acquire has to release it.
        mSemaphore.release();
    }
    
    /**
     * Default CUSTOM showing ignores progress and draws the normal content.
     */
    public void onDrawShowing(GL10 gl, float progress)
    {
        this.onDraw(gl);
    }

    /**
     * Default CUSTOM hiding ignores progress and draws the normal content.
     */
    public void onDrawHiding(GL10 gl, float progress)
    {
        this.onDraw(gl);
    }

    /**
     * \brief 子ウィジェットの描画.
     * pGl OpenGL ES 1.1 インターフェース.
     */
    private void drawChildren(final GL10 gl)
    {
        // Works on a copy, so the child-list lock is not held while children draw and list changes
        // take effect on the next frame.
        List<FvWidget> childList = copyChildren();
        
        for(FvWidget child : childList)
        {
            onStartDrawingChild(gl, child);
            {
                // Each child is positioned by its own unit.
                if(child.mUnit == Unit.UNIT_FC)
                {
                    drawFcChild(gl, child);
                }
                else if(child.mUnit == Unit.UNIT_DP)
                {
                    drawDpChild(gl, child);
                }
            }
            onEndDrawingChild(gl, child);
        }
    }
    
    /**
     * \brief 子ウィジェットの描画.
     * pChild UnitFC の子ウィジェット.
     * pGl OpenGL ES 1.1 インターフェース.
     */
    private void drawFcChild(final GL10 gl, FvWidget child)
    {
        // Push and pop keep each child's translate and scale from reaching its siblings.
        gl.glPushMatrix();
        {
            translateFromParentsOriginToFcChildsOrigin(gl, child);
            // Scaling by the child's FC width gives the child a local width of 1.0: a 0.5 × 0.25
            // child gets local size 1.0 × 0.5.
            float ratio = child.widthIn(Unit.UNIT_FC);
            gl.glScalef(ratio, ratio, 1.0f);
            child.draw(gl);
        }
        gl.glPopMatrix();
    }
    
    /**
     * \brief 自ウィジェット座標系の原点から、DPの子ウィジェット原点までの並行移動.
     */
    private void translateFromParentsOriginToDpChildsOrigin(GL10 gl, FvWidget child) {
        // Only DP children are moved here; FC children use the FC counterpart.
        if ( child.getUnit() != Unit.UNIT_DP ) {
            return;
        }
        
        // Converts the child's DP bottom-left into this widget's FC local space, which needs the
        // surface that drawDpChild checks for.
        FvFcPoint childPoint = FvCoordinateUtils.fcPointOf(this, child.dpBottomLeft());
        
        gl.glTranslatef( childPoint.x(), childPoint.y(), 0.0f);
    }


    /**
     * \brief 自ウィジェット座標系の原点から、FCの子ウィジェット原点までの並行移動.
     */
    private void translateFromParentsOriginToFcChildsOrigin(GL10 gl, FvWidget child) {
        if ( child.getUnit() != Unit.UNIT_FC ) {
            return;
        }

        // The FC bottom-left is already in this widget's local units, so no conversion is needed.
        FvFcPoint childPoint = child.fcBottomLeft();

        gl.glTranslatef( childPoint.x(), childPoint.y(), 0.0f);
    }


    
    /**
     * \brief 子ウィジェットの描画.
     * pChild UnitDP の子ウィジェット.
     * pGl OpenGL ES 1.1 インターフェース.
     */
    private void drawDpChild(final GL10 gl, FvWidget child) {
        // DP-to-FC conversion needs the surface, so DP children are not drawn without one.
        if ( mSurfaceView == null ) {
            return;
        }
        gl.glPushMatrix();
        {
            translateFromParentsOriginToDpChildsOrigin( gl, child );
            float ratio = child.widthIn(Unit.UNIT_FC);
            gl.glScalef(ratio, ratio, 1.0f);
            child.draw(gl);
        }
        gl.glPopMatrix();
    }




	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジットの位置とサイズを一度に設定します．
	 * @param left FvCoordinate 座標系の左下の X 座標
	 * @param bottom FvCoordinate 座標系の左下の Y 座標
	 * @param right FvCoordinate 座標系の右上の X 座標
	 * @param top FvCoordinate 座標系の右上の Y 座標
	 * @deprecated Unit 版を使用し Anchor を指定することを強く推奨します.
	 */
	@Deprecated
	public synchronized void setGeometry(float left, float bottom, float right, float top)
	{
        // Deprecated form: treats the values as FC with a BOTTOM_LEFT anchor.
        if(!FvUtils.promiseFinite(left, bottom, right, top))
        {
            return;
        }
        
        setGeometry(Unit.UNIT_FC, left, bottom, right , top, Anchor.BOTTOM_LEFT);
	}

	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジットの位置とサイズを DP 座標系で一度に設定します．
	 * @param left DP 座標系の左下の X 座標
	 * @param bottom DP 座標系の左下の Y 座標
	 * @param right DP 座標系の右上の X 座標
	 * @param top DP 座標系の右上の Y 座標
	 * @param a アンカーを設定します
	 * @deprecated Unit 版を使用し Anchor を指定することを強く推奨します.
	 */
	@Deprecated
	public synchronized void setGeometryInDp(float left, float bottom, float right, float top, Anchor a)
	{
        // Deprecated form: treats the values as DP with the given anchor.
        if(!FvUtils.promiseFinite(left, bottom, right, top))
        {
            return;
        }
        
        setGeometry(Unit.UNIT_DP, left, bottom, right , top, a);
	}
	
	/**
	 * \brief 指定の単位で Geometry を設定する.
	 * \param unit 指定する座標系のUnit.
	 * \param left 左下の X 座標
     * \param bottom 左下の Y 座標
     * \param right 右上の X 座標
     * \param top 右上の Y 座標
	 * \param a アンカーを設定します
	 * \param animateChange 変更をアニメーションさせるか
	 */
	public synchronized void setGeometry(final Unit unit, float left, float bottom, float right, float top, Anchor a, final boolean animateChange)
	{
		setGeometry(unit, left, bottom, right, top, a, animateChange, RequireCancelAnimation.CANCEL_ANIMATION_REQUIRED);
	}
	
	/**
	 * Animated geometry change: converts the goal to FC bottom-left form and starts a 500 ms
	 * SetGeometryAnimation that draw() steps each frame. When it ends, the widget's unit is FC and
	 * its anchor BOTTOM_LEFT, whatever unit and anchor were passed.
	 */
	private synchronized void setGeometry(final Unit unit, float left, float bottom, float right, float top, Anchor a, final boolean animateChange, final RequireCancelAnimation requireCancelAnimation)
    {
	    if(!animateChange)
	    {
	        setGeometry(unit, left, bottom, right, top, a, requireCancelAnimation);
	        return;
	    }
	    
        // Without a surface the values cannot be converted nor the animation driven, so the call
        // does nothing, not even an immediate change.
        FvSurfaceView surface = getSurfaceView();
        if(surface == null)
        {
            return;
        }
  
        // Clears the manager before starting, including any rotation animation it holds.
        mAnimationManager.endAllAnimations();
        mAnimationManager.removeAllAnimations();
        
        // Start state in the parent's FC units, in bottom-left form.
        FvFcPoint fcBottomLeft = fcBottomLeft();
        FvFcSize fcSize = getFcSize();
        
        mSetGeometryAnimation = new SetGeometryAnimation();
	    mSetGeometryAnimation.startX = fcBottomLeft.x();
	    mSetGeometryAnimation.startY = fcBottomLeft.y();
        mSetGeometryAnimation.startWidth = fcSize.width();
        mSetGeometryAnimation.startHeight = fcSize.height();
	    
        // A widget without a parent uses the surface's size in place of a parent's.
        float parentDpWidth = getParent() == null ? surface.widthIn(Unit.UNIT_DP) : getParent().widthIn(Unit.UNIT_DP);
        float parentFcWidth = getParent() == null ? surface.widthIn(Unit.UNIT_FC) : getParent().widthIn(Unit.UNIT_FC);
        float parentFcHeight = getParent() == null ? surface.heightIn(Unit.UNIT_FC) : getParent().heightIn(Unit.UNIT_FC);
        
        // DP becomes FC by dividing by the parent's DP width, y included, because FC lengths are
        // fractions of width: 100 dp in a 400 dp parent is 0.25.
        if(unit == Unit.UNIT_DP)
        {
            left /= parentDpWidth;
            right /= parentDpWidth;
            bottom /= parentDpWidth;
            top /= parentDpWidth;
        }
        
        // abs allows the edges in either order.
        float goalWidth = Math.abs(left - right);
        float goalHeight = Math.abs(bottom - top);
        
        mSetGeometryAnimation.goalWidth = goalWidth;
        mSetGeometryAnimation.goalHeight = goalHeight;
	    
        // Converts the anchor-relative goal to a bottom-left position. For TOP_RIGHT in a parent
        // 1.0 × 0.75 with left 0.1, right 0.4, bottom 0.05 and top 0.25: goalX = 1.0 - 0.4 = 0.6
        // and goalY = 0.75 - 0.25 = 0.5.
        switch(a)
        {
        case TOP_LEFT:
            mSetGeometryAnimation.goalX = Math.min(left, right);
            mSetGeometryAnimation.goalY = parentFcHeight - Math.max(bottom, top);
            break;
        case TOP:
            mSetGeometryAnimation.goalX = (parentFcWidth - goalWidth) / 2;
            mSetGeometryAnimation.goalY = parentFcHeight - Math.max(bottom, top);
            break;
        case TOP_RIGHT:
            mSetGeometryAnimation.goalX = parentFcWidth - Math.max(left, right);
            mSetGeometryAnimation.goalY = parentFcHeight - Math.max(bottom, top);
            break;
        case LEFT:
            mSetGeometryAnimation.goalX = Math.min(left, right);
            mSetGeometryAnimation.goalY = (parentFcHeight - goalHeight) / 2;
            break;
        case CENTER:
            mSetGeometryAnimation.goalX = (parentFcWidth - goalWidth) / 2;
            mSetGeometryAnimation.goalY = (parentFcHeight - goalHeight) / 2;
            break;
        case RIGHT:
            mSetGeometryAnimation.goalX = parentFcWidth - Math.max(left, right);
            mSetGeometryAnimation.goalY = (parentFcHeight - goalHeight) / 2;
            break;
        case BOTTOM_LEFT:
            mSetGeometryAnimation.goalX = Math.min(left, right);
            mSetGeometryAnimation.goalY = Math.min(bottom, top);
            break;
        case BOTTOM:
            mSetGeometryAnimation.goalX = (parentFcWidth - goalWidth) / 2;
            mSetGeometryAnimation.goalY = Math.min(bottom, top);
            break;
        case BOTTOM_RIGHT:
            mSetGeometryAnimation.goalX = parentFcWidth - Math.max(left, right);
            mSetGeometryAnimation.goalY = Math.min(bottom, top);
            break;
        }
        
        // Fixed 500 ms with EASING_BOTH.
        mSetGeometryAnimation.setDuration(500);
        mSetGeometryAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
        mSetGeometryAnimation.setOnAnimationStatusChangedListener(new FvAnimation.OnAnimationStatusChangedListener()
        {
            public void onAnimationStarted(FvAnimation animation)
            {
            }

            // Sets the exact goal geometry in FC bottom-left form, so the final state does not
            // depend on the progress the last frame saw, then removes the animation from the
            // manager.
            public void onAnimationEnded(FvAnimation animation)
            {
                if(animation instanceof SetGeometryAnimation)
                {
                    SetGeometryAnimation a = (SetGeometryAnimation)animation;
                    
                    setGeometry(
                            Unit.UNIT_FC,
                            a.goalX, a.goalY, a.goalX + a.goalWidth, a.goalY + a.goalHeight,
                            Anchor.BOTTOM_LEFT,
                            requireCancelAnimation);
                }
                
                mAnimationManager.removeAnimation(animation);
            }

            // A cancelled animation is only removed; the geometry stays at its last interpolated
            // value.
            public void onAnimationCanceled(FvAnimation animation, float progress)
            {
                mAnimationManager.removeAnimation(animation);
            }
        });
        
        mAnimationManager.addAnimation(mSetGeometryAnimation);
        // Added before starting, so the next draw() steps it.
        mSetGeometryAnimation.start(this);
    }

	/**
	 * \brief 指定の単位で Geometry を設定する.
	 * \param unit 指定する座標系のUnit.
	 * \param left 左下の X 座標
     * \param bottom 左下の Y 座標
     * \param right 右上の X 座標
     * \param top 右上の Y 座標
	 * \param a アンカーを設定します
	 */
	public synchronized void setGeometry(final Unit unit, float left, float bottom, float right, float top, Anchor a)
	{
	    setGeometry(unit, left, bottom, right , top, a, RequireCancelAnimation.CANCEL_ANIMATION_REQUIRED);
	}
	
	/**
	 * Normalizes the edges to a bottom-left corner plus a non-negative size before dispatching by
	 * unit.
	 */
	private synchronized void setGeometry(final Unit unit, float left, float bottom, float right, float top, Anchor a, RequireCancelAnimation requireCancelAnimation)
	{
        if(!FvUtils.promiseFinite(left, bottom, right, top))
        {
            return;
        }
        
        float width;
        float height;
        // Edges may come in either order: left 0.8 and right 0.2 give width 0.6 and left 0.2.
        if(left < right)
        {
            width = right - left;
        }
        else
        {
            width = left - right;
            left = right;
        }
        if(bottom < top)
        {
            height = top - bottom;
        }
        else
        {
            height = bottom - top;
            bottom = top;
        }
        
        width = width < 0.0f ? 0.0f : width;
        height = height < 0.0f ? 0.0f : height;
        
        if(unit == Unit.UNIT_FC)
        {
            setGeometry(new FvFcPoint(left, bottom), new FvFcSize(width, height), a, requireCancelAnimation);
        }
        else if(unit == Unit.UNIT_DP)
        {
            setGeometry(new FvDpPoint(left, bottom), new FvDpSize(width, height), a, requireCancelAnimation);
        }
    }

	public synchronized void setGeometry(FvFcPoint offset, FvFcSize size, final Anchor a, final boolean animateChange)
	{
        setGeometry(offset, size, a, animateChange, RequireCancelAnimation.CANCEL_ANIMATION_REQUIRED);
	}
	
    /**
     * The animated FC path goes through the edge form, so a single animation routine serves both
     * units.
     */
    private synchronized void setGeometry(FvFcPoint offset, FvFcSize size, final Anchor a, final boolean animateChange, final RequireCancelAnimation requireCancelAnimation)
    {
        if(animateChange)
        {
            setGeometry(Unit.UNIT_FC, offset.x(), offset.y(), offset.x() + size.width(), offset.y() + size.height(), a, true, requireCancelAnimation);
        }
        else
        {
            setGeometry(offset, size, a, requireCancelAnimation);
        }
    }
	
	public synchronized void setGeometry(FvFcPoint offset, FvFcSize size, final Anchor a)
	{
	    setGeometry(offset, size, a, RequireCancelAnimation.CANCEL_ANIMATION_REQUIRED);
	}
	
    /**
     * Core FC setter: stores the geometry, notifies, relayouts the parent, and re-applies each
     * child's geometry so the children recompute against the new size.
     */
    private synchronized void setGeometry(FvFcPoint offset, FvFcSize size, final Anchor a, RequireCancelAnimation requireCancelAnimation)
    {
        if(!FvUtils.promiseFinite(offset.x(), offset.y(), size.width(), size.height()))
        {
            return;
        }
        
        // External calls stop an animated change, so it cannot overwrite this geometry on the next
        // frame.
        if(requireCancelAnimation == RequireCancelAnimation.CANCEL_ANIMATION_REQUIRED)
        {
            mSetGeometryAnimation.cancel();
        }
        
        // mUnit becomes FC even if it was DP, so later getters convert from FC.
        mOffset.set(offset);
        mSize.set(size);
        mUnit = Unit.UNIT_FC;
        mAnchor = a;

        // The border's y vertices depend on the height ratio, so they are refreshed with every
        // geometry change.
        updateBorderVertices();
        
        // onGeometryChanged runs synchronously on the caller's thread; the listener is posted to
        // the UI thread.
        onGeometryChanged();
        
        final FvWidget.OnGeometryChangedListener geometryChangedListener = mFvListenerInfo.mOnGeometryChangedListener;
        if(geometryChangedListener != null)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    geometryChangedListener.onGeometryChanged(FvWidget.this);
                }
            });
        }
        
        // Lets an FvLinearLayout parent recompute its children; updateLayout guards against
        // re-entry.
        updateLayout();
        
        // Each child's geometry is set again with its own values, firing its hooks and recursing;
        // this list's lock is held while the whole subtree is updated.
        synchronized(mChildWidgetList)
        {
            for(FvWidget child : mChildWidgetList)
            {
                if(child.getUnit() == Unit.UNIT_DP)
                {
                    // DP children keep their DP values, which map to new FC values under the new
                    // parent size.
                    child.setGeometry(child.getDpOffset(), child.getDpSize(), child.getAnchor(), requireCancelAnimation);
                }
                else
                {
                    child.setGeometry(child.getFcOffset(), child.getFcSize(), child.getAnchor(), requireCancelAnimation);
                }
            }
        }
        
        requestRender();
    }
	
	/**
	 * Sets the angle without cancelling a running rotation animation, which overwrites it on its
	 * next frame; draw() uses this form for the per-frame values.
	 */
	public void setRotation(float rotation)
	{
	    mRotation = rotation;
	    
	    requestRender();
	}
	
	/**
	 * Any rotation animation is cancelled first; without animation the value is set directly.
	 */
	public void setRotation(float rotation, boolean animateChange)
    {
        mRotationAnimation.cancel();
        
        if(!animateChange)
        {
            mRotation = rotation;
            
            requestRender();
            
            return;
        }
        
        // Animates from the current angle, blended in draw() by eased progress over 500 ms.
        mRotationAnimation.startRotation = mRotation;
        mRotationAnimation.goalRotation = rotation;
        
        mRotationAnimation.setDuration(500);
        mRotationAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
        mRotationAnimation.setOnAnimationStatusChangedListener(new FvAnimation.OnAnimationStatusChangedListener()
        {
            public void onAnimationStarted(FvAnimation animation)
            {
            }

            // Sets the exact goal angle at the end and removes the animation from the manager.
            public void onAnimationEnded(FvAnimation animation)
            {
                if(animation instanceof RotationAnimation)
                {
                    RotationAnimation a = (RotationAnimation)animation;
                    
                    mRotation = a.goalRotation;
                    
                    requestRender();
                }
                
                mAnimationManager.removeAnimation(animation);
            }

            public void onAnimationCanceled(FvAnimation animation, float progress)
            {
                mAnimationManager.removeAnimation(animation);
            }
        });
        
        mAnimationManager.addAnimation(mRotationAnimation);
        mRotationAnimation.start(this);
        requestRender();
    }
	
	public float getRotation()
	{
	    return mRotation;
	}
    
    /**
     * Notifies this widget's listener, then each child depth-first with the same size.
     */
    protected void onSurfaceChanged(float width, float height)
    {
        final FvWidget.OnSurfaceChangedListener listener = mOnSurfaceChangedListener;
        if(listener != null)
        {
            listener.onSurfaceChanged(width, height);
        }
        
        List<FvWidget> childList = copyChildren();
        
        for(FvWidget child : childList)
        {
            child.onSurfaceChanged(width, height);
        }
    } 
	
	public synchronized void setGeometry(FvDpPoint offset, FvDpSize size, final Anchor a, final boolean animateChange)
	{
	    setGeometry(offset, size, a, animateChange, RequireCancelAnimation.CANCEL_ANIMATION_REQUIRED);
	}
	
    private synchronized void setGeometry(FvDpPoint offset, FvDpSize size, final Anchor a, final boolean animateChange, final RequireCancelAnimation requireCancelAnimation)
    {
        if(animateChange)
        {
            setGeometry(Unit.UNIT_DP, offset.x(), offset.y(), offset.x() + size.width(), offset.y() + size.height(), a, true, requireCancelAnimation);
        }
        else
        {
            setGeometry(offset, size, a, requireCancelAnimation);
        }
    }

    public synchronized void setGeometry(FvDpPoint offset, FvDpSize size, final Anchor a)
    {
        setGeometry(offset, size, a, RequireCancelAnimation.CANCEL_ANIMATION_REQUIRED);
    }

    /**
     * DP counterpart of the FC core setter; mUnit becomes DP.
     */
    private synchronized void setGeometry(FvDpPoint offset, FvDpSize size, final Anchor a, RequireCancelAnimation requireCancelAnimation)
    {
        if(!FvUtils.promiseFinite(offset.x(), offset.y(), size.width(), size.height()))
        {
            return;
        }
        
        if(requireCancelAnimation == RequireCancelAnimation.CANCEL_ANIMATION_REQUIRED)
        {
            mSetGeometryAnimation.cancel();
        }
        
        mOffset.set(offset);
        mSize.set(size);
        mUnit = Unit.UNIT_DP;
        mAnchor = a;

        updateBorderVertices();
        
        onGeometryChanged();
        
        final FvWidget.OnGeometryChangedListener geometryChangedListener = mFvListenerInfo.mOnGeometryChangedListener;
        if(geometryChangedListener != null)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    geometryChangedListener.onGeometryChanged(FvWidget.this);
                }
            });
        }
        
        updateLayout();

        synchronized(mChildWidgetList)
        {
            for(FvWidget child : mChildWidgetList)
            {
                if(child.getUnit() == Unit.UNIT_DP)
                {
                    child.setGeometry(child.getDpOffset(), child.getDpSize(), child.getAnchor(), requireCancelAnimation);
                }
                else
                {
                    child.setGeometry(child.getFcOffset(), child.getFcSize(), child.getAnchor(), requireCancelAnimation);
                }
            }
        }
        
        requestRender();
    }
	
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * ウィジェットのオフセットとサイズを保持している座標系を返す．
	 * @return 座標系
	 */
	public Unit getUnit()
	{
	    return mUnit;
	}

	/**
	 * @ingroup ClassMember
	 * @brief
	 * 自分の親のウィジェットを基準にした自分のxオフセットを取得します．
	 * @return 
	 * 自分の持つ座標系でのxオフセットを返します.
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float offsetX()
	{
        // Returns the stored value in whichever unit the widget uses, relative to its anchor edge.
        return mOffset.x();
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief
	 * 自分の親のウィジェットを基準にした自分のyオフセットを取得します．
	 * @return オフセット値
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float offsetY()
	{
	    return mOffset.y();
	}
	
	/**
	 * Converts through getFcOffset or getDpOffset; any other unit gives 0.
	 */
	public float offsetXIn(Unit unit)
	{
	    return unit == Unit.UNIT_FC ? getFcOffset().x() : unit == Unit.UNIT_DP ? getDpOffset().x() : 0.0f;
	}
	
	public float offsetYIn(Unit unit)
	{
	    return unit == Unit.UNIT_FC ? getFcOffset().y() : unit == Unit.UNIT_DP ? getDpOffset().y() : 0.0f;
	}
	
	/**
	 * Offset in FC relative to the anchor edge; a DP widget needs a ready surface and a parent,
	 * otherwise the result is (0, 0).
	 */
	public FvFcPoint getFcOffset()
	{
	    FvFcPoint result = new FvFcPoint();
	    
	    if(mUnit == Unit.UNIT_FC)
	    {
            result.set(mOffset);
	    }
	    else if(mUnit == Unit.UNIT_DP && isSurfaceViewReady())
	    {
	        FvWidget parent = getParent();
	        
	        if(parent == null)
	        {
	            return result;
	        }
	        
	        // Converted through the parent, because the offset lies in the parent's space.
	        result = FvCoordinateUtils.fcPointOf(parent, new FvDpPoint(mOffset));
	    }
	    
	    return result;
	}
	
	public FvDpPoint getDpOffset()
    {
        FvDpPoint result = new FvDpPoint();
        
        if(mUnit == Unit.UNIT_DP)
        {
            result.set(mOffset);
        }
        else if(mUnit == Unit.UNIT_FC && isSurfaceViewReady())
        {
            FvWidget parent = getParent();
            
            if(parent == null)
            {
                return result;
            }
            
            // FC to DP through the parent, the space the offset belongs to.
            result = FvCoordinateUtils.dpPointOf(parent, new FvFcPoint(mOffset));
        }
        
        return result;
    }

	/**
	 * @ingroup ChildMember
	 * @brief
	 * 自分の持つ座標系での左端位置を返します．
	 * @return 左端位置
	 * @hide
	 */
	@Deprecated
	public float left()
	{
	    // Edge taken from the bottom-left form, so the anchor is resolved; the unit used is the
	    // stored one.
	    return mUnit == Unit.UNIT_FC ? fcBottomLeft().x() : mUnit == Unit.UNIT_DP ? dpBottomLeft().x() : 0.0f;
	}
	
	/**
	 * @ingroup ChildMember
	 * @brief
	 * 自分の持つ座標系での右端位置を返します．
	 * @return 右端位置
	 * @hide
	 */
	@Deprecated
	public float right()
	{
	    return mUnit == Unit.UNIT_FC ? fcTopRight().x() : mUnit == Unit.UNIT_DP ? dpTopRight().x() : 0.0f;
	}
	
	/**
	 * @ingroup ChildMember
	 * @brief 
	 * 自分の持つ座標系での下端位置を返します．
	 * @return 下端位置
	 * @hide
	 */
	@Deprecated
	public float bottom()
	{
	    return mUnit == Unit.UNIT_FC ? fcBottomLeft().y() : mUnit == Unit.UNIT_DP ? dpBottomLeft().y() : 0.0f;
	}
	
	/**
	 * @ingroup ChildMember
	 * @brief 
	 * 自分の持つ座標系での上端位置を返します．
	 * @return 上端位置
	 * @hide
	 */
	@Deprecated
	public float top()
	{
	    return mUnit == Unit.UNIT_FC ? fcTopRight().y() : mUnit == Unit.UNIT_DP ? dpTopRight().y() : 0.0f;
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief
	 * 自分の横幅を返します．
	 * @return 横幅
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float width()
	{
	    // Raw stored width in mUnit's units.
	    return mSize.width();
	}
	
	/**
	 * @ingroup ChildMember
	 * @brief
	 * 自分の縦幅を返します．
	 * @return 縦幅
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float height()
	{
	    return mSize.height();
	}
	
	/**
     * @ingroup ClassMember
     * @brief 
     * ウィジェットのFC座標系でのサイズを返します。
     * @return サイズ
	 */
    public FvFcSize getFcSize()
    {
    	// Keeps its default-constructed size for a DP widget when the surface isn't ready, or when
    	// it has no parent and is not root.
    	FvFcSize result = new FvFcSize();

        if(mUnit == Unit.UNIT_FC)
        {
            result.set(mSize);
        }
        else if(mUnit == Unit.UNIT_DP)
        {
            // Held so mSurfaceView cannot be swapped between the readiness check and the reads
            // below.
            synchronized(mSurfaceViewLock){
            	if (isSurfaceViewReady()) {
            		FvWidget parent = getParent();
            		if ( parent != null ) {
            			result = FvCoordinateUtils.fcSizeOf(parent, new FvDpSize(mSize));
            		}else if ( isRoot() ){
            			result.set( mSurfaceView.widthIn(FvWidget.Unit.UNIT_FC), mSurfaceView.heightIn(FvWidget.Unit.UNIT_FC) );
            		}
            	}
            }            
        }
        
        return result;
    }
	
	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットのDP座標系でのサイズを返します。
	 * @return サイズ
	 */
	public FvDpSize getDpSize()
	{
	    FvDpSize result = new FvDpSize();
	    
	    if(mUnit == Unit.UNIT_DP)
        {
            result.set(mSize);
        }
        else if(mUnit == Unit.UNIT_FC)
        {
            synchronized(mSurfaceViewLock){
            	if ( isSurfaceViewReady() ) {
            		FvWidget parent = getParent();
            		if ( parent != null ) {
            			result = FvCoordinateUtils.dpSizeOf( parent, new FvFcSize(mSize) );
            		}else if ( isRoot() || isFloatingWidget()){
            			// Parentless root and floating widgets take the surface's DP size; unlike
            			// getFcSize, the floating widget is included here.
            			result.set( mSurfaceView.widthIn(FvWidget.Unit.UNIT_DP), mSurfaceView.heightIn(FvWidget.Unit.UNIT_DP) );
            		}
            	}
            }
        }
        
        return result;
	}
	
    /**
     * @ingroup ClassMember
     * @brief 
     * 自分の横幅を返します．
     * @return 自分の横幅
     * @deprecated Unit 指定版を使用して下さい.
     */
    @Deprecated
    public float myWidth()
    {
        // FC local width, which is always 1.0.
        return myWidthIn(Unit.UNIT_FC);
    }
    
    /**
     * @ingroup ChildMember
     * @brief
     * 自分の縦幅を返します．
     * @return 自分の縦幅
     * @deprecated Unit 指定版を使用して下さい.
     */
    @Deprecated
    public float myHeight()
    {
        return myHeightIn(Unit.UNIT_FC);
    }

	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットの横幅を Unit.UNIT_FC 座標系で返します。
	 * @return サイズ
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float widthInFvCoordinate()
	{
		return widthIn(Unit.UNIT_FC);
	}

	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットの縦幅を Unit.UNIT_FC 座標系で返します。
	 * @return サイズ
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float heightInFvCoordinate()
	{
		return heightIn(Unit.UNIT_FC);
	}

	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットのサイズを Unit::FC 座標系で返します。
	 * @return サイズ
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float widthInFc()
	{
		return widthIn(Unit.UNIT_FC);
	}

	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットのサイズを Unit::FC 座標系で返します。
	 * @return サイズ
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float heightInFc()
	{
		return heightIn(Unit.UNIT_FC);
	}

	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットのサイズを Unit::DP 座標系で返します。
	 * @return サイズ
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float widthInDp()
	{
		return widthIn(Unit.UNIT_DP);
	}

	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットのサイズを Unit::DP 座標系で返します。
	 * @return サイズ
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float heightInDp()
	{
		return heightIn(Unit.UNIT_DP);
	}

    /**
     * Size in the requested unit; any other unit gives 0.
     */
    public float widthIn(Unit unit)
    {
        return unit == Unit.UNIT_FC ? getFcSize().width() : unit == Unit.UNIT_DP ? getDpSize().width() : 0.0f;
    }
    
    public float heightIn(Unit unit)
    {
        return unit == Unit.UNIT_FC ? getFcSize().height() : unit == Unit.UNIT_DP ? getDpSize().height() : 0.0f;
    }

    /**
     * Local width: always 1.0 in FC, the drawing space each widget's onDraw uses.
     */
    public float myWidthIn(Unit unit)
    {
        return unit == Unit.UNIT_FC ? 1.0f : unit == Unit.UNIT_DP ? widthIn(Unit.UNIT_DP) : 0.0f;
    }
    
    /**
     * Local FC height is height / width, or 0 when the width is 0; an FC size of 0.5 × 0.25 gives
     * 0.5.
     */
    public float myHeightIn(Unit unit)
    {
        return unit == Unit.UNIT_FC ? widthIn(Unit.UNIT_FC) != 0.0f ? heightIn(Unit.UNIT_FC) / widthIn(Unit.UNIT_FC) : 0.0f : unit == Unit.UNIT_DP ? heightIn(Unit.UNIT_DP) : 0.0f;
    }
    
	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットの中心のx位置を返します．
	 * @return 中心の x 座標
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float centerX()
	{
	    // Uses the raw stored values and ignores the anchor.
	    return mSize.width() / 2 + mOffset.x();
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットの中心のy位置を返します．
	 * @return 中心の y 座標
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float centerY()
	{
	    return mSize.height() / 2 + mOffset.y();
	}
	
	/**
     * @ingroup ClassMember
     * @brief 
     * ウィジェットの中心位置を FC 座標系で返します．
     * @return 中心の座標
     */
    public FvFcPoint fcCenter()
    {
        // Adds half the size to getFcOffset, the anchor-relative offset, rather than to
        // fcBottomLeft.
        FvFcPoint result = new FvFcPoint();
        
        FvFcPoint offset = getFcOffset();
        FvFcSize size = getFcSize();
        
        result.set(size.width() / 2 + offset.x(), size.height() / 2 + offset.y());
        
        return result;
    }
    
    /**
     * @ingroup ClassMember
     * @brief 
     * ウィジェットの中心位置を DP 座標系で返します．
     * @return 中心の座標
     */
    public FvDpPoint dpCenter()
    {
        FvDpPoint result = new FvDpPoint();
        
        FvDpPoint offset = getDpOffset();
        FvDpSize size = getDpSize();
        
        result.set(size.width() / 2 + offset.x(), size.height() / 2 + offset.y());
        
        return result;
    }
    
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * @return 左下の x 座標
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float myLeftInDp()
    {
        return dpBottomLeft().x();
    }
	
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * @return 左下の y 座標
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public float myBottomInDp()
    {
        return dpBottomLeft().y();
    }
	
	/**
	 * Resolves the anchor into the widget's bottom-left in the parent's local FC space, where the
	 * parent is 1.0 wide. Returns (0, 0) without a parent.
	 */
	public FvFcPoint fcBottomLeft()
    {
        FvFcPoint p = new FvFcPoint();
        
        FvFcPoint offset = getFcOffset();
        FvFcSize size = getFcSize();
        
        FvWidget parent = getParent();
        if(parent == null)
        {
            return p;
        }
        
        // Example: parent local height 0.75, TOP_RIGHT, offset (0.1, 0.05), size 0.3 × 0.2 give x
        // = 1.0 - 0.4 = 0.6 and y = 0.75 - 0.25 = 0.5.
        switch(mAnchor)
        {
        case TOP_LEFT:
            p.setX(offset.x());
            p.setY(parent.myHeightIn(Unit.UNIT_FC) - (offset.y() + size.height()));
            break;
        case TOP:
            // Centered axis: the x offset is ignored.
            p.setX((parent.myWidthIn(Unit.UNIT_FC) - size.width()) / 2);
            p.setY(parent.myHeightIn(Unit.UNIT_FC) - (offset.y() + size.height()));
            break;                    
        case TOP_RIGHT:
            p.setX(parent.myWidthIn(Unit.UNIT_FC) - (offset.x() + size.width()));
            p.setY(parent.myHeightIn(Unit.UNIT_FC) - (offset.y() + size.height()));
            break;        
        case LEFT:
            p.setX(offset.x());
            p.setY((parent.myHeightIn(Unit.UNIT_FC) - size.height()) / 2);
            break;              
        case CENTER:
            p.setX((parent.myWidthIn(Unit.UNIT_FC) - size.width()) / 2);
            p.setY((parent.myHeightIn(Unit.UNIT_FC) - size.height()) / 2);
            break;
        case RIGHT:
            p.setX(parent.myWidthIn(Unit.UNIT_FC) - (offset.x() + size.width()));
            p.setY((parent.myHeightIn(Unit.UNIT_FC) - size.height()) / 2);
            break;            
        case BOTTOM_LEFT:
            p.setX(offset.x());
            p.setY(offset.y());
            break;                
        case BOTTOM:
            p.setX((parent.myWidthIn(Unit.UNIT_FC) - size.width()) / 2);
            p.setY(offset.y());
            break;                    
        case BOTTOM_RIGHT:
            p.setX(parent.myWidthIn(Unit.UNIT_FC) - (offset.x() + size.width()));
            p.setY(offset.y());
            break;
        default:
            break;
        }

        return p;
    }
    
    /**
     * Same resolution in DP, using the parent's DP width and height in place of its local FC size.
     */
    public FvDpPoint dpBottomLeft()
    {
        FvDpPoint p = new FvDpPoint();
        
        FvDpPoint offset = getDpOffset();
        FvDpSize size = getDpSize();
        
        FvWidget parent = getParent();
        if(parent == null)
        {
            return p;
        }
        
        switch(mAnchor)
        {
        case TOP_LEFT:
            p.setX(offset.x());
            p.setY(parent.heightIn(Unit.UNIT_DP) - (offset.y() + size.height()));
            break;
        case TOP:
            p.setX((parent.widthIn(Unit.UNIT_DP) - size.width()) / 2);
            p.setY(parent.heightIn(Unit.UNIT_DP) - (offset.y() + size.height()));
            break;                    
        case TOP_RIGHT:
            p.setX(parent.widthIn(Unit.UNIT_DP) - (offset.x() + size.width()));
            p.setY(parent.heightIn(Unit.UNIT_DP) - (offset.y() + size.height()));
            break;        
        case LEFT:
            p.setX(offset.x());
            p.setY((parent.heightIn(Unit.UNIT_DP) - size.height()) / 2);
            break;              
        case CENTER:
            p.setX((parent.widthIn(Unit.UNIT_DP) - size.width()) / 2);
            p.setY((parent.heightIn(Unit.UNIT_DP) - size.height()) / 2);
            break;
        case RIGHT:
            p.setX(parent.widthIn(Unit.UNIT_DP) - (offset.x() + size.width()));
            p.setY((parent.heightIn(Unit.UNIT_DP) - size.height()) / 2);
            break;            
        case BOTTOM_LEFT:
            p.setX(offset.x());
            p.setY(offset.y());
            break;                
        case BOTTOM:
            p.setX((parent.widthIn(Unit.UNIT_DP) - size.width()) / 2);
            p.setY(offset.y());
            break;                    
        case BOTTOM_RIGHT:
            p.setX(parent.widthIn(Unit.UNIT_DP) - (offset.x() + size.width()));
            p.setY(offset.y());
            break;
        default:
            break;
        }

        return p;
    }
	
	/**
	 * Bottom-left plus the FC size, so the anchor is already resolved.
	 */
	public FvFcPoint fcTopRight()
    {
        FvFcPoint topRight = new FvFcPoint();
        
        FvFcPoint bottomLeft = fcBottomLeft();
        FvFcSize size = getFcSize();
        
        topRight.set(bottomLeft.x() + size.width(), bottomLeft.y() + size.height());
        
        return topRight;
    }
	
	public FvDpPoint dpTopRight()
    {   	   
        FvDpPoint topRight = new FvDpPoint();
        
        FvDpPoint bottomLeft = dpBottomLeft();
        FvDpSize size = getDpSize();
        
        topRight.set(bottomLeft.x() + size.width(), bottomLeft.y() + size.height());
        
        return topRight;
    }

	
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * ウィジェットの自分の持っている座標系でのオフセットを相対的に動かします．
	 * @deprecated Unit 指定版を使用して下さい.
	 * @param dx X軸方向への移動分
	 * @param dy Y軸方向への移動分
	 */
	@Deprecated
	public void offset(float dx, float dy)
	{
	    // Deprecated form: the delta is taken in the widget's current unit.
	    offset(mUnit, dx, dy);
	}
	
	public void offset(Unit unit, float dx, float dy)
	{
	    if(unit == Unit.UNIT_FC)
	    {
	        offset(new FvFcPoint(dx, dy));
	    }
	    else if(unit == Unit.UNIT_DP)
	    {
	        offset(new FvDpPoint(dx, dy));
	    }
	}
	
    /**
     * Moves by an FC delta. For a DP widget the delta is converted with this widget's DP converter
     * and needs a ready surface; otherwise nothing happens.
     */
    public void offset(FvFcPoint offset)
    {
        if(mUnit == Unit.UNIT_FC)
        {
            offsetTo(new FvFcPoint(mOffset.x() + offset.x(), mOffset.y() + offset.y()));
        }
        else if(mUnit == Unit.UNIT_DP && isSurfaceViewReady())
        {
            FvDpPoint dpOffset = FvCoordinateUtils.dpPointOf(this, offset);
            
            offsetTo(new FvDpPoint(mOffset.x() + dpOffset.x(), mOffset.y() + dpOffset.y()));
        }
    }
	
	public void offset(FvDpPoint offset)
	{
	    if(mUnit == Unit.UNIT_DP)
	    {
	        offsetTo(new FvDpPoint(mOffset.x() + offset.x(), mOffset.y() + offset.y()));
	    }
	    else if(mUnit == Unit.UNIT_FC && isSurfaceViewReady())
	    {
	        FvFcPoint fcOffset = FvCoordinateUtils.fcPointOf(this, offset);
	        
	        offsetTo(new FvFcPoint(mOffset.x() + fcOffset.x(), mOffset.y() + fcOffset.y()));
	    }
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * ウィジェット自身のオフセットを自分の持つ座標系で指定します．
	 * @param x X座標
	 * @param y Y座標
	 * @deprecated Unit 指定版を使用して下さい.
	 */
	@Deprecated
	public void offsetTo(float x, float y)
	{
	    offsetTo(mUnit, x, y, mAnchor);
	}
	
	/**
	 * Routes to the point overloads by unit, with the given anchor replacing the current one.
	 */
	public void offsetTo(Unit unit, float x, float y, Anchor a)
	{
	    if(unit == Unit.UNIT_FC)
	    {
	        offsetTo(new FvFcPoint(x, y), a);
	    }
	    else if(unit == Unit.UNIT_DP)
	    {
	        offsetTo(new FvDpPoint(x, y), a);
	    }
	}
	
	public void offsetTo(FvFcPoint offset)
	{
	    offsetTo(offset, mAnchor);
	}
	
    /**
     * Keeps the stored size and uses the given anchor.
     */
    public void offsetTo(FvFcPoint offset, Anchor a)
    {
        if(mUnit == Unit.UNIT_FC)
        {
            setGeometry(offset, new FvFcSize(mSize), a);
        }
        else if(mUnit == Unit.UNIT_DP && isSurfaceViewReady())
        {
            // DP widgets stay DP: the FC point is converted, so mUnit does not change.
            setGeometry(FvCoordinateUtils.dpPointOf(this, offset), new FvDpSize(mSize), a);
        }
    }
    
    public void offsetTo(FvDpPoint offset)
    {
        offsetTo(offset, mAnchor);
    }
	
    public void offsetTo(FvDpPoint offset, Anchor a)
    {
        if(mUnit == Unit.UNIT_DP)
        {
            setGeometry(offset, new FvDpSize(mSize), a);
        }
        else if(mUnit == Unit.UNIT_FC && isSurfaceViewReady())
        {
            setGeometry(FvCoordinateUtils.fcPointOf(this, offset), new FvFcSize(mSize), a);
        }
    }
    
	/**
	 * Keeps offset and anchor; a DP widget converts the size, so its unit stays DP.
	 */
	public void setSize(FvFcSize size)
	{
	    if(mUnit == Unit.UNIT_FC)
        {
            setGeometry(new FvFcPoint(mOffset), size, mAnchor);
        }
	    else if(mUnit == Unit.UNIT_DP && isSurfaceViewReady())
	    {
	        setGeometry(new FvDpPoint(mOffset), FvCoordinateUtils.dpSizeOf(this, size), mAnchor);
	    }
	}
	
	public void setSize(FvDpSize size)
    {
        if(mUnit == Unit.UNIT_DP)
        {
            setGeometry(new FvDpPoint(mOffset), size, mAnchor);
        }
        else if(mUnit == Unit.UNIT_FC && isSurfaceViewReady())
        {
            setGeometry(new FvFcPoint(mOffset), FvCoordinateUtils.fcSizeOf(this, size), mAnchor);
        }
    }
    
    public Anchor getAnchor()
    {
        return mAnchor;
    }

	/**
	 * @ingroup ClassMember
	 * @brief
	 * 同じ親の中にある他のウィジェットと，矩形の形を分け合うかを設定する．
	 * @param b 
	 * -true のときは，矩形の共有を行う
	 * -false のときは，矩形の共有を行わない
	 */
	public synchronized void enableSharingRest(boolean b)
	{
	    // The layout reads this on its next update, which is triggered right away.
	    mSharingRestEnabled = b;
	    
	    updateLayout();
	}
	
	public boolean sharingRestEnabled()
	{
	    return mSharingRestEnabled;
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * 所属するレイアウトでサイズ案分をする場合のウィジェットの重みを設定します<br>
	 * @param weight サイズ案分をする場合のウィジェットの重み
	 * @see enableSharingRest
	 */
	public synchronized void setWeight(float weight)
	{
	    // Triggers a relayout at once so the new weight takes effect.
	    mWeight = weight;
	    
	    updateLayout();
	}
	
	public float weight()
	{
	    return mWeight;
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * 所属する FvLinearLayout で矩形を分け合う時の寄せ方を設定する．
	 */
	public synchronized void setGravity(FvGravity gravity)
	{
	    mGravity = gravity;
	    
	    updateLayout();
	}
	
	public FvGravity getGravity()
	{
	    return mGravity;
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief
	 * 所属する FvLinearLayout で矩形を分け合う時の伸ばし方を設定する．
	 * @param type 伸ばし方を表すフラグ
	 */
	public synchronized void setStretchType(FvLinearLayout.StretchType type)
	{
	    mStretchType = type;
	    
	    updateLayout();
	}
	
	public FvLinearLayout.StretchType getStretchType()
	{
	    return mStretchType;
	}
	
	/**
	 * @brief テクスチャが未定義の領域に埋める背景色をAARRGGBBで指定します。
	 * @param color 
	 */
	public synchronized void setBackGroundColor(int color)
	{
        // Takes effect on the next frame; no render is requested here.
        mBackGroundColor = color;
	}

	/**
	 * @brief 
	 * 自ウィジットの枠を表示します．
	 */
	public synchronized void showBorder(boolean b)
	{
		// Requests a frame so the border appears or disappears at once.
		mShowsBorder = b;
		requestRender();

	}

	/**
	 * @brief 
	 * 自ウィジットの枠の表示色を設定します．
     * @param r 設定する色のR
     * @param g 設定する色のG
     * @param b 設定する色のB
     * @param a [in] 設定する色のA
	 */
	public synchronized void setBorderColor(float r, float g, float b, float a)
	{
        mBorderColorR = r;
        mBorderColorG = g;
        mBorderColorB = b;
        mBorderColorA = a;
	}

	/**
	 * @brief 
	 * 自ウィジットの枠の幅を指定します．
     * @param w 設定する枠の幅
	 */
	public synchronized void setBorderWidth(float w)
	{
        mBorderWidth = w;
	}
	
	/**
	 * Indices 4 and 7 are the y values of the second and third vertices, the top edge of the
	 * outline.
	 */
	private void updateBorderVertices()
	{
	    mBorderVertices[4] = myHeightIn(Unit.UNIT_FC);
	    mBorderVertices[7] = myHeightIn(Unit.UNIT_FC);
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェットの名前を設定します．
	 * @param n 設定する名前．
	 */
	public synchronized void setName(String n)
	{
	    mName = n;
	}
	
	/**
	 * \brief FvWidgetの所属するFvSurfaceViewを設定する.
	 * \param pcSurface 所属するFvSurfaceView.
	 *
	 * 自身とそのすべての子の所属FvSurfaceViewを新たにセットする. <br>
	 * addChild()が行われた場合はsetSurfaceViewが自動で呼ばれる. <br>
	 */
	synchronized void setSurfaceView(FvSurfaceView pcSurface)
	{
	    // Swaps the surface under the lock, then pushes it down the subtree.
	    FvSurfaceView oldSurfaceView;
	    synchronized(mSurfaceViewLock)
	    {
	        oldSurfaceView = mSurfaceView;
	        mSurfaceView = pcSurface;
	    }
		// Every descendant gets the same surface, recursively.
		synchronized(mChildWidgetList)
		{
	        for(FvWidget child : mChildWidgetList)
	        {
	            child.setSurfaceView(pcSurface);
	        }
		}
		
		// FC and DP conversions depend on the surface, so a change fires onGeometryChanged even
		// though the stored geometry is unchanged.
		if(oldSurfaceView != mSurfaceView)
		{
		    onGeometryChanged();
		}
	}
	
	protected FvSurfaceView getSurfaceView()
	{
	    return mSurfaceView;
	}
	
	/**
	 * \brief FvSurfaceViewに関連づけられたActivityを取得する.
	 * \return androidのActivity. 見つからない場合は null.
	 */
	protected Activity getActivity()
	{
	    // Finds the Activity behind the surface's context, unwrapping ContextWrapper layers;
	    // returns null without a surface or without an Activity.
	    FvSurfaceView surface = mSurfaceView;
	    
	    if(surface == null)
	    {
	        return null;
	    }
	    
	    Context context = surface.getContext();

	    if(context instanceof Activity)
	    {
	        return (Activity)surface.getContext();
	    }
	    
        if(context instanceof ContextWrapper)
        {
            Context tmp = context;
            
            // Follows getBaseContext until an Activity or a non-wrapper is reached.
            do
            {
                tmp = ((ContextWrapper)tmp).getBaseContext();
            }
            while(tmp instanceof ContextWrapper && !(tmp instanceof Activity));
            
            if(tmp instanceof Activity)
            {
                return (Activity)tmp;
            }
        }
	    
	    return null;
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief
	 * このウィジットの親ウィジットを取得します．
	 * @return 親ウィジット
	 */
	public FvWidget getParent()
	{
	    return mParentWidget;
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief
	 * このウィジットの親ウィジットを設定します．
	 * @param p 親ウィジット
	 */
	public void setParent(FvWidget p)
	{
		// An index of -1 appends at the end of the new parent's list.
		setParent(p, -1);
	    
	}
	
	/**
	 * Moves this widget under p at index addToChildrenSubscript, or detaches it when p is null,
	 * then updates surface, resume state and layout.
	 */
	private void setParent(FvWidget p, int addToChildrenSubscript)
	{
	    // Refuses a parent inside this widget's own subtree, including itself, which would form a
	    // cycle.
	    if(p != null && isAncestorOf(p))
	    {
	        FvLog.d("This is Ancestor of target");
	        return;
	    }
	    else if(p == mParentWidget)
	    {
	        // Same parent: nothing to do, and the position in the list does not change either.
	        return;
	    }
	    
	    if(p == null)
	    {
	        // Detaching pauses the subtree first, while the surface is still set, so the detach
	        // events can be queued.
	        onPause(false);
	    }
	    
	    // Removed from the old parent's list under that list's lock.
	    if(mParentWidget != null)
	    {
	        synchronized(mParentWidget.mChildWidgetList)
            {
	            mParentWidget.mChildWidgetList.remove(this);
	            mParentWidget = null;
            }
	    }
	    
	    FvSurfaceView surface = null;
	    
	    if(p != null)
	    {
	        mParentWidget = p;
	        synchronized(mParentWidget.mChildWidgetList)
	        {
	            // An out-of-range or negative index appends: index 5 in a list of 3 adds at the
	            // end.
	            if((addToChildrenSubscript >= 0) && (addToChildrenSubscript < mParentWidget.mChildWidgetList.size()))
	            {
	                mParentWidget.mChildWidgetList.add(addToChildrenSubscript, this);
	            }
	            else
	            {
	                mParentWidget.mChildWidgetList.add(this);
	            }
	        }
	        
	        // Reads the parent's surface under its lock; a null parent leaves it null and detaches
	        // the subtree from the surface.
	        synchronized(p.mSurfaceViewLock)
	        {
	            surface = p.mSurfaceView;
	        }
	    }
	    
	    setSurfaceView(surface);
	    
	    // A widget added to a resumed parent is resumed too, with onResumeFirst the first time.
	    if(p != null && p.isResumed())
	    {
	        onResumeJudgingFirst(false);
	    }
	    
	    // Relayouts the new parent if it is an FvLinearLayout.
	    updateLayout();
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief 親ウィジットを設定を解除します．
	 */
	public void unsetParent()
	{
	    setParent(null);
	}
	
	public boolean hasParent()
    {
        return getParent() != null;
    }
	
	/**
	 * @brief surface viewに直接つながっているかどうかを判定します．
	 * @attention 親を持たない時に有効な関数です．
	 */
	public boolean isRoot() {
	    // True only for a parentless widget that the surface reports as its root or scenes base
	    // widget.
	    FvSurfaceView surface = mSurfaceView;
	    
	    return getParent() == null && surface != null && (this == surface.getRootWidget() || this == surface.getScenesBaseWidget());
	}
	
    public boolean isFloatingWidget()
    {
        // True only for a parentless widget that the surface reports as its floating widget.
        FvSurfaceView surface = mSurfaceView;
        
        return getParent() == null && surface != null && surface.getFloatingWidget() == this;
    }
	
    public boolean isOrphan()
	{
	    // Parentless and not root, which covers a detached widget and the floating widget.
	    return getParent() == null && !isRoot();
	}
	
	/**
	 * Copies the list under its lock, so the copy can be iterated without holding it.
	 */
	private List<FvWidget> copyChildren()
	{
        synchronized(mChildWidgetList)
        {
            return new ArrayList<FvWidget>(mChildWidgetList);
        }
	}
	
	/**
	 * @ingroup ChildMember
	 * @brief
	 * このウィジットが持つ子ウィジットをリストにして返します．
	 * @return このウィジットの子ウィジットのリスト
	 */
	public List<FvWidget> getChildren()
	{
	    // Returns a copy; changing it does not change the children.
	    return copyChildren();
	}

	/**
	 * @ingroup ChildMember
	 * @brief
	 * 子ウィジットを追加する．親が FvLinearLayout の場合はレイアウトが更新される．
	 * @param child 追加する子ウィジット
	 */
	public void addChild(FvWidget child)
	{
	    // Already a child: no change, and it is not moved to the end either.
	    if(this == child.getParent())
	    {
	        return;
	    }
	    
	    child.setParent(this);
	}
	
	/**
	 * Inserts at index, or appends when the index is out of range.
	 */
	public void addChild(FvWidget child, int index)
    {
        if(this == child.getParent())
        {
            return;
        }
        
        child.setParent(this, index);
    }
	
	/**
	 * @ingroup ChildMember
	 * @brief
	 * このウィジットから子ウィジットを削除します．
	 * @param child 削除する子ウィジット
	 */
	public void removeChild(FvWidget child)
	{
	    // Ignored unless this widget is the child's parent.
	    if(child.getParent() != this)
	    {
	        return;
	    }
	    
	    child.setParent(null);
	}
	
	/**
	 * @ingroup ChildMember
	 * @see findChildren
	 * @brief
	 * このウィジット自身とその子ウィジットを名前を指定して検索するメソッドです．
	 * @param name 検索したいウィジットの名前
	 * @return 最初に見つかったウィジット．見つからない場合は null．
	 */
	public FvWidget findChild(String name, FindRecursively recursively)
    {
        // Checks this widget's own name first, then each child in order. With recursion, the first
        // hit in depth-first pre-order wins.
        if(mName.equals(name))
        { 
            return this;
        }
       
        FvWidget result = null;
        
        List<FvWidget> resultList = new ArrayList<FvWidget>();
        
        synchronized (mChildWidgetList)
        {
            for(FvWidget child : mChildWidgetList)
            {
                // Each child's search already includes the child itself and, when recursive, its
                // subtree.
                resultList = child.doFindingChildren(name, recursively);
                if(!resultList.isEmpty())
                {
                    result = resultList.get(0);
                  
                    break;
                }
            }
        }
        
        return result;
    }

	/**
	 * @ingroup ChildMember
	 * @brief
	 * このウィジットの子ウィジットを名前を指定して検索し、該当するウィジット全てを返すメソッドです．
	 * @param name 検索したい子ウィジットの名前
	 * @return 見つかったウィジットのリスト．子ウィジットで同じ名前が無い場合は空のリストが返される．
	 */
	public List<FvWidget> findChildren(String name, FindRecursively recursively)
	{
	    // Unlike findChild, this widget itself is never included.
	    List<FvWidget> resultList = new ArrayList<FvWidget>();
	    
	    synchronized (mChildWidgetList)
	    {
    		for(FvWidget child : mChildWidgetList)
    		{
                List<FvWidget> next = child.doFindingChildren(name, recursively);
    			if(!next.isEmpty())
                {
                    resultList.addAll(next);
                }
    		}
	    }
	    
		return resultList;
	}
	
	/**
	 * Pre-order: this widget comes before its descendants in the result.
	 */
	private List<FvWidget> doFindingChildren(String name, FindRecursively recursively)
    {
        List<FvWidget> resultList = new ArrayList<FvWidget>();
        
        if(mName.equals(name))
        { 
            resultList.add(this);
        }
        
        if(recursively == FindRecursively.FIND_CHILDREN_RECURSIVELY)
        {
            synchronized (mChildWidgetList)
            {
                for(FvWidget child : mChildWidgetList)
                {
                    List<FvWidget> next = child.doFindingChildren(name, recursively);
                    if(!next.isEmpty())
                    {
                        resultList.addAll(next);
                    }
                }
            }
        }
        
        return resultList;
    }
	
	/**
	 * @brief ウィジェットの子孫ウィジェットを探す (FC座標系)
	 * @param detectionType 当たり判定方式
	 * @param coordinate ウィジェット階層を検索する際の座標系. GLobal座標系かwidget座標系か
	 * @return 見つかったウィジットのリスト
	 */
	public List<FvWidget> findChildren(
	        FvFcPoint areaOrigin,
			FvFcSize areaSize,
			FindRecursively range,
			FindCollisionDetection detectionType,
			FindCoordinate coordinate)
	{
	    // Converts the area to global coordinates once, then tests each child and, when recursive,
	    // its descendants.
	    List<FvWidget> resultList = new ArrayList<FvWidget>();
	    
	    FvFcPoint globalOrigin = new FvFcPoint();
	    FvFcSize globalSize = new FvFcSize();
	    if(coordinate == FindCoordinate.FIND_WIDGET_COORDINATE)
	    {
	        globalOrigin = FvCoordinateUtils.mapToGlobal(this, areaOrigin);
	        globalSize = FvCoordinateUtils.mapToGlobal(this, areaSize);
	    }
	    else if(coordinate == FindCoordinate.FIND_GLOBAL_COORDINATE)
	    {
	        globalOrigin.set(areaOrigin);
	        globalSize.set(areaSize);
	    }
	    
        synchronized (mChildWidgetList)
        {
            for(FvWidget child : mChildWidgetList)
            {
                resultList.addAll(child.doFindingChildren(globalOrigin, globalSize, range, detectionType));
            }
        }
	    
	    return resultList;
	}
	
	/**
	 * @brief ウィジェットの子孫ウィジェットを探す (DP座標系)
	 * @param areaOrigin 区画矩形の左下のオフセット
	 * @param areaSize 区画矩形のdpサイズ
	 * @param range 検索対象範囲
	 * @param detectionType 当たり判定方式
	 * @param coordinate ウィジェット階層を検索する際の座標系. GLobal座標系かwidget座標系か
	 * @return 見つかったウィジットのリスト
	 *
	 */
	public List<FvWidget> findChildren(
			FvDpPoint areaOrigin,
			FvDpSize areaSize,
			FindRecursively range,
			FindCollisionDetection detectionType,
			FindCoordinate coordinate)
	{
	    // Converts the DP area to FC relative to this widget, or relative to the surface's root
	    // widget for global coordinates, then runs the FC search.
	    List<FvWidget> resultList = new ArrayList<FvWidget>();
	    
	    FvFcPoint fcAreaOrigin = FvCoordinateUtils.fcPointOf(this, areaOrigin);
	    FvFcSize fcAreaSize = FvCoordinateUtils.fcSizeOf(this, areaSize);

        synchronized(mSurfaceViewLock)
        {
            if((coordinate == FindCoordinate.FIND_GLOBAL_COORDINATE) && (coordinate != FindCoordinate.FIND_WIDGET_COORDINATE))
            {
                try
                {
                    FvWidget widget = mSurfaceView.getRootWidget();
                    if(widget == null)
                    {
                        // With no root widget the result is an empty list.
                        return new LinkedList<FvWidget>();
                    }
                    else
                    {
                        fcAreaOrigin = FvCoordinateUtils.fcPointOf(widget, areaOrigin);
                        fcAreaSize = FvCoordinateUtils.fcSizeOf(widget, areaSize);
                    }
                }
                catch(IndexOutOfBoundsException e)
                {
                    // If the lookup throws IndexOutOfBoundsException, it is logged and the
                    // widget-relative values are kept.
                    FvLog.w("Widget(" + getName() + ") is not connected to FvSurfaceview");
                }
            }
        }

        return findChildren(fcAreaOrigin, fcAreaSize, range, detectionType, coordinate);
	}

	/**
	 * Tests this widget against the global area, then its subtree when recursive; the results are
	 * in pre-order.
	 */
	private List<FvWidget> doFindingChildren(
			FvFcPoint areaOrigin, // GLOBAL COORDINATE...
			FvFcSize areaSize, // GLOBAL COORDINATE...
			FindRecursively recursively,
			FindCollisionDetection collisionDetection)
    {
        List<FvWidget> resultList = new ArrayList<FvWidget>();
        
        if(collisionDetection == FindCollisionDetection.FIND_INTERSECT)
        {
            if(isIntersected(areaOrigin, areaSize))
            {
                resultList.add(this);
            }
        }
        else if(collisionDetection == FindCollisionDetection.FIND_CONTAIN)
        {
            if(isContained(areaOrigin, areaSize))
            {
                resultList.add(this);
            }
        }
        
        if(recursively == FindRecursively.FIND_CHILDREN_RECURSIVELY)
        {
            synchronized (mChildWidgetList)
            {
                for(FvWidget child : mChildWidgetList)
                {
                    List<FvWidget> next = child.doFindingChildren(areaOrigin, areaSize, recursively, collisionDetection);
                    if(!next.isEmpty())
                    {
                        resultList.addAll(next);
                    }
                }
            }
        }
        
        return resultList;
    }

	/**
	 * True when the widget's global rectangle lies inside the area, edges included; false without
	 * a ready surface.
	 */
	private synchronized boolean isContained(FvFcPoint areaOrigin, FvFcSize areaSize)
	{
        if(!isSurfaceViewReady())
        {
            return false;
        }
        
        // The local corners (0, 0) and (1.0, myHeight) mapped to global coordinates.
        FvFcPoint bottomLeft = FvCoordinateUtils.mapToGlobal(this, new FvFcPoint(0.0f, 0.0f));
        FvFcPoint topRight = FvCoordinateUtils.mapToGlobal(this, new FvFcPoint(myWidthIn(Unit.UNIT_FC), myHeightIn(Unit.UNIT_FC)));
        
        if((bottomLeft.x() >= areaOrigin.x() && 
        		bottomLeft.y() >= areaOrigin.y() &&
				topRight.x() <= (areaOrigin.x() + areaSize.width()) &&
				topRight.y() <= (areaOrigin.y() + areaSize.height())))
        {
            return true;
        }
        
        return false;
	}

	/**
	 * Axis-aligned overlap test on centers: the rectangles overlap when the center distance on
	 * each axis is at most the sum of the half sizes, so touching edges count.
	 */
	private synchronized boolean isIntersected(FvFcPoint areaOrigin, FvFcSize areaSize)
	{
        if(mSurfaceView == null)
        {
            return false;
        }
        
        // Widgets detached from any tree never match.
        if(isOrphan())
        {
            return false;
        }
        
        FvFcSize ourSize = new FvFcSize();
        FvFcPoint ourCenter = new FvFcPoint();
        
        // The root's own FC geometry is already global.
        if(isRoot())
        {
            ourSize = getFcSize();
            ourCenter = fcCenter();
        }
        else
        {
            ourSize = FvCoordinateUtils.mapToGlobal(this, new FvFcSize(myWidthIn(Unit.UNIT_FC), myHeightIn(Unit.UNIT_FC))); 
            ourCenter = FvCoordinateUtils.mapToGlobal(this, new FvFcPoint(myWidthIn(Unit.UNIT_FC) / 2, myHeightIn(Unit.UNIT_FC) / 2));
        }
        
        // Example: our center (0.5, 0.5) with size 0.2 × 0.2, and area center (0.65, 0.5) with
        // size 0.1 × 0.1. distX 0.15 <= 0.1 + 0.05 and distY is 0, so they intersect.
        FvFcPoint areaCenter = new FvFcPoint(areaOrigin.x() + areaSize.width() / 2, areaOrigin.y() + areaSize.height() / 2);
        
        float distX = Math.abs(ourCenter.x() - areaCenter.x());
        float distY = Math.abs(ourCenter.y() - areaCenter.y());
        
        if(distX <= (ourSize.width() / 2 + areaSize.width() / 2) && distY <= (ourSize.height() / 2 + areaSize.height() / 2))
        {
            return true;
        }
        
        return false;
	}
	
	public int countDescendants()
	{
	    // Direct children plus each child's descendants: two children with one grandchild each
	    // give 4.
	    int result = mChildWidgetList.size();
	    
	    if(result == 0)
	    {
	        return result;
	    }
	    
	    synchronized (mChildWidgetList)
        {
    	    for(FvWidget child : mChildWidgetList)
    	    {
    	        result += child.countDescendants();
    	    }
        }
	    
	    return result;
	}

    public void dumpObjectTree()
    {
        // Prefix is 'A' when attached to a surface and '-' otherwise, plus the subtree size
        // including this widget, as in 'A[  5]'.
        String mark = (mSurfaceView != null ? "A" : "-") + String.format(Locale.US, "[%3d]", countDescendants() + 1);

        String indent = "";
        int subscript = 0;
        int fathersChildrenCount = getChildren().size();

        doDumpObjectTree(mark, indent, subscript, fathersChildrenCount);
    }
    
    /**
     * Logs one line per widget with tree connectors, then recurses into the children with a deeper
     * indent.
     */
    private void doDumpObjectTree(String mark, String indent, int subscript, int fathersChildrenCount)
    {
        String anchor = " " + getAnchor().name();
        float x, y, w, h;
        String unit = "";

        if(getUnit() == Unit.UNIT_FC)
        {
            unit = "FC";
            x = getFcOffset().x();
            y = getFcOffset().y();
            w = getFcSize().width();
            h = getFcSize().height();
        }
        else if(getUnit() == Unit.UNIT_DP)
        {
            unit = "DP";
            x = getDpOffset().x();
            y = getDpOffset().y();
            w = getDpSize().width();
            h = getDpSize().height();
        }
        else
        {
            x=y=w=h=0;
        }
        
        String thisIndent; 
        String forChildIndent;
        
        // The starting widget has an empty indent: ' * ' marks a root, and spaces are used
        // otherwise.
        if(indent.isEmpty()) // for Root Widget.
        {
            thisIndent = isRoot() ? " * " : "   ";
            forChildIndent = indent + "   ";
        }
        else
        {
            // The last child gets '`- ' and no bar below it; other children get '|- ' and a
            // continuing bar for their own children.
            if(subscript == fathersChildrenCount - 1)
            {
                thisIndent = "`- ";
                forChildIndent = indent + "   ";
            }
            else
            {
                thisIndent = "|- ";
                forChildIndent = indent + "|  ";
            }
        }

        FvLog.d(String.format(Locale.US, "%s%s%s%s[\"%s\"@%h]: %s(%.3f, %.3f)+%.3f+%.3f%s",
                mark, indent, thisIndent, getClass().getSimpleName(), getName(), this, unit, x, y, w, h, anchor));
        
        indent = forChildIndent;
        subscript = 0;
        // Read before the lock and used to spot the last child.
        fathersChildrenCount = mChildWidgetList.size();
        
        synchronized(mChildWidgetList)
        {
            for(FvWidget child : mChildWidgetList)
            {
                child.doDumpObjectTree(mark, indent, subscript, fathersChildrenCount);
                
                subscript++;
            }
        }
    }
    
	/**
	 * @ingroup ChildMember
	 * @brief 
	 * 自分が所属している親の子リストの末尾に移動し，最前面に描画されるようにします．
	 */
	public synchronized void raise()
	{
	    // Moves to the end of the parent's list, so it is drawn last and receives touches first.
	    if(!hasParent())
	    {
	        return;
	    }
	    
	    synchronized(getParent().mChildWidgetList)
        {
    		getParent().mChildWidgetList.remove(this);
    		getParent().mChildWidgetList.add(this);
        }
	}
	
	/**
	 * Moves one step back: index 2 becomes 1, and at index 0 nothing changes.
	 */
	public synchronized void lower()
	{
	    if(!hasParent())
	    {
	        return;
	    }
	    
	    synchronized(getParent().mChildWidgetList)
        {
    	    List<FvWidget> siblingList = getParent().mChildWidgetList;
    	    
    	    int index = siblingList.indexOf(this);
    	    
    	    if(index != -1 && index > 0)
    	    {
                siblingList.remove(this);
                siblingList.add(index - 1, this);
    	    }
        }
	}
	
	/**
	 * Places this widget just before baseWidget in their shared parent's list, so it is drawn
	 * under it; does nothing for different parents or for itself.
	 */
	public synchronized void stackUnder(FvWidget baseWidget)
	{
	    if(!hasParent() || getParent() != baseWidget.getParent())
	    {
	        return;
	    }
	    
	    if(baseWidget == this)
	    {
	        return;
	    }
        
        synchronized(getParent().mChildWidgetList)
        {
            List<FvWidget> siblingList = getParent().mChildWidgetList;
    	    
    	    if(!siblingList.contains(baseWidget))
    	    {
                return;
    	    }
    	    
    	    // baseWidget's index is taken after the removal, so the insert lands right before it
    	    // whether this widget was ahead of it or behind it.
    	    siblingList.remove(this);
    	    siblingList.add(siblingList.indexOf(baseWidget), this);
        }
	}
	
	/**
	 * Returns the chain from the top-most ancestor down to this widget, as in [root, panel, this].
	 */
	public List<FvWidget> getPedigree()
	{
	    List<FvWidget> parentList = new ArrayList<FvWidget>();
	    
	    parentList.add(this);
	    
	    for(FvWidget parent = getParent(); parent != null;)
	    {
	        FvWidget tmp = parent.getParent();
	        
	        parentList.add(parent);
	        
	        parent = tmp;
	    }
	    
	    Collections.reverse(parentList);
	    
	    return parentList;
	}
	
	/**
	 * Walks up from widget; true when this widget is widget itself or any of its ancestors.
	 */
	public boolean isAncestorOf(FvWidget widget)
	{
	    FvWidget parent = widget.getParent();
	    
	    if(this == widget)
	    {
	        return true;
	    }
	    
	    if(parent == null)
	    {
	        return false;
	    }
	    
	    return isAncestorOf(parent);
	}

	/**
	 * @ingroup WidgetLifeTime
	 * @brief
	 * ウィジェットが再開されたときに呼ばれるメソッドです．
	 * GLへの接続イベントを登録し，子ウィジェットにも伝えます．
	 * @param byActivity resume/pauseがActivityを通したものかによってtrueかfalseが設定される
	 */
	public void onResume(boolean byActivity)
	{
	    // Needs a surface; otherwise nothing is queued, the children are not resumed, and
	    // mIsResumed keeps its value.
	    if(mSurfaceView == null)
	    {
	        return ;
	    }
	    
	    if(byActivity)
	    {
	        enqueueEvent(this, GLEventType.ATTACHED_TO_GL_BY_ACTIVITY);
	    }
	    else
	    {
	        enqueueEvent(this, GLEventType.ATTACHED_TO_GL_BY_WIDGET);
	    }
	    // onResumeは子に対しても伝わる
	    synchronized(mChildWidgetList)
        {
            // Children go through onResumeJudgingFirst, so each one runs onResumeFirst once.
            for (FvWidget child : mChildWidgetList)
            {
                child.onResumeJudgingFirst(byActivity);
            }
        }
	    
	    mIsResumed = true;
	}

	/**
	 * Runs the one-time hook before the regular resume, so onResumeFirst sees the widget not yet
	 * resumed.
	 */
	void onResumeJudgingFirst(boolean byActivity)
    {
	    if(!mOnceResumed) // 一度だけ呼ぶ
        {
            onResumeFirst();
            mOnceResumed = true;
        }
        
        onResume(byActivity);
	}
	
	
	/**
	 * @ingroup WidgetLifeTime
	 * @brief
	 * ウィジェットが最初に再開される直前に一度だけ呼ばれるメソッド．
	 */
	public void onResumeFirst()
	{
	    
	}
	
	/**
	 * @ingroup WidgetLifeTime
	 * @param byActivity resume/pauseがActivityを通したものかによってtrueかfalseが設定される
	 * @brief
	 * ウィジェットが停止されたときに呼ばれるメソッドです．
	 * GLからの切断イベントを登録し，子ウィジェットにも伝えます．
	 */
	public void onPause(boolean byActivity)
	{
	    // Same rules as onResume: requires a surface, pauses the children recursively, and clears
	    // the flag at the end.
	    if(mSurfaceView == null)
        {
            return ;
        }
	    
	    if(byActivity)
        {
	        enqueueEvent(this, GLEventType.DETACHED_FROM_GL_BY_ACTIVITY);
        }
        else
        {
            enqueueEvent(this, GLEventType.DETACHED_FROM_GL_BY_WIDGET);
        }
	    
	    // onPauseは子に対しても伝わる
	    synchronized(mChildWidgetList)
        {
            for (FvWidget child : mChildWidgetList)
            {
                child.onPause(byActivity);
            }
        }
	    
	    mIsResumed = false;
	}

    /**
     * Takes the permit draw() holds during a frame, so the caller waits for any frame in progress.
     */
    public void lockDrawing()
    {
        try
        {
            mSemaphore.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gives back the permit taken by lockDrawing; the two calls must be paired.
     */
    public void unlockDrawing()
    {
        mSemaphore.release();
    }

    public boolean isResumed()
    {
        return mIsResumed;
    }

	/**
	 * Ready means a surface is set and has a positive width; the FC/DP conversions check this
	 * first.
	 */
	public boolean isSurfaceViewReady()
	{
	    synchronized(mSurfaceViewLock)
	    {
	        FvSurfaceView surface = mSurfaceView;
	        
	        return surface != null && surface.getWidth() > 0;
	    }
	}
	
	/**
	 * True while an animated setGeometry is running.
	 */
	public boolean isOnAnimatedGeometryChange()
	{
	    return mSetGeometryAnimation.isOnAnimation();
	}

    private static Pair<FvWidget, GLEventType> dequeueEvent()
    {
        synchronized(mGLEventQueueList)
        {
            return mGLEventQueueList.pollFirst();
        }
    }
    
    /**
     * Queues the event and requests a frame, so dispatchGLEvent runs soon on the GL thread.
     */
    private static void enqueueEvent(FvWidget widget, GLEventType state)
    {
        synchronized(mGLEventQueueList)
        {
            mGLEventQueueList.offerLast(new Pair<FvWidget, GLEventType>(widget, state));
        }
        
        widget.requestRender();
    }
    
    /**
     * Delivers queued events in FIFO order with the GL10 of the current frame. The queue lock is
     * held throughout, and dequeueEvent's nested lock re-enters the same monitor.
     */
    void dispatchGLEvent(final GL10 gl)
    {
        synchronized(mGLEventQueueList)
        {
            for(Pair<FvWidget, GLEventType> pair = dequeueEvent(); pair != null; pair = dequeueEvent())
            {
                FvWidget widget = pair.first;
                GLEventType state = pair.second;
                
                switch(state)
                {
                case ATTACHED_TO_GL_BY_ACTIVITY:
                {
                    widget.onAttachedToGL(gl, true);
                    break;
                }
                case ATTACHED_TO_GL_BY_WIDGET:
                {
                    widget.onAttachedToGL(gl, false);
                    break;
                }
                case DETACHED_FROM_GL_BY_ACTIVITY:
                {
                    widget.onDetachedFromGL(gl, true);
                    break;
                }
                case DETACHED_FROM_GL_BY_WIDGET:
                {
                    widget.onDetachedFromGL(gl, false);
                    break;
                }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // From here, you will write EVENT PROCESS ↓
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @ingroup ClassMember
     * @brief
     * リスナーに対する処理を進める．
     * @return 自分が処理した結果を自ウィジットを含めて全てのリスナーが処理をしなかった場合はfalseを返す．
     */
    private boolean performTouchEvent(FvMotionEvent motionEvent)
    {
        // For each event type, calls the overridable hook, then the matching listener under the
        // listener lock. The listener's return value is the result, which is false when no
        // listener is set.
        boolean result = false;
        FvListenerInfo listeners = mFvListenerInfo;
        
        switch (motionEvent.mEventType)
        {
            case FV_MOTION_DOWN:
            {
                onDown(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnDownListener != null)
                    {
                        result = listeners.mOnDownListener.onDown(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_STYLUS_DOWN:
            {
                onStylusDown(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnStylusDownListener != null)
                    {
                        result = listeners.mOnStylusDownListener.onStylusDown(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_ERASER_DOWN:
            {
                onEraserDown(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnEraserDownListener != null)
                    {
                        result = listeners.mOnEraserDownListener.onEraserDown(this, motionEvent);
                    }
                }
                
                break;
            }
            case FV_MOTION_TAP:
            {
                onTap(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnTapListener != null)
                    {
                        result = listeners.mOnTapListener.onTap(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_DOUBLE_TAP:
            {
                onDoubleTap(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnDoubleTapListener != null)
                    {
                        result = listeners.mOnDoubleTapListener.onDoubleTap(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_LONG_PRESS:
            {
                onLongPress(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnLongPressListener != null)
                    {
                        result = listeners.mOnLongPressListener.onLongPress(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_SHOW_PRESS:
            {
                onShowPress(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnShowPressListener != null)
                    {
                        result = listeners.mOnShowPressListener.onShowPress(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_LONG_TAP:
            {
                onLongTap(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnLongTapListener != null)
                    {
                        result = listeners.mOnLongTapListener.onLongTap(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_MOVE:
            {
                // Move hooks and listeners get null as the first event and this widget's FC
                // position, not a distance, in the distance arguments.
                onMove(null, motionEvent, motionEvent.getXInFc(this), motionEvent.getYInFc(this));

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnMoveListener != null)
                    {
                        result = listeners.mOnMoveListener.onMove(this, null, motionEvent,
                                motionEvent.getXInFc(this), motionEvent.getYInFc(this));
                    }
                }

                break;
            }
            case FV_MOTION_STYLUS_MOVE:
            {
                onStylusMove(null, motionEvent, motionEvent.getXInFc(this), motionEvent.getYInFc(this));

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnStylusMoveListener != null)
                    {
                        result = listeners.mOnStylusMoveListener.onStylusMove(this, null, motionEvent,
                                motionEvent.getXInFc(this), motionEvent.getYInFc(this));
                    }
                }

                break;
            }
            case FV_MOTION_ERASER_MOVE:
            {
                onEraserMove(null, motionEvent, motionEvent.getXInFc(this), motionEvent.getYInFc(this));

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnEraserMoveListener != null)
                    {
                        result = listeners.mOnEraserMoveListener.onEraserMove(this, null, motionEvent,
                                motionEvent.getXInFc(this), motionEvent.getYInFc(this));
                    }
                }

                break;
            }
            case FV_MOTION_SCROLL:
            case FV_MOTION_SCROLL_HORIZONTAL:
            case FV_MOTION_SCROLL_VERTICAL:
            {
                // Scroll distance in this widget's FC units: current minus previous position.
                float distanceX = motionEvent.getXInFc(this) - motionEvent.getPreviousXInFc(this);
                float distanceY = motionEvent.getYInFc(this) - motionEvent.getPreviousYInFc(this);

                FvMotionEvent downEvent = motionEvent.getDownEvent();
                
                switch (motionEvent.mEventType)
                {
                    case FV_MOTION_SCROLL:
                    {
                        onScroll(downEvent, motionEvent, distanceX, distanceY);
                        break;
                    }
                    case FV_MOTION_SCROLL_HORIZONTAL:
                    {
                        onScrollHorizontal(downEvent, motionEvent, distanceX);
                        break;
                    }
                    case FV_MOTION_SCROLL_VERTICAL:
                    {
                        onScrollVertical(downEvent, motionEvent, distanceY);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                synchronized (mEventListenerAccessLock)
                {
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL && listeners.mOnScrollListener != null)
                    {
                        // Only the listener matching the event type is called, so OR-ing just
                        // records that listener's result.
                        result |= listeners.mOnScrollListener.onScroll(this, downEvent, motionEvent, distanceX, distanceY);
                    }
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL && listeners.mOnScrollHorizontalListener != null)
                    {
                        result |= listeners.mOnScrollHorizontalListener.onScrollHorizontal(this, downEvent, motionEvent,
                                distanceX);
                    }
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL && listeners.mOnScrollVerticalListener != null)
                    {
                        result |= listeners.mOnScrollVerticalListener.onScrollVertical(this, downEvent, motionEvent,
                                distanceY);
                    }
                }

                break;
            }
            case FV_MOTION_SCROLL_END:
            case FV_MOTION_SCROLL_HORIZONTAL_END:
            case FV_MOTION_SCROLL_VERTICAL_END:
            {
                FvMotionEvent downEvent = motionEvent.getDownEvent();
                
                switch (motionEvent.mEventType)
                {
                    case FV_MOTION_SCROLL_END:
                    {
                        onScrollEnd(downEvent, motionEvent);
                        break;
                    }
                    case FV_MOTION_SCROLL_HORIZONTAL_END:
                    {
                        onScrollHorizontalEnd(downEvent, motionEvent);
                        break;
                    }
                    case FV_MOTION_SCROLL_VERTICAL_END:
                    {
                        onScrollVerticalEnd(downEvent, motionEvent);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                synchronized (mEventListenerAccessLock)
                {
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL_END && listeners.mOnScrollListener != null)
                    {
                        result |= listeners.mOnScrollListener.onScrollEnd(this, downEvent, motionEvent);
                    }
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL_END && listeners.mOnScrollHorizontalListener != null)
                    {
                        result |= listeners.mOnScrollHorizontalListener.onScrollHorizontalEnd(this, downEvent, motionEvent);
                    }
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL_END && listeners.mOnScrollVerticalListener != null)
                    {
                        result |= listeners.mOnScrollVerticalListener.onScrollVerticalEnd(this, downEvent, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_SCROLL_END_FLING:
            case FV_MOTION_SCROLL_HORIZONTAL_END_FLING:
            case FV_MOTION_SCROLL_VERTICAL_END_FLING:
            {
                FvMotionEvent downEvent = motionEvent.getDownEvent();
                
                // Velocity in FC units per second: 0.05 moved in 16 ms gives 0.05 / 0.016 = 3.125.
                float dt = (float)(motionEvent.getEventTime() - motionEvent.getPreviousEventTime()) / 1000;
                float velocityX = (motionEvent.getXInFc(this) - motionEvent.getPreviousXInFc(this)) / dt;
                float velocityY = (motionEvent.getYInFc(this) - motionEvent.getPreviousYInFc(this)) / dt;
                
                switch (motionEvent.mEventType)
                {
                    case FV_MOTION_SCROLL_END_FLING:
                    {
                        onScrollEndFling(downEvent, motionEvent, velocityX, velocityY);
                        break;
                    }
                    case FV_MOTION_SCROLL_HORIZONTAL_END_FLING:
                    {
                        onScrollHorizontalEndFling(downEvent, motionEvent, velocityX);
                        break;
                    }
                    case FV_MOTION_SCROLL_VERTICAL_END_FLING:
                    {
                        onScrollVerticalEndFling(downEvent, motionEvent, velocityY);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                synchronized (mEventListenerAccessLock)
                {
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL_END_FLING && listeners.mOnScrollListener != null)
                    {
                        result |= listeners.mOnScrollListener.onScrollEndFling(this, downEvent, motionEvent, velocityX,
                                velocityY);
                    }
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL_HORIZONTAL_END_FLING && listeners.mOnScrollHorizontalListener != null)
                    {
                        result |= listeners.mOnScrollHorizontalListener.onScrollHorizontalEndFling(this, downEvent,
                                motionEvent, velocityX);
                    }
                    if (motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCROLL_VERTICAL_END_FLING && listeners.mOnScrollVerticalListener != null)
                    {
                        result |= listeners.mOnScrollVerticalListener.onScrollVerticalEndFling(this, downEvent, motionEvent,
                                velocityY);
                    }
                }

                break;
            }
            case FV_MOTION_SCALE_BEGIN:
            {
                onScaleBegin(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnScaleListener != null)
                    {
                        result = listeners.mOnScaleListener.onScaleBegin(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_SCALE:
            {
                onScale(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnScaleListener != null)
                    {
                        result = listeners.mOnScaleListener.onScale(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_SCALE_END:
            {
                onScaleEnd(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnScaleListener != null)
                    {
                        result = listeners.mOnScaleListener.onScaleEnd(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_UP:
            {
                onUp(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnUpListener != null)
                    {
                        result = listeners.mOnUpListener.onUp(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_CANCEL:
            {
                onCancel(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnCancelListener != null)
                    {
                        result = listeners.mOnCancelListener.onCancel(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_STYLUS_UP:
            {
                onStylusUp(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnStylusUpListener != null)
                    {
                        result = listeners.mOnStylusUpListener.onStylusUp(this, motionEvent);
                    }
                }

                break;
            }
            case FV_MOTION_ERASER_UP:
            {
                onEraserUp(motionEvent);

                synchronized (mEventListenerAccessLock)
                {
                    if (listeners.mOnEraserUpListener != null)
                    {
                        result = listeners.mOnEraserUpListener.onEraserUp(this, motionEvent);
                    }
                }
                
                break;
            }
        }

        return result;
    }

    /**
     * Hit test in local FC units: x from 0 to 1.0 and y from 0 to myHeight, edges included.
     */
    private boolean widgetAreaContain(FvFcPoint targetPoint)
    {        
        if(targetPoint.x() >= 0 && targetPoint.x() <= myWidthIn(Unit.UNIT_FC) && targetPoint.y() >= 0 && targetPoint.y() <= myHeightIn(Unit.UNIT_FC))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Set when a down or scale-begin lands inside the widget and kept until an up or cancel; it
     * decides whether this widget handles the events in between.
     */
    private boolean mIsTargetEvent = false;
    
    /**
     * Routes one event. Children get it last-first unless this widget was hit and intercepts, then
     * this widget handles it if it is still unconsumed and the widget was hit.
     */
    public boolean dispatchTouchEvent(FvMotionEvent motionEvent)
    {
        // The reason why we save here is that we want to use this motionEvent at onHide procedure.
        // In that time, we need a motionEvent that we have used at just ago.
        mLastMotionEvent = motionEvent;
        
        // Widgets that are hidden or in a transition take no events; the last event is still
        // recorded above.
        if(getVisibilityStatus() != VisibilityStatus.SHOWN)
        {
            return false;
        }
        
        if(motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_DOWN
                || motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_STYLUS_DOWN
                || motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_ERASER_DOWN)
        {
            FvFcPoint targetPoint = new FvFcPoint(motionEvent.getDownXInFc(this), motionEvent.getDownYInFc(this));
            // OR-ed, so a later down outside the widget does not clear a hit from an earlier
            // pointer.
            mIsTargetEvent |= widgetAreaContain(targetPoint);
        }
        
        if(motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_SCALE_BEGIN)
        {
            FvFcPoint targetPoint = new FvFcPoint(motionEvent.getScaleFocusXInFc(this), motionEvent.getScaleFocusYInFc(this));
            mIsTargetEvent |= widgetAreaContain(targetPoint);
        }
        
        boolean isEventConsumed = false;
        
        // Children are tried even when this widget wasn't hit, because each child does its own hit
        // test.
        if(!mIsTargetEvent || !onInterceptTouchEvent(motionEvent))
        {
            List<FvWidget> childList = copyChildren();
            for(ListIterator<FvWidget> iterator = childList.listIterator(childList.size()); iterator.hasPrevious();)
            {
                if(iterator.previous().dispatchTouchEvent(motionEvent) == true)
                {
                    isEventConsumed = true;
                    break;
                }
            }
        }
        
        if(isEventConsumed == false && mIsTargetEvent)
        {
            isEventConsumed = onTouchEvent(motionEvent);
        }
        
        // Ends the gesture for this widget.
        if(motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_CANCEL
                || motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_UP
                || motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_STYLUS_UP
                || motionEvent.mEventType == FvMotionEvent.EventType.FV_MOTION_ERASER_UP)
        {
            mIsTargetEvent = false;
        }

        // Absorbing applies only while the widget is hit. On up and cancel the flag is already
        // cleared, so those events report only real consumption.
        return isEventConsumed || (mIsTargetEvent && mAbsorbTouchEventEnabled);
    }

    /**
     * Override to keep events from the children when this widget was hit.
     */
    public boolean onInterceptTouchEvent(FvMotionEvent event)
    {
        return false;
    }
    
    /**
     * Events without a type are dropped.
     */
    public boolean onTouchEvent(FvMotionEvent motionEvent)
    {
        return motionEvent.mEventType != null ? performTouchEvent(motionEvent) : false;
    }
	
	public void setAbsorbTouchEventEnabled(boolean enabled)
	{
	    mAbsorbTouchEventEnabled = enabled;
	}
    
    /**
     * @ingroup ClassMember
     * @name イベントをリスニングするリスナを登録する．
     * @{
     */
    public void setOnDownListener(OnDownListener listener)
    {
        // Same lock as performTouchEvent's listener calls, so the swap waits for a call in
        // progress.
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnDownListener = listener;
        }
    }
    public void setOnStylusDownListener(OnStylusDownListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnStylusDownListener = listener;
        }
    }
    public void setOnEraserDownListener(OnEraserDownListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnEraserDownListener = listener;
        }
    }
    public void setOnTapListener(OnTapListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnTapListener = listener;
        }
    }
    public void setOnDoubleTapListener(OnDoubleTapListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnDoubleTapListener = listener;
        }
    }
    public void setOnLongPressListener(OnLongPressListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnLongPressListener = listener;
        }
    }
    public void setOnShowPressListener(OnShowPressListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnShowPressListener = listener;
        }
    }
    public void setOnLongTapListener(OnLongTapListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnLongTapListener = listener;
        }
    }
    public void setOnMoveListener(OnMoveListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnMoveListener = listener;
        }
    }
    public void setOnStylusMoveListener(OnStylusMoveListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnStylusMoveListener = listener;
        }
    }
    public void setOnEraserMoveListener(OnEraserMoveListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnEraserMoveListener = listener;
        }
    }
    public void setOnScrollListener(OnScrollListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnScrollListener = listener;
        }
    }
    public void setOnScrollHorizontalListener(OnScrollHorizontalListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnScrollHorizontalListener = listener;
        }
    }
    public void setOnScrollVerticalListener(OnScrollVerticalListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnScrollVerticalListener = listener;
        }
    }
    public void setOnScaleListener(OnScaleListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnScaleListener = listener;
        }
    }
    public void setOnUpListener(OnUpListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnUpListener = listener;
        }
    }
    public void setOnCancelListener(OnCancelListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnCancelListener = listener;
        }
    }
    public void setOnStylusUpListener(OnStylusUpListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnStylusUpListener = listener;
        }
    }
    public void setOnEraserUpListener(OnEraserUpListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnEraserUpListener = listener;
        }
    }
    public void setOnGeometryChangedListener(final FvWidget.OnGeometryChangedListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnGeometryChangedListener = listener;
        }
    }
    /**
     * Set without the listener lock, unlike the other setters.
     */
    public void setOnSurfaceChangedListener(final FvWidget.OnSurfaceChangedListener listener)
    {
        mOnSurfaceChangedListener = listener;
    }
    public void setOnVisibilityStatusChangedListener(final FvWidget.OnVisibilityStatusChangeCompletedListener listener)
    {
        synchronized (mEventListenerAccessLock)
        {
            mFvListenerInfo.mOnVisibilityStatusChangeCompletedListener = listener;
        }
    }
    /// @}

    //   # Interface #
    
    // Down Event
    protected void onDown(FvMotionEvent motionEvent) {}
    protected void onStylusDown(FvMotionEvent motionEvent) {}
    protected void onEraserDown(FvMotionEvent motionEvent) {}
    
    // Single Event
    protected void onTap(FvMotionEvent motionEvent) {}
    protected void onDoubleTap(FvMotionEvent motionEvent) {}
    
    // Long Event
    protected void onLongPress(FvMotionEvent motionEvent) {}
    protected void onShowPress(FvMotionEvent motionEvent) {}
    protected void onLongTap(FvMotionEvent motionEvent) {}
    
    // Move Event
    protected void onMove(FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceX, float distanceY) {}
    protected void onStylusMove(FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceX, float distanceY) {}
    protected void onEraserMove(FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceX, float distanceY) {}
    
    // Scroll Event
    protected void onScroll(FvMotionEvent firstEvent, FvMotionEvent currentEvent, float distanceX, float distanceY) {}
    protected void onScrollHorizontal(FvMotionEvent firstEvent, FvMotionEvent currentEvent, float distanceX) {}
    protected void onScrollVertical(FvMotionEvent firstEvent, FvMotionEvent currentEvent, float distanceY) {}
    protected void onScrollEnd(FvMotionEvent firstEvent, FvMotionEvent currentEvent) {}
    protected void onScrollHorizontalEnd(FvMotionEvent firstEvent, FvMotionEvent currentEvent) {}
    protected void onScrollVerticalEnd(FvMotionEvent firstEvent, FvMotionEvent currentEvent) {}
    protected void onScrollEndFling(FvMotionEvent firstEvent, FvMotionEvent currentEvent, float velocityX, float velocityY) {}
    protected void onScrollHorizontalEndFling(FvMotionEvent firstEvent, FvMotionEvent currentEvent, float velocityX) {}
    protected void onScrollVerticalEndFling(FvMotionEvent firstEvent, FvMotionEvent currentEvent, float velocityY) {}
    
    // Scale Event
    protected void onScaleBegin(FvMotionEvent motionEvent) {}
    protected void onScale(FvMotionEvent motionEvent) {}
    protected void onScaleEnd(FvMotionEvent motionEvent) {}
    
    // Up Event
    protected void onUp(FvMotionEvent motionEvent) {}
    protected void onStylusUp(FvMotionEvent motionEvent) {}
    protected void onEraserUp(FvMotionEvent motionEvent) {}
    
    // Cancel Event
    protected void onCancel(FvMotionEvent motionEvent) {}

    /**
     * Called synchronously from the geometry setters, and from setSurfaceView when the surface
     * changes.
     */
    protected void onGeometryChanged() {}
    
    /**
     * Called from dispatchGLEvent on the GL thread after onResume queues an attach event.
     */
    protected void onAttachedToGL(GL10 gl, boolean isByActivity) {}
    
    protected void onDetachedFromGL(GL10 gl, boolean isByActivity) {}
    
    /**
     * Runs on the UI thread after a timed transition, or on the caller's thread for a zero
     * duration.
     */
    protected void onShown() {}
    protected void onHidden() {}
    
	/**
	 * @ingroup ClassMember
	 * @brief
	 * ウィジェット自身の描画を行います．
	 * 派生クラスはこのメソッドをオーバーライドして，自分のウィジットでの描画内容を記述します．
	 */
    public void onDraw(final GL10 gl)
    {
    
    }
    
    /**
     * Called around each child's draw, before its matrix is pushed and translated.
     */
    public void onStartDrawingChild(final GL10 gl, final FvWidget pcWidget)
    {
        
    }

    public void onEndDrawingChild(final GL10 gl, final FvWidget pcWidget)
    {
        
    }
    
    public void onStartDrawingChildren(final GL10 gl)
    {

    }
    
    public void onEndDrawingChildren(final GL10 gl)
    {

    }
    
    /**
     * Called each frame of a CUSTOM show, before onDrawShowing.
     */
    public void arrangeChildrenForCustomShowing(float progress)
    {
        
    }

    public void arrangeChildrenForCustomHiding(float progress)
    {
        
    }
    
	/**
	 * Start and goal in FC bottom-left form; draw() blends them by progress.
	 */
	private class SetGeometryAnimation extends FvAnimation
    {
	    public float startX = 0.0f;
	    public float startY = 0.0f;
	    public float startWidth = 0.0f;
	    public float startHeight = 0.0f;
	    public float goalX = 0.0f;
	    public float goalY = 0.0f;
	    public float goalWidth = 0.0f;
	    public float goalHeight = 0.0f;
    }
    
	private class RotationAnimation extends FvAnimation
	{
	    /**
	     * Degrees; draw() blends start and goal by progress and passes the result to setRotation.
	     */
	    public float startRotation = 0.0f;
	    public float goalRotation = 0.0f;
	}
	
	/**
	 * @ingroup ClassMember
	 * @brief 
	 * 登録されたイベントリスナの一覧．
	 */
	private static class FvListenerInfo
	{
        public OnDownListener mOnDownListener = null;
        public OnStylusDownListener mOnStylusDownListener = null;
        public OnEraserDownListener mOnEraserDownListener = null;
        public OnTapListener mOnTapListener = null;
        public OnDoubleTapListener mOnDoubleTapListener = null;
        public OnLongPressListener mOnLongPressListener = null;
        public OnShowPressListener mOnShowPressListener = null;
        public OnLongTapListener mOnLongTapListener = null;
        public OnMoveListener mOnMoveListener = null;
        public OnStylusMoveListener mOnStylusMoveListener = null;
        public OnEraserMoveListener mOnEraserMoveListener = null;
        public OnScrollListener mOnScrollListener = null;
        public OnScrollHorizontalListener mOnScrollHorizontalListener = null;
        public OnScrollVerticalListener mOnScrollVerticalListener = null;
        public OnScaleListener mOnScaleListener = null;
        public OnUpListener mOnUpListener = null;
        public OnCancelListener mOnCancelListener = null;
        public OnStylusUpListener mOnStylusUpListener = null;
        public OnEraserUpListener mOnEraserUpListener = null;
        public OnGeometryChangedListener mOnGeometryChangedListener = null;
        public OnVisibilityStatusChangeCompletedListener mOnVisibilityStatusChangeCompletedListener = null;
	}
	/**
	 * Read by touch dispatch and by the transition and geometry code; setters assign its fields
	 * under mEventListenerAccessLock.
	 */
	private FvListenerInfo mFvListenerInfo = new FvListenerInfo();
	
    public interface OnDownListener
    {
        boolean onDown(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnStylusDownListener
    {
        boolean onStylusDown(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnEraserDownListener
    {
        boolean onEraserDown(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnTapListener
    {
        boolean onTap(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnDoubleTapListener
    {
        boolean onDoubleTap(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnLongPressListener
    {
        boolean onLongPress(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnShowPressListener
    {
        boolean onShowPress(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnLongTapListener
    {
        boolean onLongTap(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnMoveListener
    {
        boolean onMove(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceX, float distanceY);
    }
    public interface OnStylusMoveListener
    {
        boolean onStylusMove(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceX, float distanceY);
    }
    public interface OnEraserMoveListener
    {
        boolean onEraserMove(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceX, float distanceY);
    }
    public interface OnScrollListener
    {
        /**
         * One listener serves scroll, scroll end and fling; performTouchEvent picks the method by
         * event type.
         */
        boolean onScroll(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceX, float distanceY);
        boolean onScrollEnd(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2);
        boolean onScrollEndFling(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float velocityX, float velocityY);
    }
    public interface OnScrollHorizontalListener
    {
        boolean onScrollHorizontal(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceX);
        boolean onScrollHorizontalEnd(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2);
        boolean onScrollHorizontalEndFling(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float velocityX);
    }
    public interface OnScrollVerticalListener
    {
        boolean onScrollVertical(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float distanceY);
        boolean onScrollVerticalEnd(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2);
        boolean onScrollVerticalEndFling(FvWidget vObj, FvMotionEvent motionEvent, FvMotionEvent motionEvent2, float velocityY);
    }
    public interface OnScaleListener
    {
        boolean onScale(FvWidget vObj, FvMotionEvent motionEvent);
        boolean onScaleBegin(FvWidget vObj, FvMotionEvent motionEvent);
        boolean onScaleEnd(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnUpListener
    {
        boolean onUp(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnCancelListener
    {
        boolean onCancel(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnStylusUpListener
    {
        boolean onStylusUp(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnEraserUpListener
    {
        boolean onEraserUp(FvWidget vObj, FvMotionEvent motionEvent);
    }
    public interface OnGeometryChangedListener
    {
        void onGeometryChanged(final FvWidget widget);
    }
    public interface OnSurfaceChangedListener
    {
        void onSurfaceChanged(final float width, final float height);
    }
    /**
     * Called when a transition completes, not when it starts.
     */
    public interface OnVisibilityStatusChangeCompletedListener
    {
        void onShown(final FvWidget widget);
        void onHidden(final FvWidget widget);
    }
    private OnSurfaceChangedListener mOnSurfaceChangedListener = null;
    
    /**
     * Only an FvLinearLayout parent relayouts. isUpdatingChildrensGeometry stops the recursion
     * when the layout's own setGeometry calls on its children come back here.
     */
    private void updateLayout()
    {
        FvWidget parent = getParent();
        
        if(parent instanceof FvLinearLayout)
        {
            FvLinearLayout layout = (FvLinearLayout)parent;
            
            if(!layout.isUpdatingChildrensGeometry())
            {
                layout.updateChildrensGeometry();
            }
        }
    }

	/**
	 * Debug helper: logs the matrix of the current matrix mode under a tag.
	 */
	private void dumpCurrentMatrix(GL10 gl, String tag)
    {
        int[] matrixMode = new int[1];
        float[] matrix = new float[16];

        final GL11 gl11 = (GL11)gl;
        
        gl11.glGetIntegerv(GL11.GL_MATRIX_MODE, matrixMode, 0);
        String matrixName = "";
        
        // For any other mode the name stays empty and the logged matrix is all zeros.
        switch(matrixMode[0])
        {
        case GL10.GL_TEXTURE:
            matrixName = "TEXTURE_MATRIX";
            gl11.glGetFloatv(GL11.GL_TEXTURE_MATRIX, matrix, 0);
            break;
        case GL10.GL_MODELVIEW:
            matrixName = "MODELVIEW_MATRIX";
            gl11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, matrix, 0);
            break;
        case GL10.GL_PROJECTION:
            matrixName = "PROJECTION_MATRIX";
            gl11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, matrix, 0);
            break;
        }
        
        FvLog.d(String.format(Locale.US, "%s%s={{% .3f % .3f % .3f % .3f} {% .3f % .3f % .3f % .3f} {% .3f % .3f % .3f % .3f} {% .3f % .3f % .3f % .3f}}", tag, matrixName,
                matrix[0], matrix[1], matrix[2], matrix[3],
                matrix[4], matrix[5], matrix[6], matrix[7],
                matrix[8], matrix[9], matrix[10], matrix[11],
                matrix[12], matrix[13], matrix[14], matrix[15]));
    }
}
