package com.epson.flipview.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * <p>Widget to draw an image label</p>
 *
 */
public class FvImageLabel extends FvWidget {

	/**
	 * Records which setter supplied the image, so onResume can repeat it.
	 */
	private enum ImageType {
		IMAGE_TYPE_RESOURCE,
		IMAGE_TYPE_FV_ABSTRACT_IMAGE_SOURCE,
		IMAGE_TYPE_FILE,
		IMAGE_TYPE_ASSETS_FILE,
		IMAGE_TYPE_BITMAP,
		IMAGE_TYPE_UNKNOWN
	}
	// the image type.
	private ImageType mImageType = ImageType.IMAGE_TYPE_UNKNOWN;

	// using two states:
	// 1. mImageLabelBitmap != null: Bitmap is already created but not yet loaded to OpenGL
	// 2. mImageLabelBitmap == null: Bitmap is already loaded to OpenGL
	// This object is the lock for mImageLabelBitmap and is also the lock for calling methods that
	// modify mImageLabelBitmap.
	final private Object							mBitmapLock = new Object();

	/**
	 * Both sizes stay 0 until an image has been set.
	 */
	class imageSize {
		public int mHeightInPixel;
		public int mWidthInPixel;
	}
	// the size of original image
	private imageSize mOriginalImageSize = new imageSize();
	// the size of texture (square) image
	private imageSize mSquareTextureSize = new imageSize();

	// the bitmap waiting to be loaded as a texture
	private Bitmap                              mImageLabelBitmap = null;

	// the id of the texture image of the original bitmap
	private int                                 mOriginalTextureId = 0;
	// the id of the square (power-of-two) texture created from the original texture
	private int                                 mSquareTextureId = 0;

	// the local path name of the file if the image is from internal/external storage or assets.
	private String                              mFilePath = "";

	// the texture image coordinates of the original bitmap
	private float[]                             mImageLabelTextureCoordinate = null;

	/*
	 * Modes of Gravity.
	 */
	private FvGravity mGravity = FvGravity.CENTER;

	public enum FitType {
		/**
		 * <p>Neither "scale up" nor "scale down" is performed.<br> The image would be repeated in
		 * both X & Y axis direction if image size is smaller than the drawing area.</p>
		 */
		REPEAT,
		/**
		 * <p>The image is scaled so that the image pixels match screen pixels exactly.</p>
		 */
		ACTUAL_PIXEL,
		/**
		 * <p>The image is scaled so that it fits exactly to the drawing area specified.</p>
		 */
		FIT_TO_WIDGET,
		/**
		 * <p>The image is scaled so that it fits the region specified while maintaining the aspect
		 * ratio.</p>
		 */
		FIT_KEEP_ASPECT_RATIO,
		/**
		 * <p>The image is scaled so that the image fills the
		 * region specified while maintaining the aspect ratio.</p>
		 * <p><b>Warning</b>:While the method name may prompt you to infer that the image is guaranteed
		 * to fill the region specified, but it may not be the case. Specifically, if the aspect ratio
		 * of the drawing area specified and that of the image are not the same, the drawn image
		 * cannot fill the specified drawing area.
		 * Instead, the image shall overlap the specified drawing area.</p>
		 * <p>The image drawn overlapping the specified drawing area shall not be visible.
		 * See below:
		 * <p>----------------------> gravity direction</p>
		 * <p>               ____</p>
		 * <p>              |    |</p>
		 * <p>... * * * * * * * * * ........ overlapped (unseen area)</p>
		 * <p>              |    | global image</p>
		 * <p>              |____|</p>
		 */
		FILL_KEEP_ASPECT_RATIO,
		/**
		 * <p>The image is scaled up or down based on the scale specified.</p>
		 */
		SCALE,
	}

	// FIT ratio
	private FitType mFitType = FitType.FIT_KEEP_ASPECT_RATIO;

	// Scale
	private float mScale = 1.0f;

	// the FvAbstractImageSource object
	private FvAbstractImageSource mImageSource = null;

	/**
	 * mResource serves both resource and assets images. mSourceBitmap is used only for bitmap
	 * images.
	 */
	private Resources	mResource = null;
	private int			mResouceId = 0;
	private Bitmap		mSourceBitmap = null;

	// RGBA colors of the four corners of the image
	private float[] mColors = {
			1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f,
	};

	/**
	 * default constructor
	 */
	public FvImageLabel() {
		super();
	}

	/**
	 * Sets the image.
	 *
	 * @param resource Resource
	 * @param resid  the resource id 
	 */
	public void setImageFromResource(Resources resource, int resid) {
		synchronized (mBitmapLock) {
			mImageType = ImageType.IMAGE_TYPE_RESOURCE;
			mResource = resource;
			mResouceId = resid;

			final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// Pixels are decoded unpremultiplied and without density scaling, so the recorded size
			// equals the image's own pixel size.
			bitmapOptions.inPremultiplied = false;
			bitmapOptions.inScaled = false;
			mImageLabelBitmap = BitmapFactory.decodeResource(resource, resid, bitmapOptions);

			// If the unpremultiplied decode gives nothing, it is retried once with premultiplied
			// alpha.
			if (mImageLabelBitmap == null) {
				bitmapOptions.inPremultiplied = true;
				mImageLabelBitmap = BitmapFactory.decodeResource(resource, resid, bitmapOptions);
			}

			// On failure the type and source are still stored, so onResume tries again, and the
			// previous size values stay.
			if (mImageLabelBitmap == null) {
				return;
			}
			mOriginalImageSize.mHeightInPixel = mImageLabelBitmap.getHeight();
			mOriginalImageSize.mWidthInPixel = mImageLabelBitmap.getWidth();
			// This drops any bitmap from setImageFromBitmap, so onResume does not reuse it.
			mSourceBitmap = null;
		}
		requestRender();
	}

	/** The drawable shown, 0 when the image comes from elsewhere. */
	public int getImageResourceId() {
		return mImageType == ImageType.IMAGE_TYPE_RESOURCE ? mResouceId : 0;
	}

	/**
	 * Sets the image.
	 *
	 * @param resource Resources
	 * @param path  Relative path from assets directory to the image file.
	 */
	public void setImageFromAssets(Resources resource, String path) {
		synchronized (mBitmapLock) {
			mImageType = ImageType.IMAGE_TYPE_ASSETS_FILE;
			mResource = resource;
			mFilePath = path;

			final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPremultiplied = false;
			bitmapOptions.inScaled = false;
			try {
				InputStream istream = resource.getAssets().open(path);
				mImageLabelBitmap = BitmapFactory.decodeStream(istream, null, bitmapOptions);

				if (mImageLabelBitmap == null) {
					bitmapOptions.inPremultiplied = true;
					// A fresh stream is opened because the first decode consumed the previous one.
					istream.close();
					istream = resource.getAssets().open(path);
					mImageLabelBitmap = BitmapFactory.decodeStream(istream, null, bitmapOptions);
				}

				istream.close();

				if (mImageLabelBitmap == null) {
					return;
				}

				mOriginalImageSize.mHeightInPixel = mImageLabelBitmap.getHeight();
				mOriginalImageSize.mWidthInPixel = mImageLabelBitmap.getWidth();
				mSourceBitmap = null;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		requestRender();
	}

	/**
	 * Sets the image for particular widget from file.
	 *
	 * @param absoluteFilename Fully qualified path/filename.
	 */
	public void setImageFromStorage(String absoluteFilename) {

		// The type and path are stored even when the file is missing, so onResume retries the same
		// path. These two writes happen outside the lock.
		mImageType = ImageType.IMAGE_TYPE_FILE;
		mFilePath = absoluteFilename;

		File file = new File(absoluteFilename);
		if (file.exists() == false) {
			return;
		}

		synchronized (mBitmapLock) {
			final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPremultiplied = false;
			bitmapOptions.inScaled = false;
			mImageLabelBitmap = BitmapFactory.decodeFile(absoluteFilename, bitmapOptions);

			if (mImageLabelBitmap == null) {
				bitmapOptions.inPremultiplied = true;
				mImageLabelBitmap = BitmapFactory.decodeFile(absoluteFilename, bitmapOptions);
			}

			if (mImageLabelBitmap == null) {
				return;
			}

			mOriginalImageSize.mHeightInPixel = mImageLabelBitmap.getHeight();
			mOriginalImageSize.mWidthInPixel = mImageLabelBitmap.getWidth();
			mSourceBitmap = null;
		}
		requestRender();
	}

	/**
	 * Sets the image for this widget from FvAbstractImageSource.
	 *
	 * @param imageSource The FvAbstractImageSource object.
	 */
	public void setImageFromImageSource(FvAbstractImageSource imageSource) {
		synchronized (mBitmapLock) {
			mImageType = ImageType.IMAGE_TYPE_FV_ABSTRACT_IMAGE_SOURCE;
			mImageSource = imageSource;
			mOriginalImageSize.mHeightInPixel = imageSource.getHeight();
			mOriginalImageSize.mWidthInPixel = imageSource.getWidth();
			mSourceBitmap = null;
			requestRender();
		}
	}

	/**
	 * Sets the image for this widget from Bitmap.
	 *
	 * @param bitmap The Bitmap object.
	 */
	public void setImageFromBitmap(Bitmap bitmap) {
		synchronized (mBitmapLock) {
			mImageType = ImageType.IMAGE_TYPE_BITMAP;
			// The same bitmap is kept twice. mImageLabelBitmap is cleared after upload, while
			// mSourceBitmap stays for reloading in onResume.
			mSourceBitmap = bitmap;
			mImageLabelBitmap = bitmap;
			mOriginalImageSize.mHeightInPixel = bitmap.getHeight();
			mOriginalImageSize.mWidthInPixel = mSourceBitmap.getWidth();
			requestRender();
		}
	}

	/**
	 * Gets the width of the image in pixels.
	 *
	 * @return	The width in pixels. 0 shall be returned if the image is invalid.
	 */
	public int getImageWidthInPx() {
		return mOriginalImageSize.mWidthInPixel;
	}

	/**
	 * Gets the  height of the image in pixels.
	 *
	 * @return The height in pixels. 0 shall be returned if the image is invalid.
	 */
	public int getImageHeightInPx() {
		return mOriginalImageSize.mHeightInPixel;
	}

	/**
	 * Gets the gravity type.
	 *
	 * @return The current {@link FvGravity} mode.
	 */
	public FvGravity getGravityType() {
		return mGravity;
	}

	/**
	 * Sets the gravity type.
	 *
	 * @param gravity The new {@link FvGravity} mode.
	 */
	synchronized public void setGravityType(FvGravity gravity) {
		mGravity = gravity;
		requestRender();
	}

	/**
	 * <p>Gets the fit ratio size.</p>
	 *
	 * @return The {@link FvImageLabel.FitType} mode.
	 */
	public FitType getFitType() {
		return mFitType;
	}

	/**
	 * Sets the fit ratio size.
	 *
	 * @param fitRatioWidget The new {@link FvImageLabel.FitType} mode.
	 */
	synchronized public void setFitType(FitType fitRatioWidget) {
		mFitType = fitRatioWidget;
		requestRender();
	}

	/**
	 * Gets the scale.
	 *
	 * @return The current scale.
	 */
	public float getScale() {
		return mScale;
	}

	/**
	 * Sets the scale.
	 *
	 * @param scale The new scale.
	 */
	synchronized public void setScale(float scale) {
		mScale = scale;
		requestRender();
	}

	/**
	 * Set image color.
	 *
	 * @param topLeftColor Left top direction color.
	 * @param lowerLeftColor Left Bottom direction color.
	 * @param topRightColor Right top direction color.
	 * @param lowerRightColor Right Bottom direction color.
	 */
	public void setColor(int topLeftColor, int lowerLeftColor, int topRightColor, int lowerRightColor) {
		// The int is read as ARGB and stored as RGBA. Corners are stored in the order top-left,
		// top-right, lower-left, lower-right, not in parameter order. Example: 0x80FF0000 gives R
		// 1.0, G 0, B 0, A 128/255, about 0.502.
		float[] colors = {
				(topLeftColor >> 16 & 0xff) / 255.0f, // R
				(topLeftColor >> 8 & 0xff) / 255.0f, // G
				(topLeftColor >> 0 & 0xff) / 255.0f, // B
				(topLeftColor >> 24 & 0xff) / 255.0f, // A

				(topRightColor >> 16 & 0xff) / 255.0f, // R
				(topRightColor >> 8 & 0xff) / 255.0f, // G
				(topRightColor >> 0 & 0xff) / 255.0f, // B
				(topRightColor >> 24 & 0xff) / 255.0f, // A

				(lowerLeftColor >> 16 & 0xff) / 255.0f, // R
				(lowerLeftColor >> 8 & 0xff) / 255.0f, // G
				(lowerLeftColor >> 0 & 0xff) / 255.0f, // B
				(lowerLeftColor >> 24 & 0xff) / 255.0f, // A

				(lowerRightColor >> 16 & 0xff) / 255.0f, // R
				(lowerRightColor >> 8 & 0xff) / 255.0f, // G
				(lowerRightColor >> 0 & 0xff) / 255.0f, // B
				(lowerRightColor >> 24 & 0xff) / 255.0f, // A
		};
		System.arraycopy(colors, 0, mColors, 0, mColors.length);
	}

	/**
	 * Creates the texture from the bitmap to be used when this object is not brand new.
	 *
	 * @param gl The GL10 object.
	 */
	private void syncBitmap(GL10 gl) {
		// Runs on the GL thread at every draw. It turns a bitmap queued by a setter into the
		// original and square textures, deleting the previous pair first.
		synchronized (mBitmapLock) {
			if (mImageLabelBitmap != null) {
				// Only the original id is checked, because the square texture is always created
				// together with it and is deleted along with it.
				if (mOriginalTextureId != 0) {
					FvGLUtils.unregisterTexture(gl, mOriginalTextureId);
					// The square image is based on the original image, so also delete
					FvGLUtils.unregisterTexture(gl, mSquareTextureId);
				}
				//Register texture
				Pair<Integer, float[]> pair = FvGLUtils.registerTexture(gl, mImageLabelBitmap);
				mOriginalTextureId = pair.first;
				mImageLabelTextureCoordinate = pair.second;

				// The square side is the larger of the two rounded sizes, so both dimensions fit
				// in one square texture. Example: if the rounded sizes are 512 and 128, the square
				// texture is 512x512.
				int pitch = Math.max(FvGLUtils.nextPowerOf2(mOriginalImageSize.mWidthInPixel),
						FvGLUtils.nextPowerOf2(mOriginalImageSize.mHeightInPixel));

				mSquareTextureId = FvGLUtils.createSquareTexture(gl, mOriginalTextureId, pitch, mImageLabelTextureCoordinate, pitch);
				mSquareTextureSize.mWidthInPixel = pitch;
				mSquareTextureSize.mHeightInPixel = pitch;

				// Clearing the bitmap marks the upload as done, so later frames skip this block
				// until a setter queues a new bitmap.
				mImageLabelBitmap = null;
			}
		}
	}

	/**
	 * Implements {@link FvWidget#onDetachedFromGL(GL10, boolean)}.
	 */
	@Override
	protected void onDetachedFromGL(GL10 gl, boolean fLostContext) {
		super.onDetachedFromGL(gl, fLostContext);
		// After a lost context the ids no longer name live textures, so they are only zeroed, not
		// deleted.
		if (fLostContext == true) {
			mOriginalTextureId = 0;
			mSquareTextureId = 0;
		} else {
			if (mOriginalTextureId != 0) {
				FvGLUtils.unregisterTexture(gl, mOriginalTextureId);
				mOriginalTextureId = 0;
			}
			if (mSquareTextureId != 0) {
				FvGLUtils.unregisterTexture(gl, mSquareTextureId);
				mSquareTextureId = 0;
			}
		}
	}

	/**
	 * Implements {@link FvWidget#onDraw(GL10)}.
	 */
	@Override
	public void onDraw(GL10 gl) {
		FvSurfaceView surfaceView = getSurfaceView();
		if(surfaceView == null)
			return;
		// Upload before the texture check, so an image set since the last frame is drawn in this
		// frame.
		syncBitmap(gl);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// Image-source labels get their texture from the surface's texture pool, so they are drawn
		// without an original texture id.
		if ((mImageType != ImageType.IMAGE_TYPE_FV_ABSTRACT_IMAGE_SOURCE) && (mOriginalTextureId == 0)) {
			return;
		}

		gl.glPushMatrix();
		// Per-vertex colours from mColors are supplied later as a colour array.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		float dScaleX, dScaleY;

		// the ratio between widget height and width
		float dfitRatioWidget = myHeightIn(Unit.UNIT_FC) / myWidthIn(Unit.UNIT_FC);;
		// the aspect ratio (height / width) of the image in pixels
		float dfitRatioImage = ((float) mOriginalImageSize.mHeightInPixel / (float) mOriginalImageSize.mWidthInPixel);

		Pair<Float, Float> offsetTranslation = new Pair<Float, Float>(0.0f,0.0f);
		float density = surfaceView.getDensity();
		float screenWidthInPx = widthIn(Unit.UNIT_DP) * density;
		float screenHeightInPx = heightIn(Unit.UNIT_DP) * density;

		switch(mFitType) {
		// One image pixel equals one screen pixel. Example: a 200 px image in a widget 400 px wide
		// with width 1 gives 0.5.
		case ACTUAL_PIXEL:
			// scale so that one image pixel maps to one screen pixel
			dScaleX = (mOriginalImageSize.mWidthInPixel / screenWidthInPx)
					* myWidthIn(Unit.UNIT_FC);
			dScaleY = (mOriginalImageSize.mHeightInPixel / screenHeightInPx)
					* myHeightIn(FvWidget.Unit.UNIT_FC);
			offsetTranslation = calcImageOffset(dScaleX, dScaleY,mGravity);
			break;
		case SCALE:
			// actual pixel size multiplied by the scale
			dScaleX = (mOriginalImageSize.mWidthInPixel / screenWidthInPx)
					* myWidthIn(Unit.UNIT_FC);
			dScaleY = (mOriginalImageSize.mHeightInPixel / screenHeightInPx)
					* myHeightIn(Unit.UNIT_FC);
			dScaleX *= mScale;
			dScaleY *= mScale;
			offsetTranslation = calcImageOffset(dScaleX, dScaleY,mGravity);
			break;
		case FIT_KEEP_ASPECT_RATIO:
			// FIT: if the widget is relatively taller than the image, the image spans the widget
			// width. Example: widget 1x1 and image 200x100 (ratio 0.5) give 1 wide by 0.5 high.
			// Only the vertical part of the gravity matters then.
			if (dfitRatioWidget > dfitRatioImage) {
				// widget aspect ratio > image aspect ratio
				dScaleY = myWidthIn(Unit.UNIT_FC);

				dScaleX = dScaleY;
				dScaleY = dScaleY * dfitRatioImage;
				switch (mGravity) {
				case TOP_LEFT:
				case TOP:
				case TOP_RIGHT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.TOP_LEFT);
					break;
				case LEFT:
				case CENTER:
				case RIGHT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.LEFT);
					break;
				case BOTTOM_LEFT:
				case BOTTOM:
				case BOTTOM_RIGHT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.BOTTOM_LEFT);
					break;
				default:
					break;
				}
			} else {
				// widget aspect ratio <= image aspect ratio
				dScaleX = myHeightIn(Unit.UNIT_FC);
				dScaleY = dScaleX;
				dScaleX = dScaleX / dfitRatioImage;
				switch (mGravity) {
				case TOP_LEFT:
				case LEFT:
				case BOTTOM_LEFT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.BOTTOM_LEFT);
					break;
				case TOP:
				case CENTER:
				case BOTTOM:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.BOTTOM);
					break;
				case TOP_RIGHT:
				case RIGHT:
				case BOTTOM_RIGHT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.BOTTOM_RIGHT);
					break;
				default:
					break;
				}
			};
			break;
		case FILL_KEEP_ASPECT_RATIO:
			// FILL is the reverse of FIT. The widget 1x1, image 200x100 case gives 2 wide by 1
			// high, and drawWithScale clips the overflow.
			if (dfitRatioWidget > dfitRatioImage) {
				// widget aspect ratio > image aspect ratio
				dScaleX = myHeightIn(Unit.UNIT_FC);
				dScaleY = dScaleX;
				dScaleX = dScaleY / dfitRatioImage;
				switch (mGravity) {
				case TOP_LEFT:
				case LEFT:
				case BOTTOM_LEFT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.BOTTOM_LEFT);
					break;
				case TOP:
				case CENTER:
				case BOTTOM:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.BOTTOM);
					break;
				case TOP_RIGHT:
				case RIGHT:
				case BOTTOM_RIGHT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.BOTTOM_RIGHT);
					break;
				default:
					break;
				}
			} else {
				// widget aspect ratio <= image aspect ratio
				dScaleX = myWidthIn(Unit.UNIT_FC);
				dScaleY = dScaleX;
				dScaleX = dScaleY;
				dScaleY = dScaleY * dfitRatioImage;
				switch (mGravity) {
				case TOP_LEFT:
				case TOP:
				case TOP_RIGHT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.TOP_LEFT);
					break;
				case LEFT:
				case CENTER:
				case RIGHT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.LEFT);
					break;
				case BOTTOM_LEFT:
				case BOTTOM:
				case BOTTOM_RIGHT:
					offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.BOTTOM_LEFT);
					break;
				default:
					break;
				}
			};
			break;
		case FIT_TO_WIDGET:
			dScaleX = myWidthIn(Unit.UNIT_FC);
			dScaleY = myHeightIn(Unit.UNIT_FC);
			offsetTranslation= calcImageOffset(dScaleX, dScaleY,FvGravity.CENTER);
			break;
		// REPEAT lands here. These scales and the (0,0) offset are unused, because REPEAT draws
		// through drawWithRepeat.
		default:
			dScaleX = 1.0f;
			dScaleY = 1.0f;
			break;
		}

		if (mFitType == FitType.REPEAT) {
			drawWithRepeat(gl,screenWidthInPx, screenHeightInPx);
		} else {
			drawWithScale(gl,dScaleX, dScaleY, offsetTranslation.first, offsetTranslation.second);
		}
		gl.glPopMatrix();
	}

	/**
	 * Translate specified rectangle vertex points by offset.
	 *
	 * @param vertices The vertices of the rectangle to translate.
	 * @param x1Trans Offset to translate x1 by.
	 * @param y1Trans Offset to translate y1 by.
	 */
	private void translateRectangleVertices(float[] vertices, float x1Trans, float y1Trans) {
		// Vertices are x,y,z triples for four corners, so x sits at 0,3,6,9 and y at 1,4,7,10. z
		// is left unchanged.
		vertices[0] += x1Trans;
		vertices[3] += x1Trans;
		vertices[6] += x1Trans;
		vertices[9] += x1Trans;
		vertices[1] += y1Trans;
		vertices[4] += y1Trans;
		vertices[7] += y1Trans;
		vertices[10] += y1Trans;
	}

	/**
	 * Scale specified rectangle vertex points by offset.
	 *
	 * @param vertices The vertices of the rectangle to translate.
	 * @param x1Scale Scalefactorto scale x by.
	 * @param y1Scale Scalefactorto scale y by.
	 */
	private void scaleRectangleVertices(float[] vertices, float x1Scale, float y1Scale) {
		vertices[0] *= x1Scale;
		vertices[3] *= x1Scale;
		vertices[6] *= x1Scale;
		vertices[9] *= x1Scale;
		vertices[1] *= y1Scale;
		vertices[4] *= y1Scale;
		vertices[7] *= y1Scale;
		vertices[10] *= y1Scale;
	}

	/**
	 * Draws the image with the values specified.
	 * Adjusts both bounding rectangle and texture coorinates for this image
	 * based on scale specified to enable this feature.
	 *
	 * @param gl The GL10 object.
	 * @param dScaleX The scale factor to scale in x direction.
	 * @param dScaleY The scale factor to scale in y direction.
	 * @param dOffsetX The offset value in x direction
	 * @param dOffsetY The offset value in y direction
	 */
	private void drawWithScale(GL10 gl, float dScaleX, float dScaleY, float dOffsetX,
			float dOffsetY) {

		FvSurfaceView surfaceView = getSurfaceView();
		if(surfaceView == null) {
			return;
		}

		// rectangle edges, derived from the center offset and the drawn size
		final float dX1 = dOffsetX - (dScaleX / 2);
		final float dX2 = dOffsetX + (dScaleX / 2);
		float dX1_adj = 0, dX2_adj = 0, dY1_adj = 0, dY2_adj = 0, dY1 = 0, dY2 = 0;

		// clamp the rectangle to the widget's drawing area
		if (dX1 < 0) {
			dX1_adj = 0;
		} else {
			dX1_adj = dX1;
		}
		if (dX2 > 1) {
			dX2_adj = 1;
		} else {
			dX2_adj = dX2;
		}
		if ((dY1 = dOffsetY - (dScaleY / 2)) < 0) {
			dY1_adj = 0;
		} else {
			dY1_adj = dY1;
		}
		if ((dY2 = dOffsetY + (dScaleY / 2)) > myHeightIn(Unit.UNIT_FC)) {
			dY2_adj = myHeightIn(Unit.UNIT_FC);
		} else {
			dY2_adj = dY2;
		}

		// These are the unclamped sizes. The clipped amount is divided by them to get the fraction
		// of the texture to drop.
		final float dHorizontalScale = dX2 - dX1; //relation of original scaled rectangle to widget's drawable area
		final float dVerticalScale = dY2 - dY1; //relation of original scaled rectangle to widget's drawable area

		// vertices of the clamped rectangle
		final float dClampedWidth = dX2_adj - dX1_adj;
		final float dClampedHeight = dY2_adj - dY1_adj;
		float[] rectangleVertices = FvGLUtils.createRectangleVertices(dClampedWidth, dClampedHeight);
		translateRectangleVertices(rectangleVertices, dClampedWidth / 2 + dX1_adj, dY1_adj + dClampedHeight / 2);
		FvGLUtils.vertexPointer(gl, rectangleVertices);

		// adjust the texture coordinates by the fraction of the image
		// that was clipped by the widget's drawing area
		final float dX1_texture, dX2_texture, dY1_texture, dY2_texture;
		// Texture v grows downward while widget y grows upward, so an overflow past the top trims
		// the start of v and an overflow below 0 trims its end. Example: dScaleX 2 centred at 0.5
		// gives x -0.5 to 1.5, clamped to 0 to 1, so u runs from 0.25 to 0.75 and only the middle
		// half of the image is drawn.
		if (dX1 < 0) {
			dX1_texture = (dX1_adj - dX1) / dHorizontalScale;
		} else {
			dX1_texture = 0;
		}
		if (dY2 > myHeightIn(Unit.UNIT_FC)) {
			dY1_texture = (dY2 - dY2_adj) / dVerticalScale; // upper
		} else {
			dY1_texture = 0;
		}
		if (dX2 > 1) {
			dX2_texture = 1 - ((dX2 - dX2_adj) / dHorizontalScale);
		} else {
			dX2_texture = 1;
		}
		if (dY1 < 0) {
			dY2_texture = 1 - ((dY1_adj - dY1) / dVerticalScale);
		} else {
			dY2_texture = 1;
		}

		final float[] textureCoordinates;

		if (mImageType == ImageType.IMAGE_TYPE_FV_ABSTRACT_IMAGE_SOURCE) {
			Pair<Integer, float[]> pair = surfaceView.getTexturePool().getTexture(gl, mImageSource, dScaleX, dScaleY);

			// The first and fourth (u,v) pairs of the coordinate array are used as the min and max
			// corners of the texture region. The pool texture is requested at the drawn size.
			float textureMinU = pair.second[0];
			float textureMaxU = pair.second[6];
			float textureMinV = pair.second[1];
			float textureMaxV = pair.second[7];
			float textureDistU = textureMaxU - textureMinU;
			float textureDistV = textureMaxV - textureMinV;

			textureMaxU = textureMinU + (textureDistU * dX2_texture);
			textureMaxV = textureMinV + (textureDistV * dY2_texture);
			textureMinU = textureMinU + (textureDistU * dX1_texture);
			textureMinV = textureMinV + (textureDistV * dY1_texture);

			// set texture coordinates
			textureCoordinates = FvGLUtils.createTextureCoordinates(textureMinU, textureMinV, textureMaxU, textureMaxV);
			FvGLUtils.texCoordPointer(gl, textureCoordinates);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, pair.first);
		} else {
			float textureMinU = mImageLabelTextureCoordinate[0];
			float textureMaxU = mImageLabelTextureCoordinate[6];
			float textureMinV = mImageLabelTextureCoordinate[1];
			float textureMaxV = mImageLabelTextureCoordinate[7];
			float textureDistU = textureMaxU - textureMinU;
			float textureDistV = textureMaxV - textureMinV;

			textureMaxU = textureMinU + (textureDistU * dX2_texture);
			textureMaxV = textureMinV + (textureDistV * dY2_texture);
			textureMinU = textureMinU + (textureDistU * dX1_texture);
			textureMinV = textureMinV + (textureDistV * dY1_texture);

			// set texture coordinates
			textureCoordinates = FvGLUtils.createTextureCoordinates(textureMinU, textureMinV, textureMaxU, textureMaxV);
			FvGLUtils.texCoordPointer(gl, textureCoordinates);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mOriginalTextureId);
		}
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		// set color
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		// The GL colour pointer needs a direct buffer in native byte order. 16 floats take 64
		// bytes, and the buffer is allocated on every draw.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(mColors.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer floatColorBuf = byteBuf.asFloatBuffer();
		floatColorBuf.put(mColors);
		floatColorBuf.position(0);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, byteBuf);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Disabled again, so later draws do not pick up this colour pointer.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}



	/**
	 * Draw image in repetition.
	 *
	 * @param gl The GL10 object.
	 * @param dViewWidthPx Width of widget expressed in pixels.
	 * @param dViewHeightPx Height of widget expressed in pixels.
	 */
	private void drawWithRepeat(GL10 gl, float dViewWidthPx, float dViewHeightPx) {
		FvSurfaceView surfaceView = getSurfaceView();
		if(surfaceView == null)
			return;
		// drawable image size in widget units
		final float drawingImageWidth = (mOriginalImageSize.mWidthInPixel / dViewWidthPx)
				* myWidthIn(Unit.UNIT_FC);
		final float drawingImageHeight = (mOriginalImageSize.mHeightInPixel / dViewHeightPx)
				* myHeightIn(Unit.UNIT_FC);

		// Repeat image in the same size 
		float repeatScaleX = myWidthIn(Unit.UNIT_FC) / drawingImageWidth;
		float repeatScaleY = myHeightIn(Unit.UNIT_FC) / drawingImageHeight;

		final int repeatCount;
		if (repeatScaleX > 0 && repeatScaleY > 0) {
			if (repeatScaleX > repeatScaleY) {
				repeatCount = (int)Math.ceil(repeatScaleX);
			} else {
				repeatCount = (int)Math.ceil(repeatScaleY);
			}
		} else {
			repeatCount = 1;
		}
		
		// ratio between the square texture size and the original image size
		final float scalePow2X = (float)mSquareTextureSize.mWidthInPixel / (float)mOriginalImageSize.mWidthInPixel;
		final float scalePow2Y = (float)mSquareTextureSize.mHeightInPixel / (float)mOriginalImageSize.mHeightInPixel;

		final float dFullTextureWidth  = drawingImageWidth * repeatCount;
		final float dFullTextureHeight = drawingImageHeight * repeatCount;
		
		Pair<Float, Float> offsetTranslation = new Pair<Float, Float>(0.0f,0.0f);
		offsetTranslation = calcImageOffset(dFullTextureWidth, dFullTextureHeight, mGravity);

		// Texture coordinates run from 0 to repeatCount on both axes.
		final float[] textureCoordinates = FvGLUtils.createTextureCoordinates(0.0f, 0.0f, repeatCount, repeatCount);

		// create vertex coordinates, scaled back from the square texture size
		float[] rectangleVertices = FvGLUtils.createRectangleVertices(dFullTextureWidth * scalePow2X, dFullTextureHeight * scalePow2Y);
		scaleRectangleVertices(rectangleVertices,1/scalePow2X, 1/scalePow2Y);
		translateRectangleVertices(rectangleVertices, offsetTranslation.first, offsetTranslation.second);

		// Specify mask to confine full texture behavior to surface area below
		float[] virtualSurfaceVertices = FvGLUtils.createRectangleVertices(myWidthIn(Unit.UNIT_FC), myHeightIn(Unit.UNIT_FC));
		translateRectangleVertices(virtualSurfaceVertices,myWidthIn(Unit.UNIT_FC) / 2, myHeightIn(Unit.UNIT_FC) / 2);
		// After this call, the image draw below only touches pixels inside the widget rectangle.
		beginStencilMask(gl,virtualSurfaceVertices);

		// set color
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(mColors.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer floatColorBuf = byteBuf.asFloatBuffer();
		floatColorBuf.put(mColors);
		floatColorBuf.position(0);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, byteBuf);

		// set vertex and texture coordinates
		if (mImageType == ImageType.IMAGE_TYPE_FV_ABSTRACT_IMAGE_SOURCE) {
			Pair<Integer, float[]> pair = surfaceView.getTexturePool().getTexture(gl, mImageSource, dFullTextureWidth, dFullTextureHeight);
			FvGLUtils.texCoordPointer(gl, pair.second);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, pair.first);
		} else {
			FvGLUtils.texCoordPointer(gl, textureCoordinates);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mSquareTextureId);
		}
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		FvGLUtils.vertexPointer(gl, rectangleVertices);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		//Clear mask
		endStencilMask(gl);
	}

	/**
	* Adjust offset properly for the given gravity type.
	*
	 * @param dDrawableWidth Drawable width in widget units.
	 * @param dDrawableHeight Drawable height in widget units.
	* @param gravity Gravity type for drawn image.
	* @return Offset as 2 vector float
	*/
	private Pair<Float, Float> calcImageOffset(float dDrawableWidth,
								  float dDrawableHeight, FvGravity gravity) {
		// Returns the centre of the drawn rectangle in widget units. Example: BOTTOM_RIGHT with
		// width 0.4 in a widget of width 1 gives x 0.8. Gravity values not listed give (0,0).
		float dx, dy;
		switch (gravity) {
		case BOTTOM_LEFT:
			dx = dDrawableWidth / 2;
			dy = dDrawableHeight / 2;
			break;
		case LEFT:
			dx = dDrawableWidth / 2;
			dy = myHeightIn(Unit.UNIT_FC) / 2;
			break;
		case TOP_LEFT:
			dx = dDrawableWidth / 2;
			dy = myHeightIn(Unit.UNIT_FC) - dDrawableHeight / 2;
			break;
		case BOTTOM:
			dx = myWidthIn(Unit.UNIT_FC) / 2; // centered horizontally in the widget
			dy = dDrawableHeight / 2;
			break;
		case BOTTOM_RIGHT:
			dx = myWidthIn(Unit.UNIT_FC) - dDrawableWidth / 2;
			dy = dDrawableHeight / 2;
			break;
		case RIGHT:
			dx = myWidthIn(Unit.UNIT_FC) - dDrawableWidth / 2;
			dy = myHeightIn(Unit.UNIT_FC) / 2;
			break;
		case TOP_RIGHT:
			dx = myWidthIn(Unit.UNIT_FC) - dDrawableWidth / 2;
			dy = myHeightIn(Unit.UNIT_FC) - dDrawableHeight / 2;
			break;
		case TOP:
			dx = myWidthIn(Unit.UNIT_FC) / 2; // centered horizontally in the widget
			dy = myHeightIn(Unit.UNIT_FC) - dDrawableHeight / 2;
			break;
		case CENTER:
			dx = myWidthIn(Unit.UNIT_FC) / 2;
			dy = myHeightIn(Unit.UNIT_FC) / 2;
			break;
		default:
			dx = 0.0f;
			dy = 0.0f;
			break;
		}

		return new Pair<Float, Float>(dx,dy);
	}

	/**
	 * Apply stencil for drawing
	 *
	 * @param gl The GL10 object.
	 * @param rectangleVertices The vertices of the mask to apply.
	 */
	private void beginStencilMask(GL10 gl, float[] rectangleVertices) {
		// GL10 has no glIsEnabled, so this relies on the gl object also implementing GL11.
		// Texturing is switched off while the mask is drawn and restored afterwards.
		final boolean fTex2dEnabled = ((GL11)gl).glIsEnabled(GL10.GL_TEXTURE_2D);

		if (fTex2dEnabled) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}

		gl.glEnable(GL10.GL_STENCIL_TEST);
        // The stencil is cleared to 0 first, so leftovers from earlier draws cannot pass the EQUAL
        // test below. Colour and depth writes are off, so the mask rectangle itself is not
        // visible.
        gl.glClearStencil(0);
        gl.glStencilMask (0xFF);
        gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);
		gl.glColorMask(false,false,false,false); // do not draw mask
		gl.glDepthMask(false);

	    gl.glStencilFunc (GL10.GL_ALWAYS,1,0xFFFFFFFF); // always pass, writing 1 into the mask
	    gl.glStencilOp (GL10.GL_REPLACE, GL10.GL_REPLACE, GL10.GL_REPLACE); //create stencil

	    FvGLUtils.vertexPointer(gl, rectangleVertices);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		//	Stencil created - constrain subsequent renderings to it:	    
		gl.glColorMask(true,true,true,true); // draw during mask
		gl.glDepthMask(true);

		gl.glStencilFunc (GL10.GL_EQUAL, 1, 0xFFFFFFFF); // allow rendering in stencil where mask = 1
	    gl.glStencilOp (GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_KEEP); // do not modify stencil buffer

		//	Restore texture    
		if (fTex2dEnabled) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}

	/**
	 * Clean up stencil settings
	 *
	 * @param gl The GL10 object.
	 */
	private void endStencilMask(GL10 gl) {
		// The stencil is cleared and the test disabled, so the next drawing starts without this
		// widget's mask.
		gl.glClearStencil(0);
		gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);
		gl.glDisable(GL10.GL_STENCIL_TEST);
	}

	/**
	 * Implements {@link FvWidget#onResume(boolean)}.
	 *
	 * @param hasContextChanged Specify whether OpenGL context was changed or not.
	 */
	@Override
	public void onResume(boolean hasContextChanged) {
		// Each setter is re-run for the stored source to decode the image again, because uploaded
		// and paused bitmaps are dropped. The setters take the same lock, which Java allows
		// re-entrantly.
		synchronized (mBitmapLock) {
			switch (mImageType) {
				case IMAGE_TYPE_RESOURCE:
					setImageFromResource(mResource, mResouceId);
					break;
				case IMAGE_TYPE_FV_ABSTRACT_IMAGE_SOURCE:
					setImageFromImageSource(mImageSource);
					break;
				case IMAGE_TYPE_FILE:
					setImageFromStorage(mFilePath);
					break;
				case IMAGE_TYPE_ASSETS_FILE:
					setImageFromAssets(mResource,mFilePath);
					break;
				case IMAGE_TYPE_BITMAP:
					setImageFromBitmap(mSourceBitmap);
					break;
				case IMAGE_TYPE_UNKNOWN:
					break;
				default:
					break;
			}
			super.onResume(hasContextChanged);
		}
	}

	/**
	 * Implements {@link FvWidget#onPause(boolean)}.
	 *
	 * @param fLostContext Specifies whether the OpenGL context has been destroyed.
	 */
	@Override
	public void onPause(boolean fLostContext) {
		synchronized (mBitmapLock) {
			// Drops a bitmap not yet uploaded; onResume decodes it again.
			mImageLabelBitmap = null;
		}
		super.onPause(fLostContext);

	}
}
