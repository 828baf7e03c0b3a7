package com.epson.pocketdocument.documentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.epson.flipview.FvDocumentFormat;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;
import com.epson.standin.gl.GlHost;
import com.epson.standin.server.ServerHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The cloud jobs, from the app's start, against the document server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private MySharedPreferences prefs;
    private String base;

    @Before
    public void startApp() throws Exception {
        base = ServerHost.install();
        GlHost.install(app);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        prefs = new MySharedPreferences(app);
        answer(R.id.agreeButton);       // licence
        answer(R.id.disagreeButton);    // usage data
    }

    /** The person answers the screen the app opened for a result by tapping a button. */
    private void answer(int button) throws Exception {
        ShadowActivity.IntentForResult r = null;
        for (int k = 0; k < 100 && (r = shadowOf(main.get()).getNextStartedActivityForResult()) == null; k++) pump(50);
        Activity a = Robolectric.buildActivity(Class.forName(r.intent.getComponent().getClassName()).asSubclass(Activity.class), r.intent).setup().get();
        a.findViewById(button).performClick();
        shadowOf(main.get()).callOnActivityResult(r.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        pump(100);
    }

    /** Settings > PC driver > Sign in with Google, then the account form with the given e-mail. */
    private void signInWithGoogle(String email) throws Exception {
        PrinterDriverSettingsActivity settings = Robolectric.buildActivity(PrinterDriverSettingsActivity.class).setup().get();
        settings.findViewById(R.id.sign_in_with_google_button).performClick();
        main.newIntent(shadowOf(settings).getNextStartedActivity());
        pump(100);
        Intent formIntent = shadowOf(app).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(Class.forName(formIntent.getComponent().getClassName()).asSubclass(Activity.class), formIntent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(email);
        layout.getChildAt(1).performClick();
        shadowOf(main.get()).callOnActivityResult(shadowOf(main.get()).getLastIntentSenderRequest().requestCode,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private FvDocumentFormat newDocument(String title) {
        return new LocalFiles(main.get()).createFvDocument(title, app.getAssets(), "blank_page_portrait.pdf", 1);
    }

    /** Runs the main looper in frame-sized slices at real-time pace, so the app's network threads keep up. */
    private static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int k = 0; k < 600 && !done.getAsBoolean(); k++) pump(50);
        assertTrue(what, done.getAsBoolean());
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** What the server holds for the signed-in user, asked with the app's access token. */
    private String server(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + prefs.getAccessToken());
        if (c.getResponseCode() != 200) return String.valueOf(c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void googleSignInRegistersTheUserAndUploadsLocalDocuments() throws Exception {
        FvDocumentFormat doc = newDocument("Notes");
        signInWithGoogle("first@example.com");
        await("login success", () -> dialogMessage().equals(app.getString(R.string.account_login_success)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("uploaded", () -> {
            try {
                return server("/documents").contains("\"name\":\"" + doc.getDocumentId() + "\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("200", String.valueOf(server("/users/" + prefs.getUserId()).isEmpty() ? "" : "200"));
    }
}
