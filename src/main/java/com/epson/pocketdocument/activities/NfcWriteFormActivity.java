/*
 * Writes a typed IP address or serial number onto an NFC tag as a single NDEF text record. Reader
 * mode is switched on in onResume and off in onPause, so tags reach onTagDiscovered only while the
 * activity is in the foreground. That callback runs off the UI thread, which is why every toast
 * and the success feedback go through runOnUiThread. On each tag, checkTagPayload re-reads the
 * input field and stores the accepted text in tagPayload and the result in readyToWriteTag.
 * onTagDiscovered then reads both before it connects, writes and closes the tag.
 */
package com.epson.pocketdocument.activities;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.utilities.Tools;

import java.io.IOException;

/**
 * Activity for typing a String and writing it in NFC Tag.
 */
public class NfcWriteFormActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    /* NFC adapter instance */
    private NfcAdapter mNfcAdapter;
    /* Whether the typed input is valid and may be written */
    private boolean readyToWriteTag = false;
    /* String to write in NFC Tag */
    private String tagPayload = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_write_form);
        Log.d("log", "start");

        /* Set NFC adapter instance */
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        /* Check if NFC is available on device */
        if (mNfcAdapter == null) {
            // Without an adapter the activity finishes; mNfcAdapter stays null, which is what the
            // null checks in onResume and onPause guard against.
            Toast.makeText(this, "NO NFC Capabilities", Toast.LENGTH_SHORT).show();
            Log.d("log", "no nfc");
            finish();
        }
        Log.d("log", "ready");
    }

    @Override
    protected void onResume() {
        // Reader mode is requested for NFC-A, B, F, V and barcode tags with platform sounds off,
        // so the only audible cue on success is Tools.vibeAndRing.
        super.onResume();
        /* Enable ReaderMode for NFC adapters */
        if (mNfcAdapter != null) {
            Bundle options = new Bundle();
            // The presence check delay is in milliseconds: the platform checks every 250 ms
            // whether the tag is still in the field while reader mode holds it.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

            /* Enable ReaderMode for all types of card and disable platform sounds */
            mNfcAdapter.enableReaderMode(this,
                                         this,
                                         NfcAdapter.FLAG_READER_NFC_A |
                                         NfcAdapter.FLAG_READER_NFC_B |
                                         NfcAdapter.FLAG_READER_NFC_F |
                                         NfcAdapter.FLAG_READER_NFC_V |
                                         NfcAdapter.FLAG_READER_NFC_BARCODE |
                                         NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                                         options);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reader mode is tied to the resumed activity, so it is released here and requested again
        // on the next onResume.
        if (mNfcAdapter != null) mNfcAdapter.disableReaderMode(this);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        Log.d("log", "onTagDiscovered");
        // Validation runs on every tap, so edits made to the field after an earlier tap apply to
        // the next tag; on rejection the tag is not touched.
        if (!checkTagPayload()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.nfc_invalid_format, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Ndef.get returns null for tags without NDEF support; such tags fall through the null
        // check below and are skipped without any message.
        Ndef ndef = Ndef.get(tag);
        if (!readyToWriteTag) {
            Log.d("log", "not yet ready");
            return;
        }
        Log.d("log", "ready to write");
        if (ndef != null) {
            Log.d("log", "Ndef ready");
            // The message holds just this one text record with language code "en", and writing it
            // replaces whatever NDEF content the tag held before.
            NdefRecord record = NdefRecord.createTextRecord("en", tagPayload);
            NdefMessage message = new NdefMessage(record);
            try {
                // connect must come before writeNdefMessage; both block on tag I/O, which is
                // acceptable here because the reader callback is not on the UI thread.
                ndef.connect();
                ndef.writeNdefMessage(message);
                // The analytics event is logged only after writeNdefMessage returned without
                // throwing.
                MyFirebaseAnalytics.logFunctionEvent("Write NFC");
                runOnUiThread(() -> {
                    Tools.vibeAndRing();
                    Toast.makeText(getApplicationContext(), R.string.nfc_write_success_message, Toast.LENGTH_SHORT).show();
                });
            } catch (FormatException e) {
                // NDEFのフォーマットが正しくない場合の処理
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.nfc_write_failed_message, Toast.LENGTH_SHORT).show());
            } catch (TagLostException e) {
                // タグが離れた場合の処理
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.nfc_write_failed_message, Toast.LENGTH_SHORT).show());
            } catch (IOException e) {
                // 書き込み不能タグに対する処理
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.nfc_write_failed_message, Toast.LENGTH_SHORT).show());
            } finally {
                // close sits in finally so the connection is released whether the write succeeded
                // or threw; a failing close shows the same failure toast.
                try {
                    ndef.close();
                } catch (IOException e) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.nfc_write_failed_message, Toast.LENGTH_SHORT).show());
                }
            }
        }
    }

    /**
     * Accepts the field text when Tools.isValidIpAddress or Tools.isValidSerialNumber approves it,
     * copying it into tagPayload and setting readyToWriteTag. On rejection only the flag is
     * cleared and tagPayload keeps the last accepted value.
     */
    public boolean checkTagPayload() {
        EditText editText = findViewById(R.id.writeNfcTagAddrIpInputForm);
        String str = editText.getText().toString();

        Log.d("log", "input: " + str);

        // IPアドレスまたはシリアルナンバーかどうかをチェック
        if (Tools.isValidIpAddress(str) || Tools.isValidSerialNumber(str)) {
            tagPayload = str;
            readyToWriteTag = true;
            Log.d("log", "detect string:" + tagPayload);
            return true;
        } else {
            readyToWriteTag = false;
            Log.d("log", "detect error:" + tagPayload);
            return false;
        }
    }
}
