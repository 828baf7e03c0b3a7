package com.epson.pocketdocument.activities;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.R;
import com.epson.pocketdocument.utilities.Tools;

import java.io.IOException;

/**
 * Activity that reads the text stored on an NFC tag and shows it.
*/
public class NfcReadTagActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    /* UI layout view */
    private TextView mResultTextView = null;
    /* NFC adapter instance */
    private NfcAdapter mNfcAdapter;

    /**
     * If the device has no NFC adapter the activity finishes and mNfcAdapter stays null, so
     * onResume and onPause check it before use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_read_tag);

        // Import UI view element for the result processed by the NFC thread.
        mResultTextView = findViewById(R.id.readNfcTagResultPayload);
        // Set NFC adapter instance
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Check if NFC is available on device
        if (mNfcAdapter == null) {
            Toast.makeText(this, "NO NFC Capabilities", Toast.LENGTH_SHORT).show();
            Log.d("log", "no nfc");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enable ReaderMode for NFC adapters
        if (mNfcAdapter != null) {
            Bundle options = new Bundle();
            // The presence check runs every 250 ms, so a removed tag is noticed within about a
            // quarter of a second.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

            // Enable ReaderMode for all types of card and disable platform sounds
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
        // Reader mode only works while this activity is in the foreground, so it is turned off
        // here and turned on again in onResume.
        if (mNfcAdapter != null) mNfcAdapter.disableReaderMode(this);
    }

    /**
     * This callback runs on a binder thread rather than the UI thread, so every view and toast
     * update is posted with runOnUiThread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        // Parse string from tag payload
        final String nfcStringDiscovered = Tools.parseNdefContent(tag);

        Log.d("NfcDetectionHandler", nfcStringDiscovered);

        /* Avoid checking non-discovered data */
        if (nfcStringDiscovered.isEmpty())
            return;

        /* Display result on UI thread */
        runOnUiThread(() -> {
            Tools.vibeAndRing();
            // Show result text on parsed tag
            mResultTextView.setText(nfcStringDiscovered);
            // Show message toast
            Toast.makeText(getApplicationContext(), R.string.nfc_read_success_message,
                Toast.LENGTH_SHORT)
                .show();
        });
        
        /* Close the current NDEF session */
        try {
            Ndef.get(tag).close();
        } catch (IOException e) {
            // A close failure only shows a message; the text already put on screen is left as it
            // is.
            runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                R.string.nfc_read_session_error, Toast.LENGTH_SHORT).show());
        }
    }

}
