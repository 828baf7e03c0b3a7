/*
 * Stateless helpers used across the app: reading the first NFC text record from a tag, checking
 * printer address strings, turning a string into a QR-code print job, reading EXIF rotation,
 * measuring the screen diagonal, playing a short vibration with the notification sound, and
 * getting the document behind a book's first page. Each method stands alone, and none of them
 * keeps state between calls.
 */
package com.epson.pocketdocument.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Patterns;

import androidx.exifinterface.media.ExifInterface;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvUtils;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.printer.BitmapPrintJob;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintJob;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

/** 共通の小さな処理 */
public class Tools {
    /**
     * Exactly ten ASCII letters or digits; matches() needs the whole string to fit, so longer
     * input fails.
     */
    private static final Pattern SERIAL_NUMBER = Pattern.compile("[0-9A-Za-z]{10}");
    /**
     * Six colon-separated hex pairs in either case; dashes as separators don't match.
     */
    private static final Pattern MAC_ADDRESS = Pattern.compile("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}");
    private static final Pattern COLON_LESS_MAC_ADDRESS = Pattern.compile("[0-9A-Fa-f]{12}");
    /**
     * The requested width and height passed to the encoder; the pixel loops use the matrix's own
     * size.
     */
    private static final int QR_CODE_SIZE = 512; // px
    private static final long VIBRATION_MILLIS = 200;

    private Tools() {
    }

    /** 最初の NDEF テキストレコードの文字列。無ければ "" */
    public static String parseNdefContent(Tag tag) {
        final Ndef ndef = Ndef.get(tag);
        // A tag without NDEF support and a tag without a cached message both yield "".
        final NdefMessage message = (ndef == null) ? null : ndef.getCachedNdefMessage();
        if (message == null) return "";
        for (NdefRecord record : message.getRecords()) {
            // Only NFC Forum well-known Text records count, so URI and MIME records are skipped,
            // and the first Text record is returned.
            if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) continue;
            // Status byte: bit 7 set means UTF-16, bits 0-5 the length of the language code that follows.
            final byte[] payload = record.getPayload();
            // For example, status byte 0x02 followed by "en" gives start 3, and the text is
            // decoded from byte 3 to the end.
            final int start = 1 + (payload[0] & 0x3F);
            return new String(payload, start, payload.length - start,
                    (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        }
        return "";
    }

    /** 短く振動し、通知音を鳴らす */
    public static void vibeAndRing() {
        // Uses the application context, so no activity is needed, but ManhattanApplication must
        // have set the field before this call.
        final Context context = ManhattanApplication.mAppContext;
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A device without a vibrator just skips the vibration half.
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        final Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // In the same way, nothing plays if no notification sound is available.
        if (ringtone != null) ringtone.play();
    }

    public static boolean isValidIpAddress(String str) {
        // Null gives false rather than an exception, as in the other checks.
        return str != null && Patterns.IP_ADDRESS.matcher(str).matches();
    }

    /** 10 alphanumeric characters, the first four naming the model. */
    public static boolean isValidSerialNumber(String str) {
        return str != null && SERIAL_NUMBER.matcher(str).matches();
    }

    /** e.g. "00:11:22:AA:BB:CC" */
    public static boolean isValidMacAddress(String str) {
        return str != null && MAC_ADDRESS.matcher(str).matches();
    }

    /** e.g. "001122AABBCC" */
    public static boolean isValidColonLessMacAddress(String str) {
        return str != null && COLON_LESS_MAC_ADDRESS.matcher(str).matches();
    }

    public static boolean isValidAddress(String str) {
        // Accepts an IP address, a serial number or a colon MAC address; a MAC address without
        // colons is not accepted here.
        return isValidIpAddress(str) || isValidSerialNumber(str) || isValidMacAddress(str);
    }

    /** payload を QR コードにして印刷するジョブ。作れなければ null */
    public static PrintJob defineQRCodePrintJob(EpsonPrinter printer, String payload) {
        final BitMatrix matrix;
        try {
            // An encoding failure is logged and returns null, so callers must check before
            // printing.
            matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        // One ARGB pixel per matrix module in row-major order, at index y * width + x, black for
        // set modules and white for the rest.
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return new BitmapPrintJob(printer, payload, Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    /** EXIF の回転角 (時計回り 0/90/180/270)。読めなければ 0 */
    public static int extractOrientation(Context context, Uri uri) {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            // try-with-resources closes the stream; any I/O failure, including a stream that can't
            // be opened, returns 0.
            return new ExifInterface(is).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    public static int extractOrientation(String path) {
        return FvUtils.getExifRotationInfo(path);
    }

    /** 画面の対角線の長さ (インチ) */
    public static double getScreenSize(Activity activity) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by dots per inch give each side in inches. For example, 1080 x 1920 at
        // 480 dpi is 2.25 by 4 inches, a diagonal of about 4.59.
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    /** ブックの先頭ページの資料。資料のページでなければ null */
    public static FvDocumentFormat fvBookToFvDocumentFormat(FvBook book) {
        final FvPage frontPage = book.getFirstPage();
        // Returns null when the book has no first page or that page shows something other than a
        // document.
        if (frontPage == null || !(frontPage.getTextureSource() instanceof FvDocumentSource)) return null;
        return ((FvDocumentSource) frontPage.getTextureSource()).getDocumentFormat();
    }
}
