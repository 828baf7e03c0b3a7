/*
 * Renders PDF pages to bitmaps through Android's PdfRenderer. It can render a whole page at a
 * given pixel size, or a region given in fractions of the page width whose longer side becomes
 * maxSize pixels. getInstance hands out a single instance, and a static lock keeps page rendering
 * from running in parallel. Read failures are logged. They give a bitmap without page content,
 * except that a file PdfRenderer cannot parse in region mode gives null.
 */
package com.epson.pocketdocument.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.epson.flipview.imagesource.FvDocumentSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PdfRendererをラップして無効化できるようにしたクラス
 */
public class MyPdfRenderer implements FvDocumentSource.PdfRenderer {
    private static MyPdfRenderer mInstance;
    /**
     * The lock is static, so it serializes rendering across both render methods. The whole-page
     * path holds it while opening the file, and the region path holds it only around page work.
     */
    private static final Object sRenderingLock = new Object();

    private MyPdfRenderer() {
    }

    public static synchronized MyPdfRenderer getInstance(){
        if(mInstance == null){
            mInstance = new MyPdfRenderer();
        }
        return mInstance;
    }

    /**
     * PDFの指定ページを指定サイズで描画する
     * @param filePath PDFファイルのパス
     * @param pageNo 対象ページ
     * @param pageWidth 画像の幅
     * @param pageHeight 画像の高さ
     * @return 描画したビットマップ
     */
    @Override
    public Bitmap render(String filePath, int pageNo, int pageWidth, int pageHeight) {
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        // The bitmap is pre-filled white, so transparent page areas and a failed read both come
        // out white.
        bitmap.eraseColor(Color.WHITE);
        synchronized (sRenderingLock) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                PdfRenderer.Page pdfPage = pdfRenderer.openPage(pageNo);
                Rect content = new Rect(0, 0, pageWidth, pageHeight);
                // A null matrix makes PdfRenderer fit the whole page into content.
                pdfPage.render(bitmap, content, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pdfPage.close();
                pdfRenderer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public Bitmap render(String filePath, int pageNo, float x, float y, float width, float height, int maxSize) {
        return renderHere(filePath, pageNo, x, y, width, height, maxSize);
    }

    private static Bitmap renderHere(String filePath, int pageNo, float x, float y, float width, float height, int maxSize) {
        int page_width;
        int page_height;
        // The longer side of the region gets maxSize pixels. For example, width 0.5 and height
        // 0.25 with maxSize 1000 give a 1000 x 500 bitmap.
        if (width > height) {
            page_width = maxSize;
            page_height = (int) (maxSize * height / width);
        } else {
            page_width = (int) (maxSize * width / height);
            page_height = maxSize;
        }
        Bitmap bitmap = Bitmap.createBitmap(page_width, page_height, Bitmap.Config.ARGB_8888);

        try {
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer;
            try {
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                // null is returned only for a file that opens but cannot be parsed. A missing file
                // is caught below and returns the bitmap without page content.
                return null;
            }

            synchronized (sRenderingLock) {
                PdfRenderer.Page pdfPage = pdfRenderer.openPage(pageNo);
                int page_width2 = pdfPage.getWidth();
                int page_height2 = pdfPage.getHeight();
                // Page height is expressed in units of page width. x, y, width and height are all
                // fractions of the page width, since the translate below multiplies y by the page
                // width too.
                float ratio_height = (float) page_height2 / (float) page_width2;

                float scale;

                // 切り出し範囲の縦横比
                float aspectRatio = height / width;
                // Scales page points so that the region's longer side spans maxSize + 1 pixels,
                // one more than the bitmap. Example: width 0.5, height 0.25 and a page 600 points
                // wide give 1001 / 0.5 / 600 ≈ 3.34, so the 300-point region becomes about 1001
                // pixels. When the region is taller than wide, dividing by the aspect ratio makes
                // its height span that length instead.
                if (aspectRatio > 1.0f) {
                    scale = (maxSize + 1) / aspectRatio / width / (float) page_width2;
                } else {
                    scale = (maxSize + 1) / width / (float) page_width2;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // Moves the region's top-left corner to the bitmap origin.
                matrix.postTranslate(-x * (float) page_width2 * scale, -y * (float) page_width2 * scale);
                // When the region reaches outside the page, only the part over the page is painted
                // white and the rest stays transparent. A tolerance of one point below the page
                // bottom still counts as inside.
                if (x < 0 || (x + width) > 1 || y < 0 || (y + height) > (ratio_height + (1.0f / page_width2))) {
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    // Edges are converted from page-width fractions to bitmap pixels by dividing
                    // by width and multiplying by page_width. For example, x = -0.1 with width 0.5
                    // and page_width 1000 puts left at 200.
                    float left = x > 0 ? 0.0f : (-x / width) * page_width;
                    float top = y > 0 ? 0.0f : (-y / width) * page_width;
                    float right = (x + width) < 1 ? page_width - 1 : ((1 - x) / width) * page_width;
                    float bottom = (y + height) < ratio_height ? page_height - 1 : ((ratio_height - y) / width) * page_width;
                    canvas.drawRect(left, top, right, bottom, paint);
                } else {
                    bitmap.eraseColor(Color.WHITE);
                }
                Rect content = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                pdfPage.render(bitmap, content, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pdfPage.close();
                pdfRenderer.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Always true, so callers can always use this renderer.
     */
    public synchronized boolean isAvailable() {
        return true;
    }
}
