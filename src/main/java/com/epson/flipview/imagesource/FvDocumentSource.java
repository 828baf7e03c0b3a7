/*
 * Image source for one page of a document, backed by a PDF file. The constructor asks
 * FvDocumentFormat for the PDF path, the page index within that file, the extra-page flag and its
 * uuid. It fixes the long side at 4096 using the page's size in millimetres. Drawing is done by
 * the PdfRenderer callback given to the constructor, and thumbnail mode drops the reported maximum
 * resolution to 128. Ordering and equality compare many of these fields in a fixed sequence, while
 * the hash uses a subset of them that equal sources always share.
 */
package com.epson.flipview.imagesource;

import android.graphics.Bitmap;
import android.util.Pair;

import com.epson.flipview.FvDocumentFormat;

/**
 * 文書(PDF)のページを参照元とする画像ソース。
 */
public class FvDocumentSource extends FvAbstractImageSource {

	// static

	static final int sTypeId = reserveTypeId();

	// private

	private FvDocumentFormat mDocumentFormat;
	/**
	 * Page index within the whole document, as opposed to mPageIndexInPdfFile, which indexes
	 * inside mPdfPath.
	 */
	private int mPageIndex = 0;
	private boolean mOverlayHandwrite = false;
	private String mPdfPath = "";
	private int mPageIndexInPdfFile = 0;
	private boolean mIsExtraPage = false;
	private int mExtraPageUuid = -1;
	private PdfRenderer mPdfRenderer;

	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Used only by clone.
	 */
	private FvDocumentSource() { super(); }

	public FvDocumentSource(final FvDocumentFormat documentFormat, final int pageIndex, final boolean overlayHandwriteFlag, final PdfRenderer pdfRenderer) {
		super();
		mDocumentFormat = documentFormat;
		mPageIndex = pageIndex;
		mOverlayHandwrite = overlayHandwriteFlag;
		// Maps the document page to the PDF file that holds it and the page position inside that
		// file.
		final Pair<String, Integer> pdfPathAndIndex = documentFormat.getPdfPathAndIndex(pageIndex);
		mPdfPath = pdfPathAndIndex.first;
		mPageIndexInPdfFile = pdfPathAndIndex.second;
		mIsExtraPage = documentFormat.getExtraPageAttribute(pageIndex);
		mExtraPageUuid = documentFormat.getExtraPageUuid(pageIndex);
		mPdfRenderer = pdfRenderer;

		// 透過設定
		mTransparent = false;

		// 最大画素数を 4096 とし、ページの縦横比から長いほうをその値にして幅と高さを決める。
		mMaxResolution = 4096;
		// Either the width or the height becomes 4096, and the other side follows the millimetre
		// ratio. For example, A4 at 210x297 mm is portrait, so the width is (int)(4096*210/297) =
		// 2896. Equal sides take the else branch and give 4096x4096.
		final Pair<Float, Float> size = documentFormat.getPageSizeInMm(pageIndex);
		if (size.first > size.second) {
			mWidth = mMaxResolution;
			mHeight = (int)(mMaxResolution * size.second / size.first);
		} else {
			mWidth = (int)(mMaxResolution * size.first / size.second);
			mHeight = mMaxResolution;
		}
	}

	@Override
	public int getMaxResolution() {
		// Thumbnail mode is read from the document on every call, so the same source reports 128
		// or 4096 depending on the document's current mode.
		if (mDocumentFormat.isInThumbnailMode()) {
			return 128;
		} else {
			return mMaxResolution;
		}
	}

	public int getRotation() {
		return getDocumentFormat().getRotation(mPageIndex);
	}

	// overrides

	@Override
	public int compareTo(final FvAbstractImageSource source) {
		// The order is: document id; thumbnail mode before normal; page index; handwriting overlay
		// before none; PDF path; page within the file; normal before extra pages; then extra-page
		// uuid.
		final int typeId;
		if (sTypeId != source.getTypeId()) {
			typeId = source.getTypeId();
		} else {
			final FvDocumentSource src = (FvDocumentSource)source;

			final FvDocumentFormat myDoc = mDocumentFormat;
			final FvDocumentFormat srcDoc = src.mDocumentFormat;
			if (myDoc.getDocumentId() < srcDoc.getDocumentId()) return -1;
			if (myDoc.getDocumentId() > srcDoc.getDocumentId()) return 1;

			if (myDoc.isInThumbnailMode() && !srcDoc.isInThumbnailMode()) return -1;
			if (!myDoc.isInThumbnailMode() && srcDoc.isInThumbnailMode()) return 1;

			if (mPageIndex < src.mPageIndex) return -1;
			if (mPageIndex > src.mPageIndex) return 1;

			if ( mOverlayHandwrite && !src.mOverlayHandwrite) return -1;
			if (!mOverlayHandwrite &&  src.mOverlayHandwrite) return 1;

			{
				final int comp = mPdfPath.compareTo(src.mPdfPath);
				if (comp != 0) return comp;
			}

			// Plain difference, so only the sign is meaningful.
			if (mPageIndexInPdfFile != src.mPageIndexInPdfFile) return (mPageIndexInPdfFile - src.mPageIndexInPdfFile);

			if ( mIsExtraPage && !src.mIsExtraPage) return 1;
			if (!mIsExtraPage &&  src.mIsExtraPage) return -1;

			return mExtraPageUuid - src.mExtraPageUuid;
		}
		// Reached only when the kinds differ, and orders by type id as the other sources do.
		return sTypeId - typeId;
	}
	@Override
	public int hashCode(){
		// Sums Long.hashCode of the document id, the in-file page index and the negated uuid;
		// equal sources share all three, so equal sources share the hash. For example, id 5, page
		// 2 and uuid -1 give 5+2+1 = 8.
		return (new Long(mDocumentFormat.getDocumentId())).hashCode() +
		       (new Integer(mPageIndexInPdfFile)).hashCode() +
		       (new Integer(-mExtraPageUuid)).hashCode();
	}
	@Override
	public boolean equals(final Object obj){
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof FvDocumentSource)) return false;
		FvDocumentSource other = (FvDocumentSource) obj;
		return (compareTo(other) == 0);
	}

	@Override
	public int getWidth(){ return mWidth; }
	@Override
	public int getHeight(){ return mHeight; }

	@Override
	public String toString(){
		return mDocumentFormat.getTitle() + "["+mPageIndex+((mOverlayHandwrite)?"] with handwrite":"]");
	}

	@Override
	protected int getTypeId(){ return sTypeId; }

	@Override
	public FvDocumentSource clone() {
		// The document format and renderer are shared by reference, so both copies see later
		// changes to them.
		FvDocumentSource dest = new FvDocumentSource();
		this.copyMemberValuesTo(dest);
		dest.mDocumentFormat = mDocumentFormat;
		dest.mPageIndex = mPageIndex;
		dest.mOverlayHandwrite = mOverlayHandwrite;
		dest.mPdfPath = mPdfPath;
		dest.mPageIndexInPdfFile = mPageIndexInPdfFile;
		dest.mIsExtraPage = mIsExtraPage;
		dest.mExtraPageUuid = mExtraPageUuid;
		dest.mPdfRenderer = mPdfRenderer;
		dest.mWidth = mWidth;
		dest.mHeight = mHeight;
		return dest;
	}

	public FvDocumentFormat getDocumentFormat() {
		return mDocumentFormat;
	}
	public int getPageIndex() {
		return mPageIndex;
	}

	public boolean isOverlayingHandwrite() {
		return mOverlayHandwrite;
	}

	public PdfRenderer getPdfRenderer() {
		return mPdfRenderer;
	}

	@Override
	public int getRequiringMemoryForDecode(int inSampleSize) {
		// Evaluated left to right with integer division, treating inSampleSize as the long-side
		// pixel count. For example, 512 on a 2896x4096 page gives 262144*2896/4096*4 = 741,376,
		// and handwriting doubles this to 1,482,752.
		return inSampleSize * inSampleSize * Math.min(mWidth, mHeight) / Math.max(mWidth, mHeight) * 4 * ((mOverlayHandwrite) ? 2: 1);
	}

	// inner class & interface

	public interface PdfRenderer {
		/**
		 * @param pdfPath PDF のフルパス
		 * @param pageNumber 0から始まるページ
		 * @param dstWidth 描画範囲の幅
		 * @param dstHeight 描画範囲の高さ
		 */
		public Bitmap render(String pdfPath, int pageNumber,
		                              int dstWidth, int dstHeight);
		public Bitmap render(String pdfPath, int pageNumber,
		                              float scaleX, float scaleY,
		                              float transX, float transY,
		                              int documentPaddingColor);
	}
}
