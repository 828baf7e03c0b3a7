/*
 * Produces square menu icons of 512 pixels as image builder sources. The builder stretches a
 * drawable resource over the whole square and draws a string resource as centred, wrapped text
 * near the bottom edge. Optional margins narrow the text area and lift the text higher. Builders
 * compare by title resource first and then by image resource, so two icons differ whenever either
 * resource does.
 */
package com.epson.pocketdocument.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.epson.flipview.FvImageBuilder;
import com.epson.flipview.imagesource.FvImageBuilderSource;

public class MenuIconCreator {
    private MenuIconCreator(){}

    private final static float TEXT_SIZE = 50f;

    //画像の解像度（ｗ、ｈ共通）
    private final static int RESOLUTION = 512;

    //画像内の余白
    private final static int PADDING_HORIZONTAL = 40;
    private final static int PADDING_BOTTOM = 40;



    /**
     * Holds resource ids and margins in pixels of the 512 square; the bitmap itself is only made
     * when createImage is called.
     */
    private static class MenuIconImageBuilder extends FvImageBuilder {
        int mImageRes;
        int mTitleRes;
        Resources mResources;
        int mBottomMargin = 0;
        int mLeftMargin = 0;
        int mRightMargin = 0;


        public MenuIconImageBuilder(Resources resources, int imageRes, int titleRes){
            super();
            mResources = resources;
            mImageRes = imageRes;
            mTitleRes = titleRes;
        }
        public MenuIconImageBuilder(Resources resources, int imageRes, int titleRes,
                                    int bottomMargin, int leftMargin, int rightMargin){
            super();
            mResources = resources;
            mImageRes = imageRes;
            mTitleRes = titleRes;
            mBottomMargin = bottomMargin;
            mLeftMargin = leftMargin;
            mRightMargin = rightMargin;
        }

        @Override
        public Bitmap createImage() {
            Bitmap bm = Bitmap.createBitmap(RESOLUTION, RESOLUTION, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bm);

            //画像配置
            Bitmap bitmap = BitmapFactory.decodeResource(mResources, mImageRes);
            // If the drawable cannot be decoded, the result is the empty transparent square with
            // no title drawn.
            if (bitmap == null) return bm;

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Rect srcRect = new Rect(0, 0, w, h);
            // The source is scaled to fill the whole square whatever its own aspect ratio.
            Rect destRect = new Rect(0, 0, RESOLUTION, RESOLUTION);
            bitmapCanvas.drawBitmap(bitmap, srcRect, destRect, null);

            //テキスト配置
            //テキストパラメータ
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(0xFF333333);
            textPaint.setTextSize(TEXT_SIZE);

            //計測
            String title = mResources.getString(mTitleRes);
            // Text wraps within the width left after padding and side margins, 432 pixels with no
            // margins, and each line is centred in that width.
            Layout metrics = new StaticLayout(
                    title,
                    textPaint,
                    RESOLUTION - PADDING_HORIZONTAL * 2 - mLeftMargin - mRightMargin,
                    Layout.Alignment.ALIGN_CENTER,
                    1.0f,
                    0.0f,
                    true);

            //描画
            bitmapCanvas.save();
            // The layout's top is placed so that its bottom sits PADDING_BOTTOM plus the bottom
            // margin above the edge. A title 60 pixels tall with no margins starts at y 412 (512 -
            // 60 - 40). Save and restore keep this shift from affecting later drawing.
            bitmapCanvas.translate(PADDING_HORIZONTAL + mLeftMargin, RESOLUTION - metrics.getHeight() - PADDING_BOTTOM - mBottomMargin);
            metrics.draw(bitmapCanvas);
            bitmapCanvas.restore();
            return bm;
        }

        @Override
        public int getWidth(){
            return RESOLUTION;
        }

        @Override
        public int getHeight(){
            return RESOLUTION;
        }

        @Override
        public int getResolution() {return RESOLUTION;}

        @Override
        public int hashCode() {
            // Only the image id feeds the hash, so icons that share an image but differ in title
            // share a hash, while compareToMe still tells them apart.
            return Integer.hashCode(mImageRes);
        }

        @Override
        public int compareToMe(FvImageBuilder otherImageBuilder) {
            // Any builder of another type compares as equal.
            if(!(otherImageBuilder instanceof MenuIconImageBuilder)) return 0;
            MenuIconImageBuilder other = (MenuIconImageBuilder)otherImageBuilder;
            if(mTitleRes == other.mTitleRes) return mImageRes - other.mImageRes; //画像は区別する
            return mTitleRes - other.mTitleRes;
        }
    }

    /**
     * All three margins stay at zero in this overload.
     */
    public static FvImageBuilderSource createMenuIcon(Resources resources, int imageRes, int titleRes){
        return new FvImageBuilderSource(new MenuIconImageBuilder(resources, imageRes, titleRes));
    }

    public static FvImageBuilderSource createMenuIcon(Resources resources, int imageRes, int titleRes, int bottomMargin, int leftMargin, int rightMargin){
        return new FvImageBuilderSource(new MenuIconImageBuilder(resources, imageRes, titleRes, bottomMargin, leftMargin, rightMargin));
    }
}
