// Stands in for the phone around the app: launches MainActivity under Robolectric with the stand-ins from
// stubs/, plays a steps file a person writes (-Dsteps=<file>) on the touch screen and keys, answers what the
// app asks other apps for (pickers, camera, QR and document scanners, document-create target), brings NFC
// tags, links opened from other apps and pushed messages, and prints after each step what a person would
// see. Activities and services are started, paused, stopped and finished, and results delivered, as Android
// does; when the app ends its own process (System.exit), they are dropped and what next brings the app starts a
// new one. Run it through ./start (README.md has the step syntax); its name keeps plain `mvn test` from running it.
package com.epson.standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.flipview.FvActivity;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.printer.PrintQueue;
import com.epson.pocketdocument.documentserver.MyFirebaseMessagingService;
import com.epson.pocketdocument.utilities.Tools;
import com.epson.standin.gl.GlHost;
import com.epson.standin.gl.ShadowFrameLoopGLSurfaceView;
import com.epson.standin.server.ServerHost;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String SCAN = "com.google.zxing.client.android.SCAN", SCANNER_APP = "com.epson.epsonsmart";
    private static final int CREATED = 0, STARTED = 1, RESUMED = 2, STOPPED = 3;
    private static final Pattern SHOWN_WIDGET = Pattern.compile(" *(?:image button |image |button )?(\"?)(.*?)\\1 at (\\S+) (\\S+) .*");

    /** An activity of the app, and where its result goes. */
    private static final class Act {
        final ActivityController<? extends Activity> c;
        final Act caller;
        final int rc;
        int state = CREATED;

        Act(ActivityController<? extends Activity> c, Act caller, int rc) { this.c = c; this.caller = caller; this.rc = rc; }

        Activity a() { return c.get(); }
    }

    /** A step the screen does not allow; the run goes on. */
    private static final class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    /** Thrown where the app ends its own process (System.exit), so none of its code runs on after that. */
    private static final class ProcessEnd extends Error {
        ProcessEnd() { super("the app ended its process"); }
    }

    /** What the app asked another app for; that app's screen is in front until it answers. */
    private static final class Ask {
        final Intent i;
        final Act caller;
        final int rc;

        Ask(Intent i, Act caller, int rc) { this.i = i; this.caller = caller; this.rc = rc; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Act> stack = new ArrayList<>();
    private final List<Ask> asked = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final StringBuilder events = new StringBuilder();
    private File dir;
    private int toasts, startId;
    private volatile boolean exited;   // the app called System.exit, on any of its threads
    private boolean ended;   // its process is gone: the next step that brings the app starts a new one

    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps");
        Assume.assumeTrue("give the steps file: -Dsteps=<file>", steps != null && !steps.isEmpty());
        File file = new File(steps).getAbsoluteFile();
        launch(file.getParentFile());
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) play(line);
        close();
    }

    /** Sets up the phone and launches the app from its icon; relative paths in steps are from {@code folder}. */
    public String launch(File folder) throws Exception {
        return launch(folder, icon());
    }

    private Intent icon() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName());
    }

    /** As {@link #launch(File)}, but starts the activity of the app that {@code i} names, as another app would. */
    public String launch(File folder, Intent i) throws Exception {
        dir = folder;
        newProcess();
        ServerHost.install();
        GlHost.install(app);
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, capture);
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = SCANNER_APP;
        scanner.versionCode = 4070200;
        shadowOf(pm).installPackage(scanner);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());   // DCIM etc. inside it
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));   // not the JDK's warning that security managers are going away
        System.setSecurityManager(new SecurityManager() {   // the app's System.exit ends its process, not the JVM
            @Override
            public void checkPermission(Permission p) {}

            @Override
            public void checkPermission(Permission p, Object context) {}

            @Override
            public void checkExit(int status) {
                Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(c -> c != getClass() && c != Runtime.class && c != System.class).findFirst().orElse(null));
                if (caller == null || caller.getClassLoader() != StartApp.class.getClassLoader()) return;   // the test runner's own exit
                exited = true;
                throw new ProcessEnd();
            }
        });
        System.setErr(err);

        System.out.println("> (launch)");
        try {
            start(i, null, -1);
        } catch (Exception | Error e) {
            if (!exited) throw e;
        }
        if (exited) processEnded();
        return show();
    }

    /**
     * A launch starts a new app process on a phone; under Robolectric the app's classes stay loaded from test to test,
     * so the singletons and caches that keep the files folder or context of an earlier run are let go here.
     */
    private void newProcess() throws Exception {
        // Only these fields are reset; any other static state in the app's classes carries over
        // into the new run, unlike a new Android process, where every class starts over.
        for (String[] f : new String[][] {{"com.epson.pocketdocument.RecentlyUsed", "sInstance"},
                {"com.epson.pocketdocument.Favorite", "sInstance"}, {"androidx.core.content.FileProvider", "sCache"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            if (field.getType() == java.util.HashMap.class) ((Map<?, ?>) field.get(null)).clear();
            else field.set(null, null);
        }
        Field context = PrintQueue.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(PrintQueue.getInstance(app), app);
        // A phone's zygote has its native graphics set up before an app thread decodes a file; the native runtime here
        // keeps the JNI state of the thread that decodes first, so the first decode is done on the main thread.
        File png = File.createTempFile("zygote", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
    }

    /** Plays one step line ({@code #} comments allowed) and returns what the screen then shows. */
    public String play(String line) throws Exception {
        line = line.replaceAll("(^|\\s)#.*", "").trim();
        if (line.isEmpty()) return "";
        System.out.println("> " + line);
        try {
            step(line);
        } catch (Refused e) {
            events.append("  ! ").append(e.getMessage()).append('\n');
        } catch (Exception | Error e) {   // where the app ended its process, what it was doing is cut off
            if (!exited) throw e;
        }
        if (exited) processEnded();
        return show();
    }

    /** Plays several step lines; returns what the screen shows after the last. */
    public String play(String... lines) throws Exception {
        String shown = "";
        for (String line : lines) shown = play(line);
        return shown;
    }

    /** The activity in front, or null when the app is closed. */
    public Activity frontActivity() {
        return stack.isEmpty() ? null : top().a();
    }

    /** Finishes every activity still open, as when the app is swiped away. */
    public void close() {
        try {
            for (int k = stack.size() - 1; k >= 0; k--) destroy(stack.get(k));
        } catch (RuntimeException | Error e) {
            if (!exited) throw e;
        }
        if (exited) processEnded();
    }

    /**
     * The app ended its own process: as on a phone, its activities, services, frames, receivers and reader mode are gone
     * without any more of its code running, and the next step that brings the app starts a new process.
     */
    private void processEnded() {
        exited = false;
        ended = true;
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {   // its threads amid its code
            if (t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.epson.")
                    && !f.getClassName().startsWith("com.epson.standin."))) t.getKey().stop();
        }
        stack.clear();
        asked.clear();
        services.clear();
        ShadowFrameLoopGLSurfaceView.endFrames();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearRegisteredReceivers();
        NfcAdapter.getDefaultAdapter(app).disableReaderMode(null);
        events.append("  the app's process ended\n");
    }

    /** Starts the app's activity that i names, as the launcher or another app does. */
    private void bring(Intent i) throws Exception {
        startProcess();
        start(i, null, -1);
        pump(100);
    }

    /** When the app's last process ended, what brings the app starts a new one. */
    private void startProcess() throws Exception {
        if (!ended) return;
        ended = false;
        newProcess();
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap": case "longpress": case "swipe": gesture(w); break;
            case "key": key(w[1].toUpperCase(Locale.ROOT), w.length > 2 && w[2].equals("long")); break;
            case "click": click(rest); break;
            case "type": type(w[1], rest.substring(w[1].length()).trim()); break;
            case "wait": pump(Long.parseLong(w[1])); break;
            case "screenshot": screenshot(file(rest)); break;
            case "pick": {
                Ask a = take(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK);
                Intent data = new Intent();
                if (w.length == 2) data.setData(uri(w[1]));
                else for (int k = 1; k < w.length; k++) {
                    // File URIs are handed back, unlike Android's document picker, which answers
                    // with content URIs and a read grant.
                    if (k == 1) data.setClipData(ClipData.newRawUri("", uri(w[k])));
                    else data.getClipData().addItem(new ClipData.Item(uri(w[k])));
                }
                answer(a, data);
                break;
            }
            case "camera": {
                Ask a = take(MediaStore.ACTION_IMAGE_CAPTURE);
                try (OutputStream out = app.getContentResolver().openOutputStream(a.i.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    out.write(Files.readAllBytes(file(rest).toPath()));
                }
                answer(a, null);
                break;
            }
            case "qr": answer(take(SCAN), new Intent(SCAN).putExtra("SCAN_RESULT", rest).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")); break;
            case "scanner": {
                Ask a = take(SCANNER_APP + ".scan.v1");
                ArrayList<Uri> uris = new ArrayList<>();
                for (int k = 1; k < w.length; k++) uris.add(uri(w[k]));
                answer(a, new Intent().putParcelableArrayListExtra("FILE_NAME", uris));
                break;
            }
            case "create": {
                Ask a = take(Intent.ACTION_CREATE_DOCUMENT);
                File f = file(rest);
                f.getParentFile().mkdirs();
                new FileOutputStream(f).close();
                // Again a file URI, where Android's document picker answers with a content URI.
                answer(a, new Intent().setData(Uri.fromFile(f)));
                break;
            }
            case "nfc": nfc(rest); break;
            case "web": web(rest); break;
            case "menu": menu(Integer.parseInt(w[1])); break;
            case "open":
                bring(rest.matches("(?i)https?://.*") ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest)
                        : new Intent(Intent.ACTION_VIEW).setDataAndType(uri(rest), "application/pdf"));
                break;
            case "launch":
                // From the icon, Android would bring the already open app to the front; here the
                // step is refused instead.
                if (top() != null) throw new Refused("the app is open already");
                bring(icon());
                break;
            case "push": {
                startProcess();
                JSONObject json = new JSONObject(rest);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> k = json.keys(); k.hasNext(); ) {
                    String key = k.next();
                    data.put(key, String.valueOf(json.get(key)));
                }
                ServiceController<MyFirebaseMessagingService> sc = Robolectric.buildService(MyFirebaseMessagingService.class).create();
                offMain("Firebase-Messaging", () -> sc.get().onMessageReceived(new RemoteMessage(data)));
                sc.destroy();
                break;
            }
            default: throw new Refused("unknown step " + w[0]);
        }
    }

    // ---- the phone: activities, other apps, services, permissions ----

    private Act top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Starts what an intent names: an activity of the app, or another app's screen that waits for an answer. */
    private void start(Intent i, Act caller, int rc) throws Exception {
        ComponentName cn = i.getComponent();
        ResolveInfo r = cn == null ? app.getPackageManager().resolveActivity(i, 0) : null;
        if (r != null) cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        Act t = top();
        // Every permission asked for is granted at once, unlike Android, which shows a prompt the
        // person may deny; the new int array holds zeros, which is PERMISSION_GRANTED for each
        // name.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()) && t != null) {   // the person allows them
            String[] names = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(app).grantPermissions(names);
            events.append("  permission allowed: ").append(String.join(", ", names)).append('\n');
            Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
            pause(t);
            resume(t, () -> shadowOf(top().a()).internalCallDispatchActivityResult("@android:requestPermissions:", rc, Activity.RESULT_OK, data));
            return;
        }
        // An intent that resolves to nothing is taken as another app's screen awaiting an answer,
        // unlike Android, where startActivity throws ActivityNotFoundException.
        if (cn == null || !cn.getPackageName().equals(app.getPackageName()) || SCAN.equals(i.getAction())) {
            asked.add(new Ask(i, caller, rc));
            events.append("  another app asked: ").append(i.toUri(0)).append('\n');
            if (t != null) stop(t);
            return;
        }
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        // Only single-top is honoured: singleTask, singleInstance and task flags such as
        // FLAG_ACTIVITY_NEW_TASK are treated as a standard launch on the one stack, unlike
        // Android, which keeps separate tasks and reuses instances for those two modes.
        boolean singleTop = app.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int at = stack.size() - 1;
        while (at >= 0 && stack.get(at).a().getClass() != cls) at--;
        if (at >= 0 && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() > at + 1) destroy(top());
            if (!singleTop) destroy(top());
        }
        t = top();
        if (t != null && singleTop && t.a().getClass() == cls) {
            pause(t);
            t.c.newIntent(i);
            resume(t, null);
            return;
        }
        if (t != null) pause(t);
        Act n = new Act(Robolectric.buildActivity(cls, i), caller, rc);
        stack.add(n);
        n.c.create();
        if (n.a().isFinishing()) return;
        resume(n, null);
        TypedArray theme = n.a().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        if (t != null && !theme.getBoolean(0, false) && !theme.getBoolean(1, false)) stop(t);
        theme.recycle();
    }

    private void pause(Act a) {
        if (a.state != RESUMED) return;
        a.c.pause();
        a.state = STARTED;
    }

    private void stop(Act a) {
        pause(a);
        if (a.state != STARTED) return;
        a.c.stop();
        a.state = STOPPED;
    }

    private void destroy(Act a) {
        stop(a);
        a.c.destroy();
        stack.remove(a);
    }

    /** Brings an activity to the front; before runs once it is started, ahead of onResume (where results land). */
    private void resume(Act a, Runnable before) {
        boolean first = a.state == CREATED;
        if (a.state == STOPPED) a.c.restart();
        if (first) a.c.start().postCreate(null);
        a.state = STARTED;
        if (before != null) before.run();
        if (a.a().isFinishing()) return;
        a.c.resume();
        a.state = RESUMED;
        if (first) a.c.visible();
    }

    private void result(Act to, int rc, int code, Intent data) {
        if (to != null && rc >= 0 && stack.contains(to)) shadowOf(to.a()).internalCallDispatchActivityResult(null, rc, code, data);
    }

    /** The app comes back to the front when the last other app closes; the result reaches the caller first. */
    private void back(Act caller, int rc, int code, Intent data) {
        if (top() != null && asked.isEmpty()) resume(top(), () -> result(caller, rc, code, data));
        else result(caller, rc, code, data);
    }

    private Ask take(String... actions) {
        for (int k = asked.size() - 1; k >= 0; k--) if (Arrays.asList(actions).contains(asked.get(k).i.getAction())) return asked.remove(k);
        throw new Refused("the app has not asked for " + String.join(" or ", actions));
    }

    private void answer(Ask a, Intent data) throws Exception {
        back(a.caller, a.rc, Activity.RESULT_OK, data);
        pump(100);
    }

    /** One pass of what Android does between looper slices; true when something happened. */
    private boolean host() throws Exception {
        boolean changed = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, r);
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult r : started) start(r.intent, top(), r.requestCode);
        changed |= !started.isEmpty();
        for (int k = stack.size() - 1; k >= 0; k--) {
            Act a = stack.get(k);
            if (!a.a().isFinishing()) continue;
            boolean wasTop = a == top();
            destroy(a);
            if (wasTop) back(a.caller, a.rc, shadowOf(a.a()).getResultCode(), shadowOf(a.a()).getResultIntent());
            else result(a.caller, a.rc, shadowOf(a.a()).getResultCode(), shadowOf(a.a()).getResultIntent());
            changed = true;
            k = stack.size();
        }
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; changed = true) {
            String name = s.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null) services.put(name, sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
            // Start ids count across all services together, unlike Android, where each service
            // numbers its own starts from 1.
            sc.withIntent(s).startCommand(0, ++startId);
            events.append("  service started: ").append(name).append('\n');
        }
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) stopService(s.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet())) if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
        return changed;
    }

    private void stopService(String name) {
        ServiceController<? extends Service> sc = services.remove(name);
        if (sc == null) return;
        sc.destroy();
        events.append("  service stopped: ").append(name).append('\n');
    }

    /** Advances the clock by ms in frame-sized slices, no faster than real time so background threads keep pace. */
    private void pump(long ms) throws Exception {
        long t0 = System.nanoTime(), done = 0;
        do {
            long d = Math.min(16, ms - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
            done += d;
            for (int k = 0; k < 10 && host(); k++) shadowOf(Looper.getMainLooper()).idle();
            long ahead = done - (System.nanoTime() - t0) / 1_000_000;
            if (ahead > 0) Thread.sleep(ahead);
            if (exited) throw new ProcessEnd();   // on another of the app's threads
        } while (done < ms);
    }

    /** Runs r on its own thread, as a device's binder or messaging thread would, while the main looper goes on. */
    private void offMain(String name, Runnable r) throws Exception {
        Thread t = new Thread(r, name);
        t.start();
        for (int k = 0; k < 1000 && t.isAlive(); k++) pump(16);
        pump(100);
    }

    // ---- input ----

    /** The window that input reaches: the front activity's open dialog, else the activity. */
    private Object front() {
        if (top() == null || !asked.isEmpty()) throw new Refused("no screen of the app is in front");
        List<Dialog> d = dialogs(top().a());
        return d.isEmpty() ? top().a() : d.get(d.size() - 1);
    }

    private static View decor(Object window) {
        return (window instanceof Dialog ? ((Dialog) window).getWindow() : ((Activity) window).getWindow()).getDecorView();
    }

    private void gesture(String[] w) throws Exception {
        Object win = front();
        View v = decor(win);
        boolean swipe = w[0].equals("swipe");
        float x1 = Float.parseFloat(w[1]) * v.getWidth(), y1 = Float.parseFloat(w[2]) * v.getHeight();
        float x2 = swipe ? Float.parseFloat(w[3]) * v.getWidth() : x1, y2 = swipe ? Float.parseFloat(w[4]) * v.getHeight() : y1;
        int tool = MotionEvent.TOOL_TYPE_FINGER;
        float size = 0.1f;
        for (int k = swipe ? 5 : 3; k < w.length; k++) {
            if (w[k].equals("stylus")) tool = MotionEvent.TOOL_TYPE_STYLUS;
            else if (w[k].equals("eraser")) tool = MotionEvent.TOOL_TYPE_ERASER;
            else if (w[k].startsWith("size=")) size = Float.parseFloat(w[k].substring(5));
            else throw new Refused("unknown option " + w[k]);
        }
        long down = SystemClock.uptimeMillis();
        touch(win, MotionEvent.ACTION_DOWN, down, x1, y1, tool, size);
        for (int k = 1; swipe && k <= 10; k++) {
            pump(16);
            touch(win, MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10, tool, size);
        }
        pump(swipe ? 0 : w[0].equals("tap") ? 50 : 800);
        touch(win, MotionEvent.ACTION_UP, down, x2, y2, tool, size);
        pump(300);
    }

    private static void touch(Object win, int action, long down, float x, float y, int tool, float size) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = tool;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 1;
        c.size = size;
        c.touchMajor = c.touchMinor = size * 100;
        // Each event carries one pointer at pressure 1 and no batched history, unlike a touch
        // screen, whose moves come batched with varying pressure and can carry several pointers.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0,
                tool == MotionEvent.TOOL_TYPE_FINGER ? InputDevice.SOURCE_TOUCHSCREEN : InputDevice.SOURCE_STYLUS, 0);
        if (win instanceof Dialog) ((Dialog) win).dispatchTouchEvent(e);
        else ((Activity) win).dispatchTouchEvent(e);
        e.recycle();
    }

    private void key(String name, boolean hold) throws Exception {
        if (name.equals("BACK") && !asked.isEmpty()) {   // leaves the other app without an answer
            Ask a = asked.remove(asked.size() - 1);
            back(a.caller, a.rc, Activity.RESULT_CANCELED, null);
            pump(100);
            return;
        }
        int code = KeyEvent.class.getField(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name).getInt(null);
        Object win = front();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_KEYBOARD);
            if (win instanceof Dialog) ((Dialog) win).dispatchKeyEvent(e);
            else ((Activity) win).dispatchKeyEvent(e);
            // A long hold sends one down event and no repeats, unlike Android, where a held key
            // repeats with a rising repeat count and is flagged as a long press.
            pump(hold && action == KeyEvent.ACTION_DOWN ? 800 : 50);
        }
        pump(250);
    }

    /** The shown view whose id name is s, else whose text (or a field's hint) is s, else whose text or hint contains s. */
    private View find(String s) {
        List<View> all = new ArrayList<>();
        collect(decor(front()), all);
        String low = s.toLowerCase(Locale.ROOT);
        for (int pass = 0; pass < 3; pass++) {
            for (View v : all) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
                String hint = v instanceof EditText && ((EditText) v).getHint() != null ? ((EditText) v).getHint().toString().trim() : "";
                for (String t : new String[] {text, hint}) {
                    if (pass == 0 ? s.equals(idName(v)) : pass == 1 ? t.equalsIgnoreCase(s)
                            : !t.isEmpty() && t.toLowerCase(Locale.ROOT).contains(low)) return v;
                }
            }
        }
        throw new Refused("nothing on screen called \"" + s + "\"");
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
    }

    private void click(String s) throws Exception {
        View v;
        try {
            v = find(s);
        } catch (Refused e) {   // else a widget of the GL UI
            float[] gl = front() instanceof FvActivity ? glWidget(((FvActivity) front()).getFvSurfaceView(), s) : null;
            if (gl == null) throw e;
            gesture(new String[] {"tap", String.valueOf(gl[0]), String.valueOf(gl[1])});
            return;
        }
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        } else if (!v.isEnabled()) {
            throw new Refused("\"" + s + "\" is disabled");
        } else {
            v.performClick();
        }
        pump(300);
    }

    private void type(String s, String text) throws Exception {
        View v = find(s);
        if (!(v instanceof EditText)) throw new Refused("\"" + s + "\" is not a text field");
        // The whole text is set in one change, without key events or an input method, unlike
        // typing on a phone, where the text arrives through the keyboard in steps.
        v.requestFocus();
        ((EditText) v).setText(text);
        pump(100);
    }

    /** A writable tag with one NDEF text record: to the reader-mode callback when one is on, else as an NDEF_DISCOVERED launch. */
    private void nfc(String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8), payload = new byte[3 + body.length];
        payload[0] = 2;
        payload[1] = 'e';
        payload[2] = 'n';
        System.arraycopy(body, 0, payload, 3, body.length);
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // Every tag brought has this same identifier, unlike real tags, each of which has its own.
        Tag tag = new Tag(new byte[] {4, 1, 2, 3, 4, 5, 6}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0, (INfcTag) Proxy.newProxyInstance(
                INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (p, m, a) -> {   // the tag's end of the NFC service
                    if (m.getName().equals("ndefWrite")) {
                        byte[] b = ((NdefMessage) a[1]).getRecords()[0].getPayload();
                        events.append("  tag written: ").append(text(new String(b, 1 + (b[0] & 0x3F), b.length - 1 - (b[0] & 0x3F), StandardCharsets.UTF_8))).append('\n');
                    }
                    // A write is only reported, not kept, and ndefRead answers null here, so
                    // reading the tag again gives no message, unlike a real tag, which returns
                    // what was last written.
                    return m.getReturnType() == boolean.class ? m.getName().matches("isTagUpToDate|isNdef|isPresent|ndefIsWritable")
                            : m.getReturnType() == int.class ? 0 : null;
                }));
        tag.setConnectedTechnology(TagTechnology.NDEF);   // Robolectric's connect() only flags its shadow, so the tag is handed over connected
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        if (shadowOf(adapter).isInReaderMode()) {
            offMain("NFC", () -> shadowOf(adapter).dispatchTagDiscovered(tag));
            return;
        }
        bring(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}));
    }

    /**
     * Answers the sign-in page the front WebView shows (Robolectric's loads nothing): fetches it, sends its form with this
     * e-mail as the page would, and hands the redirect, not followed, to the page's WebViewClient.
     */
    private void web(String email) throws Exception {
        List<View> all = new ArrayList<>();
        collect(decor(front()), all);
        WebView v = (WebView) all.stream().filter(x -> x instanceof WebView).findFirst().orElseThrow(() -> new Refused("no web page is shown"));
        URL page = new URL(shadowOf(v).getLastLoadedUrl());
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher form = Pattern.compile("<form action=\"([^\"]*)\" method=\"get\"").matcher(html);
        if (!form.find()) throw new Refused("the page has no form to send");
        StringBuilder q = new StringBuilder();
        for (Matcher m = Pattern.compile("<input type=\"(\\w+)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?>").matcher(html); m.find(); ) {
            // Inputs anywhere on the page written in exactly this attribute order are sent;
            // selects, textareas and other markup are left out, unlike a browser, which sends the
            // submitted form's own fields.
            String value = m.group(1).equals("email") ? email : m.group(3) == null ? "" : m.group(3).replace("&quot;", "\"").replace("&amp;", "&");
            q.append(q.length() == 0 ? "?" : "&").append(m.group(2)).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(page, form.group(1) + q).openConnection();
        c.setInstanceFollowRedirects(false);
        String to = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
        if (to == null) throw new Refused("the page answered " + c.getResponseCode());
        shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, to);
        pump(300);
    }

    /** A path of the steps; relative ones are from the steps file's folder. */
    private File file(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(dir, path);
    }

    private Uri uri(String path) {
        return Uri.fromFile(file(path));
    }

    private void screenshot(File f) throws Exception {
        if (top() == null) throw new Refused("nothing on screen");
        View v = top().a().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        for (Dialog d : dialogs(top().a())) {
            View dv = d.getWindow().getDecorView();
            // Each dialog is centred over a fixed half-dark layer, unlike Android, which places it
            // by its window gravity and dims by the window's own dim amount.
            c.drawARGB(128, 0, 0, 0);
            c.save();
            c.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        events.append("  saved ").append(f).append('\n');
    }

    // ---- what a person sees ----

    private static List<Dialog> dialogs(Activity owner) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == owner) out.add(d);
        }
        return out;
    }

    private String show() {
        StringBuilder o = new StringBuilder(events);
        events.setLength(0);
        for (Ask a : asked) o.append("  in front: another app, asked for ").append(a.i.getAction()).append('\n');
        o.append(stack.isEmpty() ? "  (the app is closed)\n" : "  activity:");
        for (Act a : stack) o.append(a == stack.get(0) ? " " : " > ").append(a.a().getClass().getSimpleName());
        if (!stack.isEmpty()) {
            Activity a = top().a();
            if (a instanceof FvActivity) scenes(((FvActivity) a).getFvSurfaceView(), o.append('\n'));
            else views(a.getWindow().getDecorView(), o.append('\n'));
            for (Dialog d : dialogs(a)) views(d.getWindow().getDecorView(), o.append("  dialog:\n"));
        }
        int n = shadowOf(app).getShownToasts().size();
        if (n > toasts) o.append("  toast: ").append(text(ShadowToast.getTextOfLatestToast())).append('\n');
        toasts = n;
        for (ServiceController<? extends Service> sc : services.values()) {
            Notification note = shadowOf(sc.get()).getLastForegroundNotification();
            o.append("  running: ").append(sc.get().getClass().getSimpleName());
            for (String k : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT}) {
                if (note != null && note.extras.getCharSequence(k) != null) o.append(", notification ").append(text(note.extras.getCharSequence(k)));
            }
            o.append('\n');
        }
        System.out.print(o);
        System.out.flush();
        return o.toString();
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String text(CharSequence s) {
        String t = String.valueOf(s).replaceAll("\\s+", " ").trim();
        return '"' + (t.length() > 100 ? t.substring(0, 100) + "..." : t) + '"';
    }

    private static void views(View root, StringBuilder o) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            String id = idName(v).isEmpty() ? "" : " #" + idName(v), line = null;
            CharSequence t = v instanceof TextView ? ((TextView) v).getText() : "";
            if (v instanceof EditText) line = "field" + id + " " + text(t) + (((EditText) v).getHint() == null ? "" : " hint " + text(((EditText) v).getHint()));
            else if (v instanceof CompoundButton) line = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text(t) + id;
            else if (v instanceof Button) line = "button " + text(t) + id;
            else if (t.length() > 0) line = text(t) + (v.isClickable() ? id : "");
            else if (v.isClickable() && (v instanceof ImageView || !id.isEmpty())) line = "clickable" + id;
            if (line != null) o.append("    ").append(line).append(v.isEnabled() ? "\n" : " (disabled)\n");
        }
    }

    private static void scenes(FvSurfaceView s, StringBuilder o) {
        o.append("  scenes:");
        for (FvScene sc : s.getSceneStack()) o.append(' ').append(sc.getClass().getSimpleName()).append('(').append(sc.getVisibilityStatus()).append(')');
        widgets(s.getRootWidget() != null ? s.getRootWidget() : s.getScenesBaseWidget(), s, o.append('\n'));
        menuItems(s, o);
    }

    /** Shown widgets with text, images, books and pages, each with its centre and size as fractions of the screen. */
    private static void widgets(FvWidget w, FvSurfaceView s, StringBuilder o) {
        if (w.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDDEN || w.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDING) return;
        String what = null;
        if (w instanceof FvTextLabel && ((FvTextLabel) w).getText() != null && !((FvTextLabel) w).getText().isEmpty()) what = text(((FvTextLabel) w).getText());
        else if (w instanceof FvButton && !((FvButton) w).getText().isEmpty()) what = "button " + text(((FvButton) w).getText());
        else if (w instanceof FvImageLabel) {
            int id = ((FvImageLabel) w).getImageResourceId();
            what = w instanceof FvImageButton ? "image button" : id == 0 ? null : "image";
            if (what != null && id != 0) what += " " + s.getResources().getResourceEntryName(id);
        } else if (w instanceof FvBook) {
            FvDocumentFormat f = Tools.fvBookToFvDocumentFormat((FvBook) w);
            what = "book" + (f == null ? "" : " " + text(f.getTitle())) + ", " + ((FvBook) w).getPageCount() + " pages";
        } else if (w instanceof FvLinkingBookPanel && ((FvLinkingBookPanel) w).getReferenceBook() != null) {
            what = "page " + (((FvLinkingBookPanel) w).getCurrentPageIndex() + 1) + " of " + ((FvLinkingBookPanel) w).getReferenceBook().getPageCount();
        } else if (w instanceof FvLinkingBookPanelDual && ((FvLinkingBookPanelDual) w).getReferenceBook() != null) {
            FvLinkingBookPanelDual d = (FvLinkingBookPanelDual) w;
            what = "pages " + (d.getCurrentLeftPageIndex() + 1) + " and " + (d.getCurrentRightPageIndex() + 1) + " of " + d.getReferenceBook().getPageCount();
        }
        if (what != null) o.append("    ").append(what).append(where(w, s)).append('\n');
        for (FvWidget c : w.getChildren()) widgets(c, s, o);
    }

    /** The centre of the first shown GL widget whose text or image name is s, else contains s; or null. */
    private static float[] glWidget(FvSurfaceView s, String name) {
        StringBuilder o = new StringBuilder();
        widgets(s.getRootWidget() != null ? s.getRootWidget() : s.getScenesBaseWidget(), s, o);
        float[] at = null;
        for (int pass = 0; pass < 2 && at == null; pass++) {
            for (String line : o.toString().split("\n")) {
                Matcher m = SHOWN_WIDGET.matcher(line);
                String t = m.matches() ? m.group(2).toLowerCase(Locale.ROOT) : "", low = name.toLowerCase(Locale.ROOT);
                if (at == null && (pass == 0 ? t.equals(low) : t.contains(low))) at = new float[] {Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))};
            }
        }
        return at;
    }

    /** The book of items of the innermost open menu, or null when no menu is open. */
    private static FvBook menuBook(FvSurfaceView s) {
        FvMenu m = openMenu(s.getScenesBaseWidget());
        if (m == null) return null;
        while (m.getNextMenu() != null) m = m.getNextMenu();
        FvBook b = null;
        for (FvWidget c : m.getBody().getChildren()) if (c instanceof FvBook) b = (FvBook) c;
        return b;
    }

    /** The open menu's items in order, numbered as {@code menu n} counts them: the label drawn on the item, and its name. */
    private static void menuItems(FvSurfaceView s, StringBuilder o) {
        FvBook b = menuBook(s);
        if (b == null) return;
        o.append("  menu (menu n taps item n):\n");
        for (int k = 0; k < b.getPageCount(); k++) {
            Object item = field(b.getPage(k), "item"), icon = field(field(item, "imageSource"), "mImageBuilder"), title = field(icon, "mTitleRes");
            o.append("    ").append(k + 1).append(title == null ? "" : " " + text(s.getResources().getString((Integer) title)))
                    .append(' ').append(field(item, "name")).append('\n');
        }
    }

    /** The value of an app object's field that the host reads for the screen; null when it has none. */
    private static Object field(Object o, String name) {
        for (Class<?> c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    /** Scrolls the innermost open menu to item n (from 1) and taps the centre of that menu page. */
    private void menu(int n) throws Exception {
        FvSurfaceView s = front() instanceof FvActivity ? ((FvActivity) front()).getFvSurfaceView() : null;
        FvBook b = s == null ? null : menuBook(s);
        if (b == null) throw new Refused("no menu is open");
        if (n < 1 || n > b.getPageCount()) throw new Refused("the menu has " + b.getPageCount() + " items");
        b.gazePageAtCenter(n - 1, false);   // scrolls the menu so the item lies open
        pump(100);
        FvFcSize z = b.getFcSize();
        FvFcPoint g = FvCoordinateUtils.mapToGlobal(b, new FvFcPoint(b.getPage(n - 1).getPositionX(), z.height() / z.width() / 2));
        int[] at = new int[2];
        s.getLocationInWindow(at);
        View root = s.getRootView();
        gesture(new String[] {"tap", String.valueOf((at[0] + g.x() * s.getWidth()) / root.getWidth()),
                String.valueOf((at[1] + s.getHeight() - g.y() * s.getWidth()) / root.getHeight())});
    }

    private static FvMenu openMenu(FvWidget w) {
        if (w.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDDEN || w.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDING) return null;
        if (w instanceof FvMenu) return (FvMenu) w;
        for (FvWidget c : w.getChildren()) {
            FvMenu m = openMenu(c);
            if (m != null) return m;
        }
        return null;
    }

    private static String where(FvWidget w, FvSurfaceView s) {
        FvFcSize z = w.getFcSize();
        View root = s.getRootView();
        if (!(z.width() > 0) || root.getWidth() == 0) return "";
        FvFcPoint a = FvCoordinateUtils.mapToGlobal(w, new FvFcPoint(0, 0)), b = FvCoordinateUtils.mapToGlobal(w, new FvFcPoint(1, z.height() / z.width()));
        int[] at = new int[2];
        s.getLocationInWindow(at);
        float sw = s.getWidth(), sh = s.getHeight(), rw = root.getWidth(), rh = root.getHeight();
        float x0 = (at[0] + a.x() * sw) / rw, x1 = (at[0] + b.x() * sw) / rw, y0 = (at[1] + sh - b.y() * sw) / rh, y1 = (at[1] + sh - a.y() * sw) / rh;
        return String.format(Locale.ROOT, " at %.2f %.2f (%.2f x %.2f)", (x0 + x1) / 2, (y0 + y1) / 2, x1 - x0, y1 - y0);
    }
}
