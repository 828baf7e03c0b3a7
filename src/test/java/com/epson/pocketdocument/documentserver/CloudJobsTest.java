package com.epson.pocketdocument.documentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.standin.host.StartApp;
import com.epson.standin.server.DocumentServerStandIn;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

/** Jobs 27, 28 and 31: sign-in, document sync and the server notices, from the app's start against the document server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudJobsTest {
    private final StartApp phone = new StartApp();
    private final MySharedPreferences prefs = new MySharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Local documents live one per subfolder, named by document id.
     */
    private final File documents = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");

    /** First run offline with a new document "My notes"; returns its id. */
    private String firstRun() throws Exception {
        phone.launch(new File("."));
        phone.play("wait 1500", "click Agree", "wait 500", "click Do Not Allow", "wait 1500", "tap 0.5 0.97", "wait 1500",
                "tap 0.5 0.98", "wait 2000", "tap 0.96 0.97", "wait 500", "tap 0.89 0.93", "wait 500",
                "type title_edittext My notes", "click OK", "wait 2000");
        // With one document made, the folder's only entry is its id.
        return documents.list()[0];
    }

    /** Settings > PC Printer Driver > Google, with this e-mail in the account form; returns the screen. */
    private String signIn(String email) throws Exception {
        // Opens Settings and the PC Printer Driver row by position, then the Google sign-in form.
        phone.play("tap 0.22 0.98", "wait 1500", "tap 0.47 0.23", "wait 1000", "click sign_in_with_google_button", "wait 300");
        // The returned screen holds the sign-in result dialog, still open.
        return phone.play("type E-mail " + email, "click Sign in", "wait 3000");
    }

    /** Signed in with the first run's document synced; returns its id. */
    private String signedIn(String email) throws Exception {
        String id = firstRun();
        signIn(email);
        // OK dismisses the result, and the 4000 ms wait lets the first upload finish.
        phone.play("click OK", "wait 4000");
        return id;
    }

    /** One request to the stand-in: the body of a 200, the Location of a 307, else the status code. */
    private static String call(String method, String path, String token, byte[] body) throws Exception {
        String base = System.getProperty("pocketdocument.server.url");
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : path.startsWith("/standin") ? base.replace("/v1", path) : base + path).openConnection();
        c.setRequestMethod(method);
        // A null token sends no Authorization header, as for the redirected upload target and the
        // outbox reads.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // A 307 gives its Location, which upload passes straight to the second PUT.
        if (c.getResponseCode() == 307) return c.getHeaderField("Location");
        // Other non-200 statuses come back as their number text, such as "404", so tests can
        // assert on failures.
        if (c.getResponseCode() != 200) return "" + c.getResponseCode();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String server(String path) throws Exception {
        // Reads as the app's own signed-in user, with the token the app stored.
        return call("GET", path, prefs.getAccessToken(), null);
    }

    /** Another device of the same Google account signs in; returns its access token. */
    private static String otherDevice(String email) throws Exception {
        // The subject is a name-based UUID from the e-mail bytes, so the same e-mail always yields
        // the same subject; exp is one hour ahead, in seconds.
        String claims = "{\"aud\":\"" + DocumentServerStandIn.SETTINGS.getProperty("google.client.id") + "\",\"sub\":\""
                + UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)) + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // The login body is an unsigned three-part token: a fixed first part, the claims in
        // unpadded base64url and an empty last part. The reply text is the access token.
        return call("POST", "/login?provider=google", null, ("e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".").getBytes(StandardCharsets.UTF_8));
    }

    /** The other device uploads a copy of the local document {@code from} as {@code id}, titled {@code title}. */
    private void upload(String token, String from, String id, String title) throws Exception {
        // A TreeMap keeps the files in path order for packing.
        TreeMap<String, byte[]> files = new TreeMap<>();
        Path dir = new File(documents, from).toPath();
        try (Stream<Path> all = Files.walk(dir)) {
            // Each regular file is keyed by its path relative to the document folder, such as
            // properties.xml or a path inside a subfolder.
            for (Path f : all.filter(Files::isRegularFile).toArray(Path[]::new)) files.put(dir.relativize(f).toString(), Files.readAllBytes(f));
        }
        // Only the title in properties.xml changes, so the copy differs from the local document by
        // its title alone.
        files.put("properties.xml", new String(files.get("properties.xml"), StandardCharsets.UTF_8).replace("My notes", title).getBytes(StandardCharsets.UTF_8));
        // The inner PUT gets the upload address by 307, and the outer one sends the packed files
        // there without a token.
        assertEquals("", call("PUT", call("PUT", "/documents/" + id + "?isLarge=true", token, null), null, DocumentServerStandIn.pack(files)));   // 200, no body
    }

    private String title(String id) throws Exception {
        // Returns the whole properties.xml text, and callers search it for the title.
        return new String(Files.readAllBytes(new File(documents, id + "/properties.xml").toPath()), StandardCharsets.UTF_8);
    }

    private String retitle(String title) throws Exception {
        // Long-presses the first list row, opens its menu, chooses Retitle and types the title;
        // the 3000 ms wait covers any upload.
        return phone.play("longpress 0.5 0.13", "wait 1000", "tap 0.88 0.97", "wait 1000", "click Retitle", "wait 500",
                "type textedit_document_title " + title, "click OK", "wait 3000");
    }

    @Test
    public void googleSignInRegistersTheUserAndUploadsDocumentsAndFavorites() throws Exception {
        String id = firstRun();
        String shown = signIn("first@example.com");
        assertTrue(shown, shown.contains("\"Signed in.\""));
        // The user record holds only its id, which matches the id the app stored.
        assertEquals("{\"id\":\"" + prefs.getUserId() + "\"}", server("/users/" + prefs.getUserId()));
        phone.play("click OK", "wait 4000");
        // The document list names each document by its local id.
        assertTrue(server("/documents").contains("\"name\":\"" + id + "\""));
        assertTrue(server("/users/" + prefs.getUserId() + "/favorite").startsWith("{"));
    }

    @Test
    public void appleSignInRegistersTheUser() throws Exception {
        firstRun();
        String shown = phone.play("tap 0.22 0.98", "wait 1500", "tap 0.47 0.23", "wait 1000", "click sign_in_with_apple_button", "wait 300",
                "web someone@example.com", "wait 3000");
        assertTrue(shown, shown.contains("\"Signed in.\""));
        // The stored login type tells this provider apart from the Google form.
        assertEquals(MySharedPreferences.LOGIN_TYPE_APPLE, prefs.getLoginType());
        assertEquals("{\"id\":\"" + prefs.getUserId() + "\"}", server("/users/" + prefs.getUserId()));
    }

    @Test
    public void signInWithoutTheServerFails() throws Exception {
        firstRun();
        int port = new URL(System.getProperty("pocketdocument.server.url")).getPort();
        DocumentServerStandIn.stop();
        try {
            assertTrue(signIn("second@example.com").contains("\"Sign-in failed.\""));
            // A failed sign-in leaves account settings not done.
            assertFalse(prefs.getAccountSettingsDone());
        } finally {
            // Restarting on the saved port keeps the server URL valid for later tests.
            DocumentServerStandIn.start(port);
        }
    }

    @Test
    public void duplicateAtSignInCanKeepTheServerCopy() throws Exception {
        String id = firstRun();
        // The other device uploads the same id with another title before this app signs in, so the
        // sign-in meets a duplicate.
        upload(otherDevice("dup@example.com"), id, id, "Server notes");
        signIn("dup@example.com");
        String shown = phone.play("click OK", "wait 2000");
        // The conflict screen lists the local title.
        assertTrue(shown, shown.contains("My notes"));
        phone.play("click Keep Server Copy", "wait 4000");
        // Keeping the server copy replaces the local properties with the server's title.
        assertTrue(title(id).contains("Server notes"));
    }

    @Test
    public void documentFromAnotherDeviceArrivesWithItsPush() throws Exception {
        String id = signedIn("push@example.com");
        String other = otherDevice("push@example.com");
        // The new document gets an id that is not used locally.
        upload(other, id, "1000000001", "From PC");
        // The Update push is addressed to all devices of the user.
        call("POST", "/push?device=all&subtitle=PocketDocument", other, "{\"operation\":\"Update\",\"device_id\":\"pc\"}".getBytes(StandardCharsets.UTF_8));
        JSONArray pushed = new JSONArray(call("GET", "/standin/push/" + FirebaseMessaging.getInstance().getToken().getResult(), null, null));
        // Each pushed message is fed to the app, which is then expected to sync the new document
        // down.
        for (int k = 0; k < pushed.length(); k++) phone.play("push " + pushed.getJSONObject(k));
        String shown = phone.play("wait 4000");
        assertTrue(shown, shown.contains("From PC"));
        // The document arrives as a local folder carrying the uploaded title.
        assertTrue(title("1000000001").contains("From PC"));
    }

    @Test
    public void deletingADocumentDeletesItOnTheServer() throws Exception {
        signedIn("delete@example.com");
        // Deletes the first list row after confirming, and the server is then expected to list no
        // documents.
        phone.play("longpress 0.5 0.13", "wait 1000", "click Delete", "wait 500", "click OK", "wait 3000");
        assertEquals("[]", server("/documents"));
    }

    @Test
    public void retitleIsUploadedOnAPaidPlanOnly() throws Exception {
        String id = signedIn("paid@example.com");
        // On the free plan the new title is saved locally only.
        retitle("Free title");
        assertTrue(title(id).contains("Free title"));
        assertFalse(server("/documents/" + id + "/properties.xml").contains("Free title"));
        DocumentServerStandIn.setPlan(prefs.getUserId(), "premium", 0);
        // The test relies on the Purchased push making the app pick up the premium plan set just
        // before it.
        phone.play("push {\"payload\":\"{\\\"operation\\\":\\\"Purchased\\\"}\"}", "wait 3000");
        retitle("Paid title");
        assertTrue(server("/documents/" + id + "/properties.xml").contains("Paid title"));
    }

    @Test
    public void signOutUnregistersTheDevice() throws Exception {
        signedIn("out@example.com");
        // The outbox address uses this device's messaging token.
        String outbox = "/standin/push/" + FirebaseMessaging.getInstance().getToken().getResult();
        call("GET", outbox, null, null);   // the app's own update pushes
        String shown = phone.play("tap 0.22 0.98", "wait 1500", "tap 0.47 0.23", "wait 1000", "click sign_out_button", "wait 500",
                "click Sign Out", "wait 3000");
        assertTrue(shown, shown.contains("\"Signed out.\""));
        // Signing out clears the account-settings flag.
        assertFalse(prefs.getAccountSettingsDone());
        call("POST", "/push?device=all&subtitle=PocketDocument", otherDevice("out@example.com"), "{\"operation\":\"Update\"}".getBytes(StandardCharsets.UTF_8));
        // After sign-out, an update from another device queues nothing for this one.
        assertEquals("[]", call("GET", outbox, null, null));
    }

    @Test
    public void deleteAccountRemovesTheUser() throws Exception {
        signedIn("resign@example.com");
        String userId = prefs.getUserId();
        String shown = phone.play("tap 0.22 0.98", "wait 1500", "tap 0.47 0.23", "wait 1000", "click resign_button", "wait 500",
                "click Delete Account", "wait 3000");
        assertTrue(shown, shown.contains("\"The account was deleted.\""));
        // The user is gone, so another device's token gets 404 for the record.
        assertEquals("404", call("GET", "/users/" + userId, otherDevice("resign@example.com"), null));
    }

    @Test
    public void expiredTokenSignsInAgain() throws Exception {
        String id = firstRun();
        // The 2 s lifetime applies only to the token from this sign-in, because finally restores
        // 3600 before OK starts the sync.
        DocumentServerStandIn.SETTINGS.setProperty("token.lifetime", "2");
        try {
            signIn("expired@example.com");
        } finally {
            DocumentServerStandIn.SETTINGS.setProperty("token.lifetime", "3600");
        }
        String expired = prefs.getAccessToken();
        // Waiting 2500 ms passes the 2 s lifetime, so the sync started by OK meets an expired
        // token and must sign in again.
        phone.play("wait 2500", "click OK", "wait 5000");
        assertNotEquals(expired, prefs.getAccessToken());
        // The upload still succeeds with the new token.
        assertTrue(server("/documents").contains("\"name\":\"" + id + "\""));
    }

    @Test
    public void syncFailureShowsTheServerStatus() throws Exception {
        signedIn("status@example.com");
        // With the server in maintenance, the sync that the push starts fails, and the dialog
        // shows the status information.
        DocumentServerStandIn.SETTINGS.setProperty("status", "Maintenance");
        DocumentServerStandIn.SETTINGS.setProperty("status.information", "Back at 10:00");
        try {
            String shown = phone.play("push {\"payload\":\"{\\\"operation\\\":\\\"Update\\\",\\\"device_id\\\":\\\"pc\\\"}\"}", "wait 3000");
            assertTrue(shown, shown.contains("Back at 10:00"));
        } finally {
            DocumentServerStandIn.SETTINGS.setProperty("status", "Available");
        }
    }

    @Test
    public void settingsDropTheAccountRowsWhenTheServerLostTheUser() throws Exception {
        signedIn("lost@example.com");
        // Signed-in Settings shows the Server Information row.
        String shown = phone.play("click fab_settings", "wait 1500");
        assertTrue(shown, shown.contains("Server Information"));
        // Deletes the user from another device; the empty reply means 200.
        assertEquals("", call("DELETE", "/users/" + prefs.getUserId(), otherDevice("lost@example.com"), null));
        // Leaving and reopening Settings makes it check the account with the server.
        shown = phone.play("click fab_document_list", "wait 1500", "click fab_settings", "wait 3000");
        assertTrue(shown, shown.contains("The account was not found."));
        shown = phone.play("click OK", "wait 1000");
        assertFalse(prefs.getAccountSettingsDone());
        // After OK the account flag is cleared and the account rows are gone.
        assertFalse(shown, shown.contains("Server Information"));
    }
}
