package com.epson.flipview.widgets;

import android.graphics.Bitmap;
import android.util.Pair;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

/**
 * ウィジェット「リンキングブックパネル」用クラスです。
 *
 */
public class FvLinkingBookPanelDual extends FvWidget
        implements FvBook.OnPageTapListener,
                   FvBook.OnPageListChangedListener,
                   FvBook.OnPageSwapFixedListener {

        /**
         * These are the pages shown on each side. Their aspect ratios size the canvases and their
         * sizes drive the layout.
         */
        private FvPage mCurrentPageLeft     = null;
        private FvPage mCurrentPageRight    = null;

        private float mPaddingLeftFc   = 0.0f;
        private float mPaddingTopFc    = 0.0f;
        private float mPaddingRightFc  = 0.0f;
        private float mPaddingBottomFc = 0.0f;

    private float mCanvasWidth                  = 0.0f;
    private float mZoomScale                    = 1.0f;
    private float mOffsetX                          = 0.0f;
    private float mOffsetY                                  = 0.0f;

        private FvHandWriteCanvas mHandwriteCanvasLeft              = null;
    private FvHandWriteCanvas mHandwriteCanvasRight             = null;

    private boolean mIsPreparingHandwriteCanvasLeft = false;
    private boolean mIsPreparingHandwriteCanvasRight = false;

    /**
     * These pages are built from the image sources passed to prepareHandwriteCanvas.
     */
    private FvPage mNoHandwritePageLeft         = null;
    private FvPage mNoHandwritePageRight        = null;

        /**
         * This value drives the fold and the wipe in setHandwriteCanvasGeometry. The layout treats
         * ±0.5 as the point where a page is fully folded and ±1 as a complete wipe.
         */
        private float mSwipeAmount                          = 0.0f;
     private SwipeAnimation mZoomSwipeAnimation  = new SwipeAnimation();

    /**
     * 手書きキャンバスのジオメトリ情報をセットします。
     */
    private void setHandwriteCanvasGeometry() {
        // This places both canvases over their pages. mSwipeAmount drives the layout: positive
        // values fold the left page and then wipe out the right canvas, and negative values do the
        // opposite.
        FvPage currentPageLeft = mCurrentPageLeft;
        FvPage currentPageRight = mCurrentPageRight;
        FvHandWriteCanvas handwriteCanvasLeft = mHandwriteCanvasLeft;
        FvHandWriteCanvas handwriteCanvasRight = mHandwriteCanvasRight;

        // 左用
        if (mZoomSwipeAnimation.isOnAnimation()) {
            // In this branch a side is laid out only when both its page and its canvas exist.
            if (currentPageLeft != null && handwriteCanvasLeft != null) {
                Pair<Float, Float> pageSize = calcPageSize(currentPageLeft);
                float leftX = mPaddingLeftFc + (mCanvasWidth / 2.0f + mOffsetX) - mZoomScale * pageSize.first;
                leftX -= (mPaddingRightFc + mPaddingRightFc) / 2.0f;
                leftX += mSwipeAmount;
                float leftY = mPaddingBottomFc + mOffsetY +
                        this.myHeightIn(Unit.UNIT_FC) / 2.0f - (mPaddingBottomFc + mPaddingTopFc) / 2.0f - mZoomScale * pageSize.second / 2.0f;

                handwriteCanvasLeft.setGeometry(
                        new FvFcPoint(leftX, leftY),
                        new FvFcSize(mZoomScale * pageSize.first, mZoomScale * pageSize.second),
                        Anchor.BOTTOM_LEFT
                );
            }

            // 右用
            if (currentPageRight != null && handwriteCanvasRight != null) {
                Pair<Float, Float> pageSize = calcPageSize(currentPageRight);
                float rightX = (mCanvasWidth / 2.0f + mOffsetX) + mPaddingRightFc + (mPaddingRightFc + mPaddingRightFc) / 2.0f;
                rightX += mSwipeAmount;
                float rightY = mPaddingBottomFc + mOffsetY +
                        this.myHeightIn(Unit.UNIT_FC) / 2.0f - (mPaddingBottomFc + mPaddingTopFc) / 2.0f - mZoomScale * pageSize.second / 2.0f;

                handwriteCanvasRight.setGeometry(
                        new FvFcPoint(rightX, rightY),
                        new FvFcSize(mZoomScale * pageSize.first, mZoomScale * pageSize.second),
                        Anchor.BOTTOM_LEFT
                );
            }
        } else {
            // 左用
            Pair<Float, Float> pageSize = currentPageLeft == null ? new Pair<Float, Float>(0.0f, 0.0f) : calcPageSize(currentPageLeft);
            // The centre of the padded area is the spine. Subtracting the scaled page width puts
            // the left edge so that the page's right edge meets the spine. A missing page gives a
            // zero size here, yet an existing canvas is still placed.
            float leftX = mOffsetX + mPaddingLeftFc + this.myWidthIn(Unit.UNIT_FC) / 2.0f - (mPaddingLeftFc + mPaddingRightFc) / 2.0f - mZoomScale * pageSize.first;
            // With the bottom-left anchor, Y is the bottom edge. The centre of the padded height
            // minus half the scaled page height centres the page vertically.
            float leftY = mPaddingBottomFc + mOffsetY +
                    this.myHeightIn(Unit.UNIT_FC) / 2.0f - (mPaddingBottomFc + mPaddingTopFc) / 2.0f - mZoomScale * pageSize.second / 2.0f;
            float leftWidth = mZoomScale * pageSize.first;
            // From 0.5 upward the left page is fully folded and gets zero width. Negative swipes
            // leave it at full width.
            if (mSwipeAmount >= 0.5f) {
                leftWidth = 0.0f;
            } else if (mSwipeAmount >= 0.0f) {
                // The left page folds toward the spine like a turning leaf, so its width is scaled
                // by cos(90° × swipe / 0.5). At a swipe of 0.25 the angle is 45°, so a page that
                // is 400 units wide at this zoom becomes about 283 units wide.
                float dividingRate = mSwipeAmount / 0.5f;
                float dividingDegree = 90.0f * dividingRate;
                leftWidth *= Math.cos(Math.toRadians(dividingDegree));
                // This shifts the canvas right by the width it lost, so its right edge stays on
                // the spine. With the numbers above, leftX moves right by about 117.
                leftX += mZoomScale * pageSize.first - leftWidth;
            }

            if (handwriteCanvasLeft != null) {
                handwriteCanvasLeft.setGeometry(
                        new FvFcPoint(leftX, leftY),
                        new FvFcSize(leftWidth, mZoomScale * pageSize.second),
                        Anchor.BOTTOM_LEFT
                );
                if (mSwipeAmount < -0.5f) {
                    handwriteCanvasLeft.setWipeOutDirection(FvHandWriteCanvas.WipeDirection.WIPE_OUT_RIGHT_TO_LEFT);
                    // The wipe starts only after the right page has finished folding. The
                    // proportion is sin(90° × (-0.5 - swipe) / 0.5), so a swipe of -0.75 gives sin
                    // 45°, about 0.71, and a swipe of -1 gives 1.
                    float dividingRate = (-0.5f - mSwipeAmount) / 0.5f;
                    float dividingDegree = 90.0f * dividingRate;
                    handwriteCanvasLeft.setWipeOutProportion((float) Math.sin(Math.toRadians(dividingDegree)));
                } else {
                    // Resetting to zero keeps an earlier wipe from lingering once the swipe is
                    // back above -0.5.
                    handwriteCanvasLeft.setWipeOutProportion(0.0f);
                }
            }

            // 右用
            pageSize = currentPageRight == null ? new Pair<Float, Float>(0.0f, 0.0f) : calcPageSize(currentPageRight);
            float rightX = mOffsetX + mPaddingRightFc + this.myWidthIn(Unit.UNIT_FC) / 2.0f;
            rightX -= (mPaddingRightFc + mPaddingRightFc) / 2.0f;
            float rightY = mPaddingBottomFc + mOffsetY + this.myHeightIn(Unit.UNIT_FC) / 2.0f - (mPaddingBottomFc + mPaddingTopFc) / 2.0f - mZoomScale * pageSize.second / 2.0f;
            float rightWidth = mZoomScale * pageSize.first;
            // At -0.5 or below the right page gets zero width. Positive swipes keep it at full
            // width.
            if (mSwipeAmount <= -0.5f) {
                rightWidth = 0.0f;
            } else if (mSwipeAmount <= 0.0f) {
                // This mirrors the left fold for negative swipes. rightX is not moved, so the
                // narrowing canvas keeps its left edge on the spine.
                float dividingRate = -mSwipeAmount / 0.5f;
                float dividingDegree = 90.0f * dividingRate;
                rightWidth *= Math.cos(Math.toRadians(dividingDegree));
            }

            if (handwriteCanvasRight != null) {
                handwriteCanvasRight.setGeometry(
                        new FvFcPoint(rightX, rightY),
                        new FvFcSize(rightWidth, mZoomScale * pageSize.second),
                        Anchor.BOTTOM_LEFT
                );
                if (mSwipeAmount > 0.5f) {
                    handwriteCanvasRight.setWipeOutDirection(FvHandWriteCanvas.WipeDirection.WIPE_OUT_LEFT_TO_RIGHT);
                    // This mirrors the left wipe. A swipe of 0.75 gives about 0.71 and a swipe of
                    // 1 gives 1.
                    float dividingRate = (mSwipeAmount - 0.5f) / 0.5f;
                    float dividingDegree = 90.0f * dividingRate;
                    handwriteCanvasRight.setWipeOutProportion((float) Math.sin(Math.toRadians(dividingDegree)));
                } else {
                    handwriteCanvasRight.setWipeOutProportion(0.0f);
                }
            }
        }
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     * 生成された手書きキャンバスのブレンドモードには乗算が採用されます。
     *
     * @param paperEdgePx ブック用手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final int paperEdgePx) {
        return prepareHandwriteCanvas(paperEdgePx, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * @param paperEdgePx ブック用手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     * @param leftBlendMode 左ページの手書きキャンバスのブレンドモードです。
     * @param rightBlendMode 右ページの手書きキャンバスのブレンドモードです。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final int paperEdgePx,
                                                                             final FvHandWriteCanvas.BlendMode leftBlendMode,
                                                                             final FvHandWriteCanvas.BlendMode rightBlendMode) {
        // The previous canvas is detached first, so it stops belonging to this widget whether or
        // not a replacement is built below.
        if (null != mHandwriteCanvasLeft) {
            mHandwriteCanvasLeft.unsetParent();
        }

        // A side with no current page gets no new canvas.
        if (mCurrentPageLeft != null) {
            float source_aspect = mCurrentPageLeft.getAspectRatio();
            if (source_aspect < 1.0f) {
                // The sizes imply the aspect is height over width. The long edge gets paperEdgePx,
                // and the short edge is rounded to nearest by adding 0.5 before the int cast. An
                // edge of 2000 with aspect 0.75 gives 2000×1500, and aspect 1.25 gives 1600×2000.
                mHandwriteCanvasLeft = new FvHandWriteCanvas(paperEdgePx, (int)(paperEdgePx * source_aspect + 0.5f));
            } else {
                mHandwriteCanvasLeft = new FvHandWriteCanvas((int)(paperEdgePx / source_aspect + 0.5f), paperEdgePx);
            }
            mHandwriteCanvasLeft.setBlendMode(leftBlendMode, true);
            mHandwriteCanvasLeft.setParent(this);
        }

        if (null != mHandwriteCanvasRight) {
            mHandwriteCanvasRight.unsetParent();
        }

        if (mCurrentPageRight != null) {
            float source_aspect = mCurrentPageRight.getAspectRatio();
            if (source_aspect < 1.0f) {
                mHandwriteCanvasRight = new FvHandWriteCanvas(paperEdgePx, (int)(paperEdgePx * source_aspect + 0.5f));
            } else {
                mHandwriteCanvasRight = new FvHandWriteCanvas((int)(paperEdgePx / source_aspect + 0.5f), paperEdgePx);
            }
            mHandwriteCanvasRight.setBlendMode(rightBlendMode, true);
            mHandwriteCanvasRight.setParent(this);
        }

        // The new canvases are positioned straight away so they match the current layout, zoom and
        // swipe.
        setHandwriteCanvasGeometry();
        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * "leftImageSource" として指定された画像が、ブック左ページの手書きなしの画像となります。
     * また、"rightImageSource" として指定された画像が、ブック右ページの手書きなしの画像となります。
     *
     * 生成された手書きキャンバスのブレンドモードには乗算が採用されます。
     *
     * @param paperEdgePx ブック用手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     * @param leftImageSource ブックの左ページの手書きなし画像となる FvAbstractImageSource です。
     * @param rightImageSource ブックの右ページの手書きなし画像となる FvAbstractImageSource です。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final int paperEdgePx,
                                                                             final FvAbstractImageSource leftImageSource,
                                                                             final FvAbstractImageSource rightImageSource) {
        return prepareHandwriteCanvas(paperEdgePx, leftImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION,
                rightImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * "leftImageSource" として指定された画像が、ブック左ページの手書きなしの画像となります。
     * また、"rightImageSource" として指定された画像が、ブック右ページの手書きなしの画像となります。
     *
     * @param paperEdgePx ブック用手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     * @param leftImageSource ブックの左ページの手書きなし画像となる FvAbstractImageSource です。
     * @param leftBlendMode 左ページの手書きキャンバスのブレンドモードです。
     * @param rightImageSource ブックの右ページの手書きなし画像となる FvAbstractImageSource です。
     * @param rightBlendMode 右ページの手書きキャンバスのブレンドモードです。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final int paperEdgePx,
                                                                             final FvAbstractImageSource leftImageSource,
                                                                             final FvHandWriteCanvas.BlendMode leftBlendMode,
                                                                             final FvAbstractImageSource rightImageSource,
                                                                             final FvHandWriteCanvas.BlendMode rightBlendMode) {
        if (null != mHandwriteCanvasLeft) {
            mHandwriteCanvasLeft.unsetParent();
        }

        // A canvas is built only when this side has both an image source and a current page. The
        // no-handwrite page is set in the same step.
        if (leftImageSource != null && mCurrentPageLeft != null) {
            mNoHandwritePageLeft = new FvPage(leftImageSource);

            float source_aspect = mCurrentPageLeft.getAspectRatio();
            if (source_aspect < 1.0f) {
                mHandwriteCanvasLeft = new FvHandWriteCanvas(paperEdgePx, (int)(paperEdgePx * source_aspect + 0.5f));
            } else {
                mHandwriteCanvasLeft = new FvHandWriteCanvas((int)(paperEdgePx / source_aspect + 0.5f), paperEdgePx);
            }
            mHandwriteCanvasLeft.setBlendMode(leftBlendMode, true);
            mHandwriteCanvasLeft.setParent(this);

            // This flag is set only by the overloads that also build a no-handwrite page.
            mIsPreparingHandwriteCanvasLeft = true;
        }

        if (null != mHandwriteCanvasRight) {
            mHandwriteCanvasRight.unsetParent();
        }

        if (rightImageSource != null && mCurrentPageRight != null) {
            mNoHandwritePageRight = new FvPage(rightImageSource);

            float source_aspect = mCurrentPageRight.getAspectRatio();
            if (source_aspect < 1.0f) {
                mHandwriteCanvasRight = new FvHandWriteCanvas(paperEdgePx, (int)(paperEdgePx * source_aspect + 0.5f));
            } else {
                mHandwriteCanvasRight = new FvHandWriteCanvas((int)(paperEdgePx / source_aspect + 0.5f), paperEdgePx);
            }
            mHandwriteCanvasRight.setBlendMode(rightBlendMode, true);
            mHandwriteCanvasRight.setParent(this);

            mIsPreparingHandwriteCanvasRight = true;
        }

        setHandwriteCanvasGeometry();
        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * 手書きキャンバス上に描きこまれていた「画像」を含めて生成します。
     *
     * @param leftBitmap ブックの左ページの手書きキャンバスの元となる画像です。
     * @param rightBitmap ブックの右ページの手書きキャンバスの元となる画像です。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final Bitmap leftBitmap, final Bitmap rightBitmap)
            throws IllegalStateException {
        return prepareHandwriteCanvas(leftBitmap, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION,
                rightBitmap, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * 手書きキャンバス上に描きこまれていた「画像」を含めて生成します。
     *
     * @param leftBitmap ブックの左ページの手書きキャンバスの元となる画像です。
     * @param leftBlendMode 左ページの手書きキャンバスのブレンドモードです。
     * @param rightBitmap ブックの右ページの手書きキャンバスの元となる画像です。
     * @param rightBlendMode 右ページの手書きキャンバスのブレンドモードです。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final Bitmap leftBitmap,
                                                                             final FvHandWriteCanvas.BlendMode leftBlendMode,
                                                                             final Bitmap rightBitmap,
                                                                             final FvHandWriteCanvas.BlendMode rightBlendMode)
            throws IllegalStateException {
        if (null != mHandwriteCanvasLeft) {
            mHandwriteCanvasLeft.unsetParent();
        }

        // The canvas size comes from the bitmap itself, so no current page is needed, and a null
        // bitmap builds nothing for that side. False is passed here, whereas blank canvases get
        // true.
        if (leftBitmap != null) {
            mHandwriteCanvasLeft = new FvHandWriteCanvas(leftBitmap);
            mHandwriteCanvasLeft.setBlendMode(leftBlendMode, false);
            mHandwriteCanvasLeft.setParent(this);
        }

        if (null != mHandwriteCanvasRight) {
            mHandwriteCanvasRight.unsetParent();
        }

        if (rightBitmap != null) {
            mHandwriteCanvasRight = new FvHandWriteCanvas(rightBitmap);
            mHandwriteCanvasRight.setBlendMode(rightBlendMode, false);
            mHandwriteCanvasRight.setParent(this);
        }

        setHandwriteCanvasGeometry();
        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * 手書きキャンバス上に描きこまれていた「画像」を含めて生成します。
     *
     * "leftImageSource" として指定された画像が、ブック左ページの手書きなしの画像となります。
     * また、"rightImageSource" として指定された画像が、ブック右ページの手書きなしの画像となります。
     *
     * @param leftBitmap ブックの左ページの手書きキャンバスの元となる画像です。
     * @param leftImageSource ブックの左ページの手書きなし画像となる FvAbstractImageSource です。
     * @param rightBitmap ブックの右ページの手書きキャンバスの元となる画像です。
     * @param rightImageSource ブックの右ページの手書きなし画像となる FvAbstractImageSource です。
     * @param pixelSizeInEdge 画像が null のときに生成する手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public synchronized Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final Bitmap leftBitmap,
                                                                            final FvAbstractImageSource leftImageSource,
                                                                     final Bitmap rightBitmap,
                                                                     final FvAbstractImageSource rightImageSource,
                                                                     final int pixelSizeInEdge)
            throws IllegalStateException {
        return prepareHandwriteCanvas(leftBitmap, leftImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION,
                rightBitmap, rightImageSource, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION, pixelSizeInEdge);
    }

    /**
     * ブック用に「手書きキャンバス」を生成します。
     *
     * 手書きキャンバス上に描きこまれていた「画像」を含めて生成します。
     * 画像が null のときは、pixelSizeInEdge に合わせた新しい画像を生成します。
     *
     * "leftImageSource" として指定された画像が、ブック左ページの手書きなしの画像となります。
     * また、"rightImageSource" として指定された画像が、ブック右ページの手書きなしの画像となります。
     *
     * @param leftBitmap ブックの左ページの手書きキャンバスの元となる画像です。
     * @param leftImageSource ブックの左ページの手書きなし画像となる FvAbstractImageSource です。
     * @param leftBlendMode 左ページの手書きキャンバスのブレンドモードです。
     * @param rightBitmap ブックの右ページの手書きキャンバスの元となる画像です。
     * @param rightImageSource ブックの右ページの手書きなし画像となる FvAbstractImageSource です。
     * @param rightBlendMode 右ページの手書きキャンバスのブレンドモードです。
     * @param pixelSizeInEdge 画像が null のときに生成する手書きキャンバスの「紙の長い方の頂点」の、画像サイズで考えたピクセルサイズを指定します。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #getHandwriteCanvases()
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public synchronized Pair<FvHandWriteCanvas, FvHandWriteCanvas> prepareHandwriteCanvas(final Bitmap leftBitmap,
                                                                                          final FvAbstractImageSource leftImageSource,
                                                                                          final FvHandWriteCanvas.BlendMode leftBlendMode,
                                                                                          final Bitmap rightBitmap,
                                                                                          final FvAbstractImageSource rightImageSource,
                                                                                          final FvHandWriteCanvas.BlendMode rightBlendMode,
                                                                                          final int pixelSizeInEdge)
            throws IllegalStateException {
        if (null != mHandwriteCanvasLeft) {
            mHandwriteCanvasLeft.unsetParent();
        }

        if (leftImageSource != null && mCurrentPageLeft != null) {
            mNoHandwritePageLeft = new FvPage(leftImageSource);

            // Here the aspect comes from the image source, not from the current page as in the int
            // overloads.
            float source_aspect = leftImageSource.getAspectRatio();
            // A caller bitmap is used as given; otherwise a blank ARGB_8888 bitmap is made with
            // its long edge at pixelSizeInEdge. The short edge is truncated, not rounded. For an
            // edge of 2000, aspect 1.5 gives 1333×2000, aspect 0.75 gives 2000×1500, and aspect
            // exactly 1 gives 2000×2000. Bitmap.createBitmap throws if a side truncates to 0.
            final Bitmap nextLeftBitmap = leftBitmap != null ? leftBitmap : Bitmap.createBitmap(
                    source_aspect > 1.0f ? (int)(pixelSizeInEdge / source_aspect) : pixelSizeInEdge,
                    source_aspect > 1.0f ? pixelSizeInEdge : (int)(pixelSizeInEdge * source_aspect),
                    Bitmap.Config.ARGB_8888);
            mHandwriteCanvasLeft = new FvHandWriteCanvas(nextLeftBitmap);
            // Only canvases built by this overload get this flag.
            mHandwriteCanvasLeft.setIgnoringOnDraw(true);
            // A freshly created blank bitmap gets true and a caller bitmap gets false, matching
            // the pattern in the other overloads.
            if (leftBitmap == null) {
                mHandwriteCanvasLeft.setBlendMode(leftBlendMode, true);
            } else {
                mHandwriteCanvasLeft.setBlendMode(leftBlendMode, false);
            }
            mHandwriteCanvasLeft.setParent(this);

            mIsPreparingHandwriteCanvasLeft = true;
        }

        if (null != mHandwriteCanvasRight) {
            mHandwriteCanvasRight.unsetParent();
        }

        if (rightImageSource != null && mCurrentPageRight != null) {
            mNoHandwritePageRight = new FvPage(rightImageSource);

            float source_aspect = rightImageSource.getAspectRatio();
            final Bitmap nextRightBitmap = rightBitmap != null ? rightBitmap : Bitmap.createBitmap(
                    source_aspect > 1.0f ? (int)(pixelSizeInEdge / source_aspect) : pixelSizeInEdge,
                    source_aspect > 1.0f ? pixelSizeInEdge : (int)(pixelSizeInEdge * source_aspect),
                    Bitmap.Config.ARGB_8888);
            mHandwriteCanvasRight = new FvHandWriteCanvas(nextRightBitmap);
            mHandwriteCanvasRight.setIgnoringOnDraw(true);
            if (rightBitmap == null) {
                mHandwriteCanvasRight.setBlendMode(rightBlendMode, true);
            } else {
                mHandwriteCanvasRight.setBlendMode(rightBlendMode, false);
            }
            mHandwriteCanvasRight.setParent(this);

            mIsPreparingHandwriteCanvasRight = true;
        }

        setHandwriteCanvasGeometry();

        // This is the only overload that requests a render after preparing.
        requestRender();

        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * prepareHandwriteCanvas を使って生成された手書きキャンバスを取得します。
     *
     * もし生成されていなければ、値に null が入った形で返ります。
     *
     * @return ペア<FvHandWriteCanvas, FvHandWriteCanvas>
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<FvHandWriteCanvas, FvHandWriteCanvas> getHandwriteCanvases() {
        return new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(mHandwriteCanvasLeft, mHandwriteCanvasRight);
    }

    /**
     * ブックの「左ページ」「右ページ」の手書きキャンバスの画像を取得します。
     *
     * @return 手書き画像（Bitmap が格納されているペア）が返ります。手書きキャンバスがなければ、値に null が入った形で返ります。
     * @see #prepareHandwriteCanvas(int, FvHandWriteCanvas.BlendMode, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvAbstractImageSource)
     * @see #prepareHandwriteCanvas(int, FvAbstractImageSource, FvHandWriteCanvas.BlendMode, FvAbstractImageSource, FvHandWriteCanvas.BlendMode)
     * @see #prepareHandwriteCanvas(Bitmap, Bitmap)
     * @see #prepareHandwriteCanvas(Bitmap, FvHandWriteCanvas.BlendMode, Bitmap, FvHandWriteCanvas.BlendMode)
     */
    public Pair<Bitmap, Bitmap> getHandwriteBitmaps() {
        // Each side is looked up independently, and a missing canvas gives null in its slot.
        Bitmap leftHandwriteBitmap = mHandwriteCanvasLeft != null ? mHandwriteCanvasLeft.getBitmap() : null;
        Bitmap rightHandwriteBitmap = mHandwriteCanvasRight != null ? mHandwriteCanvasRight.getBitmap() : null;
        return new Pair<Bitmap, Bitmap>(leftHandwriteBitmap, rightHandwriteBitmap);
    }

    /**
     * This gives the page's extent along the base, blended linearly between width and height by
     * the content rotation. At 0° it is the width, at 90° and 270° the height, and at 180° the
     * width again. At 45°, a 300×400 page gives 150 + 200 = 350. A null page or a rotation of 360
     * or more gives 0.
     */
    private float calcPageBaseWidth(FvPage page) {
        if (page == null) {
            return 0.0f;
        }

        Pair<Float, Float> pageSize = calcPageSize(page);
        float pageWidth = pageSize.first;
        float pageHeight = pageSize.second;
        float contentRotation = page.getContentRotation();

        if (contentRotation < 90.0f) {
            float result = pageWidth * (90.0f - contentRotation) / 90.0f;
            result += pageHeight * contentRotation / 90.0f;
            return result;
        }
        else if (contentRotation < 180.0f) {
            float result = pageWidth * (contentRotation - 90.0f) / 90.0f;
            result += pageHeight * (180.0f - contentRotation) / 90.0f;
            return result;
        }
        else if (contentRotation < 270.0f) {
            float result = pageWidth * (270.0f - contentRotation) / 90.0f;
            result += pageHeight * (contentRotation - 180.0f) / 90.0f;
            return result;
        }
        else if (contentRotation < 360.0f) {
            float result = pageWidth * (contentRotation - 270.0f) / 90.0f;
            result += pageHeight * (360.0f - contentRotation) / 90.0f;
            return result;
        }

        return 0.0f;
    }

}
