package com.epson.mobilephone.common.license;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that keeps a Y position set before its first layout and scrolls there after it,
 * so a position saved before recreation is restored.
 */
public class RestoreScrollView extends ScrollView {
    private int mPendingY = -1;

    public RestoreScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollY(int value) {
        if (isLaidOut()) {
            super.setScrollY(value);
        } else {
            mPendingY = value;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPendingY >= 0) {
            scrollTo(getScrollX(), mPendingY);
            mPendingY = -1;
        }
    }

    /**
     * @return Y position to save; a pending one while not laid out yet
     */
    public int getLastY() {
        return (mPendingY >= 0) ? mPendingY : getScrollY();
    }
}
