package com.epson.flipview.widgets;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

/**
 * Shows two pages of an FvBook side by side. It tracks the left and right page indices and
 * forwards book events to its own listeners.
 */
public class FvLinkingBookPanelDual extends FvWidget
        implements FvBook.OnPageTapListener,
        FvBook.OnPageListChangedListener,
        FvBook.OnPageSwapFixedListener {

    /**
     * Static, so one lock is shared by every instance of this panel.
     */
    private static Object mCurrentIndexLock = new Object();


    private FvBook mBook = null;
    private FvBook.OnPageListChangedListener mPageListChangedListener = null;
    private FvBook.OnPageSwapFixedListener mPageSwapFixedListener = null;

    /**
     * -1 marks an empty slot.
     */
    private int mCurrentIndexLeft = -1;
    private int mCurrentIndexRight = -1;

    private int mPreviousIndexLeft = -1;
    private int mPreviousIndexRight = -1;

    private FvPage mCurrentPageLeft = null;
    private FvPage mCurrentPageRight = null;

    /**
     * When true, page 0 sits in the left slot of its spread.
     */
    private boolean mFirstPageOnTheLeft = true;

    private DeletingAnimation mDeletingAnimation = new DeletingAnimation();

    private FvHandWriteCanvas mHandwriteCanvasLeft = null;
    private FvHandWriteCanvas mHandwriteCanvasRight = null;

    private enum ZoomSwipeDirection
    {
        LEFT,
        RIGHT
    }

    /**
     * Gives both slots' indices before and after a change. -1 means the slot was or is empty.
     */
    public interface OnCurrentPageChangedListener
    {
        public void onCurrentPageChanged(int previousIndexLeft, int currentIndexLeft, int previousIndexRight, int currentIndexRight);
    }
    private OnCurrentPageChangedListener mOnCurrentPageChangedListener = null;

    @Override
    public void onPageRemoved(FvBook book, FvPage deletingPage, int pageIndex)
    {
        mDeletingAnimation.deletingPage = deletingPage;
        mPreviousIndexLeft = mCurrentIndexLeft;
        mPreviousIndexRight = mCurrentIndexRight;


        int pageCount = mBook.getPageCount();

        if(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
            // A left page with no right page is a lone page at the end. Step back one spread, so
            // left 6 becomes left 4 with right 5.
            if(mCurrentIndexLeft >=0 && mCurrentIndexRight < 0)
            {
                mCurrentIndexLeft -= 2;
                mCurrentIndexRight = mCurrentIndexLeft +1;
                mDeletingAnimation.deletingLastPage = true;
            }
            else
            {
                mDeletingAnimation.deletingLastPage = false;
            }

            // The spread may now reach past the shortened list. Empty that slot instead of
            // pointing at a missing page.
            if (mCurrentIndexRight >= pageCount) {
                mCurrentIndexRight = -1;
            }
        }else{
            // Mirror of the LTR case: a lone right page steps back one spread, so right 6 becomes
            // right 4 with left 5.
            if(mCurrentIndexLeft < 0 && mCurrentIndexRight >=0)
            {
                mCurrentIndexRight -= 2;
                mCurrentIndexLeft = mCurrentIndexRight+1;
                mDeletingAnimation.deletingLastPage = true;
            }else{
                mDeletingAnimation.deletingLastPage = false;
            }

            if(mCurrentIndexLeft >= pageCount)
            {
                mCurrentIndexLeft = -1;
            }
        }

        mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
        mCurrentPageRight = mBook.getPage(mCurrentIndexRight);


        // The pages in the slots may have changed, so both handwriting canvases are detached and
        // dropped.
        if (mHandwriteCanvasLeft != null) {
            mHandwriteCanvasLeft.unsetParent();
            mHandwriteCanvasLeft = null;
        }
        if (mHandwriteCanvasRight != null) {
            mHandwriteCanvasRight.unsetParent();
            mHandwriteCanvasRight = null;
        }

        // The listener and indices are copied into locals, so the callback gets one set of values
        // taken at this point.
        OnCurrentPageChangedListener currentPageChangedListener = mOnCurrentPageChangedListener;
        int previousIndexLeft = mPreviousIndexLeft;
        int currentIndexLeft = mCurrentIndexLeft;
        int previousIndexRight = mPreviousIndexRight;
        int currentIndexRight = mCurrentIndexRight;
        if(currentPageChangedListener != null){
            currentPageChangedListener.onCurrentPageChanged(previousIndexLeft, currentIndexLeft, previousIndexRight, currentIndexRight);
        }

        if(mBook.getPageLayoutDirection() == FvBook.PageLayoutDirection.LTR) {
            if (mCurrentIndexLeft >= 0 && mCurrentIndexRight == -1) {
                mBook.setPageSpreadIndex(mCurrentIndexLeft);
                // Gaze X is an index over the page count. Index 4 of 10 pages gives 0.4.
                mBook.setGazePositionX((float) mCurrentIndexLeft/ mBook.getPageCount(), true);
            } else if (mCurrentIndexLeft == -1 && mCurrentIndexRight >= 0) {
                mBook.setPageSpreadIndex(-1);
                mBook.setGazePositionX((float) 0, true);
            } else if (mCurrentIndexLeft >= 0 && mCurrentIndexRight >= 0) {
                mBook.setPageSpreadIndex(mCurrentIndexLeft);
                mBook.setGazePositionX((float) mCurrentIndexRight/ mBook.getPageCount(), true);
            }
        }else{
            if(mCurrentIndexLeft == -1 && mCurrentIndexRight >= 0)
            {
                mBook.setPageSpreadIndex(mCurrentIndexRight);
                mBook.setGazePositionX((float) mCurrentIndexRight/ mBook.getPageCount(), true);
            }else if(mCurrentIndexLeft >= 0 && mCurrentIndexRight == -1){
                mBook.setPageSpreadIndex(-1);
                mBook.setGazePositionX((float) 0, true);
            }else if(mCurrentIndexLeft >= 0 && mCurrentIndexRight >= 0)
            {
                mBook.setPageSpreadIndex(mCurrentIndexRight);
                mBook.setGazePositionX((float) mCurrentIndexLeft/ mBook.getPageCount(), true);
            }
        }

        // Forwarded only after this panel's indices, pages and gaze are settled.
        FvBook.OnPageListChangedListener listener = mPageListChangedListener;
        if(listener != null){
            listener.onPageRemoved(book, deletingPage, pageIndex);
        }

        // These indices were saved before the adjustment above, so the animation runs only when
        // the removed page was on screen. The match picks which side animates.
        if(pageIndex == mPreviousIndexLeft) {
            mDeletingAnimation.deletingLeftPage = true;
            mDeletingAnimation.start(this);
        }else if(pageIndex == mPreviousIndexRight) {
            mDeletingAnimation.deletingLeftPage = false;
            mDeletingAnimation.start(this);
        }
        requestRender();
    }



    @Override
    public void onPageAdded(FvBook book, FvPage addedPage, int pageIndex) {
        synchronized (mCurrentIndexLock) {

            mPreviousIndexLeft = mCurrentIndexLeft;
            mPreviousIndexRight = mCurrentIndexRight;
            // A missing right page becomes the one after the left page, so left -1 gives right 0.
            if(mCurrentIndexRight < 0)
            {
                mCurrentIndexRight = mCurrentIndexLeft + 1;
            }

            if((mCurrentIndexLeft < 0 && mCurrentIndexRight < 0))
            {
                // With both slots still empty, the first page is placed on the side set by
                // mFirstPageOnTheLeft.
                if (mFirstPageOnTheLeft) {
                    growPanel(0, 1, 100);
                } else {
                    growPanel(-1, 0, 100);
                }
            }else{
                mCurrentPageLeft = mBook.getPage(mCurrentIndexLeft);
                mCurrentPageRight = mBook.getPage(mCurrentIndexRight);

                OnCurrentPageChangedListener currentPageChangedListener = mOnCurrentPageChangedListener;
                int previousIndexLeft = mPreviousIndexLeft;
                int currentIndexLeft = mCurrentIndexLeft;
                int previousIndexRight = mPreviousIndexRight;
                int currentIndexRight = mCurrentIndexRight;
                if(currentPageChangedListener != null){
                    currentPageChangedListener.onCurrentPageChanged(previousIndexLeft, currentIndexLeft, previousIndexRight, currentIndexRight);
                }
                requestRender();
            }
        }
        // Forwarded after the lock is released.
        FvBook.OnPageListChangedListener dualPageListListener = mPageListChangedListener;
        if (dualPageListListener != null){
            dualPageListListener.onPageAdded(book, addedPage, pageIndex);
        }

    }

    @Override
    public void onPageSwapFixed(FvBook book, FvPage page, int pageIndex){
        if(mFirstPageOnTheLeft) {
            // For a non-negative index, pageIndex/2*2 equals pageIndex only when it is even. With
            // the first page on the left, even pages are left pages: 4 and 5 both give the spread
            // (4, 5).
            if(pageIndex/2*2==pageIndex) {
                growPanel(pageIndex, pageIndex + 1, 500);
            }else{
                growPanel(pageIndex-1, pageIndex, 500);
            }
        }else{
            // With the first page on the right, even pages sit on the right: 4 gives (3, 4) and 5
            // gives (5, 6).
            if(pageIndex/2*2==pageIndex) {
                growPanel(pageIndex-1, pageIndex, 500);
            }else{
                growPanel(pageIndex, pageIndex+1, 500);
            }
        }
        FvBook.OnPageSwapFixedListener swapFixedListener = mPageSwapFixedListener;

        if (swapFixedListener != null){
            swapFixedListener.onPageSwapFixed(book, page, pageIndex);
        }
    }

    private class ScalingAnimation extends FvAnimation
    {
        float scaleStart = 0;
        float scaleGoal = 0;
        float xStart = 0;
        float xGoal = 0;
        float yStart = 0;
        float yGoal = 0;
    }

    private class SwipeAnimation extends FvAnimation
    {
        float swipeAmountStart = 0;
        float swipeAmountGoal = 0;
    }

    private class FittingEdgeAnimation extends FvAnimation
    {
        private float fittingEdgeXStart = 0;
        private float fittingEdgeXGoal = 0;
        private float fittingEdgeYStart = 0;
        private float fittingEdgeYGoal = 0;
        private float fittingEdgeScaleStart = 0;
        private float fittingEdgeScaleGoal = 0;
    }

    /**
     * deletingLeftPage picks which side animates. deletingLastPage is set when the spread stepped
     * back after a lone end page was removed.
     */
    private class DeletingAnimation extends FvAnimation
    {
        FvPage deletingPage = null;
        boolean deletingLastPage = false;
        boolean deletingLeftPage = false;
    }

    private class GrowingAnimation extends FvAnimation
    {
        int growingPageIndexLeft = -1;
        FvPage growingPageLeft = null;
        int growingPageIndexRight = -1;
        FvPage growingPageRight = null;
    }

    public interface OnLeftPageTapListener
    {
        public void onLeftPageTap(FvLinkingBookPanelDual dualPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    public interface OnLeftPageLongTapListener
    {
        public void onLeftPageLongTap(FvLinkingBookPanelDual dualPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    public interface OnLeftPageLongPressListener
    {
        public void onLeftPageLongPress(FvLinkingBookPanelDual dualPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    public interface OnRightPageTapListener
    {
        public void onRightPageTap(FvLinkingBookPanelDual dualPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    public interface OnRightPageLongTapListener
    {
        public void onRightPageLongTap(FvLinkingBookPanelDual dualPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }

    public interface OnRightPageLongPressListener
    {
        public void onRightPageLongPress(FvLinkingBookPanelDual dualPanel, int pageIndex, FvPage page, FvMotionEvent event);
    }
}
