package com.epson.flipview.widgets;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

/**
 * @class FvLinkingBookPanelDual
 * @brief スライドで隣の見開きページが連続して表示されるタイプのブックパネル
 * 
 */
public class FvLinkingBookPanelDual extends FvWidget implements FvBook.OnPageTapListener, FvBook.OnPageListChangedListener, FvBook.OnPageSwapFixedListener {

	private FvBook mBook = null;
	private int mCurrentIndexLeft = -1;
	private int mCurrentIndexRight = -1;
	private int mPreviousIndexLeft = -1;
	private int mPreviousIndexRight = -1;
	private FvPage mCurrentPageLeft = null;
	private FvPage mCurrentPageRight = null;
	private boolean mSwipeToAdjacentWhenZoomInEnabled = false;
	private boolean mBounceAtStartEndEnabled = false;
	private float mCanvasWidth = 0.0f;
	private float mCanvasAspectRatio = 0.0f;
	private float mZoomScale = 1.0f;				/**< 拡大率 */
	private boolean mIsOnZoomMode = false;			/**< 拡大率が1.0からかわっているか **/
	private boolean mIsOnScaling = false;
	private float mOffsetX = 0f;
	private float mOffsetY = 0f;
	private boolean mIsOnSwipingPage = false;
	private float mZoomSwipeAdjacentPageAlpha = 0.0f;
	private float mZoomSwipeAdjacentPageAlphaPeek = 0.0f;
	private enum ZoomSwipeDirection {
		LEFT,
		RIGHT,
	}
	ZoomSwipeDirection mZoomSwipeDirection = ZoomSwipeDirection.LEFT;
	private float mSwipeAmount = 0f;
	private SwipeAnimation mSwipeAnimation = new SwipeAnimation();
	private SwipeAnimation mZoomSwipeAnimation = new SwipeAnimation();
	private GrowingAnimation mGrowingAnimation = new GrowingAnimation();
	private DeletingAnimation mDeletingAnimation = new DeletingAnimation();
	private ScalingAnimation mScalingAnimation = new ScalingAnimation();
	private FittingEdgeAnimation mFittingEdgeAnimation = new FittingEdgeAnimation();
	private FvFlingInertiaCalculator mFlingInertiaCalculator = null;
	private float mCosInInertia = 0f;
	private float mSinInInertia = 0f;
	private float mLastInertia = 0;
	/**
	 * Gap between spreads, in the same spread-width units as the swipe amount.
	 */
	private float mPageGap = 0.02f;

	@Override
	protected void onScrollEndFling(FvMotionEvent e1, FvMotionEvent e2,
			float velocityX, float velocityY) {

		if(mIsOnZoomMode) {
			if(mFittingEdgeAnimation.isOnAnimation()) {
				return;
			}
			Pair<Float, Float> excessAmount = calcExcessAmount(mCurrentPageLeft, mCurrentPageRight, mOffsetX, mOffsetY, mZoomScale);
			float excessAmountX = excessAmount.first;
			float excessAmountY = excessAmount.second;
			boolean startInertia = true;
			// An adjacent spread is considered only when the fling runs opposite in sign to the
			// overflow.
			if((excessAmountX > 0.0f && velocityX < 0.0f) || (excessAmountX < 0.0f && velocityX > 0.0f)) {
				if(mSwipeToAdjacentWhenZoomInEnabled) {
					float velocityXAbs = Math.abs(velocityX);
					float velocityYAbs = Math.abs(velocityY);
					boolean isHorizontal = false;
					if (velocityXAbs > velocityYAbs) {
						isHorizontal = true;
					} else {
						isHorizontal = false;
					}
					
					FvPage currentPageLeft = mCurrentPageLeft;
					FvPage currentPageRight = mCurrentPageRight;
					FvPage nextPageLeft = null;
					FvPage previousPageRight = null;
					if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
						nextPageLeft = getNextLeftPage();
						previousPageRight = getPreviousRightPage();
					} else {
						nextPageLeft = getPreviousLeftPage();
						previousPageRight = getNextRightPage();
					}
					
					Pair<Float, Float> currentPageLeftSize = new Pair<Float, Float>(0.0f, 0.0f);
					if (currentPageLeft != null) {
						currentPageLeftSize = calcPageSize(currentPageLeft);
					}
					Pair<Float, Float> currentPageRightSize = new Pair<Float, Float>(0.0f, 0.0f);
					if (currentPageRight != null) {
						currentPageRightSize = calcPageSize(currentPageRight);
					}
					float currentPageLeftWidth = currentPageLeftSize.first * mZoomScale;
					float currentPageLeftHeight = currentPageLeftSize.second;
					float currentPageRightWidth = currentPageRightSize.first * mZoomScale;
					float currentPageRightHeight = currentPageRightSize.second;
					float currentCanvasWidth = mCanvasWidth * mZoomScale;
					if (isHorizontal == true) {
						// 1.001 rather than 1.0 keeps a scale that only rounds away from 1.0 from
						// counting as zoomed in.
						if (mZoomScale > (1.0f + 0.001f) && excessAmountX < 0.0f && previousPageRight != null) {
							// 右側のページを表示しつつ画面外にあるときだけ
							boolean pageChanged = false;
							// The spread changes only when the overflow exceeds the whole scaled
							// left page width, meaning the left page has left the screen.
							if (excessAmountX < (-currentPageLeftWidth)) {
								mPreviousIndexLeft = mCurrentIndexLeft;
								mPreviousIndexRight = mCurrentIndexRight;
								// 左ページの領域が消え
								int newCurrentIndexLeft;
								if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
									newCurrentIndexLeft = getPreviousLeftPageIndex();
								} else {
									newCurrentIndexLeft = getNextLeftPageIndex();;
								}
								// 左ページ領域にいたページが右に来る
								int newCurrentIndexRight = -1;
								if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
									newCurrentIndexRight = getPreviousRightPageIndex();
								} else {
									newCurrentIndexRight = getNextRightPageIndex();;
								}
								
								mCurrentIndexLeft = newCurrentIndexLeft;
								mCurrentIndexRight = newCurrentIndexRight;
								mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
								mCurrentPageRight = mBook.getPage(mCurrentIndexRight);
								
								Pair<Float, Float> newCurrentPageRightSize = new Pair<Float, Float>(0.0f, 0.0f);
								if (mCurrentPageRight != null) {
									newCurrentPageRightSize = calcPageSize(mCurrentPageRight);
								}
								float newImageWidth = newCurrentPageRightSize.first * mZoomScale;
								// Net effect of these four steps is offset -= gap + old left width
								// + new right width, so the view does not jump when the indices
								// move back one spread. Example: gap 0.02 and both widths 0.9 give
								// offset - 1.82.
								mOffsetX -= mPageGap;
								mOffsetX -= currentCanvasWidth;
								mOffsetX += (currentCanvasWidth / 2.0f - currentPageLeftWidth);
								mOffsetX += (currentCanvasWidth / 2.0f - newImageWidth);
								pageChanged = true;
							}
							mZoomSwipeAnimation.swipeAmountStart = mOffsetX;
							mZoomSwipeAnimation.swipeAmountGoal = (mCanvasWidth / 2.0f + currentPageLeftWidth) + mPageGap;
							
							mZoomSwipeDirection = ZoomSwipeDirection.RIGHT;
							
							if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
								// Gaze position is a page index divided by the page count, e.g.
								// index 7 of 20 pages gives 0.35. The cast makes it a float
								// division.
								mBook.setGazePositionX((float)((mCurrentIndexRight >= 0) ? mCurrentIndexRight - 2 : mCurrentIndexLeft - 1) / mBook.getPageCount(), true);
							} else {
								mBook.setGazePositionX((float)(mCurrentIndexRight + 1 + 2) / mBook.getPageCount(), true);
							}
							// Inertia runs only after a spread change; otherwise the zoom swipe
							// animation below carries the view to the goal instead.
							startInertia = pageChanged;
						} else if (mZoomScale > (1.0f + 0.001f) && excessAmountX > 0.0f && nextPageLeft != null) {
							// 左側のページを表示しつつ画面外にあるときだけ
							boolean pageChanged = false;
							// The spread changes only when the overflow exceeds the whole scaled
							// right page width.
							if (excessAmountX > currentPageRightWidth) {
								mPreviousIndexLeft = mCurrentIndexLeft;
								mPreviousIndexRight = mCurrentIndexRight;
								// 右ページ領域にいたページが左に来る
								int newCurrentIndexLeft = -1;
								if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
									newCurrentIndexLeft = getNextLeftPageIndex();
								} else {
									newCurrentIndexLeft = getPreviousLeftPageIndex();;
								}
								// 右ページの領域が消え
								int newCurrentIndexRight;
								if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
									newCurrentIndexRight = getNextRightPageIndex();
								} else {
									newCurrentIndexRight = getPreviousRightPageIndex();
								}
								
								mCurrentIndexLeft = newCurrentIndexLeft;
								mCurrentIndexRight = newCurrentIndexRight;
								mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
								mCurrentPageRight = mBook.getPage(mCurrentIndexRight);
								
								Pair<Float, Float> newCurrentPageLeftSize = new Pair<Float, Float>(0.0f, 0.0f);
								if (mCurrentPageLeft != null) {
									newCurrentPageLeftSize = calcPageSize(mCurrentPageLeft);
								}
								float newImageWidth = newCurrentPageLeftSize.first * mZoomScale;
								// Mirror of the rebase above: offset += gap + old right width +
								// new left width, e.g. 0.02 + 0.9 + 0.9 = +1.82.
								mOffsetX += mPageGap;
								mOffsetX += currentCanvasWidth;
								mOffsetX -= (currentCanvasWidth / 2.0f - currentPageRightWidth);
								mOffsetX -= (currentCanvasWidth / 2.0f - newImageWidth);
								pageChanged = true;
							}
							mZoomSwipeAnimation.swipeAmountStart = mOffsetX;
							mZoomSwipeAnimation.swipeAmountGoal = ((-(mCanvasWidth / 2.0f + currentPageRightWidth)) - mPageGap);
							
							mZoomSwipeDirection = ZoomSwipeDirection.LEFT;
							
							if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
								mBook.setGazePositionX((float)(mCurrentIndexLeft + 1 + 2) / mBook.getPageCount(), true);
							} else {
								mBook.setGazePositionX((float)((mCurrentIndexLeft >= 0) ? mCurrentIndexLeft - 2 : mCurrentIndexRight - 1) / mBook.getPageCount(), true);
							}
							startInertia = pageChanged;
						}
					}
					if (!startInertia) {
						mZoomSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
						mZoomSwipeAnimation.start(this);
					}
				}
				
			}
			if (startInertia) {
				// The calculator gets only the speed; cos and sin keep the direction. Velocity
				// (300, 400) gives length 500, cos 0.6, sin 0.8.
				float inertiaLengthInFc = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
				mFlingInertiaCalculator = new FvFlingInertiaCalculator(inertiaLengthInFc, 1000L);
				mCosInInertia = velocityX / inertiaLengthInFc;
				mSinInInertia = velocityY / inertiaLengthInFc;
				mLastInertia = mFlingInertiaCalculator.getX();
				requestRender();
			}
		}
	}

	@Override
	protected void onScrollHorizontal(FvMotionEvent e1, FvMotionEvent e2,
			float distanceX) {
		if(mBook == null) {
			// ブック未設定
			return;
		}
		if(mSwipeAnimation.isOnAnimation()) {
			// スワイプアニメーション中
			return;
		}
		// With bounce off, dragging past the first or last spread is ignored. Which end is which
		// depends on the layout direction.
		if (mBounceAtStartEndEnabled == false) {
			if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
				if (distanceX > 0.0f && mCurrentIndexLeft <= 0) {
					// 先頭ページ超えスクロール
					return;
				} else if (distanceX < 0.0f && (mCurrentIndexLeft >= mBook.getPageCount() - 1 || mCurrentIndexRight >= mBook.getPageCount() - 1)) {
					// 末尾ページ超えスクロール
					return;
				}
			} else {
				if (distanceX < 0.0f && mCurrentIndexRight <= 0) {
					// 先頭ページ超えスクロール
					return;
				} else if (distanceX > 0.0f && (mCurrentIndexLeft >= mBook.getPageCount() - 1 || mCurrentIndexRight >= mBook.getPageCount() - 1)) {
					// 末尾ページ超えスクロール
					return;
				}
			}
		}
		// A pinch well away from 1.0 blocks page swiping. Between 0.8 and 1.2 the zoom snaps back
		// to 1.0 and the swipe proceeds.
		if(mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) {
			return;
		}
		
		mIsOnZoomMode = false;
		mZoomScale = 1.0f;
		mOffsetY = 0f;
		
		mIsOnSwipingPage = true;
		// Swipe amount is in spread widths: +-0.5 is the commit threshold and +-(1 + gap) a full
		// spread.
		mSwipeAmount += distanceX;
		setHandwriteCanvasGeometry();
		requestRender();
	}

	private void swipe(int direction, long duration, boolean fitToEnd) {
		if(direction > 0) {
			// ========== 左スワイプ == 右のページが消える
			// 末尾ページ以外にのみ実行
			if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
				if (mCurrentIndexLeft == mBook.getPageCount() - 1 || 
					mCurrentIndexRight == mBook.getPageCount() - 1) {
					return;
				}
			} else {
				if (mCurrentIndexLeft == 0 || 
					mCurrentIndexRight == 0) {
					return;
				}
			}
		}
		if(direction < 0) {
			// ========== 右スワイプ == 左のページが消える
			// 先頭ページ以外にのみ実行
			if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
				if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.RTL) {
					if (mCurrentIndexLeft == 0 || 
						mCurrentIndexRight == 0) {
						return;
					}
				}
			} else {
				if (mCurrentIndexLeft == mBook.getPageCount() - 1 || 
					mCurrentIndexRight == mBook.getPageCount() - 1) {
					return;
				}
			}
		}
		
		if(direction == 0) {
			mSwipeAnimation.swipeAmountGoal = 0.0f;
		} else if(direction > 0) {
			// ========== 左スワイプ == 右のページが消える
			synchronized (mBook) {
				if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
					if (mCurrentIndexLeft < mBook.getPageCount() - 2) {
						// Goal is one spread width plus the gap, so the next spread settles with
						// the gap showing between them.
						mSwipeAnimation.swipeAmountGoal = -1.0f - mPageGap;
						mBook.setGazePositionX((float)(mCurrentIndexLeft + 1 + 2) / mBook.getPageCount(), true);
					} else {
						// Near the end there is no further spread, so the swipe springs back to 0.
						mSwipeAnimation.swipeAmountGoal = 0.0f;
					}
				} else {
					if (mCurrentIndexRight > 0) {
						mSwipeAnimation.swipeAmountGoal = -1.0f - mPageGap;
						mBook.setGazePositionX((float)((mCurrentIndexLeft >= 0) ? mCurrentIndexLeft - 2 : mCurrentIndexRight - 1) / mBook.getPageCount(), true);
					} else {
						mSwipeAnimation.swipeAmountGoal = 0.0f;
					}
				}
			}
		} else {
			// ========== 右スワイプ == 左のページが消える
			if (mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
				if (mCurrentIndexLeft > 0) {
					mSwipeAnimation.swipeAmountGoal = 1.0f + mPageGap;
					mBook.setGazePositionX((float)((mCurrentIndexRight >= 0) ? mCurrentIndexRight - 2 : mCurrentIndexLeft - 1) / mBook.getPageCount(), true);
				} else {
					mSwipeAnimation.swipeAmountGoal = 0.0f;
				}
			} else {
				if (mCurrentIndexRight < mBook.getPageCount() - 2) {
					mSwipeAnimation.swipeAmountGoal = 1.0f + mPageGap;
					mBook.setGazePositionX((float)(mCurrentIndexRight + 1 + 2) / mBook.getPageCount(), true);
				} else {
					mSwipeAnimation.swipeAmountGoal = 0.0f;
				}
			}
		}

		// Both paths differ only in easing. EASING_BOTH is used when the drag ends slowly;
		// EASING_SMOOTH_END is used when a fling already gives speed.
		if(fitToEnd) {
			mSwipeAnimation.swipeAmountStart = mSwipeAmount;
			mSwipeAnimation.setDuration(duration);
			mSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_BOTH);
			mSwipeAnimation.start(this);
		} else {
			mSwipeAnimation.swipeAmountStart = mSwipeAmount;
			mSwipeAnimation.setDuration(duration);
			mSwipeAnimation.setEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
			mSwipeAnimation.start(this);
		}
		
	}
	
	@Override
	protected void onScrollHorizontalEnd(FvMotionEvent e1, FvMotionEvent e2) {
		// No swipe starts while another page animation is running.
		if(mSwipeAnimation.isOnAnimation()) {
			return;
		}
		if(mGrowingAnimation.isOnAnimation()) {
			return;
		}
		if(mScalingAnimation.isOnAnimation()) {
			return;
		}
		if(mDeletingAnimation.isOnAnimation()) {
			return;
		}
		if(mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) {
			return;
		}
		
		mIsOnZoomMode = false;
		mZoomScale = 1.0f;
		mOffsetY = 0f;
		
		// A slow release commits only past half a spread; anything less springs back.
		if(mSwipeAmount > 0.5f) {
			swipe(-1, 300L, true);
		} else if(mSwipeAmount < -0.5f) {
			swipe(1, 300L, true);
		} else {
			swipe(0, 300L, true);
		}
		mIsOnSwipingPage = false;
		
		requestRender();
	}

	@Override
	protected void onScrollHorizontalEndFling(FvMotionEvent e1, FvMotionEvent e2,
			float velocityX) {
		if(mSwipeAnimation.isOnAnimation()) {
			return;
		}
		if(mGrowingAnimation.isOnAnimation()) {
			return;
		}
		if(mScalingAnimation.isOnAnimation()) {
			return;
		}
		if(mDeletingAnimation.isOnAnimation()) {
			return;
		}
		if(mIsOnZoomMode && (mZoomScale < 0.8f || mZoomScale > 1.2f)) {
			return;
		}
		mIsOnZoomMode = false;
		mZoomScale = 1.0f;
		mOffsetY = 0f;
		
		// A fling commits on any nonzero amount, but only if the last finger motion moved the same
		// way as the amount.
		if(mSwipeAmount > 0.0f && e2.getPreviousXInPixel() < e2.getXInPixel()) {
			swipe(-1, 100L, false);
		} else if(mSwipeAmount < 0.0f && e2.getPreviousXInPixel() > e2.getXInPixel()) {
			swipe(1, 100L, false);
		} else {
			swipe(0, 100L, false);
		}
		mIsOnSwipingPage = false;
		
		requestRender();
	}

	@Override
	protected void onScaleBegin(FvMotionEvent event) {
		mIsOnZoomMode = true;
		mIsOnScaling = true;
		// Adjacent-page fade values restart at 0 for each pinch.
		mZoomSwipeAdjacentPageAlpha = 0.0f;
		mZoomSwipeAdjacentPageAlphaPeek = 0.0f;
	}

	@Override
	protected void onScale(FvMotionEvent e) {
		if(mIsOnZoomMode == false) {
			return;
		}
		mZoomScale *= e.getScaleFactor();
		
		// Scale factor is per event, so mZoomScale above accumulates it while the offsets are
		// rescaled by this step only.
		float scale = e.getScaleFactor();
		float focusX = e.getScaleFocusXInFc(this) - myWidthIn(Unit.UNIT_FC) / 2.f;
		float focusY = e.getScaleFocusYInFc(this) - myHeightIn(Unit.UNIT_FC) / 2.f;
		float working = (scale - 1.0f);
		float tolerance = mCanvasAspectRatio * 2.0f;
		float currentPageLeftRatio = 0.0f;
		float currentPageRightRatio = 0.0f;
		currentPageLeftRatio = (mCurrentPageLeft == null) ? 0.0f : mCurrentPageLeft.getAspectRatio();
		currentPageRightRatio = (mCurrentPageRight == null) ? 0.0f : mCurrentPageRight.getAspectRatio();
		
		// X方向衝突処理
		mOffsetX *= scale;
		mOffsetX -= focusX * working;
		
		// Y方向衝突処理
		if (currentPageLeftRatio < tolerance && currentPageRightRatio < tolerance
				&& Math.max(currentPageLeftRatio, currentPageRightRatio) * mZoomScale < tolerance) {
			mOffsetY = 0.0f;
		} else {
			mOffsetY *= scale;
			mOffsetY -= focusY * working;
		}
		setHandwriteCanvasGeometry();
		requestRender();
	}

	@Override
	protected void onScaleEnd(FvMotionEvent event) {
		mIsOnScaling = false;
		// Offsets and scale are corrected only once the pinch ends, not during it.
		startFittingEdgeAndLimitZoomScaleIfNeeded();
		requestRender();
	}

	
}
