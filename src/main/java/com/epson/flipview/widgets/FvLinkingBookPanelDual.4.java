package com.epson.flipview.widgets;

import android.util.Pair;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

import javax.microedition.khronos.opengles.GL10;

public class FvLinkingBookPanelDual extends FvWidget 
		implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {
	private OnLeftPageTapListener mOnLeftPageTapListener = null;
	private OnRightPageLongPressListener mOnRightPageLongPressListener = null;
	private OnLeftPageLongPressListener mOnLeftPageLongPressListener = null;
	private OnRightPageLongTapListener mOnRightPageLongTapListener = null;
	private OnLeftPageLongTapListener mOnLeftPageLongTapListener = null;
	private FvBook mBook = null;
	
	/**
	 * -1 means there is no page on that side.
	 */
	private int mCurrentIndexLeft = -1;
	private int mCurrentIndexRight = -1;
	
	private FvPage mCurrentPageLeft = null;
	private FvPage mCurrentPageRight = null;
	
	private boolean mHighlightLeft = true;
	private boolean mHighlightRight = true;
	
	private boolean mDrawsBlankWhenPageNotReady = false;
	
	private float mPaddingLeftFc = 0.0f;
	private float mPaddingTopFc = 0.0f;
	private float mPaddingRightFc = 0.0f;
	private float mPaddingBottomFc = 0.0f;
	
	/**
	 * Padding as given to setPadding, in mPaddingUnit. The Fc fields hold the converted values.
	 */
	private float mPaddingLeftRaw = 0.0f;
	private float mPaddingTopRaw = 0.0f;
	private float mPaddingRightRaw = 0.0f;
	private float mPaddingBottomRaw = 0.0f;
	
	private Unit mPaddingUnit = Unit.UNIT_FC;

	private float mCanvasWidth = 0.0f;
	private float mCanvasHeight = 0.0f;
	private float mCanvasAspectRatio = 0.0f;
	
	private FvHandWriteCanvas mHandwriteCanvasLeft = null;
	private FvHandWriteCanvas mHandwriteCanvasRight = null;
	
	private GrowingAnimation mGrowingAnimation = new GrowingAnimation();

	/**
	 * Listener for tap on left side page.
	 */
	public interface OnLeftPageTapListener {
		
		public void onLeftPageTap(FvLinkingBookPanelDual panel, int index, FvPage page, FvMotionEvent me);
	}
	
	/**
	 * Listener for long press on right side page.
	 */
	public interface OnRightPageLongPressListener {
		
		public void onRightPageLongPress(FvLinkingBookPanelDual panel, int index, FvPage page, FvMotionEvent me);
	}
	
	/**
	 * Listener for long press on left side page.
	 */
	public interface OnLeftPageLongPressListener {

		public void onLeftPageLongPress(FvLinkingBookPanelDual panel, int index, FvPage page, FvMotionEvent me);
	}
	
	/**
	 * Listener for long tap on right side page.
	 */
	public interface OnRightPageLongTapListener {

		public void onRightPageLongTap(FvLinkingBookPanelDual panel, int index, FvPage page, FvMotionEvent me);
	}
	
	/**
	 * Listener for long tap on left side page
	 */
	public interface OnLeftPageLongTapListener {

		public void onLeftPageLongTap(FvLinkingBookPanelDual panel, int index, FvPage page, FvMotionEvent me);
	}
	
	/**
	 * Set listener to be called when left side page is tapped.
	 */
	public void setOnLeftPageTapListener(OnLeftPageTapListener listener) {
		mOnLeftPageTapListener = listener;
	}
	
	/**
	 * Set listener to be called when right side page is long pressed.
	 */
	public void setOnRightPageLongPressListener(OnRightPageLongPressListener listener) {
		mOnRightPageLongPressListener = listener;
	}
	
	/**
	 * Set listener to be called when left side page is long pressed.
	 */
	public void setOnLeftPageLongPressListener(OnLeftPageLongPressListener listener) {
		mOnLeftPageLongPressListener = listener;
	}
	
	/**
	 * Set listener to be called when right side page is long tapped.
	 */
	public void setOnRightPageLongTapListener(OnRightPageLongTapListener listener) {
		mOnRightPageLongTapListener = listener;
	}
	
	/**
	 * Set listener to be called when left side page is long tapped.
	 */
	public void setOnLeftPageLongTapListener(OnLeftPageLongTapListener listener) {
		mOnLeftPageLongTapListener = listener;
	}


	/**
	 * Returns left page index in the book. If there's no left page, -1 is returned.
	 */
	public int getCurrentLeftPageIndex() {
		return mCurrentIndexLeft;
	}
	
	/**
	 * Returns right page index in the book. If there's no right page, -1 is returned.
	 */
	public int getCurrentRightPageIndex() {
		return mCurrentIndexRight;
	}
	
	/**
	 * Returns currently rendering left page.
	 */
	public FvPage getCurrentLeftPage() {
		return mCurrentPageLeft;
	}
	
	/**
	 * Returns currently rendering right page.
	 */
	public FvPage getCurrentRightPage() {
		return mCurrentPageRight;
	}
	
	/**
	 * Returns previous page spread's left page index. If there's no more left page before, -1 will be returned.
	 */
	public int getPreviousLeftPageIndex() {
		if (mBook == null)
			return -1;
		
		// In LTR the left page has the lower index, so the previous spread starts two before it.
		// In RTL, with right 2 and left 3, the previous spread is right 0 and left 1. Results are
		// clamped to -1 only at the lower end.
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			return Math.max(mCurrentIndexLeft - 2, -1);
		} 
		else {
			return Math.max(mCurrentIndexRight - 1, -1);
		}
	}
	
	/**
	 * Returns previous page spread's right page index. If there's no more right page before, -1 will be returned.
	 */
	public int getPreviousRightPageIndex() {
		if (mBook == null)
			return -1;
		
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			return Math.max(mCurrentIndexLeft - 1, -1);
		}
		else {
			return Math.max(mCurrentIndexRight - 2, -1);
		}
	}
	
	/**
	 * Returns previous page spread's left FvPage.
	 */
	public FvPage getPreviousLeftPage() {
		// Requires mBook to be set.
		return mBook.getPage(getPreviousLeftPageIndex());
	}
	
	/**
	 * Returns previous page spread's right FvPage.
	 */
	public FvPage getPreviousRightPage() {
		return mBook.getPage(getPreviousRightPageIndex());
	}
	
	/**
	 * Returns next page spread's left page index. If there's no more left page after, -1 will be returned. 
	 */
	public int getNextLeftPageIndex() {
		if (mBook == null)
			return -1;
		
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			// In LTR the next spread starts right after the current right page. With left 2, right
			// 3 and 5 pages, the next left is 4 and the next right is -1.
			if (mCurrentIndexRight >= 0 && (mCurrentIndexRight + 1) < mBook.getPageCount()) {
				return mCurrentIndexRight + 1;
			}
			else {
				return -1;
			}
		}
		else {
			// In RTL the current left page has the higher index, so the next spread is left + 2
			// (left) and left + 1 (right).
			if (mCurrentIndexLeft >= 0 && (mCurrentIndexLeft + 2) < mBook.getPageCount()) {
				return mCurrentIndexLeft + 2;
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * Returns next page spread's right page index. If there's no more right page after, -1 will be returned. 
	 */
	public int getNextRightPageIndex() {
		if (mBook == null)
			return -1;
		
		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			if (mCurrentIndexRight >= 0 && (mCurrentIndexRight + 2) < mBook.getPageCount()) {
				return mCurrentIndexRight + 2;
			}
			else {
				return -1;
			}
		}
		else {
			if (mCurrentIndexLeft >= 0 && (mCurrentIndexLeft + 1) < mBook.getPageCount()) {
				return mCurrentIndexLeft + 1;
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * Returns next page spread's left FvPage.
	 */
	public FvPage getNextLeftPage() {
		return mBook.getPage(getNextLeftPageIndex());
	}
	
	/**
	 * Returns next page spread's right FvPage.
	 */
	public FvPage getNextRightPage() {
		return mBook.getPage(getNextRightPageIndex());
	}
	
	/**
	 * Set highlighting regions of this book.
	 */
	public void setHighlight(boolean left, boolean right) {
		mHighlightLeft = left;
		mHighlightRight = right;
		requestRender();
	}
	
	/**
	 * Get highlighting regions of this book.
	 */
	public Pair<Boolean, Boolean> getHighlight() {
		// Returns a new Pair holding the current flags.
		return new Pair<Boolean, Boolean>(mHighlightLeft, mHighlightRight);
	}
	
	/**
	 * Starts the growing animation for the given pages, hides the handwrite canvases
	 * and moves the book's page spread and gaze position accordingly.
	 */
	private void growPanel(int spreadIndexLeft, int spreadIndexRight, long durationMsec) {
		if (mBook == null) 
			return;
		
		mGrowingAnimation.setDuration(durationMsec);
		mGrowingAnimation.growingPageIndexLeft = spreadIndexLeft;
		mGrowingAnimation.growingPageLeft = mBook.getPage(spreadIndexLeft);
		mGrowingAnimation.growingPageIndexRight = spreadIndexRight;
		if (mGrowingAnimation.growingPageIndexRight >= mBook.getPageCount())
			mGrowingAnimation.growingPageIndexRight = -1;
		mGrowingAnimation.growingPageRight = mBook.getPage(spreadIndexRight);
		mGrowingAnimation.start(this);
		
		// Canvases fade out over the same duration as the growing animation.
		if (mHandwriteCanvasRight != null) {
			mHandwriteCanvasRight.hide(TransitionAnimationType.FADE_OUT, durationMsec);
		}
		if (mHandwriteCanvasLeft != null) {
			mHandwriteCanvasLeft.hide(TransitionAnimationType.FADE_OUT, durationMsec);
		}

		if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
			if (spreadIndexLeft >= 0 && spreadIndexRight == -1) {
				mBook.setPageSpreadIndex(spreadIndexLeft);
				// Gaze position is the page index as a fraction of the page count. For example,
				// index 3 of 10 pages gives 0.3.
				mBook.setGazePositionX((float)spreadIndexLeft / mBook.getPageCount(), true);
			}
			else if (spreadIndexLeft == -1 && spreadIndexRight >= 0) {
				// A spread holding only the right page in LTR, or only the left page in RTL,
				// resets the spread index to -1 and the gaze to 0.
				mBook.setPageSpreadIndex(-1);
				mBook.setGazePositionX(0.0f, true);
			}
			else {
				mBook.setPageSpreadIndex(spreadIndexLeft);
				mBook.setGazePositionX((float)spreadIndexRight / mBook.getPageCount(), true);
			}
		}
		else {
			if (spreadIndexRight >= 0 && spreadIndexLeft == -1) {
				mBook.setPageSpreadIndex(spreadIndexRight);
				mBook.setGazePositionX((float)spreadIndexRight / mBook.getPageCount(), true);
			}
			else if (spreadIndexRight == -1 && spreadIndexLeft >= 0) {
				mBook.setPageSpreadIndex(-1);
				mBook.setGazePositionX(0.0f, true);
			}
			else {
				mBook.setPageSpreadIndex(spreadIndexRight);
				mBook.setGazePositionX((float)spreadIndexRight / mBook.getPageCount(), true);
			}
		}
		
		requestRender();
	}
	
	private synchronized void updatePaddingFc() {
		if (mPaddingUnit == Unit.UNIT_FC) {
			mPaddingLeftFc   = mPaddingLeftRaw;
			mPaddingTopFc    = mPaddingTopRaw;
			mPaddingRightFc  = mPaddingRightRaw;
			mPaddingBottomFc = mPaddingBottomRaw;
		}
		else {
			// DP padding is converted by dividing by widthIn(Unit.UNIT_DP), so vertical sides
			// scale by width too. For example, 20 dp with a width of 400 dp gives 0.05.
			mPaddingLeftFc   = mPaddingLeftRaw   / widthIn(Unit.UNIT_DP);
			mPaddingTopFc    = mPaddingTopRaw    / widthIn(Unit.UNIT_DP);
			mPaddingRightFc  = mPaddingRightRaw  / widthIn(Unit.UNIT_DP);
			mPaddingBottomFc = mPaddingBottomRaw / widthIn(Unit.UNIT_DP);
		}
	}
	
	/**
	 * Must run after updatePaddingFc, because it reads the FC padding values.
	 */
	private synchronized void updateCanvasGeometry() {
		mCanvasWidth =  myWidthIn(Unit.UNIT_FC)  - mPaddingLeftFc - mPaddingRightFc;
		mCanvasHeight = myHeightIn(Unit.UNIT_FC) - mPaddingTopFc  - mPaddingBottomFc;
		// Height over width, the same convention calcPageSize compares against page aspect ratios.
		mCanvasAspectRatio = mCanvasHeight / mCanvasWidth;
	}
	
	/**
	 * Set padding of this widget.
	 */
	public synchronized void setPadding(float left, float top, float right, float bottom, Unit unit) {
		mPaddingLeftRaw   = left;
		mPaddingTopRaw    = top;
		mPaddingRightRaw  = right;
		mPaddingBottomRaw = bottom;
		
		mPaddingUnit = unit;
		
		// Order matters: the FC padding is converted first, then the canvas size is derived from
		// it.
		updatePaddingFc();
		updateCanvasGeometry();
	}


	/**
	 * Rotates left page contents.
	 * @param degree A value of degrees to rotate the content.
	 */
	public void rotateCurrentLeftPanel(float degree) {
		// Acts on the current left index, which is -1 when there is no left page.
		mBook.rotateContent(mCurrentIndexLeft, degree);
	}
	
	/**
	 * Rotates right page contents.
	 * @param degree A value of degrees to rotate the content.
	 */
	public void rotateCurrentRightPanel(float degree) {
		mBook.rotateContent(mCurrentIndexRight, degree);
	}
	
	/**
	 * Rotates left page contents with animation.
	 * @param degree A value of degrees to rotate the content.
	 * @param durationMsec Duration of the animation in milliseconds.
	 */
	public void rotateCurrentLeftPanel(float degree, long durationMsec) {
		mBook.rotateContent(mCurrentIndexLeft, degree, durationMsec);
	}
	
	/**
	 * Rotates right page contents with animation.
	 * @param degree A value of degrees to rotate the content.
	 * @param durationMsec Duration of the animation in milliseconds.
	 */
	public void rotateCurrentRightPanel(float degree, long durationMsec) {
		mBook.rotateContent(mCurrentIndexRight, degree, durationMsec);
	}
	
	public void removeCurrentLeftPanel() {
		mBook.removePage(mCurrentIndexLeft);
	}
	
	public void removeCurrentRightPanel() {
		mBook.removePage(mCurrentIndexRight);
	}

	/**
	 * Returns (width, height) of the page quad in FC units for the current canvas geometry and
	 * content rotation.
	 */
	private Pair<Float, Float> calcPageSize(FvPage page_) {
		Float pageHw1, pageHw2;
		Float rotatedHw1, rotatedHw2;
		
		float factor;
		
		// calculate height/width size at the "fitting vertically" and "fitting horizontally" mode 
		// and interpolate by angle.
		float aspectRatio = page_.getAspectRatio();
		
		// Each page gets half the canvas width, so the half-canvas aspect ratio (height/width) is
		// compared with the page's. A page taller than the half slot is fitted to the canvas
		// height, otherwise to half the width.
		if (mCanvasAspectRatio * 2.0f >= aspectRatio) {
			pageHw1 = (mCanvasWidth / 2.0f) * page_.getAspectRatio();
			rotatedHw1 = (mCanvasWidth / 2.0f);
		}
		else {
			pageHw1 = mCanvasHeight;
			rotatedHw1 = mCanvasHeight / page_.getAspectRatio();
		}
		
		aspectRatio = 1.0f / page_.getAspectRatio();
		
		// Same fit, using the inverted aspect ratio for a page turned a quarter turn.
		if (mCanvasAspectRatio * 2.0f >= aspectRatio) {
			pageHw2 = (mCanvasWidth / 2.0f) / page_.getAspectRatio();
			rotatedHw2 = (mCanvasWidth / 2.0f);
		}
		else {
			pageHw2 = mCanvasHeight;
			rotatedHw2 = mCanvasHeight * page_.getAspectRatio();
		}
		
		// Interpolation weight from the content rotation: 1 at 0 or 180 degrees, 0 at 90 or 270,
		// linear in between. For example, 45 degrees gives |135 - 90| / 90 = 0.5.
		factor = Math.abs(Math.abs(page_.getContentRotation() - 180.0f) - 90.0f) / 90.f;
		
		// Result is the quad's own width and height before glRotatef in drawPage. At weight 0 the
		// unrotated quad takes the sizes fitted for the inverted aspect ratio, so it fills the
		// slot once turned a quarter.
		rotatedHw1 = rotatedHw1 * factor + pageHw2 * (1.f - factor);
		rotatedHw2 = pageHw1 * factor + rotatedHw2 * (1.f - factor);

		return new Pair<Float, Float>(rotatedHw1, rotatedHw2);
	}
	
	private void drawPage(GL10 gl, FvPage page) {
		if (page == null)
			return;
		
		Pair<Float, Float> pageSize = calcPageSize(page);
		float[] vertices = FvGLUtils.createRectangleVertices(pageSize.first, pageSize.second, 0.0f, 0.0f);
		Pair<Integer, float[]> texture = getSurfaceView().getTexturePool().getTexture(gl, page.getTextureSource(), pageSize.first, pageSize.second);
		
		// A zero texture name means the texture pool has no texture ready yet. The page is then
		// skipped unless blank drawing is enabled.
		if (mDrawsBlankWhenPageNotReady || texture.first != 0) {
			FvGLUtils.vertexPointer(gl, vertices);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.first);	
			FvGLUtils.texCoordPointer(gl, texture.second);
			
			// Push and pop keep the content rotation from leaking into later draws.
			gl.glPushMatrix();
			gl.glRotatef(page.getContentRotation(), 0.0f, 0.0f, -1.0f);
			// Three floats per vertex.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
			gl.glPopMatrix();
		}
	}
	
	/**
	 * Loads textures for the two pages before and the two pages after the current spread.
	 */
	private void reserveHighResolutionTextureAroundCurrentPage(GL10 gl) {
		FvTexturePool texturePool = getSurfaceView().getTexturePool();

		// Using min and max of both indices makes this independent of the layout direction, since
		// in RTL the right page has the lower index.
		int neighboringIndexLeft  = Math.min(mCurrentIndexLeft, mCurrentIndexRight) - 1;
		int neighboringIndexLeft2 = Math.min(mCurrentIndexLeft, mCurrentIndexRight) - 2;
		int neighboringIndexRight  = Math.max(mCurrentIndexLeft, mCurrentIndexRight) + 1;
		int neighboringIndexRight2 = Math.max(mCurrentIndexLeft, mCurrentIndexRight) + 2;
		
		FvPage neighboringPageLeft = null, neighboringPageLeft2 = null;
		FvPage neighboringPageRight = null, neighboringPageRight2 = null;

		int pageCount = mBook.getPageCount();
		if (neighboringIndexLeft >= 0 && neighboringIndexLeft < pageCount)
			neighboringPageLeft = mBook.getPage(neighboringIndexLeft);
		if (neighboringIndexLeft2 >= 0 && neighboringIndexLeft2 < pageCount)
			neighboringPageLeft2 = mBook.getPage(neighboringIndexLeft2);
		if (neighboringIndexRight >= 0 && neighboringIndexRight < pageCount)
			neighboringPageRight = mBook.getPage(neighboringIndexRight);
		if (neighboringIndexRight2 >= 0 && neighboringIndexRight2 < pageCount)
			neighboringPageRight2 = mBook.getPage(neighboringIndexRight2);
		
		// The returned texture is ignored; the call only makes the pool load it, sized by
		// calcPageSize so it matches what drawPage will request.
		if (neighboringPageLeft != null) {
			Pair<Float, Float> pageSize = calcPageSize(neighboringPageLeft);
			texturePool.getTexture(gl, neighboringPageLeft.getTextureSource(), pageSize.first, pageSize.second);
		}
		if (neighboringPageLeft2 != null) {
			Pair<Float, Float> pageSize = calcPageSize(neighboringPageLeft2);
			texturePool.getTexture(gl, neighboringPageLeft2.getTextureSource(), pageSize.first, pageSize.second);
		}
		if (neighboringPageRight != null) {
			Pair<Float, Float> pageSize = calcPageSize(neighboringPageRight);
			texturePool.getTexture(gl, neighboringPageRight.getTextureSource(), pageSize.first, pageSize.second);
		}
		if (neighboringPageRight2 != null) {
			Pair<Float, Float> pageSize = calcPageSize(neighboringPageRight2);
			texturePool.getTexture(gl, neighboringPageRight2.getTextureSource(), pageSize.first, pageSize.second);
		}
	}
}
