/*
 * Image source for an image file on storage, given by full path and optionally by a path to a
 * smaller image. The constructors read only the image bounds with BitmapFactory.decodeFile and
 * take the maximum resolution from the longer side. With a small image, the minimum resolution
 * comes from that image as well. Ordering, equality and hash use only the file path, and sources
 * of other kinds are ordered by type id.
 */
package com.epson.flipview.imagesource;

import android.graphics.BitmapFactory;
import android.util.Pair;

import com.epson.flipview.FvGLUtils;

public class FvFileSource extends FvAbstractImageSource {
	// static
	static final int sTypeId = reserveTypeId();

	private String mFilePath = "";
	private String mSmallImageFilePath = "";
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Used only by clone.
	 */
	private FvFileSource(){}

	public FvFileSource(Pair<String, String> pair) {
		super();
		mFilePath = pair.first;
		mSmallImageFilePath = pair.second;
		{
			// 元画像の画素数を得て画素数上限を設定する。
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPremultiplied = false;
			opts.inScaled = false;

			//bitmap を生成せずに画像サイズだけを得る。
			opts.inJustDecodeBounds = true;
			// Fills opts.outWidth and opts.outHeight only; no bitmap is kept.
			BitmapFactory.decodeFile(pair.first, opts);
			mMaxResolution = FvGLUtils.nextPowerOf2(Math.max(opts.outWidth, opts.outHeight));

			//縮小画像を得て最小画素数を設定する。
			BitmapFactory.decodeFile(pair.second, opts);
			// The same opts object is reused, so these are the small image's bounds.
			setMinResolution(Math.max(opts.outWidth, opts.outHeight));
			// Read after the second decode, so with a pair the stored width and height are those
			// of the small image.
			mWidth = opts.outWidth;
			mHeight = opts.outHeight;
		}
	}

	public FvFileSource(final String fullPath) {
		super();
		mFilePath = fullPath;
		{
			// 元画像の画素数を得て画素数上限を設定する。
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPremultiplied = false;
			opts.inScaled = false;

			//bitmap を生成せずに画像サイズだけを得る。
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mFilePath, opts);
			mMaxResolution = FvGLUtils.nextPowerOf2(Math.max(opts.outWidth, opts.outHeight));
			mWidth = opts.outWidth;
			mHeight = opts.outHeight;
		}
	}

	// overrides

	@Override
	public int compareTo(FvAbstractImageSource o) {
		// Same kind: lexical order of the paths; otherwise ordered by the difference of the type
		// ids.
		if (sTypeId == o.getTypeId()) {
			FvFileSource t = (FvFileSource)o;
			return mFilePath.compareTo(t.mFilePath);
		} else {
			return sTypeId - o.getTypeId();
		}
	}

	@Override
	public int hashCode(){
		// Matches equals, which compares paths through compareTo.
		return mFilePath.hashCode();
	}
	@Override
	public boolean equals(Object obj){
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof FvFileSource)) return false;
		FvFileSource other = (FvFileSource) obj;
		return (compareTo(other) == 0);
	}

	/** {@inheritDoc} */
	@Override
	public int getWidth(){ return mWidth; }
	/** {@inheritDoc} */
	@Override
	public int getHeight(){ return mHeight; }

	@Override
	public String toString(){
		return "FILE_PATH("+mFilePath+")";
	}

	@Override
	protected int getTypeId(){ return sTypeId; }

	@Override
	public FvAbstractImageSource clone() {
		FvFileSource copy = new FvFileSource();
		// Copies the base fields first, then this class's fields.
		this.copyMemberValuesTo(copy);
		copy.mFilePath = mFilePath;
		copy.mSmallImageFilePath = mSmallImageFilePath;
		copy.mWidth = mWidth;
		copy.mHeight = mHeight;
		return copy;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getSmallImageFilePath() {
		return mSmallImageFilePath;
	}

	/**
	 * Ignores inSampleSize; the divisor is the largest power of two not above the long side
	 * divided by 4096, capped at 256. For example, 20000x15000 gives 4, so the result is
	 * 20000*15000/4/4*4 = 75,000,000.
	 */
	@Override
	public int getRequiringMemoryForDecode(int inSampleSize) {
		// 長辺が 4096 ピクセルの何倍かから、ダウンスケール率(2のべき乗、最大256)を決める
		final int scale = Math.max(mWidth, mHeight) / 4096;
		int inSampleDownScale;
		if (scale < 2) inSampleDownScale = 1;
		else if (scale < 4) inSampleDownScale = 2;
		else if (scale < 8) inSampleDownScale = 4;
		else if (scale < 16) inSampleDownScale = 8;
		else if (scale < 32) inSampleDownScale = 16;
		else if (scale < 64) inSampleDownScale = 32;
		else if (scale < 128) inSampleDownScale = 64;
		else if (scale < 256) inSampleDownScale = 128;
		else inSampleDownScale = 256;

		// ダウンスケール後の画素数から必要なメモリ量を返す
		return mWidth * mHeight / inSampleDownScale / inSampleDownScale * 4;
	}
}
