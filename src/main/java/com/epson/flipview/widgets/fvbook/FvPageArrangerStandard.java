/*
 * Lays out a book's pages in a horizontal row and decides which ones may skip drawing.
 * updatePageLayout is the entry point: it pads the list to at least ten slots and sizes a window
 * on the 0–1 book-position axis. It gives each page a table-based weight that falls off across
 * that window, and from the weights derives each page's rotation, width, on-screen width and X
 * position. The helper methods read the fields that updatePageLayout sets first
 * (mDynamicPageRange, mStandardPageWidth, mDummyPageBaseIndex, the standard ratio and diagonal),
 * so they give meaningful results only after those assignments.
 */
package com.epson.flipview.widgets.fvbook;

import com.epson.flipview.FvConstValues;

import java.util.LinkedList;
import java.util.List;

public class FvPageArrangerStandard extends FvPageArranger {

    /**
     * Threshold for basePagePitch, in the same screen units as page positions; a pitch below it
     * turns on skip-drawing thinning.
     */
    private static final float MIN_PAGE_PITCH_FOR_NO_SKIP_DRAWING = 0.0025f;

    /**
     * Number of slots, padding included, whose position weight was positive in the last layout.
     */
    private int mDynamicPageCount = 0;
    /**
     * Width of the weighting window as a fraction of the book-position axis; updatePageLayout
     * clamps it to [0, 1] before the helpers read it.
     */
    private float mDynamicPageRange = 0.0f;
    /**
     * Divides mDynamicPageRange, so a value above 1 narrows the window; it takes effect on the
     * next updatePageLayout.
     */
    private float mDynamicPagePitchAmplifier = 1.0f;
    /**
     * Extra horizontal distance shared among weighted pages in the last layout.
     */
    private float mDynamicPagesProportion = 1.0f;
    private float mStandardAspectRatio = FvConstValues.SQRT_2;
    private float mStandardDiagonal = 1.0f;
    /**
     * Width of a page with the standard ratio and diagonal at the current zoom; calcPageWidth
     * scales every page from it.
     */
    private float mStandardPageWidth = 0.0f;
    /**
     * Offset added to slot indices in RTL layouts, equal to the number of padding pages (for
     * example 6 when there are 4 real pages); it is 0 in LTR.
     */
    int mDummyPageBaseIndex = 0;

    /**
     * When non-null, calcDynamicPagesProportion uses this value instead of the zoom-derived
     * numerator.
     */
    private Float mSpecifiedDynamicPagesProportionNumerator = null;


    /**
     * Clamps the aspect ratio to [0.5, 2] and blends it with its reciprocal by content rotation.
     * mag is 1 at 0° or 180° and 0 at 90° or 270°, so a ratio of 4 clamps to 2 and becomes 0.5 at
     * 90°. At 45° the result is the average of the ratio and its reciprocal.
     */
    private float calcRegularizedAspectRatio(FvPage page) {
        float aspectRatioTmp = Math.max(0.5f, Math.min(2.0f, page.getAspectRatio()));
        float mag = Math.abs( ( Math.abs( page.getContentRotation() - 180f ) - 90f ) / 90f );
        return aspectRatioTmp * mag + ( 1 / aspectRatioTmp ) * ( 1 - mag );
    }


    /**
     * Lays out every page for the given zoom and position: weights, rotations, widths, X
     * positions, then skip-drawing flags. The steps run in dependency order: the window before
     * weights, widths before spread distance, spread distance before pitch and positions.
     * focusPageIndex must be below pageList.size(), or the leftward skip pass fails on get.
     */
    @Override
    synchronized void updatePageLayout(List<FvPage> pageList, int focusPageIndex, FvBook.PageLayoutDirection pageLayoutDirection, int fixedPageCount, float bookPosition, float bookZoom, float standardAspectRatio, float standardDiagonal) {
        
        // A non-finite zoom returns at once, so pages and fields keep the values from the previous
        // call.
        if (Float.isInfinite(bookZoom) || Float.isNaN(bookZoom)) {
            return;
        }

        mStandardAspectRatio = standardAspectRatio;
        mStandardDiagonal = standardDiagonal;

        if (bookZoom > 0.512f) bookZoom = 0.512f; // 0.32*1.6
        
        // Layout math always uses at least ten slots; with 4 pages, calcPageCount is 10 and six
        // blank FvPage objects are appended to a local copy.
        float calcPageCount = Math.max( 10.0f, pageList.size() );

        List<FvPage> newPageList = pageList;
        if ( pageList.size() < 10.0f ) {
            LinkedList<FvPage> paddedPageList = new LinkedList<FvPage>( pageList );
            for ( int i = 0; i < 10.0f - pageList.size(); i++ ) {
                paddedPageList.addLast( new FvPage() );
            }
            newPageList = paddedPageList;
        }

        // Rescales the position onto the padded axis; with 4 pages at 0.5, the result is 4 × 0.5 /
        // 10 = 0.2.
        float calcBookPosition = pageList.size() * bookPosition / calcPageCount;
        // Sets an initial window from zoom alone; the first weighting pass below needs it before
        // the aspect-ratio correction.
        mDynamicPageRange = calcDynamicPagesProportion(bookZoom, calcPageCount);
        mStandardPageWidth = calcStandardPageWidth(bookZoom, mStandardAspectRatio);

        // 現在のPositionにおける分配値から拡大率による影響を受けないように補正。
        for ( int pageIndex = 0; pageIndex < newPageList.size(); pageIndex++ ) {
            // This pass refreshes only each page's position weight, for the averages computed
            // next.
            FvPage page = newPageList.get( pageIndex );
            page.setDistributionValueForPosition(calcPageDistributionValue(pageIndex, calcPageCount, calcBookPosition, true, pageLayoutDirection));
        }

        // Both sums are weighted by |cos(rotation)|. The first assumes a fixed 9/16 ratio and the
        // second uses each page's regularized ratio. The rotation comes from the rotation weight
        // already stored on the page, because this pass does not refresh it.
        float distributionValueAvg = 0.0f;
        float distributionValueAvg2 = 0.0f;
        for ( int pageIndex2 = 0; pageIndex2 < newPageList.size(); pageIndex2++ ) {
            FvPage page2 = newPageList.get( pageIndex2 );
            if ( page2.getDistributionValueForPosition() > 0.0f ) {
                float magAspectRatio = calcRegularizedAspectRatio( page2 );
                float rotation = calcPageRotation( pageIndex2, pageLayoutDirection, focusPageIndex, page2.getDistributionValueForRotation() );
                // The clamp passes NaN through, so a page with a NaN aspect ratio is left out of
                // both sums.
                if ( Float.isInfinite( magAspectRatio ) || Float.isNaN( magAspectRatio ) ) {
                    continue;
                }
                distributionValueAvg2 += ( page2.getDistributionValueForPosition() / magAspectRatio ) * Math.abs( Math.cos( Math.toRadians( rotation ) ) );
                distributionValueAvg += ( page2.getDistributionValueForPosition() * ( 9f / 16f ) ) * Math.abs( Math.cos( Math.toRadians( rotation ) ) );
            }
        }

        if ( distributionValueAvg > 0.0f ) {
            // If every page's ratio is 16/9 the sums match and the window is unchanged. If every
            // ratio is 1, avg2 ≈ 1.778·avg, the denominator is about 1.358·avg, and the window
            // shrinks to about 0.736 of its size.
            mDynamicPageRange = mDynamicPageRange * distributionValueAvg / ( distributionValueAvg + ( distributionValueAvg2 - distributionValueAvg ) * 0.46f );
        }

        // DynamicPageRangeには上限が設けられているので、AmplifierはDynamicPageRangeに対して除算して調整する。
        mDynamicPageRange /= mDynamicPagePitchAmplifier;
        // Clamping to [0, 1] keeps the window within the whole axis, even when a small amplifier
        // blows it up.
        mDynamicPageRange = Math.max(0, mDynamicPageRange);
        mDynamicPageRange = Math.min(mDynamicPageRange, 1.0f);

        // Second pass: recomputes position and rotation weights with the final window, then
        // rotation and widths, writing each onto every slot, padding included.
        mDynamicPageCount = 0;
        // In RTL the padding count shifts the indices used for weights and rotation, so the real
        // pages take the mirrored end of the axis.
        mDummyPageBaseIndex = ( pageLayoutDirection == FvBook.PageLayoutDirection.LTR ? 0 : newPageList.size() - pageList.size() );
        for (int pageIndex = 0; pageIndex < newPageList.size(); pageIndex++) {
            FvPage page = newPageList.get( pageIndex );
            float distributionValue = calcPageDistributionValue(mDummyPageBaseIndex + pageIndex, calcPageCount, calcBookPosition, true, pageLayoutDirection);
            page.setDistributionValueForPosition(distributionValue);
            if (distributionValue > 0) {
                mDynamicPageCount++;
            }
            page.setDistributionValueForRotation(calcPageDistributionValue(mDummyPageBaseIndex + pageIndex, calcPageCount, calcBookPosition, false, pageLayoutDirection));
            page.setRotation(calcPageRotation(mDummyPageBaseIndex + pageIndex, pageLayoutDirection, focusPageIndex, page.getDistributionValueForRotation()));
            page.setWidth(calcPageWidth(bookZoom, page.getAspectRatio(), page.getDiagonal()));
            // On-screen width must be set before calcPageSpreadDistance and
            // calcTotalAdditionalDistanceOfDynamicPages read it.
            page.setWidthOnScreen(calcPageWidthOnScreen(page.getRotation(), page.getWidth()));
        }
        // Weights of virtual slots beyond each end of the book still inside the window; they
        // reserve blank space at the ends.
        float firstBlankSpaceDistributionValue = calcFirstBlankSpaceDistributionValue(calcPageCount, bookPosition, pageLayoutDirection);
        float lastBlankSpaceDistributionValue = calcLastBlankSpaceDistributionValue(calcPageCount, bookPosition, pageLayoutDirection);

        // Spread indices are taken from the real page count, not the padded one.
        int pageSpreadIndexLeft = getPageSpreadIndexLeft(focusPageIndex, pageList.size(), pageLayoutDirection);
        int pageSpreadIndexRight = getPageSpreadIndexRight(focusPageIndex, pageList.size(), pageLayoutDirection);

        float pageSpreadDistance = calcPageSpreadDistance(newPageList, pageSpreadIndexLeft, pageSpreadIndexRight);

        // Uses the padded count, so a short book keeps the pitch of a ten-page book.
        float basePagePitch = calcPagePitch(calcPageCount, pageSpreadDistance);

        // Leftover width that updateAllPagePositionsX shares among pages in proportion to their
        // weights.
        float additionalDistanceForDynamicPages = calcTotalAdditionalDistanceOfDynamicPages(newPageList, pageLayoutDirection, pageSpreadDistance);

        updateAllPagePositionsX(newPageList, pageLayoutDirection, basePagePitch, pageSpreadDistance, pageSpreadIndexLeft, pageSpreadIndexRight, additionalDistanceForDynamicPages, firstBlankSpaceDistributionValue, lastBlankSpaceDistributionValue);

        // Shifts only the real pages by the width of the missing slots: 6 × pitch in LTR and 5 ×
        // pitch in RTL when 4 pages are present.
        if ( pageList.size() < 10.0f ) {
            // まだそろってないときは中央に揃える
            float offset = ( pageLayoutDirection == FvBook.PageLayoutDirection.LTR ? ( 10.0f - pageList.size() ) : ( ( 10.0f - pageList.size() ) - 1 ) ) * basePagePitch;
            for ( FvPage page : pageList ) {
                if ( pageLayoutDirection == FvBook.PageLayoutDirection.LTR ) {
                    page.setPositionX( page.getPositionX() + offset );
                } else {
                    page.setPositionX( page.getPositionX() - offset );
                }
            }
        }

        mDynamicPagesProportion = additionalDistanceForDynamicPages;

        // SkipDrawingピッチ幅計算
        int defaultSkipDrawingPitch = 1;
        // With pitch at or above the threshold both values stay 1, and i % 1 is never ≥ 1, so no
        // page is thinned by index. At pitch 0.001, three slots give 0.003, so the pitch is 3 with
        // border 2, and only indices with i % 3 == 2 are eligible. At 0.0004 the loop grows 3 → 5
        // → 7 (0.0028), sets the border to 1, and every index not divisible by 7 is eligible.
        int skipDrawingAffterBorderPitch = 1;
        if ( basePagePitch < MIN_PAGE_PITCH_FOR_NO_SKIP_DRAWING ) {
            defaultSkipDrawingPitch = 3;
            if ( basePagePitch * defaultSkipDrawingPitch >= MIN_PAGE_PITCH_FOR_NO_SKIP_DRAWING ) {
                skipDrawingAffterBorderPitch = defaultSkipDrawingPitch - 1;
            } else {
                while ( basePagePitch * defaultSkipDrawingPitch < MIN_PAGE_PITCH_FOR_NO_SKIP_DRAWING ) {
                    defaultSkipDrawingPitch += 2;
                }
                skipDrawingAffterBorderPitch = 1;
            }
        }


        // 描画をスキップする処理
        float pageWidth = 1.0f;
        float pageHeight = 1.0f;
        float pageSkew = 0.0f;
        float pageScale = 1.0f;
        // Comparison values for the first page visited; each later page is compared with the page
        // visited just before it.
        float pageContentRotate = 1.0f;
        // pivotIndexより左側の描画スキップする処理、ページを後ろから見て、一つ隣と同じ(プロジェクションパラメータ)なら
        for (int i = focusPageIndex; i >= 0; i--) {
            FvPage page = pageList.get(i);
            if ( i % defaultSkipDrawingPitch >= skipDrawingAffterBorderPitch && pageWidth == page.getDiagonal() && pageHeight == page.getAspectRatio() && pageSkew == page.getBaseline() && pageScale == page.getScale() && pageContentRotate == page.getContentRotation() && page.getEmblemCount() <= 0 ) {
                page.setSkipDrawing( true );
            } else {
                page.setSkipDrawing( false );
            }
            pageWidth = page.getDiagonal();
            pageHeight = page.getAspectRatio();
            pageSkew = page.getBaseline();
            pageScale = page.getScale();
            pageContentRotate = page.getContentRotation();
        }

        // pivotIndexより右側の描画スキップする処理、ページを前から見て、一つ隣と同じ(プロジェクションパラメータ)なら
        if ( focusPageIndex < 0 ) focusPageIndex = 0;
        for ( int i = focusPageIndex; i < pageList.size(); i++ ) {
            FvPage page = pageList.get( i );
            if ( i % defaultSkipDrawingPitch >= skipDrawingAffterBorderPitch && pageWidth == page.getDiagonal() && pageHeight == page.getAspectRatio() && pageSkew == page.getBaseline() && pageScale == page.getScale() && pageContentRotate == page.getContentRotation() && page.getEmblemCount() <= 0 ) {
                page.setSkipDrawing( true );
            } else {
                page.setSkipDrawing( false );
            }
            pageWidth = page.getDiagonal();
            pageHeight = page.getAspectRatio();
            pageSkew = page.getBaseline();
            pageScale = page.getScale();
            pageContentRotate = page.getContentRotation();
        }

        // 現在位置に最も近いページのインデックス
        int nearCurrentPageIndex = (int)( ( ( calcBookPosition * pageList.size() - 0.5f ) ) );
        if ( pageLayoutDirection == FvBook.PageLayoutDirection.RTL ) {
            nearCurrentPageIndex = pageList.size() - 1 - nearCurrentPageIndex;
        }
        if ( nearCurrentPageIndex < 0 ) nearCurrentPageIndex = 0;
        if ( nearCurrentPageIndex > pageList.size() - 1 ) nearCurrentPageIndex = pageList.size() - 1;

        // 左側の描画スキップする処理、ページが表示されている間、描画のスキップを行わない
        for ( int distance = 0; ; distance++ ) {
            int pageIndex2 = nearCurrentPageIndex - distance;
            if ( pageIndex2 < 0 || pageIndex2 >= pageList.size() ) {
                break;
            }
            FvPage page = pageList.get( pageIndex2 );
            page.setSkipDrawing( false );
            if ( page.getDistributionValueForPosition() <= 0 ) {
                break;
            }
        }
        // 右側の描画スキップする処理、ページが表示されている間、描画のスキップを行わない
        for ( int distance = 1; ; distance++ ) {
            int pageIndex3 = nearCurrentPageIndex + distance;
            if ( pageIndex3 < 0 || pageIndex3 >= pageList.size() ) {
                break;
            }
            FvPage page = pageList.get( pageIndex3 );
            page.setSkipDrawing( false );
            if ( page.getDistributionValueForPosition() <= 0 ) {
                break;
            }
        }

        // 端の2ページの描画は必ず行う
        if ( !pageList.isEmpty() ) {
            pageList.get( 0 ).setSkipDrawing( false );
            pageList.get( pageList.size() - 1 ).setSkipDrawing( false );
        }

        // 見開きページの描画を必ず行う
        if ( pageSpreadIndexLeft >= 0 && pageSpreadIndexLeft < pageList.size() ) {
            pageList.get( pageSpreadIndexLeft ).setSkipDrawing( false );
        }
        if ( pageSpreadIndexRight >= 0 && pageSpreadIndexRight < pageList.size() ) {
            pageList.get( pageSpreadIndexRight ).setSkipDrawing( false );
        }

    }


    /**
     * 分配関数の分子を強制的に指定する。
     */
    @Deprecated
    public void specifyDynamicPagesProportionNumerator(float differenceFromFocusOnScreenSelf) {
        // Fixes the numerator that calcDynamicPagesProportion divides by the page count; it is
        // used from the next layout on.
        mSpecifiedDynamicPagesProportionNumerator = differenceFromFocusOnScreenSelf;
    }


    @Override
    public synchronized int getDynamicPagesCount() {
        // Includes padding slots whose weight is positive.
        return mDynamicPageCount;
    }


    @Override
    public float getDynamicPagesProportion() {
        // Value stored by the last updatePageLayout, which is 0 before any layout runs.
        return mDynamicPagesProportion;
    }


    @Override
    public void amplifyDynamicPagePitch(float dynamicPagePitchAmplifier) {
        // A positive value divides the window on the next layout; the result is still clamped to
        // [0, 1].
        mDynamicPagePitchAmplifier = dynamicPagePitchAmplifier;
    }


    /**
     * Numerator is 4.1 × zoom^−1.104, clamped to [5.4, 40]. At the capped zoom 0.512 it is about
     * 8.59, so with 10 slots the window is about 0.859. At zoom 0.1 it clamps to 40, giving 4,
     * which updatePageLayout later clamps to 1. A zoom of 0 makes pow infinite, which also clamps
     * to 40.
     */
    float calcDynamicPagesProportion(float frontPageZoom, float pageCount) {
        float differenceFromFocusOnScreen;
        if (mSpecifiedDynamicPagesProportionNumerator != null) {
            // 強制的にDynamicPagesProportionを設定した場合
            differenceFromFocusOnScreen = mSpecifiedDynamicPagesProportionNumerator;
        } else {
            differenceFromFocusOnScreen = 0;
            differenceFromFocusOnScreen += 4.1 * Math.pow( frontPageZoom, -1.104 );
            if ( differenceFromFocusOnScreen < 5.4 )     differenceFromFocusOnScreen = 5.4f;
            else if ( differenceFromFocusOnScreen > 40 ) differenceFromFocusOnScreen = 40;
        }
        return differenceFromFocusOnScreen / pageCount;
    }


    /**
     * Returns a slot's weight from the window of width mDynamicPageRange centred on bookPosition.
     * The slot centre is (i + 0.5) / count, mirrored in RTL; negative or past-end indices give
     * centres outside [0, 1], which the blank-space sums use. A centre outside the open window
     * gives 0, which also covers a window of width 0 and avoids dividing by it.
     */
    float calcPageDistributionValue(int pageIndex, float pageCount, float bookPosition, boolean isDistributionForPosition, FvBook.PageLayoutDirection pageLayoutDirection) {
        if (Float.isNaN(bookPosition)) return 0;
        
        float pagePitchRatio = 1.0f / pageCount;
        float dynamicPageRange = mDynamicPageRange;
        float leftEdge = bookPosition - dynamicPageRange / 2;
        float rightEdge = bookPosition + dynamicPageRange / 2;
        // A window wholly past an end is pinned just outside it, [1, 1 + range] or [−range, 0], so
        // it keeps its width.
        if (leftEdge > 1) {
            leftEdge = 1;
            rightEdge = leftEdge + dynamicPageRange;
        } else if (rightEdge < 0) {
            rightEdge = 0;
            leftEdge = rightEdge - dynamicPageRange;
        }
        
        float p = 0;
        if (pageLayoutDirection == FvBook.PageLayoutDirection.LTR) {
            // LTR
            p = pageIndex * pagePitchRatio + pagePitchRatio / 2;
        } else if (pageLayoutDirection == FvBook.PageLayoutDirection.RTL) {
            // RTL
            p = 1 - (pageIndex * pagePitchRatio + pagePitchRatio / 2);
        } else {
            return 0;
        }
        
        if ( !( p > leftEdge && p < rightEdge ) ) {
            return 0;
        }

        float offsetPosition;
        if (isDistributionForPosition) {
            // Normalizes the centre to 0–1 across the window. With 10 slots, position 0.5 and
            // range 0.4, the edges are 0.3 and 0.7, and slot 3 (centre 0.35) gets 0.125.
            offsetPosition = (p - leftEdge) / mDynamicPageRange;
        } else {
            offsetPosition = (p - leftEdge) / mDynamicPageRange;
            // The rotation weight flips and stretches the offset about 0.5: 0 maps to 1.175 and 1
            // to −0.175, so 0.125 becomes 1.00625.
            offsetPosition = 1.35f * (0.5f - offsetPosition) + 0.5f;
        }
        float result = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get( offsetPosition );
        return result;
    }


    /**
     * Sums the weights of slots before the first page that fall inside the window. With 10 slots,
     * position 0.05 and range 0.5, the left edge is −0.2 and the start index is (int)(−2.5) = −2.
     * That sums slot −2 (offset 0.1) and slot −1 (offset 0.3).
     */
    float calcFirstBlankSpaceDistributionValue(float pageCount, float bookPosition, FvBook.PageLayoutDirection pageLayoutDirection) {
        if (Float.isNaN(bookPosition)) return 0;
        
        float pagePitchRatio = 1.0f / pageCount;
        float dynamicPageRange = mDynamicPageRange;
        float leftEdge = bookPosition - dynamicPageRange / 2;
        float rightEdge = bookPosition + dynamicPageRange / 2;
        if (leftEdge > 1) {
            leftEdge = 1;
            rightEdge = leftEdge + dynamicPageRange;
        } else if (rightEdge < 0) {
            rightEdge = 0;
            leftEdge = rightEdge - dynamicPageRange;
        }
        
        int pageCountTmp;
        if (pageLayoutDirection == FvBook.PageLayoutDirection.LTR) {
            // LTR
            pageCountTmp = (int)((leftEdge - pagePitchRatio / 2) / pagePitchRatio);
        } else if (pageLayoutDirection == FvBook.PageLayoutDirection.RTL) {
            // RTL
            pageCountTmp = (int)( ( rightEdge - 1 + pagePitchRatio / 2 ) / pagePitchRatio ) * -1;
        } else {
            return 0;
        }
        
        // 先頭より前の(負のインデックスの)ページ分を合計する
        float ret = 0;
        for (int i = pageCountTmp; i < 0; i++) {
            ret += calcPageDistributionValue(i, pageCount, bookPosition, true, pageLayoutDirection);
        }
        
        return ret;
    }


    /**
     * Sums the weights of slots from the computed index down to pageCount, the slots past the last
     * page. With 10 slots, position 0.95 and range 0.5, the right edge is 1.2 and the start is
     * (int)12.5 = 12. Slot 12 adds 0, and slots 11 and 10 add offsets 0.9 and 0.7. If the start is
     * below pageCount, the loop does not run.
     */
    float calcLastBlankSpaceDistributionValue(float pageCount, float bookPosition, FvBook.PageLayoutDirection pageLayoutDirection) {
        if (Float.isNaN(bookPosition)) return 0;
        
        float pagePitchRatio = 1.0f / pageCount;
        float dynamicPageRange = mDynamicPageRange;
        
        float leftEdge = bookPosition - dynamicPageRange / 2;
        float rightEdge = bookPosition + dynamicPageRange / 2;
        if (leftEdge > 1) {
            leftEdge = 1;
            rightEdge = leftEdge + dynamicPageRange;
        } else if (rightEdge < 0) {
            rightEdge = 0;
            leftEdge = rightEdge - dynamicPageRange;
        }

        int pageCountTmp;
        if (pageLayoutDirection == FvBook.PageLayoutDirection.LTR) {
            // LTR
            pageCountTmp = (int)((rightEdge + pagePitchRatio / 2) / pagePitchRatio);
            
        } else if (pageLayoutDirection == FvBook.PageLayoutDirection.RTL) {
            // RTL
            pageCountTmp = (int)(((1 - leftEdge) - pagePitchRatio / 2) / pagePitchRatio);
            
        } else {
            return 0;
        }
        
        // 末尾より後ろのページ分を合計する
        float ret = 0;
        for (int i = pageCountTmp; i >= pageCount; i--) {
            ret += calcPageDistributionValue(i, pageCount, bookPosition, true, pageLayoutDirection);
        }

        return ret;
    }


    float calcPageWidth(float bookZoom, float aspectRatio, float diagonal) {
        double pageTiltRadians = Math.toRadians(20.0);
        double pageBaseRotationRadians = Math.toRadians(mBasePageRotation);
        // Width follows the standard width scaled by sqrt((As^2 + 1) / (a^2 + 1)). Diagonal scales
        // it linearly, so doubling the diagonal doubles the width.
        float projectedWidth = (float)(Math.sqrt(mStandardPageWidth * mStandardPageWidth * (mStandardAspectRatio * mStandardAspectRatio + 1) / (aspectRatio * aspectRatio + 1)) * diagonal / mStandardDiagonal);
        return projectedWidth;
    }


    /**
     * 基準ページの幅。ズーム値と基準アスペクト比から計算する。
     */
    float calcStandardPageWidth(float frontPageLocalBottomZoom, float standardAspectRatio) {
        float pageTiltRadians = (float)Math.toRadians(20.0);
        float pageBaseRotationRadians = (float)Math.toRadians(mBasePageRotation);

        float frontPageLocalMinScale = frontPageLocalBottomZoom;
        // Divides the zoom by sin(base rotation)·sin 20° + ratio·cos 20°. With base rotation 0 and
        // ratio √2, the divisor is about 1.329, so zoom 0.512 gives about 0.385.
        float result = frontPageLocalMinScale / (float)(Math.sin(pageBaseRotationRadians) * Math.sin(pageTiltRadians) + standardAspectRatio * Math.cos(pageTiltRadians));
        return result;
    }


    float calcPageWidthOnScreen(float basePageRotation, float pageWidth) {
        // Projects the width by the cosine of the rotation: 60° halves it, and ±θ give the same
        // width.
        return (float)(pageWidth * Math.cos((float)Math.toRadians(basePageRotation)));
    }


    /**
     * Half of each spread page's on-screen width plus a 0.01 gap; 0 when either index is negative.
     * Non-negative indices must be inside the list.
     */
    float calcPageSpreadDistance(List<FvPage> pageList, int indexLeft, int indexRight) {
        float pageSpreadDistance;
        if (indexLeft >= 0 && indexRight >= 0) {
            float leftPageWidthOnScreen = pageList.get(indexLeft).getWidthOnScreen();
            float rightPageWidthOnScreen = pageList.get(indexRight).getWidthOnScreen();
            pageSpreadDistance = leftPageWidthOnScreen / 2 + rightPageWidthOnScreen / 2 + 0.01f;
        } else {
            pageSpreadDistance = 0;
        }
        
        return pageSpreadDistance;
    }


    /**
     * First sums the weights that receive extra spacing. Inner pages count fully; spread pages and
     * end pages count half. An end page that is the outer page of the spread in the current
     * direction is left out, and so is page 0 when the direction is neither LTR nor RTL. The
     * blank-space sums are added on. The second loop then walks pages left to right on screen,
     * reversed in RTL, and places each one.
     */
    void updateAllPagePositionsX(List<FvPage> pageList, FvBook.PageLayoutDirection pageLayoutDirection,
                                 float basePagePitch, float pageSpreadDistance, int pageSpreadIndexLeft,
                                 int pageSpreadIndexRight, float additionalDistanceForDynamicPages,
                                 float firstBlankSpaceDistributionValue, float lastBlankSpaceDistributionValue) {
        
        float sumOfAdditional = 0.0f; 
        for (int pageIndex = 0; pageIndex < pageList.size(); pageIndex++) {
            FvPage page = pageList.get(pageIndex);
            
            float additional;
            if (pageIndex == 0) {
                if ((pageIndex == pageSpreadIndexLeft || pageLayoutDirection != FvBook.PageLayoutDirection.LTR)
                        && (pageIndex == pageSpreadIndexRight || pageLayoutDirection != FvBook.PageLayoutDirection.RTL)) {
                    continue;
                }
                additional = page.getDistributionValueForPosition();
                additional /= 2;
                    
            } else if (pageIndex == pageList.size() - 1) {
                if (pageIndex == pageSpreadIndexRight && pageLayoutDirection == FvBook.PageLayoutDirection.LTR){
                    continue;
                }
                if (pageIndex == pageSpreadIndexLeft && pageLayoutDirection == FvBook.PageLayoutDirection.RTL){
                    continue;
                }
                additional = page.getDistributionValueForPosition();
                additional /= 2;
                
            } else {
                if (pageIndex == pageSpreadIndexLeft) {
                    additional = page.getDistributionValueForPosition();
                    additional /= 2;

                } else if (pageIndex == pageSpreadIndexRight) {
                    additional = page.getDistributionValueForPosition();
                    additional /= 2;
                } else {
                    additional = page.getDistributionValueForPosition();
                }
            }
            sumOfAdditional += additional;
        }
        // Dividing every share by this total makes the extra distances add up to about
        // additionalDistanceForDynamicPages.
        sumOfAdditional += firstBlankSpaceDistributionValue + lastBlankSpaceDistributionValue;
        
        float posX = 0.0f; 
        int index = 0;
        for (int pageIndex0 = 0; pageIndex0 < pageList.size(); pageIndex0++) {
            if (pageLayoutDirection == FvBook.PageLayoutDirection.RTL) {
                index = pageList.size() - (pageIndex0 + 1);
            } else if (pageLayoutDirection == FvBook.PageLayoutDirection.LTR) {
                index = pageIndex0;
            }

            FvPage page = pageList.get(index);

            if (pageIndex0 == 0) {
                posX += page.getWidthOnScreen() / 2;
                if (sumOfAdditional != 0) {
                    if (pageLayoutDirection == FvBook.PageLayoutDirection.RTL) {
                        // The screen-left end is the book's end in RTL, so the trailing
                        // blank-space weight goes first.
                        posX += additionalDistanceForDynamicPages * lastBlankSpaceDistributionValue / sumOfAdditional;
                    } else if (pageLayoutDirection == FvBook.PageLayoutDirection.LTR) {
                        posX += additionalDistanceForDynamicPages * firstBlankSpaceDistributionValue / sumOfAdditional;
                    }
                }
                
                page.setPositionX(posX);

                if ( index != pageSpreadIndexLeft && sumOfAdditional != 0 ) {
                    posX += page.getDistributionValueForPosition() * additionalDistanceForDynamicPages / sumOfAdditional / 2;
                }
            }
            else
            {
                // The left spread page gets its leading half share but no trailing half. The right
                // spread page then advances by exactly the spread distance, so the two sit that
                // far apart.
                if (index == pageSpreadIndexLeft) {
                    posX += basePagePitch;
                    if (sumOfAdditional != 0) {
                        posX += page.getDistributionValueForPosition() * additionalDistanceForDynamicPages / sumOfAdditional / 2;
                    }
                    page.setPositionX(posX);
                } else if (index == pageSpreadIndexRight) {
                    posX += pageSpreadDistance;
                    page.setPositionX(posX);

                    if ( sumOfAdditional != 0 ) {
                        posX += page.getDistributionValueForPosition() * additionalDistanceForDynamicPages / sumOfAdditional / 2;
                    }
                } else {
                    posX += basePagePitch;
                    if (sumOfAdditional != 0) {
                        posX += page.getDistributionValueForPosition() * additionalDistanceForDynamicPages / sumOfAdditional / 2;
                    }
                    page.setPositionX(posX);

                    if ( sumOfAdditional != 0 ) {
                        posX += page.getDistributionValueForPosition() * additionalDistanceForDynamicPages / sumOfAdditional / 2;
                    }
                }
            }
        }
    }


    /**
     * Subtracts the scaled displacement from the base rotation and mirrors the result for pages
     * past the focus. For example, base 60, displacement 30 and weight 0.5 give 45, which becomes
     * −45 for an LTR slot after the focus. RTL flips slots at or before the focus after removing
     * mDummyPageBaseIndex. Index −1 returns the base rotation unchanged.
     */
    float calcPageRotation(int index, FvBook.PageLayoutDirection pageLayoutDirection, int focusPageIndex, float distributionValueForRotation) {
        float rot = mBasePageRotation;
        if (index == -1) {
            return rot;
        }
        rot -= mMaxPageRotationDisplacement * distributionValueForRotation;
        if (pageLayoutDirection == FvBook.PageLayoutDirection.LTR && index > focusPageIndex) {
            rot *= -1.0f;
        } else if (pageLayoutDirection == FvBook.PageLayoutDirection.RTL && index - mDummyPageBaseIndex <= focusPageIndex) {
            rot *= -1.0f;
        }
        return rot;
    }


    float calcTotalAdditionalDistanceOfDynamicPages(List<FvPage> arrangedPageList, FvBook.PageLayoutDirection pageLayoutDirection, float pageSpreadDistance) {
        if (arrangedPageList.size() <= 1) return 0;

        float leftPageWidthOnScreen = 0.0f;
        float rightPageWidthOnScreen = 0.0f;

        if ( pageLayoutDirection == FvBook.PageLayoutDirection.LTR ) {
            leftPageWidthOnScreen = arrangedPageList.get(0).getWidthOnScreen() / 2;
            rightPageWidthOnScreen = arrangedPageList.get(arrangedPageList.size() - 1).getWidthOnScreen() / 2;
        } else if ( pageLayoutDirection == FvBook.PageLayoutDirection.RTL ) {
            leftPageWidthOnScreen = arrangedPageList.get(arrangedPageList.size() - 1).getWidthOnScreen() / 2;
            rightPageWidthOnScreen = arrangedPageList.get(0).getWidthOnScreen() / 2;
        }

        // With screen-edge widths of 0.2 each and a spread of 0.25, 0.9 − (0.1 + 0.1 + 0.25) =
        // 0.45; overfull rows yield 0.
        float ret = 0.9f - ( leftPageWidthOnScreen + rightPageWidthOnScreen + pageSpreadDistance );

        return ret < 0.0f ? 0.0f : ret;

    }


    /**
     * Spreads 0.1 over the gaps between slots. A spread uses one gap of its own, so 10 slots give
     * 0.1 / 9 ≈ 0.0111 without a spread and 0.0125 with one.
     */
    float calcPagePitch(float pageCount, float pageSpreadDistance) {
        if ( pageCount <= 1 ) return 0;
        return 0.1f / ( pageSpreadDistance == 0 ? pageCount - 1 : pageCount - 2 );
    }
}
