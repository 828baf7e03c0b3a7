/*
 * Shows and hides a floating action button with a zoom transition pivoting on its centre in dp.
 * The show runs with twice the duration value of the hide.
 */
package com.epson.pocketdocument.utilities;

import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvImageButton;

public class FabDirector {
    private FabDirector(){}

    public static void show(FvImageButton fabButton) {
        fabButton.show(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(fabButton.widthIn(FvWidget.Unit.UNIT_DP) / 2.0f, fabButton.heightIn(FvWidget.Unit.UNIT_DP) / 2.0f), 150);
    }
    public static void hide(FvImageButton fabButton){
        fabButton.hide(FvWidget.TransitionAnimationType.ZOOM_OUT, new FvDpPoint(fabButton.widthIn(FvWidget.Unit.UNIT_DP) / 2.0f, fabButton.heightIn(FvWidget.Unit.UNIT_DP) / 2.0f), 75);
    }
}
