/*
 * Exercises the document list end to end: each test calls toList() to launch the app, accept the
 * first-run prompts and reach the list. It then scripts taps, clicks and typing through StartApp
 * and checks both the returned screen text and the files the app writes under its files directory.
 * Documents are inspected as folders under documents and read back through FvDocumentFormat.
 * Favourites are read as the raw text of favorite.json.
 */
package com.epson.pocketdocument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.epson.flipview.FvDocumentFormat;
import com.epson.standin.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 6, 7 and 11: browse the document list, make blank documents, delete and retitle them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentListJobsTest {
    private final StartApp phone = new StartApp();
    /**
     * The app's private files directory, where the tests read the documents folder and
     * favorite.json.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /**
     * Positions in tap steps are fractions of the screen's width and height, so these two
     * bottom-edge taps depend on the 800×1280 qualifier set on the class.
     */
    private void toList() throws Exception {
        phone.launch(new File("."));
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "tap 0.5 0.97", "wait 1500", "tap 0.5 0.98", "wait 2000");
    }

    /** New > Blank with one page and the title; returns what the screen then shows. */
    private String blank(String title) throws Exception {
        return phone.play("click fab_new", "wait 500", "click Blank", "wait 500", "type page_count_edittext 1",
                "type title_edittext " + title, "click OK", "wait 1500");
    }

    /**
     * Sorted by path so the order is stable. Tests take docs()[0] as the document made first,
     * relying on folder names sorting in creation order.
     */
    private File[] docs() {
        File[] d = new File(files, "documents").listFiles();
        Arrays.sort(d);
        return d;
    }

    /**
     * Returned as raw text; the tests only check whether a document's folder name appears in it.
     */
    private String favorites() throws Exception {
        return new String(Files.readAllBytes(new File(files, "favorite.json").toPath()));
    }

    @Test
    public void sortsTheListAndOpensTheTappedBook() throws Exception {
        toList();
        blank("Alpha");
        String shown = blank("Beta");
        // Rows sit at fixed heights: the first at 0.13 of the screen height and the second at
        // 0.37, as the tap below uses.
        assertTrue(shown, shown.contains("book \"Beta\", 1 pages at 0.50 0.13"));   // newest first
        // Clicking the time-descending button and then alphabetical-ascending switches the order,
        // so Alpha moves to the top row.
        shown = phone.play("click fab_sort_time_desc", "wait 500", "click fab_sort_alphabetical_asc", "wait 800");
        assertTrue(shown, shown.contains("book \"Alpha\", 1 pages at 0.50 0.13"));
        // 0.37 is the second row, which is Beta under the A-to-Z order, so the opened view must
        // show Beta.
        shown = phone.play("tap 0.5 0.37", "wait 3000");
        assertTrue(shown, shown.contains("DocumentViewScene(SHOWN)") && shown.contains("book \"Beta\""));
    }

    @Test
    public void searchKeepsTitlesContainingTheWord() throws Exception {
        toList();
        blank("Alpha");
        blank("Beta");
        // The long press selects the top row, which brings up the selection footer where Search
        // sits under More.
        phone.play("longpress 0.5 0.13", "wait 500", "click footer_more", "wait 500", "click Search", "wait 300");
        String shown = phone.play("type textedit_document_title lph", "click OK", "wait 800");
        assertTrue(shown, shown.contains("book \"Alpha\"") && !shown.contains("book \"Beta\""));
        phone.play("click footer_search", "wait 300", "type textedit_document_title alpha", "click OK", "wait 800");   // case counts
        // An extra wait captures the screen after the second search has settled; no book row may
        // remain.
        shown = phone.play("wait 300");
        assertFalse(shown, shown.contains("book \""));
    }

    @Test
    public void newBlankDocumentFromTheChosenTemplateGoesToFavorites() throws Exception {
        toList();
        phone.play("click fab_new", "wait 500", "click Blank", "wait 500", "click narrow_ruled_document_button", "click landscape_button",
                "type page_count_edittext 3", "type title_edittext Minutes", "click add_to_favorite_check_box", "click OK", "wait 1500");
        // Paste files the new document into the favourites before the checks below.
        String shown = phone.play("click Paste", "wait 1000");
        // The only document, since no other one was made.
        File doc = docs()[0];
        FvDocumentFormat f = new FvDocumentFormat(doc.getPath());
        assertEquals("Minutes", f.getTitle());
        assertEquals(3, f.getTotalNumberOfPages());
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("narrow_ruled_page_landscape.pdf")) {
            // The stored content.pdf matches the chosen template asset byte for byte, while
            // FvDocumentFormat reports the 3 pages that were asked for.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(doc, "content.pdf").toPath()));
        }
        // The message joins the screen text and the file text, so a failure shows both.
        assertTrue(shown + favorites(), favorites().contains(doc.getName()));
    }

    @Test
    public void newBlankDialogNeedsAPageCountAboveZero() throws Exception {
        toList();
        // Typing 0 is expected to disable OK at once, before anything else is entered.
        String shown = phone.play("click fab_new", "wait 500", "click Blank", "wait 500", "type page_count_edittext 0");
        assertTrue(shown, shown.contains("button \"OK\" #button1 (disabled)"));
        shown = phone.play("type page_count_edittext 007");
        // 007 is shown as 7. The newline right after #button1 proves that no "(disabled)" mark
        // follows, which means OK is enabled again.
        assertTrue(shown, shown.contains("field #page_count_edittext \"7\"") && shown.contains("button \"OK\" #button1\n"));
    }

    @Test
    public void newBlankDialogKeepsOkOffForZeroPagesWhenTheTitleIsEdited() throws Exception {
        toList();
        // Editing the title afterwards must not re-enable OK while the count is still 0.
        String shown = phone.play("click fab_new", "wait 500", "click Blank", "wait 500", "type page_count_edittext 0", "type title_edittext Empty");
        assertTrue(shown, shown.contains("button \"OK\" #button1 (disabled)"));
    }

    @Test
    public void deletesAndRetitlesFromTheSelectionFooter() throws Exception {
        toList();
        blank("Old");
        blank("Gone");
        // Taken before the deletion: Old was made first, so it sorts first. The top row at 0.13 is
        // the newest document, Gone, so the long press and Delete remove Gone.
        File old = docs()[0];
        phone.play("longpress 0.5 0.13", "wait 500", "click Delete", "wait 300", "click OK", "wait 800");
        assertEquals(1, docs().length);
        phone.play("longpress 0.5 0.13", "wait 500", "click footer_more", "wait 500", "click Rename", "wait 300",
                "type textedit_document_title New", "click OK", "wait 800");
        // Read through the folder captured earlier, which proves the rename changed the remaining
        // document, Old, in place.
        assertEquals("New", new FvDocumentFormat(old.getPath()).getTitle());
    }

    @Test
    public void deletingAFavoriteDocumentTakesItOutOfFavorites() throws Exception {
        toList();
        // Made with the favourite box ticked and pasted into the favourites, so favorite.json
        // names the document before it is deleted.
        phone.play("click fab_new", "wait 500", "click Blank", "wait 500", "type page_count_edittext 1", "type title_edittext Fav",
                "click add_to_favorite_check_box", "click OK", "wait 1500", "click Paste", "wait 1000", "click OK", "wait 300");
        String id = docs()[0].getName();
        assertTrue(favorites().contains(id));
        // The screen up to the delete confirmation is kept as the failure message in case
        // documents remain.
        String shown = phone.play("click fab_document_list", "wait 1500", "longpress 0.5 0.13", "wait 500", "click Delete", "wait 300");
        phone.play("click OK", "wait 800");
        assertEquals(shown, 0, docs().length);
        assertFalse(favorites().contains(id));
    }

    @Test
    public void aBrokenDocumentFolderIsDeletedAtTheNextListing() throws Exception {
        // A folder named like a document id, holding a thumbnails folder and a content.pdf.
        File broken = new File(files, "documents/1700000000");
        assertTrue(new File(broken, "thumbnails").mkdirs());
        Files.write(new File(broken, "content.pdf").toPath(), "%PDF-1.4".getBytes());   // no properties.xml
        toList();
        // Merely reaching the list is enough for this folder to be removed.
        assertFalse(broken.exists());
    }
}
