/*
 * Drives the app through its Settings screen with a scripted phone and checks what the screen
 * shows and what the app stores in its preferences. Each test first calls openSettings, which runs
 * the first-run steps from launch and then opens Settings, so every test starts from the same
 * state. Each play call runs timed steps and returns a text dump of the screen, which the tests
 * search with contains. Preference checks read the same application storage through
 * MySharedPreferences.
 */
package com.epson.pocketdocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.epson.mobilephone.common.license.InfoDisplayActivity;
import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;
import com.epson.standin.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Jobs 3, 5 and 24-26 from the Settings tab: usage data, licence texts, settings rows, projector, foot pedal, hints. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    /**
     * Each test gets its own scripted phone, and openSettings must launch it before any play call.
     */
    private final StartApp phone = new StartApp();
    /**
     * Reads the preferences the app writes, so an assertion made after a play call sees the change
     * from that call's clicks.
     */
    private final MySharedPreferences prefs = new MySharedPreferences(RuntimeEnvironment.getApplication());

    /** Agrees to the licence, allows usage data, skips the stylus and goes offline, then opens Settings. */
    private void openSettings() throws Exception {
        phone.launch(new File("."));
        // The waits give each first-run screen time to appear before its button is clicked; Use
        // Offline ends the setup on the document list, where the settings button is.
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "click Use Finger", "wait 1500", "click Use Offline", "wait 2000",
                "click fab_settings", "wait 1500");
    }

    private String shownText() {
        // Reads the text view that the licence library's display screen fills, trimmed so it
        // compares equal to the trimmed file text from asset.
        return ((TextView) phone.frontActivity().findViewById(com.epson.mobilephone.common.license.R.id.contentText)).getText().toString().trim();
    }

    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // Carriage returns are dropped and the ends trimmed, so a file saved with CRLF line
            // ends still equals the text the screen shows.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r", "").trim();
        }
    }

    @Test
    public void rowsSetTheirPreferences() throws Exception {
        openSettings();
        // Each click toggles one row, and the dump is taken after the final wait; the Palm
        // Rejection row must be listed once Stylus is on.
        String shown = phone.play("click Two pages in landscape", "click Keep screen on", "click Stylus", "wait 500");
        assertTrue(shown, shown.contains("Palm Rejection"));
        // Picks 30 from the keep-count choices and confirms, so the row's label reads the new
        // count and the preference holds 30.
        shown = phone.play("click Keep 100 documents", "click 30", "click OK", "wait 500");
        assertTrue(shown, shown.contains("Keep 30 documents"));
        assertFalse(prefs.getPreferDualPanel());
        assertTrue(prefs.getKeepScreenOnEnabled());
        assertTrue(prefs.getStylusModeEnabled());
        assertEquals(30, prefs.getAutoWipe());
    }

    @Test
    public void palmCalibrationWithoutALargerPalmTurnsRejectionOff() throws Exception {
        openSettings();
        // Palm Rejection starts a calibration that takes two rounds of ten taps with a pause
        // between them.
        phone.play("click Stylus", "wait 500", "click Palm Rejection", "wait 1500");
        for (int k = 0; k < 10; k++) phone.play("tap 0.5 0.5");
        phone.play("wait 2000");
        for (int k = 0; k < 10; k++) phone.play("tap 0.5 0.5");
        // another app comes up within the one-second wait after the tenth tap; the result shows on return
        phone.play("open src/main/assets/blank_page_portrait.pdf", "wait 500");
        String shown = phone.play("key back", "wait 1500");
        assertTrue(shown, shown.contains("Calibration failed"));
        shown = phone.play("click OK", "wait 1500");
        assertTrue(shown, shown.contains("SettingsScene(SHOWN)"));
        assertFalse(prefs.getPalmRejectionEnabled());
        // The 0.001 tolerance absorbs float rounding in the stored threshold.
        assertEquals(0.1f, prefs.getPalmRejectionThreshold(), 0.001f);
        shown = phone.play("key back", "wait 1500");   // one SettingsScene on the stack, so back leaves it
        assertFalse(shown, shown.contains("SettingsScene("));
    }

    @Test
    public void usageDataRowTurnsOffAtOnceAndOnThroughTheInvitation() throws Exception {
        openSettings();
        assertTrue(prefs.getGaEnabled());
        // Turning usage data off needs no confirmation: the preference is false right after the
        // click.
        phone.play("click Usage Data");
        assertFalse(prefs.getGaEnabled());
        // Turning it on goes through the invitation screen instead, and only that screen's Allow
        // sets the preference back to true.
        phone.play("click Usage Data", "wait 500");
        assertTrue(phone.frontActivity() instanceof UserSurveyInvitationActivity);
        String shown = phone.play("click Allow", "wait 500");
        assertTrue(shown, shown.contains("SettingsScene(SHOWN)"));
        assertTrue(prefs.getGaEnabled());
    }

    @Test
    public void licenceRowsShowTheTextsAndThePrivacyPage() throws Exception {
        openSettings();
        phone.play("click License Agreement", "wait 500");
        assertTrue(phone.frontActivity() instanceof InfoDisplayActivity);
        // The licence row must show the asset file's exact text once both sides are trimmed.
        assertEquals(asset("Manhattan_License_2023004383.txt"), shownText());
        phone.play("key back", "click Open Source Licenses", "wait 500");
        assertEquals(asset("oss_license.txt"), shownText());
        // The privacy row hands a web address to another app instead of showing it in this one,
        // and the dump reports that request.
        String shown = phone.play("key back", "click Privacy Statement");
        assertTrue(shown, shown.contains("another app asked: https://docs.example/doc/ja-jp/privacy_statement.html"));
    }

    @Test
    public void projectorRowsSetTheirPreferences() throws Exception {
        openSettings();
        // Laser pointer opens a colour choice where the red layout is picked and confirmed, so
        // getCudLaserPointerSelected stays false; Show print button is a toggle that ends off.
        phone.play("click Projection", "wait 1500", "click Laser pointer", "wait 300", "click laser_layout_red", "click OK", "click Show print button", "wait 300");
        assertTrue(prefs.getLaserPointerEnabled());
        assertFalse(prefs.getCudLaserPointerSelected());
        assertFalse(prefs.getShowPrintFabEnabled());
    }

    @Test
    public void footPedalKeyIsMappedAndFlipsThePage() throws Exception {
        openSettings();
        // B selects the second key slot, index 1 of the key map; pressing n binds it, stored as
        // the label "N" and the key code.
        phone.play("click Foot Pedal", "wait 1500", "click B", "key n", "wait 300");
        assertEquals(KeyEvent.KEYCODE_N, (int) prefs.getFootPedalKeyMap().get(1).first.second);
        assertEquals("N", prefs.getFootPedalKeyMap().get(1).first.first);
        // check_disabled toggles the flag held as the second value of slot 0.
        phone.play("click check_disabled");
        assertTrue(prefs.getFootPedalKeyMap().get(0).second);
        // Creates and opens a ten-page blank document titled Pedal, so the bound key has pages to
        // turn.
        phone.play("key back", "wait 1000", "click fab_document_list", "wait 1500", "click fab_new", "wait 500", "click Blank", "wait 500",
                "type title_edittext Pedal", "click OK", "wait 2000", "click Pedal", "wait 3000");
        // Pressing n now acts as the pedal key and moves from page 1 to page 2.
        String shown = phone.play("key n", "wait 1500");
        assertTrue(shown, shown.contains("page 2 of 10"));
    }

    @Test
    public void hintsOpenThePcDriverPage() throws Exception {
        openSettings();
        String shown = phone.play("click Hints", "wait 1500");
        assertTrue(shown, shown.contains("Print from your PC to this app with the PC printer driver."));
        // Details leaves Settings for the PC printer driver screen.
        phone.play("click Details", "wait 500");
        assertTrue(phone.frontActivity() instanceof PrinterDriverSettingsActivity);
    }
}
