/*
 * Chooses between the inherited standard layout and a centred row of tiles, switching as the tile
 * arranger does: a row wider than 1 falls back to the standard layout with depression compensation
 * 0, otherwise arrangeInTileView runs with −20, and the listener hears of mode changes. The tile
 * row is measured in a first pass, shifted so it is centred and offset by 0.5 − cornerRadius, then
 * laid out in a second pass. If the first or last page then lies past its edge limit, that page is
 * pinned at the limit and the pages between it and 0.5 are respaced and tilted by the inherited
 * mBasePageRotation. calcMimicScale optionally rescales every page size.
 */
package com.epson.flipview.widgets.fvbook;

import com.epson.flipview.FvConstValues;

import java.util.List;

/**FvPageArrangerStandard based Stack View*/
public class FvPageArrangerTileUntilFullOccupiedStack extends FvPageArrangerStandard {

    /**The distance between pages*/
    private float mPageGap = 0;

    /**
     * If it is set to true, the page size in stack view is scaled by calcMimicScale(), mimicking the diagonal size of tilted pages.
     */
    private boolean mMimicsDiagonalSize = false;

    /**
     * Starts undecided so the first update always reaches the listener.
     */
    private ArrangeMode mCurrentArrangeMode = ArrangeMode.ARRANGE_MODE_NOT_DECIDED;

    public enum ArrangeMode {
        /**This indicates that FvPageArrangerTileUntilFullOccupiedStack is using tile mode for arranging pages*/
        ARRANGE_MODE_TILE,
        /**This indicates that FvPageArrangerTileUntilFullOccupiedStack is using normal strategy for arranging pages*/
        ARRANGE_MODE_STANDARD,
        ARRANGE_MODE_NOT_DECIDED,//Internal use.
    }

    private final static float OVERLAP_TILT = 1;

    /**
     * correctedWidth = overflow ratio × 0.4 is the weight of the table curve against a straight
     * linear spread; a ratio of 1 gives 40% curve and 60% linear.
     */
    private final float DISTRIBUTION_PROPORTION_RATIO = 0.4f;//When the page positions overflow from screen left / right, the distribution proportion of the moved pages is adjusted according to the DISTRIBUTION_PROPORTION_RATIO and the overflow ratio.

    public void setPageGap(float pageGap) {
        this.mPageGap = pageGap;
    }
    public float getPageGap(){
        return this.mPageGap;
    }

    public void setMimickingDiagonalSizeEnabled(boolean mimicsDiagonalSize){
        mMimicsDiagonalSize = mimicsDiagonalSize;
    }
    public boolean mimicsDiagonalSize(){
        return mMimicsDiagonalSize;
    }

    public ArrangeMode getCurrentArrangeMode() {
        return mCurrentArrangeMode;
    }

    public interface OnArrangeModeChangedListener{
        /**
         * The callback of onArrangeModeChangedListener;
         * @param newArrangeMode Indicates the new arrange mode.
         */
        void onArrangeModeChanged(ArrangeMode newArrangeMode);
    }
    private OnArrangeModeChangedListener mOnArrangeModeChangedListener = null;
    /**Sets the listener which is called whenever the arrangeMode is changed*/
    public void setOnArrangeModeChangedListener(OnArrangeModeChangedListener listener){
        mOnArrangeModeChangedListener = listener;
    }

    @Override
    synchronized void updatePageLayout(List<FvPage> pages, int mainPage, FvBook.PageLayoutDirection pageLayoutDirection, int visiblePageIndex, float cornerRadius, float scroll, float pageScale, float distributionScale) {
        if(tileViewWillOverflowWidth(pages, mainPage, pageLayoutDirection, visiblePageIndex, cornerRadius, scroll, pageScale, distributionScale)){
            if(mCurrentArrangeMode != ArrangeMode.ARRANGE_MODE_STANDARD){
                mCurrentArrangeMode = ArrangeMode.ARRANGE_MODE_STANDARD;
                if(mOnArrangeModeChangedListener != null){
                    mOnArrangeModeChangedListener.onArrangeModeChanged(ArrangeMode.ARRANGE_MODE_STANDARD);
                }
            }
            for(FvPage page : pages){
                page.setDepressionCompensation(0);
            }
            super.updatePageLayout(pages, mainPage, pageLayoutDirection, visiblePageIndex, cornerRadius, scroll, pageScale, distributionScale);
        }else{
            if(mCurrentArrangeMode != ArrangeMode.ARRANGE_MODE_TILE){
                mCurrentArrangeMode = ArrangeMode.ARRANGE_MODE_TILE;
                if(mOnArrangeModeChangedListener != null){
                    mOnArrangeModeChangedListener.onArrangeModeChanged(ArrangeMode.ARRANGE_MODE_TILE);
                }
            }
            for(FvPage page : pages){
                page.setDepressionCompensation(-20);
            }
            arrangeInTileView(pages, mainPage, pageLayoutDirection, visiblePageIndex, cornerRadius, scroll, pageScale, distributionScale);
        }
    }

    /**
     * Returns s / (s·cos20° + sin(base)·sin20°) for s = pageScale and base = mBasePageRotation in
     * degrees; with base 0 this is 1 / cos20° ≈ 1.064. The result multiplies scroll in every pass.
     */
    private float calcMimicScale(float canvasMinimumLinearSize){
        final float tiltAngle = (float) Math.toRadians(20);
        final float baseTiltAngle = (float) Math.toRadians(mBasePageRotation);
        float scaledPageWidth = canvasMinimumLinearSize / (float) (canvasMinimumLinearSize * Math.cos(tiltAngle) + Math.sin(baseTiltAngle) * Math.sin(tiltAngle));
        return scaledPageWidth;
    }

    /**Arranging pages in stack view*/
    private void arrangeInTileView(List<FvPage> pages, int mainPage, FvBook.PageLayoutDirection pageLayoutDirection, int visiblePageIndex, float cornerRadius, float scroll, float pageScale, float distributionScale) {
        // Returning on an empty list keeps the get(0) and get(size − 1) calls below from running
        // with no pages.
        if(pages.isEmpty()){
            return;
        }

        float pagePositionX1stPass = 0;

        float correctionScale = 1;
        if(mMimicsDiagonalSize){
            correctionScale = calcMimicScale(pageScale);
        }

        // The first pass only measures: pagePositionX1stPass ends as the sum of scaled widths plus
        // one gap per page, and every position it writes is overwritten in the second pass.
        for(FvPage page : pages){

            float modifiedScroll = scroll * correctionScale;

            float pageWidth;
            float pageHeight;
            // Both formulas apply to every page, with no orientation test: aspect 2 and scroll 0.2
            // give width 0.1 and height 0.4.
            pageWidth = modifiedScroll / page.getAspectRatio();
            pageHeight = modifiedScroll * page.getAspectRatio();

            float currentTiltFactor = Math.abs(Math.abs(page.getContentRotation() - 180) - 90) / 90;
            float wider = pageWidth;
            float narrower = pageHeight;
            float widthOnTileView = wider * currentTiltFactor + narrower * (1 - currentTiltFactor);

            page.setPositionX(pagePositionX1stPass + widthOnTileView/2 * page.getScale());
            pagePositionX1stPass += widthOnTileView * page.getScale() + mPageGap;
        }

        /*For fixing the stack view's position centered.*/
        float correctionValue = (1 - pagePositionX1stPass) / 2;

        /*start to rearrange pages*/

        float pagePositionX2ndPass = 0;//Used only for calculate second pass.

        // The start offset is (1 − total)/2 + half a gap + 0.5 − cornerRadius. Example: 3 pages of
        // width 0.18, gap 0.02, cornerRadius 0.5 give total 0.6, start 0.21 and centres 0.30,
        // 0.50, 0.70, symmetric about 0.5.
        float pageGapOnEachSide = mPageGap / 2;
        correctionValue += pageGapOnEachSide;

        /*Shift relative to the screen center.*/
        correctionValue += 0.5f - cornerRadius;

        pagePositionX2ndPass += correctionValue;
        for(FvPage page : pages){

            float modifiedScroll = scroll * correctionScale;

            float pageWidth;
            float pageHeight;
            pageWidth = modifiedScroll / page.getAspectRatio();
            pageHeight = modifiedScroll * page.getAspectRatio();

            float currentTiltFactor = Math.abs(Math.abs(page.getContentRotation() - 180) - 90) / 90;
            float wider = pageWidth;
            float narrower = pageHeight;
            float widthOnTileView = wider * currentTiltFactor + narrower * (1 - currentTiltFactor);

            page.setPositionX(pagePositionX2ndPass + widthOnTileView/2 * page.getScale());
            pagePositionX2ndPass += widthOnTileView * page.getScale() + mPageGap;
            // The stored width blends pageWidth with the scaled scroll length, not with
            // pageHeight.
            page.setWidth(pageWidth*currentTiltFactor + modifiedScroll*(1-currentTiltFactor));

            /*Tilt based rotation*/
            float r = (int)page.getContentRotation() % 90;
            r = r > 45 ? 90 - r : r;
            float o;
            // Same rule as the tile arranger: +1 when r/45 × cornerRadius × page count is at most
            // mainPage, −1 otherwise; the overflow passes below may replace it.
            o = r * 1/45 * cornerRadius * pages.size() <= mainPage ? OVERLAP_TILT : -OVERLAP_TILT;
            page.setRotation(o);

            page.setDistributionValueForPosition(1f / pages.size());
        }

        /*Limit positions of the first and the last page.*/
        float modifiedScroll = scroll * correctionScale;

        FvPage lastPageInLeftOverflow;
        FvPage lastPageInRightOverflow;
        float pageWidthInLeftOverflow;
        float pageWidthInRightOverflow;
        float pageHeightInLeftOverflow;
        float pageHeightInRightOverflow;

        // The first page's centre must not fall below half its row width plus half a gap, and the
        // last page's centre must not exceed 1 minus that amount.
        lastPageInLeftOverflow = pages.get(0);
        lastPageInRightOverflow = pages.get(pages.size()-1);

        pageWidthInLeftOverflow = modifiedScroll / lastPageInLeftOverflow.getAspectRatio();
        pageHeightInLeftOverflow = modifiedScroll * lastPageInLeftOverflow.getAspectRatio();
        pageWidthInRightOverflow = modifiedScroll / lastPageInRightOverflow.getAspectRatio();
        pageHeightInRightOverflow = modifiedScroll * lastPageInRightOverflow.getAspectRatio();

        float tiltFactorInLeftOverflow = Math.abs(Math.abs(lastPageInLeftOverflow.getContentRotation() - 180) - 90) / 90;
        float tiltFactorInRightOverflow = Math.abs(Math.abs(lastPageInRightOverflow.getContentRotation() - 180) - 90) / 90;
        float widthOnTileViewInLeftOverflow = pageWidthInLeftOverflow * tiltFactorInLeftOverflow + pageHeightInLeftOverflow * (1 - tiltFactorInLeftOverflow);
        float widthOnTileViewInRightOverflow = pageWidthInRightOverflow * tiltFactorInRightOverflow + pageHeightInRightOverflow * (1 - tiltFactorInRightOverflow);

        float thoseLimitPositionInLeftOverflow = widthOnTileViewInLeftOverflow / 2 + mPageGap / 2;
        float thoseLimitPositionInRightOverflow = 1 - (widthOnTileViewInRightOverflow / 2 + mPageGap / 2);

        // Measures how far the first page is past its limit, relative to its width times half the
        // page count (integer division), capped at 1. Example: limit 0.1, position −0.1, width
        // 0.2, 4 pages give 0.2 / 0.4 = 0.5.
        float leftOverflowRatio = Math.min(1, (thoseLimitPositionInLeftOverflow - pages.get(0).getPositionX()) / (widthOnTileViewInLeftOverflow * (pages.size() / 2)));

        if(pages.get(0).getPositionX() < thoseLimitPositionInLeftOverflow){
            float thisPageIndex = 0;
            float thisPageWidth = 0;

            // Finds the last page in the leading run with centre below 0.5, then adds the fraction
            // of the way to the next page at which 0.5 falls. Example: centres −0.1, 0.2, 0.6 give
            // index 1 plus 0.3/0.4, so belowThreshold is 1.75.
            while(thisPageIndex + 1 < pages.size()){
                if(!(pages.get((int)thisPageIndex + 1).getPositionX() < 0.5f)){
                    break;
                }
                thisPageIndex++;
            }
            thisPageWidth = pages.get((int)thisPageIndex).getPositionX();

            float belowThreshold = thisPageIndex;
            if(thisPageIndex < pages.size() - 1){
                float nextPageWidth = pages.get((int)thisPageIndex + 1).getPositionX() - thisPageWidth;

                belowThreshold += (0.5f - thisPageWidth) / nextPageWidth;
            }

            pages.get(0).setPositionX(0 + thoseLimitPositionInLeftOverflow);
            // Pages 1 to floor(belowThreshold) are spread from the limit toward 0.5 by progression
            // k / belowThreshold; with belowThreshold 1.75, page 1 gets 0.571.
            for(int underPageIndex = 1 ; underPageIndex <= belowThreshold ; underPageIndex++){
                float progression = underPageIndex / belowThreshold;
                float controlledProgression = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(progression * 0.5f) * 2;

                float correctedWidth = leftOverflowRatio * DISTRIBUTION_PROPORTION_RATIO;

                controlledProgression = progression * (1 - correctedWidth) + controlledProgression * correctedWidth;
                float position = controlledProgression * (0.5f - thoseLimitPositionInLeftOverflow) + thoseLimitPositionInLeftOverflow;//0.5 : screenCenter

                pages.get(underPageIndex).setPositionX(position);
            }

            /* Correct the rotation of pages overflowing from canvas.*/
            for(int i = 0 ; i < belowThreshold && i < pages.size() ; i++){
                FvPage page = pages.get(i);
                float o;
                o = i <= mainPage ? OVERLAP_TILT : -OVERLAP_TILT;

                float oo = o * mBasePageRotation * leftOverflowRatio;
                final float centerDistance = Math.abs(page.getPositionX() - 0.5f)*2;
                oo *= centerDistance;
                page.setRotation(oo);
            }
        }

        /* Starting to enter the right overflow correction zone.*/
        if(pages.get(pages.size()-1).getPositionX() > thoseLimitPositionInRightOverflow){
            // Mirrors the left ratio, using the last page's distance past its limit.
            float rightOverflowRatio = Math.min(1, (pages.get(pages.size()-1).getPositionX() - thoseLimitPositionInRightOverflow) / (widthOnTileViewInRightOverflow * (pages.size() / 2)));

            float thisPageWidth = 0;
            float thisPageIndex = 0;

            // Counts pages from the end whose centre is beyond 0.5; thisPageWidth is the centre of
            // the innermost counted page. Example: centres 0.4, 0.8, 1.1 give count 2 and
            // innermost centre 0.8, which is 0.4 from the next page, so belowThreshold = 2 +
            // 0.3/0.4 = 2.75.
            while(thisPageIndex + 1 <= pages.size()){
                if(!(pages.get(pages.size()-(int)thisPageIndex-1).getPositionX() > 0.5f)){
                    break;
                }
                thisPageIndex++;
            }
            thisPageWidth = pages.get(pages.size()-(int)thisPageIndex).getPositionX();

            float belowThreshold = thisPageIndex;
            if(thisPageIndex <= pages.size() - 1){
                float nextPageWidth = thisPageWidth - pages.get(pages.size()-(int)thisPageIndex-1).getPositionX();

                belowThreshold += (thisPageWidth - 0.5f) / nextPageWidth;
            }

            pages.get(pages.size() - 1).setPositionX(thoseLimitPositionInRightOverflow);
            // Here the count includes the pinned last page, so progression divides by
            // belowThreshold − 1. With 3 pages and belowThreshold 2.75, page 1 gets 1/1.75 ≈
            // 0.571, and page 0 is below 3 − 2.75 = 0.25, which ends the loop.
            for(int pageIndex = pages.size()-2,  underPageIndex = 1 ; pageIndex >= pages.size() - belowThreshold ; pageIndex--, underPageIndex++){
                float progression = underPageIndex / (belowThreshold - 1);
                float controlledProgression = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(progression * 0.5f) * 2;

                float correctedWidth = rightOverflowRatio * DISTRIBUTION_PROPORTION_RATIO;

                controlledProgression = progression * (1 - correctedWidth) + controlledProgression * correctedWidth;
                float position = thoseLimitPositionInRightOverflow - controlledProgression * (thoseLimitPositionInRightOverflow - 0.5f);//0.5 : screenCenter

                pages.get(pageIndex).setPositionX(position);
            }

            /*Correct the rotation of pages overflowing from canvas.*/
            for(int i = pages.size()-1 ; i >= pages.size() - belowThreshold ; i--){
                FvPage page = pages.get(i);
                float o;
                o = i <= mainPage ? OVERLAP_TILT : -OVERLAP_TILT;

                float oo = o * mBasePageRotation * rightOverflowRatio;
                final float centerDistance = Math.abs(page.getPositionX() - 0.5f)*2;
                oo *= centerDistance;
                page.setRotation(oo);
            }
        }
    }

    /**Detect whether the pages in tile view will overflow the screen width.*/
    private boolean tileViewWillOverflowWidth(List<FvPage> pages, int mainPage, FvBook.PageLayoutDirection pageLayoutDirection, int visiblePageIndex, float cornerRadius, float scroll, float pageScale, float distributionScale) {
        float correctionScale = 1;
        if(mMimicsDiagonalSize){
            correctionScale = calcMimicScale(pageScale);
        }

        float pagePositionX1stPass = 0;

        pagePositionX1stPass += mPageGap/2;
        for(FvPage page : pages){
            float modifiedScroll = scroll * correctionScale;

            float pageWidth;
            float pageHeight;
            pageWidth = modifiedScroll / page.getAspectRatio();
            pageHeight = modifiedScroll * page.getAspectRatio();

            float currentTiltFactor = Math.abs(Math.abs(page.getContentRotation() - 180) - 90) / 90;
            float wider = pageWidth;
            float narrower = pageHeight;
            float widthOnTileView = wider * currentTiltFactor + narrower * (1 - currentTiltFactor);

            page.setPositionX(pagePositionX1stPass + widthOnTileView/2 * page.getScale());
            pagePositionX1stPass += widthOnTileView * page.getScale() + this.mPageGap;
            if(pagePositionX1stPass - this.mPageGap/2 > 1){
                return true;
            }
        }
        return false;
    }
}
