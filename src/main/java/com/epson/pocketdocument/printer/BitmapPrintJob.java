/*
 * Wraps one bitmap as a print job whose page data is always that same bitmap, whatever page or dpi
 * is asked.
 */
package com.epson.pocketdocument.printer;

import android.graphics.Bitmap;

/**
 * print job for printing bitmap.
 */
public class BitmapPrintJob extends PrintJob {

    public BitmapPrintJob(EpsonPrinter printer, String jobName, Bitmap bitmap) {
        super(printer, jobName, bitmap);
    }

    @Override
    public Bitmap createPageData(int page, int dpi, int dpiRate) {
        return mBitmap;
    }
}
