/*
 * Image source that wraps an FvImageBuilder and delegates width, height, ordering and hash to it.
 * The maximum resolution comes from the builder's getResolution when the source is built. Sources
 * of other kinds are ordered by type id.
 */
package com.epson.flipview.imagesource;

import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvImageBuilder;

/**
 * FvImageBuilder を参照元とする画像ソース。
 */
public class FvImageBuilderSource extends FvAbstractImageSource {
	// static
	static final int sTypeId = reserveTypeId();

	private FvImageBuilder mImageBuilder = null;

	public FvImageBuilderSource(final FvImageBuilder alternativeImageBuilder) {
		mImageBuilder = alternativeImageBuilder;
		mMaxResolution = FvGLUtils.nextPowerOf2(alternativeImageBuilder.getResolution());
	}

	// overrides

	@Override
	public int compareTo(FvAbstractImageSource o) {
		// Checks the class with instanceof rather than the type id, then defers to the builder's
		// own ordering.
		if (o instanceof FvImageBuilderSource) {
			FvImageBuilderSource src = (FvImageBuilderSource)o;
			return mImageBuilder.compareTo(src.mImageBuilder);
		} else {
			return sTypeId - o.getTypeId();
		}
	}

	@Override
	public int hashCode(){
		// Follows the builder's hash, matching equals, which compares builders.
		return mImageBuilder.hashCode();
	}
	@Override
	public boolean equals(Object obj){
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof FvImageBuilderSource)) return false;
		FvImageBuilderSource other = (FvImageBuilderSource) obj;
		return (compareTo(other) == 0);
	}

	@Override
	public int getWidth(){ return mImageBuilder.getWidth(); }
	@Override
	public int getHeight(){ return mImageBuilder.getHeight(); }

	@Override
	public String toString(){
		return "IMAGE_BUILDER("+mImageBuilder+")";
	}

	@Override
	protected int getTypeId(){ return sTypeId; }

	@Override
	public FvAbstractImageSource clone() {
		// Builds a new source over the same builder without calling copyMemberValuesTo. The
		// maximum resolution is read again from the builder, and the other base settings return to
		// their defaults.
		return new FvImageBuilderSource(mImageBuilder);
	}

	public FvImageBuilder getImageBuilder() {
		return mImageBuilder;
	}
}
