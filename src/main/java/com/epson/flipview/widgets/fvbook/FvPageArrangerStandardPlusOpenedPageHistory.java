/*
 * Lays out pages like the standard arranger, but when visiblePageIndex names a page before the
 * last one it opens an extra gap of one pitch beside that page. updatePageLayout first fills each
 * page's distribution value, rotation, width and on-screen width through inherited helpers. It
 * then derives the edge spaces, the two static spread pages, their distance and the pitch.
 * calcTotalAdditionalDistanceOfDynamicPages turns what remains of the 1 − 0.1 width into a
 * leftover distance, and updateAllPagePositionsX shares that leftover out by distribution weight
 * while writing each page's positionX.
 */
package com.epson.flipview.widgets.fvbook;

import java.util.List;

/**FvPageArrangerStandard which leaves additional space next to the opened page*/
public class FvPageArrangerStandardPlusOpenedPageHistory extends FvPageArrangerStandard{

    @Override
    synchronized void updatePageLayout(List<FvPage> pages, int mainPage, FvBook.PageLayoutDirection pageLayoutDirection, int visiblePageIndex, float cornerRadius, float scroll, float pageScale, float distributionScale){
        // A NaN or infinite scroll returns before any page is touched, so pages keep their
        // previous layout; values above 0.512 are capped before widths are derived from scroll.
        if(Float.isInfinite(scroll) || Float.isNaN(scroll)){
            return;
        } else if(scroll > 0.512f){
            scroll = 0.512f;
        }

        // Setter order matters: the rotation is computed from the distribution value set just
        // before it, and the on-screen width from the rotation and width set earlier in the same
        // pass.
        for(FvPage page : pages){
            int index = pages.indexOf(page);

            page.setDistributionValueForPosition(calcPageDistributionValue(index, pages.size(), cornerRadius, true, pageLayoutDirection));
            page.setRotation(calcPageRotation(index, pageLayoutDirection, mainPage, page.getDistributionValueForPosition()));
            page.setWidth(calcPageWidth(scroll, page.getAspectRatio(), page.getDiagonal()));
            page.setWidthOnScreen(calcPageWidthOnScreen(page.getRotation(), page.getWidth()));
        }

        float leftBaseSpace = calcFirstBlankSpaceDistributionValue(pages.size(), cornerRadius, pageLayoutDirection);
        float rightBaseSpace = calcLastBlankSpaceDistributionValue(pages.size(), cornerRadius, pageLayoutDirection);

        int leftStaticPageIndex = getPageSpreadIndexLeft(mainPage, pages.size(), pageLayoutDirection);
        int rightStaticPageIndex = getPageSpreadIndexRight(mainPage, pages.size(), pageLayoutDirection);
        float spreadPageDistance = calcPageSpreadDistance(pages, leftStaticPageIndex, rightStaticPageIndex);//distance between left static page and right static page


        float pitch = calcPagePitch(pages.size(), spreadPageDistance);

        float openedPageSpace;

        // The gap is zero when visiblePageIndex is negative or at or past the last index; with 5
        // pages, index 4 gives 0 and index 2 gives one pitch.
        if(visiblePageIndex < 0 || visiblePageIndex >= pages.size()-1){
            openedPageSpace = 0;
        }else{
            openedPageSpace = pitch;
        }

        // Computed after openedPageSpace because the opened gap shrinks the leftover that the
        // dynamic pages share.
        float totalAdditionalDistribution = calcTotalAdditionalDistanceOfDynamicPages(pages, pageLayoutDirection, spreadPageDistance, openedPageSpace);

        updateAllPagePositionsX(pages, pageLayoutDirection, pitch, spreadPageDistance, leftStaticPageIndex, rightStaticPageIndex, visiblePageIndex, openedPageSpace, totalAdditionalDistribution, leftBaseSpace, rightBaseSpace);
    }

    /**
     * The first pass sums the weights the leftover is split by. The second walks pages in visual
     * order, reversed for RTL, advancing a running x by pitch or spreadDistance plus each page's
     * share of totalAddDistance, and writes positionX. openedSpace is added before the visible
     * page in RTL and after it in LTR, so the gap lands on the same screen side of that page in
     * both directions.
     */
    private void updateAllPagePositionsX(
        List<FvPage>pages, FvBook.PageLayoutDirection layoutDirection,
        float pitch, float
        spreadDistance, int leftStaticPageIndex,
        int rightStaticPageIndex, int visiblePageIndex,
        float openedSpace, float totalAddDistance,
        float leftBaseSpace, float rightBaseSpace
    ){
        float totalDistribution = 0;
        for(FvPage page : pages){
            int index = pages.indexOf(page);

            float distributionOfthisPage;
            // The first and last pages and the static pages count half their distribution value,
            // other pages count it fully, and a static page at index 0 counts nothing. With 4
            // pages of value d, static pages 1 and 2, LTR: 4 × d/2 = 2d before the edge spaces are
            // added.
            if(index == 0){
                if(!(index == leftStaticPageIndex || index == rightStaticPageIndex)){
                    distributionOfthisPage = page.getDistributionValueForPosition() / 2;
                }else{
                    continue;
                }
            }else if(index == pages.size()-1){
                // && binds tighter than ||, so the last page is skipped only when it is the right
                // static page in LTR or the left static page in RTL.
                if(index == rightStaticPageIndex && layoutDirection == FvBook.PageLayoutDirection.LTR || index == leftStaticPageIndex && layoutDirection == FvBook.PageLayoutDirection.RTL){
                    continue;
                }else{
                    distributionOfthisPage = page.getDistributionValueForPosition() / 2;
                }
            }else if(index == leftStaticPageIndex){
                distributionOfthisPage = page.getDistributionValueForPosition() / 2;
            }else if(index == rightStaticPageIndex){
                distributionOfthisPage = page.getDistributionValueForPosition() / 2;
            }else{
                distributionOfthisPage = page.getDistributionValueForPosition();
            }
            totalDistribution += distributionOfthisPage;
        }

        totalDistribution += (leftBaseSpace + rightBaseSpace);
        int index = 0;
        float pagePosition = 0;
        for(int i = 0 ; i < pages.size() ; i++){
            if(layoutDirection == FvBook.PageLayoutDirection.RTL){
                index = pages.size() - (i + 1);
            }else if(layoutDirection == FvBook.PageLayoutDirection.LTR){
                index = i;
            }
            FvPage page = pages.get(index);

            if(index == visiblePageIndex){
                if(layoutDirection == FvBook.PageLayoutDirection.RTL){
                    pagePosition += openedSpace;
                }
            }

            if(i == 0){
                pagePosition += page.getWidthOnScreen() / 2;

                // With a zero weight total no leftover is spread, which also avoids dividing by
                // zero; the page then sits at half its on-screen width.
                if(!(totalDistribution == 0)){
                    if(layoutDirection == FvBook.PageLayoutDirection.RTL){
                        // The first visual page is pushed in by the share of the edge space on its
                        // side: the right base space in RTL, the left one in LTR.
                        pagePosition += (totalAddDistance * rightBaseSpace) / totalDistribution;
                    }else if(layoutDirection == FvBook.PageLayoutDirection.LTR){
                        pagePosition += (totalAddDistance * leftBaseSpace) / totalDistribution;
                    }
                }
                page.setPositionX(pagePosition);

                // A left static page, or in LTR a right static page, gets no trailing half share,
                // matching its zero weight in the first loop.
                if(!(index == leftStaticPageIndex || index == rightStaticPageIndex && layoutDirection == FvBook.PageLayoutDirection.LTR)){
                    if(!(totalDistribution == 0)) pagePosition += page.getDistributionValueForPosition() * totalAddDistance / totalDistribution / 2;
                }
            }else if(index == leftStaticPageIndex){
                // A left static page takes a half share only before it is placed, and a right
                // static page moves by spreadDistance and takes its half share only after, so when
                // one directly follows the other they stay exactly spreadDistance apart.
                pagePosition += pitch;
                if(!(totalDistribution == 0)) pagePosition += page.getDistributionValueForPosition() * totalAddDistance / totalDistribution / 2;
                page.setPositionX(pagePosition);
            }else if(index == rightStaticPageIndex){
                pagePosition += spreadDistance;
                page.setPositionX(pagePosition);

                if(!(totalDistribution == 0)) pagePosition += page.getDistributionValueForPosition() * totalAddDistance / totalDistribution / 2;
            }else{
                // An ordinary page gets a pitch, half its share before being placed and half
                // after. Example: value 0.2, totalAddDistance 0.3 and total weight 1.2 give 0.025
                // on each side.
                pagePosition += pitch;
                if(!(totalDistribution == 0)) pagePosition += page.getDistributionValueForPosition() * totalAddDistance / totalDistribution / 2;
                page.setPositionX(pagePosition);

                if(!(totalDistribution == 0)) pagePosition += page.getDistributionValueForPosition() * totalAddDistance / totalDistribution / 2;
            }

            if(index == visiblePageIndex){
                if(layoutDirection == FvBook.PageLayoutDirection.LTR){
                    pagePosition += openedSpace;
                }
            }
        }
    }

    /**
     * The leftover is 1 − 0.1 minus the outer half widths of the end pages, the spread distance
     * and the opened gap, floored at 0; zero or one page yields 0. Example: halves 0.1 and 0.1,
     * spread 0.3, opened 0.1 give 0.9 − 0.6 = 0.3.
     */
    private float calcTotalAdditionalDistanceOfDynamicPages(final List<FvPage> pages, FvBook.PageLayoutDirection pageLayoutDirection, float spreadDistance, float openedPageSpace){
        if(pages.size() <= 1){
            return 0;
        }

        float leftBaseDistance = 0;
        float rightBaseDistance = 0;
        if(pageLayoutDirection == FvBook.PageLayoutDirection.LTR){
            leftBaseDistance = pages.get(0).getWidthOnScreen() / 2;
            rightBaseDistance = pages.get(pages.size()-1).getWidthOnScreen() / 2;
        }else if(pageLayoutDirection == FvBook.PageLayoutDirection.RTL){
            rightBaseDistance = pages.get(0).getWidthOnScreen() / 2;
            leftBaseDistance = pages.get(pages.size()-1).getWidthOnScreen() / 2;
        }
        float totalAdditionalDistance = (1 - 0.1f) - (leftBaseDistance + rightBaseDistance + spreadDistance + openedPageSpace);
        if(totalAdditionalDistance < 0){
            totalAdditionalDistance = 0;
        }
        return totalAdditionalDistance;
    }
}
