/*
 * Image source backed by an Android drawable resource id. The constructor reads only the
 * resource's bounds to fill width, height and the inherited mMaxResolution, and identity rests on
 * the resource id alone.
 */
package com.epson.flipview.imagesource;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.epson.flipview.FvGLUtils;

public class FvResourceSource extends FvAbstractImageSource {

	/**
	 * Reserved once per class so compareTo can order this type against other image source classes.
	 */
	static final int sTypeId = FvAbstractImageSource.reserveTypeId();
	
	private int mResourceId = 0;
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Used only by clone, which sets every field.
	 */
	private FvResourceSource(){
	}
	public FvResourceSource(Resources resources, int resourceId) {
		super();
		mResourceId = resourceId;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPremultiplied = false;
		opt.inScaled = false;
		opt.inJustDecodeBounds = true;
		// inJustDecodeBounds decodes just the size; inScaled false keeps the stored pixel size
		// rather than one scaled for screen density.
		BitmapFactory.decodeResource(resources, resourceId, opt);
		mMaxResolution = FvGLUtils.nextPowerOf2( Math.max(opt.outWidth, opt.outHeight) );
		mWidth = opt.outWidth;
		mHeight = opt.outHeight;
	}
	/**
	 * Within this class, orders by the difference of resource ids; across classes, by the
	 * difference of type ids.
	 */
	@Override
	public int compareTo(FvAbstractImageSource obj) {
		int anotherResourceId = 0;
		int anotherId = obj.getTypeId();
		if ( sTypeId == anotherId ) {
			anotherResourceId = ((FvResourceSource) obj).mResourceId;
		} else {
			return sTypeId - anotherId;
		}
		return mResourceId - anotherResourceId;
	}
	
	/**
	 * Hashes the resource id, which is all that equals compares, so equal sources hash alike.
	 */
	public int hashCode() {
		Integer id = new Integer(mResourceId);
		return id.hashCode();
	}
	
	public boolean equals(Object arg0) {
		if ( this == arg0 ) return true;
		if ( arg0 == null ) return false;
		if ( arg0 instanceof FvResourceSource ) {
			FvResourceSource other = (FvResourceSource)arg0;
			if ( this.compareTo(other) != 0 ) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}
	@Override
	public int getHeight() {
		return mHeight;
	}
	
	
	public String toString() {
		return "RESOURCE_ID(" + mResourceId + ")";
	}

	@Override
	protected int getTypeId() {
		return sTypeId;
	}
	@Override
	public FvResourceSource clone() {
		FvResourceSource obj = new FvResourceSource();
		copyMemberValuesTo(obj);
		obj.mResourceId = this.mResourceId;
		obj.mWidth = this.mWidth;
		obj.mHeight = this.mHeight;
		return obj;
	}
	public int getResourceId() {
		return mResourceId;
	}

	/**
	 * Same estimate as the MediaStore source: the longer side over 4096, rounded down to a power
	 * of two up to 256, divides the pixel count twice. A 2048x1024 resource has ratio 1 and needs
	 * 2048*1024*4 = 8,388,608 bytes.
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
