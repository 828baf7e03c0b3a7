/*
 * Image source for a file inside the app assets, named by a file name and optionally by a smaller
 * version of the same image. The constructors open the assets with inJustDecodeBounds, so they
 * read only the image size and never build a bitmap. The longer side of the main image sets the
 * maximum resolution and the small image sets the minimum. Ordering, equality and hash use only
 * the file name, and sources of other kinds are ordered by type id.
 */
package com.epson.flipview.imagesource;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.epson.flipview.FvGLUtils;

import java.io.InputStream;

/**
 * アセット内の画像ファイルを参照元とする画像ソース。
 */
public class FvAssetsSource extends FvAbstractImageSource {
	// static
	static final int sTypeId = reserveTypeId();

	private String mFileName = "";
	private String mSmallImageFileName = "";
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Used only by clone, which fills every field itself.
	 */
	private FvAssetsSource(){}

	public FvAssetsSource(Resources res, Pair<String, String> pair) {
		super();
		mFileName = pair.first;
		mSmallImageFileName = pair.second;
		{
			// 元画像の画素数を得て画素数上限を設定する。
			AssetManager am = res.getAssets();
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			// Premultiplication and density scaling are off, so the reported size is the file's
			// own pixel size.
			opts.inPremultiplied = false;
			opts.inScaled = false;

			//bitmap を生成せずに画像サイズだけを得る。
			opts.inJustDecodeBounds = true;
			// Any failure to open or read is swallowed, and whatever outWidth and outHeight then
			// hold in opts is used as the size.
			try { 
				try (InputStream is = am.open(pair.first)) { BitmapFactory.decodeStream(is, null, opts); }
			} catch (final Exception e) {}
			mMaxResolution = FvGLUtils.nextPowerOf2(Math.max(opts.outWidth, opts.outHeight));
			// Read before the second decode reuses opts, so width and height are those of the main
			// image.
			mWidth = opts.outWidth;
			mHeight = opts.outHeight;

			//縮小画像を得て最小画素数を設定する。
			try { 
				// The same opts object is reused, so if the small asset cannot be opened, the
				// values left from the main image set the minimum resolution.
				try (InputStream is = am.open(pair.second)) { BitmapFactory.decodeStream(is, null, opts); }
			} catch (final Exception e) {}
			setMinResolution(Math.max(opts.outWidth, opts.outHeight));
		}
	}

	public FvAssetsSource(Resources res, String fileName) {
		super();
		this.mFileName = fileName;
		{
			// 元画像の画素数を得て画素数上限を設定する。
			AssetManager am = res.getAssets();
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPremultiplied = false;
			opts.inScaled = false;

			//bitmap を生成せずに画像サイズだけを得る。
			opts.inJustDecodeBounds = true;
			try { 
				try (InputStream is = am.open(mFileName)) { BitmapFactory.decodeStream(is, null, opts); }
			} catch (final Exception e) {}
			mMaxResolution = FvGLUtils.nextPowerOf2(Math.max(opts.outWidth, opts.outHeight));
			mWidth = opts.outWidth;
			mHeight = opts.outHeight;
		}
	}

	// overrides

	@Override
	public int compareTo(FvAbstractImageSource o) {
		if (sTypeId == o.getTypeId()) {
			FvAssetsSource t = (FvAssetsSource)o;
			// Same kind: lexical order of the asset file names.
			return mFileName.compareTo(t.mFileName);
		} else {
			// Different kinds: ordered by the difference of the type ids.
			return sTypeId - o.getTypeId();
		}
	}

	@Override
	public int hashCode(){
		// Matches equals, which is true only when the file names compare equal.
		return mFileName.hashCode();
	}
	@Override
	public boolean equals(Object obj){
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof FvAssetsSource)) return false;
		FvAssetsSource other = (FvAssetsSource) obj;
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
		return "FILE_NAME("+mFileName+")";
	}

	@Override
	protected int getTypeId(){ return sTypeId; }

	@Override
	public FvAssetsSource clone() {
		FvAssetsSource copy = new FvAssetsSource();
		this.copyMemberValuesTo(copy);
		// Strings are immutable, so sharing the references between the copies is harmless.
		copy.mFileName = mFileName;
		copy.mSmallImageFileName = mSmallImageFileName;
		copy.mWidth = mWidth;
		copy.mHeight = mHeight;
		return copy;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getSmallImageFileName() {
		return mSmallImageFileName;
	}

	/**
	 * Ignores inSampleSize and computes the estimate from the stored size alone.
	 */
	@Override
	public int getRequiringMemoryForDecode(int inSampleSize) {
		// 長辺が 4096 ピクセルの何倍かから、ダウンスケール率(2のべき乗、最大256)を決める
		final int scale = Math.max(mWidth, mHeight) / 4096;
		// Takes the largest power of two not above the long side divided by 4096 (integer
		// division), capped at 256. For example, 10000x6000 gives 2, so the result is
		// 10000*6000/2/2*4 = 60,000,000.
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
