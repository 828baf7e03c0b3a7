// Stands in for the phone around the app: launches MainActivity under Robolectric with the stand-ins from
// stubs/, plays a steps file a person writes (-Dsteps=<file>) on its touch screen, keys and the system apps it
// asks (pickers, camera, QR and document scanners, document-create target), NFC tags, links opened from other
// apps and pushed messages, and prints after each step what a person would see. Activities are started,
// paused, stopped, resumed and finished, and results and services delivered, the way Android does.
// Run through ./start; the step syntax is in README.md. Named so that plain `mvn test` does not run it.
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
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.epson.flipview.FvActivity;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.documentserver.MyFirebaseMessagingService;
import com.epson.pocketdocument.utilities.Tools;
import com.epson.standin.gl.GlHost;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String SCAN = "com.google.zxing.client.android.SCAN", SCANNER_APP = "com.epson.epsonsmart";
    private static final int CREATED = 0, STARTED = 1, RESUMED = 2, STOPPED = 3;

    /** An activity of the app, who started it and with which request code. */
    private static final class Act {
        final ActivityController<? extends Activity> c;
        final Act caller;
        final int rc;
        int state = CREATED;
        boolean visible;

        Act(ActivityController<? extends Activity> c, Act caller, int rc) {
            this.c = c;
            this.caller = caller;
            this.rc = rc;
        }
    }

    /** A request to another app, whose screen is now in front. */
    private static final class Ask {
        final Intent i;
        final Act caller;
        final int rc;

        Ask(Intent i, Act caller, int rc) {
            this.i = i;
            this.caller = caller;
            this.rc = rc;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Act> stack = new ArrayList<>();
    private final List<Ask> asked = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final StringBuilder events = new StringBuilder();
    private File dir;
    private int toasts, startId;
    private Object permission;

    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps");
        Assume.assumeTrue("give the steps file: -Dsteps=<file>", steps != null && !steps.isEmpty());
        File file = new File(steps).getAbsoluteFile();
        dir = file.getParentFile();
        ServerHost.install();
        GlHost.install(app);
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(pm).addActivityIfNotPresent(camera);
        shadowOf(pm).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = SCANNER_APP;
        scanner.versionCode = 4070200;
        shadowOf(pm).installPackage(scanner);

        System.out.println("> (launch) " + app.getPackageName());
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        pump(100);
        show();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("(^|\\s)#.*", "").trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            try {
                step(line);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.out.println("  ! " + e.getMessage());
            }
            show();
        }
        for (Act a : new ArrayList<>(stack)) destroy(a);
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap": case "longpress": case "swipe": gesture(w); break;
            case "key": key(w[1]); break;
            case "click": click(rest); break;
            case "type": type(w[1], rest.substring(w[1].length()).trim()); break;
            case "wait": pump(Long.parseLong(w[1])); break;
            case "screenshot": screenshot(file(w[1])); break;
            case "pick": {
                Ask a = take(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK);
                Intent data = new Intent();
                if (w.length == 2) data.setData(uri(w[1]));
                else for (int k = 1; k < w.length; k++) {
                    if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", uri(w[k])));
                    else data.getClipData().addItem(new ClipData.Item(uri(w[k])));
                }
                answer(a, Activity.RESULT_OK, data);
                break;
            }
            case "camera": {
                Ask a = take(MediaStore.ACTION_IMAGE_CAPTURE);
                try (OutputStream out = app.getContentResolver().openOutputStream(a.i.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    out.write(Files.readAllBytes(file(w[1]).toPath()));
                }
                answer(a, Activity.RESULT_OK, null);
                break;
            }
            case "qr":
                answer(take(SCAN), Activity.RESULT_OK, new Intent(SCAN).putExtra("SCAN_RESULT", rest).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
                break;
            case "scanner": {
                Ask a = take(SCANNER_APP + ".scan.v1");
                ArrayList<Uri> uris = new ArrayList<>();
                for (int k = 1; k < w.length; k++) uris.add(uri(w[k]));
                answer(a, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("FILE_NAME", uris));
                break;
            }
            case "create": {
                Ask a = take(Intent.ACTION_CREATE_DOCUMENT);
                File f = file(w[1]);
                f.getParentFile().mkdirs();
                new FileOutputStream(f).close();
                answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
                break;
            }
            case "nfc": nfc(rest); break;
            case "open":
                start(rest.matches("(?i)https?://.*")
                        ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest)
                        : new Intent(Intent.ACTION_VIEW).setDataAndType(uri(rest), "application/pdf"), null, -1);
                pump(100);
                break;
            case "push": {
                JSONObject json = new JSONObject(rest);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> k = json.keys(); k.hasNext(); ) {
                    String key = k.next();
                    data.put(key, String.valueOf(json.get(key)));
                }
                MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
                offMain("Firebase-Messaging", () -> s.onMessageReceived(new RemoteMessage(data)));
                break;
            }
            default: throw new IllegalArgumentException("unknown step: " + w[0]);
        }
    }

    // ---- the phone: activity stack, other apps, services, permissions ----

    private Act top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Starts what an intent names: an activity of the app, or another app's screen left waiting for an answer. */
    private void start(Intent i, Act caller, int rc) throws Exception {
        ComponentName cn = i.getComponent();
        if (cn == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
            if (r != null) cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        }
        if (cn == null || !cn.getPackageName().equals(app.getPackageName()) || SCAN.equals(i.getAction())) {
            asked.add(new Ask(i, caller, rc));
            events.append("  another app asked: ").append(i.toUri(0)).append('\n');
            Act t = top();
            if (t != null) stop(t);
            return;
        }
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        ActivityInfo info = app.getPackageManager().getActivityInfo(cn, 0);
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int at = stack.size() - 1;
        while (at >= 0 && stack.get(at).c.get().getClass() != cls) at--;
        if (at >= 0 && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() > at + 1) destroy(top());
            if (!singleTop) destroy(top());
        }
        Act t = top();
        if (t != null && singleTop && t.c.get().getClass() == cls) {
            pause(t);
            t.c.newIntent(i);
            resume(t, null);
            return;
        }
        if (t != null) pause(t);
        Act n = new Act(Robolectric.buildActivity(cls, i), caller, rc);
        stack.add(n);
        n.c.create();
        if (n.c.get().isFinishing()) return;
        resume(n, null);
        if (t != null && !floating(n.c.get())) stop(t);
    }

    private static boolean floating(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean f = t.getBoolean(0, false) || t.getBoolean(1, false);
        t.recycle();
        return f;
    }

    private void pause(Act a) {
        if (a.state == RESUMED) {
            a.c.pause();
            a.state = STARTED;
        }
    }

    private void stop(Act a) {
        pause(a);
        if (a.state == STARTED) {
            a.c.stop();
            a.state = STOPPED;
        }
    }

    private void destroy(Act a) {
        stop(a);
        a.c.destroy();
        stack.remove(a);
    }

    /** Brings an activity to the front; before runs once it is started and before onResume (results land there). */
    private void resume(Act a, Runnable before) {
        if (a.state == STOPPED) a.c.restart();
        if (a.state == CREATED) a.c.start().postCreate(null);
        a.state = STARTED;
        if (before != null) before.run();
        if (a.c.get().isFinishing()) return;
        a.c.resume();
        a.state = RESUMED;
        if (!a.visible) a.c.visible();
        a.visible = true;
    }

    private void result(Act to, int rc, int code, Intent data) {
        if (to != null && rc >= 0 && stack.contains(to)) shadowOf(to.c.get()).internalCallDispatchActivityResult(null, rc, code, data);
    }

    private Ask take(String... actions) {
        for (int k = asked.size() - 1; k >= 0; k--) if (Arrays.asList(actions).contains(asked.get(k).i.getAction())) return asked.remove(k);
        throw new IllegalStateException("the app has not asked for " + String.join(" or ", actions));
    }

    /** The other app returns: its answer reaches the caller as the app comes back to the front. */
    private void answer(Ask a, int code, Intent data) throws InterruptedException {
        Act t = top();
        if (t != null && asked.isEmpty()) resume(t, () -> result(a.caller, a.rc, code, data));
        else result(a.caller, a.rc, code, data);
        pump(100);
    }

    /** One pass of what the system does between looper slices; true when something happened. */
    private boolean host() throws Exception {
        boolean changed = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, r);
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult r : started) {
            start(r.intent, top(), r.requestCode);
            changed = true;
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            Act a = stack.get(k);
            if (!a.c.get().isFinishing()) continue;
            boolean wasTop = a == top();
            destroy(a);
            int code = shadowOf(a.c.get()).getResultCode();
            Intent data = shadowOf(a.c.get()).getResultIntent();
            if (wasTop && top() != null && asked.isEmpty()) resume(top(), () -> result(a.caller, a.rc, code, data));
            else result(a.caller, a.rc, code, data);
            changed = true;
            k = stack.size();
        }
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            String name = s.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null) services.put(name, sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
            sc.withIntent(s).startCommand(0, ++startId);
            events.append("  service started: ").append(name).append('\n');
            changed = true;
        }
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) stopService(s.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet())) if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
        Act t = top();
        ShadowActivity.PermissionsRequest p = t == null ? null : shadowOf(t.c.get()).getLastRequestedPermission();
        if (p != null && p != permission) {   // the person allows what the app asks for
            permission = p;
            shadowOf(app).grantPermissions(p.requestedPermissions);
            int[] granted = new int[p.requestedPermissions.length];
            t.c.get().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
            events.append("  permission allowed: ").append(String.join(", ", p.requestedPermissions)).append('\n');
            changed = true;
        }
        return changed;
    }

    private void stopService(String name) {
        ServiceController<? extends Service> sc = services.remove(name);
        if (sc == null) return;
        sc.destroy();
        events.append("  service stopped: ").append(name).append('\n');
    }

    /** Advances the clock by ms in frame-sized slices, no faster than real time, so background threads keep pace. */
    private void pump(long ms) throws InterruptedException {
        long t0 = System.nanoTime(), done = 0;
        do {
            long d = Math.min(16, ms - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
            done += d;
            try {
                for (int k = 0; k < 10 && host(); k++) shadowOf(Looper.getMainLooper()).idle();
            } catch (InterruptedException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            long ahead = done - (System.nanoTime() - t0) / 1_000_000;
            if (ahead > 0) Thread.sleep(ahead);
        } while (done < ms);
    }

    /** Runs r on its own thread, as a device's binder or messaging thread would, while the main looper keeps going. */
    private void offMain(String name, Runnable r) throws InterruptedException {
        Thread t = new Thread(r, name);
        t.start();
        for (int k = 0; k < 1000 && t.isAlive(); k++) pump(16);
        pump(100);
    }

    // ---- input ----

    /** The window a person's input reaches: the open dialog of the front activity, else the activity. */
    private Object front() {
        Act t = top();
        if (t == null || !asked.isEmpty()) throw new IllegalStateException("no screen of the app is in front");
        List<Dialog> d = dialogs(t.c.get());
        return d.isEmpty() ? t.c.get() : d.get(d.size() - 1);
    }

    private static View decor(Object window) {
        return window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView() : ((Activity) window).getWindow().getDecorView();
    }

    private void gesture(String[] w) throws InterruptedException {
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
            else throw new IllegalArgumentException("unknown option " + w[k]);
        }
        long down = SystemClock.uptimeMillis();
        touch(win, MotionEvent.ACTION_DOWN, down, x1, y1, tool, size);
        if (swipe) {
            for (int k = 1; k <= 10; k++) {
                pump(16);
                touch(win, MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10, tool, size);
            }
        } else {
            pump(w[0].equals("tap") ? 50 : 800);
        }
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
        int source = tool == MotionEvent.TOOL_TYPE_FINGER ? InputDevice.SOURCE_TOUCHSCREEN : InputDevice.SOURCE_STYLUS;
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, source, 0);
        if (win instanceof Dialog) ((Dialog) win).dispatchTouchEvent(e);
        else ((Activity) win).dispatchTouchEvent(e);
        e.recycle();
    }

    private void key(String name) throws Exception {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.equals("BACK") && !asked.isEmpty()) {   // leaves the other app without an answer
            answer(asked.remove(asked.size() - 1), Activity.RESULT_CANCELED, null);
            return;
        }
        int code = KeyEvent.class.getField(n.startsWith("KEYCODE_") ? n : "KEYCODE_" + n).getInt(null);
        Object win = front();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(t, SystemClock.uptimeMillis(), action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_KEYBOARD);
            if (win instanceof Dialog) ((Dialog) win).dispatchKeyEvent(e);
            else ((Activity) win).dispatchKeyEvent(e);
            pump(50);
        }
        pump(250);
    }

    /** The visible view whose id name is s, else whose text is s, else whose text contains s. */
    private View find(String s) {
        List<View> all = new ArrayList<>();
        collect(decor(front()), all);
        for (int pass = 0; pass < 3; pass++) {
            for (View v : all) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
                if (pass == 0 ? s.equals(idName(v)) : pass == 1 ? text.equalsIgnoreCase(s)
                        : !text.isEmpty() && text.toLowerCase(Locale.ROOT).contains(s.toLowerCase(Locale.ROOT))) return v;
            }
        }
        throw new IllegalArgumentException("nothing on screen called \"" + s + "\"");
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
    }

    private void click(String s) throws InterruptedException {
        View v = find(s);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        } else if (!v.isEnabled()) {
            throw new IllegalStateException("\"" + s + "\" is disabled");
        } else {
            v.performClick();
        }
        pump(300);
    }

    private void type(String s, String text) throws InterruptedException {
        View v = find(s);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("\"" + s + "\" is not a text field");
        v.requestFocus();
        ((EditText) v).setText(text);
        pump(100);
    }

    private void nfc(String text) throws Exception {
        byte[] lang = "en".getBytes(StandardCharsets.US_ASCII), body = text.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + lang.length + body.length];
        payload[0] = (byte) lang.length;
        System.arraycopy(lang, 0, payload, 1, lang.length);
        System.arraycopy(body, 0, payload, 1 + lang.length, body.length);
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[] {4, 1, 2, 3, 4, 5, 6}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0);
        for (Context c : new Context[] {top() == null ? null : top().c.get(), app}) {
            NfcAdapter adapter = c == null ? null : NfcAdapter.getDefaultAdapter(c);
            if (adapter != null && shadowOf(adapter).isInReaderMode()) {
                offMain("NFC", () -> shadowOf(adapter).dispatchTagDiscovered(tag));
                return;
            }
        }
        start(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        pump(100);
    }

    private File file(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(dir, path);
    }

    private Uri uri(String path) {
        return Uri.fromFile(file(path));
    }

    private void screenshot(File f) throws Exception {
        Act t = top();
        if (t == null) throw new IllegalStateException("nothing on screen");
        View v = t.c.get().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        for (Dialog d : dialogs(t.c.get())) {
            View dv = d.getWindow().getDecorView();
            c.drawARGB(128, 0, 0, 0);
            c.save();
            c.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        f.getAbsoluteFile().getParentFile().mkdirs();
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

    private void show() {
        StringBuilder o = new StringBuilder(events);
        events.setLength(0);
        for (Ask a : asked) o.append("  in front: another app, asked for ").append(a.i.getAction()).append('\n');
        if (stack.isEmpty()) o.append("  (the app is closed)\n");
        else {
            o.append("  activity:");
            for (Act a : stack) o.append(a == stack.get(0) ? " " : " > ").append(a.c.get().getClass().getSimpleName());
            o.append('\n');
            Activity a = top().c.get();
            if (a instanceof FvActivity) scenes(((FvActivity) a).getFvSurfaceView(), o);
            else views(a.getWindow().getDecorView(), o);
            for (Dialog d : dialogs(a)) {
                o.append("  dialog:\n");
                views(d.getWindow().getDecorView(), o);
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        if (shown.size() > toasts) o.append("  toast: \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        toasts = shown.size();
        for (ServiceController<? extends Service> sc : services.values()) {
            Notification n = shadowOf(sc.get()).getLastForegroundNotification();
            o.append("  running: ").append(sc.get().getClass().getSimpleName());
            if (n != null) o.append(" notification \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
            o.append('\n');
        }
        System.out.print(o);
        System.out.flush();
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

    private static void views(View v, StringBuilder o) {
        List<View> all = new ArrayList<>();
        collect(v, all);
        for (View x : all) {
            String id = idName(x).isEmpty() ? "" : " #" + idName(x), line = null;
            if (x instanceof EditText) line = "field" + id + " " + text(((EditText) x).getText()) + " hint " + text(((EditText) x).getHint());
            else if (x instanceof CompoundButton) line = (((CompoundButton) x).isChecked() ? "[x] " : "[ ] ") + text(((TextView) x).getText()) + id;
            else if (x instanceof Button) line = "button " + text(((Button) x).getText()) + id;
            else if (x instanceof TextView && ((TextView) x).length() > 0) line = text(((TextView) x).getText()) + (x.isClickable() ? id : "");
            else if (x.isClickable() && (x instanceof ImageView || !id.isEmpty())) line = "clickable" + id;
            if (line != null) o.append("    ").append(line).append(x.isEnabled() ? "" : " (disabled)").append('\n');
        }
    }

    private static void scenes(FvSurfaceView s, StringBuilder o) {
        o.append("  scenes:");
        for (FvScene sc : s.getSceneStack()) o.append(' ').append(sc.getClass().getSimpleName()).append('(').append(sc.getVisibilityStatus()).append(')');
        o.append('\n');
        widgets(s.getRootWidget() != null ? s.getRootWidget() : s.getScenesBaseWidget(), s, o);
    }

    /** Shown widgets that carry text or take taps, each with its centre and size as fractions of the screen (what tap takes). */
    private static void widgets(FvWidget w, FvSurfaceView s, StringBuilder o) {
        FvWidget.VisibilityStatus v = w.getVisibilityStatus();
        if (v == FvWidget.VisibilityStatus.HIDDEN || v == FvWidget.VisibilityStatus.HIDING) return;
        String what = null;
        if (w instanceof FvTextLabel && ((FvTextLabel) w).getText() != null && !((FvTextLabel) w).getText().isEmpty()) what = text(((FvTextLabel) w).getText());
        else if (w instanceof FvButton) what = "button " + text(((FvButton) w).getText());
        else if (w instanceof FvImageButton) what = "image button";
        else if (w instanceof FvBook) {
            FvDocumentFormat f = Tools.fvBookToFvDocumentFormat((FvBook) w);
            what = "book" + (f == null ? "" : " " + text(f.getTitle())) + " (" + ((FvBook) w).getPageCount() + " pages)";
        }
        if (what != null) o.append("    ").append(what).append(" at ").append(where(w, s)).append('\n');
        for (FvWidget c : w.getChildren()) widgets(c, s, o);
    }

    private static String where(FvWidget w, FvSurfaceView s) {
        FvFcSize z = w.getFcSize();
        View root = s.getRootView();
        if (!(z.width() > 0) || root.getWidth() == 0) return "?";
        FvFcPoint a = FvCoordinateUtils.mapToGlobal(w, new FvFcPoint(0, 0)), b = FvCoordinateUtils.mapToGlobal(w, new FvFcPoint(1, z.height() / z.width()));
        int[] at = new int[2];
        s.getLocationInWindow(at);
        float W = s.getWidth(), H = s.getHeight(), rw = root.getWidth(), rh = root.getHeight();
        float x0 = (at[0] + a.x() * W) / rw, x1 = (at[0] + b.x() * W) / rw, y0 = (at[1] + H - b.y() * W) / rh, y1 = (at[1] + H - a.y() * W) / rh;
        return String.format(Locale.ROOT, "%.2f %.2f (%.2f x %.2f)", (x0 + x1) / 2, (y0 + y1) / 2, x1 - x0, y1 - y0);
    }
}
