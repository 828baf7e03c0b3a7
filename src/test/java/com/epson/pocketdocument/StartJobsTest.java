/*
 * Covers the app's launch: the licence screen, the usage data question, the stylus or finger
 * choice, the offline or cloud choice, a first blank document, and a second launch once setup is
 * done. Each test starts a fresh scripted phone from launch and plays timed steps. It then checks
 * the returned screen dump, the front activity, the stored preferences or the files written under
 * the app's documents folder. Licence state is read straight from the license shared preferences,
 * and the other setup flags through MySharedPreferences.
 */
package com.epson.pocketdocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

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
import java.nio.file.Files;

/** Jobs 1-4 and 7: the start, the licence, usage data, the first-run setup and a new blank document, through the start's steps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
    private final StartApp phone = new StartApp();
    private final MySharedPreferences prefs = new MySharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void firstRunReachesTheDocumentListAndMakesABlankDocument() throws Exception {
        phone.launch(new File("."));
        // Agree and Allow answer the licence and usage screens, and the tap near the bottom edge
        // moves on through the next setup screen.
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "tap 0.5 0.97", "wait 1500");
        String shown = phone.play("tap 0.5 0.98", "wait 2000");
        assertTrue(shown, shown.contains("DocumentListScene"));
        // After the taps reach the template choice, the graph button is picked, the title My notes
        // is typed and OK confirms.
        phone.play("tap 0.96 0.97", "wait 500", "tap 0.89 0.93", "wait 500", "click graph_document_button",
                "type title_edittext My notes", "click OK", "wait 2000");
        // Each document is a folder under files/documents, so one new document means exactly one
        // entry.
        File[] docs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents").listFiles();
        assertEquals(1, docs.length);
        // The title is saved in the folder's properties.xml and the pages in a non-empty
        // content.pdf.
        String props = new String(Files.readAllBytes(new File(docs[0], "properties.xml").toPath()));
        assertTrue(props, props.contains("My notes"));
        assertTrue(new File(docs[0], "content.pdf").length() > 0);
    }

    @Test
    public void decliningTheLicenceClosesTheApp() throws Exception {
        phone.launch(new File("."));
        phone.play("wait 1500", "click Disagree", "wait 300");
        // Disagree brings up a confirmation, and after OK no activity is left in front, meaning
        // the app has closed.
        phone.play("click OK", "wait 300");
        assertNull(phone.frontActivity());
    }

    @Test
    public void licenceScreenShowsItsTextsAndLinksAndAgreeingIsRecorded() throws Exception {
        phone.launch(new File("."));
        String shown = phone.play("wait 1500");
        // The dump quotes texts and marks buttons, so each expected label is matched together with
        // its quotes.
        for (String s : new String[] {"Pocket Document for Printers", "\"License Agreement\"", "\"Privacy Statement\"", "button \"Agree\"", "button \"Disagree\""}) {
            assertTrue(shown, shown.contains(s));
        }
        phone.play("click licenseViewGroup", "wait 300");
        assertTrue(phone.frontActivity() instanceof InfoDisplayActivity);
        // Back returns from the licence text to the licence screen before the privacy link is
        // followed.
        shown = phone.play("key back", "click privacyStatementViewGroup");
        assertTrue(shown, shown.contains("another app asked: https://docs.example/doc/ja-jp/privacy_statement.html"));
        SharedPreferences licence = RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE);
        // The shown flag stays false while the licence is only being read, and only agreeing sets
        // it.
        assertFalse(licence.getBoolean("licenseScreenShown", false));
        phone.play("key back", "click Agree", "wait 300");
        assertTrue(phone.frontActivity() instanceof UserSurveyInvitationActivity);
        assertTrue(licence.getBoolean("licenseScreenShown", false));
        // Agreeing records 20000 as the agreed version, and the next test shows that a lower
        // stored number makes the app ask again.
        assertEquals(20000, licence.getInt("license_agree_version_code", 0));
    }

    @Test
    public void anAgreementToAnOlderVersionIsAskedForAgain() throws Exception {
        // Seeds an agreement that was already made, but to version 10000, below the 20000 that
        // agreeing stores, so launch must ask again.
        RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putBoolean("licenseScreenShown", true).putInt("license_agree_version_code", 10000).commit();
        phone.launch(new File("."));
        String shown = phone.play("wait 1500");
        // The update dialog names both texts that must be read again.
        assertTrue(shown, shown.contains("dialog:\n    \"The following has been updated. Please read it again. License Agreement Privacy Statement\""));
    }

    @Test
    public void stylusSetupCalibratesPalmRejection() throws Exception {
        phone.launch(new File("."));
        String shown = phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "click Use Stylus", "wait 500");
        assertTrue(shown, shown.contains("scenes: StylusDetectionScene(SHOWN)\n"));   // no stylus has written yet
        // A stylus tap lets Use Stylus go on to the palm calibration: ten plain taps, a pause,
        // then ten taps of size 0.5.
        phone.play("tap 0.5 0.6 stylus", "click Use Stylus", "wait 1000");
        for (int k = 0; k < 10; k++) phone.play("tap 0.5 0.5");
        phone.play("wait 2000");
        for (int k = 0; k < 10; k++) phone.play("tap 0.5 0.5 size=0.5");
        phone.play("wait 1500", "click OK", "wait 1500");
        shown = phone.play("click Use Offline", "wait 2000");
        assertTrue(shown, shown.contains("DocumentListScene(SHOWN)"));
        assertTrue(prefs.getStylusModeEnabled());
        assertTrue(prefs.getPalmRejectionEnabled());
        // The larger second-round taps leave a threshold of 0.3, where the failed calibration in
        // the settings test leaves 0.1.
        assertEquals(0.3f, prefs.getPalmRejectionThreshold(), 0.001f);
        assertTrue(prefs.getSelectOnlineOfflineDone());
    }

    @Test
    public void refusingUsageDataGoesOnAndChoosingTheCloudOpensSignIn() throws Exception {
        phone.launch(new File("."));
        // Do Not Allow still counts as answered: the flow moves on to the stylus screen, and
        // getGaSettingsDone becomes true.
        String shown = phone.play("wait 1500", "click Agree", "wait 500", "click Do Not Allow", "wait 1500");
        assertTrue(shown, shown.contains("StylusDetectionScene(SHOWN)"));
        assertFalse(prefs.getGaEnabled());
        assertTrue(prefs.getGaSettingsDone());
        // Use Cloud opens the printer-driver screen for sign-in and leaves the online/offline
        // choice unrecorded.
        phone.play("click Use Finger", "wait 1500", "click Use Cloud", "wait 500");
        assertTrue(phone.frontActivity() instanceof PrinterDriverSettingsActivity);
        assertFalse(prefs.getSelectOnlineOfflineDone());
    }

    @Test
    public void anAgreedAndSetUpAppStartsAtTheDocumentList() throws Exception {
        phone.launch(new File("."));
        phone.play("wait 1500", "click Agree", "wait 500", "click Allow", "wait 1500", "click Use Finger", "wait 1500", "click Use Offline", "wait 2000");
        // Closing this phone and launching another on the same application storage tests a new
        // start with setup already done.
        phone.close();
        StartApp again = new StartApp();
        again.launch(new File("."));
        // The longer wait covers the screens the app passes through before reaching the list.
        String shown = again.play("wait 2500");
        assertTrue(shown, shown.contains("activity: MainActivity\n  scenes: DocumentListScene(SHOWN)"));
    }
}
