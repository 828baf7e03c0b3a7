/*
 * Runs the device NFC adapter in reader mode for one activity at a time, and hands the text parsed
 * from each discovered tag to a single registered listener. After that, it reports to analytics
 * whether the tag identified a printer by IP address, MAC address or serial number. A screen takes
 * the handle with acquireHandle or setOnNfcTagDetectedListener, which stores the listener and
 * activity and turns reader mode on. releaseHandle clears the listener and turns reader mode off
 * for the activity stored last.
 */
package com.epson.pocketdocument;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;

import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.utilities.Tools;

public class NfcDetectionHandler implements NfcAdapter.ReaderCallback {
    public static interface OnNfcTagDetectedListener {
        void onNfcTagDetected(String tagContent);
    }

    private NfcAdapter mNfcAdapter;

    /**
     * This starts as the constructor's context and is replaced by the activity passed to
     * setOnNfcTagDetectedListener. The reader-mode methods cast it to Activity, so it must be an
     * Activity before they run.
     */
    private Context mContext;
    private OnNfcTagDetectedListener mOnNfcTagDetectedListener;
    /**
     * Set only once in the constructor; it does not follow later changes to the NFC setting.
     */
    public boolean isEnabled = false;

    public NfcDetectionHandler(Context context) {
        mContext = context;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (mNfcAdapter != null) {
            if (mNfcAdapter.isEnabled()) {
                isEnabled = true;
            }
        }
    }

    /**
     * The listener must be non-null, because the log line calls getClass on it before reader mode
     * is enabled.
     */
    public void setOnNfcTagDetectedListener(OnNfcTagDetectedListener listener, Activity contextToReceiveNfcIntent) {
        mOnNfcTagDetectedListener = listener;
        mContext = contextToReceiveNfcIntent;
        Log.d("NfcDetectionHandler", "# handling acquired by " + mOnNfcTagDetectedListener.getClass().getSimpleName());
        enableReaderMode();
    }

    public void acquireHandle(OnNfcTagDetectedListener listener, Activity activity) {
        setOnNfcTagDetectedListener(listener, activity);
    }

    /**
     * mContext is kept, so disableReaderMode can still address the activity that enabled reader
     * mode.
     */
    public void clearOnNfcTagDetectedListener() {
        mOnNfcTagDetectedListener = null;
        disableReaderMode();
    }

    public void releaseHandle() {
        clearOnNfcTagDetectedListener();
    }

    public void enableReaderMode() {
        if(mNfcAdapter == null) {
            return;
        }

        // Returns when the adapter reports NFC switched off, whatever the log text says.
        if(!mNfcAdapter.isEnabled()) {
            Log.d("NfcDetectionHandler", "# enableReaderMode : already enabled");
            return;
        }

        if (mContext == null) {
            Log.d("NfcDetectionHandler", "# enableReaderMode : context may be already destroyed");
            return;
        }

        if (mNfcAdapter != null) {
            // NFC-A/B/F/V、バーコード、プラットフォームの音なし
            int readerModeFlags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F |
                    NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

            Bundle extras = new Bundle();
            // Asks the platform to check every 250 ms whether the tag is still present.
            extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

            if (mContext == null) {
                Log.d("NfcDetectionHandler", "# (trying to enableReaderMode) NFC handling might be already acquired by another context");
                return;
            }
            Log.d("NfcDetectionHandler", "# (trying to enableReaderMode) " + mContext);
            // Registers this object as the callback; the platform invokes onTagDiscovered on a
            // background thread, so listeners must not touch views directly.
            mNfcAdapter.enableReaderMode((Activity)mContext, this, readerModeFlags, extras);
        }
    }

    public void disableReaderMode() {
        if(mNfcAdapter == null) {
            return;
        }

        if(!mNfcAdapter.isEnabled()) {
            Log.d("NfcDetectionHandler", "# disableReaderMode : not enabled");
            return;
        }

        Log.d("NfcDetectionHandler", "# disableReaderMode");
        if (mContext == null) {
            Log.d("NfcDetectionHandler", "# disableReaderMode : context may be already destroyed");
            return;
        }

        if (mNfcAdapter != null) {
            Log.d("NfcDetectionHandler", "# really disableReaderMode");
            if (mContext == null) {
                Log.d("NfcDetectionHandler", "# (trying to disableReaderMode) NFC handling might be already acquired by another context");
                return;
            }
            Log.d("NfcDetectionHandler", "# (trying to disableReaderMode) " + mContext);
            // Turns reader mode off for the activity currently stored; if another activity has
            // since taken the handle, that activity is the one affected.
            mNfcAdapter.disableReaderMode((Activity)mContext);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        Log.d("NfcDetectionHandler", "# onTagDiscovered");
        if (mOnNfcTagDetectedListener == null) return;

        String content = Tools.parseNdefContent(tag);

        Log.d("NfcDetectionHandler", content);

        if (content.isEmpty()) return;

        Tools.vibeAndRing();

        // コールバック
        OnNfcTagDetectedListener listener = mOnNfcTagDetectedListener;
        // The listener is copied into a local first, so a clear on another thread between the
        // check and the call cannot null it mid-use.
        if (listener != null){
            listener.onNfcTagDetected(content);

            // GA
            EpsonPrinter printer = EpsonPrinter.createPrinter(content);
            // Content that does not yield a printer is still delivered to the listener but
            // produces no analytics event.
            if(printer == null)
                return;

            MyFirebaseAnalytics.StringParameter printerSpecifiedMethod;
            // The checks run in priority order, IP address, then MAC address, then serial number.
            // A tag carrying both an IP address and a serial number reports "NFC / IP Address",
            // and a printer with none of the three sends nothing.
            if(!printer.ipAddress.isEmpty())
                printerSpecifiedMethod = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_NFC_ip_address;
            else if(!printer.macAddress.isEmpty())
                printerSpecifiedMethod = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_NFC_mac_address;
            else if(!printer.serialNumber.isEmpty())
                printerSpecifiedMethod = MyFirebaseAnalytics.StringParameter.PrinterSpecifiedBy_NFC_serial_number;
            else
                return;

            MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_PrinterSpecifiedBy, MyFirebaseAnalytics.StringParameterKey.Text, printerSpecifiedMethod);
        }
    }
}
