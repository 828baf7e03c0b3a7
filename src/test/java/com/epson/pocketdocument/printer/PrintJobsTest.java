/*
 * Plays the whole app through StartApp's text commands: waits, clicks on labels or ids, taps and
 * swipes at fractions of the screen, typing, the back key, and NFC tags or QR codes given as text.
 * Printing goes to the printers of ShadowEscprLib, whose last job directory holds a job.json and
 * page PNGs that the tests read back. Each test starts from a launched app past its first screens
 * and closes it afterwards. The text each play call returns is searched for what the app showed,
 * such as toasts and tag contents.
 */
package com.epson.pocketdocument.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.standin.host.StartApp;
import com.epson.standin.printer.ShadowEscprLib;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Jobs 19-23: printing from the app's start onto the stand-in printers, the printed pages looked at. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final StartApp phone = new StartApp();

    @Before
    public void start() throws Exception {
        phone.launch(new File("."));
        // Accepts the agreement and the permission prompt, then taps near the bottom edge and
        // waits between steps to reach the start screen every test begins from.
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "tap 0.5 0.97", "wait 1500", "tap 0.5 0.98", "wait 2000");
    }

    @After
    public void close() {
        phone.close();
        ShadowEscprLib.reset();
    }

    private void blank(String title) throws Exception {
        // Makes a one-page blank document with the given title through the new-document dialog.
        phone.play("tap 0.96 0.97", "wait 500", "tap 0.89 0.93", "wait 500", "click blank_document_button", "type page_count_edittext 1",
                "type title_edittext " + title, "click OK", "wait 1500");
    }

    /** Waits until the print service has stopped; the last job the printer got. */
    private JSONObject printed() throws Exception {
        // Polls in one-second waits, up to 30 times, for the log line "service stopped". It does
        // not fail when that line never appears; it just reads whatever job is last.
        for (int k = 0; k < 30 && !phone.play("wait 1000").contains("service stopped"); k++) ;
        return new JSONObject(new String(Files.readAllBytes(new File(ShadowEscprLib.lastJobDir(), "job.json").toPath())));
    }

    private static BufferedImage page(int n) throws Exception {
        return ImageIO.read(new File(ShadowEscprLib.lastJobDir(), String.format("page-%03d.png", n)));
    }

    /** Pixels of the page as dark as ink. */
    private static int ink(BufferedImage page) {
        int n = 0;
        // Only the lowest byte of each ARGB pixel, the blue channel, is compared with 100, so red
        // and black both count as ink.
        for (int y = 0; y < page.getHeight(); y++) for (int x = 0; x < page.getWidth(); x++) if ((page.getRGB(x, y) & 0xff) < 100) n++;
        return n;
    }

    private static String qr(BufferedImage page) throws Exception {
        int w = page.getWidth(), h = page.getHeight();
        // zxing searches the whole page for a code and returns its text; when none is found,
        // decode throws and the test fails.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, page.getRGB(0, 0, w, h, null, 0, w))))).getText();
    }

    @Test
    public void documentPagesWithHandwritingAreCopiedOntoTheChosenPrinter() throws Exception {
        blank("Note");
        phone.play("tap 0.5 0.13", "wait 3000", "tap 0.96 0.80", "wait 500", "swipe 0.3 0.3 0.7 0.5 stylus", "wait 1500");
        phone.play("tap 0.96 0.85", "wait 2000", "tap 0.47 0.18", "wait 300", "click Search Printers", "wait 1500", "click Stand-in Colour Duplex");
        JSONObject job = printed();
        assertEquals("Stand-in Colour Duplex", job.getString("printer"));
        // Two pages are expected, each with over 200 dark pixels, so the stylus stroke must have
        // reached the printed output.
        assertEquals(2, job.getJSONArray("pages").length());
        BufferedImage first = page(1);
        // Printed pages come out 1240 pixels wide and 1754 pixels high.
        assertEquals(1240, first.getWidth());
        assertEquals(1754, first.getHeight());
        assertTrue(ink(first) > 200 && ink(page(2)) > 200);
    }

    @Test
    public void severalDocumentsOfTheLast36HoursPrintAsOneJobEach() throws Exception {
        blank("One");
        blank("Two");
        // Output goes to the directory named by the standin.printer.out property, or to
        // target/standin-printer when it is not set. Its entries are counted first so that the
        // jobs of this test can be told apart from older ones.
        File out = new File(System.getProperty("standin.printer.out", "target/standin-printer"));
        int before = out.exists() ? out.list().length : 0;
        phone.play("tap 0.16 0.98", "wait 2000");
        phone.play("click Search Printers", "wait 1500", "click Stand-in Mono");
        JSONObject job = printed();
        // Two new entries mean one job for each of the two documents, and the last job holds a
        // single page.
        assertEquals(before + 2, out.list().length);
        assertEquals("Stand-in Mono", job.getString("printer"));
        assertEquals(1, job.getJSONArray("pages").length());
    }

    @Test
    public void duplexAndMonoSetInPrintSettingsChangeAJobSentByQrCode() throws Exception {
        blank("Note");
        phone.play("tap 0.22 0.98", "wait 1500", "click Print", "wait 1500", "click 2-Sided", "click Color", "wait 500");
        MySharedPreferences prefs = new MySharedPreferences(ctx);
        // The toggles write straight to the shared preferences, which are checked here before the
        // QR print uses them.
        assertTrue(prefs.getDuplexPrintEnabled());
        assertFalse(prefs.getColorPrintEnabled());
        // The qr command hands the address to the scanner that the QR Code button opened.
        phone.play("key back", "wait 1500", "tap 0.16 0.98", "wait 2000", "click QR Code", "qr 127.0.0.2");
        JSONObject job = printed();
        assertEquals(1, job.getJSONObject("settings").getInt("duplex"));
        assertEquals("mono", job.getJSONObject("settings").getString("color"));
    }

    @Test
    public void nfcTagIsRead() throws Exception {
        phone.play("tap 0.22 0.98", "wait 1500", "click Print", "wait 1500", "click Read NFC Tag", "wait 500");
        String shown = phone.play("nfc 127.0.0.3");
        // The read address must appear quoted in the shown text, followed by the confirmation
        // toast.
        assertTrue(shown, shown.contains("\"127.0.0.3\"") && shown.contains("toast: \"Tag read.\""));
    }

    @Test
    public void nfcTagIsWrittenWithATypedAddressAndWithAFoundPrinter() throws Exception {
        phone.play("tap 0.22 0.98", "wait 1500", "click Print", "wait 1500", "click Write NFC Tag", "wait 500");
        phone.play("click activity_nfc_goto_form_button", "type writeNfcTagAddrIpInputForm 127.0.0.4");
        // "nfc old" offers a tag to be overwritten; the shown text reports what was written to it.
        String shown = phone.play("nfc old");
        assertTrue(shown, shown.contains("tag written: \"127.0.0.4\"") && shown.contains("toast: \"Tag written.\""));
        phone.play("key back", "click activity_nfc_goto_search_printer", "wait 1500", "click Stand-in Mono", "wait 1000");
        shown = phone.play("nfc old");
        // With a printer picked from the search, the tag receives that printer's serial instead of
        // an address.
        assertTrue(shown, shown.contains("tag written: \"XSMO000003\""));
    }

    @Test
    public void touchingATagInThePrintSceneSendsThePrint() throws Exception {
        blank("Note");
        // Touching the tag on the print screen starts the print straight away, with no printer
        // search.
        phone.play("tap 0.16 0.98", "wait 2000", "nfc XSMO000003");
        assertEquals("Stand-in Mono", printed().getString("printer"));
    }

    @Test
    public void aTagLaunchingTheAppPrintsTheLatestDocuments() throws Exception {
        blank("Note");
        // The app is closed first, so the tag itself must launch it and print the newest document.
        phone.close();
        phone.play("nfc 127.0.0.2");
        JSONObject job = printed();
        assertEquals("Stand-in Colour Duplex", job.getString("printer"));
        assertEquals(1, job.getJSONArray("pages").length());
    }

    @Test
    public void qrCodeIsRead() throws Exception {
        phone.play("tap 0.22 0.98", "wait 1500", "click Print", "wait 1500", "click Read QR Code", "wait 500");
        String shown = phone.play("click activity_qrcode_do_read", "qr XSCD000002");
        assertTrue(shown, shown.contains("\"XSCD000002\"") && shown.contains("toast: \"QR code read.\""));
    }

    @Test
    public void qrCodeOfATypedAddressIsPrinted() throws Exception {
        phone.play("tap 0.22 0.98", "wait 1500", "click Print", "wait 1500", "click Print QR Code", "wait 500");
        phone.play("click activity_qrcode_goto_form_button", "type printQRCodeAddrIpInputForm 127.0.0.3", "click activity_qrcode_do_print",
                "wait 1500", "click Stand-in Colour Duplex");
        printed();
        // The printed QR code must decode back to the typed address.
        assertEquals("127.0.0.3", qr(page(1)));
    }

    @Test
    public void qrCodeOfAFoundPrinterIsPrinted() throws Exception {
        phone.play("tap 0.22 0.98", "wait 1500", "click Print", "wait 1500", "click Print QR Code", "wait 500");
        phone.play("click activity_qrcode_goto_search_printer", "wait 1500", "click Stand-in Mono", "wait 1000");
        phone.play("click activity_qrcode_print_via_list_do_print");
        assertEquals("Stand-in Mono", printed().getString("printer"));
        // The QR code printed for a found printer carries its serial rather than its address.
        assertEquals("XSMO000003", qr(page(1)));
    }
}
