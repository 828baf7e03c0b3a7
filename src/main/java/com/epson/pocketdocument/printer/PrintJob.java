/*
 * Describes one print job: a target printer, a name and an ordered list of (document format, page
 * index) pairs, and turns any entry into a white page bitmap of a requested pixel size. The
 * constructors build the page list from every page of one document, from a single in-memory bitmap
 * wrapped in the inner format class, from a caller's list, or from another job. createPageData
 * finds the entry for a page number and asks judgeRotate90Recommended whether turning the picture
 * 90 degrees covers more of the page. It sizes the picture with calcPdfRenderingPixelSize and
 * draws a PDF page or a decoded image centred on the canvas. If enabled, it then lays the page's
 * handwriting over the picture using the format's blend mode.
 */
package com.epson.pocketdocument.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.pocketdocument.utilities.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PrintJob {

    // for BitmapImage
    public class BitmapFvDocumentFormat extends FvDocumentFormat {
        /**
         * Ignores the page number and returns whatever the enclosing job's mBitmap holds when it
         * is called, so it follows later changes to that field.
         */
        @Override
        public Bitmap getHandwrittenBitmap(int page) {
            Log.d("PrintJob.BitmapFvDocumentFormat", "# getHandwrittenBitmap called");
            return mBitmap;
        }
    }

    // Pages to print: pairs of (FLIPVIEW document format, page number)
    protected List<Pair<FvDocumentFormat, Integer>> mPageList = new ArrayList<>();

    // Printer and printer name to print
    protected EpsonPrinter mEpsonPrinter = null;
    /**
     * Empty by default; each constructor overwrites it with the caller's name.
     */
    protected String mName = "";

    // for BitmapImage
    protected boolean mOverlayHandwrite; // There is no meaning in BitmapImage-> It is used by setting it to true
    /**
     * Only the bitmap constructor and the copy constructor ever set this; it stays null for
     * document-based jobs.
     */
    protected Bitmap mBitmap = null;

    // for DocumentImage etc
    public PrintJob(EpsonPrinter printer, String name, FvDocumentFormat documentFormat, boolean flagHandwrite) {

        mEpsonPrinter = printer;
        mName = name;

        // Print Page Number (format of FLIPVIEW document)
        List<Pair<FvDocumentFormat, Integer>> buf = new LinkedList<Pair<FvDocumentFormat, Integer>>();

        // Copy all pages
        int pageNum = documentFormat.getTotalNumberOfPages();
        // Adds one entry per page, indices 0 to total minus 1, all sharing the same format object.
        // A document reporting zero pages leaves the list empty, and createPageData then returns
        // plain white pages for every number.
        for (int p = 0; p < pageNum; p++) {

            // Set print data
            Pair<FvDocumentFormat, Integer> printPages = new Pair(documentFormat, p);
            buf.add(printPages);
        }


        mPageList = buf;

        mOverlayHandwrite = flagHandwrite;
    }

    // Constructor for BitmapImage
    public PrintJob(EpsonPrinter printer, String name, Bitmap bitmap) {

        mEpsonPrinter = printer;
        mName = name;

        mOverlayHandwrite = true;

        // The wrapper format is given only page index 0, so a bitmap job always has exactly one
        // page.
        BitmapFvDocumentFormat bmpFormat = new BitmapFvDocumentFormat();

        // Print Page Number (format of FLIPVIEW document)
        List<Pair<FvDocumentFormat, Integer>> buf = new LinkedList<Pair<FvDocumentFormat, Integer>>();

        // Set print data
        Pair<FvDocumentFormat, Integer> printPages = new Pair(bmpFormat, 0);
        buf.add(printPages);

        mPageList = buf;

        // Assigned after the wrapper is created; this still works because getHandwrittenBitmap
        // reads the field at call time, not at construction.
        mBitmap = bitmap;
    }

    public PrintJob(EpsonPrinter printer, String name, List<Pair<FvDocumentFormat, Integer>> docFormatList, boolean overlayHandwrite) {

        mEpsonPrinter = printer;
        mName = name;

        // Copying into a new list means later additions or removals in the caller's list do not
        // change this job; the pair objects themselves are shared.
        mPageList = new ArrayList<>(docFormatList);

        mOverlayHandwrite = overlayHandwrite;
    }

    /**
     * Shallow copy: the page list is a new list, but the printer, the pair objects and the bitmap
     * are shared with the source job.
     */
    public PrintJob(PrintJob job) {
        mEpsonPrinter = job.mEpsonPrinter;
        mName = job.mName;
        mPageList = new LinkedList<>(job.mPageList);
        mOverlayHandwrite = job.mOverlayHandwrite;
        mBitmap = job.mBitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public EpsonPrinter getPrinter() {
        return mEpsonPrinter;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the job's own list rather than a copy, so changes made through it alter the pages
     * this job prints.
     */
    public List<Pair<FvDocumentFormat, Integer>> getPageList() {
        return mPageList;
    }

    public boolean getOverlayHandwrite() {
        return mOverlayHandwrite;
    }

    // Fit the page aspect ratio into the given pixel area
    Pair<Integer, Integer> calcPdfRenderingPixelSize(
            int basePixelWidth, int basePixelHeight, float pageWidth, float pageHeight) {

        // The result keeps the page's height-to-width ratio and fits inside the base box, filling
        // it along one side.
        float aspectRatio = pageHeight / pageWidth;
        int width = basePixelWidth, height = basePixelHeight;
        float calcHeight = width * aspectRatio;

        // Example: base 1000x1000 with a 210x297 mm page gives ratio 1.414 and calcHeight 1414.
        // That is over 1000, so width becomes (int)(1000/1.414)=707 and the size is 707x1000. With
        // a base of 1000x2000, 1414 fits, so the result is 1000x1414.
        if ((int) (0.5f + calcHeight) > height) {
            width = (int) (height / aspectRatio);
        } else {
            height = (int) calcHeight;
        }

        return Pair.create(width, height);
    }

    public Bitmap createPageData(int pagePixelWidth, int pagePixelHeight, int pageNumber) {

        // The returned page always has exactly the requested pixel size; whatever is drawn is
        // centred inside it.
        Bitmap bitmap = Bitmap.createBitmap(pagePixelWidth, pagePixelHeight, Bitmap.Config.ARGB_8888);

        // Paint the background in white
        bitmap.eraseColor(Color.WHITE);

        // Return a white bitmap when out of page range
        if (mPageList.size() <= pageNumber) {
            // An index past the end of the list yields a blank white page instead of an exception.
            return bitmap;
        }


        // Page Format
        FvDocumentFormat documentFormat;
        int pageIndex = 0;
        Pair<FvDocumentFormat, Integer> buf = mPageList.get(pageNumber);
        documentFormat = buf.first;
        pageIndex = buf.second;


        //page size
        Pair<Float, Float> pageSize = documentFormat.getPageSizeInMm(pageIndex);

        // 90 degree rotation for PDF print settings
        boolean recommend90 = judgeRotate90Recommended(
                pagePixelWidth, pagePixelHeight, pageSize.first, pageSize.second);

        Pair<Integer, Integer> bitmapSize;
        // When rotation is chosen, the box is passed with width and height swapped, because the
        // picture will be drawn turned by 90 degrees. Example: a 1000x700 page with an A4 portrait
        // document uses box 700x1000, giving 700x990.
        if (recommend90) {
            bitmapSize = calcPdfRenderingPixelSize(
                    pagePixelHeight, pagePixelWidth, pageSize.first, pageSize.second);
        } else {
            bitmapSize = calcPdfRenderingPixelSize(
                    pagePixelWidth, pagePixelHeight, pageSize.first, pageSize.second);
        }

        // Get page file
        Pair<String, Integer> pdfPathAndIndex = documentFormat.getPdfPathAndIndex(pageIndex);

        // Bitmap for the page picture
        Bitmap pictureBmp = Bitmap.createBitmap(
                bitmapSize.first,
                bitmapSize.second,
                Bitmap.Config.ARGB_8888);

        // The branch is chosen purely by the file path: any path whose lower-cased text ends in
        // pdf goes to PdfRenderer, and everything else is decoded as an image.
        if (pdfPathAndIndex.first.toLowerCase().endsWith("pdf")) {
            // Filled first so areas the PDF page does not paint come out white rather than
            // transparent.
            pictureBmp.eraseColor(Color.WHITE);

            ParcelFileDescriptor pd = null;
            try {

                pd = ParcelFileDescriptor.open(
                        new File(pdfPathAndIndex.first),
                        ParcelFileDescriptor.MODE_READ_ONLY);

                PdfRenderer pdfRenderer = new PdfRenderer(pd);
                // pdfPathAndIndex.second is the page inside that PDF file, which can differ from
                // pageIndex in the document format.
                PdfRenderer.Page page = pdfRenderer.openPage(pdfPathAndIndex.second);

                // The destination rectangle covers the whole picture bitmap, which already has the
                // page's aspect ratio, so the page is scaled without distortion.
                page.render(pictureBmp,
                        new Rect(0, 0, pictureBmp.getWidth(), pictureBmp.getHeight()),
                        null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                page.close();
                pdfRenderer.close();
            } catch (FileNotFoundException e) {
                // Open or render failures are only logged; pictureBmp stays white and the page
                // still prints, blank where the picture would be.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so the file descriptor is released even when
                // rendering throws.
                if (pd != null) {
                    try {
                        pd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Passing options makes the decoder record the image's stored width and height in
            // outWidth and outHeight, which are read below.
            Bitmap rotateBmp = BitmapFactory.decodeFile(pdfPathAndIndex.first, options);

            int width_bmp, height_bmp;

            int orientation = Tools.extractOrientation(pdfPathAndIndex.first);
            // Orientations of 90 or 270 mean the stored pixels lie sideways, so width and height
            // are swapped to get the size as displayed.
            if (orientation == 90 || orientation == 270) {
                width_bmp = options.outHeight;
                height_bmp = options.outWidth;
            } else {
                width_bmp = options.outWidth;
                height_bmp = options.outHeight;
            }

            // Fall back to the rendering size when the image size is unknown
            if (width_bmp <= 0 || height_bmp <= 0) {
                width_bmp = bitmapSize.first;
                height_bmp = bitmapSize.second;
            }
            float scale;
            // Picks the smaller scale so the displayed image fits the page in both directions,
            // with the page sides swapped when rotating. Example: a 4000x3000 image on an upright
            // 1000x1400 page gives scaleW 0.25 and scaleH 0.467, so scale 0.25 and about 1000x750
            // pixels.
            if (recommend90) {
                float scaleH = (float) pagePixelHeight / (float) width_bmp;
                float scaleW = (float) pagePixelWidth / (float) height_bmp;
                scale = Math.min(scaleH, scaleW);
            } else {
                float scaleW = (float) pagePixelWidth / (float) width_bmp;
                float scaleH = (float) pagePixelHeight / (float) height_bmp;
                scale = Math.min(scaleW, scaleH);
            }

            // Scale and rotate the image
            Matrix mat = new Matrix();
            mat.setScale(scale, scale);
            // Rotating after scaling means createBitmap yields an image that is both upright and
            // already at print size.
            mat.postRotate(orientation);
            // If decoding failed, the blank rendering-size bitmap is filled white and used
            // instead.
            if (rotateBmp != null) {
                pictureBmp = Bitmap.createBitmap(rotateBmp, 0, 0, rotateBmp.getWidth(), rotateBmp.getHeight(), mat, false);
            } else {
                pictureBmp.eraseColor(Color.WHITE);
            }

            // Recomputed from the image's own size so the centring offsets match the scaled image;
            // for the 4000x3000 example this gives 1000x750.
            if (recommend90) {
                bitmapSize = calcPdfRenderingPixelSize(
                        pagePixelHeight, pagePixelWidth, width_bmp, height_bmp);
            } else {
                bitmapSize = calcPdfRenderingPixelSize(
                        pagePixelWidth, pagePixelHeight, width_bmp, height_bmp);
            }
        }

        // Canvas to manipulate bitmaps
        Canvas canvas = new Canvas(bitmap);

        // If you recommend 90 degrees rotation, draw after rotating the entire canvas.
        if (recommend90) {
            // Rotate the whole canvas
            canvas.rotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }


        // Align to the center
        canvas.drawBitmap(pictureBmp,
                (pagePixelWidth - bitmapSize.first) / 2,
                (pagePixelHeight - bitmapSize.second) / 2,
                null);

        // Handwritten data file
        Pair<String, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> handwriteData = documentFormat.getHandwritePathAndGeometry(pageIndex);

        // Overlay handwritten data if mOverlayHandwrite is on and handwritten data is present ...
        if (mOverlayHandwrite && !handwriteData.first.isEmpty()) {
            // Open handwritten data as bitmap
            Bitmap hwBitmap = BitmapFactory.decodeFile(handwriteData.first);

            // Display area of handwritten data
            Rect srcHwRect = new Rect(
                    handwriteData.second.first.first,
                    handwriteData.second.first.second,
                    handwriteData.second.second.first,
                    handwriteData.second.second.second);

            // Drawing destination
            Rect dstHwRect = new Rect(
                    (pagePixelWidth - bitmapSize.first) / 2,
                    (pagePixelHeight - bitmapSize.second) / 2,
                    pagePixelWidth - (pagePixelWidth - bitmapSize.first) / 2 - 1,
                    pagePixelHeight - (pagePixelHeight - bitmapSize.second) / 2 - 1);

            // Anti-aliasing smooths the handwriting as its source rectangle is scaled into the
            // area the picture occupies, inset by one pixel at the right and bottom edges.
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // Blend mode
            if (documentFormat.getBlendMode(pageIndex) == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) {
                // Multiply darkens the picture beneath instead of covering it; white in the
                // handwriting layer leaves the page unchanged.
                PorterDuffXfermode xMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                paint.setXfermode(xMode);
            }

            // If the handwriting file cannot be decoded, the overlay is skipped and the page still
            // carries its picture.
            if (hwBitmap != null) {
                canvas.drawBitmap(hwBitmap, srcHwRect, dstHwRect, paint);
            }
        }

        return bitmap;
    }

    /**
     * Check if 90 degree rotation is recommended
     *
     */
    private boolean judgeRotate90Recommended(
            int pagePixelWidth, int pagePixelHeight,
            float pageWidthMm, float pageHeightMm) {

        // Compares the area the page covers when fitted upright with the area when turned 90
        // degrees, both inside the same pixel box.
        float aspectRatioH = pageHeightMm / pageWidthMm;
        float aspectRatioV = pageWidthMm / pageHeightMm;

        float sizeW = pagePixelWidth;
        float sizeH = pagePixelHeight;

        float adjustedSizeH = sizeW * aspectRatioH;
        float adjustedSizeV = sizeW * aspectRatioV;

        float adjustedSizeW = (adjustedSizeH > sizeH) ? (sizeH / aspectRatioH) : sizeW;
        adjustedSizeH = (aspectRatioH * sizeH > sizeH) ? sizeH : adjustedSizeH;

        float adjustedTransSizeW = (adjustedSizeV > sizeH) ? (sizeH / aspectRatioV) : sizeW;
        float adjustedTransSizeH = (aspectRatioV * sizeH > sizeH) ? sizeH : adjustedSizeV;

        // Rotation wins only when the turned area is strictly larger, so ties stay upright.
        // Example: a 1000x700 box and a 210x297 mm page fit upright as about 495x700 (346,500) and
        // turned as about 990x707 (700,000), so this returns true.
        return (adjustedTransSizeW * adjustedTransSizeH) > (adjustedSizeW * adjustedSizeH);
    }
}
