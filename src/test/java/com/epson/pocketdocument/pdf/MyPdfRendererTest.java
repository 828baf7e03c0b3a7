/*
 * Draws a filled rectangle into a new 200 by 200 point PDF with PDFBox and saves it to the app
 * cache. It then renders page 0 through MyPdfRenderer at 100 by 100 pixels and checks one pixel
 * inside the shape and one outside it.
 */
package com.epson.pocketdocument.pdf;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPdfRendererTest {
    @Test
    public void rendersThePageContent() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "square.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 200));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // PDF y grows upwards, so y 100 to 150 lies 50 to 100 points below the top edge.
                // At half scale that is bitmap rows 25 to 50 and columns 25 to 75.
                content.addRect(50, 100, 100, 50);   // upper middle of the page
                content.fill();
            }
            document.save(file);
        }
        Bitmap bitmap = MyPdfRenderer.getInstance().render(file.getPath(), 0, 100, 100);
        // Row 35 falls inside the filled band and is black, the default fill colour; row 65 lies
        // below the band and shows the white page.
        assertEquals(Color.BLACK, bitmap.getPixel(50, 35));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 65));
    }
}
