/*
 * Keeps one driver session in static fields shared by every EscprLib instance. search hands the
 * profile list's printers to findPrinterCallback about 100 ms apart, and cancel_search_printer
 * wakes it early. set_printer picks from the found list, and the media getters read that printer's
 * papers. start_job checks the settings against the profile and opens a numbered output folder;
 * init_image and print_page then draw each page onto a white sheet saved as PNG, reporting
 * progress per band. end_job writes job.json and queues the statuses get_printer_status hands out
 * one per poll, while reset clears the found list, selection, job and status queue between tests.
 */
package com.epson.standin.printer;

import android.content.Context;

import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.escpr.MediaInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native printer driver behind EscprLib (libescprlib), for Robolectric only:
 * exactly the natives the app's print jobs reach; any other native throws UnsatisfiedLinkError.
 * Printers come from standin-printers.json on the test class path, or the file named by the system
 * property standin.printers. Each job is printed into a folder under standin.printer.out (default
 * target/standin-printer): page-NNN.png per page, composed on a white sheet, and job.json.
 */
@Implements(value = EscprLib.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowEscprLib {
    private static final int ERR = -1, ERR_CANCELED = -2;
    private static final int[] IDLE = {0, 0, 0};

    private static List<JSONObject> sPrinters;
    private static volatile List<JSONObject> sFound = new CopyOnWriteArrayList<>();
    private static volatile boolean sSearchCanceled;
    private static final Object sSearchLock = new Object();
    private static JSONObject sPrinter, sPaper, sJob;
    private static File sJobDir;
    private static volatile File sLastJobDir;
    private static BufferedImage sImage;
    private static volatile boolean sCanceled;
    private static final ArrayDeque<int[]> sStatus = new ArrayDeque<>();

    @RealObject EscprLib real;

    public static synchronized void reset() {
        sPrinters = null;
        sLastJobDir = null;
        sFound = new CopyOnWriteArrayList<>();
        sPrinter = null;
        sJob = null;
        sImage = null;
        sCanceled = false;
        sStatus.clear();
    }

    /** The folder of the last job that was started. */
    public static File lastJobDir() {
        return sLastJobDir;
    }

    private static synchronized List<JSONObject> printers() {
        if (sPrinters == null) {
            String path = System.getProperty("standin.printers");
            try (InputStream in = path != null ? new FileInputStream(path)
                    : ShadowEscprLib.class.getClassLoader().getResourceAsStream("standin-printers.json")) {
                JSONArray a = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("printers");
                sPrinters = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) sPrinters.add(a.getJSONObject(i));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("stand-in printers: " + e, e);
            }
        }
        return sPrinters;
    }

    @Implementation
    protected boolean is64bit() {
        return true;
    }

    @Implementation
    protected synchronized int init_driver(Context con, String dir, byte apptag, byte appId) {
        new File(dir).mkdirs();
        sPrinter = null;
        sJob = null;
        sStatus.clear();
        return 0;
    }

    @Implementation
    protected synchronized int release_driver() {
        sPrinter = null;
        sJob = null;
        return 0;
    }

    @Implementation
    protected int search_printer(String mac) {
        return search(null);
    }

    @Implementation
    protected int search_printer2(String ip, String iniFile, int model, int timeout) {
        return search(ip);
    }

    /** Reports the printers (only the one at ip, if given) about 100 ms apart, then FINISH. */
    private int search(String ip) {
        sSearchCanceled = false;
        sFound = new CopyOnWriteArrayList<>();
        for (JSONObject p : printers()) {
            if (ip != null && !ip.equals(p.optString("ip"))) continue;
            synchronized (sSearchLock) {
                try {
                    if (!sSearchCanceled) sSearchLock.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
                if (sSearchCanceled) break;
            }
            sFound.add(p);
            real.findPrinterCallback(p.optString("name") + "||" + p.optString("ip") + "||" + p.optString("printerId") + "||"
                    + p.optString("serial") + "||" + p.optString("model") + "||" + p.optInt("language", 1));
        }
        real.findPrinterCallback("FINISH");
        return 0;
    }

    @Implementation
    protected int cancel_search_printer() {
        synchronized (sSearchLock) {
            sSearchCanceled = true;
            sSearchLock.notifyAll();
        }
        return 0;
    }

    @Implementation
    protected synchronized int set_printer(int no) {
        if (no < 0 || no >= sFound.size()) return ERR;
        sPrinter = sFound.get(no);
        return 0;
    }

    @Implementation
    protected synchronized int epsWrapperGetSupportedMedia(String dir) {
        return sPrinter == null ? ERR : 0;
    }

    private static JSONArray papers() {
        return sPrinter == null ? new JSONArray() : sPrinter.optJSONArray("papers");
    }

    private static int[] ints(JSONArray a) {
        int[] r = new int[a == null ? 0 : a.length()];
        for (int i = 0; i < r.length; i++) r[i] = a.optInt(i);
        return r;
    }

    private static boolean contains(JSONArray a, int v) {
        for (int x : ints(a)) if (x == v) return true;
        return false;
    }

    /** The paper entry at sizeIndex with a media type at typeIndex, or null. */
    private static JSONObject paper(int sizeIndex, int typeIndex) {
        JSONObject p = papers().optJSONObject(sizeIndex);
        return p != null && typeIndex >= 0 && typeIndex < p.optJSONArray("types").length() ? p : null;
    }

    @Implementation
    protected synchronized int[] get_paper_size() {
        int[] ids = new int[papers().length()];
        for (int i = 0; i < ids.length; i++) ids[i] = papers().optJSONObject(i).optInt("id");
        return ids;
    }

    @Implementation
    protected synchronized int[] get_paper_type(int sizeIndex) {
        JSONObject p = papers().optJSONObject(sizeIndex);
        return ints(p == null ? null : p.optJSONArray("types"));
    }

    @Implementation
    protected synchronized int[] get_color(int sizeIndex, int typeIndex) {
        return ints(paper(sizeIndex, typeIndex) == null ? null : sPrinter.optJSONArray("colors"));
    }

    @Implementation
    protected synchronized int get_duplex(int sizeIndex, int typeIndex) {
        return paper(sizeIndex, typeIndex) != null && sPrinter.optBoolean("duplex") ? 1 : 0;
    }

    /** Opens a job when the settings fit the selected printer's profile. */
    @Implementation
    protected synchronized int start_job(int colorPlane, int paperSize, int paperType, int layout, int quality,
            int paperSource, int color, int brightness, int contrast, int saturation, int feedDirection, int copies,
            int duplex, int cdIn, int cdOut, int top, int left, int bottom, int right, int reverseMode) {
        JSONObject paper = null;
        for (int i = 0; i < papers().length(); i++) {
            if (papers().optJSONObject(i).optInt("id") == paperSize) paper = papers().optJSONObject(i);
        }
        if (paper == null || !contains(paper.optJSONArray("types"), paperType)
                || !contains(sPrinter.optJSONArray("colors"), color)
                || (duplex != 0 && !sPrinter.optBoolean("duplex")) || copies < 1) {
            return ERR;
        }
        try {
            sJob = new JSONObject().put("printer", sPrinter.getString("name")).put("ip", sPrinter.getString("ip"))
                    .put("settings", new JSONObject().put("paperSize", paperSize).put("paperType", paperType)
                            .put("layout", layout).put("quality", quality).put("paperSource", paperSource)
                            .put("color", color == 0 ? "color" : "mono").put("duplex", duplex).put("copies", copies)
                            .put("dpi", sPrinter.getInt("dpi")))
                    .put("pages", new JSONArray()).put("cancelled", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        File out = new File(System.getProperty("standin.printer.out", "target/standin-printer"));
        String[] done = out.list();
        sJobDir = sLastJobDir = new File(out, String.format("%03d", (done == null ? 0 : done.length) + 1));
        sJobDir.mkdirs();
        sPaper = paper;
        sCanceled = false;
        sStatus.clear();
        return 0;
    }

    private static int px(double mm) {
        return (int) Math.round(mm * sPrinter.optInt("dpi") / 25.4);
    }

    private static double margin(int i) {
        return sPrinter.optJSONArray("margins").optDouble(i);
    }

    /** {width, height} in pixels: the paper size less the margins (top, left, bottom, right). */
    @Implementation
    protected synchronized int[] get_printable_area() {
        if (sJob == null) return null;
        JSONArray mm = sPaper.optJSONArray("mm");
        return new int[]{px(mm.optDouble(0) - margin(1) - margin(3)), px(mm.optDouble(1) - margin(0) - margin(2))};
    }

    @Implementation
    protected synchronized int init_image(String bmpPath) {
        try {
            sImage = ImageIO.read(new File(bmpPath));
        } catch (IOException e) {
            sImage = null;
        }
        return sJob == null || sImage == null ? ERR : 0;
    }

    @Implementation
    protected synchronized int start_page(int[] resolution) {
        return sJob == null || sImage == null ? ERR : 0;
    }

    /** Prints the loaded image at the top-left margins of a white sheet, in four bands. */
    @Implementation
    protected synchronized int print_page() {
        if (sJob == null || sImage == null) return ERR;
        JSONArray mm = sPaper.optJSONArray("mm");
        BufferedImage sheet = new BufferedImage(px(mm.optDouble(0)), px(mm.optDouble(1)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
        int x = px(margin(1)), y = px(margin(0)), w = sheet.getWidth() - x - px(margin(3));
        int h = sheet.getHeight() - y - px(margin(2));
        for (int band = 0; band < 4; band++) {
            if (sCanceled) return ERR_CANCELED;
            g.setClip(x, y + h * band / 4, w, h * (band + 1) / 4 - h * band / 4);
            g.drawImage(sImage, x, y, null);
            real.epsNotifyPage(25 * (band + 1));
        }
        g.dispose();
        JSONArray pages = sJob.optJSONArray("pages");
        String name = String.format("page-%03d.png", pages.length() + 1);
        try {
            ImageIO.write(sheet, "png", new File(sJobDir, name));
            pages.put(new JSONObject().put("file", name).put("side", sJob.getJSONObject("settings").getInt("duplex") == 1
                    && pages.length() % 2 == 1 ? "back" : "front").put("image", sImage.getWidth() + "x" + sImage.getHeight()));
        } catch (IOException | JSONException e) {
            return ERR;
        }
        return 0;
    }

    @Implementation
    protected synchronized int end_page(boolean morePages) {
        return sJob == null ? ERR : 0;
    }

    @Implementation
    protected synchronized int release_image() {
        sImage = null;
        return 0;
    }

    @Implementation
    protected int confirm_cancel(boolean cancel) {
        sCanceled = cancel;
        return 0;
    }

    /**
     * Closes the job: writes job.json and queues the statuses the printer goes through: printing for
     * one poll per page, the printer's scripted error (if any) after its "afterPage" pages, for its
     * "polls" polls or for good, then idle.
     */
    @Implementation
    protected synchronized int end_job() {
        if (sJob == null) return ERR;
        try {
            sJob.put("cancelled", sCanceled);
            Files.write(new File(sJobDir, "job.json").toPath(), sJob.toString(1).getBytes(StandardCharsets.UTF_8));
            int pages = sJob.getJSONArray("pages").length();
            JSONObject error = sCanceled ? null : sPrinter.optJSONObject("error");
            for (int i = 0; i <= pages; i++) {
                if (error != null && i == error.optInt("afterPage")) {
                    int[] e = {4, MediaInfo.class.getField(error.getString("code")).getInt(null), 0};
                    int polls = error.optInt("polls");
                    do sStatus.add(e); while (--polls > 0);
                    if (!error.has("polls")) break;
                }
                sStatus.add(i < pages ? new int[]{1, 0, 0} : IDLE);
            }
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sJob = null;
        return 0;
    }

    /** {status, error, uiStatus}; the last queued status stays until the next job. */
    @Implementation
    protected synchronized int[] get_printer_status() {
        if (sStatus.size() > 1) return sStatus.poll();
        return sStatus.isEmpty() ? IDLE : sStatus.peek();
    }
}
