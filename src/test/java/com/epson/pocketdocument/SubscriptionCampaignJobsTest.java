package com.epson.pocketdocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;
import com.epson.pocketdocument.activities.campaign.CampaignInformActivity;
import com.epson.standin.host.StartApp;
import com.epson.standin.server.DocumentServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Jobs 29-32: subscription, campaign, information notices and PC-driver print progress, signed in through the Google form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionCampaignJobsTest {
    /**
     * Not final, because tests that relaunch the app close this phone and put a new StartApp here.
     */
    private StartApp phone = new StartApp();
    private final MySharedPreferences prefs = new MySharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Holds one subfolder per local document, named by its numeric document id.
     */
    private final File documents = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");

    /** First run offline (with a new document if asked), then Settings > PC Printer Driver > Google with this e-mail. */
    private void signIn(String email, boolean document) throws Exception {
        phone.launch(new File("."));
        // Do Not Allow refuses usage data, and the two taps near the bottom edge finish the setup
        // on the document list.
        phone.play("wait 1500", "click Agree", "wait 500", "click Do Not Allow", "wait 1500", "tap 0.5 0.97", "wait 1500", "tap 0.5 0.98", "wait 2000");
        // The document is titled Report, the name the print progress test later uses in its
        // pushes.
        if (document) phone.play("tap 0.96 0.97", "wait 500", "tap 0.89 0.93", "wait 500", "type title_edittext Report", "click OK", "wait 2000");
        phone.play("tap 0.22 0.98", "wait 1500", "click PC Printer Driver", "wait 1000", "click sign_in_with_google_button", "wait 300");
        // Signs in, confirms the result dialog, then waits for the first sync.
        phone.play("type E-mail " + email, "click Sign in", "wait 3000", "click OK", "wait 4000");
    }

    /** Lets time pass until the screen shows s (at most 30 s); returns the screen. */
    private String waitFor(String s) throws Exception {
        String shown = "";
        // Each round waits 500 ms, and 60 rounds cap the wait at 30 s; if s never shows, the last
        // screen comes back and the caller's assertion prints it.
        for (int k = 0; k < 60 && !shown.contains(s); k++) shown = phone.play("wait 500");
        return shown;
    }

    /** One request to the server with the app's access token: the body, or the Location of a 307. */
    private byte[] call(String method, String url, byte[] body) throws Exception {
        // A path without a scheme is appended to the base URL from the pocketdocument.server.url
        // system property, and a full URL, such as a 307 Location, is used as it is.
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : System.getProperty("pocketdocument.server.url") + url).openConnection();
        c.setRequestMethod(method);
        // The token also goes to a redirect target, since one helper makes both calls.
        c.setRequestProperty("Authorization", "Bearer " + prefs.getAccessToken());
        if (body != null) {
            // Only a request with a body opens the output stream, and writing it sends the body
            // before the response code is read.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // A 307 is not followed; its Location is returned so the caller can PUT the file there as
        // a second call.
        if (c.getResponseCode() == 307) return c.getHeaderField("Location").getBytes(StandardCharsets.UTF_8);
        // Any other status reads the body; getInputStream throws IOException on an error status,
        // which fails the test.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private String plan() throws Exception {
        // The reply is JSON text, and tests search it for the plan field's value rather than parse
        // it.
        return new String(call("GET", "/purchase", null), StandardCharsets.UTF_8);
    }

    @Test
    public void purchaseIsRefusedByBillingAndThePlanStaysFree() throws Exception {
        signIn("buyer@example.com", false);
        // The tap near the bottom edge opens Settings, where the Subscription row is clicked.
        phone.play("tap 0.22 0.98", "wait 1500", "click Subscription");
        // The Purchase button appears only once the screen has loaded from the server, so the test
        // polls for it.
        String shown = waitFor("button \"Purchase\"");
        assertTrue(shown, shown.contains("\"You are on the free plan.\""));
        // The refused purchase comes back as a failure notice.
        shown = phone.play("click Purchase", "wait 500");
        assertTrue(shown, shown.contains("\"Could not get the subscription status.\""));
        phone.play("click OK", "wait 500");
        // Dismissing the notice closes the subscription screen, leaving the main activity in
        // front.
        assertTrue(phone.frontActivity() instanceof MainActivity);
        // The server still holds the free plan, so the refused purchase changed nothing on the
        // account.
        assertTrue(plan().contains("\"plan\":\"free\""));
    }

    @Test
    public void aFailedPlanListEndsTheSubscriptionScreenWithTheFailureNotice() throws Exception {
        signIn("planless@example.com", false);
        // Kept so the finally block can put the plan list back for later tests.
        String plans = DocumentServerStandIn.SETTINGS.getProperty("plans");
        DocumentServerStandIn.SETTINGS.remove("plans");   // the plan list request is answered 400
        try {
            phone.play("tap 0.22 0.98", "wait 1500", "click Subscription");
            // Without plans the subscription screen ends in the failure notice instead of a list
            // of purchases.
            String shown = waitFor("\"Could not get the subscription status.\"");
            assertTrue(shown, shown.contains("\"Could not get the subscription status.\""));
        } finally {
            DocumentServerStandIn.SETTINGS.setProperty("plans", plans);
        }
    }

    @Test
    public void aPlanBoughtElsewhereIsShownAndCannotBeCancelledHere() throws Exception {
        signIn("subscriber@example.com", false);
        // Changes the plan on the server only, for the user id that the sign-in stored.
        DocumentServerStandIn.setPlan(prefs.getUserId(), "premium", 0);   // bought on another device
        phone.play("tap 0.22 0.98", "wait 1500", "click PC Printer Driver", "wait 1000", "click Subscription");
        String shown = waitFor("Cancel Subscription");
        // The screen shows the plan read from the server, with its monthly price text.
        assertTrue(shown, shown.contains("\"You are subscribed.\"") && shown.contains("\"Premium Premium: monthly price\""));
        shown = phone.play("click Cancel Subscription", "wait 500");
        assertTrue(shown, shown.contains("\"The purchase was not completed.\""));   // no purchase in this device's store account
        // The failed cancel leaves the server plan at premium.
        assertTrue(plan().contains("\"plan\":\"premium\""));
    }

    @Test
    public void joiningTheCampaignByTypedSerialMakesThePlanCampaignAndNoticesItsEnd() throws Exception {
        DocumentServerStandIn.SETTINGS.setProperty("campaign.trial.term", "5");   // a short campaign: its end is near at once
        try {
            signIn("joiner@example.com", false);
            // The campaign screen lists its printer models, shown as two test printer names,
            // before Start.
            String shown = phone.play("tap 0.22 0.98", "wait 1500", "click Join Campaign", "wait 4500");
            assertTrue(shown, shown.contains("\"Test Printer 1 Test Printer 2\""));
            // After Start comes manual serial entry, where a serial number from a model outside
            // the campaign is refused at Confirm.
            shown = phone.play("click Start", "click Enter Serial Number", "type campaign_manualsearch_input_serialno XSCD000002", "click Confirm");
            assertTrue(shown, shown.contains("\"The serial number is not valid.\""));   // not a campaign model
            // After OK the field is typed again with a campaign serial, which is confirmed and
            // joined.
            phone.play("click OK", "type campaign_manualsearch_input_serialno TST1234567", "click Confirm", "click Join");
            waitFor("\"You have joined the campaign.\"");
            assertTrue(plan().contains("\"plan\":\"campaign\""));
            // Expiry is stored in seconds as now plus 5 × 86400 = 432000, so a start at 1000 gives
            // 433000; the 60 s tolerance covers the time the steps take.
            assertEquals(System.currentTimeMillis() / 1000 + 5 * 86400, prefs.getCampaignExpirationTime(), 60);
            shown = phone.play("click OK", "wait 1500");
            assertTrue(phone.frontActivity() instanceof CampaignInformActivity);   // 4 days left
            assertTrue(shown, shown.contains("\"Your free trial is active.\""));
            // Closes the notice and the campaign screens, goes back to the list and reopens
            // Settings, where the campaign row now reads as joined.
            shown = phone.play("click campaign_inform_close", "wait 1500", "click Close", "tap 0.04 0.98", "wait 1500", "tap 0.22 0.98", "wait 1500",
                    "click Campaign (joined)", "wait 500");
            assertTrue(shown, shown.contains("\"4 days left\""));
        } finally {
            // 90 is the term the found-printer test expects, so it is put back even when an
            // assertion fails.
            DocumentServerStandIn.SETTINGS.setProperty("campaign.trial.term", "90");
        }
    }

    @Test
    public void joiningTheCampaignWithAFoundPrinterMakesThePlanCampaign() throws Exception {
        signIn("finder@example.com", false);
        phone.play("tap 0.22 0.98", "wait 1500", "click Join Campaign", "wait 4500", "click Start");
        String shown = waitFor("button \"Join\"");   // the campaign model's printer (TST1000006) is found after four others
        // The dump shows the activity path, proving the join screen was reached from the automatic
        // search.
        assertTrue(shown, shown.contains("CampaignAutoSearchActivity > CampaignJoinActivity"));
        phone.play("click Join");
        waitFor("\"You have joined the campaign.\"");
        assertTrue(plan().contains("\"plan\":\"campaign\""));   // the server took the found printer's model
        // With the default term the campaign lasts 90 days, 90 × 86400 = 7776000 s after now.
        assertEquals(System.currentTimeMillis() / 1000 + 90 * 86400, prefs.getCampaignExpirationTime(), 60);
    }

    @Test
    public void anUpgradeFromAVersionWithoutTheCloudShowsTheNotice() throws Exception {
        phone.launch(new File("."));
        // A partial first run, so the app has launched and stored its launch data before it is
        // closed.
        phone.play("wait 1500", "click Agree", "wait 500", "click Do Not Allow", "wait 1500", "tap 0.5 0.97", "wait 1500");
        phone.close();
        // Overwrites the last launched version code with 9 after closing, so the next launch
        // starts from that older code.
        RuntimeEnvironment.getApplication().getSharedPreferences("launch_statistics", Context.MODE_PRIVATE).edit()
                .putInt("key_launch_last_launched_version_code", 9).commit();   // as 1.x left it
        // A new phone launches the app again on the same stored data.
        phone = new StartApp();
        phone.launch(new File("."));
        String shown = phone.play("wait 2500");
        // The notice is shown over the document list.
        assertTrue(shown, shown.contains("\"What's New\"") && shown.contains("DocumentListScene"));
        phone.play("click Use Cloud", "wait 500");
        assertTrue(phone.frontActivity() instanceof PrinterDriverSettingsActivity);
        // Choosing the cloud from the notice clears the notice flag and also counts as the
        // online/offline choice.
        assertFalse(prefs.getVer200NoticeRequired());
        assertTrue(prefs.getSelectOnlineOfflineDone());
    }

    @Test
    public void aSyncFailingDuringMaintenanceShowsTheServerStatus() throws Exception {
        signIn("status@example.com", false);
        // Closed before the status change, so the first sync of the next launch meets the
        // maintenance status.
        phone.close();
        DocumentServerStandIn.SETTINGS.setProperty("status", "Maintenance");
        DocumentServerStandIn.SETTINGS.setProperty("status.information", "Back at 12:00 UTC.");
        try {
            phone = new StartApp();
            phone.launch(new File("."));
            // Polls until any dialog appears, for up to 30 s.
            String shown = waitFor("dialog:");
            assertTrue(shown, shown.contains("\"Server status\"") && shown.contains("\"Back at 12:00 UTC.\""));
        } finally {
            // Both values return to their defaults so later tests sync normally.
            DocumentServerStandIn.SETTINGS.setProperty("status", "Available");
            DocumentServerStandIn.SETTINGS.setProperty("status.information", "");
        }
    }

    @Test
    public void pcDriverPrintProgressIsShownUntilThePrintedDocumentIsDownloaded() throws Exception {
        signIn("pc@example.com", true);
        // The sign-in run made one document, so the folder's only entry is its id.
        String id = documents.list()[0];
        // The PC driver prints into the cloud: it uploads the printed document (a copy of this one) and pushes its progress.
        byte[] at = call("PUT", "/documents/" + (Long.parseLong(id) + 1) + "?isLarge=true", null);
        // The bytes come from a GET of the original document, so the copy is that document's
        // package under the new id.
        call("PUT", new String(at, StandardCharsets.UTF_8), call("GET", "/documents/" + id, null));
        // Start shows the receiving notice for the named document.
        String shown = phone.play("push {\"m\":{\"operation\":\"Start\",\"current_document\":\"Report\",\"remaining_jobs_on_uploader\":1}}");
        assertTrue(shown, shown.contains("\"Receiving from PC…\""));
        // printed_pdf_page_index counts from zero, so index 2 shows as Page 3.
        shown = phone.play("push {\"m\":{\"operation\":\"Progress\",\"current_document\":\"Report\",\"printed_pdf_page_index\":2,\"remaining_jobs_on_uploader\":1}}");
        assertTrue(shown, shown.contains("\"Page 3\""));
        // End with no jobs left clears the progress, and the 4000 ms wait lets the printed copy
        // download, making two local documents.
        shown = phone.play("push {\"m\":{\"operation\":\"End\",\"current_document\":\"Report\",\"remaining_jobs_on_uploader\":0}}", "wait 4000");
        assertFalse(shown, shown.contains("\"Page 3\""));
        assertEquals(2, documents.list().length);
    }
}
