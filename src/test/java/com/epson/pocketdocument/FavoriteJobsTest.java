/*
 * Checks favourites and the recently used list by scripting the document list and reading
 * favorite.json and recently_used.xml as raw text from the app's files directory. Each test first
 * calls startWithDocument(), which reaches the list and makes one document with the given title.
 * The tests then assert on exact JSON fragments, so the field order and nesting the app writes
 * matter. Taps along the bottom edge at 0.13, 0.25, 0.38 and 0.75 of the width hit footer actions;
 * the inline comments say what each one does on its screen.
 */
package com.epson.pocketdocument;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.epson.standin.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** Job 18: favourites (folders, add, move, remove) and recently used, from the document list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoriteJobsTest {
    private final StartApp phone = new StartApp();
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /** Launches, agrees, skips the setup and makes a blank document with this title; returns its id. */
    private String startWithDocument(String title) throws Exception {
        phone.launch(new File("."));
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "tap 0.5 0.97", "wait 1500", "tap 0.5 0.98", "wait 2000",
                "tap 0.96 0.97", "wait 500", "tap 0.89 0.93", "wait 500", "click graph_document_button", "type title_edittext " + title, "click OK", "wait 2000");
        // The only document, so its folder name is its id.
        return new File(files, "documents").list()[0];
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()));
    }

    @Test
    public void foldersAddMoveRemove() throws Exception {
        String id = startWithDocument("Beta");
        phone.play("longpress 0.5 0.13", "tap 0.13 0.97", "wait 1500",   // select it, "Favorite": the favourites to add to
                "tap 0.98 0.01", "type textedit_favorit_dir_name Work", "click button1", "wait 500", "tap 0.25 0.97", "click OK", "wait 1000");   // new folder, Paste
        // A new folder is written before the document entry at the same level, and each document
        // is recorded only by its id as the name.
        assertTrue(read("favorite.json"), read("favorite.json").contains("{\"name\":\"Work\",\"child\":[]},{\"name\":\"" + id + "\"}"));
        // The document row is now at 0.63, below the Work folder at 0.39, which the move targets.
        phone.play("longpress 0.5 0.63", "tap 0.13 0.97", "wait 500", "tap 0.55 0.39", "wait 1000", "tap 0.25 0.97", "click OK");   // Move, into Work, Paste
        phone.play("key back", "wait 1000", "longpress 0.55 0.39", "tap 0.25 0.97", "type textedit_favorit_dir_name Projects", "click button1");   // Rename Folder
        // Moving nests the document in the folder's child array, and renaming the folder keeps
        // that child.
        assertTrue(read("favorite.json"), read("favorite.json").contains("{\"name\":\"Projects\",\"child\":[{\"name\":\"" + id + "\"}]}"));
        phone.play("tap 0.55 0.39", "wait 1000", "longpress 0.5 0.13", "tap 0.38 0.97", "click button1");   // in Projects: Delete (from favourites)
        assertTrue(read("favorite.json"), read("favorite.json").contains("{\"name\":\"Projects\",\"child\":[]}"));
        phone.play("key back", "wait 1000", "longpress 0.55 0.39", "tap 0.75 0.97", "click button1", "wait 500");   // Delete Folder
        assertFalse(read("favorite.json"), read("favorite.json").contains("Projects"));
        // Removing the document from favourites and deleting the folder leave the document's own
        // folder in place.
        assertTrue(new File(files, "documents/" + id + "/properties.xml").exists());   // the document itself stays
    }

    @Test
    public void corruptFavoritesFileStartsEmpty() throws Exception {
        // Cut off in the middle of a key, so the JSON cannot be parsed.
        Files.write(new File(files, "favorite.json").toPath(), "{\"version\":\"1.0\",\"fav".getBytes());   // truncated
        String id = startWithDocument("Gamma");
        phone.play("longpress 0.5 0.13", "tap 0.13 0.97", "wait 1500", "tap 0.25 0.97", "click OK", "wait 1000");   // "Favorite", Paste
        // Adding to favourites still works after the unreadable file, and the new entry is
        // written.
        assertTrue(read("favorite.json"), read("favorite.json").contains("{\"name\":\"" + id + "\"}"));
    }

    @Test
    public void openedDocumentIsRecentlyUsedUntilDeleted() throws Exception {
        String id = startWithDocument("Alpha");
        phone.play("tap 0.5 0.13", "wait 3000", "key back", "wait 1500");   // open it and come back
        // The id appears as the text of an XML element.
        assertTrue(read("recently_used.xml").contains(">" + id + "<"));
        // The Favorite tab is visited after the deletion, and then the file must no longer name
        // the id.
        phone.play("longpress 0.5 0.13", "tap 0.38 0.97", "click OK", "wait 1000", "tap 0.09 0.98", "wait 1500");   // Delete it, then the Favorite tab
        assertFalse(read("recently_used.xml").contains(id));
    }
}
