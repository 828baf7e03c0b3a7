/*
 * Wraps one MediaStore image row as an image source for the flip view, in one of three shapes that
 * set the reported size and the inherited mMaxResolution. A constructor reads the cursor's current
 * row once into fields. It falls back to the file's header for missing sizes and swaps width and
 * height for 90 or 270 degree orientation. Ordering, equality and hashing all key on the
 * MediaStore id plus the shape, so the same photo in two shapes counts as two sources. duplicateAs
 * copies every field, then switches the shape and recomputes mMaxResolution.
 */
package com.epson.flipview.imagesource;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.epson.flipview.FvGLUtils;

public class FvMediaStoreSource extends FvAbstractImageSource {

	/**
	 * Reserved once per class; compareTo uses it to order sources of different classes against
	 * each other.
	 */
	static final int sTypeId = FvAbstractImageSource.reserveTypeId();
	
	/**
	 * Declaration order matters: compareTo breaks ties on the same id by ordinal, so MICRO_SQUARE
	 * sorts before MINI_ORIGINAL, which sorts before FULL_ORIGINAL.
	 */
	public static enum ShapeKind {
		MICRO_SQUARE,			// 小さな正方形　高速・小容量
		MINI_ORIGINAL,			// マイクロとフルの中間
		FULL_ORIGINAL,			// 元画像　巨大　
	}
	
	private ShapeKind mShapeKind = ShapeKind.FULL_ORIGINAL;
	
	private static final int MICRO_SIZE = 96;
	private static final int MINI_SIZE = 512;
	
	private String mBucketDisplayName = "";
	private long mBucketId = 0;
	private String mFilepath = "";
	private String mDisplayName = "";
	private long mMediaStoreId = 0;
	private double mLatitude = 0;		// GPS座標
	private double mLongitude = 0;
	private int mWidth = 0;				// 画像サイズ
	private int mHeight = 0;
	private long mDateTaken = 0;		// 撮影日、時
	private int mOrientation = 0;
	
	/**
	 * Only clone uses this, and clone fills every field itself.
	 */
	private FvMediaStoreSource(){
	}
	public FvMediaStoreSource(Cursor cursor) {
		super();
		setupMemberVariables(cursor);
	}
	/**
	 * mShapeKind is set after setupMemberVariables, so mMaxResolution keeps the value from the
	 * full image size; forceSetShapeKind is the path that recomputes it for a shape.
	 */
	public FvMediaStoreSource(Cursor cursor, ShapeKind shapeKind) {
		super();
		setupMemberVariables(cursor);
		this.mShapeKind = shapeKind;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must position it first. A column missing from
	 * the projection is skipped and its field keeps its default. String columns may still yield
	 * null, which the getters turn into "".
	 */
	private void setupMemberVariables(Cursor cursor) {
		int bucketDisplayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		if (bucketDisplayNameIndex >= 0) {
			mBucketDisplayName = cursor.getString(bucketDisplayNameIndex);
		}
		int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
		if (bucketIdIndex >= 0) {
			mBucketId = cursor.getLong(bucketIdIndex);
		}
		int filepathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		if (filepathIndex >= 0) {
			mFilepath = cursor.getString(filepathIndex);
		}
		int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		if (idIndex >= 0) {
			mMediaStoreId = cursor.getLong(idIndex);
		}
		int displayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
		if (displayNameIndex >= 0) {
			mDisplayName = cursor.getString(displayNameIndex);
		}
		int latitudeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
		if (latitudeIndex >= 0) {
			mLatitude = cursor.getDouble(latitudeIndex);
		}
		int longitudeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);
		if (longitudeIndex >= 0) {
			mLongitude = cursor.getDouble(longitudeIndex);
		}
		int widthIndex = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
		if ( widthIndex >= 0 ) {
			mWidth = (int)cursor.getLong(widthIndex);
		} else {
			mWidth = 0;
		}
		int heightIndex = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
		if ( heightIndex >= 0 ) {
			mHeight = (int)cursor.getLong(heightIndex);
		} else {
			mHeight = 0;
		}
		// With inJustDecodeBounds only the header is parsed, so this gets the size without
		// allocating pixels.
		if ( mWidth <= 0 || mHeight <= 0) {		// サイズが取れない場合はファイルから読む
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPremultiplied = false;
			opt.inScaled = false;
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile( mFilepath , opt);
			mWidth = opt.outWidth;
			mHeight = opt.outHeight;
		}
		// Taken before the orientation swap; the larger side is the same either way.
		mMaxResolution = FvGLUtils.nextPowerOf2( Math.max(mWidth, mHeight) );
		
		int orientationIndex = cursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION);
		if ( orientationIndex >= 0 ) {
			mOrientation = cursor.getInt(orientationIndex);
		}
		// Example: a 4000x3000 row with orientation 90 ends as width 3000, height 4000, the size
		// as displayed.
		if ( mOrientation == 90 || mOrientation == 270 ) {
			int swap = mWidth;
			mWidth = mHeight;
			mHeight = swap;
		}
		
		int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
		if (dateTakenIndex >= 0) {
			mDateTaken = cursor.getLong(dateTakenIndex);
		}
	}

	/**
	 * Within this class, orders by the sign of the id difference and then by shape; across
	 * classes, by the difference of their type ids.
	 */
	@Override
	public int compareTo(FvAbstractImageSource obj) {
		int anotherId = obj.getTypeId();
		if ( sTypeId == anotherId ) {
			FvMediaStoreSource another = (FvMediaStoreSource)obj;
			long diff = mMediaStoreId - another.mMediaStoreId;
			if ( diff == 0 ) {
				return mShapeKind.compareTo(another.mShapeKind);
			} else if ( diff > 0 ) {
				return 1;
			} else {
				return -1;
			}
		}
		return sTypeId - anotherId;
	}
	
	public ShapeKind getShapeKind() {
		return mShapeKind;
	}
	
	/**
	 * Recomputes mMaxResolution for the new shape. The two small shapes use fixed sizes;
	 * FULL_ORIGINAL reads the file header again rather than using the stored width and height.
	 */
	public void forceSetShapeKind(ShapeKind shapeKind) {
		mShapeKind  = shapeKind;
		switch(mShapeKind) {
		case MICRO_SQUARE:
			mMaxResolution = FvGLUtils.nextPowerOf2( MICRO_SIZE );
			break;
		case MINI_ORIGINAL:
			mMaxResolution = FvGLUtils.nextPowerOf2( MINI_SIZE );
			break;
		case FULL_ORIGINAL:
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPremultiplied = false;
			opt.inScaled = false;
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile( mFilepath, opt);
			mMaxResolution = FvGLUtils.nextPowerOf2( Math.max(opt.outWidth, opt.outHeight) );
			break;
		}
	}
	
	/**
	 * Combines the same two values compareTo checks, so equal sources hash alike.
	 */
	public int hashCode() {
		Long id = new Long(mMediaStoreId);
		return id.hashCode() + mShapeKind.hashCode();
	}
	
	/**
	 * Equal exactly when compareTo returns 0, meaning the same MediaStore id and the same shape.
	 */
	public boolean equals(Object arg0) {
		if ( this == arg0 ) return true;
		if ( arg0 == null ) return false;
		if ( arg0 instanceof FvMediaStoreSource ) {
			FvMediaStoreSource other = (FvMediaStoreSource)arg0;
			if ( this.compareTo(other) != 0 ) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * MINI_ORIGINAL scales the longer side to 512 and keeps the aspect: 4000x3000 gives width 512,
	 * and a portrait 3000x4000 gives 3000*512/4000 = 384. A square image takes the second branch
	 * and gets 512.
	 */
	@Override
	public int getWidth() {
		switch(mShapeKind) {
		case MICRO_SQUARE:
			return MICRO_SIZE;
		case MINI_ORIGINAL:
			if ( mWidth > mHeight) {
				return MINI_SIZE;
			}
			return ( mWidth * MINI_SIZE ) / mHeight;
		case FULL_ORIGINAL:
			return mWidth;
		default:
			return mWidth;
		}
	}
	/**
	 * Mirror of getWidth; for 4000x3000 in MINI_ORIGINAL it returns 3000*512/4000 = 384.
	 */
	@Override
	public int getHeight() {
		switch(mShapeKind) {
		case MICRO_SQUARE:
			return MICRO_SIZE;
		case MINI_ORIGINAL:
			if ( mWidth > mHeight) {
				return  ( mHeight * MINI_SIZE ) / mWidth; 
			}
			return MINI_SIZE;
		case FULL_ORIGINAL:
			return mHeight;
		default:
			return mHeight;
		}
	}
	public int getOrientation() {
		return mOrientation;
	}
	public void forceSetWidth(int width) {
		mWidth = width;
	}
	public void forceSetHeight(int height) {
		mHeight = height;
	}
	public void forceSetBucketId(long bucketId) {
		mBucketId = bucketId;
	}
	
	public String getBucketDisplayName() {
		if ( mBucketDisplayName == null ) return "";
		return  mBucketDisplayName;
	}
	public long getBucketId() {
		return mBucketId;
	}
	public String getFilepath() {
		if ( mFilepath == null ) return "";
		return mFilepath;
	}
	public String getDisplayName() {
		if ( mDisplayName == null ) return "";
		return mDisplayName;
	}
	public double getLatitude() {
		return mLatitude;
	}
	public double getLongitude() {
		return mLongitude;
	}
	public long getDateTaken() {
		return mDateTaken;
	}
	
	
	public long getMediaStoreId() {
		return mMediaStoreId;
	}
	
	public String toString() {
		return "MEDIA_STORE(" + mMediaStoreId + ")";
	}

	@Override
	protected int getTypeId() {
		return sTypeId;
	}
	@Override
	public FvMediaStoreSource clone() {
		FvMediaStoreSource obj = new FvMediaStoreSource();
		copyMemberValuesTo(obj);
		obj.mMediaStoreId = this.mMediaStoreId;
		obj.mShapeKind  = this.mShapeKind;
		obj.mBucketDisplayName = this.mBucketDisplayName;
		obj.mBucketId = this.mBucketId;
		obj.mFilepath = this.mFilepath;
		obj.mDisplayName = this.mDisplayName;
		obj.mMediaStoreId = this.mMediaStoreId;
		obj.mLatitude = this.mLatitude;
		obj.mLongitude = this.mLongitude;
		obj.mWidth = this.mWidth;
		obj.mHeight = this.mHeight;
		obj.mDateTaken = this.mDateTaken;
		obj.mOrientation = this.mOrientation;
		return obj;
	}	
	
	/**
	 * Leaves this object unchanged; the copy gets the new shape and a matching mMaxResolution.
	 */
	public FvMediaStoreSource duplicateAs(ShapeKind shape) {
		FvMediaStoreSource result = clone();
		result.forceSetShapeKind(shape);
		return result;
	}
	/**
	 * Estimates bytes for a 4-byte-per-pixel decode from the stored full size, whatever the shape.
	 * The longer side divided by 4096 is rounded down to a power of two, capped at 256, and the
	 * pixel count is divided by its square. Example: 10000x7500 gives 10000/4096 = 2, ratio 2, so
	 * 10000*7500/2/2*4 = 75,000,000 bytes; 3000x2000 has ratio 1 and needs 24,000,000.
	 */
	@Override
	public int getRequiringMemoryForDecode(int sampleSize) {
		int maxSize = Math.max(mWidth, mHeight);
		// 4096px単位の倍率を2のべき乗に切り下げる
		int samplingRatio = maxSize / 4096;
		if ( samplingRatio < 2 ) {
			samplingRatio = 1;
		} else 
		if ( samplingRatio < 4 ) {
			samplingRatio = 2;
		} else
		if ( samplingRatio < 8 ) {
			samplingRatio = 4;
		} else
		if ( samplingRatio < 16 ) {
			samplingRatio = 8;
		} else
		if ( samplingRatio < 32 ) {
			samplingRatio = 16;
		} else {
			if ( samplingRatio < 64 ) {
				samplingRatio = 32;
			} else {
				if ( samplingRatio < 128 ) {
					samplingRatio = 64;
				} else {
					if ( samplingRatio < 256 ) {
						samplingRatio = 128;
					} else {
						samplingRatio = 256;
					}
				}
			}
		}
		
		return mWidth * mHeight / samplingRatio / samplingRatio * 4;		// 4 means 4byte(32Bits)
	}
	


}
