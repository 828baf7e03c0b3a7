/*
 * Drives PrintForegroundService end to end under Robolectric. Each test builds a document from
 * coloured PNG pages through LocalFiles, queues a PrintJob with print(), starts the service, and
 * waits until the listeners have recorded the expected events. The printer side is ShadowEscprLib,
 * picked by address or serial, which leaves a job.json and one PNG per page in lastJobDir. Tests
 * read back the printer name, the settings and sampled page colours from there. The listeners are
 * static on the service, so listen() installs them before each test and reset() clears the
 * progress listener and the shadow's state afterwards.
 */
package com.epson.pocketdocument.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.standin.printer.ShadowEscprLib;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Print jobs through PrintForegroundService and PrintQueue onto the stand-in printers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintForegroundServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every listener callback appends one string here: "end", "error <title>", "fatal <title>" or
     * "solved". Tests compare the whole list to check both the order of events and that nothing
     * extra happened.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // PrintQueue keeps the first Context it is given for the life of the process; each test is a new one.
        Field context = PrintQueue.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(PrintQueue.getInstance(ctx), ctx);
        // Replaces whatever listeners an earlier test installed, so events only ever collects the
        // callbacks of the current test.
        PrintForegroundService.setOnPrintEndListener(() -> events.add("end"));
        PrintForegroundService.setOnErrorListener(new PrintForegroundService.OnErrorListener() {
            public void onContinuableError(String title, String description) { events.add("error " + title); }
            public void onUncontinuableError(String title, String description) { events.add("fatal " + title); }
            public void onErrorSolved() { events.add("solved"); }
        });
    }

    @After
    public void reset() {
        PrintForegroundService.setOnProgressListener(null);
        // The progress listener is cleared because cancelStopsThePrint installs one that cancels
        // the queue. Left in place, it would cancel the next test's print as well.
        ShadowEscprLib.reset();
    }

    /** A document of one page per colour, its top half in that colour, made as a photo import makes it. */
    private FvDocumentFormat document(int... colors) throws Exception {
        List<Pair<Uri, Integer>> files = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            // A 420 by 594 bitmap keeps the 1 to √2 proportion of a paper page; the rectangle
            // below fills rows 0 to 296, which is exactly its top half.
            Bitmap page = Bitmap.createBitmap(420, 594, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(colors[i]);
            new Canvas(page).drawRect(0, 0, 420, 297, paint);
            File f = new File(ctx.getCacheDir(), "page" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            files.add(Pair.create(Uri.fromFile(f), 0));
        }
        // createFvDocument returns a pair, and only its first element, the document, is used here.
        return new LocalFiles(ctx).createFvDocument(files, null, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION).first;
    }

    /** Prints all pages of doc on the printer with this address or serial, until the events happened. */
    private JSONObject print(String ip, String serial, FvDocumentFormat doc, String... until) throws Exception {
        // Every other printer field is left empty, so the job reaches a printer only through the
        // given address or serial.
        PrintForegroundService.print(ctx, new PrintJob(new EpsonPrinter("", ip, "", serial, ""), "doc", doc, false));
        return started(until);
    }

    /** Starts the service for the jobs already given to print(), until the events happened. */
    private JSONObject started(String... until) throws Exception {
        // Creating the service and sending it one start command, with flags 0 and start id 1,
        // makes it take up the jobs queued by print().
        Robolectric.buildService(PrintForegroundService.class).create().startCommand(0, 1);
        long limit = System.currentTimeMillis() + 60_000;
        // Each round advances the main looper by 500 ms of virtual time, so callbacks the service
        // posts there run and fire the listeners. The 50 ms of real sleep gives background threads
        // time to work. The test fails once 60 real seconds have passed without all the expected
        // events.
        while (!events.containsAll(Arrays.asList(until))) {
            assertTrue("timed out, events: " + events, System.currentTimeMillis() < limit);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        // job.json comes from the job ShadowEscprLib saw last, so it describes the print just
        // finished.
        return new JSONObject(new String(Files.readAllBytes(new File(ShadowEscprLib.lastJobDir(), "job.json").toPath())));
    }

    /** The printed colour in the middle of a page's top (0) or bottom (1) half. */
    private static int colour(int page, int half) throws Exception {
        java.awt.image.BufferedImage png = ImageIO.read(new File(ShadowEscprLib.lastJobDir(), String.format("page-%03d.png", page)));
        // Page files are numbered from 1 with three digits, as in page-001.png. The sampled row is
        // height × (1 + 2 × half) / 4: for a height of 1754 that is row 438 for half 0 and row
        // 1315 for half 1, the middle of each half.
        return png.getRGB(png.getWidth() / 2, png.getHeight() * (1 + 2 * half) / 4);
    }

    private static boolean near(int rgb, int r, int g, int b) {
        // Each channel may differ by at most 7, which allows for colour conversion and scaling in
        // the printed PNG.
        return Math.abs(Color.red(rgb) - r) < 8 && Math.abs(Color.green(rgb) - g) < 8 && Math.abs(Color.blue(rgb) - b) < 8;
    }

    @Test
    public void twoPagesByIpAddressArePrinted() throws Exception {
        JSONObject job = print("127.0.0.2", "", document(Color.RED, Color.BLUE), "end");
        assertEquals("Stand-in Colour Duplex", job.getString("printer"));
        assertEquals(2, job.getJSONArray("pages").length());
        assertEquals("color", job.getJSONObject("settings").getString("color"));
        // The first page must be red on top and white below, and the second page blue on top.
        assertTrue(near(colour(1, 0), 255, 0, 0) && near(colour(1, 1), 255, 255, 255) && near(colour(2, 0), 0, 0, 255));
        // A clean print produces exactly one "end" and no error or solved events.
        assertEquals(Arrays.asList("end"), events);
    }

    @Test
    public void duplexAndMonoSettingsChangeTheJob() throws Exception {
        MySharedPreferences prefs = new MySharedPreferences(ctx);
        // These preferences are what the service reads when it builds the job settings.
        prefs.setDuplexPrintEnabled(true);
        prefs.setColorPrintEnabled(false);
        JSONObject job = print("127.0.0.2", "", document(Color.RED, Color.BLUE), "end");
        assertEquals(1, job.getJSONObject("settings").getInt("duplex"));
        assertEquals("mono", job.getJSONObject("settings").getString("color"));
        assertEquals("back", job.getJSONArray("pages").getJSONObject(1).getString("side"));
        int grey = colour(2, 1); // the back side is turned
        // Because the back side is turned, its coloured top half now samples at the bottom. The
        // test requires a grey: every channel within 7 of green, and green under 200, so it is
        // clearly darker than paper.
        assertTrue(near(grey, Color.green(grey), Color.green(grey), Color.green(grey)) && Color.green(grey) < 200);
        assertTrue(near(colour(2, 0), 255, 255, 255));
    }

    @Test
    public void printerFoundBySerialPrintsOnlyWhatItCan() throws Exception {
        new MySharedPreferences(ctx).setDuplexPrintEnabled(true);
        // Duplex is enabled in the preferences, yet the job found by this serial comes out mono
        // and simplex. The settings are therefore limited by what the printer reports it can do.
        JSONObject job = print("", "XSMO000003", document(Color.RED), "end");
        assertEquals("Stand-in Mono", job.getString("printer"));
        assertEquals("mono", job.getJSONObject("settings").getString("color"));
        assertEquals(0, job.getJSONObject("settings").getInt("duplex"));
    }

    @Test
    public void cancelStopsThePrint() throws Exception {
        PrintForegroundService.setOnProgressListener((job, page, pages, jobs, pageOfAll, pagesOfAll) -> {
            // Cancels as soon as progress reports page 1, so at most a few of the five pages can
            // reach the printer.
            if (page == 1) PrintQueue.getInstance(ctx).cancel();
        });
        JSONObject job = print("127.0.0.2", "", document(Color.RED, Color.GREEN, Color.BLUE, Color.RED, Color.GREEN), "end");
        assertTrue(job.getBoolean("cancelled"));
        assertTrue(job.getJSONArray("pages").length() < 5);
    }

    @Test
    public void paperOutIsReportedUntilSolved() throws Exception {
        JSONObject job = print("127.0.0.4", "", document(Color.RED, Color.BLUE), "end");
        // The paper-out error must be reported and then cleared before the job ends, and no page
        // may be lost.
        assertEquals(Arrays.asList("error " + ctx.getString(R.string.EPS_PRNERR_PAPEROUT_TITLE), "solved", "end"), events);
        assertEquals(2, job.getJSONArray("pages").length());
    }

    @Test
    public void handwritingThatCannotBeReadLeavesThePagePrinted() throws Exception {
        FvDocumentFormat doc = document(Color.RED);
        File handwriting = new File(doc.getDocumentDirPath(), "handwrites/1.png");
        handwriting.getParentFile().mkdirs();
        // An empty file gives the handwriting loader nothing to decode. The page must still print
        // with its own content, red on top.
        handwriting.createNewFile(); // empty, as a sync writes a handwriting file that was gone on the sender
        doc.setHandwritePath(0, handwriting.getAbsolutePath());
        // Unlike print(), this job is built with the last PrintJob argument set to true.
        PrintForegroundService.print(ctx, new PrintJob(new EpsonPrinter("", "127.0.0.2", "", "", ""), "doc", doc, true));
        JSONObject job = started("end");
        assertEquals(1, job.getJSONArray("pages").length());
        assertTrue(near(colour(1, 0), 255, 0, 0));
    }

    @Test
    public void secondPrintBeforeTheServiceStartedDoesNotBlock() throws Exception {
        FvDocumentFormat doc = document(Color.RED);
        Thread main = Thread.currentThread();
        // If a print() call blocks, the watchdog interrupts the main thread after 5 seconds so the
        // test can go on and fail on the timing check instead of hanging.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                main.interrupt();
            } catch (InterruptedException e) {
                // the prints returned
            }
        });
        watchdog.start();
        long start = System.currentTimeMillis();
        PrintForegroundService.print(ctx, new PrintJob(new EpsonPrinter("", "127.0.0.2", "", "", ""), "first", doc, false));
        PrintForegroundService.print(ctx, new PrintJob(new EpsonPrinter("", "127.0.0.2", "", "", ""), "second", doc, false));
        long took = System.currentTimeMillis() - start;
        watchdog.interrupt();
        watchdog.join();
        // Clears any interrupt the watchdog delivered before it was stopped, so later waits and
        // sleeps are not cut short.
        Thread.interrupted();
        assertTrue("the second print blocked the main thread for " + took + " ms", took < 4000);
        // Runs the service so both queued jobs are drained before the test ends.
        started("end");
    }

    @Test
    public void communicationErrorEndsThePrint() throws Exception {
        String fatal = "fatal " + ctx.getString(R.string.EPS_PRNERR_COMM_TITLE);
        // Waits for both the fatal communication error and the end of the print, then checks that
        // the service still reports the error state.
        print("127.0.0.5", "", document(Color.RED), fatal, "end");
        assertEquals(PrintForegroundService.PrinterStatus.UNCONTINUABLE_ERROR, PrintForegroundService.getPrinterStatus());
    }
}
