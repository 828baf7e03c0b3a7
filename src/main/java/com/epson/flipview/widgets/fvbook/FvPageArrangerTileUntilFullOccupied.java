/*
 * Chooses, on every layout update, between the inherited standard layout and a single row of
 * tiles. tileViewWillOverflowWidth measures the row and reports whether it extends past 1. If it
 * does, the standard layout runs with depression compensation 0; otherwise arrangeInTileView
 * places the pages with −20. mCurrentArrangeMode remembers the choice, and the listener hears only
 * of changes.
 */
package com.epson.flipview.widgets.fvbook;

import java.util.List;

/**FvPageArrangerStandard based Tile View*/
public class FvPageArrangerTileUntilFullOccupied extends FvPageArrangerStandard {

    /**The distance between pages*/
    private float mPageGap = 0;

    /**
     * Starts undecided so the first updatePageLayout always reports a mode to the listener.
     */
    private ArrangeMode mCurrentArrangeMode = ArrangeMode.ARRANGE_MODE_NOT_DECIDED;

    public enum ArrangeMode {
        /**This indicates that FvPageArrangerTileUntilFullOccupied is using tile mode for arranging pages*/
        ARRANGE_MODE_TILE,
        /**This indicates that FvPageArrangerTileUntilFullOccupied is using normal strategy for arranging pages*/
        ARRANGE_MODE_STANDARD,
        ARRANGE_MODE_NOT_DECIDED,//Just for internal use
    }

    private final static float OVERLAP_TILT = 1;

    public void setPageGap(float pageGap) {
        this.mPageGap = pageGap;
    }

    public float getPageGap(){
        return this.mPageGap;
    }

    public ArrangeMode getCurrentArrangeMode() {
        return mCurrentArrangeMode;
    }

    @Override
    synchronized void updatePageLayout(List<FvPage> pages, int mainPage, FvBook.PageLayoutDirection pageLayoutDirection, int visiblePageIndex, float cornerRadius, float scroll, float pageScale, float distributionScale) {
        // The check also writes positionX while measuring; the tile branch rewrites every page's
        // position afterwards.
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

    /**Arranging pages in tile view*/
    private void arrangeInTileView(List<FvPage> pages, int mainPage, FvBook.PageLayoutDirection pageLayoutDirection, int visiblePageIndex, float cornerRadius, float scroll, float pageScale, float distributionScale) {
        float pagePositionX1stPass = 0;//Used only for calculate first pass.

        // The row begins at half a gap, so each outer margin is half a gap.
        pagePositionX1stPass += mPageGap/2;
        for(FvPage page : pages){
            float pageWidth;
            float pageHeight;
            // The longer side is set to scroll: aspect 2 with scroll 0.2 gives width 0.1 and
            // height 0.2; aspect 0.5 gives height 0.1 and width 0.2.
            if(page.getAspectRatio() > 1){
                pageWidth = scroll / page.getAspectRatio();
                pageHeight = scroll;
            }else{
                pageHeight = scroll * page.getAspectRatio();
                pageWidth = scroll;
            }

            // The tilt factor is 1 at content rotation 0 or 180 (width used), 0 at 90 or 270
            // (height used) and 0.5 at 45, blending linearly between them.
            float currentTiltFactor = Math.abs(Math.abs(page.getContentRotation() - 180) - 90) / 90;
            float widthOnTileView = pageWidth * currentTiltFactor + pageHeight * (1 - currentTiltFactor);

            page.setPositionX(pagePositionX1stPass + widthOnTileView/2 * page.getScale());
            pagePositionX1stPass += (widthOnTileView * page.getScale() + this.mPageGap);
            page.setWidth(pageWidth);

            // r is the whole-degree rotation within its quarter turn, folded into 0..45; 60 gives
            // 30, and 30 stays 30.
            float r = (int)page.getContentRotation() % 90;
            if(r > 45){
                r = 90 - r;
            }
            float o;
            // The ternary applies to the whole product, so the page gets +1 when r/45 ×
            // cornerRadius × page count is at most mainPage and −1 otherwise.
            o = r * 1/45 * cornerRadius * pages.size() <= mainPage ? OVERLAP_TILT : -OVERLAP_TILT;
            page.setRotation(o);

            // Every page gets the equal weight 1 / page count.
            page.setDistributionValueForPosition(1f / pages.size());
        }
    }

    /**Detect whether the pages in tile view will overflow the screen width.*/
    private boolean tileViewWillOverflowWidth(List<FvPage> pages, int mainPage, FvBook.PageLayoutDirection pageLayoutDirection, int visiblePageIndex, float cornerRadius, float scroll, float pageScale, float distributionScale) {
        float pagePositionX1stPass = 0;//Used only for calculate first pass.

        pagePositionX1stPass += mPageGap/2;
        for(FvPage page : pages){
            final boolean isLandscape = page.getAspectRatio() > 1;

            float pageWidth;
            float pageHeight;
            if(isLandscape){
                pageWidth = scroll / page.getAspectRatio();
                pageHeight = scroll;
            }else{
                pageHeight = scroll * page.getAspectRatio();
                pageWidth = scroll;
            }

            float currentTiltFactor = Math.abs(Math.abs(page.getContentRotation() - 180) - 90) / 90;
            float widthOnTileView = pageWidth * currentTiltFactor + pageHeight * (1 - currentTiltFactor);

            page.setPositionX(pagePositionX1stPass + widthOnTileView/2 * page.getScale());
            pagePositionX1stPass += (widthOnTileView * page.getScale() + this.mPageGap);
            // Overflow means the running edge minus its trailing half gap passes 1, and the loop
            // stops at the first page that crosses. With gap 0.02 and widths 0.3, three pages end
            // at 0.96 and a fourth reaches 1.28.
            if(pagePositionX1stPass - this.mPageGap/2 > 1){
                return true;
            }
        }
        return false;
    }

    /**Listener to observe mCurrentArrangeMode whenever the value is changed.*/
    public interface OnArrangeModeChangedListener{
        /**@param newArrangeMode Indicates the mCurrentArrangeMode*/
        void onArrangeModeChanged(ArrangeMode newArrangeMode);
    }
    /**
     * Null until set; updatePageLayout checks it before each call.
     */
    private OnArrangeModeChangedListener mOnArrangeModeChangedListener = null;
    public void setOnArrangeModeChangedListener(OnArrangeModeChangedListener listener){
        mOnArrangeModeChangedListener = listener;
    }
}
