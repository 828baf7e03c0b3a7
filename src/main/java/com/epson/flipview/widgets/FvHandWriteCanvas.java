/*
 * Provides a GL-rendered hand-writing surface backed by an ARGB bitmap. Touch, stylus and eraser
 * events become nodes in canvas pixel coordinates, queued on a B-spline generator. A background
 * thread, woken through a semaphore, dequeues line segments, paints them onto the bitmap under the
 * canvas lock and grows a dirty rectangle. Each onDraw uploads either the whole bitmap, after a
 * clear or replacement, or only the dirty rectangle to a GL texture, then draws it as a quad that
 * can be partly wiped out and is blended by multiplication or alpha. In pointer mode no strokes
 * are queued and a pointer bitmap is drawn at the touch position; the drawing thread is started in
 * onResume and interrupted in onPause.
 */
package com.epson.flipview.widgets;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvOrder2BSplineCurveGenerator;
import com.epson.flipview.FvWidget;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;

public class FvHandWriteCanvas extends FvWidget {
	/**
	 * Milliseconds after the last finished stroke during which onDraw keeps requesting frames,
	 * compared against SystemClock.elapsedRealtime.
	 */
	private static long KEEP_CONTINUOUS_DRAW_DURATION = 10 * 1000L;
	private int mCanvasWidth = 0;
	private int mCanvasHeight = 0;
	private Canvas mCanvas;
	private Bitmap mBitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
	/**
	 * Texture handle paired with its texture coordinates; a handle of 0 means no texture is
	 * registered, which onDraw and onAttachedToGL test before uploading.
	 */
	private Pair<Integer, float[]> mTexture
		= new Pair<Integer, float[]>(0, new float[]{0, 0, 0, 0, 0, 0, 0, 0});
	/**
	 * Set by the drawing thread under the mCanvas lock after each painted segment; onDraw clears
	 * it when it uploads the dirty rectangle.
	 */
	private boolean mSyncRequired = false;
	private int mBrushColor = Color.BLACK;
	private float mBrushWidth = 10.0f;
	private float mEraserWidth = 10.0f;
	private boolean mIsDowned = false;
	private long mLastHandWrittenTime = 0;
	private boolean mMovedAfterDowned = false;
	private Pair<Float, Float> mPointerPosition = new Pair<Float, Float>(0.0f, 0.0f);
	private boolean mIsInEraserMode = false;
	/**
	 * When true, the next onDraw uploads the whole bitmap instead of a dirty rectangle.
	 */
	private boolean mCanvasCleared = false;
	private boolean mAcceptsFinger = true;
	private boolean mHandWriteEnabled = true;
	/**
	 * Set by onScaleBegin; doOnUp then discards the queued stroke instead of finishing it.
	 */
	private boolean mHasOnceScaled = false;
	private BlendMode mBlendMode = BlendMode.BLEND_MODE_MULTIPLICATION;
	private boolean mIsModified = false;
	private float mWipeOutProportion = 0.0f;
	private boolean mPointerUpdated = false;
	private Bitmap mPointerBitmap = null;
	private Pair<Integer, float[]> mPointerTexture
		= new Pair<Integer, float[]>(0, new float[]{0, 0, 0, 0, 0, 0, 0, 0});
	private boolean mIsInPointerMode = false;
	private WipeDirection mWipeOutDirection = WipeDirection.WIPE_OUT_LEFT_TO_RIGHT;
	/**
	 * Dirty rectangle in canvas pixels, grown by the drawing thread and reset by onDraw to
	 * +MAX/-MAX so the first later segment sets all four bounds.
	 */
	private float mMinX = 0.0f;
	private float mMinY = 0.0f;
	private float mMaxX = 0.0f;
	private float mMaxY = 0.0f;
	private FvOrder2BSplineCurveGenerator mSplineCurveGenerator
		= new FvOrder2BSplineCurveGenerator();
	/**
	 * Wakes the drawing thread: each release lets it drain every line the generator has ready at
	 * that moment.
	 */
	private Semaphore mEscapement = new Semaphore(1);
	/**
	 * Drawing loop: waits on mEscapement, then paints each dequeued segment with a paint chosen
	 * from eraser mode, blend mode and brush color, with widths converted from dp by the surface
	 * density.
	 */
	private Runnable mDrawLineRunnable = new Runnable() {
		@Override
		public void run() {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeCap(Paint.Cap.ROUND);
			try {
				// Takes the semaphore's initial permit so the loop below blocks until input
				// releases another; an interrupt here or while waiting ends the thread.
				mEscapement.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return;
			}
			while (true) {
				try {
					mEscapement.acquire();
				} catch (InterruptedException e) {
					return;
				}
				mIsModified = true;
				Pair<Pair<Float, Float>, Pair<Float, Float>> line
					= mSplineCurveGenerator.dequeueLine();
				while (line != null) {
					if (mIsInEraserMode) {
						// Erasing replaces pixels outright, with white under multiplication and
						// transparent under alpha blending, the same colors setBlendMode uses to
						// reset the canvas.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
						switch (mBlendMode) {
							case BLEND_MODE_MULTIPLICATION:
								paint.setColor(Color.WHITE);
								break;

							case BLEND_MODE_ALPHA_BLENDING:
								paint.setColor(Color.TRANSPARENT);
								break;
						}
						paint.setStrokeWidth(mEraserWidth * getSurfaceView().getDensity());
					} else {
						switch (mBlendMode) {
							case BLEND_MODE_MULTIPLICATION:
								// Under multiplication, DARKEN keeps the darker of brush and
								// existing pixel, so only a white brush uses SRC in order to paint
								// over strokes already drawn.
								if (mBrushColor == Color.WHITE) {
									paint.setXfermode(
										new PorterDuffXfermode(PorterDuff.Mode.SRC));
								} else {
									paint.setXfermode(
										new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
								}
								break;

							case BLEND_MODE_ALPHA_BLENDING:
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
								break;
						}
						paint.setColor(mBrushColor);
						paint.setStrokeWidth(mBrushWidth * getSurfaceView().getDensity());
					}
					// Painting and bounds updates share the mCanvas lock with onDraw's snapshot,
					// so the bounds and flag it reads match the pixels painted so far.
					synchronized (mCanvas) {
						mCanvas.drawLine(
							line.first.first, line.first.second, line.second.first, line.second.second,
							paint);
						if (mMinX > line.first.first) {
							mMinX = line.first.first;
						}
						if (mMinX > line.second.first) {
							mMinX = line.second.first;
						}
						if (mMinY > line.first.second) {
							mMinY = line.first.second;
						}
						if (mMinY > line.second.second) {
							mMinY = line.second.second;
						}
						if (mMaxX < line.first.first) {
							mMaxX = line.first.first;
						}
						if (mMaxX < line.second.first) {
							mMaxX = line.second.first;
						}
						if (mMaxY < line.first.second) {
							mMaxY = line.first.second;
						}
						if (mMaxY < line.second.second) {
							mMaxY = line.second.second;
						}
						mSyncRequired = true;
					}
					line = mSplineCurveGenerator.dequeueLine();
				}
			}
		}
	};
	private Thread mDrawLineThread = new Thread(mDrawLineRunnable);

	/**
	 * Creates a white canvas of the given pixel size, replacing the 1x1 placeholder bitmap set by
	 * the field initializer.
	 */
	public FvHandWriteCanvas(int canvasWidth, int canvasHeight) {
		super();
		mCanvasWidth = canvasWidth;
		mCanvasHeight = canvasHeight;

		// ワークエリア作成
		mBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Config.ARGB_8888);
		mBitmap.eraseColor(Color.WHITE);
		mBitmap.setPremultiplied(true);
		mCanvas = new Canvas(mBitmap);	// 手書きのワークエリアに描画するキャンバス
		requestRender();
	}

	/**
	 * Wraps the given bitmap; new Canvas throws IllegalStateException for an immutable bitmap.
	 * mCanvasCleared makes the next onDraw upload it whole.
	 */
	public FvHandWriteCanvas(Bitmap bitmap) throws IllegalStateException {
		super();
		mCanvasWidth = bitmap.getWidth();
		mCanvasHeight = bitmap.getHeight();
		mBitmap = bitmap;
		mCanvas = new Canvas(mBitmap);
		mBitmap.setPremultiplied(true);
		mCanvasCleared = true;
		requestRender();
	}

	public Bitmap getBitmap() {
		return Bitmap.createBitmap(mBitmap);
	}

	/**
	 * Scales the given bitmap over the whole canvas with SRC, replacing pixels and alpha; for
	 * example, a 500x500 source on a 1000x1000 canvas is drawn at double size. The result counts
	 * as unmodified and is uploaded whole on the next frame.
	 */
	public void setBitmap(Bitmap bitmap) {
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		synchronized (mCanvas) {
			mCanvas.drawBitmap(
				bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), paint);
		}
		mCanvasCleared = true;
		mIsModified = false;
		requestRender();
	}

	/**
	 * Draws four red control points and the spline through them directly on the canvas on the
	 * calling thread, using the generator's queueNode, next and dequeueLine sequence.
	 */
	private void bSplineTest() {
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(mBrushWidth * getSurfaceView().getDensity());
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		float[][] points = new float[][]{{100, 800}, {200, 100}, {500, 150}, {600, 600}};

		for (int i = 0; i < 4; i++) {
			mCanvas.drawCircle(points[i][0], points[i][1], 20, paint);
			mSplineCurveGenerator.queueNode(new Pair<Float, Float>(points[i][0], points[i][1]));
		}
		mSplineCurveGenerator.next();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		Pair<Pair<Float, Float>, Pair<Float, Float>> line
			= mSplineCurveGenerator.dequeueLine();
		while (line != null) {
			mCanvas.drawLine(
				line.first.first, line.first.second, line.second.first, line.second.second, paint);
			line = mSplineCurveGenerator.dequeueLine();
		}
	}

	/**
	 * タッチ（指）によるお絵描き入力に対応するか否かを設定します。
	 *
	 * @param accepts 対応するなら{@code true}、しないなら{@code false}。
	 */
	public void setAcceptFinger(boolean accepts) {
		mAcceptsFinger = accepts;
	}

	/**
	 * お絵描きが可能か否かを設定します。
	 *
	 * @param enabled お絵描きが可能なら{@code true}、不能なら{@code false}。
	 */
	public void setHandWriteEnabled(boolean enabled) {
		mHandWriteEnabled = enabled;
		// Disabling ends any stroke in progress: the generator is advanced, the drawing thread is
		// woken to paint what remains, and the idle timer restarts so frames keep coming for
		// KEEP_CONTINUOUS_DRAW_DURATION.
		if (!enabled) {
			mSplineCurveGenerator.next();
			mEscapement.release();
			requestRender();
			mIsDowned = false;
			mLastHandWrittenTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * お絵描きが可能な状態か否かを返します。
	 *
	 * @return お絵描きが可能な状態なら{@code true}、不能な状態なら{@code false}。
	 */
	public boolean getHandWriteEnabled() {
		return mHandWriteEnabled;
	}

	/**
	 * ワークエリアを消去します。
	 */
	public void clear(int value) {
		synchronized (mCanvas) {
			// SRC mode replaces every pixel including alpha, so a transparent value yields a fully
			// transparent canvas.
			mCanvas.drawColor(value, PorterDuff.Mode.SRC);
		}
		mCanvasCleared = true;
		mIsModified = false;
		// Drops queued nodes and lines so an ongoing stroke is not painted after the clear.
		mSplineCurveGenerator.clear();
		requestRender();
	}

	/**
	 * ブラシ色を設定します。
	 *
	 * @param color ブラシの色。
	 */
	public void setBrushColor(int color) {
		mBrushColor = color;
	}

	/**
	 * 現在のブラシ色を返します。
	 *
	 * @return 現在のブラシ色。
	 */
	public int getBrushColor() {
		return mBrushColor;
	}

	/**
	 * ブラシ幅を設定します。
	 *
	 * @param width ブラシ幅。
	 * <tt>dp</tt>単位で指定します。
	 */
	public void setBrushWidth(float width) {
		mBrushWidth = width;
	}

	/**
	 * 現在のブラシ幅を返します。
	 *
	 * @return ブラシ幅。
	 * <tt>dp</tt>単位で返されます。
	 */
	public float getBrushWidth() {
		return mBrushWidth;
	}

	/**
	 * 消しゴム幅を設定します。
	 *
	 * @param width 消しゴム幅。
	 * <tt>dp</tt>単位で指定します。
	 */
	public void setEraserWidth(float width) {
		mEraserWidth = width;
	}

	/**
	 * 現在の消しゴム幅を返します。
	 *
	 * @return 現在の消しゴム幅。
	 * <tt>dp</tt>単位で返されます。
	 */
	public float getEraserWidthWidth() {
		return mEraserWidth;
	}

	/**
	 * ポインタモードの有効状態を切り替えます。
	 *
	 * @param enabled ポインタモードを使用するなら{@code true}、使用しないなら{@code false}。
	 */
	public void setPointerModeEnabled(boolean enabled) {
		mIsInPointerMode = enabled;
	}

	/**
	 * ポインタとして表示するビットマップを設定します。
	 *
	 * @param bitmap ビットマップ。
	 */
	public void setPointerBitmap(Bitmap bitmap) {
		mPointerBitmap = bitmap;
		mPointerUpdated = true;
	}

	/**
	 * 手書きエリアに変更があったかどうか判定します。
	 *
	 * @return 何かが描かれたなら{@code true}、変更なしなら{@code false}。
	 */
	public boolean isModified() {
		return mIsModified;
	}

	/**
	 * 変更検出フラグをリセットし、変更なしとします。
	 */
	public void resetModified() {
		mIsModified = false;
	}

	/**
	 * カンバスのブレンドモードを設定します。
	 *
	 * @param blendMode ブレンドモード。
	 */
	public void setBlendMode(BlendMode blendMode) {
		setBlendMode(blendMode, true);
	}

	/**
	 * カンバスのブレンドモードを設定します。
	 *
	 * @param blendMode    ブレンドモード。
	 * @param ereaseCanvas 設定変更時にキャンバスの内容を消去する場合は{@code true}、
	 *                     消去しない場合は{@code false}。
	 */
	public void setBlendMode(BlendMode blendMode, boolean ereaseCanvas) {
		mBlendMode = blendMode;
		// The canvas is reset to the mode's neutral color, which matches what the eraser paints in
		// that mode.
		if (ereaseCanvas) {
			switch (blendMode) {
				case BLEND_MODE_MULTIPLICATION:
					mBitmap.eraseColor(Color.WHITE);
					break;

				case BLEND_MODE_ALPHA_BLENDING:
					mBitmap.eraseColor(Color.TRANSPARENT);
					break;
			}
			mCanvasCleared = true;
		}
	}

	/**
	 * カンバスのブレンドモードを返します。
	 *
	 * @return ブレンドモード。
	 */
	public BlendMode getBlendMode() {
		return mBlendMode;
	}

	/**
	 * 表示されているカンバスの拭き取りに使う方向。
	 * @see #setWipeOutDirection(com.epson.flipview.widgets.FvHandWriteCanvas.WipeDirection)
	 */
	public enum WipeDirection {
		/** 拭き取りを右から左へ */
		WIPE_OUT_RIGHT_TO_LEFT,
		/** 拭き取りを左から右へ */
		WIPE_OUT_LEFT_TO_RIGHT,
	}

	/**
	 * 表示されているカンバスの拭き取りに使う方向を指定します。
	 * @param dir 方向を表す列挙値。
	 */
	public void setWipeOutDirection(WipeDirection dir) {
		mWipeOutDirection = dir;
	}

	/**
	 * 表示されているカンバスの拭き取りに使う割合を指定します。
	 * @param proportion 拭き取り割合。
	 * <tt>0.0 ～ 1.0</tt>の範囲で指定します。
	 */
	public void setWipeOutProportion(float proportion) {
		mWipeOutProportion = proportion;
	}

	/**
	 * Cuts a 12-float quad (four XYZ vertices) by mWipeOutProportion of the span from the X at
	 * index 0 to the X at index 6. Left-to-right shifts the X values at indices 0 and 3; otherwise
	 * those at indices 6 and 9 are shifted. For example, a span of 2.0 and a proportion of 0.25
	 * shift them by 0.5. Shorter arrays are returned as unchanged copies.
	 */
	private float[] createWipedOutVertices(float[] baseVertices) {
		float[] vertices = Arrays.copyOf(baseVertices, baseVertices.length);
		if (vertices.length < 12) {
			return vertices;
		}
		float len = vertices[6] - vertices[0];
		if (mWipeOutDirection == WipeDirection.WIPE_OUT_LEFT_TO_RIGHT) {
			vertices[0] = vertices[0] + len * mWipeOutProportion;
			vertices[3] = vertices[3] + len * mWipeOutProportion;
		} else {
			vertices[6] = vertices[6] - len * mWipeOutProportion;
			vertices[9] = vertices[9] - len * mWipeOutProportion;
		}
		return vertices;
	}

	/**
	 * Applies the same cut to the 8-float texture coordinates, using U at indices 0 and 4 for the
	 * span, so the texture is cropped along with the quad rather than squeezed into it.
	 */
	private float[] createWipedOutTexCoordinate(float[] baseTexCoordinate) {
		float[] textureCoordinate = Arrays.copyOf(baseTexCoordinate, baseTexCoordinate.length);
		if (textureCoordinate.length < 8) {
			return textureCoordinate;
		}
		float len = textureCoordinate[4] - textureCoordinate[0];
		if (mWipeOutDirection == WipeDirection.WIPE_OUT_LEFT_TO_RIGHT) {
			textureCoordinate[0] = textureCoordinate[0] + len * mWipeOutProportion;
			textureCoordinate[2] = textureCoordinate[2] + len * mWipeOutProportion;
		} else {
			textureCoordinate[4] = textureCoordinate[4] - len * mWipeOutProportion;
			textureCoordinate[6] = textureCoordinate[6] - len * mWipeOutProportion;
		}
		return textureCoordinate;
	}

	@Override
	public void onDraw(GL10 gl) {
		// Full upload after clear, setBitmap or a blend-mode reset; registerTexture is used
		// instead when no texture exists yet.
		if (mCanvasCleared) {
			if (mTexture.first == 0) {
				mTexture = FvGLUtils.registerTexture(gl, mBitmap);
			} else {
				FvGLUtils.texSubImage2d(gl, mTexture.first, mBitmap, 0, 0, mCanvasWidth, mCanvasHeight);
			}
			mCanvasCleared = false;
		}
		if (mSyncRequired) {
			// Snapshot and reset the dirty rectangle under the lock, so segments painted after
			// this point start a new rectangle.
			float minX, minY, maxX, maxY;
			synchronized (mCanvas) {
				minX = mMinX;
				minY = mMinY;
				maxX = mMaxX;
				maxY = mMaxY;
				mMinX = Float.MAX_VALUE;
				mMinY = Float.MAX_VALUE;
				mMaxX = -Float.MAX_VALUE;
				mMaxY = -Float.MAX_VALUE;
				mSyncRequired = false;
			}
			if (mTexture.first == 0) {
				mTexture = FvGLUtils.registerTexture(gl, mBitmap);
			} else {
				// Pads the rectangle by half the current line width on each side plus 2 pixels,
				// since the bounds track line centres. For example, x from 100 to 140 with width
				// 20 uploads from x=90, 62 pixels wide. Only the low edges are clamped to 0.
				float lineWidth = (mIsInEraserMode ? mEraserWidth : mBrushWidth)
					* getSurfaceView().getDensity();
				FvGLUtils.texSubImage2d(
					gl, mTexture.first, mBitmap, Math.max(0, (int) (minX - lineWidth / 2)),
					Math.max(0, (int) (minY - lineWidth / 2)),
					(int) (maxX - minX + lineWidth + 2), (int) (maxY - minY + lineWidth + 2));
			}
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.first);
		FvGLUtils.texCoordPointer(gl, createWipedOutTexCoordinate(mTexture.second));
		FvGLUtils.vertexPointer(gl, createWipedOutVertices(FvGLUtils.createRectangleVertices(
			myWidthIn(FvWidget.Unit.UNIT_FC), myHeightIn(FvWidget.Unit.UNIT_FC))));
		gl.glPushMatrix();
		gl.glTranslatef(myWidthIn(FvWidget.Unit.UNIT_FC) / 2, myHeightIn(FvWidget.Unit.UNIT_FC) / 2, 0);
		// DST_COLOR with ONE_MINUS_SRC_ALPHA gives src*dst + dst*(1-srcAlpha); for opaque canvas
		// pixels this multiplies, so white leaves the scene unchanged and black makes it black.
		if (mBlendMode == BlendMode.BLEND_MODE_MULTIPLICATION) {
			FvGLUtils.pushBlendFunc(gl);
			gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			FvGLUtils.popBlendFunc(gl);
		} else {
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
		gl.glPopMatrix();
		// Keeps frames coming while touching and for a while after the last stroke, because the
		// drawing thread paints asynchronously and only onDraw uploads its output.
		if (mIsDowned || mLastHandWrittenTime + KEEP_CONTINUOUS_DRAW_DURATION > SystemClock.elapsedRealtime()) {
			requestRender();
		}
		if (mIsDowned && mIsInPointerMode) {
			// ポインタモードのときはポインタを描画
			Bitmap pointerBitmap = mPointerBitmap;
			// A new pointer bitmap replaces the previous texture; the flag is cleared even when
			// the bitmap is null.
			if (mPointerUpdated) {
				if (pointerBitmap != null) {
					if (mPointerTexture.first != 0) {
						FvGLUtils.unregisterTexture(gl, mPointerTexture.first);
					}
					mPointerTexture = FvGLUtils.registerTexture(gl, mPointerBitmap);
				}
				mPointerUpdated = false;
			}
			// Square pointer quad with half-size h = mBrushWidth / dp width / 2, for example 10 /
			// 1000 / 2 = 0.005. Its corners are (-h,h), (-h,-h), (h,h), (h,-h) in triangle-strip
			// order, and it is then translated to the touch position.
			float[] vertices = new float[12];
			vertices[0] = -1 * mBrushWidth / getDpSize().width() / 2.0f;
			vertices[1] = -1 * vertices[0];
			vertices[2] = 0;
			vertices[3] = vertices[0];
			vertices[4] = vertices[0];
			vertices[5] = 0;
			vertices[6] = -1 * vertices[0];
			vertices[7] = vertices[1];
			vertices[8] = 0;
			vertices[9] = -1 * vertices[0];
			vertices[10] = vertices[0];
			vertices[11] = 0;
			FvGLUtils.vertexPointer(gl, vertices);
			FvGLUtils.texCoordPointer(gl, mPointerTexture.second);
			gl.glPushMatrix();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mPointerTexture.first);
			gl.glTranslatef(mPointerPosition.first, mPointerPosition.second, 0);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glPopMatrix();
		}
		super.onDraw(gl);
	}

	@Override
	protected void onAttachedToGL(GL10 gl, boolean needsToBeRegisterTextures) {
		super.onAttachedToGL(gl, needsToBeRegisterTextures);
		// Registering uploads the current bitmap, so pending full or partial uploads are dropped
		// below.
		if (mTexture.first == 0) {
			mTexture = FvGLUtils.registerTexture(gl, mBitmap);
		}
		mSyncRequired = false;
		mCanvasCleared = false;
		Bitmap pointer = mPointerBitmap;
		if (mPointerTexture.first == 0
			&& pointer != null) {
			mPointerTexture = FvGLUtils.registerTexture(gl, mPointerBitmap);
		}
	}

	@Override
	protected void onDetachedFromGL(GL10 gl, boolean needsToBeUnregisterTextures) {
		super.onDetachedFromGL(gl, needsToBeUnregisterTextures);
		// With the flag set, texture handles are only forgotten; otherwise both textures are
		// unregistered here before being reset to handle 0.
		if (needsToBeUnregisterTextures) {
			mTexture = new Pair<Integer, float[]>(0, new float[]{0, 0, 0, 0, 0, 0, 0, 0});
			mPointerTexture = new Pair<Integer, float[]>(0, new float[]{0, 0, 0, 0, 0, 0, 0, 0});
		} else {
			if (mTexture.first != 0) {
				FvGLUtils.unregisterTexture(gl, mTexture.first);
				mTexture = new Pair<Integer, float[]>(0, new float[]{0, 0, 0, 0, 0, 0, 0, 0});
				FvGLUtils.unregisterTexture(gl, mPointerTexture.first);
				mPointerTexture = new Pair<Integer, float[]>(0, new float[]{0, 0, 0, 0, 0, 0, 0, 0});
			}
		}
	}

	private void doOnDown(FvMotionEvent e) {
		mHasOnceScaled = false;
		// The touch position is kept in FC units for the pointer, while stroke nodes use canvas
		// pixels.
		mPointerPosition =
			new Pair<Float, Float>(e.getXInFc(this), e.getYInFc(this));
		if (!mIsInPointerMode) {
			// Both axes are scaled by mCanvasWidth - 1, and Y is flipped against the widget height
			// in FC; for example, on a 1001-pixel-wide canvas x=0.5 maps to 500. This first node
			// is only queued, and later moves wake the drawing thread.
			mSplineCurveGenerator.queueNode(new Pair<Float, Float>(
				e.getXInFc(this) * (mCanvasWidth - 1),
				(myHeightIn(FvWidget.Unit.UNIT_FC) - e.getYInFc(this)) * (mCanvasWidth - 1)));
		}
		mIsDowned = true;
		requestRender();
	}

	@Override
	protected void onDown(FvMotionEvent e) {
		if (!mHandWriteEnabled) {
			return;
		}
		if (mAcceptsFinger) {
			mIsInEraserMode = false;
			doOnDown(e);
		}
	}

	@Override
	protected void onStylusDown(FvMotionEvent e) {
		if (!mHandWriteEnabled) {
			return;
		}
		mIsInEraserMode = false;
		doOnDown(e);
	}

	@Override
	protected void onEraserDown(FvMotionEvent e) {
		if (!mHandWriteEnabled) {
			return;
		}
		mIsInEraserMode = true;
		doOnDown(e);
	}

	/**
	 * dx and dy are used as the absolute FC position and converted to canvas pixels the same way
	 * as in doOnDown.
	 */
	private void doOnMove(FvMotionEvent e, FvMotionEvent oldE, float dx, float dy) {
		mMovedAfterDowned = true;
		float newX = (mCanvasWidth - 1) * dx;
		float newY = (myHeightIn(FvWidget.Unit.UNIT_FC) - dy) * (mCanvasWidth - 1);
		if (mIsInPointerMode) {
			mPointerPosition = new Pair<Float, Float>(dx, dy);
			requestRender();
		} else {
			mSplineCurveGenerator.queueNode(new Pair<Float, Float>(newX, newY));
			// Each queued node releases a permit; since one wake-up drains all ready lines,
			// surplus permits only lead to wake-ups that find nothing to draw.
			mEscapement.release();
		}
	}

	@Override
	protected void onMove(FvMotionEvent e, FvMotionEvent oldE, float dx, float dy) {
		if (!mHandWriteEnabled) {
			return;
		}
		if (mAcceptsFinger) {
			doOnMove(e, oldE, dx, dy);
		}
	}

	@Override
	protected void onStylusMove(FvMotionEvent e, FvMotionEvent oldE, float dx, float dy) {
		if (!mHandWriteEnabled) {
			return;
		}
		doOnMove(e, oldE, dx, dy);
	}

	@Override
	protected void onEraserMove(FvMotionEvent e, FvMotionEvent oldE, float dx, float dy) {
		if (!mHandWriteEnabled) {
			return;
		}
		doOnMove(e, oldE, dx, dy);
	}

	/**
	 * Finishes a stroke: the lift point is queued and next() is called on the generator, the same
	 * step bSplineTest takes before reading lines, and then the drawing thread is woken.
	 */
	private void doOnUp(FvMotionEvent e) {
		if (!mIsInPointerMode) {
			if (mHasOnceScaled) {
				// 拡大縮小の直後は落とし点は採用しない
				mSplineCurveGenerator.clear();
			} else {
				float fx = e.getXInFc(this);
				float fy = e.getYInFc(this);
				float newX = fx * (mCanvasWidth - 1);
				float newY = (myHeightIn(FvWidget.Unit.UNIT_FC) - fy) * (mCanvasWidth - 1);
				if (mMovedAfterDowned) {
					mSplineCurveGenerator.queueNode(new Pair<Float, Float>(newX, newY));
				} else {
					// A tap with no move gets its end point shifted by one pixel, so the stroke
					// has a nonzero length and draws a dot.
					mSplineCurveGenerator.queueNode(new Pair<Float, Float>(newX + 1, newY));
				}
				mSplineCurveGenerator.next();
				mLastHandWrittenTime = SystemClock.elapsedRealtime();
			}
			mEscapement.release();
		}
		requestRender();
		mIsDowned = false;
		mMovedAfterDowned = false;
	}

	@Override
	protected void onUp(FvMotionEvent e) {
		if (!mHandWriteEnabled) {
			return;
		}
		if (mAcceptsFinger) {
			doOnUp(e);
		}
	}

	@Override
	protected void onCancel(FvMotionEvent e) {
		// Cancel discards the stroke without checking mHandWriteEnabled or the input type, and
		// still wakes the drawing thread.
		mSplineCurveGenerator.clear();
		mEscapement.release();
		requestRender();
		mIsDowned = false;
		mMovedAfterDowned = false;
	}

	@Override
	protected void onStylusUp(FvMotionEvent e) {
		if (!mHandWriteEnabled) {
			return;
		}
		doOnUp(e);
	}

	@Override
	protected void onEraserUp(FvMotionEvent e) {
		if (!mHandWriteEnabled) {
			return;
		}
		doOnUp(e);
	}

	@Override
	protected void onScaleBegin(FvMotionEvent e) {
		super.onScaleBegin(e);
		mHasOnceScaled = true;
	}

	@Override
	public void onResume(boolean canDraw) {
		super.onResume(canDraw);
		// A new thread is created on each resume because onPause interrupts the previous one,
		// which then returns.
		mDrawLineThread = new Thread(mDrawLineRunnable);
		mDrawLineThread.start();
	}

	@Override
	public void onPause(boolean isCreating) {
		mDrawLineThread.interrupt();
		super.onPause(isCreating);
	}

	/**
	 * カンバスのブレンドモードを表す列挙値。
	 */
	public enum BlendMode {
		BLEND_MODE_ALPHA_BLENDING,
		BLEND_MODE_MULTIPLICATION,
	}
}
