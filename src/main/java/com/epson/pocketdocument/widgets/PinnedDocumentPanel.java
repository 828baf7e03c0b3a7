/*
 * Shows one pinned document as a page book with a close button, and marks the panel as selected by
 * switching its background color. The constructor builds the book from the document format,
 * renderer and resources, turns it to the last viewed page stored in the preferences, and starts
 * the close button hidden. Callers then show or hide the button and register a listener that is
 * told when the button is tapped. Whenever the panel's geometry changes, the book and the button
 * are resized relative to the panel's height.
 */
package com.epson.pocketdocument.widgets;

import android.content.res.Resources;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.utilities.BookRackCreator;
import com.epson.pocketdocument.utilities.FabDirector;

/**
 * Selector panel which has close button
 */
public class PinnedDocumentPanel extends FvWidget implements FvWidget.OnTapListener {
    private boolean mSelected = false;
    private FvDocumentFormat mDocumentFormat = null;
    private FvBook mBook = null;
    private FvImageButton mCloseButton;
    private OnCloseButtonTapListener mOnCloseButtonListener = null;


    public PinnedDocumentPanel( FvDocumentFormat format,
                                FvDocumentSource.PdfRenderer renderer,
                                Resources res,
                                MySharedPreferences pref)
    {
        mDocumentFormat = format;
        mBook = BookRackCreator.createBook(format, renderer, res);
        // A negative stored index leaves the book on its default spread. Otherwise, a stored index
        // of 5 sets spread 4 for left-to-right documents and spread 5 for other directions.
        int pageIndex = pref.getPinnedDocumentLastViewedPageIndex(format);
        if(pageIndex >= 0) {
            if(format.getDirection() == FvDocumentFormat.Direction.Ltr) {
                mBook.setPageSpreadIndex(pageIndex - 1);
            } else {
                mBook.setPageSpreadIndex(pageIndex);
            }
        }
        mBook.setGazePositionX(mBook.getPageSpreadIndexRight(), false);
        mBook.setPageBorderTextures(res, R.drawable.scan_parapara_shadow_unselected_line, R.drawable.scan_parapara_shadow_unselected_line);
        mBook.setDefaultPageBorderAttributes(true, 4.0f, true, FvPage.BorderType.PAGE_BORDER_ROUND);
        mBook.setRecycleMode(true);
        mBook.setParent(this);

        mCloseButton = new FvImageButton();
        mCloseButton.setImageFromResource(res, R.drawable.other_close);
        mCloseButton.setAbsorbTouchEventEnabled(true);
        mCloseButton.setOnTapListener(this);
        // The button starts invisible and only appears after showCloseButton.
        mCloseButton.hideImmediately();
        mCloseButton.setParent(this);

        this.setAbsorbTouchEventEnabled(true);
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        if(selected) {
            // requestRender below makes the new background show without waiting for another
            // redraw.
            this.setBackGroundColor(0xFF070F41);
        } else {
            this.setBackGroundColor(0x00000000);
        }
        this.requestRender();
    }

    public boolean getSelected(){
        return mSelected;
    }

    public FvDocumentFormat getDocumentFormat() {
        return mDocumentFormat;
    }

    public void showCloseButton() {
        FabDirector.show(mCloseButton);
    }

    public void hideCloseButton() {
        FabDirector.hide(mCloseButton);
    }

    public void setOnCloseButtonTapListener(OnCloseButtonTapListener listener) {
        mOnCloseButtonListener = listener;
    }

    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent e) {
        if(mOnCloseButtonListener != null) {
            mOnCloseButtonListener.onCloseButtonTap( this );
        }
        return true;
    }

    public FvBook getBook() {
        return mBook;
    }

    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();
        // With a panel height h of 0.5, the centred book is 0.9 by 0.45. The right-anchored button
        // sits at x = 1.025 and is 0.4 square.
        mBook.setGeometry( new FvFcPoint(0.0f, 0.0f),
                new FvFcSize(0.9f, 0.9f * this.myHeightIn(FvWidget.Unit.UNIT_FC)),
                FvWidget.Anchor.CENTER);
        mCloseButton.setGeometry(
                new FvFcPoint(1.0f + this.myHeightIn(FvWidget.Unit.UNIT_FC) * 0.05f, 0.0f),
                new FvFcSize(this.myHeightIn(FvWidget.Unit.UNIT_FC)*0.8f, this.myHeightIn(FvWidget.Unit.UNIT_FC)*0.8f),
                FvWidget.Anchor.RIGHT );
    }

    public interface OnCloseButtonTapListener{
        abstract public void onCloseButtonTap( PinnedDocumentPanel panel );
    }
}
