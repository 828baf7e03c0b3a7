package com.epson.flipview.widgets.fvbook;

import com.epson.flipview.FvConstValues;

import java.util.List;

/**
 * Lays pages out at one constant pitch across the horizontal range 0 to 1. The only exception is a
 * wider gap between the two pages of the focused spread. There are no dynamic pages, so the three
 * overrides below return 0 or do nothing.
 */
public class FvPageArrangerFixedPitch extends FvPageArranger {

    @Override
    public int getDynamicPagesCount() {
        return 0;
    }

    @Override
    public float getDynamicPagesProportion() {
        return 0;
    }

    @Override
    public void amplifyDynamicPagePitch(float scrollPitch) {

    }

    /**
     * Update display pages layout.
     * @param drawPages Pages in current display.
     * @param focusedPageAbility The index of the focused page.
     * @param layoutDirection Layout direction of FvBook.
     * @param viewPosition The position of the viewport on the book (0 means the first page, 1 is the second...).
     * @param baseOnScreenPageWidth Base page width on screen, capped at 0.512f.
     */
    @Override
    synchronized void updatePageLayout(List<FvPage> drawPages, int focusedPageAbility, FvBook.PageLayoutDirection layoutDirection, int pageBaseIdx, float viewPosition, float baseOnScreenPageWidth, float baseOnScreenAx, float baseOnScreenAy) {
        // A NaN or infinite width returns early and leaves every page with the layout of the
        // previous call.
        if(Float.isInfinite(baseOnScreenPageWidth) || Float.isNaN(baseOnScreenPageWidth)){
            return;
        }

        /*  when baseOnScreenPageWidth bigger than 0.512f, then the page is not fit the screnn, so using 0.512f. */
        if(baseOnScreenPageWidth > 0.512f){
            baseOnScreenPageWidth = 0.512f;
        }

        // Calculate each page's width.
        for (FvPage page : drawPages) {
            page.setWidth(calcPageWidth(baseOnScreenPageWidth, page.getAspectRatio()));
            // Rotation is set only in the later loop, so this on-screen width uses the rotation
            // left by the previous call.
            page.setWidthOnScreen(calcPageWidthOnScreen(page.getRotation(), page.getWidth()));
        }

        int focusedPageIndexLeft  = getPageSpreadIndexLeft (focusedPageAbility, drawPages.size(), layoutDirection);
        int focusedPageIndexRight = getPageSpreadIndexRight(focusedPageAbility, drawPages.size(), layoutDirection);
        // The spread distance is 0 unless both spread indices are non-negative.
        float spreadDistance = this.calcPageSpreadDistance(drawPages, focusedPageIndexLeft, focusedPageIndexRight);
        float pitch = this.calcPagePitch(drawPages, layoutDirection, spreadDistance);

        // Calculate each page's position and rotation.
        for (int i = 0; i < drawPages.size(); i++) {
            FvPage page = drawPages.get(i);
            page.setPositionX(this.calcPagePositionX(drawPages, i, layoutDirection, pitch, spreadDistance, focusedPageAbility));
            page.setRotation(this.calcPageRotation(i, viewPosition, page.getPositionX(), layoutDirection, focusedPageAbility));
        }
    }

    /**
     * Return page width.
     *
     * @param baseOnScreenWidth return pageWidth = baseOnScreenWidth / (sin(70deg)*sin(20deg) + ratio*cos(20deg)).
     * @param ratio Aspect ratio of the page.
     * @return Page width.
     */
    private float calcPageWidth(float baseOnScreenWidth, float ratio) {
        float pageTiltRadians = (float) Math.toRadians(20.0f);
        float pageBaseRotationRadians = (float) Math.toRadians(70.0f);
        // With ratio 1 the divisor is sin70*sin20 + cos20 ≈ 0.321 + 0.940 = 1.261, so a base of
        // 0.512 gives a width of about 0.406.
        return baseOnScreenWidth / (float) (Math.sin(pageBaseRotationRadians) * Math.sin(pageTiltRadians) + ratio * Math.cos(pageTiltRadians)) ;
    }

    private float calcPageWidthOnScreen(float rotation, float pageWidth) {
        // Occupied width on screen = page width at full decent * cos(rotation)
        return (float)(pageWidth * Math.cos((float) Math.toRadians(rotation)));
    }

    private float calcPagePitch(List<FvPage> drawPages, FvBook.PageLayoutDirection layoutDirection, float spreadDistance) {
        // Zero or one page has no gaps, and returning here keeps the division below off a zero
        // count.
        if (drawPages.size() <= 1) {
            return 0;
        }

        float firstPageWidthOnScreenHalf = 0;
        float lastPageWidthOnScreenHalf = 0;
        if (layoutDirection == FvBook.PageLayoutDirection.LTR) {
            firstPageWidthOnScreenHalf = drawPages.get(0).getWidthOnScreen() / 2.0f;
            lastPageWidthOnScreenHalf = drawPages.get(drawPages.size() - 1).getWidthOnScreen() / 2.0f;
        } else if (layoutDirection == FvBook.PageLayoutDirection.RTL) {
            lastPageWidthOnScreenHalf = drawPages.get(0).getWidthOnScreen() / 2.0f;
            firstPageWidthOnScreenHalf = drawPages.get(drawPages.size() - 1).getWidthOnScreen() / 2.0f;
        }

        float pitch;
        if (spreadDistance == 0f) {
            pitch = (1.f - (firstPageWidthOnScreenHalf + lastPageWidthOnScreenHalf)) / (float)(drawPages.size() - 1);
        } else {
            // The spread takes the place of one pitch gap, so n-2 gaps remain. For 5 pages with
            // end halves 0.1 + 0.1 and a spread of 0.3, the pitch is (1 - 0.5) / 3 ≈ 0.167.
            pitch = (1.f - (firstPageWidthOnScreenHalf + lastPageWidthOnScreenHalf + spreadDistance)) / (float)(drawPages.size() - 2);
        }
        return pitch;
    }

    private float calcPageSpreadDistance(List<FvPage> drawPages, int focusedPageIndexLeft, int focusedPageIndexRight) {
        if (focusedPageIndexLeft >= 0 && focusedPageIndexRight >= 0) {
            return drawPages.get(focusedPageIndexLeft).getWidthOnScreen() / 2.0f +
                    drawPages.get(focusedPageIndexRight).getWidthOnScreen() / 2.0f + 0.01f;
        } else {
            return 0f;
        }
    }

    private float calcPagePositionX(List<FvPage> drawPages, int pageIndex, FvBook.PageLayoutDirection layoutDirection, float pitch, float spreadDistance, int focusedPageIndex) {
        if (pageIndex == -1) {
            return -1f;
        }

        float positionX = -1f;
        if (layoutDirection == FvBook.PageLayoutDirection.LTR) {
            // Page 0's left edge sits at 0. Pages past the focused index swap one pitch for the
            // spread distance.
            positionX = drawPages.get(0).getWidthOnScreen() / 2.0f + pitch * pageIndex;
            if (pageIndex > focusedPageIndex && spreadDistance > 0f) {
                positionX = positionX + spreadDistance - pitch;
            }
        } else if (layoutDirection == FvBook.PageLayoutDirection.RTL) {
            // This mirrors the left-to-right case from the right edge at 1.
            positionX = 1 - (pitch * pageIndex + drawPages.get(0).getWidthOnScreen() / 2.0f);
            if (pageIndex > focusedPageIndex && spreadDistance > 0f) {
                positionX = positionX - spreadDistance + pitch;
            }
        }
        return positionX;
    }

    /**
     * calculate page rotation.
     * @param pageIndex The page index.
     * @param viewPosition The position of the viewport on the book (0 means the first page, 1 is the second...).
     * @param positionX The horizontal position of the page.
     * @param layoutDirection Layout direction of FvBook.
     * @param focusedPageIndex Pages on one side of this index are rotated the other way.
     * @return The rotation angle in degrees.
     */
    private float calcPageRotation(int pageIndex, float viewPosition, float positionX, FvBook.PageLayoutDirection layoutDirection, int focusedPageIndex) {

        if (pageIndex == -1) {
            return 70.f;
        }

        int rotationBase = 70;

        // A page centred on the view position is looked up at key 0.5.
        float rotation = rotationBase - FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.get( (viewPosition - positionX) + 0.5f ) * 40.f;
        int rotationSeparatePageIndex = focusedPageIndex;
        // Pages on either side of the focused index tilt in opposite directions.
        if ((layoutDirection == FvBook.PageLayoutDirection.LTR && pageIndex > rotationSeparatePageIndex) || (layoutDirection == FvBook.PageLayoutDirection.RTL && pageIndex <= rotationSeparatePageIndex)) {
            rotation = -rotation;
        }
        return rotation;
    }
}
