/*
 * Draws the widget's children into an offscreen texture on a throttled schedule and copies that
 * texture to the screen on each normal frame. On request it instead runs a timed refresh over a
 * region: either black then white, or the copied image with colors inverted. draw() is the state
 * machine: refresh() sets NOT_YET, and later frames move NOT_YET to INVERT to DONE, or NOT_YET to
 * BLACK to WHITE to DONE, by comparing SystemClock.elapsedRealtime() milliseconds against the
 * phase durations. The offscreen targets are rebuilt at the start of the next draw after an attach
 * or any geometry change, and released on detach.
 */
package com.epson.flipview;

import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.texture.FvTexturePool;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * FvWidgetを継承した、電子ペーパー用基底Widgetです。<br>
 */
public class FvEpdWidget extends FvWidget {

    // refresh共通設定/////////////////////////////////////////////////////////////////////////////////

    public enum RefreshMode {
        /** 黒・白の順に表示 */
        BLACK_AND_WHITE,
        /** 白黒反転表示 */
        INVERT
    }

    /**
     * Default phase lengths in milliseconds, compared against elapsedRealtime differences in draw.
     */
    private static final long REFRESH_BLACK_DURATION_DEFAULT = 500;
    private static final long REFRESH_WHITE_DURATION_DEFAULT = 500;
    private static final long REFRESH_INVERT_DURATION_DEFAULT = 500;
    private long mRefreshBlackDuration = REFRESH_BLACK_DURATION_DEFAULT;
    private long mRefreshWhiteDuration = REFRESH_WHITE_DURATION_DEFAULT;
    /**
     * No setter changes this one; setRefreshDurations touches only the black and white phases.
     */
    private long mRefreshInvertDuration = REFRESH_INVERT_DURATION_DEFAULT;

    /**
     * リフレッシュに関する設定を行います。<br>
     * @param blackDuration 黒色表示の長さ
     * @param whiteDuration 白色表示の長さ
     */
    public void setRefreshDurations(long blackDuration, long whiteDuration){
        // Values are not checked: with 0 a phase ends on the first frame at least one millisecond
        // after it began, yet it is still drawn once, because draw switches state before painting.
        mRefreshBlackDuration = blackDuration;
        mRefreshWhiteDuration = whiteDuration;
    }

    private enum RefreshState {
        /** リフレッシュ要求はされていない */
        REFRESH_STATE_NOT_YET,
        /** ブラック */
        REFRESH_STATE_BLACK,
        /** ホワイト */
        REFRESH_STATE_WHITE,
        /** 白黒反転表示 */
        REFRESH_STATE_INVERT,
        /** 完了状態*/
        REFRESH_STATE_DONE
    }

    // 再描画に関する設定//////////////////////////////////////////////////////////////////////////////
    private static final long FIRST_DEFER_DURATION_DEFAULT = 200;
    /**
     * A full offscreen render happens at most once per this many milliseconds while no refresh is
     * running.
     */
    private static final long DRAW_INTERVAL_DEFAULT = 750;
    private long mFirstDeferDuration = FIRST_DEFER_DURATION_DEFAULT;
    private long mDrawInterval = DRAW_INTERVAL_DEFAULT;
    /**
     * Time of the last full offscreen render. Starting at 0 means the first normal frame after
     * boot takes the long-idle branch in draw.
     */
    private long mLastDraw = 0;


    /**
     * 画面の更新に関する設定を行います。<br>
     * @param firstDeferDuration しばらく描画していなかった場合の初回描画までの遅延
     * @param drawInterval offscreenの更新間隔
     */
    public void setDrawDurations(long firstDeferDuration, long drawInterval){
        mFirstDeferDuration = firstDeferDuration;
        mDrawInterval = drawInterval;
    }

    /**
     * Starts in DONE, so no refresh sequence runs until refresh() is called.
     */
    private RefreshMode mRefreshMode = RefreshMode.INVERT;
    private RefreshState mRefreshState = RefreshState.REFRESH_STATE_DONE;
    private long mCurrentStateStarted = 0;

    /**
     * Region in FC units painted by the BLACK and WHITE phases; the INVERT phase ignores it and
     * inverts the whole widget.
     */
    private FvFcPoint mRefreshStartPoint = new FvFcPoint(0, 0);
    private FvFcSize mRefreshSize = new FvFcSize(0, 0);

    /**
     * An id of 0 means no offscreen texture is held; mOffscreenResolution is the side of the
     * square offscreen target.
     */
    private int mOffScreenTextureId = 0;
    private int[] mOffScreenRenderBufferIds = null;
    private int mOffscreenResolution = 0;

    /**
     * Side of the small square target that throttled frames render the children into.
     */
    private static final int DUMMY_OFFSCREEN_RESOLUTION = 128;
    private int mDummyOffScreenTextureId = 0;

    private boolean mOffscreenNeedToBeRenewed = false;


    /**
     * 画面をリフレッシュします。<br>
     */
    public void refresh(){
        // Covers from the origin with a width of 1 FC unit and the widget's full FC height.
        refresh(new FvFcPoint(0, 0), new FvFcSize(1, myHeightIn(Unit.UNIT_FC)));
    }

    /**
     * 画面の指定領域をリフレッシュします。<br>
     * @param refreshStartPoint 表示開始座標
     * @param refreshSize 範囲
     */
    public void refresh(FvFcPoint refreshStartPoint, FvFcSize refreshSize){
        FvLog.i("refresh committed");
        mRefreshStartPoint = refreshStartPoint;
        mRefreshSize = refreshSize;
        // Setting NOT_YET restarts the sequence even if one is running; requestRender schedules
        // the frame in which draw starts it.
        mRefreshState = RefreshState.REFRESH_STATE_NOT_YET;
        requestRender();
    }




    /**
     * リフレッシュモードを設定します。<br>
     * @param mode 現在のリフレッシュモード
     */
    public void setRefreshMode(RefreshMode mode){
        mRefreshMode = mode;
    }

    /**
     * 「そのフレームで」offscreenへ描画する
     */
    private void renderOnOffScreen(GL10 gl){
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null)
            return;
        float pixelDensity = surfaceView.getDensity();
        // Widget width in pixels divided by the offscreen side, e.g. 360 dp at density 2 is 720
        // px, so with a 1024 side the scale is about 0.70.
        float scaledPixelPeriod = widthIn(Unit.UNIT_DP)*pixelDensity/mOffscreenResolution;

        FvGLUtils.startOffScreenRendering(gl,
                mOffScreenTextureId,
                mOffscreenResolution,
                mOffScreenRenderBufferIds);

        // double clear
        //すべて塗りつぶすため、clear color = alpha 0.0f.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Clears to transparent black, color first and then depth, so no earlier frame's content
        // remains in the texture.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT); //clear
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

        gl.glPushMatrix();
        gl.glScalef(scaledPixelPeriod, scaledPixelPeriod, scaledPixelPeriod);

        // The modelview is read after the scale so the texture pool's standard matrix includes it;
        // the pool's previous geometry is pushed before it is replaced and popped after
        // super.draw, which restores it for the front screen.
        FloatBuffer floatBuffer = FloatBuffer.allocate(16); //current matrix
        ((GL11)gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, floatBuffer);
        surfaceView.getTexturePool().pushStandardMatrixAndViewPortGeometry();
        FvTexturePool texturePool = surfaceView.getTexturePool();
        texturePool.setStandardMatrixAndViewPortGeometry(floatBuffer, mOffscreenResolution, mOffscreenResolution);

        super.draw(gl);
        surfaceView.getTexturePool().popStandardMatrixAndViewPortGeometry();
        gl.glPopMatrix();

        FvGLUtils.endOffScreenRendering(gl);

    }

    /**
     * offscreenを描画対象のGLDrawへと転送する。
     * @param isBlending trueなら白黒反転して転送する
     */
    private void transferToFrontScreen(GL10 gl, boolean isBlending){
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null)
            return;

        float pixelDensity = surfaceView.getDensity();
        float scaledWidth = widthIn(Unit.UNIT_DP)*pixelDensity;
        // Widget size in pixels, used to pick the used part of the larger square texture.
        float scaledHeight = heightIn(Unit.UNIT_DP)*pixelDensity;

        gl.glPushMatrix();

        // textureの参照 NPOT問題解消のタメ位置補正
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mOffScreenTextureId);
        // Samples only the region the widget filled: u from 0 to width/side, v from (side -
        // height)/side to 1. E.g. side 1024 and 720×600 px gives u up to about 0.70 and v from
        // about 0.41.
        FvGLUtils.texCoordPointer(gl,
                FvGLUtils.createTextureCoordinates(
                        0,
                        (mOffscreenResolution - scaledHeight)/mOffscreenResolution,
                        scaledWidth/mOffscreenResolution,
                        1.0f
                )
        );

        // vertex
        FvGLUtils.vertexPointer(gl,
                FvGLUtils.createRectangleVertices(
                        myWidthIn(Unit.UNIT_FC),
                        myHeightIn(Unit.UNIT_FC),
                        myWidthIn(Unit.UNIT_FC) / 2.0f,
                        myHeightIn(Unit.UNIT_FC) / 2.0f
                )
        );

        // Inversion draws the texture normally, then draws an untextured quad in white with blend
        // factors ONE_MINUS_DST_COLOR and ZERO, so each result is 1 - dst: a pixel of 0.2 becomes
        // 0.8.
        if (isBlending) {
            //はじめにそのまま描画
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            //次に白黒反転を適用
            FvGLUtils.pushBlendFunc(gl);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ZERO);

            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            // Restores the blend function saved by pushBlendFunc so later drawing blends as
            // before.
            FvGLUtils.popBlendFunc(gl);
        }
        else {
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        }

        gl.glPopMatrix();
    }

    @Override
    public void draw(GL10 gl) {

        // One timestamp per frame, so every check and every state change in this frame uses the
        // same time.
        long elapsedFromBoot = SystemClock.elapsedRealtime();

        if (mOffscreenNeedToBeRenewed) {
            disposeCurrentOffscreen(gl);
            prepareNewOffscreen(gl);
            // The flag is cleared even when prepareNewOffscreen returns early for an unknown size;
            // the ids then stay 0 until the next attach or geometry change sets the flag again.
            mOffscreenNeedToBeRenewed = false;

        }


        //状態に合わせた描画を行う
        if (mRefreshState == RefreshState.REFRESH_STATE_DONE){


            //offscreenの更新描画を指示
            //長く更新していなかった場合は、firstDeferDuration後に更新されるよう調整する
            if (elapsedFromBoot > mLastDraw+2*mDrawInterval && elapsedFromBoot-mLastDraw > 1000){
                // Long idle means more than two intervals and more than 1000 ms since the last
                // full render. Shifting mLastDraw makes the full-render branch fire once defer ms
                // have passed: last 10000, now 13000 gives 13000 - 750 + 200 = 12450, so the full
                // render comes on the first frame after 13200.
                mLastDraw  = elapsedFromBoot-mDrawInterval+mFirstDeferDuration;

                // Children still draw each frame, but into the small dummy target, so the texture
                // shown keeps its earlier content; requestRender keeps frames coming until the
                // full render.
                FvGLUtils.startSimpleOffScreenRendering(
                        gl,
                        mDummyOffScreenTextureId,
                        DUMMY_OFFSCREEN_RESOLUTION
                );
                super.draw(gl);
                FvGLUtils.endOffScreenRendering(gl);
                requestRender();
            }else if (elapsedFromBoot > mLastDraw+mDrawInterval){
                // No new frame is requested in this branch, so drawing stops after a full render
                // until something else calls requestRender.
                renderOnOffScreen(gl);
                mLastDraw = elapsedFromBoot;
            }else {
                FvGLUtils.startSimpleOffScreenRendering(
                        gl,
                        mDummyOffScreenTextureId,
                        DUMMY_OFFSCREEN_RESOLUTION
                );
                super.draw(gl);
                FvGLUtils.endOffScreenRendering(gl);
                requestRender();
            }

            // Each normal frame copies the current offscreen texture to the screen, whichever
            // branch ran above.
            transferToFrontScreen(gl, false);
        }
        else {
            gl.glPushMatrix();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0); //テクスチャのバインドを解除

            // vertex
            FvGLUtils.vertexPointer(gl,
                    FvGLUtils.createRectangleVertices(
                            mRefreshSize.width(),
                            mRefreshSize.height()
                    )
            );
            // Moves to the start point plus half the size, which is the center of the refresh
            // rectangle.
            gl.glTranslatef(
                    mRefreshSize.width() / 2 + mRefreshStartPoint.x(),
                    mRefreshSize.height() / 2 + mRefreshStartPoint.y(),
                    0.0f);

            switch (mRefreshState) {
                case REFRESH_STATE_BLACK:
                    // The phase change is checked before drawing, so the frame that switches still
                    // paints black.
                    if (elapsedFromBoot > mCurrentStateStarted + mRefreshBlackDuration) {
                        FvLog.i("refresh BLACK => WHITE");
                        mCurrentStateStarted = elapsedFromBoot;
                        mRefreshState = RefreshState.REFRESH_STATE_WHITE;
                    }
                    gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                    break;

                case REFRESH_STATE_WHITE:
                    if (elapsedFromBoot > mCurrentStateStarted + mRefreshWhiteDuration) {
                        FvLog.i("refresh WHITE => DONE");
                        mCurrentStateStarted = elapsedFromBoot;
                        // The next frame takes the normal path; mLastDraw is left as it was, so
                        // whether it does a full render depends on time since the last one.
                        mRefreshState = RefreshState.REFRESH_STATE_DONE;
                    }
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                    break;

                case REFRESH_STATE_INVERT:
                    if (elapsedFromBoot > mCurrentStateStarted + mRefreshInvertDuration) {
                        FvLog.i("refresh INVERT => DONE");
                        mCurrentStateStarted = elapsedFromBoot;
                        mRefreshState = RefreshState.REFRESH_STATE_DONE;
                    }
                    // The matrix is popped first so the inverted copy is drawn at the widget's own
                    // position, not moved by the rectangle translation; the push after it keeps
                    // the pop at the end of the branch balanced.
                    gl.glPopMatrix();
                    transferToFrontScreen(gl, true); //白黒反転表示前に座標調整が必要ないためpopMatrixは先にする。
                    gl.glPushMatrix();
                    break;

                case REFRESH_STATE_NOT_YET:
                    // INVERT first renders a fresh offscreen image so the inverted frame shows
                    // current content; mLastDraw is not updated here.
                    if(mRefreshMode == RefreshMode.INVERT){
                        FvLog.i("refresh NOT_YET => INVERT");
                        mCurrentStateStarted = elapsedFromBoot;
                        mRefreshState = RefreshState.REFRESH_STATE_INVERT;
                        gl.glPopMatrix();
                        renderOnOffScreen(gl);
                        transferToFrontScreen(gl, true); //白黒反転表示前に座標調整が必要ないためpopMatrixは先にする。
                        gl.glPushMatrix();
                    }
                    else{
                        FvLog.i("refresh NOT_YET => BLACK");
                        mCurrentStateStarted = elapsedFromBoot;
                        mRefreshState = RefreshState.REFRESH_STATE_BLACK;
                        gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                    }
                    break;
                default:
                    break;
            }

            gl.glPopMatrix();

            // Resets the current color to white so later drawing is not tinted black.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            // Keeps frames coming through every phase; the frame that reaches DONE still requests
            // one more, which takes the normal path.
            requestRender();
        }
    }

    private void disposeCurrentOffscreen(GL10 gl){
        // The texture and its render buffers are released together, and only when both are held;
        // with nothing held the method does nothing.
        if (mOffScreenTextureId != 0 && mOffScreenRenderBufferIds != null) {
            FvGLUtils.unregisterTextureAndRenderBuffer(
                    gl,
                    new Pair<>(
                            mOffScreenTextureId,
                            mOffScreenRenderBufferIds
                    )
            );
            mOffScreenTextureId = 0;
            mOffScreenRenderBufferIds = null;
        }

        if(mDummyOffScreenTextureId != 0) {
            FvGLUtils.unregisterTexture(gl, mDummyOffScreenTextureId);
            mDummyOffScreenTextureId = 0;
        }
    }

    /**
     * offscreen RenderBufferを用意する。
     */
    private void prepareNewOffscreen(GL10 gl) {
        // 幅、高さがわかっていなければ何もしない
        if (myWidthIn(Unit.UNIT_DP) <= 0 || myHeightIn(Unit.UNIT_DP) <= 0)
            return;


        // With no surface view the ids stay 0 and no offscreen exists until the flag is set again.
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null)
            return;

        // The offscreen is a square whose side comes from nextPowerOf2 of the larger surface
        // dimension, so one texture covers either orientation.
        mOffscreenResolution = FvGLUtils.nextPowerOf2(Math.max(surfaceView.getWidth(), surfaceView.getHeight()));

        Pair<Integer, int[]> registeredTextureAndRenderBuffer =
                FvGLUtils.startOffScreenRenderingFromBlank(
                        gl,
                        mOffscreenResolution);

        // TextureとRenderBufferを取得してoffscreen描画で使用
        mOffScreenTextureId = registeredTextureAndRenderBuffer.first;
        mOffScreenRenderBufferIds = registeredTextureAndRenderBuffer.second;

        // Creating the targets begins an offscreen pass, so each creation is closed with
        // endOffScreenRendering before the next one.
        FvGLUtils.endOffScreenRendering(gl);


        mDummyOffScreenTextureId = FvGLUtils.startSimpleOffScreenRenderingFromBlank(
                gl,
                DUMMY_OFFSCREEN_RESOLUTION);
        FvGLUtils.endOffScreenRendering(gl);
    }

    @Override
    protected void onAttachedToGL(GL10 gl, boolean isFirstAttach) {
        // Set on every attach, first or not, so the GL objects are created on the GL thread by the
        // next draw.
        super.onAttachedToGL(gl, isFirstAttach);

        //フレームバッファ再作成の指示
        mOffscreenNeedToBeRenewed = true;
    }

    @Override
    protected void onDetachedFromGL(GL10 gl, boolean isFinalDetach) {
        super.onDetachedFromGL(gl, isFinalDetach);

        // Released at once on detach, not deferred to a later draw.
        disposeCurrentOffscreen(gl);
    }

    private OnGeometryChangedListener mOnGeometryChangedListener = null;
    {
        // Any geometry change marks the offscreen for rebuild on the next draw, then forwards the
        // call to mOnGeometryChangedListener, which the setter below sets.
        super.setOnGeometryChangedListener(new OnGeometryChangedListener() {
            @Override
            public void onGeometryChanged(FvWidget obj) {
                //オフスクリーンフレームの再構築指示
                mOffscreenNeedToBeRenewed = true;
                if (mOnGeometryChangedListener != null)
                    mOnGeometryChangedListener.onGeometryChanged(obj);
            }
        });
    }

    @Override
    public void setOnGeometryChangedListener(OnGeometryChangedListener listener) {
        // Only stores the caller's listener; the internal listener registered with the base class
        // stays in place and forwards to it.
        mOnGeometryChangedListener = listener;
    }
}
