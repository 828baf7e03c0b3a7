/*
 * Draws a page number as anti-aliased text onto a new 256×256 ARGB bitmap, centred horizontally by
 * the text layout and vertically by shifting the canvas. The page number and colour are fixed at
 * construction, and each createImage call builds a new bitmap. hashCode uses only the page number,
 * while compareToMe orders by page number and then by colour.
 */
package com.epson.flipview.widgets.fvbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.epson.flipview.FvImageBuilder;

class FvPageNumberImageBuilder extends FvImageBuilder {

    public static final int RESOLUTION = 256;
    public static final int WIDTH = RESOLUTION;
    public static final int HEIGHT = RESOLUTION;

    // テキストサイズ
    public static final int TEXT_SIZE = 88;

    private int mPageNumber;

    private int mTextColor;


    public FvPageNumberImageBuilder(int pageNumber, int textColor ) {
        mPageNumber = pageNumber;
        mTextColor = textColor;
    }

    @Override
    public Bitmap createImage() {
        Bitmap dest = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(dest);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(mTextColor);
        textPaint.setTextSize(TEXT_SIZE);

        // The layout is as wide as the bitmap, so ALIGN_CENTER centres the digits horizontally;
        // text wider than 256 px would wrap onto more lines.
        StaticLayout sl = new StaticLayout(mPageNumber + "", textPaint, WIDTH, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        // The canvas state is saved so that restore undoes the vertical shift below; a layout 100
        // px tall is moved down 128 − 50 = 78 px.
        c.save();

// 縦軸の中央に配置する
        c.translate(0, RESOLUTION/2 - sl.getHeight() /2);
        sl.draw(c);

        c.restore();

        return dest;
    }


    @Override
    public int hashCode() {
        // ページ番号だけでハッシュコードを生成する
        Integer pageNumberInteger = new Integer(mPageNumber);
        return pageNumberInteger.hashCode();
    }

    @Override
    public int compareToMe(FvImageBuilder imageBuilder) {
        // ページ番号の差、次にテキストカラーで比較する

        FvPageNumberImageBuilder builder = (FvPageNumberImageBuilder)imageBuilder;
        int iretval = 0;

        // The other page minus this page: this page 5 against page 3 gives −2, so the sign runs
        // opposite to the usual compareTo order.
        int integerdist = builder.mPageNumber - mPageNumber;

        if (integerdist != 0) {
            iretval = integerdist;
        }
        else if (builder.mTextColor > mTextColor) {
            // Colours are compared as signed ints, so an opaque colour with alpha 0xff counts as
            // negative.
            iretval = 1;
        }
        else if (builder.mTextColor < mTextColor) {
            iretval = -1;
        }

        return iretval;
    }

    @Override
    public int getResolution() {
        return RESOLUTION;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }


    @Override
    public int getHeight() {
        return HEIGHT;
    }

}
