package com.epson.pocketdocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** Jobs 1, 2, 4 and 7: the start, the licence, the first-run setup and a new blank document, through the start's steps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
    private final StartApp phone = new StartApp();

    @Test
    public void firstRunReachesTheDocumentListAndMakesABlankDocument() throws Exception {
        phone.launch(new File("."));
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "tap 0.5 0.97", "wait 1500");
        String shown = phone.play("tap 0.5 0.98", "wait 2000");
        assertTrue(shown, shown.contains("DocumentListScene"));
        phone.play("tap 0.96 0.97", "wait 500", "tap 0.89 0.93", "wait 500", "click graph_document_button",
                "type title_edittext My notes", "click OK", "wait 2000");
        File[] docs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents").listFiles();
        assertEquals(1, docs.length);
        String props = new String(Files.readAllBytes(new File(docs[0], "properties.xml").toPath()));
        assertTrue(props, props.contains("My notes"));
        assertTrue(new File(docs[0], "content.pdf").length() > 0);
    }

    @Test
    public void decliningTheLicenceClosesTheApp() throws Exception {
        phone.launch(new File("."));
        phone.play("wait 1500", "click Disagree", "wait 300");
        phone.play("click OK", "wait 300");
        assertNull(phone.frontActivity());
    }
}
