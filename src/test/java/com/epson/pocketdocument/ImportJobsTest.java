/*
 * Imports PDFs, photos and scans through the document list and checks the single document that
 * results, reading it through FvDocumentFormat and the content files in its folder. Helpers first
 * build the inputs in the temporary launch folder so that the pick, open, camera and scanner steps
 * can name them. pdf() writes a text PDF with a title and an optional password, and image() writes
 * a blank PNG or JPEG. One test serves a PDF from a local HTTP server to act as a shared link.
 * doc() fails unless exactly one document was made.
 */
package com.epson.pocketdocument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.standin.host.StartApp;
import com.sun.net.httpserver.HttpServer;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Jobs 8, 9 and 10: import PDFs (picker, another app, a link, a password), photos (pick, camera, arrange) and scans. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportJobsTest {
    /**
     * The launch folder; every file that a step picks, opens or photographs is written here first.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final StartApp phone = new StartApp();
    private final File documents = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");

    private File pdf(String name, String title, int pages, String password) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (PDDocument d = new PDDocument()) {
            // The Android port of PDFBox needs its resources loaded before the standard font below
            // can be used.
            PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
            for (int k = 0; k < pages; k++) {   // a line of text in a standard font, as most PDFs have
                PDPage page = new PDPage();
                d.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(d, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 24);
                    // 72 points from the left and 700 up, near the top of a default letter-size
                    // page.
                    text.newLineAtOffset(72, 700);
                    text.showText(title + ", page " + (k + 1));
                    text.endText();
                }
            }
            // The title goes in the document information. Since "Report" is expected from
            // report.pdf, the app takes the title from here and not from the file name.
            d.getDocumentInformation().setTitle(title);
            // The owner password is fixed; the given one becomes the user password needed to open
            // the file, with default permissions.
            if (password != null) d.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            d.save(f);
        }
        return f;
    }

    private void image(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(new File(tmp.getRoot(), name))) {
            // Names ending in png are saved as PNG and all others as JPEG at quality 90; the
            // bitmap stays blank.
            b.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void toList() throws Exception {
        phone.launch(tmp.getRoot());
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "tap 0.5 0.97", "wait 1500", "tap 0.5 0.98", "wait 2000");
    }

    /** The only document made. */
    private FvDocumentFormat doc() {
        // Fails unless exactly one document folder exists.
        File[] d = documents.listFiles();
        assertEquals(1, d.length);
        return new FvDocumentFormat(d[0].getPath());
    }

    private static BitmapFactory.Options bounds(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the size is read into outWidth and outHeight; no pixels are decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o;
    }

    @Test
    public void pdfChosenInThePickerBecomesADocument() throws Exception {
        File report = pdf("report.pdf", "Report", 2, null);
        toList();
        String shown = phone.play("click fab_new", "wait 500", "click File", "wait 300", "pick report.pdf", "wait 3000");
        FvDocumentFormat f = doc();
        assertEquals("Report", f.getTitle());
        assertEquals(2, f.getTotalNumberOfPages());
        // The imported content.pdf is the picked file, unchanged byte for byte.
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(f.getDocumentDirPath(), "content.pdf").toPath()));
        assertTrue(shown, shown.contains("book \"Report\", 2 pages"));
    }

    @Test
    public void pdfOpenedFromAnotherAppIsImportedAndShown() throws Exception {
        pdf("shared.pdf", "Shared", 1, null);
        toList();
        String shown = phone.play("open shared.pdf", "wait 3000");
        assertEquals("Shared", doc().getTitle());
        assertTrue(shown, shown.contains("DocumentViewScene(SHOWN)") && shown.contains("book \"Shared\""));
    }

    @Test
    public void leavingAnOpenedPdfEndsTheAppsProcessAndTheNextPdfOpensInANewOne() throws Exception {
        pdf("first.pdf", "First", 2, null);
        pdf("second.pdf", "Second", 3, null);
        toList();
        phone.play("open first.pdf", "wait 6000");
        String shown = phone.play("key back");
        // Back from a PDF opened from another app ends the process, not just the screen.
        assertTrue(shown, shown.contains("the app's process ended") && shown.contains("(the app is closed)"));
        shown = phone.play("open second.pdf", "wait 6000");
        assertTrue(shown, shown.contains("DocumentViewScene(SHOWN)") && shown.contains("book \"Second\", 3 pages"));
    }

    @Test
    public void sharedLinkToAPdfIsDownloadedAndImported() throws Exception {
        byte[] body = Files.readAllBytes(pdf("x.pdf", "Linked", 1, null).toPath());
        // Port 0 lets the system choose a free port, which is read back below to build the link.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with a 200 status and the PDF bytes, so /docs/linked.pdf resolves.
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            toList();
            phone.play("open http://127.0.0.1:" + server.getAddress().getPort() + "/docs/linked.pdf", "wait 5000");
        } finally {
            // Stopped even when a step fails, so the port is released.
            server.stop(0);
        }
        // The title comes from the PDF's information, "Linked", and not from linked.pdf in the
        // link.
        assertEquals("Linked", doc().getTitle());
        // The temporary download is gone once the import is done.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "download").list().length);
    }

    @Test
    public void linkNotEndingInPdfIsRefused() throws Exception {
        toList();
        // The link ends in .html, and a dialog that mentions PDF is expected.
        String shown = phone.play("open http://127.0.0.1/docs/page.html", "wait 1000");
        assertTrue(shown, shown.contains("dialog:") && shown.contains("PDF"));
        // The documents folder may not exist at all when nothing has been imported.
        assertFalse(documents.exists() && documents.list().length > 0);
    }

    @Test
    public void backDuringAnImportFromAnotherAppReturnsToTheListItInterrupted() throws Exception {
        try (PDDocument d = new PDDocument()) {   // a page slow to draw, so both imports are still running
            PDPage page = new PDPage();
            d.addPage(page);
            try (PDPageContentStream c = new PDPageContentStream(d, page)) {
                // 1,500,000 small squares make the page slow to draw: k % 500 steps x, and k / 500
                // % 700 steps y.
                for (int k = 0; k < 1500000; k++) c.addRect(k % 500, k / 500 % 700, 5, 5);
                c.fill();
            }
            d.save(new File(tmp.getRoot(), "picked.pdf"));
            // Both files are identical; only the way each one enters the app differs.
            d.save(new File(tmp.getRoot(), "shared.pdf"));
        }
        toList();
        phone.play("click fab_new", "wait 500", "click File", "wait 300", "pick picked.pdf", "wait 700");
        // Opened while the picked file is still being imported.
        phone.play("open shared.pdf", "wait 600");   // stops the list's own import
        String shown = phone.play("key back", "wait 1000");
        // Back lands on the list in MainActivity rather than on a screen of either import.
        assertTrue(shown, shown.contains("activity: MainActivity\n") && shown.contains("scenes: DocumentListScene(SHOWN)"));
    }

    @Test
    public void passwordProtectedPdfAsksAgainUntilTheRightPassword() throws Exception {
        pdf("locked.pdf", "Secret", 1, "pw");
        toList();
        // A wrong password brings up an error, and its OK leads back to the password field.
        phone.play("open locked.pdf", "wait 2000", "type textedit_password bad", "click OK", "wait 1000");
        String shown = phone.play("click OK", "wait 1000");
        assertTrue(shown, shown.contains("field #textedit_password"));
        phone.play("type textedit_password pw", "click OK", "wait 4000");
        FvDocumentFormat f = doc();
        assertEquals("Secret", f.getTitle());
        try (PDDocument d = PDDocument.load(new File(f.getDocumentDirPath(), "content.pdf"))) {
            // The stored copy no longer carries the password protection.
            assertFalse(d.isEncrypted());
        }
    }

    @Test
    public void fileThatIsNoPdfIsRejected() throws Exception {
        // Named .pdf but holding plain text.
        Files.write(new File(tmp.getRoot(), "notes.pdf").toPath(), "plain text, not a PDF".getBytes());
        toList();
        String shown = phone.play("click fab_new", "wait 500", "click File", "wait 300", "pick notes.pdf", "wait 3000");
        assertTrue(shown, shown.contains("dialog:"));
        shown = phone.play("click OK", "wait 1000");
        assertTrue(shown, shown.contains("scenes: DocumentListScene(SHOWN)"));
        assertEquals(0, documents.list().length);
    }

    /**
     * Each input is a blank image of the given size; only the sizes and bytes are checked later.
     */
    @Test
    public void pickedPhotosAreArrangedThenImported() throws Exception {
        image("a.jpg", 200, 100);
        image("b.png", 120, 120);
        image("c.jpg", 50, 50);
        toList();
        phone.play("click fab_new", "wait 500", "click Photo", "wait 300", "pick a.jpg b.png", "wait 2000");
        // Rotate acts on the image shown, a.jpg. Then c.jpg is added and the trash step removes
        // it, leaving two pages.
        phone.play("click fab_rotate", "wait 500", "click fab_pick_image", "wait 300", "pick c.jpg", "wait 1000");
        String shown = phone.play("click fab_trash", "wait 1000", "click OK", "wait 4000");
        FvDocumentFormat f = doc();
        assertEquals(shown, 2, f.getTotalNumberOfPages());
        File contents = new File(f.getDocumentDirPath(), "contents");
        // a.jpg was 200×100, so a quarter turn makes the stored page 100 wide and 200 high.
        BitmapFactory.Options first = bounds(new File(contents, "0.jpg"));
        assertEquals(100, first.outWidth);   // turned a quarter
        assertEquals(200, first.outHeight);
        // The unrotated PNG is stored unchanged as the second page, keeping its extension.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "b.png").toPath()), Files.readAllBytes(new File(contents, "1.png").toPath()));
        // Photo pages blend handwriting by alpha, while the scanned pages below use
        // multiplication.
        assertEquals(FvHandWriteCanvas.BlendMode.BLEND_MODE_ALPHA_BLENDING, f.getBlendMode(0));
    }

    @Test
    public void photoFromTheCameraIsImported() throws Exception {
        image("photo.jpg", 300, 200);
        toList();
        phone.play("click fab_new", "wait 500", "click Camera", "wait 500", "camera photo.jpg", "wait 2000");
        String shown = phone.play("click OK", "wait 4000");
        FvDocumentFormat f = doc();
        assertEquals(shown, 1, f.getTotalNumberOfPages());
        // The camera photo keeps its width of 300 pixels.
        assertEquals(300, bounds(new File(f.getDocumentDirPath(), "contents/0.jpg")).outWidth);
    }

    @Test
    public void scansFromTheScannerAppBecomeADocument() throws Exception {
        image("scan1.jpg", 100, 140);
        image("scan2.jpg", 100, 140);
        toList();
        // One scanner step hands over both scans, and each becomes one page.
        String shown = phone.play("click fab_new", "wait 500", "click Scanner", "wait 300", "scanner scan1.jpg scan2.jpg", "wait 4000");
        FvDocumentFormat f = doc();
        assertEquals(shown, 2, f.getTotalNumberOfPages());
        assertEquals(FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION, f.getBlendMode(1));
    }
}
