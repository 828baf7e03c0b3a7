/*
 * Takes one newly made ten-page document through viewing, handwriting, sticky notes, page edits,
 * pins, sharing and export. It then checks what the app stored: the properties.xml text, the PNGs
 * and extra content files in the document's folder, the app's preferences and the PDFs it writes.
 * Most tests start with openNewDocument(), which sets the doc field that props() and the file
 * checks rely on, so it must run first. Page actions are reached by a long press on the page
 * followed by numbered menu steps. page() reads the number of the page shown out of the screen
 * text.
 */
package com.epson.pocketdocument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Pair;

import com.epson.standin.host.StartApp;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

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
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 12-17 in an open document: view, handwriting, sticky notes, page operations, pins, share and export. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentViewJobsTest {
    /**
     * The launch folder; the photo to pick and the exported all.pdf are found here.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final StartApp phone = new StartApp();
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * Set by openNewDocument() or by the landscape test; null until one of them runs.
     */
    private File doc;

    /** From the app's start: a new ten-page graph document, opened on its first page. */
    private String openNewDocument() throws Exception {
        phone.launch(tmp.getRoot());
        // After the first-run screens, the taps at 0.96 0.97 and 0.89 0.93 reach the new-document
        // dialog, where the graph template is chosen with the other settings left as they are.
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "tap 0.5 0.97", "wait 1500", "tap 0.5 0.98", "wait 2000",
                "tap 0.96 0.97", "wait 500", "tap 0.89 0.93", "wait 500", "click graph_document_button", "click OK", "wait 2000");
        // The only document, since the app starts with none.
        doc = new File(files, "documents").listFiles()[0];
        // Tapping the top row opens the document; the returned text names the page shown.
        return phone.play("tap 0.5 0.13", "wait 3000");
    }

    private String props() throws Exception {
        return new String(Files.readAllBytes(new File(doc, "properties.xml").toPath()));
    }

    private static int page(String shown) {
        // Matches the single-page form, such as "page 3 of 10". The dual form "pages 1 and 2 of
        // 10" does not match because of the "s", and the assertion then fails, showing the screen
        // text.
        Matcher m = Pattern.compile("page (\\d+) of").matcher(shown);
        assertTrue(shown, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void viewFlipsPagesSinksTheThumbnailsAndKeepsTheLastPage() throws Exception {
        assertEquals(1, page(openNewDocument()));
        // A swipe from right to left turns forward to page 2, key b moves forward again, and a
        // swipe from left to right turns back.
        assertEquals(2, page(phone.play("swipe 0.8 0.45 0.1 0.45", "wait 1000")));
        assertEquals(3, page(phone.play("key b", "wait 1000")));
        assertEquals(2, page(phone.play("swipe 0.1 0.45 0.8 0.45", "wait 1000")));
        phone.play("click fab_normal_thumbnail", "wait 1000", "key back", "wait 1500");
        // The stored value is zero-based: page 2 was the last one shown, so 1 is saved.
        assertTrue(props().contains("<lastViewedPage>1</lastViewedPage>"));
        assertTrue(props().contains("<viewModeThumbnailPosition>sunkThumbnail<"));
    }

    /**
     * Overrides the class qualifier with a landscape screen. Because the layout changes, the
     * first-run steps click labels instead of tapping positions.
     */
    @Test @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void landscapeOpensDualPagesAndKeepsTheOddSideAndSingleView() throws Exception {
        phone.launch(tmp.getRoot());
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "click Use Finger", "wait 1500", "click Use Offline", "wait 2000",
                "click fab_new", "wait 500", "click Blank", "wait 500", "click graph_document_button", "click OK", "wait 2000");
        doc = new File(files, "documents").listFiles()[0];
        // In landscape the document opens as a spread of pages 1 and 2.
        assertTrue(phone.play("tap 0.5 0.13", "wait 3000").contains("pages 1 and 2 of 10"));
        phone.play("click fab_odd_left", "wait 1500", "click fab_single_page", "wait 1500", "key back", "wait 1500");
        String p = props();
        // After fab_odd_left is clicked the saved side is right, and the single view replaces the
        // dual screen.
        assertTrue(p, p.contains("<viewModeScreenForLandscape>singleScreen<") && p.contains("<viewModeOddPageAt>right<"));
    }

    @Test
    public void handwritingWithThePenIsSavedAsPngs() throws Exception {
        openNewDocument();
        // The stroke is drawn with a stylus swipe, and leaving with back stores it.
        phone.play("click fab_pen", "wait 1000", "swipe 0.3 0.3 0.7 0.5 stylus", "wait 3000", "key back", "wait 1500");
        // The PNGs are named by the zero-based page index, 0 for the first page, and each has a
        // matching thumbnail.
        assertTrue(new File(doc, "handwrites/0.png").isFile() && new File(doc, "handwrite_thumbnails/0.png").isFile());
        assertTrue(props().contains("<handwrite path=\"handwrites/0.png\""));
    }

    /**
     * Counts the pixels that differ from the top-left one, treating that corner as blank
     * background, so more ink gives a larger count.
     */
    private static int inked(File png) {
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) != b.getPixel(0, 0)) n++;
        return n;
    }

    @Test
    public void penSettingsAreSavedAndTheEraserRemovesInk() throws Exception {
        openNewDocument();
        // In the pen settings, the first pen slot is set to blue with width 4.
        phone.play("click fab_pen", "wait 1000", "tap 0.96 0.76", "wait 1000", "click fab_pen_settings", "wait 1000", "click patch_cud_blue", "click width_4", "click OK", "wait 1000");
        // Brush slot 0 holds a pair of colour and width. width_4 is expected to store 12, and the
        // colour must no longer be black.
        Pair<Integer, Float> thinBlack = new MySharedPreferences(RuntimeEnvironment.getApplication()).getBrushConfig().get(0).second;
        assertTrue(thinBlack.first != Color.BLACK && thinBlack.second == 12f);
        // fab_pen_selected leaves pen mode and fab_pen returns to it, so the stroke is in the PNG
        // before it is counted.
        phone.play("swipe 0.3 0.3 0.7 0.5 stylus", "wait 3000", "click fab_pen_selected", "wait 1000", "click fab_pen", "wait 1000");
        int before = inked(new File(doc, "handwrites/0.png"));
        // The eraser follows the same path as the stroke, so fewer inked pixels must remain.
        phone.play("tap 0.96 0.76", "wait 1000", "click fab_pen_eraser", "wait 1000", "swipe 0.3 0.3 0.7 0.5 stylus", "wait 3000", "key back", "wait 1500");
        assertTrue(inked(new File(doc, "handwrites/0.png")) < before);
    }

    @Test
    public void removingHandwritingFromThePageMenuDeletesItsPng() throws Exception {
        openNewDocument();
        phone.play("click fab_pen", "wait 1000", "swipe 0.3 0.3 0.7 0.5 stylus", "wait 3000", "click fab_pen_selected", "wait 1000");
        // The second item of the page menu removes the handwriting from the page.
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 2", "wait 1500", "key back", "wait 1500");
        assertFalse(new File(doc, "handwrites/0.png").exists());
        // The handwrite entry stays in properties.xml, but with an empty path.
        assertTrue(props().contains("<handwrite path=\"\""));
    }

    @Test
    public void stickyNotesAreAddedJumpedToAndRemoved() throws Exception {
        openNewDocument();
        // A note is added on page 1 from the page menu, then key b moves on to the next page.
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 2", "wait 1500", "menu 1", "wait 1500", "key b", "wait 1000");
        // A second note is added with the next choice in the colour menu, on the page now shown;
        // noted records that page's number.
        int noted = page(phone.play("longpress 0.5 0.5", "wait 1500", "menu 2", "wait 1500", "menu 2", "wait 1500"));
        // Long presses of a and b jump between noted pages: back to page 1, then forward to noted.
        assertEquals(1, page(phone.play("key a long", "wait 1000")));
        assertEquals(noted, page(phone.play("key b long", "wait 1000")));
        // Removes the note on the page now shown, which is noted, so only the first, red note must
        // remain.
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 3", "wait 1500", "menu 1", "wait 1500", "key back", "wait 1500");
        String p = props();
        assertTrue(p, p.contains("<stickyNote color=\"POST_IT_RED\"/>") && !p.contains("POST_IT_GREEN"));
    }

    @Test
    public void pagesAreInsertedFromATemplateAndAPhoto() throws Exception {
        openNewDocument();
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A 300×200 JPEG in the launch folder, for the later "pick photo.jpg" step.
        try (OutputStream out = new FileOutputStream(tmp.newFile("photo.jpg"))) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 4", "wait 1500", "menu 4", "wait 1500", "menu 2", "wait 2000");   // graph page, right
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 5", "wait 1500", "menu 2", "wait 1500", "menu 2", "wait 1000", "pick photo.jpg", "wait 3000");
        // Ten pages plus the inserted template page and the photo page make 12; each inserted page
        // adds one file to extra_contents.
        assertTrue(props().contains("<totalNumberOfPages>12<"));
        assertEquals(2, new File(doc, "extra_contents").list().length);
    }

    @Test
    public void pagesAreLiftedAndTheDirectionTurned() throws Exception {
        openNewDocument();
        // Page menu item 3 lifts the page, and item 8 turns the reading direction.
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 3", "wait 1500", "longpress 0.5 0.5", "wait 1500", "menu 8", "wait 1500");
        String p = props();
        assertTrue(p, p.contains("<liftUp>0.16</liftUp>") && p.contains("<viewModeDirection>RTL<"));
    }

    @Test
    public void liftedPagesComeDownAndExtraPagesAreRemoved() throws Exception {
        openNewDocument();
        // The inserted graph page becomes page 2 and is shown, so the following menu steps act on
        // it.
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 4", "wait 1500", "menu 4", "wait 1500", "menu 2", "wait 2000");   // graph page 2, shown
        // Choosing lift twice on the same page lowers it again.
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 3", "wait 1500", "longpress 0.5 0.5", "wait 1500", "menu 3", "wait 1500");
        assertFalse(props().contains("<liftUp>0.16</liftUp>"));
        // Deleting the inserted page brings the count back to 10 and empties extra_contents.
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 4", "wait 1500", "click Delete", "wait 2000");
        assertTrue(props().contains("<totalNumberOfPages>10<"));
        assertEquals(0, new File(doc, "extra_contents").list().length);
    }

    @Test
    public void pinnedDocumentsAreKeptAndOpenInThePinnedView() throws Exception {
        openNewDocument();
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 1", "wait 2000");
        // Pins are stored by document id, which is the folder name read as a long.
        assertArrayEquals(new long[] {Long.parseLong(doc.getName())}, new MySharedPreferences(RuntimeEnvironment.getApplication()).getPinnedDocumentIdList());
        // A tap in the top right corner opens the pinned view.
        String shown = phone.play("tap 0.95 0.02", "wait 2000");
        assertTrue(shown, shown.contains("PinnedDocumentViewScene(SHOWN)"));
    }

    @Test
    public void aPageIsSharedAndTheDocumentExportedAsPdf() throws Exception {
        openNewDocument();
        // Sharing a page opens the system chooser and leaves a one-page PDF in the export folder.
        String shown = phone.play("longpress 0.5 0.5", "wait 1500", "menu 9", "wait 1500", "menu 1", "wait 4000");
        assertTrue(shown, shown.contains("asked for android.intent.action.CHOOSER"));
        File[] shared = new File(files, "export").listFiles();
        assertEquals(1, PDDocument.load(shared[0]).getNumberOfPages());
        // Export to a file ends in a create step that names all.pdf in the launch folder; the file
        // must hold all ten pages.
        phone.play("key back", "wait 1000", "longpress 0.5 0.5", "wait 1500", "menu 10", "wait 1500", "menu 3", "wait 5000", "create all.pdf", "wait 2000");
        assertEquals(10, PDDocument.load(new File(tmp.getRoot(), "all.pdf")).getNumberOfPages());
    }

    @Test
    public void aPageSharedWithHandwritingCarriesItsImage() throws Exception {
        openNewDocument();
        // Draws on page 1 and leaves pen mode first, so the shared page carries the stroke.
        phone.play("click fab_pen", "wait 1000", "swipe 0.3 0.3 0.7 0.5 stylus", "wait 3000", "click fab_pen_selected", "wait 1000");
        phone.play("longpress 0.5 0.5", "wait 1500", "menu 11", "wait 1500", "menu 2", "wait 4000");
        PDPage page = PDDocument.load(new File(files, "export").listFiles()[0]).getPage(0);
        boolean image = false;
        // Becomes true if any XObject on the exported page is an image, which is how the
        // handwriting is expected to appear.
        for (COSName n : page.getResources().getXObjectNames()) image |= page.getResources().isImageXObject(n);
        assertTrue(image);
    }
}
