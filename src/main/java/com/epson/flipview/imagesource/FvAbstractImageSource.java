/*
 * Base type for the FlipView image sources: each subclass supplies width, height, a type id,
 * ordering, equality and a clone, and this class holds the state they share. The shared state is
 * the maximum and minimum resolution, the tolerable resolution rank and the transparency flag.
 * Each subclass takes a distinct type id from reserveTypeId when the class is initialised, and its
 * compareTo uses that id to order sources of different kinds. Subclass clone methods call
 * copyMemberValuesTo first, so the shared state travels with the copy.
 */
package com.epson.flipview.imagesource;

import com.epson.flipview.FvGLUtils;

/**
 * FlipView が画像を取得する際の参照元を管理する抽象クラス。
 */
public abstract class FvAbstractImageSource implements Comparable<FvAbstractImageSource>, Cloneable {

	/**
	 * Upper bound meant for the tolerable resolution rank; setTolerableResolutionRank stores
	 * whatever value it is given.
	 */
	public static final int MAX_TOLERABLE_RESOLUTION_RANK = 4;

	/**
	 * ImageSourceが持つ画像の最大解像度
	 */
	protected int mMaxResolution = -1;
	/**
	 * -1 means no minimum is known; only constructors that get a small-image name or path set it.
	 */
	protected int mMinResolution = -1;
	private int mTolerableResolutionRank = 0;
	protected boolean mTransparent = false;

	/**
	 * 許容できる解像度のランク
	 */
	public final void setTolerableResolutionRank(final int tolerableResolutionRank) {
		mTolerableResolutionRank = tolerableResolutionRank;
	}
	public final int getTolerableResolutionRank() {
		return mTolerableResolutionRank;
	}

	/**
	 * 画像の最大解像度
	 */
	public int getMaxResolution() {
		// The stored value already went through nextPowerOf2 in the setters, and it goes through
		// again on read; FvDocumentSource overrides this and returns its value unchanged.
		return FvGLUtils.nextPowerOf2(mMaxResolution);
	}
	/**
	 * 例外的に mMaxResolution に値を設定するメソッド
	 */
	public final void forceSetMaxResolution(final int maxResolution) {
		mMaxResolution = FvGLUtils.nextPowerOf2(maxResolution);
	}
	public final int getMinResolution() {
		return FvGLUtils.nextPowerOf2(mMinResolution);
	}
	public final void setMinResolution(final int minResolution) {
		mMinResolution = FvGLUtils.nextPowerOf2(minResolution);
	}

	public final float getAspectRatio() {
		final int w = getWidth();
		final int h = getHeight();
		// Height divided by width, e.g. 1000x500 gives 0.5; returns 0 when either side is zero or
		// negative, as when the bounds could not be read.
		return (w > 0 && h > 0) ? (float)h / w : 0f;
	}

	/**
	 * デコードに必要なメモリ使用量[バイト]を返す.
	 * 標準では width * height * 4 を返す。
	 */
	public int getRequiringMemoryForDecode(int inSampleSize) {
		// Assumes 4 bytes per pixel at full size and ignores inSampleSize, e.g. 1000x500 gives
		// 2,000,000.
		return getWidth() * getHeight() * 4;
	}

	// private

	private static int sTypeId = 0;
	/**
	 * The counter is shared by all subclasses, so the first class initialised gets 1, the next 2,
	 * and so on; ids therefore follow class load order.
	 */
	protected static final synchronized int reserveTypeId() { return ++sTypeId; }
	protected abstract int getTypeId(); 

	// protected

	/**
	 * このクラスのメンバ変数を別インスタンスにコピーする。
	 */
	protected final FvAbstractImageSource copyMemberValuesTo(FvAbstractImageSource dest) {
		// Copies only the base fields; each subclass clone copies its own fields after this call.
		dest.mMaxResolution = this.mMaxResolution;
		dest.mMinResolution = this.mMinResolution;
		dest.mTolerableResolutionRank = this.mTolerableResolutionRank;
		dest.mTransparent = this.mTransparent;
		return dest;
	}

	/** 画像の幅を返す。 */
	public abstract int getWidth();
	/** 画像の高さを返す。 */
	public abstract int getHeight();

	// overrides

	@Override
	public abstract int compareTo(FvAbstractImageSource o);
	@Override
	public abstract int hashCode();
	@Override
	public abstract boolean equals(Object o);

	@Override
	public abstract FvAbstractImageSource clone();

	/**
	 * 画像の背景を透明にするかの設定(デフォルト:false)
	 * @param enabled true:可能ならば透明にする, false:しない
	 */
	public void enableTransparent(boolean enabled){
		mTransparent = enabled;
	}

	/**
	 * 背景の透明化が有効かどうか
 	 * @return true:透明化, false:不透明
	 */
	public boolean transparencyEnabled(){
		return mTransparent;
	}

}
