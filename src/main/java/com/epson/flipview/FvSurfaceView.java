/*
 * Hosts an OpenGL ES 1.x renderer that draws one widget tree and also manages a stack of scenes.
 * Callers drive the lifecycle through onStart and onStop. These install the renderer once, start
 * and stop the two texture pools, resume and pause the widgets, and switch an active flag;
 * requestRender and onDrawFrame do nothing while that flag is off. Each frame draws the root
 * widget if one is set, otherwise the base widget, whose children are the scenes and the optional
 * floating widget. startScene and finishCurrentScene push and pop scenes on a LinkedList whose
 * head is the current scene, and a per-class map keeps scenes for reuse.
 */
package com.epson.flipview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.epson.flipview.texture.FvStripShapeTexturePool;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvScene;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * ウィジェットとシーンをOpenGL ESで描画する {@link android.opengl.GLSurfaceView} です.
 *
 * Activityのライフサイクルに合わせて {@link #onStart()} と {@link #onStop()} を呼び出してください.
 */
public class FvSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /*****************************************************************************
     * Static Member Variable
     *****************************************************************************/

    private static final float[] mAxisXVertices = {
        -2.0f, 0.0f, 0.0f,
         2.0f, 0.0f, 0.0f
    };
    /**
     * Each axis array holds two xyz vertices, drawn as one GL_LINES segment. X and Y span -2 to 2
     * around the centre that the debug view translates to. Z spans -10 to 10, matching the near
     * and far planes of the orthographic projection.
     */
    private static final float[] mAxisYVertices = {
        0.0f, -2.0f, 0.0f,
        0.0f,  2.0f, 0.0f
    };
    private static final float[] mAxisZVertices = {
          0.0f,   0.0f, -10.0f,
          0.0f,   0.0f,  10.0f
    };

    /**
     * FvSurfaceViewの背景色のR値です. (デフォルト値: {@code 0.0f})
     */
    private static float sBackgroundColorRForConstructor = 0.0f;

    /**
     * FvSurfaceViewの背景色のG値です. (デフォルト値: {@code 0.0f})
     */
    private static float sBackgroundColorGForConstructor = 0.0f;

    /**
     * FvSurfaceViewの背景色のB値です. (デフォルト値: {@code 0.0f})
     */
    private static float sBackgroundColorBForConstructor = 0.0f;

    /**
     * FvSurfaceViewの背景色のA値です. (デフォルト値: {@code 1.0f})
     */
    private static float sBackgroundColorAForConstructor = 1.0f;

    /**
     * onStop()でGC後，onStart()直後であれば待機する時間(ミリ秒)です.
     */
    private static final int WAIT_AFTER_GC_MILLISECONDS = 0;

    /*****************************************************************************
     * Member Variable
     *****************************************************************************/

    /**
     * レンダラが設定済みかどうかのフラグです.
     * {@link #onStart()}で初回のみ設定します.
     */
    private boolean mRendererIsSet = false;

    /**
     * シーンを子として保持する基底ウィジェットです. <br/>
     * RootWidgetが未設定の場合に描画・タッチ判定の対象となります. <br/>
     */
    private FvWidget mScenesBaseWidget = new FvWidget();

    /** {@link FvSurfaceView} に貼り付けられた唯一のウィジェットです. デフォルトでNull値です. */
    private FvWidget mRootWidget = null;

    /** {@link FvSurfaceView} にオーバーレイされたウィジェットです. デフォルトでNull値です. */
    private FvWidget mFloatingWidget = null;

    /** ピクセル密度です. 座標単位の変換に利用します. */
    private float mDensity = 1.0f;

    /**
     * ダミーのテクスチャ座標です.
     */
    private float[] mDummyTextureCoordinates = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };

    /** デバグ機能が有効かどうか */
    private boolean mDebugEnabled = false;

    /** デバグ時に利用します. カメラの直行する面からの角度を tan(x) で保持します. */
    private float mCameraX = 0.0f;

    /** デバグ時に利用します. カメラの直行する面からの角度を tan(y) で保持します. */
    private float mCameraY = 0.0f;

    /**
     * OpenGL ESの利用状況を管理します.
     * {@link #onStart()} から {@link #onStop()} までの間trueになります.
     * 描画や {@link #requestRender()} の際は, 本フラグを確認してください.
     */
    private boolean mIsActive = false;
    /**
     * OpenGL ESの利用状況を管理するフラグへの排他ロック用オブジェクトです.
     */
    private final Object mIsActiveLock = new Object();

    /**
     * {@link FvTexturePool} 本体です.
     * GPU上の描画リソースとして管理します.
     */
    private FvTexturePool mTexturePool = null;

    /**
     * {@link FvStripShapeTexturePool} 本体です.
     */
    private FvStripShapeTexturePool mStripShapeTexturePool = null;

    /**
     * {@link android.view.MotionEvent} イベント種別判定に利用するクラスのインスタンスです.
     */
    private FvMotionEventDetector mFvMotionEventDetector = new FvMotionEventDetector();

    /**
     * 背景の色です. R値です
     */
    private float mBackgroundColorR = 0.0f;

    /**
     * 背景の色です. G値です
     */
    private float mBackgroundColorG = 0.0f;

    /**
     * 背景の色です. B値です
     */
    private float mBackgroundColorB = 0.0f;

    /**
     * 背景の色です. A値です
     */
    private float mBackgroundColorA = 1.0f;

    /**
     * シーンを管理するスタックです.
     * 先頭が現在のシーンです.
     */
    private LinkedList<FvScene> mSceneStack = new LinkedList<FvScene>();

    /**
     * 後ろに保持するシーンをクラスごとに保持するMapです.
     * @see #keepCurrentSceneBehind()
     */
    private HashMap<Class<? extends FvScene>, FvScene> mKeptBehindScenes =
            new HashMap<Class<? extends FvScene>, FvScene>();

    /**
     * 次に開始する {@link FvScene} のアニメーション種別です.
     */
    private FvWidget.TransitionAnimationType mTransitionAnimationTypeForStartScene = FvWidget.TransitionAnimationType.FADE_OUT;

    /**
     * 次に開始する {@link FvScene} のアニメーションイージン種別です.
     */
    private FvAnimation.EasingType mEasingTypeForStartScene = FvAnimation.EasingType.EASING_BOTH;

    /**
     * 次に開始する {@link FvScene} のアニメーション移動先です.
     */
    private FvPoint mDestinationForStartScene = new FvFcPoint(0.0f, 0.0f);

    /**
     * 次に開始する {@link FvScene} が移動先で適用するアンカー位置です.
     */
    private FvWidget.Anchor mAnchorForStartScene = FvWidget.Anchor.CENTER;

    /**
     * 次に開始する {@link FvScene} が移動先に至るまでの時間です.
     */
    private long mDurationForStartScene = 500;

    /**
     * 開始した {@link FvScene} を非表示にするためのアニメーション期間です.
     */
    private long mDurationForStartedSceneFinish = 500;

    /**
     * {@link #onStart()} が完了した時刻です. {@link #onStop()} での待機時間の算出に使用します.
     */
    private long mLastStartedTime = 0;

    /*****************************************************************************
     * Event Handling
     *****************************************************************************/

    public FvSurfaceView(Context context) {
        // Unlike the XML constructor, this one does not consume the static background colour, so
        // that colour stays as it is for the next XML-built view.
        super(context);
    }

    /**
     * XMLから生成される際のコンストラクタです.
     * 直前に {@link #setBackground(Drawable)} で設定された背景色を引き継ぎ，静的な背景色を初期値に戻します.
     */
    public FvSurfaceView(Context context, AttributeSet set) {
        // The View constructor applies an XML background through setBackground before this
        // subclass's field initializers run, and those initializers then reset the colour fields.
        // The colour therefore survives only in the static fields, which are copied here
        // afterwards.
        super(context, set);
        mBackgroundColorR = sBackgroundColorRForConstructor;
        mBackgroundColorG = sBackgroundColorGForConstructor;
        mBackgroundColorB = sBackgroundColorBForConstructor;
        mBackgroundColorA = sBackgroundColorAForConstructor;
        // Resetting the statics makes the handoff one-shot, so a later XML view without a
        // background starts from opaque black (0, 0, 0, 1) rather than from this view's colour.
        sBackgroundColorRForConstructor = 0.0f;
        sBackgroundColorGForConstructor = 0.0f;
        sBackgroundColorBForConstructor = 0.0f;
        sBackgroundColorAForConstructor = 1.0f;
    }

    /**
     * onResume() と同じタイミングで呼び出します.
     * XMLから生成されたViewであっても，このメソッドにより再表示に対応することができます.
     */
    public void onStart() {
        // GLSurfaceView accepts setRenderer only once per view, and the config chooser must be set
        // before it, so this block runs on the first onStart only; later starts just resume the GL
        // thread.
        if (mRendererIsSet == false) {
            // Requests 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and an
            // 8-bit stencil buffer.
            setEGLConfigChooser(8, 8, 8, 8, 16, 8);

            setRenderer(this);

            // 描画は要求があった時のみ行うため，RENDERMODE_WHEN_DIRTYに設定する
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            mRendererIsSet = true;
        }
        super.onResume();

        // Each pool is created only when absent, so the same pool objects are reused across stop
        // and start and are only restarted.
        if (mTexturePool == null) {
            mTexturePool = new FvTexturePool(this);
        }
        mTexturePool.onStart();

        if (mStripShapeTexturePool == null) {
            mStripShapeTexturePool = new FvStripShapeTexturePool();
        }
        mStripShapeTexturePool.onStart();

        // The base widget is attached to this view on every start before it is resumed; the root
        // widget is resumed too when one is set.
        mScenesBaseWidget.setSurfaceView(this);
        mScenesBaseWidget.onResumeJudgingFirst(true);

        if (mRootWidget != null) {
            mRootWidget.onResumeJudgingFirst(true);
        }

        // The flag is set only after the pools and widgets have started, and requestRender
        // forwards nothing until it is set, so the call right after this is the first request that
        // reaches the GL thread.
        synchronized (mIsActiveLock) {
            mIsActive = true;
        }

        // 開始直後に一度描画を要求する
        requestRender();

        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so onStop can measure
        // the time since this start reliably.
        mLastStartedTime = SystemClock.elapsedRealtime();
    }

    /**
     * onPause() と同じタイミングで呼び出します. リソース解放処理などを行います.
     */
    public void onStop() {
        // GC後，開始直後であれば一定時間待機する
        long currentTime = SystemClock.elapsedRealtime();
        // Requests a GC first. Then, if fewer than WAIT_AFTER_GC_MILLISECONDS have passed since
        // onStart finished, it sleeps for the rest of that window, that is, the window minus the
        // elapsed time.
        System.gc();
        if (currentTime < (mLastStartedTime + WAIT_AFTER_GC_MILLISECONDS)) {
            try {
                Thread.sleep(WAIT_AFTER_GC_MILLISECONDS - (currentTime - mLastStartedTime));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Taking the static draw lock before clearing the flag makes onStop wait for any frame
        // currently inside onDrawFrame. Once the flag is off, later frames return at once, before
        // the pools are stopped below. The lock order is draw lock, then flag lock.
        synchronized (sOnDrawLock) {
            synchronized (mIsActiveLock) {
                mIsActive = false;
            }
        }

        // Widgets are paused before the pools stop, and the GL thread is paused last. onStart must
        // have run before this, because both pools are used here without a null check.
        mScenesBaseWidget.onPause(true);
        if (mRootWidget != null) {
            mRootWidget.onPause(true);
        }

        mTexturePool.onStop();
        mStripShapeTexturePool.onStop();

        super.onPause();
    }

    /**
     * {@link FvSurfaceView} を最前面に重ねて表示するよう設定します.
     * {@link android.app.Activity} の setContentView をする前に呼び出してください.
     */
    public void setOverlayMode() {
        // Must precede the first onStart, because setEGLConfigChooser is accepted only before
        // setRenderer. It requests the same 8888 colour, 16-bit depth and 8-bit stencil
        // configuration as onStart.
        setZOrderOnTop(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        // setEGLConfigChooserと合わせて， RGBA_8888 でホルダーのフォーマットをセットします.
        SurfaceHolder holder = getHolder();
        // A missing holder is reported at once as a RuntimeException instead of failing later in
        // setFormat.
        if (holder == null) {
            throw new RuntimeException("getHolder() returns null.");
        }
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    /*****************************************************************************
     * To Implement Renderer
     *****************************************************************************/

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // OpenGL ES Extensions の確認
        FvGLUtils.readGLExtensions(gl);
        // Runs on the GL thread each time a surface is created. A device without the GL 1.1
        // feature gets GL11NotSupportedException thrown from this callback, while missing
        // mandatory extensions only log a warning and rendering continues.
        if (FvGLUtils.hasGL11Feature(this.getContext()) == false) {
            throw new GL11NotSupportedException();
        }
        if (FvGLUtils.checkMandatoryGLExtensions(gl) == false) {
            FvLog.w("GLES reports mandatory features not supported. The image might be distorted.");
        }

        // 反時計廻を表面とする
        gl.glFrontFace(GL10.GL_CCW);

        // 各種初期設定
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // GL_LEQUAL also passes fragments at exactly the stored depth, so a later draw at equal
        // depth still appears over an earlier one.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glEnable(GL10.GL_BLEND);
        // With the separate-blend extension, colour is blended by source alpha while the alpha
        // channel sums source and destination alpha. Without it, alpha uses the same factors as
        // colour. Example: alpha 0.5 over alpha 0.5 stores 1.0 with the extension, and 0.5*0.5 +
        // 0.5*0.5 = 0.5 without it.
        if (FvGLUtils.supportGLExtensions(FvGLUtils.GLExtension.OesBlendFuncSeparate)) {
            GLES11Ext.glBlendFuncSeparateOES(
                    GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA,
                    GL10.GL_ONE,       GL10.GL_ONE);
        } else {
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        // The texture coordinate array and 2D texturing stay enabled for all drawing, so the
        // enabled array is given the dummy coordinates as its pointer from the start.
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        FvGLUtils.texCoordPointer(gl, mDummyTextureCoordinates);
    }

    /**
     * Rebuilds the projection and all widget geometry on each size change. The projection makes
     * the surface 1 unit wide and h/w units tall, with the origin at bottom-left and depth from
     * -10 to 10; for example, 1080 x 1920 pixels gives a visible area 1.0 wide and about 1.778
     * tall.
     */
    public void onSurfaceChanged(GL10 gl, int w, int h) {

        // set view-port
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, 1.0f, 0.0f, ((float) h) / w, -10.0f, 10.0f);
        // The camera sits at the origin looking along -z with +y up; setCameraAngles rebuilds this
        // view with an offset eye for debugging.
        GLU.gluLookAt(gl, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Relies on onStart having created mTexturePool before this callback arrives.
        mTexturePool.onSurfaceChanged(gl, w, h);

        // 画面密度の保持
        Resources resource = this.getResources();
        // Density and dpi are refreshed on every surface change. Until the first call, mDensity
        // stays 1.0, and widthIn and heightIn use that value for dp results.
        if (resource != null) {
            this.mDensity = resource.getDisplayMetrics().density;
            final float xdpi = resource.getDisplayMetrics().xdpi;
            final float ydpi = resource.getDisplayMetrics().ydpi;
            mFvMotionEventDetector.setDpi(xdpi, ydpi);
        }

        // シーン基底ウィジェットのセットアップ
        mScenesBaseWidget.setGeometry(
                new FvFcPoint(0.0f, 0.0f),
                new FvFcSize(1.0f, ((float) this.getHeight() / this.getWidth())),
                FvWidget.Anchor.BOTTOM_LEFT);
        // Widgets receive the size as pixels times density; for example, a 1080 x 1920 surface at
        // density 3.0 passes 3240 x 5760.
        mScenesBaseWidget.onSurfaceChanged(w * mDensity, h * mDensity);
        // Every current child of the base widget, including scenes and the floating widget, gets
        // the full-surface geometry again; only the base widget itself receives onSurfaceChanged
        // in this step.
        for (FvWidget child : mScenesBaseWidget.getChildren()) {
                child.setGeometry(
                        new FvFcPoint(0.0f, 0.0f),
                        new FvFcSize(1.0f, ((float) this.getHeight() / this.getWidth())),
                        FvWidget.Anchor.BOTTOM_LEFT);
        }

        // RootWidgetのセットアップ
        if (mRootWidget != null) {
            mRootWidget.setGeometry(
                new FvFcPoint(0.0f, 0.0f),
                new FvFcSize(1.0f, ((float) this.getHeight() / this.getWidth())),
                FvWidget.Anchor.BOTTOM_LEFT);
            mRootWidget.onSurfaceChanged(w * mDensity, h * mDensity);
        }

        if (mFloatingWidget != null) {
            mFloatingWidget.setGeometry(
                new FvFcPoint(0.0f, 0.0f),
                new FvFcSize(1.0f, ((float) this.getHeight() / this.getWidth())),
                FvWidget.Anchor.BOTTOM_LEFT);
            mFloatingWidget.onSurfaceChanged(w * mDensity, h * mDensity);
        }

        // スタック上のシーンのセットアップ
        synchronized (mSceneStack) {
            // Each stacked scene also gets geometry and onSurfaceChanged, except one that is the
            // root widget, which was already handled above.
            for (FvWidget stackedWidget : mSceneStack) {
                if (stackedWidget != mRootWidget) {
                    stackedWidget.setGeometry(
                            new FvFcPoint(0.0f, 0.0f),
                            new FvFcSize(1.0f, ((float) this.getHeight() / this.getWidth())),
                            FvWidget.Anchor.BOTTOM_LEFT);
                    stackedWidget.onSurfaceChanged(w * mDensity, h * mDensity);
                }
            }
        }
    }

    /** 描画処理の排他ロック用オブジェクト */
    private static final Object sOnDrawLock = new Object();

    /**
     * {@link GLSurfaceView.Renderer} の描画メソッドです.
     * {@link #requestRender()} を呼び出すと呼び出されます.
     *
     * @param gl
     *            {@link GL10}
     */
    public void onDrawFrame(GL10 gl) {

        // ※ 描画処理中にOpenGLESを終了することがある
        synchronized (sOnDrawLock) {
            // Runs on the GL thread under the static draw lock shared with onStop. Once onStop has
            // cleared the flag, the frame returns without touching GL or the pools.
            if (mIsActive != true) {
                return;
            }

            mTexturePool.update(gl);

            // 背景色で初期化
            gl.glClearColor(mBackgroundColorR, mBackgroundColorG, mBackgroundColorB, mBackgroundColorA);
            // Depth must be cleared along with colour, because with depth testing on, fragments
            // from this frame would otherwise be tested against the previous frame's depth.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

            // In debug mode the projection is pushed and replaced with an offset camera before the
            // axes are drawn; the matching pop comes after the widget tree is drawn.
            if (mDebugEnabled == true) {
                setCameraAngles(gl);
                drawAxes(gl);
            }

            // 単位行列設定
            gl.glLoadIdentity();

            // A set root widget replaces the whole scene tree for this frame; dispatchTouchEvent
            // makes the same choice for touches.
            FvWidget drawTarget = mRootWidget;
            if (drawTarget == null) {
                drawTarget = mScenesBaseWidget;
            }

            // ツリーベースGLイベント処理
            drawTarget.dispatchGLEvent(gl);

            // 全てのUIウィジェットの描画
            drawTarget.draw(gl);

            if (mDebugEnabled == true) {
                // setCameraAnglesでのPushMatrixに対応したPopMatrix
                gl.glMatrixMode(GL10.GL_PROJECTION);
                // Restores the projection set by onSurfaceChanged, so a frame drawn after debug is
                // turned off uses the plain camera.
                gl.glPopMatrix();
                gl.glMatrixMode(GL10.GL_MODELVIEW);
            }
        }
    }

    /**
     * Draws the three axes in red, green and blue from the centre of the surface, with 2D
     * texturing disabled and no texture bound so the lines take the vertex colour.
     */
    private void drawAxes(GL10 gl) {
        // 以前まで表示してたテクスチャの利用を解除
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        // Draw Entry Point
        gl.glPushMatrix();
        // Moves to the surface centre in surface units: x is 0.5 and y is half of h/w, for example
        // 0.889 for 1080 x 1920.
        gl.glTranslatef(0.5f, (getHeight() / (float) getWidth()) / 2.0f, 0.0f);

        // Draw X-Axis
        FvGLUtils.vertexPointer(gl, mAxisXVertices);
        gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
        // Each axis array holds 6 floats, so length / 3 gives 2 vertices, which draw one line.
        gl.glDrawArrays(GL10.GL_LINES, 0, mAxisXVertices.length / 3);

        // Draw Y-Axis
        FvGLUtils.vertexPointer(gl, mAxisYVertices);
        gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
        gl.glDrawArrays(GL10.GL_LINES, 0, mAxisYVertices.length / 3);

        // Draw Z-Axis
        FvGLUtils.vertexPointer(gl, mAxisZVertices);
        gl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);
        gl.glDrawArrays(GL10.GL_LINES, 0, mAxisZVertices.length / 3);

        gl.glPopMatrix();
    }

    /**
     * Builds the same orthographic projection as onSurfaceChanged, but with the eye moved to
     * (mCameraX, mCameraY, 0) while still looking at (0, 0, -1), which tilts the view. Pushing
     * first lets onDrawFrame pop back to the normal projection.
     */
    private void setCameraAngles(GL10 gl) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glOrthof(
                0.0f, 1.0f,
                0.0f, ((float) this.getHeight()) / this.getWidth(),
                -10.0f, 10.0f);
        GLU.gluLookAt(
                gl,
                mCameraX, /* x */
                mCameraY, /* y */
                0.0f, /* z */
                0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        // Every debug frame requests another one, so the view redraws continuously while debug is
        // on and angle changes appear without any other trigger.
        requestRender();
    }

    public void enableDebug() {
        mDebugEnabled = true;
    }

    public void disableDebug() {
        // Turning debug off also resets both camera offsets, so the next enable starts from the
        // untilted view.
        mDebugEnabled = false;
        mCameraX = 0.0f;
        mCameraY = 0.0f;
    }

    public void setZXAngle(float angle) {
        // Stores the tangent of the angle in radians as the eye's x offset. Because the look
        // target is one unit down -z, that offset yields exactly this angle; for example, PI/4
        // gives 1.0, a 45-degree tilt.
        mCameraX = (float) Math.tan(angle);
    }

    public void setZYAngle(float angle) {
        // Same as setZXAngle, but for the eye's y offset.
        mCameraY = (float) Math.tan(angle);
    }

    /**
     * {@link FvSurfaceView}にRootWidgetを設定します. <br/>
     * RootWidgetを設定している間は，RootWidgetが描画・タッチ判定の対象となります. <br/>
     *
     * @param root
     *            FvSurfaceViewのRootとなる FvWidget
     */
    public void setRootWidget(FvWidget root) {
        // root must not be null. Geometry uses the current view size; before layout the width is 0
        // and the ratio is NaN or infinite until onSurfaceChanged sets it again. The widget is
        // resumed here only if the view is already started; otherwise onStart resumes it.
        mRootWidget = root;
        mRootWidget.setSurfaceView(this);
        mRootWidget.setGeometry(
                new FvFcPoint(0.0f, 0.0f),
                new FvFcSize(1.0f, ((float) this.getHeight()) / this.getWidth()),
                FvWidget.Anchor.BOTTOM_LEFT);

        synchronized (mIsActiveLock) {
            if (mIsActive) {
                mRootWidget.onResumeJudgingFirst(true);
            }
        }
    }

    /**
     * {@link FvSurfaceView}からRootWidgetを外します. <br/>
     * 以降は {@link #mScenesBaseWidget} が描画・タッチ判定の対象となります. <br/>
     */
    public void unsetRootWidget() {
        // A root widget must be set. It is paused and detached from this view, after which drawing
        // and touches fall back to the base widget.
        mRootWidget.onPause(true);
        mRootWidget.setSurfaceView(null);
        mRootWidget = null;
    }

    /**
     * {@link FvSurfaceView}にフローティングウィジェットを設定します. <br/>
     * 一度に設定できるフローティングウィジェットは，1つだけです. <br/>
     *
     * @param floatingWidget
     *            フローティングウィジェット
     */
    public void setFloatingWidget(FvWidget floatingWidget) {
        // Detaches any previous floating widget first, then adds the new one as the last child of
        // the base widget. startScene and finishCurrentScene insert scenes before it, which keeps
        // it at the end.
        unsetFloatingWidget();
        mFloatingWidget = floatingWidget;
        mScenesBaseWidget.addChild(floatingWidget);
        mFloatingWidget.setGeometry(
                new FvFcPoint(0.0f, 0.0f),
                new FvFcSize(1.0f, ((float) this.getHeight()) / this.getWidth()),
                FvWidget.Anchor.BOTTOM_LEFT);
        // Has no effect while the view is stopped, because requestRender forwards only while the
        // view is active.
        requestRender();
    }

    /**
     * {@link FvSurfaceView}に設定されたフローティングウィジェットを取得する. <br/>
     * 一度に設定できるフローティングウィジェットは，1つだけです. <br/>
     *
     * @return フローティングウィジェット. 設定されていない場合はnullが返されます.
     */
    public FvWidget getFloatingWidget() {
        return mFloatingWidget;
    }

    /**
     * {@link FvSurfaceView}に設定されたフローティングウィジェットを取り除きます. <br/>
     */
    public void unsetFloatingWidget() {
        // Does nothing when no floating widget is set.
        if (mFloatingWidget != null) {
            mFloatingWidget.unsetParent();
            mFloatingWidget = null;
        }
    }

    public float getDensity() {
        return mDensity;
    }

    public FvWidget getRootWidget() {
        return mRootWidget;
    }

    public FvWidget getScenesBaseWidget() {
        return mScenesBaseWidget;
    }

    /**
     * Scenemanagerの実装です.
     *
     * @param sceneClass
     *            FvSceneClass
     * @param bundle
     *            Sceneに引数で与えるデータです
     * @param startMode
     *            Scene遷移時の各種動作
     */
    public void startScene(Class<? extends FvScene> sceneClass,
            Bundle bundle, FvScene.StartMode startMode) {

        // Before the stack changes, in every mode, the outgoing scene has its pending touch state
        // cleared and is told about the transit.
        FvScene currentScene = mSceneStack.peek();
        if (currentScene != null) {
            // Notice: TouchEventを含め，クリアする必要がある
            mFvMotionEventDetector.clearEvent(this, currentScene);
            currentScene.onSceneTransit();
        }

        // Each mode pops scenes from the head as needed and decides whether a scene must be
        // obtained afterwards. Only REWIND_TO_LAST that finds its class reuses a popped instance
        // directly.
        boolean bCreateNewInstanceIfNoScene = false;
        FvScene returningScene = null;
        switch (startMode) {
        case START_MODE_STANDARD:
            bCreateNewInstanceIfNoScene = true;
            break;
        // CLEAR finishes and pops every scene, leaving the stack empty before the new scene is
        // pushed.
        case START_MODE_CLEAR: {
            FvScene scene = mSceneStack.peek();
            while (scene != null) {
                scene.onFinish();
                mSceneStack.pop();
                scene = mSceneStack.peek();
            }
            bCreateNewInstanceIfNoScene = true;
            break;
        }
        // REPLACE finishes and pops only the current scene; on an empty stack it behaves like
        // STANDARD.
        case START_MODE_REPLACE: {
            FvScene scene = mSceneStack.peek();
            if (scene != null) {
                scene.onFinish();
                mSceneStack.pop();
            }
            bCreateNewInstanceIfNoScene = true;
            break;
        }
        case START_MODE_REWIND_TO_LAST_WITH_NEW_INSTANCE:
        // Both rewind modes finish and pop from the top until a scene of exactly sceneClass is
        // found; subclasses do not match. Example with stack C, B, A, where C is current, and
        // target A: C and B are finished. REWIND_TO_LAST then pops A unfinished and pushes it back
        // as current, while NEW_INSTANCE finishes A too and obtains a fresh scene. With no match
        // the whole stack is finished.
        case START_MODE_REWIND_TO_LAST: {
            bCreateNewInstanceIfNoScene = true;
            FvScene scene = mSceneStack.peek();
            while (scene != null) {
                if (scene.getClass() == sceneClass) {
                    if (startMode == FvScene.StartMode.START_MODE_REWIND_TO_LAST) {
                        // 見つかったシーンをそのまま使う
                        returningScene = scene;
                        mSceneStack.pop();
                        bCreateNewInstanceIfNoScene = false;
                    } else {
                        scene.onFinish();
                        mSceneStack.pop();
                    }
                    break;
                } else {
                    scene.onFinish();
                    mSceneStack.pop();
                }
                scene = mSceneStack.peek();
            }
            break;
        }
        default:
            bCreateNewInstanceIfNoScene = true;
            break;
        }

        // A scene kept behind for this class is reused before any new instance is built; otherwise
        // sceneClass needs an accessible no-argument constructor. On a reflection failure the
        // method returns with nothing pushed, after the old scene was already notified and any
        // popped scenes were finished.
        if (bCreateNewInstanceIfNoScene) {
            // 後ろに保持されているシーンがあれば再利用する
            if (mKeptBehindScenes.containsKey(sceneClass)) {
                returningScene = mKeptBehindScenes.get(sceneClass);
            } else {
                try {
                    returningScene = sceneClass.getDeclaredConstructor().newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    return;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    return;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        // The scene starts fully hidden and is pushed as the new head. With a floating widget
        // present, it is inserted just before the last child, so the floating widget stays at the
        // end.
        returningScene.setBundle(bundle);
        returningScene.hideImmediately();
        mSceneStack.push(returningScene);
        if (mFloatingWidget == null) {
            mScenesBaseWidget.addChild(returningScene);
        } else {
            mScenesBaseWidget.addChild(returningScene, mScenesBaseWidget.getChildren().size() - 1);
        }
        returningScene.setGeometry(
                new FvFcPoint(0.0f, 0.0f),
                new FvFcSize(1.0f, ((float) this.getHeight()) / this.getWidth()),
                FvWidget.Anchor.BOTTOM_LEFT);

        returningScene.setTransitionAnimationEasingType(mEasingTypeForStartScene);
        // 表示途中の他のウィジェットを隠す
        for (FvWidget w : mScenesBaseWidget.getChildren()) {
            // Any other child still in the SHOWING state is hidden, so no earlier show animation
            // keeps running beside the new scene; the floating widget is skipped.
            if (w == mFloatingWidget) {
                continue;
            }
            if (w.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWING) {
                w.hide();
            }
        }

        // The destination's concrete type selects the show overload for dp or surface units. A
        // destination of any other FvPoint type calls neither, and the scene stays hidden.
        if (mDestinationForStartScene instanceof FvDpPoint) {
            returningScene.show(
                    mTransitionAnimationTypeForStartScene,
                    (FvDpPoint) mDestinationForStartScene,
                    mAnchorForStartScene,
                    mDurationForStartScene);
        } else if (mDestinationForStartScene instanceof FvFcPoint) {
            returningScene.show(
                    mTransitionAnimationTypeForStartScene,
                    (FvFcPoint) mDestinationForStartScene,
                    mAnchorForStartScene,
                    mDurationForStartScene);
        }
        // The duration is stored on the scene for a later hide, such as the one finishCurrentScene
        // performs.
        returningScene.setHidingDuration(mDurationForStartedSceneFinish);

        // 再描画を要求する
        requestRender();
    }

    /**
     * Scenemanagerの実装です.
     *
     * @param sceneClass
     *            FvSceneClass
     * @param bundle
     *            Sceneに引数で与えるデータです
     */
    public void startScene(Class<? extends FvScene> sceneClass, Bundle bundle) {
        // Uses START_MODE_STANDARD, which keeps the current scene on the stack beneath the new
        // one.
        startScene(sceneClass,
                bundle,
                FvScene.StartMode.START_MODE_STANDARD);
    }

    /**
     * SceneManagerの実装です.
     *
     * Scene遷移時のアニメーション種別を設定します. <br/>
     *
     * @param type
     *            TransitionAnimationType
     */
    public void setStartSceneAnimationType(FvWidget.TransitionAnimationType type) {
        // Like the other start-scene settings, this is read only by later startScene calls; scenes
        // that have already started keep the values they received.
        mTransitionAnimationTypeForStartScene = type;
    }

    /**
     * SceneManagerの実装です.
     *
     * Sceneのアニメーションイージン種別を設定します. <br/>
     *
     * @param type
     *            EasingType
     */
    public void setStartSceneAnimationEasingType(FvAnimation.EasingType type) {
        mEasingTypeForStartScene = type;
    }

    /**
     * SceneManagerの実装です.
     *
     * Sceneのアニメーション移動先を設定します. <br/>
     *
     * @param destination
     *            移動先座標
     * @param anchor
     *            Anchor
     */
    public void setStartSceneAnimationDestination(FvPoint destination, FvWidget.Anchor anchor) {
        // startScene shows the scene only when this destination is an FvDpPoint or an FvFcPoint.
        mDestinationForStartScene = destination;
        mAnchorForStartScene = anchor;
    }

    /**
     * SceneManagerの実装です.
     *
     * Sceneのアニメーション期間を設定します. <br/>
     *
     * @param duration
     *            アニメーション期間
     */
    public void setStartSceneAnimationDuration(long duration) {
        mDurationForStartScene = duration;
    }

    /**
     * SceneManagerの実装です.
     *
     * Sceneが隠される時のアニメーション期間を設定します. <br/>
     *
     * @param duration
     *            アニメーション期間
     */
    public void setStartedSceneFinishAnimationDuration(long duration) {
        mDurationForStartedSceneFinish = duration;
    }

    /**
     * SceneManagerの実装です.
     *
     * Sceneのスタックを取得します.<br/>
     *
     * @return FvSceneのスタックのコピー
     */
    public List<FvScene> getSceneStack() {
        // Returns a shallow copy, head first, so changing the list leaves the stack alone, but the
        // scenes themselves are shared.
        return new LinkedList<FvScene>(mSceneStack);
    }

    /**
     * SceneManagerの実装です.
     *
     * 現在のシーン取得します.<br/>
     *
     * @return 現在表示してるシーン
     */
    public FvScene getCurrentScene() {
        return mSceneStack.peek();
    }

    /**
     * SceneManagerの実装です.
     *
     * スタック上で現在のシーンの1つ前のシーンを取得します.<br/>
     * スタックに1つ以下しかシーンがない場合はNullを返却します.<br/>
     *
     * @return 1つ前のシーン
     */
    public FvScene getLastScene() {
        // Index 0 is the current scene, so index 1 is the one directly beneath it.
        synchronized (mSceneStack) {
            if (mSceneStack.size() < 2) {
                return null;
            }
            return mSceneStack.get(1);
        }
    }

    /**
     * SceneManagerの実装です.
     *
     * 現在のシーンをクラスごとに後ろに保持します.<br/>
     * 同じクラスのシーンを startScene で開始する際は，
     * 新しいインスタンスを生成せずに保持されたシーンを使います.<br/>
     */
    public void keepCurrentSceneBehind() {
        // Any earlier scene kept for the same class is released first, so at most one scene per
        // class is kept; this includes the current scene itself if it was already kept. The scene
        // stays on the stack, and the map only adds a reference that startScene consults.
        FvScene currentScene = this.getCurrentScene();
        if (currentScene == null) {
            return;
        }
        Class<? extends FvScene> sceneClass = currentScene.getClass();
        disposeKeptBehindScene(sceneClass);
        mKeptBehindScenes.put(sceneClass, currentScene);
    }

    /**
     * SceneManagerの実装です.<br/>
     *
     * 後ろに保持している {@link FvScene} を破棄します. <br/>
     *
     * @param sceneClass
     *            FvSceneのクラス
     */
    public void disposeKeptBehindScene(Class<? extends FvScene> sceneClass) {
        // The kept scene's parent is unset before its map entry is removed; a class with no entry
        // is ignored.
        if (mKeptBehindScenes.containsKey(sceneClass)) {
            mKeptBehindScenes.get(sceneClass).unsetParent();
            mKeptBehindScenes.remove(sceneClass);
        }
    }

    /**
     * SceneManagerの実装です.<br/>
     *
     * {@link FvScene} を後ろに保持しているかどうかを取得します. <br/>
     *
     * @param sceneClass
     *            FvSceneのクラス
     */
    public boolean keepsBehind(Class<? extends FvScene> sceneClass) {
        return mKeptBehindScenes.containsKey(sceneClass);
    }

    /**
     * SceneManagerの実装です.
     *
     * 後ろに保持しているシーンの一覧を取得します.
     */
    public List<FvScene> getKeptBehindScenes() {
        // Copies the map values into a new list, in HashMap iteration order, which is not defined.
        LinkedList<FvScene> sceneList = new LinkedList<FvScene>();
        for (FvScene scene : mKeptBehindScenes.values()) {
            sceneList.add(scene);
        }
        return sceneList;
    }

    /**
     * SceneManagerの実装です. <br/>
     *
     * 現在のScene終了を通達します.<br/>
     *
     * デフォルト挙動は隠してからnotifyするので，注意してください.
     */
    public void finishCurrentScene() {
        // The current scene is notified, hidden, finished and popped. The scene beneath it, if
        // any, is re-added to the base widget and shown at once without animation. With a floating
        // widget, it is inserted two places before the end of the child list, which leaves the
        // floating widget last.
        synchronized (mSceneStack) {
            if (mSceneStack.isEmpty() == false) {
                FvScene finishedScene = mSceneStack.peek();
                finishedScene.onSceneTransit();
                finishedScene.hide();
                finishedScene.onFinish();
                mSceneStack.pop();
                if (mSceneStack.isEmpty() == false) {
                    FvScene nextScene = mSceneStack.peek();
                    if (mFloatingWidget == null) {
                        mScenesBaseWidget.addChild(nextScene);
                    } else {
                        mScenesBaseWidget.addChild(
                                nextScene,
                                mScenesBaseWidget.getChildren().size() - 2);
                    }
                    nextScene.showImmediately();
                }
            }
        }

        // UI変化後なのでRender要求
        requestRender();
    }

    /**
     * SceneManagerの実装です.<br/>
     *
     * 現在のものを除くScene終了を通達します.<br/>
     */
    public void finishPreviousScenes() {
        synchronized (mSceneStack) {
            // pollLast removes from the tail, which holds the oldest scene, until only the current
            // scene remains. A kept-behind entry is dropped only when it is this same instance, so
            // a different kept scene of that class survives.
            while (mSceneStack.size() > 1) {
                FvScene finishingScene = mSceneStack.pollLast();
                if (mKeptBehindScenes.get(finishingScene.getClass()) == finishingScene) {
                    // 後ろに保持されていたので保持も解除する
                    mKeptBehindScenes.remove(finishingScene.getClass());
                }

                finishingScene.onFinish();
            }
        }
    }

    /*****************************************************************************
     * Texture Pool 管理
     *****************************************************************************/

    /**
     * {@link FvSurfaceView}が保持する{@link FvTexturePool}を取得します。
     *
     * @return 本インスタンスが保持する{@link FvTexturePool}
     */
    public FvTexturePool getTexturePool() {
        return mTexturePool;
    }

    /**
     * {@link FvSurfaceView}が保持する {@link FvStripShapeTexturePool}を取得します。
     *
     * @return 本インスタンスが保持する {@link FvStripShapeTexturePool}
     */
    public FvStripShapeTexturePool getStripShapeTexturePool() {
        return mStripShapeTexturePool;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestRender() {
        // While the view is stopped, render requests are dropped instead of reaching the GL
        // thread; onStart issues one when it activates the view.
        synchronized (mIsActiveLock) {
            if (mIsActive) {
                super.requestRender();
            }
        }
    }

    /*****************************************************************************
     * Event Handling
     *****************************************************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // While the current scene is still animating in or out, every event is reported as
        // consumed and nothing else sees it.
        FvScene currentScene = getCurrentScene();
        if (currentScene != null
                && currentScene.getVisibilityStatus() != FvWidget.VisibilityStatus.SHOWN) {
            // NOTE: Sceneが表示途中なのでイベントを消費したものとして， trueのみを返す
            return true;
        }

        boolean consumed = false;
        // The detector gets the root widget if one is set, otherwise the base widget. The standard
        // View dispatch runs only when the detector does not consume the event.
        if (mRootWidget != null) {
            consumed = mFvMotionEventDetector.detectEvent(ev, mRootWidget);
        } else {
            consumed = mFvMotionEventDetector.detectEvent(ev, mScenesBaseWidget);
        }
        if (consumed == false) {
            consumed = super.dispatchTouchEvent(ev);
        }
        return consumed;
    }

    /**
     * タッチをクリアする
     */
    /* package */void clearTouchEvent() {
        // Uses the same root-or-base choice as dispatchTouchEvent, so pending touch state is
        // cleared on the tree that received the touches.
        if (mRootWidget != null) {
            mFvMotionEventDetector.clearEvent(this, mRootWidget);
        } else {
            mFvMotionEventDetector.clearEvent(this, mScenesBaseWidget);
        }
    }

    /*****************************************************************************
     * Attributes
     *****************************************************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground(Drawable drawable) {
        // Only a ColorDrawable is applied, as the GL clear colour; any other drawable is ignored
        // and the superclass is not called. The colour is also stored in the static fields for the
        // XML constructor to pick up.
        if (drawable instanceof ColorDrawable) {
            setBackgroundColor(((ColorDrawable) drawable).getColor());
            sBackgroundColorRForConstructor = mBackgroundColorR;
            sBackgroundColorGForConstructor = mBackgroundColorG;
            sBackgroundColorBForConstructor = mBackgroundColorB;
            sBackgroundColorAForConstructor = mBackgroundColorA;
        }
    }

    /**
     * {@inheritDoc}
     * 独自のBackgroundColorの反映方法です.<br/>
     * OpenGLESの背景色として使用します.
     */
    @Override
    public void setBackgroundColor(int color) {
        // Converts each 0-255 channel to the 0.0-1.0 range that glClearColor takes; for example,
        // 0x80FF0000 gives red 1.0, green and blue 0.0, and alpha 128/255, about 0.502. No render
        // is requested, so the colour appears on the next drawn frame.
        mBackgroundColorR = Color.red(color) / 255f;
        mBackgroundColorG = Color.green(color) / 255f;
        mBackgroundColorB = Color.blue(color) / 255f;
        mBackgroundColorA = Color.alpha(color) / 255f;
    }

    /**
     * BackgroundColorを取得します.
     *
     * @return background color | （alpha << 24 red << 16 green << 8 blue）
     */
    public int getBackgroundColor() {
        // Scales each channel back to 0-255, truncating, and packs them as ARGB in the same layout
        // as Color.argb. For example, opaque red gives 0xFFFF0000, which is a negative int because
        // alpha fills the sign bit.
        int r = (int) (mBackgroundColorR * 255);
        int g = (int) (mBackgroundColorG * 255);
        int b = (int) (mBackgroundColorB * 255);
        int a = (int) (mBackgroundColorA * 255);

        int color = (r << 16 | a << 24 | g << 8 | b << 0);
        return color;

    }

    /**
     * {@link FvSurfaceView}の幅を，Unit.FCの場合とUnit.DPの場合の単位で取得します. <br/>
     *
     * @param unit
     *            Unit enum値
     * @return サーフェイスの横幅. 異なるUnit種別が指定された場合は 0 を返します.
     */
    public float widthIn(FvWidget.Unit unit) {
        // FC width is always 1.0, matching the projection's x range. DP width is pixels divided by
        // density; for example, 1080 / 3.0 = 360.
        if (unit == FvWidget.Unit.UNIT_FC) {
            return 1.0f;
        }
        if (unit == FvWidget.Unit.UNIT_DP) {
            return this.getWidth() / getDensity();
        }
        return 0f;
    }

    /**
     * {@link FvSurfaceView}の高さを，Unit.FCの場合とUnit.DPの場合の単位で取得します. <br/>
     *
     * @param unit
     *            Unit enum値
     * @return サーフェイスの縦幅. 異なるUnit種別が指定された場合は 0 を返します.
     */
    public float heightIn(FvWidget.Unit unit) {
        if (unit == FvWidget.Unit.UNIT_FC) {
            // FC height is the aspect ratio, for example 1920 / 1080 ≈ 1.778, and DP height is
            // 1920 / 3.0 = 640. Before layout, the FC result divides by a width of zero.
            return this.getHeight() / (float) this.getWidth();
        }
        if (unit == FvWidget.Unit.UNIT_DP) {
            return this.getHeight() / (float) getDensity();
        }
        return 0f;
    }

    /**
     * FvSurfaceView配下のウィジェットツリーをダンプします.
     */
    public void dumpWidgetTree() {
        // Dumps the same tree that is drawn and receives touches: the root widget if one is set,
        // otherwise the base widget.
        if (mRootWidget != null) {
            mRootWidget.dumpObjectTree();
        } else {
            mScenesBaseWidget.dumpObjectTree();
        }
    }
}
