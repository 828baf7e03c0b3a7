// Stands in for the platform PDF renderer (android.graphics.pdf.PdfRenderer and its Page), whose native
// side does not run under Robolectric at SDK 35: documents are opened, measured and drawn by pdfbox-android.
// Needs PDFBoxResourceLoader.init(context) first (the application does it). Pixels reach the Bitmap only
// in Robolectric's NATIVE graphics mode.
package com.epson.standin.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Replaces PdfRenderer with pdfbox: the constructor loads the document from the descriptor,
 * openPage builds a Page and fills its shadow with owner, index and crop-box size (swapped for
 * quarter-turn rotations), and render draws through the owner's PDFRenderer. Unlike the platform
 * class, it lets several pages be open at once, render ignores mode and accepts any Bitmap config,
 * and Page.close does nothing.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try {
            document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password", e);
        }
        this.input = input;
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, null), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.owner = this;
        shadow.index = index;
        PDPage p = document.getPage(index);
        boolean turned = p.getRotation() % 180 != 0;
        shadow.width = (int) (turned ? p.getCropBox().getHeight() : p.getCropBox().getWidth());
        shadow.height = (int) (turned ? p.getCropBox().getWidth() : p.getCropBox().getHeight());
        return page;
    }

    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index, width, height;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index) {}

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /** Draws the page into dest: transform maps page points to pixels (null: stretch over clip), clipped to clip. */
        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) {
            Rect c = clip != null ? clip : new Rect(0, 0, dest.getWidth(), dest.getHeight());
            Matrix m = transform;
            if (m == null) {
                m = new Matrix();
                m.postScale((float) c.width() / width, (float) c.height() / height);
                m.postTranslate(c.left, c.top);
            }
            Canvas canvas = new Canvas(dest);
            canvas.clipRect(c);
            canvas.concat(m);
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);   // the page background: existing pixels stay, as on a device
            try {
                owner.renderer.renderPageToGraphics(index, paint, canvas);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected void close() {}
    }
}
